/*
 * Entry point of the picker library. from() wraps an activity or a fragment, and choose, preview
 * and edit return builders that hold this instance, while the static for* methods read results
 * back. Both references are weak, so a builder kept past the screen's life does not keep the
 * screen alive, and getActivity can then return null.
 */
package com.qualator.lib.piston;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.qualator.lib.piston.internal.entity.SelectedFile;
import com.qualator.lib.piston.internal.utils.CameraHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 拾取、预览、编辑图片工具类：
 * <p>
 * 1、拾取：{@code Piston.from(activity).choose()}。
 * <p>
 * 2、拍照：{@code Piston.from(activity).capture(requestCode)}。
 * <p>
 * 3、预览：{@code Piston.from(activity).preview()}。
 * <p>
 * 4、编辑：{@code Piston.from(activity).edit()}。
 * <p>
 */

public final class Piston {

    /**
     * When built from a fragment, this holds fragment.getActivity(), which is null if the fragment
     * is not attached.
     */
    private final WeakReference<Activity> mContext;
    private final WeakReference<Fragment> mFragment;

    private Piston(Activity activity) {
        this(activity, null);
    }

    private Piston(Fragment fragment) {
        this(fragment.getActivity(), fragment);
    }

    /**
     * For an activity, the fragment reference holds null, so getFragment returns null and the
     * builders launch from the activity.
     */
    private Piston(Activity activity, Fragment fragment) {
        mContext = new WeakReference<>(activity);
        mFragment = new WeakReference<>(fragment);
    }

    Activity getActivity() {
        return mContext.get();
    }

    Fragment getFragment() {
        return mFragment == null ? null : mFragment.get();
    }

    public static Piston from(Activity activity) {
        return new Piston(activity);
    }

    public static Piston from(Fragment fragment) {
        return new Piston(fragment);
    }

    public SelectionBuilder choose() {
        return new SelectionBuilder(this);
    }

    /**
     * These readers take the Intent delivered to onActivityResult and return null when the extra
     * is missing.
     */
    public static ArrayList<String> forChoosePath(Intent result) {
        return result.getStringArrayListExtra(PistonConstants.EXTRA_RESULT_SELECTION_PATH);
    }

    public static ArrayList<SelectedFile> forChooseFiles(Intent result) {
        return result.getParcelableArrayListExtra(PistonConstants.EXTRA_RESULT_SELECTION_FILE);
    }

    public static String forChooseSrc(Intent result) {
        return result.getStringExtra(PistonConstants.EXTRA_RESULT_SRC);
    }

    /**
     * 跳转相机拍摄，拍照结果可用{@link Piston#forCapturePath()}
     * 和{@link Piston#forCaptureFile()}获取
     *
     * @param requestCode 请求码
     */
    public void capture(int requestCode) {
        new CameraHelper().startCapture(mContext.get(), requestCode);
    }

    /**
     * Capture results come from CameraHelper's static getters, not from a result intent.
     */
    public static String forCapturePath() {
        return CameraHelper.getCapturePath();
    }

    public static SelectedFile forCaptureFile() {
        return new SelectedFile(CameraHelper.getCapturePath(), CameraHelper.getCaptureUri());
    }

    public PreviewBuilder preview() {
        return new PreviewBuilder(this);
    }

    public EditBuilder edit() {
        return new EditBuilder(this);
    }

    public static String forEditedPath(Intent result) {
        return result.getStringExtra(PistonConstants.EXTRA_EDITED_FILE_PATH);
    }
}
