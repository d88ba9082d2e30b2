/*
 * Fills the preview pager with every media row of one album, loaded through SelectionLoader, and
 * opens it at the item the grid was showing. The loader is started after the base class has built
 * the pager, and is destroyed in onDestroy. Rows are copied into Items once, so later loader
 * callbacks leave the pager as it is.
 */
package com.qualator.lib.piston.internal.ui;

import android.database.Cursor;
import android.os.Bundle;

import com.qualator.lib.piston.internal.entity.Album;
import com.qualator.lib.piston.internal.entity.Item;
import com.qualator.lib.piston.internal.model.SelectionLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The media of an album ("extra_album") in the picker's modes, opened at the tapped one ("extra_item").
 */
public class AlbumPreviewActivity extends BasePreviewActivity implements SelectionLoader.LoaderCallbacks {

    private final SelectionLoader mLoader = new SelectionLoader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoader.init(this, this);
        Album album = getIntent().getParcelableExtra("extra_album");
        // When the intent lacks the flags, image mode defaults to on and video capture to off.
        mLoader.load(album, false, getIntent().getBooleanExtra("state_img_mode", true),
                getIntent().getBooleanExtra("state_video_capture", false));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLoader.destroy();
    }

    @Override
    public void onMediaLoaded(Cursor data) {
        // Only the first cursor delivered fills the adapter; a reload after that is ignored, so
        // the current page and any edited items stay put.
        if (data == null || mAdapter.getCount() > 0) {
            return;
        }
        List<Item> items = new ArrayList<>();
        // Rewinding to -1 makes the loop start at the first row even if the cursor was read
        // before.
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            items.add(Item.valueOf(data));
        }
        mAdapter.addItems(items);
        mAdapter.notifyDataSetChanged();
        Item item = getIntent().getParcelableExtra("extra_item");
        // indexOf returns -1 when the tapped item is not in the album, and Math.max turns that
        // into the first page.
        int index = Math.max(0, items.indexOf(item));
        mPager.setCurrentItem(index, false);
        // With no rows, the check view reflects the tapped item from the intent instead.
        updateCheckView(items.isEmpty() ? item : items.get(index));
        mPreviousPos = index;
    }

    /** The items were copied out of the cursor, so nothing holds it. */
    @Override
    public void onMediaReset() {
    }
}
