// Stand-in for the host's statistics service: events go to the Android log under their codes.
package com.fenvolin.jalbelor.base.util;

import android.util.Log;

import com.qualator.framework.Framework;

import java.util.Arrays;

public final class SendStatisticsLog {
    private SendStatisticsLog() {
    }

    public static void sendUserLog(int eventRes, String... args) {
        sendUserLog(null, eventRes, args);
    }

    public static void sendUserLog(LogModule module, int eventRes, String... args) {
        send("user", module, eventRes, args);
    }

    public static void sendClickLog(LogModule module, int eventRes, String... args) {
        send("click", module, eventRes, args);
    }

    private static void send(String kind, LogModule module, int eventRes, String[] args) {
        Log.i("statistics", kind + " " + module + " " + Framework.appContext().getString(eventRes) + " " + Arrays.toString(args));
    }
}
