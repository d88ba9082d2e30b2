/*
 * Displays one image in a zoomable view, loaded by URL through the framework's image service, with
 * a progress bar shown until the load succeeds or fails. A successful load attaches a
 * PhotoViewAttacher. A tap then closes the hosting activity, and when the save flag is set, a long
 * press opens a dialog that saves the image to a folder built from WDDeviceUtils and
 * WDBusinessUtils paths. Saving reuses an existing file of the same name, or else downloads the
 * URL to a file and copies it with saveToAlbum, which also asks the media scanner to index it.
 */
package com.fenvolin.jalbelor.album.scan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenvolin.android.lib.wdutils.WDDeviceUtils;
import com.fenvolin.android.lib.wdutils.WDFileUtils;
import com.fenvolin.android.lib.wdutils.WDToastUtils;
import com.fenvolin.jalbelor.album.R;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.fenvolin.jalbelor.album.view.SavePicDialog;
import com.fenvolin.jalbelor.base.ui.fragment.BaseFragment;
import com.fenvolin.jalbelor.base.util.WDBusinessUtils;
import com.fenvolin.jalbelor.image.api.IImageService;
import com.qualator.framework.Framework;
import com.qualator.lib.imagehunter.Origin;
import com.qualator.lib.imagehunter.impl.FileTarget;
import com.qualator.lib.imagehunter.interfaces.IListener;

import java.io.File;

/**
 * The fragment used to display a single image.
 */
public class ScanImageFragment extends BaseFragment {

    private ImageView imageView;
    private ProgressBar progressBar;
    /**
     * This is created only after a successful load, so it stays null when the load fails or the
     * view is destroyed first.
     */
    private PhotoViewAttacher photoAttacher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.album_scan_image_fragment, container, false);
        imageView = (ImageView) rootView.findViewById(R.id.scan_image);
        progressBar = (ProgressBar) rootView.findViewById(R.id.image_loading);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no arguments, the URL falls back to an empty string and the save option to off.
        final Bundle args = getArguments();
        final String imageUrl =  args == null ? "" : args.getString("url");
        final boolean hasSaveOption = args == null ? false : args.getBoolean("hasSaveOption");
        // One of the two listener callbacks below hides the spinner again, whether the load
        // succeeds or fails.
        progressBar.setVisibility(View.VISIBLE);

        ((IImageService) Framework.service("image_service"))
                .with(this)
                .error(R.drawable.album_default_img)
                .load(imageUrl)
                .listener(new IListener() {
                    @Override
                    public void onLoadSucceed(Object o, Object model, Origin origin) {
                        progressBar.setVisibility(View.GONE);
                        // The attacher is set up only after the drawable is in place, so zooming
                        // and the tap and long-press listeners exist only for images that loaded.
                        photoAttacher = new PhotoViewAttacher(imageView);
                        photoAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                            @Override
                            public void onViewTap(View view, float x, float y) {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.finish();
                                }
                            }
                        });

                        if (hasSaveOption) {
                            photoAttacher.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    showSaveDialog(imageUrl);
                                    // Returning true marks the long press as handled.
                                    return true;
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoadFailed(Object model, Exception e) {
                        // On failure the error drawable stays in the view with no zoom or tap
                        // handling, and the model is logged.
                        progressBar.setVisibility(View.GONE);
                        logger.e("scan load image failed, url:" + (model != null ? model.toString() : ""));
                    }
                })
                .into(imageView);
    }

    /**
     * Once opened, the dialog stays up until a save succeeds, and then onImageSaved dismisses it.
     * A failed save shows a toast and leaves the dialog open.
     */
    private void showSaveDialog(final String url) {
        final SavePicDialog dialog = new SavePicDialog(getContext());
        dialog.showWithListener(new SavePicDialog.OnSavePicListener() {
            @Override
            public void onSavePicClick() {
                // The file name is the text after the last slash, so a/b/c.jpg gives c.jpg. A URL
                // with no slash gives an index of -1 + 1 = 0, so the whole URL becomes the file
                // name.
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                String saveDir = WDDeviceUtils.getVShopRootDir(Framework.appContext()) + File.separator
                        + WDBusinessUtils.getImagesDir();
                File dir = new File(saveDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                final File target = new File(saveDir, fileName);
                // A file of that name that is already present counts as saved, so the image is not
                // downloaded again. This holds even when another URL with the same last segment
                // wrote that file.
                if (target.exists()) {
                    onImageSaved(dialog);
                } else {
                    ((IImageService) Framework.service("image_service"))
                            .with(getContext())
                            .error(R.drawable.album_default_img)
                            .load(url)
                            .into(new FileTarget() {
                                @Override
                                public void onLoadFailed(Object o, Drawable drawable) {
                                    WDToastUtils.show(getContext(), "图片保存失败");
                                }

                                @Override
                                public void onLoadCompleted(Object o, File file) {
                                    // saveToAlbum returns an empty path on any failure and has
                                    // already shown the failure toast in that case. Success is
                                    // reported only for a non-empty path.
                                    if (!saveToAlbum(file, target).isEmpty()) {
                                        onImageSaved(dialog);
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Both the existing-file case and the downloaded case end here. The dialog is dismissed only
     * if it is still showing.
     */
    private void onImageSaved(Dialog dialog) {
        WDToastUtils.show(getContext(), "已保存到相册(相册 > images)");
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Copies source to target, then broadcasts a media scan so the gallery lists the file. Returns
     * the target path, or "" when the copy fails or throws; both show the failure toast, and a
     * failed copy leaves no part of the file behind.
     */
    private static String saveToAlbum(File source, File target) {
        try {
            if (WDFileUtils.copyFile(source.getAbsolutePath(), target.getAbsolutePath())) {
                // 发送广播通知系统扫描文件
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(target));
                Framework.appContext().sendBroadcast(intent);
                return target.getAbsolutePath();
            } else {
                target.delete();
                WDToastUtils.show(Framework.appContext(), "图片保存失败");
                return "";
            }
        } catch (Throwable e) {
            // Any exception or error from the copy or the broadcast is caught here, so the
            // download callback does not throw.
            WDToastUtils.show(Framework.appContext(), "图片保存失败");
            return "";
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the attacher from imageView. The null check covers views that were destroyed
        // before a load succeeded.
        if (photoAttacher != null) {
            photoAttacher.cleanup();
        }
    }
}
