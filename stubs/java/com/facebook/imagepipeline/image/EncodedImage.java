// Stand-in for Fresco's com.facebook.imagepipeline.image.EncodedImage: only what ImageDecoder and ArtDecoder use.
package com.facebook.imagepipeline.image;

import android.media.ExifInterface;

import com.facebook.imageformat.ImageFormat;
import com.facebook.imageformat.ImageFormatChecker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The encoded bytes of an image read from an input stream, with their format, the sample size to
 * decode them at, their size and whether they are complete.
 */
public class EncodedImage {
  private final byte[] bytes;
  private final ImageFormat format;
  private final int sampleSize;

  /** Reads the stream to its end; it is not closed. */
  public EncodedImage(InputStream inputStream, int sampleSize) throws IOException {
    // Copies the whole stream into a byte array; Fresco's EncodedImage holds a pooled byte buffer
    // reference or a stream supplier.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[16384];
    int n;
    while ((n = inputStream.read(buffer)) != -1) out.write(buffer, 0, n);
    bytes = out.toByteArray();
    format = ImageFormatChecker.getImageFormat(bytes, bytes.length);
    this.sampleSize = sampleSize;
  }

  /** A new stream over the bytes each time, so they can be read more than once. */
  public InputStream getInputStream() {
    return new ByteArrayInputStream(bytes);
  }

  public ImageFormat getImageFormat() {
    return format;
  }

  /** Rotation in degrees from a JPEG's EXIF orientation; 0 for other formats. */
  public int getRotationAngle() {
    // Reads the EXIF again on every call; Fresco's EncodedImage returns a stored rotation set by
    // parseMetaData, unknown until then.
    if (format != ImageFormat.JPEG) return 0;
    try {
      int orientation = new ExifInterface(getInputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
          return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
          return 270;
        default:
          return 0;
      }
    } catch (IOException e) {
      return 0;
    }
  }

  public int getSampleSize() {
    return sampleSize;
  }

  public int getSize() {
    return bytes.length;
  }

  /** A JPEG is complete at length when it ends there with the end-of-image marker; other formats always are. */
  public boolean isCompleteAt(int length) {
    if (format != ImageFormat.JPEG) return true;
    int end = Math.min(length, bytes.length);
    return end >= 2 && bytes[end - 2] == (byte) 0xFF && bytes[end - 1] == (byte) 0xD9;
  }
}
