/*
 * Lays out a note page and draws it into an offscreen bitmap, then shows that bitmap on a surface
 * through a pinch-zoom and drag matrix. The page holds either typed text, with each glyph taken
 * from a randomly chosen G-code font, or prepared word spans. A dedicated render thread polls two
 * volatile flags raised by setters, gestures and the font-loading task: needsRedraw makes it
 * render the page again, and transformChanged only repaints. Layout sizes are kept in millimetres
 * and converted to pixels at render time. Rendering a page records where the next page starts and
 * leaves its strokes in paths for getPaths to export.
 */
package com.renneria.kenjoycnc.drawTools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.CharItem;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.GcodeFont;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsSettings;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsUtils;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotePreview extends SurfaceView implements ScaleGestureDetector.OnScaleGestureListener, SurfaceHolder.Callback, View.OnTouchListener, Runnable {
    private SurfaceHolder holder;
    private ScaleGestureDetector scaleDetector;
    /**
     * Written by UI-thread code and read by the render thread, hence volatile.
     */
    private volatile boolean renderStopped, needsRedraw, transformChanged;
    private Thread renderThread;
    private Bitmap pageBitmap;
    private Matrix transform;
    private float lastTouchX, lastTouchY;
    private int viewWidth, viewHeight;
    private float minScale;
    private final float maxScale = 3;
    private List<WordSpan> wordSpans;
    /**
     * The span height that maps to one line gap at a fontSize of 100.
     */
    private float wordScale;
    /**
     * Millimetres as given by PageInfo; fontSize is a percentage applied to the line gap.
     */
    private float pageWidth, pageHeight, lineGap, topGap, bottomGap, leftGap, rightGap, fontSize;
    private boolean drawGrid = true;
    private String text;
    private List<Path> paths;
    /**
     * fontPool is scratch space, refilled from loadedFonts on every pickFont call.
     */
    private List<GcodeFont> loadedFonts, fontPool;
    /**
     * Text offset where each page starts. Page 0 defaults to 0, and the entry for page n+1 is
     * written only when page n renders, so a page never reached by rendering starts at 0.
     */
    private SparseIntArray pageStartOffsets;
    /**
     * The last font chosen for each character, so repeats of a letter tend to come from different
     * fonts.
     */
    private SparseArray<GcodeFont> charFontMap;
    private Listener listener;
    private int pageIndex;
    /**
     * Extra gap between glyphs in pixels, converted from PageInfo.space.
     */
    private float charSpacing = 0;

    // Picks a random loaded font that has c and differs from the one last picked for c;
    // falls back to the last font tried when none fits.
    private GcodeFont pickFont(char c) {
        GcodeFont preFont = charFontMap.get(c, null);
        GcodeFont font;

        fontPool.clear();
        fontPool.addAll(loadedFonts);

        if (fontPool.isEmpty()) {
            return null;
        }

        // Example: fonts A and B both have 'e', and A was used last. If A is drawn first it is
        // discarded and B, drawn next, is kept. With only one font loaded, that font is returned
        // even when it repeats or lacks c.
        do {
            int index = (int) (Math.random() * fontPool.size());
            font = fontPool.remove(index);
        } while ((font == preFont || !font.hasChar(c)) && !fontPool.isEmpty());
        charFontMap.put(c, font);
        return font;
    }

    public NotePreview(Context context) {
        super(context);
        init();
    }

    private void init() {
        holder = getHolder();
        holder.addCallback(this);
        setFocusable(true);
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        setOnTouchListener(this);
        transform = new Matrix();
        paths = new ArrayList<>();
        pageStartOffsets = new SparseIntArray();
    }

    private void drawFrame() {
        Canvas canvas = holder.lockCanvas();
        // The flags are taken and cleared first, so a change made while this frame is drawn
        // brings another frame.
        boolean redraw = needsRedraw, moved = transformChanged;
        needsRedraw = false;
        transformChanged = false;

        // Cleared every frame, so the area around the scaled page shows black.
        canvas.drawColor(Color.BLACK);

        // updateBitmap, getPaths and getTextBitmap hold the same lock on the bitmap and paths.
        synchronized (this) {
            if (pageBitmap != null) {
                if (redraw) {
                    renderPage();
                }

                // A pan or zoom alone skips renderPage and repaints the existing bitmap with the
                // new matrix.
                if (redraw || moved) {
                    canvas.drawBitmap(pageBitmap, transform, null);
                }
            }
        }
        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * Paints a white page with ruled lines, then lays out the current page of text, or all word
     * spans, in pixel coordinates, rebuilding paths from what it draws. Text uses a cursor in
     * which y is the top of the current line. It runs on the render thread inside drawFrame's
     * lock, or from getTextBitmap under the same lock.
     */
    private void renderPage() {
        Canvas canvas = new Canvas(pageBitmap);
        Paint paint = new Paint();

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, pageBitmap.getWidth(), pageBitmap.getHeight(), paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(Color.GRAY);

        float topGap = GcodeToolsSettings.mmToPixels(this.topGap);
        float bottomGap = GcodeToolsSettings.mmToPixels(this.bottomGap);
        float leftGap = GcodeToolsSettings.mmToPixels(this.leftGap);
        float rightGap = GcodeToolsSettings.mmToPixels(this.rightGap);

        float lineGap = GcodeToolsSettings.mmToPixels(this.lineGap);
        float pageWidth = GcodeToolsSettings.mmToPixels(this.pageWidth);
        float pageHeight = GcodeToolsSettings.mmToPixels(this.pageHeight);

        // Whole lines that fit between the margins; the grid draws lines + 1 rules so the last
        // line gets its bottom rule. In pixels: height 3508 with both gaps 236 and lineGap 94
        // gives 3036 / 94 = 32.3, so 32 lines and 33 rules.
        int lines = (int) ((pageHeight - topGap - bottomGap) / lineGap);

        int startIndex;
        int offset = 0;
        int charsOnLine = 0;
        float x, y;
        float left, right;

        float scale;

        if (drawGrid) {
            for (int i = 0; i <= lines; i++) {
                y = (int) (topGap + i * lineGap);
                canvas.drawLine((int) leftGap, y, (int) (pageWidth - rightGap), y, paint);
            }
        }

        if (!TextUtils.isEmpty(text) && !loadedFonts.isEmpty()) {
            startIndex = pageStartOffsets.get(pageIndex, 0);
            // This page's text only; offset counts within it, and startIndex + offset maps back
            // into the full text.
            String text = this.text.substring(startIndex);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(5);
            y = topGap;
            x = leftGap;
            left = 0;
            float pageRight = pageWidth - rightGap;
            android.graphics.Path textPath = new android.graphics.Path();

            paths.clear();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // Counts every character consumed, including newlines and spaces, so startIndex +
                // offset is where the next page starts.
                offset++;

                if (c == '\n') {
                    y += lineGap;
                    x = leftGap;
                    continue;
                } else if (c == '\t') {
                    // A tab advances two space widths after an even number of drawn glyphs and one
                    // width after an odd number.
                    if (charsOnLine % 2 == 0) {
                        x += lineGap * 2 * (fontSize * 0.33333333f / 100);
                    } else {
                        x += lineGap *  (fontSize * 0.33333333f / 100);
                    }
                }

                if (Character.isSpaceChar(c)) {
                    // A space advances one third of the line gap, scaled by fontSize: a 90 px gap
                    // at 100 gives 30 px.
                    x += lineGap *  (fontSize * 0.33333333f / 100);
                    continue;
                }

                GcodeFont font = pickFont(c);

                CharItem charItem;

                // Maps the font's own fontSize units onto one line gap, then applies the
                // percentage. A font with fontSize 1000, a 90 px gap and fontSize 80 give 0.072.
                scale = lineGap / font.fontSize * (fontSize / 100);
                charItem = font.getChar(c);

                if (charItem != null) {
                    Path path = charItem.getPath().copy();
                    path.scale(scale, scale);
                    RectF bounds = path.bounds();
                    // left shifts a glyph that extends left of its origin back onto the cursor,
                    // and right is the advance from the cursor to the glyph's right edge. Bounds
                    // left -3 and width 40 give left 3 and right 40; bounds left 5 and width 40
                    // give left 0 and right 45.
                    left = 0;
                    right = bounds.width();
                    if (bounds.left < 0) {
                        left = -bounds.left;
                    }

                    right += Math.max(0, bounds.left);

                    // Wraps before placing a glyph that would cross the right margin.
                    if (x + right > pageRight) {
                        y += lineGap;
                        x = leftGap;
                    }
                    // True when no full line fits between y and the bottom margin.
                    if (y >= pageHeight - bottomGap - lineGap) {
                        // this glyph starts the next page
                        offset--;
                        break;
                    }

                    // y is the top of the line, and the glyph's origin sits three quarters of the
                    // way down it.
                    path.translate(x + left, y + lineGap / 4 * 3);
                    paths.add(path);

                    float[] seg = new float[2];
                    Path.PathIterator it = path.iterator();
                    while (!it.isDone()) {
                        // segment type 0 moves to a point, 1 draws a line to it
                        byte segType = it.currentSegment(seg);

                        if (segType == 0) {
                            textPath.moveTo(seg[0], seg[1]);
                        } else if (segType == 1) {
                            textPath.lineTo(seg[0], seg[1]);
                        }

                        it.next();
                    }

                    // A glyph with no CharItem is neither drawn nor advances x, though it still
                    // counts in offset.
                    x += right + charSpacing;
                    charsOnLine++;
                }
            }
            canvas.drawPath(textPath, paint);

            int endIndex = startIndex + offset;
            if (listener != null) {
                // hasNext is true when this page stopped before the end of the text.
                listener.onPageStateChanged(startIndex > 0, endIndex < this.text.length());
            }
            pageStartOffsets.put(pageIndex + 1, endIndex);
        }

        // Word spans are laid out in one pass with no paging. Each span is scaled so that
        // wordScale spans fontSize percent of a line gap, wrapped at the right margin and centred
        // vertically in its line.
        if (wordSpans != null) {
            paths.clear();
            paint.setStrokeWidth(5);
            android.graphics.Path spanPath = new android.graphics.Path();
            left = leftGap;
            right = pageWidth - rightGap;
            x = left;
            y = topGap;
            int length = wordSpans.size();
            for (int i = 0; i < length; i++) {
                WordSpan span = wordSpans.get(i);
                List<Path> list = span.getPaths();
                if (!list.isEmpty()) {
                    RectF bounds = GcodeToolsUtils.boundsOfPaths(list);
                    scale = lineGap / wordScale * (fontSize / 100);
                    float width = bounds.width() * scale;

                    if (x + width > right) {
                        x = left;
                        y += lineGap;
                    }

                    // Example: a 94 px line holding a span 60 px tall after scaling leaves 17 px
                    // above it.
                    float yPadding = (lineGap - bounds.height() * scale) / 2;
                    float[] seg = new float[2];
                    for (Path path : list) {
                        Path.PathIterator iterator = path.iterator();
                        // The scaled, moved copy goes to paths for export, while the original is
                        // replayed into spanPath with the same scale and offset applied by hand.
                        Path copy = path.copy();
                        copy.scale(scale, scale);
                        copy.translate(x, y + yPadding);
                        paths.add(copy);

                        while (!iterator.isDone()) {
                            int segType = iterator.currentSegment(seg);

                            if (segType == 0) {
                                spanPath.moveTo(seg[0] * scale + x, seg[1] * scale + y + yPadding);
                            } else if (segType == 1) {
                                spanPath.lineTo(seg[0] * scale + x, seg[1] * scale + y + yPadding);
                            }

                            iterator.next();
                        }
                    }

                    x += width + charSpacing;
                }
            }

            canvas.drawPath(spanPath, paint);
        }
    }

    /**
     * Needs both a surface size and a page size, so it runs from setPageInfo and from the surface
     * callbacks, and whichever comes last creates the bitmap. The minimum zoom fits the page's
     * longer side to the matching view dimension, and a square page's height to the view's height:
     * a 2000 x 2800 px page in a 1080 x 1920 view gives 1920 / 2800, about 0.686.
     */
    private synchronized void updateBitmap() {
        if (pageBitmap != null) {
            pageBitmap.recycle();
        }

        if (viewWidth == 0 || pageWidth == 0) {
            return;
        }

        pageBitmap = Bitmap.createBitmap((int) GcodeToolsSettings.mmToPixels(pageWidth), (int) GcodeToolsSettings.mmToPixels(pageHeight), Bitmap.Config.ARGB_8888);

        if (pageBitmap.getWidth() > pageBitmap.getHeight()) {
            minScale = viewWidth / (float) pageBitmap.getWidth();
        } else {
            minScale = viewHeight / (float) pageBitmap.getHeight();
        }

        transform.setScale(minScale, minScale, 0, 0);
    }

    /**
     * The x scale stands for the zoom, because every scaling in this view is uniform.
     */
    private float getScale() {
        float[] values = new float[9];
        transform.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Only moves the index; the next render reads this page's start from pageStartOffsets.
     */
    public void nextPage() {
        pageIndex++;
        needsRedraw = true;
    }

    public void setWordSpans(List<WordSpan> wordSpans, float wordScale) {
        this.wordSpans = wordSpans;
        this.wordScale = wordScale;
        this.text = null;
        this.needsRedraw = true;
    }

    public void previousPage() {
        pageIndex--;
        needsRedraw = true;
    }

    /**
     * The four margins converted to pixels, carried in the left, top, right and bottom fields.
     */
    public RectF getPageBounds() {
        return new RectF(GcodeToolsSettings.mmToPixels(leftGap), GcodeToolsSettings.mmToPixels(topGap), GcodeToolsSettings.mmToPixels(rightGap), GcodeToolsSettings.mmToPixels(bottomGap));
    }

    /**
     * Returns the strokes of the last rendered page, converted from pixels to millimetres with y
     * negated so that y grows upward.
     */
    public synchronized List<Path> getPaths() {
        GcodeToolsSettings settings = GcodeToolsSettings.getInstance();
        // dpi times inches per millimetre gives pixels per millimetre: about 11.81 at 300 dpi, so
        // one pixel is about 0.0847 mm.
        float mmPerPixel = 1 / (settings.dpi * 0.03937008f);

        if (paths != null) {
            // copies, so the page can be exported again
            List<Path> copies = new ArrayList<>();
            for (Path path : paths) {
                copies.add(path.copy());
            }
            GcodeToolsUtils.scalePaths(copies, mmPerPixel, -mmPerPixel);
            return copies;
        }
        return null;
    }

    /**
     * Renders the current page again without ruled lines, makes an immutable copy, then restores
     * the grid flag; the lock keeps the render thread from drawing in between. Returns null for
     * empty text, which includes the case where word spans are shown.
     */
    public synchronized Bitmap getTextBitmap() {
        Bitmap bitmap;
        if (!TextUtils.isEmpty(text)) {
            drawGrid = false;
            renderPage();
            drawGrid = true;
            bitmap = pageBitmap.copy(Bitmap.Config.ARGB_8888, false);
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor, scale;

        scaleFactor = detector.getScaleFactor();
        scale = getScale() * scaleFactor;

        // Example: at zoom 2.8, a factor of 1.2 would give 3.36, above maxScale, so it is refused.
        // Returning false makes the detector measure its next factor from the last accepted span.
        if (scale < minScale) {
            return false;
        } else if (scale > maxScale) {
            return false;
        }

        transform.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
        transformChanged = true;
        // handled, so the detector's next factor starts from this span
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event also feeds the pinch detector, so a pinch both zooms and pans by the
        // movement of the first pointer.
        scaleDetector.onTouchEvent(event);
        float x = event.getX(), y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = x;
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;
                transform.postTranslate(dx, dy);
                lastTouchX = x;
                lastTouchY = y;
                transformChanged = true;
                break;
        }

        // Consumes every touch so that the rest of the gesture keeps arriving.
        return true;
    }

    @Override
    public void run() {
        // Loops until surfaceDestroyed sets renderStopped, drawing a frame only when a flag is
        // raised.
        while (!renderStopped) {
            if (needsRedraw || transformChanged) {
                drawFrame();
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the layout and the fonts: it clears the recorded page starts, recreates the bitmap
     * at the new size and starts a fresh font load. The page redraws when that load finishes.
     */
    public void setPageInfo(PageInfo pageInfo) {
        this.pageWidth = pageInfo.pageWidth;
        this.pageHeight = pageInfo.pageHeight;
        this.lineGap = pageInfo.lineGap;
        this.topGap = pageInfo.topGap;
        this.bottomGap = pageInfo.bottomGap;
        this.leftGap = pageInfo.leftGap;
        this.rightGap = pageInfo.rightGap;
        this.fontSize = pageInfo.fontSize;
        this.charSpacing = GcodeToolsSettings.mmToPixels(pageInfo.space);
        pageStartOffsets.clear();

        updateBitmap();

        try {
            // synchronized, as the task adds to it while the render thread copies it
            loadedFonts = Collections.synchronizedList(new ArrayList<GcodeFont>());
            fontPool = new ArrayList<>();
            charFontMap = new SparseArray<>();
            new LoadGcodeFontTask().executeOnExecutor(RenneriaCNCApp.executor, pageInfo.fontPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setText(String text) {
        // a new text is laid out from its first page
        pageIndex = 0;
        pageStartOffsets.clear();
        this.text = text;
        this.needsRedraw = true;
        // Text and word spans exclude each other; setWordSpans likewise clears text.
        this.wordSpans = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The bitmap's fit-to-view zoom depends on these sizes, so the bitmap is recreated.
        viewWidth = width;
        viewHeight = height;
        updateBitmap();
        needsRedraw = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        renderStopped = false;
        // The thread starts before the bitmap exists, and drawFrame paints only black while
        // pageBitmap is null.
        renderThread = new Thread(this);
        renderThread.start();
        updateBitmap();
        needsRedraw = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        renderStopped = true;
        // The thread ends its frame before the surface, bitmap and fonts it uses go.
        try {
            renderThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }

        for (GcodeFont font: loadedFonts) {
            font.release();
        }
        loadedFonts.clear();
    }

    /**
     * Loads each font path on the shared executor, skipping any that fail, into loadedFonts.
     * onPostExecute runs on the UI thread and raises needsRedraw so the page is drawn with the new
     * fonts.
     */
    private class LoadGcodeFontTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onLoadStart();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            for (int i = 0; i < params.length; i++) {
                GcodeFont font = new GcodeFont();
                font.fileName = params[i];

                try {
                    font.reload();
                    loadedFonts.add(font);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            needsRedraw = true;
            if (listener != null) {
                listener.onLoadFinished();
            }
        }
    }

    /**
     * onPageStateChanged is called from whichever thread renders, usually the render thread; the
     * load callbacks arrive on the UI thread.
     */
    public interface Listener {
        void onLoadStart();

        void onPageStateChanged(boolean hasPrev, boolean hasNext);

        void onLoadFinished();
    }
}
