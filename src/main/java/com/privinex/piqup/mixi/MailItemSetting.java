/*
 * A list-row view that shows one name and one mail address. Each constructor builds a vertical,
 * horizontally centred layout holding a FrameLayout with the inflated listitem14 row, and keeps
 * that row's name and mail TextViews so that either setData overload can write text into them
 * later.
 */
package com.privinex.piqup.mixi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privinex.piqup.R;

import java.util.HashMap;

public class MailItemSetting extends LinearLayout implements View.OnClickListener {

	private String mail_text;
	private String name_text;

	private LayoutInflater inflater;

	private TextView mail_view;
	private TextView name_view;

	private mixi_Album_setting activity;

	public MailItemSetting(Context mContext) {
		super(mContext);
		initialize(mContext);
	}

	public MailItemSetting(Context mContext, AttributeSet attrs) {
		super(mContext, attrs);
		initialize(mContext);
	}

	/**
	 * Both constructors run this, so name_view and mail_view exist before any setData call;
	 * setData would otherwise dereference null views. The row is inflated with a null parent, so
	 * its root's layout attributes are not applied, and the FrameLayout added at FILL_PARENT in
	 * both directions does the sizing instead.
	 */
	private void initialize(Context mContext) {


		this.setGravity(Gravity.CENTER_HORIZONTAL);
		this.setOrientation(LinearLayout.VERTICAL);
		FrameLayout frame = new FrameLayout(mContext);
		frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		inflater= (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mainView =(LinearLayout)inflater.inflate(R.layout.listitem14, null);
		name_view = (TextView)mainView.findViewById(R.id.name);
		mail_view = (TextView)mainView.findViewById(R.id.mail);

		frame.addView(mainView);

		addView(frame);

		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {


			}
		});

	}
	public void setData(String name, String mail) {
		name_text = name;
		mail_text = mail;

		name_view.setText(name_text);
		mail_view.setText(mail_text);

	}
	/**
	 * Reads the "name" and "mail" keys. A key missing from the map gives null, which is stored and
	 * handed to setText unchanged.
	 */
	public void setData(HashMap<String, String> map) {
		name_text = map.get("name");
		mail_text = map.get("mail");

		name_view.setText(name_text);
		mail_view.setText(mail_text);

	}

	public void setActivity(mixi_Album_setting activity) {
		this.activity = activity;
	}

	public View.OnClickListener editlistener = null;
	public View.OnClickListener setlistener = null;
	public View.OnClickListener deletelistener = null;

	@Override
	public void onClick(View v) {

	}
}
