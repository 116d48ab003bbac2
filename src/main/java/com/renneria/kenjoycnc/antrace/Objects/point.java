/*
 * Declares the point class, which has no fields or methods.
 */
package com.renneria.kenjoycnc.antrace.Objects;

public class point {
}
