/*
 * Checks SelectedItemCollection directly, without any screen. Items are built from one-row cursors
 * and added to a collection limited to three, and isAcceptable's returned tip text, null when
 * accepted, is compared for the GIF limit, mixed image and video, and the count limit. It then
 * covers renumbering after a removal and restoring from a saved bundle.
 */
package com.qualator.lib.piston;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.MatrixCursor;
import android.os.Bundle;

import com.qualator.lib.piston.internal.entity.Item;
import com.qualator.lib.piston.internal.model.SelectedItemCollection;
import com.qualator.lib.piston.internal.ui.widget.CheckView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the picker and its previews apply to each pick. */
@RunWith(RobolectricTestRunner.class)
public class SelectionRulesTest {

    private static Item item(long id, String mimeType) {
        // Holds only the columns this test fills; the path is /sdcard/ plus the id, and the
        // duration is 0.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "mime_type", "_data", "duration"});
        cursor.addRow(new Object[]{id, mimeType, "/sdcard/" + id, 0});
        cursor.moveToFirst();
        Item item = Item.valueOf(cursor);
        cursor.close();
        return item;
    }

    @Test
    public void gifLimitTypeConflictAndTheLimitWithItsTip() {
        SelectedItemCollection selection = new SelectedItemCollection(RuntimeEnvironment.getApplication());
        selection.onCreate(null, 3);
        Item gif = item(1, "image/gif");
        selection.add(gif);
        // The second argument is the GIF limit: with 1 and one GIF already picked a second GIF is
        // refused, with 0 it is accepted.
        assertEquals("最多只能选择1张GIF图片", selection.isAcceptable(item(2, "image/gif"), 1, null));
        assertNull(selection.isAcceptable(item(2, "image/gif"), 0, null));
        // The collection already holds an image, so a video is refused.
        assertEquals("不能同时选择图片和视频", selection.isAcceptable(item(3, "video/mp4"), 0, null));

        selection.add(item(4, "image/jpeg"));
        selection.add(item(5, "image/png"));
        assertEquals("最多只能选择3个文件", selection.isAcceptable(item(6, "image/jpeg"), 0, ""));
        // Three items fill the limit of 3; a tip passed as the last argument is returned in place
        // of the default limit message.
        assertEquals("够了", selection.isAcceptable(item(6, "image/jpeg"), 0, "够了"));

        selection.remove(gif);
        // Numbers follow 1-based pick order, GIF 1, JPEG 2, PNG 3; removing the GIF moves the JPEG
        // to 1. A fresh Item with id 4 is found, so lookup does not need the same instance.
        assertEquals(1, selection.checkedNumOf(item(4, "image/jpeg")));
        assertEquals(CheckView.UNCHECKED, selection.checkedNumOf(gif));

        Bundle saved = selection.getDataWithBundle();
        SelectedItemCollection restored = new SelectedItemCollection(RuntimeEnvironment.getApplication());
        restored.onCreate(saved, 3);
        assertEquals(2, restored.count());
        // The saved bundle records the items and the collection's image type.
        assertEquals(SelectedItemCollection.COLLECTION_IMAGE, saved.getInt(SelectedItemCollection.STATE_COLLECTION_TYPE));
        restored.remove(item(4, "image/jpeg"));
        restored.remove(item(5, "image/png"));
        // Once the restored collection is emptied, a video is accepted again.
        assertNull(restored.isAcceptable(item(3, "video/mp4"), 0, null));
    }
}
