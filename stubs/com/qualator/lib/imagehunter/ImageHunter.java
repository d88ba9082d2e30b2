// Stand-in for the host's image loading library: decodes local files, file:/content: uris and
// http(s) urls off the main thread and delivers the result on it. Bitmaps are mutable, since the
// editor draws into them.
package com.qualator.lib.imagehunter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.qualator.lib.imagehunter.impl.BitmapTarget;
import com.qualator.lib.imagehunter.impl.FileTarget;
import com.qualator.lib.imagehunter.interfaces.IListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ImageHunter {

    private static Context sContext;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>());
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(16 << 20) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /** The latest request of each view, so that a late result never replaces a newer one. */
    private static final Map<ImageView, ImageHunter> LATEST = new WeakHashMap<>();

    private final Context context;
    private Object model;
    private Drawable placeholder;
    private int errorRes;
    private int width;
    private int height;
    private boolean asBitmap;
    private boolean centerCrop;
    private boolean skipMemoryCache;
    private Bitmap.Config config = Bitmap.Config.ARGB_8888;
    private int priority = 5;
    private IListener listener;

    private ImageHunter(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return sContext != null;
    }

    public static ImageHunter with(Context context) {
        return new ImageHunter(context != null ? context : sContext);
    }

    public ImageHunter load(Object model) {
        this.model = model;
        return this;
    }

    public ImageHunter placeholder(Drawable drawable) {
        placeholder = drawable;
        return this;
    }

    public ImageHunter placeholder(int drawableRes) {
        return placeholder(context.getDrawable(drawableRes));
    }

    public ImageHunter error(int drawableRes) {
        errorRes = drawableRes;
        return this;
    }

    public ImageHunter size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public ImageHunter asBitmap() {
        asBitmap = true;
        return this;
    }

    public ImageHunter centerCrop() {
        centerCrop = true;
        return this;
    }

    public ImageHunter skipMemoryCache() {
        skipMemoryCache = true;
        return this;
    }

    public ImageHunter decodeFormat(Format format) {
        config = format == Format.RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        return this;
    }

    /** Lower numbers are loaded first. */
    public ImageHunter priority(int priority) {
        this.priority = priority;
        return this;
    }

    public ImageHunter listener(IListener listener) {
        this.listener = listener;
        return this;
    }

    public void into(final ImageView view) {
        if (placeholder != null) {
            view.setImageDrawable(placeholder);
        }
        if (centerCrop) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        LATEST.put(view, this);
        submit(new Delivery() {
            @Override
            public void onBitmap(Bitmap bitmap, Origin origin) {
                if (LATEST.get(view) != ImageHunter.this) {
                    return;
                }
                view.setImageBitmap(bitmap);
                if (listener != null) {
                    listener.onLoadSucceed(model, asBitmap ? bitmap : new BitmapDrawable(context.getResources(), bitmap), origin);
                }
            }

            @Override
            public void onError(Exception e) {
                if (LATEST.get(view) != ImageHunter.this) {
                    return;
                }
                if (errorRes != 0) {
                    view.setImageResource(errorRes);
                }
                if (listener != null) {
                    listener.onLoadFailed(model, e);
                }
            }
        });
    }

    public void into(final BitmapTarget target) {
        submit(new Delivery() {
            @Override
            public void onBitmap(Bitmap bitmap, Origin origin) {
                target.onLoadCompleted(model, bitmap);
            }

            @Override
            public void onError(Exception e) {
                target.onLoadFailed(model, errorDrawable());
            }
        });
    }

    /** Hands over the source as a file: local files as they are, other sources copied to the cache. */
    public void into(final FileTarget target) {
        EXECUTOR.execute(new Job(priority) {
            @Override
            public void run() {
                File file = null;
                try {
                    File local = localFile();
                    if (local != null && local.isFile()) {
                        file = local;
                    } else if (local == null) {
                        file = new File(sContext.getCacheDir(), "imagehunter_" + Integer.toHexString(model.hashCode()));
                        try (OutputStream out = new FileOutputStream(file)) {
                            out.write(readAll());
                        }
                    }
                } catch (IOException e) {
                    file = null;
                }
                final File result = file;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            target.onLoadCompleted(model, result);
                        } else {
                            target.onLoadFailed(model, errorDrawable());
                        }
                    }
                });
            }
        });
    }

    private Drawable errorDrawable() {
        return errorRes != 0 ? context.getDrawable(errorRes) : null;
    }

    private void submit(final Delivery delivery) {
        final String key = model + "@" + width + "x" + height + config;
        Bitmap cached = skipMemoryCache ? null : CACHE.get(key);
        if (cached != null) {
            delivery.onBitmap(cached, Origin.MEMORY);
            return;
        }
        EXECUTOR.execute(new Job(priority) {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                try {
                    bitmap = decode(readAll());
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final Exception failure = error;
                final Origin origin = isNetwork() ? Origin.NETWORK : Origin.LOCAL;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            delivery.onError(failure);
                            return;
                        }
                        if (!skipMemoryCache) {
                            CACHE.put(key, result);
                        }
                        delivery.onBitmap(result, origin);
                    }
                });
            }
        });
    }

    private Bitmap decode(byte[] data) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image: " + model);
        }
        int sample = 1;
        while (width > 0 && height > 0
                && options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inMutable = true;
        options.inPreferredConfig = config;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + model);
        }
        return bitmap;
    }

    private boolean isNetwork() {
        String s = String.valueOf(model);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /** The file behind a local path or file: uri, or null for other sources. */
    private File localFile() throws FileNotFoundException {
        String s = model == null ? "" : model.toString();
        if (s.isEmpty()) {
            throw new FileNotFoundException("no source");
        }
        if (s.startsWith("file:")) {
            return new File(Uri.parse(s).getPath());
        }
        return s.contains(":") ? null : new File(s);
    }

    private byte[] readAll() throws IOException {
        File local = localFile();
        InputStream in;
        if (local != null) {
            in = new FileInputStream(local);
        } else if (isNetwork()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(model.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            in = connection.getInputStream();
        } else {
            in = sContext.getContentResolver().openInputStream(Uri.parse(model.toString()));
            if (in == null) {
                throw new FileNotFoundException(String.valueOf(model));
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private interface Delivery {
        void onBitmap(Bitmap bitmap, Origin origin);

        void onError(Exception e);
    }

    private abstract static class Job implements Runnable, Comparable<Job> {
        final int priority;

        Job(int priority) {
            this.priority = priority;
        }

        @Override
        public int compareTo(Job other) {
            return Integer.compare(priority, other.priority);
        }
    }
}
