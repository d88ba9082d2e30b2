/*
 * Re-encodes picked images as JPEG files off the main thread, with a loading dialog that cannot be
 * cancelled shown from start to finish. Each path goes through compress. It reads the image bounds
 * first, then works out a scale that fits the width and height limits and a power-of-two sample
 * size, decodes, scales to the exact size and writes into a new file from StorageUtils. The result
 * has one SelectedFile per path, in input order. It reaches the subclass through onCompressed on
 * the main thread, after the dialog is dismissed.
 */
package com.qualator.lib.piston.internal.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.qualator.lib.piston.internal.entity.SelectedFile;
import com.qualator.lib.piston.internal.ui.widget.LoadingDialog;
import com.qualator.lib.piston.internal.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Writes each image as a new JPEG at the quality, scaled down into the width and height bound (-1
 * leaves that side free). An image that cannot be compressed is handed back as it is.
 */
public abstract class CompressTask extends AsyncTask<String, Void, ArrayList<SelectedFile>> {

    private final Context mContext;
    private final int mWidth;
    private final int mHeight;
    private final int mQuality;
    private final LoadingDialog mLoadingDialog;

    public CompressTask(Activity activity, int width, int height, int quality) {
        // Only the application context goes to the background work in compress. The dialog, which
        // needs an activity window, is the one member tied to the activity.
        mContext = activity.getApplicationContext();
        mWidth = width;
        mHeight = height;
        mQuality = quality;
        mLoadingDialog = new LoadingDialog(activity);
    }

    @Override
    protected void onPreExecute() {
        mLoadingDialog.show();
    }

    @Override
    protected ArrayList<SelectedFile> doInBackground(String... paths) {
        ArrayList<SelectedFile> result = new ArrayList<>();
        for (String path : paths) {
            File file = compress(path);
            // A failed compression falls back to the source path and its file uri, so the list
            // always has one entry per input.
            result.add(file != null ? new SelectedFile(file.getAbsolutePath(), Uri.fromFile(file))
                    : new SelectedFile(path, Uri.fromFile(new File(path))));
        }
        return result;
    }

    private File compress(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel memory
        // is used.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that does not decode gives no positive size, and the caller keeps the source
        // path.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // The scale never goes above 1, so images are only shrunk. Example: a 4000x3000 image with
        // width 1080 and height -1 gives scale 0.27, so 1080x810.
        float scale = 1f;
        if (mWidth > 0) {
            scale = Math.min(scale, (float) mWidth / options.outWidth);
        }
        if (mHeight > 0) {
            scale = Math.min(scale, (float) mHeight / options.outHeight);
        }
        // Math.max keeps each side at least one pixel when the scale is tiny.
        int width = Math.max(1, Math.round(options.outWidth * scale));
        int height = Math.max(1, Math.round(options.outHeight * scale));
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while a decode at twice that rate would still cover the target
        // on both sides, so the decoded bitmap is not smaller than the target. For 4000x3000 to
        // 1080x810, size 2 gives 2000x1500, while 4 would give 1000x750, which is too narrow, so
        // it stays 2.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        File file = StorageUtils.createImageFile(mContext);
        // A failed decode or no output file from StorageUtils both make the caller fall back to
        // the source.
        if (bitmap == null || file == null) {
            return null;
        }
        // The sampled decode seldom lands on the exact target, so a filtered scale brings it
        // there; the 2000x1500 bitmap becomes 1080x810.
        if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // When compress reports false, null is returned and the caller uses the source path
            // instead of the written file.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, out) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<SelectedFile> result) {
        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        onCompressed(result);
    }

    /**
     * Gets one entry per input path, in input order, on the main thread.
     */
    protected abstract void onCompressed(ArrayList<SelectedFile> result);
}
