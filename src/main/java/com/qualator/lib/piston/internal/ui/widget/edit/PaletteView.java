/*
 * Draws the swatches as circles in equal cells across the width, with the selected one larger, and
 * maps a lifted touch to the cell under it. setColors replaces the list and keeps the current
 * choice only if the new list still holds it. A touch calls the listener; setColorSelected does
 * not.
 */
package com.qualator.lib.piston.internal.ui.widget.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of colour swatches; a tap selects one. The first colour is selected until another is.
 */
public class PaletteView extends View {

    public interface ColorSelectedListener {
        void onColorSelected(int color);
    }

    private final List<Integer> mColors = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds a colour value, not an index; it is 0 until setColors or setColorSelected sets it.
     */
    private int mColorSelected;
    private ColorSelectedListener mListener;

    public PaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(ArrayList<Integer> colors) {
        mColors.clear();
        mColors.addAll(colors);
        // An empty list keeps the old selection; a list that lacks it moves the choice to the
        // first colour.
        if (!mColors.isEmpty() && !mColors.contains(mColorSelected)) {
            mColorSelected = mColors.get(0);
        }
        invalidate();
    }

    public int getColorSelected() {
        return mColorSelected;
    }

    public void setColorSelected(int color) {
        mColorSelected = color;
        invalidate();
    }

    public void setColorSelectedListener(ColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP selects. Returning true for every event claims the gesture, so the up
        // event arrives.
        if (event.getAction() == MotionEvent.ACTION_UP && !mColors.isEmpty() && getWidth() > 0) {
            // Scales the touch x into cells: on a 500 px view with 5 colours, x = 230 gives index
            // 2. The clamp catches a touch outside the view.
            int index = (int) (event.getX() * mColors.size() / getWidth());
            setColorSelected(mColors.get(Math.max(0, Math.min(index, mColors.size() - 1))));
            if (mListener != null) {
                mListener.onColorSelected(mColorSelected);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mColors.isEmpty()) {
            return;
        }
        float cell = (float) getWidth() / mColors.size();
        // The radius is 60% of half the smaller of the cell width and the view height.
        float radius = Math.min(cell, getHeight()) / 2f * 0.6f;
        for (int i = 0; i < mColors.size(); i++) {
            float cx = cell * i + cell / 2;
            float cy = getHeight() / 2f;
            // Compares by colour value, so duplicate colours all draw as selected.
            boolean selected = mColors.get(i) == mColorSelected;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.LTGRAY);
            // A grey disc 2 px wider sits behind each swatch as a rim; the selected swatch and its
            // rim are 1.3 times larger.
            canvas.drawCircle(cx, cy, (selected ? radius * 1.3f : radius) + 2, mPaint);
            mPaint.setColor(mColors.get(i));
            canvas.drawCircle(cx, cy, selected ? radius * 1.3f : radius, mPaint);
        }
    }
}
