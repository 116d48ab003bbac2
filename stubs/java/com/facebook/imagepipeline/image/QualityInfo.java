// Stand-in for Fresco's com.facebook.imagepipeline.image.QualityInfo: only what ImageDecoder and ArtDecoder use.
package com.facebook.imagepipeline.image;

/** How much of an image's data went into a decoded image. */
public interface QualityInfo {
  int getQuality();
}
