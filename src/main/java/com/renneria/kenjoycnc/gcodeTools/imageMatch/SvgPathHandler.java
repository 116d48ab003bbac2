package com.renneria.kenjoycnc.gcodeTools.imageMatch;

import com.caverock.androidsvg.SVG;

/**
 * Forwards each callback to Path, told apart by arity: 2 floats moveTo, 4 quadTo, 6 cubicTo, 7
 * arcTo; b(x,y) lineTo, b() close.
 */
public class SvgPathHandler implements SVG.PathInterface {
    private Path path;
    private float tolerance;

    public SvgPathHandler(Path path, float tolerance) {
        this.path = path;
        // Used as the curve sampling step, so smaller values give more line segments.
        this.tolerance = tolerance;
    }

    @Override
    public void a(float x, float y) {
        path.moveTo(x, y);
    }

    @Override
    public void a(float ctrlX, float ctrlY, float endX, float endY) {
        path.quadTo(ctrlX, ctrlY, endX, endY, tolerance);
    }

    @Override
    public void a(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float endX, float endY) {
        path.arcTo(rx, ry, xAxisRotation, largeArcFlag, sweepFlag, endX, endY, tolerance);
    }

    @Override
    public void b(float x, float y) {
        path.lineTo(x, y);
    }

    @Override
    public void a(float c1x, float c1y, float c2x, float c2y, float endX, float endY) {
        path.cubicTo(c1x, c1y, c2x, c2y, endX, endY, tolerance);
    }

    @Override
    public void b() {
        path.close();
    }
}
