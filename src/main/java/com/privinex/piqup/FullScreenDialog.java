/*
 * Shows a dialog that fills the window, with content chosen by the FS_TYPE passed to the
 * constructor. The secret-video variant uses a translucent black background and an OK button that
 * closes it. The net-print variant uses a transparent background and no listeners. A touch that
 * reaches the dialog itself also closes it.
 */
package com.privinex.piqup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class FullScreenDialog extends Dialog {

	public String newPassword = null;
	private Context mContext;
	
	private FS_TYPE fs_type;
	
	public enum FS_TYPE{
		FS_TYPE_SECRET_VIDEO,
		FS_TYPE_NETPRINT
	}

	public FullScreenDialog(Context context, int theme, FS_TYPE fs_type) {
		super(context, theme);
		this.mContext = context;
		this.fs_type = fs_type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		switch(fs_type){
		case FS_TYPE_SECRET_VIDEO:
		{
			// Black at alpha 180 of 255, which is about 70% opaque.
			PaintDrawable paintDrawable1 = new PaintDrawable(Color
					.argb(180, 0, 0, 0));
			getWindow().setBackgroundDrawable(paintDrawable1);
	
			setContentView(R.layout.fullscreen_dialog);

			final Button ok_btn = (Button) findViewById(R.id.ok_btn);
			View.OnClickListener btnListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			};		
			ok_btn.setOnClickListener(btnListener);
			break;
		}
		case FS_TYPE_NETPRINT:
		{
			PaintDrawable paintDrawable1 = new PaintDrawable(Color
					.argb(0, 0, 0, 0));
			getWindow().setBackgroundDrawable(paintDrawable1);
	
			setContentView(R.layout.fullscreen_dialog_netprint);
						
			break;
		}
		}

		// Sets the window to full width and height after the content is set, and keeps the soft
		// keyboard hidden.
		getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Receives touches that no child view consumed, so tapping anywhere but the OK button also
	 * closes the dialog; returning true consumes the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		dismiss();
		return true;
	}

	@Override
	public void dismiss() {

		super.dismiss();
	}

}
