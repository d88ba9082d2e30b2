/*
 * Wraps an image editor around a GraffitiWall and a crop overlay. Most public calls (load, brush
 * color, undo, edit mode) pass straight through to the wall, which supplies the background bitmap
 * and its on-screen drawable rect. Measuring fits the view to the bitmap inside the space offered
 * while keeping the aspect ratio, and each measure or size change passes the wall's drawable rect
 * to the overlay so the crop window stays on the image. Rotating and cropping each build a new
 * bitmap and hand it back to the wall; a rotation first spins the container and swaps the bitmap
 * only when that animation ends. Sticker touch callbacks from the wall drive a delete bar and open
 * a text dialog for text stickers.
 */
package com.qualator.lib.piston.internal.ui.widget.edit;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualator.lib.piston.R;
import com.qualator.lib.piston.internal.ui.widget.edit.sticker.AddTextDialog;
import com.qualator.lib.piston.internal.ui.widget.edit.sticker.Sticker;
import com.qualator.lib.piston.internal.ui.widget.edit.sticker.TextSticker;
import com.qualator.lib.piston.internal.ui.widget.edit.crop.CropOverlayView;
import com.edmodo.cropper.cropwindow.edge.Edge;
import com.qualator.lib.piston.internal.utils.AnimationUtils2;

/**
 * 图片编辑控件
 */
public class EditImageView extends FrameLayout implements StickerTouchListener {

    /**
     * Static and shared by every instance; the overlay gets it in place of the drawable rect
     * whenever the wall has no background bitmap.
     */
    private static final Rect emptyRect = new Rect();

    private GraffitiWall graffitiWall;
    private CropOverlayView cropOverlay;
    private View deleteStickerButton;
    private View deleteStickerBar;
    private TextView deleteStickerText;
    private View imageContainer;

    /**
     * Set only by onMeasure when a bitmap exists and read by onLayout; while both are still 0,
     * onLayout leaves the layout params alone.
     */
    private int measuredWidth;
    private int measuredHeight;

    /**
     * Sum of the degrees passed to rotateImage, reduced with % 360, so it keeps its sign and stays
     * within (-360, 360): 270 then 180 gives 450 % 360 = 90. A crop sets it back to 0.
     */
    private int rotation = 0; //累积当前编辑图片的旋转度

    public EditImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EditImageView(Context context) {
        this(context, null);
    }

    /**
     * Inflating with attachToRoot true adds the layout's children to this FrameLayout and returns
     * this view, so lookups through content and through this search the same tree.
     */
    private void initViews() {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.edit_image_view, this, true);

        graffitiWall = content.findViewById(R.id.gw_image_edit);
        // Makes this view receive the sticker select and drag callbacks handled further down.
        graffitiWall.setStickerOnTouchListener(this);
        cropOverlay = content.findViewById(R.id.cv_image_edit_overlay);
        deleteStickerBar = findViewById(R.id.ll_del_sticker_bar);
        deleteStickerText = findViewById(R.id.tv_del_sticker_text);
        deleteStickerButton = findViewById(R.id.ib_del_sticker);
        imageContainer = content.findViewById(R.id.fl_image_container);
    }

    public void setImageUri(Uri imagePath) {
        graffitiWall.loadImage(imagePath);
    }

    public int getEditMode() {
        return graffitiWall.getEditMode();
    }

    /**
     * The current mode is read before it is replaced, so leaving mode 2 first animates the
     * container back to full size; setting mode 2 while already in it runs both animations.
     */
    public void setEditMode(int editMode) {
        if (graffitiWall.getEditMode() == 2) {
            animateFromCropMode();
        }
        graffitiWall.setEditMode(editMode);
        switch (editMode) {
            case 1:
                cropOverlay.setVisibility(GONE);
                break;
            case 2:
                // Mode 2 is the only mode that shows the overlay. It receives the drawable rect,
                // or the shared empty rect when there is no bitmap, and then the container
                // shrinks.
                if (cropOverlay != null) {
                    cropOverlay.setVisibility(View.VISIBLE);
                    if (graffitiWall.getBackgroundBitmap() != null) {
                        final Rect bitmapRect = graffitiWall.getDrawableRect();
                        cropOverlay.setBitmapRect(bitmapRect);
                    } else {
                        cropOverlay.setBitmapRect(emptyRect);
                    }
                }
                animateToCropMode();
                break;
            default:
                cropOverlay.setVisibility(GONE);
                break;
        }
    }

    public Bitmap getEditedBitmap() {
        return graffitiWall.getModifiedBitmap();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Runs after a measure that changed the size, so the overlay follows the drawable rect the
        // wall now reports.
        if (graffitiWall.getBackgroundBitmap() != null) {
            //多次使用裁剪后，会更新bitmap，需要在bitmap发生改变后重新告知cropOverlay
            final Rect bitmapRect = graffitiWall.getDrawableRect();
            cropOverlay.setBitmapRect(bitmapRect);
        } else {
            cropOverlay.setBitmapRect(emptyRect);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // With a bitmap, the view is sized to the bitmap scaled down to fit. Without one, the spec
        // sizes are used as they are and the stored measured sizes keep their last values.
        if (graffitiWall.getBackgroundBitmap() != null) {

            //计算图片和预期最大View尺寸之间的比例
            int viewHeight = heightSize;
            // A height size of 0 falls back to the bitmap height, so the height ratio becomes
            // infinity rather than 0.
            if (heightSize == 0) {
                viewHeight = graffitiWall.getBackgroundBitmap().getHeight();
            }
            // A ratio is below 1 only when that dimension is smaller than the bitmap; infinity
            // marks an axis that needs no shrinking. Bitmap 2000x1000 in 1080x1920 gives
            // widthRatio 0.54 and heightRatio infinity.
            final double widthRatio = widthSize < graffitiWall.getBackgroundBitmap().getWidth() ? (double) widthSize / graffitiWall.getBackgroundBitmap().getWidth() : Double.POSITIVE_INFINITY;
            final double heightRatio = viewHeight < graffitiWall.getBackgroundBitmap().getHeight() ? (double) viewHeight / graffitiWall.getBackgroundBitmap().getHeight() : Double.POSITIVE_INFINITY;

            final int finalWidthSize;
            final int finalHeightSize;
            if (widthRatio == Double.POSITIVE_INFINITY && heightRatio == Double.POSITIVE_INFINITY) {
                //View尺寸都要大于图片，直接按图片尺寸展示即可
                finalWidthSize = graffitiWall.getBackgroundBitmap().getWidth();
                finalHeightSize = graffitiWall.getBackgroundBitmap().getHeight();
            } else if (widthRatio <= heightRatio) {
                //有一个维度或都需要缩小，取小的维度进行尺寸调整
                finalWidthSize = widthSize;
                finalHeightSize = (int) (graffitiWall.getBackgroundBitmap().getHeight() * widthRatio);
            } else {
                finalHeightSize = viewHeight;
                finalWidthSize = (int) (graffitiWall.getBackgroundBitmap().getWidth() * heightRatio);
            }

            // The fitted size is only a preference. EXACTLY replaces it with the spec size and
            // AT_MOST caps it. The height uses viewHeight, so a zero spec height resolves against
            // the bitmap height.
            measuredWidth = resolveMeasureSpec(widthMode, widthSize, finalWidthSize);
            measuredHeight = resolveMeasureSpec(heightMode, viewHeight, finalHeightSize);
            final Rect bitmapRect = graffitiWall.getDrawableRect();
            cropOverlay.setBitmapRect(bitmapRect);
            // The overlay gets the bitmap size in pixels as well as the on-screen rect it is drawn
            // in.
            cropOverlay.setImageSize(graffitiWall.getBackgroundBitmap().getWidth(), graffitiWall.getBackgroundBitmap().getHeight());
            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            cropOverlay.setBitmapRect(emptyRect);
            setMeasuredDimension(widthSize, heightSize);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Copies the fitted size into the layout params so later layouts by the parent use it.
        // setLayoutParams requests another layout pass.
        if (measuredWidth > 0 && measuredHeight > 0) {
            final ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = measuredWidth;
            layoutParams.height = measuredHeight;
            setLayoutParams(layoutParams);
        }
    }

    /**
     * See {@link View#resolveSize(int, int)} and {@link View#getDefaultSize(int, int)}
     *
     * @param measureMode     MeasureSpec mode {@link android.view.View.MeasureSpec}
     * @param measureSpecSize MeasureSpec size
     * @param preferredSize   The size the view would like to be
     * @return The size this view should be
     */
    private static int resolveMeasureSpec(int measureMode, int measureSpecSize, int preferredSize) {
        // For example, AT_MOST with a spec of 1080 and a preferred 1200 returns 1080, and
        // UNSPECIFIED returns 1200.
        switch (measureMode) {
            case MeasureSpec.AT_MOST:
                return Math.min(preferredSize, measureSpecSize);
            case MeasureSpec.EXACTLY:
                return measureSpecSize;
            case MeasureSpec.UNSPECIFIED:
            default:
                return preferredSize;
        }
    }

    public void setFingerListener(FingerListener listener) {
        graffitiWall.setFingerListener(listener);
    }

    /**
     * 旋转图片{@param degree}角度(正 顺时针 负 逆时针)
     */
    public void rotateImage(final int degree) {
        // Without a bitmap nothing happens and the rotation count is unchanged.
        if (graffitiWall.getBackgroundBitmap() == null)
            return;

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The rotated bitmap is built right away with filtering on. A 90-degree turn swaps width
        // and height.
        final Bitmap rotatedBitmap = Bitmap.createBitmap(graffitiWall.getBackgroundBitmap(), 0, 0,
                graffitiWall.getBackgroundBitmap().getWidth(), graffitiWall.getBackgroundBitmap().getHeight(), matrix, true);
        // The container turns by the same angle over 100 ms, so the old bitmap is seen turning
        // before the new one replaces it.
        imageContainer.animate().rotationBy(degree).setDuration(100).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cropOverlay != null) {
                    //剪切窗口需要清空之前的状态
                    cropOverlay.reset();
                }
                // Setting the already rotated bitmap and then clearing the container's rotation
                // keeps the image from appearing rotated twice.
                graffitiWall.setImageBitmap(rotatedBitmap);
                imageContainer.setRotation(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        }).start();
        // Updated when the call is made, not when the animation ends.
        rotation += degree;
        rotation %= 360;
    }

    /**
     * 恢复图片的旋转
     */
    public void resetRotation() {
        // Turning by the negative of the total brings the image back to its orientation at load or
        // at the last crop: a total of 90 calls rotateImage(-90).
        if (rotation == 0) return;
        rotateImage(-rotation);
        rotation = 0;
    }

    /**
     * 获取裁剪后的图片
     */
    public void getCroppedImage() {
        // Returns nothing. The cropped bitmap replaces the wall's bitmap instead, and a missing or
        // recycled bitmap makes the call do nothing.
        final Bitmap originBitmap = graffitiWall.getBackgroundBitmap();
        if (originBitmap == null || originBitmap.isRecycled()) return;
        final Rect drawableRect = graffitiWall.getDrawableRect();

        //计算原bitmap和现在的compressBitmap的压缩比
        final float scaleW = (float) originBitmap.getWidth() / drawableRect.width();
        final float scaleH = (float) originBitmap.getHeight() / drawableRect.height();

        //计算裁剪区域相对于图片显示区域的位置和尺寸
        final float cropLeft = Edge.LEFT.getCoordinate() - drawableRect.left;
        final float cropTop = Edge.TOP.getCoordinate() - drawableRect.top;
        final float cropWidth = Edge.getWidth();
        final float cropHeight = Edge.getHeight();


        final float realLeft = cropLeft * scaleW;
        final float realTop = cropTop * scaleH;
        final float realWidth = cropWidth * scaleW;
        final float realHeight = cropHeight * scaleH;

        // The crop is applied only when neither scaled offset is negative; an edge on the image's
        // border gives 0. Otherwise the bitmap and the rotation count are left unchanged.
        if (realLeft >= 0 && realTop >= 0) {
            //剪切图片
            final Bitmap bitmap = Bitmap.createBitmap(originBitmap, (int) realLeft, (int) realTop, (int) realWidth, (int) realHeight);
            // The cropped bitmap becomes the new baseline, so resetRotation will not undo
            // rotations made before this crop.
            rotation = 0;
            graffitiWall.setImageBitmap(bitmap);
        }
    }

    /**
     * 添加文字贴纸
     */
    public void addTextSticker() {
        graffitiWall.setMultiAdd(true);
        AddTextDialog inputDialog = new AddTextDialog(getContext());
        inputDialog.setListener(new AddTextDialog.TextConfirmListener() {
            @Override
            public void onTextConfirmed(String text, int textColor) {
                // Null, empty or whitespace-only text adds no sticker.
                if (text == null || TextUtils.isEmpty(text.trim())) {
                    return;
                }
                final TextSticker textSticker = TextSticker.create(text, 5, 0, 0, graffitiWall);
                if (textSticker != null) {
                    textSticker.setTextColor(textColor);
                    final Rect drawableRect = graffitiWall.getDrawableRect();
                    // A negative drawable width falls back to this view's measured width as the
                    // line limit; a width of 0 is used as it is.
                    if (drawableRect.width() < 0) {
                        textSticker.setMaxLineWidth(getMeasuredWidth());
                    } else {
                        textSticker.setMaxLineWidth(drawableRect.width());
                    }
                    // Redrawn after the color and width are set, so the sticker is added with both
                    // already applied.
                    textSticker.redraw();
                    graffitiWall.addSticker(textSticker);
                }
            }

        });
        inputDialog.show();
    }


    private void editSticker(final TextSticker sticker) {
        AddTextDialog inputDialog = new AddTextDialog(getContext());
        inputDialog.setListener(new AddTextDialog.TextConfirmListener() {
            @Override
            public void onTextConfirmed(String text, int textColor) {
                // Empty or whitespace-only text removes the sticker. Otherwise the sticker gets
                // the new text and color, is redrawn and is selected again.
                if (sticker != null) {
                    if (text == null || TextUtils.isEmpty(text.trim())) {
                        //文字内容清空，删除该Sticker
                        graffitiWall.removeSticker(sticker);
                    } else {
                        sticker.setText(text);
                        sticker.setTextColor(textColor);
                        sticker.redraw();
                        graffitiWall.selectSticker(sticker);
                    }
                }
            }

        });
        // The dialog opens filled with the sticker's current text and color.
        inputDialog.showWithText(sticker.getText(), sticker.getTextColor());
    }

    /**
     * 设置画笔颜色
     *
     * @param brushColor int color value
     */
    public void setBrushColor(int brushColor) {
        graffitiWall.setBrushColor(brushColor);
    }

    /**
     * 清除涂鸦
     */
    public void clearGraffiti() {
        graffitiWall.undoStroke();
    }

    /**
     * 是否已有涂鸦
     */
    public boolean hasGraffiti() {
        return graffitiWall.hasStrokes();
    }

    @Override
    public void onStickerSelected(Sticker sticker) {
        // Only text stickers open the editor, but the delete bar is hidden for any selection.
        if (sticker != null && sticker instanceof TextSticker) {
            editSticker((TextSticker) sticker);
        }
        deleteStickerBar.setVisibility(View.GONE);
    }

    @Override
    public void onStickerDragging(float rawX, float rawY) {
        // Called for each drag event. It shows the bar over 200 ms and sets the label and the
        // button's enabled state by whether the finger is in the delete zone.
        AnimationUtils2.showView(deleteStickerBar, 200, null);
        if (isInDeleteZone(rawY)) {
            deleteStickerText.setText("松手即可删除");
            deleteStickerButton.setEnabled(true);
        } else {
            deleteStickerText.setText("拖动到此处删除");
            deleteStickerButton.setEnabled(false);
        }
    }

    @Override
    public boolean onStickerDragStart(float rawX, float rawY) {
        AnimationUtils2.hideView(deleteStickerBar, 100, null);
        // Hides the bar and reports to the wall whether the drag began inside the delete zone.
        return isInDeleteZone(rawY);
    }

    private boolean isInDeleteZone(float rawY) {
        // bottom minus height is the bar's top edge. A bottom of 0 means the bar has no layout yet
        // and gives false. With bottom 1920 and height 200 the top is 1720, so rawY 1800 is
        // inside.
        return deleteStickerBar.getBottom() > 0 && (deleteStickerBar.getBottom() - deleteStickerBar.getHeight() - rawY) < 0;
    }

    private void animateToCropMode() {
        setPivotX(getWidth() / 2);
        setPivotY(getHeight() / 2);
        // Shrinks the container to 80% and lifts it by 150 px, with all three animations running
        // together over 100 ms.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(imageContainer, "scaleX", 0.8f).setDuration(100);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(imageContainer, "scaleY", 0.8f).setDuration(100);
        ObjectAnimator objectAnimatorTranslationY = ObjectAnimator.ofFloat(imageContainer, "translationY", -150).setDuration(100);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimatorX, objectAnimatorY, objectAnimatorTranslationY);
        animatorSet.start();
    }

    private void animateFromCropMode() {
        setPivotX(getWidth() / 2);
        setPivotY(getHeight() / 2);
        // Each animator with a single value starts from the current property value, so this undoes
        // the crop-mode scale and lift from wherever they are.
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(imageContainer, "scaleX", 1.0f).setDuration(100);
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(imageContainer, "scaleY", 1.0f).setDuration(100);
        ObjectAnimator objectAnimatorTranslationY = ObjectAnimator.ofFloat(imageContainer, "translationY", 0).setDuration(100);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimatorX, objectAnimatorY, objectAnimatorTranslationY);
        animatorSet.start();
    }
}
