/*
 * Checks NativeLib's static functions on tiny hand-made inputs: threshold choice and binarization,
 * thinning, tracing a skeleton into strokes, RDP simplification, squiggle lines and tracing a
 * bitmap into a curve tree. mask builds the byte grids these calls take: row-major (index y ·
 * width + x), with 1 for ink. The expected values pin down formats the G-code tools read: flat x,
 * y arrays, -1 after each stroke, and an end node after each traced outline.
 */
package com.renneria.kenjoycnc.gcodeTools;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renneria.kenjoycnc.NativeLib;
import com.renneria.kenjoycnc.antrace.Objects.curve;
import com.renneria.kenjoycnc.antrace.Objects.dpoint;
import com.renneria.kenjoycnc.antrace.Objects.path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of native-lib the G-code tools rest on. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibTest {
    private static int gray(int g) {
        return Color.rgb(g, g, g);
    }

    /** width x height bytes, 1 inside the rectangles {x1, y1, x2, y2} (ends excluded). */
    private static byte[] mask(int width, int height, int[]... rects) {
        // Bytes start at 0, so everything outside the rectangles is background.
        byte[] b = new byte[width * height];
        for (int[] r : rects)
            for (int y = r[1]; y < r[3]; y++)
                for (int x = r[0]; x < r[2]; x++)
                    b[y * width + x] = 1;
        return b;
    }

    @Test
    public void otsuThresholdAndBinaryzation() {
        // Gray 60 and 200, so the middle is (60 + 200) / 2 = 130.
        int[] pixels = {gray(60), gray(200), gray(60), gray(200), gray(200)};
        // Any split between the tones is as good: the middle one, dark below it.
        assertEquals(130, NativeLib.getThreshold(pixels));
        // Dark is below the threshold; transparent counts as white paper.
        int[] px = {gray(129), gray(130), Color.BLACK, 0};
        // 129 → 1 and 130 → 0, since the threshold value itself counts as light; black → 1; the
        // all-zero int (fully transparent) → 0.
        assertArrayEquals(new byte[]{1, 0, 1, 0}, NativeLib.binaryzation(px, 130));
    }

    @Test
    public void thinningLeavesAOnePixelLine() {
        // A bar 5 rows thick; the rows follow from the length.
        byte[] thin = NativeLib.thinning(mask(30, 11, new int[]{5, 3, 25, 8}), 30, Integer.MAX_VALUE);
        // Only columns 8..21 are checked, so the line's ends may shrink or bend.
        for (int x = 8; x < 22; x++) {
            for (int y = 0; y < 11; y++) {
                assertEquals("x " + x + " y " + y, y == 5 ? 1 : 0, thin[y * 30 + x]);
            }
        }
    }

    @Test
    public void createNativePathTracesStrokesEndedByMinusOne() {
        // A vertical stroke at x 12 (y 1..6) and a horizontal one at y 2 (x 1..8).
        byte[] skeleton = mask(16, 10, new int[]{12, 1, 13, 7}, new int[]{1, 2, 9, 3});
        // With 0.5 tolerance each straight stroke keeps only its two end points, and -1 follows
        // each stroke.
        assertArrayEquals(new float[]{12, 1, 12, 6, -1, 1, 2, 8, 2, -1},
                NativeLib.createNativePath(skeleton, 16, 1, 0, 0f, 0.5f), 0);
        // Without simplifying every pixel is a point.
        float[] all = NativeLib.createNativePath(skeleton, 16, 1, 0, 0f, 0f);
        // 6 + 8 pixels at two floats each, plus two -1 markers: 30 floats.
        assertEquals((6 + 8) * 2 + 2, all.length);
    }

    @Test
    public void rdpDropsCollinearPoints() {
        // (1,0) and (2,0) lie on the line from (0,0) to (3,0) and go. In the second call, (1, 0.2)
        // is 0.2 off the line, above the 0.1 tolerance, so it stays.
        assertArrayEquals(new float[]{0, 0, 3, 0, 3, 2}, NativeLib.rdp(new float[]{0, 0, 1, 0, 2, 0, 3, 0, 3, 2}, 0.1f), 0);
        assertArrayEquals(new float[]{0, 0, 1, 0.2f, 2, 0}, NativeLib.rdp(new float[]{0, 0, 1, 0.2f, 2, 0}, 0.1f), 0);
    }

    @Test
    public void squiggleSwingFollowsDarkness() {
        // White, mid gray and black thirds; one line 12 pixels high at y 6.
        int[] pixels = new int[60 * 12];
        for (int i = 0; i < pixels.length; i++) {
            // i % 60 / 20 picks the column's third: columns 0..19 white, 20..39 gray 128, 40..59
            // black.
            pixels[i] = gray(new int[]{255, 128, 0}[i % 60 / 20]);
        }
        float[] f = NativeLib.squiggle(pixels, 60, 12, 1, 12, 0, 255, 10, 50);
        // The output is x, y pairs ended by a single -1.
        assertEquals(-1, f[f.length - 1], 0);
        float[] swing = new float[3];
        // The largest distance from the line's centre y 6 is kept for each third.
        for (int i = 0; i < f.length - 1; i += 2) {
            assertTrue(f[i] >= 0 && f[i] < 60);
            int third = (int) f[i] / 20;
            swing[third] = Math.max(swing[third], Math.abs(f[i + 1] - 6));
        }
        // Half the line spacing at full darkness (ymult 10).
        assertEquals(0, swing[0], 0);
        // Mid gray swings about half as far as black, and black swings up to half the 12 pixel
        // height.
        assertTrue(Arrays.toString(swing), swing[1] > 1.5f && swing[1] <= 3.01f);
        assertTrue(Arrays.toString(swing), swing[2] > 4.5f && swing[2] <= 6.01f);
    }

    @Test
    public void traceImageOutlinesASquare() {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(1, 1, Color.BLACK); // as small as turdSize 2: left out
        // i covers rows 5..14, and the column check keeps x 5..14: a 10 by 10 black square.
        for (int i = 5 * 20; i < 15 * 20; i++) {
            if (i % 20 >= 5 && i % 20 < 15) bitmap.setPixel(i % 20, i / 20, Color.BLACK);
        }
        path root = NativeLib.traceImage(bitmap, 2, 0.2f);
        // One outline, then the chain's end node.
        assertNull(root.childPath.childPath);
        assertNull(root.childPath.curve);
        curve c = root.curve;
        // Eight corner segments, with slot 1 of each holding the corner point.
        assertEquals(8, c.segmentCount);
        float[] bounds = {99, 99, -99, -99};
        for (int j = 0; j < c.segmentCount; j++) {
            assertEquals(curve.cornerTag, c.tags[j]);
            // Slot 1 is the corner vertex, so the bounds are taken over the corners only.
            dpoint p = c.controlPoints[j][1];
            bounds = new float[]{Math.min(bounds[0], (float) p.x), Math.min(bounds[1], (float) p.y),
                    Math.max(bounds[2], (float) p.x), Math.max(bounds[3], (float) p.y)};
        }
        // Pixel edges, y up from the bottom row.
        assertArrayEquals(new float[]{5, 5, 15, 15}, bounds, 0);
    }
}
