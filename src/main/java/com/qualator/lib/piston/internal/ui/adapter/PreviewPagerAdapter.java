package com.qualator.lib.piston.internal.ui.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.qualator.lib.piston.internal.entity.Item;
import com.qualator.lib.piston.internal.ui.PreviewFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs a pager of PreviewFragment pages from a list of items. Each page's fragment is built from
 * the item at its position. Every time the pager sets the primary page, the listener receives that
 * position and its fragment.
 */
public class PreviewPagerAdapter extends FragmentPagerAdapter {

    public interface PageListener {

        void onPageSelected(int position, PreviewFragment primaryFragment);

    }

    private ArrayList<Item> items = new ArrayList<>();

    private PageListener pageListener;

    public PreviewPagerAdapter(FragmentManager fm, PageListener pageListener) {
        super(fm);
        this.pageListener = pageListener;
    }

    @Override
    public Fragment getItem(int position) {
        // The cast in setPrimaryItem holds because this is the only place pages are created, and
        // it always returns a PreviewFragment.
        return PreviewFragment.newInstance(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (pageListener != null) {
            // The listener gets the fragment itself, so callers can act on the visible page, for
            // example by calling resetScale or loadImage.
            pageListener.onPageSelected(position, (PreviewFragment) object);
        }
    }

    public Item getItemAt(int position) {
        return items.get(position);
    }

    public void setItemAt(int position, Item item) {
        items.set(position, item);
    }

    /**
     * New items are appended after the existing ones, so current positions keep their items.
     */
    public void addItems(List<Item> items) {
        this.items.addAll(items);
    }

}
