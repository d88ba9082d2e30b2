/*
 * A preview screen that fades in and pages through the selected items passed in the launching
 * Intent's bundle. It opens on position 0 with that item marked as selected.
 */
package com.qualator.lib.piston.internal.ui;

import android.os.Build;
import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionInflater;

import java.util.ArrayList;

/**
 * 已选图片预览
 */
public class SelectedPreviewActivity extends BasePreviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition enter = TransitionInflater.from(this).inflateTransition(android.R.transition.fade);
            getWindow().setEnterTransition(enter);
        }
        super.onCreate(savedInstanceState);

        // Load all the selected resources.
        Bundle args = getIntent().getBundleExtra("extra_default_bundle");
        ArrayList items = args.getParcelableArrayList("state_selection");
        mAdapter.addItems(items);
        mAdapter.notifyDataSetChanged();
        // The first shown item is one of the selection, so it is numbered 1 in countable mode and
        // otherwise just checked.
        if (mCountable) {
            mCheckView.setCheckedNum(1);
        } else {
            mCheckView.setChecked(true);
        }
        mPreviousPos = 0;
    }
}
