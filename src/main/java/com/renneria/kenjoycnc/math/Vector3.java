/*
 * Plain x, y, z holder whose methods change it in place and return it.
 */
package com.renneria.kenjoycnc.math;

/**
 * A mutable 3D point or vector.
 */
public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3 set(Vector3 vector) {
        // Copies the values, so later changes to vector do not affect this one.
        return set(vector.x, vector.y, vector.z);
    }

    /**
     * Scales to length 1. A zero vector is left as it is.
     */
    public Vector3 normalize() {
        float length = (float) Math.sqrt(x * x + y * y + z * z);
        // Skipping length 1 avoids needless division; (3, 4, 0) has length 5 and becomes (0.6,
        // 0.8, 0).
        if (length != 0 && length != 1) {
            x /= length;
            y /= length;
            z /= length;
        }
        return this;
    }
}
