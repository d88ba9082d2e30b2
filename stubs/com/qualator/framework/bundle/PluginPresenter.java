// Stand-in for the plug-in host's presenter: here the screens run in the app itself, so the context
// and the theme pass through unchanged.
package com.qualator.framework.bundle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class PluginPresenter {

    public PluginPresenter(Activity activity) {
    }

    public void onCreate() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public Context createContext(Context base) {
        return base;
    }

    public int getTheme(int resid) {
        return resid;
    }

    public void startActivityForResult(Intent intent) {
    }
}
