// Stand-in for the design library's text alert: AppCompat's alert dialog.
package com.fenvolin.lib.design.widget.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public final class TextAlertDialog {
    private TextAlertDialog() {
    }

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
