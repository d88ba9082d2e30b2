/*
 * Binds the picker's folder rows. setAlbums replaces the list and refreshes, setSelectedPosition
 * marks one row, and getView fills each row's name, count and cover. Covers come from the shared
 * ThumbnailLoader. A cached cover shows at once; otherwise the row shows no cover until the
 * loader's callback delivers one, and it is applied only if the row still shows the same cover
 * path.
 */
package com.fenvolin.jalbelor.album.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvolin.jalbelor.album.R;
import com.fenvolin.jalbelor.album.activity.AddImageActivity.AlbumEntry;
import com.fenvolin.jalbelor.album.loader.ThumbnailLoader;
import com.fenvolin.jalbelor.base.util.WDImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The folder list of the picture picker: each folder's cover, name and image count, the selected
 * folder marked.
 */
public class AlbumListAdapter extends BaseAdapter {

    private final Context context;
    private List<AlbumEntry> albums = new ArrayList<>();
    private int selectedPosition;

    public AlbumListAdapter(Context context) {
        this.context = context;
    }

    public void setAlbums(ArrayList<AlbumEntry> albums) {
        // The given list is kept by reference, not copied, so later changes to it show up on the
        // next refresh.
        this.albums = albums;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        // No refresh is requested here; the mark appears when rows are next bound, for instance
        // after setAlbums.
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public AlbumEntry getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.album_list_item, parent, false);
        AlbumEntry album = getItem(position);
        ((TextView) view.findViewById(R.id.album_name)).setText(album.name);
        ((TextView) view.findViewById(R.id.album_media_count)).setText(String.valueOf(album.imageCount));
        // Activation carries the selected marking and is set on every bind, so a recycled row
        // never keeps another position's mark.
        view.setActivated(position == selectedPosition);
        final ImageView cover = view.findViewById(R.id.album_cover);
        // The tag lets the callback tell whether this recycled row still shows the same folder
        // when the load finishes.
        cover.setTag(album.coverPath);
        Drawable drawable = ThumbnailLoader.getInstance().loadDrawable(WDImageUtils.readPictureDegree(album.coverPath),
                context.getContentResolver(), album.coverPath, album.coverPath, new ThumbnailLoader.ImageCallback() {
                    @Override
                    public void onImageLoaded(Object tag, Drawable drawable) {
                        if (tag.equals(cover.getTag())) {
                            cover.setImageDrawable(drawable);
                        }
                    }
                }, null);
        // Null while loading, which clears a cover that a recycled row may still show from another
        // folder.
        cover.setImageDrawable(drawable);
        return view;
    }
}
