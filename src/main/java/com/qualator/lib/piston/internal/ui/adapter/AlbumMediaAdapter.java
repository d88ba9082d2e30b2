/*
 * Binds album cursor rows to grid cells in a RecyclerView. The capture row gets its own tile,
 * which starts the camera through CameraHelper with REQUEST_CODE_CAPTURE. Media cells show the
 * selection state read from the shared SelectedItemCollection. A check tap adds or removes the
 * item under the collection's rules, rebinds the grid and calls the UpdateListener. Thumbnail taps
 * go to the MediaClickListener with the adapter position. The adapter starts with no cursor, so
 * rows appear only once swapCursor supplies one.
 */
package com.qualator.lib.piston.internal.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.qualator.lib.piston.R;
import com.qualator.lib.piston.internal.entity.Album;
import com.qualator.lib.piston.internal.entity.Item;
import com.qualator.lib.piston.internal.model.SelectedItemCollection;
import com.qualator.lib.piston.internal.ui.widget.MediaGrid;
import com.qualator.lib.piston.internal.utils.CameraHelper;
import com.qualator.lib.piston.ui.PistonActivity;

/**
 * The media grid of one album: the capture tile when capture is on, then a cell per item whose check
 * view picks it under the rules of the {@link SelectedItemCollection}. A tap on the thumbnail goes to
 * the {@link MediaClickListener}; in avatar mode the cells have no check view.
 */
public class AlbumMediaAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

    /**
     * View types for the capture tile and for an ordinary media cell.
     */
    private static final int VIEW_TYPE_CAPTURE = 1;
    private static final int VIEW_TYPE_MEDIA = 2;

    private final Context mContext;
    private final SelectedItemCollection mSelectedCollection;
    private final boolean mCapture;
    private final boolean mCountable;
    private final boolean mAvatarMode;
    private final boolean mGifTag;
    private final int mGifLimit;
    private final String mSelectTip;
    /**
     * Thumbnail edge in pixels from the media_grid_size dimension, used for both the width and the
     * height of the decode.
     */
    private final int mImageResize;
    private UpdateListener mUpdateListener;
    private MediaClickListener mMediaClickListener;

    public interface UpdateListener {
        void onUpdate();
    }

    public interface MediaClickListener {
        void onMediaClick(Album album, Item item, ImageView anchorView, int position);
    }

    public AlbumMediaAdapter(Context context, SelectedItemCollection selectedCollection, RecyclerView recyclerView,
                             boolean capture, boolean countable, boolean avatarMode, boolean gifTag, int gifLimit,
                             String selectTip) {
        // Starts without a cursor, so the grid is empty until swapCursor.
        super(null);
        mContext = context;
        mSelectedCollection = selectedCollection;
        mCapture = capture;
        mCountable = countable;
        mAvatarMode = avatarMode;
        mGifTag = gifTag;
        mGifLimit = gifLimit;
        mSelectTip = selectTip;
        mImageResize = context.getResources().getDimensionPixelSize(R.dimen.media_grid_size);
    }

    public void setUpdateListener(UpdateListener listener) {
        mUpdateListener = listener;
    }

    public void setMediaClickListener(MediaClickListener listener) {
        mMediaClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Each call moves the shared cursor, as the base class's bind and id lookup also do. A
        // capture row counts as one only when capture is on; otherwise it is drawn as a media
        // cell.
        getCursor().moveToPosition(position);
        return mCapture && Item.valueOf(getCursor()).isCapture() ? VIEW_TYPE_CAPTURE : VIEW_TYPE_MEDIA;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_CAPTURE) {
            View tile = inflater.inflate(R.layout.photo_capture_item, parent, false);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context must be an Activity, or this cast throws ClassCastException; the
                    // capture result comes back to that activity.
                    new CameraHelper().startCapture((Activity) mContext, PistonActivity.REQUEST_CODE_CAPTURE);
                }
            });
            // The capture tile needs no fields, so an anonymous holder is enough.
            return new RecyclerView.ViewHolder(tile) {
            };
        }
        return new MediaViewHolder(inflater.inflate(R.layout.media_grid_item, parent, false));
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // The capture tile is fully set up when it is created, so binding skips it.
        if (!(holder instanceof MediaViewHolder)) {
            return;
        }
        final MediaViewHolder mediaHolder = (MediaViewHolder) holder;
        final Item item = Item.valueOf(cursor);
        final MediaGrid grid = mediaHolder.mMediaGrid;
        // The cursor position, not the item id, names the transitions, so preview pages can find
        // their thumbnail by index.
        grid.bindMedia(item, cursor.getPosition(), mGifTag, mImageResize);
        // Avatar mode hides the check view, leaving only the thumbnail tap.
        grid.checkView.setVisibility(mAvatarMode ? View.GONE : View.VISIBLE);
        if (mCountable) {
            grid.checkView.setCheckedNum(mSelectedCollection.checkedNumOf(item));
        } else {
            grid.checkView.setChecked(mSelectedCollection.isSelected(item));
        }
        grid.getThumbnail().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMediaClickListener != null) {
                    // The adapter position is read at tap time, not at binding, so it follows rows
                    // that have moved since.
                    mMediaClickListener.onMediaClick(null, item, grid.getThumbnail(), mediaHolder.getAdapterPosition());
                }
            }
        });
        grid.checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(item);
            }
        });
    }

    @Override
    protected int getItemId(int position, Cursor cursor) {
        return (int) Item.valueOf(cursor).id;
    }

    private void toggle(Item item) {
        if (mSelectedCollection.isSelected(item)) {
            mSelectedCollection.remove(item);
        } else {
            // Unlike the preview screen, the grid passes its gif limit and tip to the check, so
            // the refusal message can differ.
            String cause = mSelectedCollection.isAcceptable(item, mGifLimit, mSelectTip);
            if (cause != null) {
                Toast.makeText(mContext, cause, Toast.LENGTH_SHORT).show();
                return;
            }
            mSelectedCollection.add(item);
        }
        // Every bound cell is refreshed, not only the toggled one, so all check views reread the
        // collection.
        notifyDataSetChanged();
        if (mUpdateListener != null) {
            mUpdateListener.onUpdate();
        }
    }

    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        public final MediaGrid mMediaGrid;

        MediaViewHolder(View itemView) {
            super(itemView);
            // The root of media_grid_item must be a MediaGrid, or this cast throws.
            mMediaGrid = (MediaGrid) itemView;
        }
    }
}
