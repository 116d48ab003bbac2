/*
 * Declares a class whose only behaviour is toString returning the fixed text "md5".
 */
package com.renneria.kenjoycnc.tea;

public class MD5 {

    @Override
    public String toString() {
        return "md5";
    }
}
