package com.qualator.lib.piston.internal.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.SharedElementCallback;

import com.qualator.framework.bundle.PluginPresenter;

import java.util.List;
import java.util.Map;

/**
 * A base activity that postpones its enter transition and maps a single shared element.
 */
public abstract class FolTransitionActivity extends AppCompatActivity implements EnterTransitionListener{

    PluginPresenter mPluginPresenter = new PluginPresenter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter starts before super.onCreate, the same order used by every activity in
        // this package.
        mPluginPresenter.onCreate();
        super.onCreate(savedInstanceState);

        // Postponing and remapping happen only from API 22; below that the enter transition runs
        // at once with default mapping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Held until startPostponedEnterTransition is called; this class never calls it, so a
            // subclass must.
            postponeEnterTransition();

            /*
             * A shared element callback to listen mapping relations between shared elements name and view.
             * We can map a certain shared element view to return back to another.
             */
            setEnterSharedElementCallback(new SharedElementCallback() {
                @Override
                public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                    int index = getSharedElementIndex();
                    String name = getSharedElementName(index);
                    View view = getSharedElementView(index);
                    // With no name or view for the index, the default mapping is kept.
                    if (TextUtils.isEmpty(name) || view == null) {
                        super.onMapSharedElements(names, sharedElements);
                        return;
                    }
                    // Only the chosen element stays mapped, so just that one view animates even
                    // when several names were passed.
                    sharedElements.clear();
                    sharedElements.put(name, view);
                }
            });
        }
    }

    /**
     * Specify which shared element will run for enter transition.
     */
    protected abstract int getSharedElementIndex();

    /**
     * Specify what is the shared element name at index.
     */
    protected abstract String getSharedElementName(int index);

    /**
     * Specify what is the shared element view at index.
     */
    protected abstract View getSharedElementView(int index);

    @Override
    protected void attachBaseContext(Context newBase) {
        // mPluginPresenter is usable here because field initializers run in the constructor,
        // before attachBaseContext.
        super.attachBaseContext(mPluginPresenter.createContext(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPluginPresenter.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPluginPresenter.onPause();
    }

    @Override
    public void setTheme(int resid) {
        int id = mPluginPresenter.getTheme(resid);
        // A presenter result of 0 means no replacement theme, so the requested one is used.
        super.setTheme(id == 0 ? resid : id);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The presenter sees the intent before it is dispatched.
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
}
