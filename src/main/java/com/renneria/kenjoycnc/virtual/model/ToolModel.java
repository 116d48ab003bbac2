/*
 * Draws a fixed-size marker at position: the translate moves the unit line there and the scale
 * shrinks it by the zoom. Push and pop keep both transforms away from whatever draws next.
 */
package com.renneria.kenjoycnc.virtual.model;

import com.renneria.kenjoycnc.math.Vector3;
import com.renneria.kenjoycnc.utils.Utils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The tool: a yellow upright line standing on position. scale is the model zoom; the line is
 * divided by it so it keeps its size on screen.
 */
public class ToolModel implements Model {
    private static final float LENGTH = 0.1f;

    public final Vector3 position = new Vector3();
    public float scale = 1;

    private final FloatBuffer vertices = Utils.toDirectFloatBuffer(new float[]{0, 0, 0, 0, 0, 1});

    @Override
    public void draw(GL10 gl) {
        // A zoom of 2 gives 0.05; a scale of 0 falls back to 0.1 instead of dividing by zero.
        float size = scale != 0 ? LENGTH / scale : LENGTH;
        gl.glPushMatrix();
        gl.glTranslatef(position.x, position.y, position.z);
        gl.glScalef(size, size, size);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glLineWidth(2);
        gl.glColor4f(1, 1, 0, 1);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        gl.glDrawArrays(GL10.GL_LINES, 0, 2);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glPopMatrix();
    }
}
