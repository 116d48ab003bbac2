/*
 * Draws a regular polygon with sides vertices centred on the start point, its radius the distance
 * to the current point. Both paths are rebuilt on every update and then rotated by the pointer
 * angle swept since the first update. Subclasses set sides in their constructors and can override
 * pointX and pointY to vary the radius per vertex.
 */
package com.renneria.kenjoycnc.drawTools.items;

import android.graphics.Matrix;

public class PolygonItem extends Item {
    protected int sides;
    private float startAngle = Float.NaN, dAngle = Float.NaN;

    protected float pointX(int i, double r) {
        return (float) (x + r * Math.cos(dAngle * i));
    }

    protected float pointY(int i, double r) {
        return (float) (y + r * Math.sin(dAngle * i));
    }

    @Override
    public void update(float x, float y) {
        super.update(x, y);

        path.reset();
        matchPath.reset();

        float w = x - this.x;
        float h = y - this.y;
        double r = Math.sqrt(w * w + h * h);

        // Computed once, on the first update, after a subclass constructor has set sides; for 6
        // sides it is about 1.047 radians.
        if (Float.isNaN(dAngle)) {
            dAngle = (float) (2 * Math.PI) / sides;
        }

        for (int i = 0; i < sides; i++) {
            float px = pointX(i, r);
            float py = pointY(i, r);

            if (i == 0) {
                path.moveTo(px, py);
                matchPath.moveTo(px, py);
            } else {
                path.lineTo(px, py);
                matchPath.lineTo(px, py);
            }
        }

        // Repeats vertex 0 to close the outline.
        float px = pointX(0, r);
        float py = pointY(0, r);

        path.lineTo(px, py);
        matchPath.lineTo(px, py);

        float angle = (float) Math.atan2(y - this.y, x - this.x);
        if (Float.isNaN(startAngle)) {
            startAngle = angle;
        }
        float rotation = (float) ((angle - startAngle) * (180 / Math.PI));

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation, this.x, this.y);
        path.transform(matrix);
        matchPath.transform(matrix);
    }
}
