/*
 * Reads gcode lines from a BufferedReader, one GcodeCommand per call, and stops once the inherited
 * remaining count reaches zero.
 */
package com.renneria.kenjoycnc.gcode.stream;

import com.renneria.kenjoycnc.gcode.GcodeCommand;

import java.io.BufferedReader;
import java.io.IOException;

public class FileGcodeStreamReader extends GcodeStreamReader {
    BufferedReader reader;

    @Override
    public GcodeCommand read() throws IOException {
        // At zero it returns null without reading, and each read lowers remaining by one.
        if (remaining == 0) {
            return null;
        }
        String line = reader.readLine();
        remaining--;
        return new GcodeCommand(line);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
