// Stand-in for the host's page router: a page is the activity that declares the page name as an
// intent-filter action in the manifest; pages of modules that are not here reach no activity.
package com.fenvolin.jalbelor.boostbus.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public interface IBoostbusService {

    default void openPage(Context context, String page, Bundle extras) {
        Intent intent = pageIntent(context, page, extras, 0);
        if (intent != null) {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    default void openPageForResult(Activity activity, String page, Bundle extras, int flags, int requestCode) {
        Intent intent = pageIntent(activity, page, extras, flags);
        if (intent != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    default void openPageForResult(Activity activity, String page, int flags, int requestCode) {
        openPageForResult(activity, page, null, flags, requestCode);
    }

    private static Intent pageIntent(Context context, String page, Bundle extras, int flags) {
        Intent intent = new Intent(page).setPackage(context.getPackageName());
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            Log.w("IBoostbusService", "no page " + page + " in this app");
            Toast.makeText(context, "页面不存在: " + page, Toast.LENGTH_SHORT).show();
            return null;
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent.addFlags(flags);
    }
}
