// Stand-in for the remote app configuration: there is no remote config here, so every value is the
// caller's default and no other value exists.
package com.fenvolin.lib.appconfig;

import android.content.Context;

public final class AppConfigAgent {
    private AppConfigAgent() {
    }

    public static String getConfigParamsByDefault(Context context, String defaultValue, String... keys) {
        return defaultValue;
    }

    public static String getConfigParams(Context context, String... keys) {
        return null;
    }
}
