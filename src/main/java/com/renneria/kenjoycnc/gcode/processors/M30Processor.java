/*
 * Deletes each M30 or m30 from a command and keeps the rest.
 */
package com.renneria.kenjoycnc.gcode.processors;

public class M30Processor extends PatternRemover {
    public M30Processor() {
        super("[Mm]30");
    }
}
