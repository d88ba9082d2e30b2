/*
 * Version gates for status bar styling: translucent status is allowed from KitKat, and
 * setStatusBarColor resolves a colour resource and applies it only from Lollipop, doing nothing on
 * earlier versions.
 */
package com.qualator.lib.piston.internal.utils;

import android.app.Activity;
import android.os.Build;

import androidx.core.content.ContextCompat;

public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    public static boolean canTranslucentStatus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static void setStatusBarColor(Activity activity, int colorRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
        }
    }
}
