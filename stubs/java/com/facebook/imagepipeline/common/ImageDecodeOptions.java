// Stand-in for Fresco's com.facebook.imagepipeline.common.ImageDecodeOptions: only what ImageDecoder and ArtDecoder use.
package com.facebook.imagepipeline.common;

/**
 * A plain mutable field here; Fresco's ImageDecodeOptions is made with a builder and its fields
 * are final.
 */
public class ImageDecodeOptions {
  /** Forces a still image: an animated GIF decodes to its first frame. */
  public boolean forceStaticImage;
}
