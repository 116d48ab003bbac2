/*
 * Deprecated placeholder type with no members and no behaviour.
 */
package com.renneria.kenjoycnc.gcodeTools.imageMatch;

@Deprecated
public class Binaryzation {

}
