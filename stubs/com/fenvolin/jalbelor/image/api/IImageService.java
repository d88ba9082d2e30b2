// Stand-in for the host's image service: requests go to the image loader stand-in, and the upload
// bounds are the host's settings.
package com.fenvolin.jalbelor.image.api;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.qualator.lib.imagehunter.ImageHunter;

public interface IImageService {

    default ImageHunter with(Context context) {
        return ImageHunter.with(context);
    }

    default ImageHunter with(Fragment fragment) {
        return ImageHunter.with(fragment.getContext());
    }

    /** The longest side, in pixels, of an image prepared for upload. */
    default int getUploadImageMaxWidth() {
        return 1280;
    }

    /** The JPEG quality of an image prepared for upload. */
    default int getUploadImageQuality() {
        return 85;
    }
}
