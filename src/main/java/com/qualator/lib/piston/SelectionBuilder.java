/*
 * Collects picker options into a Bundle and launches the picker activity with it. Each setter
 * writes one key and returns this, so calls chain, and a later call for the same key replaces the
 * earlier value; some setters first clamp their input. forResult asks for write-storage permission
 * and, once it is granted, starts the activity for a result from the fragment when Piston has one,
 * otherwise from the activity. forIntent builds the same intent without asking for permission.
 */
package com.qualator.lib.piston;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenvolin.lib.wdpermission.WDPermission;
import com.fenvolin.lib.wdpermission.vdcommon.VDCommonPDefaultListener;
import com.qualator.lib.piston.internal.utils.CameraHelper;
import com.qualator.lib.piston.ui.PistonActivity;

public final class SelectionBuilder {

    private Piston       mPiston;
    private Bundle       mConfigData;
    /**
     * Set by any compress overload and never cleared; at launch it forces image mode on and video
     * mode off.
     */
    private boolean compressMode;
    private WDPermission mWDPermission;

    SelectionBuilder(Piston piston) {
        mPiston = piston;
        mConfigData = new Bundle();
    }

    /**
     * 选择图片是否显示下标。
     *
     * @param countable 是否显示
     */
    public SelectionBuilder countMode(boolean countable) {
        mConfigData.putBoolean(PistonConstants.STATE_COUNTABLE, countable);
        return this;
    }

    /**
     * 可选择的数量
     */
    public SelectionBuilder maxSelectable(int max) {
        mConfigData.putInt(PistonConstants.STATE_MAX_SELECTABLE, max);
        return this;
    }

    /**
     * 头像选择模式
     */
    public SelectionBuilder avatarMode(boolean isAvatarMode) {
        mConfigData.putBoolean(PistonConstants.STATE_AVATAR_MODE, isAvatarMode);
        return this;
    }

    /**
     * 图片列表中是否显示Gif标识。
     *
     * @param display 是否显示标识
     */
    public SelectionBuilder gifTag(boolean display) {
        mConfigData.putBoolean(PistonConstants.STATE_GIF_TAG, display);
        return this;
    }

    /**
     * 最多选取多少张Gif，负数按0张处理
     */
    public SelectionBuilder gifLimit(int gifLimit) {
        if (gifLimit < 0) {
            gifLimit = 0;
        }
        mConfigData.putInt(PistonConstants.STATE_GIF_LIMIT, gifLimit);
        return this;
    }

    /**
     * 选择图片最大数量之后提示信息
     */
    public SelectionBuilder selectTip(String selectTip) {
        mConfigData.putString(PistonConstants.STATE_SELECT_TIP, selectTip);
        return this;
    }

    /**
     * 相册选择模式，展示时是否携带拍照或者录制视频，相机不可用时强制关闭，注意跟{@link SelectionBuilder#videoMode(boolean)}并存的情况
     */
    public SelectionBuilder withCamera(boolean open) {
        // A requested camera entry is turned off when the device has no usable camera, so
        // open=true may still store false.
        if (!CameraHelper.isCameraAvailable(mPiston.getActivity())) {
            open = false;
        }
        mConfigData.putBoolean(PistonConstants.STATE_CAPTURE, open);
        return this;
    }

    /**
     * 相册选择模式，是否展示图片
     */
    public SelectionBuilder imageMode(boolean open) {
        mConfigData.putBoolean(PistonConstants.STATE_IMG_MODE, open);
        return this;
    }

    /**
     * 相册选择模式，是否展示视频，注意跟{@link SelectionBuilder#withCamera(boolean)}并存的情况
     */
    public SelectionBuilder videoMode(boolean open) {
        mConfigData.putBoolean(PistonConstants.STATE_VIDEO_MODE, open);
        return this;
    }

    public SelectionBuilder spanCount(int count) {
        // A zero or negative count falls back to 3 columns.
        if (count <= 0) {
            count = 3;
        }
        mConfigData.putInt(PistonConstants.EXTRA_SPAN_COUNT, count);
        return this;
    }

    /**
     * Quality outside 1..100 becomes 100 and a non-positive side becomes UNDEFINED_SIZE; e.g.
     * compress(0, 720, 150) stores width -1, height 720 and quality 100.
     */
    public SelectionBuilder compress(int width, int height, int quality) {
        if (quality <= 0 || quality > 100) {
            quality = 100;
        }
        if (width <= 0) {
            width = PistonConstants.UNDEFINED_SIZE;
        }
        if (height <= 0) {
            height = PistonConstants.UNDEFINED_SIZE;
        }
        compressMode = true;
        mConfigData.putInt(PistonConstants.STATE_COMPRESS_WIDTH, width);
        mConfigData.putInt(PistonConstants.STATE_COMPRESS_HEIGHT, height);
        mConfigData.putInt(PistonConstants.STATE_COMPRESS_QUALITY, quality);
        return this;
    }

    public SelectionBuilder compress(int width, int height) {
        return compress(width, height, 100);
    }

    public SelectionBuilder compress(int quality) {
        return compress(PistonConstants.UNDEFINED_SIZE, PistonConstants.UNDEFINED_SIZE, quality);
    }

    public SelectionBuilder withEditOptions(int options) {
        mConfigData.putInt(PistonConstants.EXTRA_EDIT_OPTIONS, options);
        return this;
    }

    /**
     * 开启拾取结果地址检测
     */
    public SelectionBuilder withPathCheck(boolean enable) {
        mConfigData.putBoolean(PistonConstants.STATE_PATH_CHECK, enable);
        return this;
    }

    public void forResult(final int requestCode) {
        // Applied at launch rather than in compress, so it overrides imageMode and videoMode calls
        // made after compress.
        if (compressMode) {
            mConfigData.putBoolean(PistonConstants.STATE_IMG_MODE, true);
            mConfigData.putBoolean(PistonConstants.STATE_VIDEO_MODE, false);
        }
        final Activity activity = mPiston.getActivity();
        // The weak reference may have been cleared; then nothing is launched and the caller gets
        // no result.
        if (activity == null) {
            return;
        }

        // This cast requires the activity to be a FragmentActivity.
        mWDPermission = new WDPermission((FragmentActivity) activity);
        mWDPermission.request(new VDCommonPDefaultListener() {
            @Override
            public void onPermissionGranted() {
                // Read inside the callback, after the grant, so the fragment reference is checked
                // at launch time.
                Fragment fragment = mPiston.getFragment();

                Intent intent = new Intent(activity, PistonActivity.class);
                intent.putExtras(mConfigData);
                // Starting from the fragment sends the result to the fragment's onActivityResult;
                // otherwise the activity receives it.
                if (fragment != null) {
                    fragment.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivityForResult(intent, requestCode);
                }
            }
        }, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});

    }

    /**
     * Returns null when the activity is gone; the caller launches the intent and handles any
     * permission request itself.
     */
    public Intent forIntent() {
        if (compressMode) {
            mConfigData.putBoolean(PistonConstants.STATE_IMG_MODE, true);
            mConfigData.putBoolean(PistonConstants.STATE_VIDEO_MODE, false);
        }
        Activity activity = mPiston.getActivity();
        if (activity == null) {
            return null;
        }
        Intent intent = new Intent(activity, PistonActivity.class);
        intent.putExtras(mConfigData);
        return intent;
    }
}
