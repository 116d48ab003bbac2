// Stand-in for Fresco's com.facebook.common.streams.LimitedInputStream: only what ImageDecoder and ArtDecoder use.
package com.facebook.common.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads at most limit bytes of the wrapped stream, then reports its end. */
public class LimitedInputStream extends FilterInputStream {
  private int left;

  public LimitedInputStream(InputStream inputStream, int limit) {
    super(inputStream);
    left = limit;
  }

  @Override
  public int read() throws IOException {
    if (left <= 0) return -1;
    int b = in.read();
    if (b != -1) left--;
    return b;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (left <= 0) return -1;
    int n = in.read(buffer, offset, Math.min(length, left));
    if (n > 0) left -= n;
    return n;
  }

  @Override
  public long skip(long count) throws IOException {
    long n = in.skip(Math.min(count, left));
    left -= n;
    return n;
  }

  @Override
  public int available() throws IOException {
    return Math.min(in.available(), left);
  }

  /**
   * Always false here; Fresco's LimitedInputStream supports mark and reset when the wrapped stream
   * does.
   */
  @Override
  public boolean markSupported() {
    return false;
  }
}
