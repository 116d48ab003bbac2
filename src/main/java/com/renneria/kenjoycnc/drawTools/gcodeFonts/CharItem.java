/*
 * Holds one glyph of a stroke font as point pairs plus matching move or line commands, either in
 * memory or read lazily from a plain file or a zip entry. getPath loads the data on first use
 * through load and readFrom, turns it into a Path and caches it. release drops the cache and data
 * again for items that can be reloaded. writeTo emits the binary layout that readFrom parses:
 * char, point count, floats, command count, command bytes.
 */
package com.renneria.kenjoycnc.drawTools.gcodeFonts;

import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CharItem {
    public char character;
    /**
     * Flat x, y pairs; command i uses points[2*i] and points[2*i+1].
     */
    public float[] points;
    public byte[] commands;

    public int index;
    private long entrySize;
    private ZipFile zipFile;
    private ZipEntry zipEntry;
    private File file;
    /**
     * Built once by getPath and reused until release.
     */
    private Path cachedPath;
    private boolean loaded;

    public CharItem() {

    }

    public CharItem(char ch) {
        character = ch;
    }

    public CharItem(char ch, File file, long entrySize) {
        this(ch);
        this.file = file;
        this.entrySize = entrySize;
    }

    public CharItem(char ch, ZipFile zipFile, ZipEntry zipEntry, long entrySize) {
        this(ch);
        this.zipFile = zipFile;
        this.zipEntry = zipEntry;
        this.entrySize = entrySize;
    }

    public Path getPath() {
        if (cachedPath != null) return cachedPath;
        // A load failure is only printed; commands then stay null and the method returns null.
        if (!loaded && (zipFile != null || file != null)) {
            try {
                load();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        if (commands == null) return null;

        Path path = Path.obtain();
        for (int i = 0; i < commands.length; i++) {
            byte op = commands[i];
            // readFrom keeps the command count at most half the point count (6 floats allow up to
            // 3 commands), so these reads stay in bounds.
            float x = points[i * 2], y = points[i * 2 + 1];
            // Op 0 starts a new stroke and op 1 extends it; any other value skips its point pair.
            switch (op) {
                case 0:
                    path.moveTo(x, y);
                    break;
                case 1:
                    path.lineTo(x, y);
                    break;
            }
        }
        cachedPath = path;
        return path;
    }

    public void readFrom(DataInputStream stream, boolean autoClose) throws IOException {
        if (stream == null) return;
        character = stream.readChar();
        int pointsCount = stream.readInt();
        if (pointsCount < 0) {
            throw new IOException("Invalid points count: " + pointsCount);
        }
        // Starts at no more than 1024 floats and doubles as data arrives, so a large declared
        // count allocates only as floats are really read: a count of 3000 grows 1024, 2048, 3000.
        float[] readPoints = new float[Math.min(pointsCount, 1024)];
        for (int i = 0; i < pointsCount; i++) {
            if (i == readPoints.length) {
                readPoints = Arrays.copyOf(readPoints, (int) Math.min(pointsCount, readPoints.length * 2L));
            }
            readPoints[i] = stream.readFloat();
        }
        int commandsCount = stream.readInt();
        if (commandsCount < 0 || commandsCount > pointsCount / 2) {
            throw new IOException("Invalid commands count: " + commandsCount);
        }
        byte[] readCommands = new byte[commandsCount];
        for (int i = 0; i < commandsCount; i++) {
            readCommands[i] = stream.readByte();
        }
        // Fields are set only after the whole record is read, so a throw leaves the previous data
        // in place.
        points = readPoints;
        commands = readCommands;
        loaded = true;
        if (autoClose) stream.close();
    }

    public void writeTo(DataOutputStream stream) throws IOException {
        int pointsCount = points.length;
        stream.writeChar(character);
        stream.writeInt(pointsCount);
        for (int i = 0; i < pointsCount; i++) {
            stream.writeFloat(points[i]);
        }

        int commandsCount = commands.length;
        stream.writeInt(commandsCount);
        for (int i = 0; i < commandsCount; i++) {
            stream.writeByte(commands[i]);
        }
    }

    public void setFile(File file) {
        this.file = file;
        zipFile = null;
        zipEntry = null;
    }

    public void release() {
        // Items without a file or zip source keep their data, since it could not be read back.
        boolean cachedOnly = zipFile != null || file != null;
        if (cachedPath != null && cachedOnly) {
            cachedPath.release();
            cachedPath = null;
            points = null;
            commands = null;
            loaded = false;
        }
    }

    public void load() throws IOException {
        InputStream inStream = null;
        if (zipFile != null) {
            inStream = zipFile.getInputStream(zipEntry);
        } else if (file != null) {
            inStream = new FileInputStream(file);
        }

        // With no source, readFrom gets null and returns without changing anything.
        DataInputStream inputStream = inStream == null ? null : new DataInputStream(inStream);
        try {
            readFrom(inputStream, true);
        } finally {
            // closed also when readFrom throws
            if (inStream != null) inStream.close();
        }
    }

    public boolean isLoaded() {
        if (points != null) return true;
        return loaded;
    }

    public long getSize() {
        if (commands != null) {
            // Four bytes per float and one per command: 10 floats and 5 commands give 45.
            return points.length * 4 + commands.length * 1;
        } else if (zipFile != null || file != null) {
            // Not yet loaded, so this returns the size given at construction.
            return entrySize;
        } else {
            return 0;
        }
    }

    /**
     * True when commands are in memory, or when a file or zip source exists and has not yet been
     * read.
     */
    public boolean hasSource() {
        if (commands != null) return true;
        else return !loaded && (zipFile != null || file != null);
    }
}
