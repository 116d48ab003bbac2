// Stand-in for Fresco's com.facebook.imageformat.ImageFormat: only what ImageDecoder and ArtDecoder use.
package com.facebook.imageformat;

/** Encoded image formats told apart by ImageFormatChecker. */
public enum ImageFormat {
  /**
   * Fresco tells several kinds of WebP apart; here every WebP without the animation flag is WEBP.
   */
  UNKNOWN, JPEG, PNG, GIF, BMP, WEBP, WEBP_ANIMATED
}
