// Stand-in for Fresco's com.facebook.imageformat.ImageFormat (not served under these names).
package com.facebook.imageformat;

/** Encoded image formats told apart by ImageFormatChecker. */
public enum ImageFormat {
  UNKNOWN, JPEG, PNG, GIF, BMP, WEBP, WEBP_ANIMATED
}
