/*
 * Shows one image full-screen from a URL passed in the arguments, with tap-to-close and, when the
 * arguments allow it, a long-press that saves the image to the device's media store. onViewCreated
 * loads the image through the service registered as "image_service". Only after a successful load
 * is a ScaleImageHelper attached to the ImageView, and its tap and long-press listeners are set
 * there. A long press opens a SavingDialog whose download request loads the same URL again into a
 * file, writes it as a JPEG through MediaStoreUtils, then shows a toast and dismisses the dialog.
 * onDestroyView releases the helper if one was made.
 */
package com.fenvolin.jalbelor.album.scan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenvolin.android.lib.wdutils.WDToastUtils;
import com.fenvolin.jalbelor.album.R;
import com.fenvolin.jalbelor.album.scan.scale.ScaleImageHelper;
import com.fenvolin.jalbelor.album.view.SavingDialog;
import com.fenvolin.jalbelor.base.ui.fragment.BaseFragment;
import com.fenvolin.jalbelor.base.util.MediaStoreUtils;
import com.fenvolin.jalbelor.image.api.IImageService;
import com.qualator.framework.Framework;
import com.qualator.lib.imagehunter.Origin;
import com.qualator.lib.imagehunter.impl.FileTarget;
import com.qualator.lib.imagehunter.interfaces.IListener;

import java.io.File;
import java.io.OutputStream;

public class ImageScanFragment extends BaseFragment {

    /**
     * Created only in onLoadSucceed, so it stays null when the load fails, and onDestroyView has
     * to null-check it.
     */
    private ScaleImageHelper zoomHelper;
    private ImageView        scanImageView;
    private ProgressBar      loadingBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.album_scan_image_fragment, container, false);
        scanImageView = view.findViewById(R.id.scan_image);
        loadingBar = view.findViewById(R.id.image_loading);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        // Without arguments the URL is empty and saving is off; Bundle.getString returns null when
        // the "url" key is absent.
        String imageUrl = arguments == null ? "" : arguments.getString("url");
        boolean saveEnable = arguments == null ? false : arguments.getBoolean("hasSaveOption");

        // The bar is shown before the load starts and hidden in both the success and the failure
        // callback.
        loadingBar.setVisibility(View.VISIBLE);
        IImageService imageService = (IImageService) Framework.service("image_service");
        imageService.with(this).error(R.drawable.album_default_img).load(imageUrl).listener(new IListener() {
            @Override
            public void onLoadSucceed(Object model, Object resource, Origin dataSource) {
                loadingBar.setVisibility(View.GONE);
                zoomHelper = new ScaleImageHelper(scanImageView);
                // Any tap on the zoomable image finishes the hosting activity; getActivity returns
                // null once the fragment is detached, so it is checked first.
                zoomHelper.setOnViewTapListener(new ScaleImageHelper.OnViewTapListener() {
                    @Override
                    public void onViewTap(View tapView, float x, float y) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                });
                if (saveEnable) {
                    zoomHelper.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // isAdded guards downloadImage, which needs the fragment's Context to
                            // build the dialog; returning true consumes the long press.
                            if (isAdded()) {
                                downloadImage(imageUrl);
                            }
                            return true;
                        }
                    });
                }
            }

            @Override
            public void onLoadFailed(Object model, Exception e) {
                loadingBar.setVisibility(View.GONE);
                logger.e("scan load image failed, url:" + (model == null ? "" : model.toString()));
            }
        }).into(scanImageView);
    }

    private void downloadImage(final String imageUrl) {
        final SavingDialog savingDialog = new SavingDialog(getContext());
        savingDialog.setOnDownloadRequestListener(new SavingDialog.OnDownloadRequestListener() {
            @Override
            public void onDownloadRequested() {
                // Takes the text after the last slash as the saved name, e.g. "photos/cat.jpg"
                // gives "cat.jpg"; with no slash, lastIndexOf is -1 and the whole URL is used.
                final String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                IImageService imageService = (IImageService) Framework.service("image_service");
                // Loads the URL again into a FileTarget, so the image arrives as a file that can
                // be copied into the album.
                imageService.with(ImageScanFragment.this.getContext()).error(R.drawable.album_default_img).load(imageUrl).into(new FileTarget() {
                    @Override
                    public void onLoadCompleted(Object model, File file) {
                        // The tip and the dialog dismissal happen only on success; on failure
                        // saveToAlbum has already shown its own toast and the dialog stays open.
                        if (saveToAlbum(file, fileName)) {
                            showSavedTip(savingDialog);
                        }
                    }

                    @Override
                    public void onLoadFailed(Object model, Drawable errorDrawable) {
                        WDToastUtils.show(ImageScanFragment.this.getContext(), "图片保存失败");
                    }
                });

            }
        });
        savingDialog.show();
    }

    /**
     * Dismisses the dialog only while it is still showing, so calling this after the user has
     * closed it does nothing to the dialog.
     */
    private void showSavedTip(Dialog savingDialog) {
        WDToastUtils.show(getContext(), "已保存到相册");
        if (savingDialog != null && savingDialog.isShowing()) {
            savingDialog.dismiss();
        }
    }

    /**
     * Returns true when insert returns normally and false after any Throwable. The failure toast
     * uses the application context, so it does not depend on the fragment still being attached.
     */
    private boolean saveToAlbum(final File file, final String fileName) {
        try {
            MediaStoreUtils.Images.insert(getContext(), MediaStoreUtils.Images.ImagesMimeType.JPEG, "", fileName, "", "", new MediaStoreUtils.IWriteCallback() {
                @Override
                public void write(OutputStream os) {
                    // Decodes the downloaded file and re-encodes it as JPEG at quality 100 into
                    // the stream that insert supplies, matching the JPEG mime type passed above.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                }
            });
            return true;
        } catch (Throwable e) {
            WDToastUtils.show(Framework.appContext(), "图片保存失败");
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (zoomHelper != null) {
            zoomHelper.cleanup();
        }
    }
}
