// Stand-in for the host's base activity: with isNeedTitleBar() the content sits under a title bar
// that getDecorViewDelegate() drives (back arrow, title, centre view, right-hand views, loading
// dialog).
package com.fenvolin.jalbelor.base.ui.activity;

import android.widget.LinearLayout;

public class BaseActivity extends BaseCompatActivity {

    private DecorViewDelegate decorViewDelegate;

    protected boolean isNeedTitleBar() {
        return false;
    }

    protected void onBackClick() {
        onBackPressed();
    }

    protected String getCustomerTitle() {
        return getTitle() == null ? null : getTitle().toString();
    }

    protected void setCustomTitle(String customTitle) {
        getDecorViewDelegate().setTitle(customTitle);
    }

    /** The host's swipe-back gesture is not part of this stand-in. */
    public boolean isSupportSwipeBack() {
        return false;
    }

    public DecorViewDelegate getDecorViewDelegate() {
        if (decorViewDelegate == null) {
            decorViewDelegate = new DecorViewDelegate(this);
        }
        return decorViewDelegate;
    }

    @Override
    public void setContentView(int layoutResID) {
        if (!isNeedTitleBar()) {
            super.setContentView(layoutResID);
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(getDecorViewDelegate().createTitleBar(getCustomerTitle()));
        getLayoutInflater().inflate(layoutResID, root, true);
        super.setContentView(root);
    }
}
