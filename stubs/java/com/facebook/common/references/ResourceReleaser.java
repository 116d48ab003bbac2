// Stand-in for Fresco's com.facebook.common.references.ResourceReleaser: only what ImageDecoder and ArtDecoder use.
package com.facebook.common.references;

/** Takes back a value when the last CloseableReference to it is closed. */
public interface ResourceReleaser<T> {
  void release(T value);
}
