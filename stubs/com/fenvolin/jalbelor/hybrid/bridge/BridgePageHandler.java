// Stand-in for the hybrid bridge's page handler: a page request opens the web page it names.
package com.fenvolin.jalbelor.hybrid.bridge;

import android.content.Context;
import android.os.Bundle;

import com.fenvolin.jalbelor.base.util.WDWebPageHelper;

public class BridgePageHandler {
    private final Context context;

    public BridgePageHandler(Context context) {
        this.context = context;
    }

    public void openWebPage(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        WDWebPageHelper.openWebPage(context, bundle);
    }
}
