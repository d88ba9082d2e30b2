/*
 * Builds image files under Pictures in the app's external files folder, and falls back to internal
 * storage when external storage returns null.
 */
package com.qualator.lib.piston.internal.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where Piston writes its pictures: the app's own Pictures folder, which file_paths_private shares.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** A new empty JPEG file with a unique name, or null when none can be made. */
    public static File createImageFile(Context context) {
        File root = context.getExternalFilesDir(null);
        File dir = new File(root != null ? root : context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        // A timestamp to the second alone could repeat, but createTempFile adds a random part
        // between the prefix and .jpg, so two calls in the same second still get different files.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        try {
            // The result of mkdirs is ignored; if the folder is missing, createTempFile throws
            // IOException and null is returned.
            dir.mkdirs();
            return File.createTempFile("IMG_" + stamp + "_", ".jpg", dir);
        } catch (IOException e) {
            return null;
        }
    }
}
