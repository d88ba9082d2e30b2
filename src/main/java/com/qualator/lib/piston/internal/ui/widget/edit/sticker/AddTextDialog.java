/*
 * A bottom-sheet dialog for typing sticker text and choosing its colour from an eight-colour
 * palette. The constructor asks for the soft keyboard to stay visible and builds the views.
 * Palette picks recolour the editor live through onColorSelected. Callers register a
 * TextConfirmListener and open the dialog with showWithText. Done reports the text and the
 * selected colour, then dismisses; Cancel only dismisses.
 */
package com.qualator.lib.piston.internal.ui.widget.edit.sticker;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.qualator.lib.piston.R;
import com.qualator.lib.piston.internal.ui.widget.edit.PaletteView;

import java.util.ArrayList;
import java.util.Arrays;

public class AddTextDialog extends BottomSheetDialog implements View.OnClickListener,
        PaletteView.ColorSelectedListener {

    private PaletteView palette;
    private EditText editText;
    private TextConfirmListener listener;

    public interface TextConfirmListener {
        void onTextConfirmed(String text, int textColor);
    }

    public AddTextDialog(Context context) {
        super(context);
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        setupViews();
    }

    /**
     * The layout is inflated without a root, so it has no parent until setContentView runs;
     * getParent must therefore be read after that call.
     */
    private void setupViews() {
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.view_add_text_dialog, null);

        palette = view.findViewById(R.id.pv_add_text_color);
        palette.setColorSelectedListener(this);
        palette.setColors(getPaletteColors());
        editText = view.findViewById(R.id.et_add_text_words);
        // The editor starts in whatever colour the palette reports as selected once its colour
        // list is set.
        editText.setTextColor(palette.getColorSelected());
        view.findViewById(R.id.btn_add_text_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_add_text_done).setOnClickListener(this);

        setContentView(view);

        ViewGroup parent = (ViewGroup) view.getParent();
        // The sheet's container is stretched to fill the coordinator layout and given the sticker
        // background colour.
        parent.setLayoutParams(new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.setBackgroundResource(R.color.text_sticker_bg_color);
    }

    private ArrayList<Integer> getPaletteColors() {
        Integer[] colors = new Integer[]{
                ContextCompat.getColor(getContext(), R.color.color_selector_white),
                ContextCompat.getColor(getContext(), R.color.color_selector_black),
                ContextCompat.getColor(getContext(), R.color.color_selector_red),
                ContextCompat.getColor(getContext(), R.color.color_selector_yellow),
                ContextCompat.getColor(getContext(), R.color.color_selector_green),
                ContextCompat.getColor(getContext(), R.color.color_selector_blue),
                ContextCompat.getColor(getContext(), R.color.color_selector_purple),
                ContextCompat.getColor(getContext(), R.color.color_selector_sb),
        };

        // Wrapped in a new ArrayList rather than the fixed-size Arrays.asList view, matching the
        // type setColors takes.
        return new ArrayList<>(Arrays.asList(colors));
    }

    @Override
    public void onColorSelected(int color) {
        editText.setTextColor(color);
    }


    @Override
    public void onClick(View v) {
        // When no listener is set, Done still dismisses but the text is not reported anywhere.
        if (v.getId() == R.id.btn_add_text_done) {
            if (listener != null) {
                listener.onTextConfirmed(editText.getText().toString(), palette.getColorSelected());
            }
            dismiss();
        } else if (v.getId() == R.id.btn_add_text_cancel) {
            dismiss();
        }
    }

    public void setListener(TextConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Null or empty oldText skips the preload, so the editor and palette keep their current state.
     * Otherwise the cursor moves to the end of the text, and the palette selection is set to
     * textColor so that a later Done reports the same colour.
     */
    public void showWithText(String oldText, int textColor) {
        if (!TextUtils.isEmpty(oldText)) {
            editText.setText(oldText);
            editText.setTextColor(textColor);
            editText.setSelection(oldText.length());
            palette.setColorSelected(textColor);
        }
        super.show();
    }
}
