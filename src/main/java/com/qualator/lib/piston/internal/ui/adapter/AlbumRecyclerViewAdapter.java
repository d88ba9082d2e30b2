package com.qualator.lib.piston.internal.ui.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualator.lib.imagehunter.ImageHunter;
import com.qualator.lib.piston.R;
import com.qualator.lib.piston.internal.entity.Album;
import com.qualator.lib.piston.internal.ui.FullHeightDialog.OnItemClickListener;

/**
 * Binds album rows from a media cursor to list items showing a cover thumbnail, the album name and
 * its file count. Each bind turns the current cursor row into an Album with Album.valueOf. The
 * cover is then loaded as a square, centre-cropped bitmap with a shared placeholder. A click
 * forwards the row's current position and its Album to the listener set through
 * setItemClickListener.
 */
public class AlbumRecyclerViewAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Built once in the constructor and shared by every row while its cover loads.
     * Context.getDrawable(int) needs API 21, so older versions go through Resources.
     */
    private final Drawable placeholder;
    private OnItemClickListener itemClickListener;

    public AlbumRecyclerViewAdapter(Context context, Cursor cursor) {
        super(cursor);
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            placeholder = context.getDrawable(R.color.jalbelor_item_placeholder);
        } else {
            placeholder = context.getResources().getDrawable(R.color.jalbelor_item_placeholder);
        }
    }

    @Override
    protected void onBindViewHolder(final RecyclerView.ViewHolder holder, Cursor cursor) {

        final AlbumItemHolder itemHolder = (AlbumItemHolder) holder;
        final Album album = Album.valueOf(cursor);
        itemHolder.mAlbumName.setText(album.getDisplayName());
        itemHolder.mFileCount.setText(String.valueOf(album.getCount()));
        // From API 29 the cover is addressed by a content URI built from the external images
        // collection and the cover id. Earlier versions load it straight from the file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri contentUri = MediaStore.Images.Media.getContentUri("external");
            Uri uri = ContentUris.withAppendedId(contentUri, album.getCoverId());
            ImageHunter.with(this.context)
                    .placeholder(placeholder)
                    .size(context.getResources().getDimensionPixelSize(R.dimen.media_grid_size),
                            context.getResources().getDimensionPixelSize(R.dimen.media_grid_size))
                    .asBitmap()
                    .centerCrop()
                    .load(uri)
                    .into(itemHolder.mCoverImg);
        } else {
            ImageHunter.with(this.context)
                    .placeholder(placeholder)
                    .size(context.getResources().getDimensionPixelSize(R.dimen.media_grid_size),
                            context.getResources().getDimensionPixelSize(R.dimen.media_grid_size))
                    .asBitmap()
                    .centerCrop()
                    .load(album.getCoverPath())
                    .into(itemHolder.mCoverImg);
        }
        // The position is read when the click happens, not when the row is bound, so it stays
        // right after items move. The Album is the one captured at bind time.
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClicked(itemHolder.getAdapterPosition(), album);
                    }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one row type, so viewType is not used. attachToRoot is false because the
        // RecyclerView adds the view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_list_item, parent, false);
        return new AlbumItemHolder(itemView);
    }

    public void setItemClickListener(OnItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    @Override
    protected int getItemId(int position, Cursor cursor) {
        return 0;
    }

    /**
     * Looks up the three child views once per holder, so rebinding a recycled row does not search
     * the layout again.
     */
    public static class AlbumItemHolder extends RecyclerView.ViewHolder {

        public ImageView mCoverImg;
        public TextView mAlbumName;
        public TextView mFileCount;

        public AlbumItemHolder(View itemView) {
            super(itemView);
            this.mCoverImg = (ImageView) itemView.findViewById(R.id.album_cover);
            this.mAlbumName = (TextView) itemView.findViewById(R.id.album_name);
            this.mFileCount = (TextView) itemView.findViewById(R.id.album_media_count);
        }
    }
}
