/*
 * Bottom sheet offering to save a picture: the save row calls the listener given to
 * showWithListener, and the cancel row dismisses; tapping outside or going back also cancels.
 */
package com.fenvolin.jalbelor.album.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.fenvolin.jalbelor.album.R;

public class SavePicDialog extends BottomSheetDialog {
	
	private OnSavePicListener listener;

    
	public SavePicDialog(Context context) {
		super(context, R.style.TransparentDialog);
		initView();
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}
	
	/**
	 * The listener is stored before showing; a save tap with no listener does nothing, and the
	 * save tap itself never dismisses the dialog.
	 */
	public void showWithListener(OnSavePicListener listener) {
		this.listener= listener;
		super.show();
	}

	private View initView() {

		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.save_pic_dialog_layout, null);
		setContentView(rootView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		rootView.findViewById(R.id.crm_save_pic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null)
					listener.onSavePicClick();
			}
		});

		rootView.findViewById(R.id.crm_save_pic_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return rootView;
	}

	public interface OnSavePicListener {
		public void onSavePicClick();
	}

}
