package com.renneria.kenjoycnc.drawTools.items;

import android.graphics.Matrix;

public class CorkscrewItem extends Item {
    private float spacing = 10, turns = 3;
    /**
     * NaN means unset. The first update records the drag angle, and later rotation is measured
     * from it.
     */
    private float sAngle = Float.NaN, d = 0.01f;

    @Override
    public void update(float x, float y) {
        super.update(x, y);

        float angle = (float) Math.atan2(y - this.y, x - this.x);
        if (Float.isNaN(sAngle)) {
            sAngle = angle;
        }

        path.reset();
        path.moveTo(this.x, this.y);
        matchPath.reset();
        matchPath.moveTo(this.x, this.y);

        final float pi2 = (float) Math.PI * 2;

        float radius = 0;

        // Samples the spiral every d radians. Each turn k adds spacing*(k+1) to the radius, so
        // with spacing 10 and 3 turns the radius reaches about 10, 30 and 60.
        for (float i = 0, maxX = pi2 * turns; i <= maxX; i += d) {
            int turn = (int) (i / pi2);
            float td = (i - turn * pi2) / pi2;
            float r = 0;
            for (int j = 0; j < turn; j++) {
                r += (j + 1) * spacing;
            }
            r += td * spacing * (turn + 1);

            radius = r;

            float lx = this.x + (float) (Math.cos(i) * r);
            float ly = this.y + (float) (Math.sin(i) * r);

            path.lineTo(lx, ly);
            matchPath.lineTo(lx, ly);
        }

        // Scales so the spiral's outer end reaches the pointer. A pointer on the start point
        // collapses it to a dot.
        float r = (float) (Math.sqrt((x - this.x) * (x - this.x) + (y - this.y) * (y - this.y)) / radius);
        // Rotation in degrees relative to the first drag angle.
        float ag = (float) ((angle - sAngle) * (180 / Math.PI));

        Matrix matrix = new Matrix();
        matrix.postScale(r, r, this.x, this.y);
        matrix.postRotate(ag, this.x, this.y);
        path.transform(matrix);
        matchPath.transform(matrix);
    }
}
