// Stand-in for the host's logger: writes to the Android log under the owner's class name.
package com.fenvolin.jalbelor.base.util;

import android.util.Log;

public class Logger {
    private final String tag;

    public Logger(Object owner) {
        tag = owner.getClass().getSimpleName();
    }

    public void d(String message) {
        Log.d(tag, message);
    }

    public void e(String message) {
        Log.e(tag, message);
    }
}
