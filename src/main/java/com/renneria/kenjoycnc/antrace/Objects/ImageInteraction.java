/*
 * Abstract base that gives subclasses a protected handle size of 40 and an enum of hit-test
 * results: four edges, four corners, Inside, Outside and None.
 */
package com.renneria.kenjoycnc.antrace.Objects;

public abstract class ImageInteraction {

    protected static float handleSize = 40;

    public enum HitTestResult {
        Top,
        Bottom,
        Left,
        Right,
        TopLeft,
        TopRight,
        BottomLeft,
        BottomRight,
        Inside,
        Outside,
        None,
    }
}
