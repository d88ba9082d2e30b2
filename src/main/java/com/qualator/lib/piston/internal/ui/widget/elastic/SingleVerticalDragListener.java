/*
 * Callbacks for a drag that ElasticImageView has claimed: onDrag on every move after the claim,
 * then onDragEnd once on release or cancel.
 */
package com.qualator.lib.piston.internal.ui.widget.elastic;

import android.view.MotionEvent;

/**
 * Told about a one-finger downward drag of an unzoomed {@link ElasticImageView}.
 */
public interface SingleVerticalDragListener {

    /**
     * @param distanceY how far the finger has come down since the drag began
     * @param rawX      the horizontal move since the last call
     * @param rawY      the vertical move since the last call
     */
    void onDrag(MotionEvent event, float distanceY, float rawX, float rawY);

    void onDragEnd(float distanceY);
}
