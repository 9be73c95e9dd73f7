/*
 * Lists the device's photo albums as a three-column grid and opens the chosen album, camera,
 * settings, device or help screen. customonCreate builds the screen through initialView, which
 * starts GetAlbumList. That task makes sure the DECOPIC, VIDEO and album_order tables exist, fills
 * device_album_list through getAlbumInfoList, and then runs setThumbnails and setDialog on the UI
 * thread. Dropping one grid cell on another reaches onChanged, which reorders device_album_list
 * and asks BackgroundHandler, on its own HandlerThread, to save the order. Opening a protected
 * album goes through ClicktoStart and the password dialog from onCreateDialog, which share the
 * password, albuminfo and passMode fields.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cf.yahoo.android.yconnect.YConnectExplicitActivity;
import com.cf.yahoo.android.yconnect.YahooConnect;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Def;
import com.privinex.piqup.DialogManager;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.HelpDeviceDefault;
import com.privinex.piqup.ImageCacheAlbum;
import com.privinex.piqup.PasswordReminderDialog;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.XML_Parse;
import com.privinex.piqup.common.FlurryWrapper;
import com.privinex.piqup.drag.DragController;
import com.privinex.piqup.drag.DragLayer;
import com.privinex.piqup.drag.DragSource;
import com.privinex.piqup.drag.DropTarget;
import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.manager.PasswordManager;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements DragController.ChangeListener, so a drop of one album cell onto another calls
 * onChanged with the dragged GridAlbumSelect as source and the cell under it as target.
 */
public class mixi_Album extends AdActivity implements DragController.ChangeListener {

	int photoCnt = 0;
	/**
	 * Passed to Util.isTrack at the end of initialView, but only when mixi_Statics.auReleaseFlg is
	 * set.
	 */
	private static final String SCHEME = "piqupalbum";
	public Activity me;
	private EditText passEdit;
	private String enterpass = "";
	private String password = "";
	/**
	 * One-shot guard for cameraStart. It is cleared on first use, so repeated taps start the
	 * camera at most once, and only the password dialog's cancel button sets it back to true.
	 */
	private boolean cameraOn = true;
	/**
	 * Message codes for BackgroundHandler: QUIT stops its looper, and SAVE writes the current
	 * device_album_list order to the database.
	 */
	private static final int MESSAGE_QUIT = 0;
	private static final int MESSAGE_SAVE = 1;

	// album info list for device.
	private List<AlbumInfo> device_album_list;

	/**
	 * Album picked in ClicktoStart, kept so the password dialog's OK handler can build the launch
	 * intent or call cameraTask for it once the password matches.
	 */
	private AlbumInfo albuminfo;
	/**
	 * Holds MODE_INTENT or MODE_CAMERA and decides what the password dialog's OK button does after
	 * a match.
	 */
	private int passMode;
	private RelativeLayout tab_bar_small;

	private ImageView album;

	/**
	 * Root drop layer. It is found in initialView and given the controller and the device_album
	 * group as the area where cells can be dropped.
	 */
	private DragLayer mDragLayer;

	/**
	 * Created in initialView and wired both ways with mDragLayer; startDrag relies on this wiring
	 * having run first.
	 */
	private DragController mDragController;

	/**
	 * Resolver used by GetAlbumList to count external videos in the MediaStore.
	 */
	public ContentResolver cr;


	@Override
	public void customonCreate() {
		// The superclass setup runs first, before any view of this screen is looked up.
		super.customonCreate();
		
		try  {
			me = this;

			cr = this.getContentResolver();

			// The thread lives until onDestroy sends MESSAGE_QUIT. Its looper drives
			// BackgroundHandler, so album-order saves never block the UI thread.
			HandlerThread thread = new HandlerThread(getClass().getName());
			thread.start();
			backgroundHandler = new BackgroundHandler(thread.getLooper());
			// Publishes this activity through mixi_Statics and resets the shared list position and
			// check list before the grid is rebuilt.
			mixi_Statics.parentactivity = me;

			ImageCacheAlbum.clear();
			mixi_Statics.listposition = 0;
            mixi_Statics.check_list = new ArrayList<>();
			// Inflates the layout and starts GetAlbumList. If this throws, the error goes to
			// Flurry and the header setup below still runs against whatever layout is present.
			initialView();
		}
		catch(OutOfMemoryError e){
			e.printStackTrace();
			FlurryAgent.onError("OM001", "OutOfMemoryError", getClass().getName());
		}
		catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.onError("ER001", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , getClass().getName());
		}

			// These header views are looked up again outside the try. setting and infocount2 are
			// null-checked before use; help and ybox_shortcut are used inside the help_btn branch.
			TextView infocount2 = (TextView) findViewById(R.id.infocount2);
			ImageView help = (ImageView) findViewById(R.id.help);
			ImageView ybox_shortcut = (ImageView)findViewById(R.id.ybox_shortcut);
			DisplayParam.reSizeDensity(this, help, R.drawable.setting_btn);
			LinearLayout help_btn = (LinearLayout) findViewById(R.id.help_btn);
			
			/* 設定ボタンを設定する */
			ImageView setting = (ImageView) findViewById(R.id.setting);
			if (setting != null) {
				DisplayParam.reSizeDensity(me, setting, R.drawable.setting_btn);
			}

			if (infocount2 != null) {
				DisplayParam.reSizeDensity(me, infocount2, R.drawable.notification);
			}

			// preference
			SharedPreferences pref = getSharedPreferences("DIALOG", MODE_PRIVATE);
			final SharedPreferences.Editor edit = pref.edit();

			if (help_btn != null) {
				// When both YBox tokens are non-empty, the help icon is swapped for a shortcut
				// that opens dialog 3, the backup confirmation. Otherwise help_btn opens the help
				// screen.
				Pair<String,String> tokens = YahooConnect.getTokens(me);
				HashMap<String, String> flurryMap = new HashMap<String, String>();
				FlurryWrapper.start(me);
				if(tokens!=null&&Util.checkStr(tokens.first)&&Util.checkStr(tokens.second)){
					help.setVisibility(ImageView.GONE);
					ybox_shortcut.setVisibility(ImageView.VISIBLE);
					DisplayParam.reSizeDensity(me, ybox_shortcut, R.drawable.setting_btn);
					ybox_shortcut.setVisibility(ImageView.VISIBLE);
					ybox_shortcut.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							showDialog(3);
						}
					});

				}
				else{
					help.setVisibility(ImageView.VISIBLE);
					ybox_shortcut.setVisibility(ImageView.GONE);
					help_btn.setVisibility(ImageView.VISIBLE);
					help_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clearing ONETIMEHELP here is what hides infocount2 on later visits;
							// see the check at the end of this method.
							edit.putBoolean("ONETIMEHELP", false).commit();
							// finish runs before startActivity, so this album screen is not left
							// on the back stack behind the help screen.
							finish();
							Intent intent = new Intent();
							intent.setClass(me, HelpDeviceDefault.class);
							startActivity(intent);
							overridePendingTransition(R.anim.slidein, R.anim.slideout);
						}
					});
				}
			}

			// ONETIMEHELP defaults to true, so the infocount2 badge stays visible until the help
			// button has been pressed once.
			boolean oneTimeDialogFlg = pref.getBoolean("ONETIMEHELP", true);
			if (!oneTimeDialogFlg) {
				infocount2.setVisibility(TextView.GONE);
			}
	}

	@Override
	public void onResume() {
		try{
			super.onResume();
			// Clears album state held by the application object every time the screen comes back
			// to the front.
			getPiqupApplication().albumClear();
			Uri pickUri = mixi_Statics.pickUri;

		}
		catch(OutOfMemoryError e){
			e.printStackTrace();
			FlurryAgent.onError("OM002", "OutOfMemoryError", getClass().getName());

		}
		catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.onError("ER002", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , getClass().getName());
		}
	}

	/**
	 * Loads the album list off the UI thread and then draws it. Neither the Integer parameter nor
	 * the result is used by its steps.
	 */
	private class GetAlbumList extends AsyncTask<Integer, Boolean, Integer> {
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {

			try{
			progress = new ProgressDialog(me);
			progress.setMessage(getResources().getString(R.string.prog_getinfo));

			// Replaces the list with an empty one before loading, so a tap on fav_btn during the
			// load finds no album and does nothing.
			device_album_list = new ArrayList<AlbumInfo>();

			LinearLayout view_grid = (LinearLayout) me.findViewById(R.id.view_grid);

			// Only image bounds are decoded. Both decodes write into the same options object, so
			// outHeight holds the second drawable's height when the padding is computed.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), R.drawable.nav_bar, options);
			BitmapFactory.decodeResource(getResources(), R.drawable.tab_bar_small, options);
			// Example: bounds 50 px tall with DisplayParam.scale 1.5 give 75 px of bottom padding,
			// which keeps the last grid row above the bottom bar.
			int paddingbottom = (int) (options.outHeight * DisplayParam.scale);
			view_grid.setPadding(0, 0, 0, paddingbottom);
			}
			catch(OutOfMemoryError e){
				e.printStackTrace();
				FlurryAgent.onError("OM009", "OutOfMemoryError", getClass().getName());
			}

			catch (Exception e) {
				e.printStackTrace();
				FlurryAgent.onError("ER009", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , getClass().getName());
			}
		}


		@Override
		protected Integer doInBackground(Integer... params) {
			try{

			// bg function.
			final CountDownLatch countdown = new CountDownLatch(1);



			// The DECOPIC album row is created only when one of the two DECOPIC directories exists
			// and no album_table row has table_id decopic_album_table yet, so repeated loads add
			// no duplicate.
			if (new File(Util.DECOPIC_DIRECTORY).exists() ||
                    new File(Util.DECOPIC4AU_DIRECTORY).exists()) {
				String query = "select * from album_table where table_id = 'decopic_album_table'";
				Cursor c = db.rawQuery(query, null);
				try {

					if (c.getCount() == 0) {
						DatabaseHelper.create_newalbum(db, "DECOPIC", "decopic_album_table", "");
					}

				} finally {
					c.close();
				}
			}
		    Cursor cursor = null;
			try {
				// album order table check
				cursor = db.rawQuery("select * from sqlite_master where type='table' AND name = ?", new String[] {"album_order"});

				if (cursor.getCount() == 0) {
					db.execSQL(DatabaseHelper.create_album_order_table());
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

			int videoCnt = 0;
			// The VIDEO album row is added once the MediaStore reports at least one external
			// video. A null cursor counts as zero videos, so no row is added then.
			cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			if (cursor != null) {
				videoCnt = cursor.getCount();
				cursor.close();
			}

			if (videoCnt > 0) {
				String query = "select * from album_table where table_id = 'video_album_table'";

				Cursor c = db.rawQuery(query, null);

				if (c.getCount() == 0) {
					DatabaseHelper.create_newalbum(db, "VIDEO", "video_album_table", "");
				}

				c.close();

			}


			PasswordManager passwordManager = new PasswordManager(db, getContentResolver());
			List<String> pwds = passwordManager.getPassword();

			///////////////////////////////////////////////////////
			// get album info.

			try {

				// reviewFlg is raised when there are ten or more albums; setDialog only offers the
				// review prompt when it is set.
				device_album_list = getAlbumInfoList(me, db);
				if(device_album_list.size()>9){
					reviewFlg = true;
				}


			} finally {
				countdown.countDown();
			}

			try {
				countdown.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			}
			catch(OutOfMemoryError e){
				e.printStackTrace();
				FlurryAgent.onError("OM010", "OutOfMemoryError", getClass().getName());
			}
			catch (Exception e) {
				e.printStackTrace();
				FlurryAgent.onError("ER010", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , getClass().getName());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {

				// On a NullPointerException, the layout is inflated again and the grid is drawn
				// once more; a second failure falls through to the outer handlers.
				try {
					setThumbnails();
				} catch (NullPointerException e) {
					setContentView(R.layout.mixi_album);
					setThumbnails();
				}

				try {
					// setDialog is retried once, unchanged, when it throws a NullPointerException.
					setDialog();
				} catch (NullPointerException e) {
					setDialog();
				}
			}
			catch(OutOfMemoryError e){
				e.printStackTrace();
				FlurryAgent.onError("OM011", "OutOfMemoryError", getClass().getName());
			}
			catch (Exception e) {
				e.printStackTrace();
				FlurryAgent.onError("ER011", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , getClass().getName());
			}

		}
	}

	private void initialView() {
		try {
		setContentView(R.layout.mixi_album);

		// The layer holds the controller and uses the device_album group as its drop area. The
		// controller reports drag events to the layer and finished reorders to this activity's
		// onChanged.
		mDragController = new DragController(this);
		mDragLayer = (DragLayer) findViewById(R.id.parent_view);// drop area
		mDragLayer.setDragController(mDragController);
		mDragLayer.setViewGroup((ViewGroup) findViewById(R.id.device_album));

		mDragController.setDragListener(mDragLayer);
        mDragController.setChangeListener(this);

		setupNoticeView();

		ImageView device = (ImageView) findViewById(R.id.device);
		DisplayParam.reSizeDensity(me, device, R.drawable.device_btn_off);
		device.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				SharedPreferences dPre = getSharedPreferences("DISPLAY", MODE_PRIVATE);
				// DEVICE_REF_MODE defaults to true and then chooses mixi_Device3; false chooses
				// mixi_Device_Cal. ClicktoStart uses the same flag to choose the album view.
				mixi_Statics.Initialize2();
				Intent intent = new Intent();

                // if flag is true, (reflection mode) change activity mixi_Device3. otherwise mixi_Device_Cal.
				if (dPre.getBoolean("DEVICE_REF_MODE", true)) {
					intent.setClass(me, mixi_Device3.class);
				} else {
					intent.setClass(me, mixi_Device_Cal.class);
				}
				startActivity(intent);
				mixi_Album.this.finish();
			}
		});

		/* 設定ボタンを設定する */
		ImageView setting = (ImageView) findViewById(R.id.setting);
		DisplayParam.reSizeDensity(me, setting, R.drawable.setting_btn);
		LinearLayout setting_btn = (LinearLayout) findViewById(R.id.setting_btn);
		setting_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				intent.setClass(mixi_Album.this, mixi_Setting2.class);
				startActivity(intent);
			}
		});

		/* Infoボタンを設定する */
		TextView infocount = (TextView) findViewById(R.id.infocount);
		infocount.setTextSize(mixi_Statics.notefont);
		// The badge shows XML_Parse.getInfocount() and is hidden when that count is 0.
		infocount.setText("" + XML_Parse.getInfocount());
		DisplayParam.reSizeDensity(me, infocount, R.drawable.notification);
		if (XML_Parse.getInfocount() == 0) {
			infocount.setVisibility(TextView.GONE);
		}
		ImageView fav_img = (ImageView) findViewById(R.id.bar_right_img);
		LinearLayout fav_btn = (LinearLayout) findViewById(R.id.bar_right_btn);
		DisplayParam.reSizeDensity(me, fav_img, R.drawable.setting_btn);
		fav_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens whichever album is first in the current order. With the list still empty
				// or not loaded, the tap does nothing.
				if (device_album_list!=null&&device_album_list.size()>0) {
					ClicktoStart(device_album_list.get(0));
				}
			}
		});

		// YBox.
		Pair<String,String> tokens = YahooConnect.getTokens(getApplicationContext());
		LinearLayout news_btn = (LinearLayout) findViewById(R.id.news_btn);
		SharedPreferences pre = getSharedPreferences("DISPLAY", MODE_PRIVATE);

		// The news button becomes invisible once it has been tapped (album_news) or when both YBox
		// tokens are non-empty; otherwise it gets an icon and a click handler.
		if (pre.getBoolean("album_news", false)||!(tokens.first.equals("")||tokens.second.equals(""))) {
			news_btn.setVisibility(LinearLayout.INVISIBLE);
		} else {
			ImageView news = (ImageView) findViewById(R.id.news);
			DisplayParam.reSizeDensity(me, news, R.drawable.new_album_icon);
            if (mixi_Statics.auReleaseFlg) {
                news.setVisibility(ImageView.GONE);
            }
			news_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences pre = getSharedPreferences("DISPLAY", MODE_PRIVATE);
					SharedPreferences.Editor edit = pre.edit();
					// album_news is committed before leaving, so the news button stays hidden on
					// later visits.
					edit.putBoolean("album_news", true);
					edit.commit();
					Intent intent = new Intent();
					intent.putExtra("ybox_flg", true);
					intent.setClass(me, mixi_Setting2.class);
					mixi_Album.this.startActivity(intent);
					mixi_Album.this.finish();
				}
			});
		}

		/* 新規作成ボタンを設定する */
		LinearLayout new_album_btn = (LinearLayout) findViewById(R.id.new_album_btn);
		new_album_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent i = new Intent(me, mixi_Album_new.class);
				startActivity(i);
			}
		});

		TextView title_device_album = (TextView) findViewById(R.id.title_device_album);
		title_device_album.setTextColor(getResources().getColor(R.color.date));
		DisplayParam.reSizeHeight(this, title_device_album, R.drawable.title_bar);
		ImageView nav_bar = (ImageView) findViewById(R.id.nav_bar);
		DisplayParam.reSizeHeight(this, nav_bar, R.drawable.nav_bar);

		tab_bar_small = (RelativeLayout) findViewById(R.id.tab_bar_small);
		DisplayParam.reSizeHeight(this, tab_bar_small, R.drawable.tab_bar_small);

		album = (ImageView) findViewById(R.id.album);
		DisplayParam.reSizeDensity(me, album, R.drawable.album_btn_on);

		/* ここから下はセレクト系の静止画に限り表示するUI */
		if (mixi_Statics.getMode) {
			fav_btn.setVisibility(LinearLayout.GONE);
			setting_btn.setVisibility(LinearLayout.GONE);
			new_album_btn.setVisibility(LinearLayout.GONE);
		}

		// set background by user's setting using caching background
		// resources.
		FrameLayout parent_view = (FrameLayout) findViewById(R.id.parent_view);
		// BACKGROUNDTAG 0, or any value outside 1 to 9, keeps the layout's own background. Tags 3
		// and 6 choose a different drawable when auReleaseFlg is set.
		int bgTag = pre.getInt("BACKGROUNDTAG", 0);
		if (bgTag != 0) {
			switch (bgTag) {
			case 1:
				parent_view.setBackgroundResource(R.drawable.bg01_repeat);
				break;
			case 2:
				parent_view.setBackgroundResource(R.drawable.bg02_repeat);
				break;
			case 3:
                if (mixi_Statics.auReleaseFlg) {
                    parent_view.setBackgroundResource(R.drawable.bg10);
                } else {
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
                if (mixi_Statics.auReleaseFlg) {
                    parent_view.setBackgroundResource(R.drawable.bg11);
                } else {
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
			default:
				break;
			}
		}

		// The task is started last, so view_grid and device_album, which it touches, are already
		// inflated.
		GetAlbumList task = new GetAlbumList();
		task.execute(0);
		
		if (mixi_Statics.auReleaseFlg) {
			Util.isTrack(this, SCHEME);
		}
		}catch(OutOfMemoryError e) {
			FlurryAgent.onError("OM003", "OutOfMemoryError", getClass().getName());
		}catch (Exception e) {
            FlurryAgent.onError("ER003",
                    e.getMessage() + ":" + e.getLocalizedMessage() + ":" + e.toString() + ":" + e.getLocalizedMessage() + ":"
                            + e.toString(), getClass().getName());

		}
	}

	// consent notice, shown only for the Japanese locale.
	private void setupNoticeView() {
		mNoticeView = (TextView)findViewById(R.id.notice);
		// The notice is hidden for any locale whose language is not ja; the preference checks
		// below are skipped then.
		if(!getResources().getConfiguration().locale.getLanguage().equals("ja")){
			mNoticeView.setVisibility(View.GONE);
			return;
		}
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The Yahoo-app flag hides the notice as well.
		boolean isYahooApp = pref.getBoolean(mixi_Statics.SHARED_PREF_YAHOO_APP, false);
		if(isYahooApp){
			mNoticeView.setVisibility(View.GONE);
			return;
		}
		// Until consent is stored, tapping the notice logs an event and opens dialog 4, whose
		// consent button stores the flag and hides the notice.
		boolean consentConfirmation = pref.getBoolean(mixi_Statics.SHARED_PREF_CONSENT_CONFIRMATION, false);
		if(!consentConfirmation){
			mNoticeView.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					FlurryAgent.logEvent("CONSENT_CONFIRMATION_SHOW", true);
					showDialog(4);
				}
			});
		}else{
			mNoticeView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		// Flurryセッションの開始
		try {
			// The user id comes from the USRINFO preferences and is empty if it was never stored.
			String usrId = "";
			SharedPreferences pre_user = getSharedPreferences("USRINFO", MODE_PRIVATE);
			usrId = pre_user.getString("USRID", "");
			FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
			// getISO3Country gives a three-letter country code. It is stored under the "Langage"
			// key of flurryMap and sent with the album event.
			String lang = Locale.getDefault().getISO3Country();
			flurryMap.put("Langage", lang);

			String user_id = "";
			user_id = usrId;
			FlurryAgent.setUserId(user_id);
			FlurryAgent.logEvent("album", flurryMap);
			FlurryAgent.onPageView();
			FlurryAgent.setReportLocation(false);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
			FlurryAgent.onError("OM004", "OutOfMemoryError", getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.onError("ER004", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , getClass().getName());
		}
		// The superclass onStart runs after the Flurry calls, even when they throw, because the
		// catch blocks swallow the error.
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Flurryセッションの終了
		try{
			FlurryAgent.onEndSession(me);
		}catch(OutOfMemoryError e) {
			e.printStackTrace();
			FlurryAgent.onError("OM005", "OutOfMemoryError", getClass().getName());
		}catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.onError("ER005", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , getClass().getName());
		}
		super.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {

			// Only ACTION_DOWN of BACK and MENU is handled and consumed by returning true. Other
			// keys and key-up events go to the superclass.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					// In selection or wallpaper mode, Back just closes the screen, clearing
					// setWallpaper first. Otherwise DialogManager.Dialog_finish handles leaving.
					if (mixi_Statics.getMode || mixi_Statics.setWallpaper) {
						if (mixi_Statics.setWallpaper) {
							mixi_Statics.setWallpaper = false;
						}

						finish();
					} else {
						DialogManager.Dialog_finish(me, db);
					}

					return true;
				case KeyEvent.KEYCODE_MENU:
					if (!mixi_Statics.getMode) {
						// Menu resets mixi_Statics and opens settings, except in selection mode,
						// where it is consumed with no action.
						mixi_Statics.Initialize();
						Intent intent = new Intent();
						intent.setClass(me, mixi_Setting2.class);
						startActivity(intent);
					}
					return true;
				}
			}
		}
		catch(OutOfMemoryError e) {
			e.printStackTrace();
			FlurryAgent.onError("OM006", "OutOfMemoryError", getClass().getName());
		}
		catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.onError("ER006", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , getClass().getName());
		}

		return super.dispatchKeyEvent(event);
	}

	public void cameraStart(AlbumInfo info) {
		try {
			if (cameraOn) {
				cameraOn = false;
				// Only albums with a null or empty secret reach cameraTask. For a protected album,
				// cameraOn stays false and no camera opens.
				if (info.secret == null || info.secret.length() == 0) {
					cameraTask(info);
				}
			}
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
			FlurryAgent.onError("OM007", "OutOfMemoryError", getClass().getName());
		} catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.onError("ER007", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , getClass().getName());
		}

	}

	public static class MovieFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			// Accepts names that end, ignoring case, in 3gp, mp4, ts, webm or mkv. The directory
			// test is run on the bare name, not on the dir argument.
			File file = new File(name);
			String lower_name = name.toLowerCase();
			return (!file.isDirectory() && (lower_name.endsWith("3gp")
					|| lower_name.endsWith("mp4") || lower_name.endsWith("ts") ||
                    lower_name.endsWith("webm") || lower_name.endsWith("mkv")));
		}
	}

	static class MediaCountComparator implements Comparator<AlbumInfo> {
		public int compare(AlbumInfo s, AlbumInfo t) {
			// Sorts by descending item count; mediaItemCount must parse as an int. Example: s has
			// "12" and t has "30"; 30 - 12 = 18 is positive, so the album with 30 items comes
			// first.
			return Integer.parseInt(t.mediaItemCount) - Integer.parseInt(s.mediaItemCount);
		}
	}

	public static List<AlbumInfo> getAlbumInfoList(Context context, SQLiteDatabase db) {
        // A synchronized list, since it is built on the task thread. Sections are appended in a
        // fixed order: favorite, open albums, protected albums, special tables, exclusion2,
        // exclusion.
        List<AlbumInfo> device_album_list = Collections.synchronizedList(new ArrayList<AlbumInfo>());
		// YBox directory names. An album whose decoded name appears here gets cloud "1"; otherwise
		// cloud stays empty.
		List<String> cloud_list = ExtDatabaseUtils.getYBoxDirs();
		String query = "select * from album_table where table_id = 'favorite_album'";

		Cursor c = db.rawQuery(query, null);

		// The favorite album row goes first. Its cloud flag is set if either favorite directory
		// name is present in cloud_list.
		if (c.moveToFirst()) {
			String cloud = "";
			if (cloud_list.contains("お気に入り")) {
				cloud = "1";
			}
			// YBox : if favorite there = add.
			if (cloud_list.contains("Favorite")) {
				cloud = "1";
			}

			AlbumInfo info = new AlbumInfo(
					c.getString(c.getColumnIndex("table_id")),
					c.getString(c.getColumnIndex("album_name")), "",
					cloud);
			device_album_list.add(info);

		}

		c.close();
		///////////////////////////////////////////////////
		// albums without password.
		try {
			// Albums with an empty secret. The four special tables are skipped here because they
			// are handled in the later scan, and the rest are sorted by item count, largest first.
			query = "select * from album_table where secret = \"\"";

			c = db.rawQuery(query, null);

			if (c != null) {
				if (c.moveToFirst()) {
					ArrayList<AlbumInfo> tempList = new ArrayList<AlbumInfo>();
					do {
						String compTableId = c.getString(c.getColumnIndex("table_id"));
						if ("decopic_album_table".equals(compTableId)
								|| "favorite_album".equals(compTableId)
                                || "video_secret_album_table".equals(compTableId)
                                || "video_album_table".equals(compTableId)) {
							continue;
						}
						String album_id = compTableId;
						String album_name = c.getString(c.getColumnIndex("album_name"));
						String album_pass = c.getString(c.getColumnIndex("secret"));
						String cloud = "";
						// Album names are stored URL-encoded and may contain "@@". That marker is
						// removed before decoding for the cloud lookup; for example "My%20Trip"
						// decodes to "My Trip".
						String decode_name = URLDecoder.decode(album_name.replace("@@", ""));
						if (cloud_list.contains(decode_name)) {
							cloud = String.valueOf(1);
						}
						AlbumInfo info = new AlbumInfo(album_id, album_name, album_pass, cloud);

						// The query uses table_id as a table name, so each album row must name an
						// existing table. select distinct counts unique rows only.
						Cursor c2 = db.rawQuery("select distinct * from " + album_id, null);
						String mediaItemCount = "0";
						if (c2 != null) {
							mediaItemCount = String.valueOf(c2.getCount());
							c2.close();
						}
						info.mediaItemCount = mediaItemCount;
						tempList.add(info);

						// This check on the three named albums has an empty body and does not
						// change the list.
						if ("album_family".equals(compTableId) || "album_food".equals(compTableId) || "album_kids".equals(compTableId)) {
						}

					} while (c.moveToNext());

					Collections.sort(tempList , new MediaCountComparator());

					for(AlbumInfo info : tempList ) {
						device_album_list.add(info);
					}

				}

				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.onError("ER010-1", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , context.getClass().getName());
		}

		///////////////////////////////////////////////////
		// password-protected albums.
		SharedPreferences pre = context.getSharedPreferences("DISPLAY", MODE_PRIVATE);
        // Protected albums are added only while SECRETDISPLAY is set (default true). They keep
        // database order and are not sorted by count.
        boolean secretDisplayFlg = pre.getBoolean("SECRETDISPLAY", true);
		if (secretDisplayFlg) {
			try {
				query = "select * from album_table where not secret = \"\"";
				c = db.rawQuery(query, null);
				if (c != null) {
					if (c.moveToFirst()) {
						do {
							String compTableId = c.getString(c.getColumnIndex("table_id"));
                            if ("decopic_album_table".equals(compTableId)
                                    || "favorite_album".equals(compTableId)
                                    || "video_secret_album_table".equals(compTableId)
                                    || "video_album_table".equals(compTableId)) {
								continue;
							}

							String album_id = compTableId;
							String album_name = c.getString(c.getColumnIndex("album_name"));
							String album_pass = c.getString(c.getColumnIndex("secret"));

							String cloud = "";

							String decode_name = URLDecoder.decode(album_name.replace("@@", ""));
							if (cloud_list.contains(decode_name)) {
								cloud = "1";
							}
							AlbumInfo info = new AlbumInfo(album_id, album_name, album_pass, cloud);

							Cursor c2 = db.rawQuery("select distinct * from " + album_id, null);
							String mediaItemCount = "0";
							if (c2 != null) {
								mediaItemCount = String.valueOf(c2.getCount());
								c2.close();
							}
							info.mediaItemCount = mediaItemCount;
							device_album_list.add(info);

						} while (c.moveToNext());

					}
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				FlurryAgent.onError("ER010-2", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , context.getClass().getName());
			}
		}

		// 動画アルバム
		try {
			SharedPreferences pre_video = context.getSharedPreferences("DISPLAY", MODE_PRIVATE);
			boolean videoDisplayFlg = pre_video.getBoolean("VIDEODISPLAY", true);
			// A full scan of album_table. The decopic row is always added; the video row needs
			// VIDEODISPLAY; the secret video row also needs SECRETDISPLAY and at least one file
			// under Def.SD_DB_SECRET_MOV_PATH.
			query = "select * from album_table";
			c = db.rawQuery(query, null);
			if (c.moveToFirst()) {
				do {
					if ("decopic_album_table".equals(c.getString(c.getColumnIndex("table_id")))) {
						String album_id = c.getString(c.getColumnIndex("table_id"));
						String album_name = c.getString(c.getColumnIndex("album_name"));
						String album_pass = c.getString(c.getColumnIndex("secret"));
						String cloud = "";
						String decode_name = URLDecoder.decode(album_name.replace("@@", ""));
						if (cloud_list.contains(decode_name)) {
							cloud = "1";
						}
						AlbumInfo info = new AlbumInfo(album_id, album_name, album_pass, cloud);
						Cursor c2 = db.rawQuery("select distinct * from " + album_id, null);
						String mediaItemCount = "0";
						if (c2 != null) {
							mediaItemCount = String.valueOf(c2.getCount());
							c2.close();
						}
						info.mediaItemCount = mediaItemCount;
						device_album_list.add(info);
					}

					if (videoDisplayFlg) {
						if ("video_album_table".equals(c.getString(c.getColumnIndex("table_id")))) {
							String album_id = c.getString(c.getColumnIndex("table_id"));
							String album_name = c.getString(c.getColumnIndex("album_name"));
							String album_pass = c.getString(c.getColumnIndex("secret"));
							String cloud = "";
							String decode_name = URLDecoder.decode(album_name.replace("@@", ""));
							if (cloud_list.contains(decode_name)) {
								cloud = "1";
							}
							AlbumInfo info = new AlbumInfo(album_id, album_name, album_pass, cloud);
							Cursor c2 = db.rawQuery("select distinct * from " + album_id, null);
							String mediaItemCount = "0";
							if (c2 != null) {
								mediaItemCount = String.valueOf(c2.getCount());
								c2.close();
							}
							info.mediaItemCount = mediaItemCount;
							// The video album's display name comes from a resource, not from the
							// stored album_name.
							info.name = context.getString(R.string.video_album);
							device_album_list.add(info);
						} else if ("video_secret_album_table".equals(c.getString(c.getColumnIndex("table_id")))) {
							File dir = new File(Def.SD_DB_SECRET_MOV_PATH);
				    		String[] files = dir.list();
				    		if (files != null && files.length > 0 && secretDisplayFlg) {
                                String album_id = c.getString(c.getColumnIndex("table_id"));
                                String album_name = c.getString(c.getColumnIndex("album_name"));
                                String album_pass = c.getString(c.getColumnIndex("secret"));
                                String cloud = "";
                                String decode_name = URLDecoder.decode(album_name.replace("@@", ""));
                                if (cloud_list.contains(decode_name)) {
                                    cloud = "1";
                                }
                                AlbumInfo info = new AlbumInfo(album_id, album_name, album_pass, cloud);
                                Cursor c2 = db.rawQuery("select distinct * from " + album_id, null);
                                String mediaItemCount = "0";
                                if (c2 != null) {
                                    mediaItemCount = String.valueOf(c2.getCount());
                                    c2.close();
                                }
                                info.mediaItemCount = mediaItemCount;
                                SharedPreferences sp = context.getSharedPreferences("DISPLAY", MODE_PRIVATE);
                                // The secret video album's display name comes from the
                                // SecretVideoName preference, with a resource as the fallback.
                                info.name = sp.getString("SecretVideoName", context.getString(R.string.video_secret_album));
                                device_album_list.add(info);
                            }
                        }
                    }
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
            e.printStackTrace();
            FlurryAgent.onError("ER010-3", e.getMessage() + ":" + e.getLocalizedMessage() + ":" + e.toString(),
                    context.getClass().getName());
		}


		///////////////////////////////////////////////////
		context.getSharedPreferences("DISPLAY", MODE_PRIVATE).getBoolean("DECODISPLAY", false);
			try {
				// The exclusion2 and exclusion entries get resource names and empty secrets. Each
				// has its own try, so a missing table drops only that one entry.
				AlbumInfo info = new AlbumInfo("exclusion2",
						context.getString(R.string.decome_album), "", "");

				query = "select id from exclusion2";
				c = db.rawQuery(query, null);
				info.mediaItemCount = String.valueOf(c.getCount());
				c.close();

				device_album_list.add(info);
			} catch (Exception e) {
				e.printStackTrace();
				FlurryAgent.onError("ER010-4", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , context.getClass().getName());
			}
		try {
			AlbumInfo info = new AlbumInfo("exclusion",
					context.getString(R.string.archive), "", "");

			query = "select id from exclusion";
			c = db.rawQuery(query, null);
			info.mediaItemCount = String.valueOf(c.getCount());
			c.close();

			device_album_list.add(info);
		} catch (Exception e) {

			e.printStackTrace();
			FlurryAgent.onError("ER010-5", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , context.getClass().getName());
		}
		///////////////////////////////////////////////////
		try {
			if (mixi_Statics.albumTuning) {
			} else {
				mixi_Statics.albumTuning = true;
			}

			// Every entry's mediaItemCount is recounted from its table. An exception stops the
			// loop, so the entries after the failing one keep their earlier counts.
			for (int i = 0; i < device_album_list.size(); i++) {
				AlbumInfo info = device_album_list.get(i);
				query = "select distinct * from " + info.album_id;
				c = db.rawQuery(query, null);

				int cnt = c.getCount();

				c.close();

				info.mediaItemCount = String.valueOf(cnt);

			}
		} catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.onError("ER010-6", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , context.getClass().getName());
		}
		///////////////////////////////////////////////////////////////
		// album lst

		List<AlbumInfo> orderedList = new LinkedList<AlbumInfo>();

		// Stored ids are taken in order, and each matching album moves from device_album_list to
		// orderedList. Albums with no stored position then follow in section order. Example:
		// stored [c, a] and list [a, b, c] give [c, a, b]; stored ids with no album are skipped.
		List<String> albumTableIds = DatabaseHelper.getAlbumOrder(db);

		for (String orderedTableId : albumTableIds) {
		    AlbumInfo targetInfo = null;
			for(AlbumInfo currentInfo : device_album_list) {
				if (orderedTableId.equals(currentInfo.album_id)) {
					targetInfo = currentInfo;
                    break;
				}
			}
			if (targetInfo != null) {
                orderedList.add(targetInfo);
                device_album_list.remove(targetInfo);
			}
		}

		orderedList.addAll(device_album_list);
		// Returned as a new ArrayList, so callers get an unsynchronized list that onChanged edits
		// by index.
		return new ArrayList<AlbumInfo>(orderedList);

	}

	private void cameraTask(AlbumInfo info) {
		try {
			String state = Environment.getExternalStorageState();
			// Requires mounted external storage; otherwise a camera_error toast is shown and the
			// screen stays.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// The two video albums never open the camera, and this screen stays open for them.
				if(!"video_album_table".equals(info.album_id) &&
						!"video_secret_album_table".equals(info.album_id)){
					finish();
					Intent intent = new Intent(me, CameraView.class);
					intent.putExtra("tag", info.name);
					intent.putExtra("album_id", info.album_id);
					startActivity(intent);
				}
			} else {
				Toast.makeText(me, R.string.camera_error, Toast.LENGTH_SHORT).show();
			}
		}
		catch(OutOfMemoryError e){
			e.printStackTrace();
			FlurryAgent.onError("OM008", "OutOfMemoryError", getClass().getName());
		}
		catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.onError("ER008", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , getClass().getName());
		}

	}

	private void setThumbnails() {
		try {
			// The load can finish after the user has left, so nothing is drawn while the activity
			// is finishing.
			if(isFinishing()) {
				return;
			}

			ViewGroup grid = (ViewGroup) findViewById(R.id.device_album);
			if (grid == null){
				return;
			}

			// The grid is cleared and rebuilt from scratch, both after the load and after every
			// drop in onChanged.
			grid.removeAllViews();

			if (device_album_list == null) {
				return;
			}

			// The grid is built from a copy of the list.
			List<AlbumInfo> innerList = new ArrayList<AlbumInfo>(device_album_list);

			// thumbnail size = same view size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Cell size is the scaled bounds of alubum_selected_txt_bg, with a margin of 5 ×
			// scaleDensity on each side.
			BitmapFactory.decodeResource(getResources(), R.drawable.alubum_selected_txt_bg, options);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (options.outWidth * DisplayParam.scale), (int) (options.outHeight * DisplayParam.scale));
			params.setMargins((int) (5 * DisplayParam.scaleDensity), 0, (int) (5 * DisplayParam.scaleDensity), 0);

			// make 3 x n grid view.
			LinearLayout line = null;
			for (int i = 0; i < innerList.size(); i++) {
				AlbumInfo data = innerList.get(i);

				// Rows hold three cells. At each index divisible by 3, the finished row is added
				// to the grid and a new centered horizontal row is started.
				if (i % 3 == 0) {
					if (line != null) {
						grid.addView(line);
					}

					line = new LinearLayout(me);
					LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					lparams.setMargins(0, 0, 0, 20);

					line.setLayoutParams(lparams);

					line.setOrientation(LinearLayout.HORIZONTAL);
					line.setGravity(Gravity.CENTER);
				}

				GridAlbumSelect item = new GridAlbumSelect(me);
				item.setPadding(5, 0, 5, 0);
				item.setLayoutParams(params);
				item.setActivity((mixi_Album) me);
				// The cell receives this activity, the database and its AlbumInfo, which onChanged
				// reads back with getInfo.
				item.setDb(db);
				item.setData(data);
				line.addView(item);
			}

			if (line != null) {
				// Example: 7 albums give rows of 3, 3 and 1. The last row gets 2 invisible cells,
				// so its single album lines up with the columns above.
				if (line.getChildCount() < 3) {
					int count = 3 - line.getChildCount();

					for(int i=0; i<count ; i++) {
						GridAlbumSelect item = new GridAlbumSelect(me);
						item.setPadding(5, 0, 5, 0);
						item.setLayoutParams(params);
						item.setActivity((mixi_Album) me);
						item.setVisibility(View.INVISIBLE);
						line.addView(item);
					}
				}
				grid.addView(line);
			}

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			FlurryAgent.onError("OM012", "OutOfMemoryError", getClass().getName());
		} catch (Exception e) {
			// Reported twice: a one-line summary, then the full stack trace split by sendFlurry.
			FlurryAgent.onError("ER012", e.getMessage() + ":" + e.getLocalizedMessage() + ":" + e.toString(),
					getClass().getName());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(baos);
			PrintWriter pw = new PrintWriter(osw);
			e.printStackTrace(pw);
			pw.flush();
			pw.close();
			sendFlurry(baos.toString(), "ER012");
		}
	}

	private void setDialog() {
        try {
            if (isFinishing()) {
                return;
            }

            SharedPreferences pref = getSharedPreferences("DIALOG", MODE_PRIVATE);
            // On the first visit, ONETIMEALBUM is cleared before the one-time info dialog is
            // shown, so the dialog appears at most once.
            boolean oneTimeDialogFlg = pref.getBoolean("ONETIMEALBUM", true);
            final SharedPreferences.Editor edit = pref.edit();

            if (oneTimeDialogFlg) {
                edit.putBoolean("ONETIMEALBUM", false).commit();
                AlertDialog.Builder dialog = new AlertDialog.Builder(me);
                dialog.setTitle(R.string.onetime_title);
                dialog.setMessage(R.string.onetime_album);
                dialog.setCancelable(false);
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }
                });
                dialog.create().show();
            }

			// review dialog.
			if (pref.getBoolean("REVIEW", true)) {
				long lastaccess = pref.getLong("lastaccess", -1);
				Calendar calendar = Calendar.getInstance();
				// Today is encoded as year × 10000 + (month + 1) × 100 + day, because Calendar
				// months start at 0. Within one month, consecutive days differ by 1.
				long access = calendar.get(Calendar.YEAR) * 10000
						+ (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);

				// The first run only stores the encoded date. Later runs return early until the
				// value has grown by at least 2: stored value D, today D + 1 returns, D + 2 goes
				// on.
				if (lastaccess != -1) {

					if (lastaccess + 2 > access) {
						return;
					}
					// The prompt needs reviewFlg (ten or more albums) and no auReleaseFlg. Each of
					// its three buttons commits REVIEW false, which ends the prompt for later
					// runs.
					if (reviewFlg && !mixi_Statics.auReleaseFlg) {
						AlertDialog.Builder alert = new AlertDialog.Builder(me);
						alert.setTitle(R.string.review_dialog_title);
						alert.setMessage(R.string.review_dialog);
						alert.setPositiveButton(R.string.review_dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										edit.putBoolean("REVIEW", false).commit();
										dialog.dismiss();
										Uri uri = Uri.parse(getResources().getString(R.string.update_url));
										Intent i = new Intent(Intent.ACTION_VIEW, uri);
										startActivity(i);
									}
								});
						alert.setNeutralButton(R.string.review_dialog_mail,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										edit.putBoolean("REVIEW", false).commit();
										dialog.dismiss();

										// The mail subject and body carry ANDROID_ID, the stored
										// user id, the app version, device names, free space, the
										// gallery list size, the SDK level and the local time.
										String number = Secure.getString(me.getContentResolver(),
												Secure.ANDROID_ID);

										Uri uri = Uri.parse("mailto:");
										Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

										intent.putExtra(Intent.EXTRA_EMAIL, new String[] { Util.getMailAddress() });
										intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_sub)
                                                        + "[" + number + "]");

										Calendar now = Calendar.getInstance();
										int m = now.get(Calendar.MONTH) + 1;
										int d = now.get(Calendar.DAY_OF_MONTH);
										int h = now.get(Calendar.HOUR_OF_DAY);
										int M = now.get(Calendar.MINUTE);
										String version_now = "";
										try {
											PackageManager pm = me.getPackageManager();
											PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
											version_now = info.versionName;
										} catch (NameNotFoundException e) {
											e.printStackTrace();
										}
										long volume_main = 0;
										long volume_device = 0;
										long volume_sd = 0;

										int storage_type = Util.getInstallStorage();
										Map<Integer, Long> remain = Util.getVolume();
										if (remain.containsKey(storage_type)) {
											// Byte counts are divided by 1024 twice to give MB;
											// for example 3221225472 bytes gives 3072.
											volume_main = remain.get(storage_type) / 1024 / 1024;
										}
										if (remain.containsKey(Util.STORAGE_DEVICE)) {
											volume_device = remain.get(Util.STORAGE_DEVICE) / 1024 / 1024;
										}
										if (remain.containsKey(Util.STORAGE_SD)) {
											volume_sd = remain.get(Util.STORAGE_SD) / 1024 / 1024;
										}
										SharedPreferences pre_user = getSharedPreferences("USRINFO", MODE_PRIVATE);
										String usrId = pre_user.getString("USRID", "");
										String message = getString(R.string.mail_message)
                                                + "ver." + version_now + "_4" + "\n" + "device:"
                                                + Build.DEVICE + "\n" + "name:" + Util.getDeviceTypeName()
                                                + "\n" + "No:" + number + "\n" + "U:" + usrId + "\n"
                                                + "GL:" + ParamCacheManager.getGallerylist().size() + "\n"
                                                + "ST:" + volume_main + "\n" + "STD:" + volume_device + "\n"
                                                + "STS:" + volume_sd + "\n" + "OS:" + Build.VERSION.SDK
                                                + "\n"
                                                + "date:" + m + getString(R.string.month) + d
                                                + getString(R.string.day) + h + getString(R.string.hour)
                                                + M + getString(R.string.minute) + "\n";
										intent.putExtra(Intent.EXTRA_TEXT, message);
										startActivity(intent);
									}
								});
						alert.setNegativeButton(R.string.review_dialog_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										edit.putBoolean("REVIEW", false).commit();
										edit.putLong("lastaccess", access).commit();
										dialog.dismiss();
									}
								});

						alert.create().show();
					}
				} else {
					edit.putLong("lastaccess", access).commit();
				}
			}

		}
		catch(OutOfMemoryError e){
			e.printStackTrace();
			FlurryAgent.onError("OM013", "OutOfMemoryError", getClass().getName());
		}
		catch (Exception e) {
			FlurryAgent.onError("ER013", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , getClass().getName());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(baos);
			PrintWriter pw = new PrintWriter(osw);
			e.printStackTrace(pw);
			pw.flush();
			pw.close();
			sendFlurry(baos.toString(), "ER013");
		}

    }

    private void sendFlurry(String log, String error) {
        // The full log is sent, then its tail from index 255, then from index 512. A 600-character
        // trace yields three reports: all of it, characters 255 to 599, and 512 to 599.
        FlurryAgent.onError(error, log, getClass().getName());
        if (log.length() > 255) {
            FlurryAgent.onError(error, log.substring(255), getClass().getName());
        }
        if (log.length() > 512) {
            FlurryAgent.onError(error, log.substring(512), getClass().getName());
        }
    }

	public void ClicktoStart(AlbumInfo info) {

		try {
            // A parameterized lookup of the album's secret. The password field keeps the result
            // for the dialog and stays empty when no row matches.
            String query = "select secret from album_table where table_id = ?";
            Cursor c = null;
            password = "";
            try {
                c = db.rawQuery(query, new String[] { String.valueOf(info.album_id) });

                if (c.moveToFirst()) {
                    password = c.getString(c.getColumnIndex("secret"));
                }
                c.close();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            // password-protected album: ask for the password first.
            if (password.length() > 0) {
                albuminfo = info;
                passMode = MODE_INTENT;
                showDialog(0);
            } else {
                // finish runs before the album view starts, so Back from the album does not return
                // here.
                finish();

                Intent intent = new Intent();

				SharedPreferences dPre = this.getSharedPreferences("DISPLAY", MODE_PRIVATE);
				// DEVICE_REF_MODE (default true) opens mixi_Album_Directory3 with set false;
				// otherwise mixi_Album_Cal opens.
				if (dPre.getBoolean("DEVICE_REF_MODE", true)) {
					intent.setClass(me, mixi_Album_Directory3.class);
					intent.putExtra("set", false);
				} else {
					intent.setClass(me, mixi_Album_Cal.class);
				}


				// An empty visibility opens the album with device true; any other value passes the
				// whole AlbumInfo. The secret is sent in both cases.
				if (info.visibility.equals("")) {
					intent.putExtra("tag", info.name);
					intent.putExtra("album_id", info.album_id);
					intent.putExtra("device", true);
                    intent.putExtra("secret", password);
				} else {
					intent.putExtra("tag", info.name);
					intent.putExtra("album_id", info.album_id);
                    intent.putExtra("AlbumInfo", info);
                    intent.putExtra("secret", password);
				}
                startActivity(intent);
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		// Starts from the superclass dialog, which is returned for ids this method does not
		// replace.
		Dialog dialog = super.onCreateDialog(id);

		try {
			if (id == MODE_INTENT) {
				LayoutInflater factory = LayoutInflater.from(this);
				// showDialog builds each id's dialog once and reuses it, so passEdit and these
				// listeners persist across showings. The OK handler clears the text after each
				// try.
				final View entryView = factory.inflate(R.layout.password, null);

				passEdit = (EditText) entryView.findViewById(R.id.password_edit);
				InputMethodManager inputMethodManager
						= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(passEdit, 0);
				TextView text = (TextView) entryView.findViewById(R.id.dialog_text);
				text.setText(getResources().getString(R.string.show_password));
				Button cancel_btn = (Button) entryView.findViewById(R.id.cancel_btn);
				Button ok_btn = (Button) entryView.findViewById(R.id.ok_btn);

				final AlertDialog alert1 = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setView(entryView).create();

				PasswordManager pwm = new PasswordManager(db, getContentResolver());
				TextView forget_password = (TextView) entryView.findViewById(R.id.forget_password);

                // when Q&A is setted show reminder. otherwise invisible.
				if (pwm.isSetQA()) {
					forget_password.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							alert1.dismiss();
							showDialog(1);
						}
					});
				} else {
					forget_password.setVisibility(ImageView.GONE);
				}

				ok_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						enterpass = passEdit.getText().toString();
						String new_pass = "200602";
						String number;

						try {
							number = Secure.getString(me.getContentResolver(), Secure.ANDROID_ID);

							// A code derived from the device: non-digits are removed from
							// ANDROID_ID, and the first eight digits are split into two 4-digit
							// numbers that are multiplied. Example: digits 12345678 give 1234 ×
							// 5678 = 7006652, so the code is "7006". Fewer than eight digits, or
							// any exception, keeps the preset value.
							Pattern pattern = Pattern.compile("[^0-9]");
							number = pattern.matcher(number).replaceAll("");

							if (number.length() >= 8) {
								int front = Integer.parseInt(number.substring(0, 4));
								int rear = Integer.parseInt(number.substring(4, 8));
								int ans = front * rear;
								new_pass = String.valueOf(ans).substring(0, 4);
							} else {
								new_pass = "200602";
							}
						} catch (Exception e) {
						}

						// old password check :: new support.
						String latest_pwd = getSharedPreferences("PWDS", MODE_PRIVATE)
                                .getString("PWDLATEST", new_pass);

						PasswordManager passwordManager
								= new PasswordManager(db, getContentResolver());

						List<String> pwds = passwordManager.getPassword();

						// Accepted if the typed text equals the album secret, the derived code,
						// PWDLATEST, or any password from PasswordManager. Otherwise a toast is
						// shown and the dialog stays open.
						if (!password.equals(enterpass)
                                && !new_pass.equals(enterpass)
                                && !latest_pwd.equals(enterpass)
                                && !pwds.contains(enterpass)) {
							Toast.makeText(me, R.string.not_such_password, Toast.LENGTH_SHORT).show();
						} else {
							// MODE_INTENT opens the album exactly as ClicktoStart does for open
							// albums; MODE_CAMERA hands the stored album to cameraTask.
							if (passMode == MODE_INTENT) {
								// activity manage
								finish();
								Intent intent = new Intent();
								SharedPreferences dPre = getSharedPreferences("DISPLAY", MODE_PRIVATE);

								// if flag is true
								if (dPre.getBoolean("DEVICE_REF_MODE", true)) {
									intent.setClass(me, mixi_Album_Directory3.class);
									intent.putExtra("set", false);
								} else {
									intent.setClass(me, mixi_Album_Cal.class);
								}

								if (albuminfo != null) {
									if (albuminfo.visibility.equals("")) {
										intent.putExtra("tag", albuminfo.name);
										intent.putExtra("album_id", albuminfo.album_id);
										intent.putExtra("device", true);
										intent.putExtra("secret", password);

									} else {
										intent.putExtra("tag", albuminfo.name);
										intent.putExtra("album_id", albuminfo.album_id);
										intent.putExtra("AlbumInfo", albuminfo);
										intent.putExtra("secret", password);
									}
								}
								startActivity(intent);
								alert1.dismiss();
							} else if (passMode == MODE_CAMERA) {
								cameraTask(albuminfo);
							}
						}
						passEdit.setText("");
					}
				});

				cancel_btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alert1.dismiss();
						// Cancelling re-arms cameraStart, which cleared cameraOn before asking.
						if (!cameraOn) {
							cameraOn = true;
						}
					}
				});

				passEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							// Keeps the soft keyboard visible whenever the password field gains
							// focus.
							alert1.getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});

				dialog = alert1;
			} else if (id == 1) {
				PasswordManager pwm = new PasswordManager(db, getContentResolver());

				// The reminder dialog is shown right away and also returned for showDialog to
				// manage.
				dialog = new PasswordReminderDialog(this, 1, pwm);
				dialog.show();
			}
			else if(id==2){
				//YBox対応
				YahooConnect.setTokens(me, "", "");
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.yahoo_icon)
				.setTitle(R.string.ybox_login_connect_confirm_title)
				.setMessage(R.string.ybox_login_connect_confirm)
				.setPositiveButton(R.string.ybox_login_connect_confirm_yes,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						Intent intent = new Intent();
				        intent.setClass(me, YConnectExplicitActivity.class);
				        intent.putExtra("ex_class_name", "com.privinex.piqup.mixi.mixi_Album");
				        startActivity(intent);
					}
				})
				.setNegativeButton(R.string.ybox_login_connect_confirm_no,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.show();
			}
			else if (id == 3) {
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.yahoo_icon)
                        .setTitle(R.string.ybox_backup_confirm_title)
                        .setMessage(R.string.ybox_backup_confirm)
                        .setPositiveButton(R.string.netprint_upload_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        SharedPreferences sp = getSharedPreferences("yconnect2", 0);
						        		boolean auto_upload_on = sp.getBoolean("ybox_auto_upload_onoff", false);
								        // Sets ybox_force_backup_flg, then leaves through
								        // DialogManager.Dialog_finish.
								        sp.edit().putBoolean("ybox_force_backup_flg", true).commit();
									    DialogManager.Dialog_finish(me, db);
                                    }
                                })
                        .setNegativeButton(R.string.netprint_upload_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                        .show();
            }
			else if(id==4){
				try {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
	            	dialogBuilder.setTitle(getString(R.string.consent_confirmation_title));
	            	TextView tvMessage = new TextView(this);
	            	tvMessage.setText(getString(R.string.consent_confirmation_message));
					// Text matching the link-message pattern becomes a link, and the transform
					// filter makes every match open strUrl.
					Pattern confirm = Pattern.compile(getString(R.string.consent_confirmation_link_message));
					final String strUrl = getString(R.string.consent_confirmation_link_url);
					Linkify.TransformFilter filter = new Linkify.TransformFilter() {
						@Override
						public String transformUrl(Matcher match, String url) {
							return strUrl;
						}
					};
					Linkify.addLinks(tvMessage, confirm, strUrl, null, filter);
					
	            	tvMessage.setPadding(20, 20, 20, 20);
	            	dialogBuilder.setView(tvMessage);
					dialogBuilder.setPositiveButton(getString(R.string.consent_confirmation_button_consent), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							FlurryAgent.logEvent("CONSENT_CONFIRMATION_CLICK", true);
							// Hides the notice now and stores consent in the default preferences,
							// which setupNoticeView reads on later visits.
							mNoticeView.setVisibility(View.GONE);
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							pref.edit().putBoolean(mixi_Statics.SHARED_PREF_CONSENT_CONFIRMATION, true).commit();
						}
					});
					dialogBuilder.setNegativeButton(getString(R.string.consent_confirmation_button_cancel), null);
	            	dialog = dialogBuilder.create();
				} catch (Exception e) {
					// NO PROCESS
				}
            	
			}
		}
		catch(OutOfMemoryError e){
			e.printStackTrace();
			FlurryAgent.onError("OM015", "OutOfMemoryError", getClass().getName());
		}
		catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.onError("ER015", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , getClass().getName());
		}

		return dialog;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		try{
			// When a pickUri is waiting in mixi_Statics, this screen closes on restart instead of
			// showing again.
			if(mixi_Statics.pickUri != null){
				finish();
			}
		}
		catch(OutOfMemoryError e){
			e.printStackTrace();
			FlurryAgent.onError("OM016", "OutOfMemoryError", getClass().getName());
		}
		catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.onError("ER016", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , getClass().getName());
		}

	}

	public void startDrag(View v) {

		// v must implement DragSource, or the cast throws. It is passed as both drag source and
		// info, and the drag is a move.
		DragSource dragSource = (DragSource) v;
		mDragController.startDrag(v, dragSource, dragSource, DragController.DRAG_ACTION_MOVE);
	}

	/**
	 * Builds a launcher INSTALL_SHORTCUT intent wrapping shortcutIntent; the caller must broadcast
	 * it. The decopic album gets a fixed label and its own folder icon, and other albums get
	 * shortcutName.
	 */
	Intent makeIntent(String shortcutName, Intent shortcutIntent, String album_id) {
		Intent intent = new Intent();

		try {
			// setup parameters by extraintent.
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

			if ("decopic_album_table".equals(album_id)) {

				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.display_album));
				Parcelable iconResource = Intent.ShortcutIconResource.fromContext(me, R.drawable.decopic_short_fldr);
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			} else {
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
				Parcelable iconResource = Intent.ShortcutIconResource.fromContext(me, R.drawable.short_fldr);
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			}

			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		}
		catch(OutOfMemoryError e){
			e.printStackTrace();
			FlurryAgent.onError("OM018", "OutOfMemoryError", getClass().getName());
		}
		catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.onError("ER018", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , getClass().getName());
		}

		return intent;
	}

	@Override
	public void customonDestroy() {

		try {
			FrameLayout parent_view = (FrameLayout) findViewById(R.id.parent_view);
			// Child views are released through cleanupView before the root's children are removed.
			cleanupView(parent_view);
			parent_view.removeAllViews();

			parent_view.removeAllViewsInLayout();
		}
		catch(OutOfMemoryError e){
			e.printStackTrace();
			FlurryAgent.onError("OM019", "OutOfMemoryError", getClass().getName());
		}
		catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.onError("ER019", e.getMessage()+":"+e.getLocalizedMessage()+":"+e.toString() , getClass().getName());
		}

	}

	@Override
	public void onChanged(DragSource source , DropTarget target) {
        if (device_album_list != null) {
            GridAlbumSelect sourceSelect = (GridAlbumSelect)source;
            GridAlbumSelect destSelect = (GridAlbumSelect)target;
            // The target index is taken before the dragged item is removed. Example: [A, B, C, D]
            // with A dropped on C: index 2, remove A to get [B, C, D], insert at 2 to get [B, C,
            // A, D]. D dropped on B gives [A, D, B, C].
            int index = device_album_list.indexOf(destSelect.getInfo());

            AlbumInfo info = sourceSelect.getInfo();
            device_album_list.remove(info);
            device_album_list.add(index, info);

            // The save is queued before the grid is redrawn; the handler thread copies the list
            // before writing.
            backgroundHandler.sendEmptyMessage(MESSAGE_SAVE);

            setThumbnails();
        }
    }

	@Override
	protected void onDestroy() {
		// Queued messages are removed, including saves not yet run, and then QUIT ends the handler
		// thread's loop.
		backgroundHandler.removeCallbacksAndMessages(null);
		backgroundHandler.sendEmptyMessage(MESSAGE_QUIT);
		super.onDestroy();
	}

    private BackgroundHandler backgroundHandler;

    private class BackgroundHandler extends Handler {
         public BackgroundHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
        	if (msg.what == MESSAGE_QUIT) {
        		// Quitting the looper ends the HandlerThread that customonCreate started.
        		getLooper().quit();
        	} else if (msg.what == MESSAGE_SAVE){
        		try {
		            // A copy of the list is saved, so the write works on one snapshot while the UI
		            // thread may keep editing the list.
		            List<AlbumInfo> innerList = new ArrayList<AlbumInfo>(device_album_list);

		            DatabaseHelper.saveAlbumOrder(db, innerList);
        		} catch(Exception e) {
        			e.printStackTrace();
        		}
            }
        }
    }

    /**
     * Equals the password dialog's id 0, which is why onCreateDialog compares id with MODE_INTENT.
     */
    final int MODE_INTENT = 0;

    final int MODE_CAMERA = 1;

    /**
     * Consent notice from setupNoticeView; dialog 4 hides it once consent is given.
     */
    private TextView mNoticeView;

    /**
     * Event parameters sent with the album event in onStart; only the "Langage" entry is written.
     */
    private Map<String,String> flurryMap = new HashMap<String, String>();

    /**
     * Set by GetAlbumList when there are more than nine albums; it gates the review prompt in
     * setDialog.
     */
    private boolean reviewFlg = false;

}
