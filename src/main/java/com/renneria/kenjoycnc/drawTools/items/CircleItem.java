/*
 * Draws a circle centred on the start point, its radius the distance to the current point,
 * rebuilding both paths on each update.
 */
package com.renneria.kenjoycnc.drawTools.items;

import android.graphics.Path;

public class CircleItem extends Item {
    @Override
    public void update(float x, float y) {
        super.update(x, y);

        float r = (float) Math.sqrt((x - this.x) * (x - this.x) + (y - this.y) * (y - this.y));
        path.reset();
        path.addCircle(this.x, this.y, r, Path.Direction.CCW);
        matchPath.reset();
        matchPath.addCircle(this.x, this.y, r, 0.01f);
    }
}
