/*
 * Shows one album's photos on a month calendar. Each resume rebuilds the layout, wires the toolbar
 * and the pulldown menu, then starts DisplayAlbum to read the album's SQLite table in the
 * background. Numeric ids in that table are swapped for MediaStore file paths and written back.
 * The resulting list is copied into mixi_Statics.all_list and handed with currentYear and
 * currentMonth to AlbumCalTask, whose result fills the MonthLayout. Month navigation reruns
 * AlbumCalTask on that shared list without querying again, and tapping a day opens the photo
 * viewer, or the camera for an empty today.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.R;
import com.privinex.piqup.XML_Parse;
import com.privinex.piqup.calendar.DayOfMonthLayout;
import com.privinex.piqup.calendar.MonthLayout;
import com.privinex.piqup.manager.ParamCacheManager;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * currentYear, currentMonth, db and monthFormatter are inherited fields from BaseCalendarActivity;
 * this class sets the month fields, reads the table through db and formats the side labels with
 * monthFormatter.
 */
public class mixi_Album_Cal extends BaseCalendarActivity implements OnClickListener {

	/**
	 * Used only by DisplayAlbum to look up MediaStore image rows for numeric ids.
	 */
	private ContentResolver cr;
	/**
	 * Lets the anonymous listeners reach this activity as a context; it is also published to
	 * mixi_Statics.parentactivity.
	 */
	private Activity me;
	private ImageView album_btn;
	private ImageView device_btn;
	private LinearLayout setting_btn;
	private TextView infocount;

	private MonthLayout cal_view;

	/**
	 * album_name, table_id and secret come from the "tag", "album_id" and "secret" extras and are
	 * forwarded unchanged to every screen this one opens.
	 */
	private String album_name = "";
	/**
	 * Names the SQLite table that DisplayAlbum queries and updates; the value is concatenated
	 * straight into the SQL text.
	 */
	public String table_id = "";
	private String secret = "";
	//当月
	private TextView this_month_text;
	//前月
	private TextView pre_month_text;
	//次月
	private TextView next_month_text;
	private RelativeLayout pulldown_menu;
	private ImageView bar_right_img ;
	private LinearLayout pulldown_btn;
	private LinearLayout dummy;
	private ImageView pulldown_icon;

	//共通の日付フォーマット
	private SimpleDateFormat formatter;

	/**
	 * Reads the launch extras and picks the month to show. If only KEY_CURRENT_YEAR is present,
	 * the month falls back to 0, which is January in Calendar terms.
	 */
	@Override
	public void customonCreate()
	{
		me = this;
		mixi_Statics.parentactivity=me;
		
		formatter =new SimpleDateFormat(getString(R.string.calendar_format));
		cr = getContentResolver();
		Intent init = getIntent();
		album_name = init.getStringExtra("tag");
		table_id = init.getStringExtra("album_id");
		secret=init.getStringExtra("secret");

		// Normalizing to "" lets the later TextUtils.isEmpty and length checks treat a missing
		// extra as a normal album.
		if(secret==null)
		{
			secret="";
		}
		//カレンダー用日付
		if(init.hasExtra("KEY_CURRENT_YEAR"))
		{
			currentYear = getIntent().getIntExtra("KEY_CURRENT_YEAR", 0);
			currentMonth = getIntent().getIntExtra("KEY_CURRENT_MONTH", 0);
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			currentYear = cal.get(Calendar.YEAR);
			currentMonth = cal.get(Calendar.MONTH);
		}
		
		// Video tables never use the calendar: this screen finishes and opens the directory view
		// instead. Writing DEVICE_REF_MODE true here also makes the device button later open
		// mixi_Device3.
		if(table_id!=null&&( table_id.equals("video_album_table")||table_id.equals("video_secret_album_table")))
		{
			finish();
			SharedPreferences device_dialog=getSharedPreferences("DISPLAY", 0);
			device_dialog.edit().putBoolean("DEVICE_REF_MODE", true).commit();
			
			Intent intent=new Intent(me,mixi_Album_Directory3.class);
			intent.putExtra("tag", album_name);
			intent.putExtra("album_id", table_id);
			intent.putExtra("secret", secret);
			intent.putExtra("device", true);
			startActivity(intent);
		
		}

	}
	//flurry用
	private Map<String, String> flurryMap = new HashMap<String, String>();
	/**
	 * Opens the Flurry session and logs a "device_cal" event. The map carries the locale's
	 * three-letter country code under the key "Langage", and the user id is USRID from USRINFO, or
	 * "" if unset.
	 */
	protected void onStart(){
		super.onStart();
		SharedPreferences sp = this.getSharedPreferences("USRINFO", Context.MODE_PRIVATE);
		String id = sp.getString("USRID", "");
		//flurry用
		// アプリ計測開始
		FlurryAgent.onStartSession(me,getString(R.string.flurry_apiId));
		
		String lang= Locale.getDefault().getISO3Country();
		flurryMap.put("Langage", lang);
		FlurryAgent.setUserId(id);

		FlurryAgent.logEvent("device_cal",flurryMap);
		//アプリ開始
		FlurryAgent.onPageView();
		FlurryAgent.setReportLocation(false);

	}
	

	/**
	 * Everything below runs on every resume: the layout is inflated again, so the view fields and
	 * listeners are reassigned, and the album is reloaded from the table each time.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		setContentView(R.layout.cal_view_album);
		
		TextView sub_header_text = (TextView) findViewById(R.id.sub_header);
		sub_header_text.setText(album_name);
		
		cal_view = (MonthLayout) findViewById(R.id.cal_view);
		// The MonthLayout reports taps back to onDayOfMonthSelected on this activity.
		cal_view.setDayOfMonthListener(this);
		
		bgSet();

		//ボタン
		{

			device_btn = (ImageView) findViewById(R.id.device);
			device_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears the shared selection and list state before leaving for the device
					// screen. DEVICE_REF_MODE defaults to true, so an unset preference leads to
					// mixi_Device3 rather than mixi_Device_Cal.
					ParamCacheManager.setDeviceIDlist(null);
					mixi_Statics.checkID = new ArrayList<String>();
					mixi_Statics.listposition = 0;
					mixi_Statics.Initialize2();
					me.finish();
					Intent intent = new Intent();
					SharedPreferences sp = me.getSharedPreferences("DISPLAY", 0);

					if (sp.getBoolean("DEVICE_REF_MODE",true)) {
						intent.setClass(me, mixi_Device3.class);
					} else {

						intent.setClass(me, mixi_Device_Cal.class);
					}
					startActivity(intent);
				}
			});
			//  アルバムボタン
			album_btn = (ImageView) findViewById(R.id.album);
			album_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Resets the shared list position before returning to the album list; this
					// screen is finished after the new one starts.
					mixi_Statics.listposition = 0;
					mixi_Statics.Initialize2();

					Intent intent = new Intent();
					intent.setClass(me, com.privinex.piqup.mixi.mixi_Album.class);
					startActivity(intent);
					me.finish();

				}
			});
			//  設定ボタン
			final ImageView setting = (ImageView) findViewById(R.id.setting);
			setting_btn = (LinearLayout) findViewById(R.id.setting_btn);
			DisplayParam.reSizeDensity(this, setting,
					R.drawable.setting_btn);

			// The settings screen gets the same album extras plus device=true, so it can tell
			// which album it was opened from.
			setting_btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					me.finish();
					Intent intent = new Intent();
					intent.setClass(me, mixi_Setting2.class);
					intent.putExtra("tag", album_name);
					intent.putExtra("album_id", table_id);
					intent.putExtra("device", true);
					intent.putExtra("secret",secret);

					startActivity(intent);
				}
			});
			// info fonts
			infocount = (TextView) findViewById(R.id.infocount);
			infocount.setTextSize(mixi_Statics.notefont);
			infocount.setText("" + XML_Parse.getInfocount());
			DisplayParam.reSizeDensity(mixi_Album_Cal.this, infocount,
					R.drawable.notification);
			// The notification badge is sized and filled first, then hidden when the count is
			// zero.
			if (XML_Parse.getInfocount() == 0) {
				infocount.setVisibility(View.GONE);
			}

			//デバイストップのナビゲーション
			ImageView nav_bar = (ImageView) findViewById(R.id.nav_bar);
			DisplayParam.reSizeHeight(this, nav_bar,
					R.drawable.nav_bar);
			DisplayParam.reSizeDensity(this, album_btn,
					R.drawable.album_btn_off);
			DisplayParam.reSizeDensity(this, device_btn,
					R.drawable.device_btn_on);
		}

		//カレンダー用
		{
			//前月へ
			RelativeLayout pre_month = (RelativeLayout) findViewById(R.id.pre_month);
			pre_month.setOnClickListener(this);

			//次月へ
			RelativeLayout next_month = (RelativeLayout) findViewById(R.id.next_month);
			next_month.setOnClickListener(this);

			RelativeLayout this_month = (RelativeLayout) findViewById(R.id.this_month);
			this_month.setOnClickListener(this);

			this_month_text=(TextView) findViewById(R.id.this_month_text);
			pre_month_text=(TextView) findViewById(R.id.pre_month_text);
			next_month_text=(TextView) findViewById(R.id.next_month_text);
			// 画像選択のプルダウンメニュー
			pulldown_menu = (RelativeLayout) findViewById(R.id.pulldown_menu);
			bar_right_img = (ImageView) findViewById(R.id.bar_right_img);
			DisplayParam.reSizeDensity(me, bar_right_img, R.drawable.default_icn);
			pulldown_icon = (ImageView)findViewById(R.id.pulldown_icon);
			DisplayParam.reSizeDensity(me, pulldown_icon, R.drawable.default_icn);
			
			// The pulldown icon shows the favorite symbol for the "favorite_album" table and the
			// calendar symbol for any other table.
			if("favorite_album".equals(table_id))
			{
				pulldown_icon.setImageResource(R.drawable.pulldown_fav_icn);
				bar_right_img.setImageResource(R.drawable.pulldown_fav_icn);
			}
			else
			{
				bar_right_img.setImageResource(R.drawable.pulldown_cal_icn);
				pulldown_icon.setImageResource(R.drawable.pulldown_cal_icn);
			}
			

			ImageView pulldown_bg = (ImageView) findViewById(R.id.pulldown_bg);
			DisplayParam.reSizeDensity(me, pulldown_bg, R.drawable.sentaku_bg);
			pulldown_btn = (LinearLayout) findViewById(R.id.bar_right_btn);
			DisplayParam.reSizeDensity(me, pulldown_btn,
					R.drawable.sentaku_bg_s);

			// Opens or closes the menu together with the dummy overlay. dummy is assigned a few
			// lines later, which still happens before any click can arrive, so the listener sees a
			// set field.
			pulldown_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (pulldown_menu.getVisibility() == View.GONE) {
						pulldown_menu.setVisibility(View.VISIBLE);
						dummy.setVisibility(View.VISIBLE);

					} else {
						pulldown_menu.setVisibility(View.GONE);
						dummy.setVisibility(View.GONE);

					}

				}
			});

			dummy = (LinearLayout) findViewById(R.id.dummy);
			// The overlay is only visible while the menu is open; it closes the menu on any touch
			// and returns true, so the touch never reaches the views beneath.
			dummy.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (pulldown_menu.getVisibility() == View.VISIBLE) {
						pulldown_menu.setVisibility(View.GONE);
						dummy.setVisibility(View.GONE);

					}
					return true;
				}
			});

			//日付アイコン
			ImageView pulldown_date_img = (ImageView)findViewById(R.id.pulldown_date_img);
			DisplayParam.reSizeDensity(me, pulldown_date_img,R.drawable.pulldown_date_icn);
			RelativeLayout pulldown_date_btn = (RelativeLayout)findViewById(R.id.pulldown_date_btn);
			// Switches this album to the directory view. Setting DEVICE_REF_MODE true makes later
			// device-button taps choose mixi_Device3.
			pulldown_date_btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					me.finish();
					SharedPreferences device_dialog=getSharedPreferences("DISPLAY", 0);
					device_dialog.edit().putBoolean("DEVICE_REF_MODE", true).commit();
					
					Intent intent=new Intent(me,mixi_Album_Directory3.class);
					intent.putExtra("tag", album_name);
					intent.putExtra("album_id", table_id);
					intent.putExtra("secret", secret);
					intent.putExtra("device", true);
					startActivity(intent);
				}
			});
			//日付カレンダーアイコン
			ImageView pulldown_cal_img = (ImageView)findViewById(R.id.pulldown_cal_img);
			DisplayParam.reSizeDensity(me, pulldown_cal_img,R.drawable.pulldown_cal_icn);
			RelativeLayout pulldown_cal_btn = (RelativeLayout)findViewById(R.id.pulldown_cal_btn);
			// The calendar entry and its two dividers are hidden in this menu, leaving the date
			// and favorite entries.
			pulldown_cal_btn.setVisibility(View.GONE);
			LinearLayout devider5 = (LinearLayout)findViewById(R.id.devider5);
			LinearLayout devider6 = (LinearLayout)findViewById(R.id.devider6);
			devider5.setVisibility(View.GONE);
			devider6.setVisibility(View.GONE);
			
			ImageView pulldown_fav_img = (ImageView)findViewById(R.id.pulldown_fav_img);
			DisplayParam.reSizeDensity(me, pulldown_fav_img,R.drawable.pulldown_fav_icn);
			RelativeLayout pulldown_fav_btn = (RelativeLayout)findViewById(R.id.pulldown_fav_btn);
			// Unlike the date entry, this opens the directory view in FAV_MODE without finishing,
			// so this calendar stays on the back stack.
			pulldown_fav_btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(me,mixi_Album_Directory3.class);
					intent.putExtra("tag", album_name);
					intent.putExtra("album_id", table_id);
					intent.putExtra("secret", secret);
					intent.putExtra("device", true);
					intent.putExtra("FAV_MODE", true);
					startActivity(intent);
				}
			});
			// Day 1 is set before year and month so no day can roll into the next month. Example:
			// with currentMonth 0, the header shows month 0, the left label month 11 of the year
			// before, and the right label month 1.
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.YEAR, currentYear);
			calendar.set(Calendar.MONTH, currentMonth);
			this_month_text.setText(formatter.format(calendar.getTime()));
			calendar.add(Calendar.MONTH, -1);
			pre_month_text.setText(monthFormatter.format(calendar.getTime()));
			// Adding 2 after the -1 step lands one month after the shown month.
			calendar.add(Calendar.MONTH, 2);
			next_month_text.setText(monthFormatter.format(calendar.getTime()));

			//回転アイコン
			RelativeLayout pulldown_reload_btn = (RelativeLayout) findViewById(R.id.pulldown_reload_btn);
			// The reload entry and its dividers are hidden on this screen.
			pulldown_reload_btn.setVisibility(View.GONE);
			LinearLayout devider9 = (LinearLayout) findViewById(R.id.devider9);
			LinearLayout devider10 = (LinearLayout) findViewById(R.id.devider10);
			devider9.setVisibility(View.GONE);
			devider10.setVisibility(View.GONE);

		}

		// Loads the table rows off the UI thread; its onPostExecute chains into AlbumCalTask to
		// fill the calendar.
		DisplayAlbum task = new DisplayAlbum();
		task.execute(0);
	}

	/**
	 * 背景設定
	 */
	private void bgSet()
	{
		// BACKGROUNDTAG picks a background from 1 to 9; 0 or any other value leaves the layout's
		// own background in place.
		RelativeLayout parent_view=(RelativeLayout)findViewById(R.id.parent_view);
		SharedPreferences sp_display = me
				.getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
		int tag  = sp_display.getInt("BACKGROUNDTAG", 0);
		
		if(tag!=0)
		{
			switch(tag)
			{

			case 1:
			{

				parent_view.setBackgroundResource(R.drawable.bg01_repeat);
			}
			break;
			case 2:
			{

				parent_view.setBackgroundResource(R.drawable.bg02_repeat);
			}
			break;
			case 3:
			{
				// Tags 3 and 6 choose a different image when mixi_Statics.auReleaseFlg is set.
				if(mixi_Statics.auReleaseFlg)
				{
					parent_view.setBackgroundResource(R.drawable.bg10);
				}
				else
				{

				parent_view.setBackgroundResource(R.drawable.bg03_repeat);
				}
			}
			break;
			case 4:
			{

				parent_view.setBackgroundResource(R.drawable.bg04);
			}
			break;
			case 5:
			{

				parent_view.setBackgroundResource(R.drawable.bg05_repeat);
			}
			break;
			case 6:
			{
				
				if(mixi_Statics.auReleaseFlg)
				{
					parent_view.setBackgroundResource(R.drawable.bg11);
				}
				else
				{
					parent_view.setBackgroundResource(R.drawable.bg06_repeat);
				}
			}
			break;
			case 7:
			{

				parent_view.setBackgroundResource(R.drawable.bg07);
			}
			break;
			case 8:
			{

				parent_view.setBackgroundResource(R.drawable.bg08);
			}
			break;
			case 9:
			{

				parent_view.setBackgroundResource(R.drawable.bg09);
			}
			break;

			}
		}
		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
			{
				finish();
				final Intent intent = new Intent();
				intent.setClass(me, mixi_Album.class);
				startActivity(intent);
				
				return true;
			}
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		// The middle label opens the date-select dialog; the two side labels step one month and
		// then redraw through executeMoveCalendar.
		if(v.getId() == R.id.this_month)
		{
			showDialog(R.id.calendar_date_select_dialog);
		}
		else
		{
			if(v.getId() == R.id.pre_month)
			{
				//前月へ
				final Calendar tempCal = Calendar.getInstance();
				// Day 1 keeps the month step from overflowing, and Calendar handles the year wrap.
				// Example: month 0 minus one gives month 11 of the previous year.
				tempCal.set(currentYear, currentMonth,1);
				tempCal.add(Calendar.MONTH, -1);
				currentYear = tempCal.get(Calendar.YEAR);
				currentMonth = tempCal.get(Calendar.MONTH);

			}
			else if(v.getId() == R.id.next_month)
			{
				//次月へ
				final Calendar tempCal = Calendar.getInstance();
				tempCal.set(currentYear, currentMonth,1);
				tempCal.add(Calendar.MONTH, 1);
				currentYear = tempCal.get(Calendar.YEAR);
				currentMonth = tempCal.get(Calendar.MONTH);
			}
			
			executeMoveCalendar();
		}
	}

	@Override
	protected void executeMoveCalendar() {
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.YEAR, currentYear);
		calendar.set(Calendar.MONTH, currentMonth);
		this_month_text.setText(formatter.format(calendar.getTime()));
		
		calendar.add(Calendar.MONTH, -1);
		pre_month_text.setText(monthFormatter.format(calendar.getTime()));
		calendar.add(Calendar.MONTH, 2);
		next_month_text.setText(monthFormatter.format(calendar.getTime()));
		
		AlbumCalTask task = new AlbumCalTask(currentYear, currentMonth, mixi_Statics.all_list);
		task.execute(0);
	}
		
	/**
	 * Buckets the photo list into days through CalMakeTask; this subclass only decides whether
	 * empty days may launch the camera.
	 */
	private class AlbumCalTask extends CalMakeTask {

		public AlbumCalTask(int year, int month, List<AlbumPhotoInfo> info) {
			super(year, month, info);
		}

		@Override
		protected void onPostExecute(List<DayOfMonthLayout.DayOfMonthData> result) {
			// Skips touching the views once the activity is finishing, since the task can finish
			// after the screen closes.
			if (!isFinishing()) {
				boolean takePicture = true;
				// Camera shortcuts are off for secret albums, the exclusion tables, the decopic
				// table and both video tables. table_id must be non-null by this point, because
				// equals is called on it.
				if (!TextUtils.isEmpty(secret)) {
					takePicture=false;
				}
				if(table_id.equals("exclusion"))
				{
					takePicture=false;
				}
				if(table_id.equals("exclusion2"))
				{
					takePicture=false;
					
				}
				if(table_id.equals("decopic_album_table"))
				{
					takePicture=false;
					
				}
				if(table_id.equals("video_album_table"))
				{
					takePicture=false;
				}
				if(table_id.equals("video_secret_album_table"))
				{
					takePicture=false;
				}
				// The camera flag is set before the data, so the days are drawn with the right
				// mode.
				cal_view.setTakePicture(takePicture);
				cal_view.setData(result);
			}
		}
	}
	//アルバムフォルダ
	private class DisplayAlbum extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Holds this run's rows in query order, newest date first. That order carries over to
		 * mixi_Statics.all_list, which the day indexes point into.
		 */
		private List<AlbumPhotoInfo> all_list = new LinkedList<AlbumPhotoInfo>();
		@Override
		protected Integer doInBackground(Integer... input) {

			// table_id is concatenated into the SQL unquoted, so it must be a plain table name.
			String query = "select distinct * from " + table_id+ " order by date DESC";
			Cursor cursor = db.rawQuery(query, null);

			// The transaction covers the id-to-path updates below, so they are committed together
			// only if the whole loop completes.
			if (cursor.moveToFirst()) {
				db.beginTransaction();
				try {
					do {
						String ID = cursor.getString(cursor
								.getColumnIndex("id"));
						// Rows without an id are logged to Flurry and skipped; they never reach
						// the list.
						if (ID == null || ID.length() == 0) {
							flurryMap = new HashMap<String, String>();
							FlurryAgent.logEvent("FILEPATH is null",flurryMap);
							continue;
						}
						// Secret albums keep their stored ids as they are; only normal albums get
						// numeric ids converted.
						if (!((secret == null || secret.length() == 0))) {

						} else {
							// A numeric id is treated as a MediaStore image _ID. Example: id "123"
							// gives the selection "_id == 123". If a row matches, its DATA path
							// replaces "123" both in this table and in ID.
							if (StringUtils.isNumeric(ID)) {
								try{
									// The Flurry event is sent from a separate thread, so the
									// cursor loop does not wait on it.
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											flurryMap = new HashMap<String, String>();
											FlurryAgent.logEvent("FILEPATH IS NUMBER",flurryMap);
										}
									}).start();
									
									
								String result = ID;
								
								StringBuilder sqlStr = new StringBuilder();
								sqlStr.append(MediaStore.Images.ImageColumns._ID);
								sqlStr.append(" == ");
								sqlStr.append(result);
								String selection = sqlStr.toString();
								Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, null, null);
								if (c != null) {
									if (c.moveToFirst()) {
										ID = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
										StringBuilder StrSql = new StringBuilder();
										StrSql.append("update ");
										StrSql.append(table_id);
										StrSql.append(" set ");
										StrSql.append("id = ?");
										StrSql.append(" where id = ?;");
										SQLiteStatement st = db.compileStatement(StrSql.toString());
										st.bindString(1, ID);
										st.bindString(2, result);
										st.execute();
										st.close();
									}
									
									c.close();
								}
								// An id that is still numeric here had no MediaStore match, so the
								// row is skipped. An empty id, or any exception during the lookup,
								// also skips the row.
								if (ID != null && ID.length() > 0) {
									if (StringUtils.isNumeric(ID)) {
										continue;
									}
								} else {
									continue;
								}
								}
								catch (Exception e) {
									continue;
								}
							}
							
						}
						
						// The remaining columns are read as strings and packed into AlbumPhotoInfo
						// with two trailing empty strings. Only rows with a non-empty id are
						// added.
						String date = cursor.getString(cursor.getColumnIndex("date"));
						String mixi_album = cursor.getString(cursor
								.getColumnIndex("mixi_album"));
						String mixi_owner = cursor.getString(cursor
								.getColumnIndex("mixi_owner"));
						String largeImageUrl = cursor.getString(cursor.getColumnIndex("largeImageUrl"));
						String thumbnailUrl = cursor.getString(cursor
								.getColumnIndex("thumbnailUrl"));
						String numFavorites = cursor.getString(cursor.getColumnIndex("numFavorites"));
							AlbumPhotoInfo info = new AlbumPhotoInfo(ID,mixi_album, mixi_owner,largeImageUrl,thumbnailUrl,numFavorites,date,"","");
							if (ID != null && ID.length() > 0) {
								all_list.add(info);
							}
							
						
					} while (cursor.moveToNext());

					// Reached only if the loop finishes. An exception outside the per-row try
					// jumps to the empty catch, the updates are not marked successful, and the
					// list keeps the rows added so far.
					db.setTransactionSuccessful();
				} catch (Exception e) {

				} finally {
					db.endTransaction();
				}
			}
			cursor.close();

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// The shared copy is what onDayOfMonthSelected indexes and executeMoveCalendar
			// rebuckets. Both copies have the same order, so day indexes match either list.
			mixi_Statics.all_list = new ArrayList<AlbumPhotoInfo>(all_list);
			AlbumCalTask task = new AlbumCalTask(currentYear, currentMonth, all_list);
			task.execute(0);

		}

	}

	@Override
	public void onDayOfMonthSelected(DayOfMonthLayout.DayOfMonthData dayOfMonthData) {
		if(dayOfMonthData != null)
		{
			if(TextUtils.isEmpty(dayOfMonthData.path))
			{
				if(dayOfMonthData.isToday && TextUtils.isEmpty(secret) && cal_view.isTakePicture())
				{
					// Passes the shown month and the album so the camera knows which calendar and
					// table it came from; this screen then finishes.
					Intent intent = new Intent(getApplicationContext(), CameraView.class);
					intent.putExtra("KEY_CURRENT_YEAR", currentYear);
					intent.putExtra("KEY_CURRENT_MONTH", currentMonth);
					intent.putExtra("tag", album_name);
					intent.putExtra("album_id", table_id);
					startActivity(intent);
					finish();

				}
			}
			else
			{
				Intent intent = new Intent();
				intent.setClass(me, mixi_DisplayImageAlbum3.class);
				intent.putExtra("tag", album_name);
				intent.putExtra("secret",secret);
				intent.putExtra("album_id", table_id);
				// The index must be valid for mixi_Statics.all_list; it is, because the calendar
				// data was built from a list in the same order.
				intent.putExtra("AlbumPhotoInfo", mixi_Statics.all_list.get(dayOfMonthData.index));
				startActivity(intent);
				finish();

			}
		}

	}
}
