// Stand-in for the image loading library: receives the decoded bitmap on the main thread.
package com.qualator.lib.imagehunter.impl;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public abstract class BitmapTarget {
    public abstract void onLoadCompleted(Object model, Bitmap bitmap);

    /** A failed load is dropped unless the target overrides this. */
    public void onLoadFailed(Object model, Drawable errorDrawable) {
    }
}
