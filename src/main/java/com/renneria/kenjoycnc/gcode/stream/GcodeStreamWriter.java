/*
 * Counts the lines written, for subclasses, after checking each one.
 */
package com.renneria.kenjoycnc.gcode.stream;

import java.io.Closeable;

public abstract class GcodeStreamWriter extends GcodeStream implements Closeable {
    protected int count;

    public void writeLine(String line) {
        if (line != null) {
            // Trimming first means only an inner newline throws, not a trailing one; null lines
            // skip the check but are still counted.
            line = line.trim();
            if (line.contains("\n")) {
                throw new IllegalArgumentException("Cannot include newlines in gcode stream.");
            }
        }

        count++;
    }
}
