// Stand-in for Fresco's com.facebook.common.internal.Closeables: only what ImageDecoder and ArtDecoder use.
package com.facebook.common.internal;

import java.io.Closeable;
import java.io.IOException;

public final class Closeables {
  /** Closes the stream and ignores a failure to close it; null is allowed. */
  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) return;
    try {
      closeable.close();
    } catch (IOException e) {
      // nothing to do: the data is already read
    }
  }
}
