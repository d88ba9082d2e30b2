// Stand-in for the image loading library: receives the source as a file on the main thread.
package com.qualator.lib.imagehunter.impl;

import android.graphics.drawable.Drawable;

import java.io.File;

public abstract class FileTarget {
    public abstract void onLoadCompleted(Object model, File file);

    public abstract void onLoadFailed(Object model, Drawable errorDrawable);
}
