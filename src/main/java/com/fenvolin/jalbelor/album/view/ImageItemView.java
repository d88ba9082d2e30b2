/*
 * Shows one grid thumbnail with two image layers, a normal one and one shown while dragged, plus a
 * video mask. Its parent sizes it to the whole grid, and it puts its content at its cell by
 * scrolling to the negated top-left of imgRect. setImgRect or offsetRect set that target,
 * animateToTarget runs a Scroller toward it, and computeScroll applies each frame. loadImage
 * requests a square bitmap as wide as the current rect and shows it in both layers.
 */
package com.fenvolin.jalbelor.album.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.fenvolin.jalbelor.album.R;
import com.fenvolin.jalbelor.base.util.WDImageUtils;
import com.fenvolin.jalbelor.image.api.IImageService;
import com.qualator.framework.Framework;
import com.qualator.lib.imagehunter.impl.BitmapTarget;

public class ImageItemView extends RelativeLayout {


    public ImageItemView(Context context, String picUrl, int type, boolean isVideo) {
        super(context);
        this.context = context;
        this.imageUrl = picUrl;
        this.imgType = type;
        LayoutInflater.from(this.context).inflate(R.layout.drag_grid_img_layout, this);
        this.showImage = (ImageView) findViewById(R.id.album_img_show_item_img);
        this.moveImage = (ImageView) findViewById(R.id.album_img_move_item_img);
        videoMask = findViewById(R.id.video_mask);
        this.scroller = new Scroller(this.context);
        this.isVideo = isVideo;
    }

    /**
     * Starts from the scroller's last position, so a call made mid-animation continues from where
     * the content is; nothing starts if it is already at the target.
     */
    public void animateToTarget(int duration) {
        int scrollX = this.scroller.getCurrX();
        int scrollY = this.scroller.getCurrY();
        if ((scrollX != this.targetScrollX) || (scrollY != this.targetScrollY)) {
            this.scroller.startScroll(scrollX, scrollY, this.targetScrollX - scrollX, this.targetScrollY - scrollY, duration);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (this.scroller.computeScrollOffset()) {
            // Each frame scrolls to the scroller's current point and asks for another pass until
            // the animation ends.
            scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    public int getCenterX() {
        return this.centerX;
    }

    public int getCenterY() {
        return this.centerY;
    }

    public Rect getImgRect() {
        return imgRect;
    }

    public int getIndex() {
        return index;
    }

    public void loadImage() {
        if (TextUtils.isEmpty(this.imageUrl)) {
            return;
        }
        setImageView(this.imageUrl);
    }

    /**
     * Moves the rect in place by the drag delta; rect (210,0,420,210) moved by (30,-10) becomes
     * (240,-10,450,200), with center (345,95) and scroll target (-240,10).
     */
    public void offsetRect(int offsetX, int offsetY) {
        this.imgRect.left += offsetX;
        this.imgRect.right += offsetX;
        this.imgRect.top += offsetY;
        this.imgRect.bottom += offsetY;
        this.centerX = ((this.imgRect.left + this.imgRect.right) / 2);
        this.centerY = ((this.imgRect.top + this.imgRect.bottom) / 2);
        this.targetScrollX = (-this.imgRect.left);
        this.targetScrollY = (-this.imgRect.top);
    }

    public void setImgRect(Rect imgRect) {
        if (imgRect != null) {
            // A copy is kept so offsetRect never changes the caller's rect, such as the grid's
            // shared cell rects.
            this.imgRect = new Rect();
            this.imgRect.top =  imgRect.top;
            this.imgRect.left = imgRect.left;
            this.imgRect.bottom = imgRect.bottom;
            this.imgRect.right = imgRect.right;
            this.centerX = ((this.imgRect.left + this.imgRect.right) / 2);
            this.centerY = ((this.imgRect.top + this.imgRect.bottom) / 2);
            // Negated because scrollTo with negative offsets shifts the content right and down by
            // that amount.
            this.targetScrollX = (-this.imgRect.left);
            this.targetScrollY = (-this.imgRect.top);
        }
    }

    public void setIndex(int i) {
        this.index = i;
    }

    private void setImageView(String url)  {
            // The request size comes from the current rect, so setImgRect must run first or the
            // default 10px rect is used.
            int wh =  imgRect.right -  imgRect.left;
            ((IImageService) Framework.service("image_service"))
                    .with(this.context)
                    .load(url)
                    .size(wh, wh)
                    .into(new BitmapTarget() {
                        @Override
                        public void onLoadCompleted(Object caller, Bitmap bitmap) {
                            showImage.setImageBitmap(bitmap);
                            moveImage.setImageBitmap(bitmap);
                        }

                    });

            if (isVideo) {
                videoMask.setVisibility(VISIBLE);
            } else {
                videoMask.setVisibility(GONE);
            }
    }



    private void setImageViewFromNet(String url) {
        ((IImageService) Framework.service("image_service"))
                .with(this.context)
                .load(url)
                .into(new BitmapTarget() {
                    @Override
                    public void onLoadCompleted(Object caller, Bitmap bitmap) {
                        showImage.setImageBitmap(bitmap);
                        moveImage.setImageBitmap(bitmap);
                    }

                });
    }


    private void setImageViewFromLocal(String path) {
        // Decodes bounds only first to pick a sample size for the cell width, then decodes for
        // real and rotates by the degree read from the file.
        int degree = WDImageUtils.readPictureDegree(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        int cellWidth = this.imgRect.right - this.imgRect.left;
        options.inSampleSize = WDImageUtils.calculateInSampleSize(options, cellWidth);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
        if (bitmap != null) {
            bitmap = WDImageUtils.scaleBitmap(bitmap, 1.0D);
        }
        // After the second decode, outWidth and outHeight hold the sampled size; an image at least
        // a cell wide on both sides is fitted inside, and a smaller one is cropped to fill.
        if ((options.outWidth >= cellWidth) && (options.outHeight >= cellWidth)) {
            this.showImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.moveImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            this.showImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.moveImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        this.showImage.setImageBitmap(bitmap);
        this.moveImage.setImageBitmap(bitmap);
    }

    private int targetScrollX = 0;
    private int targetScrollY = 0;
    /**
     * Default 10px square until setImgRect replaces it.
     */
    private Rect imgRect = new Rect(0, 0, 10, 10);
    private int centerX = 0;
    private int centerY = 0;
    private Context context = null;
    private ImageView showImage = null;
    private ImageView moveImage = null;
    private Scroller scroller;
    private String imageUrl = null;
    private int imgType = 0;
    private int index = 0;
    private boolean isVideo = false;
    private View videoMask;
}
