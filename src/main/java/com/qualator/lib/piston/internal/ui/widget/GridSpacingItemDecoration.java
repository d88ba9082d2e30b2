/*
 * Spaces grid cells by column. Each cell's left and right insets come from its column, so every
 * column gives up the same total width and the gaps between neighbours equal the spacing. Whether
 * a cell is in the first row is judged only by whether its position is below the span count.
 */
package com.qualator.lib.piston.internal.ui.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps between the cells of a grid, and around it when includeEdge is set.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpanCount;
    private final int mSpacing;
    private final boolean mIncludeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        mSpanCount = spanCount;
        mSpacing = spacing;
        mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % mSpanCount;
        if (mIncludeEdge) {
            // With edges, 3 columns and 12 px spacing, the columns get left/right insets of 12/4,
            // 8/8 and 4/12. Every gap and both outer sides are then 12 px.
            outRect.left = mSpacing - column * mSpacing / mSpanCount;
            outRect.right = (column + 1) * mSpacing / mSpanCount;
            outRect.top = position < mSpanCount ? mSpacing : 0;
            outRect.bottom = mSpacing;
        } else {
            // Without edges, the same 3 columns get 0/8, 4/4 and 8/0, so the outer sides are flush
            // and the inner gaps are 8+4 = 12.
            outRect.left = column * mSpacing / mSpanCount;
            outRect.right = mSpacing - (column + 1) * mSpacing / mSpanCount;
            // Only rows after the first get a top gap, and no row gets a bottom gap.
            outRect.top = position >= mSpanCount ? mSpacing : 0;
        }
    }
}
