/*
 * Holds a shared UTF-8 Charset constant for encoding text.
 */
package com.renneria.kenjoycnc.tea.io;

import java.nio.charset.Charset;

public class AMF {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
