/*
 * Runs the startup screen and routes the app according to how it was launched. onResume reads the
 * launching intent's action and sets shared static flags in mixi_Statics: getMode, gIntent and
 * pickUri for image picking, setWallpaper for the wallpaper action, or local shortcut fields for
 * album shortcuts. It then calls afterUpdateColumnTask, which starts InitTask for normal and
 * shortcut launches or InitTask2 for pick and wallpaper launches. InitTask loads favorites and the
 * daily news count, then either opens the album directory or runs VerChkTask, whose result may
 * post notifications before nextActivity opens the default screen. Database or backup failures
 * reported through callbacks open a dialog whose buttons either finish the activity or compose a
 * support mail.
 */
package com.privinex.piqup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.StaleDataException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privinex.piqup.asynctask.CreateBackUpTask;
import com.privinex.piqup.asynctask.UpdateColumnTask;
import com.privinex.piqup.manager.ImageListManager;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.AlbumInfo;
import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.mixi_Album;
import com.privinex.piqup.mixi.mixi_Album_Directory3;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.mixi.mixi_Statics;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/*
 * スプラッシュ画面
 */

public class Splash2 extends AdActivity implements UpdateColumnTask.UpdateColumnTaskListener,
		DialogInterface.OnClickListener, CreateBackUpTask.BackupInterface {
	/**
	 * Request code for the crop activity started in onResume; onActivityResult matches it to copy
	 * the cropped data into this activity's result.
	 */
	public static final int INTENT_MODE_CROP = 100;
	/**
	 * The activity itself, set in onCreate; the inner tasks and anonymous listeners use it as
	 * their Context.
	 */
	private Activity me;
	private ContentResolver cr;
	/**
	 * These three lists are parallel: VerChkTask fills them from the server arrays apl_ver,
	 * apl_ver_msg and apl_ver_uri, and onPostExecute reads the same index i from each, so index i
	 * of all three must describe one version.
	 */
	private ArrayList<String> svrVer = new ArrayList<String>();
	private ArrayList<String> svrVerMsg = new ArrayList<String>();
	private ArrayList<String> svrVerUri = new ArrayList<String>();
	private SharedPreferences pref;

	/**
	 * Overwritten by VerChkTask.onPostExecute each time it builds a notification.
	 */
	public Intent intent;
	public PendingIntent pIntent;
	public Notification notification;
	public NotificationManager nManager;
	public Uri uri;
	private long last;
	/**
	 * Set in InitTask.doInBackground: true when today's news was already checked or when
	 * XML_Parse.InfoParse returns true; only false leads to counting news items.
	 */
	private boolean skip_flg = false;
	/**
	 * Either "DEVICE" (the default) or another value; nextActivity opens mixi_Device3 for "DEVICE"
	 * and mixi_Album for anything else.
	 */
	private String defaultDisplay;

	/**
	 * Set for ACTION_VIEW launches; it stays true only when both the "tag" and "album_id" extras
	 * are present. InitTask then skips news, logging and the version check, and opens the album
	 * directly.
	 */
	private boolean shortCut = false;
	private String album_name = "";
	private String table_id = "";

	/**
	 * Bundle keys that carry hasBackup and resId across recreation, so a rebuilt failure dialog
	 * and its mail status code stay consistent.
	 */
	private static final String HAS_BACKUP = "HAS_BACKUP";

	/**
	 * Set by onCreateDialog from the age of the oldest backup file; it selects between the status
	 * codes 1/2 or 3/4 in the support mail.
	 */
	private boolean hasBackup = false;

	/**
	 * Id of the failure dialog last created; onClick uses it to choose the pair of status codes.
	 */
	private int resId;
	private static final String RES_ID = "RES_ID";
	/**
	 * Temporary image directory. onCreate empties it, and deleteFile refuses any path that does
	 * not start with this prefix.
	 */
	private static final String DIRECTORY = Util.getExtRoot()
			+ "/piqUp/images/tmp/";

	/**
	 * Only InitTask instances are kept here, so onDestroy can cancel them; InitTask2 runs from a
	 * local variable and is never cancelled.
	 */
	private InitTask task;
	/**
	 * Overlay shown for pick and shortcut launches and hidden in onDestroy.
	 */
	private LinearLayout black;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null bundle means the activity is being recreated; the flags are restored before
		// the failure dialogs can be rebuilt.
		if (savedInstanceState != null) {
			// hasBackupの復元
			hasBackup = savedInstanceState.getBoolean(HAS_BACKUP, false);
			resId = savedInstanceState.getInt(RES_ID);
		}
		setContentView(R.layout.splash);

		Util.setDebugMode(this);

		me = this;
		ErrorReporter.setup(me);
		cr = getContentResolver();
		pref = PreferenceManager.getDefaultSharedPreferences(me);
		black = (LinearLayout) findViewById(R.id.black);

		// The count comes from a string resource; Integer.parseInt throws NumberFormatException
		// unless that string holds only an integer. The explain text is formatted with the parsed
		// count.
		mixi_Statics.mymixi_count = Integer.parseInt(getResources().getString(
				R.string.mymixi_count));
		mixi_Statics.explain = getResources().getString(
				R.string.mymixi_explain, mixi_Statics.mymixi_count);

		// The temporary directory's contents are cleared on every creation; deleteFile removes
		// children before their parents.
		File file = new File(DIRECTORY);
		if (file.exists()) {
			deleteFile(file);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When getMode is already set, this resume is a return into the pick flow. A null pickUri
		// finishes the activity without a result. Otherwise the chosen image is returned, either
		// through a crop step or directly.
		if (mixi_Statics.getMode) {
			if (mixi_Statics.pickUri == null) {
				mixi_Statics.getMode = false;
				finish();

			} else {
				Bundle bundle = mixi_Statics.gIntent.getExtras();
				// The original requester's "return-data" extra decides the path. If it is true, a
				// 100x100, 1:1 crop is started and its result is handled in onActivityResult. The
				// flags are cleared at once, so a later resume does not re-enter this branch.
				if (bundle != null && bundle.getBoolean("return-data")) {
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(mixi_Statics.pickUri, "image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("outputX", 100);
					intent.putExtra("outputY", 100);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("scale", true);
					intent.putExtra("return-data", true); // Compressed bitmap
					startActivityForResult(intent, INTENT_MODE_CROP);
					mixi_Statics.pickUri = null;
					mixi_Statics.getMode = false;

				} else {
					// Without a return-data request, the picked URI itself goes back to the caller
					// with RESULT_OK.
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setData(mixi_Statics.pickUri);
					setResult(Activity.RESULT_OK, intent);
					mixi_Statics.pickUri = null;
					mixi_Statics.getMode = false;
					finish();
				}
			}
		} else {
			if (!mixi_Statics.getMode) {
				Intent gIntent = getIntent();
				// The launching intent's action sets the flags that afterUpdateColumnTask and the
				// init tasks read later.
				if (Intent.ACTION_GET_CONTENT.equals(gIntent.getAction())
						|| Intent.ACTION_PICK.equals(gIntent.getAction())) {
					// 画像選択
					mixi_Statics.getMode = true;
					// The requesting intent is stored statically so that the next resume's pick
					// branch can read its extras.
					mixi_Statics.gIntent = gIntent;
					black.setVisibility(LinearLayout.VISIBLE);

					String usrId = getSharedPreferences("USRINFO",
							Activity.MODE_PRIVATE).getString("USRID", "");

					if (usrId != null && usrId.length() > 0) {
						Map<String, String> flurryMap = new HashMap<String, String>();
						String lang = Locale.getDefault().getISO3Country();
						flurryMap.put("Langage", lang);
					}

				} else if (Intent.ACTION_SET_WALLPAPER.equals(gIntent
						.getAction())) {
					// 待ち受け画像設定
					mixi_Statics.setWallpaper = true;

					String usrId = getSharedPreferences("USRINFO",
							Activity.MODE_PRIVATE).getString("USRID", "");

					if (usrId != null && usrId.length() > 0) {
						Map<String, String> flurryMap = new HashMap<String, String>();
						String lang = Locale.getDefault().getISO3Country();
						flurryMap.put("Langage", lang);
					}
				} else if (Intent.ACTION_VIEW.equals(gIntent.getAction())) {
					// アルバムショートカット
					shortCut = true;
					album_name = gIntent.getStringExtra("tag");
					table_id = gIntent.getStringExtra("album_id");

					// If either extra is missing, the launch is treated as a normal one, but the
					// overlay is still shown.
					if (album_name == null || table_id == null) {
						shortCut = false;
					}
					black.setVisibility(LinearLayout.VISIBLE);

					String usrId = getSharedPreferences("USRINFO",
							Activity.MODE_PRIVATE).getString("USRID", "");

					if (usrId != null && usrId.length() > 0) {
						Map<String, String> flurryMap = new HashMap<String, String>();
						String lang = Locale.getDefault().getISO3Country();
						flurryMap.put("Langage", lang);
					}

				} else {
					// Any other action, such as a normal launch, clears both the pick and shortcut
					// flags.
					mixi_Statics.getMode = false;
					shortCut = false;
				}
			}
			// Reached on every resume outside the pick-return branch, so each such resume starts a
			// new init task.
			afterUpdateColumnTask();
		}
	}

	/**
	 * UpdateColumnTask実行後の処理を行う
	 */
	private void afterUpdateColumnTask() {
		// Both branches dispatch the same way, pick or wallpaper to InitTask2 and everything else
		// to InitTask. When auReleaseFlg is set, the installed versionName is also stored under
		// CURRENTVER.
		if (!mixi_Statics.auReleaseFlg) {
			if (mixi_Statics.getMode || mixi_Statics.setWallpaper) {
				InitTask2 task = new InitTask2();
				task.execute(0);
			} else {
				this.task = new InitTask();
				this.task.execute(0);
			}
		} else {
			pref = PreferenceManager.getDefaultSharedPreferences(me);

			// アプリ名，バージョン取得
			PackageInfo pinfo = null;
			try {
				String pName = getPackageName();
				pinfo = getPackageManager().getPackageInfo(pName,
						PackageManager.GET_INSTRUMENTATION);

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String aplVer = pinfo.versionName;

			pref.getString("CURRENTVER", "");

			SharedPreferences.Editor editor = pref.edit();

			if (mixi_Statics.getMode || mixi_Statics.setWallpaper) {
				InitTask2 task = new InitTask2();
				task.execute(0);
			} else {
				this.task = new InitTask();
				this.task.execute(0);
			}

			// commit writes synchronously on the UI thread; the task started above has only run
			// its onPreExecute by this point.
			editor.putString("CURRENTVER", aplVer).commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Releases the drawables and text of the whole view tree once the splash is no longer
		// visible.
		FrameLayout root_view = (FrameLayout) findViewById(R.id.root_view);
		cleanupView(root_view);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a RUNNING InitTask is cancelled. Cancelling calls onCancelled instead of
		// onPostExecute, and onCancelled finishes the activity.
		if (task != null) {
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				task.cancel(true);
				task = null;
			}
		}
		black.setVisibility(LinearLayout.GONE);
	}

	/**
	 * Runs on a plain background thread started by InitTask.onPostExecute and performs blocking
	 * HTTP posts. When auReleaseFlg is false, it registers the device and its image count. With no
	 * stored USRID, the returned user_id is saved; with an existing one, it posts again including
	 * user_id and ignores the response.
	 */
	private void logPost() {
		SharedPreferences usrPre = getSharedPreferences("USRINFO",
				Activity.MODE_PRIVATE);

		if (!mixi_Statics.auReleaseFlg) {
			String individual = Settings.Secure.getString(cr, "android_id");
			int devicePhotoCnt;
			try {
				// A null cursor makes c.getCount() throw, and the catch below then reports zero
				// images.
				Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						null, null, null, null);
				devicePhotoCnt = c.getCount();
				c.close();
			} catch (NullPointerException e) {
				// MediaStore.Images.Media.EXTERNAL_CONTENT_URIでのcr.queryでnullチェック漏れがある
				devicePhotoCnt = 0;
			}

			String usrId = usrPre.getString("USRID", "");

			HttpUtil httpUtil = new HttpUtil(me);
			HashMap<String, String> map = new HashMap<String, String>();

			// An empty USRID means first registration. The response decides whether a user id gets
			// stored.
			if (usrId.length() == 0) {
				map.put("individual_number", individual);
				map.put("device", getString(R.string.device));
				map.put("app_id", getString(R.string.app_id));
				map.put("device_photo_cnt", String.valueOf(devicePhotoCnt));
				String httpRes = httpUtil.doPost("/connect-user/regist/",
						httpUtil.createParamater(map));
				try {
					OhfotoJSONUtil userResistResJson = new OhfotoJSONUtil(
							httpRes);
					String user_id = OhfotoJSONUtil.getStringOrBlank(
							userResistResJson.getRoot(), "user_id");
					String registResCode = (String) userResistResJson.getSysMsg().get(
							"code");
					// Codes "200" and "400" are both treated as registered; any other code leaves
					// USRID empty, so registration is tried again on the next launch.
					if (registResCode.equals("200")
							|| registResCode.equals("400")) {
						SharedPreferences.Editor edit = usrPre.edit();
						edit.putString("USRID", user_id);
						edit.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				if (usrId != null && usrId.length() > 0) {
					// usrIdが存在する時、/connect-user/regist/にPOST
					map.put("user_id", usrId);
					map.put("individual_number", individual);
					map.put("device", getString(R.string.device));
					map.put("app_id", getString(R.string.app_id));
					map.put("device_photo_cnt", String.valueOf(devicePhotoCnt));
					httpUtil.doPost("/connect-user/regist/",
							httpUtil.createParamater(map));
				}
			}
		}

		String userId = usrPre.getString("USRID", "");

		if (userId != null && userId.length() > 0) {
			Map<String, String> flurryMap = new HashMap<String, String>();
			String lang = Locale.getDefault().getISO3Country();
			flurryMap.put("Langage", lang);
		}
	}

	/**
	 * Runs on a background thread. A non-empty err_detail in BUG_PRE triggers
	 * ErrorReporter.bugreport. The whole preference file is then cleared whether or not a report
	 * was made, so the same entry is not seen on the next launch.
	 */
	private void bugReport() {
		SharedPreferences bugPre = getSharedPreferences("BUG_PRE",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = bugPre.edit();
		String buginfo = bugPre.getString("err_detail", "");
		if (buginfo != null && buginfo.length() > 0) {
			ErrorReporter.bugreport(me);
		}
		editor.clear().commit();
	}

	/**
	 * Deletes depth-first and returns false at the first child that fails. A path is deleted only
	 * if it starts with DIRECTORY, trailing slash included. File drops a trailing separator, so,
	 * with an absolute DIRECTORY, the directory's own path fails the check: "…/tmp" does not start
	 * with "…/tmp/". Its contents are removed, the directory itself is kept, and the call returns
	 * false.
	 */
	public static boolean deleteFile(File dirOrFile) {
		boolean result = false;
		if (dirOrFile.isDirectory()) {
			String[] children = dirOrFile.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteFile(new File(dirOrFile, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		String path = dirOrFile.getAbsolutePath();

		if (path.startsWith(DIRECTORY)) {
			result = dirOrFile.delete();
		}
		return result;
	}

	@Override
	public void cleanupView(View view) {
		if (view instanceof ImageButton) {
			ImageButton ib = ((ImageButton) view);
			ib.setImageDrawable(null);
		} else if (view instanceof Button) {
			Button b = ((Button) view);
			b.setBackgroundDrawable(null);
		} else if (view instanceof RelativeLayout) {
			RelativeLayout ReLay = ((RelativeLayout) view);
			ReLay.setBackgroundDrawable(null);
		} else if (view instanceof LinearLayout) {
			LinearLayout LiLay = ((LinearLayout) view);
			LiLay.setBackgroundDrawable(null);
		} else if (view instanceof ImageView) {
			ImageView iv = ((ImageView) view);
			iv.setImageDrawable(null);
		} else if (view instanceof SeekBar) {
			SeekBar sb = ((SeekBar) view);
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		} else if (view instanceof TextView) {
			TextView tv = ((TextView) view);
			tv.setText(null);
		}
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++) {
				cleanupView(vg.getChildAt(i));
			}
		}
		return;
	}

	/**
	 * Opens the default screen. The first time, the ONETIMESPLASH flag, true by default, is
	 * cleared before a notice dialog whose OK button opens the screen. The flag is committed
	 * first, so the notice appears at most once even if showing it throws; in that case, the
	 * screen opens directly.
	 */
	private void nextActivity() {
		SharedPreferences pref = getSharedPreferences("DIALOG",
				Activity.MODE_PRIVATE);
		// 初期処理に時間がかかるメッセージを表示したか否か
		boolean oneTimeDialogFlg = pref.getBoolean("ONETIMESPLASH", true);

		defaultDisplay = getSharedPreferences("DISPLAY",
				Activity.MODE_PRIVATE).getString("DEFAULT", "DEVICE");

		if (oneTimeDialogFlg) {
			try {
				pref.edit().putBoolean("ONETIMESPLASH", false).commit();

				// 初期処理に時間がかかるメッセージを表示する
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(R.string.longtime_alert_splash);
				dialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
								Intent intent = new Intent();
								if ("DEVICE".equals(defaultDisplay)) {
									intent.setClass(me, mixi_Device3.class);
								} else {
									intent.setClass(me, mixi_Album.class);
								}
								startActivity(intent);
							}
						});
				dialog.create().show();
			} catch (Exception e1) {
				finish();
				Intent intent = new Intent();
				if ("DEVICE".equals(defaultDisplay)) {
					intent.setClass(me, mixi_Device3.class);
				} else {
					intent.setClass(me, mixi_Album.class);
				}
				startActivity(intent);
			}
		} else {
			finish();
			Intent intent = new Intent();
			if ("DEVICE".equals(defaultDisplay)) {
				intent.setClass(me, mixi_Device3.class);
			} else {
				intent.setClass(me, mixi_Album.class);
			}
			startActivity(intent);
		}
	}

	// カラム更新に成功した場合はtrue、失敗した場合はfalseを渡す
	public void onUpdateColumnTaskFinished(boolean success) {
		if (success) {
			db.close();
			db = getPiqupApplication().getDB();
			afterUpdateColumnTask();
		} else {
			String usrId = getSharedPreferences("USRINFO",
					Activity.MODE_PRIVATE).getString("USRID", "");
			if (usrId != null && usrId.length() > 0) {
				Map<String, String> flurryMap = new HashMap<String, String>();
				String lang = Locale.getDefault().getISO3Country();
				flurryMap.put("Langage", lang);
			}

			showDialog(R.id.database_add_column_failed_dialog);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id == R.id.database_add_column_failed_dialog
				|| id == R.id.backup_failed_dialog) {
			resId = id;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("OK", this);
			builder.setNegativeButton(
					R.string.message_table_column_update_failed_contact_button,
					this);
			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.message_table_column_update_failed));

			List<File> fileList = Util.getBackupFiles();

			if (fileList.size() > 0) {
				List<Long> list = new ArrayList<Long>();
				for (File file : fileList) {
					list.add(file.lastModified());
				}

				// Ascending order puts the oldest modification time at index 0, so every backup
				// file must be newer than the cutoff.
				Collections.sort(list);

				long old = list.get(0);

				Calendar calendar = GregorianCalendar.getInstance();
				calendar.add(Calendar.DATE, -14);
				long twoWeekAgo = calendar.getTimeInMillis();

				if (twoWeekAgo < old) {
					// 14日以内だったらバックアップから復帰可能
					hasBackup = true;
					sb.append("\n\n");
					sb.append(getString(R.string.message_table_column_update_failed_with_backup));
				} else {
					// 14日以前だったらバックアップから復帰不可能
					hasBackup = false;
				}
			}
			builder.setMessage(sb.toString());
			// A non-cancelable dialog forces a choice between OK, which finishes, and the contact
			// button, which mails.
			builder.setCancelable(false);
			dialog = builder.create();
		} else if (id == R.id.database_update_secret_album_failed_dialog) {
			resId = id;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("OK", this);
			builder.setNegativeButton(
					R.string.message_table_column_update_failed_contact_button,
					this);
			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.message_table_column_update_failed));

			List<File> fileList = Util.getBackupFiles();

			if (fileList.size() > 0) {
				List<Long> list = new ArrayList<Long>();
				for (File file : fileList) {
					list.add(file.lastModified());
				}

				Collections.sort(list);

				long old = list.get(0);

				Calendar calendar = GregorianCalendar.getInstance();
				calendar.add(Calendar.DATE, -14);
				long twoWeekAgo = calendar.getTimeInMillis();

				if (twoWeekAgo < old) {
					// 14日以内だったらバックアップから復帰可能
					hasBackup = true;
					sb.append("\n\n");
					sb.append(getString(R.string.message_table_column_update_failed_with_backup));
				} else {
					// 14日以前だったらバックアップから復帰不可能
					hasBackup = false;
				}
			}
			builder.setMessage(sb.toString());
			builder.setCancelable(false);
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The positive button finishes the activity. The negative button composes a support mail
	 * addressed to Util.getMailAddress, with ANDROID_ID in the subject, then opens a chooser and
	 * finishes.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			finish();
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			String number = Settings.Secure.getString(
					me.getContentResolver(), Settings.Secure.ANDROID_ID);

			Uri uri = Uri.parse("mailto:");
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { Util.getMailAddress() });
			intent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.mail_sub) + "[" + number + "]");

			Calendar now = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so March reads as 2 and is written as 3.
			int m = now.get(Calendar.MONTH) + 1;
			int d = now.get(Calendar.DATE);
			int h = now.get(Calendar.HOUR_OF_DAY);
			int M = now.get(Calendar.MINUTE);

			// versionを取得
			PackageManager pm = getPackageManager();
			PackageInfo info = null;
			try {
				info = pm.getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			SharedPreferences usrPre = getSharedPreferences("USRINFO",
					Activity.MODE_PRIVATE);
			String usrId = usrPre.getString("USRID", "");

			String version_now = info.versionName;

			// Status code: 1 or 2 for a column or backup failure with or without a backup, 3 or 4
			// for the secret-album failure. For example, backup_failed_dialog without a backup
			// gives "2".
			String message = getString(R.string.mail_message)
					+ "ver."
					+ version_now
					+ "_2"
					+ "\n"
					+ "device:"
					+ Build.DEVICE
					+ "\n"
					+ "name"
					+ Util.getDeviceTypeName()
					+ "\n"
					+ "No:"
					+ number
					+ "\n"
					+ "OS:"
					+ Build.VERSION.SDK
					+ "\n"
					+ "U:"
					+ usrId
					+ "\n"
					+ "date:"
					+ m
					+ getString(R.string.month)
					+ d
					+ getString(R.string.day)
					+ h
					+ getString(R.string.hour)
					+ M
					+ getString(R.string.minute)
					+ "\n"
					+ "status:"
					+ ((resId == R.id.database_add_column_failed_dialog || resId == R.id.backup_failed_dialog) ? (hasBackup ? "1"
							: "2") : (hasBackup ? "3" : "4"));

			intent.putExtra(Intent.EXTRA_TEXT, message);
			intent = Intent
					.createChooser(
							intent,
							getString(R.string.message_table_column_update_failed_chooser_title));
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// hasBackupを保存
		outState.putBoolean(HAS_BACKUP, hasBackup);
		outState.putInt(RES_ID, resId);
	}

	public void onBackupStart() {
		// do nothing
	}

	/**
	 * A successful backup resumes startup through afterUpdateColumnTask; a failed one shows the
	 * backup failure dialog, which shares the column-failure layout.
	 */
	public void onBackupFinish(boolean backupResult) {
		if (backupResult) {
			afterUpdateColumnTask();
		} else {
			showDialog(R.id.backup_failed_dialog);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case INTENT_MODE_CROP: {
			Intent intent = new Intent();
			intent.setType("image/*");
			if (data != null && data.getExtras() != null) {
				intent.putExtras(data.getExtras());
			}
			setResult(Activity.RESULT_OK, intent);
			mixi_Statics.pickUri = null;
			mixi_Statics.getMode = false;
			break;
		}
		}

		finish();
	}

	/**
	 * onPreExecute resets the shared statics. doInBackground loads favorite ids and, for
	 * non-shortcut launches, checks news at most once per calendar day. onPostExecute starts
	 * logging threads, applies the chosen language, and then either opens the shortcut's album or
	 * runs VerChkTask.
	 */
	private class InitTask extends AsyncTask<Integer, Integer, Integer> {
		private ArrayList<AlbumPhotoInfo> favlist;

		private long last;

		protected void onPreExecute() {
			mixi_Statics.Initialize();
			favlist = new ArrayList<AlbumPhotoInfo>();

			last = pref.getLong("lastaccess", -1);
		}

		protected Integer doInBackground(Integer... params) {
			try {
				// Rows come newest first; rows with a null id are skipped, and a cancellation
				// check on each row returns -1.
				Cursor c = db.rawQuery(
						"select distinct * from favorite_album order by date DESC;",
						null);
				if (c.moveToFirst()) {
					do {
						if (isCancelled()) {
							return -1;
						}
						String ID = c.getString(c.getColumnIndex("id"));
						if (ID != null) {
							favlist.add(new AlbumPhotoInfo(ID, "", 0));
						}
					} while (c.moveToNext());
				}
				c.close();
			} catch (IllegalStateException e) {

			}
			// If the query throws IllegalStateException, the list published here holds whatever
			// was read before the failure.
			mixi_Statics.setFavlist(favlist);

			if (!shortCut) {
				// ニュース取得処理
				last = pref.getLong("lastaccess", -1);
				Calendar calendar = Calendar.getInstance();
				// Encodes today as year*10000 + month*100 + day, so month 7, day 5 contributes 705
				// and the value compares with the stored lastaccess.
				long access = (calendar.get(Calendar.YEAR) * 10000
						+ (calendar.get(Calendar.MONTH) + 1) * 100 + calendar
						.get(Calendar.DAY_OF_MONTH));
				// The news is parsed only when the stored day differs from today. Today's value is
				// then stored either way, so a second launch on the same day skips parsing.
				if (last != access) {
					skip_flg = XML_Parse.InfoParse(me, last);
					XML_Parse.UpdateParse();
				} else {
					skip_flg = true;
				}
				SharedPreferences.Editor editor = pref.edit();
				editor.putLong("lastaccess", access);
				editor.commit();
				// clear() only marks this editor's pending changes after the commit, and the
				// editor is not committed again.
				editor.clear();

				if (!skip_flg) {
					String[] xmltags = new String[] { "year", "month", "day",
							"title", "text", "list" };

					int infocount = 0;
					String date;
					String temp;
					// This re-read returns today's value, which was just committed, so an item is
					// counted when its date is today or later.
					long lastaccess = pref.getLong("lastaccess", -1);

					ArrayList<HashMap<String, String>> Info_list = XML_Parse
							.getInfo_list();
					for (int i = 0; i < Info_list.size(); i++) {
						HashMap<String, String> map = Info_list.get(i);
						date = "";
						// The first three tags, year, month and day, are padded: one character
						// becomes "/0"+value and two characters become "/"+value, while longer
						// values are left as they are. Month "7" and day "15" give "…/07/15";
						// removing the slashes gives a yyyymmdd number. Older items break out of
						// the loop; the others increment infocount.
						for (int j = 0; j < xmltags.length; j++) {
							temp = map.get(xmltags[j]);
							if (j < 3) {
								if (temp.length() < 2) {
									temp = "/0" + temp;
								} else if (temp.length() == 2) {
									temp = "/" + temp;
								}
								date += temp;
								if (j == 2) {
									long date_long = Long.parseLong(date
											.replace("/", ""));
									if (lastaccess > date_long) {
										break;
									} else
										infocount++;
								}
							}
						}
					}
					XML_Parse.setInfocount(infocount);
				}
			}

			return 0;
		}

		@Override
		public void onCancelled() {
			finish();
		}

		protected void onPostExecute(final Integer result) {
			if (result == -1) {
				finish();
			}

			// Logging and bug reporting run on two unsynchronized threads that are not awaited;
			// the next screen may open before they finish.
			if (!shortCut) {
				new Thread(new Runnable() {
					public void run() {
						logPost();
					}
				}).start();

				new Thread(new Runnable() {
					public void run() {
						bugReport();
					}
				}).start();
			}

			// 表示言語を設定に合わせる
			String defaultLang = getSharedPreferences("DISPLAY",
					Activity.MODE_PRIVATE).getString("LANG", "");
			// "EN" selects US and "JP" selects JAPAN; any other non-empty value keeps the current
			// default. The locale is applied to the base context's resources before the next
			// activity starts.
			if (defaultLang.length() > 0) {
				Locale locale = Locale.getDefault();
				if ("EN".equals(defaultLang)) {
					locale = Locale.US;
				} else if ("JP".equals(defaultLang)) {
					locale = Locale.JAPAN;
				}
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config,
						null);
			}

			// A shortcut launch finishes the splash and opens the album directory, with device set
			// to true, without a version check.
			if (shortCut) {
				finish();
				Intent intent = new Intent();
				intent.setClass(me, mixi_Album_Directory3.class);
				intent.putExtra("tag", album_name);
				intent.putExtra("album_id", table_id);
				intent.putExtra("device", true);
				startActivity(intent);
			} else {
				VerChkTask task = new VerChkTask();
				task.execute();
			}
		}
	}

	/**
	 * Handles pick and wallpaper launches with no background work. Wallpaper mode finishes this
	 * activity, and both modes open the default screen. In pick mode, the splash stays alive, so
	 * its next onResume takes the getMode branch and returns the chosen image.
	 */
	private class InitTask2 extends AsyncTask<Integer, Integer, Integer> {

		protected void onPreExecute() {
			mixi_Statics.Initialize();
		}

		protected Integer doInBackground(Integer... params) {
			return 0;
		}

		@Override
		public void onCancelled() {
			finish();
		}

		protected void onPostExecute(final Integer result) {
			if (mixi_Statics.setWallpaper) {
				finish();
			}

			String defaultDisplay = getSharedPreferences("DISPLAY",
					Activity.MODE_PRIVATE).getString("DEFAULT", "DEVICE");
			Intent intent = new Intent();
			if ("DEVICE".equals(defaultDisplay)) {
				intent.setClass(me, mixi_Device3.class);
			} else {
				intent.setClass(me, mixi_Album.class);
			}
			startActivity(intent);
		}
	}

	/*
	 * DBアップデートタスク
	 */
	public class UpdateTableTask extends AsyncTask<Integer, Integer, Integer> {
		private SQLiteStatement stmt;
		private ProgressDialog progress;
		private ArrayList<PhotoInfo> photoList = new ArrayList<PhotoInfo>();
		private int photoNum = 0;
		/**
		 * errFlg starts true and becomes false on any generic exception; SQLiteDiskIO records a
		 * disk I/O failure that onPostExecute reports separately.
		 */
		private boolean errFlg = true;
		private boolean SQLiteDiskIO = false;

		final static int SUCCESS = 0;
		final static int NOTFOUND = 1;
		final static int ERROR = 2;

		protected void onPreExecute() {
			super.onPreExecute();

			// A null cursor leaves photoNum at 0, so the bar's maximum is 0.
			Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					null, null, null, "datetaken ASC");
			if (c != null) {
				photoNum = c.getCount();
				c.close();
			}

			progress = new ProgressDialog(me);
			progress.setTitle(R.string.progress_content);
			progress.setMessage(getString(R.string.optimum));
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setCancelable(false);
			progress.setMax(photoNum);
			progress.setProgress(0);
			// Passing 0 under the FLAG_DIM_BEHIND mask clears the dimming behind the dialog.
			progress.getWindow().setFlags(0,
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progress.show();
		}

		@SuppressWarnings("unused")
		protected void onProgressUpdate(Integer... progres) {
			progress.setProgress(progres[0]);
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			// サムネイルデータ削除
			DatabaseHelper.reloadThumbs(db);
			// TMPファイル削除
			Util.deleteTmpFile(cr);

			// Any exception skips setTransactionSuccessful, so endTransaction rolls back every
			// change in this block, including the exclusion2 rebuild.
			db.beginTransaction(); // トランザクションを設定
			try {
				Cursor c = cr
						.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								null, null, null, "datetaken DESC");
				if (c == null) {
					// Returning here still runs the finally block, which rolls back the
					// transaction. NOTFOUND then follows the same continuation as ERROR in
					// onPostExecute.
					return NOTFOUND;
				}
				photoNum = c.getCount();
				if (c.moveToFirst()) {
					try {
						// 一旦exclusion2を消して、作り直す
						db.execSQL("DROP TABLE IF EXISTS exclusion2;");
						db.execSQL(DatabaseHelper.create_exclusion_table2());

						int i = 0;
						do {
							if (!c.isClosed()) {
								try {
									String filePath = c.getString(c
											.getColumnIndex("_data"));
									String ID = String.valueOf(c.getLong(c
											.getColumnIndex("_id")));
									File targetFile = new File(filePath);
									// Only rows whose file still exists on disk are collected, and
									// only those ids get rewritten later.
									if (targetFile.exists()) {
										PhotoInfo data = new PhotoInfo(ID, filePath);
										photoList.add(data);
										long addedDate = c.getLong(c
												.getColumnIndex("date_added"));
										ImageListManager imageListManager = new ImageListManager(
												cr, db);
										long dateLong = imageListManager
												.getDataLong(filePath);
										long dbDate = Long
												.parseLong(Util.dbFormatter
														.format(new Date(dateLong)));
										long androidDbDate = Long
												.parseLong(Util.dbFormatter
														.format(new Date(
																1000 * addedDate)));
									}
								} catch (StaleDataException e1) {
									// In a do-while, continue jumps straight to the loop
									// condition, so a stale row neither increments i nor publishes
									// progress.
									continue;
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
							++i;
							publishProgress(i);
						} while (!c.isClosed() && c.moveToNext());
					} catch (IllegalStateException e) {
						Log.w(getClass().getName(), e.getMessage());
					}
				}
				c.close();

				// Each collected photo updates three tables, changing id from the media id to the
				// file path. executeInsert runs the UPDATE even though it is named for inserts.
				for (PhotoInfo info : photoList) {
					// 画像のidがつながれているテーブルの中身のidをファイルパスに変えていく
					StringBuilder query = new StringBuilder();
					query.append("update gallery_title_table ");
					query.append(" set ");
					query.append("id = ?");
					query.append(" where id = ?");
					stmt = db.compileStatement(query.toString());
					stmt.bindString(1, info.filePath);
					stmt.bindString(2, info.id);
					stmt.executeInsert();
					stmt.close();

					StringBuilder query2 = new StringBuilder();
					query2.append("update upload_pause_table ");
					query2.append(" set ");
					query2.append("id = ?");
					query2.append(" where id = ?");
					stmt = db.compileStatement(query2.toString());
					stmt.bindString(1, info.filePath);
					stmt.bindString(2, info.id);
					stmt.executeInsert();
					stmt.close();

					StringBuilder query3 = new StringBuilder();
					query3.append("update exclusion ");
					query3.append(" set ");
					query3.append("id = ?");
					query3.append(" where id = ?");
					stmt = db.compileStatement(query3.toString());
					stmt.bindString(1, info.filePath);
					stmt.bindString(2, info.id);
					stmt.executeInsert();
					stmt.close();
				}

				// シークレットでないalbumテーブルのみ
				c = db.rawQuery("select * from album_table where secret = \"\"", null);
				if (c != null) {
					if (c.moveToFirst()) {
						do {
							for (PhotoInfo info : photoList) {
								String albumId = c.getString(c
										.getColumnIndex("table_id"));
								StringBuilder query = new StringBuilder();
								query.append("update ");
								query.append(albumId);
								query.append(" set ");
								query.append("id = ?");
								query.append(" where id = ?");
								stmt = db.compileStatement(query.toString());
								stmt.bindString(1, info.filePath);
								stmt.bindString(2, info.id);
								stmt.executeInsert();
								stmt.close();
							}
						} while (c.moveToNext());
					}
					c.close();
				}

				db.setTransactionSuccessful();
			} catch (SQLiteDiskIOException e) {
				SQLiteDiskIO = true;
			} catch (Exception e) {
				errFlg = false;
			} finally {
				db.endTransaction();
			}

			// This transaction runs even if the first one rolled back. It sets date for every
			// album, including secret ones, wherever ParamCacheManager returns a non-empty value.
			db.beginTransaction(); // トランザクションを設定
			try {
				Cursor c = db.rawQuery("select * from album_table", null);

				if (c != null) {
					if (c.moveToFirst()) {
						do {
							String albumId = c.getString(c
									.getColumnIndex("table_id"));
							StringBuilder query2 = new StringBuilder();
							query2.append("select id from ").append(albumId);
							Cursor cursor = db.rawQuery(query2.toString(),
									null);
							if (cursor != null) {
								if (cursor.moveToFirst()) {
									do {
										String ID = cursor.getString(cursor
												.getColumnIndex("id"));
										String date_long = ParamCacheManager
												.getLatestDate(ID);
										if (!date_long.equals("")) {
											StringBuilder query = new StringBuilder();
											query.append("update ");
											query.append(albumId);
											query.append(" set ");
											query.append("date = ?");
											query.append(" where id = ?");
											stmt = db
													.compileStatement(query
															.toString());
											stmt.bindString(1, date_long);
											stmt.bindString(2, ID);
											stmt.execute();
											stmt.close();
										}
									} while (cursor.moveToNext());
								}
								cursor.close();
							}
						} while (c.moveToNext());
					}
					c.close();
				}

				db.setTransactionSuccessful();
			} catch (SQLiteDiskIOException e) {
				SQLiteDiskIO = true;
			} catch (Exception e) {
				errFlg = false;
			} finally {
				db.endTransaction();
			}
			// Only a generic exception sets errFlg false. A disk I/O failure returns ERROR with
			// SQLiteDiskIO set.
			return (errFlg && !SQLiteDiskIO) ? SUCCESS : ERROR;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			try {
				progress.dismiss();
			} catch (IllegalArgumentException e) {

			}

			ArrayList<AlbumInfo> device_album_list = new ArrayList<AlbumInfo>();
			String query = "select * from album_table";
			Cursor c = db.rawQuery(query, null);
			if (c.moveToFirst()) {
				do {
					device_album_list.add(new AlbumInfo(c.getString(c
							.getColumnIndex("table_id")), c.getString(c
							.getColumnIndex("album_name")), c.getString(c
							.getColumnIndex("secret")), ""));
				} while (c.moveToNext());
			}
			c.close();

			if (result == SUCCESS) {
				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(me);
				pref.edit().putBoolean("ID_UPDATE_FINISH", true).commit();

				if (!mixi_Statics.getMode) {
					Splash2.this.task = new InitTask();
					Splash2.this.task.execute(0);
				} else {
					InitTask2 task = new InitTask2();
					task.execute(0);
				}
			} else if (SQLiteDiskIO) {
				AlertDialog.Builder alert = new AlertDialog.Builder(me);
				alert.setMessage(R.string.capacity_shortage);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.dismiss();

						if (!mixi_Statics.getMode) {
							Splash2.this.task = new InitTask();
							Splash2.this.task.execute(0);
						} else {
							InitTask2 task = new InitTask2();
							task.execute(0);
						}
					}
				});
				alert.create().show();
			} else {
				if (!mixi_Statics.getMode) {
					Splash2.this.task = new InitTask();
					Splash2.this.task.execute(0);
				} else {
					InitTask2 task = new InitTask2();
					task.execute(0);
				}
			}
		}
	}

	/**
	 * Picks the language code: explicit LANG "EN" gives "eng" and "JP" gives "jpn", while another
	 * non-empty value leaves it empty. With no LANG, the default locale's ISO3 country "JPN" gives
	 * "jpn" and anything else gives "eng". The code is posted, and the parsed reply drives
	 * onPostExecute.
	 */
	public class VerChkTask extends AsyncTask<String, String, ArrayList<String>> {

		String langCd = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(String... params) {
			ArrayList<String> result = new ArrayList<String>();

			String defaultLang = getSharedPreferences("DISPLAY",
					Activity.MODE_PRIVATE).getString("LANG", "");
			if (defaultLang.length() > 0) {
				if ("EN".equals(defaultLang)) {
					langCd = "eng";
				} else if ("JP".equals(defaultLang)) {
					langCd = "jpn";
				}
			} else {
				String lang = Locale.getDefault().getISO3Country();
				if ("JPN".equals(lang)) {
					langCd = "jpn";
				} else {
					langCd = "eng";
				}
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("lang_cd", langCd);

			HttpUtil httpUtil = new HttpUtil(getApplicationContext());
			String httpRes = httpUtil.doPost("/notification/piqup-connect/",
					httpUtil.createParamater(map));

			if (httpRes.length() > 0) {
				try {
					OhfotoJSONUtil userResistResJson = new OhfotoJSONUtil(
							httpRes);
					String registResCode = (String) userResistResJson.getSysMsg().get(
							"code");
					// On code "200" or "400", the lists are filled and [version code, message] is
					// returned. Any other code returns an empty list; a JSON error or an empty
					// response returns null.
					if (registResCode.equals("200")
							|| registResCode.equals("400")) {
						svrVer = OhfotoJSONUtil.getList(userResistResJson
								.getArray("apl_ver"));
						svrVerMsg = OhfotoJSONUtil.getList(userResistResJson
								.getArray("apl_ver_msg"));
						svrVerUri = OhfotoJSONUtil.getList(userResistResJson
								.getArray("apl_ver_uri"));

						String svrVerCode = OhfotoJSONUtil.getStringOrBlank(
								userResistResJson.getRoot(), "apl_ver_code");
						String updateMsg = OhfotoJSONUtil.getStringOrBlank(
								userResistResJson.getRoot(), "msg");
						result.add(0, svrVerCode);
						result.add(1, updateMsg);
					}
				} catch (JSONException e) {
					result = null;
				}

			} else {
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);

			// 設定を取得
			SharedPreferences dPre = getSharedPreferences("DISPLAY",
					Activity.MODE_PRIVATE);
			defaultDisplay = dPre.getString("DEFAULT", "DEVICE");

			// A null or short result skips both notifications and goes straight to the next
			// screen.
			if (result == null || result.size() < 2) {
				nextActivity();
			} else {
				// アプリ名、versionnameとversioncodeを取得
				String pName = getPackageName();
				PackageInfo pinfo = null;
				try {
					pinfo = getPackageManager().getPackageInfo(pName,
							PackageManager.GET_INSTRUMENTATION);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				String aplVer = pinfo.versionName;
				int aplVerCode = pinfo.versionCode;

				// サーバーから取得したバージョンコードとの比較
				// A non-integer value is treated as the installed one.
				int svrVerCode;
				try {
					svrVerCode = Integer.parseInt(result.get(0));
				} catch (NumberFormatException e) {
					svrVerCode = aplVerCode;
				}
				String msg = result.get(1);

				// NEW版の通知 バージョンコードの比較
				if (aplVerCode < svrVerCode) {
					// テロップと通知の表示
					uri = Uri.parse("market://details?id=" + pName);
					intent = new Intent(Intent.ACTION_VIEW, uri);

					pIntent = PendingIntent.getActivity(
							getApplicationContext(), 0, intent, 0);

					nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

					notification = new Notification();
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.icon = R.drawable.icon;
					notification.tickerText = msg;
					notification.setLatestEventInfo(getApplicationContext(),
							getString(R.string.notification_telop), msg,
							pIntent);

					nManager.notify(1, notification);
				}

				// 更新情報を通知
				if (svrVer != null) {
					for (int i = 0; i < svrVer.size(); i++) {
						if (svrVer.get(i).equals(aplVer)) {

							// 更新メッセージが未設定の場合は処理しない
							if (svrVerMsg.get(i).length() == 0) {
								continue;
							}

							if (svrVerUri.get(i).length() != 0) {
								uri = Uri.parse(svrVerUri.get(i));
								intent = new Intent(Intent.ACTION_VIEW, uri);
							} else {
								intent = new Intent();
							}

							pIntent = PendingIntent.getActivity(
									getApplicationContext(), 0, intent, 0);

							nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

							notification = new Notification();
							notification.flags = Notification.FLAG_AUTO_CANCEL;
							notification.icon = R.drawable.icon;
							notification.tickerText = svrVerMsg.get(i);
							notification.setLatestEventInfo(
									getApplicationContext(),
									getString(R.string.notification_telop),
									svrVerMsg.get(i), pIntent);

							nManager.notify(2, notification);
						}
					}
				}
				// The next screen opens after the notification checks, whether or not any
				// notification was posted.
				nextActivity();
			}
		}
	}
}
