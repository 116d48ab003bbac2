/*
 * Empty deprecated class that declares no fields or methods.
 */
package com.renneria.kenjoycnc.gcodeTools.imageMatch;

@Deprecated
public class Squiggle {
}
