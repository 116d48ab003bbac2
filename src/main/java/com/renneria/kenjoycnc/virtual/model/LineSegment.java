/*
 * Holds one drawn piece of the tool path between two points, tied to its line number. Its arc,
 * fast traverse and Z movement flags default to false and are set after construction.
 */
package com.renneria.kenjoycnc.virtual.model;

import com.renneria.kenjoycnc.math.Vector3;

/**
 * A straight piece of the tool path. Start and end are copied, so callers may reuse their vectors.
 */
public class LineSegment {
    private final Vector3 start;
    private final Vector3 end;
    private final int lineNumber;
    private boolean isArc;
    private boolean isFastTraverse;
    private boolean isZMovement;

    public LineSegment(Vector3 start, Vector3 end, int lineNumber) {
        this.start = new Vector3().set(start);
        this.end = new Vector3().set(end);
        this.lineNumber = lineNumber;
    }

    /**
     * Returns the segment's own vector, so changing it moves the segment.
     */
    public Vector3 getStart() {
        return start;
    }

    public Vector3 getEnd() {
        return end;
    }

    /**
     * The number the segment was built with, linking it back to the G-code line it came from.
     */
    public int getLineNumber() {
        return lineNumber;
    }

    public boolean isArc() {
        return isArc;
    }

    public void setIsArc(boolean isArc) {
        this.isArc = isArc;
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
}
