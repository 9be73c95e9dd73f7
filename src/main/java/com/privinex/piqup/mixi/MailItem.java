/*
 * A row view that shows a name and a mail address from the listitem14 layout, wrapped in a
 * full-size FrameLayout. setData fills both text views either from two strings or from a map with
 * "name" and "mail" keys.
 */
package com.privinex.piqup.mixi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privinex.piqup.R;

import java.util.HashMap;

public class MailItem extends LinearLayout implements OnClickListener {

	private LayoutInflater inflater;

	private mixi_Album_new activity;

	private String name_text;

	private String mail_text;

	private TextView name_view;

	private TextView mail_view;

	/**
	 * Public slots for edit, set and delete handlers; this class does not call them itself.
	 */
	public OnClickListener editlistener = null;

	public OnClickListener setlistener = null;

	public OnClickListener deletelistener = null;

	public MailItem(Context context) {
		super(context);
		initialize(context);
	}

	public MailItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	private void initialize(Context context) {
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		this.setOrientation(LinearLayout.VERTICAL);

		FrameLayout top = new FrameLayout(context);
		top.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout main = (LinearLayout) inflater.inflate(R.layout.listitem14,
				null);
		
		name_view = (TextView) main.findViewById(R.id.name);
		mail_view = (TextView) main.findViewById(R.id.mail);
		
		top.addView(main);

		this.addView(top);

		// Setting a listener makes the row clickable; its empty body means a click on the row
		// itself has no effect here.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	public void setData(String name, String mail) {
		this.name_text = name;
		this.mail_text = mail;

		name_view.setText(name_text);
		mail_view.setText(mail_text);
	}

	/**
	 * Keys missing from the map read as null and are passed straight to setText.
	 */
	public void setData(HashMap<String, String> map) {
		this.name_text = map.get("name");
		this.mail_text = map.get("mail");

		name_view.setText(name_text);
		mail_view.setText(mail_text);
	}

	public void setActivity(mixi_Album_new activity) {
		this.activity = activity;
	}

	/**
	 * Required by OnClickListener; the row registers its own anonymous listener instead, so this
	 * has nothing to do.
	 */
	@Override
	public void onClick(View v) {
		
	}

}
