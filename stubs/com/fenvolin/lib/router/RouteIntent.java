// Stand-in for the module router: a request to another module's service, kept until that module
// delivers its answer.
package com.fenvolin.lib.router;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.fenvolin.lib.router.callback.IRouteResultCallback;

public class RouteIntent {

    private final String name;
    private final Bundle extras = new Bundle();
    private IRouteResultCallback callback;

    RouteIntent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Bundle getExtras() {
        return extras;
    }

    public RouteIntent putExtra(String key, String value) {
        extras.putString(key, value);
        return this;
    }

    public RouteIntent putExtra(String key, int value) {
        extras.putInt(key, value);
        return this;
    }

    public RouteIntent setCallback(IRouteResultCallback callback) {
        this.callback = callback;
        return this;
    }

    /** Hands the request to the module that serves it; none is part of this app, so it waits. */
    public void action(Context context) {
        Log.i("KDRouter", "request for " + name + " waits for its module: " + extras);
        KDRouter.PENDING.add(this);
    }

    /** The serving module's answer. */
    public void deliver(int resultCode, Bundle result) {
        KDRouter.PENDING.remove(this);
        if (callback != null) {
            callback.onResult(this, resultCode, result);
        }
    }
}
