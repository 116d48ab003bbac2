/*
 * Holds one shared static tolerance, EPSILON, equal to one millionth.
 */
package com.renneria.kenjoycnc.antrace;

public class ImageUtils {
    public static double EPSILON = 1e-6;
}
