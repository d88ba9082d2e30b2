/*
 * Carries one media item (a video flag, a video id, an audit status and a face URL) through an
 * Android Parcel, so that a list of them can travel in an Intent as a parcelable array list extra.
 */
package com.fenvolin.jalbelor.album.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MultiMediaInfo implements Parcelable {

    public MultiMediaInfo() {

    }

    protected MultiMediaInfo(Parcel in) {
        // Reads the fields in the same order that writeToParcel writes them: byte, string, int,
        // string. A change to one method must be matched in the other, or the fields come back
        // shifted.
        isVideo = in.readByte() != 0;
        videoId = in.readString();
        auditStatus = in.readInt();
        faceUrl = in.readString();
    }

    public static final Creator<MultiMediaInfo> CREATOR = new Creator<MultiMediaInfo>() {
        @Override
        public MultiMediaInfo createFromParcel(Parcel in) {
            return new MultiMediaInfo(in);
        }

        @Override
        public MultiMediaInfo[] newArray(int size) {
            return new MultiMediaInfo[size];
        }
    };

    public static final int VIDEO_STATUS_AUDITING = 0;
    public static final int VIDEO_STATUS_PASSED = 1;
    public static final int VIDEO_STATUS_REJECTED = 2;
    public static final int VIDEO_STATUS_RETRY = 3;
    public static final int VIDEO_STATUS_DELETED = 4;

    public boolean isVideo;
    public String videoId;
    public int auditStatus;
    public String faceUrl;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes out as a single byte, 1 or 0, because the constructor reads any nonzero
        // byte back as true.
        dest.writeByte((byte) (isVideo ? 1 : 0));
        dest.writeString(videoId);
        dest.writeInt(auditStatus);
        dest.writeString(faceUrl);
    }
}
