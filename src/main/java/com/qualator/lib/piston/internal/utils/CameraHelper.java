/*
 * Launches a camera app to write into a file made by StorageUtils, which the camera reaches
 * through a FileProvider content uri with read and write grants. The path and uri go into static
 * fields only after the launch succeeds. They outlive this helper instance and are read back
 * through the static getters when the result arrives; a later capture overwrites them.
 */
package com.qualator.lib.piston.internal.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Starts the camera with a new file of the app's Pictures folder as its output, shared through the
 * FileProvider, and keeps that file's path and uri for the caller to read after the result.
 */
public class CameraHelper {

    private static String sCapturePath;
    private static Uri sCaptureUri;

    public static boolean isCameraAvailable(Context context) {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public void startCapture(Activity activity, int requestCode) {
        // With no activity or no file, nothing is started and the stored path and uri stay
        // untouched.
        if (activity == null) {
            return;
        }
        File file = StorageUtils.createImageFile(activity);
        if (file == null) {
            return;
        }
        // The authority is the package name plus .piston.fileprovider. It must match the provider
        // declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".piston.fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
            sCapturePath = file.getAbsolutePath();
            sCaptureUri = uri;
        } catch (ActivityNotFoundException e) {
            // With no camera app the empty file is deleted, and the stored path and uri keep their
            // previous values.
            file.delete();
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static String getCapturePath() {
        return sCapturePath;
    }

    public static Uri getCaptureUri() {
        return sCaptureUri;
    }
}
