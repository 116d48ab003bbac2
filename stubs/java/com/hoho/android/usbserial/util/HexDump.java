// Stands in for usb-serial-for-android's HexDump: only what OtgActivity calls.
package com.hoho.android.usbserial.util;

public class HexDump {

    /** Four upper-case hex digits, e.g. 0x2341 gives "2341". */
    public static String toHexString(short value) {
        return String.format("%04X", value & 0xFFFF);
    }
}
