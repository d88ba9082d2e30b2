// Stand-in for the module router: the answer of a routed request.
package com.fenvolin.lib.router.callback;

import android.os.Bundle;

import com.fenvolin.lib.router.RouteIntent;

public interface IRouteResultCallback {
    void onResult(RouteIntent routeIntent, int resultCode, Bundle result);

    void onException(RouteIntent routeIntent, Exception e);
}
