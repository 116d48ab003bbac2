/*
 * Gives a SurfaceView a working surface under Robolectric so views that draw on their own thread
 * can be tested. onAttachedToWindow registers the Holder as a pre-draw and attach listener: each
 * pre-draw calls update(true), and detaching calls update(false). A width of 0 means no surface
 * exists. update creates, resizes or destroys the surface and tells the holder's callbacks.
 * lockCanvas runs on the drawing thread and reads width and the bitmap under the Holder's lock.
 */
package com.renneria.kenjoycnc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView has no surface: no callback comes and lockCanvas gives null, so a
 * view drawing on its own thread never draws. This shadow gives it one as a phone does: created
 * with the view's size when the view is shown and laid out, changed with that size, destroyed
 * when the view is hidden or leaves its window. lockCanvas draws into a bitmap; frame() gives a
 * copy of the last frame posted. Use with @Config(shadows = SurfaceShadow.class).
 */
@Implements(SurfaceView.class)
public class SurfaceShadow extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // The attach listener is removed before it is added, so a view attached again does not
        // register the Holder twice.
        realView.getViewTreeObserver().addOnPreDrawListener(holder);
        realView.removeOnAttachStateChangeListener(holder);
        realView.addOnAttachStateChangeListener(holder);
    }

    /** A copy of the last frame posted, null before the first. */
    public Bitmap frame() {
        return holder.frame();
    }

    private class Holder extends FakeSurfaceHolder implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
        /**
         * drawing is the bitmap the next canvas writes into; shown is the copy kept when a frame
         * is posted.
         */
        private Bitmap drawing, shown;
        private int width, height;

        /** Brings the surface in line with the view, as the view's own surface follows it. */
        private void update(boolean attached) {
            // A surface exists only for an attached, shown view whose width and height are both
            // above 0.
            boolean show = attached && realView.isShown() && realView.getWidth() > 0 && realView.getHeight() > 0;
            if (!show) {
                // Callbacks are told of the destroy only if a surface existed; the array copy lets
                // a callback remove itself while the loop runs.
                if (width > 0) {
                    for (SurfaceHolder.Callback callback : getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                        callback.surfaceDestroyed(this);
                    }
                    synchronized (this) {
                        width = 0;
                    }
                }
                return;
            }
            // For example, a 200×100 view shown for the first time has width 0, so it gets a new
            // bitmap, then surfaceCreated, then surfaceChanged. Resized to 300×100 later, it gets
            // a new bitmap and only surfaceChanged.
            boolean created = width == 0;
            if (created || width != realView.getWidth() || height != realView.getHeight()) {
                // Width and bitmap change under the lock that lockCanvas takes on the drawing
                // thread.
                synchronized (this) {
                    width = realView.getWidth();
                    height = realView.getHeight();
                    drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                if (created) {
                    for (SurfaceHolder.Callback callback : getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
                        callback.surfaceCreated(this);
                    }
                }
                emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
            }
        }

        @Override
        public boolean onPreDraw() {
            update(true);
            // Returning true lets the draw go ahead.
            return true;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            realView.getViewTreeObserver().removeOnPreDrawListener(this);
            update(false);
        }

        @Override
        public Canvas lockCanvas() {
            try {
                // a phone hands out a buffer once a frame
                Thread.sleep(16);
            } catch (InterruptedException e) {
                // An interrupted drawing thread gets no canvas, as it would with no surface.
                return null;
            }
            synchronized (this) {
                // Null while there is no surface, so a drawing loop skips the frame.
                return width == 0 ? null : new Canvas(drawing);
            }
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            // Copies the bitmap, so frame returns a fixed picture even as the next frame is drawn.
            shown = drawing.copy(Bitmap.Config.ARGB_8888, false);
        }

        synchronized Bitmap frame() {
            return shown;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, width, height);
        }
    }
}
