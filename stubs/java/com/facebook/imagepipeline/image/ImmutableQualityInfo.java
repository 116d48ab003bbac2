// Stand-in for Fresco's com.facebook.imagepipeline.image.ImmutableQualityInfo: only what ImageDecoder and ArtDecoder use.
package com.facebook.imagepipeline.image;

/**
 * Only a quality number here; Fresco's also carries the good-enough and full-quality flags.
 */
public class ImmutableQualityInfo implements QualityInfo {
  /** Full quality: the whole image was decoded. */
  public static final QualityInfo FULL_QUALITY = new ImmutableQualityInfo(Integer.MAX_VALUE);

  private final int quality;

  public ImmutableQualityInfo(int quality) {
    this.quality = quality;
  }

  @Override
  public int getQuality() {
    return quality;
  }
}
