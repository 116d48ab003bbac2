// Stand-in for Fresco's com.facebook.imagepipeline.platform.PlatformDecoder: only what ImageDecoder and ArtDecoder use.
package com.facebook.imagepipeline.platform;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.image.EncodedImage;

/** Decodes encoded images into bitmaps with the platform's decoder. */
public interface PlatformDecoder {
  CloseableReference<Bitmap> decodeFromEncodedImage(EncodedImage encodedImage, Bitmap.Config bitmapConfig);

  /** Decodes the first lengthLimit bytes of a JPEG, which may be cut short. */
  CloseableReference<Bitmap> decodeJPEGFromEncodedImage(EncodedImage encodedImage, Bitmap.Config bitmapConfig, int lengthLimit);
}
