/*
 * Plain x, y holder; set returns this so a reused instance can take results and calls can chain.
 */
package com.renneria.kenjoycnc.math;

/**
 * A mutable 2D point or vector.
 */
public class Vector2 {
    public float x;
    public float y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }
}
