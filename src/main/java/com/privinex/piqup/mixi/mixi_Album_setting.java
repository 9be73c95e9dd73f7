/*
 * Edits one album's settings on one screen: renaming, deleting, moving data to another album, a
 * home-screen shortcut, a live wallpaper, and whether the album is linked to a Yahoo! box folder
 * as public or private. The album name, id and secret arrive as intent extras, and the album list
 * is reloaded on every resume so setNewName can reject duplicate names. setNewName and dellist
 * start a DB_Operation task, which changes album_table inside a transaction on a background thread
 * and then syncs the cloud-folder records. When it finishes, it opens the album list or asks the
 * user to log in (dialog 4). The Yahoo! mode fields are written by the UI listeners and read by
 * that task, and the MODE_* values also serve as dialog ids.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cf.yahoo.android.box.YBoxAPIManager;
import com.cf.yahoo.android.box.YBoxProtocol;
import com.cf.yahoo.android.box.xmldata.User;
import com.cf.yahoo.android.yconnect.YahooConnect;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.AlbumDataMoveDialog;
import com.privinex.piqup.DBUtils;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.DialogManager;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.PasswordReminderDialog;
import com.privinex.piqup.PasswordResetActivity;
import com.privinex.piqup.R;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.Splash;
import com.privinex.piqup.ToastMaster;
import com.privinex.piqup.Util;
import com.privinex.piqup.data.CloudAlbumStatus;
import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.PasswordManager;
import com.privinex.piqup.manager.YahooBoxManager;
import com.privinex.piqup.service.AlbumWallpaperService;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Setup happens in customonCreate and teardown in customonDestroy, both overriding AdActivity
 * hooks; onResume only starts the album-list load.
 */
public class mixi_Album_setting extends AdActivity {

	/**
	 * Picker rows in index order: 0 is public, 1 is private, 2 is off. The row-click switch and
	 * the preselection in the picker both rely on this order.
	 */
	final String[] y_select_items = { "公開", "非公開", "しない" };
	/**
	 * Row descriptions are paired by index with y_select_items, and the picker loop indexes both
	 * arrays, so the two must stay the same length.
	 */
	final String[] y_select_items_sentence = { "発行したURLを知る人のみみることができます",
			"アップロードされますが、他の人に公開されません", "Yahoo!ボックス機能がOFF状態になっています" };

	/**
	 * The English constants and their escaped counterparts below are compared with the stored
	 * album name to decide whether a built-in album should show its localized string resource
	 * instead.
	 */
	public static final String FOOD_EG = "Food";
	public static final String FAMILY_EG = "Family";
	public static final String KIDS_EG = "Kids";
	public static final String FAV_EG = "Favorite";
	public static final String FOOD_JP = "\u98df\u4e8B";
	public static final String FAMILY_JP = "\u5BB6\u65CF";
	public static final String KIDS_JP = "\u5B50\u4F9B";
	public static final String FAV_JP = "\u304A\u6C17\u306B\u5165\u308A";
	private Activity me;
	/**
	 * Set to true in customonCreate only when a non-empty secret was passed; the save button
	 * checks it against secret before renaming.
	 */
	private boolean secretmode = false;
	private String OldAlbumName = "";
	private String table_id = "";

	private EditText album_name_edt;
	/**
	 * Normalized to "" in customonCreate, so later length() and equals() calls never see null from
	 * the intent.
	 */
	private String secret = "";
	private boolean fav_mode = false;
	/**
	 * Rebuilt by InitialView on each resume, one TableInfo per album_table row, and searched by
	 * setNewName for name clashes.
	 */
	private ArrayList<TableInfo> list;
	private ArrayAdapter<String> adapter;

	private ImageView password_off;
	private ImageView password_on;

	/**
	 * These three values also serve as dialog ids: 0 is the progress dialog shown around
	 * DB_Operation, and MODE_DELETE (2) opens the password reminder.
	 */
	private static final int MODE_CREATE = 0;
	private static final int MODE_RENAME = 1;
	private static final int MODE_DELETE = 2;

	/**
	 * Reused on every onStart; the "Langage" entry is overwritten each time before the event is
	 * logged.
	 */
	private Map<String, String> flurryMap = new HashMap<String, String>();

	private ImageView yahoobox_select;

	private RelativeLayout yahoobox_switch;

	private ImageView yahoo_setting_btn;
	private ImageView yahoobox_mail_btn;

	private boolean yahoobox_mode = false; // Yahoo!ボックスと連携しているかどうか
	private boolean yahoobox_public_mode = false; // 公開設定になっているかどうか
	private String yahoobox_public_url = ""; // 連携しているフォルダの公開URL

	private String displayName="";

	private LinearLayout forget_password_area;
	private RelativeLayout alert_area;

	private ImageView y_yahoo_browser;

	/**
	 * Cloud record looked up by the album's name when the screen opens; null means the album had
	 * no record, and DB_Operation treats that as a first-time link.
	 */
	private CloudAlbumStatus ybox_oldalbum_status;

	@Override
	protected void customonCreate() {

		// Keeps the keyboard closed on entry even though the name field is an EditText.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.new_album_setting);

		Intent intent = getIntent();
		OldAlbumName = intent.getStringExtra("TableName");
		table_id = intent.getStringExtra("TableId");
		secret = intent.getStringExtra("secret");
		
		// Missing extras become empty strings so the equals and length checks later in this method
		// and elsewhere cannot fail on null.
		if (secret == null) {
			secret = "";
		}
		if (table_id == null) {
			table_id = "";
		}
		if (OldAlbumName == null) {
			OldAlbumName = "";
		}

		me = this;
		
		RelativeLayout parent_view = (RelativeLayout) findViewById(R.id.parent_view);
		SharedPreferences pre = getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
		// Value 0 or any value outside 1 to 9 leaves the layout's own background; for cases 3 and
		// 6 the image also depends on mixi_Statics.auReleaseFlg.
		int i = pre.getInt("BACKGROUNDTAG",0);
		if (i != 0) {
			switch (i) {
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
			}
		}

		// The favorite album hides its delete button further down.
		if (table_id != null && table_id.equals("favorite_album")) {
			fav_mode = true;
		}

		RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		DisplayParam.reSizeHeight(me, title_bar, R.drawable.nav_bar);

		TextView mode_text = (TextView) findViewById(R.id.mode_text);
		mode_text.setText(getResources().getString(R.string.title_albumsetting));

		ImageView save_btn = (ImageView) findViewById(R.id.save_btn);
		DisplayParam.reSizeHeight(me, save_btn, R.drawable.finish_off);
		DisplayParam.reSizeWidth(me, save_btn, R.drawable.finish_off);
		save_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				new Thread(new Runnable() {
					public void run() {
					}
				}).start();

				String albumName = album_name_edt.getText().toString();
				// An empty name field keeps the old name by passing it as both the new and old
				// title, so DB_Operation still runs and the Yahoo! box choice is saved without
				// renaming.
				if (secret.length() > 0 && secretmode == true) {
					if (albumName.length() > 0) {
						setNewName(albumName, OldAlbumName);
					} else {
						setNewName(OldAlbumName, OldAlbumName);
					}
				} else if (secret.length() == 0 && secretmode == false) {
					if (albumName.length() > 0) {
						setNewName(albumName, OldAlbumName);
					} else {
						setNewName(OldAlbumName, OldAlbumName);
					}
					
				}
			}
		});

		ImageView backbutton = (ImageView) findViewById(R.id.back_btn);
		// Returns to the album's directory screen with the same tag, id and secret extras, the
		// same as the back key in dispatchKeyEvent.
		backbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(me, mixi_Album_Directory3.class);
				intent.putExtra("tag", OldAlbumName);
				intent.putExtra("album_id", table_id);
				intent.putExtra("secret", secret);
				startActivity(intent);
				finish();
			}
		});
		DisplayParam.reSizeDensity(me, backbutton, R.drawable.back_btn);

		RelativeLayout album_name_area = (RelativeLayout) findViewById(R.id.album_name_area);

		album_name_edt = (EditText) findViewById(R.id.album_name_edt);

		// Built-in albums still stored under their default English or escaped name show the
		// localized resource instead; for example, id "album_food" with name "Food" shows
		// R.string.table_name_food. Renamed albums show the stored name unchanged.
		if (table_id.equals("favorite_album")) {
			if (FAV_EG.equals(OldAlbumName) || FAV_JP.equals(OldAlbumName)) {
				album_name_edt.setText(R.string.favorite_album2);
			} else {
				album_name_edt.setText(OldAlbumName);
			}
		} else if (table_id.equals("album_family")) {
			if (FAMILY_EG.equals(OldAlbumName) || FAMILY_JP.equals(OldAlbumName)) {
				album_name_edt.setText(R.string.table_name_family);
			} else {
				album_name_edt.setText(OldAlbumName);
			}
		} else if (table_id.equals("album_food")) {
			if (FOOD_EG.equals(OldAlbumName) || FOOD_JP.equals(OldAlbumName)) {
				album_name_edt.setText(R.string.table_name_food);
			} else {
				album_name_edt.setText(OldAlbumName);
			}
		} else if (table_id.equals("album_kids")) {
			if (KIDS_EG.equals(OldAlbumName) || KIDS_JP.equals(OldAlbumName)) {
				album_name_edt.setText(R.string.table_name_kids);
			} else {
				album_name_edt.setText(OldAlbumName);
			}
		} else if (table_id.equals("exclusion")) {
			// The exclusion album always shows the archive string, whatever its stored name.
			album_name_edt.setText(R.string.archive);
		} else {
			album_name_edt.setText(OldAlbumName);
		}

		RelativeLayout footer_setting = (RelativeLayout) findViewById(R.id.footer_setting);
		footer_setting.setVisibility(View.VISIBLE);
		ImageView delete_btn = (ImageView) findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dellist();
			}
		});

		if (fav_mode == true) {
			delete_btn.setVisibility(View.GONE);
		}

		// Exclusion albums cannot be deleted from here either.
		if ("exclusion".equals(table_id) || "exclusion2".equals(table_id)) {
			delete_btn.setVisibility(View.GONE);
		}

		password_off = (ImageView) findViewById(R.id.password_off);
		password_on = (ImageView) findViewById(R.id.password_on);

		DisplayParam.reSizeHeight(me, password_off, R.drawable.password_off);
		DisplayParam.reSizeHeight(me, password_on, R.drawable.password_on);

		yahoobox_select = (ImageView) findViewById(R.id.yahoobox_select);

		DisplayParam.reSizeDensity(me, yahoobox_select, R.drawable.kirikae_nothing);

		yahoobox_select.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Preselects the picker row from the current state: linked and public gives 0,
				// linked and private gives 1, and unlinked gives 2.
				int config = 0;
				if (yahoobox_mode) {
					if (yahoobox_public_mode) {
						config = 0;
					} else {
						config = 1;
					}
				} else {
					config = 2;
				}

				ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				HashMap<String, String> map = new HashMap<String, String>();

				// Builds one map per row under the keys "text" and "description", which the
				// SimpleAdapter binds to R.id.text and R.id.description.
				for (int i = 0; i < y_select_items.length; i++) {
					map = new HashMap<String, String>();
					map.put("text", y_select_items[i].toString());
					map.put("description", y_select_items_sentence[i].toString());
					list.add(map);
				}

				SimpleAdapter listAdapter = new SimpleAdapter(me, list, R.layout.spinner_item, new String[] {
						"text", "description" }, new int[] { R.id.text, R.id.description });

				AlertDialog.Builder dialog = new AlertDialog.Builder(me);

				dialog.setSingleChoiceItems(listAdapter, config, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						LinearLayout yahoobox_switch2 = (LinearLayout) findViewById(R.id.yahoobox_switch2);
						// Choosing a row only updates the fields, the image and the sub-panel;
						// nothing is stored until save runs DB_Operation.
						switch (item) {
						case 0:
							yahoobox_select.setImageResource(R.drawable.kirikae_koukai);
							yahoobox_mode = true;
							yahoobox_public_mode = true;
							yahoobox_switch2.setVisibility(View.VISIBLE);
							break;
						case 1:
							yahoobox_select.setImageResource(R.drawable.kirikae_hikoukai);
							yahoobox_mode = true;
							yahoobox_public_mode = false;
							yahoobox_switch2.setVisibility(View.VISIBLE);
							break;
						case 2:
							yahoobox_select.setImageResource(R.drawable.kirikae_nothing);
							yahoobox_mode = false;
							yahoobox_public_mode = false;
							yahoobox_switch2.setVisibility(View.GONE);
							break;
						}
						dialog.dismiss();
					}
				}).show();
			}
		});

		alert_area = (RelativeLayout) findViewById(R.id.alert_area);
		forget_password_area = (LinearLayout) findViewById(R.id.forget_password_area);

		// A secret album starts with the password-on icon, the alert area and the
		// forgotten-password link showing.
		if (secret != null && secret.length() > 0) {
			secretmode = true;
			password_on.setVisibility(View.VISIBLE);
			password_off.setVisibility(View.INVISIBLE);
			alert_area.setVisibility(View.VISIBLE);

			forget_password_area.setVisibility(View.VISIBLE);
		}

		RelativeLayout password_name_area = (RelativeLayout) findViewById(R.id.password_name_area);
		password_name_area.setVisibility(View.GONE);

		RelativeLayout alert = (RelativeLayout) findViewById(R.id.alert);
		alert.setVisibility(View.GONE);

		LinearLayout shortcut = (LinearLayout) findViewById(R.id.shortcut);

		// Secret albums also hide the shortcut row and show the password name area and the
		// password alert text.
		if (secret != null && secret.length() > 0) {
			shortcut.setVisibility(View.GONE);
			password_name_area.setVisibility(View.VISIBLE);
			password_on.setVisibility(View.VISIBLE);
			password_off.setVisibility(View.INVISIBLE);
			alert_area.setVisibility(View.VISIBLE);
			forget_password_area.setVisibility(View.VISIBLE);
			alert.setVisibility(View.VISIBLE);
			TextView alert_text1 = (TextView) findViewById(R.id.alert_text1);
			alert_text1.setText(R.string.album_alert_pass);
		} else {
			shortcut.setVisibility(View.VISIBLE);
		}

		// Decopic and video tables hide both the name editor and the footer, so they cannot be
		// renamed or deleted here.
		if ("decopic_album_table".equals(table_id) || "video_album_table".equals(table_id)) {
			album_name_area.setVisibility(View.GONE);
			footer_setting.setVisibility(View.GONE);
		}

		ImageView shortcut_btn = (ImageView) findViewById(R.id.shortcut_btn);
		DisplayParam.reSizeDensity(me, shortcut_btn, R.drawable.album_shortcut);
		shortcut_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				makeShortcut();
			}
		});

		// アルバム間データ移動
		findViewById(R.id.filemove_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dialog 3 is the AlbumDataMoveDialog built in onCreateDialog for this album.
				showDialog(3);
			}
		});

		LinearLayout album_wallpaper = (LinearLayout) findViewById(R.id.album_wallpaper);

		// Secret albums cannot be used as a live wallpaper.
		if (secret != null && secret.length() > 0) {
			album_wallpaper.setVisibility(View.GONE);
		} else {
			album_wallpaper.setVisibility(View.VISIBLE);
		}

		ImageView wallpaper_btn = (ImageView) findViewById(R.id.wallpaper_btn);
		DisplayParam.reSizeDensity(me, wallpaper_btn, R.drawable.album_live);

		wallpaper_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setWallpaper();
			}
		});

		RelativeLayout tab_bar_small_setting = (RelativeLayout) findViewById(R.id.tab_bar_small_setting);
		DisplayParam.reSizeHeight(me, tab_bar_small_setting, R.drawable.tab_bar_small);

		TextView forget_password = (TextView) findViewById(R.id.forget_password);

		forget_password.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mixi_Statics.parentactivity = me;
				Intent intent = new Intent();
				intent.putExtra("tag", OldAlbumName);
				intent.putExtra("album_id", table_id);
				intent.putExtra("secret", secret);
				intent.setClass(me, PasswordResetActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// An album counts as linked when its name is in the cloud directory list; it is public
		// only when its stored record has open_flg above zero, and then the record's public URL is
		// kept.
		this.ybox_oldalbum_status = ExtDatabaseUtils.getYBoxDir(OldAlbumName);
		
		List<String> ybox_dirs = ExtDatabaseUtils.getYBoxDirs();

		if (ybox_dirs.contains(OldAlbumName)) {
			this.yahoobox_mode = true;

			if (ybox_oldalbum_status != null && ybox_oldalbum_status.open_flg > 0) {
				this.yahoobox_public_mode = true;
				this.yahoobox_public_url = ybox_oldalbum_status.open_url;
			}
		}

		if (yahoobox_mode) {
			if (yahoobox_public_mode) {
				yahoobox_select.setImageResource(R.drawable.kirikae_koukai);
			} else {
				yahoobox_select.setImageResource(R.drawable.kirikae_hikoukai);
			}
		} else {
			yahoobox_select.setImageResource(R.drawable.kirikae_nothing);
		}

		// Throughout this screen, an empty first or second token means the user is not logged in
		// to Yahoo!, and every Yahoo! button check tests this.
		final Pair<String, String> tokens = YahooConnect.getTokens(me);
		
		y_yahoo_browser = (ImageView) findViewById(R.id.y_yahoo_browser);
		y_yahoo_browser.setImageResource(R.drawable.y_yahoo_browser);
		DisplayParam.reSizeDensity(me, y_yahoo_browser, R.drawable.y_yahoo_browser);
		
		// The browser button gets a listener only when the user is logged in and the stored record
		// has a non-zero open_flg and a non-empty URL.
		if (!(tokens.first.equals("") || tokens.second.equals("")) && this.ybox_oldalbum_status != null && this.ybox_oldalbum_status.open_flg != 0 && !this.ybox_oldalbum_status.open_url.equals("")) {

			y_yahoo_browser.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DisplayParam.reSizeDensity(me, y_yahoo_browser, R.drawable.y_yahoo_browser);
					Uri uri = Uri.parse("https://box.yahoo.co.jp/");
					// A negative open_flg passes the check above (!= 0) but not this one, so in
					// that case the box top page opens instead of the album URL.
					if (ybox_oldalbum_status != null && ybox_oldalbum_status.open_flg > 0 && !ybox_oldalbum_status.open_url.equals(""))
						uri = Uri.parse(ybox_oldalbum_status.open_url);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivityForResult(i, 0);
				}
			});
		}
		yahoobox_mail_btn = (ImageView) findViewById(R.id.yahoobox_mail_btn);
		if (!(tokens.first.equals("") || tokens.second.equals("")) && ybox_oldalbum_status != null && ybox_oldalbum_status.open_flg != 0 && !ybox_oldalbum_status.open_url.equals("")) {
			yahoobox_mail_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					yahoobox_mail_btn.setImageResource(R.drawable.y_mail_active);
					DisplayParam.reSizeDensity(me, yahoobox_mail_btn, R.drawable.y_mail_active);
					Uri uri = Uri.parse("mailto:");
					// setType clears the mailto data passed to the constructor, so the send goes
					// to any app that accepts plain text carrying the public URL.
					Intent i = new Intent(Intent.ACTION_SEND, uri);
					i.setAction(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TEXT, ybox_oldalbum_status.open_url);
					startActivityForResult(i, 0);
				}
			});
		}
		
		yahoo_setting_btn = (ImageView) findViewById(R.id.yahoo_setting_btn);
		DisplayParam.reSizeDensity(me, yahoo_setting_btn, R.drawable.y_setting);
		if (!(tokens.first.equals("") || tokens.second.equals(""))) {
			// The settings screen opens with ybox_backup_continue_dialog set and this album's
			// extras, and this screen closes.
			yahoo_setting_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					yahoo_setting_btn.setImageResource(R.drawable.y_setting_active);
					DisplayParam.reSizeDensity(me, yahoo_setting_btn, R.drawable.y_setting_active);
					Intent intent = new Intent();
					intent.putExtra("ybox_backup_continue_dialog", true);
					intent.putExtra("tag", OldAlbumName);
					intent.putExtra("album_id", table_id);
					intent.putExtra("secret", secret);
					intent.setClass(me, mixi_Setting2.class);
					startActivity(intent);
					finish();
				}
			});
		}
		
		yahoobox_switch = (RelativeLayout) findViewById(R.id.yahoobox_switch);
		// Toggling the link keeps yahoobox_public_mode, so switching back on restores the earlier
		// public or private image.
		yahoobox_switch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (yahoobox_mode) {
					yahoobox_mode = false;
				} else {
					yahoobox_mode = true;
				}
				LinearLayout yahoobox_switch2 = (LinearLayout) findViewById(R.id.yahoobox_switch2);
				if (yahoobox_mode) {
					yahoobox_switch2.setVisibility(View.VISIBLE);

					if (yahoobox_public_mode) {
						yahoobox_select.setImageResource(R.drawable.kirikae_koukai);
					} else {
						yahoobox_select.setImageResource(R.drawable.kirikae_hikoukai);
					}
				} else {
					yahoobox_select.setImageResource(R.drawable.kirikae_nothing);
					yahoobox_switch2.setVisibility(View.GONE);
				}
			}
		});

		// Sets the starting image and enabled state of the browser, settings and mail buttons from
		// the link state; the token and URL checks below can still gray them out.
		if (yahoobox_mode) {
			LinearLayout yahoobox_switch2 = (LinearLayout) findViewById(R.id.yahoobox_switch2);
			yahoobox_switch2.setVisibility(View.VISIBLE);

			if (yahoobox_public_mode) {
				yahoobox_select.setImageResource(R.drawable.kirikae_koukai);
				
				y_yahoo_browser.setImageResource(R.drawable.y_yahoo_browser);
				y_yahoo_browser.setEnabled(true);
				
				yahoo_setting_btn.setImageResource(R.drawable.y_setting);
				yahoo_setting_btn.setEnabled(true);

				yahoobox_mail_btn.setImageResource(R.drawable.y_mail);
				yahoo_setting_btn.setEnabled(true);

			} else {
				yahoobox_select.setImageResource(R.drawable.kirikae_hikoukai);
				
				y_yahoo_browser.setImageResource(R.drawable.y_yahoo_browser_gray);
				y_yahoo_browser.setEnabled(false);
				
				yahoo_setting_btn.setImageResource(R.drawable.y_setting);
				yahoo_setting_btn.setEnabled(true);

				yahoobox_mail_btn.setImageResource(R.drawable.y_mail_gray);
				yahoobox_mail_btn.setEnabled(false);

			}
		} else {
			yahoobox_select.setImageResource(R.drawable.kirikae_nothing);
			LinearLayout yahoobox_switch2 = (LinearLayout) findViewById(R.id.yahoobox_switch2);
			yahoobox_switch2.setVisibility(View.GONE);

			y_yahoo_browser.setImageResource(R.drawable.y_yahoo_browser_gray);
			y_yahoo_browser.setEnabled(false);
			
			yahoo_setting_btn.setImageResource(R.drawable.y_setting_gray);
			yahoo_setting_btn.setEnabled(false);

			yahoobox_mail_btn.setImageResource(R.drawable.y_mail_gray);
			yahoobox_mail_btn.setEnabled(false);

		}

		// When logged out, the settings button is disabled even for a linked album.
		if ((tokens.first.equals("") || tokens.second.equals(""))) {

			yahoo_setting_btn.setImageResource(R.drawable.y_setting_gray);
			yahoo_setting_btn.setEnabled(false);
		}

		// The empty branch means only the else applies: the browser button is grayed out unless
		// the user is logged in and a public URL is stored.
		if (!(tokens.first.equals("") || tokens.second.equals("")) && this.ybox_oldalbum_status != null && this.ybox_oldalbum_status.open_flg != 0 && !this.ybox_oldalbum_status.open_url.equals("")) {
			
		} else {
			y_yahoo_browser.setEnabled(false);
			y_yahoo_browser.setImageResource(R.drawable.y_yahoo_browser_gray);
		}

		if (!(tokens.first.equals("") || tokens.second.equals("")) && this.ybox_oldalbum_status != null && this.ybox_oldalbum_status.open_flg != 0 && !this.ybox_oldalbum_status.open_url.equals("")) {
			
		} else {
			yahoobox_mail_btn.setEnabled(false);
			yahoobox_mail_btn.setImageResource(R.drawable.y_mail_gray);
		}

		// Sizes come from the normal drawables so the gray and active variants take the same size.
		DisplayParam.reSizeDensity(me, y_yahoo_browser, R.drawable.y_yahoo_browser);
		DisplayParam.reSizeDensity(me, yahoo_setting_btn, R.drawable.y_setting);
		DisplayParam.reSizeDensity(me, yahoobox_mail_btn, R.drawable.y_mail);

		// The whole Yahoo! box area shows only when the language is "ja" and this is not an au
		// release.
		if (!SnsUtil.getLang().equals("ja") || mixi_Statics.auReleaseFlg) {

			LinearLayout yahoobox_area = (LinearLayout) findViewById(R.id.yahoobox_area);
			yahoobox_area.setVisibility(LinearLayout.GONE);
		}
	}

	@Override
	protected void onResume() {
		// Reloads album_table on every resume so the duplicate-name check also sees renames made
		// on other screens.
		InitialView task = new InitialView();
		task.execute(0);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		// The Flurry user id comes from the stored USRID, or "" when none is saved.
		SharedPreferences mixi_pre = getSharedPreferences("USRINFO", Activity.MODE_PRIVATE);
		String usrId = mixi_pre.getString("USRID","");

		// Flurry
		FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
		String lang = Locale.getDefault().getISO3Country();
		flurryMap.put("Langage", lang);
		FlurryAgent.setUserId(usrId);
		FlurryAgent.logEvent("album_edit", flurryMap);
		FlurryAgent.onPageView();
		// 位置情報送信コントロール
		FlurryAgent.setReportLocation(false);
		Log.d(this.getClass().getName(), "Flurry");

		super.onStart();
	}

	@Override
	protected void onStop() {
		// Flurry
		FlurryAgent.onEndSession(me);
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {// タッチイベント
		// Any touch that reaches the activity closes the keyboard, and returning true consumes the
		// event.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(album_name_edt.getWindowToken(), 0);// Softkeyboard非表示
		inputMethodManager.hideSoftInputFromWindow(password_off.getWindowToken(), 0);// Softkeyboard非表示

		return true;
	}

	/**
	 * Stores pass as the album's secret when it differs from the current one, then rewrites the
	 * secret password file with comma-terminated SHA-256 hex hashes.
	 */
	public void setNewPassword(String pass) {

		DBUtils dbUtils = new DBUtils(db);

		Map<String, String> albuminfo = dbUtils.getAlbumInfoFromId(table_id);
		String secret = albuminfo.get("secret");
		if (secret.equals(pass)) {
			return;
		}

		try {
			// The file writing happens inside the transaction's try block, so an exception before
			// setTransactionSuccessful rolls back the secret update.
			db.beginTransaction();

			String update = "update album_table set secret = ? where table_id = ?";
			SQLiteStatement sqLiteStatement = db.compileStatement(update);
			sqLiteStatement.bindString(1, pass);
			sqLiteStatement.bindString(2, table_id);
			sqLiteStatement.execute();
			sqLiteStatement.close();

			
			// This default is kept when the device id has fewer than eight digits or when the
			// derivation throws.
			String new_pass = "200602";
			// AndroidIDを読み出し
			try {
				String number = Settings.Secure.getString(me.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				// Non-digits are removed, the first four digits are multiplied by the next four,
				// and the product's first four digits are kept. For example, "12345678" gives 1234
				// × 5678 = 7006652, which yields "7006". A product shorter than four digits makes
				// substring throw, and the empty catch then keeps the default.
				Pattern pattern = Pattern.compile("[^0-9]");
				Matcher matcher = pattern.matcher(number);
				number = matcher.replaceAll("");

				if (number.length() >= 8) {
					int front = Integer.parseInt(number.substring(0, 4));
					int rear = Integer.parseInt(number.substring(4, 8));
					String ans = String.valueOf(front * rear);
					new_pass = ans.substring(0, 4);
				} else {
					new_pass = "200602";
				}
			} catch (Exception e) {
			}
			
			List<String> pwds = dbUtils.getAllPasswd(getContentResolver());
			
			// The derived code's hash comes first, then each stored password and the latest one
			// from PWDS, which defaults to the derived code when unset; null or empty entries are
			// skipped.
			String pwdString = new String(Hex.encodeHex(DigestUtils.sha256(new_pass))) + ",";

            SharedPreferences spPwd = getSharedPreferences("PWDS", Activity.MODE_PRIVATE);
            String latest_pwd = spPwd.getString("PWDLATEST", new_pass); //最新

            pwds.add(latest_pwd);
			
			for (String pwd : pwds) {
				if(pwd == null || pwd.equals(""))continue;
				pwdString += new String(Hex.encodeHex(DigestUtils.sha256(pwd))) + ",";
			}
			String d_path = Util.SECRET_DIRECTORY;
			String f_path = Util.SECRET_PASS_TXT;

			File d = new File(d_path);
			// mkdir creates only the last directory in the path.
			if (!d.exists()) {
				d.mkdir();
			}

			File f = new File(f_path);
			// A non-file at the path is deleted and a new empty file is created in its place.
			if (f.exists()) {
				if (!f.isFile()) {
					// 削除
					f.delete();
					// 新規作成
					f.createNewFile();
				}
			} else {
				// 新規作成
				f.createNewFile();
			}

			// Opened with append set to false, so the file is overwritten rather than extended.
			FileWriter filew = new FileWriter(f, false);
			filew.write(pwdString);
			filew.close();
		
			db.setTransactionSuccessful();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public void setNewName(String newtitle, String oldtitle) {
		// Album names are stored as "@@" plus the UTF-8 URL-encoded name (see DB_Operation's
		// rename), so "My Album" is stored as "@@My+Album". Both forms are compared here.
		String compName = "";
		try {
			compName = "@@" + URLEncoder.encode(newtitle, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < list.size(); i++) {
			// Another album (not this one) stored under the name, plain or "@@"-encoded, refuses it.
			TableInfo other = list.get(i);
			if (!table_id.equals(other.table_id) && (newtitle.equals(other.album_name) || compName.equals(other.album_name))) {// 同じ名前のアルバムが既にあるかどうかチェック
				ToastMaster.makeText(me,
						"「" + newtitle + "」" + getResources().getString(R.string.album_exists), Toast.LENGTH_SHORT)
						.show();
				return;
			}
		}

		// 隠しフォルダの情報を書き換え
		if("video_secret_album_table".equals(table_id)) {
			SharedPreferences dPre = getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
			dPre.edit().putString("SecretVideoName", newtitle).commit();
		}

		// The rename task expects params in the order new name, table id, old name.
		DB_Operation task = new DB_Operation(MODE_RENAME);
		task.execute(new String[] { newtitle, table_id, oldtitle });
	}

	public void dellist() {
		DBUtils dbutils = new DBUtils(db);
		boolean existFlg = false;
		ArrayList<String> secFiles = null;
		// Files are looked up only for secret albums; for other albums secFiles stays null and
		// existFlg stays false.
		if (secret.length() > 0)
			secFiles = dbutils.getFiles(table_id);
		if (secFiles != null) {
			// The loop stops at the first listed file still on disk, which is enough to block
			// deletion.
			for (Iterator<String> iterator = secFiles.iterator(); iterator.hasNext();) {
				String path = iterator.next();
				File f = new File(path);
				if (f.exists()) {
					existFlg = true;
					break;
				}
			}
		}

		// Secretモード且つファイルがSDカード上に存在するなら削除不可能
		if (secret.length() > 0 && existFlg) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(me);
			dialog.setMessage(R.string.prog_alert_secret_delete);
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog ad = dialog.create();
			ad.show();
		} else {

			// After confirmation, the delete task gets table id, "", old name, and the album's
			// backup file is removed right away without waiting for the task.
			String message = "「" + OldAlbumName + "」" + getResources().getString(R.string.album_delete);
			DialogManager.Dialog_twobtn(me, message, getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}, getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DB_Operation task = new DB_Operation(MODE_DELETE);
							task.execute(new String[] { table_id, "", OldAlbumName });

							// バックアップがある場合はバックアップ消去
							try {

								// Looks for the backup as <table_id>.bak under the backup
								// directory; a missing file or any exception is ignored.
								String DIRECTORY = Util.getExtRoot() + "/piqUp/backup/";
								File file = new File(DIRECTORY + table_id + ".bak");
								String path = file.getAbsolutePath();
								if (path != null && path.startsWith(DIRECTORY) && file.exists()) {
									file.delete();
								}
							} catch (Exception e) {

							}

						}
					});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids: 0 is the progress dialog, 1 is the name-entry dialog, 2 is the password
		// reminder, 3 is the data-move dialog, and 4 is the Yahoo! login prompt.
		Dialog dialog = super.onCreateDialog(id);
		if (id == MODE_CREATE) {
			ProgressDialog progress = new ProgressDialog(me);
			progress.setMessage(getResources().getString(R.string.progress));
			dialog = progress;
		} else if (id == 1) {
			View entryView = LayoutInflater.from(this).inflate(R.layout.password, null);

			// Title setting
			TextView text = (TextView) entryView.findViewById(R.id.dialog_text);
			text.setText(getResources().getString(R.string.make_password));

			Button cancel_btn = (Button) entryView.findViewById(R.id.cancel_btn);
			Button ok_btn = (Button) entryView.findViewById(R.id.ok_btn);

			AlertDialog alert = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setView(entryView)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					}).create();

			// The forgotten-password link shows only when a security question is set, and it opens
			// dialog 2.
			final PasswordManager pwm = new PasswordManager(db, getContentResolver());
			TextView forget_password = (TextView) entryView.findViewById(R.id.forget_password);
			if (pwm.isSetQA()) {
				forget_password.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.dismiss();
						showDialog(MODE_DELETE);
					}
				});
			} else {
				forget_password.setVisibility(View.GONE);
			}
			ok_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty name keeps the dialog open and shows a toast; otherwise the rename
					// runs and the dialog closes.
					if (album_name_edt.getText().length() > 0) {
						setNewName(album_name_edt.getText().toString(), OldAlbumName);
						alert.dismiss();
					} else {
						Toast.makeText(me, R.string.error_entry_albumname, Toast.LENGTH_SHORT).show();
					}

				}
			});
			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();
				}
			});

			dialog = alert;
		} else if (id == 2) {
			final PasswordManager pwm = new PasswordManager(db, getContentResolver());
			// Dialogs 2 and 3 call show() themselves when they are built here.
			dialog = new PasswordReminderDialog(this, 1, pwm);
			dialog.show();
		}
		// アルバム間データ移動Dialog
		else if (id == 3) {
			dialog = new AlbumDataMoveDialog(this, db, table_id, OldAlbumName);
			dialog.show();
		} else if (id == 4) {
			// Yes opens the settings screen with ybox_flg and this album's extras; No goes to the
			// album list. Either way this screen closes.
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.yahoo_icon)
					.setTitle(R.string.yconnect_start_process_title)
					.setMessage(R.string.yconnect_start_process)
					.setPositiveButton(R.string.ybox_login_connect_confirm_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									Intent intent = new Intent();
									intent.putExtra("ybox_flg", true);
									intent.putExtra("tag", OldAlbumName);
									intent.putExtra("album_id", table_id);
									intent.putExtra("secret", secret);
									intent.setClass(me, mixi_Setting2.class);
									startActivity(intent);
									finish();
								}
							})
					.setNegativeButton(R.string.ybox_login_connect_confirm_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									Intent intent = new Intent();
									intent.setClass(me, mixi_Album.class);
									startActivity(intent);
									finish();
								}
							}).create();
		}
		return dialog;
	}

	/**
	 * Runs a create, delete or rename given by mode. Phase one works on album_table inside a
	 * transaction, and phase two syncs the cloud-folder records and public URL outside it. The
	 * progress dialog covers the whole run.
	 */
	private class DB_Operation extends AsyncTask<String, Integer, String> {
		private int mode;
		private String name;

		public DB_Operation(int mode) {
			this.mode = mode;
		}

		@Override
		protected void onPreExecute() {
			showDialog(MODE_CREATE);
		}

		@Override
		protected String doInBackground(String... params) {
			name = params[0];
			// Any exception in phase one is printed, and ending the transaction without success
			// rolls back every change made in it.
			db.beginTransaction();
			try {

				if (mode == MODE_CREATE) {
					DatabaseHelper.create_newalbum(db, params[0], params[1], "");

					// The old name's cloud record is dropped and, when linked, re-added under the
					// new name with the current public setting.
					ExtDatabaseUtils.delYBoxDir(OldAlbumName);

					// 設定変更
					if (yahoobox_mode) {
						ExtDatabaseUtils.addYBoxDir(new CloudAlbumStatus(
								params[0], yahoobox_public_mode,
								yahoobox_public_url, ""));
					}
				} else if (mode == MODE_DELETE) {

					DatabaseHelper.delete_album(db, params[0]);

					// For deletes, params[0] is the table id, and the preferences file with that
					// name is cleared.
					SharedPreferences sp = getSharedPreferences(params[0],
							Context.MODE_PRIVATE);
					sp.edit().clear().commit();

				} else if (mode == MODE_RENAME) {

					String encodename = URLEncoder.encode(params[0], "utf-8");

					// Example: renaming to "My Album" stores "@@My+Album" for the table id in
					// params[1].
					DatabaseHelper.rename_album(db, "@@" + encodename, params[1]);

					if (yahoobox_mode) {

						// The cloud record is found by the old name; if it exists, it gets the new
						// name and is updated only when the name actually changed. Otherwise a
						// fresh record with the current setting is written.
						CloudAlbumStatus album = ExtDatabaseUtils.getYBoxDir(params[2]);
						if (album != null) {
							album.new_name = params[0];
							if (!params[0].equals(params[2]))
								ExtDatabaseUtils.updYBoxDir(album);
						} else {						
							ExtDatabaseUtils.updYBoxDir(new CloudAlbumStatus(params[0],
									yahoobox_public_mode, yahoobox_public_url, ""));
						}

					}
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}

			try {
				// Phase two syncs with the cloud only for linked albums that are not being
				// deleted; in every other case it removes the cloud records instead.
				if (yahoobox_mode && mode != MODE_DELETE) {

					SharedPreferences sp = getSharedPreferences(
							"yconnect2", Context.MODE_PRIVATE);

					// Linking an album for the first time turns on auto upload, together with the
					// fixed backup-term string, if it was off.
					if (ybox_oldalbum_status == null && !sp.getBoolean("ybox_auto_upload_onoff", false)) {
						SharedPreferences.Editor edit = sp.edit();
						edit.putBoolean("ybox_auto_upload_onoff",
								true);
						edit.putString("ybox_backup_term",
								"3\u65e5").commit();
					}

					// This flag is non-empty only in public mode, and only then does the code
					// below look for a public URL.
					String yahoobox_publc_mode_flg = "";
					CloudAlbumStatus album = ExtDatabaseUtils.getYBoxDir(params[0]);
					// params has 3 entries for rename; delete tasks do not reach this branch,
					// and with exactly 2 entries params[2] would throw, which the outer catch
					// swallows.
					if (album == null && params.length >= 2)
						album = ExtDatabaseUtils.getYBoxDir(params[2]);
					if (yahoobox_public_mode) {
						yahoobox_publc_mode_flg = String
								.valueOf(yahoobox_public_mode);
						album.open_flg = 1;
						// Changing between public and private turns on auto upload if it was off,
						// the same way as a first link.
						if (ybox_oldalbum_status != null && ybox_oldalbum_status.open_flg == 0 && !sp.getBoolean("ybox_auto_upload_onoff", false)) {

							SharedPreferences.Editor edit = sp.edit();
							edit.putBoolean(
									"ybox_auto_upload_onoff",
									true);
							edit.putString(
									"ybox_backup_term",
									"3\u65e5").commit();
						}
					} else {

						album.open_flg = 0;
						if (ybox_oldalbum_status != null && ybox_oldalbum_status.open_flg == 1 && !sp.getBoolean("ybox_auto_upload_onoff", false)) {

							SharedPreferences.Editor edit = sp.edit();
							edit.putBoolean(
									"ybox_auto_upload_onoff",
									true);
							edit.putString(
									"ybox_backup_term",
									"3\u65e5").commit();
						}
					}
					ExtDatabaseUtils.updYBoxDir(album);

					User result = null;
					String public_url = "";
					Context cntx = getApplicationContext();
					try {
						// If getting the user info returns null, the token is refreshed and the
						// call retried once; an IOException leaves result null and skips the sync.
						result = YBoxAPIManager.getUserInfo(cntx);
						if (result == null) {

							YahooBoxManager.refreshToken(cntx);
							result = YBoxAPIManager.getUserInfo(cntx);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (result != null) {

						Pair<String, List<com.cf.yahoo.android.box.xmldata.Object>> res = YahooBoxManager
								.syncDirs(cntx, db, result);
						// The public URL is taken from the first synced public object whose name
						// equals the replace-name of the new album name. Otherwise "" is stored
						// with the upload record.
						if (!yahoobox_publc_mode_flg.equals("") && res != null
								&& res.first != null && !res.first.equals("")) {
							List<com.cf.yahoo.android.box.xmldata.Object> objs = res.second;
							if (objs != null && objs.size() > 0) {
								for (com.cf.yahoo.android.box.xmldata.Object obj : objs) {
									if (obj.name.equals(YBoxProtocol
											.getReplaceName(params[0])))
										if (obj._public) {
											public_url = obj.public_url;
											break;
										}
								}
							}
						}
						ExtDatabaseUtils.setYboxUpload(params[0], public_url);
					}
				} else {
					ExtDatabaseUtils.delYBoxDir(params[0]);
					// A delete task passes the album name in params[2], since the cloud directory
					// record is keyed by name rather than by table id.
					if (params[2] != null && !params[2].equals("")) {
						ExtDatabaseUtils.delYBoxDir(params[2]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The result is not used by onPostExecute.
			if (mode == MODE_RENAME)
				return params[1];
			else
				return "";
		}

		@Override
		protected void onPostExecute(String result) {
			dismissDialog(MODE_CREATE);

			Pair<String, String> tokens = YahooConnect
					.getTokens(me);

			// When linked but logged out, the token is refreshed once; if still no tokens, the
			// login prompt shows, otherwise the album list opens.
			if (yahoobox_mode && (tokens.first.equals("") || tokens.second.equals(""))) {
				YahooBoxManager.refreshToken(me);

				tokens = YahooConnect.getTokens(me);
				if (tokens.first.equals("") || tokens.second.equals("")) {
					showDialog(4);
				} else {
					Intent intent = new Intent();
					intent.setClass(me, mixi_Album.class);
					startActivity(intent);
					finish();
				}
			} else if (!YahooConnect.getServiceState(me)) {
				User userResult = null;
				try {
					// When the service state is off, this asks the server for the user info on the
					// UI thread and decides whether to prompt for login.
					userResult = YBoxAPIManager.getUserInfo(me);
				} catch (IOException e) {
					e.printStackTrace();
				}
				List<CloudAlbumStatus> list = ExtDatabaseUtils
						.getYBoxDirList();
				// && binds tighter than ||, so the album list opens when the user's service_status
				// is not "false" or when no cloud records exist. For example, a null user with an
				// empty record list still goes to the list, while a null user with records shows
				// dialog 4.
				if (userResult != null
						&& !userResult.service_status.toLowerCase().equals("false")
						|| list.size() <= 0) {
					Intent intent = new Intent();
					intent.setClass(me, mixi_Album.class);
					startActivity(intent);
					finish();
				} else {
					showDialog(4);
				}
			} else {
				Intent intent = new Intent();
				intent.setClass(me, mixi_Album.class);
				startActivity(intent);
				finish();
			}
		}
	}

	private class InitialView extends AsyncTask<Integer, Integer, Integer> {
		private String query;
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			// A new empty list replaces the old one on the UI thread before the query runs, so a
			// duplicate check only sees rows added so far.
			list = new ArrayList<TableInfo>();
			progress = new ProgressDialog(me);
			progress.setMessage(getResources().getString(R.string.progress));

			query = "select * from album_table";
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Cursor c = db.rawQuery(query, null);// queryに従い、Cursorを再取得

			// The first row is read before the loop and each later row inside it, so list keeps
			// the query's row order.
			c.moveToFirst();
			String favorite = c.getString(c.getColumnIndex("album_name"));
			String favorite_id = c.getString(c.getColumnIndex("table_id"));
			list.add(new TableInfo(favorite, favorite_id));
			if (c.moveToNext()) {
				do {
					String name = c.getString(c.getColumnIndex("album_name"));
					String id = c.getString(c.getColumnIndex("table_id"));
					list.add(new TableInfo(name, id));
				} while (c.moveToNext());
			}
			c.close();

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
		}
	}

	public void makeShortcut() {
		String albumName = OldAlbumName;
		final String albumid = table_id;
		AlertDialog.Builder dlg = new AlertDialog.Builder(me);

		// Picks the same localized names as the name field in customonCreate, though exclusion
		// albums have no special case here.
		if (table_id.equals("favorite_album")) {
			if (FAV_EG.equals(OldAlbumName) || FAV_JP.equals(OldAlbumName)) {
				displayName = getString(R.string.favorite_album2);
			} else {
				displayName = OldAlbumName;
			}
		} else if (table_id.equals("album_family")) {
			if (FAMILY_EG.equals(OldAlbumName) || FAMILY_JP.equals(OldAlbumName)) {
				displayName = getString(R.string.table_name_family);
			} else {
				displayName = OldAlbumName;
			}
		} else if (table_id.equals("album_food")) {
			if (FOOD_EG.equals(OldAlbumName) || FOOD_JP.equals(OldAlbumName)) {
				displayName = getString(R.string.table_name_food);
			} else {
				displayName = OldAlbumName;
			}
		} else if (table_id.equals("album_kids")) {
			if (KIDS_EG.equals(OldAlbumName) || KIDS_JP.equals(OldAlbumName)) {
				displayName = getString(R.string.table_name_kids);
			} else {
				displayName = OldAlbumName;
			}
		} else {
			displayName = OldAlbumName;
		}

		// The title uses the raw stored name, while the message formats in the localized display
		// name.
		dlg.setTitle(albumName + getString(R.string.album_shortcut1));
		dlg.setMessage(String.format(getString(R.string.album_shortcut2), displayName));
		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The shortcut starts Splash with album_id and tag set to this album.
				Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
				shortcutIntent.setClassName(me, Splash.class.getName());

				shortcutIntent.putExtra("album_id", albumid);
				shortcutIntent.putExtra("tag", OldAlbumName);
				sendBroadcast(makeIntent(displayName, shortcutIntent, albumid));
			}
		});

		dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog ad = dlg.create();

		ad.show();
	}

	Intent makeIntent(String shortcutName, Intent shortcutIntent, String album_id) {
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		// Decopic albums get a fixed name and their own icon; every other album uses the given
		// name and the standard folder icon.
		if ("decopic_album_table".equals(album_id)) {
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.display_album));
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(me, R.drawable.decopic_short_fldr);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		} else {
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(me, R.drawable.short_fldr);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		}
		// The intent is sent as the launcher's install-shortcut broadcast.
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		return intent;
	}

	private void setWallpaper() {

		try {
			SharedPreferences mPrefs = getSharedPreferences(AlbumWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mPrefs.edit();
			// The album id is saved where AlbumWallpaperService reads its preferences before the
			// picker opens.
			editor.putString(AlbumWallpaperService.SP_KEY_ALBUM_ID, table_id).commit();

			Intent intent = new Intent(Intent.ACTION_MAIN);

			// Tries the live-wallpaper list activity by explicit class name; if starting it
			// throws, the catch opens the generic live-wallpaper chooser instead.
			intent.setClassName("com.android.wallpaper.livepicker", "com.android.wallpaper.livepicker.LiveWallpaperListActivity");

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivityForResult(intent, AlbumWallpaperService.REQUEST_GET_FROM_LIBRARY);
			// This screen closes only after the explicit picker starts; in the fallback it stays
			// open until onActivityResult.
			finish();
		} catch (Exception e) {
			Intent intent = new Intent();

			intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivityForResult(intent, AlbumWallpaperService.REQUEST_GET_FROM_LIBRARY);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {

			if (requestCode == AlbumWallpaperService.REQUEST_GET_FROM_LIBRARY) {
			}
		}
		// Any result, including a cancel, closes this screen.
		finish();
	}

	@Override
	public void customonDestroy() {
		final RelativeLayout parent_view = (RelativeLayout) findViewById(R.id.parent_view);
		// cleanupView runs on the root layout before its children are removed.
		cleanupView(parent_view);
		parent_view.removeAllViews();
		parent_view.removeAllViewsInLayout();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on key down: this screen closes, the album's directory screen opens with
		// the same extras, and the event is consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				Intent intent = new Intent();
				intent.setClass(me, mixi_Album_Directory3.class);
				intent.putExtra("tag", OldAlbumName);
				intent.putExtra("album_id", table_id);
				intent.putExtra("secret", secret);
				startActivity(intent);
				return true;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
