/*
 * Builds a bottom sheet with one row per GoodsBottomSelect, in list order. The Builder collects
 * the items, the click listener and the dismiss choice. Its show() constructs and shows the
 * dialog, so rows are made once, from the items held at that moment. Tapping a row reports its
 * index to the listener; tapping a row's link opens its url as a web page.
 */
package com.fenvolin.jalbelor.album.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvolin.jalbelor.album.R;
import com.fenvolin.jalbelor.album.model.GoodsBottomSelect;
import com.fenvolin.jalbelor.base.util.WDWebPageHelper;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom sheet listing titles; a tap tells the listener the entry's index, and an entry with a url
 * offers a link to it.
 */
public class GoodsSheetSelectorDialog extends BottomSheetDialog {

    private GoodsSheetSelectorDialog(Context context, final Builder builder) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent and set as the whole content, so the rows stack directly under
        // this root.
        ViewGroup list = (ViewGroup) inflater.inflate(R.layout.goods_sheet_selector_dialog, null);
        for (int i = 0; i < builder.items.size(); i++) {
            // A final copy of the loop index, so each row's listener reports its own position.
            final int which = i;
            final GoodsBottomSelect item = builder.items.get(i);
            View row = inflater.inflate(R.layout.goods_sheet_selector_item, list, false);
            ((TextView) row.findViewById(R.id.goods_sheet_title)).setText(item.title);
            View link = row.findViewById(R.id.goods_sheet_url);
            // The link stays in the row but is hidden when there is no url, so it cannot be
            // tapped.
            link.setVisibility(TextUtils.isEmpty(item.url) ? View.GONE : View.VISIBLE);
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The url reaches WDWebPageHelper under the key "url".
                    bundle.putString("url", item.url);
                    WDWebPageHelper.openWebPage(getContext(), bundle);
                }
            });
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, a tap still dismisses the sheet when dismissOnClick is
                    // true.
                    if (builder.listener != null) {
                        builder.listener.onClick(GoodsSheetSelectorDialog.this, which);
                    }
                    if (builder.dismissOnClick) {
                        dismiss();
                    }
                }
            });
            list.addView(row);
        }
        setContentView(list);
    }

    public static class Builder {
        private final Context context;
        private DialogInterface.OnClickListener listener;
        private boolean dismissOnClick;
        /**
         * Empty by default, so a sheet shown without setItems has no rows.
         */
        private List<GoodsBottomSelect> items = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** dismissOnClick closes the sheet after each tap. */
        public Builder setOnItemClickListener(DialogInterface.OnClickListener listener, boolean dismissOnClick) {
            this.listener = listener;
            this.dismissOnClick = dismissOnClick;
            return this;
        }

        public Builder setItems(List<GoodsBottomSelect> items) {
            // Kept by reference; changes made to the list after show() do not reach the rows.
            this.items = items;
            return this;
        }

        public GoodsSheetSelectorDialog show() {
            GoodsSheetSelectorDialog dialog = new GoodsSheetSelectorDialog(context, this);
            dialog.show();
            return dialog;
        }
    }
}
