// Stand-in for the host framework's service registry (the host app is not part of this project).
package com.qualator.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Framework {

    private static Context sAppContext;
    private static final Map<String, Object> sServices = new HashMap<>();

    private Framework() {
    }

    public static void init(Context context) {
        sAppContext = context.getApplicationContext();
    }

    public static void register(String name, Object service) {
        sServices.put(name, service);
    }

    public static Context appContext() {
        return sAppContext;
    }

    /**
     * The service registered under name, or null when there is none.
     */
    public static Object service(String name) {
        return sServices.get(name);
    }
}
