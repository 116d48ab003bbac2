/*
 * Three-axis coordinate holder; the coordinates stay public and mutable while the units are fixed
 * when it is built.
 */
package com.renneria.kenjoycnc.model;

/**
 * A machine or work position in the given units.
 */
public class Position {
    public double x;
    public double y;
    public double z;
    private UnitUtils.Units units;

    public Position(double x, double y, double z, UnitUtils.Units units) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.units = units;
    }

    public UnitUtils.Units getUnits() {
        return units;
    }
}
