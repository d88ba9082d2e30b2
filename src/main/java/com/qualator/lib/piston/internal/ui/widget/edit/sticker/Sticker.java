/*
 * Represents one bitmap sticker on a canvas. draw renders the bitmap through translate, scale,
 * rotate and flip around center, while the corner helpers compute the four rotated corners from
 * center, rotation and the cached half-diagonal. containsPoint, isNearHandle and drawBorder all
 * read those corners, so they are correct only after updateDiagonal has run for the current bitmap
 * and scale. setScale and move call it, but assigning bitmap or scale directly does not.
 * Selection, hidden and flip state are plain flags, read by callers and by draw.
 */
package com.qualator.lib.piston.internal.ui.widget.edit.sticker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker is drawn around center, scaled, rotated and flipped. Its corners come from
 * diagonalLength and diagonalAngle, which only updateDiagonal refreshes.
 */
public class Sticker {

    public boolean selected;

    /**
     * Distance in canvas pixels within which a touch counts as hitting a corner handle.
     */
    public final int touchRadius = 50;

    public boolean flipHorizontal;
    public boolean flipVertical;
    public boolean hidden;
    public boolean initialized;

    /**
     * Canvas coordinates of the sticker's middle. getPosition and getCenter both return this same
     * Point, so writing through either one moves the sticker.
     */
    public Point center = new Point();
    public Bitmap bitmap;
    /**
     * In degrees, and clockwise on screen because y points down; it goes straight to canvas.rotate
     * and is added to the corner angles in cornerAt.
     */
    public float rotation;
    /**
     * A uniform factor used by draw and folded into diagonalLength; writing the field directly
     * skips both the 25 px floor in setScale and the diagonal refresh.
     */
    public float scale = 1.0f;

    /**
     * Half the diagonal of the scaled bitmap. For example, 200x100 at scale 1 gives
     * hypot(100,50)≈111.8 and atan(50/100)≈26.57°. Rotation is not part of it, so setRotation
     * needs no refresh.
     */
    private float diagonalLength;
    /**
     * In degrees. With a positive scale and a non-empty bitmap it lies between 0 and 90, and the
     * corner methods reach the other quadrants by sign and ±180.
     */
    private float diagonalAngle;
    private Paint linePaint;
    private Paint cornerPaint;

    Paint bitmapPaint = new Paint();

    private Canvas drawCanvas = null;

    int state = 0;


    // 初始化
    private void initBorderPaints() {
        // Both paints are white and antialiased. With a square cap and width 14, each drawPoint in
        // drawBorder becomes a 14 px square handle, and the 4 px stroke paint draws the outline
        // between them.
        linePaint = new Paint();
        cornerPaint = new Paint();
        // 设置线样式
        cornerPaint.setStrokeCap(Paint.Cap.SQUARE);
        // 抗锯齿
        cornerPaint.setAntiAlias(true);
        // 线颜色
        cornerPaint.setColor(Color.WHITE);
        // 粗细
        cornerPaint.setStrokeWidth(14f);

        //绘制线的样式
        linePaint.setStyle(Paint.Style.STROKE);
        //抗锯齿
        linePaint.setAntiAlias(true);
        //线颜色
        linePaint.setColor(Color.WHITE);
        //粗细
        linePaint.setStrokeWidth(4f);
    }

    /**
     * The 0 fallback lets the geometry and the scale check run before any bitmap is set instead of
     * throwing.
     */
    public int getBitmapWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    public int getBitmapHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    public Sticker() {
        initBorderPaints();
    }

    public Sticker(String text) {
        initBorderPaints();
    }

    /**
     * Shifts center in place by whole pixels; the corners follow because cornerAt reads center on
     * every call.
     */
    public void move(int dx, int dy) {
        center.x += dx;
        center.y += dy;
        updateDiagonal();
    }

    public void draw(Canvas canvas) {

        // The outer restore runs after the catch, so a draw that throws still leaves the canvas as
        // it was.
        int save = canvas.save();
        try {
            // move to the center point
            canvas.translate(center.x, center.y);
            //Scale the UI bounding box
            canvas.scale(scale, scale);

            //content
            int saved = canvas.save();
            canvas.rotate(rotation);

            // The flip is applied after rotate, so it mirrors along the sticker's own axes, not
            // the screen's.
            int scaleFlipHorizontal = flipHorizontal ? -1 : 1;
            int scaleFlipVertical = flipVertical ?-1 : 1;

            // apply horizontal and vertical flip
            canvas.scale(scaleFlipHorizontal, scaleFlipVertical);
            // Drawing the bitmap centered on the origin makes rotation, scale and flip pivot on
            // center.
            canvas.drawBitmap(bitmap, -getBitmapWidth() / 2, -getBitmapHeight() / 2, bitmapPaint);
            // Undoes the rotation and the flip, leaving only the translate and the scale active
            // until the outer restore.
            canvas.restoreToCount(saved);

        } catch (Exception e) {
            e.printStackTrace();
        }

        canvas.restoreToCount(save);
    }

    /**
     * The corners are listed in order around the box, so the polygon never crosses itself and
     * matches the rotated bounds.
     */
    public boolean containsPoint(float x, float y) {
        // The corners are recomputed on every call, so the hit test follows the current center,
        // rotation and scale without any cache.
        List<PointF> bounds = new ArrayList<>();
        bounds.add(getCornerTopLeft());
        bounds.add(getCornerTopRight());
        bounds.add(getCornerBottomRight());
        bounds.add(getCornerBottomLeft());
        Lasso polygon = new Lasso(bounds);
        return polygon.contains(x, y);
    }

    protected PointF getCornerTopLeft() {
        // With y pointing down, +diagonalAngle is bottom right, -diagonalAngle is top right, and
        // adding 180 mirrors these to the left side; rotation is added in cornerAt.
        return cornerAt(diagonalAngle - 180);
    }

    protected PointF getCornerTopRight() {
        return cornerAt(-diagonalAngle);
    }

    protected PointF getCornerBottomRight() {
        // Example: a 200x100 bitmap at scale 1, rotation 0 and center (300,200) gives
        // cornerAt(26.57) = (400,250) bottom right, cornerAt(-26.57) = (400,150) top right and
        // cornerAt(-153.43) = (200,150) top left.
        return cornerAt(diagonalAngle);
    }

    protected PointF getCornerBottomLeft() {
        return cornerAt(-diagonalAngle + 180);
    }

    // handle: 1 top left, 2 top right, 3 bottom right, 4 bottom left
    public boolean isNearHandle(float touchX, float touchY, int handle) {
        PointF corner = null;
        // Example: with touchRadius 50, a touch at (430,280) is hypot(30,30)≈42.4 px from the
        // bottom right corner (400,250), so it is near handle 3.
        switch (handle) {
            case 4:
                corner = getCornerBottomLeft();
                break;
            case 3:
                corner = getCornerBottomRight();
                break;
            case 1:
                corner = getCornerTopLeft();
                break;
            case 2:
                corner = getCornerTopRight();
                break;
        }
        // A handle number outside 1..4 never matches.
        return  corner != null && ((Math.abs(Math.hypot(touchX - corner.x, touchY - corner.y)) <= touchRadius));
    }

    public boolean isNearAnyHandle(float touchX, float touchY) {
        // Stops at the first handle hit; only whether any handle is hit is reported.
        for (int h : HandleOrder.handleOrder) {
            if (isNearHandle(touchX, touchY, h))
                return true;
        }
        return false;
    }

    /**
     * Without a bitmap both halves are 0, so 0/0 makes the angle NaN and every corner NaN.
     * containsPoint and the handle checks then return false.
     */
    protected void updateDiagonal() {
        double w = scale * getBitmapWidth() / 2.f;
        double h = scale * getBitmapHeight() / 2.f;
        // Example: 200x100 at scale 2 gives w=200 and h=100, so the length is ≈223.6; the angle
        // stays ≈26.57° because the ratio h/w does not change with scale.
        diagonalLength = (float) Math.hypot(w, h);
        // atan is enough because both halves are non-negative for a positive scale; the callers
        // choose the quadrant.
        diagonalAngle = (float) Math.toDegrees(Math.atan(h / w));
    }

    /**
     * Turns polar into Cartesian coordinates around center. Example: at rotation 90, the bottom
     * right corner of the 200x100 sticker moves from 26.57° to 116.57°, which for center (300,200)
     * gives about (250,300).
     */
    private PointF cornerAt(float angle) {

        PointF result = new PointF();
        double innerAngle;

        // Degrees to radians.
        innerAngle = (rotation + angle) * Math.PI / 180;

        result.x = getCenter().x + (float) (diagonalLength *
                Math.cos(innerAngle));
        result.y = getCenter().y + (float) (diagonalLength *
                Math.sin(innerAngle));
        return result;
    }

    /**
     * The corners already include center, scale and rotation, so the border is drawn in plain
     * canvas coordinates with no transform. It also follows the same corner order as
     * containsPoint, so the box on screen matches the hit area.
     */
    public void drawBorder(Canvas canvas) {
        PointF topLeft = getCornerTopLeft();
        PointF bottomRight = getCornerBottomRight();
        PointF bottomLeft = getCornerBottomLeft();
        PointF topRight = getCornerTopRight();

        canvas.drawPoint(topLeft.x, topLeft.y, cornerPaint);
        canvas.drawPoint(bottomRight.x, bottomRight.y, cornerPaint);
        canvas.drawPoint(bottomLeft.x, bottomLeft.y, cornerPaint);
        canvas.drawPoint(topRight.x, topRight.y, cornerPaint);

        canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, linePaint);
        canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, linePaint);
        canvas.drawLine(bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y, linePaint);
        canvas.drawLine(bottomLeft.x, bottomLeft.y, topLeft.x, topLeft.y, linePaint);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Point getPosition() {
        return center;
    }

    public Point getCenter() {
        return center;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getScale() {
        return scale;
    }

    /**
     * A scale that would make either side under 25 px is ignored. For example, a 100 px wide
     * bitmap cannot go below 0.25. Without a bitmap every scale is rejected.
     */
    public void setScale(float scale) {
        // 最小尺寸限制
        if (getBitmapWidth() * scale >= 25.f &&
                getBitmapHeight() * scale >= 25.f) {
            // A rejected value leaves both scale and the diagonal as they were, so a pinch that
            // shrinks too far stops at the last scale that was accepted.
            this.scale = scale;
            updateDiagonal();
        }
    }

    /** Whether a tap opens the sticker for editing. */
    public boolean isEditable() {
        // Always false for this class; a subclass overrides it to become editable.
        return false;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
