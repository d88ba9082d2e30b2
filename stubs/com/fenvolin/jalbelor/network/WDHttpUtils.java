// Stand-in for the host's network helpers.
package com.fenvolin.jalbelor.network;

public final class WDHttpUtils {
    private WDHttpUtils() {
    }

    public static boolean isNetUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }
}
