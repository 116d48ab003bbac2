/*
 * Tests whether a string plus one extra character fits within a count limit; a null string never
 * fits.
 */
package com.renneria.kenjoycnc.utils;

public class CommUtils {

    public static Boolean canFit(int outputCount, String output, int maxCount) {
        if (output == null) return false;
        return outputCount + output.length() + 1 <= maxCount;
    }

}
