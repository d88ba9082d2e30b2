// Stand-in for the host's title bar and loading dialog of BaseActivity.
package com.fenvolin.jalbelor.base.ui.activity;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvolin.lib.design.widget.dialog.LoadingDialog;

public class DecorViewDelegate {

    private final BaseActivity activity;
    private LinearLayout bar;
    private ImageView back;
    private FrameLayout centre;
    private TextView title;
    private LinearLayout right;
    private LoadingDialog loadingDialog;

    DecorViewDelegate(BaseActivity activity) {
        this.activity = activity;
    }

    View createTitleBar(String titleText) {
        int height = dp(48);
        bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        back = new ImageView(activity);
        back.setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        back.setScaleType(ImageView.ScaleType.CENTER);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackClick();
            }
        });
        bar.addView(back, new LinearLayout.LayoutParams(height, height));
        centre = new FrameLayout(activity);
        title = new TextView(activity);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setGravity(Gravity.CENTER);
        title.setText(titleText);
        centre.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        bar.addView(centre, new LinearLayout.LayoutParams(0, height, 1));
        right = new LinearLayout(activity);
        right.setGravity(Gravity.CENTER_VERTICAL);
        right.setMinimumWidth(height);
        bar.addView(right, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
        return bar;
    }

    public void setTitle(String text) {
        if (title != null) {
            title.setText(text);
        }
    }

    public void setTitleCenterView(View view) {
        centre.removeAllViews();
        centre.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setLeftImage(int drawableRes) {
        back.setImageResource(drawableRes);
    }

    public void setBackgroundColor(int colorRes) {
        bar.setBackgroundColor(activity.getResources().getColor(colorRes));
    }

    public ImageView addRightImageView(int drawableRes, View.OnClickListener listener) {
        ImageView view = new ImageView(activity);
        view.setImageResource(drawableRes);
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setOnClickListener(listener);
        right.addView(view, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return view;
    }

    public TextView addRightTextView(int stringRes, View.OnClickListener listener) {
        TextView view = new TextView(activity);
        view.setText(stringRes);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(12), 0, dp(12), 0);
        view.setOnClickListener(listener);
        right.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        return view;
    }

    public void showLoadingDialog() {
        showLoadingDialog(null);
    }

    /** Safe from any thread: the dialog is shown on the main thread. */
    public void showLoadingDialog(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(activity);
                }
                loadingDialog.setMessage(message);
                loadingDialog.show();
            }
        });
    }

    public void dismissLoadingDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }
}
