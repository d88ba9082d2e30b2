/*
 * Lets the user crop and rotate, draw on, and add text stickers to one Item's image, then saves
 * the result and returns its path. An option bitmask from the intent extras or saved state decides
 * which tools initViews wires up. Each tool switches the EditImageView between edit modes (1 while
 * the brush is on, 2 during crop, 0 otherwise) and animates the top and bottom bars. Done captures
 * the edited bitmap on the UI thread and writes it as a JPEG file and a MediaStore entry on a
 * worker thread. It then returns RESULT_OK with the file path, or backs out without a result; a
 * PluginPresenter is hooked into creation, context, theme, pause, destroy and activity launches.
 */
package com.qualator.lib.piston.internal.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.qualator.framework.bundle.PluginPresenter;
import com.qualator.lib.piston.PistonConstants;
import com.qualator.lib.piston.R;
import com.qualator.lib.piston.internal.entity.Item;
import com.qualator.lib.piston.internal.ui.widget.LoadingDialog;
import com.qualator.lib.piston.internal.ui.widget.edit.EditImageView;
import com.qualator.lib.piston.internal.ui.widget.edit.FingerListener;
import com.qualator.lib.piston.internal.ui.widget.edit.PaletteView;
import com.qualator.lib.piston.internal.utils.AnimationUtils2;
import com.qualator.lib.piston.internal.utils.MediaStoreUtils;
import com.qualator.lib.piston.internal.utils.StorageUtils;
import com.qualator.lib.piston.internal.utils.animation.AnimationListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class ImageEditActivity extends AppCompatActivity implements View.OnClickListener
        , PaletteView.ColorSelectedListener, FingerListener {
    private static final String MEDIA_STORE_FOLDER = "piston_edit";

    //公共组件
    private EditImageView mEditImageView;
    private View mTopBar;
    private View mBottomBar;
    private View mBasicBottomBar;
    private View mColorSelectorBar;
    private PaletteView mColorSelector;

    //基本操作
    private View mBtnCrop;
    private View mBtnEditBrush;
    private View mBtnEditText;
    private View mBtnUndo;

    //裁剪操作
    private View mCropBottomBar;

    private LoadingDialog mLoadingDialog;

    /**
     * Bitmask of PistonConstants.OPTION_* flags tested through isOptionSetting; views belonging to
     * an option stay null when its bit is clear.
     */
    private int editOptions;
    PluginPresenter mPluginPresenter = new PluginPresenter(this);
    /**
     * The image being edited; onCreate closes the activity when none arrives.
     */
    private Item mItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter hears of creation before the framework's own onCreate runs.
        mPluginPresenter.onCreate();
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window features must be requested before setContentView, so the transition setup has
            // to come first.
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            Transition fade = TransitionInflater.from(this)
                    .inflateTransition(android.R.transition.fade);
            getWindow().setEnterTransition(fade);
            getWindow().setExitTransition(fade);
        }
        setContentView(R.layout.activity_image_edit);
        // A fresh launch reads the intent extras; a recreation reads the bundle
        // onSaveInstanceState wrote under the same keys.
        if (savedInstanceState == null) {
            restoreInstanceState(getIntent().getExtras());
        } else {
            restoreInstanceState(savedInstanceState);
        }
        if (mItem == null){
            Toast.makeText(this, "图片格式不正确", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // finish only schedules closing, so initViews below still runs on this pass.
        if (editOptions == 0) {
            finish();
        }
        initViews();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PistonConstants.EXTRA_EDIT_OPTIONS, editOptions);
        outState.putParcelable(PistonConstants.EXTRA_RAW_FILE_ITEM, mItem);
    }

    private void initViews() {
        mEditImageView = findViewById(R.id.eiv_edit_background);
        mEditImageView.setImageUri(mItem.uri);
        mEditImageView.setFingerListener(this);
        findViewById(R.id.btn_edit_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleEditDoneButtonEvent();
            }
        });
        findViewById(R.id.btn_edit_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mTopBar = findViewById(R.id.fl_edit_top_bar);
        mBottomBar = findViewById(R.id.fl_edit_bottom_bar);
        mBasicBottomBar = findViewById(R.id.ll_basic_bottom_bar);
        AnimationUtils2.initBars(this, mTopBar, mBottomBar);


        // crop option
        if (isOptionSetting(PistonConstants.OPTION_CROP)) {
            // Each option's button is revealed only when its bit is set; the crop option also
            // wires the crop bar's cancel, confirm and rotate handlers.
            mBtnCrop = findViewById(R.id.ib_edit_crop);
            mBtnCrop.setVisibility(View.VISIBLE);
            mBtnCrop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleCropButtonEvent();
                }
            });

            mCropBottomBar = findViewById(R.id.ll_crop_bottom_bar);
            findViewById(R.id.ib_crop_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleCropCancelButtonEvent();
                }
            });

            findViewById(R.id.ib_crop_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleCropDoneButtonEvent();
                }
            });

            findViewById(R.id.ib_crop_rotate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap rotates by a further -90 degrees; handleCropCancelButtonEvent
                    // undoes these through resetRotation.
                    mEditImageView.rotateImage(-90);
                }
            });
        }


        // drawing option
        if (isOptionSetting(PistonConstants.OPTION_DRAWING)) {
            mColorSelectorBar = findViewById(R.id.ll_edit_color_selector_bar);
            mColorSelector = findViewById(R.id.pv_edit_color_selector);
            mColorSelector.setColorSelectedListener(this);
            mColorSelector.setColors(getColors());

            mBtnEditBrush = findViewById(R.id.ib_edit_brush);
            mBtnEditBrush.setVisibility(View.VISIBLE);
            mBtnEditBrush.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDrawingButtonEvent();
                }
            });

            mBtnUndo = findViewById(R.id.iv_edit_undo);
            // Undo starts disabled and is enabled only while the edit view reports graffiti; after
            // clearGraffiti the same check decides whether any remains.
            mBtnUndo.setEnabled(false);
            mBtnUndo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEditImageView.clearGraffiti();
                    if (mEditImageView.hasGraffiti()) {
                        mBtnUndo.setEnabled(true);
                    } else {
                        mBtnUndo.setEnabled(false);
                    }
                }
            });
        }

        // text option
        if (isOptionSetting(PistonConstants.OPTION_TEXT)) {
            mBtnEditText = findViewById(R.id.ib_edit_text);
            mBtnEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleTextButtonEvent();
                }
            });
            mBtnEditText.setVisibility(View.VISIBLE);
        }

        if (isOptionSetting(PistonConstants.OPTION_SHAPES)) {

        }
    }

    @Override
    public void onClick(View v) {
        // Same graffiti check as onFingerUp and the undo button, keeping undo's enabled state in
        // step with the drawing.
        if (mEditImageView.hasGraffiti()) {
            mBtnUndo.setEnabled(true);
        } else {
            mBtnUndo.setEnabled(false);
        }
    }

    private void clearItemSelectedState(View except) {
        mBtnEditBrush.setSelected(false);
        mBtnEditText.setSelected(false);
        mBtnCrop.setSelected(false);
    }

    @Override
    public void onBackPressed() {
        // From API 22 the exit goes through finishAfterTransition so the fade set in onCreate
        // plays; the cancel button and a failed save also end here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            super.finishAfterTransition();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onFingerUp() {
        // The bars return over 200 ms once the finger lifts, after onFingerMove hid them, and undo
        // is re-checked because the stroke may have added graffiti.
        AnimationUtils2.showView(mTopBar, 200, null);
        AnimationUtils2.showView(mBottomBar, 200, new AnimationListener());
        if (mEditImageView.hasGraffiti()) {
            mBtnUndo.setEnabled(true);
        } else {
            mBtnUndo.setEnabled(false);
        }
    }

    @Override
    public void onFingerMove() {
        // The bars hide while the finger moves so they do not cover the image; the top bar takes
        // 100 ms and the bottom 200 ms.
        AnimationUtils2.hideView(mTopBar, 100, null);
        AnimationUtils2.hideView(mBottomBar, 200, new AnimationListener());
    }

    private void rotateEditView() {
        // The pivot sits at the horizontal centre and 20% down: a 1080 by 1600 view pivots at
        // (540, 320). Integer division drops the half pixel for odd widths.
        mEditImageView.setPivotX(mEditImageView.getWidth() / 2);
        mEditImageView.setPivotY(mEditImageView.getHeight() * 0.2f);
        mEditImageView.animate().rotationBy(-90f).setDuration(50).start();
    }

    private ArrayList<Integer> getColors() {
        // Eight fixed palette colours; handleDrawingButtonEvent preselects the red one.
        Integer[] colors = new Integer[]{ContextCompat.getColor(this, R.color.color_selector_white)
                , ContextCompat.getColor(this, R.color.color_selector_black)
                , ContextCompat.getColor(this, R.color.color_selector_red)
                , ContextCompat.getColor(this, R.color.color_selector_yellow)
                , ContextCompat.getColor(this, R.color.color_selector_green)
                , ContextCompat.getColor(this, R.color.color_selector_blue)
                , ContextCompat.getColor(this, R.color.color_selector_purple)
                , ContextCompat.getColor(this, R.color.color_selector_sb)
        };

        // Copied into an ArrayList because Arrays.asList returns a fixed-size list backed by the
        // array.
        return new ArrayList<>(Arrays.asList(colors));
    }

    @Override
    public void onColorSelected(int color) {
        mEditImageView.setBrushColor(color);
    }

    private boolean isOptionSetting(int option) {
        // True only if every bit of option is set: with editOptions 5 and option 4, 5 & 4 = 4
        // gives true, while option 2 gives 5 & 2 = 0 and false.
        return (editOptions & option) == option;
    }

    private void restoreInstanceState(Bundle state) {
        if (state == null) {
            return;
        }
        // The item may be absent, leaving mItem null for onCreate to catch.
        mItem = state.getParcelable(PistonConstants.EXTRA_RAW_FILE_ITEM);
        // A missing key defaults to OPTION_ALL, which turns every option on.
        editOptions = state.getInt(PistonConstants.EXTRA_EDIT_OPTIONS, PistonConstants.OPTION_ALL);
    }

    private void handleCropButtonEvent() {
        // The colour bar and brush button exist only with the drawing option, so they are touched
        // only then.
        if (isOptionSetting(PistonConstants.OPTION_DRAWING)) {
            mColorSelectorBar.setVisibility(View.GONE);
            mBtnEditBrush.setSelected(false);
        }
        // Mode 2 is crop; the bottom container and crop bar are shown only when the basic bar's
        // hide animation ends, so the crop bar replaces it rather than overlapping it.
        mEditImageView.setEditMode(2);
        AnimationUtils2.hideView(mTopBar, 200, null);
        AnimationUtils2.hideView(mBasicBottomBar, 200, new AnimationListener() {
            @Override
            public void onAnimationEnd(View view) {
                super.onAnimationEnd(view);
                mBottomBar.setVisibility(View.VISIBLE);
                mCropBottomBar.setVisibility(View.VISIBLE);
            }
        });

    }

    private void handleCropCancelButtonEvent() {
        // Rotations made during crop are reset before leaving crop mode, and the crop bar hides as
        // soon as the basic bar starts returning.
        mEditImageView.resetRotation();
        mEditImageView.setEditMode(0);
        AnimationUtils2.restoreView(mTopBar, 200, null);
        AnimationUtils2.restoreView(mBasicBottomBar, 200, new AnimationListener() {
            @Override
            public void onAnimationStart(View view) {
                super.onAnimationStart(view);
                mCropBottomBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(View view) {
                super.onAnimationEnd(view);
                mBottomBar.setVisibility(View.VISIBLE);
            }
        });
    }


    private void handleCropDoneButtonEvent() {
        // Confirm follows the same path as cancel except that it calls getCroppedImage instead of
        // resetRotation; the returned value is not kept here.
        mEditImageView.getCroppedImage();
        mEditImageView.setEditMode(0);
        AnimationUtils2.restoreView(mTopBar, 200, null);
        AnimationUtils2.restoreView(mBasicBottomBar, 200, new AnimationListener() {
            @Override
            public void onAnimationStart(View view) {
                super.onAnimationStart(view);
                mCropBottomBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(View view) {
                super.onAnimationEnd(view);
                mBottomBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void handleDrawingButtonEvent() {
        // Acts as a toggle: a tap in mode 1 returns to mode 0 and hides the palette. Entering
        // drawing always resets the selection to red and passes it to the brush.
        if (mEditImageView.getEditMode() == 1) {
            mEditImageView.setEditMode(0);
            mColorSelectorBar.setVisibility(View.GONE);
            mBtnEditBrush.setSelected(false);
        } else {
            mEditImageView.setEditMode(1);
            mBtnEditBrush.setSelected(true);
            mColorSelectorBar.setVisibility(View.VISIBLE);
            mColorSelector.setColorSelected(ContextCompat.getColor(this, R.color.color_selector_red));
            mEditImageView.setBrushColor(mColorSelector.getColorSelected());
        }
    }

    private void handleTextButtonEvent() {
        if (isOptionSetting(PistonConstants.OPTION_DRAWING)) {
            mColorSelectorBar.setVisibility(View.GONE);
            mBtnEditBrush.setSelected(false);
        }

        // Leaves drawing mode (the palette was closed above) before asking the edit view for a new
        // text sticker.
        mEditImageView.setEditMode(0);

        mEditImageView.addTextSticker();

    }

    private void handleEditDoneButtonEvent() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
        }
        // A second tap while the first save runs starts no second save.
        if (mLoadingDialog.isShowing()) {
            return;
        }
        mLoadingDialog.show();

        // The bitmap is taken on the UI thread before the worker starts, since views must only be
        // touched from the main thread.
        final Bitmap bitmap = mEditImageView.getEditedBitmap();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    file = saveFileAndInsertMedia(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final File finalFile = file;
                // The dialog and result go back to the UI thread; a null file backs out with no
                // result, otherwise RESULT_OK carries the absolute path under
                // EXTRA_EDITED_FILE_PATH.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.dismiss();
                        if (finalFile == null) {
                            ImageEditActivity.this.onBackPressed();
                        } else {
                            Intent result = new Intent();
                            result.putExtra(PistonConstants.EXTRA_EDITED_FILE_PATH, finalFile.getAbsolutePath());
                            setResult(RESULT_OK, result);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                finishAfterTransition();
                            } else {
                                finish();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private File saveFileAndInsertMedia(final Bitmap bitmap) throws IOException {
        // The bitmap is encoded twice, first into the app's own file and then into a new
        // MediaStore image named after that file, both as JPEG at quality 100.
        File file = saveImageToFile(bitmap);
        if (file == null) {
            return null;
        }
        String displayName = file.getName();
        Uri uri = MediaStoreUtils.Images.insertImageWithCallback(ImageEditActivity.this
                , MediaStoreUtils.Images.ImagesMimeType.JPEG, "", displayName
                , "", "", new MediaStoreUtils.WriteCallback() {
                    @Override
                    public void write(OutputStream outputStream) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                    }
                });

        // The file counts as saved only when the media insert yields a URI; otherwise null is
        // returned even though the file was written.
        if (uri != null){
            return file;
        }
        return null;
    }

    /**
     * Returns null when StorageUtils supplies no file or the JPEG cannot be written to it.
     */
    private File saveImageToFile(Bitmap bitmap) {
        final File file = StorageUtils.createImageFile(ImageEditActivity.this);
        if (file != null) {
            FileOutputStream outOS = null;
            try {
                outOS = new FileOutputStream(file);
                // A false from compress yields null, and the finally block still closes the
                // stream.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outOS)) {
                    return null;
                }
                outOS.flush();
            } catch (IOException e) {
                return null;
            } finally {
                if (outOS != null) {
                    try {
                        // A failed close is only logged, and the file is still returned.
                        outOS.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return file;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The presenter's context replaces the base before the activity attaches it; this runs
        // before onCreate, which is why mPluginPresenter is created as a field initialiser at
        // construction.
        Context context = mPluginPresenter.createContext(newBase);
        super.attachBaseContext(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter gets destroy after the framework's handler.
        mPluginPresenter.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The presenter gets pause after the framework's handler.
        mPluginPresenter.onPause();
    }

    @Override
    public void setTheme(int resid) {
        final int theme = mPluginPresenter.getTheme(resid);
        // A theme id of 0 from the presenter means it has none, and the requested theme is used.
        super.setTheme(theme != 0 ? theme : resid);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The presenter sees the intent before each launch; both overloads do the same.
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        mPluginPresenter.startActivityForResult(intent);
        super.startActivityForResult(intent, requestCode, options);
    }
}
