/*
 * Draws a widening spiral centred on the start point, sampled every step radians over turns full
 * turns. It is then scaled so its outer end lies as far out as the current point, and rotated by
 * the pointer angle swept since the first update.
 */
package com.renneria.kenjoycnc.drawTools.items;

import android.graphics.Matrix;

public class CorkscrewItem extends Item {
    private float spacing = 10, turns = 3;
    private float startAngle = Float.NaN, step = 0.01f;

    @Override
    public void update(float x, float y) {
        super.update(x, y);

        float angle = (float) Math.atan2(y - this.y, x - this.x);
        // Captured on the first update only, so the spiral starts unrotated and later turns by the
        // angle swept since then.
        if (Float.isNaN(startAngle)) {
            startAngle = angle;
        }

        path.reset();
        path.moveTo(this.x, this.y);
        matchPath.reset();
        matchPath.moveTo(this.x, this.y);

        final float pi2 = (float) Math.PI * 2;

        float radius = 0;

        // Samples the spiral every step radians. Each turn k adds spacing*(k+1) to the radius, so
        // with spacing 10 and 3 turns the radius reaches about 10, 30 and 60.
        for (float i = 0, maxAngle = pi2 * turns; i <= maxAngle; i += step) {
            int turn = (int) (i / pi2);
            float turnFraction = (i - turn * pi2) / pi2;
            float r = 0;
            for (int j = 0; j < turn; j++) {
                r += (j + 1) * spacing;
            }
            r += turnFraction * spacing * (turn + 1);

            radius = r;

            float lx = this.x + (float) (Math.cos(i) * r);
            float ly = this.y + (float) (Math.sin(i) * r);

            path.lineTo(lx, ly);
            matchPath.lineTo(lx, ly);
        }

        // radius holds the last sample's radius, about 60 with the defaults, so a pointer 120 away
        // gives scale 2.
        float scale = (float) (Math.sqrt((x - this.x) * (x - this.x) + (y - this.y) * (y - this.y)) / radius);
        float rotation = (float) ((angle - startAngle) * (180 / Math.PI));

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale, this.x, this.y);
        matrix.postRotate(rotation, this.x, this.y);
        path.transform(matrix);
        matchPath.transform(matrix);
    }
}
