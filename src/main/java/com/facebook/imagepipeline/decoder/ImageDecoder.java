package com.facebook.imagepipeline.decoder;

import android.graphics.Bitmap;

import com.facebook.common.internal.Closeables;
import com.facebook.common.references.CloseableReference;
import com.facebook.imageformat.GifFormatChecker;
import com.facebook.imageformat.ImageFormat;
import com.facebook.imageformat.ImageFormatChecker;
import com.facebook.imagepipeline.animated.factory.AnimatedImageFactory;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.facebook.imagepipeline.platform.PlatformDecoder;

import java.io.InputStream;

public class ImageDecoder {
  private AnimatedImageFactory a;
  private Bitmap.Config b;
  private PlatformDecoder c;

  /**
   * animatedImageFactory may be null: GIFs then decode as still images.
   */
  public ImageDecoder(AnimatedImageFactory animatedImageFactory, PlatformDecoder platformDecoder, Bitmap.Config bitmapConfig) {
    this.a = animatedImageFactory;
    this.b = bitmapConfig;
    this.c = platformDecoder;
  }

  /**
   * Dispatches by image format; only JPEG honours length and quality, and other static formats are
   * fully decoded.
   */
  public CloseableImage a(EncodedImage encodedImage, int length, QualityInfo quality, ImageDecodeOptions options) {
    ImageFormat imageFormat = encodedImage.e();
    // A null or UNKNOWN format is re-detected with ImageFormatChecker; if it is still UNKNOWN, the
    // switch throws.
    if (imageFormat == null || imageFormat == ImageFormat.UNKNOWN) imageFormat = ImageFormatChecker.getImageFormat_WrapIOException(encodedImage.d());
    switch (imageFormat) {
      case GIF:
        return a(encodedImage, options);
      case UNKNOWN:
        throw new IllegalArgumentException("unknown image format");
      case JPEG:
        return a(encodedImage, length, quality);
      case WEBP_ANIMATED:
        return b(encodedImage, options);
      default:
        return a(encodedImage);
    }
  }

  /**
   * Returns null when there is no input stream; the stream is closed on every path, including the
   * animated one.
   */
  public CloseableImage a(EncodedImage encodedImage, ImageDecodeOptions options) {
    InputStream inputImage = encodedImage.d();
    if (inputImage == null) return null;
    try {
      // Takes the animated path only if options.g is false, a factory exists and the GIF is
      // animated; otherwise the GIF decodes as a static bitmap.
      if (!options.g && (this.a != null) && (GifFormatChecker.isAnimated(inputImage))) {
        return this.a.a(encodedImage, options, this.b);
      }

      return a(encodedImage);
    } finally {
      Closeables.closeQuietly(inputImage);
    }
  }

  /**
   * The local bitmap reference is closed even if construction throws.
   */
  public CloseableStaticBitmap a(EncodedImage encodedImage) {
    CloseableReference<Bitmap> bitmap = this.c.a(encodedImage, this.b);
    try {
      return new CloseableStaticBitmap(bitmap, ImmutableQualityInfo.a, encodedImage.f());
    } finally {
      bitmap.close();
    }
  }

  public CloseableStaticBitmap a(EncodedImage encodedImage, int length, QualityInfo quality) {
    CloseableReference<Bitmap> bitmap = this.c.a(encodedImage, this.b, length);
    try {
      return new CloseableStaticBitmap(bitmap, quality, encodedImage.f());
    } finally {
      bitmap.close();
    }
  }

  /**
   * Requires a non-null AnimatedImageFactory; there is no static fallback here.
   */
  public CloseableImage b(EncodedImage encodedImage, ImageDecodeOptions options) {
    return this.a.b(encodedImage, options, this.b);
  }
}
