// Stand-in for Fresco's com.facebook.imagepipeline.animated.factory.AnimatedImageFactory: only what ImageDecoder and ArtDecoder use.
package com.facebook.imagepipeline.animated.factory;

import android.graphics.Bitmap;

import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.EncodedImage;

/** Decodes animated images; ImageDecoder works without one and then decodes GIFs as still images. */
public interface AnimatedImageFactory {
  /** Decodes an animated GIF. */
  CloseableImage decodeGif(EncodedImage encodedImage, ImageDecodeOptions options, Bitmap.Config bitmapConfig);

  /** Decodes an animated WebP. */
  CloseableImage decodeWebP(EncodedImage encodedImage, ImageDecodeOptions options, Bitmap.Config bitmapConfig);
}
