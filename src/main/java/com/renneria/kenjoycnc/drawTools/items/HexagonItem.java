/*
 * A regular six-sided polygon; all drawing comes from PolygonItem.
 */
package com.renneria.kenjoycnc.drawTools.items;

public class HexagonItem extends PolygonItem {
    public HexagonItem() {
        sides = 6;
    }
}
