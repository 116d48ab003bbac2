/*
 * Encodes a generated image with Bitmap.compress, checks the detected format, decodes it into a
 * static bitmap and compares its pixels with colorAt. PNG must match exactly. JPEG is lossy, so
 * its check allows a difference and skips pixels at colour edges. The cut JPEG shows that decoding
 * part of the data still gives a full-size bitmap whose top band is right. Each decoded image is
 * closed at the end of its test.
 */
package com.facebook.imagepipeline;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.imageformat.ImageFormat;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.decoder.ImageDecoder;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.memory.BitmapPool;
import com.facebook.imagepipeline.platform.ArtDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Decodes a PNG, a JPEG and a JPEG cut short through ImageDecoder and ArtDecoder.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageDecoderTest {
    private static final int W = 96, H = 72;

    /**
     * A green band across the top third, then left half red and right half blue, then grey noise
     * in the bottom third, which makes most of a JPEG's data.
     */
    private static int colorAt(int x, int y) {
        if (y < H / 3) return Color.GREEN;
        if (y < H * 2 / 3) return x < W / 2 ? Color.RED : Color.BLUE;
        // x is at most 95 and y at most 71, so the product stays well inside int and grey is 0 to
        // 250.
        int grey = (x * 7919 + y * 104729) * 31 % 251;
        return Color.rgb(grey, grey, grey);
    }

    private static byte[] encode(Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                bitmap.setPixel(x, y, colorAt(x, y));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 only matters for JPEG; PNG ignores it.
        bitmap.compress(format, 95, out);
        return out.toByteArray();
    }

    private static CloseableStaticBitmap decode(byte[] data) throws Exception {
        EncodedImage image = new EncodedImage(new ByteArrayInputStream(data), 1);
        ImageDecoder decoder = new ImageDecoder(null, new ArtDecoder(new BitmapPool(), 2), Bitmap.Config.ARGB_8888);
        return (CloseableStaticBitmap) decoder.decodeImage(image, image.getSize(), ImmutableQualityInfo.FULL_QUALITY, new ImageDecodeOptions());
    }

    /** Checks size and the colour of the pixels in rows [0, rows), within tolerance for JPEG. */
    private static void assertPixels(Bitmap bitmap, int rows, int tolerance) {
        assertEquals(W, bitmap.getWidth());
        assertEquals(H, bitmap.getHeight());
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < W; x++) {
                // skip the pixels next to an edge, which JPEG blurs
                if (tolerance > 0 && (Math.abs(x - W / 2) < 3 || Math.abs(y - H / 3) < 3)) continue;
                int expected = colorAt(x, y), actual = bitmap.getPixel(x, y);
                String where = "pixel " + x + "," + y;
                assertTrue(where, Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance);
                assertTrue(where, Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance);
                assertTrue(where, Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance);
            }
        }
    }

    @Test
    public void decodesPng() throws Exception {
        byte[] png = encode(Bitmap.CompressFormat.PNG);
        assertEquals(ImageFormat.PNG, new EncodedImage(new ByteArrayInputStream(png), 1).getImageFormat());
        CloseableStaticBitmap image = decode(png);
        // Tolerance 0 also turns off the edge skip, so every pixel of all 72 rows is checked.
        assertPixels(image.getUnderlyingBitmap(), H, 0);
        image.close();
    }

    @Test
    public void decodesJpeg() throws Exception {
        byte[] jpeg = encode(Bitmap.CompressFormat.JPEG);
        EncodedImage encoded = new EncodedImage(new ByteArrayInputStream(jpeg), 1);
        assertEquals(ImageFormat.JPEG, encoded.getImageFormat());
        assertTrue(encoded.isCompleteAt(encoded.getSize()));
        CloseableStaticBitmap image = decode(jpeg);
        // H * 2 / 3 - 3 is 45, so the noise band, which JPEG changes most, is left out.
        assertPixels(image.getUnderlyingBitmap(), H * 2 / 3 - 3, 40);
        image.close();
    }

    @Test
    public void decodesJpegCutShort() throws Exception {
        byte[] jpeg = encode(Bitmap.CompressFormat.JPEG);
        // Keeps the first three quarters of the bytes; the file's end is gone, so isCompleteAt
        // reports it incomplete.
        byte[] cut = Arrays.copyOf(jpeg, jpeg.length * 3 / 4);
        assertFalse(new EncodedImage(new ByteArrayInputStream(cut), 1).isCompleteAt(cut.length));
        CloseableStaticBitmap image = decode(cut);
        // the rows that were fully sent come out right
        assertPixels(image.getUnderlyingBitmap(), H / 3, 40);
        image.close();
    }
}
