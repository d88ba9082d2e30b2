// Stand-in for the host's system helpers.
package com.fenvolin.android.lib.wdutils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class WDSystemUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private WDSystemUtils() {
    }

    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void runInUIThread(Runnable runnable) {
        MAIN.post(runnable);
    }
}
