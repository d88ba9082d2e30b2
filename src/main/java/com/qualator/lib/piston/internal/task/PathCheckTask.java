/*
 * Filters picked paths off the main thread and pairs each one kept with a uri. It drops null paths
 * and any that are not readable regular files. For each path kept, it queries the external files
 * collection of the media store on the data column. A matching row gives a content uri built from
 * its id; otherwise the file uri stays. The list keeps input order and reaches onPathChecked on
 * the main thread.
 */
package com.qualator.lib.piston.internal.task;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.qualator.lib.piston.internal.entity.SelectedFile;

import java.io.File;
import java.util.ArrayList;

/**
 * Hands back the picked files that can be read, each with its media store uri, or its file uri when
 * the media store does not know it.
 */
public abstract class PathCheckTask extends AsyncTask<String, Void, ArrayList<SelectedFile>> {

    private final ContentResolver mResolver;

    public PathCheckTask(Activity activity) {
        mResolver = activity.getContentResolver();
    }

    @Override
    protected ArrayList<SelectedFile> doInBackground(String... paths) {
        ArrayList<SelectedFile> result = new ArrayList<>();
        Uri files = MediaStore.Files.getContentUri("external");
        for (String path : paths) {
            File file = path == null ? null : new File(path);
            if (file == null || !file.isFile() || !file.canRead()) {
                continue;
            }
            Uri uri = Uri.fromFile(file);
            // The cursor is closed even when no row matches; a null cursor is skipped by the
            // resource statement and its check below.
            try (Cursor cursor = mResolver.query(files, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null)) {
                // Only the first matching row is read, so a path listed twice takes the first id.
                if (cursor != null && cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(files, cursor.getLong(0));
                }
            }
            result.add(new SelectedFile(path, uri));
        }
        return result;
    }

    @Override
    protected void onPostExecute(ArrayList<SelectedFile> result) {
        onPathChecked(result);
    }

    /**
     * Gets only the paths that passed, so the list may be shorter than the input, or empty.
     */
    protected abstract void onPathChecked(ArrayList<SelectedFile> result);
}
