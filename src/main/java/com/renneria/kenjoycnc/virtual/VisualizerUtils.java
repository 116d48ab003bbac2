/*
 * Stateless helpers that read a stream line by line and measure a tool path's bounding box, from
 * min to max, against a view. They give its center and diagonal, a fitting scale, and conversions
 * between pixels and model units.
 */
package com.renneria.kenjoycnc.virtual;

import com.renneria.kenjoycnc.math.Vector3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Helpers for fitting a tool path into a GL view.
 */
public class VisualizerUtils {

    /** RGB colours of path lines. */
    public enum Color {
        RED(255, 0, 0), GREEN(0, 255, 0), BLUE(0, 0, 255), WHITE(255, 255, 255), GRAY(128, 128, 128),
        BLACK(0, 0, 0);

        private final byte[] bytes;

        Color(int r, int g, int b) {
            // Values above 127 wrap when cast, so 255 is stored as -1 and 128 as -128; the bits
            // stay the same, so reading them unsigned gives 255 and 128 back.
            bytes = new byte[]{(byte) r, (byte) g, (byte) b};
        }

        /** Red, green and blue as unsigned bytes. */
        public byte[] getBytes() {
            // Returns the enum's own array, so a caller that writes into it changes the colour for
            // every user.
            return bytes;
        }
    }

    /** Reads every line of the stream and closes it. */
    public static ArrayList<String> readLines(InputStream inputStream) throws IOException {
        ArrayList<String> lines = new ArrayList<String>();
        // No charset is given, so the platform default decodes the bytes; closing the reader in
        // finally also closes inputStream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        return lines;
    }

    /** Middle of the box from min to max. */
    public static Vector3 findCenter(Vector3 min, Vector3 max) {
        return new Vector3((min.x + max.x) / 2, (min.y + max.y) / 2, (min.z + max.z) / 2);
    }

    /** Length of the box's diagonal. */
    public static float findDiagonal(Vector3 min, Vector3 max) {
        float x = max.x - min.x;
        float y = max.y - min.y;
        float z = max.z - min.z;
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Scale that fits the box's X and Y into a view one unit high with the view's aspect ratio,
     * times bufferFactor. A box without extent or a view without size gives 1.
     */
    public static float findScaleFactor(int viewWidth, int viewHeight, Vector3 min, Vector3 max,
                                        float bufferFactor) {
        float xSize = max.x - min.x;
        float ySize = max.y - min.y;
        if (viewWidth <= 0 || viewHeight <= 0 || (xSize <= 0 && ySize <= 0)) {
            return 1;
        }
        float aspect = (float) viewWidth / viewHeight;
        // MAX_VALUE lets the min below pick 1 / ySize alone when X has no extent.
        float scale = Float.MAX_VALUE;
        if (xSize > 0) {
            scale = aspect / xSize;
        }
        if (ySize > 0) {
            scale = Math.min(scale, 1 / ySize);
        }
        // For an 800 by 400 view, aspect is 2; a box 10 wide and 4 high gives min(2/10, 1/4) =
        // 0.2, and a bufferFactor of 0.9 makes 0.18.
        return scale * bufferFactor;
    }

    /** Pixels per model unit when min to max fills viewSize pixels; 1 without extent. */
    public static float calculateRatio(float min, float max, int viewSize) {
        float extent = Math.abs(max - min);
        // Reversed min and max give the same result; 0 to 50 in 500 pixels gives 10.
        return extent == 0 ? 1 : viewSize / extent;
    }

    /** Model units per pixel when min to max fills viewSize pixels; 1 without view size. */
    public static float unitsPerPixel(float min, float max, int viewSize) {
        // The inverse of calculateRatio: 0 to 50 in 500 pixels gives 0.1.
        return viewSize <= 0 ? 1 : Math.abs(max - min) / viewSize;
    }
}
