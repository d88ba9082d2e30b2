/*
 * Keeps one shared loader that hands out thumbnails by path and rotation degree. loadDrawable
 * answers from an in-memory cache when it can. Otherwise it queues work on a pool of two threads,
 * which tries the media store thumbnail, falls back to a sampled decode of the file, then rotates,
 * caches and posts the result to the main thread. Callers pass a tag, which comes back with the
 * callback so they can tell stale results apart.
 */
package com.fenvolin.jalbelor.album.loader;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnails for the picture grid: the media store's thumbnail of an image, else a sampled decode of
 * its file, turned by the image's degree. Loads run off the main thread, skip tags that have gone
 * stale, and call back on the main thread; finished thumbnails stay in memory.
 */
public class ThumbnailLoader {

    private static final int SIZE = 256;
    private static ThumbnailLoader sInstance;

    /**
     * No per-entry size is given, so the cache counts entries rather than bytes: at most 300
     * thumbnails are kept.
     */
    private final LruCache<String, Drawable> cache = new LruCache<>(300);
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface ImageCallback {
        void onImageLoaded(Object tag, Drawable drawable);
    }

    public interface StaleChecker {
        boolean isStale(Object tag);
    }

    /**
     * Synchronized so that two threads asking at the same moment still share one instance, one
     * cache and one pool.
     */
    public static synchronized ThumbnailLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ThumbnailLoader();
        }
        return sInstance;
    }

    /**
     * The thumbnail at once when it is in memory; otherwise null, and the callback gets it (or null
     * when the image cannot be read) once loaded.
     */
    public Drawable loadDrawable(final int degree, final ContentResolver resolver, final Object tag, final String path,
                                 final ImageCallback callback, final StaleChecker staleChecker) {
        // The degree is part of the key, so the same file at another rotation is loaded and cached
        // separately, e.g. "/a.jpg@90" and "/a.jpg@0".
        final String key = path + "@" + degree;
        Drawable cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Staleness is checked only once, before any work; a tag that goes stale later
                // still gets its callback.
                if (staleChecker != null && staleChecker.isStale(tag)) {
                    return;
                }
                Bitmap bitmap = mediaStoreThumbnail(resolver, path);
                if (bitmap == null) {
                    bitmap = sampledDecode(path);
                }
                if (bitmap != null && degree != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                final Drawable drawable = bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
                if (drawable != null) {
                    cache.put(key, drawable);
                }
                // Posted even when drawable is null, so every load not skipped as stale reports
                // back on the main thread.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImageLoaded(tag, drawable);
                    }
                });
            }
        });
        return null;
    }

    private static Bitmap mediaStoreThumbnail(ContentResolver resolver, String path) {
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ?", new String[]{path}, null)) {
            // No row for the path means the media store does not know the file, and the caller
            // falls back to decoding it.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return MediaStore.Images.Thumbnails.getThumbnail(resolver, cursor.getLong(0),
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (RuntimeException e) {
            // Any runtime failure of the query or the thumbnail lookup counts as a missing
            // thumbnail.
            return null;
        }
    }

    private static Bitmap sampledDecode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass reads the size without allocating pixels; an unreadable file leaves
        // the size at 0 or below and yields null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        // Doubles the sample size while the shorter side would still stay at least SIZE. For a
        // 4000x3000 image it goes 1, 2, 4, 8; at 16, 3000/16 = 187 ends the loop, so it decodes at
        // about 500x375. A shorter side under 512 keeps size 1.
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
