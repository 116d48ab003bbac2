// Stand-in for Fresco's com.facebook.common.references.CloseableReference: only what ImageDecoder and ArtDecoder use.
package com.facebook.common.references;

import java.io.Closeable;

/**
 * A counted handle on a value. clone() adds a handle; when the last handle is closed the
 * releaser gets the value back.
 */
public final class CloseableReference<T> implements Closeable {

  private static class Shared<T> {
    final T value;
    final ResourceReleaser<T> releaser;
    int count = 1;

    Shared(T value, ResourceReleaser<T> releaser) {
      this.value = value;
      this.releaser = releaser;
    }
  }

  private final Shared<T> shared;
  private boolean closed;

  private CloseableReference(Shared<T> shared) {
    this.shared = shared;
  }

  /**
   * A null value still gets a handle here; Fresco's CloseableReference.of returns null when the
   * value is null.
   */
  public static <T> CloseableReference<T> of(T value, ResourceReleaser<T> releaser) {
    return new CloseableReference<>(new Shared<>(value, releaser));
  }

  public synchronized T get() {
    if (closed) throw new IllegalStateException("reference closed");
    return shared.value;
  }

  @Override
  public synchronized CloseableReference<T> clone() {
    if (closed) throw new IllegalStateException("reference closed");
    synchronized (shared) {
      shared.count++;
    }
    return new CloseableReference<>(shared);
  }

  /** Closing a handle twice counts once. */
  @Override
  public void close() {
    synchronized (this) {
      if (closed) return;
      closed = true;
    }
    boolean last;
    synchronized (shared) {
      last = --shared.count == 0;
    }
    if (last) shared.releaser.release(shared.value);
  }
}
