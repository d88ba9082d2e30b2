/*
 * Drives the album list through a LoaderManager. onCreate binds it to an activity and callbacks,
 * loadAlbums starts the loader, and the loader's background step folds the media rows into one row
 * per album. Results and resets reach the callbacks until onDestroy clears them. The selected
 * album position is a plain int that the owner sets and that the save and restore methods carry
 * across recreation.
 */
package com.qualator.lib.piston.internal.model;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.qualator.lib.piston.R;
import com.qualator.lib.piston.internal.entity.Album;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the albums of the media store: all media first, then each folder, newest first, as a cursor
 * of {@link Album#COLUMNS}. The position of the album last opened is kept across recreation.
 */
public class AlbumCollection implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ID = 1;
    private static final String STATE_CURRENT_SELECTION = "state_current_selection";
    private static final String ARGS_IMAGE = "args_image";
    private static final String ARGS_VIDEO = "args_video";

    private Context mContext;
    private LoaderManager mLoaderManager;
    private AlbumCollectionCallbacks mCallbacks;
    /**
     * Zero until set or restored, so the first row, the all-media album, is selected by default.
     */
    private int mCurrentSelection;

    public interface AlbumCollectionCallbacks {
        void onAlbumLoad(Cursor cursor);

        void onAlbumReset();
    }

    public void onCreate(FragmentActivity activity, AlbumCollectionCallbacks callbacks) {
        mContext = activity;
        mLoaderManager = LoaderManager.getInstance(activity);
        mCallbacks = callbacks;
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mCurrentSelection = savedInstanceState.getInt(STATE_CURRENT_SELECTION);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_CURRENT_SELECTION, mCurrentSelection);
    }

    public void loadAlbums(boolean image, boolean video) {
        Bundle args = new Bundle();
        args.putBoolean(ARGS_IMAGE, image);
        args.putBoolean(ARGS_VIDEO, video);
        // initLoader reuses a loader that already exists under this id, so a second call keeps the
        // first call's image and video choice.
        mLoaderManager.initLoader(LOADER_ID, args, this);
    }

    public void onDestroy() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(LOADER_ID);
        }
        // Clearing the callbacks stops late results from reaching an owner that is gone.
        mCallbacks = null;
    }

    public int getCurrentSelection() {
        return mCurrentSelection;
    }

    public void setStateCurrentSelection(int currentSelection) {
        mCurrentSelection = currentSelection;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        List<String> selectionArgs = new ArrayList<>();
        String selection = MediaQuery.mediaTypes(args.getBoolean(ARGS_IMAGE), args.getBoolean(ARGS_VIDEO), selectionArgs);
        final String allName = mContext.getString(R.string.all_pics);
        // The projection order fixes the indices read below: 0 id, 1 path, 2 bucket id, 3 bucket
        // name.
        return new CursorLoader(mContext, MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                        MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                selection, selectionArgs.toArray(new String[0]), MediaQuery.ORDER) {
            @Override
            public Cursor loadInBackground() {
                Cursor media = super.loadInBackground();
                MatrixCursor albums = new MatrixCursor(Album.COLUMNS);
                // A failed query still yields an empty album cursor, without even the all-media
                // row.
                if (media == null) {
                    return albums;
                }
                try {
                    // Insertion order keeps the folders ordered by their newest item.
                    Map<String, Object[]> buckets = new LinkedHashMap<>();
                    // Rows come newest first, so the first row seen gives the cover of the
                    // all-media album and, for each bucket, of that folder.
                    Object[] all = null;
                    while (media.moveToNext()) {
                        if (all == null) {
                            all = new Object[]{Album.ALBUM_ID_ALL, media.getLong(0), media.getString(1), allName, 0L};
                        }
                        // Counts are boxed Longs, replaced on each row. Rows A in x, B in y and C
                        // in x give all = 3 with cover A, x = 2 with cover A, and y = 1 with cover
                        // B.
                        all[4] = (Long) all[4] + 1;
                        Object[] bucket = buckets.get(media.getString(2));
                        if (bucket == null) {
                            bucket = new Object[]{media.getString(2), media.getLong(0), media.getString(1), media.getString(3), 0L};
                            buckets.put(media.getString(2), bucket);
                        }
                        bucket[4] = (Long) bucket[4] + 1;
                    }
                    // With no media the all-media row is still added, with cover id 0, no path and
                    // count 0.
                    albums.addRow(all != null ? all : new Object[]{Album.ALBUM_ID_ALL, 0L, null, allName, 0L});
                    for (Object[] bucket : buckets.values()) {
                        albums.addRow(bucket);
                    }
                    return albums;
                } finally {
                    // The media cursor is closed here; only the built album cursor leaves the
                    // loader.
                    media.close();
                }
            }
        };
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (mCallbacks != null) {
            mCallbacks.onAlbumLoad(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (mCallbacks != null) {
            mCallbacks.onAlbumReset();
        }
    }
}
