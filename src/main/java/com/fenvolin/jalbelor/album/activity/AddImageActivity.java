/*
 * Lets the user pick images from the device media store, grouped into one album per folder plus an
 * all-images album, and returns the chosen file paths to the caller in an "imgs" extra. onCreate
 * reads the launch options and wires the views. onResume loads the media store on a worker thread
 * into imageMap, albumMap, albumKeys and pathToIdMap, then refreshGrid binds the selected album's
 * ids to ImageGridAdapter. Grid taps are routed by key, either to header tiles (camera, barcode
 * scan, sample page) or to selection and preview, with selectedIds and each ImageEntry.selected
 * flag kept in step. Picked images are resized through WDImageUtils and checked by
 * checkImagesValid before setResult and finish.
 */
package com.fenvolin.jalbelor.album.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvolin.android.lib.wdutils.WDAppUtils;
import com.fenvolin.android.lib.wdutils.WDDeviceUtils;
import com.fenvolin.android.lib.wdutils.WDPreferenceUtils;
import com.fenvolin.android.lib.wdutils.WDSystemUtils;
import com.fenvolin.android.lib.wdutils.WDToastUtils;
import com.fenvolin.lib.apmaspects.LaunchActivityTrace;
import com.fenvolin.jalbelor.album.R;
import com.fenvolin.jalbelor.album.adapter.AlbumListAdapter;
import com.fenvolin.jalbelor.album.loader.ThumbnailLoader;
import com.fenvolin.jalbelor.base.ui.activity.BaseActivity;
import com.fenvolin.jalbelor.base.util.SendStatisticsLog;
import com.fenvolin.jalbelor.base.util.WDBusinessUtils;
import com.fenvolin.jalbelor.base.util.WDImageUtils;
import com.fenvolin.jalbelor.base.util.WDWebPageHelper;
import com.fenvolin.jalbelor.boostbus.api.IBoostbusService;
import com.fenvolin.jalbelor.image.api.IImageService;
import com.qualator.framework.Framework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Hosts the picker page and keeps all album and selection state in its fields, so a new activity
 * instance starts from an empty selection and reloads the media store.
 */
public class AddImageActivity extends BaseActivity {
    private View albumListLayout;
    private AlbumListAdapter albumAdapter;
    /**
     * Index into albumKeys of the album shown in the grid; index 0 holds the all-images album once
     * any image has been loaded.
     */
    private int selectedAlbumIndex = 0;
    private ListView albumListView;
    private GridView imageGrid;
    private ImageGridAdapter imageAdapter;
    /**
     * Ids of picked images in the order they were picked; every id here should also have its
     * ImageEntry.selected flag set.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();
    /**
     * Album keys in the order of first discovery, which is the all-images key followed by folder
     * paths; this order drives both the grid and the album list.
     */
    private ArrayList<String> albumKeys = new ArrayList<String>();
    private ContentResolver contentResolver;
    private String itemId = "";
    /**
     * Mode 0 finishes as soon as one image is tapped and hides the check boxes; any other value
     * allows multiple picks, shows check boxes and opens a preview on tap.
     */
    private int mode = 1;
    /**
     * Source 1 forces mode 1, turns off the barcode tile and adds the bundle id to results.
     */
    private int source = 0;
    private int maxCount = 1;
    /**
     * Guards onResume so the media store is scanned only once per activity instance.
     */
    private boolean needsLoad = true;
    private TextView completeView;
    private TextView previewView;
    private TextView titleView;
    private Animation pushInAnimation;
    private Animation pushOutAnimation;
    /**
     * Maps an album key (the all-images key or a folder path) to its entry.
     */
    private HashMap<String, AlbumEntry> albumMap = new HashMap<String, AlbumEntry>();
    /**
     * Maps an image id of the form mediaId_pathHash to its entry.
     */
    private HashMap<String, ImageEntry> imageMap = new HashMap<String, ImageEntry>();
    /**
     * Reverse lookup from file path to image id, used to restore the selection from paths returned
     * by the preview page.
     */
    private HashMap<String, String> pathToIdMap = new HashMap<String, String>();
    /**
     * Static so the camera output path survives the activity being recreated; it is also written
     * to and read from the saved instance state.
     */
    private static String cameraTempPath;
    private boolean cameraEnabled = false;
    private boolean barcodeEnabled = false;
    private boolean sampleEnabled = false;
    private boolean rnSampleEnabled = false;
    private String sampleUrl;
    private String rnSampleParams;
    private String fromPage = null;
    /**
     * Temp file that the camera writes into; it is set by openCamera and read back when request
     * 1101 returns.
     */
    private File tempFile;
    /**
     * Maximum width and height passed to the resize helpers; it defaults to the image service's
     * upload width.
     */
    private int limitWidth = 0;
    private String functionName;
    private String bundleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Asks the media scanner on a separate thread to index two paths, so images there can show
        // up in the media store queries; failures are only reported.
        Thread mScanSDThread = new Thread("kdwd_thread_scan_file") {
            public void run() {
                try {
                    MediaScannerConnection.scanFile(Framework.appContext(), new String[]{"kd_jalbelor_ext", WDDeviceUtils.getVShopRootDir(Framework.appContext())}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
                } catch (Throwable tr) {
                    WDBusinessUtils.dealWithException(tr);
                }
            }
        };
        mScanSDThread.start();
        // The scan thread is started before super.onCreate, so it runs while the layout is being
        // built.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_image);
        contentResolver = getContentResolver();
        // All launch options come from intent extras; missing extras fall back to single mode,
        // source 0, one image and no extra header tiles.
        mode = getIntent().getIntExtra("mode", 1);
        source = getIntent().getIntExtra("source", 0);
        maxCount = getIntent().getIntExtra("max", 1);
        cameraEnabled = getIntent().getBooleanExtra("camera", false);
        barcodeEnabled = getIntent().getBooleanExtra("barcode", false);
        rnSampleEnabled = getIntent().getBooleanExtra("isRunRNSampleImage", false);
        rnSampleParams = getIntent().getStringExtra("rnSampleImageParams");
        sampleUrl = getIntent().getStringExtra("sample");
        // Any non-empty sample URL turns on the sample tile; no separate flag is read for it.
        sampleEnabled = !TextUtils.isEmpty(sampleUrl);
        fromPage = getIntent().getStringExtra("from");
        itemId = getIntent().getStringExtra("itemId");
        limitWidth = getIntent().getIntExtra("limitWidth", ((IImageService) Framework.service("image_service")).getUploadImageMaxWidth());
        functionName = getIntent().getStringExtra("function");
        bundleId = getIntent().getStringExtra("prama_bundle_id");
        // Normalised to an empty string so later code can compare fromPage without null checks.
        if (fromPage == null) {
            fromPage = "";
        }
        // Callers with source 1 always get multi-pick behaviour and never the barcode tile,
        // whatever extras they sent.
        if (source == 1) {
            mode = 1;
            barcodeEnabled = false;
        }
        // Restores the last album index from preferences, but it is checked against albumKeys at
        // once below.
        selectedAlbumIndex = WDPreferenceUtils.loadInt(Framework.appContext(), "sp_key_selected_album_index", 0);
        if ("shopDecorate".equalsIgnoreCase(fromPage) && sampleEnabled) {
        	SendStatisticsLog.sendUserLog(R.string.flurry_024006, null, functionName);
        }else if("addGoodsDetail".equalsIgnoreCase(fromPage) && sampleEnabled){
        	SendStatisticsLog.sendUserLog(R.string.flurry_020870, itemId, null);
        }else if("editGoodsDetail".equalsIgnoreCase(fromPage) && sampleEnabled){
        	SendStatisticsLog.sendUserLog(R.string.flurry_0203671, itemId, null);
        }
        // Requests a rescan of the whole external storage root by broadcast, in addition to the
        // scanner connection above.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        // The custom title view shows the album name through setCustomTitle, and tapping it opens
        // or closes the album list.
        View v = LayoutInflater.from(this).inflate(R.layout.add_image_title, null);
        getDecorViewDelegate().setTitleCenterView(v);
        v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleAlbumList();
			}
		});
        titleView = (TextView) v.findViewById(R.id.title_with_icon_name);

        // albumKeys is filled only later by loadAllImages, so at this point the list is empty and
        // the index is reset to 0 and saved back.
        if (selectedAlbumIndex <= 0 || selectedAlbumIndex >= albumKeys.size()) {
            selectedAlbumIndex = 0;
            WDPreferenceUtils.saveInt(Framework.appContext(), "sp_key_selected_album_index", selectedAlbumIndex);
        }
        imageGrid = (GridView) findViewById(R.id.album_imgs_view);
        // A transparent selector removes the default highlight on grid cells.
        imageGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        imageAdapter = new ImageGridAdapter(this);
        imageGrid.setAdapter(imageAdapter);

        completeView = (TextView) findViewById(R.id.complete_view);
        previewView = (TextView) findViewById(R.id.preview_view);
        previewView.setText(R.string.WDSTR_COM_PREVIEW);
        previewView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openPreview(true,0);
			}
		});
        completeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithSelected();
            }
        });
        // Each cell's ViewHolder carries the key bound by getView, so the click is routed by that
        // key rather than by the adapter position.
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder != null && !TextUtils.isEmpty(holder.key)) {
                    // Header tiles use fixed key strings that cannot collide with image ids, which
                    // always contain an underscore between a media id and a hash.
                    if (holder.key.equalsIgnoreCase("camera_key_qualator_2014_06_10") ) {
                        onCameraClick();
                    } else if (holder.key.equalsIgnoreCase("bar_code_key_qualator_2014_06_10")) {
                        openBarCodeScan();
                    } else if (holder.key.equalsIgnoreCase("sample_key_qualator_2014_06_10")) {
                        openSampleImage();
                    } else {
                        // In mode 0 a tap picks the image and may finish the page; in other modes
                        // it opens the preview at that image.
                        if (mode == 0) {
                            selectImage(holder.key);
                        } else {
                            // Header tiles come before the images in the adapter, so one is
                            // subtracted per enabled tile to get the index within the album's id
                            // list. For example, with camera and sample on, grid position 5
                            // becomes image index 3.
                            int imageIndex = holder.position;
                            if (cameraEnabled) {
                                imageIndex--;
                            }
                            if (barcodeEnabled) {
                                imageIndex--;
                            }
                            if (sampleEnabled) {
                                imageIndex--;
                            }
                            // Clamped so that a tap can never produce a negative preview position.
                            if (imageIndex < 0) {
                                imageIndex = 0;
                            }
                            openPreview(false,imageIndex);
                        }
                    }
                }
            }
        });

    }

    protected boolean isNeedTitleBar() {
    	return true;
    }

    /**
     * The title bar back button follows the same cancel path as the hardware back key.
     */
    protected void onBackClick() {
        finishAndCancel();
    }

    @Override
    protected void setCustomTitle(String customTitle) {
        if (titleView != null) {
            titleView.setText(customTitle);
        }
    }

    /**
     * Toggles the picked state of one image, updates the done label and, in mode 0, builds the
     * result and finishes. The analytics event sent first depends on fromPage.
     */
    private void selectImage(String id) {
        try {
            if ("addGoods".equalsIgnoreCase(fromPage)) {
                SendStatisticsLog.sendUserLog(R.string.flurry_020839, itemId, null);
            } else if ("editGoods".equalsIgnoreCase(fromPage)) {
                SendStatisticsLog.sendUserLog(R.string.flurry_020330, itemId, null);
            } else if ("addGoodsDetail".equalsIgnoreCase(fromPage)) {
                SendStatisticsLog.sendUserLog(R.string.flurry_020853, itemId, null);
            } else if ("editGoodsDetail".equalsIgnoreCase(fromPage)) {
                SendStatisticsLog.sendUserLog(R.string.flurry_020360, itemId, null);
            } else if ("shopDecorate".equalsIgnoreCase(fromPage)) {
            	SendStatisticsLog.sendUserLog(R.string.flurry_024005, null, functionName, getString(R.string.album_select_image_album));
            } else if ("shopDecorateHotArea".equalsIgnoreCase(fromPage)) {
            	SendStatisticsLog.sendUserLog(R.string.flurry_120012, null, null);
            }
            // Ids without an entry change nothing, but the label and the mode 0 result are still
            // refreshed.
            ImageEntry imageEntry = imageMap.get(id);
            if (imageEntry != null) {
                // Unpicking is always allowed; picking is refused once maxCount is reached.
                if (imageEntry.selected) {
                    selectedIds.remove(id);
                    imageEntry.selected = false;
                } else {
                    // For example, with maxCount 9 and 9 ids already picked, a tenth tap shows the
                    // warning toast and returns before the label is touched.
                    if (selectedIds.size() >= maxCount) {
                        WDToastUtils.show(Framework.appContext(), getString(R.string.WDSTR_WARN_SELECT_PHOTO_NUM, maxCount));
                        return;
                    }
                    selectedIds.add(id);
                    imageEntry.selected = true;
                }
            }
            // The counter is shown only in multi-pick mode with at least one pick, e.g. done
            // (3/9); otherwise the plain label is used.
            int count = selectedIds.size();
            if (count > 0 && mode != 0) {
                completeView.setText(getString(R.string.WDSTR_COM_DONE) + "(" + count + "/" + maxCount + ")");

            } else {
                completeView.setText(getString(R.string.WDSTR_COM_DONE));
            }
            // Each branch below breaks after adding one path, so only the first picked id that has
            // an entry produces a result.
            if (mode == 0 && !selectedIds.isEmpty()) {
                ArrayList<String> imgArr = new ArrayList<String>();
                for (int i = 0; i < selectedIds.size(); i++) {
                    try {
                        String sid = selectedIds.get(i);
                        if (imageMap.containsKey(sid)) {
                            ImageEntry entry = imageMap.get(sid);
                            if (entry != null) {
                                String path = "";
                                // The credentinal page gets a resize at quality 100; every other
                                // page gets the default resize.
                                if (fromPage != null && fromPage.equals("credentinal")) {
                                    path = WDImageUtils.createFormatBmpWithQuality(entry.path, limitWidth, limitWidth, 100);
                                } else {
                                    path = WDImageUtils.createFormatBmp(entry.path, limitWidth, limitWidth);
                                }
                                // If resizing yields no path, resolveImagePath is tried next, and
                                // if that also yields nothing the raw path is used.
                                if (!TextUtils.isEmpty(path)) {
                                    imgArr.add(path);
                                    break;
                                } else {
                                    path = resolveImagePath(entry);
                                    if (!TextUtils.isEmpty(path)) {
                                        imgArr.add(path);
                                        break;
                                    } else {
                                        imgArr.add(entry.path);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        WDBusinessUtils.dealWithException(e);
                    }
                }
                // An unreadable image cancels the finish; the id is unpicked so the user can
                // choose another one.
                if(checkImagesValid(imgArr)){
	                Intent data = new Intent();
	                data.putStringArrayListExtra("imgs", imgArr);
	                setResult(RESULT_OK, data);
	                finish();
                }else{
                	getDecorViewDelegate().dismissLoadingDialog();
                	selectedIds.remove(id);
                	imageMap.get(id).selected = false;
                }
            }
        } catch (Exception e) {
            WDBusinessUtils.dealWithException(e);
        }
    }

    /**
     * Shows or hides the album overlay with slide animations; the views, animations and adapter
     * are created on first use.
     */
    private void toggleAlbumList(){
    	if (albumListLayout == null) {
            pushInAnimation = AnimationUtils.loadAnimation(this,R.anim.push_bottom_in);
            // The overlay stays transparent while it slides in and is dimmed with semi-transparent
            // black only when the animation ends; it turns transparent again as soon as it starts
            // to slide out.
            pushInAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    albumListLayout.setBackgroundColor(Color.TRANSPARENT);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    albumListLayout.setBackgroundColor(0x77000000);
                }
            });
            pushOutAnimation = AnimationUtils.loadAnimation(this,R.anim.push_bottom_out);
            pushOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    albumListLayout.setBackgroundColor(Color.TRANSPARENT);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });

            albumListLayout = findViewById(R.id.album_listlayout);
            albumListView = (ListView) findViewById(R.id.album_listview);
            albumAdapter = new AlbumListAdapter(this);
            // The album list is built from albumKeys as they are at the first opening, skipping
            // any key without an entry.
            ArrayList<AlbumEntry> sortList = new ArrayList<AlbumEntry>();
            for (String key : albumKeys) {
                AlbumEntry entry = albumMap.get(key);
                if (entry != null) {
                    sortList.add(entry);
                }
            }
            albumAdapter.setAlbums(sortList);
            albumListView.setAdapter(albumAdapter);

            // Tapping the dimmed area outside the list closes the overlay.
            albumListLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    albumListLayout.setVisibility(View.GONE);
                    albumListLayout.startAnimation(pushOutAnimation);
                }
            });
            albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // List positions match albumKeys indexes because every key added during
                    // loading has an entry in albumMap.
                    selectedAlbumIndex = position;
                    albumAdapter.setSelectedPosition(selectedAlbumIndex);
                    albumAdapter.notifyDataSetChanged();
                    albumListLayout.setVisibility(View.GONE);
                    albumListLayout.startAnimation(pushOutAnimation);
                    refreshGrid();
                }
            });
        }
        // Visibility is changed before the animation starts, so a second toggle during an
        // animation goes the other way.
        if (albumListLayout.getVisibility() == View.VISIBLE) {
            albumListLayout.setVisibility(View.GONE);
            albumListLayout.startAnimation(pushOutAnimation);
        } else {
            albumListLayout.setVisibility(View.VISIBLE);
            albumListLayout.startAnimation(pushInAnimation);
        }
    }

    /**
     * Loads images only on the first resume; later resumes, for example after the camera or
     * preview returns, keep the current albums and selection.
     */
    @Override
    protected void onResume() {
        if (needsLoad) {
            needsLoad = false;
            // Passing null leaves just the header tiles in the grid while the scan runs.
            imageAdapter.setItems(null);
            getDecorViewDelegate().showLoadingDialog();
            try {
                // loadAllImages runs off the UI thread, and the grid is refreshed on the UI thread
                // only after the scan has finished filling the maps.
                Thread mLoadSDThread = new Thread("kdwd_thread_load_img") {
                    public void run() {
                        loadAllImages();
                        WDSystemUtils.runInUIThread(new Runnable() {
                            public void run() {
                                try {
                                    // With no images found, the grid keeps only the header tiles
                                    // set before loading began.
                                    if (!albumKeys.isEmpty()) {
                                        refreshGrid();
                                    }
                                    getDecorViewDelegate().dismissLoadingDialog();
                                } catch (Throwable tr) {
                                    tr.printStackTrace();
                                    WDBusinessUtils.dealWithException(tr);
                                }
                            }
                        });
                    }
                };
                mLoadSDThread.start();
            } catch (Exception e) {
                e.printStackTrace();
                WDBusinessUtils.dealWithException(e);
            } catch (Error e) {
                e.printStackTrace();
                WDBusinessUtils.dealWithException(e);
            }
        }
        super.onResume();
    }

    /**
     * A first back press closes the album overlay if it is open, otherwise it cancels the page;
     * repeated key events and other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (albumListLayout != null && albumListLayout.getVisibility() == View.VISIBLE) {
                albumListLayout.setVisibility(View.GONE);
                albumListLayout.startAnimation(pushOutAnimation);
            } else {
            	finishAndCancel();
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Scans external storage first, so an image found there keeps its entry if the same id also
     * appears in internal storage.
     */
    private void loadAllImages() {
        try {
            scanImagesFrom(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            scanImagesFrom(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        } catch (Exception e) {
            WDBusinessUtils.dealWithException(e);
        }
    }

    /**
     * Reads every image row from one media store table into imageMap and the album maps. Rows come
     * newest first by modification date, so each album's first image, which becomes its cover and
     * date, is its newest one.
     */
    private void scanImagesFrom(Uri contentUri) {
    	Cursor mCursor = null;
        try {
        	// Images inside the app's own temp picture folder are left out of every album.
        	String ignorePath = WDDeviceUtils.getVShopRootDir(Framework.appContext()) + File.separator + WDBusinessUtils.getTempPicDir();
            String[] projection = new String[]{Media._ID, Media.DISPLAY_NAME, Media.DATA, Media.DATE_TAKEN};
            mCursor = getContentResolver().query(contentUri, projection, null, null, Media.DATE_MODIFIED + " desc");
            if (mCursor != null && mCursor.moveToFirst()) {
                do {
                    try {
                        String path = mCursor.getString(mCursor.getColumnIndex(Media.DATA));
                        // The id joins the media store id and the path hash, e.g. 42 and -918 give
                        // "42_-918"; resolveImagePath later takes the part before the first
                        // underscore back as the media id.
                        String id = String.valueOf(mCursor.getLong(mCursor.getColumnIndex(Media._ID))) + "_" + String.valueOf(path.hashCode());
                        // Ids already seen are skipped, so a row repeated in a later table adds
                        // nothing.
                        if (!imageMap.containsKey(id)) {
                            File f = new File(path);
                            String displayName = f.getParentFile().getName();
                            String folder = f.getParent();
                            // continue in this do-while goes on to moveToNext, so skipped rows do
                            // not end the scan.
                            if (folder.equalsIgnoreCase(ignorePath)) {
                                continue;
                            }
                            String date = mCursor.getString(mCursor.getColumnIndex(Media.DATE_TAKEN));
                            ImageEntry imgEntry = new ImageEntry();
                            imgEntry.dateTaken = date;
                            imgEntry.path = path;
                            imgEntry.id = id;
                            imageMap.put(id, imgEntry);
                            pathToIdMap.put(imgEntry.path, id);
                            // The all-images album is created on the very first image, before that
                            // image's folder album, which places its key at index 0 of albumKeys.
                            AlbumEntry albumAllEntry = albumMap.get("all_album_key_qualator_2014_06_10");
                            if (!albumMap.containsKey("all_album_key_qualator_2014_06_10")) {
                                albumAllEntry = new AlbumEntry();
                                albumAllEntry.name = getString(R.string.WDSTR_MYSHOP_ALL_PICTURE_TEXT);
                                albumAllEntry.folderPath = folder;
                                albumAllEntry.imageIds.add(id);
                                albumAllEntry.imageCount += 1;
                                albumAllEntry.dateTaken = date;
                                if (TextUtils.isEmpty(albumAllEntry.coverPath)) {
                                    albumAllEntry.coverPath = path;
                                }
                                if (TextUtils.isEmpty(albumAllEntry.coverId)) {
                                    albumAllEntry.coverId = id;
                                }
                                albumMap.put("all_album_key_qualator_2014_06_10", albumAllEntry);
                                albumKeys.add("all_album_key_qualator_2014_06_10");
                            } else {
                                albumAllEntry.imageCount += 1;
                                albumAllEntry.imageIds.add(id);
                            }
                            // Folder albums are keyed by the full parent path and named after the
                            // folder's last path segment.
                            AlbumEntry albumEntry = albumMap.get(folder);
                            if (albumEntry == null) {
                                albumEntry = new AlbumEntry();
                                albumEntry.name = displayName;
                                albumEntry.folderPath = folder;
                                albumEntry.imageIds.add(id);
                                albumEntry.imageCount += 1;
                                albumEntry.dateTaken = date;
                                if (TextUtils.isEmpty(albumEntry.coverPath)) {
                                    albumEntry.coverPath = path;
                                }
                                if (TextUtils.isEmpty(albumEntry.coverId)) {
                                    albumEntry.coverId = id;
                                }
                                albumMap.put(folder, albumEntry);
                                albumKeys.add(folder);
                            } else {
                                albumEntry.imageCount += 1;
                                albumEntry.imageIds.add(id);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        WDBusinessUtils.dealWithException(e);
                    }
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            WDBusinessUtils.dealWithException(e);
        } finally {
            // The cursor is closed whether the loop ends normally or by an exception.
            if(mCursor != null){
            	mCursor.close();
            }
        }
    }

    /**
     * Shows the selected album's ids in the grid and its name in the title; an index outside
     * albumKeys throws inside the try and is only reported, leaving the grid as it was.
     */
    private void refreshGrid() {
        try {
            if (albumKeys != null && !albumKeys.isEmpty()) {
                String targetAlbumKey = albumKeys.get(selectedAlbumIndex);
                AlbumEntry albumEntry = albumMap.get(targetAlbumKey);
                if (albumEntry != null) {
                    imageAdapter.setItems(albumEntry.imageIds);
                    setCustomTitle(albumEntry.name);
                } else {
                    imageAdapter.setItems(null);
                }
            } else {
                imageAdapter.setItems(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WDBusinessUtils.dealWithException(e);
        }
    }

    /**
     * Returns the live id list of the selected album, not a copy, or null when there are no albums
     * or the lookup fails.
     */
    private ArrayList<String> getCurrentAlbumImages() {
        try {
            if (albumKeys != null && !albumKeys.isEmpty()) {
                String targetAlbumKey = albumKeys.get(selectedAlbumIndex);
                AlbumEntry albumEntry = albumMap.get(targetAlbumKey);
                if (albumEntry != null) {
                    return albumEntry.imageIds;
                }
            }
        } catch (Exception e) {
            WDBusinessUtils.dealWithException(e);
        }
        return null;
    }

    /**
     * Handles three request codes: 1101 camera, 1102 code scan and 3000 preview; any other code
     * goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 1101) {
                if (resultCode == RESULT_OK) {
                    // A camera result replaces any gallery picks, and only the new photo is
                    // returned.
                    selectedIds.clear();
                    // Prefers the temp file of this instance and otherwise uses the static path,
                    // which is restored from saved state if the activity was recreated while the
                    // camera was open.
                    if(null != tempFile && !TextUtils.isEmpty(tempFile.getPath())){
                    	cameraTempPath = tempFile.getPath();
                    }
                    // Falls back to the raw camera file when resizing yields no path.
                    String path = WDImageUtils.createFormatBmp(cameraTempPath, limitWidth, limitWidth);
                    if (TextUtils.isEmpty(path)) {
                        path = cameraTempPath;
                    }
                    if (!TextUtils.isEmpty(path)) {
                        ArrayList<String> imgArr = new ArrayList<String>();
                        imgArr.add(path);
                        Intent result = new Intent();
                        result.putStringArrayListExtra("imgs", imgArr);
                        // Source 1 callers get their bundle id echoed back with the result.
                        if (source == 1){
                            result.putExtra("prama_bundle_id",bundleId);
                        }
                        setResult(RESULT_OK, result);
                        finish();
                    }
                }
            } else if (requestCode == 1102) {
                // The scanned text is returned in the same imgs list as one entry prefixed with
                // "text:", so callers tell it apart from file paths.
                if (resultCode == RESULT_OK) {
                    ArrayList<String> imgArr = new ArrayList<String>();
                    imgArr.add("text:" + data.getStringExtra("text"));
                    Intent result = new Intent();
                    result.putStringArrayListExtra("imgs", imgArr);
                    setResult(RESULT_OK, result);
                    finish();
                }
            } else if (requestCode == 3000){
                if (resultCode == RESULT_OK) {
                    handleImagesResult(data);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WDBusinessUtils.dealWithException(e);
        }
    }

    /**
     * A backFlag of "1" means the preview page confirmed its list, which is passed straight to the
     * caller; otherwise the paths are mapped back to ids and replace the current selection.
     */
    private void handleImagesResult(Intent data){
        ArrayList<String> pathList = data.getStringArrayListExtra("imgs");
        String backFlag = data.getStringExtra("backFlag");
        if ("1".equals(backFlag)) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("imgs",pathList);
            if (source == 1){
                intent.putExtra("prama_bundle_id",bundleId);
            }
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Paths with no known id, such as files not found by the scan, are dropped.
            if (selectedIds != null) {
                ArrayList<String> selectedId = new ArrayList<>();
                for (String selectPath : pathList) {
                    String selectedImageId = pathToIdMap.get(selectPath);
                    if (!TextUtils.isEmpty(selectedImageId)) {
                        selectedId.add(selectedImageId);
                    }
                }
                // Clears the flags of the old selection before the list is emptied, so no stale
                // check marks remain in the grid.
                Iterator<String> it = selectedIds.iterator();
                while (it.hasNext()) {
                    String id = it.next();
                    ImageEntry entry = imageMap.get(id);
                    if (entry != null) {
                        entry.selected = false;
                        it.remove();
                    }
                }
                selectedIds.clear();
                it = selectedId.iterator();
                while (it.hasNext()) {
                    String id = it.next();
                    ImageEntry entry = imageMap.get(id);
                    if (entry != null) {
                        entry.selected = true;
                        selectedIds.add(id);
                        it.remove();
                    }
                }
                int count = selectedIds.size();
                // Unlike selectImage, this always shows the counter, even when it is 0.
                completeView.setText(getString(R.string.WDSTR_COM_DONE) + "(" + count + "/" + maxCount + ")");
                if (!selectedIds.isEmpty()) {
                    previewView.setTextColor(getResources().getColor(R.color.wd_color_202));
                } else {
                    previewView.setTextColor(getResources().getColor(R.color.wd_color_204));
                }
                imageAdapter.notifyDataSetChanged();
            }
        }

    }
    /**
     * Opens the preview page for either the current picks or the whole current album, starting at
     * pos; its answer comes back as request 3000.
     */
    private void openPreview(boolean isSelected,int pos) {
    	SendStatisticsLog.sendUserLog(R.string.flurry_020845, null, null);
        ArrayList<String> targetList = null;

        // The tapped position indexes the album list; the preview button passes 0 with the
        // selection list.
        if(isSelected){
        	targetList = selectedIds;
    	}else{
    		targetList = getCurrentAlbumImages();
    	}
        // Nothing opens when the chosen list is empty, for example when the preview button is
        // tapped with no picks.
        if (targetList == null || targetList.isEmpty()) {
            return;
        }
        getDecorViewDelegate().showLoadingDialog();
        int previewPosition = pos;
        ArrayList<String> viewTargetList = new ArrayList<String>();
        // Large albums only pass the tapped image to the preview page
        if(targetList.size() <= 500){
            for (int i = 0; i < targetList.size(); i++) {
                String id = targetList.get(i);
                ImageEntry entry = imageMap.get(id);
                if (entry != null && entry.path != null) {
                    viewTargetList.add(entry.path);
                }
            }
        }else{
            // For example, in an album of 800 images a tap at index 650 sends a one-path list and
            // start position 0.
            if(previewPosition >= 0 && previewPosition < targetList.size()){
                String id = targetList.get(previewPosition);
                ImageEntry entry = imageMap.get(id);
                if (entry != null && entry.path != null) {
                    viewTargetList.add(entry.path);
                }
            }
            previewPosition = 0;
        }

        // The current picks are sent as paths, so the preview page can show which images are
        // already chosen.
        ArrayList<String> selectList = new ArrayList<String>();
        for (int i = 0; i < selectedIds.size(); i++) {
            String id = selectedIds.get(i);
            ImageEntry entry = imageMap.get(id);
            if (entry != null && entry.path != null) {
                selectList.add(entry.path);
            }
        }
        Bundle b = new Bundle();
        b.putSerializable("showImgs", viewTargetList);
        b.putSerializable("imgs", selectList);
        b.putInt("mode", mode);
        b.putInt("limitWidth", limitWidth);
        b.putInt("source", source);
        b.putInt("preViewPos", previewPosition);
        b.putInt("max", maxCount);
        IBoostbusService boostbusService = (IBoostbusService) Framework.service("boostbus_service");
        // The request code 3000 must match the preview branch in onActivityResult.
        boostbusService.openPageForResult(this, "ALBrowseImagePage", b, Intent.FLAG_ACTIVITY_CLEAR_TOP, 3000);
        getDecorViewDelegate().dismissLoadingDialog();
    }

    private void onCameraClick() {
        openCamera();
    }

    /**
     * Sends the analytics event for fromPage, checks storage, creates a temp file and launches the
     * system camera with request 1101.
     */
    private void openCamera() {
        if ("addGoods".equalsIgnoreCase(fromPage)) {
            SendStatisticsLog.sendUserLog(R.string.flurry_020838, itemId, null);
        } else if ("editGoods".equalsIgnoreCase(fromPage)) {
            SendStatisticsLog.sendUserLog(R.string.flurry_020329, itemId, null);
        } else if ("addGoodsDetail".equalsIgnoreCase(fromPage)) {
            SendStatisticsLog.sendUserLog(R.string.flurry_020852, itemId, null);
        } else if ("editGoodsDetail".equalsIgnoreCase(fromPage)) {
            SendStatisticsLog.sendUserLog(R.string.flurry_020359, itemId, null);
        } else if ("shopDecorate".equalsIgnoreCase(fromPage)) {
            SendStatisticsLog.sendUserLog(R.string.flurry_024005, null, functionName, getString(R.string.album_select_image_camera));
        }else if ("shopDecorateHotArea".equalsIgnoreCase(fromPage)) {
            SendStatisticsLog.sendUserLog(R.string.flurry_120011, null, null);
        }
        // Without ready storage or a temp file the camera is never launched, and the same
        // no-storage toast is shown in both cases.
        if (!WDDeviceUtils.isSdcardReady()) {
            WDToastUtils.show(Framework.appContext(), R.string.WDSTR_WARN_NO_SDCARD);
            return;
        }
        tempFile = WDBusinessUtils.createTempFile();
        if (tempFile != null) {
            // The path is stored in the static field so it can be saved in onSaveInstanceState and
            // read back if the activity is recreated.
            cameraTempPath = tempFile.getAbsolutePath();
        } else {
            WDToastUtils.show(Framework.appContext(), R.string.WDSTR_WARN_NO_SDCARD);
            return;
        }
        if (!WDAppUtils.canToCamera(Framework.appContext())) {
            WDToastUtils.show(Framework.appContext(), R.string.WDSTR_WARN_NO_CAMERA);
        } else {
            try {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT makes the camera write the full photo into the temp file rather
                // than return it in the result intent.
                Uri uri = Uri.fromFile(tempFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The trace hook is called with the same intent and request code just before the
                // real start.
                LaunchActivityTrace.aspectOf().beforeStartActivityForResult(intent, 1101, AddImageActivity.this);
                startActivityForResult(intent, 1101);
            } catch (Exception e) {
                WDBusinessUtils.dealWithException(e);
                WDToastUtils.show(Framework.appContext(), R.string.WDSTR_WARN_NO_CAMERA);
            }
        }
    }
    
    /**
     * Opens the scan page through the boostbus service; its text result arrives as request 1102.
     */
    private void openBarCodeScan(){
    	SendStatisticsLog.sendUserLog(R.string.flurry_090800, null, null);
    	IBoostbusService boostbusService = (IBoostbusService) Framework.service("boostbus_service");
        boostbusService.openPageForResult(this, "UNIScanCodeService", Intent.FLAG_ACTIVITY_CLEAR_TOP,
                1102);
    }
    
    /**
     * Opens the sample page as a React Native page when asked to and the platform is Jelly Bean or
     * later, otherwise as a web page; neither path returns a result here.
     */
    private void openSampleImage() {
        if ("shopDecorate".equalsIgnoreCase(fromPage)) {
            SendStatisticsLog.sendUserLog(R.string.flurry_024005, null, functionName, getString(R.string.album_select_image_sample));
        }else if("addGoodsDetail".equalsIgnoreCase(fromPage)){
    		SendStatisticsLog.sendUserLog(R.string.flurry_020869, itemId, null);
        }else if("editGoodsDetail".equalsIgnoreCase(fromPage)){
    		SendStatisticsLog.sendUserLog(R.string.flurry_0203670, itemId, null);
        }else if ("shopDecorateHotArea".equalsIgnoreCase(fromPage)) {
            SendStatisticsLog.sendUserLog(R.string.flurry_120010, null, null);
        }
    	logger.d("toSampleImage isRNSampleImage:" + rnSampleEnabled + ", rnParams:" + rnSampleParams);
        if (rnSampleEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            logger.d("toSampleImage launch RN");
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.album_web_title_sample));
            bundle.putString("url", sampleUrl);
            bundle.putString("module", "DecorateRN");
            bundle.putString("data", rnSampleParams);
            IBoostbusService boostbusService = (IBoostbusService) Framework.service("boostbus_service");
            boostbusService.openPage(this, "ReactNativePage", bundle);
        } else {
            logger.d("toSampleImage launch WebView");
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.album_web_title_sample));
            bundle.putString("url", sampleUrl);
            WDWebPageHelper.openWebPage(this, bundle);
        }
    }

    /**
     * Decodes a downsampled and rotated bitmap as the fallback when the thumbnail loader yields no
     * drawable; returns null for empty paths, undecodable files or failures.
     */
    private Bitmap decodeBitmap(String path) {
        Bitmap bitmap = null;
        if(!TextUtils.isEmpty(path)){
            try {
                int degree = WDImageUtils.readPictureDegree(path);
                Options newOpt = new Options();
                // The first decode reads only the dimensions, so files that cannot be decoded are
                // rejected before any pixels are loaded.
                newOpt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, newOpt);
                if (newOpt.outWidth > 0 && newOpt.outHeight > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    // The sample size is aimed at a quarter of the screen width, e.g. 270 px on a
                    // 1080 px screen, since grid cells are about a third of it.
                    int inSampleSize = WDDeviceUtils.getScreenWidth(Framework.appContext()) / 4;
                    newOpt.inSampleSize = WDImageUtils.calculateInSampleSize(newOpt, inSampleSize);
                    newOpt.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeFile(path, newOpt);
                    // After the full decode outWidth and outHeight hold the sampled size, so the
                    // rotation covers the whole bitmap.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, newOpt.outWidth, newOpt.outHeight, matrix, true);
                    if (bitmap != null) {
                        bitmap = WDImageUtils.scaleBitmap(bitmap, 1.0d);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                WDBusinessUtils.dealWithException(e);
            } catch (Error e) {
                e.printStackTrace();
                WDBusinessUtils.dealWithException(e);
                WDToastUtils.show(Framework.appContext(), R.string.WDSTR_WARN_ARRANGE_MEMORY);
            } 
        }
        return bitmap;
    }
    
    /**
     * Returns false, after posting a toast on the UI thread, as soon as one path cannot be decoded
     * to positive dimensions; an empty list or an exception counts as valid.
     */
    private boolean checkImagesValid(ArrayList<String> imgPaths){
    	if(imgPaths == null || imgPaths.isEmpty()){
    		return true;
    	}
    	try{
	    	for(int i = 0 ; i < imgPaths.size(); i++){
	    		BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgPaths.get(i), options);
                // The toast goes through runOnUiThread because this method is also called from the
                // worker thread in finishWithSelected.
                if(options.outWidth <= 0 || options.outHeight <= 0){
                	runOnUiThread(new Runnable(){
						@Override
						public void run() {
							WDToastUtils.show(Framework.appContext(), R.string.WDSTR_WARN_HAVE_ERROR_PIC);
						}});
                	return false;
                }
	    	}
			return true;
    	}catch(Exception e){
    		e.printStackTrace();
    		WDBusinessUtils.dealWithException(e);
        	return true;
    	}
    }

    /**
     * Returns the original path if it decodes, otherwise writes the media store mini thumbnail to
     * a temp JPEG and returns that path; returns null if neither works.
     */
    private String resolveImagePath(ImageEntry entry) {
        String path = null;
        FileOutputStream fos = null;
        try {
            if (entry != null && entry.id != null && entry.path != null) {
                Options opts = new Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(entry.path, opts);
                if (opts.outWidth > 0 && opts.outHeight > 0) {
                    path = entry.path;
                } else {
                    // Fall back to the media store thumbnail when the original cannot be decoded
                    String id = entry.id.substring(0, entry.id.indexOf('_'));
                    // The media id is the part of the entry id before its first underscore, as
                    // built in scanImagesFrom.
                    Options options = new Options();
                    Bitmap thumbnail = Thumbnails.getThumbnail(contentResolver, Long.parseLong(id), Thumbnails.MINI_KIND, options);
                    // The temp file is written only when the thumbnail options report positive
                    // dimensions, at the image service's upload quality.
                    if (options.outWidth > 0 && options.outHeight > 0) {
                        File file = WDBusinessUtils.createTempFile();
                        path = file.getAbsolutePath();
                        fos = new FileOutputStream(file);
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, ((IImageService) Framework.service("image_service")).getUploadImageQuality(), fos);
                    }
                    // The thumbnail bitmap is recycled after use whether or not it was written.
                    if (thumbnail != null) {
                        thumbnail.recycle();
                    }
                }
            }
        } catch (Exception tr) {
            tr.printStackTrace();
            WDBusinessUtils.dealWithException(tr);
        } finally {
            // The stream is closed in finally so a failed compress does not leave the temp file
            // open.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    WDBusinessUtils.dealWithException(e);
                }
            }
        }
        return path;
    }

    /**
     * Restores the camera path only when the static field is empty, for example after the process
     * was restarted while the camera was open.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            if (TextUtils.isEmpty(cameraTempPath)) {
                cameraTempPath = savedInstanceState.getString("cameraTempFile");
            }
        } catch (Exception e) {
            e.printStackTrace();
            WDBusinessUtils.dealWithException(e);
        } finally {
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

    /**
     * Saves the camera path so request 1101 can still find the photo after the activity is
     * recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            if (!TextUtils.isEmpty(cameraTempPath)) {
                outState.putString("cameraTempFile", cameraTempPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WDBusinessUtils.dealWithException(e);
        } finally {
            super.onSaveInstanceState(outState);
        }
    }
    
    /**
     * Sends the cancel analytics event for fromPage and closes the page; H5 callers get RESULT_OK
     * with an empty list instead of a cancelled result.
     */
    private void finishAndCancel(){
    	if ("shopDecorate".equalsIgnoreCase(fromPage)) {
    		SendStatisticsLog.sendUserLog(R.string.flurry_024005, null, functionName, getString(R.string.album_select_image_cancel));
    	}else if("shopDecorateHotArea".equalsIgnoreCase(fromPage)){
    		SendStatisticsLog.sendUserLog(R.string.flurry_120013, null, null);
    	}
    	if("from_H5".equalsIgnoreCase(fromPage)){
    		ArrayList<String> imgArr = new ArrayList<String>();
    		Intent result = new Intent();
    		result.putStringArrayListExtra("imgs", imgArr);
    		setResult(RESULT_OK, result);
    	}
        this.finish();
    }
    
    /**
     * Resizes every picked image on a worker thread, checks them and returns them to the caller;
     * with nothing picked it only shows a toast.
     */
    private void finishWithSelected(){
    	if (selectedIds != null && !selectedIds.isEmpty()) {
            getDecorViewDelegate().showLoadingDialog(getString(R.string.WDSTR_COM_PLEASE_WAITING));
            try{
            	// The loop reads selectedIds and imageMap from this thread while the loading
            	// dialog covers the page.
            	Thread formatThread = new Thread("kdwd_thread_format_map"){
            		@Override
            		public void run(){
            			try{
	            			ArrayList<String> imgArr = new ArrayList<String>();
	            			boolean hasFinishedThread = false;
	                        // Each picked image is resized; if that fails resolveImagePath is
	                        // tried, and if that also fails the raw path is added and the loop
	                        // stops.
	                        for (int i = 0; i < selectedIds.size(); i++) {
	                            try {
	                                String id = selectedIds.get(i);
	                                if (imageMap.containsKey(id)) {
	                                    ImageEntry entry = imageMap.get(id);
	                                    if (entry != null) {
	                                        String path = WDImageUtils.createFormatBmp(entry.path, limitWidth, limitWidth);
	                                        if (!TextUtils.isEmpty(path)) {
	                                            imgArr.add(path);
	                                        } else {
	                                            String resolvedPath = resolveImagePath(entry);
	                                            if (!TextUtils.isEmpty(resolvedPath)) {
	                                                imgArr.add(resolvedPath);
	                                            } else {
	                                                imgArr.add(entry.path);
	                                                hasFinishedThread = true;
	                                                break;
	                                            }
	                                        }
	                                        // When resizing returns the original path itself, the
	                                        // loop stops at that image.
	                                        if (entry.path.equals(path)) {
	                                            hasFinishedThread = true;
	                                            break;
	                                        }
	                                    }
	                                }
	                            } catch (Exception e) {
	                                e.printStackTrace();
	                                WDBusinessUtils.dealWithException(e);
	                            }
	                        }
	                        // If the loop stopped early the thread only dismisses the dialog and
	                        // sets no result; otherwise the resized paths are returned in pick
	                        // order.
	                        if(checkImagesValid(imgArr)){
			                    if (hasFinishedThread) {
			                        getDecorViewDelegate().dismissLoadingDialog();
		                            return;
			                    }
		                        Intent result = new Intent();
		                        result.putStringArrayListExtra("imgs", imgArr);
		                        // As with the camera result, source 1 callers get their bundle id
		                        // back.
		                        if (source == 1){
		                            result.putExtra("prama_bundle_id",bundleId);
		                        }
		                        setResult(RESULT_OK, result);
		                        finish();
	                        }else{
	                        	getDecorViewDelegate().dismissLoadingDialog();
	                        }
                    	} catch (Exception e) {
	                        e.printStackTrace();
	                        WDBusinessUtils.dealWithException(e);
	                    } catch (Error e) {
	                        e.printStackTrace();
	                        WDBusinessUtils.dealWithException(e);
	                    }
            		}
            	};
            	formatThread.start();
            } catch (Exception e) {
                e.printStackTrace();
                WDBusinessUtils.dealWithException(e);
            } catch (Error e) {
                e.printStackTrace();
                WDBusinessUtils.dealWithException(e);
            }
        }else {
            WDToastUtils.show(Framework.appContext(), R.string.WDSTR_MYSHOP_SELECT_NE_PICTURE);
        }
    }

    /**
     * Backs the image grid: header tiles first, then the album's image ids, drawn as square cells
     * whose thumbnails are loaded through ThumbnailLoader.
     */
    class ImageGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<String> items = new ArrayList<String>();
        private final int itemSize;
        /**
         * The most recently bound image keys, newest first, capped at visibleCount; the stale
         * check tells ThumbnailLoader to skip keys that have left this list.
         */
        private ArrayList<String> recentIds = new ArrayList<String>();
        private int visibleCount = 0;
        
        public ImageGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // Cells are a third of the screen width after a 24 dp margin; for example, with a 1080
            // px screen and 72 px from dip2px, each cell is 336 px.
            itemSize = (WDDeviceUtils.getScreenWidth(Framework.appContext())-WDSystemUtils.dip2px(AddImageActivity.this, 24))/3;
            // Enough keys for a screen of rows plus two spare rows; for example, a 1920 px high
            // screen with 336 px cells gives (5 + 2) * 3 = 21.
            visibleCount = (WDDeviceUtils.getScreenHeight(Framework.appContext())/itemSize+2)*3;
        }

        public int getCount() {
            return items == null ? 0 : items.size();
        }

        public Object getItem(int position) {
            return getImagePath(position);
        }

        public String getImagePath(int position) {
            // Positions outside the list give null rather than throwing.
            return position < getCount() && position >= 0 ? items.get(position) : null;
        }

        public long getItemId(int position) {
            return position < getCount() && position >= 0 ? position : 0;
        }

        /**
         * Rebuilds the items from scratch: header keys in the order camera, sample, barcode, then
         * every non-empty id of the album, so the tap handler's offset math depends on this order.
         */
        public void setItems(ArrayList<String> albumImgs) {
            items.clear();

            if (cameraEnabled) {
                items.add("camera_key_qualator_2014_06_10");
            }
            if (sampleEnabled) {
                items.add("sample_key_qualator_2014_06_10");
            }
            if (barcodeEnabled) {
                items.add("bar_code_key_qualator_2014_06_10");
            }
            if (albumImgs != null) {
                for (int i = 0; i < albumImgs.size(); i++) {
                    if (!TextUtils.isEmpty(albumImgs.get(i))) {
                        items.add(albumImgs.get(i));
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Two layouts are used, and getView relies on this because type 1 holders have no select
         * view.
         */
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Header keys are matched without regard to case, as in the click handler.
         */
        public int getItemViewType(int position) {
            int viewType = 0;
            String path = getImagePath(position);
            if(path != null &&
                    ( path.equalsIgnoreCase("camera_key_qualator_2014_06_10")
                            || path.equalsIgnoreCase("bar_code_key_qualator_2014_06_10")
                            || path.equalsIgnoreCase("sample_key_qualator_2014_06_10"))){
                viewType = 1;
            }
            return viewType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View rootView = null;
            ViewHolder vh = null;
            // New cells are sized to itemSize on their container, and recycled cells keep that
            // size and their holder.
            if (convertView == null) {
                vh = new ViewHolder();
                if (type == 1) {
                    rootView = inflater.inflate(R.layout.item_picture_header, parent, false);
                    vh.imageView = (ImageView) rootView.findViewById(R.id.image);
                } else {
                    rootView = inflater.inflate(R.layout.item_picture, parent, false);
                    vh.imageView = (ImageView) rootView.findViewById(R.id.image);
                    vh.selectView = (ImageView) rootView.findViewById(R.id.select_img_view);
                }
                ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) ((ViewGroup)rootView.findViewById(R.id.rl_container)).getLayoutParams();
                lp.width = itemSize;
                lp.height = itemSize;
                ((ViewGroup)rootView.findViewById(R.id.rl_container)).setLayoutParams(lp);
                rootView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
                rootView = convertView;
            }
            String path = getImagePath(position);
            // The key is stored on both the holder and the image view, so the load callback can
            // find the cell that still shows this key.
            vh.key = path;
            vh.imageView.setTag(vh.key);
            vh.position = position;
            if (type == 1) {
                if (path.equalsIgnoreCase("camera_key_qualator_2014_06_10")) {
                    vh.imageView.setImageResource(R.drawable.ic_kdwd_add_camera);
                } else if(path.equalsIgnoreCase("sample_key_qualator_2014_06_10")){
                    vh.imageView.setImageResource(R.drawable.ic_kdwd_add_sample);
                }else {
                    vh.imageView.setImageResource(R.drawable.ic_kdwd_scan_bar_code);
                }
            } else {
                vh.selectView.setTag(vh.key);

                // Keep the most recently bound ids; loads for ids outside this window are skipped
                if(recentIds.contains(vh.key)){
                    // Moves the key to the front, then trims the oldest keys until at most
                    // visibleCount remain.
                    recentIds.remove(vh.key);
                }
                recentIds.add(0,vh.key);
                while(recentIds.size() > visibleCount){
                    recentIds.remove(recentIds.size()-1);
                }

                ImageEntry imgEntry = imageMap.get(vh.key);
                if (imgEntry != null) {
                    if (imgEntry.selected) {
                        vh.selectView.setSelected(true);
                    } else {
                        vh.selectView.setSelected(false);
                    }
                }
                
                // The check box goes through selectImage and then copies the entry's new flag to
                // the box, so a refused pick leaves it unchecked.
                vh.selectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String path = (String) v.getTag();
                        selectImage(path);
                        ImageEntry imgEntry = imageMap.get(path);
                        if (imgEntry != null) {
                            if (imgEntry.selected) {
                                v.setSelected(true);
                            } else {
                                v.setSelected(false);
                            }
                        }
                        // The preview button's colour shows whether anything is picked.
                        if (selectedIds != null && !selectedIds.isEmpty()) {
                            previewView.setTextColor(getResources().getColor(R.color.wd_color_202));
                        } else {
                            previewView.setTextColor(getResources().getColor(R.color.wd_color_204));
                        }
                    }
                });
                // Check boxes are hidden in single mode, where a tap on the cell already picks the
                // image.
                if (mode != 0) {
                    vh.selectView.setVisibility(View.VISIBLE);
                } else {
                    vh.selectView.setVisibility(View.GONE);
                }
                vh.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                final ImageEntry entry = imageMap.get(vh.key);
                if (entry != null) {
                    final int degree = WDImageUtils.readPictureDegree(entry.path);
                    // The loader may return a drawable at once; otherwise the default image is
                    // shown until the callback delivers one.
                    Drawable drawable = ThumbnailLoader.getInstance().loadDrawable(degree ,contentResolver, vh.key, entry.path, new ThumbnailLoader.ImageCallback(){

                        @Override
                        public void onImageLoaded(Object tag, Drawable drawable) {
                            // Looks up the view by tag rather than keeping a reference, so a
                            // recycled cell now bound to another key is left alone.
                            ImageView iv = (ImageView) imageGrid.findViewWithTag(tag);
                            if (iv != null) {
                                if (drawable != null) {
                                    iv.setBackgroundResource(R.color.add_picture_bg_color);
                                    iv.setImageDrawable(drawable);
                                } else {
                                    // When the loader delivers no drawable, the image is decoded
                                    // here from the file instead.
                                    Bitmap bitmap = decodeBitmap(entry.path);
                                    if (bitmap != null) {
                                        iv.setBackgroundResource(R.color.add_picture_bg_color);
                                        iv.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        }}, new ThumbnailLoader.StaleChecker() {
                            // A key counts as stale once it has dropped out of recentIds, that is,
                            // after many newer cells have been bound.
                            public boolean isStale(Object tag) {
                                boolean stale = false;
                                try{
                                    String tagId = (String)tag;
                                    stale = !recentIds.contains(tagId);
                                }catch(Exception e){
                                    e.printStackTrace();
                                    WDBusinessUtils.dealWithException(e);
                                }
                                return stale;
                            }});
                    
                    if(drawable == null){
                    	vh.imageView.setImageResource(R.drawable.ic_kdwd_default_img);
                    }else{
                    	vh.imageView.setImageDrawable(drawable);
                    }
                }
            }
            return rootView;
        }

    }

    /**
     * Per-cell view references plus the key and adapter position last bound to that cell.
     */
    private static class ViewHolder {
        ImageView imageView;
        String key;
        ImageView selectView;
        int position;

    }

    /**
     * One media store image: its composite id, file path, date taken and picked flag.
     */
    private static class ImageEntry {
        public String id = "";
        public String path = "";
        public String dateTaken = "";
        public boolean selected = false;
    }

    /**
     * One album: display name, folder, cover from its newest image, and the ids it contains in
     * scan order.
     */
    public static class AlbumEntry {
        public String name = "";
        public String folderPath = "";
        public String coverPath = "";
        public String coverId = "";
        public String dateTaken = "";
        public int imageCount = 0;
        /**
         * imageCount is raised together with each id added here, so both should stay equal.
         */
        public ArrayList<String> imageIds = new ArrayList<String>();
    }
}
