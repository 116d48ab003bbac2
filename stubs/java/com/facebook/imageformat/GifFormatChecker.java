// Stand-in for Fresco's com.facebook.imageformat.GifFormatChecker: only what ImageDecoder and ArtDecoder use.
package com.facebook.imageformat;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** Walks the blocks of a GIF and counts its frames (image descriptors). */
public final class GifFormatChecker {

  /** True when the GIF holds more than one frame; false for one frame, a broken file or not a GIF. */
  public static boolean isAnimated(InputStream in) {
    // Counts image descriptors by walking the GIF's blocks; Fresco's GifFormatChecker instead
    // scans the bytes for repeated frame-header patterns.
    try {
      byte[] screen = new byte[13];
      readFully(in, screen);
      if (ImageFormatChecker.getImageFormat(screen, screen.length) != ImageFormat.GIF) return false;
      skipColorTable(in, screen[10]);
      int frames = 0;
      while (true) {
        int block = in.read();
        if (block == 0x2C) {
          // image descriptor: 9 bytes, local colour table, LZW code size, data sub-blocks
          if (++frames > 1) return true;
          byte[] descriptor = new byte[9];
          readFully(in, descriptor);
          skipColorTable(in, descriptor[8]);
          skip(in, 1);
          skipSubBlocks(in);
        } else if (block == 0x21) {
          // extension: label, then sub-blocks
          skip(in, 1);
          skipSubBlocks(in);
        } else {
          // trailer 0x3B, end of data or a broken block
          return false;
        }
      }
    } catch (IOException e) {
      return false;
    }
  }

  /** A packed field with bit 7 set is followed by a colour table of 3 * 2^(n+1) bytes. */
  private static void skipColorTable(InputStream in, byte packed) throws IOException {
    if ((packed & 0x80) != 0) skip(in, 3 << ((packed & 0x07) + 1));
  }

  private static void skipSubBlocks(InputStream in) throws IOException {
    int size;
    while ((size = in.read()) > 0) skip(in, size);
    if (size < 0) throw new EOFException();
  }

  private static void skip(InputStream in, int count) throws IOException {
    for (int i = 0; i < count; i++) {
      if (in.read() < 0) throw new EOFException();
    }
  }

  private static void readFully(InputStream in, byte[] buffer) throws IOException {
    int len = 0;
    while (len < buffer.length) {
      int n = in.read(buffer, len, buffer.length - len);
      if (n < 0) throw new EOFException();
      len += n;
    }
  }
}
