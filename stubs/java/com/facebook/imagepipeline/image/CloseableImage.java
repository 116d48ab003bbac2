// Stand-in for Fresco's com.facebook.imagepipeline.image.CloseableImage: only what ImageDecoder and ArtDecoder use.
package com.facebook.imagepipeline.image;

import java.io.Closeable;

/** A decoded image; close() gives its memory back. */
public abstract class CloseableImage implements Closeable {
  @Override
  public abstract void close();
}
