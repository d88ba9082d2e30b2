/*
 * Turns a media store row, a bare file path or a parcel into an immutable picker item with id,
 * mime type, path, uri and duration. Equality rests on id and path only, so the same item matches
 * whether it came from a parcel or from another cursor.
 */
package com.qualator.lib.piston.internal.entity;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;

/**
 * One image or video of the media store, or the capture tile of the grid (id -1).
 */
public class Item implements Parcelable {

    public static final long ITEM_ID_CAPTURE = -1;

    public final long id;
    public final String mimeType;
    public final String path;
    public final Uri uri;
    /** Milliseconds, 0 for images. */
    public final long duration;

    private Item(long id, String mimeType, String path, Uri uri, long duration) {
        this.id = id;
        this.mimeType = mimeType;
        this.path = path;
        this.uri = uri;
        this.duration = duration;
    }

    /** A row of the media store's files table, with _id, mime_type, _data and duration. */
    public static Item valueOf(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
        int durationColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
        // The duration column is optional: a cursor without it gives 0.
        long duration = durationColumn < 0 ? 0 : cursor.getLong(durationColumn);
        // Videos and images get different content uris; an item with no mime type gets an image
        // uri.
        Uri base = mimeType != null && mimeType.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The capture tile has no media store entry, so its uri is null.
        return new Item(id, mimeType, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)),
                id == ITEM_ID_CAPTURE ? null : ContentUris.withAppendedId(base, id), duration);
    }

    /** A file that is not (yet) known to the media store. */
    public static Item fromPath(String path) {
        // Uses id 0, a file uri, and a mime type guessed from the file name; the mime type is null
        // when the extension is not known.
        return new Item(0, URLConnection.guessContentTypeFromName(path), path, Uri.fromFile(new File(path)), 0);
    }

    public boolean isCapture() {
        return id == ITEM_ID_CAPTURE;
    }

    public boolean isGif() {
        return "image/gif".equals(mimeType);
    }

    public boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video/");
    }

    @Override
    public boolean equals(Object other) {
        // String.valueOf turns a null path into "null", so two items with the same id and null
        // paths are equal. Mime type, uri and duration play no part.
        return other instanceof Item && ((Item) other).id == id && String.valueOf(path).equals(((Item) other).path);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal items hash alike.
        return (int) (id ^ (id >>> 32)) * 31 + String.valueOf(path).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(mimeType);
        dest.writeString(path);
        // The uri is written as a parcelable and read back with Uri's class loader; the order here
        // must match createFromParcel.
        dest.writeParcelable(uri, flags);
        dest.writeLong(duration);
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in.readLong(), in.readString(), in.readString(), in.readParcelable(Uri.class.getClassLoader()), in.readLong());
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}
