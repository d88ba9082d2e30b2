/*
 * Carries one row of the album cursor. valueOf reads it by column position, and the parcel methods
 * move it between components. The all-media album differs from the others only by its id,
 * ALBUM_ID_ALL.
 */
package com.qualator.lib.piston.internal.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

/**
 * A folder of the media store, or the album of all media (id {@link #ALBUM_ID_ALL}), as a row of
 * the album cursor that {@link com.qualator.lib.piston.internal.model.AlbumCollection} loads.
 */
public class Album implements Parcelable {

    public static final String ALBUM_ID_ALL = "-1";
    public static final String COLUMN_COUNT = "count";
    /**
     * Order matters: valueOf reads columns 0 to 4 by index, and AlbumCollection builds its rows in
     * this same order.
     */
    public static final String[] COLUMNS = {MediaStore.Images.Media.BUCKET_ID, MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, COLUMN_COUNT};

    private final String id;
    private final long coverId;
    private final String coverPath;
    private final String displayName;
    /**
     * Not final, because addCaptureCount raises it.
     */
    private long count;

    private Album(String id, long coverId, String coverPath, String displayName, long count) {
        this.id = id;
        this.coverId = coverId;
        this.coverPath = coverPath;
        this.displayName = displayName;
        this.count = count;
    }

    public static Album valueOf(Cursor cursor) {
        return new Album(cursor.getString(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4));
    }

    public String getId() {
        return id;
    }

    public long getCoverId() {
        return coverId;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getCount() {
        return count;
    }

    /** The capture tile counts as one more item of the grid. */
    public void addCaptureCount() {
        // Each call adds one, so calling it twice on the same album counts two extra items.
        count++;
    }

    public boolean isAll() {
        return ALBUM_ID_ALL.equals(id);
    }

    public boolean isEmpty() {
        // An album raised by addCaptureCount is no longer empty, even when it holds no media.
        return count == 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in constructor order, and createFromParcel reads them back in that
        // order, so the two must change together.
        dest.writeString(id);
        dest.writeLong(coverId);
        dest.writeString(coverPath);
        dest.writeString(displayName);
        dest.writeLong(count);
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in.readString(), in.readLong(), in.readString(), in.readString(), in.readLong());
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
