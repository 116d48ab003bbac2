/*
 * Exposes the two java.nio byte orders as named constants for the utils package.
 */
package com.renneria.kenjoycnc.utils;

import java.nio.ByteOrder;

public class Endian {
    public static final ByteOrder littleEndian = ByteOrder.LITTLE_ENDIAN;
    public static final ByteOrder bigEndian = ByteOrder.BIG_ENDIAN;
}
