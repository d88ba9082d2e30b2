package com.qualator.lib.piston.internal.ui;

/**
 * Listener to tell us the enter transition is ready.
 */
public interface EnterTransitionListener {

    /**
     * Signals that views are ready, so a postponed enter transition may start.
     */
    void onTransitionReady();
}
