/*
 * Exposes the two java.nio byte orders as named constants.
 */
package com.renneria.kenjoycnc.tea.io;

import java.nio.ByteOrder;

public class Endian {
    public static final ByteOrder littleEndian = ByteOrder.LITTLE_ENDIAN;
    public static final ByteOrder bigEndian = ByteOrder.BIG_ENDIAN;
}
