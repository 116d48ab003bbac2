/*
 * Provides static helpers for the G-code tools. They map slider positions onto value ranges, pick
 * a bitmap sample size, and flatten transparency onto white. Path lists are built from the flat
 * float arrays that NativeLib returns, where -1 ends each path, and bounds are measured across
 * paths or coordinate arrays. The rotate, scale, translate and release helpers change the given
 * list or array in place instead of returning copies.
 */
package com.renneria.kenjoycnc.gcodeTools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.SeekBar;

import com.renneria.kenjoycnc.NativeLib;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

import java.util.ArrayList;
import java.util.List;

public class GcodeToolsUtils {
    /**
     * Linear map of x from [x1, x2] onto [y1, y2]; reversed mirrors the result within the target
     * range. For example, x = 2 on [0, 10] onto [100, 200] gives 120, or 100 + 200 - 120 = 180
     * when reversed. When x1 equals x2 the division gives a non-finite float.
     */
    public static float mapValue(float x, float x1, float x2, float y1, float y2, boolean reversed) {
        float y = (x - x1) / (x2 - x1) * (y2 - y1) + y1;
        if (reversed) {
            y = y1 + y2 - y;
        }
        return y;
    }

    /**
     * Maps progress from 0 to the bar's max onto [min, max].
     */
    public static float mapSeekBarValue(SeekBar seekBar, float min, float max, boolean reversed) {
        int progress = seekBar.getProgress();
        return GcodeToolsUtils.mapValue(progress, 0, seekBar.getMax(), min, max, reversed);
    }

    /**
     * Reads the decoded size from outWidth and outHeight. For example, 4000x3000 with a request of
     * 1000x1000 gives halves of 2000x1500; at 1 the halves are too big, at 2 they are 1000x750,
     * which fits, so the result is 2. An image already within the request returns 1.
     */
    public static int calcInSampleSize(BitmapFactory.Options options, float reqWidth, float reqHeight) {
        // Raw height and width of image
        final int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;

        if (width > reqWidth || height > reqHeight) {
            float halfWidth = (float)width / 2;
            float halfHeight = (float)height / 2;
            // Smallest power of 2 that brings half the width and height within the requested size.
            while ((halfWidth / inSampleSize) > reqWidth
                    || (halfHeight / inSampleSize) > reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * White is drawn first and the source is drawn over it, so transparent pixels come out white.
     * The result is a new ARGB_8888 bitmap, and the source is not drawn on.
     */
    public static Bitmap fillWhiteBackground(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, output.getWidth(), output.getHeight(), paint);

        canvas.drawBitmap(source, 0, 0, paint);
        return output;
    }

    public static RectF boundsOfPaths(List<Path> paths) {
        // NaN marks a side not yet set, so the first path sets all four sides, and an empty list
        // returns an all-NaN rect. Top keeps the smallest value and bottom the largest.
        RectF rect = new RectF(Float.NaN, Float.NaN, Float.NaN, Float.NaN);

        for (int i = 0; i < paths.size(); i++) {
            Path path = paths.get(i);
            RectF bounds = path.bounds();
            if (rect.left > bounds.left || Float.isNaN(rect.left)) {
                rect.left = bounds.left;
            }
            if (rect.right < bounds.right || Float.isNaN(rect.right)) {
                rect.right = bounds.right;
            }
            if (rect.top > bounds.top || Float.isNaN(rect.top)) {
                rect.top = bounds.top;
            }
            if (rect.bottom < bounds.bottom || Float.isNaN(rect.bottom)) {
                rect.bottom = bounds.bottom;
            }
        }
        return rect;
    }

    public static RectF boundsOfPoints(float[] coords, int count) {
        // coords holds interleaved x, y pairs and count is the number of floats to read, so an odd
        // final float is skipped. A count below 2 returns the starting rect unchanged.
        RectF rect = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, Float.MIN_VALUE, Float.MIN_VALUE);

        for (int i = 0; i < count - 1; i += 2) {
            float x = coords[i];
            if (rect.left > x) {
                rect.left = x;
            }
            if (rect.right < x) {
                rect.right = x;
            }
            float y = coords[i + 1];
            if (rect.top > y) {
                rect.top = y;
            }
            if (rect.bottom < y) {
                rect.bottom = y;
            }
        }
        return rect;
    }

    public static List<Path> createPaths(byte[] buffer, int width, int height, int threshold, float precision) {
        // The native call returns the flat, -1 separated array that pathsFromFloats splits.
        float[] coords = NativeLib.createNativePath(buffer, width, height, threshold, 0f, precision);
        return pathsFromFloats(coords);
    }

    public static List<Path> pathsFromFloats(float[] coords) {
        List<Path> paths = new ArrayList<>();
        int last = 0;
        // Floats after the last -1 are not added to any path, and two -1 values in a row give a
        // path with no coordinates.
        for (int i = 0; i < coords.length; i++) {
            if (coords[i] == -1) {
                // -1 marks the end of a path
                Path path = Path.obtain();
                float[] p = new float[i - last];
                System.arraycopy(coords, last, p, 0, p.length);
                path.setCoords(p);
                paths.add(path);
                last = i + 1;
            }
        }
        return paths;
    }

    public static List<Path> squigglePaths(int[] picture, int width, int height, float maxSpeed, int lines, int scale, int startRow, int endRow, float precision) {
        // The native result uses the same -1 separated layout as createPaths.
        float[] coords = NativeLib.squiggle(picture, width, height, maxSpeed, lines, scale, startRow, endRow, precision);
        return pathsFromFloats(coords);
    }

    /**
     * Each path is rotated about the origin (0, 0), not about its own centre.
     */
    public static void rotatePaths(List<Path> paths, float degrees) {
        for (int i = 0; i < paths.size(); i++) {
            Path path = paths.get(i);
            path.rotate(degrees, 0, 0);
        }
    }

    public static void scalePaths(List<Path> paths, float scaleX, float scaleY) {
        for (int i = 0; i < paths.size(); i++) {
            Path path = paths.get(i);
            path.scale(scaleX, scaleY);
        }
    }

    /**
     * Releases each path and empties the list so the released paths are not reachable through it;
     * null is ignored.
     */
    public static void releasePaths(List<Path> paths) {
        if (paths == null) {
            return;
        }
        for (Path path : paths) {
            path.release();
        }
        paths.clear();
    }

    public static void translatePaths(List<Path> paths, float dX, float dY) {
        for (int i = 0; i < paths.size(); i++) {
            Path path = paths.get(i);
            path.translate(dX, dY);
        }
    }

    /**
     * Adds dX to every x and dY to every y in the interleaved array, in place.
     */
    public static void translatePoints(float[] points, float dX, float dY) {
        Matrix matrix = new Matrix();
        matrix.preTranslate(dX, dY);
        matrix.mapPoints(points);
    }
}
