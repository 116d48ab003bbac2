/*
 * Strips every whitespace character, so "G1 X10 Y5" becomes "G1X10Y5".
 */
package com.renneria.kenjoycnc.gcode.processors;

public class WhitespaceProcessor extends PatternRemover {
    public WhitespaceProcessor() {
        super("\\s");
    }
}
