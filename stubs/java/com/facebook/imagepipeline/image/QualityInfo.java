// Stand-in for Fresco's com.facebook.imagepipeline.image.QualityInfo (not served under these names).
package com.facebook.imagepipeline.image;

/** How much of an image's data went into a decoded image. */
public interface QualityInfo {
  int getQuality();
}
