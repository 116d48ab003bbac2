/*
 * Mutable 2D point with public float x and y; copy and clone return a new Point holding the same
 * values.
 */
package com.renneria.kenjoycnc.gcodeTools.imageMatch;

public class Point {
    public float x;
    public float y;

    public Point() {
        this(0, 0);
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point copy() {
        return new Point(x, y);
    }

    @Override
    public Object clone() {
        return copy();
    }
}
