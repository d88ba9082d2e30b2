/*
 * A dialog showing the loading_dialog layout in the transparent dialog style; it cannot be
 * cancelled by the user, so its owner must dismiss it.
 */
package com.qualator.lib.piston.internal.ui.widget;

import android.app.Dialog;
import android.content.Context;

import com.qualator.lib.piston.R;

/**
 * A spinner over the screen while Piston works.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.PistonTransparentDialog);
        setContentView(R.layout.loading_dialog);
        setCancelable(false);
    }
}
