/*
 * Chooses a decoding path for an encoded image by its format and returns a closeable image.
 * decodeImage uses the format already set on the EncodedImage. It reads the stream to detect the
 * format only when that value is null or UNKNOWN, then dispatches on the result: GIF and animated
 * WebP go to the animated factory, JPEG goes to the platform decoder with a byte limit and the
 * caller's quality, and any other known format goes through decodeStaticImage at full quality. The
 * bitmap config fixed at construction is passed to every decode. Each static path wraps the
 * platform's bitmap reference in a CloseableStaticBitmap and then closes its own reference.
 */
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
  private AnimatedImageFactory mAnimatedImageFactory;
  private Bitmap.Config mBitmapConfig;
  private PlatformDecoder mPlatformDecoder;

  /**
   * animatedImageFactory may be null: GIFs then decode as still images.
   */
  public ImageDecoder(AnimatedImageFactory animatedImageFactory, PlatformDecoder platformDecoder, Bitmap.Config bitmapConfig) {
    this.mAnimatedImageFactory = animatedImageFactory;
    this.mBitmapConfig = bitmapConfig;
    this.mPlatformDecoder = platformDecoder;
  }

  /**
   * length and quality are used only on the JPEG path, where length caps how many encoded bytes
   * are decoded.
   */
  public CloseableImage decodeImage(EncodedImage encodedImage, int length, QualityInfo quality, ImageDecodeOptions options) {
    ImageFormat imageFormat = encodedImage.getImageFormat();
    // If detection still yields UNKNOWN, the switch below throws IllegalArgumentException instead
    // of trying a decoder.
    if (imageFormat == null || imageFormat == ImageFormat.UNKNOWN) imageFormat = ImageFormatChecker.getImageFormat_WrapIOException(encodedImage.getInputStream());
    switch (imageFormat) {
      case GIF:
        return decodeGif(encodedImage, options);
      case UNKNOWN:
        throw new IllegalArgumentException("unknown image format");
      case JPEG:
        return decodeJpeg(encodedImage, length, quality);
      case WEBP_ANIMATED:
        return decodeAnimatedWebp(encodedImage, options);
      default:
        // Any other recognized format decodes as a single full-quality still image.
        return decodeStaticImage(encodedImage);
    }
  }

  public CloseableImage decodeGif(EncodedImage encodedImage, ImageDecodeOptions options) {
    InputStream inputImage = encodedImage.getInputStream();
    // When the image has no stream to read, this returns null rather than throwing.
    if (inputImage == null) return null;
    try {
      // Takes the animated path only if options.forceStaticImage is false, a factory exists and the GIF is
      // animated; otherwise the GIF decodes as a static bitmap.
      if (!options.forceStaticImage && (this.mAnimatedImageFactory != null) && (GifFormatChecker.isAnimated(inputImage))) {
        return this.mAnimatedImageFactory.decodeGif(encodedImage, options, this.mBitmapConfig);
      }

      return decodeStaticImage(encodedImage);
    } finally {
      // The stream opened above is closed whether the animated or the static path returns or
      // throws.
      Closeables.closeQuietly(inputImage);
    }
  }

  public CloseableStaticBitmap decodeStaticImage(EncodedImage encodedImage) {
    CloseableReference<Bitmap> bitmap = this.mPlatformDecoder.decodeFromEncodedImage(encodedImage, this.mBitmapConfig);
    try {
      return new CloseableStaticBitmap(bitmap, ImmutableQualityInfo.FULL_QUALITY, encodedImage.getRotationAngle());
    } finally {
      // The reference is closed after the CloseableStaticBitmap has been built from it, both on
      // success and when construction throws.
      bitmap.close();
    }
  }

  public CloseableStaticBitmap decodeJpeg(EncodedImage encodedImage, int length, QualityInfo quality) {
    CloseableReference<Bitmap> bitmap = this.mPlatformDecoder.decodeJPEGFromEncodedImage(encodedImage, this.mBitmapConfig, length);
    try {
      // Unlike decodeStaticImage, this keeps the caller's quality rather than FULL_QUALITY,
      // because the decode may stop at length bytes.
      return new CloseableStaticBitmap(bitmap, quality, encodedImage.getRotationAngle());
    } finally {
      bitmap.close();
    }
  }

  public CloseableImage decodeAnimatedWebp(EncodedImage encodedImage, ImageDecodeOptions options) {
    return this.mAnimatedImageFactory.decodeWebP(encodedImage, options, this.mBitmapConfig);
  }
}
