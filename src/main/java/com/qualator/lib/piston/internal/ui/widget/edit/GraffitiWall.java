/*
 * An image view that lets the user draw finger strokes over the shown picture and place, drag,
 * scale and rotate stickers on it, then burns both layers into the background bitmap. onTouchEvent
 * sends one-pointer events to handleSingleTouch and multi-pointer events to handleMultiTouch for
 * sticker gestures. Only when neither sticker flag is set and edit mode is 1 does
 * handleStrokeTouch record stroke points. onDraw paints strokes and stickers in view coordinates,
 * and commitStrokes replays the same drawing onto the bitmap, scaled from the on-screen image
 * rectangle to bitmap pixels. drawableRectF is shared by stroke clipping, committing and the
 * sticker drop check, so it must be set before those paths run.
 */
package com.qualator.lib.piston.internal.ui.widget.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.qualator.lib.imagehunter.ImageHunter;
import com.qualator.lib.imagehunter.Origin;
import com.qualator.lib.imagehunter.interfaces.IListener;
import com.qualator.lib.piston.internal.ui.widget.edit.graffiti.GraffitiStroke;
import com.qualator.lib.piston.internal.ui.widget.edit.sticker.Sticker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GraffitiWall extends AppCompatImageView {
    /**
     * Strokes in drawing order, with points in view coordinates; undoStroke removes the last one.
     */
    private List<GraffitiStroke> strokes;
    /**
     * List order is paint order: index 0 is painted first, so the last sticker appears on top, and
     * a touch-down hit moves the hit sticker to the end.
     */
    private List<Sticker> stickers = new ArrayList<>();
    /**
     * 原始背景图
     */
    private Bitmap bitmap = null;
    /**
     * Mode 1 turns on finger drawing in onTouchEvent; switching to mode 2 commits both layers into
     * the bitmap.
     */
    private int editMode = 0;
    private Paint strokePaint;
    private int brushColor;
    /**
     * Image bounds in view pixels after the image matrix is applied; null until
     * updateDrawableRectF runs.
     */
    private RectF drawableRectF;
    /**
     * Stroke receiving points; reset to null on finger up or when the finger leaves the image, so
     * the next move starts a new stroke.
     */
    private GraffitiStroke currentStroke;
    /**
     * Scale given in addSticker to stickers whose initialized flag is false.
     */
    private float initialScale = 0.4f;

    private FingerListener fingerListener;
    private StickerTouchListener stickerListener;
    /**
     * Set on touch-down when a sticker is hit; while either flag is true, onTouchEvent consumes
     * the event and no stroke is drawn.
     */
    private boolean movingSticker = false;
    private boolean rotatingSticker = false;
    /**
     * Baselines captured at gesture start; each move computes scale and rotation against these,
     * not against the previous move.
     */
    private float startFingerDistance = 0;
    private float startStickerScale = 0.0f;
    private float startStickerRotation = 0.0f;
    private float startFingerAngle = 0.0f;
    /**
     * Previous finger position, truncated to int, used to turn each move into a drag delta.
     */
    private Point lastTouchPoint = new Point(0, 0);
    /**
     * Set when a touch-down hits a sticker; an up within 150 ms counts as a tap, and moves later
     * than 150 ms report dragging.
     */
    private long touchDownTime = 0;
    float fingerDistance;
    float fingerAngle;
    /**
     * When false, addSticker clears every existing sticker before adding the new one.
     */
    private boolean multiAdd;

    public GraffitiWall(Context context) {
        this(context, null);
    }

    public GraffitiWall(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GraffitiWall(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_UP is reported only when the last pointer lifts, and the listener hears it before
        // any gesture handling.
        if (fingerListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            fingerListener.onFingerUp();
        }
        // The sticker handlers run before the flag check below, so a touch-down that hits a
        // sticker sets a flag and the same event never starts a stroke.
        if (event.getPointerCount() == 1) {
            handleSingleTouch(event);
        } else {
            handleMultiTouch(event);
        }
        invalidate();
        if (!movingSticker && !rotatingSticker) {
            // 模式1：手指绘制涂鸦
            if (getEditMode() == 1) {
                handleStrokeTouch(event);
                invalidate();
                return true;
            }
            // Outside drawing mode and with no sticker gesture, the event gets the default
            // ImageView handling.
            return super.onTouchEvent(event);
        } else {
            return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawStrokes(canvas);
        drawStickers(canvas);
    }

    /**
     * Returns silently when ImageHunter is not initialized; on success the result is both shown in
     * this view and kept as the bitmap to commit into, and a failure leaves the previous bitmap in
     * place.
     */
    public void loadImage(Uri uri) {
        if (!ImageHunter.isInitialized()) return;
        ImageHunter.with(getContext()).asBitmap().listener(new IListener() {
            @Override
            public void onLoadSucceed(Object key, Object result, Origin origin) {
                bitmap = (Bitmap) result;
            }

            @Override
            public void onLoadFailed(Object key, Exception e) {

            }
        }).skipMemoryCache().load(uri).priority(1).into(this);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Keeping the reference means commitStrokes later draws into the same bitmap the view
        // shows.
        this.bitmap = bm;
        super.setImageBitmap(bm);
    }

    public void setBrushColor(int color) {
        this.brushColor = color;
        strokePaint.setColor(brushColor);
    }

    public Bitmap getModifiedBitmap() {
        // Committing first makes the returned bitmap include pending strokes and stickers; both
        // lists are emptied as a side effect, so a second call adds nothing new.
        commitStrokes();
        return bitmap;
    }

    public Bitmap getBackgroundBitmap() {
        return bitmap;
    }

    /**
     * 将当前的涂鸦和贴纸绘制到原始背景图上
     */
    public void commitStrokes() {
        // With no bitmap, nothing is drawn and the strokes and stickers stay pending.
        if (bitmap == null) return;
        // Recomputed here because the image matrix may have changed since the strokes were
        // recorded.
        updateDrawableRectF();

        Canvas canvas = new Canvas(bitmap);
        //把前景层放大后往原始图片上面绘制
        canvas.save();
        // Scale is applied before translate, so a view point p lands at (p - left) * scale.
        // Example: image shown 540 px wide from left 20, bitmap 1080 wide, so scale is 2 and view
        // x 290 maps to (290 - 20) * 2 = 540, the bitmap's middle column.
        canvas.scale(getCanvasScaledX(), getCanvasScaledY());
        canvas.translate(-drawableRectF.left, -drawableRectF.top);
        // 把涂鸦层绘制到当前图片
        if (strokes != null && !strokes.isEmpty()) {
            drawStrokes(canvas);
            strokes.clear();
        }
        // 把所有的贴纸绘制上去
        if (stickers != null && stickers.size() > 0) {
            // Deselecting first keeps the selection border out of the burned-in image.
            deselectAll();
            drawStickers(canvas);
            stickers.clear();
        }
        canvas.restore();
    }

    /**
     * 获取view 和 原图之间的比例
     */
    private float getCanvasScaledX() {

        // Bitmap pixels per view pixel; falls back to 1 when either width is zero, which avoids
        // dividing by zero when no drawable is set and the rectangle is empty.
        if (drawableRectF.width() == 0 || bitmap.getWidth() == 0) {
            return 1.0f;
        }
        float scaleX = bitmap.getWidth() / drawableRectF.width();
        return scaleX == 0 ? 1.0f : scaleX;
    }

    /**
     * 获取view 和 原图之间的比例
     */
    private float getCanvasScaledY() {

        // Same ratio as the X version, computed from heights, with the same fallback to 1.
        if (drawableRectF.height() == 0 || bitmap.getHeight() == 0) {
            return 1.0f;
        }
        float scaleY = bitmap.getHeight() / drawableRectF.height();
        return scaleY == 0 ? 1.0f : scaleY;
    }

    public int getEditMode() {
        return editMode;
    }

    public void setEditMode(int editMode) {
        // Deselection happens even when the mode does not change.
        deselectAll();
        if (this.editMode == editMode) return;
        this.editMode = editMode;
        // The rectangle is computed here only the first time; later layout changes are picked up
        // by commitStrokes and getDrawableRect.
        if (drawableRectF == null) {
            updateDrawableRectF();
        }
        // 模式2：将涂鸦和贴纸合成到背景图
        if (editMode == 2) {
            commitStrokes();
        }
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        brushColor = Color.RED;
        strokes = new ArrayList<>();
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(brushColor);
        strokePaint.setStrokeWidth(16);
    }

    /**
     * 获取imageview中显示的模块范围
     */
    public void updateDrawableRectF() {
        // Maps the drawable's intrinsic size through the image matrix; with no drawable the
        // rectangle stays empty, RectF.contains returns false for it, and every stroke touch is
        // then ignored.
        Drawable d = getDrawable();
        Matrix matrix = getImageMatrix();
        drawableRectF = new RectF();
        if (null != d) {
            drawableRectF.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(drawableRectF);
        }
    }

    /**
     * 获取显示区域范围Rect
     */
    public Rect getDrawableRect() {
        updateDrawableRectF();
        // The int casts truncate each edge toward zero.
        return new Rect((int) drawableRectF.left, (int) drawableRectF.top, (int) drawableRectF.right, (int) drawableRectF.bottom);
    }

    public void setFingerListener(FingerListener fingerListener) {
        this.fingerListener = fingerListener;
    }

    public void setMultiAdd(boolean multiAdd) {
        this.multiAdd = multiAdd;
    }

    /**
     * 将贴纸添加到贴纸列表
     */
    public void addSticker(Sticker sticker) {
        if (sticker == null)
            return;
        // multiAdd is false by default, so each new sticker replaces the previous ones unless
        // setMultiAdd(true) was called.
        if (!multiAdd && stickers != null) {
            stickers.clear();
        }
        sticker.setSelected(true);
        if (!sticker.initialized) {
            sticker.setScale(initialScale);
        }
        //取消其他贴纸选中
        for (Sticker s : stickers) {
            s.setSelected(false);
        }
        stickers.add(sticker);
        invalidate();
    }

    public void selectSticker(Sticker s) {
        if (s == null) {
            return;
        }
        s.setSelected(true);
        invalidate();
    }

    public void removeSticker(Sticker s) {
        if (s == null) {
            return;
        }
        if (stickers == null) {
            return;
        }
        // Only the first equal element is removed; an unknown sticker still triggers a redraw.
        if (stickers.contains(s)) {
            stickers.remove(s);
        }
        invalidate();
    }

    /**
     * Stickers paint after strokes in onDraw and commitStrokes, so they cover the graffiti.
     */
    private void drawStickers(Canvas canvas) {
        for (Sticker s : stickers) {
            if (s == null) continue;
            s.draw(canvas);
            if (s.isSelected()) {
                s.drawBorder(canvas);
            }
        }
    }

    public void deselectAll() {
        // Only the first selected sticker found is cleared.
        Sticker s = getSelected();
        if (s != null) {
            s.setSelected(false);
        }
        invalidate();
    }

    private Sticker getSelected() {
        for (Sticker s : stickers) {
            if (s.isSelected()) {
                return s;
            }
        }
        return null;
    }

    private void handleSingleTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                movingSticker = false;
                rotatingSticker = false;
                List<Sticker> templist = stickers;
                int m = -1;
                // Hit-tests from the top sticker down, so the one painted last wins. The hit
                // sticker moves to the end of the list and m records its new index.
                for (int i = templist.size() - 1; i >= 0; i--) {
                    Sticker ss = templist.get(i);
                    if (ss.containsPoint(x, y) || ss.isNearAnyHandle(x, y)) {
                        ss.setSelected(true);
                        templist.remove(i);
                        templist.add(ss);
                        m = templist.size() - 1;
                        touchDownTime = System.currentTimeMillis();
                        break;
                    }
                }
                // Every sticker except the hit one is deselected; with no hit, m stays -1 and all
                // are deselected.
                for (int i = 0; i < templist.size(); i++) {
                    Sticker s = templist.get(i);
                    if (i != m) {
                        s.setSelected(false);
                    }
                }
                Sticker selected = getSelected();
                if (selected != null) {
                    // A touch near a handle starts rotate-and-scale mode around the sticker
                    // center; a touch inside the body starts a drag.
                    if (selected.isNearAnyHandle(x, y)) {
                        rotatingSticker = true;
                        float deltaX = x - selected.getCenter().x;
                        float deltaY = y - selected.getCenter().y;
                        fingerDistance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                        startFingerDistance = fingerDistance;
                        // The angle is atan2(dx, dy) in degrees; moves use start minus current, so
                        // only the change in angle drives rotation.
                        startFingerAngle = (float) Math.toDegrees(Math.atan2(deltaX, deltaY));
                        startStickerScale = selected.getScale();
                        startStickerRotation = selected.getRotation();
                    } else if (selected.containsPoint(x, y)) {
                        movingSticker = true;
                        lastTouchPoint.x = (int) x;
                        lastTouchPoint.y = (int) y;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (fingerListener != null) {
                    fingerListener.onFingerMove();
                }

                if (movingSticker) {
                    int touchX = (int) event.getX();
                    int touchY = (int) event.getY();

                    int dx = touchX - lastTouchPoint.x;
                    int dy = touchY - lastTouchPoint.y;

                    lastTouchPoint.x = touchX;
                    lastTouchPoint.y = touchY;

                    Sticker selected = getSelected();
                    Point p = selected.getPosition();
                    // The step is applied only if the sticker position stays inside the view.
                    // lastTouchPoint still advances, so a rejected step is not replayed later.
                    if (p.x + dx >= 0 && p.x + dx <= getWidth() && p.y + dy >= 0 && p.y + dy <= getHeight()) {
                        selected.move(dx, dy);
                    }
                    if (stickerListener != null) {
                        if (System.currentTimeMillis() - touchDownTime > 150) {
                            stickerListener.onStickerDragging(x, y);
                        }
                    }
                }

                if (rotatingSticker) {
                    Sticker selected = getSelected();
                    float deltaX = x - selected.getCenter().x;
                    float deltaY = y - selected.getCenter().y;
                    fingerDistance = (float) Math.hypot(deltaX, deltaY);
                    // Scale follows the ratio of finger distances. Example: start distance 100,
                    // now 150, start scale 0.4 gives 0.4 * 1.5 = 0.6.
                    float scaleDiff = fingerDistance / startFingerDistance;
                    float newScale = startStickerScale * scaleDiff;
                    fingerAngle = (float) Math.toDegrees(Math.atan2(deltaX, deltaY));
                    float deltaAngle = startFingerAngle - fingerAngle;
                    float newRotation = startStickerRotation + deltaAngle;
                    // Out-of-range scales, at or beyond 0.1 and 10, drop the whole update.
                    // Rotation is rounded to whole degrees. Only one of scale or rotation changes
                    // per event, whichever moved more, with scale change doubled against degrees.
                    // Example: +0.2 scale (0.4) against 3 degrees means rotation wins. The % keeps
                    // the sign, so negative angles stay negative.
                    if (newScale < 10 && newScale > 0.1f) {
                        newRotation = Math.round(newRotation / 1);
                        if (Math.abs(2 * (newScale - selected.getScale())) > Math.abs(newRotation - selected.getRotation()))
                            selected.setScale(newScale);
                        else
                            selected.setRotation(newRotation % 360);
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                Sticker selected = getSelected();
                // Without a selection the method returns here, which also skips cancelLongPress.
                if (selected == null) {
                    return;
                }

                // A quick tap on an editable sticker only reports the selection; the gesture flags
                // stay set until the next ACTION_DOWN clears them.
                if ((System.currentTimeMillis() - touchDownTime) < 150 && stickerListener != null && selected.isEditable()) {
                    stickerListener.onStickerSelected(selected);
                    return;
                }

                if (stickerListener != null) {
                    // A true result from onStickerDragStart removes the sticker. Otherwise a
                    // sticker released outside the image bounds jumps back to the view center.
                    boolean deleted = stickerListener.onStickerDragStart(x, y);
                    if (deleted) {
                        stickers.remove(selected);
                    } else {
                        if (!(x >= drawableRectF.left && x <= drawableRectF.right && y >= drawableRectF.top && y <= drawableRectF.bottom)) {
                            selected.center.x = getWidth() / 2;
                            selected.center.y = getHeight() / 2;
                        }
                    }
                }

                movingSticker = false;
                rotatingSticker = false;

            }
        }

        // Stops any pending long press on the view after each handled single-pointer event.
        cancelLongPress();
    }

    private void handleMultiTouch(MotionEvent event) {
        // Masking with ACTION_MASK strips the pointer index, the same as getActionMasked. Only
        // pointers 0 and 1 are read.
        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;

        switch (actionCode) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Baseline distance and angle come from pointers 0 and 1. Scale and rotation come
                // from the first selected sticker; with none selected, the previous baselines
                // remain.
                float x1 = event.getX(0);
                float x2 = event.getX(1);
                float y1 = event.getY(0);
                float y2 = event.getY(1);
                float deltaX = x2 - x1;
                float deltaY = y2 - y1;
                fingerDistance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                startFingerDistance = fingerDistance;
                startFingerAngle = (float) Math.toDegrees(Math.atan2(deltaX, deltaY));
                for (Sticker s : stickers) {
                    if (s.isSelected()) {
                        startStickerScale = s.getScale();
                        startStickerRotation = s.getRotation();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:

                if (movingSticker) {
                    // getX() with no index reads pointer 0, so a drag continues with the first
                    // finger.
                    int touchX = (int) event.getX();
                    int touchY = (int) event.getY();

                    int dx = touchX - lastTouchPoint.x;
                    int dy = touchY - lastTouchPoint.y;

                    lastTouchPoint.x = touchX;
                    lastTouchPoint.y = touchY;

                    Sticker selected = getSelected();
                    Point p = selected.getPosition();
                    if (p.x + dx >= 0 && p.x + dx <= getWidth() && p.y + dy >= 0 && p.y + dy <= getHeight()) {
                        selected.move(dx, dy);
                    }

                    if (stickerListener != null) {
                        if (System.currentTimeMillis() - touchDownTime > 150) {
                            stickerListener.onStickerDragging(touchX, touchY);
                        }
                    }
                }

                // The pinch result is computed on every move and applied only to the first
                // selected sticker whose new scale is in range, under the same
                // one-change-per-event rule as the rotate handle.
                x1 = event.getX(0);
                x2 = event.getX(1);
                y1 = event.getY(0);
                y2 = event.getY(1);
                deltaX = x2 - x1;
                deltaY = y2 - y1;
                fingerDistance = (float) Math.hypot(deltaX, deltaY);
                float scaleDiff = fingerDistance / startFingerDistance;
                float newScale = startStickerScale * scaleDiff;
                fingerAngle = (float) Math.toDegrees(Math.atan2(deltaX, deltaY));
                float deltaAngle = startFingerAngle - fingerAngle;
                float newRotation = startStickerRotation + deltaAngle;
                for (Sticker s : stickers) {
                    if (!s.isSelected()) {
                        continue;
                    }

                    if (newScale < 10 && newScale > 0.1f) {
                        newRotation = Math.round(newRotation / 1);
                        if (Math.abs(2 * (newScale - s.getScale())) > Math.abs(newRotation - s.getRotation()))
                            s.setScale(newScale);
                        else
                            s.setRotation(newRotation % 360);
                        break;
                    }
                }
                if (fingerListener != null) {
                    fingerListener.onFingerMove();
                }
                break;
        }
    }

    private void handleStrokeTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Leaving the image ends the current stroke, so re-entering with a move starts a new
        // stroke and no line bridges the gap.
        if (!drawableRectF.contains(x, y)) {
            currentStroke = null;
            return;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The stroke takes brushColor at creation, so setBrushColor affects only later
                // strokes.
                currentStroke = new GraffitiStroke(brushColor);
                strokes.add(currentStroke);
                currentStroke.addPoint(new PointF(x, y));
                break;
            case MotionEvent.ACTION_MOVE:
                // Covers a gesture that began outside the image or re-entered it.
                if (currentStroke == null) {
                    currentStroke = new GraffitiStroke(brushColor);
                    strokes.add(currentStroke);
                }
                currentStroke.addPoint(new PointF(x, y));
                break;
            case MotionEvent.ACTION_UP:
                currentStroke = null;
                break;
        }
    }

    private void drawStrokes(Canvas canvas) {
        if (strokes == null) {
            return;
        }
        for (GraffitiStroke stroke : strokes) {
            // Strokes with fewer than two points are skipped, so a tap without movement leaves no
            // mark.
            if (stroke == null || stroke.getPoints().size() <= 1) continue;
            strokePaint.setColor(stroke.getColor());
            for (int i = 0; i < stroke.getPoints().size() - 1; i++) {
                PointF start = stroke.getPoints().get(i);
                PointF end = stroke.getPoints().get(i + 1);
                // A segment is skipped if either end is outside drawableRectF; during
                // commitStrokes this is the freshly recomputed rectangle.
                if (!drawableRectF.contains(start.x, start.y) || !drawableRectF.contains(end.x, end.y)) {
                    continue;
                }
                // Identical consecutive points become a dot, rounded by the ROUND cap set in
                // initPaint.
                if (start.equals(end)) {
                    canvas.drawPoint(start.x, start.y, strokePaint);
                } else {
                    canvas.drawLine(start.x, start.y, end.x, end.y, strokePaint);
                }
            }
        }
    }


    /**
     * 撤销上一次操作
     */
    public void undoStroke() {
        // Removes the newest stroke only; stickers are not affected, and after a commit nothing is
        // left to undo.
        if (strokes != null && strokes.size() > 0) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    /**
     * 判断是否有可以撤销的操作
     */
    public boolean hasStrokes() {
        return strokes != null && strokes.size() > 0;
    }

    public void setStickerOnTouchListener(StickerTouchListener listener) {
        this.stickerListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (strokes != null) {
            strokes.clear();
        }
        if (stickers != null) {
            stickers.clear();
        }
        // Getters return this same bitmap object, so a bitmap obtained earlier from
        // getModifiedBitmap or getBackgroundBitmap becomes unusable once the view is detached.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
