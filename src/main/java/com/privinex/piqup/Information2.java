/*
 * Read-only list of notices parsed by XML_Parse, one row per notice. customonCreate sets the
 * layout and wires the back button to finish. It scales the back image and title bar through
 * DisplayParam, binds the list to an adapter, and then sets the XML_Parse notice count to 0. Each
 * row shows a date built from the year, month and day fields, followed by the title, body and list
 * text.
 */
package com.privinex.piqup;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class Information2 extends AdActivity {
	/**
	 * Captured when the activity instance is constructed, before customonCreate runs, which
	 * replaces null with an empty list.
	 */
	private ArrayList<HashMap<String, String>> Info_list = XML_Parse.getInfo_list();

	private Activity me;
	private ListView layout;

	@Override
	public void customonCreate() {
		setContentView(R.layout.infomation2);
		me = this;

		ImageView back_img = (ImageView) findViewById(R.id.back_img);
		LinearLayout back_btn = (LinearLayout) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Information2.this.finish();
			}
		});
		DisplayParam.reSizeDensity(me, back_img, R.drawable.back_btn);

		RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		DisplayParam.reSizeHeight(me, title_bar, R.drawable.nav_bar);

		layout = (ListView)findViewById(R.id.info_list);
		layout.setScrollingCacheEnabled(false);
		// このプロセスでまだお知らせを読んでいない(同じ日の再起動)時は空の一覧
		if (Info_list == null) Info_list = new ArrayList<HashMap<String, String>>();
		InfoListAdapter adapter = new InfoListAdapter(me, R.layout.listitem13, Info_list);
		layout.setAdapter(adapter);

		XML_Parse.setInfocount(0);
	}

	private class InfoListAdapter extends ArrayAdapter<HashMap<String, String>> {

		private int textViewResourceId;
		private ArrayList<HashMap<String, String>> maps;
		private LayoutInflater inflater;
		/**
		 * Indices 0 to 2 build the date, 3 is the title, 4 the body and 5 the list text; getView
		 * depends on this order.
		 */
		private String[] xmltags = { "year", "month", "day", "title", "text","list" };

		public InfoListAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, String>> maps) {
			super(context, textViewResourceId, maps);
			this.textViewResourceId = textViewResourceId;
			this.maps = maps;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertview, ViewGroup parent) {
			HashMap<String, String> item = maps.get(position);

			// A row is inflated and its four TextViews cached in a ViewHolder tag only when no
			// recycled view is given, so findViewById runs once per row view.
			if (convertview == null) {
				LinearLayout listitem = (LinearLayout) inflater.inflate(textViewResourceId, null);
				TextView dateview = (TextView) listitem.findViewById(R.id.date);
				TextView titleview = (TextView) listitem.findViewById(R.id.title);
				TextView textview = (TextView) listitem.findViewById(R.id.text);
				TextView listview = (TextView) listitem.findViewById(R.id.list);
				ViewHolder holder = new ViewHolder();
				holder.dateview = dateview;
				holder.titleview = titleview;
				holder.textview = textview;
				holder.listview = listview;
				listitem.setTag(holder);
				convertview = listitem;
			}
			ViewHolder holder = (ViewHolder)convertview.getTag();

			String date = "";
			// A part shorter than 2 characters gets ".0" prepended, and a 2-character part gets
			// ".". So month "5" becomes ".05" and day "17" becomes ".17", a four-character year
			// stays as it is, and a space follows the day.
			for (int j = 0; j < 3; j++) {
				String temp = item.get(xmltags[j]);
				if (j < 3) {
					if (temp.length() < 2)	temp = ".0" + temp;
					else if (temp.length() == 2)	temp = "." + temp;
					date += temp;
					if (j == 2) {
						date += " ";
					}
				}
			}
			holder.dateview.setText(date);
			holder.titleview.setText(item.get(xmltags[3]));
			holder.textview.setText(item.get(xmltags[4]));
			
			
			holder.listview.setText(item.get(xmltags[5]));

			return convertview;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}

	static class ViewHolder {
		TextView dateview;
		TextView titleview;	
		TextView textview;
		TextView listview;
	}
}
