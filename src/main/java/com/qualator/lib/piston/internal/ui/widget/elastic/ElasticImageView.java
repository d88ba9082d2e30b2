/*
 * Hooks into touch dispatch before PhotoView's own handling. It watches one-finger gestures only
 * while the scale is within 0.01 of 1. Once a move goes down farther than the touch slop and
 * farther down than sideways, it claims the gesture, stops the parent from intercepting, and
 * passes every later move to the listener until up or cancel. Any gesture it has not claimed goes
 * on to PhotoView, which also turns a tap into a click.
 */
package com.qualator.lib.piston.internal.ui.widget.elastic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * A zoomable image that, while unzoomed, reports a one-finger downward drag to its
 * {@link SingleVerticalDragListener}. A tap reaches its click listener.
 */
public class ElasticImageView extends PhotoView {

    private SingleVerticalDragListener mDragListener;
    /**
     * The system touch slop in pixels, scaled for this device; it is read once in the constructor.
     */
    private final int mTouchSlop;
    private float mStartX;
    private float mStartY;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    public ElasticImageView(Context context) {
        this(context, null);
    }

    public ElasticImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean isZoomable() {
        return canZoom();
    }

    public void setSingleVerticalDragListener(SingleVerticalDragListener listener) {
        mDragListener = listener;
    }

    @Override
    public void setOnClickListener(final View.OnClickListener listener) {
        setOnViewTapListener(listener == null ? null : new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                listener.onClick(ElasticImageView.this);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A second finger, a zoom away from 1, or a missing listener sends the event straight to
        // PhotoView, so pinch and pan keep working.
        if (mDragListener == null || event.getPointerCount() > 1 || Math.abs(getScale() - 1f) > 0.01f) {
            return super.dispatchTouchEvent(event);
        }
        // Screen coordinates keep the deltas independent of where this view is drawn, even if the
        // listener moves it.
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mStartX = mLastX = x;
                mStartY = mLastY = y;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with a slop of 24, a finger going from (100,500) to (110,530) has dy
                // 30, which is more than 24 and more than 10, so the drag starts. An upward move
                // never starts one, because its dy is negative.
                if (!mDragging && y - mStartY > mTouchSlop && y - mStartY > Math.abs(x - mStartX)) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    // distanceY is measured from the down point and the two deltas from the
                    // previous event; returning true keeps the move away from PhotoView.
                    mDragListener.onDrag(event, y - mStartY, x - mLastX, y - mLastY);
                    mLastX = x;
                    mLastY = y;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // The total downward distance at release is reported once, and the event is
                    // consumed, so PhotoView does not receive this up or cancel.
                    mDragListener.onDragEnd(y - mStartY);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }
}
