/*
 * Adapts a Cursor to RecyclerView.Adapter. The row count comes from the cursor, and before each
 * bind or id lookup the cursor is moved to the requested position, so subclasses read the current
 * row. A null or closed cursor counts as empty. swapCursor replaces the cursor and refreshes the
 * whole list.
 */
package com.qualator.lib.piston.internal.ui.adapter;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a cursor; subclasses bind one row at a time.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;

    protected CursorRecyclerAdapter(Cursor cursor) {
        mCursor = cursor;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /** Binds the row the cursor has been moved to. */
    protected abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // A missing cursor, or a position past the last row, throws rather than leaving a blank
        // cell.
        if (mCursor == null || !mCursor.moveToPosition(position)) {
            throw new IllegalStateException("no row at " + position);
        }
        onBindViewHolder(holder, mCursor);
    }

    /** The stable id of the row the cursor has been moved to. */
    protected abstract int getItemId(int position, Cursor cursor);

    @Override
    public long getItemId(int position) {
        // Without a cursor or row at that position, the id is NO_ID.
        return mCursor != null && mCursor.moveToPosition(position) ? getItemId(position, mCursor) : RecyclerView.NO_ID;
    }

    @Override
    public int getItemCount() {
        // A closed cursor reports zero rows, so the list empties instead of reading it.
        return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
    }

    /** Shows the rows of a new cursor; the loader that made the old one closes it. */
    public void swapCursor(Cursor cursor) {
        // Passing the same cursor again does nothing, so no refresh runs.
        if (cursor != mCursor) {
            mCursor = cursor;
            notifyDataSetChanged();
        }
    }
}
