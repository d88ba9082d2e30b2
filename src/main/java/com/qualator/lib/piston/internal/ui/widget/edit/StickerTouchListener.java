package com.qualator.lib.piston.internal.ui.widget.edit;

import com.qualator.lib.piston.internal.ui.widget.edit.sticker.Sticker;

/**
 * Told by {@link GraffitiWall} how a sticker is touched.
 */
public interface StickerTouchListener {

    /** A short tap on an editable sticker. */
    void onStickerSelected(Sticker sticker);

    /** The sticker is being dragged with the finger at x, y. */
    void onStickerDragging(float x, float y);

    /** The drag ended at x, y; true deletes the sticker. */
    boolean onStickerDragStart(float x, float y);
}
