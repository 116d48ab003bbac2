/*
 * Empty deprecated class; it declares no fields, constructors or methods.
 */
package com.renneria.kenjoycnc.gcodeTools.imageMatch;

@Deprecated
public class RDP {
}
