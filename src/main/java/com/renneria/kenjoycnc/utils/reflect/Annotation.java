/*
 * Declares an empty final class with no fields or methods.
 */
package com.renneria.kenjoycnc.utils.reflect;

public final class Annotation {
}
