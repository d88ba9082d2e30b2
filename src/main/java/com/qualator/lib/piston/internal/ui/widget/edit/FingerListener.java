/*
 * Callback for a drawing surface: onFingerMove while a touch moves, and onFingerUp when it lifts.
 */
package com.qualator.lib.piston.internal.ui.widget.edit;

/**
 * Told when a finger moves over the drawing surface and when it lifts.
 */
public interface FingerListener {
    void onFingerUp();

    void onFingerMove();
}
