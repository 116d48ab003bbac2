// Stand-in for Fresco's com.facebook.common.streams.TailAppendingInputStream: only what ImageDecoder and ArtDecoder use.
package com.facebook.common.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the wrapped stream to its end, then the tail bytes. */
public class TailAppendingInputStream extends FilterInputStream {
  private final byte[] tail;
  private int tailPos = -1;

  public TailAppendingInputStream(InputStream inputStream, byte[] tail) {
    super(inputStream);
    this.tail = tail;
  }

  @Override
  public int read() throws IOException {
    if (tailPos < 0) {
      int b = in.read();
      if (b != -1) return b;
      tailPos = 0;
    }
    return tailPos < tail.length ? tail[tailPos++] & 0xFF : -1;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) return 0;
    if (tailPos < 0) {
      int n = in.read(buffer, offset, length);
      if (n != -1) return n;
      tailPos = 0;
    }
    if (tailPos >= tail.length) return -1;
    int n = Math.min(length, tail.length - tailPos);
    System.arraycopy(tail, tailPos, buffer, offset, n);
    tailPos += n;
    return n;
  }

  @Override
  public long skip(long count) throws IOException {
    long skipped = 0;
    while (skipped < count && read() != -1) skipped++;
    return skipped;
  }

  @Override
  public int available() throws IOException {
    return tailPos < 0 ? in.available() : tail.length - tailPos;
  }

  /**
   * Always false here; Fresco's TailAppendingInputStream supports mark and reset, including a mark
   * set inside the tail.
   */
  @Override
  public boolean markSupported() {
    return false;
  }
}
