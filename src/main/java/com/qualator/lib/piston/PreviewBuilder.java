/*
 * Opens the preview screen for a list of images, given either as Uris or as file paths, along with
 * the index to show first. The overloads without a position start at index 0, and a null list or a
 * missing Activity makes the call return without launching anything.
 */
package com.qualator.lib.piston;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.qualator.lib.piston.ui.PistonPreviewActivity;

import java.util.ArrayList;

/**
 * Intent Builder to startActivity {@link PistonPreviewActivity}
 *
 */
public final class PreviewBuilder {

    private final Piston mPiston;

    public PreviewBuilder(Piston piston) {
        mPiston = piston;
    }

    public void withUri(ArrayList<Uri> uris){
        withUri(uris, 0);
    }

    /**
     * This variant launches from the Activity even when a Fragment is set, which the path variant
     * does not do. The position is passed through without any range check.
     */
    public void withUri(ArrayList<Uri> uris, int position) {
        if (uris == null) {
            return;
        }
        final Activity activity = mPiston.getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, PistonPreviewActivity.class);
        intent.putExtra(PistonConstants.EXTRA_URI_LIST, uris);
        intent.putExtra(PistonConstants.EXTRA_CURRENT_ITEM, position);
        activity.startActivity(intent);
    }

    public void withPath(ArrayList<String> paths){
        withPath(paths, 0);
    }

    public void withPath(ArrayList<String> paths, int position) {
        if (paths == null) {
            return;
        }
        final Activity activity = mPiston.getActivity();
        if (activity == null) {
            return;
        }
        Fragment fragment = mPiston.getFragment();
        Intent intent = new Intent(activity, PistonPreviewActivity.class);
        intent.putExtra(PistonConstants.EXTRA_PATH_LIST, paths);
        intent.putExtra(PistonConstants.EXTRA_CURRENT_ITEM, position);
        // A set Fragment takes precedence, so the launch goes through it rather than through its
        // host Activity.
        if (fragment != null) {
            fragment.startActivity(intent);
        } else {
            activity.startActivity(intent);
        }
    }
}
