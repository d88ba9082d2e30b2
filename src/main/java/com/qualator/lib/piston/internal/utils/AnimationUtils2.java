/*
 * Static helpers that fade a view by animating its alpha and set its final visibility when the
 * fade ends, plus a bar setup for translucent status bars. hideView, showView and restoreView all
 * go through animate, which cancels any running animation on the view first, so two fades never
 * run at once.
 */
package com.qualator.lib.piston.internal.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.qualator.lib.piston.internal.utils.animation.AnimationListener;

/**
 * Fades the editor's bars out and back in.
 */
public final class AnimationUtils2 {

    private AnimationUtils2() {
    }

    /** Lays the window under a translucent status bar and moves the top bar below it. */
    public static void initBars(Activity activity, View topBar, View bottomBar) {
        if (StatusBarUtils.canTranslucentStatus()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Looks up the platform status bar height by resource name; if it is not found, height
            // is 0 and the bar keeps its size.
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
            topBar.setPadding(topBar.getPaddingLeft(), topBar.getPaddingTop() + height, topBar.getPaddingRight(), topBar.getPaddingBottom());
            // The height grows by the same amount as the top padding, so the bar's content keeps
            // its space below the status bar. Call this once per bar, because each call adds the
            // height again.
            topBar.getLayoutParams().height += height;
        }
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    public static void hideView(View view, int duration, AnimationListener listener) {
        animate(view, 0f, View.INVISIBLE, duration, listener);
    }

    public static void showView(View view, int duration, AnimationListener listener) {
        animate(view, 1f, View.VISIBLE, duration, listener);
    }

    /** Brings back a hidden view the way it was. */
    public static void restoreView(View view, int duration, AnimationListener listener) {
        showView(view, duration, listener);
    }

    private static void animate(final View view, float alpha, final int visibility, int duration, final AnimationListener listener) {
        view.animate().cancel();
        // The view is made visible before fading, so showView from INVISIBLE or GONE can be seen
        // fading in, and a hide still runs on a view that was not visible.
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(alpha).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onAnimationStart(view);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The target visibility is applied only when the fade ends; INVISIBLE still keeps
                // the view's layout space.
                view.setVisibility(visibility);
                if (listener != null) {
                    listener.onAnimationEnd(view);
                }
            }
        }).start();
    }
}
