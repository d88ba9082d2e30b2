// Stand-in for the host's web container: the page at the bundle's "url" opens in a browser.
package com.fenvolin.jalbelor.base.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class WDWebPageHelper {
    private WDWebPageHelper() {
    }

    public static void openWebPage(Context context, Bundle bundle) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("url", "")));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            WDBusinessUtils.dealWithException(e);
        }
    }
}
