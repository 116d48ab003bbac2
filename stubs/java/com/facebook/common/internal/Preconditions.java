// Stand-in for Fresco's com.facebook.common.internal.Preconditions: only what ImageDecoder and ArtDecoder use.
package com.facebook.common.internal;

public final class Preconditions {
  /** Returns the reference, or throws NullPointerException when it is null. */
  public static <T> T checkNotNull(T reference) {
    if (reference == null) throw new NullPointerException();
    return reference;
  }
}
