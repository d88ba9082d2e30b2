/*
 * Draws a round check box in one of two modes. In plain mode setChecked sets a tick. In count
 * mode, which setCheckedNum switches on, a number is drawn, and UNCHECKED means empty. isChecked
 * reads whichever field the mode uses, and onDraw picks the fill colour and the mark from it on
 * every draw.
 */
package com.qualator.lib.piston.internal.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.qualator.lib.piston.R;

/**
 * A round check box: empty, checked with a tick, or, in count mode, showing the pick number.
 */
public class CheckView extends View {

    /**
     * Count value meaning not picked.
     */
    public static final int UNCHECKED = Integer.MIN_VALUE;

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mCountable;
    private boolean mChecked;
    private int mCheckedNum = UNCHECKED;

    public CheckView(Context context) {
        this(context, null);
    }

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // Stroke and text sizes are given in dp and scaled by density; 2 dp is 6 px at density 3.
        mBorderPaint.setStrokeWidth(2 * density);
        mBorderPaint.setColor(ContextCompat.getColor(context, R.color.jalbelor_item_checkCircle_borderColor));
        mMarkPaint.setColor(ContextCompat.getColor(context, R.color.jalbelor_item_checkCircle_borderColor));
        mMarkPaint.setStrokeWidth(2 * density);
        mMarkPaint.setTextSize(12 * density);
        mMarkPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Changes the mode without a redraw.
     */
    public void setCountable(boolean countable) {
        mCountable = countable;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    public boolean isChecked() {
        // In count mode mChecked is ignored; in plain mode mCheckedNum is.
        return mCountable ? mCheckedNum != UNCHECKED : mChecked;
    }

    public void setCheckedNum(int checkedNum) {
        // Setting a number always switches to count mode, even after setCountable(false).
        mCountable = true;
        mCheckedNum = checkedNum;
        invalidate();
    }

    public int getCheckedNum() {
        return mCheckedNum;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is 60% of half the shorter side; a 48 px square gives 14.4 px.
        float radius = Math.min(cx, cy) * 0.6f;
        boolean checked = isChecked();
        mFillPaint.setColor(ContextCompat.getColor(getContext(),
                checked ? R.color.jalbelor_colorAccent : R.color.jalbelor_item_uncheck_bgColor));
        canvas.drawCircle(cx, cy, radius, mFillPaint);
        canvas.drawCircle(cx, cy, radius, mBorderPaint);
        if (checked && mCountable) {
            // Subtracting half of descent plus ascent from the centre, where ascent is negative,
            // centres the digits vertically.
            canvas.drawText(String.valueOf(mCheckedNum), cx, cy - (mMarkPaint.descent() + mMarkPaint.ascent()) / 2, mMarkPaint);
        } else if (checked) {
            // The tick is two strokes within half the radius, from the left down to a low point
            // and up to the right.
            float r = radius / 2;
            canvas.drawLine(cx - r, cy, cx - r / 4, cy + r * 0.7f, mMarkPaint);
            canvas.drawLine(cx - r / 4, cy + r * 0.7f, cx + r, cy - r * 0.6f, mMarkPaint);
        }
    }
}
