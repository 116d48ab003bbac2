/*
 * A ten-vertex polygon whose even vertices sit at half the radius and odd ones at full radius,
 * giving five points.
 */
package com.renneria.kenjoycnc.drawTools.items;

public class StarItem extends PolygonItem {
    public StarItem() {
        sides = 10;
    }

    @Override
    protected float pointX(int i, double r) {
        return super.pointX(i, i % 2 == 0 ? r / 2 : r);
    }

    @Override
    protected float pointY(int i, double r) {
        return super.pointY(i, i % 2 == 0 ? r / 2 : r);
    }
}
