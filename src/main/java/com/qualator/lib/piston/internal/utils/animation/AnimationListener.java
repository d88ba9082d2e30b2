/*
 * Each callback receives the view being faded; the base methods do nothing, and passing null
 * instead skips the callbacks entirely.
 */
package com.qualator.lib.piston.internal.utils.animation;

import android.view.View;

/**
 * Told when an {@link com.qualator.lib.piston.internal.utils.AnimationUtils2} animation starts and
 * ends; override the moments of interest.
 */
public class AnimationListener {

    public void onAnimationStart(View view) {
    }

    public void onAnimationEnd(View view) {
    }
}
