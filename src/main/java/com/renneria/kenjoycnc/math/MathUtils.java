/*
 * Float-returning wrappers around the double-based Math trig functions.
 */
package com.renneria.kenjoycnc.math;

public class MathUtils {

    /** Cosine of an angle in radians. */
    public static float cos(float radians) {
        return (float) Math.cos(radians);
    }

    /** Sine of an angle in radians. */
    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }

    /** Cosine of an angle in degrees. */
    public static float cosDeg(float degrees) {
        // Converted to radians in double before the cast; cosDeg(60) is about 0.5.
        return (float) Math.cos(Math.toRadians(degrees));
    }
}
