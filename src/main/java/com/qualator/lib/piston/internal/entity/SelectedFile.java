/*
 * Holds a chosen file's path and uri and carries them between components as a parcel;
 * SelectedItemCollection builds these from picked items.
 */
package com.qualator.lib.piston.internal.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picked or captured file as the caller receives it: its path and a uri for it.
 */
public class SelectedFile implements Parcelable {

    public final String path;
    public final Uri uri;

    public SelectedFile(String path, Uri uri) {
        this.path = path;
        this.uri = uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        // Written in the order createFromParcel reads them back: path, then uri, which is restored
        // with Uri's class loader.
        dest.writeParcelable(uri, flags);
    }

    public static final Creator<SelectedFile> CREATOR = new Creator<SelectedFile>() {
        @Override
        public SelectedFile createFromParcel(Parcel in) {
            return new SelectedFile(in.readString(), in.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public SelectedFile[] newArray(int size) {
            return new SelectedFile[size];
        }
    };
}
