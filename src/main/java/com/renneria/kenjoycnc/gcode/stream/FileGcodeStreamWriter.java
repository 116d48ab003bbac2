/*
 * Appends each line plus a newline to a PrintWriter, then on close rewrites the start of the file
 * with the final line count.
 */
package com.renneria.kenjoycnc.gcode.stream;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

public class FileGcodeStreamWriter extends GcodeStreamWriter {
    PrintWriter writer;

    File file;
    String lineCountText;

    @Override
    public void writeLine(String line) {
        super.writeLine(line);
        writer.append(line);
        writer.append("\n");
    }

    @Override
    public void close() throws IOException {
        writer.close();

        RandomAccessFile randomFile = new RandomAccessFile(file, "rw");
        randomFile.seek(0);
        String countText = "" + count;
        // The count overwrites the first bytes in place, so it must fit the placeholder: with a
        // five-character lineCountText, 12345 fits and 123456 throws.
        if (countText.length() > lineCountText.length()) {
            throw new IOException("Too many lines in GcodeStreamWriter!");
        } else {
            randomFile.write(countText.getBytes(), 0, countText.length());
            randomFile.close();
        }
    }
}
