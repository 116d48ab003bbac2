/*
 * Creates arrays whose element type is picked at run time, through java.lang.reflect.Array.
 */
package com.renneria.kenjoycnc.utils.reflect;

import java.lang.reflect.Array;

public final class ArrayReflection {
    public static Object newArray (Class type, int length) {
        return Array.newInstance(type, length);
    }
}
