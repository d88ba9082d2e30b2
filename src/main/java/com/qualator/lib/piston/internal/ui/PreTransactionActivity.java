/*
 * When a launched activity returns, onActivityReenter reads the return position from the result
 * Intent into mCalledReturnIndex. If the subclass reports that position as visible, it postpones
 * the enter transition, moves to the position, and resumes the transition on the next main-thread
 * message. The exit shared-element callback uses the stored index once: it adds the subclass's
 * views for that position and resets the index to -1. Lifecycle, theme, context and activity-start
 * calls are also passed to a PluginPresenter.
 */
package com.qualator.lib.piston.internal.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.SharedElementCallback;

import com.qualator.framework.bundle.PluginPresenter;

import java.util.List;
import java.util.Map;

/**
 * A base activity that maps shared elements for the exit transition and,
 * on reenter, moves to the returned position before starting the postponed transition.
 */
public abstract class PreTransactionActivity extends AppCompatActivity {

    /**
     * The returning activity puts the int position under this key; if it is absent, the value
     * reads as -1 and nothing is remapped.
     */
    public static final String KEY_RETURN_INDEX = "key_return_index";
    PluginPresenter mPluginPresenter = new PluginPresenter(this);
    /**
     * Return position waiting for the exit shared-element mapping; -1 means none is pending.
     */
    private int mCalledReturnIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPluginPresenter.onCreate();
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            setExitSharedElementCallback(new SharedElementCallback() {
                @Override
                public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                    if (mCalledReturnIndex == -1)
                        return;
                    // The views are added on top of the framework's own mapping rather than
                    // replacing it. The index is then reset so a later exit transition cannot
                    // reuse a stale position.
                    sharedElements.putAll(getSharedElements(mCalledReturnIndex));
                    mCalledReturnIndex = -1;
                }
            });
        }
    }

    /**
     * Goto a position so that we can return to that position back to host activity.
     * @param pos
     */
    protected abstract void gotoPosition(int pos);

    /**
     * Check whether a position is visible for this activity.
     * @param pos
     */
    protected abstract boolean isVisibleAtPosition(int pos);

    /**
     * Get shared elements mapping the key to come back.
     * @param pos
     */
    protected abstract Map<String, View> getSharedElements(int pos);

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
            return;
        if (data == null)
            return;

        mCalledReturnIndex = data.getIntExtra(KEY_RETURN_INDEX, -1);

        if (mCalledReturnIndex == -1)
            return;

        // If the position is not visible, nothing is moved or postponed, but the index stays set
        // for the exit callback.
        if (isVisibleAtPosition(mCalledReturnIndex)) {
            // Postponing first gives gotoPosition time to update the views before the transition
            // captures them. The posted Runnable resumes the transition once the current message
            // finishes.
            postponeEnterTransition();
            gotoPosition(mCalledReturnIndex);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        startPostponedEnterTransition();
                    }
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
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
        // The presenter returns 0 when it has no override, so the requested resid is kept.
        int id = mPluginPresenter.getTheme(resid);
        super.setTheme(id == 0 ? resid : id);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
}
