/*
 * Decodes encoded images into bitmaps that reuse memory taken from a BitmapPool. Both public entry
 * points first read the image bounds to size the target bitmap, then call
 * decodeStaticImageFromStream. That method borrows a pooled bitmap as inBitmap, plus a 16 KB
 * scratch buffer from a synchronized pool shared across threads. The JPEG path also cuts the
 * stream at a byte limit and appends an end-of-image marker when the data is incomplete at that
 * limit. If decoding throws with a config other than ARGB_8888, each entry point retries once with
 * ARGB_8888.
 */
package com.facebook.imagepipeline.platform;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.Pools;

import com.facebook.common.internal.Preconditions;
import com.facebook.common.internal.VisibleForTesting;
import com.facebook.common.references.CloseableReference;
import com.facebook.common.streams.LimitedInputStream;
import com.facebook.common.streams.TailAppendingInputStream;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.memory.BitmapPool;
import com.facebook.imageutils.BitmapUtil;

import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Decoder for the ART VM.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@ThreadSafe
public class ArtDecoder implements PlatformDecoder {
  // JPEG end-of-image marker
  private static final byte[] EOI_TAIL = {(byte) 0xff, (byte) 0xd9};

  /**
   * Holds at most maxNumThreads scratch buffers. When it is empty, a caller allocates a fresh
   * buffer and then offers that buffer back to the pool.
   */
  @VisibleForTesting
  Pools.SynchronizedPool<ByteBuffer> mDecodeBuffers;
  private BitmapPool mBitmapPool;

  /**
   * Keeps up to maxNumThreads temp decode buffers, one for each decoding thread.
   */
  public ArtDecoder(BitmapPool bitmapPool, int maxNumThreads) {
    this.mBitmapPool = bitmapPool;
    this.mDecodeBuffers = new Pools.SynchronizedPool<>(maxNumThreads);
  }

  /**
   * 生成options
   */
  private static BitmapFactory.Options getDecodeOptionsForStream(EncodedImage image, Bitmap.Config bitmapConfig) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = image.getSampleSize();
    // This first pass reads only the bounds, at the image's sample size, so outWidth and outHeight
    // are the sampled dimensions later used to size the pooled bitmap.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(image.getInputStream(), null, options);
    // A dimension of -1 means the bounds could not be read, so the image is rejected before any
    // pool bitmap is taken.
    if (options.outWidth == -1 || options.outHeight == -1) {
      throw new IllegalArgumentException();
    }

    options.inJustDecodeBounds = false;
    options.inDither = true;
    options.inPreferredConfig = bitmapConfig;
    // A bitmap that the decoder reuses through inBitmap must be mutable.
    options.inMutable = true;

    return options;
  }

  @Override
  public CloseableReference<Bitmap> decodeFromEncodedImage(EncodedImage encodedImage, Bitmap.Config bitmapConfig) {
    BitmapFactory.Options options = getDecodeOptionsForStream(encodedImage, bitmapConfig);
    // A RuntimeException under a narrower config leads to one more attempt at ARGB_8888. A failure
    // at ARGB_8888 is rethrown.
    boolean isNotFullBitmap = options.inPreferredConfig != Bitmap.Config.ARGB_8888;
    try {
      return decodeStaticImageFromStream(encodedImage.getInputStream(), options);
    } catch (RuntimeException e) {
      if (isNotFullBitmap) return decodeFromEncodedImage(encodedImage, Bitmap.Config.ARGB_8888);
      throw e;
    }
  }

  @Override
  public CloseableReference<Bitmap> decodeJPEGFromEncodedImage(EncodedImage encodedImage, Bitmap.Config bitmapConfig, int lengthLimit) {
    // Completeness is checked at lengthLimit, where the stream will be cut, not at the full
    // encoded size.
    boolean hasEOI = encodedImage.isCompleteAt(lengthLimit);
    BitmapFactory.Options options = getDecodeOptionsForStream(encodedImage, bitmapConfig);
    InputStream jpegDataStream = encodedImage.getInputStream();
    Preconditions.checkNotNull(jpegDataStream);
    // For example, a 50,000-byte image with lengthLimit 20,000 is read only up to its first 20,000
    // bytes.
    if (encodedImage.getSize() > lengthLimit) {
      jpegDataStream = new LimitedInputStream(jpegDataStream, lengthLimit);
    }
    if (!hasEOI) {
      // Appending the end-of-image bytes lets the decoder treat data cut short as a finished JPEG.
      jpegDataStream = new TailAppendingInputStream(jpegDataStream, EOI_TAIL);
    }

    boolean isNotFullBitmap = options.inPreferredConfig != Bitmap.Config.ARGB_8888;
    try {
      return decodeStaticImageFromStream(jpegDataStream, options);
    } catch (RuntimeException e) {
      if (isNotFullBitmap) return decodeJPEGFromEncodedImage(encodedImage, Bitmap.Config.ARGB_8888, lengthLimit);
      throw e;
    }
  }

  /**
   * 解码数据流
   */
  protected CloseableReference<Bitmap> decodeStaticImageFromStream(InputStream jpegDataStream, BitmapFactory.Options options) {
    Preconditions.checkNotNull(jpegDataStream);

    // The pool is asked for a bitmap of exactly this byte count, derived from the sampled width
    // and height at the requested config.
    int sizeInBytes = BitmapUtil.getSizeInByteForBitmap(options.outWidth, options.outHeight, options.inPreferredConfig);

    Bitmap bitmapToReuse = this.mBitmapPool.get(sizeInBytes);
    if (bitmapToReuse == null) {
      throw new NullPointerException("BitmapPool.get returned null");
    }

    options.inBitmap = bitmapToReuse;

    ByteBuffer decodeBuffer = this.mDecodeBuffers.acquire();
    // When every pooled buffer is in use, a new 16384-byte scratch array is allocated.
    if (decodeBuffer == null) decodeBuffer = ByteBuffer.allocate(16384);
    Bitmap decodedBitmap;
    try {
      options.inTempStorage = decodeBuffer.array();
      decodedBitmap = BitmapFactory.decodeStream(jpegDataStream, null, options);
    } catch (RuntimeException re) {
      // On a decode exception, the borrowed bitmap goes back to the pool before the exception is
      // rethrown.
      this.mBitmapPool.release(bitmapToReuse);
      throw re;
    } finally {
      // The scratch buffer is offered back in every case, including buffers that were freshly
      // allocated.
      this.mDecodeBuffers.release(decodeBuffer);
    }
    // The decoder must draw into the pooled bitmap. Any other result counts as a failure: the
    // pooled bitmap is returned and the decoded one is recycled.
    if (bitmapToReuse != decodedBitmap) {
      this.mBitmapPool.release(bitmapToReuse);
      decodedBitmap.recycle();
      throw new IllegalStateException();
    }
    // The pool is the reference's releaser, so closing the last reference returns the bitmap to
    // the pool.
    return CloseableReference.of(decodedBitmap, this.mBitmapPool);
  }
}
