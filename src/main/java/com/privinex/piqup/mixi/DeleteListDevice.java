/*
 * Shows one delete menu entry as an icon above a text label, picked by an integer mode. initialize
 * inflates the delete_menu_list layout and keeps its image and text views. setActivity must run
 * before setData, because setData reaches the views through the activity's handler, and a null
 * activity throws NullPointerException.
 */
package com.privinex.piqup.mixi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.GridButtonBase;
import com.privinex.piqup.R;

public class DeleteListDevice extends GridButtonBase {
	private LayoutInflater inflater;
	public mixi_Device3 activity;
	public ImageView dialog_image;
	public TextView dialog_text;
	private int deleteMode;

	public DeleteListDevice(Context context) {
		super(context);
		initialize(context);
	}

	public DeleteListDevice(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(final Context context) {
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(LinearLayout.VERTICAL);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout is attached only by the addView call below.
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.delete_menu_list, null);

		dialog_image = (ImageView)layout.findViewById(R.id.dialog_image);
		dialog_text = (TextView)layout.findViewById(R.id.dialog_text);

		addView(layout);

		onClickListener = new OnClickListener() {
			public void onClick(View v) {
                switch (deleteMode) {
                    default:

                        break;
                }
			}
		};
	}

	public void setData(final int deleteMode) throws NullPointerException {
		this.deleteMode = deleteMode;

		// Posted to the handler, so the label changes later on the handler's thread rather than
		// during this call.
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				// Modes 0, 1 and 2 pick the archive, album and file texts; any other value, such
				// as 3 or -1, falls to the back label, and every case sets the same icon.
				switch (deleteMode) {
				case 0:
					dialog_image.setBackgroundResource(R.drawable.icon);
					dialog_text.setText(R.string.delete_archive);
					break;
				case 1:
					dialog_image.setBackgroundResource(R.drawable.icon);
					dialog_text.setText(R.string.delete_from_album);
					break;
				case 2:
					dialog_image.setBackgroundResource(R.drawable.icon);
					dialog_text.setText(R.string.delete_file);
					break;
				default:
					dialog_image.setBackgroundResource(R.drawable.icon);
					dialog_text.setText(R.string.back);
					break;
				}
			}
		});
	}

	public void setActivity(mixi_Device3 activity) throws NullPointerException {
		this.activity = activity;

		DisplayParam.reSizeDensity(activity, dialog_image, R.drawable.icon);
	}
}
