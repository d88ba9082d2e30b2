// Stand-in for the host's device helpers.
package com.fenvolin.android.lib.wdutils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class WDDeviceUtils {
    private WDDeviceUtils() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The app's own root folder, on external storage when there is one. */
    public static String getVShopRootDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    public static boolean isSdcardReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
