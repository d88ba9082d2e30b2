// Stand-in for the host's launch tracing: records each launch in the Android log.
package com.fenvolin.lib.apmaspects;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class LaunchActivityTrace {
    private static final LaunchActivityTrace INSTANCE = new LaunchActivityTrace();

    public static LaunchActivityTrace aspectOf() {
        return INSTANCE;
    }

    public void beforeStartActivityForResult(Intent intent, int requestCode, Activity activity) {
        Log.d("LaunchActivityTrace", activity.getClass().getSimpleName() + " -> " + intent + " #" + requestCode);
    }
}
