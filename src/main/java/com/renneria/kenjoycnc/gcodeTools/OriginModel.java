/*
 * Draws the origin marker in the GL10 fixed-function pipeline as two axis lines from -1 to 1: X in
 * red and Y in green. Each draw builds a model matrix from position and scale and multiplies it
 * onto the current GL matrix, which draw leaves changed. Until setScale is called the scale is 0,
 * so both lines collapse to a point.
 */
package com.renneria.kenjoycnc.gcodeTools;

import android.opengl.Matrix;

import com.renneria.kenjoycnc.math.Vector3;
import com.renneria.kenjoycnc.utils.Utils;
import com.renneria.kenjoycnc.virtual.model.Model;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class OriginModel implements Model {
    public final Vector3 position = new Vector3();
    private float scale;

    public void setScale(float scale) {
        this.scale = scale;
    }

    private float[] xAxisVertices = new float[]{
            -1.0f, 0.0f,    1.0f, 0.0f
    };
    private float[] yAxisVertices = new float[]{
            0.0f, -1.0f,    0.0f, 1.0f
    };

    private float[] identityMatrix = new float[]{
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
    };

    private float[] matrix = new float[16];

    private FloatBuffer xBuffer = Utils.toDirectFloatBuffer(xAxisVertices);
    private FloatBuffer yBuffer = Utils.toDirectFloatBuffer(yAxisVertices);

    @Override
    public void draw(GL10 gl) {
        // Starting again from identity on every draw keeps transforms from piling up in matrix
        // between frames.
        System.arraycopy(identityMatrix, 0, matrix, 0, identityMatrix.length);
        // Translating and then scaling maps a vertex v to position + scale * v. For example, scale
        // 10 at position (5, 0, 0) draws X from (-5, 0) to (15, 0).
        Matrix.translateM( matrix, 0, position.x,position.y,position.z );
        Matrix.scaleM( matrix, 0, scale,scale,scale );
        gl.glMultMatrixf(matrix, 0);

        // draw X axis
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glLineWidth(1);
        gl.glColor4f(1.0f, 0.0f, 0.0f, 1.00f);
        // Two floats per vertex, so z is taken as 0.
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, xBuffer);
        gl.glDrawArrays(GL10.GL_LINES, 0, 2);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

        // draw Y axis
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glLineWidth(1);
        gl.glColor4f(0.0f, 1.0f, 0.0f, 1.00f);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, yBuffer);
        gl.glDrawArrays(GL10.GL_LINES, 0, 2);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
