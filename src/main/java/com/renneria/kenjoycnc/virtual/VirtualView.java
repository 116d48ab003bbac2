/*
 * GLSurfaceView that owns a VirtualRender, turns scroll gestures into rotation and formats the
 * model's X and Y extents for display. Every touch passes through a GestureDetector that calls
 * back into this class, and onScroll is the only callback that acts. The touch handler also calls
 * performClick when a finger lifts.
 */
package com.renneria.kenjoycnc.virtual;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.renneria.kenjoycnc.R;

import java.text.DecimalFormat;
import java.text.MessageFormat;

public class VirtualView extends GLSurfaceView implements GestureDetector.OnGestureListener, View.OnTouchListener  {
    private VirtualRender render;
    private GestureDetector gestureDetector;
    /**
     * Always prints two fraction digits with no forced integer digit, so 0.5 prints as ".50".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("####.00");
    private float previousX = -1.0F;
    private float previousY = -1.0F;

    public VirtualView(Context context) {
        super(context);
        init();
    }

    public VirtualView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * setRenderer starts the GL thread and must be called before the view is attached, so it runs
     * in the constructor.
     */
    private void init() {
        render = new VirtualRender();
        setRenderer(render);
        gestureDetector = new GestureDetector(getContext(), this);
        setOnTouchListener(this);
    }

    public void release() {
        render.release();
    }

    /**
     * Fills the two placeholders of the virtual_info string with the extents, which read 0 until a
     * parse with segments completes.
     */
    public String getInfo() {
        float extentX = render.getExtentX();
        float extentY = render.getExtentY();
        return MessageFormat.format(getContext().getString(R.string.virtual_info), decimalFormat.format(extentX), decimalFormat.format(extentY));
    }

    public VirtualRender getRender() {
        return render;
    }
    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    /**
     * The distances are old position minus new position since the last scroll event, so dragging
     * right gives a negative distanceX.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        render.rotate(distanceX, distanceY);
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    /**
     * Returns true so the view keeps receiving the rest of each gesture. Calling performClick on
     * ACTION_UP keeps accessibility click handling in step with touch handling.
     */
    @Override
    public boolean onTouch(android.view.View v, android.view.MotionEvent event){
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                v.performClick();
                break;
            default:
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
