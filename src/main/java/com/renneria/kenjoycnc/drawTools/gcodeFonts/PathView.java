/*
 * Keeps one Android path built from a glyph and redraws it on demand. setPath copies the glyph's
 * segments into that path once, so each draw does no conversion. onDraw then scales the path so
 * that size font units span the smaller side of the view.
 */
package com.renneria.kenjoycnc.drawTools.gcodeFonts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

/**
 * Draws a glyph path scaled to fill the view: the em square (size font units) fits the view and
 * the glyph origin sits at the horizontal centre, three quarters down, like the drawing board.
 */
public class PathView extends View {
    private android.graphics.Path glyph = new android.graphics.Path();
    /**
     * Font units of the em square; zero or less draws nothing, which also keeps the scale in
     * onDraw from dividing by zero.
     */
    private float size;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PathView(Context context) {
        this(context, null);
    }

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
    }

    /**
     * Copies the path, so the glyph may be released afterwards. A null path shows nothing.
     */
    public void setPath(Path path, float size) {
        this.size = size;
        // Cleared first so a new glyph never joins the old one and a null path leaves the view
        // empty.
        glyph.reset();
        if (path != null) {
            Path.PathIterator iterator = path.iterator();
            // Reused for every segment; only the first two entries are read.
            float[] coords = new float[2];
            while (!iterator.isDone()) {
                // 0 = move to, 1 = line to
                if (iterator.currentSegment(coords) == 0)
                    glyph.moveTo(coords[0], coords[1]);
                else
                    glyph.lineTo(coords[0], coords[1]);
                iterator.next();
            }
        }
        // Asks for a redraw so the new glyph appears.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (size <= 0 || glyph.isEmpty())
            return;
        // Fits the em square to the smaller side, e.g. a 400 by 300 view with size 1000 gives
        // scale 0.3.
        float scale = Math.min(getWidth(), getHeight()) / size;
        // Saved and restored around the transform so it never leaks into later drawing on this
        // canvas.
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() * 0.75f);
        canvas.scale(scale, scale);
        paint.setStrokeWidth(2 / scale);
        canvas.drawPath(glyph, paint);
        canvas.restore();
    }
}
