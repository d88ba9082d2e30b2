/*
 * Loads the media of one album for the grid through a LoaderManager. init binds the activity and
 * callbacks, load restarts the loader with the album and options, and results go to the callbacks
 * until destroy clears them. The cursor's columns are those Item.valueOf reads, with an optional
 * capture row put ahead of the media.
 */
package com.qualator.lib.piston.internal.model;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.qualator.lib.piston.internal.entity.Album;
import com.qualator.lib.piston.internal.entity.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the media of one album, newest first; with capture on, the capture tile comes first.
 */
public class SelectionLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ID = 2;
    private static final String[] PROJECTION = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATA, MediaStore.Video.VideoColumns.DURATION};

    private FragmentActivity mActivity;
    private LoaderManager mLoaderManager;
    private LoaderCallbacks mCallbacks;

    public interface LoaderCallbacks {
        void onMediaLoaded(Cursor data);

        void onMediaReset();
    }

    public void init(FragmentActivity activity, LoaderCallbacks callbacks) {
        mActivity = activity;
        mLoaderManager = LoaderManager.getInstance(activity);
        mCallbacks = callbacks;
    }

    public void load(Album album, boolean capture, boolean image, boolean video) {
        Bundle args = new Bundle();
        args.putParcelable("args_album", album);
        args.putBoolean("args_capture", capture);
        args.putBoolean("args_image", image);
        args.putBoolean("args_video", video);
        // restartLoader drops any running load, so every call, as on switching albums, queries
        // again with the new arguments.
        mLoaderManager.restartLoader(LOADER_ID, args, this);
    }

    public void destroy() {
        if (mLoaderManager != null) {
            mLoaderManager.destroyLoader(LOADER_ID);
        }
        mCallbacks = null;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Album album = args.getParcelable("args_album");
        final boolean capture = args.getBoolean("args_capture");
        List<String> selectionArgs = new ArrayList<>();
        String selection = MediaQuery.mediaTypes(args.getBoolean("args_image"), args.getBoolean("args_video"), selectionArgs);
        // A null album or the all-media album applies no folder filter.
        if (album != null && !album.isAll()) {
            selection += " AND " + MediaStore.Images.Media.BUCKET_ID + " = ?";
            // The bucket id is added after the media type args, matching the order of the
            // placeholders.
            selectionArgs.add(album.getId());
        }
        return new CursorLoader(mActivity, MediaStore.Files.getContentUri("external"), PROJECTION, selection,
                selectionArgs.toArray(new String[0]), MediaQuery.ORDER) {
            @Override
            public Cursor loadInBackground() {
                Cursor media = super.loadInBackground();
                // Without capture, or when the query fails, the media cursor is returned
                // unchanged.
                if (!capture || media == null) {
                    return media;
                }
                MatrixCursor tile = new MatrixCursor(PROJECTION);
                // The row follows PROJECTION: capture id, no mime type, no path, duration 0.
                // Item.valueOf turns it into a capture item with a null uri.
                tile.addRow(new Object[]{Item.ITEM_ID_CAPTURE, null, null, 0});
                // The tile comes first, so grid position 0 is the capture tile and the media start
                // at 1.
                return new MergeCursor(new Cursor[]{tile, media});
            }
        };
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (mCallbacks != null) {
            mCallbacks.onMediaLoaded(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (mCallbacks != null) {
            mCallbacks.onMediaReset();
        }
    }
}
