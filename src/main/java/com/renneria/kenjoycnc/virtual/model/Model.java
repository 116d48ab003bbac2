/*
 * One draw method that AxisModel, ToolModel and other drawables implement.
 */
package com.renneria.kenjoycnc.virtual.model;

import javax.microedition.khronos.opengles.GL10;

/**
 * Something drawn into the current GL matrix.
 */
public interface Model {
    void draw(GL10 gl);
}
