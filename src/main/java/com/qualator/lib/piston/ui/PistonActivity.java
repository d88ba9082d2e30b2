/*
 * Shows the device's albums as a grid, lets the user pick images or videos, and finishes with the
 * chosen paths and SelectedFile entries as the activity result. The picker options come from the
 * launch extras or saved state through restoreInstanceState, which runs before the views are
 * built, and saveInstanceState writes them back. AlbumCollection loads albums and calls back
 * onAlbumLoad, which puts an AlbumMediaFragment for the current album into the container. The
 * fragment reads the shared SelectedItemCollection through provideSelectedItemCollection and
 * reports changes through onUpdate. Finishing takes one of three routes: a direct result,
 * CompressTask, or PathCheckTask, chosen from the compression settings and pathCheck.
 */
package com.qualator.lib.piston.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvolin.lib.wdpermission.WDPermission;
import com.qualator.lib.piston.PistonConstants;
import com.qualator.lib.piston.R;
import com.qualator.lib.piston.internal.task.CompressTask;
import com.qualator.lib.piston.internal.task.PathCheckTask;
import com.qualator.lib.piston.internal.model.AlbumCollection;
import com.qualator.lib.piston.internal.model.SelectedItemCollection;
import com.qualator.lib.piston.internal.utils.CameraHelper;
import com.qualator.lib.piston.internal.utils.MediaStoreUtils;
import com.qualator.lib.piston.internal.utils.StatusBarUtils;
import com.qualator.lib.piston.internal.entity.Album;
import com.qualator.lib.piston.internal.entity.Item;
import com.qualator.lib.piston.internal.entity.SelectedFile;
import com.qualator.lib.piston.internal.ui.AlbumPreviewActivity;
import com.qualator.lib.piston.internal.ui.AlbumMediaFragment;
import com.qualator.lib.piston.internal.ui.FullHeightDialog;
import com.qualator.lib.piston.internal.ui.PreTransactionActivity;
import com.qualator.lib.piston.internal.ui.SelectedPreviewActivity;
import com.qualator.lib.piston.internal.ui.adapter.AlbumMediaAdapter;
import com.qualator.lib.piston.internal.ui.adapter.AlbumRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens for its own buttons, album loading, adapter updates, album dialog picks and media taps,
 * and also provides the selection. All of these paths meet in mSelectedCollection and
 * mCurrentFragment.
 */
public class PistonActivity extends PreTransactionActivity implements
        View.OnClickListener,
        AlbumCollection.AlbumCollectionCallbacks,
        AlbumMediaAdapter.UpdateListener,
        FullHeightDialog.OnItemClickListener,
        AlbumMediaAdapter.MediaClickListener,
        AlbumMediaFragment.SelectionProvider {

    /**
     * onActivityResult answers this code by reading the path and uri that CameraHelper reports for
     * the last capture. Because the constant is public, code outside this class can start a
     * capture with the same code.
     */
    public static final int REQUEST_CODE_CAPTURE = 24;
    /**
     * Used by both SelectedPreviewActivity and AlbumPreviewActivity. Their result either finishes
     * the picker or overwrites the selection, depending on the apply flag.
     */
    private static final int REQUEST_CODE_PREVIEW = 23;

    private final AlbumCollection mAlbumCollection = new AlbumCollection();
    private TextView mAlbumNameText;
    private FullHeightDialog mAlbumsDialog;
    private AlbumRecyclerViewAdapter mAlbumsAdapter;

    private TextView mBtnPreview;
    private TextView mBtnDone;
    private View mContainer;
    private View mEmptyView;
    private AlbumMediaFragment mCurrentFragment;

    private WDPermission mWDPermission;

    /**
     * Built when the field is initialised, but its state is only set up in onCreate, which passes
     * it the saved bundle and maxSelectable.
     */
    private SelectedItemCollection mSelectedCollection = new SelectedItemCollection(this);

    /**
     * Picker options filled by restoreInstanceState. Its defaults are one selectable item, images
     * only, three columns, quality 100 and undefined width and height.
     */
    public int maxSelectable;
    public boolean countable;
    public boolean avatarMode;
    public boolean capture;
    public boolean videoMode;
    public boolean imgMode;
    /**
     * Compression is skipped only when compressQuality is 100 and both sizes equal
     * PistonConstants.UNDEFINED_SIZE. For example, quality 80 with undefined sizes still goes
     * through CompressTask.
     */
    public int compressWidth;
    public int compressHeight;
    public int compressQuality;
    public int editOptions;
    public int spanCount;
    /**
     * Read only on the no-compression route, where it sends the paths through PathCheckTask
     * instead of finishing directly.
     */
    public boolean pathCheck;
    public boolean gifTag;
    public int gifLimit;
    public String selectTip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved bundle takes precedence over the launch extras, so a recreated activity keeps
        // the options it was saved with.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        } else {
            restoreInstanceState(getIntent().getExtras());
        }
        // The options must be restored before this point because initViews reads avatarMode to
        // decide whether the bottom toolbar is shown.
        setContentView(R.layout.activity_piston);
        initViews();
        // The collection is set up before updateBottomToolbar reads its count, which sets the
        // button states and the label.
        mSelectedCollection.onCreate(savedInstanceState, maxSelectable);
        updateBottomToolbar();
        mAlbumCollection.onCreate(this, this);
        // Restoring the album position before loadAlbums lets onAlbumLoad move the cursor back to
        // the album that was open before recreation.
        mAlbumCollection.onRestoreInstanceState(savedInstanceState);
        mAlbumCollection.loadAlbums(imgMode, videoMode);
        mWDPermission = new WDPermission(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Selection, album position and picker options are all written into the same bundle that
        // onCreate reads back.
        mSelectedCollection.onSaveInstanceState(savedInstanceState);
        mAlbumCollection.onSaveInstanceState(savedInstanceState);
        saveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAlbumCollection.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so it also reports a cancelled
        // result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result is set before the activity finishes, so the caller sees RESULT_CANCELED for
        // back presses.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result is ignored, so cancelling a preview leaves the current selection as it
        // was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PREVIEW:
                    Bundle resultBundle = data.getBundleExtra("extra_result_bundle");
                    ArrayList<Item> selected = resultBundle.getParcelableArrayList("state_selection");
                    // Falls back to 0 when the preview sends no collection type. The type is
                    // passed to overwrite together with the items.
                    int collectionType = resultBundle.getInt("state_collection_type", 0);
                    // With the apply flag, the preview's confirmation finishes the picker with the
                    // returned items. Without it, the preview's edits only replace the local
                    // selection.
                    if (data.getBooleanExtra("extra_result_apply", false)) {
                        ArrayList<String> selectedPaths = new ArrayList<>();
                        ArrayList<SelectedFile> selectedFiles = new ArrayList<>();
                        if (selected != null) {
                            for (Item item : selected) {
                                selectedPaths.add(item.path);
                                selectedFiles.add(new SelectedFile(item.path, item.uri));
                            }
                        }
                        // quality 100 with no target size means no compression is needed
                        if (compressQuality == 100 && compressHeight == PistonConstants.UNDEFINED_SIZE && compressWidth == PistonConstants.UNDEFINED_SIZE) {
                            if (pathCheck) {
                                executePathCheckTask(selectedPaths);
                            } else {
                                Intent result = new Intent();
                                result.putParcelableArrayListExtra("extra_result_selection_file",
                                        selectedFiles);
                                result.putStringArrayListExtra("extra_result_selection_path",
                                        selectedPaths);
                                // The source tag lets the caller tell album picks from camera
                                // captures, which use extra_result_src_camera.
                                result.putExtra("extra_result_src",
                                        "extra_result_src_album");
                                setResult(RESULT_OK, result);
                                finish();
                            }
                        } else {
                            executeCompressTask(selectedPaths);
                        }
                    } else {
                        // After overwriting, the grid fragment is found by the same tag that
                        // onAlbumSelected uses, so its check marks match the new selection.
                        mSelectedCollection.overwrite(selected, collectionType);
                        Fragment mediaSelectionFragment = getSupportFragmentManager().findFragmentByTag(
                                AlbumMediaFragment.class.getSimpleName());
                        if (mediaSelectionFragment instanceof AlbumMediaFragment) {
                            ((AlbumMediaFragment) mediaSelectionFragment).refreshAdapter();
                        }
                        updateBottomToolbar();
                    }
                    break;
                case REQUEST_CODE_CAPTURE:
                    // The capture is announced to the media store so it can show up in later album
                    // queries. The result holds just that one file, and neither compression nor
                    // the path check is applied to it.
                    String filePath = CameraHelper.getCapturePath();
                    MediaStoreUtils.notifyMediaStore(PistonActivity.this, filePath);
                    Intent result = new Intent();
                    result.putExtra("extra_result_src",
                            "extra_result_src_camera");
                    ArrayList<String> selectedPaths = new ArrayList<>();
                    selectedPaths.add(filePath);
                    ArrayList<SelectedFile> selectedFiles = new ArrayList<>();
                    selectedFiles.add(new SelectedFile(filePath, CameraHelper.getCaptureUri()));
                    result.putStringArrayListExtra("extra_result_selection_path",
                            selectedPaths);
                    result.putParcelableArrayListExtra("extra_result_selection_file",
                            selectedFiles);
                    setResult(RESULT_OK, result);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the done and preview buttons from the selection count. With no selection both are
     * disabled. A single pick with a limit of one shows the plain label. Otherwise the label shows
     * the count and the limit, for example 3 selected of 9 passes (3, 9) to button_apply.
     */
    private void updateBottomToolbar() {
        int selectedCount = mSelectedCollection.count();
        if (selectedCount == 0) {
            mBtnDone.setEnabled(false);
            mBtnPreview.setEnabled(false);
            mBtnDone.setText(getString(R.string.button_apply_default));
        } else if (selectedCount == 1 && maxSelectable == 1) {
            mBtnDone.setEnabled(true);
            mBtnPreview.setEnabled(true);
            mBtnDone.setText(getString(R.string.button_apply_default));
        } else {
            mBtnDone.setEnabled(true);
            mBtnPreview.setEnabled(true);
            mBtnDone.setText(getString(R.string.button_apply,
                    selectedCount,
                    maxSelectable));
        }
    }

    private void initViews() {
        StatusBarUtils.setStatusBarColor(this, R.color.jalbelor_primary_dark);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tb_piston_title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            navigationIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        // The bottom toolbar is shown only outside avatar mode, because in avatar mode a single
        // tap in onMediaClick finishes the picker.
        if (!avatarMode) {
            findViewById(R.id.bottom_toolbar).setVisibility(View.VISIBLE);
        }
        mAlbumNameText = (TextView) findViewById(R.id.selected_album);
        mAlbumNameText.setOnClickListener(this);
        Drawable[] drawables = mAlbumNameText.getCompoundDrawables();
        // Index 2 of getCompoundDrawables is the right-hand drawable, tinted white together with
        // the navigation icon.
        drawables[2].setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        mBtnDone = (TextView) findViewById(R.id.btn_done);
        mBtnPreview = (TextView) findViewById(R.id.btn_preview);
        mBtnDone.setOnClickListener(this);
        mBtnPreview.setOnClickListener(this);
        mContainer = findViewById(R.id.container);
        mEmptyView = findViewById(R.id.empty_view);

        initAlbumsDialog();
    }

    private void initAlbumsDialog() {
        // The adapter starts without a cursor. onAlbumLoad swaps the album cursor in and
        // onAlbumReset removes it.
        mAlbumsAdapter = new AlbumRecyclerViewAdapter(this, null);
        mAlbumsAdapter.setItemClickListener(this);
        RecyclerView container = (RecyclerView) LayoutInflater.from(this)
                .inflate(R.layout.fragment_item_list_dialog, null);
        container.setLayoutManager(new LinearLayoutManager(this));
        container.setAdapter(mAlbumsAdapter);
        // The album list lives in a dialog, which the album-name label toggles in onClick.
        mAlbumsDialog = new FullHeightDialog(this);
        mAlbumsDialog.setContentView(container);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_preview) {
            // The preview gets the current selection as a bundle plus the shared options. Its
            // result comes back under REQUEST_CODE_PREVIEW.
            Intent intent = new Intent(this, SelectedPreviewActivity.class);
            intent.putExtra("extra_default_bundle", mSelectedCollection.getDataWithBundle());
            intent.putExtras(getPreviewBundle());
            startActivityForResult(intent, REQUEST_CODE_PREVIEW,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(PistonActivity.this).toBundle());
        } else if (v.getId() == R.id.btn_done) {
            // The done button uses the same three-way choice as a confirmed preview: compress,
            // path check, or direct result.
            ArrayList<String> paths = (ArrayList<String>) mSelectedCollection.asListOfString();
            if (compressQuality == 100 && compressHeight == PistonConstants.UNDEFINED_SIZE && compressWidth == PistonConstants.UNDEFINED_SIZE) {
                if (pathCheck) {
                    executePathCheckTask(paths);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("extra_result_src", "extra_result_src_album");
                    intent.putStringArrayListExtra("extra_result_selection_path", paths);
                    intent.putParcelableArrayListExtra("extra_result_selection_file",
                            mSelectedCollection.asListOfSelectedFile());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                executeCompressTask(paths);
            }
        } else if (v.getId() == R.id.selected_album) {
            if (mAlbumsDialog == null) {
                return;
            }
            // A second tap on the album name closes the dialog if it is already open.
            if (!mAlbumsDialog.isShowing()) {
                mAlbumsDialog.show();
            } else {
                mAlbumsDialog.dismiss();
            }
        }
    }

    @Override
    public void onItemClicked(int position, Album album) {
        // The chosen position is stored so the album can be restored after recreation and found
        // again by onAlbumLoad.
        mAlbumCollection.setStateCurrentSelection(position);
        if (capture) {
            album.addCaptureCount();
        }
        // Passing immediate as true replaces the grid fragment even when the container is already
        // visible, so switching albums always rebuilds the grid.
        onAlbumSelected(album, true);
        if (mAlbumsDialog != null) {
            mAlbumsDialog.dismiss();
        }
    }

    @Override
    public void onAlbumLoad(final Cursor cursor) {
        // A null or already closed cursor is ignored, and the adapter keeps what it had.
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        mAlbumsAdapter.swapCursor(cursor);
        // The album choice is posted to the main looper, so it runs after this callback returns.
        // The cursor is checked again inside the runnable because it can be closed before the
        // runnable runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cursor.isClosed()) {
                    return;
                }
                // Moves to the stored album position. Passing immediate as false keeps an existing
                // visible fragment, so a repeated load does not rebuild the grid.
                cursor.moveToPosition(mAlbumCollection.getCurrentSelection());
                Album album = Album.valueOf(cursor);
                onAlbumSelected(album, false);
            }
        });
    }

    @Override
    public void onAlbumReset() {
        // Detaches the cursor from the album list.
        mAlbumsAdapter.swapCursor((Cursor) null);
    }

    private void onAlbumSelected(Album album, boolean immediate) {
        // An album with an empty name keeps the previous label.
        if (!TextUtils.isEmpty(album.getDisplayName())) {
            mAlbumNameText.setText(album.getDisplayName());
        }

        // An empty album shows the empty view only when capture is off; with capture on, the grid
        // is still shown.
        if (album.isEmpty() && !capture) {
            mContainer.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            if (mContainer.getVisibility() != View.VISIBLE || immediate) {
                mContainer.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
                // The fragment receives the display options directly. The selection itself comes
                // from provideSelectedItemCollection, not from these arguments.
                mCurrentFragment = AlbumMediaFragment.newInstance(album, capture,
                        spanCount, countable, avatarMode, gifTag, gifLimit, selectTip, imgMode, videoMode);
                FragmentManager fm = getSupportFragmentManager();
                // The state-loss commit lets this run from the posted runnable even after the
                // state has been saved. The class-name tag is what onActivityResult uses to find
                // the fragment.
                fm.beginTransaction().replace(R.id.container,
                        mCurrentFragment,
                        AlbumMediaFragment.class.getSimpleName()).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public SelectedItemCollection provideSelectedItemCollection() {
        // The fragment gets this exact instance, so selection changes made in the grid are seen
        // here without copying.
        return mSelectedCollection;
    }

    @Override
    public void onUpdate() {
        // update bottom toolbar
        updateBottomToolbar();
    }

    @Override
    public void onMediaClick(Album album, Item item, ImageView view, int position) {
        ArrayList<String> pathList = new ArrayList<>(1);
        pathList.add(item.path);
        // In avatar mode a tap finishes at once with that single item, using the same compress or
        // path-check choice as the done button.
        if (avatarMode) {
            if (compressQuality == 100 && compressHeight == PistonConstants.UNDEFINED_SIZE && compressWidth == PistonConstants.UNDEFINED_SIZE) {
                if (pathCheck) {
                    executePathCheckTask(pathList);
                } else {
                    Intent result = new Intent();
                    result.putStringArrayListExtra("extra_result_selection_path", pathList);

                    ArrayList<SelectedFile> selectedFiles = new ArrayList<>(1);
                    SelectedFile file = new SelectedFile(item.path, item.uri);
                    selectedFiles.add(file);
                    result.putParcelableArrayListExtra("extra_result_selection_file",
                            selectedFiles);
                    result.putExtra("extra_result_src",
                            "extra_result_src_album");
                    setResult(RESULT_OK, result);
                    finish();
                }
            } else {
                executeCompressTask(pathList);
            }
        } else {
            Intent intent = new Intent(this, AlbumPreviewActivity.class);
            intent.putExtra("extra_album", album);
            intent.putExtra("extra_item", item);
            intent.putExtra("extra_default_bundle", mSelectedCollection.getDataWithBundle());
            intent.putExtras(getPreviewBundle());
            // On API 22 and later, the preview opens with a shared-element transition. The
            // transition names are built from the position, so position 5 gives "5" for the photo
            // and "5C" for its companion view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                String transitionNamePhoto = String.format("%s", position);
                String transitionNamePreview = String.format("%sC", position);
                Map<String, View> items = getSharedElements(position);
                // If the map or either view is missing, the tap does nothing and no preview is
                // opened.
                if (items == null) {
                    return;
                }
                View photoItem = items.get(transitionNamePhoto);
                View previewItem = items.get(transitionNamePreview);
                if (photoItem == null || previewItem == null) {
                    return;
                }
                startActivityForResult(
                        intent,
                        REQUEST_CODE_PREVIEW,
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                                Pair.create(photoItem, transitionNamePhoto),
                                Pair.create(previewItem, transitionNamePreview)).toBundle());
            } else {
                // Below API 22, the preview opens without shared elements.
                startActivityForResult(intent, REQUEST_CODE_PREVIEW);
            }
        }
    }

    @Override
    public Map<String, View> getSharedElements(int position) {
        // Returns an empty map when there is no fragment, so the lookups in onMediaClick yield
        // null and the tap is dropped.
        if (mCurrentFragment != null) {
            return mCurrentFragment.getThumbnailViews(position);
        }
        return new HashMap<>();
    }

    @Override
    protected void gotoPosition(int position) {
        // When the preview transition returns, the grid is scrolled to the given position; nothing
        // happens if the grid fragment is not there yet.
        if (mCurrentFragment != null) {
            mCurrentFragment.scrollToPosition(position);
        }
    }

    @Override
    protected boolean isVisibleAtPosition(int position) {
        // A position counts as visible only when a fragment exists and does not report it hidden.
        if (mCurrentFragment != null) {
            return !mCurrentFragment.isPositionHidden(position);
        }
        return false;
    }

    public void saveInstanceState(Bundle bundle) {
        // A null bundle is ignored. The keys must match those read in restoreInstanceState,
        // including the two extra_ keys shared with the launch extras.
        if (bundle == null) {
            return;
        }
        bundle.putInt("state_max_selectable", maxSelectable);
        bundle.putBoolean("state_countable", countable);
        bundle.putBoolean("state_avatar_mode", avatarMode);
        bundle.putBoolean("state_capture", capture);
        bundle.putBoolean("state_img_mode", imgMode);
        bundle.putBoolean("state_video_capture", videoMode);
        bundle.putInt("state_compress_width", compressWidth);
        bundle.putInt("state_compress_height", compressHeight);
        bundle.putInt("state_compress_quality", compressQuality);
        bundle.putInt("extra_edit_options", editOptions);
        bundle.putInt("extra_span_count", spanCount);
        bundle.putBoolean("state_path_check", pathCheck);
        bundle.putBoolean("state_gif_tag", gifTag);
        bundle.putInt("state_gif_limit", gifLimit);
        bundle.putString("state_select_tip", selectTip);
    }

    public void restoreInstanceState(Bundle bundle) {
        // Reads either the launch extras or a saved bundle; onCreate passes whichever applies.
        // Missing keys fall back to the defaults given here.
        if (bundle == null) {
            return;
        }
        // imgMode defaults to true and videoMode to false, and onCreate passes both to loadAlbums
        // to choose which media to list.
        imgMode = bundle.getBoolean("state_img_mode", true);
        videoMode = bundle.getBoolean("state_video_capture", false);
        editOptions = bundle.getInt("extra_edit_options",
                0);
        capture = bundle.getBoolean("state_capture", false);
        avatarMode = bundle.getBoolean("state_avatar_mode", false);
        maxSelectable = bundle.getInt("state_max_selectable", 1);
        countable = bundle.getBoolean("state_countable", false);
        compressWidth = bundle.getInt("state_compress_width", PistonConstants.UNDEFINED_SIZE);
        compressHeight = bundle.getInt("state_compress_height", PistonConstants.UNDEFINED_SIZE);
        compressQuality = bundle.getInt("state_compress_quality", 100);
        spanCount = bundle.getInt("extra_span_count", 3);
        pathCheck = bundle.getBoolean("state_path_check", false);
        gifTag = bundle.getBoolean("state_gif_tag", false);
        gifLimit = bundle.getInt("state_gif_limit", 0);
        selectTip = bundle.getString("state_select_tip", "");
    }

    /**
     * Only the settings the preview screens receive: the limit, counting, capture, the media
     * modes, edit options and span count.
     */
    private Bundle getPreviewBundle() {
        // Compression, path check and avatar settings stay in this activity, because
        // onActivityResult applies them once the preview returns with the apply flag.
        Bundle bundle = new Bundle();
        bundle.putInt("state_max_selectable", maxSelectable);
        bundle.putBoolean("state_countable", countable);
        bundle.putBoolean("state_capture", capture);
        bundle.putBoolean("state_img_mode", imgMode);
        bundle.putBoolean("state_video_capture", videoMode);
        bundle.putInt("extra_edit_options", editOptions);
        bundle.putInt("extra_span_count", spanCount);
        return bundle;
    }

    /**
     * Compresses the given paths with the stored width, height and quality, then finishes with the
     * task's output.
     */
    private void executeCompressTask(ArrayList<String> paths) {
        CompressTask task = new CompressTask(PistonActivity.this,
                compressWidth, compressHeight, compressQuality) {
            @Override
            protected void onCompressed(ArrayList<SelectedFile> result) {
                Intent intent = new Intent();
                intent.putExtra("extra_result_src", "extra_result_src_album");
                ArrayList<String> list = new ArrayList<>();
                for (SelectedFile file : result) {
                    // Paths are taken from the task's result, not from the input list, so the
                    // caller receives whatever files the task produced.
                    list.add(file.path);
                }
                intent.putStringArrayListExtra("extra_result_selection_path", list);
                intent.putParcelableArrayListExtra("extra_result_selection_file", result);
                setResult(RESULT_OK, intent);
                finish();
            }
        };
        // Running on THREAD_POOL_EXECUTOR keeps the task from waiting behind other AsyncTasks on
        // the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                paths.toArray(new String[paths.size()]));
    }

    /**
     * Runs PathCheckTask over the given paths and finishes with the files it returns. It is used
     * only on the no-compression route when pathCheck is set.
     */
    private void executePathCheckTask(ArrayList<String> paths) {
        PathCheckTask checkTask = new PathCheckTask(PistonActivity.this) {
            @Override
            protected void onPathChecked(ArrayList<SelectedFile> result) {
                Intent intent = new Intent();
                intent.putExtra("extra_result_src", "extra_result_src_album");
                ArrayList<String> list = new ArrayList<>();
                for (SelectedFile file : result) {
                    // As in the compress case, the result paths come from the checked files the
                    // task returns, not from the input list.
                    list.add(file.path);
                }
                intent.putStringArrayListExtra("extra_result_selection_path", list);
                intent.putParcelableArrayListExtra("extra_result_selection_file", result);
                setResult(RESULT_OK, intent);
                finish();
            }
        };
        checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                paths.toArray(new String[paths.size()]));
    }
}
