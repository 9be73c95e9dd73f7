/*
 * Shows the device's photos in a grid grouped by date, lets the user check photos, and sends the
 * checked set into an album, a secret album, the archive, deletion, sharing, printing or an upload
 * screen. The checked IDs live in checkID and are copied into mixi_Statics.checkID before leaving,
 * so the next screen and a later instance can read them. onResume inflates the layout, wires every
 * view through setViews, then either starts a MakeListGridTask or shows a first-run dialog.
 * Sorting runs setSelect, then the password dialog for secret albums, then goToDirectory, which
 * starts Device_To_AlbumTable or Device_To_SecretTable; their onPostExecute clears the selection
 * and UndoTask can reverse a plain album insert. The sort and upload modes are switched by chained
 * slide animations whose listener blocks input through animeActionFlg until the last one ends.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cf.kddi.android.DialogError;
import com.cf.kddi.android.Kddi;
import com.cf.kddi.android.KddiConnectError;
import com.privinex.netprintjapan.NetPrint;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Def;
import com.privinex.piqup.DialogManager;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.GalleryBaseAvtivity;
import com.privinex.piqup.GetBitmapTask2;
import com.privinex.piqup.GridCheckSheetButton3;
import com.privinex.piqup.GridListAdapter;
import com.privinex.piqup.GridOnScrollListener;
import com.privinex.piqup.HelpDeviceDefault;
import com.privinex.piqup.HelpDeviceSeiri;
import com.privinex.piqup.HttpUtil;
import com.privinex.piqup.InitialView;
import com.privinex.piqup.PasswordReminderDialog;
import com.privinex.piqup.Prefs;
import com.privinex.piqup.R;
import com.privinex.piqup.SelectedAlbumItem;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.ToastMaster;
import com.privinex.piqup.Util;
import com.privinex.piqup.XML_Parse;
import com.privinex.piqup.asynctask.AsyncTaskProgressListener;
import com.privinex.piqup.common.FlurryWrapper;
import com.privinex.piqup.common.IntentOtherApp;
import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.ImageListManager;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.manager.PasswordManager;
import com.privinex.piqup.photoprint.AfterUploadActivity;
import com.privinex.piqup.photoprint.PrintPreviewActivity;
import com.privinex.piqup.service.PrintUploadService;
import com.privinex.piqup.task.DeleteGridImageTask;
import com.privinex.piqup.task.MakeListGridTask;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class mixi_Device3 extends GalleryBaseAvtivity {
	/**
	 * Class name of the activity held in mixi_Statics.parentactivity when this instance was
	 * created. It is compared with mixi_Device_Cal's class name to pick the MakeListGridTask
	 * starting type.
	 */
	private String parentactivity;
	
	/**
	 * Album tile chosen as the last sort destination. It is set only in setSelect when a view is
	 * passed, and later gets its count or icons updated by the sort, undo and password-dialog
	 * handlers.
	 */
	private GridDeviceTagDevice2 currentView;
	private ImageView album_btn,device_btn;
	private TextView infocount,mNoticeView;
	private EditText passEdit;
	private Activity me;
	/**
	 * When true the grid lists only favorite_album rows through DisplayAlbum; otherwise
	 * GetBitmapTask2 redraws the full device grid. It starts from the FAV_MODE intent extra and is
	 * flipped by the pull-down buttons.
	 */
	private boolean fav_mode = false;
	private RelativeLayout upload_btn,undo_btn, pulldown_menu,pulldown_date_btn,pulldown_fav_btn;
	private LinearLayout setting_btn,fav_btn,help_btn;
	private ImageView upload_img,bar_right_img,pulldown_icon,dommy,photo_sort;
	private LinearLayout devider3,devider4,devider7,devider8;
	private RelativeLayout bottom_layout;
	 
	private FlurryWrapper fw = new FlurryWrapper();
	/**
	 * Destination picked in setSelect or in the archive choice of deletePhoto. goToDirectory and
	 * moveToSecretAlbum read prev.info, so it must be set before either runs.
	 */
	public SelectedAlbumItem prev = null;
	/**
	 * Secret of the chosen secret album. The password dialog accepts it as a match, and
	 * moveToSecretAlbum passes it on as the "secret" extra.
	 */
	private String password = "";
	private String enterpass = "";
	/**
	 * Sort mode flag. The click and key handlers keep at most one of seiriMode and uploadMode
	 * true, and each switch also runs the matching slide animation.
	 */
	public boolean seiriMode = false;
	
	public Map<String, String> flurryMap = new HashMap<String,String>();
	
	/**
	 * Check buttons that are currently checked, kept next to checkID by addImageID and delImageID
	 * so checkOff can reset their look after a sort or when sort mode closes.
	 */
	public ArrayList<GridCheckSheetButton3> gridList = new ArrayList<GridCheckSheetButton3>();
	/**
	 * When true, UndoTask also deletes the undone IDs from the exclusion table.
	 */
	public boolean undoArchiveflg = false;
	public float yPointFrom = 0;
	public float xPointFrom = 0;
	
	public float yPointTo = 0;
	public float xPointTo = 0;
	
	/**
	 * Upload mode flag; while it or seiriMode is set, the options menu offers select all and clear
	 * all instead of reload.
	 */
	public boolean uploadMode = false;
	
	private RelativeLayout seiri,next_arrow;
	private RelativeLayout upload;
	private RelativeLayout mode_bg;
	
	private FrameLayout parent_view;
	private RelativeLayout sort;
	
	/**
	 * Created only when mixi_Statics.auReleaseFlg is set; upload case 4 uses it to authorize
	 * before handing photos to UploadKddiActivity.
	 */
	private Kddi kddiConnect;
	private SnsUtil tUtil;
	/**
	 * False while a slide animation runs: FooterAnimationListener clears it at start and sets it
	 * at end. The back key and the sort and upload buttons ignore taps while it is false, so a
	 * chained animation cannot be cut off halfway.
	 */
	private boolean animeActionFlg = true;
	
	/** 
	 * ログ送信時に使うURI
	 */
	private Uri logUri;
	
	/**
     * logUriのデータを保管しておくキー.
     */
    private static final String KEY_LOG_URI = "KEY_LOG_URI";

    /* サムネイル処理中フラグ */
	public boolean thFlg  = true;
	
	int countDb = 0;

	/**
	 * デコードスレッドの最大数
	 */
	static final int DECODE_THREAD_MAX = 0;

	/**
	 * サムネイル作成中に同期を取るためのオブジェクト
	 */
	public static final Object[] THUMB_THREAD_LOCK_OBJ = new Object[]{};
	
	/**
	 * サムネイル作成上限
	 */
  	public static int F05D_THUMBNAILMAX = 2000;
  	
  	

	/**
	 * Only restores logUri, which onSaveInstanceState stores, so the error mail in dialogs 2 and 3
	 * can still attach the log after the activity is recreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//ログ送信先を保持
		if (savedInstanceState != null) { 
		        if (savedInstanceState.containsKey(KEY_LOG_URI)) { 
		        	logUri = savedInstanceState.getParcelable(KEY_LOG_URI);
		        }	
		}
	}

	/**
	 * Prepares per-instance state: folders, background handler thread, parent tracking,
	 * carried-over checks, wake lock, the optional Kddi client and the holiday set.
	 * super.customonCreate() is called last, after all of these exist.
	 */
	@Override
	public void customonCreate() {
		
		me = this;
		cr = getContentResolver();
		checkID = new ArrayList<String>();

		// 必要なフォルダ無いとき、作成する
		Util.createPiqupFolders();

		// SDカードの状況（存在・空容量）チェック
		Util.checkSDStatus(fw);
				
		// スレッド作成
		HandlerThread thread = new HandlerThread(getClass().getName());
		// The thread's looper backs backgroundHandler; customonDestroy clears its queue and quits
		// the looper, so the handler is not usable after destroy.
		thread.start();
		backgroundHandler = new Handler(thread.getLooper());
		
        DisplayMetrics dm = new DisplayMetrics();

		// 画面解像度を取得するだけ
		WindowManager wm = getWindowManager();
		Display disp = wm.getDefaultDisplay();
    	disp.getMetrics(dm);
    	
    	DisplayMetrics metrics;
    	metrics = DisplayParam.metrics;

		// Reads the previous parent before the block below may replace it with this instance.
		if(mixi_Statics.parentactivity!=null){
			parentactivity = mixi_Statics.parentactivity.getClass().getName();
		}
    	
		SharedPreferences hPre = getSharedPreferences("DISPLAY",0);
    	boolean mode =hPre.getBoolean("DEVICE_REF_MODE", true);

		// DEVICE_REF_MODE defaults to true. The calendar button writes false before switching to
		// mixi_Device_Cal, so in that case this instance does not register itself as the parent.
		if(mode){
			mixi_Statics.parentactivity = me;
		}
		
		// A non-empty shared selection is reused, so checks made before opening the image viewer
		// are still there when this screen is rebuilt.
		if(mixi_Statics.checkID!=null){
			if(mixi_Statics.checkID.size()>0){
				checkID = mixi_Statics.checkID;
			}
		}
		
		// This wake lock is acquired in DisplayAlbum.onPreExecute and released in its
		// onPostExecute.
		lock = Util.getWakeLock(this);
		
    	fav_mode = getIntent().getBooleanExtra("FAV_MODE", false);
		
    	// KDDIAu
    	if (mixi_Statics.auReleaseFlg) {
    		// getAPIInfo(7) returns a map whose five keys feed setBasicInfo; the client also keeps
    		// this activity as its context for the authorize dialog in upload.
    		tUtil = new SnsUtil(me);
			kddiConnect = Kddi.getInstance();
			// KDDIのAPI情報を取得
			HashMap<String, String> kddiConfig = tUtil.getAPIInfo(7);
			kddiConnect.setBasicInfo(kddiConfig.get("kddi_AppId"),
					kddiConfig.get("kddi_appName"),
					kddiConfig.get("kddiClientKey"),
					kddiConfig.get("kddiClientSecret"),
					kddiConfig.get("kddiRedirectUri"));
			kddiConnect.setContext(me);
    	}
    	
		// Cleared so startThumbnailDraw does not call myRestart on a thumbnail runner left over
		// from an earlier instance.
		mixi_Statics.thumbnailTreadRunnningFlg = false;
		
		String[] holidayArray = getResources().getStringArray(R.array.holiday);
		// Holiday strings from resources, put into an unmodifiable set for fast membership checks.
		holidaySet = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(holidayArray)));
		
		super.customonCreate();	
		
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();

		// Starts the analytics session; onStop ends it.
		FlurryWrapper.start(this);
	}

	@Override
	public void onResume(){
		// Every resume rebuilds the whole screen: painted positions are cleared, the thumbnail map
		// is reloaded, the layout is inflated again, views are wired, then the grid is built or a
		// first-run dialog is shown. A NullPointerException anywhere in the body skips the rest of
		// the work and is only printed.
		super.onResume();
	
		// drawnList records grid positions whose thumbnail was painted; setContentView below
		// replaces every grid view, so these entries would be stale.
		drawnList.clear();
		try{
			// thumList maps an image ID to a thumbnail file path; startThumbnailDraw reads it for
			// each cell.
			thumList = ParamCacheManager.getThumbListCache(db);
			
			try{
				if(mixi_Statics.auReleaseFlg){
					
					setContentView(R.layout.mixi_device3_au);
					
				}else{
					setContentView(R.layout.mixi_device3);
				}
			}catch (Exception e1){
				// If inflating fails, memory is collected and the inflate is tried once more after
				// 200 ms. If that also throws, only a toast is shown and the method goes on to
				// setViews.
				System.gc();
				
				try{
					Thread.sleep(200);
					if(mixi_Statics.auReleaseFlg){
						
						setContentView(R.layout.mixi_device3_au);
						
					}else{
						setContentView(R.layout.mixi_device3);
					}
					
				}catch (Exception e2) {
					Toast.makeText(me, R.string.short_of_memory, Toast.LENGTH_LONG).show();
				}
		
			}
			
			// setViews resets seiriMode and uploadMode to false, so the mode restore further down
			// must come after it.
			setViews();
			
			if(mixi_Statics.checkID==null){
				// checkID is made the same list object as mixi_Statics.checkID, so adds and
				// removes through either are seen by both until one of them is replaced by a new
				// list.
				mixi_Statics.checkID = new ArrayList<String>();
			}
			checkID = mixi_Statics.checkID;
			check_count.setText(""+checkID.size());

			SharedPreferences usrPre = getSharedPreferences("USRINFO",0);
			// wakeup_times counts resumes and is 0 only on the very first one.
			// datetime_sort_version is 0 only for data stored before the shot date moved to its
			// own column.
			long wakeup_times = usrPre.getLong("wakeup_times", 0);
			long datetime_sort_version = usrPre.getLong("datetime_sort_version", 0);

			// 2回目以降の起動の場合、画像を読み込む
			// 1回目(マイグレーション)の場合、ダイアログを表示する
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(me);

			// When the external DB helpers were never set up, the migration flag is marked done so
			// the branch below is skipped.
			if (!ExtDatabaseUtils.isInitialized()) {
				pref.edit()
				.putBoolean("ver41update",
						true)
						.commit();
			}
			
			// 4.1以上にあげる時の、途中終了への対応。4.1フラグだけ終了しているかつ、DBの書き込みがなされてない場合
			if (Util.isOverJellyBean() && !pref.getBoolean("ver41update", false)) {
				
				// The flag is committed before the path update runs.
				pref.edit()
				.putBoolean("ver41update",
						true)
						.commit();
				// Spinner shown while DatabaseHelper.updatePath rewrites stored paths; it is
				// dismissed in the handler once that is done.
				final ProgressDialog waitDialog = new ProgressDialog(this);
				waitDialog.setMessage("アプリを閉じずに、処理が終わるまでお待ちください");
				waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				waitDialog.show();
				
				// The handler is built on the main thread, so handleMessage runs updatePath there.
				// The worker thread only posts the message, which lets the spinner show before the
				// main thread is busy. After the update the grid is built with starting type 5.
				final Handler updateHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						DatabaseHelper helper = new DatabaseHelper(mixi_Device3.this);
						helper.updatePath(db, new ImageListManager(getContentResolver(), db));
						waitDialog.dismiss();
						
						makeGridTask = new MakeListGridTask(mixi_Device3.this,5);
						makeGridTask.execute(0);
					}
				};
				
				new Thread(new Runnable() {
				    public void run() {
				    	updateHandler.sendEmptyMessage(0);
				    }
				}).start();
			} else {
				// Order of checks: first run shows dialog 5, an old date format shows dialog 7,
				// otherwise the grid is built at once. Type 0 is used when parentactivity holds
				// mixi_Device_Cal's class name and type 4 otherwise; dialog 5 applies the same
				// rule.
				if(wakeup_times==0){
					showDialog(5);
				}else if(datetime_sort_version==0){
					showDialog(7);	//datetimeで撮影日時を別のカラムにした場合	
				}else{
					int startingType = 0;
					if(parentactivity!=mixi_Device_Cal.class.getName()){
						startingType = 4;
					}
					
					makeGridTask = new MakeListGridTask(this,startingType);
					makeGridTask.execute(0);
				}
			}
			
			// Both counters are written on every resume. On the first run wakeup_times goes 0 to 1
			// and the version goes to 1 together, so dialog 7 only appears when wakeup_times is
			// above 0 but no version was stored yet.
			wakeup_times = wakeup_times + 1;
			SharedPreferences.Editor editor1 = usrPre.edit();
			editor1.putLong("wakeup_times", wakeup_times).commit();
			editor1.putLong("datetime_sort_version", 1).commit();
			
			Intent intent = getIntent();
			//写真整理
			if(intent.getBooleanExtra("SORTDISPLAY", false)){
				seiriMode = true;
				seiriModeOn();
			}else if(checkID.size() > 0){
				seiriMode = true;
				seiriModeOn();
			}
			
			// The print upload status maps to dialogs: UPLOADING shows 10; UPLOAD_COMPLETE stops
			// the service and shows 8; FAILED stops it and shows 9; PART_FAILED does nothing;
			// ALL_FAILED only stops it. With no status the service is stopped and started again
			// with CONTINUE_FLG false.
			if(intent.getBooleanExtra("NETPRINTJP",false)){
				String print_status = intent.getStringExtra("PRINT_SERVICE_STATUS");
				if((print_status!=null)&&(!print_status.equals(""))){
					if(print_status.equals("PRINT_SERVICE_UPLOADING")){
						// 現在アップロード中表示(設定処理Activityから呼び出し時)
						showDialog(10);
					}else if(print_status.equals("PRINT_SERVICE_UPLOAD_COMPLETE")){
						// アップロード完了表示
						Intent _intent = new Intent(me,PrintUploadService.class);
						stopService(_intent);
						showDialog(8);				
					}else if(print_status.equals("PRINT_SERVICE_FAILED")){
						// アップロード失敗表示(全て失敗時のみ)
						Intent _intent = new Intent(me,PrintUploadService.class);
						stopService(_intent);
						showDialog(9);
		
					}else if(print_status.equals("PRINT_SERVICE_PART_FAILED")){
						// 一部アップロード失敗の場合は何もせずに終了
					}else if(print_status.equals("PRINT_SERVICE_ALL_FAILED")){
						// アップロード失敗(常駐解除)
						Intent _intent = new Intent(me,PrintUploadService.class);
						stopService(_intent);
					}
				}else{
					// 初めてアップロードする場合起動
					Intent _intent = new Intent(me,PrintUploadService.class);
					stopService(_intent);
					startUploadService(false);
				}
			}
			
			
		}catch (NullPointerException e){
			e.printStackTrace();
		}

	}
	
	

	
	@Override
	protected void onRestart() {
		// Drops the cached device ID list and grid list, so the next onResume builds the grid
		// again instead of reusing them. The first gallerylist assignment is replaced at once by
		// the cached gallery list.
		super.onRestart();
		
		gallerylist = new ArrayList<AlbumPhotoInfo>();
		gallerylist = ParamCacheManager.getGallerylist();
		ID_list = new ArrayList<String>();
		grid = new ArrayList<AlbumPhotoInfo>();
		
		ParamCacheManager.setDeviceIDlist(null);
		ParamCacheManager.setGridList(null);
	}
	
	@Override
	public void customonDestroy() {
		
        // The decode thread reference is only dropped; the thread itself is not stopped here.
        try{
	        if(decodeTh!=null){
				decodeTh = null;
			}       	
        }catch (Exception e){
        	
        }
		FlurryWrapper.close(this);
		
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(me);
		// Saves the time this screen closed under SHARED_PREF_APPDATA_LIST_REMAKE_TIMESTAMP.
		pref.edit()
		.putLong(
				mixi_Statics.SHARED_PREF_APPDATA_LIST_REMAKE_TIMESTAMP,
				Calendar.getInstance().getTimeInMillis()).commit();
		
		// Pending thumbnail work is discarded and the handler thread ends.
		backgroundHandler.removeCallbacksAndMessages(null);
		backgroundHandler.getLooper().quit();

		// Child views are cleaned and detached so the inflated tree and its bitmaps are not held
		// past destroy.
		if (parent_view != null) {
			cleanupView(parent_view);
			parent_view.removeAllViews();
			parent_view.removeAllViewsInLayout();
		}
	}


	/**
	 * 画像チェック処理（チェックボタン）
	 */
	public void addImageID(String ID, GridCheckSheetButton3 grid){
		// Called when a grid check button is turned on. The ID is appended with no duplicate
		// check, the counter shows the list size, and the delete icon switches to its active image
		// once at least one photo is checked.
		try{
			if(checkID==null){
				checkID = new ArrayList<String>();
			}
			
			checkID.add(ID);
			check_count.setText(""+checkID.size());
			
			
			if(gridList==null){
				gridList = new ArrayList<GridCheckSheetButton3>();
			}
			
			gridList.add(grid);
				
			if(checkID.size() > 0){
				deleteIcon.delete.setImageResource(R.drawable.btn_album_delete2);
				check_count.setVisibility(View.VISIBLE);
			}
		}catch (NullPointerException e) {
			FlurryAgent.onError("ER006", "NullPointerException", getClass().getName()+"addImageID");
		}
		
	}
	
	/**
	 * 画像チェック処理（チェック外し）
	 */
	public void delImageID(String ID, GridCheckSheetButton3 grid){
		// Removes the first equal ID and the button. When the count reaches 0 the delete and
		// upload icons return to their idle images and the counter is hidden.
		try{
			checkID.remove(ID);
			check_count.setText(""+checkID.size());
			gridList.remove(grid);
			
			if(checkID.size()==0){
				deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
				uploadIcon.upload.setImageResource(R.drawable.upload_album);
				check_count.setVisibility(View.INVISIBLE);
			}
			
		} catch (NullPointerException e) {
			FlurryAgent.onError("ER007", "NullPointerException", getClass().getName()+"delImageID");
		}
		
	}
	
	/**
	 * 日付クリック処理
	 */
	public void dateClick(String date){
		// The first eight characters of the date are the day, e.g. "20140315123000" becomes
		// "20140315". Every gallery photo from that day is added if it is not already checked, so
		// tapping a date header checks the whole day.
		String comp_date = date.substring(0,8);
		listposition = view_list.getFirstVisiblePosition();
		
		for(AlbumPhotoInfo info:gallerylist){
			String tmp_date = info.date.substring(0,8);
			if(comp_date.equals(tmp_date)){
				if(!checkID.contains(info.ID)){
					checkID.add(info.ID);
				}
			}
		}
		
		check_count.setText(""+checkID.size());
		
		if(checkID.size() > 0){
			deleteIcon.delete.setImageResource(R.drawable.btn_album_delete2);

			check_count.setVisibility(View.VISIBLE);
		}
		
		// Queued decode jobs point at views of the old adapter, so they are dropped before a new
		// adapter redraws every check state; the saved first visible position is then restored.
		backgroundHandler.removeCallbacksAndMessages(null);
		adapter = new GridListAdapter(this,R.layout.listitem20_2,grid);
		view_list.setAdapter(adapter);

		view_list.setOnScrollListener(new GridOnScrollListener(this));
		view_list.setSelection(listposition);
	}
	
	/**
	 * グリッド画像からその画像を表示する。
	 */
	public void displayImage(String ID){
		// Before this screen closes, the ID list, the selection and the scroll position are saved
		// to shared state so the grid can come back as it was. thFlg is the thumbnail-in-progress
		// flag and is cleared first.
		try{
			
			thFlg = false;
			ParamCacheManager.setDeviceIDlist(ID_list);
			mixi_Statics.checkID = checkID;
			listposition = view_list.getFirstVisiblePosition();
			mixi_Statics.listposition = listposition;
			
			Intent intent = new Intent();
			intent.setClass(me, mixi_DisplayImage3.class);
			intent.putExtra("ImageID",ID);
			startActivity(intent);
			finish();
			System.gc();
			
		}catch (NullPointerException e) {
			FlurryAgent.onError("ER008", "NullPointerException", getClass().getName()+"displayImage");		
		}
	}
	
	
	/**
	 * キーイベントを取得する。
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		
		try{
			// Back closes sort mode first, then upload mode, and otherwise leaves the screen:
			// normally through the finish dialog, but finish() directly when opened for picking or
			// for a wallpaper. Back is always consumed, even while an animation blocks it; other
			// keys go to super.
			if(event.getAction()==KeyEvent.ACTION_DOWN){
				switch(event.getKeyCode()){
					case KeyEvent.KEYCODE_BACK:
						if(animeActionFlg){
							if(seiriMode){
								seiriMode = false;
								uploadMode = false;
								seiriModeOff();
					
							}else if(uploadMode){
								uploadMode = false;
								uploadMode = false;
								uploadModeOff();
							}else{
								
								if(!mixi_Statics.getMode&&!mixi_Statics.setWallpaper){
									DialogManager.Dialog_finish(me,db);
								}else{
									// The wallpaper flag is cleared so the next launch of this
									// screen shows its normal menus.
									if(mixi_Statics.setWallpaper){
										mixi_Statics.setWallpaper = false;
									}
									 
									finish();
								}
							}
						}
					return true;
	
				}
			
			}	
		}catch (NullPointerException e) {
			FlurryAgent.onError("ER009", "NullPointerException", getClass().getName()+"dispatchKeyEvent");		
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * メニューボタン処理
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items 1 and 2 (select all, clear all) are group 1 and item 3 (reload) is group 0;
		// onPrepareOptionsMenu shows one set or the other by mode, and onOptionsItemSelected uses
		// group 1 to decide on a redraw.
		boolean ret = super.onCreateOptionsMenu(menu);
		
		try{
			menu.add(1,1,1,R.string.all_select);
			menu.add(1,2,1,R.string.all_clear);
			menu.add(0,3,2,R.string.device_reload);
		}catch (NullPointerException e){
			FlurryAgent.onError("ER010", "NullPointerException", getClass().getName()+"onCreateOptionsMenu");
		}
		
		return ret;
	}

	/**
	 * メニューボタンをタップした時の処理
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){	
		// In either selection mode only the select items are shown; otherwise only reload.
		if(seiriMode || uploadMode){
			menu.findItem(1).setVisible(true);
			menu.findItem(2).setVisible(true);
			menu.findItem(3).setVisible(false);
		}else{
			menu.findItem(1).setVisible(false);
			menu.findItem(2).setVisible(false);
			menu.findItem(3).setVisible(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * メニューボタンで選択したメニューの処理
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		try{
			
			// Select all copies ID_list into a new list, so checkID stops being the same object as
			// mixi_Statics.checkID. Clear all also uses a new list. Reload clears every list and
			// cache, then rebuilds with starting type 1.
			switch(item.getItemId()){
				case 1:
					//すべてをタップしたときの処理
					if(ID_list != null){
						if(ID_list.size() > 0){
							checkID = new ArrayList<String>();
							for(String id:ID_list){
								checkID.add(id);
							}
							
							deleteIcon.delete.setImageResource(R.drawable.btn_album_delete2);
							
							check_count.setVisibility(View.VISIBLE);
							check_count.setText(""+checkID.size());
						}
					}

					break;
				case 2:
					//すべてのチェックを外すときの処理	
					deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
					check_count.setVisibility(View.INVISIBLE);
					checkID = new ArrayList<String>();
					check_count.setText("0");
					break;
				case 3:
					//リロードするときの処理
					gallerylist = new ArrayList<AlbumPhotoInfo>();
					ID_list = new ArrayList<String>();
					grid = new ArrayList<AlbumPhotoInfo>();
					
					ParamCacheManager.setDeviceIDlist(null);
					ParamCacheManager.setGridList(null);
					
					makeGridTask = new MakeListGridTask(this,1);
					makeGridTask.execute(0);
					break;
			}
			
			// Select and clear change check states, so the grid is redrawn at the same scroll
			// position with the task that matches fav_mode.
			if(item.getGroupId()==1){
				listposition = view_list.getFirstVisiblePosition();
				mixi_Statics.listposition = listposition;
				if(gallerylist != null && gallerylist.size() > 0){
					if(fav_mode){
						DisplayAlbum task = new DisplayAlbum();
						task.execute(0);
					}else{
						GetBitmapTask2 task = new GetBitmapTask2(this);
						task.execute(0);
					}
				}
				
			}
		}catch (NullPointerException e) {
			FlurryAgent.onError("ER011", "NullPointerException", getClass().getName()+"onOptionsItemSelected");
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// thumList is taken from the shared copy in mixi_Statics.
		thumList = mixi_Statics.thumList;

	}
	
	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}
	
	
	/**
	 * ダイアログ作成処理
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids: 0 progress, 1 album password, 2 partial secret-move failure, 3 total
		// failure, 4 password reminder, 5 first run, 7 date migration, 8 upload done, 9 upload
		// failed, 10 upload cancel, 11 consent. showDialog builds each id once and reuses it, so
		// state read here is fixed at first show.
		Dialog dialog = super.onCreateDialog(id);
		
		try{
			if(id==0){
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(me.getResources().getString(R.string.prog_getlist));
				// Clearing FLAG_DIM_BEHIND keeps the grid undimmed behind the spinner.
				progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				progress.setCancelable(false);
				dialog  = progress;
			}else if(id==1){//パスワードダイアログ
				LayoutInflater factory = LayoutInflater.from(this);
				final View entryView = factory.inflate(R.layout.password, null);
	
				// passEdit is kept in a field because the OK, cancel and dismiss handlers all
				// clear it after use.
				passEdit = (EditText)entryView.findViewById(R.id.password_edit);
				
				TextView text = (TextView) entryView.findViewById(R.id.dialog_text);
				text.setText(getResources().getString(R.string.make_password));
				
				Button cancel_btn = (Button)entryView.findViewById(R.id.cancel_btn);
				Button ok_btn = (Button)entryView.findViewById(R.id.ok_btn);
				
				// Backing out of the dialog resets the current tile's icons and the typed text.
				final AlertDialog alert= new  AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setView(entryView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						currentView.lock_album.setImageResource(R.drawable.archive_album);
						currentView.defalt.setImageResource(R.drawable.default_album);
						passEdit.setText("");
						
					}
				})
				.create();
				
				
					// The forgotten-password link opens reminder dialog 4, and only when a
					// recovery question was set; otherwise the link is hidden.
					PasswordManager passwordManager = new  PasswordManager(db, getContentResolver());
					TextView forget_password = (TextView)entryView.findViewById(R.id.forget_password);
					
					if(passwordManager.isSetQA()){
						forget_password.setOnClickListener(new OnClickListener(){

							@Override
							public void onClick(View v) {
								alert.dismiss();
								showDialog(4);
							}
						});
					}else{
						forget_password.setVisibility(View.GONE);
					}

                ok_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// android_idからパスワード生成
						String new_pass = "200602";
			    		try {
							String android_id = Settings.Secure.getString(me.getContentResolver(),Settings.Secure.ANDROID_ID); 
							Pattern p = Pattern.compile("[^0-9]");
							android_id = p.matcher(android_id).replaceAll("");
							if(android_id.length()>=8){
								int head = Integer.parseInt(android_id.substring(0, 4));
								int tree = Integer.parseInt(android_id.substring(4, 8));
								
								int hashKey = head * tree;
								String new_pass1 = String.valueOf(hashKey);
								
								new_pass = new_pass1.substring(0, 4);
								
							}else{
								new_pass = "200602";
							}
							
							
						} catch (Exception e) {
							
						}

						// The entry is accepted if it matches the album secret or one of the two
						// other candidates; success runs goToDirectory with the prev and password
						// chosen in setSelect. The field is cleared in both outcomes.
						enterpass = passEdit.getText().toString();
						
						SharedPreferences hPre = getSharedPreferences("PWDS",0);
						String latest_pwd = hPre.getString("PWDLATEST", new_pass);
						if(password.equals(enterpass)  || new_pass.equals(enterpass) || latest_pwd.equals(enterpass)){

							goToDirectory();
							alert.dismiss();
						}else{
							
							Toast.makeText(me, R.string.not_such_password, Toast.LENGTH_SHORT).show();
						}
						passEdit.setText("");
					}
				});
                
                cancel_btn.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						alert.dismiss();
						currentView.lock_album.setImageResource(R.drawable.locked_album);
						currentView.defalt.setImageResource(R.drawable.default_album);
						passEdit.setText("");
					}
                	
                });
        
                // The soft keyboard is forced visible once the field gains focus so the user can
                // type at once.
                passEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
        			@Override
        			public void onFocusChange(View v, boolean hasFocus) {
        				if(hasFocus)
        					alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        			}
                });

                	dialog = alert;
	
			}else if(id==2){
				
				// Partial failure: mail sends an error report whose body comes from
				// Util.createInquiryBody with "_6_" plus d2sErrorNo, attaching the gzip log at
				// logUri as application/x-gzip. The other button goes on to the secret album with
				// the photos that did move.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == DialogInterface.BUTTON_POSITIVE){
							String id = Settings.Secure.getString(me.getContentResolver(), Settings.Secure.ANDROID_ID);
							
							String errMail = Util.createInquiryBody(mixi_Device3.this, id, "_6_"
									+ d2sErrorNo);
							
							Intent mailIntent = new Intent(Intent.ACTION_SEND);
							mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { Util.getMailAddress() });
							mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_sub) + "[" + id + "]");
							mailIntent.putExtra(Intent.EXTRA_TEXT, errMail);
							mailIntent.setType("application/x-gzip");
							mailIntent.putExtra(Intent.EXTRA_STREAM, logUri);
							mailIntent = Intent.createChooser(mailIntent, 
									getString(R.string.message_table_column_update_failed_chooser_title));
							startActivity(mailIntent);
							
							flurryMap.put("COMMON_ERROR_MSG_POINT", getClass().getName()+":onCreateDialog2");

							System.gc();
						} else if (which == DialogInterface.BUTTON_NEGATIVE) {
							moveToSecretAlbum();
						}
					}
				};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton(R.string.review_dialog_mail, listener);
				builder.setNegativeButton(R.string.review_dialog_lator, listener);
				builder.setMessage(R.string.sort_result_secret1_fail_partial);
				dialog = builder.create();
				
			} else if (id == 3) {

				// Total failure: only the mail option, tagged "_6A_" plus d2sErrorNo; the
				// selection was already cleared before this dialog opens.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							String id = Settings.Secure.getString(me.getContentResolver(),
									Settings.Secure.ANDROID_ID);
							
							String errMail = Util.createInquiryBody(mixi_Device3.this, id, "_6A_"
									+ d2sErrorNo);
							
							Intent mailIntent = new Intent(Intent.ACTION_SEND);
							mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { Util.getMailAddress() });
							mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_sub) + "[" + id + "]");
							mailIntent.putExtra(Intent.EXTRA_TEXT, errMail);
							mailIntent.setType("application/x-gzip");
							mailIntent.putExtra(Intent.EXTRA_STREAM, logUri);
							mailIntent = Intent.createChooser(mailIntent,
									getString(R.string.message_table_column_update_failed_chooser_title));
							startActivity(mailIntent);
							
							flurryMap.put("COMMON_ERROR_MSG_POINT", getClass().getName()+":onCreateDialog3");

							System.gc();
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton(R.string.review_dialog_mail, listener);
				builder.setNegativeButton(R.string.review_dialog_lator, null);
				builder.setMessage(R.string.sort_result_secret1_fail);
				dialog = builder.create();

			} else if (id == 4) {

				// The reminder dialog is shown here as well as returned.
				PasswordManager pwm = new PasswordManager(db, getContentResolver());
				dialog = new PasswordReminderDialog(this, 1, pwm);
				dialog.show();
				
			} else if (id == 5) {
				//初回もしくはアップデート時のバージョン時
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int startingType = 0;
						if(parentactivity!=mixi_Device_Cal.class.getName()){
							startingType = 4;
						}
						
						makeGridTask = new MakeListGridTask(mixi_Device3.this,startingType);
						makeGridTask.execute(0);
					}
				};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.init_app_update);
				builder.setPositiveButton(R.string.ok,listener);
				dialog = builder.create();
			} else if (id == 7) {

				// Builds the grid with starting type 6 after the date-column notice.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						makeGridTask = new MakeListGridTask(mixi_Device3.this,6);
						makeGridTask.execute(0);
					}
				};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.init_app_update2);
				builder.setPositiveButton(R.string.ok,listener);
				dialog = builder.create();
			      } else if (id == 8) { //アップロード完了ダイアログ
                		// The follow-up screen opens only once PrintUploadService is no longer
                		// running.
                		dialog = new AlertDialog.Builder(this)
					      .setTitle(R.string.netprint_upload_success_title)
					      .setMessage(R.string.netprint_upload_success)
					      .setPositiveButton(R.string.netprint_upload_ok, new DialogInterface.OnClickListener(){
					    	  public void onClick(DialogInterface dialog,int whichButton){
					    	  if(!Util.isServiceRunning(me, PrintUploadService.class.getCanonicalName())){
									Intent i;						        		
									i = new Intent(me,AfterUploadActivity.class);
			                        startActivity(i);	
								}
			                  dialog.dismiss();
			                }})
			                .setNegativeButton(R.string.netprint_upload_cancel,new DialogInterface.OnClickListener(){
			                  public void onClick(DialogInterface dialog,int whichButton){
			                	 dialog.dismiss();
			                }})
			                .create();
			      } else if(id == 9){  //アップロード失敗ダイアログ
		                	// Three choices after a failed upload: resend restarts the service
		                	// with CONTINUE_FLG unless it already runs, force continue commits the
		                	// order, and cancel asks for confirmation.
		                	dialog = new AlertDialog.Builder(this)
						      .setTitle(R.string.netprint_upload_failed_title)
						      .setMessage(R.string.netprint_upload_failed)
						      .setPositiveButton(R.string.netprint_upload_yes, new DialogInterface.OnClickListener(){
						        public void onClick(DialogInterface dialog,int whichButton){
						        // 再送信ボタン
						          if(!Util.isServiceRunning(me, PrintUploadService.class.getCanonicalName())){
						            Intent intent = new Intent(me, PrintUploadService.class);
						            intent.putExtra("CONTINUE_FLG", true);
						            startService(intent);
						            Toast.makeText(me,"再送信開始",Toast.LENGTH_LONG).show();
						        } else {
						            Toast.makeText(me,
						             "写真アップロードは既に起動中です",Toast.LENGTH_LONG).show();
						          }
						          dialog.dismiss();
						        }})
						        .setNeutralButton(R.string.netprint_upload_force_continue, new DialogInterface.OnClickListener(){
		                          public void onClick(DialogInterface dialog,int whichButton){
		                          // 強制続行
		                        	String orderkey = NetPrint.getOrderKey();
		  					        NetPrint netPrint = new NetPrint(orderkey);
		  					        boolean commit = netPrint.callCommit();
		                            if(commit){
		                                Intent intent = new Intent(me, PrintUploadService.class);
		                                PrintUploadService.cancel();
		                                stopService(intent);
		                                dialog.dismiss();
		                                
		              					Intent i;						        		
		              					i = new Intent(me,AfterUploadActivity.class);
		              					startActivity(i);	
		                            } else {
		                                Toast.makeText(me,
		                                "通信状況が改善してから再度送信して下さい",Toast.LENGTH_LONG).show();
		                            }
		                            dialog.dismiss();
		                          }})
		                        .setNegativeButton(R.string.netprint_upload_cancel,new DialogInterface.OnClickListener(){
		                          // In the confirmation, yes only closes it; no restarts the
		                          // upload with CONTINUE_FLG unless the service already runs.
		                          public void onClick(DialogInterface dialog,final int whichButton){
		                          // キャンセルボタン
		                        	  dialog.dismiss();
		                              Dialog cdialog = new AlertDialog.Builder(mixi_Device3.this)
		        						      .setTitle(R.string.netprint_upload_cancel_title)
		        						      .setMessage(R.string.netprint_upload_cancel_confirm)
		        						      .setPositiveButton(R.string.netprint_upload_yes, new DialogInterface.OnClickListener(){
		        						        public void onClick(DialogInterface dialog,final int whichButton){
		        						        	dialog.dismiss();
		        						        }})
		        						        .setNegativeButton(R.string.netprint_upload_no, new DialogInterface.OnClickListener(){
		        						          public void onClick(DialogInterface dialog,int whichButton){
		        						        	  dialog.dismiss();
		        						        	  if(!Util.isServiceRunning(me, PrintUploadService.class.getCanonicalName())){
		        						        		  Intent intent = new Intent(me, PrintUploadService.class);
		        						        		  intent.putExtra("CONTINUE_FLG", true);
		        	         				 			  startService(intent);		
		        	         				 			  Toast.makeText(me,"再送信開始",Toast.LENGTH_LONG).show();
		        						        	  } else {
		        	         				 			  Toast.makeText(me,"写真アップロードは既に起動中です",Toast.LENGTH_LONG).show();
		        	         				 		  }
		        						          }})
		        						      .create();
		      						  cdialog.show();
		                        }}).create();
			    	  }else if(id ==10){
			    		  //アップロード中、サービスが起動していればキャンセルできるようにする
			    	    if(Util.isServiceRunning(me, PrintUploadService.class.getCanonicalName())){
			    		  dialog = new AlertDialog.Builder(this)
			    		  .setTitle(R.string.netprint_upload_cancel_title)
			    		  .setMessage(R.string.netprint_upload_cancel_sentence)
			    		  .setPositiveButton(R.string.netprint_upload_yes, new DialogInterface.OnClickListener(){
			    			  public void onClick(DialogInterface dialog,int whichButton){
			    				  dialog.dismiss();
			    				  Dialog cdialog = new AlertDialog.Builder(mixi_Device3.this)
			    				  .setTitle(R.string.netprint_upload_cancel_title)
			    				  .setMessage(R.string.netprint_upload_cancel_confirm)
			    				  .setPositiveButton(R.string.netprint_upload_yes, new DialogInterface.OnClickListener(){
			    					  public void onClick(DialogInterface dialog,final int whichButton){
			    						  if(Util.isServiceRunning(me, PrintUploadService.class.getCanonicalName())){
			    							  	  Intent intent = new Intent(me, PrintUploadService.class);
			                            		  PrintUploadService.cancel();
			    								  stopService(intent);
			                              }
				                          dialog.dismiss();
			    					  }})
			    					  .setNegativeButton(R.string.netprint_upload_no, new DialogInterface.OnClickListener(){
			    						  public void onClick(DialogInterface dialog,int whichButton){
			    							  dialog.dismiss();
			    						  }})
			    						  .create();
			    				  cdialog.show();
			    			  }})
			    		  .setNegativeButton(R.string.netprint_upload_no, new DialogInterface.OnClickListener(){
			    			  public void onClick(DialogInterface dialog,int whichButton){
			    				  dialog.dismiss();
			    			  }})
			    			  .create();
			    	    }
			      } else if(id == 11){
			    	  // Consent notice whose text is linkified: every match of the link pattern
			    	  // opens the fixed consent URL, because the transform filter ignores the
			    	  // matched text. Consenting hides the notice and stores
			    	  // SHARED_PREF_CONSENT_CONFIRMATION so setupNoticeView hides it from then on.
			    	  // Any exception leaves the dialog as super returned it.
			    	  try {
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
							dialogBuilder.setTitle(getString(R.string.consent_confirmation_title));
							TextView tvMessage = new TextView(this);
							tvMessage.setText(getString(R.string.consent_confirmation_message));

							Pattern pattern = Pattern.compile(getString(R.string.consent_confirmation_link_message));
							final String strUrl =  getString(R.string.consent_confirmation_link_url);
							Linkify.TransformFilter filter = new Linkify.TransformFilter() {
								public final String transformUrl(final Matcher match, String url) {
									return strUrl;
								}
							};

							Linkify.addLinks(tvMessage, pattern, strUrl, null, filter);

							tvMessage.setPadding(20, 20, 20, 20);

							dialogBuilder.setView(tvMessage);

							dialogBuilder.setPositiveButton(getString(R.string.consent_confirmation_button_consent),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											FlurryAgent.logEvent(
													"CONSENT_CONFIRMATION_CLICK",
													true);
											mNoticeView.setVisibility(View.GONE);
											SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
											pref.edit()
											.putBoolean(mixi_Statics.SHARED_PREF_CONSENT_CONFIRMATION, true)
											.commit();
										}
									});
							dialogBuilder.setNegativeButton(getString(R.string.consent_confirmation_button_cancel), null);

							dialog = dialogBuilder.create();
						} catch (Exception e) {
						}
			    }

		} catch (NullPointerException e) {
			FlurryAgent.onError("ER018", "NullPointerException", getClass()
					.getName() + "onCreateDialog");
		}
		
		return dialog;
	}


	/**
	 * アルバム処理
	 */
	public void albumMake() {
		// Passes the selection to the album screen. SORT is added only when photos are checked,
		// and the cache is marked expired so the next screen reloads.
		mixi_Statics.checkID = checkID;
		finish();
		
		Intent intent = new Intent();
		intent.setClass(me, mixi_Album_new.class);
		intent.putExtra("SORTDISPLAY", true);
		if(checkID.size() > 0){
			intent.putExtra("SORT", true);
		}
		startActivity(intent);
		ParamCacheManager.setTimeExpired();
		System.gc();
	}
	
	/**
	 * 写真削除処理
	 */
	public void deletePhoto(){
			// Item choice: archive sets prev to the exclusion album and sends the photos through
			// goToDirectory; delete runs DeleteGridImageTask on the checked files; back only
			// closes. Each cancel path sets the delete and upload icons back to their normal
			// images.
			AlertDialog.Builder dialog = new AlertDialog.Builder(me);
			CharSequence deleteMode[] = new CharSequence[] {
					getResources().getString(R.string.delete_archive),
					getResources().getString(R.string.delete_file),
					getResources().getString(R.string.back)
			};
			
			dialog.setItems(deleteMode, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog.Builder alert = new AlertDialog.Builder(me);

					switch(which){
					case 0://アーカイブへ
						dialog.dismiss();
						alert.setMessage(R.string.archive_sort_alert);
						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id){
								// prev must be set before goToDirectory, which reads prev.info.
								prev = new SelectedAlbumItem(0,new AlbumInfo("exclusion","","",""));
								goToDirectory();
							}
						});
						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								deleteIcon.delete.setImageResource(R.drawable.delete_album);
								uploadIcon.upload.setImageResource(R.drawable.upload_album);
							}
						});
						
						alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								deleteIcon.delete.setImageResource(R.drawable.delete_album);
								uploadIcon.upload.setImageResource(R.drawable.upload_album);
							}
						});
						alert.create().show();
					break;
					case 1: //削除する
						dialog.dismiss();
						// The confirmation text includes the number of checked photos.
						alert.setMessage(getString(R.string.delete_from_device2,checkID.size()));
						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id){
								
								DeleteGridImageTask task = new DeleteGridImageTask(mixi_Device3.this);
								task.execute(0);
							}
						});
						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								deleteIcon.delete.setImageResource(R.drawable.delete_album);
								uploadIcon.upload.setImageResource(R.drawable.upload_album);
							}
						});
						
						alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								deleteIcon.delete.setImageResource(R.drawable.delete_album);
								uploadIcon.upload.setImageResource(R.drawable.upload_album);
							}
						});
						alert.create().show();
						break;
					case 2://cancelはダイアログ閉じるだけ
						dialog.dismiss();
						deleteIcon.delete.setImageResource(R.drawable.delete_album);
						uploadIcon.upload.setImageResource(R.drawable.upload_album);
						break;
					}
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					deleteIcon.delete.setImageResource(R.drawable.delete_album);
					uploadIcon.upload.setImageResource(R.drawable.upload_album);		
				}
			});
			dialog.create().show();
	}
	


	/**
	 * アップロード処理
	 */
	public void uploadPhoto() {
		// The selection reaches PrintPreviewActivity through mixi_Statics.checkID; device and
		// individual flags tell it where the IDs come from.
		finish();
		mixi_Statics.checkID = checkID;
		
		Intent intent = new Intent(me,PrintPreviewActivity.class);
		intent.putExtra("device", true);
		intent.putExtra("individual", true);
		startActivity(intent);
	}
	
	/**
	 * 移動先にアルバム選択
	 */
	public void setSelect(final int position,final AlbumInfo info, final GridDeviceTagDevice2 view){
		// Called with the chosen destination album. The exclusion album asks for confirmation
		// first; other albums go straight on. Before moving, undo state is prepared. Secret albums
		// accept at most 20 photos and then ask for the password. On a NullPointerException the
		// view is rebuilt with InitialView and prev is still kept.
		try{
			//「不明」アルバムのとき
			if("exclusion".equals(info.album_id)){
				AlertDialog.Builder alert = new AlertDialog.Builder(me);
				alert.setMessage(R.string.archive_sort_alert);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id){
								prev = new SelectedAlbumItem(position,info);
								
								if(prev != null && prev.info != null && view != null){
									currentView = view;
									undoList = new ArrayList<String>();
									undoAlbumId = "";
									
									undoArchiveflg = false;
									// undoList becomes the same list object as checkID. The sort
									// task later gives checkID a new list, so undoList keeps the
									// IDs that were moved.
									undoList = checkID;
									undoAlbumId = info.album_id; 
									
									goToDirectory();
								}else{
									ToastMaster.makeText(me, me.getResources().getString(R.string.select_noalbum), Toast.LENGTH_SHORT).show();
								}
								
							}
						});
						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								view.archive.setImageResource(R.drawable.archive_album);
								view.defalt.setImageResource(R.drawable.album_archive);
							}
						});
						
						alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								view.archive.setImageResource(R.drawable.archive_album);
								view.defalt.setImageResource(R.drawable.album_archive);
							}
						});
						alert.create().show();
			}else{
				prev = new SelectedAlbumItem(position,info);
				
				if(prev != null && prev.info != null && view != null){
					currentView = view;
					undoList = new ArrayList<String>();
					undoAlbumId = "";
					
					undoArchiveflg = false;
					undoList = checkID;
					undoAlbumId = info.album_id; 
					//シークレットアルバムはパスワード入力へ
					if((prev.info.secret != null) && (prev.info.secret.length() >0)){
						// 21 or more checked photos are refused with a toast; 20 or fewer open
						// password dialog 1.
						if(checkID.size() > 20){
							Toast.makeText(me, R.string.sort_secret_alert, Toast.LENGTH_SHORT).show();
						}else{
							password = prev.info.secret;
							showDialog(1);
						}
					}else{
						goToDirectory();
					}
				}else{
					ToastMaster.makeText(me, me.getResources().getString(R.string.select_noalbum), Toast.LENGTH_SHORT).show();
				}
			}
		} catch(NullPointerException e){
			e.printStackTrace();
			InitialView task = new InitialView(this);
			task.execute(0);
			prev = new SelectedAlbumItem(position,info);
		}
	}
	
	/**
	 * 写真をアルバムに紐付ける
	 */
	private void goToDirectory(){
		try{
			// When not an au build and the network is up, the sort is logged on a separate thread
			// so the HTTP post does not block the UI.
			if (!mixi_Statics.auReleaseFlg && HttpUtil.isConnected(me)) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						logPost();		
					}
				}).start();
			}
	
			String album_id = prev.info.album_id;
			// A non-empty secret chooses the secret-album path, which moves files; otherwise rows
			// are only inserted into the album table.
			if(prev.info.secret!=null && prev.info.secret.length() != 0){
				Device_To_SecretTable task = new Device_To_SecretTable(album_id);
				task.execute(0);		
			}else{
				Device_To_AlbumTable task = new Device_To_AlbumTable(album_id);
				task.execute(0);		
			}
			
		}catch (NullPointerException e){
			FlurryAgent.onError("ER042", "NullPointerException", getClass().getName()+"goToDirectory");
		}
	}
	
	/**
	 * シークレットアルバムへの紐付け処理
	 */
	private void moveToSecretAlbum(){
		// Clears every copy of the selection, then opens mixi_Album_Directory3 for the secret
		// album, passing the album id and the password.
		checkID = new ArrayList<String>();
		mixi_Statics.checkID = new ArrayList<String>();
		mixi_Statics.all_list = new ArrayList<>();
		check_count.setText("0");
		finish();
		Intent intent = new Intent();
		intent.setClass(me, mixi_Album_Directory3.class);
		intent.putExtra("set", false);
		intent.putExtra("tag", prev.info.name);
		intent.putExtra("album_id", prev.info.album_id);
		intent.putExtra("device", true);
		intent.putExtra("secret", password);
		
		startActivity(intent);
		System.gc();
	}
	
	/**
	 * アルバム整理のログ送信
	 */	
	private void logPost() {

		// Runs off the UI thread from goToDirectory. The post is made only when a non-empty user
		// id is stored under USRID.
		if (!mixi_Statics.auReleaseFlg) {
			try {
				SharedPreferences pre = getSharedPreferences("USRINFO", 0);
				String user_id = pre.getString("USRID", "");
				if (user_id != null && user_id.length() > 0) {
					HashMap<String, String> streamMap = new HashMap<String, String>();
					streamMap.put("user_id", user_id);
					streamMap.put("device", getString(R.string.device));
					streamMap.put("app_id", getString(R.string.app_id));

					HttpUtil httpPost = new HttpUtil(me);
					httpPost.doPost("/log/make-album-setting/", httpPost.createParamater(streamMap));
				}
			} catch (NullPointerException e) {
				FlurryAgent.onError("ER053", "NullPointerException", getClass()
						.getName() + "logPost");
			}
		}
	}
	
	/**
	 * 画像整理モードON
	 */
	private void seiriModeOn(){
		// mode_bg slides in with mode 0; when it ends the listener slides in seiri, undo_btn and
		// next_arrow.
		slideIn(mode_bg,400,0);
		photo_sort.setImageResource(R.drawable.seiri_on);
		sort = (RelativeLayout)findViewById(R.id.foldersort);
		sort.setBackgroundColor(Color.WHITE);
	}
	
	/**
	 * 画像整理モードOFF
	 */
	private void seiriModeOff(){
		// Mode 99 on next_arrow makes its end do nothing extra; the other views' end actions
		// depend on their tags.
		slideOut(seiri,400,0);
		slideOut(undo_btn,400,2);
		slideOut(next_arrow,400,99);
		
		sort = (RelativeLayout)findViewById(R.id.foldersort);
		sort.setBackgroundColor(Color.TRANSPARENT);
		photo_sort.setImageResource(R.drawable.seiri);
	}
	
	/**
	 * アップロードModeON
	 */
	private void uploadModeOn(){
		// Mode 1 on mode_bg makes the listener slide in the upload panel when it ends.
		slideIn(mode_bg,400,1);
		
		upload_btn.setBackgroundColor(Color.WHITE);
		upload_img.setImageResource(R.drawable.update_on);
	}
	
	/**
	 * アップロードModeOFF
	 */
	private void uploadModeOff(){
		slideOut(upload,400,1);
		
		upload_btn.setBackgroundColor(Color.TRANSPARENT);
		upload_img.setImageResource(R.drawable.update_);
	}
		
	/**
	 * 整理モードからアップロードモードへ切り替え
	 */
	private void seiriToUpload(){
		
		// Mode 3 on seiri makes the listener slide in the upload panel after seiri has left, so
		// the two panels swap in order.
		slideOut(seiri,400,3);
		slideOut(undo_btn,400,2);
		slideOut(next_arrow,400,2);
		sort = (RelativeLayout)findViewById(R.id.foldersort);
		sort.setBackgroundColor(Color.TRANSPARENT);
		photo_sort.setImageResource(R.drawable.seiri);
		upload_btn.setBackgroundColor(Color.WHITE);
		
		upload_img.setImageResource(R.drawable.update_on);
	}
	
	/**
	 * アップロードモードから整理モードへ切り替え
	 */
	private void uploadToseiri(){
		
		// Mode 4 on the upload panel slides seiri, undo_btn and next_arrow back in after it
		// leaves.
		slideOut(upload,400,4);
		sort = (RelativeLayout)findViewById(R.id.foldersort);
		sort.setBackgroundColor(Color.WHITE);
		photo_sort.setImageResource(R.drawable.seiri_on);
		upload_btn.setBackgroundColor(Color.TRANSPARENT);
		
		upload_img.setImageResource(R.drawable.update_);
	}
	
	
	/**
	 * The view's tag sets the direction: "0" slides up from its own height, "1" from the right by
	 * its width, "2" from the left. Any other tag has no offset. Padding is reset because
	 * slideOut's end moves the content away with padding. The view must have a tag, or toString
	 * throws. E.g. tag "1" with width 300 moves from x 300 to 0.
	 */
	private void slideIn(View v,int time,int mode){
		
		v.setVisibility(View.INVISIBLE);
	
		int height = 0;
		int width = 0;
		
		String tag = v.getTag().toString();
		
		if("0".equals(tag)){
			height=v.getHeight();
			
			width=0;
			v.setPadding(0, 0, 0, 0);
		}else if("1".equals(tag)){
			height=0;
			width=v.getWidth();
			v.setPadding(0, 0, 0, 0);
		}else if("2".equals(tag)){
			height=0;
			width=v.getWidth()*(-1);
			v.setPadding(0, 0, 0, 0);
		}
			
		//アニメーション設定(TranslateAnimation)
		TranslateAnimation trans = new TranslateAnimation(width,0,height,0);
 
		//発動時間
		trans.setDuration(time);
		//終了時にそのままにするかどうか
		trans.setFillAfter(false);
		//開始時にそのままうごかす
		trans.setFillBefore(true);

		//終了リスナーを設定
		trans.setAnimationListener(new FooterAnimationListener(v,true,mode));
		//アニメーション開始
		v.startAnimation(trans);
		
	}
	
	/**
	 * Mirror of slideIn, moving from place to the offset for the tag. The view stays in the
	 * layout; the listener hides its content with padding at the end instead of changing
	 * visibility.
	 */
	private void slideOut(View v,int time,int mode){
		
		v.setVisibility(View.INVISIBLE);
		
		int height = 0;
		int width = 0;
		
		String tag = v.getTag().toString();
		if("0".equals(tag)){
			height=v.getHeight();
			width=0;
		}else if("1".equals(tag)){
			height=0;
			width=v.getWidth();
		}else if("2".equals(tag)){
			height=0;
			width=v.getWidth()*(-1);
		}
			
		//アニメーション設定(TranslateAnimation)
		TranslateAnimation trans = new TranslateAnimation(0,width,0,height);
		// 発動時間
		trans.setDuration(time);
		// 終了時にそのままにするかどうか
		trans.setFillAfter(false);
		// 開始時にそのままうごかす
		trans.setFillBefore(true);
		// 終了時のリスナーを設定
		trans.setAnimationListener(new FooterAnimationListener(v,false,mode));
		// アニメーション開始
		v.startAnimation(trans);
	}

	/**
	 * SNSなどへのアップロード処理
	 */
	private void upload(final int SNSMODE){
		// SNSMODE decides the target: 1, 2, 3 and 8 open SnsUploadBasic; 4 goes through the Kddi
		// client; 6 and 7 hand the files to another app with request codes 1001 and 1002; 10
		// prints; 99 uses the system share sheet. With nothing checked only a toast is shown. The
		// mode and photo count are logged first.
		int size = checkID.size();
		if(size > 0){
			FlurryWrapper.putOneData("cflog_snsmode", "SNSMODE", Def.getSnsString(SNSMODE));
			FlurryWrapper.putOneData("cflog_snsmode_" + Def.getSnsString(SNSMODE), "IMAGE_CNT", Integer.toString(size));
			Intent intent = null;
			switch(SNSMODE){
			case 1:
			case 2:
			case 3:
			case 8:
			{
				finish();
				mixi_Statics.checkID = checkID;
				// SnsUploadBasic reads the photos from mixi_Statics.check_list, built here with
				// only the ID filled in.
				ArrayList<AlbumPhotoInfo> check_list = new ArrayList<AlbumPhotoInfo>();
				for(String ID : mixi_Statics.checkID){
					check_list.add(new AlbumPhotoInfo(ID, "", 0));
				}
				mixi_Statics.check_list = check_list;
				Intent snsIntent = new Intent(me, SnsUploadBasic.class);
				snsIntent.putExtra("SNSMODE", SNSMODE);
				startActivity(snsIntent);
				System.gc();
				break;
			}
			case 4:
				//認証済みならそのままアップロード
				if(kddiConnect.isExistRefreshToken() && kddiConnect.isValidRefreshToken()){
					toAuUpload();
					break;
				}
				kddiConnect.authorize(me, getString(R.string.kddi_scope), new Kddi.DialogListener() {
					@Override
					public void onComplete(Bundle values) {
						Log.d("kddi connect returned", "onComplete");
						toAuUpload();
					}

					@Override
					public void onError(DialogError e) {
						Log.d("kddi connect returned", "display error");
					}

					@Override
					public void onCancel() {
						Log.d("kddi connect returned", "cancel");
					}

					@Override
					public void onKddiConnectError(KddiConnectError e) {
						Log.d("kddi connect returned", "error");
					}
				});
				break;
			case 6:
				IntentOtherApp.intentSelection(this, intent, "jp.naver.line.android", checkID, 1001,
						R.string.not_found_line_app);
				break;
			case 7:
				IntentOtherApp.intentSelection(this, intent, "com.kakao.talk", checkID, 1002,
						R.string.not_found_kakao_app);
				break;
			// Only JPEGs are printed. Other files are left out, and the first one found sets up a
			// single notice. E.g. 3 checked with 1 PNG: check_list gets 2, the notice shows, then
			// OK opens the preview with 2. If none are left, OK shows a second error instead.
			case 10:
			{
				//プリントはJPEGのみ対象にする
				mixi_Statics.checkID = checkID;
				mixi_Statics.check_list = new ArrayList<AlbumPhotoInfo>();
				boolean jpeg_only_flg = true;
				AlertDialog.Builder alert = new AlertDialog.Builder(me);
				for(String ID : mixi_Statics.checkID){
					if(!Util.isJpeg(ID)){
						if(jpeg_only_flg){
							alert.setMessage(getString(R.string.print_err_only_jpg));
							alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									if(mixi_Statics.check_list.size() == 0){
										AlertDialog.Builder errAlert = new AlertDialog.Builder(me);
										errAlert.setMessage(getString(R.string.print_err_not_selected));
										errAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										});
										errAlert.create().show();
									}else{
										finish();
										Intent printIntent = new Intent(me, PrintPreviewActivity.class);
										printIntent.putExtra("SNSMODE", SNSMODE);
										startActivity(printIntent);
									}
								}
							});
							jpeg_only_flg = false;
						}
						continue;
					}
					mixi_Statics.check_list.add(new AlbumPhotoInfo(ID, "", 0));
				}
				if(!jpeg_only_flg){
					alert.create().show();
				}else{
					finish();
					intent = new Intent(me, PrintPreviewActivity.class);
					intent.putExtra("SNSMODE", SNSMODE);
					startActivity(intent);
				}
				System.gc();
				break;
			}
			case 99:
			{
				//その他のアプリで共有
				Intent shareIntent = new Intent();
				shareIntent.setType("image/*");
				// Several photos are sent as ACTION_SEND_MULTIPLE with file URIs for those that
				// exist; one photo uses ACTION_SEND and only if its file exists. IDs are used as
				// file paths, and this screen stays open.
				if(checkID.size() > 1){
					shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
					ArrayList<Uri> uris = new ArrayList<Uri>();
					for(String ID : checkID){
						File file = new File(ID);
						if(file.exists()){
							uris.add(Uri.fromFile(file));
						}
					}
					shareIntent.putExtra(Intent.EXTRA_STREAM, uris);
					startActivity(shareIntent);
					break;
				}
				shareIntent.setAction(Intent.ACTION_SEND);
				File file = new File(checkID.get(0));
				if(file.exists()){
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					startActivity(shareIntent);
				}
				break;
			}
			}
		}else{
			ToastMaster.makeText(me, me.getResources().getString(R.string.upload_nophotos), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * auアップロード画面へ
	 */
	private void toAuUpload(){
		// Builds one entry per checked path in mixi_Statics.checkID whose thumbnail decodes; paths
		// whose thumbnail fails are skipped. The title comes from gallery_title_table, and
		// comment_table is used when it is empty.
		ArrayList<ImgCmtInfo> imagelist = new ArrayList<ImgCmtInfo>();
		for(String filePath : mixi_Statics.checkID){
			Bitmap bitmap;
			try{
				bitmap = Util.getThumbnail(filePath, 3);
				if(bitmap == null){
					continue;
				}
			}catch(Exception e){
				continue;
			}
			//タイトルがなければコメントを使う
			String query = "select * from gallery_title_table where id = ?";
			Cursor cursor = db.rawQuery(query, new String[]{filePath});
			String title = "";
			if(cursor.moveToFirst()){
				title = cursor.getString(cursor.getColumnIndex("title"));
			}
			if(TextUtils.isEmpty(title)){
				cursor.close();
				query = "select * from comment_table where id = ?";
				cursor = db.rawQuery(query, new String[]{filePath});
				if(cursor.moveToFirst()){
					title = cursor.getString(cursor.getColumnIndex("comment"));
				}
				cursor.close();
			}
			cursor.close();
			imagelist.add(new ImgCmtInfo(filePath, bitmap, title, 0.0F, ""));
		}
		mixi_Statics.imgCmtList = imagelist;
		finish();
		Intent intent = new Intent(me, UploadKddiActivity.class);
		startActivity(intent);
		System.gc();
	}

	/**
	 * Runs the next step of a slide chain: visible tells a slide-in from a slide-out, and mode
	 * picks what follows. It also clears animeActionFlg while a slide runs.
	 */
	private class FooterAnimationListener implements Animation.AnimationListener{ 
		private View v;
		private boolean visible;
		private int mode = 0;
		
		public FooterAnimationListener(View v, boolean visible,int mode){
			this.v = v;
			this.visible = visible;
			this.mode = mode;
		}
		
		@Override
		public void onAnimationEnd(Animation arg0) {
			// After a slide-in: mode_bg (tag "0") brings in the sort trio in mode 0 or the upload
			// panel in mode 1. A finished upload panel refreshes the grid through InitialView.
			if(visible){
				v.setVisibility(View.VISIBLE);
				String tag = v.getTag().toString(); 
				if("0".equals(tag)){
					if(mode==0){
						slideIn(seiri,400,2);
						slideIn(undo_btn,400,2);
						slideIn(next_arrow,400,2);
						
						return;
					}else if(mode==1){
						slideIn(upload,400,2);
						return;
					}
				} 
				
				if(v==upload){
					InitialView sTask = new InitialView(mixi_Device3.this);
					sTask.execute(0);
				}
			
			}else{
				int height = v.getHeight();
				int width = v.getWidth();

				// Padding equal to the view's size pushes its content out of sight while the view
				// stays VISIBLE; the next slideIn sets padding back to zero.
				v.setPadding(width,height,width*(-1),height*(-1));
				v.setVisibility(View.VISIBLE);
	
				String tag = v.getTag().toString();
				
				// After a slide-out with a tag "1" view: modes 0 and 1 slide mode_bg out, 3 slides
				// the upload panel in, 4 slides the sort trio in, and 2 refreshes through
				// InitialView. A tag "0" view clears the selection if any, else refreshes. Mode 99
				// does nothing.
				if(mode!=99){
					if("1".equals(tag)){
						if(mode==0){
							slideOut(mode_bg,400,2);
							return;
						}else if(mode==1){
							slideOut(mode_bg,400,2);
							return;
						}else if(mode==3){
							slideIn(upload,400,2);
							return;
						}else if(mode==4){
							slideIn(seiri,400,2);
							slideIn(undo_btn,400,2);
							slideIn(next_arrow,400,2);
							return;
						}else if(mode==2){
							InitialView sTask = new InitialView(mixi_Device3.this);
							sTask.execute(0);
						}
						
						
					}else if("0".equals(tag)){
						if(checkID.size() > 0){
							checkID = new ArrayList<String>();
							check_count.setText("0");
							check_count.setVisibility(View.INVISIBLE);
							// Each checked button is turned off so the grid matches the emptied
							// selection.
							for(GridCheckSheetButton3 grid:gridList){
								grid.checkOff();
							}
						}else{
							InitialView sTask = new InitialView(mixi_Device3.this);
							sTask.execute(0);
						}
	
					} 
				}
			}
			
			// Early returns above leave the flag false; the animation they start sets it back to
			// true when it ends.
			animeActionFlg = true;
		}
		

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationStart(Animation arg0) {
			animeActionFlg = false;
		}
	}

	/**
	 * 選択した写真を通常アルバムに登録する
	 */
	private class Device_To_AlbumTable extends AsyncTask<Integer, Integer, Integer> {
		private Cursor cursor;
		private ProgressDialog progress;
		private SQLiteStatement stmt;
		private String table_id = "";
		private boolean dialogFlg = false;
		/**
		 * The progress dialog appears only above this count, e.g. 101 checked photos show it and
		 * 100 do not.
		 */
		private final int MAXPHOTO = 100;

		public Device_To_AlbumTable(String table_id){
			this.table_id = table_id;
		}

		@Override
		protected void onPreExecute() {
			int size = checkID.size();
			//枚数が多い時だけ進捗を表示
			if(size > MAXPHOTO){
				dialogFlg = true;
				progress = new ProgressDialog(me);
				progress.setTitle("Please wait");
				progress.setMessage("Saving data...");
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setCancelable(false);
				progress.setMax(size);
				progress.setProgress(0);
				progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				progress.show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Reached only when dialogFlg is set, since publishProgress is called only then, so
			// progress exists.
			progress.setProgress(values[0]);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			try{
				db.beginTransaction();
				ExtDatabaseUtils.start();
				SharedPreferences dPre = getSharedPreferences("DISPLAY",0);
				boolean sortDisplayFlg = dPre.getBoolean("SORTDISPLAY", false);
				try{
					List<AlbumPhotoInfo> galleryList = ParamCacheManager.getGallerylist();
					int finishNum = 0;
					// Each row's date comes from the cached gallery entry for the ID, or from the
					// latest-date lookup when none is found.
					for(String ID : checkID){
						String insertdate = "";
						for(AlbumPhotoInfo info : galleryList){
							if(ID.equals(info.ID)){
								insertdate = info.date;
								break;
							}
						}
						if(TextUtils.isEmpty(insertdate)){
							insertdate = ParamCacheManager.getLatestDate(ID);
						}
						stmt = db.compileStatement("insert into " + table_id + " values (?,?,?,?,?,?,?)");
						String filePath = ID;
						stmt.bindString(1, filePath);
						stmt.bindString(2, "");
						stmt.bindString(3, "");
						stmt.bindString(4, insertdate);
						stmt.bindString(5, "");
						stmt.bindString(6, "");
						stmt.bindString(7, "");
						stmt.executeInsert();
						stmt.close();
						// With SORTDISPLAY on, the grid cache is cleared so the grid is rebuilt
						// with the new album state.
						if(sortDisplayFlg){
							ParamCacheManager.clearGridCache();
						}
						if(dialogFlg){
							finishNum++;
							publishProgress(finishNum);
						}
					}

					// 重複を除いてテーブルを作り直す
					ArrayList<AlbumPhotoInfo> saveList = new ArrayList<AlbumPhotoInfo>();
					// Duplicates are removed case-insensitively: rows are read in id order,
					// descending, and the first row for each lower-cased ID is kept, so "A.JPG"
					// and "a.jpg" become one row.
					cursor = db.rawQuery("select distinct * from " + table_id + " order by id DESC", null);
					ArrayList<String> ids = new ArrayList<String>();
					if(cursor != null){
						if(cursor.moveToFirst()){
							do{
								String date = cursor.getString(cursor.getColumnIndex("date"));
								String ID = cursor.getString(cursor.getColumnIndex("id"));
								if(!ids.contains(ID.toLowerCase())){
									ids.add(ID.toLowerCase());
									String mixi_album = cursor.getString(cursor.getColumnIndex("mixi_album"));
									String mixi_owner = cursor.getString(cursor.getColumnIndex("mixi_owner"));
									String largeImageUrl = cursor.getString(cursor.getColumnIndex("largeImageUrl"));
									String thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnailUrl"));
									String numFavorites = cursor.getString(cursor.getColumnIndex("numFavorites"));
									AlbumPhotoInfo info = new AlbumPhotoInfo(ID, mixi_album, mixi_owner, largeImageUrl,
											thumbnailUrl, numFavorites, date);
									saveList.add(info);
								}
							}while(cursor.moveToNext());
						}
						cursor.close();
					}
					// The table is dropped and created again with the same seven columns in the
					// same order. Both insert statements bind by position, so this order must
					// match them.
					db.execSQL("DROP TABLE " + table_id + ";");
					db.execSQL("CREATE TABLE " + table_id
							+ "(id TEXT, mixi_album TEXT, mixi_owner TEXT, date TEXT, largeImageUrl TEXT, thumbnailUrl TEXT, numFavorites TEXT)");
					int i;
					for(i = 0; i < saveList.size(); i++){
						AlbumPhotoInfo info = saveList.get(i);
						stmt = db.compileStatement("insert into " + table_id + " values (?,?,?,?,?,?,?)");
						stmt.bindString(1, info.ID);
						stmt.bindString(2, info.mixi_album);
						stmt.bindString(3, info.mixi_owner);
						stmt.bindString(4, info.date);
						stmt.bindString(5, info.largeImageUrl);
						stmt.bindString(6, info.thumbnailUrl);
						stmt.bindString(7, info.numFavorites);
						stmt.executeInsert();
						stmt.close();
					}

					// The in-memory favorite list is reloaded newest first to match the table just
					// rebuilt.
					if(table_id.equals("favorite_album")){
						ArrayList<AlbumPhotoInfo> list = new ArrayList<AlbumPhotoInfo>();
						Cursor c = db.rawQuery("select distinct * from favorite_album order by date DESC", null);
						if(c != null){
							if(c.moveToFirst()){
								do{
									String ID = c.getString(c.getColumnIndex("id"));
									if(ID != null){
										list.add(new AlbumPhotoInfo(ID, "", 0));
									}
								}while(c.moveToNext());
							}
							c.close();
						}
						mixi_Statics.setFavlist(list);
					}

					// アーカイブへ移動した場合は他のアルバムから外す
					if(table_id.equals("exclusion")){
						List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();
						for(String ID : checkID){
							String filePath = ID;
							String sql = "select * from album_table";
							Cursor c = db.rawQuery(sql, null);
							if(c != null){
								if(c.moveToFirst()){
									do{
										SQLiteStatement delStmt = db.compileStatement("delete from "
												+ c.getString(c.getColumnIndex("table_id")) + " where id = ?");
										delStmt.bindString(1, filePath);
										delStmt.executeInsert();
										delStmt.close();
									}while(c.moveToNext());
								}
								c.close();
							}
							for(i = 0; i < list.size(); i++){
								if(list.get(i).ID.equals(ID)){
									list.remove(i);
								}
							}
						}
						mixi_Statics.setFavlist(list);
					}
					// The main and external commits happen only if nothing threw; otherwise
					// endTransaction rolls everything back. deviceReuse is cleared in both cases.
					db.setTransactionSuccessful();
					ExtDatabaseUtils.commit();
				}finally{
					db.endTransaction();
					mixi_Statics.deviceReuse = false;
					ExtDatabaseUtils.end();
				}

				// Exclusion records are written after the transaction with each ID's latest date;
				// the cached latest list is then cleared and gallerylist reloaded.
				if("exclusion".equals(table_id)){
					for(String ID : checkID){
						DatabaseHelper.addExclusion(db, ID, ParamCacheManager.getLatestDate(ID));
					}
					ParamCacheManager.clearLatestList();
					gallerylist = ParamCacheManager.getGallerylist();
					return null;
				}
			}catch (NullPointerException e) {
				FlurryAgent.onError("ER043", "NullPointerException", getClass()
						.getName()+"Device_To_AlbumTable");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result){
			// Unchecks every button and gives checkID a new empty list; undoList keeps the old
			// one. Exclusion redraws the grid and turns undo off; favorite changes the tile icons
			// and turns undo on; other albums show the table's row count on the tile and turn undo
			// on.
			if(dialogFlg){
				progress.dismiss();
			}
			try{
				mixi_Statics.sortedFlg = true;
				for(GridCheckSheetButton3 grid : gridList){
					grid.checkOff();
				}
				gridList = new ArrayList<GridCheckSheetButton3>();
				checkID = new ArrayList<String>();
				check_count.setText("0");
				String msg = "";
				if("exclusion".equals(table_id)){
					ParamCacheManager.clearGridCache();
					msg = msg + getString(R.string.sort_reflection);
					Toast.makeText(me, msg, Toast.LENGTH_LONG).show();
				}else{
					String msg1 = getString(R.string.sort_result, prev.info.name);
					Toast.makeText(me, msg1, Toast.LENGTH_SHORT).show();
				}

				if("exclusion".equals(table_id)){
					listposition = view_list.getFirstVisiblePosition();
					mixi_Statics.listposition = listposition;
					GetBitmapTask2 task = new GetBitmapTask2(mixi_Device3.this);
					task.execute(0);
					deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
					uploadIcon.upload.setImageResource(R.drawable.upload_album);
					undoFlg = false;
					undo_img.setImageResource(R.drawable.undo_btn_0);
					return;
				}

				if("favorite_album".equals(table_id)){
					currentView.defalt.setImageResource(R.drawable.default_album);
					currentView.fav_album.setImageResource(R.drawable.kiniiri_album);
					undoFlg = true;
					undo_img.setImageResource(R.drawable.btn_undo);
					return;
				}

				currentView.defalt.setImageResource(R.drawable.default_album);
				Cursor cursor = db.rawQuery("select distinct * from " + table_id, null);
				String mediaItemCount = "0";
				if(cursor != null){
					mediaItemCount = String.valueOf(cursor.getCount());
					cursor.close();
				}
				currentView.cnt.setText(String.valueOf(mediaItemCount));
				undoFlg = true;
				undo_img.setImageResource(R.drawable.btn_undo);
			}catch (NullPointerException e) {
				FlurryAgent.onError("ER044", "NullPointerException", getClass()
						.getName()+"Device_To_AlbumTable");
			}
		}
	}
	
	/**
	 * Moves the checked photos into a secret album through DatabaseHelper.device2Secret, writing a
	 * gzip log for the error mail. The helper's result gives the failed IDs and the error number
	 * that onPostExecute uses to choose an outcome.
	 */
	private class Device_To_SecretTable extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * doInBackground always returns this value, so onPostExecute always takes the result
		 * branch.
		 */
		static final int SUCCESS = 0;

		private ProgressDialog progress;
		private ArrayList<String> addPsthList = new ArrayList<String>();
		private ArrayList<String> addIdList = new ArrayList<String>();
		private String table_id = "";
		private File logFile;
		/** DB更新に失敗したIDリスト . */
		private List<String> failedList = new LinkedList<String>();
		
		public Device_To_SecretTable(String table_id){
			this.table_id = table_id;
		}
	
		@Override
		protected void onPreExecute() {
			try{
				progress = new ProgressDialog(me);
				progress.setTitle("Please wait");
				progress.setMessage("Loading data...");
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setCancelable(false);
				progress.setMax(checkID.size());
				progress.setProgress(0);
				progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				progress.show();
			}catch (NullPointerException e) {
				FlurryAgent.onError("ER045", "NullPointerException", getClass()
						.getName()+"Device_To_SecretTable");
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... data) {
			try{
				progress.setProgress(data[0]);
			}catch (NullPointerException e) {
				FlurryAgent.onError("ER046", "NullPointerException", getClass()
						.getName()+"Device_To_SecretTable");
			}
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {

			AsyncTaskProgressListener listener = new AsyncTaskProgressListener() {
				public void onProgressUpdate(int v) {
					publishProgress(v);
				}
			};
			Util.createTmpDirectory();
			PrintWriter writer = null;
			// ログファイルを作成する(最大5回試行)
			for (int i = 0; i < 5 && writer == null; i++) {
				logFile = new File(Def.TMP_DIRECTORY + System.currentTimeMillis() + ".gz");
				if (!logFile.exists()) {
					OutputStream os = null;
					try {
						os = new GZIPOutputStream(new FileOutputStream(logFile));
						writer = new PrintWriter(os);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// The raw stream is closed only when no writer was built around it.
						if (writer == null && os != null) {
							try { os.close(); } catch (IOException e) { e.printStackTrace(); }
						}
					}
				}
			}
			if (writer == null) {
				logFile = null;
			}
			
			Map<Integer, List<String>> failedListMap = DatabaseHelper.device2Secret(db,
					table_id, checkID, thumList, cr, listener, writer,
					mixi_Device3.this);
			
			// The map is read as having one entry: its key becomes d2sErrorNo and its list the
			// failed IDs. An empty map would throw at next().
			Collection<List<String>> cl = failedListMap.values();
			failedList = cl.iterator().next();  //一つ前提なのでnextだけでOK
			Set<Integer> errorNo = failedListMap.keySet();
			d2sErrorNo = errorNo.iterator().next();	//一つ前提なのでnextだけでOK

			// アルバムから外したので最終日更新
			if(d2sErrorNo == 0){
				ParamCacheManager.removeLatestData(checkID.toArray(new String[]{}),db);
			}
			
			return 0;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();

			try{
				rollback();
			}catch (NullPointerException e) {
				FlurryAgent.onError("ER048", "NullPointerException", getClass()
						.getName()+"Device_To_SecretTable");
			}
		
		}
		
		/**
		 * Deletes files listed in addPsthList, but only those under SECRET_DIRECTORY, and the rows
		 * listed in addIdList. Any error during cleanup is ignored.
		 */
		private void rollback() {
			try{
				progress.dismiss();
				
				try{
					// 追加済みのファイルとレコードを削除する
					if (addPsthList.size() > 0) {
						for (String path : addPsthList){
							if (path != null && path.startsWith(Util.SECRET_DIRECTORY)) {
								File f = new File(path);
								if (f.exists()) {
									f.delete();
								}
							}
						}
					}
					if (addIdList.size() > 0) {
						for (String id : addIdList){
							db.delete(table_id, "id = ?", new String[]{ id });
						}
					}
				}catch (Exception e) {
				}
			}catch (NullPointerException e) {
				FlurryAgent.onError("ER049", "NullPointerException", getClass()
						.getName()+"Device_To_SecretTable");
			}
		
		}
		
		@Override
		protected void onPostExecute(Integer result){
			progress.dismiss();
			
			try{
				if(result==SUCCESS){
					
					if(logFile != null)
					{
						logUri = Uri.fromFile(logFile);
					}
					
					if(checkID.size()==failedList.size()){
						checkID = new ArrayList<String>();
						mixi_Statics.checkID = new ArrayList<String>();
						mixi_Statics.all_list = new ArrayList<>();
						check_count.setText("0");
						
						GridListAdapter adapter2 = (GridListAdapter)view_list.getAdapter();
						if(adapter2 != null){
							backgroundHandler.removeCallbacksAndMessages(null);
							adapter2.notifyDataSetChanged(); 
						}
						showDialog(3); //一つも成功しなかったとき
						return;
					}
					
					if(failedList.size()==0){
						Toast.makeText(me, R.string.sort_result_secret1, Toast.LENGTH_SHORT).show();
						moveToSecretAlbum();
					}else{	//一部失敗しただけの場合
						showDialog(2);
					}
				}
				
			}catch (NullPointerException e) {
				FlurryAgent.onError("ER050", "NullPointerException", getClass()
						.getName()+"Device_To_SecretTable");
			}			
		}

	}
	
	@Override
	public void startThumbnailDraw(ImageView v, AlbumPhotoInfo al, int pos){
		try{
			v.setImageResource(R.drawable.loading);
			v.invalidate();
			
			int _start = view_list.getFirstVisiblePosition() - 4;
			int _end = _start + 4;
			
			GridViewItems gridViewItems = new GridViewItems();

			v.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			gridViewItems.setView(v);
			gridViewItems.setPosition(pos);
			gridViewItems.setAlbumPhotoInfo(al);

			if(gridViewItems!=null){
				// Keyed by grid position, so a newer request for the same cell replaces the older
				// one.
				stockQueue.put(gridViewItems.getPosition(), gridViewItems);
			}
			
			String thumPath=thumList.get(al.ID);
			if(thumPath!=null && !thumPath.equals("")){
				//デバイス画像の場合はパスがthumnailUrlに入っている
				 
				al.thumbnailUrl = thumList.get(al.ID);

				ImageView imageView = gridViewItems.getView();
				String tag = (String) imageView.getTag();
				
				if(thumPath !=null && !thumPath.equals("")){
					
					try{			
						Bitmap bmp = BitmapFactory.decodeFile(thumPath);
						if(bmp != null){
							imageView.setImageBitmap(bmp);
							imageView.invalidate();
							drawnList.add(pos);
						}else{
							// Only one decode thread is started from here; cells that arrive while
							// it exists wait in busyQueue.
							if(decodeTh==null){
								decodeTh = new Thread(new DecodeRunnnable(gridViewItems));
								decodeTh.setPriority(DECODE_THREAD_PRIORITY);
								decodeTh.start();
							}else{
								busyQueue.add(gridViewItems);
							}
						}
						
					}catch(Exception e){
						// If decoding throws, memory is collected and the decode tried once more;
						// a second failure puts the cell in busyQueue.
						System.gc();
						try{
							Bitmap bmp = BitmapFactory.decodeFile(thumPath);
							if(bmp != null){
								imageView.setImageBitmap(bmp);
								imageView.invalidate();
								drawnList.add(pos);
							}else{
								if(decodeTh==null){
									decodeTh = new Thread(new DecodeRunnnable(gridViewItems));
									decodeTh.setPriority(DECODE_THREAD_PRIORITY);
									decodeTh.start();
								}else{
									busyQueue.add(gridViewItems);
								}
							}
						}catch(Exception _e){
							busyQueue.add(gridViewItems);
						}
					}
				}else{
					if(decodeTh==null){
						decodeTh = new Thread(new DecodeRunnnable(gridViewItems));
						decodeTh.setPriority(DECODE_THREAD_PRIORITY);
						decodeTh.start();
					}else{
						busyQueue.add(gridViewItems);
					}
				}
				
				if(busyQueue.size()==0){
		
					// Work is resumed through myRestart when the runner is flagged as running;
					// otherwise a new MakeThumbThread is started only when a runner exists but its
					// thread is null.
					if(thumbRun!=null && mixi_Statics.thumbnailTreadRunnningFlg){
						
						thumbRun.myRestart();
					}else if(thumbRun!=null && thumbTh == null){
						thumbRun = new MakeThumbThread(this,db, gallerylist, thumList, view_list);
						thumbTh = new Thread(thumbRun);
						thumbTh.setPriority(THUMB_THREAD_PRIORITY);
						thumbTh.start();
					}

				}
	
			}else{
				if(decodeTh==null){
					decodeTh = new Thread(new DecodeRunnnable(gridViewItems));
					decodeTh.setPriority(DECODE_THREAD_PRIORITY);
					decodeTh.start();
				}else{
					busyQueue.add(gridViewItems);
				}
		
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	public static class ViewHolder2 {
		public GridCheckSheetButton3 gridCheckSheetButton;
		public LinearLayout space;
	}
	private 
	static MakeListGridTask makeGridTask = null;
	
	//カスタムソート
	//cnt　多い方を上に(デバイスアルバム)
	public static class MediaCountComparator implements Comparator<AlbumInfo> {
		public int compare(AlbumInfo s, AlbumInfo t) {
			// Descending by count: for 12 and 5, compare(5-album, 12-album) gives 12-5 = 7, so the
			// 12 album sorts first. A non-numeric count throws NumberFormatException.
			return (Integer.parseInt(t.mediaItemCount) - Integer.parseInt(s.mediaItemCount));
		}
	}

	/**
	 * バックアップファイルからアルバムを復元する
	 */
	public class AlbumRestore extends AsyncTask<Integer, Integer, Integer> {
		private ProgressDialog progress;
		private SQLiteStatement stmt;
		private boolean SQLiteDiskIO = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = new ProgressDialog(me);
			progress.setTitle(R.string.progress_content);
			progress.setMessage(getString(R.string.restore_wait));
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setCancelable(false);
			progress.setMax(100);
			progress.setProgress(0);
			progress.getWindow().setFlags(0,
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progress.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progress.setProgress(values[0]);
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
		    List<File> fileList;
		    FileReader in;
		    BufferedReader br;
		    String filePath;
		    String fileName;
			try {
				ContentResolver cr = getContentResolver();
				Util.deleteTmpFile(cr);

				db.beginTransaction();
				db.execSQL("DROP TABLE IF EXISTS exclusion2;");
				db.execSQL(DatabaseHelper.create_exclusion_table2());
				db.setTransactionSuccessful();
				db.endTransaction();
				
				fileList = Util.findBackup();
				if (fileList.size() != 0 ) {
					db.beginTransaction();
					try {
						int i = 0;
						for (File file : fileList) {
							i ++;
							// Percent done by file count, e.g. the 3rd of 8 files gives 3*100/8 =
							// 37.
							publishProgress(i * 100 / fileList.size());
							filePath = file.getPath();
							fileName = filePath.substring(
									filePath.lastIndexOf("/") + 1).toLowerCase();
							// The four fixed album backups are refilled in the else branch without
							// recreating the album. The other files are either named special
							// tables or generic album backups that recreate their album.
							if(!"favorite_album.bak".equals(fileName)
									&& !"album_family.bak".equals(fileName)
									&& !"album_food.bak".equals(fileName)
									&& !"album_kids.bak".equals(fileName)){
											// exclusion.bak has a header line, then ID,date lines;
											// lines with fewer than two fields are skipped.
											if("exclusion.bak".equals(fileName)){
												in = new FileReader(filePath);
												br = new BufferedReader(in);
												
										        // タイトルが記載されたヘッダ行は飛ばす
										        String line = br.readLine();

												// 一旦クリア
										        stmt = db
										        .compileStatement("delete from exclusion");
										        stmt.execute();
										        stmt.close();
										        while ((line = br.readLine()) != null) {
										            String[] info = line.split(","); 	//[ID,date]
										      
										            if(info.length>1){
										            	stmt = db.compileStatement("insert into exclusion values (?,?,?,?,?,?,?);");
										            	stmt.bindString(1,info[0]);
										            	stmt.bindString(2,"");
										            	stmt.bindString(3,"");
										            	stmt.bindString(4,info[1]);
										            	stmt.bindString(5,"");
										            	stmt.bindString(6,"");
										            	stmt.bindString(7,"");
										                stmt.executeInsert();
										                stmt.close();
										            }
										        }
										        br.close();
										        in.close();
											}else if("album_order.bak".equals(fileName)){
												Cursor cursor = null;
												try {
													cursor = db.rawQuery(
															"select * from sqlite_master where type='table' AND name = ?",
															new String[] { "album_order" });
													if (cursor.getCount() == 0) {
														db.execSQL(DatabaseHelper
																.create_album_order_table());
													}
												} finally {
													if (cursor != null
															&& !cursor.isClosed()) {
														cursor.close();
													}
												}
												
												in = new FileReader(filePath);
												br = new BufferedReader(in);
												
												String line;

												// 一旦クリア
												stmt = db
													.compileStatement("delete from album_order");
												stmt.execute();
												stmt.close();
												while ((line = br.readLine()) != null) {
													String[] info = line.split(",");
													
													if(info.length>1){
														stmt = db.compileStatement("insert into album_order values (?, ?)");
														stmt.bindLong(1, Long.parseLong(info[0]));
														stmt.bindString(2, info[1]);
														stmt.executeInsert();
														stmt.close();
													}
												}
												br.close();
												in.close();
											}else if("reminder.bak".equals(fileName)){
												Cursor cursor = null;
												try {
													cursor = db
															.rawQuery(
																	"select * from sqlite_master where type='table' AND name = ?",
																	new String[] { "reminder" });
													if (cursor.getCount() == 0) {
														db.execSQL(DatabaseHelper
																.CREATE_REMINDER);
													}
												} finally {
													if (cursor != null
															&& !cursor.isClosed()) {
														cursor.close();
													}
												}
												in = new FileReader(filePath);
												br = new BufferedReader(in);

											    String line;

												// 一旦クリア
												stmt = db.compileStatement("delete from reminder");
												stmt.execute();
												stmt.close();
												while ((line = br.readLine()) != null) {
													String[] info = line.split(",");
													
													if(info.length>1){
														stmt = db.compileStatement("insert into reminder values (?, ?)");
														stmt.bindLong(1, Long.parseLong(info[0]));
														stmt.bindString(2, info[1]);
														stmt.executeInsert();
														stmt.close();
													}
												}
												br.close();
												in.close();
											}else if("comment_table.bak".equals(fileName)){
												Cursor cursor = null;
												try {
													cursor = db
															.rawQuery(
																	"select * from sqlite_master where type='table' AND name = ?",
																	new String[] { "comment_table" });
													if (cursor.getCount() == 0) {
														db.execSQL(DatabaseHelper
																.CREATE_COMMENT_TABLE);
													}
												} finally {
													if (cursor != null
															&& !cursor.isClosed()) {
														cursor.close();
													}
												}
												in = new FileReader(filePath);
												br = new BufferedReader(in);

											    String line;

												// 一旦クリア
												stmt = db.compileStatement("delete from comment_table");
												stmt.execute();
												stmt.close();
												while ((line = br.readLine()) != null) {
													String[] info = line.split(",");
													
													if(info.length>1){
														stmt = db.compileStatement("insert into comment_table values (?, ?)");
														stmt.bindString(1, info[0]);
														stmt.bindString(2, info[1]);
														stmt.executeInsert();
														stmt.close();
													}
												}
												br.close();
												in.close();
											}else if("img_details.bak".equals(fileName)){
												Cursor cursor = null;
												try {
													cursor = db
															.rawQuery(
																	"select * from sqlite_master where type='table' AND name = ?",
																	new String[] { "img_details" });
													if (cursor.getCount() == 0) {
														db.execSQL(DatabaseHelper
																.SQL_CREATE_IMGDETAILS);
													}
												} finally {
													if (cursor != null
															&& !cursor.isClosed()) {
														cursor.close();
													}
												}
												in = new FileReader(filePath);
												br = new BufferedReader(in);

											    String line;

												// 一旦クリア
												stmt = db.compileStatement("delete from img_details");
												stmt.execute();
												stmt.close();
												while ((line = br.readLine()) != null) {
													String[] info = line.split(",");
													
													if(info.length>1){
														stmt = db.compileStatement("insert into img_details values (?, ?)");
														stmt.bindString(1, info[0]);
														stmt.bindLong(2, Long.parseLong(info[1]));
														stmt.executeInsert();
														stmt.close();
													}
												}
												br.close();
												in.close();
											}else{
										            in = new FileReader(filePath);
										            br = new BufferedReader(in);
										            
										            String line = br.readLine();
										            String[] info = line.split(","); 	//[table_id,album_name,secret]
										      
										            String table_id  = info[0];
										            String albumName = info[1];
										            String secret = "";
										            if(info.length>2){
					
									            		if(info[2]!=null && info[2].length()>0){
									            			secret = info[2];
									            		}else{
									            			secret ="";
									            		}
										            }
										           
										            try{
										            	DatabaseHelper.delete_album(db, table_id);
										            	
										            	// アルバムテーブル込み
										            	DatabaseHelper.create_newalbum(db, albumName, table_id,secret);
										            }catch(SQLiteException e){
										            }
										       
										            while  ((line = br.readLine()) != null) {
										            	info = line.split(","); 	//[ID,date]
										            	
										            	if(info.length>1){
										            		stmt = db.compileStatement("insert into "+table_id+" values (?,?,?,?,?,?,?);");
										            		stmt.bindString(1,info[0]);
										            		stmt.bindString(2,"");
										            		stmt.bindString(3,"");
										            		stmt.bindString(4,info[1]);
										            		stmt.bindString(5,"");
										            		stmt.bindString(6,"");
										            		stmt.bindString(7,"");
										            		stmt.executeInsert();
										            		stmt.close();
										            	}
										            }
										            br.close();
										            in.close();
											}
							} else {
					            in = new FileReader(filePath);
					            br = new BufferedReader(in);
					            
					            String line = br.readLine();
					            String[] info = line.split(","); 	//[table_id,album_name]
					      
					            String table_id  = info[0];

					            // 一旦クリア
					            stmt = db.compileStatement("delete from " + table_id);
					            stmt.execute();
					            stmt.close();
					            while  ((line = br.readLine()) != null) {
					            	info = line.split(","); 	//[ID,date]

					            	String ID = info[0];
					            	String date="";
					            	try{

					            		// A line with only an ID throws on info[1]; the error is
					            		// caught and the row is stored with an empty date.
					            		if(info[1]!=null && info[1].length()>0){
					            			date = info[1];
					            		}else{
					            			date ="";
					            		}
					            	}catch (Exception e) {
					            		e.printStackTrace();
									}

					            	if(ID!=null && ID.length()>0){
					            		stmt = db.compileStatement("insert into "+table_id+" values (?,?,?,?,?,?,?);");
					            		stmt.bindString(1,ID);
					            		stmt.bindString(2,"");
					            		stmt.bindString(3,"");
					            		stmt.bindString(4,date);
					            		stmt.bindString(5,"");
					            		stmt.bindString(6,"");
					            		stmt.bindString(7,"");
					            		stmt.executeInsert();
					            		stmt.close();
					            	}
					            }
					            br.close();
					            in.close();
							}
						}
						db.setTransactionSuccessful();
					} catch (SQLiteDiskIOException e) {
						e.printStackTrace();
						SQLiteDiskIO = true;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.endTransaction();
					}

					// 各アルバムの写真の日付を最新の日付で更新する
					db.beginTransaction();
					try {
						String query = "select * from album_table";
						Cursor c = db.rawQuery(query, null);
						if (c != null) {
							if (c.moveToFirst()) {
								do {
									String table_id = c.getString(c.getColumnIndex("table_id"));
									Cursor cursor = db.rawQuery("select id from "
											+ table_id, null);
									if (cursor != null) {

										if (cursor.moveToFirst()) {
											do {
												String ID = cursor.getString(cursor
														.getColumnIndex("id"));
												String date_long = ParamCacheManager
														.getLatestDate(ID);

												if (!date_long.equals("")) {
													StringBuilder query3 = new StringBuilder();
													query3.append("update ");
													query3.append(table_id);
													query3.append(" set ");
													query3.append("date = ?");
													query3.append(" where id = ?");
													stmt = db.compileStatement(query3.toString());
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
						e.printStackTrace();
					} finally {
						db.endTransaction();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			try {
				progress.dismiss();
			} catch (IllegalArgumentException e) {
				
			}

			// Shared state is reset and the grid cache cleared so the restored archive and albums
			// show up, then the album screen opens.
			mixi_Statics.Initialize2();
			// 復元したアーカイブ・アルバムを端末一覧に反映させる
			ParamCacheManager.clearGridCache();
			Intent intent = new Intent();
			intent.setClass(mixi_Device3.this, mixi_Album.class);
			startActivity(intent);
			ParamCacheManager.setTimeExpired();
			finish();
			System.gc();

		}

	}
	
	/**
	 * Builds the favorites-only grid from favorite_album rows that have an empty mixi_album,
	 * newest first, grouped by day into rows of four with date header cells. The pull-down is
	 * disabled and the wake lock held until onPostExecute.
	 */
	private class DisplayAlbum extends AsyncTask<Integer, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			Prefs.setCanPulldown(false);
			try{
				lock.acquire();
				ID_list = new ArrayList<String>();
				grid = new ArrayList<AlbumPhotoInfo>();
			}catch (NullPointerException e) {
				FlurryAgent.onError("ER012", "NullPointerException", getClass()
						.getName()+"DisplayAlbum");
			}
			
		}
		
		private Cursor cursor;
		
		@Override
		protected Integer doInBackground(Integer... input) {
			try{
	
				cursor = db.rawQuery("select * from favorite_album where mixi_album = '' order by date DESC;",null);
				SharedPreferences dPre = getSharedPreferences("DISPLAY",0);
				boolean dateDisplayFlg =dPre.getBoolean("DATEDISPLAY", false);
				
				List<AlbumPhotoInfo> tmpList = new LinkedList<AlbumPhotoInfo>();
				if (cursor.moveToFirst()) {
		
					do {
						String base = cursor.getString(cursor.getColumnIndex("date"));
						String ID = cursor.getString(cursor.getColumnIndex("id"));
									// A date is kept only if it has 14 digits and parses as a
									// long; anything else, e.g. "2014031512", is replaced with the
									// fixed placeholder below.
									boolean result = false;
									if (!TextUtils.isEmpty(base)
											&& base.length() == 14) {
										try {
											Long.parseLong(base);
											result = true;
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									// 14桁の日付でない場合は仮の日付を入れる
									if (!result) {
										base = "20000101000000";
									}
		
						tmpList.add(new AlbumPhotoInfo(ID, base, 0)); // device取得時も、imageIDの登録のみで後のデータは空のデータにしておく。
						ID_list.add(ID);
					} while (cursor.moveToNext());
		
					cursor.close();
					
					if(ID_list!=null && ID_list.size()!=0){
						
						AlbumDateComparator comparator = new AlbumDateComparator(Util.getDbFormatter());
						Collections.sort(tmpList, comparator);
						
						
						// 先頭の日付
						String date_String = tmpList.get(0).date;
						
						// The first day is kept as yyyy-MM-dd to spot when the next photo starts a
						// new day.
						String date = date_String.substring(0, 4) + "-" + date_String.substring(4, 6) + "-" + date_String.substring(6, 8); 
						// With DATEDISPLAY off, a header cell with an empty ID and the date opens
						// each day.
						if(!dateDisplayFlg){
							long date_long = Long.parseLong(tmpList.get(0).date);
							grid.add(new AlbumPhotoInfo("",String.valueOf(date_long),0));
						}
		                // j counts cells in the current day including its header, so blanks pad
		                // the day to a multiple of four. E.g. header plus 6 photos makes j 7, 7 %
		                // 4 = 3, one blank gives 8 cells.
		                int j = 1;
		                AlbumPhotoInfo info;
		                for (Iterator<AlbumPhotoInfo> it = tmpList.iterator(); it.hasNext();) {
		                	info=it.next();
		                	String comp_date;
		                	try{
		                		date_String = info.date;
			                	comp_date = date_String.substring(0, 4) + "-" + date_String.substring(4, 6) + "-" + date_String.substring(6, 8);
		                	}catch(StringIndexOutOfBoundsException e){
		                		// A photo whose date is too short to split is left out.
		                		continue;
		                	}
		                	
		                	// 日付が変わったら行の残りを空セルで埋めて日付ヘッダを入れる
		                	if(!dateDisplayFlg){
			                	if(!date.equals(comp_date)){
				                    switch (j % 4) {
				                    case 1:
				                        grid.add(new AlbumPhotoInfo("","",0));
				                        grid.add(new AlbumPhotoInfo("","",0));
				                        grid.add(new AlbumPhotoInfo("","",0));
				                        break;
				                    case 2:
				                        grid.add(new AlbumPhotoInfo("","",0));
				                        grid.add(new AlbumPhotoInfo("","",0));
				                        break;
				                    case 3:
				                        grid.add(new AlbumPhotoInfo("","",0));
				                        break;
				                	}
				                	grid.add(new AlbumPhotoInfo("",info.date,0));
				                	date = comp_date;
				                	j = 1;
			                	}
		                	}
		                	
		                    grid.add(info);
		                    j++;
		                }
						
						// 末尾に空セルを追加
						for(int i=0;i<4;i++){
							grid.add(new AlbumPhotoInfo("","",0));
						}
						ParamCacheManager.setDeviceIDlist(ID_list);
						
					}else{
						ParamCacheManager.setDeviceIDlist(null);
					}
				}
			}catch (NullPointerException e) {
				FlurryAgent.onError("ER013", "NullPointerException", getClass()
						.getName()+"DisplayAlbum");
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(Integer result){
			// Allows the pull-down again, releases the wake lock, drops queued decode work for the
			// old adapter, and shows the new grid at the saved position when it is not 0.
			Prefs.setCanPulldown(true);
			try {
				lock.release();
				backgroundHandler.removeCallbacksAndMessages(null);
				adapter = new GridListAdapter(mixi_Device3.this,R.layout.listitem20_2,grid);

				view_list.setAdapter(adapter);
				view_list.setOnScrollListener(new GridOnScrollListener(mixi_Device3.this));
		
				if(mixi_Statics.listposition != 0){
					view_list.setSelection(mixi_Statics.listposition);
				}
	
			}catch (NullPointerException e) {
				FlurryAgent.onError("ER014", "NullPointerException", getClass()
						.getName()+"DisplayAlbum");
			}
		}
	}
	
	

	private void startUploadService(boolean continue_flg){
		// Starts the service only when it is not already running, so a second call does nothing.
		if(!Util.isServiceRunning(me, PrintUploadService.class.getCanonicalName())){
			Intent intent = new Intent(me, PrintUploadService.class);
			intent.putExtra("CONTINUE_FLG", continue_flg);
			startService(intent);
		}
	}
	/**
	 * Reverses the last plain album sort by deleting the undone IDs from that album. Only rows
	 * with empty mixi_album and mixi_owner are removed, which are the rows the sort inserted.
	 * Exclusion rows are removed too when undoArchiveflg is set.
	 */
	private class UndoTask extends AsyncTask<Integer, Integer, Integer> {
		private ProgressDialog progress;
		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(me);
			progress.setMessage(me.getResources().getString(R.string.progress));
			progress.show();
			super.onPreExecute();
		}

		
		
		@Override
		protected Integer doInBackground(Integer... params) {
			
			// Synchronized on the activity, so only one undo holds this lock at a time, inside one
			// transaction.
			synchronized(me){
				db.beginTransaction();
				try {
					SQLiteStatement stmt;
					String filePath;
					StringBuffer query;
					for (String ID : undoList) {
						filePath = ID;
						query = new StringBuffer();
						query.append("delete from ");
						query.append(undoAlbumId);
						query.append(" where ");
						query.append("id = ?");
						query.append(" and ");
						query.append("mixi_album = ?");
						query.append(" and ");
						query.append("mixi_owner = ?");
						query.append(";");

						stmt = db.compileStatement(query.toString());
						stmt.bindString(1, filePath);
						stmt.bindString(2, "");
						stmt.bindString(3, "");
						stmt.execute();
						stmt.close();

						if (undoArchiveflg) {
							query = new StringBuffer();
							query.append("delete from exclusion");
							query.append(" where ");
							query.append("id = ?");
							query.append(" and ");
							query.append("mixi_album = ?");
							query.append(" and ");
							query.append("mixi_owner = ?");
							query.append(";");
							stmt = db.compileStatement(query.toString());
							stmt.bindString(1, filePath);
							stmt.bindString(2, "");
							stmt.bindString(3, "");
							stmt.execute();
							stmt.close();
						}
					}

					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			progress.dismiss();
			
			// The tile count is refreshed from the album table; then the undo list, target and
			// button are reset, so one sort can be undone once.
			Cursor cursor = db.rawQuery("select distinct * from "+undoAlbumId, null);
			String mediaItemCount="";
			if (cursor != null) {
				mediaItemCount = String.valueOf(cursor.getCount());
				cursor.close();
				currentView.cnt.setText(mediaItemCount);
			}
			
			checkID =new ArrayList<String>();
			undoList = new ArrayList<String>();
			undoAlbumId = "";
		
			undoFlg = false;
			undo_img.setImageResource(R.drawable.undo_btn_0);
			
			undoArchiveflg = false;
			if (undoArchiveflg) {
				GetBitmapTask2 task = new GetBitmapTask2(mixi_Device3.this);
				task.execute(2);
			}

			Toast.makeText(me, R.string.undo_result, Toast.LENGTH_SHORT).show();

		}
		
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the log URI across recreation so the error mail can still attach it; onCreate
		// reads it back.
		super.onSaveInstanceState(outState);
		if (logUri != null) { 
		    	outState.putParcelable(KEY_LOG_URI, logUri);
		}    
		
	} 

	
	/**
	 * 初回のみ、バックアップからの復元が必要かを確認して復元する
	 */
	private void checkInitialRestore() {
		// Runs its checks only once, while ONETIMERESTORE_v140 is false. A restore is offered only
		// if every album in album_table has a built-in name, the four fixed tables each exist and
		// are empty, and a backup exists; then AlbumRestore runs and opens the album screen when
		// done. Otherwise the album screen opens at once.
		SharedPreferences pref;
		boolean oneTimeDialogFlg;
		Cursor gcursor = null;
		boolean restoreFlg = true;
		try {
			pref = getSharedPreferences("DIALOG", 0);
			oneTimeDialogFlg = pref.getBoolean("ONETIMERESTORE_v140", false);
			if (!oneTimeDialogFlg) {
				String albumname;
				gcursor = db.rawQuery("select * from 'album_table'", null);
				gcursor.moveToFirst();
				do {
					albumname = gcursor.getString(gcursor.getColumnIndex("album_name"));
					if (!albumname.equals(getString(R.string.favorite_album))
							&& !albumname.equals(getString(R.string.table_name_family))
							&& !albumname.equals(getString(R.string.recommend_deco))
							&& !albumname.equals("VIDEO")
							&& !albumname.equals("VIDEOSECRET")
							&& !albumname.equals(getString(R.string.decome_album))
							&& !albumname
							.equals(getString(R.string.archive))
									&& !albumname
									.equals(getString(R.string.table_name_food)) 
									&& !albumname
									.equals(getString(R.string.table_name_kids))
									) {
										restoreFlg = false;
										break;
									}
				} while (gcursor.moveToNext());
				gcursor.close();

				gcursor = db.rawQuery(
						"select * from sqlite_master where type = 'table' AND name = 'favorite_album'",
						null);
				gcursor.moveToFirst();
				if (gcursor.getCount() != 1) {
					restoreFlg = false;
				}
				gcursor.close();

				gcursor = db.rawQuery(
						"select * from sqlite_master where type = 'table' AND name = 'album_food'",
						null);
				gcursor.moveToFirst();
				if (gcursor.getCount() != 1) {
					restoreFlg = false;
				}
				gcursor.close();

				gcursor = db.rawQuery(
						"select * from sqlite_master where type = 'table' AND name = 'album_family'",
						null);
				gcursor.moveToFirst();
				if (gcursor.getCount() != 1) {
					restoreFlg = false;
				}
				gcursor.close();

				gcursor = db.rawQuery(
						"select * from sqlite_master where type = 'table' AND name = 'album_kids'",
						null);
				gcursor.moveToFirst();
				if (gcursor.getCount() != 1) {
					restoreFlg = false;
				}
				gcursor.close();

		        if (restoreFlg) {
		        	gcursor = db.rawQuery("select * from 'favorite_album'", null);
					gcursor.moveToFirst();
					if(gcursor.getCount() > 0){
						restoreFlg = false;
					}
					gcursor.close();

					gcursor = db.rawQuery("select * from 'album_food'", null);
					gcursor.moveToFirst();
					if(gcursor.getCount() > 0){
						restoreFlg = false;
					}
					gcursor.close();

					gcursor = db.rawQuery("select * from 'album_family'", null);
					gcursor.moveToFirst();
					if(gcursor.getCount() > 0){
						restoreFlg = false;
					}
					gcursor.close();
					
					gcursor = db.rawQuery("select * from 'album_kids'", null);
					gcursor.moveToFirst();
					if(gcursor.getCount() > 0){
						restoreFlg = false;
					}
					gcursor.close();
		        }

				if (restoreFlg) {
					boolean hasBackup = hasBackup();
					if (hasBackup) {
						// バックアップから復元
						AlbumRestore albumRestore = new AlbumRestore();
						albumRestore.execute();
					} else {
						restoreFlg = false;
					}
				}
			} else {
				restoreFlg = false;
			}
			// The one-time flag is written whether or not a restore started.
			pref.edit().putBoolean("ONETIMERESTORE_v140", true).commit();
		} catch (Throwable th) {
			// ロード時のエラーは空処理とする.
		} finally {
			if (gcursor != null && !gcursor.isClosed()) {
				gcursor.close();
			}
		}

		if (!restoreFlg) {
			// 復元なしの通常起動
			mixi_Statics.Initialize2();
			Intent intent = new Intent();
			intent.setClass(this, mixi_Album.class);
			startActivity(intent);
			ParamCacheManager.setTimeExpired();
			finish();
			System.gc();
		}
	}

	private void setViews() {
		// Finds and wires every view of the newly inflated layout. It ends by setting both mode
		// flags false, so callers that restore a mode must do it after this method.
		System.gc();
		view_list = (GridView) findViewById(R.id.view_list);
		
		parent_view = (FrameLayout) findViewById(R.id.parent_view);

		setupNoticeView();

		photo_sort = (ImageView)findViewById(R.id.photo_sort);
		DisplayParam.reSizeDensity(this,photo_sort,R.drawable.seiri);
		RelativeLayout sort = (RelativeLayout)findViewById(R.id.foldersort);
		sort.setBackgroundColor(Color.TRANSPARENT);

		// The sort button cycles: upload mode switches to sort mode, sort mode turns off, and off
		// turns sort mode on. It is ignored while a slide runs, and the selection is copied to
		// mixi_Statics first.
		sort.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(animeActionFlg){
					 
					mixi_Statics.checkID = checkID;
					
					if(uploadMode) {
						uploadMode = false;
						seiriMode = true;
						uploadToseiri();
						ImageView mode_bg_img = (ImageView)findViewById(R.id.mode_bg_img);
						mode_bg_img.setImageResource(R.drawable.seiri_upload_bg);
						DisplayParam.reSizeHeight(me,mode_bg_img,R.drawable.seiri_upload_bg);
					}else if(seiriMode){
						seiriModeOff();
						uploadMode = false;
						seiriMode = false;
					}else{
						seiriModeOn();
						seiriMode = true;
						uploadMode = false;
						ImageView mode_bg_img = (ImageView)findViewById(R.id.mode_bg_img);
						mode_bg_img.setImageResource(R.drawable.seiri_upload_bg);
						DisplayParam.reSizeHeight(me,mode_bg_img,R.drawable.seiri_upload_bg);
					}
				}
			}
			
		});

		pulldown_menu = (RelativeLayout)findViewById(R.id.pulldown_menu);
		bar_right_img = (ImageView)findViewById(R.id.bar_right_img);
		DisplayParam.reSizeDensity(me,bar_right_img,R.drawable.default_icn);
		
		pulldown_icon = (ImageView)findViewById(R.id.pulldown_icon);
		DisplayParam.reSizeDensity(me,pulldown_icon,R.drawable.default_icn);
		if(fav_mode){
			pulldown_icon.setImageResource(R.drawable.pulldown_fav_icn);
			bar_right_img.setImageResource(R.drawable.pulldown_fav_icn);
		}else{
			pulldown_icon.setImageResource(R.drawable.pulldown_date_icn);
			bar_right_img.setImageResource(R.drawable.pulldown_date_icn);
		}
		
		ImageView pulldown_bg = (ImageView)findViewById(R.id.pulldown_bg);
		DisplayParam.reSizeDensity(me,pulldown_bg,R.drawable.sentaku_bg);
		
		fav_btn = (LinearLayout)findViewById(R.id.bar_right_btn);
		DisplayParam.reSizeDensity(me,fav_btn,R.drawable.sentaku_bg_s);
		// Opens or closes the pull-down while it is allowed; dommy is shown with it to catch taps
		// outside.
		fav_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Prefs.getCanPulldown()){
					if(pulldown_menu.getVisibility() == View.GONE){
						pulldown_menu.setVisibility(View.VISIBLE);
						dommy.setVisibility(View.VISIBLE);
					}else{
						pulldown_menu.setVisibility(View.GONE);
						dommy.setVisibility(View.GONE);
					}
				}
			}
		});
		
		dommy = (ImageView)findViewById(R.id.dommy);
		// Consumes every touch on the overlay and closes the pull-down if it is open.
		dommy.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(pulldown_menu.getVisibility() == View.VISIBLE){
					pulldown_menu.setVisibility(View.GONE);
					dommy.setVisibility(View.GONE);
				}
				return true;
			}
			
		});
		
		/* 日別ボタン設置 */
		ImageView pulldown_date_img = (ImageView)findViewById(R.id.pulldown_date_img);
		DisplayParam.reSizeDensity(me,pulldown_date_img,R.drawable.pulldown_date_icn);
		
		pulldown_date_btn = (RelativeLayout)findViewById(R.id.pulldown_date_btn);
		
		//日付ボタンは非表示にする
		pulldown_date_btn.setVisibility(View.GONE);
		devider3 = (LinearLayout)findViewById(R.id.devider3);
		devider4 = (LinearLayout)findViewById(R.id.devider4);
		devider3.setVisibility(View.GONE);
		devider4.setVisibility(View.GONE);
		
		pulldown_date_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Both pull-down buttons toggle fav_mode the same way. Favorite mode is entered
				// only if favorite_album has a row, otherwise a toast shows. Leaving it redraws
				// the full grid only if the gallery is not empty.
				if(Prefs.getCanPulldown()){
					if(!fav_mode){
						Cursor cursor = db.rawQuery("select id from favorite_album;",null);
						
						int cnt = 0;
						if(cursor!=null){
							cnt = cursor.getCount();
							cursor.close();
						}
		
						if(cnt>0){
							fav_mode = true;
							pulldown_icon.setImageResource(R.drawable.pulldown_fav_icn);
							bar_right_img.setImageResource(R.drawable.pulldown_fav_icn);
					    	DisplayAlbum task = new DisplayAlbum();
					    	task.execute(0);
						
							pulldown_date_btn.setVisibility(View.VISIBLE);
							devider3.setVisibility(View.VISIBLE);
							devider4.setVisibility(View.VISIBLE);
							pulldown_fav_btn.setVisibility(View.GONE);
							devider7.setVisibility(View.GONE);
							devider8.setVisibility(View.GONE);
						}else{
							Toast.makeText(me, R.string.no_fav_msg, Toast.LENGTH_SHORT).show();
						}
						if(pulldown_menu.getVisibility() == View.VISIBLE){
							pulldown_menu.setVisibility(View.GONE);
							dommy.setVisibility(View.GONE);
						}
					}else{
						fav_mode = false;
						bar_right_img.setImageResource(R.drawable.pulldown_date_icn);
						pulldown_icon.setImageResource(R.drawable.pulldown_date_icn);
					
						if(gallerylist.size() > 0){
					    	GetBitmapTask2 task = new GetBitmapTask2(mixi_Device3.this);
					    	task.execute(0);
				    	}
						
						pulldown_date_btn.setVisibility(View.GONE);
						devider3.setVisibility(View.GONE);
						devider4.setVisibility(View.GONE);
						pulldown_fav_btn.setVisibility(View.VISIBLE);
						devider7.setVisibility(View.VISIBLE);
						devider8.setVisibility(View.VISIBLE);
						
						if(pulldown_menu.getVisibility() == View.VISIBLE){
							pulldown_menu.setVisibility(View.GONE);
							dommy.setVisibility(View.GONE);
						}
					}
				}
			}
			
		});
		
		/* Favボタン設置*/
		ImageView pulldown_fav_img = (ImageView)findViewById(R.id.pulldown_fav_img);
		DisplayParam.reSizeDensity(me,pulldown_fav_img,R.drawable.pulldown_fav_icn);
		
		pulldown_fav_btn = (RelativeLayout)findViewById(R.id.pulldown_fav_btn);
		
		devider7 = (LinearLayout)findViewById(R.id.devider7);
		devider8 = (LinearLayout)findViewById(R.id.devider8);
		
		pulldown_fav_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Prefs.getCanPulldown()){
					if(!fav_mode){
						Cursor cursor = db.rawQuery("select id from favorite_album;",null);
						
						int cnt = 0;
						if(cursor!=null){
							cnt = cursor.getCount();
							cursor.close();
						}
						
						if(cnt>0){
							fav_mode = true;
						
							pulldown_icon.setImageResource(R.drawable.pulldown_fav_icn);
							bar_right_img.setImageResource(R.drawable.pulldown_fav_icn);
					    	DisplayAlbum task = new DisplayAlbum();
					    	task.execute(0);
						
							pulldown_date_btn.setVisibility(View.VISIBLE);
							devider3.setVisibility(View.VISIBLE);
							devider4.setVisibility(View.VISIBLE);
							pulldown_fav_btn.setVisibility(View.GONE);
							devider7.setVisibility(View.GONE);
							devider8.setVisibility(View.GONE);
						}else{
							Toast.makeText(me, R.string.no_fav_msg, Toast.LENGTH_SHORT).show();
						}
						
						if(pulldown_menu.getVisibility() == View.VISIBLE){
							pulldown_menu.setVisibility(View.GONE);
							dommy.setVisibility(View.GONE);
						}
					}else{
						fav_mode = false;
						bar_right_img.setImageResource(R.drawable.pulldown_date_icn);
						pulldown_icon.setImageResource(R.drawable.pulldown_date_icn);
						
						if(gallerylist.size() > 0){
					    	GetBitmapTask2 task = new GetBitmapTask2(mixi_Device3.this);
					    	task.execute(0);
				    	}
						
						pulldown_date_btn.setVisibility(View.GONE);
						devider3.setVisibility(View.GONE);
						devider4.setVisibility(View.GONE);
						pulldown_fav_btn.setVisibility(View.VISIBLE);
						devider7.setVisibility(View.VISIBLE);
						devider8.setVisibility(View.VISIBLE);
						
						if(pulldown_menu.getVisibility() == View.VISIBLE){
							pulldown_menu.setVisibility(View.GONE);
							dommy.setVisibility(View.GONE);
						}
					}
				}
			}
			
		});
		
		
		/* カレンダーボタン設置*/
		ImageView pulldown_cal_img = (ImageView)findViewById(R.id.pulldown_cal_img);
		DisplayParam.reSizeDensity(me,pulldown_cal_img,R.drawable.pulldown_cal_icn);
		
		RelativeLayout pulldown_cal_btn = (RelativeLayout)findViewById(R.id.pulldown_cal_btn);
		// Closes this screen and opens the calendar view; DEVICE_REF_MODE false stops
		// customonCreate from registering the next instance as parent.
		pulldown_cal_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Prefs.getCanPulldown()){
					mixi_Device3.this.finish();
					getSharedPreferences("DISPLAY", 0).edit().putBoolean("DEVICE_REF_MODE", false).commit();
					startActivity(new Intent(me, mixi_Device_Cal.class));
					System.gc();
				}
			}
			
		});
		
		

		upload_img = (ImageView)findViewById(R.id.TomixiPhoto);
		DisplayParam.reSizeDensity(this,upload_img,R.drawable.update_);
		upload_btn = (RelativeLayout)findViewById(R.id.upload_btn);
		upload_btn.setBackgroundColor(Color.TRANSPARENT);
		// Upload button cycles: sort mode switches to upload mode, upload mode turns off, and off
		// turns upload mode on. The mode background image is resized to match.
		upload_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(animeActionFlg){
					
					if(seiriMode){		
						seiriMode = false;
						uploadMode = true;
						seiriToUpload();
						ImageView mode_bg_img = (ImageView)findViewById(R.id.mode_bg_img);
						mode_bg_img.setImageResource(R.drawable.seiri_upload_bg_big);
						DisplayParam.reSizeHeight(me,mode_bg_img,R.drawable.seiri_upload_bg_big);
					}else if(uploadMode){
						seiriMode = false;
						uploadMode = false;
						uploadModeOff();
					}else{
						seiriMode = false;
						uploadMode = true;
						uploadModeOn();
						ImageView mode_bg_img = (ImageView)findViewById(R.id.mode_bg_img);
						mode_bg_img.setImageResource(R.drawable.seiri_upload_bg_big);
						DisplayParam.reSizeHeight(me,mode_bg_img,R.drawable.seiri_upload_bg_big);
					}
				}
			}
			
		});
		
		//アルバム管理画面に切り替わる
		album_btn = (ImageView)findViewById(R.id.album);
		// Resets the saved scroll position; checkInitialRestore then either restores a backup or
		// opens the album screen.
		album_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				mixi_Statics.listposition = 0;
				checkInitialRestore();
			}
			
		});
		
		//設定ボタン
		ImageView  setting = (ImageView)findViewById(R.id.setting);
		setting_btn = (LinearLayout)findViewById(R.id.setting_btn);
		DisplayParam.reSizeDensity(this, setting, R.drawable.setting_btn);
		// Every shared selection list is emptied before the settings screen opens.
		setting_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				System.gc();
				checkID = new ArrayList<String>();
				mixi_Statics.check_list = new ArrayList<AlbumPhotoInfo>();
				mixi_Statics.checkID = new ArrayList<String>();
				mixi_Statics.imgCmtList = new ArrayList<ImgCmtInfo>();
				
				finish();
				Intent intent = new Intent();
				intent.setClass(me, mixi_Setting2.class);
				startActivity(intent);
			}
			
		});
	
		//お知らせ件数
		infocount = (TextView)findViewById(R.id.infocount);
		infocount.setTextSize(mixi_Statics.notefont);
		// The notice count badge is hidden when there are none.
		infocount.setText(""+XML_Parse.getInfocount());
		DisplayParam.reSizeDensity(me,infocount,R.drawable.notification);
		if(XML_Parse.getInfocount()==0){
			infocount.setVisibility(View.GONE);
		}
		
		//デバイス画像選択カウント
		check_count =(TextView)findViewById(R.id.check_count);
		check_count.setText(""+checkID.size());
		// Tapping the counter offers select all, clear all or back. Both real choices redraw the
		// grid with the task that matches fav_mode; back only closes.
		check_count.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {

				AlertDialog.Builder dialog = new AlertDialog.Builder(me);
				CharSequence selectMode[] = new CharSequence[] {
						getResources().getString(R.string.all_select),
						getResources().getString(R.string.all_clear),
						getResources().getString(R.string.back)
				};
				
				dialog.setItems(selectMode, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						switch(which){
						case 0:
									//すべてをタップしたときの処理
									checkID = new ArrayList<String>();
									for(String id:ID_list){
										checkID.add(id);
									}
									deleteIcon.delete.setImageResource(R.drawable.btn_album_delete2);
									uploadIcon.upload.setImageResource(R.drawable.btn_album_delete2);
									check_count.setVisibility(View.VISIBLE);
									check_count.setText(""+checkID.size());
	
							break;
						case 1:
								//すべてのチェックを外すときの処理	
									deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
									uploadIcon.upload.setImageResource(R.drawable.upload_album);
									check_count.setVisibility(View.INVISIBLE);
									checkID = new ArrayList<String>();
									check_count.setText("0");	
							
							break;
						case 2://cancelはダイアログ閉じるだけ
							dialog.dismiss();
							return;
						}
						if(gallerylist.size() > 0){
							if(fav_mode){
						    	DisplayAlbum task = new DisplayAlbum();
						    	task.execute(0);
							}else{
						    	GetBitmapTask2 task = new GetBitmapTask2(mixi_Device3.this);
						    	task.execute(2);
							}
				    	}
					}
				});
				dialog.create().show();
			}

			
		});
		
		//先頭までスクロール
		device_btn = (ImageView)findViewById(R.id.device);
		device_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// A synthetic event with action 3, MotionEvent.ACTION_CANCEL, is sent to the grid
				// before jumping to the first item.
				MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 3, 0, 0, 0);
				view_list.dispatchTouchEvent(motionEvent);
				view_list.setSelection(0);	
			}
			
		});
		
		ImageView nav_bar = (ImageView)findViewById(R.id.nav_bar);
		ImageView tab_bar_main = (ImageView)findViewById(R.id.bottom_background);
		// The empty listener makes the bar clickable, so taps on it are consumed.
		tab_bar_main.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
			}

		});
		ImageView tab_bar_small= (ImageView)findViewById(R.id.tab_bar_small);

    	DisplayParam.reSizeHeight(this,nav_bar,R.drawable.nav_bar);
    	DisplayParam.reSizeHeight(this,tab_bar_small,R.drawable.tab_bar_small);
    	DisplayParam.reSizeHeight(this,tab_bar_main,R.drawable.tab_bar_main);

    	DisplayParam.reSizeDensity(this,album_btn,R.drawable.album_btn_off);
    	DisplayParam.reSizeDensity(this,device_btn,R.drawable.device_btn_on);

		SharedPreferences pref = getSharedPreferences("DIALOG", MODE_PRIVATE);
		final SharedPreferences.Editor edit1 = pref.edit();
		
		final SharedPreferences usrPre = getSharedPreferences("USRINFO",0);
		final SharedPreferences.Editor edit2 = usrPre.edit();
		
		TextView infocount2 = (TextView)findViewById(R.id.infocount2);
		help_btn = (LinearLayout)findViewById(R.id.help_btn);
		ImageView help = (ImageView)findViewById(R.id.help);
		DisplayParam.reSizeDensity(this,help, R.drawable.setting_btn );
		DisplayParam.reSizeDensity(me,infocount2,R.drawable.notification);
		boolean device_help = usrPre.getBoolean("helpview", false);
		
		// Reset on every setViews call.
		edit2.putBoolean("overthumbmax", false).commit();
		
		help_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				edit1.putBoolean("ONETIMEHELP", false).commit();
				finish();
				Intent intent = new Intent();
				
				if(seiriMode){
					intent.setClass(me, HelpDeviceSeiri.class);
				}else{
					intent.setClass(me, HelpDeviceDefault.class);
				}

				startActivity(intent);
				overridePendingTransition(R.anim.slidein,R.anim.slideout);
				System.gc();
			}

			
		});
		
		// The help badge stays visible until ONETIMEHELP becomes false, which the help button
		// writes.
		if(!pref.getBoolean("ONETIMEHELP", true)){
			infocount2.setVisibility(View.GONE);
		}
		
		edit2.putBoolean("helpview", true).commit();
		
		mode_bg = (RelativeLayout)findViewById(R.id.mode_bg);
		ImageView mode_bg_img = (ImageView)findViewById(R.id.mode_bg_img);
		DisplayParam.reSizeHeight(me,mode_bg_img,R.drawable.seiri_upload_bg);
		
		seiri = (RelativeLayout)findViewById(R.id.seiri);
		
		undo_btn = (RelativeLayout)findViewById(R.id.undo_btn);
		undo_img = (ImageView)findViewById(R.id.undo);
		DisplayParam.reSizeDensity(me,undo_img,R.drawable.undo_btn);
		// Undo works only after a plain album or favorite sort has set undoFlg, and asks for
		// confirmation first.
		undo_img.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v){
				if(undoFlg){
					AlertDialog.Builder alert = new AlertDialog.Builder(me);
					alert.setMessage(getString(R.string.undo_alert));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id){
									
										UndoTask task = new UndoTask();
										task.execute(0);
									
								}
							});
							alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									
								}
							});
		
							alert.create().show();
				}
			}
			
		});
		
		next_arrow = (RelativeLayout)findViewById(R.id.next_arrow);
		ImageView next_arrow_image = (ImageView)findViewById(R.id.next_arrow_image);
    	DisplayParam.reSizeDensity(me,next_arrow_image,R.drawable.mae_album_btn);
		
		upload = (RelativeLayout)findViewById(R.id.upload);
		
		
		// Each share button calls upload with its SNSMODE code: 1, 2, 3 and 8 use SnsUploadBasic,
		// 4 the Kddi path, 6 and 7 another app, and 99 the system share sheet.
		ImageView upload_fb = (ImageView)findViewById(R.id.upload_fb);
		DisplayParam.reSizeDensity(me,upload_fb,R.drawable.fb_btn);
		upload_fb.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				upload(1);
			}
		});
		ImageView upload_tw = (ImageView)findViewById(R.id.upload_tw);
		DisplayParam.reSizeDensity(me,upload_tw,R.drawable.tw_btn);
		upload_tw.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				upload(2);
			}
		});
		ImageView upload_mx = (ImageView)findViewById(R.id.upload_mx);
		DisplayParam.reSizeDensity(me,upload_mx,R.drawable.mx_btn);
		upload_mx.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				upload(3);
			}
		});

		// The au button exists only in the au layout, so it is wired only for that build.
		if(mixi_Statics.auReleaseFlg){
			ImageView upload_au = (ImageView)findViewById(R.id.upload_au);
			DisplayParam.reSizeDensity(me,upload_au,R.drawable.au_icn);
			upload_au.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					
					upload(4);
				}
			});
		}
		
		ImageView upload_etc = (ImageView)findViewById(R.id.upload_etc);
		DisplayParam.reSizeDensity(me,upload_etc,R.drawable.more_btn);
		upload_etc.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				upload(99);
			}
		});
		
		ImageView upload_line = (ImageView)findViewById(R.id.upload_line);
		DisplayParam.reSizeDensity(me,upload_line,R.drawable.line_btn);
		
		upload_line.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				//LINE
				upload(6);
				
			}
		});
		ImageView upload_kakao = (ImageView)findViewById(R.id.upload_kakao);
		DisplayParam.reSizeDensity(me,upload_kakao,R.drawable.kakao_btn);
		
		upload_kakao.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				upload(7);
				
			}
		});
		ImageView upload_picasa = (ImageView)findViewById(R.id.upload_picasa);
		DisplayParam.reSizeDensity(me,upload_picasa,R.drawable.picasa_btn);
		
		upload_picasa.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				upload(8);
				
			}
		});	
		
		// Both modes start off; onResume may turn sort mode back on after this call.
		seiriMode = false;
		uploadMode = false;
		
		parent_view = (FrameLayout)findViewById(R.id.parent_view);
		SharedPreferences pre = getSharedPreferences("DISPLAY", 0);
		// BACKGROUNDTAG 1 to 9 picks a background; 3 and 6 use other images in the au build, and 0
		// keeps the layout's own.
		int tag = pre.getInt("BACKGROUNDTAG", 0);
		if(tag!=0){
			switch(tag){
				
				case 1:	parent_view.setBackgroundResource(R.drawable.bg01_repeat);	break;
				case 2:	parent_view.setBackgroundResource(R.drawable.bg02_repeat);	break;
				case 3:	
					if(mixi_Statics.auReleaseFlg){
						parent_view.setBackgroundResource(R.drawable.bg10);
					}else{
						parent_view.setBackgroundResource(R.drawable.bg03_repeat);	
					}
					break;
				case 4:	parent_view.setBackgroundResource(R.drawable.bg04);		break;
				case 5: parent_view.setBackgroundResource(R.drawable.bg05_repeat);	break;
				case 6: 
					if(mixi_Statics.auReleaseFlg){			
						parent_view.setBackgroundResource(R.drawable.bg11);		
					}else{
						parent_view.setBackgroundResource(R.drawable.bg06_repeat);
					}
					break;
				case 7:	parent_view.setBackgroundResource(R.drawable.bg07);		break;
				case 8:	parent_view.setBackgroundResource(R.drawable.bg08);		break;
				case 9:	parent_view.setBackgroundResource(R.drawable.bg09);		break;
			}
		}
		bottom_layout = (RelativeLayout)findViewById(R.id.bottom_layout);
		
		//画像取得・壁紙設定で呼ばれた時は下部メニューを隠す
		if(!mixi_Statics.getMode&&!mixi_Statics.setWallpaper){
			setting_btn.setVisibility(View.VISIBLE);
			bottom_layout.setVisibility(View.VISIBLE);
		}else{
			setting_btn.setVisibility(View.GONE);
			bottom_layout.setVisibility(View.GONE);
			help_btn.setVisibility(View.GONE);
			infocount.setVisibility(View.GONE);
			infocount2.setVisibility(View.GONE);
		}
		
		/* リロードボタン設置 */
		ImageView pulldown_reload_img = (ImageView)findViewById(R.id.pulldown_reload_img);
		DisplayParam.reSizeDensity(me,pulldown_reload_img,R.drawable.pulldown_reload_icn);
		
		RelativeLayout pulldown_reload_btn = (RelativeLayout)findViewById(R.id.pulldown_reload_btn);
		// Rebuilds the grid with starting type 1, the same as the menu reload but without clearing
		// the cached lists first.
		pulldown_reload_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(Prefs.getCanPulldown()){
					makeGridTask = new MakeListGridTask(mixi_Device3.this,1);
					makeGridTask.execute(0);
					
					if(pulldown_menu.getVisibility() == View.VISIBLE){
						pulldown_menu.setVisibility(View.GONE);
						dommy.setVisibility(View.GONE);
					}
				}
			}
			
		});
	}

	private void setupNoticeView() {
		// The consent notice shows only for the Japanese locale, and not when the
		// SHARED_PREF_YAHOO_APP flag is set. After consent it stays hidden; before that, tapping
		// it opens dialog 11.
		mNoticeView = (TextView) findViewById(R.id.notice);
		
		if (!getResources().getConfiguration().locale.getLanguage().equals("ja")) {
			mNoticeView.setVisibility(View.GONE);
			return;
		}
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext());
		
		boolean isYahooApp = pref.getBoolean(mixi_Statics.SHARED_PREF_YAHOO_APP, false);
		if (isYahooApp) {
			mNoticeView.setVisibility(View.GONE);
			return;
		}
		
		boolean consentConfirmation = pref.getBoolean(
				mixi_Statics.SHARED_PREF_CONSENT_CONFIRMATION, false);
		
		if (!consentConfirmation) {
			mNoticeView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					FlurryAgent.logEvent("CONSENT_CONFIRMATION_SHOW", true);
					showDialog(11);
				}
			});
		} else {
			mNoticeView.setVisibility(View.GONE);
		}
	}
}
