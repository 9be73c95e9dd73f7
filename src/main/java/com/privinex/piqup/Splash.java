/*
 * Splash runs the app's start-up sequence and then hands off to the main screen. onCreate loads
 * the layout, fills static settings in mixi_Statics, clears temp files, starts push registration
 * and logs the login state. onResume sorts the launch into one of three cases (an external pick or
 * wallpaper request, a home-screen shortcut, or a normal start), checks free space on a first
 * install, and calls afterUpdateColumnTask. That method starts InitTask for normal starts or
 * InitTask2 for pick mode. InitTask loads favorites and thumbnails and parses the info XML; it
 * then either opens the shortcut album or runs VerChkTask, whose onPostExecute posts version
 * notices and calls nextActivity. Across these steps the code shares the mixi_Statics statics, the
 * shortCut fields and the timing fields that sendFlurry reports.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Pair;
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
import android.widget.Toast;

import com.cf.common.android.push.LiApiHandler;
import com.cf.common.android.push.LiMessageHandler;
import com.cf.common.android.push.Linno;
import com.cf.yahoo.android.yconnect.YahooConnect;
import com.privinex.piqup.asynctask.CreateBackUpTask;
import com.privinex.piqup.asynctask.UpdateColumnTask;
import com.privinex.piqup.common.FlurryWrapper;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.mixi_Album;
import com.privinex.piqup.mixi.mixi_Album_Directory3;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.mixi.mixi_Statics;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Three callback interfaces feed back into the same flow. A successful column update
 * (onUpdateColumnTaskFinished) and a successful backup (onBackupFinish) both continue into
 * afterUpdateColumnTask. The failure dialogs route their buttons to onClick.
 */
public class Splash extends AdActivity implements UpdateColumnTask.UpdateColumnTaskListener,
		DialogInterface.OnClickListener, CreateBackUpTask.BackupInterface {
	private LinearLayout black;
	/**
	 * InitTask stores XML_Parse.InfoParse's result here, or true when the XML was already parsed
	 * today. Only when it is false does the info-count loop run.
	 */
	private boolean skip_flg=false;
	private SharedPreferences pref;
	/**
	 * svrVer, svrVerMsg and svrVerUri are parallel lists: index i of each describes one version
	 * notice. VerChkTask replaces all three from the server response and reads them together in
	 * onPostExecute.
	 */
	private ArrayList<String> svrVer = new ArrayList<String>();
	private ArrayList<String> svrVerMsg = new ArrayList<String>();
	private ArrayList<String> svrVerUri = new ArrayList<String>();
	/**
	 * This is true only for an ACTION_VIEW launch that carries both the "tag" and "album_id"
	 * extras. In that case InitTask skips XML parsing and login posting and opens that album
	 * directly.
	 */
	public boolean shortCut = false;
	public String album_name = "";
	public String table_id = "";
	// Notification取得用
	public Intent intent;
	/**
	 * uri, intent, pIntent, nManager and notification are overwritten by each notification that
	 * VerChkTask.onPostExecute builds; none of them keeps a value between the two notices.
	 */
	public Uri uri;
	public NotificationManager nManager;
	public PendingIntent pIntent;
	public Notification notification;

	// SDCARD空き容量の最小バイト数
	private static final long LOW_DISK_THRESHOLD = 20 * 1024 * 1024;
	
	/**
	 * Every intent that leaves the splash for the next screen carries this key with the value
	 * true.
	 */
	public static final String   FROM_SPLASH    = "FROM_SPLASH";
	public static String      	 SP_UPD_THUMBDB = "sp_upd_thumbdb";
	/**
	 * This is a zero-length array used only as a monitor. DatabaseUpdate sets
	 * mixi_Statics.detabaseMoveFlg inside it and calls notify, which wakes one thread waiting on
	 * this object.
	 */
	public static final Object[] START_GET_LOCK = new Object[0];

	// Linno
	private Linno        mLinno;

	// 状態保存用キー
	private static final String HAS_BACKUP = "HAS_BACKUP";
	private static final String RES_ID    = "RES_ID";
	/**
	 * These keys carry hasBackup, resId and showLowDiskAlert across activity recreation;
	 * onSaveInstanceState writes them and onCreate reads them back.
	 */
	private static final String SHOW_LOW_DISK_ALERT = "SHOW_LOW_DISK_ALERT";
	
	/**
	 * me is the activity itself. Inner tasks, threads and Flurry calls use it as their Context.
	 */
	private Activity me;
	private LiApiHandler.LiApiHandlerListener mListener;
	private LiMessageHandler mMessage;

	private ContentResolver cr;
	/**
	 * VerChkTask.onPostExecute assigns this from the DISPLAY preference "DEFAULT" (default
	 * "DEVICE"). nextActivity reads it to choose between mixi_Device3 and mixi_Album, so that
	 * assignment must happen before nextActivity runs.
	 */
	private String defaultDisplay = "";
	/**
	 * A fresh map is assigned in many places, including worker threads, so its contents describe
	 * whichever event was logged last.
	 */
	private Map<String, String> flurryMap = new HashMap<String, String>();
	/**
	 * This is the elapsed-realtime mark taken in onCreate. sendFlurry subtracts it to get the
	 * total splash duration.
	 */
	private long start;
	/**
	 * Only the InitTask is kept here, so onDestroy can cancel it; the InitTask2 instance is never
	 * stored.
	 */
	private InitTask task;
	
	// スプラッシュのタイムプロファイル用
	private long networkSpendTimeJson;
	private long networkSpendTimeXml;
	private long convertSpendTime;
	private long dialogSpendTime;
	
	// サムネイルイメージ
	public HashMap<String, String> thumList = new HashMap<String, String>();
	private int convertCount = 0;
	
	/**
	 * onCreateDialog sets this to true when the oldest backup file is newer than fourteen days.
	 * onClick turns it into the status digit in the support mail.
	 */
	private boolean hasBackup = false;
	/**
	 * This records which failure dialog was built most recently, so that onClick can choose
	 * between status digits 1/2 and 3/4.
	 */
	private int resId;
	// --------------------
	// スプラッシュ sd空き不足処理
	// --------------------
	private boolean showLowDiskAlert = false;
	private Move2SDDialog move2ssdialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// After a restart, the dialog-related state is restored so that onClick still writes the
		// right status digit.
		if(savedInstanceState != null){
			hasBackup = savedInstanceState.getBoolean(HAS_BACKUP, false);
			resId = savedInstanceState.getInt(RES_ID);
			showLowDiskAlert = savedInstanceState.getBoolean(SHOW_LOW_DISK_ALERT);
		}

		start = SystemClock.elapsedRealtime();

		// If inflating the layout throws, the code requests a GC, waits 200 ms and tries once
		// more. A second failure is swallowed and onCreate carries on.
		try {
			setContentView(R.layout.splash);
		} catch (Exception e1) {
			System.gc();
			try {
				Thread.sleep(200);
				setContentView(R.layout.splash);
			} catch (Exception e2) {
			}
		}
		
		// バックグランド
		try {
			((LinearLayout) findViewById(R.id.background))
					.setBackgroundResource(R.drawable.splash_android);
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}

		// An ACTION_VIEW intent with data shows its "pid" query parameter in a toast. The same
		// action is examined again in onResume for shortcut extras.
		Uri data = getIntent().getData();
		String action = getIntent().getAction();
		if(Intent.ACTION_VIEW.equals(action) && data != null){
			String pid = data.getQueryParameter("pid");
			Toast.makeText(this, "NPJ Init => " + pid, Toast.LENGTH_LONG).show();
		}
		
		// flag set
		Util.setDebugMode(this);
		cr = this.getContentResolver();
		me = this;
		// The error reporter is set up with this activity before any later step that could fail.
		ErrorReporter.setup(me);
		// This black overlay is made visible in onResume for external pick requests and shortcut
		// launches.
		black = (LinearLayout) findViewById(R.id.black);

		// アカウント数
		mixi_Statics.mymixi_count = Integer
				.parseInt(getResources().getString(R.string.mymixi_count));
		// mymixi_count comes from parsing a string resource. A value that isn't an integer would
		// throw NumberFormatException here in onCreate.
		mixi_Statics.explain = getResources().getString(R.string.mymixi_explain,Integer.valueOf(mixi_Statics.mymixi_count));

		// tempフォルダのファイル削除
		Util.deleteTmpFile(getContentResolver());
		
		startGCM();
		
		// Yahoo Boxのログイン状態チェック
		Pair<String, String> tokens = YahooConnect.getTokens(me);
		// An empty map is passed, so the logged event carries only its name.
		Map<String, String> fmap = new HashMap<String, String>();
		
		FlurryWrapper.start(me);
		
		// The user counts as logged in only if both tokens pass Util.checkStr. A null pair or
		// either failing token logs the not-logged-in event. The session is opened and closed
		// around this single event.
		if ( tokens != null &&
			(Util.checkStr(tokens.first) && Util.checkStr(tokens.second)) ) {
			// ログイン実施中
			FlurryWrapper.putData("CFLOG_YBOX_YBOXUSER", fmap);
			
		} else {
			// ログインが未実施
			FlurryWrapper.putData("CFLOG_YBOX_NOT_YBOXUSER", fmap);
		}
		FlurryWrapper.close(this.getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// startActivityForResultからの起動
		if (mixi_Statics.getMode) {

			// 呼び出し元への戻り値設定
			if(mixi_Statics.pickUri == null){
				// getMode is already true here, so the activity is resuming after a pick flow it
				// started. With no picked URI it simply finishes.
				mixi_Statics.getMode = false;
				this.finish();
			}else{
				// The picked URI goes back to the caller with RESULT_OK. Both statics are then
				// cleared so that the next launch is not mistaken for a returning pick.
				Intent intent = new Intent();
				intent.setData(mixi_Statics.pickUri);
				this.setResult(Activity.RESULT_OK,intent);

				mixi_Statics.pickUri = null;
				mixi_Statics.getMode = false;

				this.finish();
			}

		}
		else {
			if (!mixi_Statics.getMode) {
				Intent gIntent = getIntent();
				// 外部からの呼び出し
				if (Intent.ACTION_GET_CONTENT.equals(gIntent.getAction())
						|| Intent.ACTION_PICK.equals(gIntent.getAction()) ||
						Intent.ACTION_SET_WALLPAPER.equals(gIntent.getAction())) {

					// Pick mode is recorded globally, and afterUpdateColumnTask uses it to start
					// InitTask2 instead of InitTask. The caller's intent is kept in
					// mixi_Statics.gIntent.
					mixi_Statics.getMode = true;
					//対象アプリのIntentを取得
					mixi_Statics.gIntent = gIntent;
					//黒基調の背景へ
					black.setVisibility(View.VISIBLE);
					// Flurry is only started when a user id has already been stored by logPost's
					// registration.
					SharedPreferences usrPre = getSharedPreferences(
							"USRINFO", Context.MODE_PRIVATE);
					String usrId = usrPre.getString("USRID", "");
					if (usrId != null && usrId.length() > 0) {
						flurryMap = new HashMap<String, String>();
						String  lang = java.util.Locale.getDefault().getISO3Country();
						flurryMap.put("Langage", lang);
						FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
						FlurryAgent.setUserId(usrId);
						FlurryAgent.logEvent(gIntent.getAction(),flurryMap);
						FlurryAgent.onPageView();
						FlurryAgent.setReportLocation(false);
					}

				} else if (Intent.ACTION_VIEW.equals(gIntent.getAction())) {
					// A shortcut launch needs both extras. If either is missing, the code falls
					// back to a normal start but keeps the black overlay.
					shortCut = true;
					album_name = gIntent.getStringExtra("tag");
					table_id = gIntent.getStringExtra("album_id");
					if (album_name == null || table_id == null){
						shortCut = false;
					}
					//黒基調の背景へ
					black.setVisibility(View.VISIBLE);
					SharedPreferences usrPre = getSharedPreferences(
							"USRINFO", Context.MODE_PRIVATE);
					String usrId = usrPre.getString("USRID", "");
					if (usrId != null && usrId.length() > 0) {
						flurryMap = new HashMap<String, String>();
						String  lang = java.util.Locale.getDefault().getISO3Country();
						flurryMap.put("Langage", lang);
						FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
						FlurryAgent.setUserId(usrId);
						FlurryAgent.logEvent(gIntent.getAction(),flurryMap);
						FlurryAgent.onPageView();
						FlurryAgent.setReportLocation(false);
						FlurryAgent.logEvent("piqup_start_from_shortcut",flurryMap);
					}

				}else{
					// A plain launch clears both flags, so stale values from an earlier pick or
					// shortcut run are not reused.
					mixi_Statics.getMode = false;
					shortCut = false;
				}

			}

			// An already-installed app skips the free-space check. Otherwise the Yahoo-app
			// preference is set to true and the storage the app is installed on is checked.
			if(Util.isInstalled()){
				afterUpdateColumnTask();
			}else{
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				pref.edit().putBoolean(mixi_Statics.SHARED_PREF_YAHOO_APP, true).commit();

				// ボリューム確認
				final Map<Integer,Long> volume = Util.getVolume();

				// A storage type missing from the volume map is treated as 0 bytes, so it always
				// falls below the 20*1024*1024 = 20,971,520-byte threshold and shows the dialog.
				long vol_device = 0;
				if(volume.containsKey(Util.STORAGE_DEVICE)){
					vol_device = volume.get(Util.STORAGE_DEVICE);
				}

				long vol_sd = 0;
				if(volume.containsKey(Util.STORAGE_SD)){
					vol_sd = volume.get(Util.STORAGE_SD);
				}

				// Only the install storage is compared. Any storage type other than the device
				// goes through the SD branch.
				if(Util.STORAGE_DEVICE.intValue() == Util.getInstallStorage()){
					if (vol_device < LOW_DISK_THRESHOLD) {
						// The volume_nothing dialog's OK button finishes the activity, so start-up
						// stops here.
						showDialog(R.id.volume_nothing);
					} else {
						afterUpdateColumnTask();
					}
				}else{
					if (vol_sd < LOW_DISK_THRESHOLD) {
						showDialog(R.id.volume_nothing);
					} else {
						afterUpdateColumnTask();
					}
				}
			}
		}
	}

	/**
	 * Callers include onResume, a successful column update, a successful backup and the
	 * volume-warning dialog. The method compares the stored "CURRENTVER" with the installed
	 * versionName. On a first run (empty stored value) it asks the launcher for a shortcut when
	 * the backup folder does not exist. Either way it then starts InitTask or InitTask2 according
	 * to getMode, and finally records the current version.
	 */
	private void afterUpdateColumnTask() {
		PackageInfo pinfo = null;
		// pref must be set here, before either task executes, because InitTask.onPreExecute and
		// doInBackground read "lastaccess" from it.
		pref = PreferenceManager.getDefaultSharedPreferences(me);
		try {
			String pName = getPackageName();
			pinfo = getPackageManager().getPackageInfo(pName, PackageManager.GET_INSTRUMENTATION);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		String aplVer = pinfo.versionName;

		String pastVer = pref.getString("CURRENTVER", "");
		SharedPreferences.Editor editor = pref.edit();
		// The thumbnail directory is created before any task starts.
		Util.createThumnailDirectory();
			if(pastVer.length()>0){
				if(!mixi_Statics.getMode){
					task = new InitTask();
					task.execute(0);
				}else{
					InitTask2 task = new InitTask2();
					task.execute(0);
				}
			}
			else{
				// バックアップ用のフォルダがなければショートカットを作成
				File bpdir = new File(Util.getBackupDirectory());
				// The shortcut intent is ACTION_VIEW aimed at Splash with no "tag" or "album_id"
				// extras. Launching from it therefore reaches onResume's ACTION_VIEW branch with
				// shortCut reset to false.
				if(!bpdir.exists()){
					Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
					shortcutIntent.setClassName(me, Splash.class.getName());
					Intent intent = new Intent();
					intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
					intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
					Parcelable iconResource = Intent.ShortcutIconResource.fromContext(me, R.drawable.icon);
					intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,iconResource);
					intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
					sendBroadcast(intent);
				}

				if(!mixi_Statics.getMode){
					task = new InitTask();
					task.execute(0);
				}else{
					InitTask2 task = new InitTask2();
					task.execute(0);
				}
			}
		// The task runs asynchronously, so the new version is stored without waiting for it to
		// finish.
		editor.putString("CURRENTVER", aplVer);
		editor.commit();
	}

	// ユーザー登録とFlurryセッション開始
	private void logPost() {
		// logPost runs on a worker thread started from InitTask.onPostExecute. When auReleaseFlg
		// is set, the registration post is skipped and only the Flurry session part runs.
		SharedPreferences usrPre = getSharedPreferences("USRINFO",
				Context.MODE_PRIVATE);
		if (!mixi_Statics.auReleaseFlg) {
			String individual = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
			Cursor c = null;
			int devicePhotoCnt = 0;
			try{
				// The number of rows in the external MediaStore images table is sent as
				// device_photo_cnt. A null cursor or a NullPointerException leaves it at 0.
				c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
				if(c!=null){
					devicePhotoCnt = c.getCount();
					if(!c.isClosed())
						c.close();
				}
			}catch(NullPointerException e){
				devicePhotoCnt = 0;
			}
			String usrId = usrPre.getString("USRID", "");
			HttpUtil httpUtil = new HttpUtil(me);
			HashMap<String, String> map = new HashMap<String, String>();
			// With no stored id, the device registers, and the returned user_id is saved when the
			// response code is "200" or "400".
			if(usrId.length() == 0){
				map.put("individual_number", individual);
				map.put("device", getString(R.string.device));
				map.put("app_id", getString(R.string.app_id));
				map.put("device_photo_cnt", String.valueOf(devicePhotoCnt));
				// user regist API
				String httpRes = httpUtil.doPost("/connect-user/regist/", httpUtil.createParamater(map));
				try {
					// JSONUtil instantiate
					OhfotoJSONUtil userResistResJson = new OhfotoJSONUtil(httpRes);

					String user_id = OhfotoJSONUtil.getStringOrBlank(userResistResJson.getRoot(), "user_id");
					String registResCode = (String)userResistResJson.getSysMsg().get("code");

					if (registResCode.equals("200")
						|| registResCode.equals("400")) {
						
						SharedPreferences.Editor edit = usrPre.edit();
						// user id保存
						edit.putString("USRID", user_id);
						edit.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				// With an existing id, the same endpoint is posted again with user_id added, and
				// the response is ignored.
				if((usrId!=null) && (usrId.length()>0)){
					map.put("user_id", usrId);
					map.put("individual_number", individual);
					map.put("device", getString(R.string.device));
					map.put("app_id", getString(R.string.app_id));
					map.put("device_photo_cnt", String.valueOf(devicePhotoCnt));
					httpUtil.doPost("/connect-user/regist/", httpUtil.createParamater(map));
				}
			}
		}
		// USRID is read again so that an id saved by the registration above is used for the Flurry
		// session.
		String usrId = usrPre.getString("USRID", "");
		if ((usrId != null) && (usrId.length() > 0)) {
			flurryMap = new HashMap<String, String>();
			String lang = java.util.Locale.getDefault().getISO3Country();
			flurryMap.put("Langage", lang);
			FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
			FlurryAgent.setUserId(usrId);
			FlurryAgent.onPageView();
			FlurryAgent.setReportLocation(false);
		}
	}
	
	/**
	 * A stored "err_detail" triggers ErrorReporter.bugreport. The whole BUG_PRE store is then
	 * cleared whether or not a report was sent, so each stored error gets one attempt.
	 */
	private void bugReport(){
		SharedPreferences bugPre = getSharedPreferences("BUG_PRE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = bugPre.edit();
		String buginfo = bugPre.getString("err_detail", "");
		if((buginfo!=null) && (buginfo.length()>0)){
			ErrorReporter.bugreport(me);
		}
		editor.clear();
		editor.commit();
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
		// The Flurry session ends when the activity stops; the many onStartSession calls elsewhere
		// reopen it as needed.
		FlurryAgent.onEndSession(me);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * An event is logged only when more than 5000 ms have passed since onCreate and a user id
	 * exists. For example, a spend of 7300 ms gives (int)(7300/1000) = 7 seconds for setSeconds,
	 * plus the raw millisecond timings.
	 */
	public void sendFlurry() {

		long spend = SystemClock.elapsedRealtime() - start;
		// flurry log
		if (spend > 5 * 1000) {

			SharedPreferences usrPre = getSharedPreferences(
					"USRINFO", Context.MODE_PRIVATE);
			String usrId = usrPre.getString("USRID", "");
			if (usrId!=null && usrId.length()>0){

				flurryMap = new HashMap<String,String>();
				String  lang = java.util.Locale.getDefault().getISO3Country();
				flurryMap.put("Langage", lang);
				FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
				FlurryAgent.setUserId(usrId);
				FlurryAgent.onPageView();
				FlurryAgent.setReportLocation(false);
				flurryMap = FlurryWrapper.setSeconds((int)(spend / 1000), "sec", flurryMap);
				flurryMap.put("DeviceName", Util.getDeviceTypeName());
				flurryMap.put("SPLASH_SPEND_TIME", String.valueOf(spend));
				flurryMap.put("SPLASH_NETWORK_SPEND_TIME_JSON", String.valueOf(networkSpendTimeJson));
				flurryMap.put("SPLASH_NETWORK_SPEND_TIME_XML", String.valueOf(networkSpendTimeXml));
				flurryMap.put("SPLASH_CONVERT_SPEND_TIME", String.valueOf(convertSpendTime));
				flurryMap.put("SPLASH_DIALOG_SPEND_TIME", String.valueOf(dialogSpendTime));
				flurryMap.put("SPLASH_CONVERT_COUNT", String.valueOf(convertCount));
				FlurryAgent.logEvent("timetryal_splash_5sec_over",flurryMap);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling a running InitTask leads to its onCancelled, which calls finish.
		if (task != null &&task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
			task = null;
		}
		
		// The view tree is cleared before the views are detached, releasing drawables held by the
		// splash layout.
		FrameLayout root_view = (FrameLayout) findViewById(R.id.root_view);
		cleanupView(root_view);
		root_view.removeAllViews();
		root_view.removeAllViewsInLayout();
		
		FlurryWrapper.close(this);
	}

	/**
	 * InitTask is the normal start path. In the background it loads favorites and the thumbnail
	 * map into mixi_Statics, parses the info XML at most once per day, and logs the remaining
	 * storage. On the UI thread it then starts logging threads, applies the language setting, and
	 * either opens a shortcut album or runs VerChkTask.
	 */
	private class InitTask extends AsyncTask<Integer, Integer, Integer> {
		private ArrayList<AlbumPhotoInfo> favlist;
		private long last;

		@Override
		protected void onPreExecute() {
			// mixi_Statics is reset on the UI thread before any background work fills it.
			mixi_Statics.Initialize();

			favlist = new ArrayList<AlbumPhotoInfo>();

			last = pref.getLong("lastaccess",-1);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try {
				// A 300 ms pause comes before the database reads.
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			////前回のお気に入りとデータベース状態を入手
			Cursor c = null;
			try {
				// Favorites are read newest first. Each row with a non-null "id" becomes an
				// AlbumPhotoInfo with an empty name and 0. The cancel flag is checked on every
				// row, and a cancel returns -1.
				c = db.rawQuery("select distinct * from favorite_album order by date DESC;",null);
				if (c != null) {
					if (c.moveToFirst()) {
						do {
							if(isCancelled()){
								return -1;
							}
							String ID = c.getString(c.getColumnIndex("id"));
							if (ID != null) {
								favlist.add(new AlbumPhotoInfo(ID,"",0));
							}
						} while (c.moveToNext());
					}
					if (!c.isClosed()) {
						c.close();
					}
				}
			} catch (IllegalStateException e) {
			}
			
			// The list is stored even when the query threw IllegalStateException, so it may be
			// partial or empty.
			mixi_Statics.setFavlist(favlist);

			try {
				// On SQLiteException the thumbnail table is rebuilt with reloadThumbs and read
				// once more. A second failure leaves thumList as it was.
				thumList = DatabaseHelper.getThumList(db);
				mixi_Statics.thumList = thumList;
			} catch (SQLiteException e) {
				try {
					DatabaseHelper.reloadThumbs(db);
					thumList = DatabaseHelper.getThumList(db);
					mixi_Statics.thumList = thumList;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//----------------------------------
			// google parse net work spend time measure
			//----------------------------------
			networkSpendTimeXml = SystemClock.elapsedRealtime();


			///ＸＭＬ解析を行う
			if (!shortCut){
				// lastaccess holds the previous visit's day as a yyyymmdd number, or -1 when none
				// is stored.
				last = pref.getLong("lastaccess",-1);

				Calendar calendar = Calendar.getInstance();
				// Calendar.MONTH is zero-based, hence the +1. For month index 2 and day 7 the
				// value is year*10000 + 3*100 + 7, that is, year*10000 + 307.
				long access = (calendar.get(Calendar.YEAR)*10000+(calendar.get(Calendar.MONTH) + 1)*100+calendar.get(Calendar.DATE));
				// A relaunch on the same day skips the XML parse and sets skip_flg to true.
				if (last != access) {
					skip_flg = XML_Parse.InfoParse(me,last);
					XML_Parse.UpdateParse();

					// The display settings are logged on a separate thread, using the defaults
					// shown when a key is missing: wallpaper 0, "DEVICE", video on, and the other
					// switches off.
					new Thread(new Runnable(){
			    		  public void run(){
			    			  /////ログ送信用
			    			  flurryMap = new HashMap<String,String>();
			    			  SharedPreferences pre = getSharedPreferences(
										"DISPLAY", Context.MODE_PRIVATE);
			    			  int bgTag = pre.getInt("BACKGROUNDTAG", 0);
			    			  flurryMap.put("WallPaper", ""+bgTag);
			    			  String defaltDisplay = pre.getString("DEFAULT","DEVICE");
							  flurryMap.put("DISPLAY_DEFAULT", ""+defaltDisplay);
							  boolean sortDisplayFlg = pre.getBoolean("SORTDISPLAY",false);
			    			  flurryMap.put("DISPLAY_SORT_ON", ""+sortDisplayFlg);
			    			  boolean dateDisplayFlg = pre.getBoolean("DATEDISPLAY",false);
							  flurryMap.put("DISPLAY_DATE_ON", ""+dateDisplayFlg);
							  boolean decoDisplayFlg = pre.getBoolean("DECODISPLAY",false);
							  flurryMap.put("DISPLAY_DECO_ON", ""+decoDisplayFlg);
							  boolean videoDisplayFlg = pre.getBoolean("VIDEODISPLAY",true);
							  flurryMap.put("DISPLAY_VIDEO_ON", ""+videoDisplayFlg);
							  FlurryAgent.logEvent("setting_data",flurryMap);
						  }
					  }).start();
				}
				else{
					skip_flg = true;
				}
				SharedPreferences.Editor editor = pref.edit();
				// "lastaccess" becomes today; the count loop below compares entries against the
				// previous visit (last).
				editor.putLong("lastaccess", access);
				editor.commit();
				editor.clear();
				
				// This counts the info entries dated on or after the previous visit.
				if (!skip_flg) {
						// Only the first three tags (year, month, day) feed the date; for the
						// other indices the j < 3 test does nothing.
						String[] xmltags = new String[]{
							"year",
							"month",
							"day",
							"title",
							"text",
							"list"
						};

					//全ての情報リストを取得
					int infocount = 0;
				    long lastaccess = last;
					ArrayList<HashMap<String, String>> Info_list = XML_Parse
							.getInfo_list();
					for (int i = 0; i < Info_list.size(); i++) {
						HashMap<String, String> map = Info_list.get(i);
						String date = "";
						for (int j=0;j<xmltags.length;j++){
							String temp = map.get(xmltags[j]);
							// A one-character value becomes "/0" + value and a two-character value
							// "/" + value; longer values such as a four-digit year are left as
							// they are. For a year Y with month "3" and day "15", date builds as Y
							// + "/03" + "/15", and removing the slashes gives the number Y0315.
							if (j < 3) {
								if (temp.length() < 2) {
									temp = "/0"+temp;
								} else if (temp.length() == 2) {
									temp = "/"+temp;
								}
								date += temp;
								if(j==2){
									long date_long = Long.parseLong(date.replace("/",""));
									// An entry older than lastaccess stops the tag loop for that
									// entry only; the outer loop moves on to the next entry. With
									// lastaccess -1, every entry is counted.
									if(lastaccess>date_long){
										break;
									}else{
										infocount++;
									}
								}
							}
						}
					}
					XML_Parse.setInfocount(infocount);
				}
				networkSpendTimeXml = SystemClock.elapsedRealtime() - networkSpendTimeXml;
			}
    		
    		// 残り容量のログ送信
    		try {
				// Remaining space on the install storage is logged in MB, under a different event
				// for SD and device storage. For example, 52,428,800 bytes / 1,048,576 gives "50".
				int storage_type = Util.getInstallStorage();
				Map<Integer,Long> remain = Util.getVolume();
				if(remain.containsKey(storage_type)){
					long data = remain.get(storage_type);
					if(storage_type == Util.STORAGE_SD.intValue()){
						flurryMap = new HashMap<String,String>();
						String  lang = java.util.Locale.getDefault().getISO3Country();
						flurryMap.put("Langage", lang);
						flurryMap.put("device_name", Util.getDeviceTypeName());
						flurryMap.put("remains", String.valueOf(data / (1024 * 1024)));
						FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
						FlurryAgent.logEvent("cflog_remain_sd",flurryMap);
						FlurryAgent.onPageView();
						FlurryAgent.setReportLocation(false);
					}else if(storage_type == Util.STORAGE_DEVICE.intValue()){
						flurryMap = new HashMap<String,String>();
						String  lang = java.util.Locale.getDefault().getISO3Country();
						flurryMap.put("Langage", lang);
						flurryMap.put("device_name", Util.getDeviceTypeName());
						flurryMap.put("remains", String.valueOf(data / (1024 * 1024)));
						FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
						FlurryAgent.logEvent("cflog_remain_device",flurryMap);
						FlurryAgent.onPageView();
						FlurryAgent.setReportLocation(false);
					}
				}

				// check free space
				if (Util.existFreeSpace() < LOW_DISK_THRESHOLD) {
					// nextActivity reads this flag later and shows the low-space toast.
					showLowDiskAlert = true;
				}

			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			return 0;
		}
		@Override
		public void onCancelled() {
			// A cancelled task ends the activity instead of moving on to the next screen.
			finish();
		}

		@Override
		protected void onPostExecute(Integer result) {
				if(result == -1){
					finish();
				}
				// logPost and bugReport run on their own threads, and the navigation below does
				// not wait for them. Shortcut launches skip both.
				if(!shortCut){
					new Thread(new Runnable(){
			    		  public void run(){
			    			  logPost();
						  }
					  }).start();
					new Thread(new Runnable(){
			    		  public void run(){
			    			  bugReport();
						  }
					  }).start();
				}

			 //--------------
			 //言語の指定
			 //--------------
			 SharedPreferences dPre = getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
			 // "EN" forces Locale.US and "JP" forces Locale.JAPAN. Any other non-empty value
			 // reapplies the current default locale.
			 String defaultLang     = dPre.getString("LANG", "");
			 if(defaultLang.length() > 0){
				 Locale locale = Locale.getDefault();

				 if("EN".equals(defaultLang)){
					locale = Locale.US;
				 }else if("JP".equals(defaultLang)){
					locale = Locale.JAPAN;
				 }

				 Locale.setDefault(locale);
					
				 Configuration config = new Configuration();
				 config.locale = locale;
				 // The base context's resources are updated so that later string lookups use the
				 // chosen locale.
				 getBaseContext().
				     getResources().updateConfiguration(config,null);
			 }
			
				// A shortcut launch goes straight to the album directory with the stored tag and
				// id, skipping the version check and the one-time dialog.
				if (shortCut){
					Splash.this.finish();
					// ショートカットのアルバムを表示
					Intent intent = new Intent();
						intent.setClass(me,mixi_Album_Directory3.class);
						intent.putExtra("tag",album_name);
						intent.putExtra("album_id",table_id);
						intent.putExtra("device", true);
						intent.putExtra(FROM_SPLASH, true);
					startActivity(intent);
					sendFlurry();
					return;
				}
			// A normal start continues with the server version check, whose onPostExecute calls
			// nextActivity.
			VerChkTask task = new VerChkTask();
			task.execute("");
		}
	}
	/**
	 * InitTask2 is the pick-mode path. It does no background work and, after resetting the
	 * statics, opens the default screen directly, without the version check, the one-time dialog
	 * or the low-space toast.
	 */
	private class InitTask2 extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			mixi_Statics.Initialize();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return 0;
		}
		@Override
		public void onCancelled() {
			finish();
		}

		@Override
		protected void onPostExecute(Integer result) {
	    	SharedPreferences dPre = getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
	    	String defaultDisplay = dPre.getString("DEFAULT", "DEVICE");
	    	// DEVICE_REF_MODE is removed before launching the next screen, the same as in
	    	// nextActivity.
	    	dPre.edit().remove("DEVICE_REF_MODE").commit();
	    	Intent intent = new Intent();
	    	if("DEVICE".equals(defaultDisplay)){
	    		intent.setClass(me,mixi_Device3.class);
	    	}else{
	    		intent.setClass(me,mixi_Album.class);
	    	}
	    	intent.putExtra(FROM_SPLASH, true);
	    	startActivity(intent);
	    	sendFlurry();
		}
	}

	/**
	 * The method recurses through the tree and releases drawables and text by view type. The order
	 * of the instanceof tests matters: ImageButton must come before ImageView and Button before
	 * TextView, because each is a subclass of the later type. Every non-null view also has its
	 * background cleared before its children are visited.
	 */
	@Override
	public void cleanupView(View view) {
    	if (view instanceof ImageButton) {
    		ImageButton ib = (ImageButton) view;
    		ib.setImageDrawable(null);
    	}
    	else if(view instanceof Button){
    		Button b = (Button) view;
    		b.setBackgroundDrawable(null);
    	}    	
    	else if(view instanceof RelativeLayout){
    		RelativeLayout ReLay = (RelativeLayout) view;
    		ReLay.setBackgroundDrawable(null);
    	}
    	else if(view instanceof LinearLayout){
    		LinearLayout LiLay = (LinearLayout) view;
			LiLay.setBackgroundDrawable(null);
    	}
    	else if (view instanceof ImageView) {
    		ImageView iv = (ImageView) view;
    		iv.setImageDrawable(null);
    	}
		else if(view instanceof SeekBar){
    		SeekBar sb = (SeekBar) view;
    		sb.setProgressDrawable(null);
    		sb.setThumb(null);
    	}
    	else if(view instanceof TextView){
    		TextView tv = (TextView) view;
    		tv.setText(null);
    	}
    	
		if (view != null) {
			view.setBackgroundDrawable(null);
			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				int size = vg.getChildCount();
				for(int i = 0; i < size; i++){
					cleanupView(vg.getChildAt(i));
				}
			}
		}
	}
	
	/**
	 * The "ONETIMESPLASH" flag defaults to true. The first time, it is saved as false before the
	 * alert is shown, so the alert appears once even if the app is closed while it is open. The
	 * launch then happens in the OK handler. If the dialog throws, the code finishes and launches
	 * directly. Later runs launch straight away.
	 */
	private void nextActivity() {
    	SharedPreferences dPre = getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
    	dPre.edit().remove("DEVICE_REF_MODE").commit();
		SharedPreferences pref = getSharedPreferences("DIALOG", Context.MODE_PRIVATE);
		boolean oneTimeDialogFlg = pref.getBoolean("ONETIMESPLASH", true);
    	if(oneTimeDialogFlg){
    		try{
    			// The dialog time runs from here until OK is pressed, so it measures how long the
    			// user kept the alert open.
    			dialogSpendTime = SystemClock.elapsedRealtime();
    			pref.edit().putBoolean("ONETIMESPLASH", false).commit();
    			final AlertDialog.Builder dialog=new AlertDialog.Builder(this);
    			dialog.setMessage(R.string.longtime_alert_splash);
    			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
    				@Override
    				public void onClick(DialogInterface dialog,int which){
    					Splash.this.finish();
    					Intent intent = new Intent();
    		    		// defaultDisplay was set by VerChkTask.onPostExecute before this method
    		    		// was called.
    		    		if("DEVICE".equals(defaultDisplay)){
    		    			intent.setClass(me,mixi_Device3.class);
    		    		}else{
    		    			intent.setClass(me,mixi_Album.class);
    		    		}
    					intent.putExtra(FROM_SPLASH, true);
    		    		startActivity(intent);
    		    		dialogSpendTime = SystemClock.elapsedRealtime() - dialogSpendTime;
    		    		sendFlurry();
    				}
    			});
    			dialog.create().show();
    		}catch(Exception e){
    			// ダイアログが表示できない場合はそのまま遷移
    			finish();
				Intent intent = new Intent();
	    		if("DEVICE".equals(defaultDisplay)){
	    			intent.setClass(me,mixi_Device3.class);
	    		}else{
	    			intent.setClass(me,mixi_Album.class);
	    		}
				intent.putExtra(FROM_SPLASH, true);
	    		startActivity(intent);
	    		sendFlurry();
    		}
    	}
    	else{
    		finish();
			Intent intent = new Intent();
    		if("DEVICE".equals(defaultDisplay)){
    			intent.setClass(me,mixi_Device3.class);
    		}else{
    			intent.setClass(me,mixi_Album.class);
    		}
			intent.putExtra(FROM_SPLASH, true);
    		startActivity(intent);
    		sendFlurry();
    	}
		// The low-space toast is shown after the launch is started, so it appears over the next
		// screen.
		if(showLowDiskAlert)
			Toast.makeText(this, R.string.sdcard_empty_error, Toast.LENGTH_LONG).show();
	}
	/**
	 * In the background this task picks a language code and posts it to the notification endpoint.
	 * It returns null for an empty response or bad JSON, [version code, message] for codes "200"
	 * and "400", and an empty list otherwise. onPostExecute posts any notices and then calls
	 * nextActivity on every path.
	 */
	public class VerChkTask extends AsyncTask<String,String,ArrayList<String>>{
		String langCd = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected ArrayList<String> doInBackground(String...params) {
			
			networkSpendTimeJson = SystemClock.elapsedRealtime();
			
			ArrayList<String> result = new ArrayList<String>();

			if (!mixi_Statics.auReleaseFlg) {
				// Resource value of language setting
				SharedPreferences dPre = getSharedPreferences("DISPLAY",
						Context.MODE_PRIVATE);
				String defaultLang = dPre.getString("LANG", "");

				// has setting
				if (defaultLang.length() > 0) {
					// An explicit LANG setting takes precedence over the system locale; a value
					// other than "EN" or "JP" leaves langCd as "".
					if ("EN".equals(defaultLang)) {
						langCd = "eng";
					} else if ("JP".equals(defaultLang)) {
						langCd = "jpn";
					}
					// Hasn't setting
				} else {
					// check system language
					String lang = java.util.Locale.getDefault()
							.getISO3Country();
					// getISO3Country returns the three-letter country code, so "JPN" picks
					// Japanese and every other country gets "eng".
					if ("JPN".equals(lang)) {
						// use system
						langCd = "jpn";
					} else {
						// use Default
						langCd = "eng";
					}
				}

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("lang_cd", langCd);

				HttpUtil httpUtil = new HttpUtil(getApplicationContext());

				// バージョンチェックAPI
				String httpRes = httpUtil.doPost("/notification/piqup-connect/",
						httpUtil.createParamater(map));
				// An empty response returns null. onPostExecute then skips the notifications but
				// still navigates.
				if (httpRes.length() <= 0) {
					return null;
				}
				try {
					// JSONUtil instantiate
					OhfotoJSONUtil userResistResJson = new OhfotoJSONUtil(
							httpRes);

					String registResCode = (String) userResistResJson
							.getSysMsg().get("code");

					if (registResCode.equals("200")
							|| registResCode.equals("400")) {

						// The three lists replace the fields and are read together in
						// onPostExecute, so the server arrays must line up index for index.
						svrVer = OhfotoJSONUtil
								.getList(userResistResJson
										.getArray("apl_ver"));
						svrVerMsg = OhfotoJSONUtil
								.getList(userResistResJson
										.getArray("apl_ver_msg"));
						svrVerUri = OhfotoJSONUtil
								.getList(userResistResJson
										.getArray("apl_ver_uri"));

						String svrVerCode = OhfotoJSONUtil
								.getStringOrBlank(userResistResJson
										.getRoot(),
										"apl_ver_code");
						String updateMsg = OhfotoJSONUtil
								.getStringOrBlank(userResistResJson
										.getRoot(), "msg");

						// Index 0 is the server version code and index 1 is the update message;
						// onPostExecute reads them by position.
						result.add(0, svrVerCode);
						result.add(1, updateMsg);
					}
				} catch (JSONException e) {
					return null;
				}
			}
			networkSpendTimeJson = SystemClock.elapsedRealtime() - networkSpendTimeJson;
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);

			SharedPreferences dPre = getSharedPreferences("DISPLAY",Context.MODE_PRIVATE);
			// This must be assigned before nextActivity reads it at the end of this method.
			defaultDisplay = dPre.getString("DEFAULT", "DEVICE");
			
			if(!mixi_Statics.auReleaseFlg){
				// Notices need both result entries, so a null or empty result goes straight to
				// nextActivity.
				if (result != null && result.size() >= 2) {
					String pName = getPackageName();
					PackageInfo pinfo = null;
					try {
						pinfo = getPackageManager().getPackageInfo(pName,PackageManager.GET_INSTRUMENTATION);
					} catch (PackageManager.NameNotFoundException e1) {
						e1.printStackTrace();
					}
					String aplVer = pinfo.versionName;
					int aplVerCode = pinfo.versionCode;
					// The server version code is compared against the installed versionCode to
					// decide on the store-page notification. A non-integer value is treated as
					// the installed one.
					int svrVerCode;
					try {
						svrVerCode = Integer.parseInt(result.get(0));
					} catch (NumberFormatException e) {
						svrVerCode = aplVerCode;
					}
					String msg = result.get(1);
					///////ＶＥＲＣＯＤＥでの表示////////////
					if(aplVerCode<svrVerCode){
						// マーケットのページを開くIntentを作成
						uri = Uri.parse("market://details?id=" + pName);
						intent = new Intent(Intent.ACTION_VIEW, uri);
						pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
						nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);  
						notification = new Notification();
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						notification.icon = R.drawable.icon;
						notification.tickerText = msg;  
						notification.setLatestEventInfo(getApplicationContext(), getString(R.string.notification_telop), msg, pIntent);
						// The update notice uses id 1 and the per-version notices use id 2, so the
						// two kinds can show at the same time.
						nManager.notify(1, notification);
					}
					///////ＶＥＲでの表示////////////
					if(svrVer!=null){
						// Every index whose version string equals the installed versionName and
						// whose message is non-empty posts a notice. They all share id 2, so when
						// several match, only the last one stays visible. An empty URI gives an
						// empty Intent.
						for(int i=0;i<svrVer.size();i++){
							
							if ((svrVer.get(i).equals(aplVer)) && (svrVerMsg.get(i).length()!=0)) {
								if(svrVerUri.get(i).length()!=0){
									// 指定されたページを開くIntentを作成  
									uri = Uri.parse(svrVerUri.get(i));  
									intent = new Intent(Intent.ACTION_VIEW, uri);		    			   
								}else{
									intent = new Intent();		    			   
								}
								pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
								nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);  
								notification = new Notification();
								notification.flags = Notification.FLAG_AUTO_CANCEL; // 通知したらすぐ消す
								notification.icon = R.drawable.icon;
								notification.tickerText = svrVerMsg.get(i);  
								notification.setLatestEventInfo(getApplicationContext(), getString(R.string.notification_telop), svrVerMsg.get(i), pIntent);
								nManager.notify(2, notification); 
							}
						}
					}
				}
			}
			nextActivity();
		}
	}
	@Override
	public void onUpdateColumnTaskFinished(boolean success) {
		// After a successful column update, the old database handle is closed and a fresh one is
		// taken from the application before start-up continues.
		if (success) {
			db.close();
			db = getPiqupApplication().getDB();
			afterUpdateColumnTask();
		} else {
			// On failure, the error is logged to Flurry if a user id exists, and then the dialog
			// offering OK or a contact mail is shown.
			SharedPreferences usrPre = getSharedPreferences(
					"USRINFO", Context.MODE_PRIVATE);
			String usrId = usrPre.getString("USRID", "");
			if (usrId!=null && usrId.length()>0){
				flurryMap = new HashMap<String,String>();
				String  lang = java.util.Locale.getDefault().getISO3Country();
				flurryMap.put("Langage", lang);
				FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
				FlurryAgent.setUserId(usrId);
				FlurryAgent.logEvent(getIntent().getAction(),flurryMap);
				FlurryAgent.onPageView();
				FlurryAgent.onError("SPLASH_UPDATE_DATABASE_FAILED", this.getClass().getName(), "onFinished");
				flurryMap.put("SPLASH_UPDATE_DATABASE_FAILED_CLASS", this.getClass().getName());
				FlurryAgent.logEvent("SPLASH_UPDATE_DATABASE_FAILED",flurryMap);
				FlurryAgent.setReportLocation(false);
			}
			showDialog(R.id.database_add_column_failed_dialog);
		}
	}

	// --------------------------------------------------
	// ダイアログ表示
	// --------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		// These dialogs are created through showDialog. The two failure branches share one
		// message, which mentions the backup when the oldest backup file was modified within the
		// last fourteen days. The times are sorted ascending, so get(0) is the oldest. For
		// example, an oldest file from 10 days ago is after the cutoff, so hasBackup is set to
		// true. With no backup files, hasBackup keeps its earlier value.
		Dialog dialog = null;
		if (id == R.id.database_add_column_failed_dialog || id == R.id.backup_failed_dialog) {
			// resId records which failure this is, for the status digit in onClick.
			resId = id;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Both buttons go to this activity's onClick, and the dialog cannot be cancelled, so
			// the user has to choose one.
			builder.setPositiveButton("OK", this);
			builder.setNegativeButton(R.string.message_table_column_update_failed_contact_button,this);
			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.message_table_column_update_failed));
			List<File> fileList = Util.getBackupFiles();
			if(fileList.size() > 0){
				List<Long> list = new ArrayList<Long>();
				for(File file : fileList){
					list.add(Long.valueOf(file.lastModified()));
				}
				Collections.sort(list);
				long old    = list.get(0);
				Calendar cl = GregorianCalendar.getInstance();
				cl.add(Calendar.DAY_OF_MONTH, -14);
				long v2WeekAgo = cl.getTimeInMillis();
				if(v2WeekAgo < old){
					hasBackup = true;
					sb.append("\n\n");
					sb.append(getString(R.string.message_table_column_update_failed_with_backup));
				}else{
					hasBackup = false;
				}
			}
			builder.setMessage(sb.toString());
			builder.setCancelable(false);
			dialog = builder.create();
			flurryMap.put("COMMON_ERROR_MSG_POINT",getClass().getName()+":onCreateDialog:"+id);
		} else if (id == R.id.database_update_secret_album_failed_dialog) {
			resId = id;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("OK", this);
			builder.setNegativeButton(R.string.message_table_column_update_failed_contact_button,this);
			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.message_table_column_update_failed));
			List<File> fileList = Util.getBackupFiles();
			if(fileList.size() > 0){
				List<Long> list = new ArrayList<Long>();
				for(File file : fileList){
					list.add(Long.valueOf(file.lastModified()));
				}
				Collections.sort(list);
				long old    = list.get(0);
				Calendar cl = GregorianCalendar.getInstance();
				cl.add(Calendar.DAY_OF_MONTH, -14);
				long v2WeekAgo = cl.getTimeInMillis();
				if(v2WeekAgo < old){
					hasBackup = true;
					sb.append("\n\n");
					sb.append(getString(R.string.message_table_column_update_failed_with_backup));
				}else{
					hasBackup = false;
				}
			}
			builder.setMessage(sb.toString());
			builder.setCancelable(false);
			dialog = builder.create();
		} else if (id == R.id.volume_nothing){
			// The storage-specific suffix depends on the install storage. OK finishes the
			// activity, and creating the dialog logs a storage-shortage event.
			int	storage_type = Util.getInstallStorage();
			String message = getResources().getString(R.string.volume_nothig);
			if(Util.STORAGE_DEVICE.intValue() == storage_type){
				message += getResources().getString(R.string.alert_device_storage);
			}else if(Util.STORAGE_SD.intValue() == storage_type){
				message += getResources().getString(R.string.alert_sd_storage);
			}else{
				message += getResources().getString(R.string.alert_unknown_storage);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Splash.this.finish();
				}
			});
			builder.setMessage(message);
			dialog = builder.create();
			
				// init_storageAlert
				flurryMap = new HashMap<String,String>();
				String  lang = java.util.Locale.getDefault().getISO3Country();
				flurryMap.put("Langage", lang);
				flurryMap.put("device_name", Util.getDeviceTypeName());
				FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
				FlurryAgent.logEvent("cflog_init_storage_shortage",flurryMap);
				FlurryAgent.onPageView();
				FlurryAgent.setReportLocation(false);
		} else if (id == R.id.volume_nothing_warning){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// 最小必要容量のワーニング設定
			String message = getResources().getString(R.string.volume_nothig);
			int	storage_type = Util.getInstallStorage();
			if(Util.STORAGE_DEVICE.intValue() == storage_type){
				message += getResources().getString(R.string.warning_device_storage);
			}else if(Util.STORAGE_SD.intValue() == storage_type){
				message += getResources().getString(R.string.warning_sd_storage);
			}else{
				message += getResources().getString(R.string.warning_unknown_storage);
			}
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Splash.this.afterUpdateColumnTask();
				}
			});
			builder.setMessage(message);
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	/**
	 * OK finishes the activity. The contact button builds a mail through a chooser, then finishes.
	 * The subject carries ANDROID_ID, and the body lists the version, device, user id, gallery
	 * size, storage sizes in MB, time and a status digit.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which == DialogInterface.BUTTON_POSITIVE){
			finish();
		}else if(which == DialogInterface.BUTTON_NEGATIVE){
			String number  = Settings.Secure.getString(me.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			Uri uri = Uri.parse("mailto:");
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
			intent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { Util.getMailAddress()});
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,getString(R.string.mail_sub) + "[" + number + "]");
			
			
			Calendar now = Calendar.getInstance();
	        // Calendar.MONTH is zero-based, so 1 is added for the mail's date line.
	        int m = now.get(Calendar.MONTH)+1;
	        int d = now.get(Calendar.DAY_OF_MONTH);
	        int h = now.get(Calendar.HOUR_OF_DAY);
	        int M = now.get(Calendar.MINUTE);

	    	// バージョン
	    	PackageManager pm = getPackageManager();
	    	PackageInfo info = null;
			try {
				info = pm.getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		    // ギャラリー枚数
			int gallerysize = -1;
			// A null gallery list is reported as GL:-1.
			if(ParamCacheManager.getGallerylist()!=null)
				gallerysize = ParamCacheManager.getGallerylist().size();

			long volume_main = 0;
			long volume_device = 0;
			long volume_sd = 0;

			// ボリューム容量
			int	storage_type = Util.getInstallStorage();
			Map<Integer,Long> remain = Util.getVolume();
			if(remain.containsKey(storage_type)){
				// Each volume is reported in whole MB, and a storage missing from the map is
				// reported as 0.
				volume_main = remain.get(storage_type) / (1024 * 1024);
			}
			if(remain.containsKey(Util.STORAGE_DEVICE)){
				volume_device = remain.get(Util.STORAGE_DEVICE) / (1024 * 1024);
			}
			if(remain.containsKey(Util.STORAGE_SD)){
				volume_sd = remain.get(Util.STORAGE_SD) / (1024 * 1024);
			}
			
			SharedPreferences usrPre = getSharedPreferences(
					"USRINFO", Context.MODE_PRIVATE);
			String usrId = usrPre.getString("USRID", "");
			
			String version_now = info.versionName;

			String message =
					getString(R.string.mail_message) +
							"ver." + version_now + "_1" + "\n" +
							"device:" + Build.DEVICE + "\n" +
							"name" + Util.getDeviceTypeName() + "\n" +
							"No:"+number+"\n" +
							"OS:"+Build.VERSION.SDK + "\n" +
							"U:"+usrId + "\n" +
							"GL:"+gallerysize + "\n" +
							"ST:"+volume_main + "\n"+
							"STD:"+volume_device + "\n"+
							"STS:"+volume_sd + "\n"+
							"date:"+m+getString(R.string.month)+d+getString(R.string.day)+h+getString(R.string.hour)+M+getString(R.string.minute) + "\n" +
							"status:";
			// The status digit is 1 or 2 for a column or backup failure with or without a recent
			// backup, and 3 or 4 for other failures.
			if(resId == R.id.database_add_column_failed_dialog || resId == R.id.backup_failed_dialog){
				message += (hasBackup ? "1" : "2");
			}else{
				message += (hasBackup ? "3" : "4");
			}
			
			intent.putExtra(Intent.EXTRA_TEXT, message);
			
			intent = Intent.createChooser(intent,getString(R.string.message_table_column_update_failed_chooser_title));
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Any exception while saving state is swallowed, so saving never interrupts the lifecycle.
		try{
			super.onSaveInstanceState(outState);
			outState.putBoolean(HAS_BACKUP, hasBackup);
			outState.putInt(RES_ID, resId);
			outState.putBoolean(SHOW_LOW_DISK_ALERT, showLowDiskAlert);
		}catch(Exception e){
		}
	}
	
	@Override
	public void onBackupFinish(boolean backupResult) {
		// A successful backup resumes start-up; a failure shows the backup failure dialog, which
		// sets resId for onClick.
		if(backupResult)
			afterUpdateColumnTask();
		else
			this.showDialog(R.id.backup_failed_dialog);
	}

	@Override
	public void onBackupStart() {}
	
	
	/**
	 * checkDevice and checkManifest throw when the device or manifest does not support GCM, and
	 * the catch below logs it. An empty registration id starts registration; an existing id is
	 * posted through registRegisterId.
	 */
	private void startGCM(){
		try{
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			String gcmId = GCMRegistrar.getRegistrationId(getApplicationContext());
			if ( gcmId.equals("") ) {
				// PushAPIの送信者IDを設定
				String senderId = "YOUR_GCM_SENDER_ID";
				// PushAPIに端末を登録
				GCMRegistrar.register(getApplicationContext(), senderId);
			} else {
				registRegisterId(getApplicationContext(), gcmId);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Package and device details, the push token and enabled badge, alert and sound flags are
	 * collected and posted through the Linno message instance. The listener set here receives the
	 * API result.
	 */
	private void registRegisterId(Context context, String registrationId) {
			String appName = "PIQUP";

			String version = "";
			try {
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				version = pInfo.versionName;
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String appVersion = version;
			String deviceUuid = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			String deviceName = Build.MODEL;
			String deviceToken = registrationId;
			String deviceModel = "Android";

			String deviceSystemVersion = Build.VERSION.RELEASE;

			String pushBadge = "enabled";
			String pushAlert = "enabled";
			String pushSound = "enabled";

			String appPrefix = "piqup";

			// Pushアカウント情報の設定
			mLinno = Linno.getInstance();
			// setBasicInfo is given this activity as its Context.
			mLinno.setBasicInfo("YOUR_LINNO_APP_KEY",
							   "YOUR_LINNO_APP_SECRET",this); // アカウント情報を設定
			
			mListener = new LiApiHandlerListenerImpl(); // モデルのインスタンスを設定
			mLinno.setApiListener(mListener);
			mMessage = mLinno.getMessageInstance();
			mMessage.postIdCode(appName, appVersion, deviceUuid, deviceName, deviceToken, deviceModel, deviceSystemVersion, pushBadge, pushAlert, pushSound, appPrefix);

	}
	
	/**
	 * onComplete has an empty body, so the outcome of the registration post is not acted on.
	 */
	public class LiApiHandlerListenerImpl implements LiApiHandler.LiApiHandlerListener {
		@Override
		public void onComplete(boolean isSuccess, String action, Object result) {
			// APIへの登録結果を受け取るリスナーの処理
		}
	}
	
//========================================================================================
//	データベースアップデート
//========================================================================================
	
	// SD側DBのサムネイル情報を現在のDBへ移行する
	public class DatabaseUpdate extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * DatabaseUpdate copies each thumbnail id and path from the SdDatabaseAccess database into
		 * db, inserting the same one-byte array for each row. A horizontal progress dialog tracks
		 * the copy. Afterwards it reloads the thumbnail cache, deletes the old database files, and
		 * continues like InitTask's post-execution step.
		 */
		private ProgressDialog progress = null;
		HashMap<String, String> thumbData;
		SdDatabaseAccess dao;
		static final int SUCCESS = 0;
		static final int NOTFOUND = 1;

		@Override
		protected void onPreExecute() {
			try {
				// The move flag is set under the lock and one waiting thread is notified.
				synchronized (START_GET_LOCK) {
					mixi_Statics.detabaseMoveFlg = true;
					START_GET_LOCK.notify();
				}
				Prefs.setCanPulldown(false);
				dao = getPiqupApplication().getdao();
				// The map read here only sizes the progress bar; doInBackground reads its own
				// copy.
				thumbData = dao.getThumList();

				progress = new ProgressDialog(me);
				progress.setTitle(R.string.progress_content);
				progress.setMessage(getString(R.string.optimum));
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setCancelable(false);

				progress.setMax(thumbData.size());
				progress.setProgress(0);
				progress.getWindow().setFlags(0,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				progress.show();
			} catch (Exception e) {
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			try {
				// A NullPointerException is swallowed when onPreExecute failed before creating the
				// dialog.
				progress.setProgress(values[0]);
			} catch (NullPointerException e) {
			}
		}

		@Override
		protected synchronized Integer doInBackground(Integer... params) {
			try {
				SdDatabaseAccess dao = getPiqupApplication().getdao();
				HashMap<String, String> thumbData = dao.getThumList();

				byte[] thum = new byte[]{0x20};
				int cnt = 0;
				// Null or empty ids are skipped, so the final progress can stop short of the
				// maximum.
				for (Object id : thumbData.keySet()) {
					if (id != null && !id.equals("")) {
						String path = thumbData.get(id.toString());
						DatabaseHelper.insertThumbs(db, id.toString(), path, thum, 1);
						cnt++;
						publishProgress(cnt);
					}
				}

				// サムネイル一覧を「キャッシュ」し直す
				thumList.clear();
				// The cleared cache is refilled from db and published to mixi_Statics, so other
				// screens see the copied entries.
				thumList = DatabaseHelper.getThumList(db);
				mixi_Statics.thumList = thumList;
			} catch(Exception e){
				
			}finally {
				// The finally block clears the move flag even when the copy throws. The result is
				// SUCCESS either way.
				mixi_Statics.detabaseMoveFlg = false;
			}
			return SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Pulldown is enabled again before the dialog is dismissed and the old files are
			// deleted.
			Prefs.setCanPulldown(true);
			try {
				if(progress != null){
					progress.dismiss();
				}
				
				// 旧DBファイルの削除を試みる
				try{
					// The old database file and its "-journal" file are deleted before the
					// directory. File.delete removes a directory only when it is empty, so
					// leftover files keep it in place.
					File ohfoto = new File(SdDatabaseAccess.DB_NAME);
					if (ohfoto != null) {
					    ohfoto.delete();
					}
					File ohfoto_j = new File(SdDatabaseAccess.DB_NAME + "-journal");
					if (ohfoto_j != null) {
					    ohfoto_j.delete();
					}
					
					File dir = new File(SdDatabaseAccess.DB_DIRECTORY);
					if (dir != null) {
					    dir.delete();
					}
				}catch(Exception ex){
				}
				// This matches InitTask's ending: a shortcut opens its album directly, and any
				// other launch runs the version check.
				if(shortCut){
					Splash.this.finish();
					Intent intent = new Intent();
					intent.setClass(Splash.this, mixi_Album_Directory3.class);
					intent.putExtra("tag", album_name);
					intent.putExtra("album_id", table_id);
					intent.putExtra("device", true);
					intent.putExtra(FROM_SPLASH, true);
					Splash.this.startActivity(intent);
					sendFlurry();
				}else{
					VerChkTask task = new VerChkTask();
					task.execute("");
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}			
		}
	}
}
