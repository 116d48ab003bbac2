/*
 * Draws an axis-aligned rectangle spanning the start point and the current point.
 */
package com.renneria.kenjoycnc.drawTools.items;

import android.graphics.Path;

public class RectItem extends Item {
    @Override
    public void update(float x, float y) {
        super.update(x, y);

        path.reset();

        float l, r, t, b;
        // Orders the edges so that l is at most r and t at most b, whatever the drag direction.
        if (x >= this.x) {
            l = this.x;
            r = x;
        } else {
            l = x;
            r = this.x;
        }

        if (y >= this.y) {
            t = this.y;
            b = y;
        } else {
            t = y;
            b = this.y;
        }

        path.addRect(l, t, r, b, Path.Direction.CW);
        matchPath.reset();
        // matchPath gets the start point with a signed width and height: dragging from (50,50) to
        // (20,80) passes -30 and 30.
        matchPath.addRect(this.x, this.y, x - this.x, y - this.y);
    }
}
