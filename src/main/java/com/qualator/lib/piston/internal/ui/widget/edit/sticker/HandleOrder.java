package com.qualator.lib.piston.internal.ui.widget.edit.sticker;

/**
 * The order isNearAnyHandle tries handles in; since it only returns a boolean, the order does not
 * change the result.
 */
public class HandleOrder {
    // bottom right, bottom left, top right, top left
    public static final int[] handleOrder = new int[]{
        3,
                4,
                2,
                1
    };
}
