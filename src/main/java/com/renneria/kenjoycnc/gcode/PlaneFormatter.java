/*
 * Lets arc maths be written once for all three planes. axis0 and axis1 read a point's arc-plane
 * coordinates, linear reads the axis across the plane, and set writes them back.
 */
package com.renneria.kenjoycnc.gcode;

import com.renneria.kenjoycnc.math.Vector3;

/**
 * Reads and writes the two arc axes and the linear axis of a point for one plane: XY (G17),
 * ZX (G18) or YZ (G19). Arcs turn from axis0 toward axis1 when counter-clockwise.
 */
public class PlaneFormatter {

    public enum Plane {
        XY, ZX, YZ
    }

    private final Plane plane;

    public PlaneFormatter(Plane plane) {
        this.plane = plane;
    }

    public float axis0(Vector3 point) {
        switch (plane) {
            // In ZX, axis0 is Z and axis1 is X, so a counter-clockwise arc turns from Z toward X.
            case ZX:
                return point.z;
            case YZ:
                return point.y;
            default:
                return point.x;
        }
    }

    public float axis1(Vector3 point) {
        switch (plane) {
            case ZX:
                return point.x;
            case YZ:
                return point.z;
            default:
                return point.y;
        }
    }

    public float linear(Vector3 point) {
        switch (plane) {
            case ZX:
                return point.y;
            case YZ:
                return point.x;
            default:
                return point.z;
        }
    }

    /** Sets a point from its plane coordinates. */
    public Vector3 set(Vector3 point, float axis0, float axis1, float linear) {
        // Inverse of the getters and written into point: in ZX, set(p, 1, 2, 3) gives x 2, y 3, z
        // 1, and axis0(p) returns 1 again.
        switch (plane) {
            case ZX:
                return point.set(axis1, linear, axis0);
            case YZ:
                return point.set(linear, axis0, axis1);
            default:
                return point.set(axis0, axis1, linear);
        }
    }
}
