/*
 * A bottom-sheet dialog whose window is widened to the full width and given the display height
 * read when the dialog is built, falling back to MATCH_PARENT when that height is unknown. It also
 * declares a click callback type that carries a position and an Album.
 */
package com.qualator.lib.piston.internal.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.qualator.lib.piston.internal.entity.Album;

public class FullHeightDialog extends BottomSheetDialog {
    /**
     * Display height in pixels, or 0 when the metrics were null; onCreate reads 0 as "use
     * MATCH_PARENT".
     */
    private int mHeight;

    public FullHeightDialog(Context context) {
        super(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm != null) {
            mHeight = dm.heightPixels;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // 让其可以移动到状态栏上
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 设置dialog的高度是整个屏幕
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, mHeight == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : mHeight);
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(int position, Album album);
    }
}
