/*
 * Records one move's end point and, through setArc, an arc's center, radius, direction and plane.
 * setIsMetric(false) marks inch values, and prepare then multiplies point, center and radius by
 * 25.4 once. setArc and setIsMetric belong before prepare: a center set afterwards would stay
 * unscaled, and a segment marked inch afterwards would be scaled again by a later prepare.
 */
package com.renneria.kenjoycnc.virtual.model;

import com.renneria.kenjoycnc.gcode.PlaneFormatter;
import com.renneria.kenjoycnc.math.Vector3;

/**
 * The end point of one move, in the units the program used for it, with the arc data of G2/G3
 * moves. prepare() brings it to millimetres.
 */
public class PointSegment {
    private static final float MM_PER_INCH = 25.4f;

    private final Vector3 point;
    private final int lineNumber;
    private Vector3 center;
    private double radius;
    private boolean isArc;
    private boolean isClockwise;
    private boolean isFastTraverse;
    private boolean isZMovement;
    /**
     * Defaults to metric, so prepare leaves alone a segment never marked otherwise.
     */
    private boolean isMetric = true;
    /**
     * XY until setArc gives a plane.
     */
    private PlaneFormatter.Plane planeState = PlaneFormatter.Plane.XY;

    public PointSegment(Vector3 point, int lineNumber) {
        this.point = new Vector3().set(point);
        this.lineNumber = lineNumber;
    }

    /** Converts an inch segment to millimetres; does nothing the second time. */
    public void prepare() {
        if (isMetric) {
            return;
        }
        scale(point);
        if (center != null) {
            scale(center);
        }
        // A radius of 0 stays 0; 1 inch becomes 25.4.
        radius *= MM_PER_INCH;
        isMetric = true;
    }

    private static void scale(Vector3 vector) {
        vector.set(vector.x * MM_PER_INCH, vector.y * MM_PER_INCH, vector.z * MM_PER_INCH);
    }

    /**
     * The segment's own vector; prepare scales it in place, so values read earlier in inches
     * change.
     */
    public Vector3 point() {
        return point;
    }

    public Vector3 center() {
        return center;
    }

    public void setArc(Vector3 center, double radius, boolean clockwise, PlaneFormatter.Plane plane) {
        // The center is copied, so the caller may reuse its vector.
        this.center = new Vector3().set(center);
        this.radius = radius;
        this.isClockwise = clockwise;
        this.planeState = plane;
        this.isArc = true;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public double getRadius() {
        return radius;
    }

    public PlaneFormatter.Plane getPlaneState() {
        return planeState;
    }

    public boolean isArc() {
        return isArc;
    }

    public boolean isClockwise() {
        return isClockwise;
    }

    public boolean isFastTraverse() {
        return isFastTraverse;
    }

    public void setIsFastTraverse(boolean isFastTraverse) {
        this.isFastTraverse = isFastTraverse;
    }

    public boolean isZMovement() {
        return isZMovement;
    }

    public void setIsZMovement(boolean isZMovement) {
        this.isZMovement = isZMovement;
    }

    public void setIsMetric(boolean isMetric) {
        this.isMetric = isMetric;
    }
}
