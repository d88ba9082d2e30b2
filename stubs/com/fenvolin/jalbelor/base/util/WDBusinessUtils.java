// Stand-in for the host's business helpers: the app's folders and its exception sink.
package com.fenvolin.jalbelor.base.util;

import android.util.Log;

import com.fenvolin.android.lib.wdutils.WDDeviceUtils;
import com.qualator.framework.Framework;

import java.io.File;
import java.io.IOException;

public final class WDBusinessUtils {
    private WDBusinessUtils() {
    }

    public static String getTempPicDir() {
        return "temp";
    }

    public static String getImagesDir() {
        return "images";
    }

    /** A new empty JPEG file in the app's temp folder, or null when none can be made. */
    public static File createTempFile() {
        File dir = new File(WDDeviceUtils.getVShopRootDir(Framework.appContext()), getTempPicDir());
        try {
            dir.mkdirs();
            return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir);
        } catch (IOException e) {
            dealWithException(e);
            return null;
        }
    }

    public static void dealWithException(Throwable throwable) {
        Log.w("WDBusinessUtils", throwable);
    }
}
