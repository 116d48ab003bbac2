/*
 * Evaluates Bezier curves one point per call from Bernstein weights. The weights sum to 1 for any
 * t, so t = 0 gives the first point and t = 1 the last.
 */
package com.renneria.kenjoycnc.math;

/**
 * Points on Bezier curves at t from 0 to 1. The result goes into out, which is also returned; tmp
 * is scratch space the caller may pass, it is not needed here.
 */
public class Bezier {

    /** Cubic curve from p0 to p3 with control points p1 and p2. */
    public static Vector2 cubic(Vector2 out, float t, Vector2 p0, Vector2 p1, Vector2 p2, Vector2 p3,
                                Vector2 tmp) {
        float u = 1 - t;
        // At t = 0.5 the weights are 0.125, 0.375, 0.375 and 0.125.
        float a = u * u * u;
        float b = 3 * u * u * t;
        float c = 3 * u * t * t;
        float d = t * t * t;
        return out.set(a * p0.x + b * p1.x + c * p2.x + d * p3.x,
                a * p0.y + b * p1.y + c * p2.y + d * p3.y);
    }

    /** Quadratic curve from p0 to p2 with control point p1. */
    public static Vector2 quadratic(Vector2 out, float t, Vector2 p0, Vector2 p1, Vector2 p2,
                                    Vector2 tmp) {
        float u = 1 - t;
        // At t = 0.5 the weights are 0.25, 0.5 and 0.25.
        float a = u * u;
        float b = 2 * u * t;
        float c = t * t;
        return out.set(a * p0.x + b * p1.x + c * p2.x, a * p0.y + b * p1.y + c * p2.y);
    }
}
