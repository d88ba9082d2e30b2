// Stand-in for the module router: the services of other modules (the video centre) are not part of
// this app, so the router keeps their requests until an answer is delivered.
package com.fenvolin.lib.router;

import java.util.ArrayList;
import java.util.List;

public final class KDRouter {

    static final List<RouteIntent> PENDING = new ArrayList<>();

    private KDRouter() {
    }

    public static RouteIntent service(String name) {
        return new RouteIntent(name);
    }

    /** The requests still waiting for their answer, oldest first. */
    public static List<RouteIntent> pending() {
        return new ArrayList<>(PENDING);
    }
}
