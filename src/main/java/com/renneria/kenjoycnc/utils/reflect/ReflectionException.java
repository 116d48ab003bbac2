/*
 * Checked exception that carries a message and a cause, or neither.
 */
package com.renneria.kenjoycnc.utils.reflect;

public class ReflectionException extends Exception {
    public ReflectionException () {
    }

    public ReflectionException (String str, Throwable ex) {
        super(str, ex);
    }
}
