/*
 * A checkable cell that shows the bitmap of an ImgCmtInfo. Checking it swaps which of two
 * background frames is visible, so a list can show the selection. The info is kept only for
 * getInfo.
 */
package com.privinex.piqup.mixi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privinex.piqup.R;

public class ListImage extends LinearLayout implements Checkable {

	private ImageView image;

	public ImageView image_wrapper_bg;

	public ImageView image_wrapper_bg_on;

	private ImgCmtInfo info;

	private LayoutInflater inflater;

	private boolean checked;

	public ListImage(Context context) {
		super(context);
		initialize(context);
	}

	public ListImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(LinearLayout.VERTICAL);
		// レイアウトインフレータを取得
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates listitem17 with no parent and adds it as the only child, so the image and both
		// frames are found inside it.
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.listitem17, null);

		image = (ImageView) layout.findViewById(R.id.image);
		image_wrapper_bg_on = (ImageView) layout.findViewById(R.id.image_wrapper_bg_on);
		image_wrapper_bg = (ImageView) layout.findViewById(R.id.image_wrapper_bg);
		addView(layout);
	}

	/**
	 * Keeps the record so callers can get it back from the view later; only the bitmap is
	 * displayed.
	 */
	public void setInfo(ImgCmtInfo info) {
		this.info = info;
		image.setImageBitmap(info.image);
	}

	public ImgCmtInfo getInfo() {
		return info;
	}

	@Override
	public void setChecked(boolean checked) {
		// Visibilities change only on a real state change, so repeated calls with the same value
		// do nothing.
		if (this.checked != checked) {
			this.checked = checked;
			if (this.checked) {
				// Checked shows the "on" frame and hides the plain one with INVISIBLE, keeping its
				// space; unchecked reverses this.
				image_wrapper_bg_on.setVisibility(View.VISIBLE);
				image_wrapper_bg.setVisibility(View.INVISIBLE);
			}else{
				image_wrapper_bg_on.setVisibility(View.INVISIBLE);
				image_wrapper_bg.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		// Goes through setChecked so the frame swap stays in step with the flag.
		setChecked(!checked);
	}
}
