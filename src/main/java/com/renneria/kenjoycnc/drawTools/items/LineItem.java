/*
 * Draws a straight segment from the start point to the current point, rebuilt from scratch in both
 * paths on each update.
 */
package com.renneria.kenjoycnc.drawTools.items;

public class LineItem extends Item {
    @Override
    public void update(float x, float y) {
        super.update(x, y);

        path.reset();
        path.moveTo(this.x, this.y);
        path.lineTo(x, y);

        matchPath.reset();
        matchPath.moveTo(this.x, this.y);
        matchPath.lineTo(x, y);
    }
}
