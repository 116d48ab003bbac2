/*
 * Growable list of floats: add and addRange append into a backing array that is enlarged when
 * full, and toArray copies out the first size values. clear only resets size, so capacity is kept
 * for reuse.
 */
package com.renneria.kenjoycnc.utils;

import java.util.Arrays;

public class FloatArray {
    private float[] data;
    private int size;

    /**
     * Smallest number of slots added whenever the backing array must grow.
     */
    private final int growth;

    public FloatArray(int initialCapacity, int growth){
        this.data = new float[initialCapacity];
        this.growth = growth;
    }

    public void add(float... vs) {
        final int n = vs.length;
        final int max = this.data.length;
        if (size + n > max) {
            // Grows by the larger of the shortfall and growth: capacity 4, size 3, adding 5 with
            // growth 10 gives a shortfall of 4, so capacity becomes 4+10=14.
            int extra = Math.max(size + n - max, this.growth);
            this.data = Arrays.copyOf(this.data, max + extra);
        }

        for (int i = 0; i < n; i++){
            this.data[this.size++] = vs[i];
        }
    }


    public void addRange(float[] x, int n){
        final int max = this.data.length;
        if (this.size + n > max) {
            int extra = Math.max(size + n - max, this.growth);
            this.data = Arrays.copyOf(this.data, max + extra);
        }

        // n must not exceed x.length, and only the first n elements of x are copied.
        System.arraycopy(x, 0, this.data, this.size, n);
        this.size += n;
    }


    public float[] toArray() {
        float[] array = new float[size];
        System.arraycopy(this.data, 0, array, 0, this.size);
        return array;
    }

    public void addAll(float[] x){
        addRange(x, x.length);
    }

    public boolean isEmpty(){
        return this.size == 0;
    }

    public void clear(){
        this.size = 0;
    }
}
