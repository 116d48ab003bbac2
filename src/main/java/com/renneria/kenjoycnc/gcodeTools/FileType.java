/*
 * Enumerates two file kinds: Picture and Svg.
 */
package com.renneria.kenjoycnc.gcodeTools;

public enum FileType {
    Picture,
    Svg
}
