/*
 * Declares static entry points that are implemented in the native-lib shared library. They take
 * pixel arrays, bitmaps or byte buffers with their dimensions, and they return arrays, a threshold
 * value or a path object.
 */
package com.renneria.kenjoycnc;

import android.graphics.Bitmap;

import com.renneria.kenjoycnc.antrace.Objects.path;

public class NativeLib {

    static {
        // This runs once, when the class is first used, so the library is loaded before any native
        // call. If the library is missing, loadLibrary throws UnsatisfiedLinkError and the class
        // fails to initialise.
        System.loadLibrary("native-lib");
    }

    public static native float[] squiggle(int[] pixels,int width,int height,float dotsize,
                                          int strtx,int strty,int brdrx,int brdry,float step);

    public static native byte[] thinning(byte[] src,int width,int height);

    public static native int getThreshold(int[] pixels);

    public static native void threshold(Bitmap bitmap,int threshold, Bitmap result);

    public static native byte[] binaryzation(int[] pixels,int threshold);

    public static native float[] createNativePath(byte[] data,int width,int height,int ppi,float dotsize,float amplification);

    public static native float[] rdp(float[] path,float e);

    public native static path traceImage(Bitmap bitmap, int mode, float scale);
}
