/*
 * Declares the privpath class, which has no fields or methods.
 */
package com.renneria.kenjoycnc.antrace.Objects;

public class privpath {
}
