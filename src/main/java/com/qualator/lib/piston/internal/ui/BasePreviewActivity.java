/*
 * Base for media preview screens. A ViewPager of PreviewFragments shows Items, with a check view,
 * an apply button and an optional edit button, all tied to a SelectedItemCollection. That
 * collection is restored from saved state or from the intent's default bundle. Subclasses fill
 * mAdapter; onPageSelected then keeps the current fragment, the check view and mPreviousPos in
 * step with the page. Every exit goes through sendBackResult, which returns the selection, whether
 * apply was pressed, and the grid index for the return transition. A tap fades the toolbars, and a
 * drag on the fragment dims the background and closes the screen when it completes.
 */
package com.qualator.lib.piston.internal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.qualator.lib.piston.PistonConstants;
import com.qualator.lib.piston.R;
import com.qualator.lib.piston.internal.entity.Item;
import com.qualator.lib.piston.internal.model.SelectedItemCollection;
import com.qualator.lib.piston.internal.ui.adapter.PreviewPagerAdapter;
import com.qualator.lib.piston.internal.ui.widget.CheckView;
import com.qualator.lib.piston.internal.utils.AnimationUtils2;

/**
 * A pager of items with a check view that picks the current one under the selection's rules, back
 * and apply, and an edit button when edit options are set. The picker gets the selection back under
 * "extra_result_bundle", whether the user applied under "extra_result_apply", and the position under
 * "key_return_index".
 */
public abstract class BasePreviewActivity extends FolTransitionActivity implements View.OnClickListener,
        PreviewPagerAdapter.PageListener, PreviewFragment.TapListener, PreviewFragment.DragCallback {

    /**
     * Request code for ImageEditActivity, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_EDIT = 25;

    /**
     * Created with the activity, but not filled until onCreate passes it a bundle and the
     * selection limit.
     */
    protected final SelectedItemCollection mSelectedCollection = new SelectedItemCollection(this);
    protected PreviewPagerAdapter mAdapter;
    protected ViewPager mPager;
    protected CheckView mCheckView;
    protected boolean mCountable;
    /**
     * -1 until a page is shown, then the page last shown.
     */
    protected int mPreviousPos = -1;
    private PreviewFragment mCurrentFragment;
    private TextView mButtonApply;
    private View mRoot;
    private View mTopToolbar;
    private View mBottomToolbar;
    private int mMaxSelectable;
    private int mEditOptions;
    private boolean mCapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_preview);
        Intent intent = getIntent();
        mMaxSelectable = intent.getIntExtra("state_max_selectable", 1);
        mCountable = intent.getBooleanExtra("state_countable", false);
        mCapture = intent.getBooleanExtra("state_capture", false);
        mEditOptions = intent.getIntExtra(PistonConstants.EXTRA_EDIT_OPTIONS, 0);
        // Saved state wins over the default bundle, so a recreated screen keeps the changes made
        // here rather than the picker's starting selection.
        mSelectedCollection.onCreate(savedInstanceState != null ? savedInstanceState
                : intent.getBundleExtra("extra_default_bundle"), mMaxSelectable);

        mRoot = findViewById(R.id.root);
        mTopToolbar = findViewById(R.id.top_toolbar);
        mBottomToolbar = findViewById(R.id.bottom_toolbar);
        findViewById(R.id.button_back).setOnClickListener(this);
        mButtonApply = findViewById(R.id.button_apply);
        mButtonApply.setOnClickListener(this);
        View edit = findViewById(R.id.btn_preview_edit);
        // The edit button appears only when the edit options are non-zero.
        edit.setVisibility(mEditOptions != 0 ? View.VISIBLE : View.GONE);
        edit.setOnClickListener(this);
        mCheckView = findViewById(R.id.check_view);
        mCheckView.setCountable(mCountable);
        mCheckView.setOnClickListener(this);
        mPager = findViewById(R.id.pager);
        mAdapter = new PreviewPagerAdapter(getSupportFragmentManager(), this);
        mPager.setAdapter(mAdapter);
        // The button reflects the starting selection before any page is shown.
        updateApplyButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mSelectedCollection.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the picker gets
        // the selection even when the user leaves without applying.
        sendBackResult(false);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_back) {
            onBackPressed();
        } else if (v.getId() == R.id.button_apply) {
            sendBackResult(true);
            finish();
        } else if (v.getId() == R.id.check_view && mAdapter.getCount() > 0) {
            toggle(mAdapter.getItemAt(mPager.getCurrentItem()));
        } else if (v.getId() == R.id.btn_preview_edit && mAdapter.getCount() > 0) {
            Intent intent = new Intent(this, ImageEditActivity.class)
                    .putExtra(PistonConstants.EXTRA_RAW_FILE_ITEM, mAdapter.getItemAt(mPager.getCurrentItem()))
                    .putExtra(PistonConstants.EXTRA_EDIT_OPTIONS, mEditOptions);
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        }
    }

    private void toggle(Item item) {
        if (mSelectedCollection.isSelected(item)) {
            mSelectedCollection.remove(item);
        } else {
            // isAcceptable returns a message when the item breaks a rule, and null when it may be
            // added. This screen passes 0 and null, where the grid passes its gif limit and tip.
            String cause = mSelectedCollection.isAcceptable(item, 0, null);
            if (cause != null) {
                Toast.makeText(this, cause, Toast.LENGTH_SHORT).show();
                return;
            }
            mSelectedCollection.add(item);
        }
        // Only the current item's check view and the apply button are refreshed.
        updateCheckView(item);
        updateApplyButton();
    }

    /** The edited image takes the place of the item, selected. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit, or one without data, leaves the item and the selection as they were.
        if (requestCode != REQUEST_CODE_EDIT || resultCode != RESULT_OK || data == null) {
            return;
        }
        String path = data.getStringExtra(PistonConstants.EXTRA_EDITED_FILE_PATH);
        int position = mPager.getCurrentItem();
        // The old item leaves the selection before the edited one takes its page, so the selection
        // never holds both.
        mSelectedCollection.remove(mAdapter.getItemAt(position));
        Item edited = Item.fromPath(path);
        mAdapter.setItemAt(position, edited);
        // The edited item is selected only if the rules accept it; otherwise it stays in the pager
        // unselected.
        if (mSelectedCollection.isAcceptable(edited, 0, null) == null) {
            mSelectedCollection.add(edited);
        }
        // mCurrentFragment is null until a page has been selected, so the reload is skipped then.
        if (mCurrentFragment != null) {
            mCurrentFragment.loadImage(path);
        }
        updateCheckView(edited);
        updateApplyButton();
    }

    @Override
    public void onPageSelected(int position, PreviewFragment primaryFragment) {
        // The page being left is reset to its unzoomed scale, so it shows whole when swiped back
        // to.
        if (mCurrentFragment != null && mCurrentFragment != primaryFragment) {
            mCurrentFragment.resetScale();
        }
        mCurrentFragment = primaryFragment;
        // Listeners are set on each newly primary fragment, so taps and drags come from the page
        // in view.
        primaryFragment.setTapListener(this);
        primaryFragment.setDragCallback(this);
        updateCheckView(mAdapter.getItemAt(position));
        mPreviousPos = position;
    }

    protected void updateCheckView(Item item) {
        // In count mode the check shows the item's number from the collection; otherwise it shows
        // a plain tick state.
        if (mCountable) {
            mCheckView.setCheckedNum(mSelectedCollection.checkedNumOf(item));
        } else {
            mCheckView.setChecked(mSelectedCollection.isSelected(item));
        }
    }

    private void updateApplyButton() {
        int count = mSelectedCollection.count();
        mButtonApply.setEnabled(count > 0);
        // The plain label is used when nothing is selected, or when one item is picked and the
        // limit is one. Otherwise the label is formatted with the count and the limit.
        mButtonApply.setText(count == 0 || (count == 1 && mMaxSelectable == 1) ? getString(R.string.button_apply_default)
                : getString(R.string.button_apply, count, mMaxSelectable));
    }

    protected void sendBackResult(boolean apply) {
        Intent intent = new Intent();
        intent.putExtra("extra_result_bundle", mSelectedCollection.getDataWithBundle());
        intent.putExtra("extra_result_apply", apply);
        // With capture on, the index is one higher than the page, so page 3 is returned as 4 and
        // matches the grid position behind the capture tile.
        intent.putExtra(PreTransactionActivity.KEY_RETURN_INDEX, mPager.getCurrentItem() + (mCapture ? 1 : 0));
        // RESULT_OK is used for back as well as apply; the picker tells them apart by
        // extra_result_apply.
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onTap() {
        // A toolbar faded to zero alpha but still VISIBLE counts as hidden, so the next tap shows
        // it.
        boolean shown = mTopToolbar.getVisibility() == View.VISIBLE && mTopToolbar.getAlpha() > 0;
        if (shown) {
            AnimationUtils2.hideView(mTopToolbar, 200, null);
            AnimationUtils2.hideView(mBottomToolbar, 200, null);
        } else {
            AnimationUtils2.showView(mTopToolbar, 200, null);
            AnimationUtils2.showView(mBottomToolbar, 200, null);
        }
    }

    @Override
    public void onDragProgress(float dragProgress) {
        // Background alpha goes from 255 with no drag to 0 at a full drag; a half drag gives 127.
        // mutate keeps the change off a drawable state shared with other views.
        mRoot.getBackground().mutate().setAlpha((int) (255 * (1 - dragProgress)));
    }

    @Override
    public void onDragCancel() {
        // A cancelled drag restores the full background.
        mRoot.getBackground().mutate().setAlpha(255);
    }

    @Override
    public void onDragDismiss() {
        // A completed drag leaves the same way as back, so the result is sent too.
        onBackPressed();
    }

    @Override
    public void onTransitionReady() {
        // Starts the postponed enter transition once the fragment's image is ready.
        startPostponedEnterTransition();
    }

    @Override
    protected int getSharedElementIndex() {
        return mPager.getCurrentItem();
    }

    @Override
    protected String getSharedElementName(int index) {
        // Names carry the same capture offset as sendBackResult, so they equal the thumbnail names
        // that MediaGrid sets from the cursor position.
        return String.valueOf(index + (mCapture ? 1 : 0));
    }

    @Override
    protected View getSharedElementView(int index) {
        // There is no view until a page has been selected.
        return mCurrentFragment == null ? null : mCurrentFragment.getImageView();
    }
}
