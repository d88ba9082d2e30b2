/*
 * Subclasses the cropper library's crop window and remembers the last image size it was given, so
 * that setImageSize restarts the window only when that size really changes.
 */
package com.qualator.lib.piston.internal.ui.widget.edit.crop;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The cropper library's crop window over the edited image.
 */
public class CropOverlayView extends com.edmodo.cropper.cropwindow.CropOverlayView {

    private int mImageWidth;
    private int mImageHeight;

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts the crop window back over the whole image. */
    public void reset() {
        resetCropOverlayView();
    }

    /** A new image size (after a rotation or a crop) starts the crop window afresh. */
    public void setImageSize(int width, int height) {
        // Both fields start at 0, so the first non-zero size always resets; repeating the same
        // size keeps the user's current crop window.
        if (width != mImageWidth || height != mImageHeight) {
            mImageWidth = width;
            mImageHeight = height;
            reset();
        }
    }
}
