/*
 * Shows a swipeable gallery that mixes videos and images, built from the MultiMediaInfo items in
 * the launching Intent. Its adapter builds a ScanMultiMediaFragment for video items and a
 * ScanImageFragment for images, and it keeps the first page's fragment alive. The dots are active
 * only when isShowBottomCircles is set: they start at startIndex and are updated from
 * onPageSelected through setIndexImgView. That method shares the item list, the dot container and
 * the single focused dot view.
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
import com.fenvolin.jalbelor.album.model.MultiMediaInfo;
import com.fenvolin.jalbelor.base.ui.activity.BaseCompatActivity;
import com.fenvolin.jalbelor.video.preview.fragment.ScanMultiMediaFragment;

import java.util.ArrayList;
import java.util.List;

public class ScanMultiMediaActivity extends BaseCompatActivity implements ViewPager.OnPageChangeListener {

    /**
     * Holds MultiMediaInfo items rather than URLs. Only the list's size is used for the dots.
     */
    private List<MultiMediaInfo> mUrls;
    private ViewGroup mCircleIndexContainer;
    private ImageView mImageViewFocused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_scan_multi_media_activity);
        // The items arrive through Parcelable, so only the four fields that MultiMediaInfo writes
        // survive. The list is null when the extra is absent, which leaves the pager and the dots
        // empty.
        mUrls = getIntent().getParcelableArrayListExtra("urls");
        boolean hasSaveOption = getIntent().getBooleanExtra("hasSaveOption", false);
        MultiMediaPagerAdapter adapter = new MultiMediaPagerAdapter(getSupportFragmentManager(), mUrls, hasSaveOption);
        ViewPager pager = (ViewPager) findViewById(R.id.multi_scan_pager);
        pager.setAdapter(adapter);
        pager.setOffscreenPageLimit(1);
        boolean isShowBottomCircles = getIntent().getBooleanExtra("isShowBottomCircles", false);
        // setCurrentItem runs before this activity becomes a listener, so the direct call below
        // sets the first dot state.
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
     * Builds one dot per item on the first call, with the shared focused view at position. Later
     * calls only move that view, and nothing is shown for fewer than two items.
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

            // When the row is complete, the focused view is reinserted at position. For example,
            // with four items, moving from page 0 to page 3 removes the dot at index 0 and inserts
            // it at index 3.
            if (mCircleIndexContainer.getChildCount() == mUrls.size()) {
                mCircleIndexContainer.removeView(mImageViewFocused);
                mCircleIndexContainer.addView(mImageViewFocused, position);
            } else {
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
     * Each fragment that participates has an argument bundle that includes the video id or the URL
     * of the image to be displayed.
     */
    private static class MultiMediaPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The adapter copies the incoming list. It stays empty for a null or empty input, which
         * gives zero pages.
         */
        private List<MultiMediaInfo> items = new ArrayList<>();
        private boolean hasSaveOption;

        MultiMediaPagerAdapter(FragmentManager fm, List<MultiMediaInfo> urls, boolean hasSaveOption) {
            super(fm);
            if (urls != null && !urls.isEmpty()) {
                items.addAll(urls);
            }
            this.hasSaveOption = hasSaveOption;
        }

        @Override
        public Fragment getItem(int position) {
            // The item's type decides the fragment. Video items pass videoId and faceUrl. Image
            // items pass faceUrl under the url key that ScanImageFragment loads, plus the save
            // flag, which videos never get.
            MultiMediaInfo info = items.get(position);
            Fragment fragment;
            Bundle bundle = new Bundle();
            if (info.isVideo) {
                fragment = new ScanMultiMediaFragment();
                bundle.putString("videoId", items.get(position).videoId);
                bundle.putString("faceUrl",items.get(position).faceUrl);
            } else {
                fragment = new ScanImageFragment();
                bundle.putString("url", items.get(position).faceUrl);
                bundle.putBoolean("hasSaveOption", hasSaveOption);
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        // the first page is never destroyed
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Skipping the base call for page 0 leaves its fragment attached when the pager moves
            // away, so going back returns that same fragment instead of rebuilding it. Every other
            // page is removed as usual.
            if (position != 0) {
                super.destroyItem(container, position, object);
            }
        }

    }
}
