package com.renneria.kenjoycnc.gcodeTools.imageMatch;

public class Canny {

    /**
     * Defaults are threshold 128, a 3-sized kernel and sigma 1.0; each setter also prints its
     * value.
     */
    public Canny() {
        setThreshold(128);
        setGaussKernel(3);
        setSigma(1.0f);

    }

    // sigma of Gaussian
    private float sigma;

    // maximal gradient magnitude
    final float maxMagnitude = 40.0f;

    // threshold level
    private int threshold;

    // Gaussian kernel size
    private int gaussKernel;

    // minimal edge length
    private int minLength = 10;

    // minimal count
    private int minCount = 1;

    /** sigma of Gaussian. */
    public void setSigma(float sigma) {
        this.sigma = sigma;
        System.out.println("sigma: " + sigma);
    }

    /** Threshold level. */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
        System.out.println("Threshold: " + threshold);
    }

    /** Gaussian kernel size. */
    public void setGaussKernel(int gaussKernel) {
        this.gaussKernel = gaussKernel;
        System.out.println("Gauss kernel: " + gaussKernel);
    }
}
