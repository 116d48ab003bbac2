/*
 * Class whose only member is a public constructor calling super().
 */
package com.renneria.kenjoycnc.antrace;

public class Utils {

    public Utils() {
        super();
    }

}
