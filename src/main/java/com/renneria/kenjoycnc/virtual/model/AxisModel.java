/*
 * Draws three unit lines from the origin, each in its own colour, from one shared buffer of six
 * vertices.
 */
package com.renneria.kenjoycnc.virtual.model;

import com.renneria.kenjoycnc.utils.Utils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * X, Y and Z axes from the origin, one unit long, in red, green and blue.
 */
public class AxisModel implements Model {
    private final FloatBuffer vertices = Utils.toDirectFloatBuffer(new float[]{
            0, 0, 0, 1, 0, 0,
            0, 0, 0, 0, 1, 0,
            0, 0, 0, 0, 0, 1
    });
    private final float[][] colors = {{1, 0, 0, 1}, {0, 1, 0, 1}, {0, 0, 1, 1}};

    @Override
    public void draw(GL10 gl) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glLineWidth(1);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        for (int i = 0; i < colors.length; i++) {
            gl.glColor4f(colors[i][0], colors[i][1], colors[i][2], colors[i][3]);
            // Line i uses vertices 2i and 2i+1, so the colour rows and the vertex pairs must stay
            // in the same order.
            gl.glDrawArrays(GL10.GL_LINES, i * 2, 2);
        }
        // The colour set last, blue, stays current in GL after draw returns.
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
