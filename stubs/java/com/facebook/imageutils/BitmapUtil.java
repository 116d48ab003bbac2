// Stand-in for Fresco's com.facebook.imageutils.BitmapUtil: only what ImageDecoder and ArtDecoder use.
package com.facebook.imageutils;

import android.graphics.Bitmap;

public final class BitmapUtil {
  /** Bytes a bitmap of this size and config needs, e.g. 100x50 ARGB_8888 is 20000. */
  public static int getSizeInByteForBitmap(int width, int height, Bitmap.Config config) {
    return width * height * getPixelSizeForBitmapConfig(config);
  }

  private static int getPixelSizeForBitmapConfig(Bitmap.Config config) {
    switch (config) {
      case ALPHA_8:
        return 1;
      case RGB_565:
      case ARGB_4444:
        return 2;
      case RGBA_F16:
        return 8;
      // Configs not listed count 4 bytes here; Fresco's BitmapUtil throws
      // UnsupportedOperationException for them.
      default:
        return 4;
    }
  }
}
