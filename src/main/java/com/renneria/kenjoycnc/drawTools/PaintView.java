/*
 * A SurfaceView drawing board with its own render thread: while the surface exists, run draws
 * frames back to back, each with the background, an optional guide (a centimetre ruler for view
 * type 1, a glyph guide with a baseline for type 3) and every stored Android Path. Each drawing is
 * kept twice, an Android Path in drawnPaths for display and a matching path in gcodePaths for
 * G-code export, and touch input, text tracing (generatePathsFromText) and setPath all fill both.
 * The export getters simplify gcodePaths through a native RDP call and then shift or scale them in
 * place. drawnPaths is locked because the render thread reads it; matrix holds the zoom set by
 * setScale.
 */
package com.renneria.kenjoycnc.drawTools;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.renneria.kenjoycnc.NativeLib;
import com.renneria.kenjoycnc.drawTools.items.CircleItem;
import com.renneria.kenjoycnc.drawTools.items.CorkscrewItem;
import com.renneria.kenjoycnc.drawTools.items.HexagonItem;
import com.renneria.kenjoycnc.drawTools.items.Item;
import com.renneria.kenjoycnc.drawTools.items.LineItem;
import com.renneria.kenjoycnc.drawTools.items.PenItem;
import com.renneria.kenjoycnc.drawTools.items.RectItem;
import com.renneria.kenjoycnc.drawTools.items.StarItem;
import com.renneria.kenjoycnc.drawTools.items.TriangleItem;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsUtils;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.PathGcodeGenerator;

import java.util.ArrayList;
import java.util.List;

public class PaintView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private Canvas canvas;
    private Paint paint;
    /**
     * Zoom about the view centre, applied to every frame. Touch points go through its inverse, so
     * stored paths are in unzoomed pixels.
     */
    private Matrix matrix;
    private int backgroundColor = Color.WHITE;
    private Rect rect = new Rect();
    private int viewWidth, viewHeight;
    /**
     * Millimetres per screen pixel, set in surfaceCreated from the horizontal dpi; it stays 0
     * until then.
     */
    private float mmPerPixel;
    /**
     * Volatile so that the render thread sees the stop flag set by surfaceDestroyed on the UI
     * thread.
     */
    private volatile boolean stopped;
    private Thread renderThread;
    private int viewType;
    private int drawType;
    private Item currentItem;
    private float scale;
    private int penWidth;
    /**
     * Parallel to gcodePaths, with entries added in the same order; undoLast relies on this by
     * removing the last entry of each.
     */
    private List<Path> drawnPaths;
    private List<com.renneria.kenjoycnc.gcodeTools.imageMatch.Path> gcodePaths;
    private Rect textBounds = new Rect();
    private String charValue;
    private float density;
    private Typeface typeface;
    /**
     * Set only while a view-type-3 frame is drawn, to three quarters of the height. Text tracing,
     * setPath and getGcodeFontPaths read it, so they expect such a frame to have been drawn
     * already.
     */
    private float baselineY;

    public PaintView(Context context, AttributeSet as) {
        super(context, as);
        holder = getHolder();
        holder.addCallback(this);
        setFocusable(true);
        paint = new Paint();
        drawnPaths = new ArrayList<Path>();
        gcodePaths = new ArrayList<>();
        matrix = new Matrix();
    }

    /**
     * Sets the given paint up for text at size 500 * density / 3 (density 3 gives 500 px) and
     * returns the width of charValue. The paint is changed on purpose, so the caller's drawText
     * uses the same size and font.
     */
    private float measureCharWidth(final Paint paint, final int color) {

        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        paint.setColor(color);
        paint.setTextSize(500 * density / 3);

        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        return paint.measureText(charValue);

    }

    /**
     * With 0.1 mm per pixel, 10 mm gives 100 px.
     */
    private float mmToPixels(final float mm) {
        return mm / mmPerPixel;
    }

    private SurfaceHolder holder;

    private void drawFrame() {
        try {
            // When no canvas can be locked, the frame is skipped and the loop in run tries again.
            canvas = holder.lockCanvas();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (canvas == null)
            return;
        // Set before any drawing, so guides and strokes zoom together.
        canvas.setMatrix(matrix);
        canvas.drawColor(backgroundColor);
        paint.setPathEffect(null);
        getDrawingRect(rect);

        //draw border
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10.0f);
        canvas.drawRect(rect, paint);

        //draw cooridinate
        if (viewType == 1) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xff444444);
            paint.setTextSize(30);
            // Ticks are 1 mm long and placed every 10 mm; at 0.1 mm per pixel that is one tick
            // every 100 px, labelled "1cm", "2cm" and so on.
            final int size = Math.round(mmToPixels(1));
            final int checkSize = Math.round(mmToPixels(10));
            int cmindex = 0;
            for (int i = checkSize; i <= viewWidth; i+= checkSize) {
                canvas.drawLine(i, 0, i, size, paint);
                cmindex++;
                String txt = cmindex+"cm";
                paint.getTextBounds(txt, 0, txt.length(), textBounds);
                canvas.drawText(txt, i, textBounds.height() + size, paint);
            }
            cmindex = 0;
            for(int i = checkSize; i < viewHeight; i+= checkSize){
                canvas.drawLine(0, i, size, i, paint);
                cmindex++;
                String txt = cmindex+"cm";
                paint.getTextBounds(txt, 0, txt.length(), textBounds);
                canvas.drawText(txt, size, i+ textBounds.height()/2, paint);
            }
            // Centre axes across the whole view.
            canvas.drawLine(0, viewHeight / 2, viewWidth, viewHeight / 2, paint);
            canvas.drawLine(viewWidth / 2, 0, viewWidth / 2, viewHeight, paint);
        }else if(viewType == 3) {
            // glyph guide: frame, dashed diagonals and centre lines, red baseline
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(0xFFCCCCCC);
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            this.canvas.drawRect(0, 0, w, h, paint);
            DashPathEffect pathEffect  = new DashPathEffect(new float[]{1, 5}, 1);
            paint.setPathEffect(pathEffect);
            this.canvas.drawLine(0,0,w,h,paint);
            this.canvas.drawLine(w,0,0,h,paint);
            this.canvas.drawLine(w/2,0,w/2,h,paint);
            this.canvas.drawLine(0,h/2,w,h/2,paint);

            // On a 1000 px tall view the baseline lies at y = 750.
            baselineY = h * 0.75f;
            paint.setStrokeWidth(5);
            paint.setColor(0xFFFF0000);
            this.canvas.drawLine(0,baselineY,w,baselineY,paint);
            // Screen density is read once, the first time a glyph guide is drawn.
            if (density == 0) {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);
                density = metrics.density;
            }
            paint.setPathEffect(null);
            if (charValue != null) {
                // The character is drawn in light grey and centred horizontally on the baseline,
                // as a template to trace over.
                float charWidth = measureCharWidth(paint, 0xFFDDDDDD);
                this.canvas.drawText(charValue, (w - charWidth) / 2, baselineY, paint);
            }
        }

        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(penWidth);
        paint.setColor(Color.BLACK);
        synchronized (drawnPaths) {
            // Strokes are drawn newest first, under the lock shared with the methods that add and
            // remove paths.
            for (int i = drawnPaths.size() - 1; i >= 0; i--) {
                canvas.drawPath(drawnPaths.get(i), paint);
            }
        }
        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * The tolerance comes from the preference "simplify_paint_path" (default "2"), and a value of
     * zero or less turns simplifying off. Each path's coordinates are replaced by the RDP result,
     * and a path left with no more than two floats, one point, is removed. drawnPaths is not
     * changed.
     */
    private void simplifyGcodePaths() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        float eps = Float.parseFloat(prefs.getString("simplify_paint_path", "2"));
        if (eps <= 0) return;
        List<com.renneria.kenjoycnc.gcodeTools.imageMatch.Path> needDelete = new ArrayList<>();
        for (com.renneria.kenjoycnc.gcodeTools.imageMatch.Path p : gcodePaths) {
            float[] newCoords = NativeLib.rdp(p.toArray(), eps);
            p.setCoords(newCoords);
            if (newCoords.length <= 2) {
                needDelete.add(p);
            }
        }
        gcodePaths.removeAll(needDelete);
    }

    /**
     * Puts the origin at the view centre and converts pixels to millimetres times scale, flipping
     * y so up is positive. For a 1000 px wide view at 0.1 mm/pixel and scale 1, x = 600 becomes
     * (600 - 500) * 0.1 = 10 mm. The paths are changed in place, so a second call shifts and
     * scales them again.
     */
    public List<com.renneria.kenjoycnc.gcodeTools.imageMatch.Path> getScaledGcodePaths(float scale) {
        simplifyGcodePaths();
        for (com.renneria.kenjoycnc.gcodeTools.imageMatch.Path p : gcodePaths) {
            p.translate(-viewWidth / 2.0f, -viewHeight / 2.0f);
            p.scale(mmPerPixel * scale, -scale * mmPerPixel);
        }
        return gcodePaths;
    }

    public void clearPaths() {
        synchronized (drawnPaths) {
            drawnPaths.clear();
        }
        gcodePaths.clear();
    }

    public void setPenWidth(int width) {
        penWidth = width;
    }

    /**
     * Removes the newest stroke from both lists.
     */
    public void undoLast() {
        if (drawnPaths.isEmpty()) return;
        synchronized (drawnPaths) {
            drawnPaths.remove(drawnPaths.size() - 1);
        }
        gcodePaths.remove(gcodePaths.size() - 1);
    }

    /**
     * Draws charValue in black on a white bitmap at the guide's size and baseline, thresholds it
     * at 128, thins it to a skeleton and traces that into paths. The traced paths are reordered
     * through PathGcodeGenerator and then replace drawnPaths as well. It expects charValue to be
     * set and the view to have a measured size.
     */
    public void generatePathsFromText() {
        Paint bgPaint = new Paint();
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, w, h, bgPaint);
        float charWidth = measureCharWidth(bgPaint, Color.BLACK);
        canvas.drawText(charValue, (viewWidth - charWidth) / 2, baselineY, bgPaint);
        // Row-major pixels with a stride of w, as binaryzation and createPaths then read them.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        gcodePaths = GcodeToolsUtils.createPaths(
                NativeLib.thinning(NativeLib.binaryzation(pixels, 128), w, Integer.MAX_VALUE), w, 1, 2, 0);
        PathGcodeGenerator pg = new PathGcodeGenerator(gcodePaths);
        pg.optimizePathOrder();
        gcodePaths = pg.getPaths();
        bitmap.recycle();
        synchronized (drawnPaths) {
            drawnPaths.clear();
            for (com.renneria.kenjoycnc.gcodeTools.imageMatch.Path p : gcodePaths) {
                Path pp = new Path();
                com.renneria.kenjoycnc.gcodeTools.imageMatch.Path.PathIterator iterator = p.iterator();
                float[] coords = new float[2];
                while (!iterator.isDone()) {
                    // Type 0 starts a subpath and type 1 extends it; any other type is skipped.
                    byte type = iterator.currentSegment(coords);
                    float x = coords[0];
                    float y = coords[1];
                    switch (type) {
                        case 0: // move to
                            pp.moveTo(x, y);
                            break;
                        case 1: // line to
                            pp.lineTo(x, y);
                            break;
                    }
                    iterator.next();
                }
                drawnPaths.add(pp);
            }
        }
    }

    /**
     * Moves the origin to the horizontal centre on the baseline; y is not flipped and units stay
     * pixels. setPath applies the opposite shift.
     */
    public List<com.renneria.kenjoycnc.gcodeTools.imageMatch.Path> getGcodeFontPaths() {
        simplifyGcodePaths();
        GcodeToolsUtils.translatePaths(gcodePaths, -getMeasuredWidth()/2.0f, -baselineY);
        return gcodePaths;
    }

    public float getPaintHeight(){
        return viewHeight;
    }

    public List<com.renneria.kenjoycnc.gcodeTools.imageMatch.Path> getPaths() {
        return gcodePaths;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps the touch through the inverse zoom: at scale 2 on a 1000 px wide view the matrix
        // sends x to 2x - 500, so a touch at 700 is stored at 600.
        float[] location = new float[]{event.getX(), event.getY()};
        Matrix m = new Matrix();
        matrix.invert(m);
        m.mapPoints(location);
        float x = location[0];
        float y = location[1];
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // drawType picks the shape started by this touch.
            switch (drawType) {
                case 0:
                    currentItem = new PenItem();
                    break;
                case 1:
                    currentItem = new RectItem();
                    break;
                case 2:
                    currentItem = new CircleItem();
                    break;
                case 3:
                    currentItem = new TriangleItem();
                    break;
                case 4:
                    currentItem = new HexagonItem();
                    break;
                case 5:
                    currentItem = new StarItem();
                    break;
                case 6:
                    currentItem = new CorkscrewItem();
                    break;
                case 7:
                    currentItem = new LineItem();
            }
            currentItem.setStart(x, y);
            // The item's own path objects are stored, so later update() calls reshape what is
            // drawn and exported. The render thread reads drawnPaths under its lock.
            synchronized (drawnPaths) {
                // The item's own path objects are stored, so later update calls reshape what is
                // drawn and exported.
                drawnPaths.add(currentItem.getPath());
            }
            gcodePaths.add(currentItem.getMatchPath());
            break;
        case MotionEvent.ACTION_UP:
            // The finished item's paths stay in both lists; only the item itself is released.
            currentItem.clear();
            currentItem = null;
            break;
        case MotionEvent.ACTION_MOVE:
            currentItem.update(x, y);
            break;
        }
        return true;
    }

    @Override
    public void run() {
        // Frames are drawn one after another with no pause until the surface is destroyed.
        while (!stopped) {
            drawFrame();
        }
    }

    @Override
    public void setBackgroundColor(int c) {
        backgroundColor = c;
    }

    public void setCharValue(String value) {
        charValue = value;
    }

    public void setDrawType(int type) {
        drawType = type;
    }

    public void setFont(String path) {
        try {
            typeface = Typeface.createFromFile(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces everything with one path, shifting its origin to the horizontal centre on the
     * baseline, the reverse of getGcodeFontPaths, and builds the matching Android Path for
     * display.
     */
    public void setPath(com.renneria.kenjoycnc.gcodeTools.imageMatch.Path p) {
        clearPaths();
        p.translate(getMeasuredWidth() / 2.0f, baselineY);
        gcodePaths.add(p);
        com.renneria.kenjoycnc.gcodeTools.imageMatch.Path.PathIterator iter = p.iterator();
        float[] buf = new float[2];
        Path pp = new Path();
        while (!iter.isDone()) {
            int cType = iter.currentSegment(buf);
            switch (cType) {
                case 0: // move to
                    pp.moveTo(buf[0], buf[1]);
                    break;
                case 1: // line to
                    pp.lineTo(buf[0], buf[1]);
                    break;
            }
            iter.next();
        }
        synchronized (drawnPaths) {
            drawnPaths.add(pp);
        }
    }

    /**
     * Zooms about the view centre. For a width of 1000 and s = 2 the shift is (1000 - 2000) / 2 =
     * -500, so the centre x = 500 stays fixed. Measured size is used, so surfaceChanged applies
     * the scale again once the size is known.
     */
    public void setScale(float s) {
        this.scale = s;
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        matrix.reset();
        matrix.postScale(s, s);
        matrix.postTranslate((w - w*s)/2, (h - h*s)/2);
    }

    public void setType(int t) {
        viewType = t;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // Re-applies the current scale for the new size.
        setScale(scale);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        stopped = false;
        // A new render thread is started for each surface.
        renderThread = new Thread(this);
        renderThread.start();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // At 160 dpi this gives 25.4 / 160 = 0.15875 mm per pixel.
        mmPerPixel = 1 / metrics.xdpi * 25.4f;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // The flag ends the loop after the current frame, and join waits for that before the
        // surface goes.
        stopped = true;
        // The thread ends its frame before the surface goes.
        try {
            renderThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
