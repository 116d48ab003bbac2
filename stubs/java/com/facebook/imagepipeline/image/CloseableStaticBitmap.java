// Stand-in for Fresco's com.facebook.imagepipeline.image.CloseableStaticBitmap: only what ImageDecoder and ArtDecoder use.
package com.facebook.imagepipeline.image;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;

/** A still decoded bitmap. It holds its own handle on the bitmap, so the caller may close theirs. */
public class CloseableStaticBitmap extends CloseableImage {
  private final CloseableReference<Bitmap> bitmapReference;
  private final QualityInfo qualityInfo;
  private final int rotationAngle;

  public CloseableStaticBitmap(CloseableReference<Bitmap> bitmapReference, QualityInfo qualityInfo, int rotationAngle) {
    this.bitmapReference = bitmapReference.clone();
    this.qualityInfo = qualityInfo;
    this.rotationAngle = rotationAngle;
  }

  /**
   * Throws IllegalStateException once this image is closed; Fresco's CloseableStaticBitmap returns
   * null then.
   */
  public Bitmap getUnderlyingBitmap() {
    return bitmapReference.get();
  }

  public QualityInfo getQualityInfo() {
    return qualityInfo;
  }

  /** Degrees clockwise the bitmap must be turned to show upright (from the JPEG's EXIF). */
  public int getRotationAngle() {
    return rotationAngle;
  }

  @Override
  public void close() {
    bitmapReference.close();
  }
}
