// Stand-in for the host's image helpers: orientation, sampling and the upload copy of an image.
package com.fenvolin.jalbelor.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.fenvolin.jalbelor.image.api.IImageService;
import com.qualator.framework.Framework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class WDImageUtils {
    private WDImageUtils() {
    }

    /** The clockwise rotation the file's EXIF data asks for, 0 when it has none. */
    public static int readPictureDegree(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** The largest power of two that keeps the decoded width at or above reqWidth. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
        int sample = 1;
        while (reqWidth > 0 && options.outWidth / (sample * 2) >= reqWidth) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, double scale) {
        if (scale == 1.0d) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
    }

    public static String createFormatBmp(String path, int maxWidth, int maxHeight) {
        int quality = ((IImageService) Framework.service("image_service")).getUploadImageQuality();
        return createFormatBmpWithQuality(path, maxWidth, maxHeight, quality);
    }

    /**
     * Writes an upright JPEG copy of the image, bounded to maxWidth x maxHeight, into the temp
     * folder and returns its path; null when the image cannot be read or written.
     */
    public static String createFormatBmpWithQuality(String path, int maxWidth, int maxHeight, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = calculateInSampleSize(options, maxWidth);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(readPictureDegree(path));
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (maxWidth > 0 && maxHeight > 0) {
            matrix.postScale(scale, scale);
        }
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        File file = WDBusinessUtils.createTempFile();
        if (file == null) {
            return null;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) ? file.getAbsolutePath() : null;
        } catch (IOException e) {
            WDBusinessUtils.dealWithException(e);
            return null;
        }
    }
}
