// Stand-in for the hybrid bridge: a kdbridge: address carries its target page as the JSON "param"
// of its query.
package com.fenvolin.jalbelor.hybrid.util;

import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvolin.jalbelor.hybrid.bridge.BridgePageHandler;

public final class WDBridgeUtil {
    private WDBridgeUtil() {
    }

    public static boolean isBridgeUrl(String url) {
        return url != null && url.startsWith("kdbridge:");
    }

    public static void handleBridgeUrl(String url, BridgePageHandler handler) {
        String param = Uri.parse(url).getQueryParameter("param");
        JSONObject json = param == null ? null : JSON.parseObject(param);
        if (json != null && json.getString("url") != null) {
            handler.openWebPage(json.getString("url"));
        }
    }
}
