/*
 * Shows a full-screen, swipeable gallery of the image URLs passed in the launching Intent, with
 * one ScanImageFragment per URL supplied by a FragmentStatePagerAdapter. Optional extras turn on a
 * save action in each page and a row of dot indicators under the pager. When dots are on, the
 * pager starts at the requested index, and each page selection goes through setIndexImgView. That
 * method shares the URL list, the dot container and the single focused dot view as activity state.
 */
package com.fenvolin.jalbelor.album.scan;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenvolin.jalbelor.album.R;
import com.fenvolin.jalbelor.base.ui.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示图片
 */
public class ScanImageActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private List<String> mUrls;
    private ViewGroup mCircleIndexContainer;
    private ImageView mImageViewFocused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_scan_image_activity);
        // This is null when the extra is absent. The adapter and setIndexImgView both check for
        // null, and then show no pages and no dots.
        mUrls = getIntent().getStringArrayListExtra("urls");
        boolean hasSaveOption = getIntent().getBooleanExtra("hasSaveOption", false);
        ViewPager pager = (ViewPager) findViewById(R.id.scan_pager);
        pager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), mUrls, hasSaveOption));
        pager.setOffscreenPageLimit(1);
        boolean isShowBottomCircles = getIntent().getBooleanExtra("isShowBottomCircles", false);
        // The page change listener is only registered here, so without this extra the dots are
        // never drawn or updated. setCurrentItem runs before the listener is added, so the first
        // dot state comes from the direct setIndexImgView call instead.
        if (isShowBottomCircles) {
            int startIndex = getIntent().getIntExtra("startIndex", 0);
            pager.setCurrentItem(startIndex);
            pager.addOnPageChangeListener(this);
            setIndexImgView(startIndex);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Keeps exactly one focused dot among mUrls.size() dots, at position. The first call fills the
     * container, and later calls only move the shared focused view. With one URL or none, no dots
     * are shown.
     */
    private void setIndexImgView(int position) {
        if (mUrls != null && mUrls.size() > 1) {
            if (mCircleIndexContainer == null) {
                mCircleIndexContainer = (ViewGroup) findViewById(R.id.crm_circle_group);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            params.leftMargin = 8;
            params.rightMargin = 8;

            if (mImageViewFocused == null) {
                mImageViewFocused = new ImageView(this);
                mImageViewFocused.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mImageViewFocused.setImageResource(R.drawable.album_cirdle_focus);
            }

            // Once the row is complete, the focused view is removed and reinserted at position.
            // For example, with three URLs showing unfocused, focused, unfocused, selecting page 2
            // removes the middle view and inserts it at index 2. The row then reads unfocused,
            // unfocused, focused.
            if (mCircleIndexContainer.getChildCount() == mUrls.size()) {
                mCircleIndexContainer.removeView(mImageViewFocused);
                mCircleIndexContainer.addView(mImageViewFocused, position);
            } else {
                // On the first build, each URL gets an unfocused dot except the one at position,
                // which gets the shared focused view. Each dot uses params, which adds 8 pixel
                // side margins.
                for (int j = 0; j < mUrls.size(); j++) {
                    if (j != position) {
                        ImageView unFocusedImg = new ImageView(this);
                        unFocusedImg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        unFocusedImg.setImageResource(R.drawable.album_circle_unfocus);
                        mCircleIndexContainer.addView(unFocusedImg, params);
                    } else {
                        mCircleIndexContainer.addView(mImageViewFocused, params);
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The pager calls this for each newly selected page after the initial one, which keeps the
        // focused dot on the current page.
        setIndexImgView(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Implements a {@link FragmentStatePagerAdapter} that supports swiping left and right through
     * {@link Fragment}'s that are evicted from memory once they're out of the visible window. If the
     * user swipes a fragment that's no longer in memory, the adapter will recreate it.
     * <p>
     * Each fragment that participates has an argument bundle that includes the URL of the image to be
     * displayed.
     */
    private static class ImagePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The adapter keeps its own list, so later changes to the caller's list do not change the
         * page count. It stays empty for a null or empty input.
         */
        private List<String> items = new ArrayList<>();
        private boolean hasSaveOption;

        ImagePagerAdapter(FragmentManager fm, List<String> urls, boolean hasSaveOption) {
            super(fm);
            if (urls != null && !urls.isEmpty()) {
                items.addAll(urls);
            }
            this.hasSaveOption = hasSaveOption;
        }

        @Override
        public Fragment getItem(int position) {
            // A fresh fragment is built on each request. The page's URL and the save flag go into
            // its arguments bundle, under the same keys that ScanImageFragment reads them back
            // with.
            Fragment fragment = new ScanImageFragment();
            Bundle args = new Bundle();
            args.putString("url", items.get(position));
            args.putBoolean("hasSaveOption", hasSaveOption);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }
}
