/*
 * Lets the user review, reorder, delete and add the pictures and videos of a media list passed in
 * as JSON, then hands the edited list back as JSON. mImgInfos is the one list shared by the
 * ViewPager adapter, the drag grid and the returned result. After every change to it the code
 * refreshes the adapter and the grid, then calls onPageSelected to sync the counter and the grid
 * selection. Pictures are added through the Piston picker and come back in onActivityResult.
 * Videos first pass the checkVideoAbility server call, then come from the routed video center.
 * Save returns RESULT_OK with the list and current page, while backing out after edits asks for
 * confirmation and returns no list.
 */
package com.fenvolin.jalbelor.album.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvolin.android.lib.wdutils.WDDeviceUtils;
import com.fenvolin.android.lib.wdutils.WDToastUtils;
import com.fenvolin.lib.appconfig.AppConfigAgent;
import com.fenvolin.lib.design.widget.dialog.LoadingDialog;
import com.fenvolin.lib.design.widget.dialog.TextAlertDialog;
import com.fenvolin.lib.router.KDRouter;
import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.callback.IRouteResultCallback;
import com.fenvolin.jalbelor.album.R;
import com.fenvolin.jalbelor.album.model.GoodsBottomSelect;
import com.fenvolin.jalbelor.album.model.MediaInfo;
import com.fenvolin.jalbelor.album.view.GoodsSheetSelectorDialog;
import com.fenvolin.jalbelor.album.view.ImageDragGridView;
import com.fenvolin.jalbelor.base.ui.activity.BaseActivity;
import com.fenvolin.jalbelor.base.util.LogModule;
import com.fenvolin.jalbelor.base.util.SendStatisticsLog;
import com.fenvolin.jalbelor.base.util.WDBusinessUtils;
import com.fenvolin.jalbelor.base.util.WDWebPageHelper;
import com.fenvolin.jalbelor.boostbus.api.IBoostbusService;
import com.fenvolin.jalbelor.hybrid.bridge.BridgePageHandler;
import com.fenvolin.jalbelor.hybrid.util.WDBridgeUtil;
import com.fenvolin.jalbelor.image.api.IImageService;
import com.fenvolin.jalbelor.network.ApiExecManager;
import com.fenvolin.jalbelor.network.Callback;
import com.fenvolin.jalbelor.network.WDHttpUtils;
import com.fenvolin.jalbelor.network.api.IRequestError;
import com.qualator.framework.Framework;
import com.qualator.lib.imagehunter.Format;
import com.qualator.lib.light.utils.NetworkUtils;
import com.qualator.lib.piston.Piston;
import com.qualator.lib.piston.PistonConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 带编辑功能的图片查看
 */
public class ArrangeImageActivity extends BaseActivity implements ViewPager.OnPageChangeListener{

    /**
     * Request code given to the picker in toPiston and matched in onActivityResult to recognise
     * returned image paths.
     */
    private final static int REQUEST_CODE_ADD_IMG = 1000;
    /**
     * The media list being edited. The pager adapter reads it by position and the grid holds its
     * own copy through setMediaList. Every mutation must be followed by notifyDataSetChanged,
     * setMediaList and onPageSelected, or the pager, grid and counter drift apart.
     */
    private List<MediaInfo> mImgInfos;
    private ImageDragGridView mDragGrid;
    private TextView mImgCounter;
    private ViewPager mGallery;
    private ImageAdapter mImageAdapter;
    private View mDeleteBtn;
    /**
     * Set by any delete, reorder or addition; onBack reads it to decide whether leaving needs a
     * confirmation dialog.
     */
    private boolean mIsEdited;
    private int mScreenWidth;
    /**
     * Defaults that onCreate replaces with the max_video and max_img extras; a video cap below 1
     * makes onAdd skip the picture/video chooser entirely.
     */
    private int mMaxVideoCount = 1;
    private int mMaxImgCount = 15;
    /**
     * Forwarded as the scope value both to the video player in playVideo and to the video center
     * in toVideoCenter.
     */
    private String videoScope = "";
    private LoadingDialog mLoadingDialog;

    /**
     * These six bounds are read from app config once, when the activity instance is constructed,
     * and kept as strings; the second argument is the fallback when config has no value.
     * toVideoCenter passes them on unchanged.
     */
    String minRecordTime = AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), "2", "video", "goods", "minRecordTime");
    String maxRecordTime = AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), "10", "video", "goods", "maxRecordTime");
    String minClipTime = AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), "2", "video", "goods", "minClipTime");
    String maxClipTime = AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), "10", "video", "goods", "maxClipTime");
    String minSelectTime = AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), "2", "video", "goods", "minSelectTime");
    String maxSelectTime = AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), "180", "video", "goods", "maxSelectTime");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrange_image);
        mScreenWidth = WDDeviceUtils.getScreenWidth(this);
        // The media extra is a JSON array of MediaInfo; when it is missing or parses to null the
        // screen closes at once without setting a result.
        mImgInfos = JSON.parseArray(getIntent().getStringExtra("media"), MediaInfo.class);

        if(mImgInfos == null) {
            finish();
            return;
        }

        mMaxImgCount = getIntent().getIntExtra("max_img", 15);
        mMaxVideoCount = getIntent().getIntExtra("max_video", 1);
        videoScope = getIntent().getStringExtra("scope");
        int imgCount = mImgInfos.size();
        int currentPosition = getIntent().getIntExtra("position", 0);
        // Clamp the requested start page into [0, size-1]: with 5 items a position of 7 becomes 4
        // and -2 becomes 0. With an empty list the first step yields -1 and the second lifts it to
        // 0.
        currentPosition = currentPosition >= imgCount ? imgCount -1 : currentPosition;
        currentPosition = currentPosition < 0 ? 0 : currentPosition;
        // Save returns the list and the page being shown with RESULT_OK, then closes; besides
        // deleting the last item this is the only path that sets a result.
        getDecorViewDelegate().addRightTextView(R.string.album_com_save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setReturnResult(mGallery.getCurrentItem());
                finish();
            }
        });
        mLoadingDialog = new LoadingDialog(this);
        mDeleteBtn = findViewById(R.id.album_image_pager_top_right_btn);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list has nothing to delete.
                if (mImgInfos.isEmpty()) {
                    return;
                }
                // Read here only to pick the video or picture wording of the dialog; the position
                // is read again inside the confirm handler when the deletion actually happens.
                final int currentItem = mGallery.getCurrentItem();
                final MediaInfo mediaInfo = mImgInfos.get(currentItem);
                new TextAlertDialog.Builder(ArrangeImageActivity.this)
                        .setMessage(mediaInfo.isVideo ? R.string.album_dialog_title_com_video : R.string.album_dialog_title_com_pic)
                        .setPositiveButton(R.string.album_com_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                try {

                                    // Statistics only; the event depends on the from extra, and
                                    // any other value of it logs nothing.
                                    if("addGoods".equals(getIntent().getStringExtra("from"))) {
                                        SendStatisticsLog.sendUserLog(LogModule.ALBUM, R.string.flurry_020860, null, null);
                                    } else if("editGoods".equals(getIntent().getStringExtra("from"))) {
                                        SendStatisticsLog.sendUserLog(LogModule.ALBUM, R.string.flurry_020367,getIntent().getStringExtra("itemId"), null);
                                    }

                                    int currentItem = mGallery.getCurrentItem();
                                    // Removing shifts later items one place left; because
                                    // getItemPosition returns POSITION_NONE, notifyDataSetChanged
                                    // rebuilds every page from the shortened list.
                                    mImgInfos.remove(currentItem);
                                    mImageAdapter.notifyDataSetChanged();

                                    // Deleting the last remaining item ends editing at once,
                                    // returning an empty list with position 0 and skipping the
                                    // exit confirmation.
                                    if (mImgInfos.isEmpty()) {
                                        setReturnResult(0);
                                        finish();
                                    } else {
                                        mDragGrid.setMediaList(mImgInfos, false);

                                        // Step back one page so the view lands on the item before
                                        // the deleted one, e.g. deleting page 3 of 5 moves to page
                                        // 2. Deleting page 0 stays on 0, which now shows the
                                        // former second item.
                                        if (currentItem > 0) {
                                            mGallery.setCurrentItem(currentItem - 1);
                                        }

                                        mIsEdited = true;
                                        // Called directly because when page 0 was deleted
                                        // setCurrentItem is not called and no selection is
                                        // reported, yet the counter must still show the smaller
                                        // count.
                                        onPageSelected(mGallery.getCurrentItem());
                                    }
                                } catch (Exception e) {
                                    WDBusinessUtils.dealWithException(e);
                                }
                            }
                        })
                        .setNegativeButton(R.string.album_com_cancel, null).show();
            }
        });
        // initDragGrid runs before mGallery and mImageAdapter are assigned; its listeners touch
        // them only when called back later, so the grid must not fire those callbacks while
        // initDragGrid itself runs.
        initDragGrid();
        mImgCounter = (TextView) findViewById(R.id.album_image_pager_counter);
        mGallery = (ViewPager) findViewById(R.id.gallery);
        mImageAdapter = new ImageAdapter(this, getLayoutInflater());
        mImageAdapter.setMaxImgCount(mMaxImgCount);
        mImageAdapter.setMaxVideoCount(mMaxVideoCount);
        // With this activity as listener, every page change, whether by swipe or by setCurrentItem
        // from the grid, goes through onPageSelected.
        mGallery.setOnPageChangeListener(this);
        mGallery.setAdapter(mImageAdapter);
        // The start page is set after the adapter so the index is valid. onPageSelected is then
        // called directly so the counter and grid selection are set even when no change is
        // reported, as when starting at page 0.
        mGallery.setCurrentItem(currentPosition);
        onPageSelected(currentPosition);
    }

    /**
     * Wires the drag grid: its add tile goes to onAdd, tapping a thumbnail moves the pager, and a
     * drag-reorder replaces the shared list with the grid's order. Finally the current list is
     * loaded into the grid.
     */
    private void initDragGrid() {
        mDragGrid = (ImageDragGridView) findViewById(R.id.album_drag_grid);
        mDragGrid.setOnAddImgListener(new ImageDragGridView.OnAddImgListener() {
            @Override
            public void onAddImg() {
                // Statistics for the add tap, chosen by the from extra; the add flow itself runs
                // in onAdd either way.
                if("addGoods".equals(getIntent().getStringExtra("from"))) {
                    SendStatisticsLog.sendClickLog(LogModule.ALBUM, R.string.flurry_100264, null, null);
                } else if("editGoods".equals(getIntent().getStringExtra("from"))) {
                    SendStatisticsLog.sendClickLog(LogModule.ALBUM, R.string.flurry_100272, null, null);
                }
                onAdd();
            }
        });

        mDragGrid.setOnClickImgViewListener(new ImageDragGridView.OnClickImgViewListener() {
            @Override
            public void onClickImgView(int which) {
                // Moving the pager reports the change through the page listener, so the counter
                // and grid highlight update without a direct call here.
                mGallery.setCurrentItem(which);
            }
        });

        mDragGrid.setOnImgSortChangedListener(new ImageDragGridView.OnImgSortChangedListener() {
            @Override
            public void onImgSortChanged(int currentPosition) {
                // After a drag the grid holds the new order, so its data becomes the shared list;
                // the pager is rebuilt and moved to the position the grid reports.
                mImgInfos = mDragGrid.getData();
                mImageAdapter.notifyDataSetChanged();
                mGallery.setCurrentItem(currentPosition);
                onPageSelected(mGallery.getCurrentItem());
                mIsEdited = true;
            }
        });
        mDragGrid.setMediaList(mImgInfos, false);
    }


    @Override
    protected void onBackClick() {
        // The title-bar back button shares the key-back path, so both honour the unsaved-edits
        // confirmation.
        onBack();
    }

    @Override
    protected String getCustomerTitle() {
        // The title bar text comes straight from the title extra.
        return getIntent().getStringExtra("title");
    }

    @Override
    protected boolean isNeedTitleBar() {
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Besides user swipes this is called directly after every list change, so it logs a statistics
     * event on each of those calls as well.
     */
    @Override
    public void onPageSelected(int position) {

        if("addGoods".equals(getIntent().getStringExtra("from")))  {
            SendStatisticsLog.sendUserLog(LogModule.ALBUM, R.string.flurry_020847, null, null);
        } else if("editGoods".equals(getIntent().getStringExtra("from"))) {
            SendStatisticsLog.sendUserLog(LogModule.ALBUM, R.string.flurry_020354,getIntent().getStringExtra("itemId"), null);
        }

        int count = mImageAdapter.getCount();
        // One-based page number clamped to [0, count]: position 2 with 5 pages shows 3 of 5; with
        // count 0 the min gives 0, so the counter reads 0 of 0.
        int currentPosition = Math.max(0, Math.min(position + 1, count));
        mImgCounter.setText(getString(R.string.album_pager_counter, currentPosition, count));
        // Keeps the grid highlight on the item the pager shows.
        mDragGrid.setSelection(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a back key press is handled, so holding the key does not stack
        // confirmation dialogs; other keys go to the base class.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Without edits it simply finishes. With edits it asks first, and confirming only finishes.
     * Neither path calls setReturnResult, so the caller gets no edited list and the default
     * activity result applies.
     */
    private void onBack() {
        if(mIsEdited) {
            // Skips the dialog when the activity is already closing, since a dialog cannot be
            // shown for a finishing window.
            if (!isFinishing()) {
                new TextAlertDialog.Builder(this)
                        .setMessage(getString(R.string.album_exit_edit_msg))
                        .setPositiveButton(getString(R.string.album_com_exit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton(getString(R.string.album_com_cancel), null).show();
            }
        } else {
            finish();
        }
    }

    /**
     * Serialises the whole current list back to JSON under the same media key it was read from,
     * plus the page index under position, so the caller can reopen at the same item.
     */
    private void setReturnResult(int currentItem) {
        Intent intent = new Intent();
        intent.putExtra("position", currentItem);
        intent.putExtra("media", JSON.toJSONString(mImgInfos));
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick changes nothing.
        if (resultCode != RESULT_OK)
            return;

        try {
            if (requestCode == REQUEST_CODE_ADD_IMG) {
                // Piston turns the result intent into the chosen paths; null means nothing usable
                // came back.
                ArrayList<String> result = Piston.forChoosePath(data);
                if (result == null)
                    return;

                // The size before adding is the index of the first new item: with 3 items and 2
                // picked, the pager jumps to page 3, the first of the additions.
                int currentItem = mImgInfos.size();
                buildImageInfo(result, true);
                mDragGrid.setMediaList(mImgInfos, false);
                mImageAdapter.notifyDataSetChanged();
                // Only jump when something was appended; an empty selection leaves the size
                // unchanged and keeps the current page.
                if (currentItem < mImgInfos.size()) {
                    mGallery.setCurrentItem(currentItem);
                }
                onPageSelected(mGallery.getCurrentItem());
                mIsEdited = true;
            } else {
                // Results for any other request code go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WDBusinessUtils.dealWithException(e);
        }
    }


    /**
     * Converts picked paths into MediaInfo entries: remote URLs keep only the address with image
     * type 0, local files also get size, extension and image type 1. With addLast the paths are
     * appended in order; otherwise path i is inserted at index i, so [a,b] put into [x,y] gives
     * [a,b,x,y].
     */
    private void buildImageInfo(List<String> paths, boolean addLast) {
        if (paths != null) {

            for (int i = 0; i < paths.size(); i++) {

                MediaInfo info = new MediaInfo();

                if (WDHttpUtils.isNetUrl(paths.get(i))) {
                    info.mBigPicAddress = paths.get(i);
                    info.mImgType = 0;
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight without allocating the
                    // bitmap.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(paths.get(i), options);
                    info.localPath = paths.get(i);
                    // Dimensions are stored as strings on MediaInfo.
                    info.mWidth = Integer.toString(options.outWidth);
                    info.mHeight = Integer.toString(options.outHeight);
                    // Local picks are always recorded with the jpg extension; the file itself is
                    // not inspected.
                    info.mExt = "jpg";
                    info.mAddress = paths.get(i);
                    info.mBigPicAddress = paths.get(i);
                    info.mImgType = 1;
                }

                if (addLast) {
                    mImgInfos.add(info);
                } else {
                    mImgInfos.add(i, info);
                }
            }

        }
    }

    /**
     * Builds one pager page per entry of the shared list. Video entries show their cover with an
     * audit-status overlay and, once passed, a play action. Picture entries show the image sized
     * against the screen width. Pages are rebuilt from the list on every notifyDataSetChanged.
     */
    class ImageAdapter extends PagerAdapter {

        private Context context;
        private LayoutInflater inflater;
        /**
         * A value of -1 means unset; with both unset the total is -2, which fails the positive
         * check in getCount, so the list size is used.
         */
        private int maxImgCount = -1;
        private int maxVideoCount = -1;

        public ImageAdapter(Context context, LayoutInflater inflater) {
            this.context = context;
            this.inflater = inflater;
        }

        public void setMaxImgCount(int max) {
            this.maxImgCount = max;
        }

        public void setMaxVideoCount(int max) {
            this.maxVideoCount = max;
        }

        public int getTotalCount() {
            return maxImgCount + maxVideoCount;
        }

        @Override
        public int getCount() {
            // Caps the pages at the picture limit plus the video limit: with 15 and 1 the cap is
            // 16, so a list of 18 shows 16 pages while a list of 10 shows 10.
            if (getTotalCount() > 0 && getTotalCount() <= mImgInfos.size()) {
                return getTotalCount();
            }
            return mImgInfos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page is identified by its root view, which instantiateItem returns as the key
            // object.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent; the view is attached to container explicitly further
            // down.
            View imageLayout = inflater.inflate(R.layout.gallery_item, null);
            final MediaInfo info = mImgInfos.get(position);
            if (info.isVideo) {
                // For videos the status panel and mask are shown and the cover comes from
                // mBigPicAddress, which toVideoCenter fills with the first frame when one exists,
                // otherwise with the cover URL.
                imageLayout.findViewById(R.id.video_status).setVisibility(View.VISIBLE);
                imageLayout.findViewById(R.id.video_mask).setVisibility(View.VISIBLE);
                ((IImageService) Framework.service("image_service"))
                        .with(context).decodeFormat(Format.RGB_565).load(info.mBigPicAddress).into((ImageView) imageLayout.findViewById(R.id.pic));
                TextView titleView = (TextView) imageLayout.findViewById(R.id.video_status_title);
                TextView subTitleView = (TextView) imageLayout.findViewById(R.id.video_status_sub_title);
                // A passed video hides the status text and makes the cover playable. Auditing and
                // retry show the in-review text. Rejected and deleted show the rejection text with
                // a rules link. Any other status leaves the layout defaults.
                if (info.auditStatus == MediaInfo.VIDEO_STATUS_PASSED){
                    titleView.setVisibility(View.GONE);
                    subTitleView.setVisibility(View.GONE);
                    imageLayout.findViewById(R.id.video_play_view).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            playVideo(info.videoId);
                        }
                    });
                }else if(info.auditStatus == MediaInfo.VIDEO_STATUS_AUDITING || info.auditStatus == MediaInfo.VIDEO_STATUS_RETRY ){
                    // Texts come from app config with built-in defaults; a literal backslash-n in
                    // the config text is turned into a real line break.
                    String title = AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), "审核中", "system", "video_risk_info", "inReview", "title");
                    String subTitle = AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), "预计24小时内审核完成\n审核通过后此视频才能展示给买家",  "system", "video_risk_info", "inReview", "detail");
                    titleView.setVisibility(View.VISIBLE);
                    subTitleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                    subTitleView.setText(subTitle.replace("\\n", "\n"));
                }else if(info.auditStatus == MediaInfo.VIDEO_STATUS_REJECTED || info.auditStatus == MediaInfo.VIDEO_STATUS_DELETED){
                    titleView.setVisibility(View.VISIBLE);
                    subTitleView.setVisibility(View.VISIBLE);
                    String title = AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), "审核未通过", "system", "video_risk_info", "rejected", "title");
                    String subTitle = AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), "含违规内容，请更换视频\n规则详见 ", "system", "video_risk_info", "rejected", "detail") ;
                    subTitle = subTitle.replace("\\n", "\n");
                    String subTitleKey = AppConfigAgent.getConfigParamsByDefault(Framework.appContext(), "《示例平台视频管理规范》", "system", "video_risk_info", "rejected", "buttonTitle");
                    titleView.setText(title);

                    // The rules-link text is appended to the sub-title and only that tail is
                    // underlined: the span starts at total length minus the link length, so it
                    // covers exactly the appended key.
                    SpannableString ss = new SpannableString(subTitle + subTitleKey);
                    UnderlineSpan underlineSpan = new UnderlineSpan();
                    ss.setSpan(underlineSpan, ss.length() - subTitleKey.length(), ss.length(), 0);

                    subTitleView.setText(ss);
                    subTitleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Read at click time; when config has no URL, the built-in bridge
                            // address is used instead.
                            String url = AppConfigAgent.getConfigParams(Framework.appContext(), "system", "video_risk_info", "rejected", "url");
                            if (TextUtils.isEmpty(url)) {
                                url = "kdbridge://bridge.example/?module=page&identifier=webView&param=%7B%22url%22%3A%22https%3A%2F%2Fpages.example%2Fvideo-rules.html%22%7D&bridgeParam=%7B%22action%22%3A%22call%22%7D";
                            }
                            // Bridge-protocol addresses are dispatched through the bridge handler;
                            // anything else opens in the in-app web page with the URL in the
                            // bundle.
                            if (WDBridgeUtil.isBridgeUrl(url)) {
                                // 桥接协议地址
                                BridgePageHandler bridgePageHandler = new BridgePageHandler(context);
                                WDBridgeUtil.handleBridgeUrl(url, bridgePageHandler);
                            } else {
                                // 代表普通H5页面
                                Bundle bundle = new Bundle();
                                bundle.putString("url", url);
                                WDWebPageHelper.openWebPage(context, bundle);
                            }
                        }
                    });
                }
                // Only the video branch adds its page here; the picture branch adds its page
                // inside its own try block.
                container.addView(imageLayout);
            } else {
                try {
                    ImageView picView = (ImageView) imageLayout.findViewById(R.id.pic);
                    imageLayout.findViewById(R.id.video_status).setVisibility(View.GONE);
                    imageLayout.findViewById(R.id.video_mask).setVisibility(View.GONE);
                    String address = info.mBigPicAddress;
                    // An empty address leaves the picture view blank, but the page is still added.
                    if (!TextUtils.isEmpty(address)) {
                        // Remote images are requested as a square of the screen width.
                        if (WDHttpUtils.isNetUrl(address)) {
                            ((IImageService) Framework.service("image_service"))
                                    .with(context)
                                    .decodeFormat(Format.RGB_565)
                                    .size(mScreenWidth, mScreenWidth)
                                    .load(address)
                                    .into(picView);
                        } else {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(address, options);
                            // For local files the real size is read without decoding pixels. Wider
                            // images shrink to the screen width, keeping the aspect ratio, and the
                            // height is then capped at the screen width. On a 1080 screen,
                            // 2160x3240 becomes 1080x1620 and is requested at 1080x1080, while
                            // 800x600 stays 800x600.
                            int bitmapWidth = options.outWidth;
                            int bitmapHeight = options.outHeight;
                            if (bitmapWidth > mScreenWidth) {
                                bitmapWidth = mScreenWidth;
                                bitmapHeight = options.outHeight * bitmapWidth / options.outWidth;
                            }
                            ((IImageService) Framework.service("image_service"))
                                    .with(context)
                                    .decodeFormat(Format.RGB_565)
                                    .size(bitmapWidth, Math.min(mScreenWidth, bitmapHeight))
                                    .load(address)
                                    .into(picView);
                        }
                    }
                    container.addView(imageLayout);
                } catch (Exception e) {
                    e.printStackTrace();
                    WDBusinessUtils.dealWithException(e);
                }
            }

            return imageLayout;
        }

        /**
         * Opens the full-screen player page by name with the video id and scope only when the
         * device has a network; otherwise a toast is shown and nothing opens.
         */
        private void playVideo(String videoId) {

            if (NetworkUtils.hasNetWork(Framework.appContext())) {
                Bundle bundle = new Bundle();
                bundle.putString("video_vid",videoId);
                bundle.putString("video_scope",videoScope);

                IBoostbusService boostbusService = (IBoostbusService) Framework.service("boostbus_service");
                boostbusService.openPage(this.context,"VideoSimpleFullPlayPage",bundle);
            } else {
                WDToastUtils.show(ArrangeImageActivity.this, "网络异常，请稍后重试");
            }


        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned as this page's key.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages. This
            // is needed because deletes, reorders and inserts at index 0 change which item each
            // position holds.
            return POSITION_NONE;
        }
    }

    /**
     * First pulls the latest order from the grid, so the picture count in toPiston and the insert
     * in toVideoCenter act on what the user sees. With videos disabled it goes straight to the
     * picture picker; otherwise it offers a three-item sheet.
     */
    public void onAdd() {

        mImgInfos = mDragGrid.getData();


        if (mMaxVideoCount < 1) {
            toPiston();
            return;
        }

        // The order of this list fixes the which values handled below: 0 adds a picture, 1 adds a
        // video, 2 cancels. Only the video item carries the guide URL from config, which defaults
        // to empty.
        List<GoodsBottomSelect> goodsBottomSelects = new ArrayList<>(3);
        String guideUrl = AppConfigAgent.getConfigParamsByDefault(ArrangeImageActivity.this, "", "goods", "item_guide", "video_guide");
        GoodsBottomSelect addImg = new GoodsBottomSelect("添加图片","");
        GoodsBottomSelect addVideo = new GoodsBottomSelect("添加视频（推荐）", guideUrl);
        GoodsBottomSelect cancel = new GoodsBottomSelect("取消","");

        goodsBottomSelects.add(addImg);
        goodsBottomSelects.add(addVideo);
        goodsBottomSelects.add(cancel);
        GoodsSheetSelectorDialog.Builder sheetBuilder = new GoodsSheetSelectorDialog.Builder(this);
        sheetBuilder.setOnItemClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if("addGoods".equals(getIntent().getStringExtra("from"))) {
                            SendStatisticsLog.sendClickLog(LogModule.ALBUM, R.string.flurry_100266, null, null);
                        } else if("editGoods".equals(getIntent().getStringExtra("from"))) {
                            SendStatisticsLog.sendClickLog(LogModule.ALBUM, R.string.flurry_100274, null, null);
                        }
                        toPiston();
                        break;
                    case 1:
                        if("addGoods".equals(getIntent().getStringExtra("from"))) {
                            SendStatisticsLog.sendClickLog(LogModule.ALBUM, R.string.flurry_100267, null, null);
                        } else if("editGoods".equals(getIntent().getStringExtra("from"))) {
                            SendStatisticsLog.sendClickLog(LogModule.ALBUM, R.string.flurry_100275, null, null);
                        }
                        // A video first goes through the server-side eligibility check, and only
                        // then does the video center open.
                        checkVideoAbility();
                        break;
                    case 2:
                        if("addGoods".equals(getIntent().getStringExtra("from"))) {
                            SendStatisticsLog.sendClickLog(LogModule.ALBUM, R.string.flurry_100268, null, null);
                        } else if("editGoods".equals(getIntent().getStringExtra("from"))) {
                            SendStatisticsLog.sendClickLog(LogModule.ALBUM, R.string.flurry_100276, null, null);
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        break;
                }
            }
        }, true);

        sheetBuilder.setItems(goodsBottomSelects).show();
    }

    /**
     * Only pictures count against the picture limit; videos are skipped. With a limit of 15 and 12
     * pictures the picker allows 3 more, and at 15 or more a toast is shown and the picker does
     * not open.
     */
    private void toPiston() {

        List<MediaInfo> mediaInfoList = mImgInfos;
        int picNum = 0;
        for (MediaInfo info : mediaInfoList) {
            if (!info.isVideo)
                picNum = picNum + 1;
        }

        if (picNum >= mMaxImgCount) {
            WDToastUtils.show(this, getString(R.string.album_max_picture_toast, mMaxImgCount));
            return;
        }

        Intent intent = getIntent();
        // Picked images can be cropped, drawn on or captioned in the picker; the camera option
        // follows the camera extra, true by default, and the result returns under
        // REQUEST_CODE_ADD_IMG.
        Piston.from(this)
                .choose()
                .withEditOptions(PistonConstants.OPTION_CROP | PistonConstants.OPTION_DRAWING | PistonConstants.OPTION_TEXT)
                .withCamera(intent.getBooleanExtra("camera", true))
                .maxSelectable(mMaxImgCount - picNum)
                .forResult(REQUEST_CODE_ADD_IMG);
    }

    /**
     * Shows the server's refusal message. The negative button opens the rules page from
     * forwardUrl, or a built-in page when it is empty. Bridge-protocol and plain web addresses are
     * handled as in the adapter.
     */
    public void showNoVideoDlg(String content, final String forwardUrl) {
        new TextAlertDialog.Builder(this)
                .setMessage(content)
                .setPositiveButton("确定", null)
                .setNegativeButton("查看详细规则", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url;
                        if (TextUtils.isEmpty(forwardUrl)) {
                            url = "https://pages.example/video-rules.html";
                        } else {
                            url = forwardUrl;
                        }
                        if (WDBridgeUtil.isBridgeUrl(url)) {
                            // 桥接协议地址
                            BridgePageHandler bridgePageHandler = new BridgePageHandler(ArrangeImageActivity.this);
                            WDBridgeUtil.handleBridgeUrl(url, bridgePageHandler);
                        } else {
                            // 代表普通H5页面
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            WDWebPageHelper.openWebPage(ArrangeImageActivity.this, bundle);
                        }
                    }
                })
                .show();
    }

    /**
     * Refuses when the first item is already a video, the only index checked because new videos
     * are always inserted at index 0. Otherwise it opens the routed video center with the time
     * bounds, sourceType 2, thirdVideoType 1 and the scope, and adds the returned video in the
     * callback.
     */
    private void toVideoCenter() {
        List<MediaInfo> infoList = mImgInfos;
        if (infoList != null && !infoList.isEmpty() && infoList.get(0).isVideo) {
            WDToastUtils.show(this, getString(R.string.album_max_video_toast, mMaxVideoCount));
            return;
        }
        KDRouter.service("UNIVideoCenterService").putExtra("minSelectTime", minSelectTime)
                .putExtra("maxSelectTime", maxSelectTime).putExtra("minRecordTime", minRecordTime)
                .putExtra("maxRecordTime", maxRecordTime).putExtra("minClipTime", minClipTime)
                .putExtra("maxClipTime", maxClipTime).putExtra("sourceType", 2).putExtra("thirdVideoType", 1).putExtra("scope",videoScope).setCallback(new IRouteResultCallback() {
            @Override
            public void onResult(RouteIntent routeIntent, int resultCode, Bundle bundle) {

                if (resultCode != RESULT_OK)
                    return;

                try {
                    // The result is a JSON object string; an empty result adds nothing, and parse
                    // errors are caught and printed without changing the list.
                    String result = bundle.getString("result");
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject json = JSON.parseObject(result);
                        MediaInfo info = new MediaInfo();
                        info.isVideo = true;
                        info.auditStatus = json.getIntValue("verify_state");
                        info.type = 1;
                        info.videoId = json.getString("vid");
                        info.mBigPicAddress = json.getString("cover_url");
                        info.mAddress = json.getString("cover_url");
                        info.mImgType = 0;
                        // When a first frame is present, it replaces the cover as the displayed
                        // image and sets image type 1; faceUrl always keeps the cover URL.
                        if (!TextUtils.isEmpty(json.getString("first_frame"))) {
                            info.mBigPicAddress = json.getString("first_frame");
                            info.mAddress = json.getString("first_frame");
                            info.mImgType = 1;
                        }
                        info.faceUrl = json.getString("cover_url");
                        // The new video goes to the front of the list, then the adapter, grid and
                        // pager are refreshed and page 0 is selected.
                        mImgInfos.add(0, info);

                        mImageAdapter.notifyDataSetChanged();
                        mDragGrid.setMediaList(mImgInfos, false);
                        mGallery.setCurrentItem(0);
                        onPageSelected(0);
                        mIsEdited = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onException(RouteIntent routeIntent, Exception e) {

            }
        }).action(this);
    }

    /**
     * Shows the loading dialog, which onFinished dismisses after either success or failure. A pass
     * value of 1 opens the video center, and any other value shows the server message with its
     * forward URL. A failed request also opens the video center, so only an explicit refusal
     * blocks adding a video.
     */
    public void checkVideoAbility() {
        mLoadingDialog.show();
        Map<String, String> paramMap = new HashMap<String, String>();
        ApiExecManager.getInstance().asyncThorRequest("itemappser", "fk.checkVideo", "1.0", paramMap, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                JSONObject json = JSON.parseObject(s);
                if (json.getIntValue("pass") == 1) {
                    toVideoCenter();
                } else {
                    showNoVideoDlg(json.getString("message"), json.getString("forwardUrl"));
                }
            }

            @Override
            public void onFail(IRequestError iRequestError) {
                toVideoCenter();
            }

            @Override
            public void onFinished() {
                mLoadingDialog.dismiss();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public boolean isSupportSwipeBack() {
        return false;
    }
}
