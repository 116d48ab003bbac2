/*
 * Mutable fields that GcodeParser and its command processors share. The constructor calls reset,
 * so a new state starts exactly as reset leaves it.
 */
package com.renneria.kenjoycnc.gcode;

import com.renneria.kenjoycnc.math.Vector3;

/**
 * The modal state of a G-code program as the parser reads it. currentPoint is in the current
 * units (inches after G20, millimetres after G21).
 */
public class GcodeState {
    public final Vector3 currentPoint = new Vector3();
    public boolean isMetric;
    public boolean inAbsoluteMode;
    public PlaneFormatter.Plane plane;
    /** 0 to 3 for G0 to G3, -1 after G80. */
    public int motionMode;
    /**
     * Line number of the last command given to addCommand, 0 after reset.
     */
    public int commandNumber;

    public GcodeState() {
        reset();
    }

    /** Back to GRBL's power-up state: G0 G17 G21 G90 at the origin. */
    public void reset() {
        currentPoint.set(0, 0, 0);
        isMetric = true;
        inAbsoluteMode = true;
        plane = PlaneFormatter.Plane.XY;
        motionMode = 0;
        commandNumber = 0;
    }
}
