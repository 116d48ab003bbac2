/*
 * A regular three-sided polygon; all drawing comes from PolygonItem.
 */
package com.renneria.kenjoycnc.drawTools.items;

public class TriangleItem extends PolygonItem {
    public TriangleItem() {
        sides = 3;
    }
}
