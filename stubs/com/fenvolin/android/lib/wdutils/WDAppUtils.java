// Stand-in for the host's app helpers.
package com.fenvolin.android.lib.wdutils;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

public final class WDAppUtils {
    private WDAppUtils() {
    }

    /** Whether some app on the device takes pictures for us. */
    public static boolean canToCamera(Context context) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.getPackageManager()) != null;
    }
}
