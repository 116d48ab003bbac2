// Stand-in for Fresco's com.facebook.imagepipeline.memory.BitmapPool: only what ImageDecoder and ArtDecoder use.
package com.facebook.imagepipeline.memory;

import android.graphics.Bitmap;

import com.facebook.common.references.ResourceReleaser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Mutable bitmaps for decoders to decode into (BitmapFactory.Options.inBitmap). Released bitmaps
 * are kept and handed out again when they are big enough.
 */
public class BitmapPool implements ResourceReleaser<Bitmap> {
  private static final int MAX_FREE = 4;
  private final List<Bitmap> free = new ArrayList<>();

  /** A bitmap whose allocation holds at least sizeInBytes. */
  public synchronized Bitmap get(int sizeInBytes) {
    for (Iterator<Bitmap> it = free.iterator(); it.hasNext(); ) {
      Bitmap bitmap = it.next();
      if (bitmap.getAllocationByteCount() >= sizeInBytes) {
        it.remove();
        return bitmap;
      }
    }
    // a column of 2-byte pixels; the decoder reshapes it to the image's size and config
    return Bitmap.createBitmap(1, Math.max(1, (sizeInBytes + 1) / 2), Bitmap.Config.RGB_565);
  }

  @Override
  public synchronized void release(Bitmap bitmap) {
    if (bitmap.isRecycled() || free.contains(bitmap)) return;
    if (free.size() < MAX_FREE) {
      free.add(bitmap);
    } else {
      bitmap.recycle();
    }
  }
}
