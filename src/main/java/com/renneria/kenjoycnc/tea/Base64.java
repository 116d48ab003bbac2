/*
 * Declares an empty class with no fields or methods.
 */
package com.renneria.kenjoycnc.tea;

public class Base64 {
}
