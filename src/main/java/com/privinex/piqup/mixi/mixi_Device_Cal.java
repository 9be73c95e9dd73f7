/*
 * Shows the device's photos on a month calendar and routes taps to the camera, the image viewer or
 * the other screens. onResume rebuilds the layout, wires every button and the pulldown menu, then
 * filters ParamCacheManager's latest list through getLatestListRemoved into gallery_list.
 * GetDifferenceGalleryList then filters gallery_list again off the UI thread, and its
 * DeviceCalTask builds the day cells for currentYear/currentMonth and hands them to cal_view. The
 * month arrows change currentYear/currentMonth and redraw through executeMoveCalendar. The base
 * class supplies db, the date formatters and the month fields that all of these share.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privinex.piqup.DialogManager;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.R;
import com.privinex.piqup.XML_Parse;
import com.privinex.piqup.calendar.DayOfMonthLayout;
import com.privinex.piqup.calendar.MonthLayout;
import com.privinex.piqup.manager.ParamCacheManager;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * カレンダー(端末)画面
 */
public class mixi_Device_Cal extends BaseCalendarActivity implements View.OnClickListener{
	// アクティビティ
	private Activity me;

	private LinearLayout pulldown_btn;
	private RelativeLayout pulldown_menu;
	private ImageView bar_right_img;
	private ImageView pulldown_icon;
	private ImageView album_btn, device_btn;
	private LinearLayout setting_btn;
	private TextView infocount;
	private LinearLayout dummy;

	private MonthLayout cal_view;
	/**
	 * Result of getLatestListRemoved, rebuilt on each resume; GetDifferenceGalleryList reads it as
	 * its source, and executeMoveCalendar passes it unchanged to DeviceCalTask.
	 */
	private ArrayList<AlbumPhotoInfo> gallery_list = new ArrayList<AlbumPhotoInfo>();
	private TextView this_month_text;
	private TextView pre_month_text;
	private TextView next_month_text;
	private Map<String, String> flurryMap = new HashMap<String,String>();
	
	/**
	 * Read from SORTDISPLAY in onResume before getLatestListRemoved runs; when true, photos
	 * already placed in any album table are dropped from the calendar.
	 */
	private boolean sortDisplayFlg = false;
	/**
	 * Assigned only inside makeDressingList, so getLatestListRemoved must call makeDressingList
	 * before reading it.
	 */
	private boolean decoDisplayFlg = false;

	@Override
	public void customonCreate() {
		// アクティビティ.
		me = this;
		// Stores this screen in a static field of mixi_Statics, overwriting whichever screen was
		// there before.
		mixi_Statics.parentactivity = me;

		//前回の年/月を取得
		if(this.getIntent().hasExtra("KEY_CURRENT_YEAR")){
			this.currentYear = this.getIntent().getIntExtra("KEY_CURRENT_YEAR", 0);
			this.currentMonth = this.getIntent().getIntExtra("KEY_CURRENT_MONTH", 0);
		}else{
			final Calendar calendar = Calendar.getInstance();
			this.currentYear = calendar.get(Calendar.YEAR);
			this.currentMonth = calendar.get(Calendar.MONTH);
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		SharedPreferences pre = getSharedPreferences("USRINFO",MODE_PRIVATE);
		// Falls back to an empty string when no USRID has been stored, and that value is still
		// sent to Flurry as the user id.
		String pre_id = pre.getString("USRID","");
		// *** Flurry *** //
		FlurryAgent.onStartSession( me,getString(R.string.flurry_apiId));
		// Three-letter country code of the default locale (for example "JPN" for Japan), logged
		// under the "Langage" key with the device_cal event.
		String lang = Locale.getDefault().getISO3Country();
		flurryMap.put("Langage", lang);
		FlurryAgent.setUserId(pre_id);
		FlurryAgent.logEvent("device_cal",flurryMap);
		FlurryAgent.onPageView();
		FlurryAgent.setReportLocation(false);
	}

	/*
	 * 開始時表示
	 **/
	@Override
	protected void onResume() {
		super.onResume();
		// Inflating the layout on every resume replaces all views, so every lookup and listener
		// below must be redone each time, and the fields then point at the fresh views.
		setContentView(R.layout.cal_view);

		TextView textView = (TextView)findViewById(R.id.sub_header);
		textView.setText(R.string.calendar_device_subtitle);
		
		cal_view = (MonthLayout)findViewById(R.id.cal_view);
		cal_view.setDayOfMonthListener(this);
		
		SharedPreferences dPre = getSharedPreferences("DISPLAY",MODE_PRIVATE);
		this.sortDisplayFlg = dPre.getBoolean("SORTDISPLAY", false);
		

		//描写リストの取得
		gallery_list = getLatestListRemoved();
		bgSet();

		device_btn = (ImageView)findViewById(R.id.device);
		device_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Clears the cached device lists and the static selection state before leaving.
				// The screen that opens is chosen by DEVICE_REF_MODE: it defaults to true, which
				// opens the list view, and false reopens this calendar.
				ParamCacheManager.setDeviceIDlist(null);
				ParamCacheManager.setGridList(null);
				mixi_Statics.checkID = new ArrayList<>();
				mixi_Statics.listposition = 0;
				mixi_Statics.Initialize2();
				me.finish();
				Intent intent = new Intent();
				if(getSharedPreferences("DISPLAY",MODE_PRIVATE).getBoolean("DEVICE_REF_MODE", true)){
					intent.setClass(me, mixi_Device3.class);
				}else{
					intent.setClass(me, mixi_Device_Cal.class);
				}
				startActivity(intent);
			}
		});
		album_btn = (ImageView)findViewById(R.id.album);
		album_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Resets the shared list position before switching to the album screen.
				mixi_Statics.listposition = 0;
				mixi_Statics.Initialize2();
				Intent intent = new Intent();
				intent.setClass(me, mixi_Album.class);
				startActivity(intent);
				me.finish();
			}
		});

		//設定
		ImageView setting = (ImageView)findViewById(R.id.setting);
		setting_btn = (LinearLayout) findViewById(R.id.setting_btn);
		DisplayParam.reSizeDensity(this, setting, R.drawable.setting_btn);
		setting_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				me.finish();
				Intent intent = new Intent();
				intent.setClass(me, mixi_Setting2.class);
				startActivity(intent);

			}
		});

		//新着
		infocount = (TextView)findViewById(R.id.infocount);
		infocount.setTextSize(mixi_Statics.notefont);
		// The count is shown as text and the badge is hidden entirely when it is zero.
		infocount.setText("" + XML_Parse.getInfocount());
		DisplayParam.reSizeDensity(me, infocount, R.drawable.notification);
		if(XML_Parse.getInfocount() == 0) infocount.setVisibility(View.GONE);

		//リサイズ
		ImageView nav_bar = (ImageView)findViewById(R.id.nav_bar);
		DisplayParam.reSizeHeight(this, nav_bar, R.drawable.nav_bar);
		DisplayParam.reSizeDensity(this, album_btn, R.drawable.album_btn_off);
		DisplayParam.reSizeDensity(this, device_btn, R.drawable.device_btn_on);

		RelativeLayout pre_month = (RelativeLayout)findViewById(R.id.pre_month);
		pre_month.setOnClickListener(this);

		RelativeLayout next_month = (RelativeLayout)findViewById(R.id.next_month);
		next_month.setOnClickListener(this);

		RelativeLayout this_month = (RelativeLayout)findViewById(R.id.this_month);
		this_month.setOnClickListener(this);

		this_month_text = (TextView)findViewById(R.id.this_month_text);
		pre_month_text = (TextView)findViewById(R.id.pre_month_text);
		next_month_text = (TextView)findViewById(R.id.next_month_text);
		//プルダウンの表示
		pulldown_menu = (RelativeLayout)findViewById(R.id.pulldown_menu);
		//プルダウンのメインアイコン
		bar_right_img = (ImageView)findViewById(R.id.bar_right_img);
		DisplayParam.reSizeDensity(me, bar_right_img, R.drawable.default_icn);
		//プルダウンのアイコン
		pulldown_icon = (ImageView)findViewById(R.id.pulldown_icon);
		pulldown_icon.setImageResource(R.drawable.pulldown_cal_icn);

		DisplayParam.reSizeDensity(me, pulldown_icon, R.drawable.default_icn);
		//プルダウンの背景
		ImageView pulldown_bg = (ImageView)findViewById(R.id.pulldown_bg);
		DisplayParam.reSizeDensity(me, pulldown_bg, R.drawable.sentaku_bg);
		//プルダウンの背景(ボタンが押された時)
		pulldown_btn = (LinearLayout)findViewById(R.id.bar_right_btn);
		DisplayParam.reSizeDensity(me, pulldown_btn, R.drawable.sentaku_bg_s);
		// The menu and the dummy overlay are always shown or hidden together. The dummy field is
		// assigned further down, which works because it is only read when a click happens.
		pulldown_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//プルダウンの表示・非表示切り替え
				if(pulldown_menu.getVisibility() == View.GONE){
					pulldown_menu.setVisibility(View.VISIBLE);
					dummy.setVisibility(View.VISIBLE);
				}
				else {
					pulldown_menu.setVisibility(View.GONE);
					dummy.setVisibility(View.GONE);
				}
			}
		});
		//背景タッチで隠す用ダミー
		dummy = (LinearLayout) findViewById(R.id.dummy);
		// While it is visible the overlay swallows every touch, returning true, so a tap outside
		// the menu closes it without reaching the views behind.
		dummy.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(pulldown_menu.getVisibility() == View.VISIBLE){
					pulldown_menu.setVisibility(View.GONE);
					dummy.setVisibility(View.GONE);
				}
				return true;
			}
		});
		/*
		 * プルダウン内容
		 **/
		ImageView pulldown_date_img = (ImageView)findViewById(R.id.pulldown_date_img);
		DisplayParam.reSizeDensity(me, pulldown_date_img, R.drawable.pulldown_date_icn);

		RelativeLayout pulldown_date_btn = (RelativeLayout)findViewById(R.id.pulldown_date_btn);
		pulldown_date_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Sets DEVICE_REF_MODE to true, so later presses of the device button also open
				// the list view instead of this calendar.
				me.finish();
				SharedPreferences dPre = getSharedPreferences("DISPLAY",MODE_PRIVATE);
				dPre.edit().putBoolean("DEVICE_REF_MODE", true).commit();
				startActivity(new Intent(me,mixi_Device3.class));
			}
		});
		//カレンダー表示を非表示
		RelativeLayout pulldown_cal_btn = (RelativeLayout) findViewById(R.id.pulldown_cal_btn);
		// The calendar entry and its dividers are hidden, since this screen already is the
		// calendar.
		pulldown_cal_btn.setVisibility(View.GONE);

		LinearLayout devider5 = (LinearLayout)findViewById(R.id.devider5);
		LinearLayout devider6 = (LinearLayout)findViewById(R.id.devider6);
		devider5.setVisibility(View.GONE);
		devider6.setVisibility(View.GONE);

		//お気に入り
		ImageView pulldown_fav_img = (ImageView)findViewById(R.id.pulldown_fav_img);
		DisplayParam.reSizeDensity(me, pulldown_fav_img, R.drawable.pulldown_fav_icn);
		RelativeLayout pulldown_fav_btn = (RelativeLayout)findViewById(R.id.pulldown_fav_btn);
		pulldown_fav_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the list view in favourites mode, passing FAV_MODE as an intent extra.
				if(pulldown_menu.getVisibility() == View.VISIBLE){
					pulldown_menu.setVisibility(View.GONE);
					dummy.setVisibility(View.GONE);
				}
				me.finish();
				Intent i = new Intent(me,mixi_Device3.class);
				i.putExtra("FAV_MODE", true);
				startActivity(i);
			}
		});

		View devider7 = findViewById(R.id.devider7);
		View devider8 = findViewById(R.id.devider8);
		devider7.setVisibility(View.GONE);
		devider8.setVisibility(View.GONE);
		// The reload entry and its dividers are hidden on this screen.
		View pulldown_reload_btn = findViewById(R.id.pulldown_reload_btn);
		pulldown_reload_btn.setVisibility(View.GONE);

		// The day is set to the 1st: today's day (e.g. the 31st) would roll a shorter month over
		// into the next one.
		Calendar mCal = GregorianCalendar.getInstance();
		mCal.set(Calendar.DAY_OF_MONTH, 1);
		mCal.set(Calendar.YEAR, this.currentYear);
		mCal.set(Calendar.MONTH, this.currentMonth);

		this_month_text.setText(formatter.format(mCal.getTime()));

		// Stepping -1 and then +2 from the shown month labels both neighbours. For example, March
		// gives February for the previous label and April for the next; from January 2024 the -1
		// step rolls back to December 2023.
		mCal.add(Calendar.MONTH, -1);
		pre_month_text.setText(monthFormatter.format(mCal.getTime()));

		mCal.add(Calendar.MONTH, 2);
		next_month_text.setText(monthFormatter.format(mCal.getTime()));

		// The calendar stays empty until this task and the DeviceCalTask it starts have both
		// finished.
		GetDifferenceGalleryList task = new GetDifferenceGalleryList();
		task.execute(0);
	}

	private void bgSet(){
		RelativeLayout parent_view = (RelativeLayout)findViewById(R.id.parent_view);
		//バックグランド表示設定
		SharedPreferences dPre = getSharedPreferences("DISPLAY",MODE_PRIVATE);
		// Tags 1 to 9 each pick a drawable, and for tags 3 and 6 auReleaseFlg picks a different
		// image. A value of 0 or anything outside 1 to 9 leaves the layout's own background.
		int bgTag = dPre.getInt("BACKGROUNDTAG", 0);
		if(bgTag != 0){
			switch(bgTag){
			case 1:
				parent_view.setBackgroundResource(R.drawable.bg01_repeat);
				break;
			case 2:
				parent_view.setBackgroundResource(R.drawable.bg02_repeat);
				break;
			case 3:
				if(mixi_Statics.auReleaseFlg) {
					parent_view.setBackgroundResource(R.drawable.bg10);
				}
				else {
					parent_view.setBackgroundResource(R.drawable.bg03_repeat);
				}
				break;
			case 4:
				parent_view.setBackgroundResource(R.drawable.bg04);
				break;
			case 5:
				parent_view.setBackgroundResource(R.drawable.bg05_repeat);
				break;
			case 6:
				if(mixi_Statics.auReleaseFlg) {
					parent_view.setBackgroundResource(R.drawable.bg11);
				}
				else {
					parent_view.setBackgroundResource(R.drawable.bg06_repeat);
				}
				break;
			case 7:
				parent_view.setBackgroundResource(R.drawable.bg07);
				break;
			case 8:
				parent_view.setBackgroundResource(R.drawable.bg08);
				break;
			case 9:
				parent_view.setBackgroundResource(R.drawable.bg09);
				break;
			}
		}

	}

	/**
	 * 戻るキーで終了ダイアログを表示
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of Back is consumed and opens the finish dialog. Its key-up and every
		// other key go to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				DialogManager.Dialog_finish(me, db);
				return true;

			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(final View v) {
		if (v.getId() == R.id.this_month) {
			// The dialog id is resolved by showDialog handling that lives outside this class.
			showDialog(R.id.calendar_date_select_dialog);
		}
		else {
			// Each other click clears the day backgrounds and redraws; a click that is neither
			// arrow redraws the current month unchanged.
			removeAllBackground();
			if (v.getId() == R.id.pre_month) {
				Calendar calendar = Calendar.getInstance();
				// Pinning the day to 1 keeps the add from skipping a month, and add carries the
				// year over. For example, year 2023 with month 11 (December) on next becomes 2024
				// with month 0.
				calendar.set(this.currentYear, this.currentMonth, 1);
				calendar.add(Calendar.MONTH, -1);

				this.currentYear = calendar.get(Calendar.YEAR);
				this.currentMonth = calendar.get(Calendar.MONTH);
			}
			else if (v.getId() == R.id.next_month) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(this.currentYear, this.currentMonth, 1);
				calendar.add(Calendar.MONTH, 1);

				this.currentYear = calendar.get(Calendar.YEAR);
				this.currentMonth = calendar.get(Calendar.MONTH);
			}

			executeMoveCalendar();
		}
	}

	@Override
	protected void executeMoveCalendar() { 
		// Sets the header labels the same way onResume does, then rebuilds the cells from
		// gallery_list directly without running GetDifferenceGalleryList again.
		Calendar mCal = GregorianCalendar.getInstance();
		mCal.set(Calendar.DAY_OF_MONTH, 1);
		mCal.set(Calendar.YEAR, this.currentYear);
		mCal.set(Calendar.MONTH, this.currentMonth);
		this_month_text.setText(formatter.format(mCal.getTime()));

		mCal.add(Calendar.MONTH, -1);
		pre_month_text.setText(monthFormatter.format(mCal.getTime()));

		mCal.add(Calendar.MONTH, 2);
		next_month_text.setText(monthFormatter.format(mCal.getTime()));

		DeviceCalTask task = new DeviceCalTask(this.currentYear, this.currentMonth, gallery_list);
		task.execute(0);
	}

	@Override
	public void onDayOfMonthSelected(DayOfMonthLayout.DayOfMonthData data) {
		// If the cell has an image path, the image viewer opens. If it has no path and is today,
		// the camera opens with the shown year and month. A cell with no path on any other day
		// does nothing.
		if (data != null) {
			
			if(TextUtils.isEmpty(data.path)) {
				if (data.isToday) {
					//カメラ遷移
					Intent intent = new Intent(getApplicationContext(), CameraView.class);
					intent.putExtra("KEY_CURRENT_YEAR", this.currentYear);
					intent.putExtra("KEY_CURRENT_MONTH", this.currentMonth);
					startActivity(intent);
					finish();
				}

			} else {
				//画像表示
				Intent intent = new Intent();
				intent.setClass(me, mixi_DisplayImage3.class);
				intent.putExtra("ImageID", data.path);
				startActivity(intent);
				finish();
			}
		}
	}
	
	
	private class DeviceCalTask extends BaseCalendarActivity.CalMakeTask {

		public DeviceCalTask(int year, int month, List<AlbumPhotoInfo> list) {
			super(year, month, list);
		}

		/**
		 * Skips the update if the activity is already finishing, since results can arrive after
		 * the screen was closed.
		 */
		protected void onPostExecute(List<DayOfMonthLayout.DayOfMonthData> result) {
			if(!isFinishing()){
				cal_view.setData(result);
			}
		}
	}
	

	//filter OKのリスト取得
	private class GetDifferenceGalleryList extends AsyncTask<Integer, Void, Integer> {
		/**
		 * Both lists are filled in doInBackground and read in onPostExecute on the UI thread; only
		 * gallerylist is passed on to the calendar.
		 */
		private List<AlbumPhotoInfo> gallerylist;
		private List<String> idList;

		@Override
		protected synchronized Integer doInBackground(Integer... params) {
			// Gathers ids from the exclusion table, from exclusion2 when DECODISPLAY is on, and
			// from every album table when SORTDISPLAY is on. It then keeps each gallery_list entry
			// whose ID is not among them. The ids are compared as stored, without the lowercasing
			// that getLatestListRemoved applies.
			gallerylist = new LinkedList<AlbumPhotoInfo>();
			idList = new LinkedList<String>();

			Cursor cursor = null;
			try {
				ArrayList<String> exclusionList = new ArrayList<String>();
				String sql = "select id from exclusion;";

				cursor = db.rawQuery(sql, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							String ID = cursor.getString(cursor.getColumnIndex("id"));
							exclusionList.add(ID);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
				
				SharedPreferences dPre = getSharedPreferences("DISPLAY",MODE_PRIVATE);
				if(dPre.getBoolean("DECODISPLAY", false)){
					sql = "select id from exclusion2;";
					
					cursor = db.rawQuery(sql, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							do {
								String ID = cursor
										.getString(cursor.getColumnIndex("id"));
								exclusionList.add(ID);
							} while (cursor.moveToNext());
						}
						cursor.close();
					}
				}
				
				if(dPre.getBoolean("SORTDISPLAY", false)) {
					Cursor c = db.rawQuery("select * from album_table", null);
					String albumId;
					if (c != null) {
						if (c.moveToFirst()) {
							do {
								albumId = c.getString(c.getColumnIndex("table_id"));
								// The table name comes from the table_id column of each
								// album_table row.
								cursor = db.rawQuery("select id from " + albumId, null);
								if (cursor != null) {
									if (cursor.moveToFirst()) {
										do {
											String id = cursor.getString(cursor.getColumnIndex("id"));
											exclusionList.add(id);
										} while (cursor.moveToNext());
									}
									cursor.close();
								}
								
							} while (c.moveToNext());
						}
						c.close();
					}
				}

				// Reads the field set in onResume before the task was started.
				List<AlbumPhotoInfo> albums = gallery_list;
				for (AlbumPhotoInfo _album : albums) {
					if (exclusionList != null){
						if (!exclusionList.contains(_album.ID)) {
							idList.add(_album.ID);
							gallerylist.add(_album);
						}
					}
				}
				
				
			} finally {
				// Only the last cursor assigned to this variable is checked here; the album_table
				// cursor is closed in its own branch.
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}

			return 0;
		}

		protected void onPostExecute(Integer result) {
			// The year and month are read when the task finishes, so if the user changed months
			// meanwhile, the newly shown month is the one built.
			DeviceCalTask task = new DeviceCalTask(currentYear, currentMonth, gallerylist);
			task.execute(0);
		}
	}
	private void makeDressingList(ArrayList<String> exclusionList,ArrayList<String> sortedList,ArrayList<String> decomeList){
		// Fills the lists the caller passes in, in place, with every id lowercased. The caller's
		// lists are only changed through add, so reassigning a parameter here does not reach the
		// caller.
		SharedPreferences dPre = getSharedPreferences("DISPLAY",MODE_PRIVATE);
		this.decoDisplayFlg = dPre.getBoolean("DECODISPLAY", false);
		
		if(decomeList == null) decomeList = new ArrayList<String>();
		//デコメリスト作成
		if(decoDisplayFlg){
			String sql = "select id from exclusion2;";
			
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String ID = cursor
								.getString(cursor.getColumnIndex("id"));
						decomeList.add(ID.toLowerCase());
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		
		//ソート済リスト取得
		if(sortedList == null || sortedList.size() == 0) {
			// Collects ids from every album table whether or not sortDisplayFlg is set;
			// getLatestListRemoved decides whether to apply them. An already filled sortedList is
			// left as it is.
			Cursor c = db.rawQuery("select * from album_table", null);
			String albumId;
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						Cursor cursor;
						albumId = c.getString(c.getColumnIndex("table_id"));
						cursor = db.rawQuery("select id from " + albumId, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								do {
									String id = cursor.getString(cursor.getColumnIndex("id"));
									sortedList.add(id.toLowerCase());
								} while (cursor.moveToNext());
							}
							cursor.close();
						}
						
					} while (c.moveToNext());
				}
				c.close();
			}
		}

		//除外リスト取得
		Cursor cursor = db.rawQuery("select id from exclusion;", null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String ID = cursor.getString(cursor.getColumnIndex("id"));
					exclusionList.add(ID.toLowerCase());
				} while (cursor.moveToNext());
			}
			cursor.close();

		}else{
			exclusionList = new ArrayList<String>();
		}
		
	}
	
	private ArrayList<AlbumPhotoInfo> getLatestListRemoved() {
		// Keeps an entry only if its lowercased ID is not in the exclusion list, is not in an
		// album table when sortDisplayFlg is set, and is not in exclusion2 when decoDisplayFlg is
		// set. For example, "IMG_1.JPG" is checked as "img_1.jpg", so it is dropped if the
		// exclusion table holds "Img_1.jpg".
		ArrayList<AlbumPhotoInfo> ret = new ArrayList<AlbumPhotoInfo>();
		ArrayList<String> exclusionList = new ArrayList<String>();

		ArrayList<String> sortedList = new ArrayList<String>();
		ArrayList<String> decomeList = new ArrayList<String>();

		//除外リスト、ソート済リスト、デコ除外リスト作成
		makeDressingList(exclusionList,sortedList,decomeList);

		for(AlbumPhotoInfo pi :ParamCacheManager.getLatestList()){
			int index = exclusionList.indexOf(pi.ID.toLowerCase());
			if(index == -1 && (!this.sortDisplayFlg || !sortedList.contains(pi.ID.toLowerCase()))){
				if(!this.decoDisplayFlg || !decomeList.contains(pi.ID.toLowerCase())){
					if (pi.ID != null){
						ret.add(pi);
					}
				}
			}
		}

		return ret;
	}


}
