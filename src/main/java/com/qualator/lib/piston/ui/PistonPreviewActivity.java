/*
 * Shows a full-screen, swipeable preview of images given either as file paths or as content URIs,
 * with a "current/total" indicator above the pager. onCreate reads the two lists and the start
 * index from the launch extras, or after recreation from the saved state under the same keys,
 * clamps the index, then wires the views and the adapter. Wherever both lists could apply, the
 * path list wins over the URI list. A plugin presenter is hooked into context creation, theme
 * selection, lifecycle callbacks and activity launches, and the page the user swipes away from has
 * its zoom reset.
 */
package com.qualator.lib.piston.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.qualator.framework.bundle.PluginPresenter;
import com.qualator.lib.imagehunter.ImageHunter;
import com.qualator.lib.piston.R;
import com.qualator.lib.piston.internal.ui.widget.elastic.ElasticImageView;
import com.qualator.lib.piston.internal.utils.StatusBarUtils;

import java.util.ArrayList;

public class PistonPreviewActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    /**
     * Created by the field initializer during construction, so it already exists when
     * attachBaseContext runs, before onCreate.
     */
    PluginPresenter mPluginPresenter = new PluginPresenter(this);

    private ArrayList<Uri> mUris;
    private ArrayList<String> mPaths;
    private int mCurrentIndex;
    private TextView mIndicatorText;
    private ViewPager mPager;
    /**
     * -1 means no page has been selected yet, which makes onPageSelected skip the zoom reset on
     * its first call.
     */
    private int mPreviousPos = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mPluginPresenter.onCreate();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        // A null state means a fresh launch; without extras the activity finishes and returns
        // before any view is set up.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle == null) {
                finish();
                return;
            }
            mUris = bundle.getParcelableArrayList("extra_uri_list");
            mPaths = bundle.getStringArrayList("extra_path_list");
            mCurrentIndex = bundle.getInt("extra_current_item", 0);
        } else {
            mUris = savedInstanceState.getParcelableArrayList("extra_uri_list");
            mPaths = savedInstanceState.getStringArrayList("extra_path_list");
            mCurrentIndex = savedInstanceState.getInt("extra_current_item", 0);
        }

        // The index is clamped against whichever list will feed the adapter; for example a start
        // index of 5 with 3 paths becomes 0, and so does -1.
        if (mPaths != null) {
            if (mCurrentIndex >= mPaths.size() || mCurrentIndex < 0)
                mCurrentIndex = 0;
        } else {
            if (mCurrentIndex >= mUris.size() || mCurrentIndex < 0)
                mCurrentIndex = 0;
        }

        // initViews must run first because it assigns mPager, which initAdapter uses.
        initViews();
        initAdapter();
    }

    private void initAdapter() {
        PreviewAdapter adapter;
        if (mPaths != null) {
            adapter = PreviewAdapter.ofPaths(this, mPaths);
        } else {
            adapter = PreviewAdapter.ofUris(this, mUris);
        }
        // Once the adapter is attached, the pager asks it for the pages around the current one.
        mPager.setAdapter(adapter);
        mPager.setCurrentItem(mCurrentIndex);
        // Called directly so the indicator text is set even if the pager reports no selection for
        // the start page.
        updateIndicator();
    }

    private void initViews() {
        // The translucent status flag is added only when the utility reports the device supports
        // it.
        if (StatusBarUtils.canTranslucentStatus()) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mIndicatorText = (TextView) findViewById(R.id.tv_preview_indicator);
        mPager = (ViewPager) findViewById(R.id.vp_preview_images);
        // This activity receives the pager's page callbacks, and only onPageSelected acts on them.
        mPager.addOnPageChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the launch extras, so onCreate reads either source the same way.
        outState.putParcelableArrayList("extra_uri_list", mUris);
        outState.putStringArrayList("extra_path_list", mPaths);
        outState.putInt("extra_current_item", mCurrentIndex);
    }

    private void updateIndicator() {
        // The shown number is one-based; index 2 with 5 paths displays "3/5".
        mIndicatorText.setText(String.format("%s/%s",
                mCurrentIndex + 1,
                mPaths != null ? mPaths.size() : mUris.size()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPluginPresenter.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        /* no-op */
    }

    @Override
    public void onPageSelected(int position) {
        // Swiping from page 1 to page 2 looks up the view tagged with the boxed integer 1 and sets
        // its scale back to 1, so a returning page is not left zoomed.
        if (mPreviousPos != -1 && mPreviousPos != position) {
            // The previous page is found by the position it is tagged with; none when the pager
            // has already dropped it.
            ElasticImageView previousView = (ElasticImageView) mPager.findViewWithTag(mPreviousPos);
            // 重置缩放状态
            if (previousView != null) {
                previousView.setScale(1.0f);
            }
        }
        // 更新指示器状态
        mCurrentIndex = position;
        updateIndicator();
        mPreviousPos = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        /* no-op */
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The presenter's context replaces the base context before the activity uses it.
        super.attachBaseContext(mPluginPresenter.createContext(newBase));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPluginPresenter.onPause();
    }

    @Override
    public void setTheme(int resid) {
        int proxyTheme = mPluginPresenter.getTheme(resid);
        // A return of 0 means the presenter has no replacement theme, so the requested one is
        // used.
        super.setTheme(proxyTheme != 0 ? proxyTheme : resid);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Both overloads hand the intent to the presenter before the real launch.
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Holds exactly one of the two lists, depending on which factory built it.
     */
    private static class PreviewAdapter extends PagerAdapter {
        private Activity activity;
        private ArrayList<Uri> uris;
        private ArrayList<String> paths;

        public PreviewAdapter(Activity activity) {
            this.activity = activity;
        }

        static PreviewAdapter ofPaths(Activity activity, ArrayList<String> paths) {
            PreviewAdapter adapter = new PreviewAdapter(activity);
            adapter.setPaths(paths);
            return adapter;
        }

        static PreviewAdapter ofUris(Activity activity, ArrayList<Uri> uris) {
            PreviewAdapter adapter = new PreviewAdapter(activity);
            adapter.setUris(uris);
            return adapter;
        }

        @Override
        public int getCount() {
            // Paths are checked first, matching the activity's rule; with neither list set the
            // pager has no pages.
            int size = 0;
            if (paths != null)
                size = paths.size();
            else if (uris != null)
                size = uris.size();
            return size;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key is the view itself, as returned by instantiateItem.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A new view is built on every call, tagged with its position, added to the container
            // and returned as the page key.
            ElasticImageView imageView = new ElasticImageView(activity);
            // The tag is the boxed position that onPageSelected later matches with
            // findViewWithTag.
            imageView.setTag(position);
            // Images load asynchronously with a placeholder shown until the picture arrives.
            if (paths != null)
                ImageHunter.with(activity)
                        .load(paths.get(position))
                        .priority(2)
                        .placeholder(R.drawable.ic_empty_holder)
                        .into(imageView);
            else
                ImageHunter.with(activity)
                        .load(uris.get(position))
                        .priority(2)
                        .placeholder(R.drawable.ic_empty_holder)
                        .into(imageView);

            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The object is the view that instantiateItem added and returned for this position.
            container.removeView((View) object);
        }

        private void setPaths(ArrayList<String> paths) {
            this.paths = paths;
        }

        private void setUris(ArrayList<Uri> uris) {
            this.uris = uris;
        }
    }
}
