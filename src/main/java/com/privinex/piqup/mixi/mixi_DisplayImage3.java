/*
 * Shows the device's photos one per page in a ViewPager and lets the user favourite, comment,
 * re-date, rotate, share, delete or sort them into albums. customonCreate loads the ordered path
 * list into ID_list, builds every button, and fills the pager through GalleryAdapter. Each page
 * change cancels and restarts three tasks: SetPhotoInfo fills the date and favourite star,
 * GetImagePresence checks that the file still decodes, and GetImageComment loads the caption.
 * InitialView builds the album strip, whose items call setSelect, and goToDirectory then hands the
 * selection to Device_To_AlbumTable or Device_To_SecretTable. The selection lives in the shared
 * mixi_Statics.checkID list, and the panel animations chain into each other through their
 * listeners while animeActionFlg blocks mode changes.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Context;
import android.content.Intent;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.animation.Animation;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.Button;
import android.widget.LinearLayout.LayoutParams;
import android.util.DisplayMetrics;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Color;
import android.provider.MediaStore;
import android.provider.Settings;
import android.media.ExifInterface;
import android.webkit.MimeTypeMap;
import android.text.TextUtils;
import com.cf.kddi.android.Kddi;
import com.cf.kddi.android.DialogError;
import com.cf.kddi.android.KddiConnectError;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.R;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.Util;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.HelpDisplayImage;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.manager.MediaStoreManager;
import com.privinex.piqup.manager.PasswordManager;
import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.ImageListManager;
import com.privinex.piqup.ZoomableDeviceActivity;
import com.privinex.piqup.DateTimePickDialog;
import com.privinex.piqup.PasswordReminderDialog;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.HttpUtil;
import com.privinex.piqup.ToastMaster;
import com.privinex.piqup.Def;
import com.privinex.piqup.common.FlurryWrapper;
import com.privinex.piqup.common.IntentOtherApp;
import com.privinex.piqup.photoprint.PrintPreviewActivity;
import com.privinex.piqup.ImageCache;
import com.privinex.piqup.asynctask.AsyncTaskProgressListener;
import com.flurry.android.FlurryAgent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.RejectedExecutionException;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;
import java.util.zip.GZIPOutputStream;
import java.util.Comparator;
import java.util.Iterator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

/**
 * The activity is its own touch listener: onTouch stops either auto-stepping task and brings the
 * menus back, and it always returns false so the touch still reaches the view.
 */
public class mixi_DisplayImage3 extends AdActivity implements View.OnTouchListener{

	/**
	 * A path under the external root. Util.getExtRoot() is read when the screen is made, so after a
	 * move to the SD card it is the card's.
	 */
	private final String DIRECTORY = Util.getExtRoot() + "/piqUp/images/.secret/" ;
	/**
	 * Bundle key that onCreate reads to restore logUri. onSaveInstanceState writes the same text
	 * as a literal, so both strings must change together.
	 */
	private static final String KEY_LOG_URI = "KEY_LOG_URI";
	/**
	 * Milliseconds that ContinuouslyUp and ContinuouslyDown sleep between page steps. The value
	 * comes from SLIDESHOW preference "SLIDEPHOTOINTERVAL" (default 500), and options item 1 sets
	 * it to 700, 500 or 400.
	 */
	private int SLIDEINTERVAL = 500;
	/**
	 * Slideshow interval picked in options item 2 and stored under "SLIDESHOWINTERVAL". It is read
	 * and written only in that menu case.
	 */
	private int interval = 0;
	/**
	 * Photo file paths in pager order, so a page index is an index into this list. Background
	 * tasks read it by index while UI code removes entries, so every reader checks the size first.
	 */
	private List<String> ID_list = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * File Uri of the gzip log written by Device_To_SecretTable. Dialogs 3 and 4 attach it to the
	 * error-report mail, and it is saved across recreation so the report still works after a
	 * rotation.
	 */
	private Uri logUri;
	private ViewPager gallery;
	/**
	 * Page currently shown. It is updated in onPageSelected and after removals, and the auto-step
	 * loops read it from their background threads.
	 */
	private int photoPosition;
	/**
	 * Page count handed to GalleryAdapter. It is recomputed from ID_list.size() whenever entries
	 * are removed, and a new adapter is then set because the adapter's count is fixed.
	 */
	private int photoSize;
	/**
	 * Cleared by FooterAnimationListener when one of its animations starts and set again when it
	 * ends. The mode buttons and the tap-driven mode switches do nothing while it is false, so two
	 * panel transitions never overlap.
	 */
	private boolean animeActionFlg = true;
	/**
	 * Set when a touch or key stops auto-stepping. The next onPageScrolled call clears it instead
	 * of hiding the menus, so the scroll that the stop causes does not hide the menus that were
	 * just brought back.
	 */
	private boolean scrollStop = false;
	/**
	 * Set when the sort or upload panels slide away during a scroll. GalleryAnimationListener
	 * clears it and slides those panels back in once the footer returns.
	 */
	private boolean modeHide = false;
	
	/**
	 * Pairs an album strip position with its AlbumInfo. The field prev holds the album that the
	 * next sort targets.
	 */
	class SelectedAlbumItem {
		public int position;
		public AlbumInfo info;
		public SelectedAlbumItem(int position, AlbumInfo info){
			this.position = position;
			this.info = info;
		}
	}
	/**
	 * Table that UndoTask deletes from: the album of the last sort.
	 */
	private String undoAlbumId = "";
	/**
	 * When true, UndoTask also deletes the undone IDs from the exclusion table.
	 */
	private boolean undoArchiveflg = false;
	/**
	 * Enables the undo button. It is set after a sort into a normal or favourite album and cleared
	 * after undo, delete or exclusion.
	 */
	private boolean undoFlg = false;
	/**
	 * Error number from DatabaseHelper.device2Secret. Dialogs 3 and 4 append it to the inquiry
	 * tag, for example "_6_" + 2 gives "_6_2".
	 */
	private int d2sErrorNo = 0;

	
	/**
	 * Only the log Uri is restored from the saved state here. customonCreate rebuilds everything
	 * else from preferences, the intent and the caches.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null){
		    if(savedInstanceState.containsKey(KEY_LOG_URI))logUri = savedInstanceState.getParcelable(KEY_LOG_URI);
		}
	}
	
	/**
	 * Request code matched by case 101 in onActivityResult, which sets the wallpaper from the
	 * returned "data" bitmap.
	 */
	private final int REQUEST_CODE_CROP = 101;
	/**
	 * Used by background code to post UI work. InitialView.onPreExecute replaces it with a new
	 * Handler made on the UI thread.
	 */
	public Handler handler = new Handler();
	/**
	 * Favourite flag for each page. It is sized to photoSize when the pager is first built,
	 * cleared and set by SetPhotoInfo, and toggled by the favourite button.
	 */
	private boolean[] favorite = null;
	/**
	 * Held by SetPhotoInfo so that two date and favourite lookups never run their bodies at the
	 * same time.
	 */
	private Object objLock1 = new Object();
	/**
	 * Held by GetImagePresence for the same purpose: one decode check at a time.
	 */
	private Object objLock3 = new Object();
	/**
	 * Held by GetImageComment so that comment queries run one at a time.
	 */
	private Object objLock4 = new Object();
	/**
	 * Connection to the KDDI service. It is set only when auReleaseFlg is true, and upload(4)
	 * relies on it.
	 */
	private Kddi kddiConnect;
	private SnsUtil tUtil;
	private ContentResolver cr;
	/**
	 * Album strip entries. InitialView fills it in the background and renders it in onPostExecute.
	 */
	private ArrayList<AlbumInfo> device_album_list;
	/**
	 * Running backward auto-step task, or null. Every touch, tap and key handler cancels it and
	 * sets it to null, so a non-null value means stepping is active.
	 */
	private ContinuouslyDown downer;
	/**
	 * Running forward auto-step task, or null, handled the same way as downer.
	 */
	private ContinuouslyUp upper;
	private EditText passEdit;
	/**
	 * SLIDESHOW preferences and their editor. Options items 2 and 10 reload both before use.
	 */
	private SharedPreferences sPre;
	private SharedPreferences.Editor editor;
	private ImageView addfav;
	/**
	 * Index of the "ImageID" photo in ID_list, or 0 when the intent has none. The options menu
	 * also reads it, so menu checks use the starting photo rather than the one shown.
	 */
	private int position;
	/**
	 * Display size in pixels from DisplayMetrics. GalleryAdapter uses it to fit each bitmap, while
	 * getRotateImage uses mWidth and mHeight from Display.
	 */
	private float displayWidth;
	private float displayHeight;
	private TextView comment_text;
	private EditText comment_edit;
	private ImageView comment_btn;
	private RelativeLayout footer_area;
	private RelativeLayout header_area;
	private RelativeLayout comment_text_wrapper;
	private RelativeLayout next_arrow;
	private RelativeLayout upload;
	private RelativeLayout seiri;
	private TextView check_count;  

	/**
	 * Guards pager setup here and the counter setup in onResume. Only its initial false is
	 * assigned in this class.
	 */
	private boolean previewFlg = false;
	/**
	 * slideIn sets it true and slideOut sets it false, so true means the header and footer menus
	 * are showing. Taps and long presses read it to decide whether to show or hide them.
	 */
	private boolean menuIshide = true;
	/**
	 * Parameters sent with every Flurry event here. onStart adds the ISO3 country code under
	 * "Langage".
	 */
	private Map<String, String> flurryMap = new HashMap<String, String>();

	/**
	 * Whether the caption band is visible. GetImageComment and the comment dialog keep it current.
	 */
	private boolean commentShow = false;
	
	/**
	 * Latest per-page tasks, kept so that onPageSelected can cancel the ones still running for the
	 * page just left.
	 */
	private SetPhotoInfo sTask;
	private GetImagePresence gTask;
	private GetImageComment cTask;

	private TextView dateview;

	//モード選択時に非表示にするメニュー
	private RelativeLayout mode_bg;
	
	/**
	 * Album that goToDirectory sorts into. setSelect sets it, and so does the archive choice in
	 * deletePhoto using the "exclusion" pseudo-album.
	 */
	public SelectedAlbumItem prev = null;
	/**
	 * Secret of the chosen secret album. Dialog 0 compares input against it, and moveToSecretAlbum
	 * passes it on.
	 */
	private String password = "";
	private String enterpass = "";
	public boolean seiriMode = false;//整理モード判定
	

	/**
	 * setSelect points this at the same list object as mixi_Statics.checkID. Later code gives
	 * checkID a new list instead of clearing the old one, so this still holds the IDs of the last
	 * sort when UndoTask runs.
	 */
	private List<String> undoList = new ArrayList<String>();

	
	/**
	 * Strip item for "&&&DELETE". Its icon shows whether anything is selected, and the selection
	 * and delete paths update it.
	 */
	private GridDeviceTagDisplayImage2 deleteIcon;
	private GridDeviceTagDisplayImage2 uploadIcon;
	/**
	 * Album strip item last chosen in setSelect. The password dialog, the sort result and undo
	 * update its icons and count.
	 */
	private GridDeviceTagDisplayImage2 currentView;
	private RelativeLayout undo_btn;
	private RelativeLayout upload_btn;
	private ImageView undo_img;

	private RelativeLayout slideshow_btn;
	private RelativeLayout full_btn;
	private RelativeLayout prev_btn;
	private RelativeLayout next_btn;
	private ImageView prev_image;
	private ImageView next_image;
	
	private ImageView upload_img;
	public float yPointFrom = 0;
	public float xPointFrom = 0;
	public float yPointTo = 0;
	public float xPointTo = 0;
	
	private ImageView photo_sort;
	private RelativeLayout sort;
	/**
	 * ImageViews currently painted with the blue selected background. Leaving a mode or finishing
	 * a sort or delete repaints them white and starts a new list.
	 */
	private ArrayList<ImageView> selectList = new ArrayList<ImageView>();
	public boolean uploadMode = false;
	/**
	 * Screen size from Display, used by getRotateImage to choose a sample size and to cap the
	 * decoded bitmap.
	 */
	private float mWidth = 0, mHeight = 0;
	
	/**
	 * Set when getRotateImage runs out of memory a second time, together with the path of that
	 * photo.
	 */
	private boolean OOMFlg = false;
	private String OOM_ID = "";
	
	/**
	 * Counter tap menu: select all, clear all, or back. After either change the pager gets a new
	 * adapter, because instantiateItem picks the blue or white frame from checkID only when a page
	 * is built.
	 */
	View.OnClickListener check_count_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(me);
			CharSequence[] selectMode = {getResources().getString(R.string.all_select),getResources().getString(R.string.all_clear),getResources().getString(R.string.back)};
			
			dialog.setItems(selectMode, new DialogInterface.OnClickListener() {                  
				public void onClick(DialogInterface dialog, int which) {
					switch( which ){
					case 0:
						Thread flurry = new Thread(new Runnable() {
				            @Override 
				            public void run() {
				  				FlurryAgent.logEvent("all_select_num",flurryMap);
				            }
				        }); 
				        flurry.start();
				        
						// The IDs are copied into a new list rather than aliasing ID_list, so
						// later removals from ID_list do not change the selection.
						mixi_Statics.checkID = new ArrayList<String>();
						for(String id : ID_list){
							mixi_Statics.checkID.add(id);
						}
						deleteIcon.delete.setImageResource(R.drawable.delete_album);
						check_count.setText(""+mixi_Statics.checkID.size());
						check_count.setVisibility(View.VISIBLE);
						break;
					case 1:
						Thread flurry2 = new Thread(new Runnable() {
				            @Override 
				            public void run() {
				  				FlurryAgent.logEvent("all_release_num",flurryMap);
				            }
				        }); 
				        flurry2.start();
						// A new empty list, not clear(), so any undoList that still points at the
						// old list keeps its IDs.
						mixi_Statics.checkID = new ArrayList<String>();
						deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
						check_count.setVisibility(View.INVISIBLE);
						check_count.setText("0");
						break;
					case 2:
						dialog.dismiss();
						return;
					}
					// Rebuild the pages so their frames match the new selection, and return to the
					// photo that was showing.
					photoSize = ID_list.size();
					gallery.setAdapter(new GalleryAdapter(photoSize));
					gallery.setCurrentItem(photoPosition);
				}        
			});               
			dialog.create().show();
		}
	};
	
	private Activity me;
	
	
	/**
	 * Set after a date change. Leaving for the mixi_Device3 grid then clears the grid and
	 * latest-list caches so the grid shows the new order.
	 */
	private boolean needClear = false;
	
	/**
	 * Builds the whole screen. onActivityResult calls it again after a share or edit app returns,
	 * so each run resets the modes, uploadfollow and the pager rather than adding to them.
	 */
	@Override
	public void customonCreate(){
		super.customonCreate();
		// キーボードを非表示
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// レイアウトの指定
		if(mixi_Statics.auReleaseFlg){
			// The code looks up upload_au only when auReleaseFlg is set and upload_kakao only when
			// it is not, matching the two layouts chosen here.
			this.setContentView(R.layout.mixi_displayimage3_au);
		}else{
			this.setContentView(R.layout.mixi_displayimage3);
		}
		me = this;
		// Published in a shared static so that other classes can reach this screen.
		mixi_Statics.parentactivity = me;
		// スクリーンサイズの取得
		WindowManager wmWindowManager = (WindowManager) me.getSystemService(Context.WINDOW_SERVICE);;
		Display mDisplay =wmWindowManager.getDefaultDisplay();
		mWidth = mDisplay.getWidth();
		mHeight = mDisplay.getHeight();
		// preference
		sPre = getSharedPreferences("SLIDESHOW", Context.MODE_PRIVATE);
		editor = sPre.edit();
		// Restore the step interval chosen earlier in options item 1.
		SLIDEINTERVAL = sPre.getInt("SLIDEPHOTOINTERVAL", 500);
		if(mixi_Statics.auReleaseFlg){
			// au関係
			tUtil = new SnsUtil(me);
			kddiConnect = Kddi.getInstance();
			// API entry 7 holds the KDDI app id, name, client key, client secret and redirect Uri
			// passed to setBasicInfo.
			HashMap<String, String> kddiConfig = tUtil.getAPIInfo(7);
			kddiConnect.setBasicInfo(kddiConfig.get("kddi_AppId"), kddiConfig.get("kddi_appName"), 
					kddiConfig.get("kddiClientKey"), kddiConfig.get("kddiClientSecret"), kddiConfig.get("kddiRedirectUri"));
			kddiConnect.setContext(me);
		}
		
		// スクリーンサイズの取得
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
		
		// Reset on each build. onResume removes this activity from the list again.
		mixi_Statics.uploadfollow = new ArrayList<>();
		cr = this.getContentResolver();
		position=0;
		
		// The "ImageID" extra chooses the starting photo. Without it, ID_list keeps its earlier
		// contents and position stays 0.
		String ID=getIntent().getStringExtra("ImageID");	
		if(ID!=null){
			if(ID_list==null) {
				Toast.makeText(me, R.string.cannot_display_photos, Toast.LENGTH_SHORT).show();
				back();
				return;
			}
			// preference
			SharedPreferences dPref = getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
			// Reload the ordered path list with the same DECODISPLAY and SORTDISPLAY flags the
			// list screens use, so page order matches the grid that opened this screen.
			ID_list = ParamCacheManager.getLatestIdList(db, dPref.getBoolean("DECODISPLAY", false), dPref.getBoolean("SORTDISPLAY", false), true);
			// indexOf gives -1 when the path is not in the list. Each per-page task then
			// bounds-checks or catches the failed lookup and leaves the date and comment empty.
			position=ID_list.indexOf(ID);
		}
		// 背景の描画
		RelativeLayout parent_view = (RelativeLayout) findViewById(R.id.parent_view);
		SharedPreferences pre = getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
		//背景を設定していたらセット
			switch(pre.getInt("BACKGROUNDTAG", 0)){
			case 0:
				break;
			case 1:
				parent_view.setBackgroundResource(R.drawable.bg01_repeat);
				break;
			case 2:
				parent_view.setBackgroundResource(R.drawable.bg02_repeat);
				break;
			case 3:
				if(mixi_Statics.auReleaseFlg){
					parent_view.setBackgroundResource(R.drawable.bg10);
				}else{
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
				if(mixi_Statics.auReleaseFlg){
					parent_view.setBackgroundResource(R.drawable.bg11);
				}else{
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
			
			// A touch on the background stops either auto-step task and restores the menus.
			// Returning false lets the touch continue to the views below.
			parent_view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
					if(upper!=null){
						upper.cancel(true);
						upper = null;
						menuIshide = true;
						slideIn(header_area);
						slideIn(footer_area);
						slideIn(slideshow_btn);
						slideIn(full_btn);
						header_area.setClickable(true);
					}
					if(downer!=null){
						downer.cancel(true);
						downer = null;
						menuIshide = true;
						slideIn(header_area);
						slideIn(footer_area);
						slideIn(slideshow_btn);
						slideIn(full_btn);
						header_area.setClickable(true);
					}
					return false;
				}
			});
			
			photo_sort = (ImageView) findViewById(R.id.photo_sort);
			DisplayParam.reSizeDensity(this, photo_sort, R.drawable.seiri);
			sort = (RelativeLayout) findViewById(R.id.sort);
			// The sort button stays transparent until sort mode paints it white.
			sort.setBackgroundColor(0x00000000);
			// 整理モードを起動
			sort.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(animeActionFlg){
						if(uploadMode){
							uploadMode = false;
							seiriMode = true;
							// 整理モードへの移行
							uploadToseiri();
					    	
							ImageView mode_bg_img = (ImageView)findViewById(R.id.mode_bg_img);
							mode_bg_img.setImageResource(R.drawable.seiri_upload_bg);
							DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg);
						}else{
							if(seiriMode){
								seiriMode = false;
								uploadMode = false;
								seiriModeOff();
							}else{
								seiriMode = true;
								uploadMode = false;
								seiriModeOn();
								
								ImageView mode_bg_img = (ImageView)findViewById(R.id.mode_bg_img);
								mode_bg_img.setImageResource(R.drawable.seiri_upload_bg);
								DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg);
							}
						}
					}
				}
			});
			 
			upload_img = (ImageView) findViewById(R.id.TomixiPhoto);
			upload_btn = (RelativeLayout) findViewById(R.id.upload_btn);
			// アップロードモードを起動
			upload_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(animeActionFlg){
						if(seiriMode){
							seiriMode = false;
							uploadMode = true;
							// アップロードモードへの移行
							seiriToUpload();
							
					    	ImageView mode_bg_img = (ImageView)findViewById(R.id.mode_bg_img);
							mode_bg_img.setImageResource(R.drawable.seiri_upload_bg_big);
							DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg_big);
						}else{
							if(uploadMode){
								uploadMode = false;
								seiriMode = false;
								uploadModeOff();
							}else{
								uploadMode = true;
								seiriMode = false;
								uploadModeOn();
								
								ImageView mode_bg_img = (ImageView)findViewById(R.id.mode_bg_img);
								mode_bg_img.setImageResource(R.drawable.seiri_upload_bg_big);
								DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg_big);
							}
						}
					}
				}
			});
			DisplayParam.reSizeDensity(me, upload_img, R.drawable.update_);
	
			dateview = (TextView) findViewById(R.id.date);
			
			LinearLayout backbutton = (LinearLayout) findViewById(R.id.back_btn);
			backbutton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back leaves an active mode first. Only when no mode is active does it close
					// the screen and return to the list it came from.
					if(seiriMode){
						// 整理モードオフ
						seiriMode = false;
						uploadMode = false;
						seiriModeOff();
					}else if(uploadMode){
						// uploadモードオフ
						uploadMode = false;
						uploadMode = false;
						uploadModeOff();
					}else{
						// どのモードでもなければ終了
						finish();
						Intent intent = new Intent();
						// preference
						SharedPreferences dPref = getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
						// DEVICE_REF_MODE true returns to the mixi_Device3 grid. False returns to
						// the mixi_Device_Cal calendar, opened at the month of the photo shown.
						boolean isDeviceList = dPref.getBoolean("DEVICE_REF_MODE", true);
						if(!isDeviceList){
							intent.setClass(me, mixi_Device_Cal.class);
							// デバイス画像をカレンダー表示する時は年と月を渡す
							Date date = null;
							// The first entry matching the current path whose date parses sets the
							// calendar. If none parses, the current date is used. Calendar.MONTH
							// is zero-based, so a March photo sends 2.
							for (AlbumPhotoInfo albumInfo : ParamCacheManager.getGallerylist()) {
								if (ID_list.get(photoPosition).equals(albumInfo.ID)) {
									SimpleDateFormat dateFormat = Util.getDbFormatter();
									try {
										date = dateFormat.parse(albumInfo.date);
									} catch (ParseException e) {
										e.printStackTrace();
									}	
									if (date != null) {
										break;
									}
								}
							}
							
							Calendar calendar = GregorianCalendar.getInstance(); 
							if (date != null) {
								calendar.setTime(date);
							}
							
						    int year = calendar.get(Calendar.YEAR);
						    int month = calendar.get(Calendar.MONTH);
						    
							intent.putExtra("KEY_CURRENT_YEAR", year);
							intent.putExtra("KEY_CURRENT_MONTH", month);
						}else{
							intent.setClass(me, mixi_Device3.class);
							if (needClear) {
								// デバイス画像のキャッシュをクリアする
								ParamCacheManager.clearGridCache();
								ParamCacheManager.clearLatestList();
							}
						}
						startActivity(intent);
					}
				}
			});
			ImageView back_img = (ImageView)findViewById(R.id.back_img);
			DisplayParam.reSizeDensity(me, back_img, R.drawable.back_btn);
			
			LinearLayout add_fav_btn = (LinearLayout) findViewById(R.id.add_fav_btn);
			add_fav_btn.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The star changes at once while DBFavorite writes the database in the
					// background. Argument 1 deletes the favourite and 0 inserts it, and the
					// length check keeps the index inside the array.
					DBFavorite task = new DBFavorite(photoPosition);
					if(favorite.length > photoPosition && favorite[photoPosition]){
						task.execute(1);
						
						addfav.setBackgroundResource(R.drawable.add_fav_btn);
						favorite[photoPosition] = false;
					}else{
						task.execute(0);
						addfav.setBackgroundResource(R.drawable.add_fav_btn_on);
						favorite[photoPosition] = true;
					}
				}
			});
			addfav = (ImageView) findViewById(R.id.add_fav_img);
			DisplayParam.reSizeDensity(me, addfav, R.drawable.add_fav_btn);
				
			ImageView tab_bar_main =  (ImageView) findViewById(R.id.bottom_background);
		    DisplayParam.reSizeHeight(this, tab_bar_main, R.drawable.tab_bar_main);
			ImageView tab_bar_small =  (ImageView) findViewById(R.id.tab_bar_small);
			DisplayParam.reSizeHeight(this, tab_bar_small, R.drawable.tab_bar_small);
			ImageView tab_bar_small_dummy =  (ImageView) findViewById(R.id.tab_bar_small_dummy);
			DisplayParam.reSizeHeight(this, tab_bar_small_dummy, R.drawable.tab_bar_small);
			
			   // "ONETIMEHELP" is true until help is opened once. While it is true the infocount2
			   // badge shows.
			   final SharedPreferences pref = getSharedPreferences("DIALOG", Context.MODE_PRIVATE);
	           final SharedPreferences.Editor edit = pref.edit();
	           
	           ImageView help =(ImageView)findViewById(R.id.help);
	           DisplayParam.reSizeDensity(this, help, R.drawable.add_fav_btn);
	           LinearLayout help_btn =(LinearLayout) findViewById(R.id.help_btn);
	           help_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					edit.putBoolean("ONETIMEHELP", false).commit();
                    
                    // The screen finishes before the help screen starts. If photoPosition is out
                    // of range, no help screen starts and the user leaves this screen anyway.
                    finish();
					 Intent intent = new Intent();
                     intent.setClass(me, HelpDisplayImage.class);
                     if(ID_list!=null && ID_list.size()>photoPosition && photoPosition>=0) {
                    	 String id = ID_list.get(photoPosition);
                    	 intent.putExtra("ImageID", id);
                    	 
                    	 startActivity(intent);
                    	 overridePendingTransition(R.anim.slidein, R.anim.slideout);
                     }
				}
			});
	           
	          TextView infocount2=(TextView)findViewById(R.id.infocount2);
	          DisplayParam.reSizeDensity(me, infocount2, R.drawable.notification);
	   		boolean oneTimeDialogFlg = pref.getBoolean("ONETIMEHELP", true);
	   		if(!oneTimeDialogFlg){
				infocount2.setVisibility(View.GONE);
			}
			
			slideshow_btn = (RelativeLayout) findViewById(R.id.slideshow_btn);
			ImageView slideshow_image = (ImageView) findViewById(R.id.slideshow_image);
			// Padding of 30,30,30,0 matches the padding slideIn restores for views whose tag is
			// not "1" or "2".
			slideshow_btn.setPadding(30, 30, 30, 0);
			DisplayParam.reSizeDensity(this, slideshow_image, R.drawable.slideshow);
			slideshow_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View paramView) {
					startSlideShow(photoPosition);
				}
			});
			
			full_btn = (RelativeLayout) findViewById(R.id.full_btn);
			ImageView full_image = (ImageView) findViewById(R.id.full_image);
			full_btn.setPadding(30, 30, 30, 0);
			DisplayParam.reSizeDensity(this, full_image, R.drawable.full);
			full_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View paramView) {
					startFullImage(photoPosition);
				}
			});
			
			next_btn = (RelativeLayout) findViewById(R.id.next_btn);
			next_image = (ImageView) findViewById(R.id.next_image);
			next_btn.setPadding(30, 30, 30, 0);
			DisplayParam.reSizeDensity(this, next_image, R.drawable.next);
			
			// Any touch first stops backward stepping. A tap then toggles forward stepping: if it
			// is running it stops and the menus return, otherwise the menus hide and
			// ContinuouslyUp starts on the thread pool so its sleep loop is not queued with the
			// tasks started by execute().
			next_btn.setOnTouchListener(new OnTouchListener() {
				final GestureDetector detector = new GestureDetector(me, new OnGestureListener() {
		    		@Override
		    		public boolean onDown(MotionEvent e) {return true;}
		    		@Override
		    		public boolean onFling(MotionEvent e1, MotionEvent e2,
		    				float velocityX, float velocityY) {return false;}
		    		@Override
		    		public void onLongPress(MotionEvent e) {}
		    		@Override
		    		public boolean onScroll(MotionEvent e1, MotionEvent e2,
		    				float distanceX, float distanceY) {return false;}
		    		@Override
		    		public void onShowPress(MotionEvent e) {}
		    		// タップしたときのイベント処理(スクロールストップ)
		    		@Override
		    		public boolean onSingleTapUp(MotionEvent e) {
		    			if(upper!=null){
		    				upper.cancel(true);
		    				upper = null;
		    				menuIshide = true;
		    				slideIn(header_area);
		    				slideIn(footer_area);
		    				slideIn(slideshow_btn);
		    				slideIn(full_btn);
		    				header_area.setClickable(true);
		    			}else{
		    				menuIshide = false;
		    				slideOut(header_area);
		    				slideOut(footer_area);
		    				slideOut(slideshow_btn);
		    				slideOut(full_btn);
		    				upper = new ContinuouslyUp();
		    				upper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    			}
		    			return true;
		    		}
		        });
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(downer!=null){
						downer.cancel(true);
						downer = null;
					}
					return detector.onTouchEvent(event);
				}
				
			});
			
			prev_btn = (RelativeLayout) findViewById(R.id.prev_btn);
			prev_image = (ImageView) findViewById(R.id.prev_image);
			prev_btn.setPadding(30, 30, 30, 0);
			DisplayParam.reSizeDensity(this, prev_image, R.drawable.prev);

		    // Same as the next button with the roles swapped: a touch stops forward stepping and a
		    // tap toggles ContinuouslyDown.
		    prev_btn.setOnTouchListener(new OnTouchListener() {
				final GestureDetector detector = new GestureDetector(me, new OnGestureListener() {
		    		@Override
		    		public boolean onDown(MotionEvent e) {return true;}
		    		@Override
		    		public boolean onFling(MotionEvent e1, MotionEvent e2,
		    				float velocityX, float velocityY) {return false;}
		    		@Override
		    		public void onLongPress(MotionEvent e) {}
		    		@Override
		    		public boolean onScroll(MotionEvent e1, MotionEvent e2,
		    				float distanceX, float distanceY) {return false;}
		    		@Override
		    		public void onShowPress(MotionEvent e) {}
		    		// タップしたときのイベント処理
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						if(downer!=null){
		    				downer.cancel(true);
		    				downer = null;
		    				menuIshide = true;
		    				slideIn(header_area);
		    				slideIn(footer_area);
		    				slideIn(slideshow_btn);
		    				slideIn(full_btn);
		    				header_area.setClickable(true);
		    			}else{
		    				menuIshide = false;
		    				slideOut(header_area);
		    				slideOut(footer_area);
		    				slideOut(slideshow_btn);
		    				slideOut(full_btn);
		    				downer = new ContinuouslyDown();
		    				downer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    			}
		    			return true;
					}
		        });
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(upper!=null){
						upper.cancel(true);
	    				upper = null;
					}
					return detector.onTouchEvent(event);
				}
				
			});
			// コメント
			comment_text_wrapper = (RelativeLayout) findViewById(R.id.comment_text_wrapper);
			comment_text = (TextView) findViewById(R.id.comment_text);
			comment_text.setText("");
			// The caption band starts hidden. GetImageComment shows it once a stored comment is
			// found.
			if(!commentShow){
				comment_text_wrapper.setVisibility(View.INVISIBLE);
			}
			comment_btn = (ImageView) findViewById(R.id.comment_btn);
			DisplayParam.reSizeDensity(this, comment_btn, R.drawable.comment_btn);
			comment_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The Activity keeps dialog 1 after it is first created, so the text is copied
					// into it only then. GetImageComment keeps comment_edit in step on later
					// pages.
					showDialog(1);
				}
			});
			mode_bg = (RelativeLayout) findViewById(R.id.mode_bg);
			ImageView mode_bg_img = (ImageView) findViewById(R.id.mode_bg_img);
			// Size the mode bar image for sort mode, the default mode.
			DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg);
			 seiri = (RelativeLayout) findViewById(R.id.seiri);
			 undo_btn = (RelativeLayout) findViewById(R.id.undo_btn);
			 undo_img = (ImageView) findViewById(R.id.undo);
			 DisplayParam.reSizeDensity(me, undo_img, R.drawable.undo_btn);
			 undo_img.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 // Undo works only after a sort into an album; the OK button runs UndoTask.
					 if(undoFlg){
						 AlertDialog.Builder alert = new AlertDialog.Builder(me);
						 alert.setMessage(getString(R.string.undo_alert));
						 alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						       // OKをおした時の処理
						       @Override
						       public void onClick( DialogInterface dialog, int which ) {
							    	
						    	   UndoTask task = new UndoTask();
						    	   task.execute(0);							    	
						       };
						     });
						 alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						       // Cancelをおした時の処理
						       @Override
						       public void onClick( DialogInterface dialog, int which ) {
						    	   dialog.dismiss();
						       };
						     });
						     alert.create().show();	
					 }
				    }
				});
			 next_arrow = (RelativeLayout) findViewById(R.id.next_arrow);
			 ImageView next_arrow_image = (ImageView) findViewById(R.id.next_arrow_image);
			 DisplayParam.reSizeDensity(me, next_arrow_image, R.drawable.mae_album_btn);
			 upload = (RelativeLayout) findViewById(R.id.upload);
			 ImageView upload_fb = (ImageView) findViewById(R.id.upload_fb);
			 DisplayParam.reSizeDensity(me, upload_fb, R.drawable.fb_btn);
			 // Each share button passes a service code to upload(): 1, 2, 3 and 8 go to
			 // SnsUploadBasic, 4 to KDDI, 6 and 7 to the LINE and Kakao apps, and 99 to the system
			 // share chooser.
			 upload_fb.setOnClickListener(new OnClickListener() {
				 
				 @Override
				 public void onClick(View v) {
					 upload(1);		
				 }
			 });
			 
			 ImageView upload_tw = (ImageView) findViewById(R.id.upload_tw);
			 DisplayParam.reSizeDensity(me, upload_tw, R.drawable.tw_btn);
			 upload_tw.setOnClickListener(new OnClickListener() {
				 
				 @Override
				 public void onClick(View v) {
					 upload(2);		
				 }
			 });
			 
			 ImageView upload_mx = (ImageView) findViewById(R.id.upload_mx);
			 DisplayParam.reSizeDensity(me, upload_mx, R.drawable.mx_btn);
			 upload_mx.setOnClickListener(new OnClickListener() {
				 
				 @Override
				 public void onClick(View v) {
					 upload(3);				
				 }
			 });
			 
			 if(mixi_Statics.auReleaseFlg){
				 ImageView upload_au = (ImageView) findViewById(R.id.upload_au);
				 DisplayParam.reSizeDensity(me, upload_au, R.drawable.au_icn);
				 upload_au.setOnClickListener(new OnClickListener() {
					 
					 @Override
					 public void onClick(View v) {
						 upload(4);				
					 }
				 });
			 }
			 
			 ImageView upload_etc = (ImageView) findViewById(R.id.upload_etc);
			 DisplayParam.reSizeDensity(me, upload_etc, R.drawable.more_btn);
			 upload_etc.setOnClickListener(new OnClickListener() {
				 
				 @Override
				 public void onClick(View v) {
					 upload(99);				
				 }
			 });
			 ImageView upload_line = (ImageView) findViewById(R.id.upload_line);
			 DisplayParam.reSizeDensity(me, upload_line, R.drawable.line_btn);
			 upload_line.setOnClickListener(new OnClickListener() {
				 
				 @Override
				 public void onClick(View v) {
					 upload(6);				
				 }
			 });
			 
			 if(!mixi_Statics.auReleaseFlg){
				 ImageView upload_kakao = (ImageView) findViewById(R.id.upload_kakao);
				 DisplayParam.reSizeDensity(me, upload_kakao, R.drawable.kakao_btn);
				 upload_kakao.setOnClickListener(new OnClickListener() {
					 
					 @Override
					 public void onClick(View v) {
						 upload(7);				
					 }
				 });
			 }
		     
			 ImageView upload_picasa = (ImageView) findViewById(R.id.upload_picasa);
			 DisplayParam.reSizeDensity(me, upload_picasa, R.drawable.picasa_btn);
			 upload_picasa.setOnClickListener(new OnClickListener() {
				 
				 @Override
				 public void onClick(View v) {
					 upload(8);				
				 }
			 });
			 
			// Modes are reset on every build, including the rebuild after a share app returns.
			seiriMode = false;
			uploadMode = false;
			header_area = (RelativeLayout) findViewById(R.id.header_area);
			footer_area = (RelativeLayout) findViewById(R.id.footer_area);
			// In pick mode and wallpaper mode, favourites, the bottom bar and help are hidden, and
			// a tap on a photo picks it or sets it as wallpaper instead of selecting it.
			if(mixi_Statics.getMode || mixi_Statics.setWallpaper){
				add_fav_btn.setVisibility(View.GONE);
				RelativeLayout bottom_layout = (RelativeLayout) findViewById(R.id.bottom_layout);
				bottom_layout.setVisibility(View.GONE);
				help_btn.setVisibility(View.GONE);
				infocount2.setVisibility(View.GONE);
			}
			
		
		if(previewFlg==false){
			photoPosition = position;
			if(ID_list==null){
				Toast.makeText(me, R.string.cannot_display_photos, Toast.LENGTH_SHORT).show();
				back();
				return;
			}
			
			// The adapter's page count is fixed at construction, so every later change to ID_list
			// is followed by a new GalleryAdapter.
			photoSize = ID_list.size();
			gallery = (ViewPager) findViewById(R.id.gallery);
			gallery.setAdapter(new GalleryAdapter(photoSize));
			gallery.setCurrentItem(position);
			gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override public void onPageScrollStateChanged(int state) {
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// While no mode is active and no stop is pending, the first scroll callback
					// with the menus showing slides the menus and buttons away. A pending
					// scrollStop is cleared instead.
					if((!scrollStop) && !seiriMode  && !uploadMode){
						if(seiriMode){
							// 整理モード
							modeHide = true;
							slideOut3(mode_bg);
							slideOut3(seiri);
							slideOut3(undo_btn);
							slideOut3(next_arrow);
						}else if(uploadMode){
							// アップロードモード
							modeHide = true;
							slideOut3(mode_bg);
							slideOut3(upload);
						}else if(menuIshide){
							menuIshide = false;
							slideOut(header_area);
							slideOut(footer_area);
							slideOut(next_btn);
							slideOut(prev_btn);
							slideOut(slideshow_btn);
							slideOut(full_btn);
						}
					}else{
						scrollStop = false;

					}
				}
				@Override
				public void onPageSelected(int position) {
					// Tasks still running for the page just left are cancelled, and new ones start
					// for this page. A RejectedExecutionException from a full executor is ignored,
					// so that page only misses its lookups.
					photoPosition = position;
					if(sTask!=null && sTask.getStatus() != AsyncTask.Status.FINISHED) sTask.cancel(true);
					sTask = new SetPhotoInfo(position, dateview);
					try {sTask.execute(0);} catch (RejectedExecutionException e) {}
					
					if(gTask!=null && gTask.getStatus() != AsyncTask.Status.FINISHED) gTask.cancel(true);
					gTask = new GetImagePresence(position);
					try {gTask.execute(0);} catch (RejectedExecutionException e) {}
					
					if(cTask!=null && cTask.getStatus() != AsyncTask.Status.FINISHED) cTask.cancel(true);
					cTask = new GetImageComment(position);
					try {cTask.execute(0);} catch (RejectedExecutionException e) {}
					if(OOMFlg){
						String compID = ID_list.get(photoPosition);
						OOM_ID.equals(compID);
					}
				}
			});
			
			// One flag per page. SetPhotoInfo fills each entry when its page is shown.
			favorite = new boolean[photoSize];
		}							  
		
		// The page listener was attached after setCurrentItem(position), so it never fired for the
		// starting page; its three lookups start here instead.
		sTask = new SetPhotoInfo(position, dateview); 
		sTask.execute(0);
		gTask = new GetImagePresence(position);
		gTask.execute(0);
		cTask = new GetImageComment(position);
		cTask.execute(0);
		// Build the album strip at the bottom of the screen.
		InitialView task4 = new InitialView();
		task4.execute(0);
	}

	
	
	@Override
	protected void onPause() {
		super.onPause();
	}

		
	/**
	 * Asks whether to pick this photo. OK stores its MediaStore Uri in mixi_Statics.pickUri and
	 * closes the screen so the caller can read it.
	 */
	public void imagePick(final String ID){
		Cursor cursor = null;
		try {
			final MediaStoreManager.MediaStoreImageData imageData = MediaStoreManager.getInstance(getContentResolver()).getImageData(ID);
			AlertDialog.Builder alert = new AlertDialog.Builder(me);
	        alert.setMessage(R.string.alert_pick);
	        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	mixi_Statics.pickUri = imageData.uri;
	    			finish();
	            }
	        });
	        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	        alert.create().show();		
		} finally{
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
   
    
    /**
     * Closes this screen and opens the slideshow at the given page with a fade.
     */
    private void startSlideShow(int _position) {
		finish();
		Intent i = new Intent(me,mixi_DisplayImageSlideShow.class);
		i.putExtra("IMAGEPOSITION", _position);
		startActivity(i);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
    
    /**
     * Opens the full-size viewer at the given page: mixi_DisplayImageFullsize below API level 8,
     * ZoomableDeviceActivity otherwise.
     */
    private void startFullImage(int _position) {
		finish();
		Intent i = null;
		if(Build.VERSION.SDK_INT < 8){
			i = new Intent(getApplicationContext(),mixi_DisplayImageFullsize.class);
	    	i.putExtra("IMAGEPOSITION", _position);
		}else{
			i = new Intent(getApplicationContext(),ZoomableDeviceActivity.class);
	    	i.putExtra("IMAGEPOSITION", _position);
		}
    	startActivity(i);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);		
	}
    

    
    //slide
    private void slideIn(View view){
    	// The view is hidden during the animation, and GalleryAnimationListener makes it visible
    	// at the end. Every view passed in must have a tag: "1" slides in from 100 px above, "2"
    	// from below, "3" from the right, "4" from the left, and any other tag from below.
    	menuIshide = true;
    	view.setVisibility(View.INVISIBLE);
    	float fromY = 100;
    	float fromX = 0;
    	String dir = view.getTag().toString();
    	
    	//横方向の場合は横移動 上下は上下
    	if("1".equals(dir)){
    		fromY = -100f;
    		// Resetting the padding undoes the off-screen padding that slideOut's listener left,
    		// and restores the button padding for tags other than "1" and "2".
    		view.setPadding(0, 0, 0, 0);
    	}else if("2".equals(dir)){
    		fromY = 100f;
    		view.setPadding(0, 0, 0, 0);
    	}else if("3".equals(dir)){
    		fromY = 0f;
    		fromX = 100f;
    		view.setPadding(30, 30, 30, 0);
    	}else if("4".equals(dir)){
    		fromY = 0f;
    		fromX = -100f;
    		view.setPadding(30, 30, 30, 0);
    	}else{
    		fromY = 100f;
    		view.setPadding(30, 30, 30, 0);
    	}
    	// Moves from the offset back to the view's own place over 200 ms. fillBefore holds the
    	// start offset until the animation begins.
    	TranslateAnimation trans = new TranslateAnimation(fromX, 0, fromY, 0);


    	trans.setDuration(200);
    	trans.setFillAfter(false);
    	trans.setFillBefore(true);
    	trans.setAnimationListener(new GalleryAnimationListener(view,true));
    	view.startAnimation(trans);
    	
    }
    /**
     * Mirror of slideIn: same tags and offsets, but moving away from the view's place. At the end,
     * GalleryAnimationListener pushes the view out of sight with padding and makes it visible.
     * Menus count as hidden only when no mode is active and the view is not the caption band.
     */
    private void slideOut(View view){
    	if(!seiriMode && !uploadMode && view != comment_text_wrapper)menuIshide = false;
    	view.setVisibility(View.INVISIBLE);
    	float fromY = 100;
    	float fromX = 0;
    	String dir = view.getTag().toString();
    	//横方向の場合は横移動 上下は上下
    	if("1".equals(dir)){
    		fromY = -100f;
    	}else if("2".equals(dir)){
    		fromY = 100f;
    	}else if("3".equals(dir)){
    		fromY = 0f;
    		fromX = 100f;
    	}else if("4".equals(dir)){
    		fromY = 0f;
    		fromX = -100f;
    	}else{
    		fromY = 100f;
    	}
    	TranslateAnimation trans = new TranslateAnimation(0, fromX, 0, fromY);



    	trans.setDuration(200);
    	trans.setFillAfter(false);
    	trans.setFillBefore(true);    	
    	trans.setAnimationListener(new GalleryAnimationListener(view,false));
    	view.startAnimation(trans);
    }
        
        
    /**
     * Decodes a photo file to at most screen size and applies its MediaStore orientation. The
     * first decode reads only the bounds; inSampleSize is the larger ratio cut to an int, so a
     * 4000x3000 file on a 1080x1920 screen gives ratios 3.70 and 1.56 and a sample size of 3.
     * RGB_565 uses two bytes a pixel instead of four. Returns null when nothing could be decoded,
     * and GalleryAdapter then shows an empty page.
     */
    private Bitmap getRotateImage(String ID){
    	Bitmap bmp = null;
    	String where = MediaStore.Images.Media.DATA + " = ?";
		
		MediaStoreManager.MediaStoreImageData imageData = MediaStoreManager.getInstance(cr).getImageData(ID);
    	
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(ID, opt);
		
		//Options
		float scaleW = opt.outWidth / mWidth;
		float scaleH = opt.outHeight / mHeight;
		
		opt.inSampleSize = (int) Math.max(scaleW, scaleH);
		opt.inJustDecodeBounds = false;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		Matrix matrix = new Matrix();
		//Rotate
		try {
			bmp = BitmapFactory.decodeFile(ID, opt);
			// An orientation of 0 or 360 means no turn is needed.
			if (imageData.ORIENTATION != 0 && imageData.ORIENTATION != 360)matrix.postRotate(imageData.ORIENTATION);
			if (bmp != null) {
				// A bitmap larger than the area is scaled once by the smaller of the two ratios.
				if(mWidth < bmp.getWidth() || mHeight < bmp.getHeight()){
					float scale = Math.min(mWidth / bmp.getWidth(), mHeight / bmp.getHeight());
					matrix.postScale(scale, scale);
				}
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
						matrix, true);
			}
		} catch (OutOfMemoryError oom) {
			System.gc();
			if(bmp != null) {
				try {
					bmp = BitmapFactory.decodeFile(ID, opt);
					if(bmp != null){
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
					}
				} catch (OutOfMemoryError oom2) {
					OOMFlg = true;
					OOM_ID = ID;
		        	if(bmp != null)
		        	{			        		
		        		try {
							//fall back to the thumbnail
		        			bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, Long.valueOf(imageData._ID), MediaStore.Images.Thumbnails.MINI_KIND, null);
		        			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		        		} catch (OutOfMemoryError oom3) {
		        			
		        		} catch (NullPointerException npe) {
		        			
		        		}
		        	}
				}

			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			if(bmp != null){
				try {
					matrix = new Matrix();
					matrix.postRotate(imageData.ORIENTATION);
					bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, Long.valueOf(imageData._ID), MediaStore.Images.Thumbnails.MINI_KIND, null);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				} catch (OutOfMemoryError oom3) {
				} catch (NullPointerException npe2) {
				}
			}
		}
		return bmp;
    }
	
	/**
	 * Detaches and cleans every child view of the root when the screen is destroyed.
	 */
	@Override
	public void customonDestroy() {
	    RelativeLayout parent_view = (RelativeLayout) findViewById(R.id.parent_view);
	    cleanupView(parent_view);
	    parent_view.removeAllViews();
	    parent_view.removeAllViewsInLayout();
	}


	/**
	 * Every time the screen returns, it leaves the uploadfollow list and rebinds the selection
	 * counter to the current checkID size. A null list or missing view is ignored.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(!previewFlg){
			try {
			    if(mixi_Statics.uploadfollow.contains(me))mixi_Statics.uploadfollow.remove(me);

			    check_count = (TextView)findViewById(R.id.check_count);
				check_count.setText("" + mixi_Statics.checkID.size());
				check_count.setOnClickListener(check_count_listener);
			} catch (NullPointerException npe) {
			}
		}
	}
	
	/**
	 * Starts the Flurry session with the stored USRID and logs a "device_photo" event with the
	 * country code. Location reporting is switched off.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		//Flurry
		SharedPreferences prefs = getSharedPreferences("USRINFO", MODE_PRIVATE);
		String usrId = prefs.getString("USRID","");
	    FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
		String lang = Locale.getDefault().getISO3Country();
		flurryMap.put("Langage", lang);
		FlurryAgent.setUserId(usrId);
        FlurryAgent.logEvent("device_photo",flurryMap);
        FlurryAgent.onPageView();
        FlurryAgent.setReportLocation(false);
	}

    
	/**
	 * Ends the Flurry session before the activity stops.
	 */
	@Override
	protected void onStop() {
	   //Flurry
	   FlurryAgent.onEndSession(me);
		super.onStop();
	}

	
	/**
	 * Dialog ids: 0 secret album password, 1 comment edit, 2 date picker, 3 partial failure of a
	 * secret move, 4 complete failure, 5 photo info, 6 password reminder. The Activity keeps each
	 * dialog once created, so ids 2 and 5 are removed before showing and id 2 is also reset in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		
		Dialog dialog = super.onCreateDialog(id);
		if(id == 0){
			LayoutInflater factory = LayoutInflater.from(this);
			final View entryView = factory.inflate(R.layout.password, null);
			
			passEdit = (EditText) entryView.findViewById(R.id.password_edit);
			
			TextView text = (TextView) entryView.findViewById(R.id.dialog_text);
			text.setText(getResources().getString(R.string.make_password));
			
			Button cancel_btn = (Button) entryView.findViewById(R.id.cancel_btn);
			Button ok_btn = (Button) entryView.findViewById(R.id.ok_btn);
			AlertDialog alert = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setView(entryView)
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					// Cancelling puts the chosen album item's icons back to normal.
					currentView.lock_album.setImageResource(R.drawable.archive_album);
					currentView.defalt.setImageResource(R.drawable.default_album);
					passEdit.setText("");
				}
			})
			.create();
			PasswordManager pwm = new PasswordManager(db, getContentResolver());
			final TextView forget_password = (TextView) entryView.findViewById(R.id.forget_password);
			// The forgotten-password link appears only when recovery questions are set. It closes
			// this dialog and opens dialog 6.
			if(pwm.isSetQA()) {
				forget_password.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.dismiss();
						showDialog(6);
					}
				});
				
			}else{
				forget_password.setVisibility(View.GONE);
			}
			
			ok_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Three passwords are accepted: the album's secret, the "PWDLATEST"
					// preference, and a code built from ANDROID_ID. For that code the non-digits
					// are stripped and, with eight or more digits left, the first four and next
					// four are multiplied and the first four characters of the product are kept:
					// digits 12345678 give 1234 × 5678 = 7006652, so "7006". When fewer than eight
					// digits remain, or the product has under four characters, the fixed default
					// is used instead.
					String new_pass = "200602";
					
					try{
						String number = Settings.Secure.getString(me.getContentResolver(),Settings.Secure.ANDROID_ID);
						
						Pattern pattern = Pattern.compile("[^0-9]");
						number = pattern.matcher(number).replaceAll("");
						if(number.length() >= 8){
							int front = Integer.parseInt(number.substring(0, 4));
							int rear = Integer.parseInt(number.substring(4, 8));
							new_pass = String.valueOf(front*rear).substring(0, 4);
						}
						else{
							new_pass = "200602";
						}
					}catch(Exception e){
					}
					enterpass = passEdit.getText().toString();
					SharedPreferences sp = getSharedPreferences("PWDS",0);
					
					// Without a stored "PWDLATEST", the device code stands in for it.
					String latest_pwd = sp.getString("PWDLATEST",new_pass);
					
					if(password.equals(enterpass)|| new_pass.equals(enterpass) || latest_pwd.equals(enterpass)){
						goToDirectory();
						alert.dismiss();
						
					}
					else {
						Toast.makeText(me, R.string.not_such_password, Toast.LENGTH_SHORT).show();
					}
					
					// The field is emptied after every attempt, right or wrong.
					passEdit.setText("");
				
				}
			});
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alert.dismiss();
					currentView.lock_album.setImageResource(R.drawable.locked_album);
					currentView.defalt.setImageResource(R.drawable.default_album);
					passEdit.setText("");
				}
			});
			passEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					}
				}			
			});
			return alert;
		}
		else if(id == 1){
			
			// Comments must be shorter than MAX_LENGTH, so at most 24 characters in the Japanese
			// locale and 39 elsewhere. A 25-character Japanese comment gets the comment_alert
			// toast.
			int MAX_LENGTH = "JPN".equals(Locale.getDefault().getISO3Country()) ? 25: 40;
			
			LayoutInflater factory = LayoutInflater.from(this);
			final View entryView = factory.inflate(R.layout.comment_edit, null);
			
			comment_edit = (EditText) entryView.findViewById(R.id.comment_edit);
			if(comment_text != null){
				comment_edit.setText(comment_text.getText().toString());
			}
			
			TextView text = (TextView) entryView.findViewById(R.id.dialog_text);
			text.setText(getResources().getString(R.string.comment_edit));
			
			Button cancel_btn = (Button) entryView.findViewById(R.id.cancel_btn);
			DisplayParam.reSizeDensity(this, cancel_btn, R.drawable.cancel2_off);
			Button ok_btn = (Button) entryView.findViewById(R.id.ok_btn);
			DisplayParam.reSizeDensity(this, ok_btn, R.drawable.ok_off);
			AlertDialog alert = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setView(entryView)
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			})
			.create();
			
			ok_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A changed comment is stored by deleting the photo's row and inserting a new
					// one, so each path has at most one row. Empty text deletes the row and hides
					// the band.
					String oldComment = comment_text.getText().toString();
					String newComment = comment_edit.getText().toString();
					
					if(newComment != null && newComment.length() > 0){
						if(newComment.length() < MAX_LENGTH){
						
						if(!oldComment.equals(newComment)) {
							db.delete("comment_table", "id = ?", new String[]{ID_list.get(photoPosition)});
							
							SQLiteStatement stmt = db.compileStatement("insert into comment_table values (?,?);");
				    		stmt.bindString(1, ID_list.get(photoPosition));
				    		stmt.bindString(2, newComment);
				    		stmt.executeInsert();
				    		stmt.close();
						}
						
						comment_text.setText(newComment);
							
						comment_text_wrapper.setVisibility(RelativeLayout.VISIBLE);
						if(!commentShow){
							commentShow = true;
						}
						alert.dismiss();
						
						} else {
							Toast.makeText(me, R.string.comment_alert, Toast.LENGTH_SHORT).show();
						}
						
					} else if(newComment != null && newComment.length() == 0){
						db.delete("comment_table", "id = ?", new String[]{ID_list.get(photoPosition)});
						comment_text.setText(newComment);
						comment_text_wrapper.setVisibility(RelativeLayout.INVISIBLE);
						alert.dismiss();
					} else {
						comment_text.setText(newComment);
						alert.dismiss();
					}
				}
			});
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();
				}
			});
			
			comment_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					}
				}			
			});
			
			
			return alert;
		} else if(id == 2){
			
			// The picker is seeded from the stored date string read as yyyyMMddHHmmss, so
			// "20140315093000" gives 2014, 03, 15, 09, 30, 00. Without a stored date it uses the
			// current time, with Calendar.MONTH + 1 so the month is one-based in both cases.
			String ID = ID_list.get(photoPosition);
			
			Calendar calendar = null;
			AlbumPhotoInfo albuminfo = null; 
			for(AlbumPhotoInfo info : ParamCacheManager.getGallerylist()) { 
				if(ID.equals(info.ID)){ 
					albuminfo = info; 
				} 
			} 
			File file = new File(ID);
			if(albuminfo != null && !albuminfo.date.equals("")) {
				Util.getDbFormatter();
				dialog = new DateTimePickDialog(this, Integer.parseInt(albuminfo.date.substring(0, 4)), 
												Integer.parseInt(albuminfo.date.substring(4, 6)), 
												Integer.parseInt(albuminfo.date.substring(6, 8)), 
												Integer.parseInt(albuminfo.date.substring(8, 10)), 
												Integer.parseInt(albuminfo.date.substring(10, 12)), 
												Integer.parseInt(albuminfo.date.substring(12, 14)));
			} else {

				calendar = GregorianCalendar.getInstance();
				dialog = new DateTimePickDialog(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 
						calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
				
			}
				
		// Dismissing with a positive year applies the choice through onDateSet, which turns the
		// one-based month back into zero-based.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {	
						@Override
						public void onDismiss(DialogInterface dialog) {
							
							if(((DateTimePickDialog) dialog).getYear() > 0) {
								onDateSet(((DateTimePickDialog) dialog).getYear(), 
										((DateTimePickDialog) dialog).getMonth(), 
										((DateTimePickDialog) dialog).getDay(), 
										((DateTimePickDialog) dialog).getHour(), 
										((DateTimePickDialog) dialog).getMin(), 
										((DateTimePickDialog) dialog).getSec());
								
							}
							
						}
			});
				
			return dialog;
		}
		else if(id == 3) {
			
			// Shown when some photos failed to move to a secret album. Mail opens a chooser with
			// an inquiry tagged "_6_" + d2sErrorNo and the gzip log attached; Later continues to
			// the secret album with the photos that did move.
			DialogInterface.OnClickListener diListener =
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	
			            if(which == DialogInterface.BUTTON_POSITIVE) {

			        		String number = Settings.Secure.getString(me.getContentResolver(),
			        		        Settings.Secure.ANDROID_ID); 
			        		String body = Util.createInquiryBody(mixi_DisplayImage3.this, number, "_6_" + d2sErrorNo);
			        		Intent i = new Intent(android.content.Intent.ACTION_SEND);
			        		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{Util.getMailAddress()});
			        		i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_sub) +"["+number+"]");
			        		i.putExtra(android.content.Intent.EXTRA_TEXT, body);
			        		i.setType("application/x-gzip");
			        		i.putExtra(Intent.EXTRA_STREAM, logUri);
			        		i = Intent.createChooser(i, getString(R.string.message_table_column_update_failed_chooser_title));
			        		startActivity(i);
			        		flurryMap.put("COMMON_ERROR_MSG_POINT", getClass().getName() +":onCreateDialog3");
			            }
			            else if(which == DialogInterface.BUTTON_NEGATIVE) {
			            	moveToSecretAlbum();
			            }
			        }
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.review_dialog_mail, diListener);
			builder.setNegativeButton(R.string.review_dialog_lator, diListener);
			builder.setMessage(R.string.sort_result_secret1_fail_partial);
			dialog = builder.create();
		}
		
		else if(id==4){
			
			// Shown when the move produced no result. Mail sends the same report tagged "_6A_";
			// Later only closes the dialog.
			DialogInterface.OnClickListener diListener =
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            if(which == DialogInterface.BUTTON_POSITIVE) {

			        		String number = Settings.Secure.getString(me.getContentResolver(),
			        		        Settings.Secure.ANDROID_ID); 
			        		String body = Util.createInquiryBody(mixi_DisplayImage3.this, number, "_6A_" + d2sErrorNo);
			        		Intent i = new Intent(android.content.Intent.ACTION_SEND);
			        		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{Util.getMailAddress()});
			        		i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_sub) +"["+number+"]");
			        		i.putExtra(android.content.Intent.EXTRA_TEXT, body);
			        		i.setType("application/x-gzip");
			        		i.putExtra(Intent.EXTRA_STREAM, logUri);
			        		i = Intent.createChooser(i, getString(R.string.message_table_column_update_failed_chooser_title));
			        		startActivity(i);
			            }
			        }
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.review_dialog_mail, diListener);
			builder.setNegativeButton(R.string.review_dialog_lator, null);
			builder.setMessage(R.string.sort_result_secret1_fail);
			dialog = builder.create();
		}
		else if(id == 5) {
			// Lists the date, resolution, maker, model, MIME type, size and path of the current
			// photo. The resolution comes from EXIF when ImageLength is positive, otherwise from a
			// bounds-only decode. Any exception falls through to the dialog from super.
			try {
				String ID = ID_list.get(photoPosition);
				File file = null;
				AlbumPhotoInfo albuminfo = null;
				String message = "";
				String EOL = System.getProperty("line.separator");
				
				for(AlbumPhotoInfo info : ParamCacheManager.getGallerylist()) {
					
					if(ID.equals(info.ID)){
						albuminfo = info;
					}
				}
				file = new File(ID);
				ExifInterface exif = new ExifInterface(ID);
				
				String date = ParamCacheManager.getLatestDate(ID);
				if(albuminfo != null && date!= null && !date.equals(""))  {
					message += (getString(R.string.dialog_msg_date) + " " + date.substring(0, 4)+"/"+ date.substring(4, 6)+"/"+ date.substring(6, 8)+
							" " + date.substring(8, 10) +":"+date.substring(10, 12)+":"+ date.substring(12, 14)) + EOL;
				}
				
				if(exif.getAttribute("ImageLength") == null || exif.getAttributeInt("ImageLength", 0) <= 0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(ID, options);
					message += (getString(R.string.dialog_msg_resolution) + " " + options.outWidth + "x" + options.outHeight) + EOL;	
					
				} else {
					message += (getString(R.string.dialog_msg_resolution) + exif.getAttribute("ImageWidth") + "x" + exif.getAttribute("ImageLength") + " " + EOL);
				}
				
				if(exif.getAttribute("Make") != null && !exif.getAttribute("Make").equals("")) {
					message += (getString(R.string.dialog_msg_maker) + " " + exif.getAttribute("Make")) + EOL;
				}
				if(exif.getAttribute("Model") != null && !exif.getAttribute("Model").equals("")) {
					message += (getString(R.string.dialog_msg_camera) + " " + exif.getAttribute("Model")) + EOL;
				}
				int point = ID.lastIndexOf(".");
				if(point != -1) {				
					String ext = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ID.substring(point+1));
					if(ext != null && !ext.equals("")) {
						message += (getString(R.string.dialog_msg_mime) + " " + MimeTypeMap.getSingleton().getMimeTypeFromExtension(ID.substring(point+1))) + EOL;
					}
				}
				
				// file.length() / 1024 is integer division before rounding, so 1535 bytes shows as
				// 1KB.
				message += (getString(R.string.dialog_msg_size)+ " " + Math.round(file.length() / 1024) + "KB") + EOL;
				message += (getString(R.string.dialog_msg_path) + " " + ID);
	
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
				return dialog;
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		else if(id == 6) {
			PasswordManager pwm = new PasswordManager(db, getContentResolver());
			dialog = new PasswordReminderDialog(this, 1, pwm);
			dialog.show();
		}
		
		return dialog;
	}
	
	/**
	 * Back stops forward stepping, else backward stepping, else leaves sort mode, else upload
	 * mode, else returns to the list; every case consumes the key. Menu stops stepping too and is
	 * swallowed in pick and wallpaper modes, where the options menu is not wanted.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        switch (event.getKeyCode()) {
	        case KeyEvent.KEYCODE_BACK:
	        	if(upper != null){
	        		upper.cancel(true);
	        		upper = null;
	        		menuIshide = true;
	        		slideIn(header_area);
	        		slideIn(footer_area);
	        		slideIn(slideshow_btn);
	        		slideIn(full_btn);
	        		header_area.setClickable(true);
	        		// Stopping stepping also makes the next scroll skip hiding the menus that were
	        		// just shown.
	        		scrollStop = true;
	        		return true;
	        	}
	        	else if(downer != null){
	        		downer.cancel(true);
	        		downer = null;
	        		menuIshide = true;
	        		slideIn(header_area);
	        		slideIn(footer_area);
	        		slideIn(slideshow_btn);
	        		slideIn(full_btn);
	        		header_area.setClickable(true);
	        		scrollStop = true;
	        		return true;
	        	}else if(seiriMode){
	        		seiriMode = false;
	        		uploadMode = false;
	        		seiriModeOff();
	        		return true;
	        		
	        	}else if(uploadMode){
	        		uploadMode = false;
	        		seiriMode = false;
	        		uploadModeOff();
	        		return true;
	        	}
	        	else{
	        		back();
	        		return true;
	        	}
	        case KeyEvent.KEYCODE_MENU:
	        	if(upper != null){
	        		upper.cancel(true);
	        		upper = null;
	        		menuIshide = true;
	        		slideIn(header_area);
	        		slideIn(footer_area);
	        		slideIn(slideshow_btn);
	        		slideIn(full_btn);
	        		header_area.setClickable(true);
	        		scrollStop = true;
	        		return true;
	        	}
	        	else if(downer != null){
	        		downer.cancel(true);
	        		downer = null;
	        		menuIshide = true;
	        		slideIn(header_area);
	        		slideIn(footer_area);
	        		slideIn(slideshow_btn);
	        		slideIn(full_btn);
	        		scrollStop = true;
	        		header_area.setClickable(true);
	        		return true;
	        	}
	        	else if(mixi_Statics.getMode || mixi_Statics.setWallpaper){
	        		return true;
	        	}
        }
	    }
	    return super.dispatchKeyEvent(event);
	}

	/**
	 * Closes this screen and opens the list it came from, like the back button. In calendar mode
	 * it opens at the month of the photo shown, or the current month when no date parses or the
	 * gallery cache is empty; in grid mode a pending date change first clears the caches.
	 */
	private void back() {
		Intent intent = new Intent();
		this.finish();
		SharedPreferences sharedPre = getSharedPreferences(
				"DISPLAY", Context.MODE_PRIVATE);
		final boolean isDeviceList = sharedPre.getBoolean("DEVICE_REF_MODE", true);
		if (isDeviceList) {
			intent.setClass(me, mixi_Device3.class);
			if (needClear) {
				ParamCacheManager.clearGridCache();
				ParamCacheManager.clearLatestList();
			}
		} else {
			intent.setClass(me, mixi_Device_Cal.class);
			Date date = null;
			if (ParamCacheManager.getGallerylist() != null) {
				for (AlbumPhotoInfo o : ParamCacheManager.getGallerylist()) {
					if (ID_list.get(photoPosition).equals(o.ID)) {
						SimpleDateFormat sdf = Util.getDbFormatter();
						try {
							date = sdf.parse(o.date);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						if (date != null){
							break;
						}
					}
				}
			}
			Calendar cal = GregorianCalendar.getInstance();
			if ( date != null ){
				cal.setTime(date);
			}
			int currentYear = cal.get(Calendar.YEAR);
			int currentMonth = cal.get(Calendar.MONTH);
			intent.putExtra("KEY_CURRENT_YEAR",  currentYear);
			intent.putExtra("KEY_CURRENT_MONTH", currentMonth);
		}
		startActivity(intent);
	}

	/**
	 * Copies the content at t_uri to a file named s + ".t" in 4096-byte chunks. Returns false on
	 * any exception and true once the copy completes.
	 */
	public boolean cpTo_SD(String s, Uri t_uri) {
		final String cp_path = s + ".t";
		final File cp_file = new File(cp_path);
		try {
			final InputStream in = cr.openInputStream(t_uri);
			final OutputStream out = new FileOutputStream(cp_file);
			final byte[] buf = new byte[4096];
			for (;;) {
				final int r = in.read(buf);
				if (-1 == r) {
					break;
				}
				out.write(buf, 0, r);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Item ids map to the cases in onOptionsItemSelected. Rotate is offered unless the device
	 * lacks date-added data and the starting photo has no EXIF.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean ret = super.onCreateOptionsMenu(menu);
		if (this.ID_list == null || this.position < 0 || this.ID_list.size() <= this.position) {
			return ret;
		}
		final String fname = this.ID_list.get(this.position).toString();
		menu.add(1, 8, 1, R.string.info);
		menu.add(1, 9, 1, R.string.edit);
		if ( !mixi_Statics.notDateAddedDevice || (mixi_Statics.notDateAddedDevice && Util.hasExif(fname))){
			menu.add(1, 6, 1, R.string.rotate);
		}
		menu.add(1, 7, 1, getString(R.string.comment_edit));
		menu.add(1, 3, 1, getString(R.string.set_wallpaper));
		menu.add(1, 5, 1, getString(R.string.thum_remake_single));
		menu.add(1, 4, 1, R.string.change_date);
		menu.add(1, 1, 1,  getString(R.string.photo_slide_interval));
		menu.add(1, 2, 1,  getString(R.string.slideshow_interval));
		menu.add(1, 10, 1, R.string.slideshow_order);
		return ret;
	}

	/**
	 * The null check stands for the case where onCreateOptionsMenu returned early and added
	 * nothing.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items 1 to 4 are hidden when the list is empty, if onCreateOptionsMenu added them.
		if ((this.ID_list == null || this.ID_list.size() == 0) && menu.findItem(1) != null) {
			menu.findItem(1).setVisible(false);
			menu.findItem(2).setVisible(false);
			menu.findItem(3).setVisible(false);
			menu.findItem(4).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu. Cases 5 and 6 return to the list when photoPosition is past the
	 * end of ID_list.
	 */
	public boolean onOptionsItemSelected(final MenuItem item) {
		this.getSharedPreferences("USRINFO", 0);
		int check;
		switch (item.getItemId()) {
		case 1:
			final AlertDialog.Builder dialog1 = new AlertDialog.Builder(
					this.me);
			dialog1.setTitle(R.string.photo_slide_interval);
			CharSequence[] resList1 = { getString(R.string.slideshow_slow),
					getString(R.string.slideshow_nomal),
					getString(R.string.slideshow_fast) };
			// Intervals other than the three offered give -1, which leaves every radio button
			// unchecked.
			if (SLIDEINTERVAL == 700) {
				check = 0;
			} else if (SLIDEINTERVAL == 500) {
				 check = 1;
			}  else if (SLIDEINTERVAL == 400) {
				check = 2;
			}
			else {
				check = -1;
			}

			dialog1.setSingleChoiceItems(resList1, check,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case 0:
								SLIDEINTERVAL = 700;
								 break;
							case 1:
								 SLIDEINTERVAL = 500;
								 break;
							case 2:
								 SLIDEINTERVAL = 400;
								break;
							default:
								 break;
							}
							dialog.dismiss();
							editor.putInt("SLIDEPHOTOINTERVAL",
									SLIDEINTERVAL).commit();
						}
					});
			dialog1.create().show();
			break;
		case 2:

			// Preferences are reloaded here, so the dialog starts from the stored value; 2500 ms
			// is the default.
			sPre = getSharedPreferences("SLIDESHOW", 0);
			editor = sPre.edit();
			interval = sPre.getInt("SLIDESHOWINTERVAL", 2500);
			if (interval == 5000) {
				 check = 0;
			} else if (interval == 2500) {
				 check = 1;
			} else if (interval == 1000) {
				 check = 2;
			} else {
				check = -1;
			}
			final AlertDialog.Builder dialog2 = new AlertDialog.Builder(
					this.me);
			dialog2.setTitle(R.string.slideshow_interval);
			CharSequence[] resList2 = { getString(R.string.slideshow_slow),
					getString(R.string.slideshow_nomal),
					getString(R.string.slideshow_fast) };

			dialog2.setSingleChoiceItems(resList2, check,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case 0:
								 interval = 5000;
								 break;
							case 1:
								 interval = 2500;
								 break;
							case 2:
								 interval = 1000;
								 break;
							default:
								 break;
							}
							editor.putInt("SLIDESHOWINTERVAL", interval)
							.commit();
							dialog.dismiss();
						}
					});
			dialog2.create().show();
			break;
		case 3:

			// Sets the shown photo, decoded and rotated at screen size, as wallpaper. The finish
			// toast is shown even when setBitmap throws.
			final AlertDialog.Builder alert = new AlertDialog.Builder(me);
			alert.setMessage(getString(R.string.set_wallpaper_alert));
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					final WallpaperManager myWallpaperManager = WallpaperManager
					.getInstance(getApplicationContext());
					try {
						final String ID = ID_list.get(photoPosition);
						final Bitmap bmp = getRotateImage(ID);
						myWallpaperManager.setBitmap(bmp);
					} catch (IOException e) {
						e.printStackTrace();
					}
					Toast.makeText(me, R.string.set_wallpaper_finish,Toast.LENGTH_SHORT).show();

				}
			});
			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			alert.create().show();
			break;
		case 4:
			Util.getExtention(this.ID_list.get(this.photoPosition)).toLowerCase();
			// Removing dialog 2 forces a new picker, so its fields match the photo now shown.
			this.removeDialog(2);
			this.showDialog(2);


			break;
		case 5:
			if (this.ID_list == null
					|| this.ID_list.size() <= this.photoPosition) {
				back();
				break;
			}
			DatabaseHelper.reloadImage(db, this.ID_list
					.get(this.photoPosition));
			break;
		case 6:
			if (this.ID_list == null
					|| this.ID_list.size() <= this.photoPosition) {
				back();
				break;
			}
			// After the orientation is rewritten, the latest list is reloaded and the pager gets a
			// new adapter so the page decodes again with the new rotation. No smooth scroll is
			// used.
			final String ID = this.ID_list.get(this.photoPosition);
			Util.updateRotate(db, cr, ID);
			ParamCacheManager.clearLatestList();
			ParamCacheManager.getLatestList();
			DatabaseHelper.reloadImage(db, ID);
			this.gallery.setAdapter(new GalleryAdapter(this.photoSize));
			this.gallery.setCurrentItem(this.photoPosition, false);
			break;

		case 7:
			this.showDialog(1);
			break;
		case 8:
			this.removeDialog(5);
			this.showDialog(5);
			break;
		case 9:

			// Sends the file to another app with request 6293. When that app returns OK,
			// onActivityResult clears the selection and rebuilds the screen.
			final String ID2 = this.ID_list.get(this.photoPosition);
			final Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction("android.intent.action.SEND");
			final File file = new File(ID2);
			if (file.exists()) {
				intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
				this.startActivityForResult(intent, 6293);
			}
			break;
		case 10:
			sPre = getSharedPreferences("SLIDESHOW", 0);
			editor = sPre.edit();
			// Order index 0 or 1 stored under "SLIDESHOWORDER", default 1.
			final int slidesetting = sPre.getInt("SLIDESHOWORDER", 1);
			final AlertDialog.Builder slideOrderDialog = new AlertDialog.Builder(me);
			slideOrderDialog.setTitle(R.string.slideshow_order);
			CharSequence[] resList3 = {getString(R.string.slideshow_order1), getString(R.string.slideshow_order2)};
			slideOrderDialog.setSingleChoiceItems(resList3, slidesetting, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					editor.putInt("SLIDESHOWORDER", which).commit();
					dialog.dismiss();
				}
			});
			slideOrderDialog.create().show();
			break;
		default:
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the album creator in sort display, and adds the SORT flag when photos are selected.
	 */
	public void albumMake() {
		this.finish();
		Intent intent = new Intent();
		intent.setClass(me, mixi_Album_new.class);
		intent.putExtra("SORTDISPLAY", true);
		if ( mixi_Statics.checkID != null && mixi_Statics.checkID.size() > 0 ){
			intent.putExtra("SORT", true);
		}
		startActivity(intent);
	}

	/**
	 * Delete menu: archive, delete files, or back. Archive confirms, then sorts the selection into
	 * the "exclusion" pseudo-album through goToDirectory. Delete files runs DeleteTask2 with
	 * argument 0, which removes database rows, thumbnails, MediaStore entries and the files. Every
	 * cancel path restores the delete icon.
	 */
	public void deletePhoto() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(me);
		CharSequence[] dia = {
				getResources().getString(R.string.delete_archive),
				getResources().getString(R.string.delete_file),
				getResources().getString(R.string.back) };
		dialog.setItems(dia, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final AlertDialog.Builder alert = new AlertDialog.Builder(me);
				switch (which) {
				case 0:
					dialog.dismiss();
					alert.setMessage(R.string.archive_sort_alert);
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							prev = new SelectedAlbumItem(0, new AlbumInfo("exclusion", "", "", ""));
							goToDirectory();
						}
					});
					alert.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface maindialog) {
							maindialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.create().show();
					break;
				case 1:

					dialog.dismiss();
					alert.setMessage(getString(R.string.delete_from_device2,
							mixi_Statics.checkID.size()));
					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							final DeleteTask2 task = new DeleteTask2();
							task.execute(0);
						}
					});
					alert.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface maindialog) {
							maindialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.create().show();
					break;
				case 2:
					dialog.dismiss();
					deleteIcon.delete.setImageResource(R.drawable.delete_album);
					break;
				default:
					break;
				}

			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface maindialog) {
				maindialog.dismiss();
				deleteIcon.delete.setImageResource(R.drawable.delete_album);
			}
		});
		dialog.create().show();
	}

	/**
	 * Called by the album strip items when an album is chosen. The exclusion album asks for
	 * confirmation first. A secret album refuses more than 20 selected photos and otherwise asks
	 * for its password through dialog 0; any other album is sorted into at once. Undo state is
	 * recorded before the move starts.
	 */
	public void setSelect(final int position, final AlbumInfo info,
			final GridDeviceTagDisplayImage2 view) {
		try {
			if ("exclusion".equals(info.album_id)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(me);
				alert.setMessage(R.string.archive_sort_alert);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prev = new SelectedAlbumItem(position, info);
						if (prev != null && prev.info != null && view != null) {
							currentView = view;
							undoList = new ArrayList<String>();
							undoAlbumId = "";
							undoArchiveflg = false;
							undoList = mixi_Statics.checkID;
							undoAlbumId = info.album_id;
							goToDirectory();
						} else {
							ToastMaster.makeText(me, me.getResources().getString(R.string.select_noalbum), Toast.LENGTH_SHORT).show();
						}
					}
				});
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						view.archive.setImageResource(R.drawable.archive_album);
						view.defalt.setImageResource(R.drawable.album_archive);
					}
				});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						view.archive.setImageResource(R.drawable.archive_album);
						view.defalt.setImageResource(R.drawable.album_archive);
					}
				});
				alert.create().show();
			} else {
				prev = new SelectedAlbumItem(position, info);
				if (prev != null && prev.info != null && view != null) {
					currentView = view;
					undoList = new ArrayList<String>();
					undoAlbumId = "";
					undoArchiveflg = false;
					undoList = mixi_Statics.checkID;
					undoAlbumId = info.album_id;
					if (prev.info.secret != null
							&& prev.info.secret.length() > 0) {
						if (mixi_Statics.checkID.size() > 20) {
							Toast.makeText(me, R.string.sort_secret_alert, Toast.LENGTH_SHORT).show();
						} else {
							password = prev.info.secret;
							showDialog(0);
						}
					} else {
						goToDirectory();
					}
				} else {
					ToastMaster.makeText(me, me.getResources().getString(R.string.select_noalbum), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			final InitialView task = new InitialView();
			task.execute(0);
			prev = new SelectedAlbumItem(position, info);
		}
	}

	/**
	 * Logs a Flurry event, posts a usage log on a worker thread when not the au build and online,
	 * then moves the selection: albums with an empty secret go through Device_To_AlbumTable,
	 * secret albums through Device_To_SecretTable.
	 */
	private void goToDirectory() {
		//モードによってアルバムに移動する処理
		//Flurryにログを飛ばすだけの処理
		new Thread(new Runnable() {
			public void run() {
				FlurryAgent.logEvent("sort_num", flurryMap);
			}
		}).start();

		if( !mixi_Statics.auReleaseFlg){
			if (HttpUtil.isConnected(me)) {
				new Thread( new Runnable(){
					public void run() {
						logPost();
					}
				}).start();
			}
		}

		final String album_id = prev.info.album_id;
		if (prev.info.secret == null || prev.info.secret.length() == 0) {
			final Device_To_AlbumTable task = new Device_To_AlbumTable(album_id);
			task.execute(0);
		} else {
			final Device_To_SecretTable task = new Device_To_SecretTable(album_id);
			task.execute(0);
		}
	}

	/**
	 * Clears the selection and opens the secret album's directory screen, passing its name, id and
	 * the password entered, with the device flag set.
	 */
	private void moveToSecretAlbum() {

		mixi_Statics.checkID = new ArrayList<String>();
		mixi_Statics.all_list = new ArrayList<>();
		check_count.setText("0");
		check_count.setVisibility(View.GONE);
		this.finish();
		Intent intent = new Intent();
		intent.setClass(me, mixi_Album_Directory3.class);
		intent.putExtra("set", false);
		intent.putExtra("tag", prev.info.name);
		intent.putExtra("album_id", prev.info.album_id);
		intent.putExtra("device", true);
		intent.putExtra("secret", password);
		startActivity(intent);
	}

	/**
	 * Returns at once in the au build or when no USRID is stored; otherwise posts the user id,
	 * device and app id to the album-setting log path.
	 */
	private void logPost(){
		if( mixi_Statics.auReleaseFlg){
			return;
		}

		SharedPreferences pref = getSharedPreferences("USRINFO", 0);
		String user_id_String = pref.getString("USRID", "");
		if ( user_id_String == null || user_id_String.length() <= 0 ){
			return;
		}

		HashMap<String,String> postMap = new HashMap<String,String>();
		postMap.put("user_id", user_id_String);
		postMap.put("device", getString(R.string.device));
		postMap.put("app_id", getString(R.string.app_id));

		HttpUtil util = new HttpUtil(me);
		util.doPost("/log/make-album-setting/", util.createParamater(postMap));
	}

	// Switches the screen into sorting mode: shows the mode bar and hides the navigation buttons
	private void seiriModeOn() {
		// Mode 0 makes FooterAnimationListener slide the sort panel, undo button and next arrow in
		// once the mode bar arrives.
		slideIn2(mode_bg, 400, 0);
		sort.setBackgroundColor(Color.WHITE);
		photo_sort.setImageResource(R.drawable.seiri_on);
		comment_btn.setVisibility(View.GONE);
		check_count.setVisibility(View.VISIBLE);
		slideOut(next_btn);
		slideOut(prev_btn);
		slideOut(slideshow_btn);
		slideOut(full_btn);
	}

	/**
	 * The panels slide out with modes 0, 2 and 99. In FooterAnimationListener, mode 0 on a view
	 * tagged "11" chains mode_bg out with mode 5, which clears the selection and rebuilds the
	 * strip; mode 99 ends its chain without further steps. Selected frames are repainted white and
	 * the navigation buttons return.
	 */
	private void seiriModeOff() {

		slideOut2(seiri,400,0);
		slideOut2(undo_btn,400,2);
		slideOut2(next_arrow,400,99);
		sort.setBackgroundColor(Color.TRANSPARENT);
		photo_sort.setImageResource(R.drawable.seiri);


		comment_btn.setVisibility(View.VISIBLE);
		check_count.setVisibility(View.GONE);

		if(selectList.size()>0){
			for(ImageView cbox:selectList){
				cbox.setBackgroundResource(R.drawable.image_detail_bg_white);
			}
		}
		selectList = new ArrayList<ImageView>();


		slideIn(next_btn);
		slideIn(prev_btn);
		slideIn(slideshow_btn);
		slideIn(full_btn);

	}

	/**
	 * Mode 1 makes FooterAnimationListener slide the upload panel in once the mode bar arrives.
	 */
	private void uploadModeOn() {

		try{
			slideIn2(mode_bg,400,1);
			upload_btn.setBackgroundColor(Color.WHITE);
			upload_img.setImageResource(R.drawable.update_on);

			comment_btn.setVisibility(View.GONE);
			check_count.setVisibility(View.VISIBLE);

			slideOut(next_btn);
			slideOut(prev_btn);
			slideOut(slideshow_btn);
			slideOut(full_btn);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Mode 1 on the upload panel chains mode_bg out with mode 5, which clears the selection, the
	 * same as leaving sort mode.
	 */
	private void uploadModeOff() {

		try{
			slideOut2(upload,400,1);
			upload_btn.setBackgroundColor(Color.TRANSPARENT);
			upload_img.setImageResource(R.drawable.update_);

			comment_btn.setVisibility(View.VISIBLE);
			check_count.setVisibility(View.GONE);

			if(selectList.size()>0){
				for(ImageView cbox:selectList){
					cbox.setBackgroundResource(R.drawable.image_detail_bg_white);
				}
			}
			selectList = new ArrayList<ImageView>();


			slideIn(next_btn);
			slideIn(prev_btn);
			slideIn(slideshow_btn);
			slideIn(full_btn);

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Mode 3 on the sort panel slides the upload panel in once the sort panel has left; mode 2 on
	 * a "11"-tagged view rebuilds the album strip. The selection is kept.
	 */
	private void seiriToUpload(){

		try{
			slideOut2(seiri,400,3);
			slideOut2(undo_btn,400,2);
			slideOut2(next_arrow,400,2);
			sort.setBackgroundColor(Color.TRANSPARENT);
			photo_sort.setImageResource(R.drawable.seiri);
			upload_btn.setBackgroundColor(Color.WHITE);
			upload_img.setImageResource(R.drawable.update_on);

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Mode 4 on the upload panel slides the sort panel, undo button and next arrow in once it has
	 * left.
	 */
	private void uploadToseiri(){

		try{
			slideOut2(upload,400,4);
			sort.setBackgroundColor(Color.WHITE);
			photo_sort.setImageResource(R.drawable.seiri_on);
			upload_btn.setBackgroundColor(Color.TRANSPARENT);
			upload_img.setImageResource(R.drawable.update_);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * The view's tag picks the start: "10" from its own height below, "11" from its width to the
	 * right, "12" from its width to the left, and any other tag does not move but still runs the
	 * listener. A view 120 px tall tagged "10" starts 120 px below its place. Padding is reset to
	 * undo the off-screen padding left by slideOut2.
	 */
	private void slideIn2(View v,int time,int mode) {
		v.setVisibility(View.INVISIBLE);
		float toY = 0;
		float toX = 0;

		String tag = v.getTag().toString();

		if("10".equals(tag)){
			toY = v.getHeight();
			toX = 0;
			v.setPadding(0,0,0,0);
		}else if("11".equals(tag)){
			toY = 0;
			toX = v.getWidth();
			v.setPadding(0,0,0,0);
		}else if("12".equals(tag)){
			toY = 0;
			toX = v.getWidth()*-1;
			v.setPadding(0,0,0,0);
		}

		TranslateAnimation trans = new TranslateAnimation(toX, 0.0f,toY, 0.0f);
		trans.setDuration(time);
		trans.setFillAfter(false);
		trans.setFillBefore(true);
 		trans.setAnimationListener(new FooterAnimationListener(v,true,mode));
 		v.startAnimation(trans);
	}

	/**
	 * Same tags and offsets as slideIn2, but moving away. FooterAnimationListener then parks the
	 * view off-screen with padding and runs the step that mode selects.
	 */
	private void slideOut2(View v,int time,int mode) {
		v.setVisibility(View.INVISIBLE);
		float fromY = 0;
		float fromX = 0;

		String tag = v.getTag().toString();

		if("10".equals(tag)){
			fromY = v.getHeight();
			fromX = 0;
		}else if("11".equals(tag)){
			fromY = 0;
			fromX = v.getWidth();
		}else if("12".equals(tag)){
			fromY = 0;
			fromX = v.getWidth()*-1;
		}

		TranslateAnimation trans = new TranslateAnimation(0.0f,fromX,0.0f, fromY);
		trans.setDuration(time);
		trans.setFillAfter(false);
		trans.setFillBefore(true);
 		trans.setAnimationListener(new FooterAnimationListener(v,false,mode));
 		v.startAnimation(trans);
	}

	/**
	 * Vertical-only versions used when scrolling hides the mode panels. They run for 200 ms and
	 * report to FooterAnimationListener2, which has no mode chain.
	 */
	private void slideIn3(View v) {
		v.setVisibility(View.INVISIBLE);

		float toY = 0;
		toY = v.getHeight();
		v.setPadding(0,0,0,0);

		TranslateAnimation trans = new TranslateAnimation(0.0f, 0.0f,toY, 0.0f);
		trans.setDuration(200);
		trans.setFillAfter(false);
		trans.setFillBefore(true);
 		trans.setAnimationListener(new FooterAnimationListener2(v,true));
 		v.startAnimation(trans);
	}

	private void slideOut3(View v) {
		v.setVisibility(View.INVISIBLE);
		float fromY = 0;
		fromY = v.getHeight();
		TranslateAnimation trans = new TranslateAnimation(0.0f,0.0f,0.0f, fromY);
		trans.setDuration(200);
		trans.setFillAfter(false);
		trans.setFillBefore(true);
 		trans.setAnimationListener(new FooterAnimationListener2(v,false));
 		v.startAnimation(trans);
	}

	/**
	 * Shares the selected photos with the service SNSMODE names and logs the count to Flurry. With
	 * nothing selected it only shows a toast. Any Throwable is swallowed, so a failed share leaves
	 * the screen as it was.
	 */
	private void upload(int SNSMODE){

		final Intent intent = null;

		try{

			int size = mixi_Statics.checkID.size();
			if(size > 0){
				FlurryWrapper.putOneData("cflog_snsmode","SNSMODE",Def.getSnsString(SNSMODE));
				FlurryWrapper.putOneData("cflog_snsmode_" + Def.getSnsString(SNSMODE),"IMAGE_CNT",Integer.toString(size));

				switch(SNSMODE){
				case 4:

						// A valid stored refresh token skips sign-in; otherwise the upload runs
						// only after authorize() completes, and errors and cancels do nothing.
						if (kddiConnect.isExistRefreshToken() && kddiConnect.isValidRefreshToken()) {
							toAuUpload();
		        		}else{
		        			kddiConnect.authorize(me, getString(R.string.kddi_scope), new Kddi.DialogListener(){
					    		@Override
					    		public void onComplete(Bundle values) {

					    			toAuUpload();
					    		}

					    		@Override
					    		public void onError(DialogError e) {
					    		}

					    		@Override
					    		public void onCancel() {
					    		}

							@Override
							public void onKddiConnectError(KddiConnectError e) {
							}
					    	});
		        		}

						break;
				case 1:
				case 2:
				case 3:
				case 8:

						// The selection is copied into mixi_Statics.check_list, which the upload
						// screen reads, after this screen finishes.
						finish();
						ArrayList<AlbumPhotoInfo> check_list = new ArrayList<AlbumPhotoInfo>();

						for(String ID : mixi_Statics.checkID){
			         		check_list.add(new AlbumPhotoInfo(ID,"",0));
						}
						mixi_Statics.check_list = check_list;

						Intent intent2 = new Intent( me,SnsUploadBasic.class );
						intent2.putExtra("SNSMODE", SNSMODE);
						startActivity(intent2);

						break;
				case 6:
						IntentOtherApp.intentSelection(this,intent,"jp.naver.line.android",mixi_Statics.checkID,1001,R.string.not_found_line_app);
						break;
				case 7:
						IntentOtherApp.intentSelection(this,intent,"com.kakao.talk",mixi_Statics.checkID,1002,R.string.not_found_kakao_app);
						break;
				case 10:
						finish();
						ArrayList<AlbumPhotoInfo> check_list1 = new ArrayList<AlbumPhotoInfo>();

						for(String ID : mixi_Statics.checkID){
							check_list1.add(new AlbumPhotoInfo(ID,"",0));
						}

						mixi_Statics.check_list = check_list1;
						final Intent _intent3 = new Intent( me,PrintPreviewActivity.class );
						_intent3.putExtra("SNSMODE", SNSMODE);
		        		startActivity( _intent3 );
						break;
				case 99:
						// More than one photo goes out as SEND_MULTIPLE with a list of file Uris,
						// one photo as SEND. Missing files are skipped, and nothing starts when
						// none exist.
						Intent intent999 = new Intent();
						intent999.setType("image/*");
						// SEND_MULTIPLEではSTREAMで複数枚渡すことができる
				  		if (mixi_Statics.checkID.size() > 1) {
				  			intent999.setAction(Intent.ACTION_SEND_MULTIPLE);
				  			ArrayList<Uri> uris = new ArrayList<Uri>();

				  			for (int i = 0; i < mixi_Statics.checkID.size(); i++) {
				  				File file = new File(mixi_Statics.checkID.get(i));
				  				if (file.exists()) {
				  					uris.add(Uri.fromFile(file));
				  				}
				  			}
				  			if (uris.size() > 0) {
				  				intent999.putExtra(Intent.EXTRA_STREAM, uris);
				  				startActivity(intent999);
				  			}
				  		} else {
				  			intent999.setAction(Intent.ACTION_SEND);
				  			File file = new File(mixi_Statics.checkID.get(0));
				  			if (file.exists()) {
				  				intent999.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				  				startActivity(intent999);
				  			}
				  		}
						break;
				default:
					break;
				}
			}else{
				ToastMaster.makeText(me, me.getResources().getString(R.string.upload_nophotos), Toast.LENGTH_SHORT).show();
			}
		}catch(Throwable e){
		}
	}

	/**
	 * Builds the KDDI upload list on the calling thread: a thumbnail at size code 3 for each
	 * selected path, titled from gallery_title_table or else from the stored comment. Paths whose
	 * thumbnail fails are left out. The list goes to mixi_Statics.imgCmtList before
	 * UploadKddiActivity starts.
	 */
	private void toAuUpload(){

		final ArrayList<ImgCmtInfo> imagelist = new ArrayList<ImgCmtInfo>();
		Bitmap bitmap = null;
		String title = null;

		for(String filePath:mixi_Statics.checkID){
			try{
				bitmap = Util.getThumbnail(filePath,3);
				if(bitmap == null){
					continue;
				}
			}catch(Exception e){
				continue;
			}

			String sql = "select * from gallery_title_table where id = ?";
			Cursor cursor = db.rawQuery(sql, new String[]{filePath});

			title="";
			if (cursor.moveToFirst()) {
				title = cursor.getString(cursor.getColumnIndex("title"));
			}
			cursor.close();

			// A photo without a title uses its comment instead; with neither, the title stays
			// empty.
			if(TextUtils.isEmpty(title)){
				//COMMENT_TABLEから情報を取得
				sql = "select * from comment_table where id = ?";
				cursor = db.rawQuery(sql, new String[]{filePath});

				if (cursor.moveToFirst()) {
					title = cursor.getString(cursor.getColumnIndex("comment"));
				}
				cursor.close();
			}

			imagelist.add(new ImgCmtInfo(filePath, bitmap, title, 0,""));
		}

		// チェックリストを更新
		mixi_Statics.imgCmtList = imagelist;

		finish();
		final Intent intent = new Intent(me,UploadKddiActivity.class);
		startActivity(intent);
	}

	/**
	 * Stops whichever auto-step task runs, shows the menus and marks scrollStop. Returns false so
	 * the touch is not consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(upper != null){
			upper.cancel(true);
			upper = null;

			menuIshide = true;
			slideIn(header_area);
			slideIn(footer_area);

			slideIn(slideshow_btn);
			slideIn(full_btn);

			header_area.setClickable(true);
			scrollStop = true;
		}

		if(downer != null){
			downer.cancel(true);
			downer = null;

			menuIshide = true;
			slideIn(header_area);
			slideIn(footer_area);

			slideIn(slideshow_btn);
			slideIn(full_btn);

			header_area.setClickable(true);
			scrollStop = true;
		}

		return false;
	}

	/**
	 * Steps the pager forward every SLIDEINTERVAL ms until cancelled or the last page is shown.
	 * The sleep runs in the background and the page change is posted to the UI thread. With 10
	 * photos from page 0 at 500 ms it makes nine steps and stops after the tenth sleep, about 5
	 * seconds. The next button shows the stop icon while it runs.
	 */
	public class ContinuouslyUp extends AsyncTask<Void, Void, Void> {

		/**
		 * Made when the task object is constructed, on the UI thread in the tap handlers, so
		 * posted steps run there.
		 */
		private Handler handler = new Handler();

		@Override
		protected void onPreExecute() {
			next_image.setImageResource(R.drawable.stop);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			while (!isCancelled()) {
				try {
					Thread.sleep(SLIDEINTERVAL);
				} catch (InterruptedException e) {
					return null;
				}

				// Stops once the pager is on the last photo; photoPosition is read from this
				// background thread without synchronization.
				if (photoPosition == photoSize - 1)
					break;

				handler.post(new Runnable() {
					@Override
					public void run() {
						// photoPosition is read when the step runs, after onPageSelected has
						// updated it for the previous step.
						gallery.setCurrentItem(photoPosition + 1);
					}
				});
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			next_image.setImageResource(R.drawable.next);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			next_image.setImageResource(R.drawable.next);
			super.onPostExecute(result);
		}
	}

	/**
	 * Mirror of ContinuouslyUp: steps back a page at a time until page 0 or cancellation, with the
	 * prev button showing the stop icon.
	 */
	public class ContinuouslyDown extends AsyncTask<Void, Void, Void> {

		private Handler handler = new Handler();

		@Override
		protected void onPreExecute() {
			prev_image.setImageResource(R.drawable.stop);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			while (!isCancelled()) {
				try {
					Thread.sleep(SLIDEINTERVAL);
				} catch (InterruptedException e) {
					return null;
				}

				if (photoPosition == 0)
					break;

				handler.post(new Runnable() {
					@Override
					public void run() {
						gallery.setCurrentItem(photoPosition - 1);
					}
				});
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			prev_image.setImageResource(R.drawable.prev);
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			prev_image.setImageResource(R.drawable.prev);
			super.onPostExecute(result);
		}
	}

	/**
	 * On OK from LINE (1001), Kakao (1002) or the edit app (6293), the screen is rebuilt on the
	 * same photo with no selection. For 101, the returned "data" bitmap becomes the wallpaper and
	 * the screen closes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// intentしたアプリからの戻り時処理
		if(resultCode == RESULT_OK){

			switch(requestCode){
			case 1001:
			case 1002:
			case 6293:

				// Clearing the checked IDs after a returning share app, then rebuilding the
				// screen on the photo shown, resets the selection.
				mixi_Statics.checkID = new ArrayList<String>();
				getIntent().putExtra("ImageID", ID_list.get(photoPosition));
				customonCreate();
				break;

			case 101:
				// 壁紙を出力
				Bundle extras = data.getExtras();
				if (null != extras) {
					// 画像をBitmap型で取得
					Bitmap bitmap = (Bitmap) extras.getParcelable("data");
					WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
					try {
						myWallpaperManager.setBitmap(bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// 保存された旨を出力TOAST表示
					Toast.makeText(me, R.string.set_wallpaper_finish, Toast.LENGTH_SHORT).show();
					finish();
					mixi_Statics.setWallpaper = false;
				}
				break;
			}
		}

	}

	/**
	 * The picker supplies a one-based month, which is passed on zero-based. Util.updateDateTime
	 * returns the photo's new path, or "" on failure. On success the path replaces the old one in
	 * ID_list, the pager is rebuilt without a smooth scroll, the date lookup reruns, and needClear
	 * makes the grid reload later. An empty result shows date_limit_error; a missing gallery cache
	 * returns to the list.
	 */
	public void onDateSet(int year, int monthOfYear, int dayOfMonth,int hourOfDay, int min ,int sec) {

		if(ParamCacheManager.getGallerylist() != null){

			String result = "";
			AlbumPhotoInfo target = null;

			for(AlbumPhotoInfo albuminfo:ParamCacheManager.getGallerylist()){
				if(ID_list.get(photoPosition).equals(albuminfo.ID)){
					target = albuminfo;
					break;
				}
			}

			if(target != null ){

				result = Util.updateDateTime(db, cr, target, year, monthOfYear-1, dayOfMonth, hourOfDay, min, sec);

				if (!result.equals("")) {

					ID_list.set(photoPosition, result);

					// PagerAdapterの生成、セット
					gallery.setAdapter(new GalleryAdapter(photoSize));

					// 操作していたPhotoViewを開く
					gallery.setCurrentItem(photoPosition,false);

					// 日付情報の設定を実行
					if (sTask != null
							&& sTask.getStatus() != AsyncTask.Status.FINISHED) {
						sTask.cancel(true);
					}
					sTask = new SetPhotoInfo(photoPosition, dateview);
					try{
						sTask.execute(0);
					}catch(RejectedExecutionException e){
						// 実行中スレッドが多くて登録できない場合
						e.printStackTrace();
					}

					needClear = true;
				}
			}

			if(result.equals("")){
				Toast.makeText(this, R.string.date_limit_error, Toast.LENGTH_LONG).show();
			}else{
			// 最新一覧のキャッシュをクリア
				ParamCacheManager.clearLatestList();
			}
		}else{
			back();
		}
	}

	/**
	 * Reseeds the cached date picker from the current photo each time it is shown, with the same
	 * digit positions and one-based month as onCreateDialog. Without a gallery cache the screen
	 * returns to the list.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 2) {
			if (ParamCacheManager.getGallerylist() != null) {

				final String ID = ID_list.get(photoPosition);
				AlbumPhotoInfo albuminfo = null;

				for(AlbumPhotoInfo albuminfo_ : ParamCacheManager.getGallerylist()){
					if(ID.equals(albuminfo_.ID)){
						albuminfo = albuminfo_;
					}
				}

				new File(ID);

				if(albuminfo != null && !albuminfo.date.equals("")){

					Util.getDbFormatter();
					((DateTimePickDialog) dialog).reset(
												Integer.parseInt(albuminfo.date.substring(0, 4)),
												Integer.parseInt(albuminfo.date.substring(4, 6)),
												Integer.parseInt(albuminfo.date.substring(6, 8)),
												Integer.parseInt(albuminfo.date.substring(8, 10)),
												Integer.parseInt(albuminfo.date.substring(10, 12)),
												Integer.parseInt(albuminfo.date.substring(12, 14)));

				}else{

					Calendar calendar = GregorianCalendar.getInstance();
					((DateTimePickDialog) dialog).reset(calendar.get(Calendar.YEAR),
												calendar.get(Calendar.MONTH) + 1,
												calendar.get(Calendar.DAY_OF_MONTH),
												calendar.get(Calendar.HOUR_OF_DAY),
												calendar.get(Calendar.MINUTE),
												calendar.get(Calendar.SECOND));
				}
			}else{
				back();
			}
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * Saves the log Uri so a recreated screen can still attach the log to the error mail after a
	 * failed move.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if( null != logUri ) {
			outState.putParcelable( "KEY_LOG_URI", logUri );
		}
	}

	/**
	 * Closes this screen and opens the print preview for device photos, one at a time.
	 */
	public void uploadPhoto(){
		finish();
		final Intent intent = new Intent(me,PrintPreviewActivity.class);
		intent.putExtra("device", true);
		intent.putExtra("individual", true);

		startActivity(intent);
	}

	/**
	 * database operation to table "favorite_album"
	 */
	private class DBFavorite extends AsyncTask<Integer,Void,Integer> {
		/**
		 * Writes or removes one favourite row for a device photo and updates the cached favourite
		 * list.
		 */
		private ProgressDialog progress;
		private int position;
		/**
		 * The position is captured when the button is pressed, so a page change before the task
		 * runs still targets the photo that was starred.
		 */
		public DBFavorite(int position){
			this.position = position;
		}

		@Override
		public void onPreExecute(){
        	progress = new ProgressDialog(me);
        }

		@Override
		protected Integer doInBackground(Integer... params){

			// The whole change runs in one transaction; a thrown exception skips
			// setTransactionSuccessful and rolls the change back.
			db.beginTransaction();
	    	try{

	    		String ID = ID_list.get(position);
				String insertdate = ParamCacheManager.getLatestDate(ID);
				AlbumPhotoInfo data = new AlbumPhotoInfo(ID, "", 0);

	    		switch(params[0]){

	    		// add favorite
	    		case 0:
	    			// New rows have the path in column 1, the date in column 4 and empty strings
	    			// elsewhere, the layout Device_To_AlbumTable also uses.
	    			SQLiteStatement stmt = db.compileStatement("insert into favorite_album" +
	    					" values (?,?,?,?,?,?,?)");

	    			stmt.bindString(1, ID);
	    			stmt.bindString(2, "");
	    			stmt.bindString(3, "");
	    			stmt.bindString(4, insertdate);
	    			stmt.bindString(5, "");
	    			stmt.bindString(6, "");
	    			stmt.bindString(7, "");

	    			stmt.executeInsert();
	    			stmt.close();

	    			mixi_Statics.getFavlist();
	    			mixi_Statics.addFavlist(data);

	    			break;

	    			// delete favorite
	    		case 1:
	    			StringBuffer query = new StringBuffer();
		        		query.append("delete from favorite_album");
		        		query.append(" where id = ?");
		        		// Matching empty mixi_album and mixi_owner limits the delete to
		        		// device-photo rows.
		        		query.append(" and mixi_album =\""+"" +"\"");
		        		query.append(" and mixi_owner =\""+ "" +"\"");

		        	stmt = db.compileStatement(query.toString());
	    			stmt.bindString(1, ID);

					stmt.executeInsert();
	    			stmt.close();

	    			List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();
	    			for(int i=0; i < list.size(); i++){
	    				AlbumPhotoInfo comp = list.get(i);
	    				if(comp.ID.equals(data.ID)){
	    						list.remove(i);
	    					}
	    			}
	    			mixi_Statics.setFavlist(list);

	    			break;
				default:
					break;

				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			return null;
		}

		@Override
		public void onPostExecute(Integer a) {
			progress.dismiss();
		}

	}

	/**
	 * database transaction to "album_table"
	 */
	private class DeleteTask2 extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * Deletes every selected photo from each album table with an empty secret and from
		 * exclusion, and, with argument 0, also deletes its mini and micro thumbnails, thumbnail
		 * records, MediaStore row and file. Secret albums keep their rows. The loop runs in one
		 * transaction that also spans ExtDatabaseUtils, inside a lock on the activity shared with
		 * UndoTask.
		 */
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

			synchronized (me) {
				db.beginTransaction();
				ExtDatabaseUtils.start();

				ArrayList<String> dirs = new ArrayList<String>();

				try {
					for (String fileName : mixi_Statics.checkID) {

						String filePath = fileName;
						Cursor c = db.rawQuery("select * from album_table", null);

						if (c != null) {

							if (c.moveToFirst()) {
								// loop through all album tables
								do {

									String secret = c.getString(c.getColumnIndex("secret"));
									if ((secret.length() == 0)) {

										StringBuffer query = new StringBuffer();
											query.append("delete from ");
											query.append(c.getString(c.getColumnIndex("table_id")));
											query.append(" where id = ?");
											query.append(" and mixi_album =\""+ "" +"\"");
											query.append(" and mixi_owner =\""+ "" +"\";");

										// specific table delete
										SQLiteStatement stmt = db.compileStatement(query.toString());
										stmt.bindString(1, filePath);
										stmt.execute();
										stmt.close();

										// cache
										ParamCacheManager.removeLatestData(new String[]{filePath}, db);
									}
								} while (c.moveToNext());
							}
							c.close();
						}
						// delete from exclusion
						DatabaseHelper.delete_from_exclusion2(db, filePath);

						// delete from filesystem and mediastore
						if (params[0] == 0) {
							try {
								// gallery
								MediaStoreManager.MediaStoreImageData data = MediaStoreManager.getInstance(cr).getImageData(filePath);
								// An empty _ID means the file is not in MediaStore; only the file
								// itself is then deleted.
								if(!"".equals(data._ID)) {
									long id = Long.valueOf(data._ID).longValue();
									String imgPathMINI = "";
									String imgPathMICRO = "";

									Cursor c11 = MediaStore.Images.Thumbnails.queryMiniThumbnail( cr, id, MediaStore.Images.Thumbnails.MINI_KIND, new String[]{MediaStore.Images.Media.DATA});
									if ( c11!=null ) {
										if(c11.moveToFirst()){
											imgPathMINI = c11.getString( c11.getColumnIndex( MediaStore.Images.Media.DATA));
										}
										c11.close();
									}
						        	c11 = MediaStore.Images.Thumbnails.queryMiniThumbnail( cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, new String[]{MediaStore.Images.Media.DATA});
									if ( c11!=null ) {
										if(c11.moveToFirst()){
											imgPathMICRO = c11.getString( c11.getColumnIndex( MediaStore.Images.Media.DATA));
										}
										c11.close();
									}

									File f1 = new File(imgPathMINI);
									if(f1.exists())
									{
										f1.delete();
									}

									File f2 = new File(imgPathMICRO);
									if(f2.exists())
									{
										f2.delete();
									}

									try {
										DatabaseHelper.deleteThumbs(db, filePath);
									} catch (Exception e) {}

									// Deleting the MediaStore row by its id removes the photo from
									// other gallery apps as well as from this list.
									Uri deleteUri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(), id).build();
									cr.delete(deleteUri, null, null);
								}


								// file
								File file = new File(filePath);
								if(file.exists()) {
									file.delete();
								}
							} catch (Exception e) {
							}
						}
					}

					db.setTransactionSuccessful();
					ExtDatabaseUtils.commit();

					ImageListManager.updDirTimeStamp(dirs.toArray(new String[0]));
				} finally {
					ExtDatabaseUtils.end();
			    	db.endTransaction();
				}
			}



	    	return null;
		}

		/**
		 * Repaints the selection frames, clears the counter and undo state, removes the deleted
		 * paths from ID_list and the latest cache, then either returns to the list when no photos
		 * remain or rebuilds the pager at page 0.
		 */
		@Override
		protected void onPostExecute(Integer a) {
			super.onPostExecute(a);

			progress.dismiss();

			// delete image cache
			ImageCache.Thumbclear();

			// imageview background
			for(ImageView iv : selectList){
				iv.setBackgroundResource(R.drawable.image_detail_bg_white);
			}

			selectList  = new ArrayList<ImageView>();
			check_count.setText("0");
			check_count.setVisibility(View.GONE);
			undoList  = new ArrayList<String>();
			undoAlbumId = "";
			undoFlg = false;

			undo_img.setImageResource(R.drawable.undo_btn_0);
			deleteIcon.delete.setImageResource(R.drawable.delete_album_0);

			// remove deleted photos from the list
			for (String fileName : mixi_Statics.checkID) {
				ID_list.remove(fileName);
			}

			ParamCacheManager.removeLatestData(mixi_Statics.checkID.toArray(new String[0]), db);

			photoSize = ID_list.size();
			if(photoSize == 0){

				finish();
				Intent intent = new Intent();

				SharedPreferences dPre = getSharedPreferences("DISPLAY", MODE_PRIVATE);
				boolean isDeviceList = dPre.getBoolean("DEVICE_REF_MODE", true);

				if(isDeviceList){
					intent.setClass(me, mixi_Device3.class);
				}else{
					intent.setClass(me, mixi_Device_Cal.class);
				}

				startActivity(intent);

			}else{

				gallery.setAdapter(new GalleryAdapter(photoSize));

			   	photoPosition = 0;
			   	gallery.setCurrentItem(photoPosition);

				sTask = new SetPhotoInfo(photoPosition, dateview);
				sTask.execute(0);

			}

			mixi_Statics.checkID = new ArrayList<String>();
			Toast.makeText(me, R.string.delete_photo, Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * database transaction to local table
	 */
	private class Device_To_AlbumTable extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * Sorts the selected photos into one album table: each path is inserted with a date from
		 * the gallery cache or the latest cache, then the table is rebuilt without duplicates. The
		 * exclusion and favourite tables get extra cleanup, and onPostExecute updates the strip
		 * and selection.
		 */
		private String table_id = "";
		private boolean dialogFlg = false;
		private ProgressDialog progress;
		private SQLiteStatement stmt;
		private Cursor cursor;
		/**
		 * A progress dialog appears only for more than 100 photos. onProgressUpdate runs only
		 * then, because publishProgress is called only when the dialog exists.
		 */
		private final int MAXPHOTO = 100;

		public Device_To_AlbumTable(String table_id) {
			this.table_id = table_id;
		}

		@Override
		protected void onPreExecute() {

			int photoNum = mixi_Statics.checkID.size();

			if(photoNum > MAXPHOTO) {
				dialogFlg = true;

				progress = new ProgressDialog(me);
	            progress.setTitle("Please wait");
	            progress.setMessage("Saving data...");
	            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            progress.setCancelable(false);
	            progress.setMax(photoNum);
	            progress.setProgress(0);
	            progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	            progress.show();
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progress.setProgress(values[0]);
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			db.beginTransaction();
			ExtDatabaseUtils.start();

			// cache
			ArrayList<String> dirs = new ArrayList<String>();
			SharedPreferences dPre = getSharedPreferences("DISPLAY", MODE_PRIVATE);
			boolean sortDisplayFlg = dPre.getBoolean("SORTDISPLAY", false);

			try {
				String insertdate = "";

				// insert table
				List<AlbumPhotoInfo> galleryList = ParamCacheManager.getGallerylist();
				int finishNum = 0;

				for(String ID : mixi_Statics.checkID){

					insertdate = "";
					for(AlbumPhotoInfo info : galleryList) {
						if(ID.equals(info.ID)) {
							insertdate = info.date;
							break;
						}
					}

					if(TextUtils.isEmpty(insertdate)) {
						insertdate = ParamCacheManager.getLatestDate(ID);
					}

					stmt = db.compileStatement("insert into " + table_id + " values (?,?,?,?,?,?,?);");
	    			stmt.bindString(1, ID);
	    			stmt.bindString(2, "");
	    			stmt.bindString(3, "");
	    			stmt.bindString(4, insertdate);
	    			stmt.bindString(5, "");
	    			stmt.bindString(6, "");
	    			stmt.bindString(7, "");
	    			stmt.executeInsert();
	    			stmt.close();

	    			// update progress
					if(dialogFlg){
						finishNum++;
						publishProgress(finishNum);
					}

				}

				ArrayList<AlbumPhotoInfo> saveList = new ArrayList<AlbumPhotoInfo>();
				// Deduplication: distinct merges rows identical in every column, and ordering by
				// id places rows with the same path next to each other. Device rows with the same
				// path as the row just before them are dropped, so path X stored with dates d1 and
				// d2 keeps only the first returned. Rows with a mixi_album are all kept.
				cursor = db.rawQuery("select distinct * from " +table_id+" order by id DESC;", null);
				if(cursor != null){
					if(cursor.moveToFirst()){
						String date = null,ID = null,mixi_album = null,mixi_owner = null,
						largeImageUrl = null,thumbnailUrl = null,numFavorites = null;
						AlbumPhotoInfo info = new AlbumPhotoInfo("", "", "","","","","");

						do{
							date = cursor.getString(cursor.getColumnIndex("date"));
							ID = cursor.getString(cursor.getColumnIndex("id"));
							mixi_album = cursor.getString(cursor.getColumnIndex("mixi_album"));
							mixi_owner = cursor.getString(cursor.getColumnIndex("mixi_owner"));
							largeImageUrl = cursor.getString(cursor.getColumnIndex("largeImageUrl"));
							thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnailUrl"));
							numFavorites = cursor.getString(cursor.getColumnIndex("numFavorites"));
							if(!mixi_album.equals("")){
								info = new AlbumPhotoInfo(ID,mixi_album,mixi_owner,largeImageUrl,thumbnailUrl,numFavorites,date);
								saveList.add(info);
							}else{
								if(!ID.equals(info.ID)){
									info = new AlbumPhotoInfo(ID,mixi_album,mixi_owner,largeImageUrl,thumbnailUrl,numFavorites,date);
									saveList.add(info);
								}
							}
						}while(cursor.moveToNext());
					}
					cursor.close();

				}

				// The table is dropped and recreated with the seven columns in the order the
				// inserts bind, then refilled from saveList, all inside the open transaction.
				db.execSQL("DROP TABLE "+ table_id+";");
				db.execSQL("CREATE TABLE "+ table_id+" (id TEXT, mixi_album TEXT, mixi_owner TEXT, date TEXT, largeImageUrl TEXT, thumbnailUrl TEXT, numFavorites TEXT)");

				for(int i=0;i<saveList.size();i++){
					AlbumPhotoInfo info = saveList.get(i);

					stmt = db.compileStatement("insert into " + table_id + " values (?,?,?,?,?,?,?);");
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

				// reload favorites
    			if(table_id.equals("favorite_album")) {

    				ArrayList<AlbumPhotoInfo> list = new ArrayList<AlbumPhotoInfo>();
    				Cursor c = db.rawQuery("select distinct * from " +"favorite_album"+" order by date DESC;", null);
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

					}	mixi_Statics.setFavlist(list);
				}

    			// remove excluded photos from albums and favorites
    			if(table_id.equals("exclusion")){

    				List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();
    				for(String fileName : mixi_Statics.checkID){

    					String filePath = fileName;
    					Cursor c = db.rawQuery("select * from album_table", null);
    					if (c != null) {

    						if (c.moveToFirst()) {
    							// loop through all album tables
    							do {
    								db.delete(c.getString(c.getColumnIndex("table_id")),"id = ?", new String[]{filePath});

    							} while (c.moveToNext());
    						}
    						c.close();
    					}
    					for(int i=0; i < list.size(); i++){
    						if(list.get(i).ID.equals(fileName)){
    						list.remove(i);
    						}
    					}
    				}

    				mixi_Statics.setFavlist(list);
    			}
				db.setTransactionSuccessful();
				ExtDatabaseUtils.commit();

			} finally {

				// Runs even after a failure: the transaction ends, mixi_Statics.deviceReuse is
				// cleared, and in sort display the grid list is dropped so it reloads.
				ImageListManager.updDirTimeStamp(dirs.toArray(new String[0]));
				ExtDatabaseUtils.end();
		    	db.endTransaction();

		    	mixi_Statics.deviceReuse = false;

				if(sortDisplayFlg) {
					ParamCacheManager.setGridList(null);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer a) {

			// Exclusion removes the photos from ID_list and the device cache, then either closes
			// the screen when none remain or moves to the last page if the old one is now past the
			// end. A favourite sort updates the star icon, other albums show their new row count,
			// and both enable undo.
			if(dialogFlg){
				progress.dismiss();
			}

			mixi_Statics.sortedFlg = true;
			for(ImageView iv : selectList){
				iv.setBackgroundResource(R.drawable.image_detail_bg_white);
			}

			selectList  = new ArrayList<ImageView>();
			check_count.setText("0");
			check_count.setVisibility(View.GONE);

			String sortMsg = "";
			if("exclusion".equals(table_id)) {
				ParamCacheManager.clearGridCache();
				sortMsg += getString(R.string.sort_reflection);
				Toast.makeText(me, sortMsg, Toast.LENGTH_LONG).show();
			} else {
				sortMsg = getString(R.string.sort_result, prev.info.name);
				Toast.makeText(me, sortMsg, Toast.LENGTH_SHORT).show();
			}

			seiriMode = false;
			uploadMode = false;
			seiriModeOff();

			if("exclusion".equals(table_id)) {
				deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
				undoFlg = false;

				undo_img.setImageResource(R.drawable.undo_btn_0);

				for(String fileName : mixi_Statics.checkID){
					ID_list.remove(fileName);
				}
				ParamCacheManager.setDeviceIDlist(ID_list);

				photoSize = ID_list.size();
			   	gallery.setAdapter(new GalleryAdapter(photoSize));


				// After photos are removed the old position can be past the end; moving to the
				// last photo keeps it in range, and an empty list closes the screen.
				if(photoSize == 0){
					finish();
					Intent intent = new Intent();
					SharedPreferences dPre = getSharedPreferences("DISPLAY", MODE_PRIVATE);
					if(dPre.getBoolean("DEVICE_REF_MODE", true)){
						intent.setClass(me, mixi_Device3.class);
					}else{
						intent.setClass(me, mixi_Device_Cal.class);
					}
					startActivity(intent);
				}else if(photoPosition >= photoSize){
					photoPosition = photoSize -1;
					gallery.setCurrentItem(photoPosition);
				}else{
					gallery.setCurrentItem(photoPosition);
				}

			}else if("favorite_album".equals(table_id)){

				currentView.defalt.setImageResource(R.drawable.default_album);
				currentView.fav_album.setImageResource(R.drawable.kiniiri_album);
				undoFlg = true;
				undo_img.setImageResource(R.drawable.btn_undo);

			}else {// table


				currentView.defalt.setImageResource(R.drawable.default_album);

				String itemCnt = "0";
				Cursor cursor = db.rawQuery("select distinct * from "+table_id, null);
				if(cursor != null) {
					itemCnt = String.valueOf(cursor.getCount());
					cursor.close();
				}

				currentView.cnt.setText(String.valueOf(itemCnt));
				undoFlg = true;

				undo_img.setImageResource(R.drawable.btn_undo);
			}

			mixi_Statics.checkID = new ArrayList<String>();
		}
	}

    /**
     * Moves the selection into a secret album through DatabaseHelper.device2Secret, writing a gzip
     * log, then moves on to the album on full success or shows dialog 3 or 4.
     */
    private class Device_To_SecretTable extends AsyncTask<Integer, Integer, Integer> {

        /**
         * doInBackground always returns SUCCESS; failures come back in failedList and d2sErrorNo
         * instead.
         */
        static final int SUCCESS = 0;

        private ArrayList<String> addPsthList = new ArrayList<String>();
        private ArrayList<String> addIdList = new ArrayList<String>();
        private ProgressDialog progress;
        private String table_id = "";
        private File logFile;
        private List<String> failedList = new LinkedList<String>();

        public Device_To_SecretTable(String table_id) {
            this.table_id = table_id;
        }


        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(me);
            progress.setTitle("Please wait");
            progress.setMessage("Loading data...");
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setCancelable(false);
            progress.setMax(mixi_Statics.checkID.size());
            progress.setProgress(0);
            progress.getWindow().setFlags(0,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progress.show();
        }

        @Override
        protected void onProgressUpdate(Integer... s) {
            progress.setProgress(s[0]);
        }

        @Override
        protected Integer doInBackground(Integer... params) {

            AsyncTaskProgressListener listener = new AsyncTaskProgressListener() {
                public void onProgressUpdate(int progress) {
                    Device_To_SecretTable.this.publishProgress(progress);
                }
            };

            Util.createTmpDirectory();

            // Try up to five times to open a gzip log file with an unused name
            PrintWriter writer = null;
            // Names use the current millisecond, so a name that already exists is retried on a
            // later pass. When all five passes fail, writer stays null and no log is attached.
            for(int i = 0; i < 5; i++) {
                if(writer == null) {
                    logFile = new File(Def.TMP_DIRECTORY + System.currentTimeMillis() + ".gz");
                    if(!logFile.exists()) {
                        OutputStream stream = null;
                        try {
                            stream = new GZIPOutputStream(new FileOutputStream(logFile));
                            writer = new PrintWriter(stream);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if(writer == null && stream != null) {
                                try {
                                    stream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            if(writer == null) {
                logFile = null;
            }


            // The returned map is read for its first key, the error number, and its first value,
            // the list of paths that failed.
            Map<Integer,List<String>> failedListMap = DatabaseHelper.device2Secret(db, table_id, mixi_Statics.checkID, mixi_Statics.thumList, cr, listener, writer, mixi_DisplayImage3.this);

            Collection<List<String>> cl = failedListMap.values();
            failedList = cl.iterator().next();

            Set<Integer> errorNo = failedListMap.keySet();
            d2sErrorNo = errorNo.iterator().next();

            return SUCCESS;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            rollback();
        }

        /**
         * Runs when the task is cancelled: removes listed files only under DIRECTORY and deletes
         * the listed ids from the secret table.
         */
        private void rollback() {
            progress.dismiss();
            try {
                if (addPsthList.size() > 0) {
                    for (String s : addPsthList) {
                        if (s != null) {
                            if (s.startsWith(DIRECTORY)) {
                                File f = new File(s);
                                if (f.exists()) {
                                    f.delete();
                                }
                            }
                        }
                    }
                }

                if (addIdList.size() > 0) {
                    for (String id : addIdList) {
                        db.delete(table_id, "id = ?", new String[]{id});
                    }
                }

            } catch (Exception e) {
            }
        }


        /**
         * A non-empty checkID goes to the album or to dialog 3 depending on failedList. An empty
         * checkID resets the selection, rebuilds the pager and shows dialog 4.
         */
        @Override
        protected void onPostExecute(Integer i) {
            progress.dismiss();

            if (i == SUCCESS) {
                if(logFile != null) {
                    logUri = Uri.fromFile(logFile);
                }
                if (mixi_Statics.checkID.size() > 0) {
                    if (failedList.size() == 0) {
                        Toast.makeText(me, R.string.sort_result_secret1, Toast.LENGTH_SHORT).show();
                        moveToSecretAlbum();
                    } else {
                        showDialog(3);
                    }
                } else {
                    mixi_Statics.checkID = new ArrayList<String>();
                    mixi_Statics.all_list = new ArrayList<>();
                    check_count.setText("0");
                    check_count.setVisibility(View.GONE);
                    selectList = new ArrayList<ImageView>();
                    gallery = (ViewPager) findViewById(R.id.gallery);
                    gallery.setAdapter(new GalleryAdapter(photoSize));
                    gallery.setCurrentItem(photoPosition);


                    showDialog(4);


                }
            }
        }
    }

    /**
     * Listener for slideIn2 and slideOut2 that chains the mode panel animations by view tag and
     * mode. Its start clears animeActionFlg and its end sets it again, but branches that return
     * early start the next animation first, so the flag stays false until the whole chain ends.
     */
    private class FooterAnimationListener implements Animation.AnimationListener {
        private View v;
        private boolean visible;
        private int mode = 0;

        public FooterAnimationListener(View v, boolean visible, int mode) {
            this.v = v;
            this.visible = visible;
            this.mode = mode;
        }

        /**
         * After a slide in, a "10"-tagged view with mode 0 brings in the sort panels and with mode
         * 1 the upload panel; the upload panel's arrival rebuilds the album strip. After a slide
         * out, the view is parked off-screen and the next step runs.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            if (visible == true) {
                v.setVisibility(View.VISIBLE);
                String tag = v.getTag().toString();
                if ("10".equals(tag)) {
                    if (this.mode == 0) {

                        slideIn2(seiri, 400, 2);
                        slideIn2(undo_btn, 400, 2);
                        slideIn2(next_arrow, 400, 2);

                        return;
                    } else if (mode == 1) {
                        slideIn2(upload, 400, 2);
                        return;
                    }
                }
                if(v == upload) {
                    InitialView sTask = new InitialView();
                    sTask.execute(0);
                }
            } else {
                // Shift the view out of sight by padding instead of hiding it
                int h = v.getHeight();
                int w = v.getWidth();
                v.setPadding(w, h, w * -1, h * -1);
                v.setVisibility(View.VISIBLE);
                // Mode 99 stops the chain after parking the view.
                if (mode != 99) {
                    String tag = v.getTag().toString();
                    // For "11"-tagged views: modes 0 and 1 slide the mode bar out with mode 5,
                    // mode 3 brings in the upload panel, mode 4 brings in the sort panels, and
                    // mode 2 rebuilds the album strip.
                    if ("11".equals(tag)) {
                        if (this.mode == 0) {
                            slideOut2(mode_bg, 400, 5);
                            return;
                        } else if (this.mode == 1) {
                            slideOut2(mode_bg, 400, 5);
                            return;
                        } else if (mode == 3) {
                            slideIn2(upload, 400, 2);
                            return;
                        } else if (mode == 4) {


                            slideIn2(seiri, 400, 2);
                            slideIn2(undo_btn, 400, 2);
                            slideIn2(next_arrow, 400, 2);
                            return;
                        }else if (this.mode == 2) {
                            InitialView sTask = new InitialView();
                            sTask.execute(0);
                        }

                    } else if ("10".equals(tag)) {
                        // Mode 5 on the "10"-tagged mode bar is the last step of leaving a mode:
                        // the selection is cleared and the strip rebuilt so its icons show no
                        // selection.
                        if (this.mode == 5) {
                            if (mixi_Statics.checkID != null && mixi_Statics.checkID.size() > 0) {
                                mixi_Statics.checkID = new ArrayList<String>();
                                check_count.setText(String.valueOf(0));
                                if (deleteIcon != null) {
                                    deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
                                }
                            }
                            InitialView sTask = new InitialView();
                            sTask.execute(0);
                        }
                    }

                }
            }
            animeActionFlg = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {
            animeActionFlg = false;
        }

    }

    /**
     * Listener for slideIn3 and slideOut3. Parking the mode bar while the menus show also slides
     * the header and footer away, so the screen clears fully during a scroll.
     */
    private class FooterAnimationListener2 implements Animation.AnimationListener {
        private View v;
        private boolean visible;

        public FooterAnimationListener2(View v, boolean visible) {
            this.v = v;
            this.visible = visible;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (visible == true) {
                v.setVisibility(View.VISIBLE);
            } else {
                int h = v.getHeight();
                int w = v.getWidth();
                v.setPadding(w, h, w * -1, h * -1);
                v.setVisibility(View.VISIBLE);

                if (v == mode_bg && menuIshide == true) {
                    menuIshide = false;
                    slideOut(header_area);
                    slideOut(footer_area);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Listener for slideIn and slideOut. When the footer returns and a mode's panels were hidden
     * by scrolling, those panels slide back in. A slid-out view is parked with vertical padding
     * equal to its height.
     */
    private class GalleryAnimationListener implements Animation.AnimationListener {
        private View v;
        private boolean visible;

        public GalleryAnimationListener(View v, boolean visible) {
            this.v = v;
            this.visible = visible;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (visible == true) {
                v.setVisibility(View.VISIBLE);
                if (v == footer_area) {
                    if (seiriMode == true && modeHide == true) {
                        modeHide = false;
                        slideIn3(mode_bg);
                        slideIn3(seiri);
                        slideIn3(undo_btn);
                        slideIn3(next_arrow);

                    }
                    if (uploadMode == true && modeHide == true) {
                        modeHide = false;
                        slideIn3(mode_bg);
                        slideIn3(upload);
                    }
                }
            } else {
                int h = v.getHeight();
                v.setPadding(0, h, 0, h * -1);
                v.setVisibility(View.VISIBLE);

            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

    /**
     * Pager adapter that builds each page from ID_list. Its count is fixed at construction, so
     * every change to ID_list is followed by a new adapter.
     */
    public class GalleryAdapter extends PagerAdapter {
        private int NUM_VIEW;


        private LayoutInflater layoutInflater = null;
        private ImageView galleryimage;

        public GalleryAdapter(int s) {
            NUM_VIEW = s;
            layoutInflater = (LayoutInflater) me.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void destroyItem(View collection, int itemPosition, Object view) {
            // Remove every page the pager destroys
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return (NUM_VIEW);
        }

        /**
         * Decodes the page's photo on the UI thread through getRotateImage, sizes the ImageView to
         * fit the display, and gives selected photos the blue frame, adding them to selectList so
         * mode exit can repaint them.
         */
        @Override
        public Object instantiateItem(View container, int itemPosition) {
            View v = layoutInflater.inflate(R.layout.gallery_inflate_device, null);

            if (ID_list != null && ID_list.size() > itemPosition) {
                String ID = ID_list.get(itemPosition);
                galleryimage = (ImageView) v.findViewById(R.id.image);
                galleryimage.setOnTouchListener(new GalleryTouchListener(galleryimage, itemPosition));


                Bitmap bitmap = getRotateImage(ID);
                if (bitmap == null) {
                    galleryimage.setBackgroundColor(0);
                    galleryimage.setImageBitmap(null);
                } else {
                    galleryimage.setImageBitmap(bitmap);

                    // Fit the image inside the display while keeping its aspect ratio
                    float scale;
                    if ((displayWidth / bitmap.getWidth()) < (displayHeight / bitmap.getHeight())) {
                        scale = (displayWidth / bitmap.getWidth());
                    } else {
                        scale = (displayHeight / bitmap.getHeight());
                    }

                    // Only horizontal margins are set. A 600x1200 bitmap on a 1080x1920 display
                    // has ratios 1.8 and 1.6, so the scale is 1.6, the view is 960x1920 and each
                    // side margin is 60.
                    int wm = (int) (displayWidth - (bitmap.getWidth() * scale)) / 2;
                    int hm = (int) (displayHeight - (bitmap.getHeight() * scale)) / 2;

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
                    params.setMargins(wm, 0, wm, 0);

                    galleryimage.setLayoutParams(params);
                    galleryimage.setPadding(5, 5, 5, 5);
                    galleryimage.setBackgroundResource(R.drawable.image_detail_bg_white);

                    if (mixi_Statics.checkID != null && (mixi_Statics.checkID.indexOf(ID) != -1)) {
                        galleryimage.setBackgroundResource(R.drawable.image_detail_bg_blue);
                        selectList.add(galleryimage);
                    }
                }
            } else {
                galleryimage.setBackgroundColor(0);
                galleryimage.setImageBitmap(null);
            }

            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == (View) object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Returning null means the pager keeps no adapter state across recreation; customonCreate
         * rebuilds it.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

	// Checks whether the image at the given position can still be decoded; offers to drop it if not.
	private class GetImagePresence extends AsyncTask<Integer, Void, Boolean>{
		
		/**
		 * Page this check belongs to, fixed at creation so a later page change does not redirect
		 * it.
		 */
		private int position;
		
		public GetImagePresence(int position){
			this.position = position;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		/**
		 * A bounds-only decode is enough: a positive outWidth means the file still decodes.
		 * Cancelled checks and out-of-range positions report true so no prompt appears.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			synchronized (objLock3) {
				if(this.isCancelled()){
					return true;
				}
				String filePath = null;
				if(ID_list != null && ID_list.size() > this.position && this.position >= 0){
					filePath = ID_list.get(this.position);
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory
							.decodeFile(filePath, opt);
					if (opt.outWidth > 0) {
						return true;
					} else {
						return false;
					}
				}
				return true;
			}
		}
		
		@Override  
	    protected void onCancelled(){
	      super.onCancelled();
	    }
	    
		@Override
		protected void onPostExecute(Boolean result){
			super.onPostExecute(result);
			// On OK the broken photo is removed from every album table without a secret, added to
			// exclusion with its date, its thumbnails are deleted, and it leaves ID_list and the
			// device cache. Then the screen either closes when no photos remain or rebuilds at
			// page 0.
			if(!result){
				AlertDialog.Builder alert = new AlertDialog.Builder(me);
				alert.setMessage(R.string.image_broken);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					   public void onClick( DialogInterface dialog, int whichButton ){
					     dialog.dismiss();
					     if(ID_list != null && ID_list.size() > position){
					    	 String filePath = ID_list.get(position);

					    	 // Remove the broken image from every album table that has no secret
					    	 db.beginTransaction();
							 try {
								 Cursor cursor = db.rawQuery("select * from album_table", null);
								 if(cursor != null){
    								if(cursor.moveToFirst()){
    									do{
    										String table = cursor.getString(cursor.getColumnIndex("table_id"));
    										String secret = cursor.getString(cursor.getColumnIndex("secret"));
    										if(secret == null || secret.length() == 0){
    											SQLiteStatement stmt = db.compileStatement("delete from "+ table +" where id = ?");
    											stmt.bindString(1, filePath);
    											stmt.executeInsert();
    											stmt.close();
    										}
    									}while(cursor.moveToNext());
    								}
    								cursor.close();
    							}
								
								db.setTransactionSuccessful();
								// This runs before endTransaction, so its writes share the open
								// transaction when it uses the same database.
								DatabaseHelper.addExclusion(db, filePath, ParamCacheManager.getLatestDate(filePath));
							} catch (Exception e1) {
								e1.printStackTrace();
							} finally{
							    db.endTransaction();
							}
					    	 
					    	try {
								DatabaseHelper.deleteThumbs(db, filePath);
							} catch (Exception e) {
								e.printStackTrace();
							}
					    	ImageCache.Thumbclear();
					    	
					    	ID_list.remove(filePath);
					    	photoSize = ID_list.size();
					    	
					    	ParamCacheManager.setDeviceIDlist(ID_list);
					    	
							if(photoSize == 0){
								finish();
					        	Intent intent = new Intent();
					        	
					        	SharedPreferences settings = getSharedPreferences("DISPLAY", MODE_PRIVATE);
					    		boolean isDeviceList = settings.getBoolean("DEVICE_REF_MODE", true);
					    		
					    		if(isDeviceList){
					    			intent.setClass(me,mixi_Device3.class);
					    			
				    				if(needClear){
				    					ParamCacheManager.clearGridCache();
				    					ParamCacheManager.clearLatestList();
					    			}
					    			
					    		}else{
					    			intent.setClass(me,mixi_Device_Cal.class);
					    		}
					    		startActivity(intent);
							}else{
					    	    gallery.setAdapter(new GalleryAdapter(photoSize));
					    	    photoPosition = 0;
					    	    gallery.setCurrentItem(photoPosition);
					    		sTask = new SetPhotoInfo(photoPosition, dateview);
					    		sTask.execute(0);	
					    		gTask = new GetImagePresence(photoPosition);
					    		gTask.execute(0);
							}
			
					     }
					 }
				});
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
				    public void onClick( DialogInterface dialog, int whichButton ){
				     dialog.dismiss();
				    }
				});
				alert.create().show();
			 }
		}
	}
	
	/**
	 * Loads the stored comment for one page and shows or hides the caption band.
	 */
	private class GetImageComment extends AsyncTask<Integer, Void, String>{
		
		private int position;
		
		public GetImageComment(int position){
			this.position = position;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// The old caption is cleared before the query so the previous page's text never shows
			// on this page.
			comment_text.setText("");
			if(comment_edit != null){
    			comment_edit.setText("");
    		}
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			// Cancelled or out-of-range lookups return "", which hides the band. Query errors also
			// give "".
			synchronized (objLock4) {
				if(this.isCancelled()){
					return "";
				}
				String s = "";
				if(ID_list != null && ID_list.size() > this.position && this.position >= 0){
					String filePath = ID_list.get(this.position);					
					try{
						Cursor c = db.rawQuery("select * from comment_table where id = ?", new String[] { filePath });

						if (c != null) {
                	        if(c.moveToFirst()){
                	        	s = c.getString(c.getColumnIndex("comment"));
                	        }
                	        c.close();
						}
					}catch(Exception e){
						s = "";
					}
					return s;
				}
				return "";
			}
		}
		
		@Override  
	    protected void onCancelled(){
	      super.onCancelled();
	    }
	    
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if(result != null && result.length() > 0){
				comment_text.setText(result);
				if(comment_edit != null){
        			comment_edit.setText(result);
            	}
				comment_text_wrapper.setVisibility(View.VISIBLE);
				commentShow = true;
			}else{
				comment_text_wrapper.setVisibility(View.INVISIBLE);
				commentShow = false;
			}
		}
	}
	
	/**
	 * Touch handling for one page's image, with the page position fixed when the page is built.
	 * Any touch stops auto-stepping; a long press toggles the menus; a single tap shows hidden
	 * menus or otherwise selects, picks or sets the wallpaper.
	 */
	private class GalleryTouchListener implements View.OnTouchListener{
		
		private ImageView galleryimage;
		private int position;
		
		public GalleryTouchListener(ImageView galleryimage,int position){
			this.galleryimage = galleryimage;
			this.position = position;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// A touch stops any running slideshow and brings the menus back
			if(upper  != null){
				upper.cancel(true);
				upper = null;
				menuIshide = true;
				slideIn(header_area);
				slideIn(footer_area);
				slideIn(slideshow_btn);
				slideIn(full_btn);
				scrollStop = true;
				header_area.setClickable(true);
			}
			
			if(downer  != null){
				downer.cancel(true);
				downer = null;
				menuIshide = true;
				slideIn(header_area);
				slideIn(footer_area);
				slideIn(slideshow_btn);
				slideIn(full_btn);
				scrollStop = true;
				header_area.setClickable(true);
			}
			
			return detector.onTouchEvent(event);
		}
		
		/**
		 * onDown returns true so the detector receives the rest of the gesture and can report long
		 * presses and taps.
		 */
		final GestureDetector detector = new GestureDetector(me, new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
						if(menuIshide==true){
							menuIshide = false;
							slideOut(header_area);
							slideOut(footer_area);
							slideOut(next_btn);
							slideOut(prev_btn);
							slideOut(slideshow_btn);
							slideOut(full_btn);
								
						}
						else{
							menuIshide = true;
							slideIn(header_area);
							slideIn(footer_area);
							slideIn(next_btn);
							slideIn(prev_btn);
							slideIn(slideshow_btn);
							slideIn(full_btn);
							header_area.setClickable(true);
						}
				
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				
			}

			// Hidden menus come back first, so a tap while the menus are away never changes the
			// selection. Any Throwable is swallowed and the tap is always consumed.
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
			    try{
					if(menuIshide==false){
							menuIshide = true;
							slideIn(header_area);
							slideIn(footer_area);
							slideIn(next_btn);
							slideIn(prev_btn);
							slideIn(slideshow_btn);
							slideIn(full_btn);
							
					}
					else{
						if(mixi_Statics.getMode == false && mixi_Statics.setWallpaper == false){
							// Toggle selection of the tapped image
							if(mixi_Statics.checkID.indexOf(ID_list.get(position)) != -1){
								// Removing the last selected photo leaves sort or upload mode
								// through seiriModeOff when no animation runs.
								mixi_Statics.checkID.remove(ID_list.get(position));
								check_count.setText(mixi_Statics.checkID.size()+"");
								
								galleryimage.setBackgroundResource(R.drawable.image_detail_bg_white);
								
								if(mixi_Statics.checkID.size() == 0){
									if(deleteIcon != null){
										deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
									}
									
									if(animeActionFlg){
										seiriMode = false;
						    			uploadMode = false;
						    			seiriModeOff();
									}
								}
								
							}else{
								mixi_Statics.checkID.add(ID_list.get(position));
								check_count.setText(mixi_Statics.checkID.size()+"");
								
								galleryimage.setBackgroundResource(R.drawable.image_detail_bg_blue);
								
								selectList.add(galleryimage);
								
								if(mixi_Statics.checkID.size() > 0){
									if(deleteIcon != null){
										deleteIcon.delete.setImageResource(R.drawable.delete_album);
									}
									
									check_count.setVisibility(View.VISIBLE);
									// The first selection enters sort mode automatically, but only
									// when no mode is active and no animation runs.
									if(animeActionFlg && !uploadMode && !seiriMode){
										seiriMode = true;
						    			uploadMode = false;
						    			seiriModeOn();
									}
								}
							}
						}else if(mixi_Statics.getMode){
							// In pick mode the tapped photo is offered as the result.
							imagePick(ID_list.get(position));
								
						}else if(mixi_Statics.setWallpaper){
							// In wallpaper mode the photo at photoPosition becomes the wallpaper,
							// and the screen closes and leaves wallpaper mode.
							AlertDialog.Builder alert = new AlertDialog.Builder(me);
							alert.setMessage(getString(R.string.set_wallpaper_alert));
							alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								   public void onClick( DialogInterface dialog, int whichButton ){
								     dialog.dismiss();
								     WallpaperManager myWallpaperManager = WallpaperManager
								    	        .getInstance(getApplicationContext());
										
									getWallpaperDesiredMinimumWidth();
									getWallpaperDesiredMinimumHeight();
									try {
										String ID = ID_list.get(photoPosition);
										Bitmap bmp = getRotateImage(ID);
										myWallpaperManager.setBitmap(bmp);
									} catch (IOException e) {
										e.printStackTrace();
									}
														
									Toast.makeText(me, R.string.set_wallpaper_finish, Toast.LENGTH_SHORT).show();
									finish();
									mixi_Statics.setWallpaper = false;								
								 }
							});
							alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
							    public void onClick( DialogInterface dialog, int whichButton ){
							     dialog.dismiss();
							    }
							});
							alert.create().show();
						}
						}
			    }catch(Throwable t){
			    	
			    }
				return true;
			}

		});
		
		
	}
	
	/**
	 * Rebuilds the album strip: queries run in the background and the views are made in
	 * onPostExecute.
	 */
	private class InitialView extends
			AsyncTask<Integer, Integer, Integer> {
		

		@Override
		protected void onPreExecute() {
			
			// Made on the UI thread so posts from other tasks reach it.
			handler = new Handler();
			device_album_list = new ArrayList<AlbumInfo>();

		}

		/**
		 * Order of the strip: favourites first, then albums with an empty secret sorted by item
		 * count descending, then secret albums in table order, then the new-album and delete
		 * items. The decopic, favourite and video tables are skipped in both queries. Counts are
		 * rows of select distinct *.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			
			String sql;
			Cursor c;
			//--- カメラロールアルバムでSQL実行の上、対応するアルバム情報をリストに追加
			sql = "select * from album_table where secret = \"\"";
			c = db.rawQuery(sql, null);
			
			device_album_list.add(new AlbumInfo("favorite_album",
					getString(R.string.favorite_album), "", ""));
			
			if (c != null) {
				// カーソルを先頭に移す。
				if (c.moveToFirst()) {
					ArrayList<AlbumInfo> tempList = new ArrayList<AlbumInfo>();
					do {
						String album_id,album_name,album_pass;

						if ("decopic_album_table".equals(c.getString(c.getColumnIndex("table_id")))||"favorite_album".equals(c.getString(c.getColumnIndex("table_id")))
								||"video_secret_album_table".equals(c.getString(c.getColumnIndex("table_id")))||"video_album_table".equals(c.getString(c.getColumnIndex("table_id")))) {
							continue;
						}
						
						album_id = c.getString(c.getColumnIndex("table_id"));
						album_name = c.getString(c.getColumnIndex("album_name"));
						
						album_pass = c.getString(c.getColumnIndex("secret"));

						AlbumInfo info = new AlbumInfo(album_id, album_name,album_pass,"");
						
						
						String mediaItemCount = "0";
						Cursor cursor = db.rawQuery("select distinct * from "+album_id, null);
						if (cursor != null) {
							mediaItemCount = String.valueOf(cursor.getCount());
							
							cursor.close();
						}
						info.mediaItemCount = mediaItemCount;
						
						tempList.add(info);
						
					} 
					while (c.moveToNext());

					
					Collections.sort(tempList,new MediaCountComparator());

					for (AlbumInfo info : tempList) {
						device_album_list.add(info);
					}

				}
				c.close();
			}

			sql = "select * from album_table where not secret = \"\"";
			c = db.rawQuery(sql, null);
			if (c != null) {
				// カーソルを先頭に移す。
				if (c.moveToFirst()) {
					do {
						
						String album_id,album_name,album_pass;

						if ("decopic_album_table".equals(c.getString(c.getColumnIndex("table_id")))||"favorite_album".equals(c.getString(c.getColumnIndex("table_id")))
								||"video_secret_album_table".equals(c.getString(c.getColumnIndex("table_id")))||"video_album_table".equals(c.getString(c.getColumnIndex("table_id")))) {
							continue;
						}
						
						
						album_id = c.getString(c.getColumnIndex("table_id"));
						album_name = c.getString(c.getColumnIndex("album_name"));
						
						album_pass = c.getString(c.getColumnIndex("secret"));
						
					
						
						AlbumInfo info = new AlbumInfo(album_id, album_name,album_pass,"");
						
						
						String mediaItemCount = "0";
						Cursor cursor = db.rawQuery("select distinct * from "+album_id, null);
						if (cursor != null) {
							mediaItemCount = String.valueOf(cursor.getCount());
							
							cursor.close();
						}
						info.mediaItemCount = mediaItemCount;
					
						device_album_list.add(info);
						
					
				
					} while (c.moveToNext());

				}
				c.close();
			}
			
			
			device_album_list.add(new AlbumInfo("&&&NEWALBUM", "",
					"", ""));
			device_album_list.add(new AlbumInfo("&&&DELETE", "",
					"", ""));
			
			
			return null;
		}

		/**
		 * Lays the strip into device_album. If a view lookup throws NullPointerException, the
		 * layout is set again and the strip built once more.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			
			
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory
					.decodeResource(getResources(), R.drawable.alubum_selected_txt_bg, options);
			
			LayoutParams params = new  LayoutParams((int)(options.outWidth*DisplayParam.scale),(int)(options.outHeight*DisplayParam.scale));
			params.setMargins((int)(5*DisplayParam.scaleDensity), 0, (int)(5*DisplayParam.scaleDensity), 0);
			try {

			
				LinearLayout grid2 = (LinearLayout) me.findViewById(R.id.device_album);
				grid2.removeAllViews();

				if (device_album_list != null
						&& device_album_list.size() > 0) {
					setThumbnails(grid2, device_album_list, 1,params);
				}
			}
			catch(NullPointerException e){
				
				if(mixi_Statics.auReleaseFlg){
					setContentView(R.layout.mixi_displayimage3_au);
				}
				else{
					setContentView(R.layout.mixi_displayimage3);
				}

				
				LinearLayout grid2 = (LinearLayout) me.findViewById(R.id.device_album);
				grid2.removeAllViews();

				if (device_album_list != null
						&& device_album_list.size() > 0) {
					setThumbnails(grid2, device_album_list, 1,params);
				}
				
			}


		}


		/**
		 * Puts every album item in one centred horizontal row. The "&&&DELETE" item becomes
		 * deleteIcon and shows the filled icon while photos are selected. A SORTDISPLAY intent
		 * opens the screen in sort mode.
		 */
		private void setThumbnails(LinearLayout grid, ArrayList<AlbumInfo> info,
				int type,LayoutParams params) {

			LinearLayout line = new LinearLayout(me);
			line.setPadding(0, 0, 50, 0);
			line.setOrientation(LinearLayout.HORIZONTAL);
			line.setGravity(Gravity.CENTER);

			LayoutParams lparams2 = new LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			lparams2.setMargins(-2, 0, -2, -1);

			for (int i = 0; i < info.size(); i++) {
				
				AlbumInfo data = info.get(i);

				GridDeviceTagDisplayImage2 item = new GridDeviceTagDisplayImage2(
						me);
				
				item.setActivity((mixi_DisplayImage3)me);
				item.setData(data);
				item.setPosition(i);
				item.setLayoutParams(lparams2);
				
				
				line.addView(item);
				
				if("&&&DELETE".equals(data.album_id)){
					deleteIcon = item;
					if(mixi_Statics.checkID!=null&&mixi_Statics.checkID.size()>0){
						deleteIcon.delete.setImageResource(R.drawable.delete_album);
						check_count.setVisibility(View.VISIBLE);
					}
					
				}
				if("&&&PRINT".equals(data.album_id)){
					uploadIcon = item;
					if(mixi_Statics.checkID!=null&&mixi_Statics.checkID.size()>0){
						uploadIcon.upload.setImageResource(R.drawable.upload_album);
						check_count.setVisibility(View.VISIBLE);
					}
					
				}
				
				
			}
			grid.addView(line);
			
			
			if(getIntent().getBooleanExtra("SORTDISPLAY", false)){
				seiriMode = true;
				uploadMode = false;
				seiriModeOn();
			}
			
			
			
		}
		
		


	}
	
	/**
	 * Fills the date label and the favourite star for one page. Results reach the views through
	 * handler posts, and any failure leaves the date empty.
	 */
	private class SetPhotoInfo extends AsyncTask<Integer, Void, Integer> {

		private int position;
		private TextView dateview;
		private String Date;
		private int SUCCESS = 0;
		private int ERROR = 1;
		private int CANCEL = 2;
		private String dayOfWeek ="";
		String id;
		
		public SetPhotoInfo(int position, TextView dateview) {
			this.position = position;
			this.dateview = dateview;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The star and date are reset first so the previous page's values never show here.
			addfav.setBackgroundResource(R.drawable.add_fav_btn);
			dateview.setText("");

		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			synchronized (objLock1) {
				
				if(isCancelled()){
					return CANCEL;
				}				

				try{
					
				
				

				try{
					id= ID_list.get(position);
				}catch(ArrayIndexOutOfBoundsException e){
					return ERROR;
				}

			// The favourite list is loaded from the database on first use; an
			// IllegalStateException from the database ends the task with ERROR.
			if(mixi_Statics.getFavlist() == null){
					try{
						mixi_Statics.setFavlist(DatabaseHelper.get_favorite_list(db));

					}catch(IllegalStateException e){
						return ERROR;
					}
			}
			
			List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();
				// Only a favourite with an empty mixi_album, a device photo, turns the star on.
				favorite[position] =false;

				for (int j = 0; j < list.size(); j++) {
					AlbumPhotoInfo comp = list.get(j);
					if (comp.ID
							.equals(String.valueOf(id))&&comp.mixi_album.equals("")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								addfav.setBackgroundResource(R.drawable.add_fav_btn_on);
								favorite[position] = true;
							}

						});

						break;
					}

				}

				try {

					// The date is taken from the gallery cache entry with this path. An entry
					// before it with a null date throws NullPointerException, and that case and a
					// missing match both end with an empty label.
					List<AlbumPhotoInfo> galllist = ParamCacheManager.getGallerylist();

					for (AlbumPhotoInfo info : galllist) {
						if (ID_list.get(position)
								.equals(info.ID)) {
							Date = info.date;
							break;
						}else{
							// 日付が無い場合はここで NullPointerException になる
							String aaa = info.date;
							aaa.length();
						}
					}
					
					int year;
					// The first eight digits give the weekday: "20140315..." is 15 March 2014,
					// DAY_OF_WEEK 7, so the Saturday string is used. A string shorter than eight
					// characters throws StringIndexOutOfBoundsException and the label stays empty.
					year = new Integer(Date.substring(0, 4));
					int month = new Integer(Date.substring(4, 6));
					int day = new Integer(Date.substring(6, 8));
					GregorianCalendar cal = new GregorianCalendar(year, month - 1, day);
					int nWeek = cal.get(Calendar.DAY_OF_WEEK);
					switch (nWeek) {
					case 1:
						dayOfWeek =getString(R.string.Sunday_jp) ;
						break;
					case 2:
						dayOfWeek =getString(R.string.monday_jp) ;
						break;
					case 3:
						dayOfWeek =getString(R.string.tuesday_jp) ;
						break;
					case 4:
						dayOfWeek =getString(R.string.wednesday_jp) ;
						break;
					case 5:
						dayOfWeek =getString(R.string.thursday_jp) ;
						break;
					case 6:
						dayOfWeek =getString(R.string.friday_jp) ;
						break;
					case 7:
						dayOfWeek =getString(R.string.saturday_jp) ;
						break;
						
					}
					
					// Twelve characters are needed for the hour and minute. The label reads year,
					// month and day with their resource labels, the weekday in brackets, then
					// HH:mm.
					if(Date.length()>=12){
						handler.post(new Runnable(){

							@Override
							public void run() {
								dateview.setText(Date.substring(0, 4)+me.getResources().getString(R.string.year)+Date.substring(4, 6)+me.getResources().getString(R.string.month)+Date.substring(6, 8)+me.getResources().getString(R.string.day)+" ("+dayOfWeek+") "+Date.substring(8, 10)+":"+Date.substring(10, 12));
							}

						});
					}else{
						handler.post(new Runnable(){

							@Override
							public void run() {
								dateview.setText("");
							}

						});	
						}
				} catch (CursorIndexOutOfBoundsException e){
					handler.post(new Runnable() {

						@Override
						public void run() {
							dateview.setText("");

						}

					});		
				} catch (StringIndexOutOfBoundsException e) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							dateview.setText("");

						}

					});					

				} catch (NullPointerException e) {

					handler.post(new Runnable() {

						@Override
						public void run() {
							dateview.setText("");

						}

					});

				}	}catch(Exception e){
					return ERROR;
				}
				return SUCCESS;

			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			dateview.setText("");
			
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// CANCEL and ERROR both clear the label.
			if (result != SUCCESS) {
				dateview.setText("");
			}
		}

	}

	/**---------------------
	 * 直前にアルバムへ追加した写真をSQLデータベースから削除するクラス
	 * ---------------------*/
	private class UndoTask extends
	AsyncTask<Integer, Integer, Integer> {
		/**
		 * Removes the IDs of the last sort from undoAlbumId, and from exclusion when
		 * undoArchiveflg is set, in one transaction and under the activity lock shared with
		 * DeleteTask2. Afterwards the chosen album's count is refreshed, undo state cleared and
		 * the strip rebuilt.
		 */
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
			
			synchronized (me) {

				String ID;
				
				db.beginTransaction(); // トランザクション開始
				try {
					Iterator<String> it= undoList.iterator();    	
					while(it.hasNext()) {
						ID = it.next();
						
						StringBuffer query = new StringBuffer();
						query.append("delete from ");
						query.append(undoAlbumId);
					    query.append(" where id = ?");
					    query.append(" and mixi_album =\"");
					    query.append("\" and mixi_owner =\"");
					    query.append("\";");
					    
					    // クエリをコンパイル
					    SQLiteStatement stmt = db.compileStatement(query.toString());
					    
					    // バインド変数の設定
					    stmt.bindString(1, ID);

					    // SQL文を実行
					    stmt.execute();
					    stmt.close();
					    
					    // 除外リストからも削除
					    if(undoArchiveflg){
					    	
						    StringBuffer query1 = new StringBuffer();
							query1.append("delete from ");
							query1.append("exclusion");
						    query1.append(" where id = ?");
						    query1.append(" and mixi_album =\"");
						    query1.append("\" and mixi_owner =\"");
						    query1.append("\";");
					    
						    // クエリをコンパイル
						    stmt = db.compileStatement(query1.toString());
						    
						    // バインド変数の設定
						    stmt.bindString(1, ID);

						    // SQL文を実行
						    stmt.execute();
						    stmt.close();
				    
					    }
					}
					
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction(); // トランザクション終了
				}
				
			return null;
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			progress.dismiss();
			
			Cursor cursor = db.rawQuery("select distinct * from "+undoAlbumId, null);
			if (cursor != null) {
				String mediaItemCount = String.valueOf(cursor.getCount());
				cursor.close();
				
				currentView.cnt.setText(mediaItemCount);
			}
			
			
			mixi_Statics.checkID = new ArrayList<String>();
			undoList = new ArrayList<String>();
			undoAlbumId = "";
			undoFlg = false;
			undo_img.setImageResource(R.drawable.undo_btn_0);
			undoArchiveflg = false;
			
			if(undoArchiveflg){
			gallery.setAdapter(new GalleryAdapter(photoSize));
			photoPosition = 0;
			gallery.setCurrentItem(photoPosition);
			}
			
			InitialView task = new InitialView();
		    task.execute(0);   
			
			Toast.makeText(me, R.string.undo_result, Toast.LENGTH_SHORT).show();
		}
		
		
	}
	
	/**
	 * Sorts albums by item count, largest first: comparing "3" with "12" gives 12 − 3 = 9, so the
	 * 12-item album comes first.
	 */
	class MediaCountComparator implements Comparator<AlbumInfo> {
	    @Override
	    public int compare(AlbumInfo s, AlbumInfo t) {
	      return Integer.parseInt(t.mediaItemCount) - Integer.parseInt(s.mediaItemCount);
	    }
	  }
}
