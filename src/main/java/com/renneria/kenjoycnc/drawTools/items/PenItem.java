/*
 * Freehand stroke: each update appends a segment without resetting either path.
 */
package com.renneria.kenjoycnc.drawTools.items;

public class PenItem extends Item {
    @Override
    public void update(float x, float y) {
        super.update(x, y);

        matchPath.lineTo(x, y);
        path.lineTo(x, y);
    }
}
