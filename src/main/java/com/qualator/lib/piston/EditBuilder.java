package com.qualator.lib.piston;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.qualator.lib.piston.internal.entity.Item;
import com.qualator.lib.piston.internal.ui.ImageEditActivity;

/**
 * Intent Builder to startActivity {@link ImageEditActivity}
 *
 */
public final class EditBuilder {

    private final Piston mPiston;

    private Bundle config;

    public EditBuilder(Piston piston) {
        mPiston = piston;
        // Sized for the two extras this builder writes: edit options and the file to edit. The bundle lives as
        // long as the builder, so a repeated withPath call overwrites the earlier path.
        config = new Bundle(2);
    }

    /**
     * Start editing the file at the given path. Empty paths are ignored.
     * @see com.qualator.lib.piston.Piston#forEditedPath(Intent) for the result
     */
    public void withPath(String path) {
        // A null or empty path returns without launching anything.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        final Activity activity = mPiston.getActivity();
        // The activity is weakly held and may already be collected. In that case nothing is
        // started.
        if (activity == null) {
            return;
        }
        Fragment fragment = mPiston.getFragment();
        Intent intent = new Intent(activity, ImageEditActivity.class);
        config.putParcelable(PistonConstants.EXTRA_RAW_FILE_ITEM, Item.fromPath(path));
        intent.putExtras(config);
        // Launch through the fragment when one was given and is still reachable. Otherwise fall
        // back to the activity.
        if (fragment != null) {
            fragment.startActivity(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * Use one or some options in class {@link com.qualator.lib.piston.PistonConstants}
     * combined with bitwise OR.
     *
     * eg. withEditOptions(PistonConstants.OPTION_CROP), withEditOptions(PistonConstants.OPTION_CROP | PistonConstants.OPTION_DRAWING)
     */
    public EditBuilder withEditOptions(int options) {
        config.putInt(PistonConstants.EXTRA_EDIT_OPTIONS, options);
        return this;
    }
}
