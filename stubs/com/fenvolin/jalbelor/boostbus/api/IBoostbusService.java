// Stand-in for the host's page router: it starts the page's intent (the page name as its action, with
// the extras and flags; for a result where asked) whether or not an activity here declares the page, so
// pages of other modules are requested as on the host and their answers reach onActivityResult.
package com.fenvolin.jalbelor.boostbus.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface IBoostbusService {

    default void openPage(Context context, String page, Bundle extras) {
        Intent intent = pageIntent(context, page, extras, 0);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    default void openPageForResult(Activity activity, String page, Bundle extras, int flags, int requestCode) {
        activity.startActivityForResult(pageIntent(activity, page, extras, flags), requestCode);
    }

    default void openPageForResult(Activity activity, String page, int flags, int requestCode) {
        openPageForResult(activity, page, null, flags, requestCode);
    }

    private static Intent pageIntent(Context context, String page, Bundle extras, int flags) {
        Intent intent = new Intent(page).setPackage(context.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent.addFlags(flags);
    }
}
