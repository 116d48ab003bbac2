// Stand-in for Fresco's com.facebook.imageformat.ImageFormatChecker: only what ImageDecoder and ArtDecoder use.
package com.facebook.imageformat;

import java.io.IOException;
import java.io.InputStream;

/** Tells the format of an encoded image from its first bytes (magic numbers). */
public final class ImageFormatChecker {
  // enough for "RIFF" size "WEBP" "VP8X" chunk size and the VP8X flags byte
  private static final int HEADER_SIZE = 21;

  /** Reads the header from the stream; an IOException comes out as a RuntimeException. */
  public static ImageFormat getImageFormat_WrapIOException(InputStream is) {
    // Leaves the stream past the header; Fresco's checker marks and resets a stream that supports
    // mark, so the read position is kept.
    try {
      byte[] header = new byte[HEADER_SIZE];
      int len = 0;
      int n;
      while (len < HEADER_SIZE && (n = is.read(header, len, HEADER_SIZE - len)) != -1) len += n;
      return getImageFormat(header, len);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static ImageFormat getImageFormat(byte[] h, int len) {
    if (startsWith(h, len, 0, (byte) 0xFF, (byte) 0xD8, (byte) 0xFF)) return ImageFormat.JPEG;
    if (startsWith(h, len, 0, (byte) 0x89, (byte) 'P', (byte) 'N', (byte) 'G', (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A)) {
      return ImageFormat.PNG;
    }
    if (startsWith(h, len, 0, "GIF87a".getBytes()) || startsWith(h, len, 0, "GIF89a".getBytes())) return ImageFormat.GIF;
    if (startsWith(h, len, 0, "RIFF".getBytes()) && startsWith(h, len, 8, "WEBP".getBytes())) {
      // extended WebP with the animation flag (bit 1 of the VP8X flags)
      if (startsWith(h, len, 12, "VP8X".getBytes()) && len > 20 && (h[20] & 0x02) != 0) return ImageFormat.WEBP_ANIMATED;
      return ImageFormat.WEBP;
    }
    if (startsWith(h, len, 0, "BM".getBytes())) return ImageFormat.BMP;
    return ImageFormat.UNKNOWN;
  }

  private static boolean startsWith(byte[] h, int len, int offset, byte... magic) {
    if (offset + magic.length > len) return false;
    for (int i = 0; i < magic.length; i++) {
      if (h[offset + i] != magic[i]) return false;
    }
    return true;
  }
}
