/*
 * Receives path callbacks from AndroidSVG's SVG.PathInterface and writes them into one Path held
 * for the handler's lifetime, so each handler builds one outline. The tolerance becomes the
 * sampling step of quadTo, cubicTo and arcTo, so smaller values give more lineto points. Callbacks
 * must begin with moveTo, since Path.lineTo throws when no command exists.
 */
package com.renneria.kenjoycnc.gcodeTools.imageMatch;

import com.caverock.androidsvg.SVG;

/**
 * Forwards each callback to the Path method of the same name; curves and arcs take the tolerance.
 */
public class SvgPathHandler implements SVG.PathInterface {
    private Path path;
    private float tolerance;

    public SvgPathHandler(Path path, float tolerance) {
        this.path = path;
        this.tolerance = tolerance;
    }

    @Override
    public void moveTo(float x, float y) {
        path.moveTo(x, y);
    }

    @Override
    public void quadTo(float ctrlX, float ctrlY, float endX, float endY) {
        // Here tolerance is a step in t from 0 to 1: 0.25 samples five points on the curve.
        path.quadTo(ctrlX, ctrlY, endX, endY, tolerance);
    }

    @Override
    public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float endX, float endY) {
        path.arcTo(rx, ry, xAxisRotation, largeArcFlag, sweepFlag, endX, endY, tolerance);
    }

    @Override
    public void lineTo(float x, float y) {
        path.lineTo(x, y);
    }

    @Override
    public void cubicTo(float c1x, float c1y, float c2x, float c2y, float endX, float endY) {
        path.cubicTo(c1x, c1y, c2x, c2y, endX, endY, tolerance);
    }

    @Override
    public void close() {
        path.close();
    }
}
