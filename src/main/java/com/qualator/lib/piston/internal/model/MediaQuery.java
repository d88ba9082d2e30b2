/*
 * Builds the media-type filter and sort order that AlbumCollection and SelectionLoader share, so
 * both list the same media in the same order.
 */
package com.qualator.lib.piston.internal.model;

import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The media store selection shared by the album and media loaders: images and/or videos, newest
 * first.
 */
final class MediaQuery {

    static final String ORDER = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";

    private MediaQuery() {
    }

    /** Adds the media types to args and returns the clause that selects them. */
    static String mediaTypes(boolean image, boolean video, List<String> args) {
        List<String> marks = new ArrayList<>();
        if (image) {
            // Args are appended in placeholder order, so callers adding later placeholders must
            // add their args after these. With both types, the clause is IN (?,?) with the image
            // type first.
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
            marks.add("?");
        }
        if (video) {
            args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
            marks.add("?");
        }
        return MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + TextUtils.join(",", marks) + ")";
    }
}
