/*
 * Holds the picker's current selection as an ordered list plus a media kind. The kind is undefined
 * while the list is empty and otherwise follows the last added item. Owners call isAcceptable
 * before add, since add itself checks nothing but duplicates. The list and kind go into a bundle
 * to survive recreation or to be handed on, and come back through onCreate.
 */
package com.qualator.lib.piston.internal.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.qualator.lib.piston.R;
import com.qualator.lib.piston.internal.entity.Item;
import com.qualator.lib.piston.internal.entity.SelectedFile;
import com.qualator.lib.piston.internal.ui.widget.CheckView;

import java.util.ArrayList;
import java.util.List;

/**
 * The picked items in the order they were picked, and the rules for adding one: the limit, one
 * kind of media at a time, and the gif limit.
 */
public class SelectedItemCollection {

    public static final String STATE_SELECTION = "state_selection";
    public static final String STATE_COLLECTION_TYPE = "state_collection_type";
    public static final int COLLECTION_UNDEFINED = 0;
    public static final int COLLECTION_IMAGE = 1;
    public static final int COLLECTION_VIDEO = 2;

    private final Context mContext;
    private ArrayList<Item> mItems = new ArrayList<>();
    private int mCollectionType = COLLECTION_UNDEFINED;
    /**
     * One until onCreate sets the limit.
     */
    private int mMaxSelectable = 1;

    public SelectedItemCollection(Context context) {
        mContext = context;
    }

    /** Starts empty, or with the selection a bundle of {@link #getDataWithBundle()} holds. */
    public void onCreate(Bundle bundle, int maxSelectable) {
        mMaxSelectable = maxSelectable;
        if (bundle != null) {
            ArrayList<Item> items = bundle.getParcelableArrayList(STATE_SELECTION);
            // Restores through overwrite, so a saved kind is dropped when the saved list is empty.
            overwrite(items, bundle.getInt(STATE_COLLECTION_TYPE, COLLECTION_UNDEFINED));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(STATE_SELECTION, mItems);
        outState.putInt(STATE_COLLECTION_TYPE, mCollectionType);
    }

    public Bundle getDataWithBundle() {
        Bundle bundle = new Bundle();
        onSaveInstanceState(bundle);
        return bundle;
    }

    public void overwrite(ArrayList<Item> items, int collectionType) {
        // Copies the given list, so later changes to it do not reach the selection.
        mItems = items == null ? new ArrayList<Item>() : new ArrayList<>(items);
        mCollectionType = mItems.isEmpty() ? COLLECTION_UNDEFINED : collectionType;
    }

    public void add(Item item) {
        // Relies on Item.equals, so an item with the same id and path is never added twice.
        if (!mItems.contains(item)) {
            mItems.add(item);
            mCollectionType = item.isVideo() ? COLLECTION_VIDEO : COLLECTION_IMAGE;
        }
    }

    public boolean remove(Item item) {
        boolean removed = mItems.remove(item);
        if (mItems.isEmpty()) {
            // Emptying the selection frees the kind, so either media type can be picked next.
            mCollectionType = COLLECTION_UNDEFINED;
        }
        return removed;
    }

    public boolean isSelected(Item item) {
        return mItems.contains(item);
    }

    public int count() {
        return mItems.size();
    }

    public boolean maxSelectableReached() {
        return mItems.size() >= mMaxSelectable;
    }

    /** The item's number in pick order, from 1, or {@link CheckView#UNCHECKED}. */
    public int checkedNumOf(Item item) {
        int index = mItems.indexOf(item);
        // With A, B and C picked, B is 2; after A is removed, B becomes 1.
        return index < 0 ? CheckView.UNCHECKED : index + 1;
    }

    /**
     * Why the item may not be added, or null when it may. The selectTip, when given, replaces the
     * message at the limit; a gifLimit of 0 sets no gif limit.
     */
    public String isAcceptable(Item item, int gifLimit, String selectTip) {
        // Checks run in order: the limit, then a kind clash, then the gif count. The first
        // failure's message is returned.
        if (maxSelectableReached()) {
            return TextUtils.isEmpty(selectTip) ? mContext.getString(R.string.error_over_count, mMaxSelectable) : selectTip;
        }
        // An undefined kind, as after the last removal, clashes with nothing.
        if ((mCollectionType == COLLECTION_IMAGE && item.isVideo()) || (mCollectionType == COLLECTION_VIDEO && !item.isVideo())) {
            return mContext.getString(R.string.error_type_conflict);
        }
        if (item.isGif() && gifLimit > 0) {
            int gifs = 0;
            for (Item selected : mItems) {
                // Counts the gifs already picked: with gifLimit 2 and two gifs picked, a third gif
                // is refused.
                gifs += selected.isGif() ? 1 : 0;
            }
            if (gifs >= gifLimit) {
                return mContext.getString(R.string.error_gif, gifLimit);
            }
        }
        return null;
    }

    public List<String> asListOfString() {
        ArrayList<String> paths = new ArrayList<>();
        for (Item item : mItems) {
            paths.add(item.path);
        }
        return paths;
    }

    public ArrayList<SelectedFile> asListOfSelectedFile() {
        ArrayList<SelectedFile> files = new ArrayList<>();
        for (Item item : mItems) {
            files.add(new SelectedFile(item.path, item.uri));
        }
        return files;
    }
}
