/*
 * A sticker that shows its text by drawing it into the base class's bitmap. create builds an
 * instance, calls setHidden(true) and places center from an alignment code. initPaints, also
 * reached through redraw, wraps lines by measured width, sizes a fresh bitmap and draws the lines
 * into it. setText and setTextColor only store values, so a redraw is needed before they show.
 */
package com.qualator.lib.piston.internal.ui.widget.edit.sticker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TextSticker extends Sticker {


    private String text;

    private Paint textPaint = new Paint();
    private int textSize;
    private int textColor = Color.BLACK;

    private boolean shadowEnabled = false;
    private boolean outlined = false;

    private int maxLineWidth;

    private TextSticker(String text) {
        //调用基类的构造函数
        super(text);
        this.text = text;
        super.setHidden(true);
    }




    /**
     * Returns null without a canvas view. align 2 and 4 set x to canvasWidth minus width, and 3
     * and 4 set y to canvasHeight minus height. 5 centres the sticker, while 1 and any other value
     * leave center unchanged. With a 1080-wide canvas and width 400, align 2 gives x 680.
     */
    public static TextSticker create(String text, int align, int width,
                                     int height, View canvas) {
        if (canvas == null) {
            return null;
        }

        int canvasWidth = canvas.getWidth();

        int canvasHeight = canvas.getHeight();


        TextSticker textSticker = new TextSticker(text);


        switch (align) {
            //左上
            case 1:
                break;
            //右上
            case 2:
                textSticker.center.x = canvasWidth - width;
                break;
            //左下
            case 3:
                textSticker.center.y = canvasHeight - height;
                break;
            //右下
            case 4:
                textSticker.center.x = canvasWidth - width;
                textSticker.center.y = canvasHeight - height;
                break;
            //居中
            case 5:

                textSticker.center.x = canvasWidth / 2;
                textSticker.center.y = canvasHeight / 2;
                break;
        }
        return textSticker;
    }

    public void setMaxLineWidth(int maxLineWidth) {
        // Stores 80% of the given width, so 1000 becomes 800.
        this.maxLineWidth = (int) (maxLineWidth*0.8f);
    }

    /**
     * Renders the text into the sticker bitmap, wrapping lines wider than the max line width.
     */
    public void initPaints() {


        textSize = 90;



        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(getTypeface());

        //初始化文字的颜色
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setDither(true);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG);//设置抗锯齿
        String[] lines = text.split("\n");

        // split drops trailing empty strings, so text made only of line breaks yields no lines and
        // keeps the old bitmap. Empty text yields one empty line.
        if (lines.length <= 0) {
            return;
        }

        List<String> resultList = new ArrayList<>();

        for (String line : lines) {
            StringBuilder tempString = new StringBuilder();

            for(int i = 0; i<line.length(); i++) {

                tempString.append(line.charAt(i));

                // A segment closes once adding a character pushes it past maxLineWidth, so each
                // closed segment includes that character. With the default limit of 0, every
                // visible character ends a segment.
                if(textPaint.measureText(tempString.toString()) > maxLineWidth){
                    resultList.add(tempString.toString());
                    // 重新置空
                    tempString.delete(0, tempString.length());
                }
            }
            resultList.add(tempString.toString());
        }

        // Starts at 1 so the bitmap is at least 101 pixels wide even when every segment is empty.
        int textMaxWidth = 1;
        for (String textResult : resultList) {
            int singleLineWidth = (int) textPaint.measureText(textResult);
            if (textMaxWidth < singleLineWidth) {
                textMaxWidth = singleLineWidth;
            }
        }


        if (bitmap != null) {
            bitmap.recycle();
        }

        //文字的高度
        int textViewHeight = resultList.size() * textSize;

        //绘制区域的高度
        int bitmapHeight = textViewHeight + 100;

        //绘制区域的宽度
        int bitmapWidth = textMaxWidth + 100;

        // There are 50 pixels of padding on each side. Two segments with a widest of 300 give a
        // 400 by 280 bitmap, with baselines at y 130 and 220 and text starting at x 50.
        bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);// 创建一个空的Bitmap

        Canvas canvas = new Canvas(bitmap);// 初始化画布

        canvas.drawARGB(0, 0, 0, 0);
        for (int i = 1; i <= resultList.size(); i++) {
            float y = textSize * i + 40;
            canvas.drawText(resultList.get(i - 1), 50, y, textPaint);
        }


        updateDiagonal();
    }

    public Typeface getTypeface(){
        return Typeface.DEFAULT;
    }


    public void redraw() {

        initPaints();
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
