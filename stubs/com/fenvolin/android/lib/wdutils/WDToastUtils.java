// Stand-in for the host's toast helper.
package com.fenvolin.android.lib.wdutils;

import android.content.Context;
import android.widget.Toast;

public final class WDToastUtils {
    private WDToastUtils() {
    }

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int textRes) {
        show(context, context.getString(textRes));
    }
}
