/*
 * Shows the photos of one album full screen in a ViewPager, one page per entry of all_list, and
 * lets the user mark photos and then sort, share, print, delete or move them to other albums.
 * customonCreate reads the photo passed in the intent, loads the album table into all_list through
 * getPosition, builds the pager at that photo's index and wires every button. Each page change
 * starts SetPhotoInfo, GetImageComment and, for non-secret albums, GetImagePresence for the new
 * position, after cancelling the tasks still running for the previous page. The selected photos
 * live in check_list, which is shared with other screens through mixi_Statics; each write task
 * works through that list, then removes the handled photos from all_list, builds a new
 * GalleryAdapter with the new count and resets the selection. The animation helpers and their
 * listeners chain the sliding of the mode bars, and InitialView rebuilds the strip of album tiles
 * that sorting targets.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.ContentValues;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Color;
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
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.view.animation.Animation;
import android.view.LayoutInflater;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Button;
import android.widget.Toast;
import android.util.DisplayMetrics;
import android.database.sqlite.SQLiteStatement;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.media.ExifInterface;
import android.provider.Settings;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.text.TextUtils;

import com.cf.kddi.android.Kddi;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.Util;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.HelpDisplayImage;
import com.privinex.piqup.ImageCacheAlbum;
import com.privinex.piqup.R;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.manager.PasswordManager;
import com.privinex.piqup.manager.MediaStoreManager;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.DateTimePickDialog;
import com.privinex.piqup.PasswordReminderDialog;
import com.privinex.piqup.Def;
import com.privinex.piqup.ZoomableAlbumActivity;
import com.privinex.piqup.HttpUtil;
import com.privinex.piqup.ToastMaster;
import com.privinex.piqup.common.FlurryWrapper;
import com.privinex.piqup.common.IntentOtherApp;
import com.privinex.piqup.photoprint.PrintPreviewActivity;
import com.privinex.piqup.ImageCache;
import com.privinex.piqup.asynctask.AsyncTaskProgressListener;
import com.privinex.piqup.ImageCachePhoto;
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
import java.util.LinkedList;
import java.util.Comparator;
import java.util.zip.GZIPOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.net.URL;

/**
 * mixiアルバムの画像表示
 */
/**
 * 
 * 写真を表示するクラス。
 * スライド機能。アルバムソート機能など
 * 
 *
 */
//アルバムを開いた時に
@SuppressWarnings("deprecation")
public class mixi_DisplayImageAlbum3 extends AdActivity implements View.OnTouchListener{
	/**
	 * The pager is never told about data changes; each time all_list changes, the code gives it a
	 * new GalleryAdapter with the new count, because the adapter's count is fixed when it is
	 * built.
	 */
	private ViewPager gallery;
	/**
	 * Tiles for the album strip, rebuilt from scratch by each InitialView run: it creates a fresh
	 * list in onPreExecute and fills it in doInBackground.
	 */
	private List<AlbumInfo> device_album_list;
	/**
	 * Photos of this album in pager order, so a pager position is an index into this list.
	 * getPosition fills it once, sorted by AlbumDateComparator; the write tasks remove entries
	 * from it and must then set photoSize and a new adapter to match.
	 */
	private List <AlbumPhotoInfo> all_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	/**
	 * Selected photos. customonCreate replaces this list with the one kept in mixi_Statics, and
	 * onPause writes it back there, so a selection survives leaving the screen. Most code resets
	 * it by assigning a new list rather than clearing it, so any other reference, such as
	 * undoList, keeps the old entries.
	 */
	public List <AlbumPhotoInfo> check_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	
	/**
	 * Counter showing check_list.size(); in the "exclusion" album customonCreate points this field
	 * at a second TextView instead.
	 */
	private TextView check_count;

	/**
	 * Comment of the current photo, filled by GetImageComment and by the comment dialog's OK
	 * button.
	 */
	private TextView comment_text;
	/**
	 * Edit box of dialog 1; it stays null until that dialog is first created, which is why
	 * GetImageComment checks it before use.
	 */
	private EditText comment_edit;
	/**
	 * Password box of dialog 0, cleared after every OK or cancel.
	 */
	private EditText passEdit;
	/**
	 * Created on the UI thread, so SetPhotoInfo can post UI changes to it from its background
	 * thread; InitialView.onPreExecute replaces it with a new one.
	 */
	public Handler handler = new Handler();

	/**
	 * Screen size from DisplayMetrics; getRotateImage uses it to choose the decode sample size and
	 * GalleryAdapter uses it to fit each photo.
	 */
	private float displayWidth, displayheight;
	/**
	 * Content resolver used for MediaStore queries, inserts and deletes.
	 */
	private ContentResolver cr;
	
	/**
	 * Photo passed in the intent; getPosition turns it into the starting page, and the help button
	 * passes it on so the help screen can come back to it.
	 */
	private AlbumPhotoInfo albumInfo;

	private RelativeLayout header_area,footer_area;

	/** 写真の全件数 */
	private int size;

	/**
	 * Index of the page on screen. onPageSelected keeps it current; the tasks that shrink all_list
	 * set it back to 0.
	 */
	private int photoPosition;
	/**
	 * Count given to each new GalleryAdapter; it must equal all_list.size() at that moment.
	 * ContinuouslyUp and ImageReload use it as the upper bound of valid positions.
	 */
	private int photoSize;

	/**
	 * Progress bar faded out when the pager is first shown.
	 */
	private ProgressBar progressBar;
	/**
	 * Last bitmap read by ImageReload; several ImageReload tasks can write it in turn.
	 */
	private Bitmap setBitmap;

	/**
	 * The page tasks currently in flight; onPageSelected cancels any that are not finished before
	 * it starts new ones for the new page. A cancelled AsyncTask calls onCancelled instead of
	 * onPostExecute, so a result for a page already left is not applied to the screen.
	 */
	private GetImageComment cTask;
	private GetImagePresence gTask;
	private SetPhotoInfo sTask;

	/** 項目検索のためのＩＤリスト作成 */
	private ArrayList<String> checkIDLong = null;
	/** 外側のコメントボタンの処理用 */
	private RelativeLayout comment_text_wrapper;
	/**
	 * Button that opens the comment dialog; the modes hide it while photos are being chosen.
	 */
	private ImageView comment_btn;
	/** お気に入りボタンの状態 */
	private boolean[] favorite = null;
	/** スレッド処理のためのロックオブジェクト */
	private Object objLock1 = new Object();
	/**
	 * Each lock guards one kind of work: objLock1 the body of SetPhotoInfo, objLock2 the queueing
	 * of ImageReload tasks in onPageSelected, objLock3 GetImagePresence and objLock4
	 * GetImageComment, so two tasks of the same kind never run their bodies at once.
	 */
	private Object objLock2 = new Object();
	private Object objLock3 = new Object();
	private Object objLock4 = new Object();
	/** アルバム選択ボタンの状態用 */
	private ImageView photo_sort;
	/** メニューが隠れている場合はtrue */
	private boolean menuIshide = true;
	
	/**
	 * Parameters sent with each FlurryAgent event; onStart rebuilds it with the locale's country,
	 * and dialogs 3 to 5 add the point where the error message came from.
	 */
	private Map<String, String> flurryMap = new HashMap<String, String> () ;
	
	/**
	 * Empty for an ordinary album; when not empty the album is treated as a secret one: no
	 * favorite button, dates read from the album table, no file presence check and a different
	 * album strip. customonCreate turns a missing value into an empty string.
	 */
	public String secret = "";
	/**
	 * Milliseconds between steps of ContinuouslyUp and ContinuouslyDown; read from the SLIDESHOW
	 * preferences and set to 700, 500 or 400 by menu item 1.
	 */
	private int SLIDEINTERVAL = 500;
	/**
	 * Slideshow interval chosen through menu item 2; this screen only stores it in the preferences
	 * under SLIDESHOWINTERVAL.
	 */
	private int interval = 0; 
	/**
	 * Set when a touch stops an auto-step task, so that the next onPageScrolled call does not
	 * slide the bars out again; that call clears it.
	 */
	private boolean scrollStop = false;  
	/**
	 * True while the comment strip is meant to be shown; GetImageComment sets it from whether the
	 * photo has a comment.
	 */
	private boolean commentShow = false;
	/**
	 * When set and the footer finishes sliding back in, GalleryAnimationListener brings the mode
	 * bar back and clears this flag.
	 */
	private boolean modeHide = false;
	
	/** 選択肢を記録するクラス */
	class SelectedAlbumItem{
		/**
		 * Index of the chosen tile within the album strip.
		 */
		public int position;
		/**
		 * Album that the tile stands for; goToDirectory reads its album_id and secret.
		 */
		public AlbumInfo info;
		public SelectedAlbumItem(int position, AlbumInfo info){
			this.position = position;
			this.info = info;
		}
	}
	
	/** 最後に実行された端末アルバム情報 */
	public SelectedAlbumItem prev = null;

	/**
	 * The slide helpers pick the direction of travel from each of these views' tags, so every view
	 * passed to them needs a tag.
	 */
	private RelativeLayout next_btn, prev_btn, next_arrow, sort_device, mode_bg, upload, undo_btn, full_btn, seiri, slideshow_btn,upload_btn;
	private ImageView next_image, prev_image, upload_img, undo_img, addfav;
	/**
	 * Tiles found by album_id "&&&KAIJO" and "&&&DELETE" while setThumbnails builds the strip;
	 * they are null until the first InitialView run has finished.
	 */
	private GridDeviceTagDisplayImageAlbum2 kaijoIcon, deleteIcon;
	/**
	 * Tile of the album last chosen in setSelect; the tasks that run afterwards update its count
	 * and images.
	 */
	private GridDeviceTagDisplayImageAlbum2 currentView;

	/** 端末カメラアルバムが選択されている場合はtrue */
	private boolean device_album;

	/**
	 * SLIDESHOW preferences and their editor, shared by the interval and order settings.
	 */
	private SharedPreferences sPre;
	private SharedPreferences.Editor editor;
	/**
	 * Secret of the album chosen as a target in setSelect; dialog 0 accepts it as a password, and
	 * moveToSecretAlbum opens the target album with it.
	 */
	private String password = "";
	/**
	 * Text typed into the password dialog on its last OK.
	 */
	private String enterpass = "";

	//整理モード判断用
	public boolean seiriMode = false;

	/**
	 * Name of the database table holding this album's photos; it is put directly into SQL. The
	 * values "exclusion", "exclusion2" and "decopic_album_table" get special handling in several
	 * places.
	 */
	private String table_id;
	
	//Undo用
	private List <AlbumPhotoInfo> undoList = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	/**
	 * Table that the last sort inserted into; UndoTask deletes the undoList photos from it.
	 */
	private String undoAlbumId = "";
	/**
	 * When true, UndoTask also deletes the photos from the exclusion table.
	 */
	private boolean undoArchiveflg = false;
	/**
	 * The undo button acts only while this is true; the sort tasks set it and every reset clears
	 * it.
	 */
	private boolean undoFlg = false;
	
	//次ページ戻るスクロール調整用
	private int pPosition = 0;
	
	public float yPointFrom = 0;
	public float xPointFrom = 0;
	public float yPointTo = 0;
	public float xPointTo = 0;
	
	/**
	 * Album name from the intent's "tag" extra, passed back to whichever screen is opened next.
	 */
	private String album_name;
	
	//シェア用
	private SnsUtil tUtil;
	
	/**
	 * Page images whose frame was set to the blue "selected" background, so that leaving a mode
	 * can set them back to white.
	 */
	private List<ImageView> selectList = Collections.synchronizedList(new ArrayList<ImageView>());
	
	/**
	 * At most one of uploadMode and seiriMode is true: every handler that sets one sets the other
	 * false.
	 */
	public boolean uploadMode = false;
	/**
	 * Auto-step tasks; a non-null field means the task is running. Every touch handler cancels and
	 * nulls it, so neither field is left pointing at a stopped task.
	 */
	private ContinuouslyUp upper;
	private ContinuouslyDown downer;
    /**
     * False while a FooterAnimationListener slide is running and true when it ends; the mode
     * buttons ignore taps while it is false, so two chains of mode slides never overlap.
     */
    private boolean animeActionFlg=true;
    
    /**
     * File Uri of the gzip log written by the last move into or out of a secret album; dialogs 3
     * to 5 attach it to their inquiry mail, and it is kept across recreation through
     * onSaveInstanceState.
     */
    private Uri logUri;
    private static final String KEY_LOG_URI = "KEY_LOG_URI";
    private static final String KEY_SIZE = "KEY_SIZE";
    
    /**
     * This activity, used as the Context in the listeners and inner classes.
     */
    private Activity me;
    
    /**
     * Set up only when mixi_Statics.auReleaseFlg is true.
     */
    private Kddi kddiConnect ;
    /**
     * Key of the map returned by DatabaseHelper.device2Secret; dialogs 3 and 4 append it to the
     * code in the inquiry mail body.
     */
    private int d2sErrorNo = 0;
    
    private float mWidth = 0;
    private float mHeight = 0;
    
    private boolean OOMFlg = false;
    private String OOM_ID = "";
    /**
     * Uri found or created by imagePick; its OK button hands it to mixi_Statics.pickUri.
     */
    private Uri getUri = null;
    
    /**
     * Built when the screen is made, so after a move to the SD card it is the card's.
     */
    private final String DIRECTORY = Util.getExtRoot()+"/piqUp/images/.secret/";
	/**
	 * Date line of the current photo, written by SetPhotoInfo.
	 */
	private TextView dateview;
	/**
	 * Set by onDateSet once a date has been changed, so that leaving the screen clears the grid
	 * cache and the list screen shows the new order.
	 */
	private boolean needClear = false;
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Only restores the two values that onSaveInstanceState stored; size is the failure count
        // that dialog 5 shows. All the view set-up is in customonCreate.
        super.onCreate(savedInstanceState);
        
        if(savedInstanceState != null){
        	if(savedInstanceState.containsKey(KEY_LOG_URI)){
        		logUri = (Uri)savedInstanceState.getParcelable(KEY_LOG_URI);
        	}
        	size = savedInstanceState.getInt(KEY_SIZE);
        }
	}
	
		
	/**
	 * Builds the whole screen; onActivityResult calls it again after a share returns, so it must
	 * be safe to run more than once on the same activity.
	 */
	@Override
	public void customonCreate() {
		super.customonCreate();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Two layouts exist; the flag chooses which one is inflated, and later code looks up views
		// that must be present in both.
		if (mixi_Statics.auReleaseFlg){
			setContentView(R.layout.mixi_displayimagealbum3_au);
		}else{
			setContentView(R.layout.mixi_displayimagealbum3);
		}
		System.gc();
		
		me = this;
		mixi_Statics.parentactivity = me;

		this.sPre = this.getSharedPreferences("SLIDESHOW", Activity.MODE_PRIVATE);
		this.editor = this.sPre.edit();
		// 500 ms is used until the user picks another speed.
		this.SLIDEINTERVAL = this.sPre.getInt("SLIDEPHOTOINTERVAL", 500);

		// Only builds of this kind configure the Kddi instance, with keys read through
		// SnsUtil.getAPIInfo(7).
		if (mixi_Statics.auReleaseFlg){
			tUtil = new SnsUtil(me);
			kddiConnect = Kddi.getInstance();
			HashMap<String,String> kddiConfig = tUtil.getAPIInfo(7);
			kddiConnect.setBasicInfo(kddiConfig.get("kddi_AppId"),kddiConfig.get("kddi_appName"),kddiConfig.get("kddiClientKey"),kddiConfig.get("kddiClientSecret"),kddiConfig.get("kddiRedirectUri"));
			kddiConnect.setContext(me);
		}
		
		WindowManager wmWindowManager = (WindowManager) me.getSystemService(Context.WINDOW_SERVICE);
		Display display = wmWindowManager.getDefaultDisplay();
		mWidth = display.getWidth();
		mHeight = display.getHeight();

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Both widths come from the same display; displayWidth and displayheight are the values
		// the image code uses.
		displayWidth  = dm.widthPixels;
		displayheight = dm.heightPixels;

		ImageCacheAlbum.clear();
		
		// Takes over the selection left by another screen; the value may be null, which the check
		// further down handles.
		this.check_list = mixi_Statics.check_list;

		cr = getContentResolver();

		pPosition = 0;

		Intent intent = getIntent();

		this.albumInfo = (AlbumPhotoInfo) intent.getSerializableExtra("AlbumPhotoInfo");
		this.secret = intent.getStringExtra("secret");
		this.album_name = intent.getStringExtra("tag");
		this.table_id = intent.getStringExtra("album_id");
		this.device_album = intent.getBooleanExtra("device_album", false);
		// An intent without "secret" is treated as an ordinary album.
		if(this.secret == null){
			this.secret = "";
		}

		// getPosition also loads all_list on first use. Without an AlbumPhotoInfo extra it is
		// never called, so all_list stays empty and the pager below is built with zero pages; when
		// the photo is not found it returns -1, which skips the pager set-up entirely.
		if (albumInfo != null) {
			pPosition = this.getPosition(albumInfo);
		}

		FrameLayout parent_view = (FrameLayout) findViewById(R.id.parent_view);

		SharedPreferences pre = this.getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
		// Background chosen elsewhere in the DISPLAY preferences; 0 or any value outside 1 to 9
		// keeps the layout's own background, and choices 3 and 6 differ between the two build
		// kinds.
		int bgTag = pre.getInt("BACKGROUNDTAG", 0);
		if(bgTag != 0){
			switch (bgTag) {
			case 1:
				parent_view.setBackgroundResource(R.drawable.bg01_repeat);
				break;
			case 2:
				parent_view.setBackgroundResource(R.drawable.bg02_repeat);
				break;
			case 3:
				if(mixi_Statics.auReleaseFlg){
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
				if(mixi_Statics.auReleaseFlg){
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

		// A touch anywhere stops auto-stepping and brings the bars back; returning false lets the
		// same touch still reach the views below.
		parent_view.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (upper != null) {
					upper.cancel(true);
					upper = null;
					menuIshide = true;
					slideIn(header_area);
					slideIn(footer_area);
					slideIn(slideshow_btn);
					slideIn(full_btn);
					header_area.setClickable(true);
				}

				if (downer != null) {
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

		dateview = (TextView) findViewById(R.id.date);

		LinearLayout backbutton = (LinearLayout) findViewById(R.id.back_btn);
		backbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back first leaves an active mode; only outside both modes does it close the
				// screen and open the list screen, using the same rules as back() but with a guard
				// on photoPosition.
				if (seiriMode) {    
		            seiriMode = false;
		            uploadMode = false;
		            seiriModeOff();
		        } else if (uploadMode) {
		            uploadMode = false;
		            seiriMode = false;
		            uploadModeOff(); 
		        } else {
		        	finish(); 
					Intent intent = new Intent();

					SharedPreferences preferences = me.getSharedPreferences("DISPLAY",Activity.MODE_PRIVATE);
					boolean isDeviceList = preferences.getBoolean("DEVICE_REF_MODE", true);
					// DEVICE_REF_MODE chooses between the album directory and the calendar screen;
					// missing means the directory.
					if(isDeviceList){
						intent.setClass(me, mixi_Album_Directory3.class);
						intent.putExtra("tag", album_name);
						intent.putExtra("album_id", table_id);
						intent.putExtra("device", device_album);
						intent.putExtra("secret", secret);
						if(needClear){
							ParamCacheManager.clearGridCache();
						}
					}else{
						intent.setClass(getApplicationContext(), mixi_Album_Cal.class);
						intent.putExtra("tag", album_name);
						intent.putExtra("album_id", table_id);
						intent.putExtra("secret", secret);
						
						Date date = null;
						SimpleDateFormat dbFormatter = Util.getDbFormatter();
						try {
							// Reads the date only when photoPosition is a valid index; otherwise
							// the calendar opens at the current month.
							if(all_list.size() > photoPosition){
								date = dbFormatter.parse(all_list.get(photoPosition).date);
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
						Calendar calendar = GregorianCalendar.getInstance();
						if(date != null){
							calendar.setTime(date);
						}
						int year = calendar.get(Calendar.YEAR);
						// Calendar.MONTH is zero-based and is passed on unchanged.
						int month = calendar.get(Calendar.MONTH);
						intent.putExtra("KEY_CURRENT_YEAR", year);
						intent.putExtra("KEY_CURRENT_MONTH", month);
					}
			
					me.startActivity(intent);
		        }
			}
		});

		ImageView back_img = (ImageView) findViewById(R.id.back_img);
		DisplayParam.reSizeDensity(me, back_img, R.drawable.back_btn);

		LinearLayout add_fav_btn = (LinearLayout) findViewById(R.id.add_fav_btn);

		addfav = (ImageView) findViewById(R.id.add_fav_img);
		DisplayParam.reSizeDensity(me, addfav, R.drawable.add_fav_btn);
		add_fav_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// favorite was sized when the pager was built; the guard skips positions beyond
				// it. The array and the button change at once, and DBFavorite writes the change in
				// the background: argument 1 removes the row, 0 inserts it.
				if (favorite.length > photoPosition) {
					DBFavorite task = new DBFavorite(photoPosition);
					if (favorite[photoPosition]) {
						task.execute(1);
						addfav.setBackgroundResource(R.drawable.add_fav_btn);
						favorite[photoPosition] = false;
					} else {
						task.execute(0);
						addfav.setBackgroundResource(R.drawable.add_fav_btn_on);
						favorite[photoPosition] = true;
					}
				}
			}
		});
		
		// Secret albums hide the favorite button.
		if(secret.length() > 0){
			add_fav_btn.setVisibility(View.GONE);
		}

		ImageView bottom_image = ((ImageView) findViewById(R.id.bottom_background));
		DisplayParam.reSizeHeight(this, bottom_image, R.drawable.tab_bar_main);

		bottom_image = ((ImageView) findViewById(R.id.tab_bar_small));
		DisplayParam.reSizeHeight(this, bottom_image, R.drawable.tab_bar_small);

		bottom_image = ((ImageView) findViewById(R.id.tab_bar_small_dummy));
		DisplayParam.reSizeHeight(this, bottom_image, R.drawable.tab_bar_small);
		
		// The sort button cycles upload to sort, sort to none and none to sort; taps are ignored
		// while a mode slide is still running.
		View.OnClickListener sortlistener = new View.OnClickListener() {
	            public void onClick(View v) {
	                if(animeActionFlg){
	                    if( uploadMode ) {
	                        uploadMode = false;
	                        seiriMode = true;
	                        uploadToseiri();
	                        
	                        ImageView mode_bg_img = (ImageView) findViewById(R.id.mode_bg_img);
	                        mode_bg_img.setImageResource(R.drawable.seiri_upload_bg);
	                        DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg);
	                    }else if(seiriMode) {
	                        seiriModeOff();
	                        uploadMode = false;
	                        seiriMode = false;
	                        
	                    } else {
	                        seiriModeOn();
	                        uploadMode = false;
	                        seiriMode = true;

	                        ImageView mode_bg_img = (ImageView) findViewById(R.id.mode_bg_img);
	                        mode_bg_img.setImageResource(R.drawable.seiri_upload_bg);
	                        DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg);
	                    }
	                }
	            }
	        };
		
		RelativeLayout bottom_layout_device = (RelativeLayout) findViewById(R.id.bottom_layout_device);

		photo_sort = (ImageView) findViewById(R.id.photo_sort_device);

		sort_device = (RelativeLayout) findViewById(R.id.sort_device);
		// The same listener serves the sort button; its image is resized to the device density.
		sort_device.setOnClickListener(sortlistener);
		DisplayParam.reSizeDensity(me, photo_sort, R.drawable.seiri);

		upload_img = (ImageView) findViewById(R.id.TomixiPhoto);
		
		upload_btn = (RelativeLayout) findViewById(R.id.upload_btn);
		// The upload button cycles sort to upload, upload to none and none to upload, with the
		// larger mode background while uploading.
		upload_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(animeActionFlg){
	                if( seiriMode ) {
	                    seiriMode = false;
	                    uploadMode = true;
	                    seiriToUpload();
	                    
	                    ImageView mode_bg_img = (ImageView) findViewById(R.id.mode_bg_img);
	                    mode_bg_img.setImageResource(R.drawable.seiri_upload_bg_big);
	                    DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg_big);

	                } else if( uploadMode ) {
	                    seiriMode = false;
	                    uploadMode = false;
	                    uploadModeOff();
	                } else {
	                    seiriMode = false;
	                    uploadMode = true;
	                    uploadModeOn();
	                    
	                    ImageView mode_bg_img = (ImageView) findViewById(R.id.mode_bg_img);
	                    mode_bg_img.setImageResource(R.drawable.seiri_upload_bg_big);
	                    DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg_big);
	                }

					}
				}
			});

		DisplayParam.reSizeDensity(this, upload_img, R.drawable.update_);

		// ONETIMEHELP stays true until the help button is first used, and only then is the
		// notification badge hidden.
		final SharedPreferences pref = this.getSharedPreferences("DIALOG",Activity.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();

		ImageView help = (ImageView) findViewById(R.id.help);
		DisplayParam.reSizeDensity(this, help, R.drawable.add_fav_btn);

		LinearLayout help_btn = (LinearLayout) findViewById(R.id.help_btn);
		help_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Written before leaving so the badge stays hidden on later visits.
				edit.putBoolean("ONETIMEHELP", false).commit();

	            // Closes this screen and opens help with the same extras, so help can open this
	            // photo again.
	            finish();
	            Intent intent = new Intent();
		            intent.setClass(me, HelpDisplayImage.class);
		            intent.putExtra("album_id", table_id);
		            intent.putExtra("AlbumPhotoInfo", albumInfo);
		            intent.putExtra("secret", secret);
		            intent.putExtra("tag", album_name);
		            startActivity(intent);
		           
		            overridePendingTransition(R.anim.slidein, R.anim.slideout);
			}
		});

		TextView infocount2 = (TextView) findViewById(R.id.infocount2);
		DisplayParam.reSizeDensity(me, infocount2, R.drawable.notification);
		if (!pref.getBoolean("ONETIMEHELP", true)) {
			infocount2.setVisibility(View.GONE);
		}


		slideshow_btn = (RelativeLayout) findViewById(R.id.slideshow_btn);
		ImageView slideshow_image = (ImageView) findViewById(R.id.slideshow_image);
		// The same padding that slideIn gives views whose tag is not "1" or "2", so the first
		// slide-in keeps the layout unchanged.
		slideshow_btn.setPadding(30, 30, 30, 0);

		DisplayParam.reSizeDensity(this, slideshow_image, R.drawable.slideshow);
		slideshow_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the page on screen so the slideshow starts from it.
				startSlideShow(photoPosition);
			}
		});

		full_btn = (RelativeLayout) findViewById(R.id.full_btn);
		ImageView full_image = (ImageView) findViewById(R.id.full_image);
		full_btn.setPadding(30, 30, 30, 0);

		DisplayParam.reSizeDensity(this, full_image, R.drawable.full);



		full_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				startFullImage(photoPosition);
			}
		});

		next_btn = (RelativeLayout) findViewById(R.id.next_btn);
		next_image = (ImageView) findViewById(R.id.next_image);
		next_btn.setPadding(30, 30, 30, 0);

		DisplayParam.reSizeDensity(this, next_image, R.drawable.next);

		// A tap on next toggles auto-stepping forward: when running it is stopped and the bars
		// come back; otherwise the bars slide out and ContinuouslyUp starts. Any touch here first
		// stops a backward run, so the two tasks never run together.
		next_btn.setOnTouchListener(new View.OnTouchListener() {
			final GestureDetector detector = new GestureDetector(me, new GestureDetector.OnGestureListener() {
				
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					if (upper != null) {
						upper.cancel(true);
						upper = null;
						menuIshide = true;
						slideIn(header_area);
						slideIn(footer_area);
						slideIn(slideshow_btn);
						slideIn(full_btn);
						header_area.setClickable(true);

					} else {
						menuIshide = false;
						slideOut(header_area);
						slideOut(footer_area);
						slideOut(slideshow_btn);
						slideOut(full_btn);

						upper = new ContinuouslyUp();
						// A looping task on the default serial executor would hold up every other
						// task started with execute(), so it runs on the thread pool instead.
						upper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					
					return true;
				}
			
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					return false;
				}
			
				@Override
				public void onShowPress(MotionEvent e) {
				
				}
			
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					return false;
				}
			
				@Override
				public void onLongPress(MotionEvent e) {
				
				}
			
				@Override
				public boolean onDown(MotionEvent e) {
					// Returning true from onDown lets the detector see the rest of the gesture and
					// report the tap.
					return true;
				}
			});

			@Override
	        public boolean onTouch(View v, MotionEvent event) {
				if (downer != null) {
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

		// Mirror of the next button: a tap toggles ContinuouslyDown, and any touch first stops a
		// forward run.
		prev_btn.setOnTouchListener(new View.OnTouchListener() {
			final GestureDetector detector = new GestureDetector(me, new GestureDetector.OnGestureListener() {
				
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					if (downer != null) {
						downer.cancel(true);
						downer = null;
						menuIshide = true;
						slideIn(header_area);
						slideIn(footer_area);
						slideIn(slideshow_btn);
						slideIn(full_btn);
						header_area.setClickable(true);
					} else {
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
			
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					return false;
				}
			
				@Override
				public void onShowPress(MotionEvent e) {
				
				}
			
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					return false;
				}
			
				@Override
				public void onLongPress(MotionEvent e) {
				
				}
			
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}
			});

			@Override
	        public boolean onTouch(View v, MotionEvent event) {
				if (upper != null) {
					upper.cancel(true);
					upper = null;
				}
	            return detector.onTouchEvent(event);
	        }
		});

		this.comment_text_wrapper = (RelativeLayout) findViewById(R.id.comment_text_wrapper);
		
		
		this.comment_text = (TextView) findViewById(R.id.comment_text);
		this.comment_text.setText("");
		// commentShow starts false, so the strip stays hidden until GetImageComment finds a
		// comment.
		if(!commentShow){
			this.comment_text_wrapper.setVisibility(View.INVISIBLE);
		}
		
		this.comment_btn = (ImageView) findViewById(R.id.comment_btn);
		DisplayParam.reSizeDensity(this, this.comment_btn, R.drawable.comment_btn);
		this.comment_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dialog 1 is a managed dialog built once; GetImageComment keeps its edit box in
				// step with the photo afterwards.
				mixi_DisplayImageAlbum3.this.showDialog(1);
			}
		});
		
		header_area = (RelativeLayout) findViewById(R.id.header_area);
		footer_area = (RelativeLayout) findViewById(R.id.footer_area);
		
		check_count = (TextView) findViewById(R.id.check_count_device);

		// mixi_Statics may have had no list.
		if(check_list == null){
			this.check_list = new ArrayList<AlbumPhotoInfo> ();
		}
		this.check_count.setText(this.check_list.size() + "");
		this.check_count.setVisibility(View.INVISIBLE);
		// The counter opens a menu to select every photo, clear the selection or go back; after
		// the first two the pager gets a new adapter so each page's frame shows the new state.
		check_count.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(me);

				CharSequence[] selectMode = {
						mixi_DisplayImageAlbum3.this.getResources().getString(R.string.all_select),
						mixi_DisplayImageAlbum3.this.getResources().getString(R.string.all_clear),
						mixi_DisplayImageAlbum3.this.getResources().getString(R.string.back) };
				dialog.setItems(selectMode, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								new Thread(new Runnable(){
									public void run(){
										FlurryAgent.logEvent("all_select_num", flurryMap);
									}
								}).start();
								
								// Select all copies every entry of all_list; deleteIcon must
								// already have been set by InitialView at this point.
								check_list = new ArrayList<AlbumPhotoInfo>();
								for (AlbumPhotoInfo info : all_list) {
									check_list.add(info);
								}
								deleteIcon.delete.setImageResource(R.drawable.delete_album);

								check_count.setVisibility(View.VISIBLE);
								check_count.setText(check_list.size() + "");
								break;

							case 1:
								new Thread(new Runnable(){
									public void run(){
										FlurryAgent.logEvent("all_release_num", flurryMap);
									}
								}).start();
								
								// Clearing changes the delete tile back to its empty image.
								deleteIcon.delete.setImageResource(R.drawable.delete_album_0);

								check_count.setVisibility(View.INVISIBLE);
								check_list = new ArrayList<AlbumPhotoInfo>();
								
								check_count.setText("0");

								break;

							case 2:
								dialog.dismiss();
								return;
							}

							// A new adapter resets the pager, so the current page is restored
							// right after.
							photoSize = all_list.size();
							gallery.setAdapter(new GalleryAdapter(photoSize));
							gallery.setCurrentItem(photoPosition);
						}
					});

				dialog.create().show();
			}
		});
		
	    mode_bg = (RelativeLayout)findViewById(R.id.mode_bg);
	    ImageView mode_bg_img = (ImageView)findViewById(R.id.mode_bg_img);
	    DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg); 
	    seiri = (RelativeLayout)findViewById(R.id.seiri);
	    undo_btn = (RelativeLayout)findViewById(R.id.undo_btn);
	    undo_img = (ImageView)findViewById(R.id.undo);
	    DisplayParam.reSizeDensity(me, undo_img, R.drawable.undo_btn); 
	    undo_img.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            // The dialog opens only while there is a sort to undo.
	            if(undoFlg){
	                AlertDialog.Builder alert = new AlertDialog.Builder(me);
	                alert.setMessage(getString(R.string.undo_alert));
	                
	                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                       
	                        UndoTask task = new UndoTask();
	                        task.execute(0);
	                       
	                    }
	                });
	                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        dialog.dismiss();
	                    }
	                });
	                alert.create().show();
	            }
	        }
	    });
	    next_arrow = (RelativeLayout)findViewById(R.id.next_arrow);
	    ImageView next_arrow_image = (ImageView)findViewById(R.id.next_arrow_image);
	    DisplayParam.reSizeDensity(me, next_arrow_image, R.drawable.mae_album_btn); 
	    upload = (RelativeLayout)findViewById(R.id.upload);

		ImageView upload_fb = (ImageView)findViewById(R.id.upload_fb);
	    DisplayParam.reSizeDensity(me, upload_fb, R.drawable.fb_btn);
	    // Each share button passes a code that upload() switches on; a code without a case there
	    // only logs the event.
	    upload_fb.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	upload(1);
	        }
	    });

	    ImageView upload_tw = (ImageView)findViewById(R.id.upload_tw);
	    DisplayParam.reSizeDensity(me, upload_tw, R.drawable.tw_btn);
	    upload_tw.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	upload(2);
	        }
	    });

	    ImageView upload_mx = (ImageView)findViewById(R.id.upload_mx);
	    DisplayParam.reSizeDensity(me, upload_mx, R.drawable.mx_btn);
	    upload_mx.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	upload(3);
	        }
	    });

	    if(mixi_Statics.auReleaseFlg){
	    	ImageView upload_au = (ImageView)findViewById(R.id.upload_au);
	    	DisplayParam.reSizeDensity(me, upload_au, R.drawable.au_icn);
	    	upload_au.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			upload(4);
	    		}
	    	});
	    }

        ImageView upload_etc = (ImageView)findViewById(R.id.upload_etc);
        DisplayParam.reSizeDensity(me, upload_etc, R.drawable.more_btn);
        upload_etc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	upload(99);
            }
        });

        ImageView upload_line = (ImageView)findViewById(R.id.upload_line);
        DisplayParam.reSizeDensity(me, upload_line, R.drawable.line_btn);
        upload_line.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	upload(6);
            }
        });

        ImageView upload_kakao = (ImageView)findViewById(R.id.upload_kakao);
        DisplayParam.reSizeDensity(me, upload_kakao, R.drawable.kakao_btn);
        upload_kakao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	upload(7);
            }
        });

        ImageView upload_picasa = (ImageView)findViewById(R.id.upload_picasa);
        DisplayParam.reSizeDensity(me, upload_picasa, R.drawable.picasa_btn);
        upload_picasa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	upload(8);
            }
        });
	    
	    // Both modes start off, whatever the layout shows.
	    seiriMode = false;
	    uploadMode = false;

	    // When the screen was opened to pick a photo or to set the wallpaper, the sorting and help
	    // controls are hidden, and GalleryTouchListener sends taps to imagePick or to the
	    // wallpaper dialog instead.
	    if(mixi_Statics.getMode||mixi_Statics.setWallpaper){
	    	add_fav_btn.setVisibility(View.GONE);
	    	bottom_layout_device.setVisibility(View.GONE);
	    	help_btn.setVisibility(View.GONE);
	    	infocount2.setVisibility(View.GONE);
	    }
	    
	    photoSize = all_list.size();
        
		this.progressBar = (ProgressBar) findViewById(R.id.progressbar);
		this.gallery = (ViewPager) findViewById(R.id.gallery);
		// The "exclusion" album cannot be uploaded, sorted or favorited, and it uses its own
		// counter view.
		if(this.table_id != null){
			if (this.table_id.equals("exclusion")) {
				upload_btn.setVisibility(View.GONE);
				check_count.setVisibility(View.GONE);
				
				this.check_count = (TextView) findViewById(R.id.check_count_exclusion);
				this.check_count.setVisibility(View.VISIBLE);
				sort_device.setVisibility(View.GONE);
				add_fav_btn.setVisibility(View.GONE);
			} else if (this.table_id.equals("exclusion2")) {
			}
		}
		

		// Everything from here on needs the start photo to have been found.
		if (pPosition != -1) {
			// One flag per page for the favorite button; SetPhotoInfo fills each entry.
			this.favorite = new boolean[photoSize];

			progressBar.setVisibility(View.GONE);
			this.gallery.setAdapter(new GalleryAdapter(photoSize));
			this.gallery.setCurrentItem(pPosition);

			// The pager fades in and the progress bar fades out over 100 ms; fill-after keeps each
			// at its end state.
			AlphaAnimation fromAlpha = new AlphaAnimation(0, 1);
			fromAlpha.setDuration(100);
			fromAlpha.setFillAfter(true);
			this.gallery.startAnimation(fromAlpha);

			AlphaAnimation toAlpha = new AlphaAnimation(1, 0);
			toAlpha.setDuration(100);
			toAlpha.setFillAfter(true);
			this.progressBar.startAnimation(toAlpha);
			// Set before the listener is added; setCurrentItem above ran before the listener
			// existed, so no onPageSelected call happens for the first page.
			this.photoPosition = pPosition;
			this.gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {

					// Each page change records the new index and restarts the three page tasks for
					// it.
					mixi_DisplayImageAlbum3.this.photoPosition = position;
					if(mixi_DisplayImageAlbum3.this.sTask != null && mixi_DisplayImageAlbum3.this.sTask.getStatus() != AsyncTask.Status.FINISHED){
						mixi_DisplayImageAlbum3.this.sTask.cancel(true);
					}
					mixi_DisplayImageAlbum3.this.sTask = new SetPhotoInfo(position, mixi_DisplayImageAlbum3.this.dateview);
					// A full executor queue rejects the task; the page then simply has no update.
					try {
						mixi_DisplayImageAlbum3.this.sTask.execute(0);
					} catch (RejectedExecutionException e)
					{
					}
					
					if(mixi_DisplayImageAlbum3.this.gTask != null && mixi_DisplayImageAlbum3.this.gTask.getStatus() != AsyncTask.Status.FINISHED){
						mixi_DisplayImageAlbum3.this.gTask.cancel(true);
					}
					if(mixi_DisplayImageAlbum3.this.cTask != null && mixi_DisplayImageAlbum3.this.cTask.getStatus() != AsyncTask.Status.FINISHED){
						mixi_DisplayImageAlbum3.this.cTask.cancel(true);
					}
					mixi_DisplayImageAlbum3.this.cTask = new GetImageComment(position);
					try {
						mixi_DisplayImageAlbum3.this.cTask.execute(0);
					} catch (RejectedExecutionException e)
					{
					}

					// The file presence check runs only for ordinary albums.
					if(mixi_DisplayImageAlbum3.this.secret == null || mixi_DisplayImageAlbum3.this.secret.length() == 0){
						mixi_DisplayImageAlbum3.this.gTask = new GetImagePresence(position);
						try {
							mixi_DisplayImageAlbum3.this.gTask.execute(0);
						} catch (RejectedExecutionException e)
						{
						}
					}

					// preload the images around the selected page
					synchronized (mixi_DisplayImageAlbum3.this.objLock2) {
						ImageReload rTask;
						if (position - 1 >= 0) {
							rTask = new ImageReload();
							rTask.execute(position + 1);
						}
						// Each of these later offsets is queued only while it is inside photoSize;
						// ImageReload itself returns at once for photos without a largeImageUrl.
						if (position + 2 < mixi_DisplayImageAlbum3.this.photoSize) {
							rTask = new ImageReload();
							rTask.execute(position + 2);
						}
						if (position + 3 < mixi_DisplayImageAlbum3.this.photoSize) {
							rTask = new ImageReload();
							rTask.execute(position + 3);
						}
						if (position + 4 < mixi_DisplayImageAlbum3.this.photoSize) {
							rTask = new ImageReload();
							rTask.execute(position + 4);
						}
						if (position + 5 < mixi_DisplayImageAlbum3.this.photoSize) {
							rTask = new ImageReload();
							rTask.execute(position + 5);
						}
					}
				}
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
					// Called many times during a drag. Outside both modes the first call slides
					// the bars out if they are shown and sets menuIshide false, so later calls
					// change nothing. When scrollStop is set, one call is swallowed and the flag
					// is cleared; in a mode the else branch clears it as well.
					if(!mixi_DisplayImageAlbum3.this.scrollStop && !mixi_DisplayImageAlbum3.this.seiriMode && !mixi_DisplayImageAlbum3.this.uploadMode){
						if (seiriMode) {
			                modeHide = true;
			                slideOut3(mode_bg);
			                slideOut3(seiri);
			                slideOut3(undo_btn);
			                slideOut3(next_arrow);
			                
			            } else if (uploadMode) {
			                modeHide = true;
			                slideOut3(mode_bg);
			                slideOut3(upload);
			                
			            } else {
			                if (menuIshide)
			                {
								menuIshide = false;
								
								slideOut(header_area);
								slideOut(footer_area);
								slideOut(next_btn);
								slideOut(prev_btn);
								slideOut(slideshow_btn);
								slideOut(full_btn);
			        		}
			            }
					}else{
						mixi_DisplayImageAlbum3.this.scrollStop = false;
					}
				}
				@Override
				public void onPageScrollStateChanged(int state) {}
			});
			

			// Loads the first page by hand, since no onPageSelected call came for it.
			this.sTask = new SetPhotoInfo(pPosition, this.dateview);
			this.sTask.execute(0);

			// Same rule as onPageSelected: no presence check for secret albums.
			if(this.secret == null || this.secret.length() == 0){
				this.gTask = new GetImagePresence(pPosition);
				this.gTask.execute(0);
			}
			
			this.cTask = new GetImageComment(pPosition);
			this.cTask.execute(0);

			// Builds the album strip used for sorting.
			InitialView task5 = new InitialView();
			task5.execute(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}


	@Override
	protected void onPause() {
		super.onPause();

		// Saves the selection for the next screen; an empty selection is stored as a fresh
		// synchronized list.
		if (check_list.size() > 0) {
			mixi_Statics.check_list = check_list;
		} else {
			mixi_Statics.check_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
		}

	}


	@Override
	protected void onStart() {
		// The user id saved under USRINFO becomes the Flurry user id; an empty one is passed on as
		// it is.
		SharedPreferences save = getSharedPreferences("USRINFO", Activity.MODE_PRIVATE);
		String usrId = save.getString("USRID", "");
		FlurryAgent.onStartSession(me, getString( R.string.flurry_apiId ));

		flurryMap = new HashMap<String, String>();

		//通信端末の言語
		String lang = Locale.getDefault().getISO3Country();

		flurryMap.put("Langage", lang);

		String user_id = usrId;
		FlurryAgent.setUserId(user_id);
		// The page view and the locale parameter are logged at each start, before super.onStart().
		FlurryAgent.logEvent("album_photo", flurryMap);

		// Page View イベントを解析
		FlurryAgent.onPageView();
		FlurryAgent.setReportLocation(false);
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}




	//ダイアログの生成
	@Override
	protected Dialog onCreateDialog(int id) {

		// Builds managed dialogs: 0 password for a secret target, 1 comment edit, 2 date picker, 3
		// to 5 move failure reports, 6 photo information, 7 password reminder. A managed dialog is
		// built once and reused, which is why dialogs 2 and 6 are removed before each show so that
		// they are rebuilt for the current photo.
		Dialog dialog = super.onCreateDialog(id);


		if (id == 0) {
			//編集ダイアログ生成用のインスタンスを生成
			LayoutInflater factory = LayoutInflater.from( this );

			//レイアウトを読み込み
			final View entryView = factory.inflate(R.layout.password, null);

			//テキストボックス生成
			passEdit = (EditText) entryView.findViewById(R.id.password_edit);

			TextView text = (TextView) entryView.findViewById(R.id.dialog_text);
			text.setText(getResources().getString(R.string.make_password));

			//キャンセルボタン生成
			Button cancel_btn = (Button) entryView.findViewById(R.id.cancel_btn);

			//OKボタン生成
			Button ok_btn = (Button) entryView.findViewById(R.id.ok_btn);

			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setIcon( R.drawable.icon );	//アイコンアセット
			builder.setView( entryView );

			// Backing out of the password dialog resets the chosen tile's images.
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog ) {
					dialog.dismiss();
					currentView.lock_album.setImageResource(R.drawable.archive_album);
					currentView.defalt.setImageResource(R.drawable.default_album);
					passEdit.setText("");

				}
			});

			final AlertDialog alert = builder.create();


			// The link to the reminder dialog appears only when a question and answer have been
			// set.
			PasswordManager pwm = new PasswordManager(db, this.getContentResolver());

			TextView forget_password = (TextView) entryView.findViewById(R.id.forget_password);
			if (pwm.isSetQA()) {
				forget_password.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.dismiss();
						showDialog(7);
					}
				});

			} else {
				forget_password.setVisibility(View.GONE);
			}

			ok_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					//入力されたパスワードを照合。端末IDから生成したパスワードも受け付ける
					String new_pass = "200602";
					try {
						String number = Settings.Secure.getString(me.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
						Pattern pattern = Pattern.compile("[^0-9]");
						number = pattern.matcher(number).replaceAll("");
						//端末IDの数字8桁から4桁のパスワードを生成
						if (number.length() >= 8) {
							int front = Integer.parseInt(number.substring(0, 4));
							int rear = Integer.parseInt(number.substring(4, 8));
							new_pass = String.valueOf(front * rear).substring(0, 4);
						} else {
							new_pass = "200602";
						}
					} catch (Exception e) {
					}
					// The field is cleared after every attempt, whether it matched or not.
					enterpass = passEdit.getText().toString();
					String latest_pwd = getSharedPreferences("PWDS", Activity.MODE_PRIVATE).getString("PWDLATEST", new_pass);
					// A match carries out the pending move into the secret album; a miss only
					// shows a toast and leaves the dialog open.
					if (password.equals(enterpass) || new_pass.equals(enterpass) || latest_pwd.equals(enterpass)) {
						goToDirectory();
						alert.dismiss();
					} else {
						Toast.makeText(me, R.string.not_such_password, Toast.LENGTH_SHORT).show();
					}
					passEdit.setText("");
				}
			});

			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();

					// Cancel shows the locked image, while backing out shows the archive image.
					currentView.lock_album.setImageResource(R.drawable.locked_album);
					currentView.defalt.setImageResource(R.drawable.default_album);
					passEdit.setText("");
				}
			});

			//EditTextにフォーカスが当たった時
			passEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange( View v, boolean hasFocus ){
					if( hasFocus ){
						//フォーカスが当たった時、キーボードを表示
						alert.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
					}
				}
			});
			dialog = alert;
		} else if ( id == 1) {
			int MAX_LENGTH;

			// Devices whose locale country is Japan get a 25 limit and others 40; the check below
			// is a strict "<", so at most 24 or 39 characters are accepted.
			boolean isKKD = Locale.getDefault().getISO3Country().equals("JPN");
			if (isKKD) {
				MAX_LENGTH = 25;
			} else {
				MAX_LENGTH = 40;
			}

			//編集ダイアログ生成用のインスタンスを生成
			LayoutInflater factory = LayoutInflater.from( this );

			//レイアウトを読み込み
			final View entryView = factory.inflate( R.layout.comment_edit, null );

			//テキストボックス生成
			comment_edit = (EditText) entryView.findViewById( R.id.comment_edit );

			if (comment_text != null) {
				comment_edit.setText(comment_text.getText().toString());
			}

			TextView text = (TextView) entryView.findViewById(R.id.dialog_text);
			text.setText(getResources().getString(R.string.comment_edit));

			//キャンセルボタン生成
			Button cancel_btn = (Button) entryView.findViewById(R.id.cancel_btn);
			DisplayParam.reSizeDensity(this, cancel_btn, R.drawable.cancel2_off);

			//OKボタン生成
			Button ok_btn = (Button) entryView.findViewById(R.id.ok_btn);
			DisplayParam.reSizeDensity(this, ok_btn, R.drawable.ok_off);


			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setIcon( R.drawable.icon );	//アイコンアセット
			builder.setView( entryView );

			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog ) {
					dialog.dismiss();
				}
			});


			final AlertDialog alert = builder.create();

			ok_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// comment_table holds at most one comment per photo path: a changed comment
					// replaces the old row, an empty text deletes the row and hides the strip, and
					// an unchanged text only closes the dialog.
					AlbumPhotoInfo info = all_list.get(photoPosition);
					String oldComment;
					String newComment;
					oldComment = comment_text.getText().toString();
					newComment = comment_edit.getText().toString();
					if (newComment != null && newComment.length() > 0) {
						if (newComment.length() < MAX_LENGTH) {
							if (!oldComment.equals(newComment)) {
								db.delete("comment_table", "id = ?", new String[]{info.ID});
								SQLiteStatement stmt = db.compileStatement("insert into comment_table values (?,?);");
								stmt.bindString(1, info.ID);
								stmt.bindString(2, newComment);
								stmt.executeInsert();
								stmt.close();
							}

							comment_text.setText(newComment);

							comment_text_wrapper.setVisibility(View.VISIBLE);
							if (!commentShow) {
								commentShow = true;
							}
							alert.dismiss();
						} else {
							Toast.makeText(me, R.string.comment_alert, Toast.LENGTH_SHORT).show();
						}
					} else if (newComment != null && newComment.length() == 0) {
						db.delete("comment_table", "id = ?", new String[]{info.ID});

						comment_text.setText(newComment);

						comment_text_wrapper.setVisibility(View.GONE);
						alert.dismiss();
					} else {
						comment_text.setText(newComment);
						alert.dismiss();
					}
				}
			});

			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();
				}
			});

			//EditTextにフォーカスが当たった時
			comment_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange( View v, boolean hasFocus ){
					if( hasFocus ){
						//フォーカスが当たった時、キーボードを表示
						alert.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
					}
				}
			});
			dialog = alert;

		} else if (id == 2) {
			// The saved date is a 14-digit yyyyMMddHHmmss string from the date cache for ordinary
			// albums or from the album table for secret ones; an empty string starts the picker at
			// the current time. For example "20130425183005" opens it at 2013-04-25 18:30:05, with
			// the month 1-based as in the string, which is why the current-time branch adds 1 to
			// Calendar.MONTH.
			String ID = all_list.get(photoPosition).ID;
			String date = "";
			if (this.secret == null || this.secret.length() == 0) {
				date = ParamCacheManager.getLatestDate(ID);
			} else {
				date = DatabaseHelper.getAlbumDate(db, table_id, ID);
			}
			DateTimePickDialog detailDateDialog;
			if (date.equals("")) {
				Calendar calendar = GregorianCalendar.getInstance();
				detailDateDialog = new DateTimePickDialog(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
			} else {
				int year = Integer.parseInt(date.substring(0, 4));
				int month = Integer.parseInt(date.substring(4, 6));
				int day = Integer.parseInt(date.substring(6, 8));
				int hour = Integer.parseInt(date.substring(8, 10));
				int minute = Integer.parseInt(date.substring(10, 12));
				int sec = Integer.parseInt(date.substring(12, 14));
				detailDateDialog = new DateTimePickDialog(this, year, month, day, hour, minute, sec);
			}
			detailDateDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The static year is above zero only when a date has been chosen; the six
					// values then go to onDateSet.
					if (DateTimePickDialog.getYear() > 0) {
						onDateSet(((DateTimePickDialog)dialog).getYear(), ((DateTimePickDialog)dialog).getMonth(), ((DateTimePickDialog)dialog).getDay(), ((DateTimePickDialog)dialog).getHour(), ((DateTimePickDialog)dialog).getMin(), ((DateTimePickDialog)dialog).getSec());
					}
				}
			});
			dialog = detailDateDialog;
		} else if (id == 3) {

			//YESでログ付きの問い合わせメールを送信、NOで隠しアルバムへ移動
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which ) {
					if ( which == DialogInterface.BUTTON_POSITIVE ) {
						// android id
						String number = Settings.Secure.getString(me.getContentResolver(),
								android.provider.Settings.Secure.ANDROID_ID);

						// 本文の構築
						String body = Util.createInquiryBody(mixi_DisplayImageAlbum3.this, number, "_6_" + d2sErrorNo);

						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { Util.getMailAddress() });
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_sub) + "[" + number + "]");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, body);

						// mime type
						intent.setType("application/x-gzip");

						// ログファイル
						intent.putExtra(android.content.Intent.EXTRA_STREAM, logUri);

						intent = Intent.createChooser(intent, getString(R.string.message_table_column_update_failed_chooser_title));
						startActivity(intent);

						flurryMap.put("COMMON_ERROR_MSG_POINT", getClass().getName() + ":onCreateDialog3");

					}  
					else if ( which == DialogInterface.BUTTON_NEGATIVE ) {
						moveToSecretAlbum();
					}

				}

			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.review_dialog_mail, listener);
			builder.setNegativeButton(R.string.review_dialog_lator, listener);
			builder.setMessage(R.string.sort_result_secret1_fail_partial);
			dialog = builder.create();

		} else if (id == 4) {

			//YESでログ付きの問い合わせメールを送信
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which ) {
					if ( which == DialogInterface.BUTTON_POSITIVE ) {
						// android id
						String number = Settings.Secure.getString(me.getContentResolver(),
								android.provider.Settings.Secure.ANDROID_ID);

						// 本文の構築
						String body = Util.createInquiryBody(mixi_DisplayImageAlbum3.this, number, "_6A_" + d2sErrorNo);

						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { Util.getMailAddress() });
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_sub) + "[" + number + "]");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, body);

						// mime type
						intent.setType("application/x-gzip");

						// ログファイル
						intent.putExtra(android.content.Intent.EXTRA_STREAM, logUri);

						intent = Intent.createChooser(intent, getString(R.string.message_table_column_update_failed_chooser_title));
						startActivity(intent);

						flurryMap.put("COMMON_ERROR_MSG_POINT", getClass().getName() + ":onCreateDialog4");

					}

				}

			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.review_dialog_mail, listener);
			builder.setNegativeButton(R.string.review_dialog_lator, null);
			builder.setMessage(R.string.sort_result_secret1_fail);
			dialog = builder.create();


		} else if (id == 5) {
			

			//YESでログ付きの問い合わせメールを送信
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which ) {
					if ( which == DialogInterface.BUTTON_POSITIVE ) {
						// android id
						String number = Settings.Secure.getString(me.getContentResolver(),
								android.provider.Settings.Secure.ANDROID_ID);

						// 本文の構築
						String body = Util.createInquiryBody(mixi_DisplayImageAlbum3.this, number, "_7");

						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { Util.getMailAddress() });
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_sub) + "[" + number + "]");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, body);

						// mime type
						intent.setType("application/x-gzip");

						// ログファイル
						intent.putExtra(android.content.Intent.EXTRA_STREAM, logUri);

						intent = Intent.createChooser(intent, getString(R.string.message_table_column_update_failed_chooser_title));
						startActivity(intent);

						flurryMap.put("COMMON_ERROR_MSG_POINT", getClass().getName() + ":onCreateDialog5");

					}

				}

			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.review_dialog_mail, listener);
			builder.setNegativeButton(R.string.review_dialog_lator, null);
			builder.setMessage(getString(R.string.sort_result_secret2_partial_success, String.valueOf(size)));
			dialog = builder.create();
		} else if (id == 6) {
			// Builds a text of date, resolution, maker, camera model, MIME type, size and path; ID
			// is the file path of the photo. Any failure, such as a file that cannot be read, is
			// printed and leaves the dialog from super, so nothing is shown.
			try {
				String ID = all_list.get(photoPosition).ID;

				String message = "";

				String EOL = System.getProperty( "line.separator" );

				String date = "";
				if (this.secret == null || this.secret.length() == 0) {
					date = ParamCacheManager.getLatestDate(ID);
				} else {
					date = DatabaseHelper.getAlbumDate(db, table_id, ID);
				}

				File file = new java.io.File(ID);


				final ExifInterface exif = new ExifInterface(ID);
				//日付
				if (date != null && !date.equals("")) {
					message += getString(R.string.dialog_msg_date) + " " + date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8) + " " + date.substring(8, 10) + ":" + date.substring(10, 12) + ":" + date.substring(12, 14) + EOL;
				}

				// EXIF size when it has a positive length; otherwise only the header is decoded
				// for the size, without pixels.
				if (exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH) != null && exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0) > 0) {
					message += getString(R.string.dialog_msg_resolution) + exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH) + "x" + exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH) + " " + EOL;
				} else {
					//EXIFにサイズが無い場合は画像のヘッダから取得
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(ID, options);
					message += getString(R.string.dialog_msg_resolution) + " " + options.outWidth + "x" + options.outHeight + EOL;
				}

				if (exif.getAttribute(ExifInterface.TAG_MAKE) != null && !exif.getAttribute(ExifInterface.TAG_MAKE).equals("")) {
					message += getString(R.string.dialog_msg_maker) + " " + exif.getAttribute(ExifInterface.TAG_MAKE) + EOL;
				}
				if (exif.getAttribute(ExifInterface.TAG_MODEL) != null && !exif.getAttribute(ExifInterface.TAG_MODEL).equals("")) {
					message += getString(R.string.dialog_msg_camera) + " " + exif.getAttribute(ExifInterface.TAG_MODEL) + EOL;
				}
				// The MIME type is guessed from the file extension, so a path without a dot gets
				// no MIME line.
				int point = ID.lastIndexOf(".");
				if (point != -1) {
					String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ID.substring(point + 1));
					if (mime != null && !mime.equals("")) {
						message += getString(R.string.dialog_msg_mime) + " " + MimeTypeMap.getSingleton().getMimeTypeFromExtension(ID.substring(point + 1)) + EOL;
					}
				}
				// Integer division in KB rounds down: a 153,700-byte file shows 150KB.
				message += getString(R.string.dialog_msg_size) + " " + (Math.round(file.length() / 1024)) + "KB" + EOL;
				message += getString(R.string.dialog_msg_path) + " " + ID;


				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton(R.string.ok, null);
				builder.setMessage(message);
				dialog = builder.create();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == 7) {
			// Unlike the other ids, this dialog is shown here as well as returned.
			PasswordManager pwm = new PasswordManager(db, this.getContentResolver());
			dialog = new PasswordReminderDialog(this, 1, pwm);
			dialog.show();
		}

		return dialog;
	}

	/**
	 * Used when the screen was opened to pick a photo. An ordinary album photo already has a
	 * MediaStore Uri; a secret photo is first copied to a temporary file that is then registered
	 * in the MediaStore, so the caller receives a Uri for the copy. If the copy or the insert
	 * fails, getUri stays null and no confirmation is shown.
	 */
	public void imagePick(String ID){
		getUri = null;
		Cursor cursor = null;
		try{
			if(TextUtils.isEmpty(secret)){
				MediaStoreManager.MediaStoreImageData data = MediaStoreManager.getInstance(cr).getImageData(ID);
				getUri = data.uri;
			}else{
				// copy the file to a temporary file and register it in the MediaStore
				String lfilePath = null;
				Util.createTmpDirectory();
				String extention = Util.getExtention(ID);
				String lfileName = null;
				// Names are the current time in milliseconds plus "L." and the extension; a name
				// already taken is dropped and the clock read again until a free one is found.
				while(lfileName == null){
					lfileName = System.currentTimeMillis() + "L." + extention;
					File dFile = new File(Def.TMP_DIRECTORY + lfileName);
					if(dFile.exists()){
						lfileName = null;
					}
				}
				lfilePath = Def.TMP_DIRECTORY + lfileName;
				lfilePath = Util.updatePath4_2(lfilePath);

				boolean ret = Util.copyFile(ID, lfilePath, null);
				if(ret){
					long now = System.currentTimeMillis();
					try{
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.TITLE, lfileName);
						values.put(MediaStore.Images.Media.DISPLAY_NAME, lfileName);
						values.put(MediaStore.Images.Media.DATE_TAKEN, now);
						// DATE_TAKEN is stored in milliseconds, DATE_ADDED and DATE_MODIFIED in
						// seconds.
						values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
						values.put(MediaStore.Images.Media.DATE_MODIFIED, now / 1000);
						values.put(MediaStore.Images.Media.MIME_TYPE, Util.getImageMime(extention));
						values.put(MediaStore.Images.Media.DATA, lfilePath);

						getUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
					}catch(Throwable t){
						t.printStackTrace();
					}
				}
			}
		}finally{
			if(cursor!=null&&!cursor.isClosed())
				cursor.close();
		}
		if(getUri!=null){
			AlertDialog.Builder alert = new AlertDialog.Builder(me);
			alert.setMessage(R.string.alert_pick);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The choice is handed back through mixi_Statics, and the screen closes.
					mixi_Statics.pickUri = getUri;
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
		}
	}

    /**
     * Slides a view back on screen over 200 ms. The tag gives the start offset: "1" from 100 px
     * above, "2" from 100 px below, "3" from the right, "4" from the left and any other from
     * below. The padding is reset because the slide-out listener had shifted the content off by
     * padding; the view stays invisible until GalleryAnimationListener makes it visible at the
     * end, while fill-before draws it at the start position during the slide.
     */
    private void slideIn( View v){
    	// slideIn always sets the flag true, so menuIshide true means the bars have been brought
    	// in.
    	menuIshide=true;
    	v.setVisibility(View.INVISIBLE);
    	float tlx=0,tly=0;
    	TranslateAnimation trlans;

    	String tg = v.getTag().toString();
    	if("1".equals(tg)){
    		tly=-100;
    		v.setPadding(0, 0, 0, 0);
    	}else if("2".equals(tg)){
    		tly=100;
    		v.setPadding(0, 0, 0, 0);
    	}else if("3".equals(tg)){
    		tlx=100;
    		v.setPadding(30, 30, 30, 0);
    	}else if("4".equals(tg)){
    		tlx=-100;
    		v.setPadding(30, 30, 30, 0);
    	}else{
    		tly=100;
    		v.setPadding(30, 30, 30, 0);
    	}
    	trlans = new TranslateAnimation(tlx,0,tly,0);
    	trlans.setDuration(200);
    	trlans.setFillAfter( false );
    	trlans.setFillBefore(true);
    	trlans.setAnimationListener( new GalleryAnimationListener(v, true));

    	v.startAnimation(trlans);
   
    }
    
    /**
     * Slides a view off over 200 ms in the direction its tag gives, the same table as slideIn.
     * menuIshide is set false only outside both modes and not for the comment strip. At the end
     * GalleryAnimationListener pushes the content out of the view by padding and leaves it
     * visible, so it keeps its place in the layout.
     */
    private void slideOut( View v){
    	if(!seiriMode && !uploadMode && v!=comment_text_wrapper){
        	menuIshide=false;
    	}
    	v.setVisibility(View.INVISIBLE);
    	float tlx=0,tly=0;
    	TranslateAnimation trlans;
    	
    	String tg = v.getTag().toString();
    	if("1".equals(tg)){
    		tly=-100;
    	}else if("2".equals(tg)){
    		tly=100;
    	}else if("3".equals(tg)){
    		tlx=100;
    	}else if("4".equals(tg)){
    		tlx=-100;
    	}else{
    		tly=100;
    	}
    	trlans = new TranslateAnimation(0,tlx,0,tly);
    	trlans.setDuration(200);
    	trlans.setFillAfter( false );
    	trlans.setFillBefore(true);
    	trlans.setAnimationListener( new GalleryAnimationListener(v, false));
    	
    	v.startAnimation(trlans);

    }
    
    /**
     * 画像を回転・縮小して読み込む。
     * @param info 対象の写真情報
     */
    private Bitmap getRotateImage(AlbumPhotoInfo info){
    	// Decodes the photo at about screen size, turned upright. Orientation comes from the
    	// photo's MediaStore row when there is one, and otherwise from the file's EXIF for jpg and
    	// jpeg. On OutOfMemoryError it retries once after a garbage collection and then falls back
    	// to the mini thumbnail; a failed decode, which ends in a NullPointerException, also falls
    	// back to the thumbnail; null is returned when every attempt fails.
    	String ID = info.ID;
    
    	SoftReference<Bitmap> soft = null;
    	String path = "";
		Matrix mtx = new Matrix();
		int degree = 0;
		Cursor c = null;
		StringBuilder sb = new StringBuilder();
		sb.append(MediaStore.Images.Media.DATA).append(" = ?");
		String selection = sb.toString();
		c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection
				, new String[]{ID}, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		boolean hasRecord = false;
		if(c != null){
			if(c.moveToFirst()){
				path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
				degree = c.getInt(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
				hasRecord = true;
			}
			c.close();
		}
		
		if(!hasRecord){
			String extention = Util.getExtention(ID);
			extention = extention.toLowerCase();
			if("jpg".equals(extention) || "jpeg".equals(extention)){
				degree = Util.getDegree(ID);
			}
		}
		
		// Without a MediaStore row the ID itself is the file path.
		if(path == null || path.length() == 0){
			path = ID;
		}
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(path, opt);
		// Float ratios to the screen, truncated to an int: a 4000x3000 file on a 1080x1920 screen
		// gives 3.70 and 1.56, so a sample size of 3; a photo smaller than the screen gives 0,
		// which decodes at full size.
		float vRate = opt.outWidth / displayWidth;
		float hRate = opt.outHeight / displayheight;
		int sampleRate = (int) Math.max(vRate, hRate);
		opt.inSampleSize = sampleRate;		
		opt.inJustDecodeBounds = false;
		// RGB_565 takes two bytes per pixel instead of four.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		
		try{
			Bitmap bmp = BitmapFactory.decodeFile(path, opt);
			
			// The rotation comes first; the photo is then scaled down to the screen width when it
			// is wider, comparing with the width before rotation.
			mtx.postRotate(degree);
			if(displayWidth < bmp.getWidth()){
				float rate = (float)displayWidth / (float)bmp.getWidth();
				mtx.postScale(rate, rate);
			}

			soft = new SoftReference<Bitmap>(Bitmap.createBitmap(
					bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true));

		}catch(OutOfMemoryError heap){
			System.gc();
			try{
				// The retry reuses the same options and matrix, including any scale already added.
				Bitmap bmp = BitmapFactory.decodeFile(path, opt);
				soft = new SoftReference<Bitmap>(Bitmap.createBitmap(
						bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true));
			}catch(OutOfMemoryError ex){
				try{
					Bitmap bmp = Util.getThumbnail(path, 
							MediaStore.Images.Thumbnails.MINI_KIND);
					soft = new SoftReference<Bitmap>(Bitmap.createBitmap(
							bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true));
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			try {
				// A fresh matrix with only the rotation, since the thumbnail is already small.
				Matrix mtx1 = new Matrix();
				mtx1.postRotate(degree);
				Bitmap bmp = Util.getThumbnail(path, 
						MediaStore.Images.Thumbnails.MINI_KIND);
				soft = new SoftReference<Bitmap>(Bitmap.createBitmap(
						bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx1, true));
			}catch(Throwable t){
				return null;
			}
		}

    	// The SoftReference is read right after it was made, so a non-null bitmap is returned
    	// whenever one was built.
    	return soft != null ? soft.get() : null;
    }


    	/**
    	 * Back and Menu first stop a running auto-step and show the bars; Back then leaves an
    	 * active mode and otherwise goes back(). In pick or wallpaper use, Menu is swallowed, so
    	 * no options menu opens; otherwise it falls through to the default handling.
    	 */
    	@Override
        public boolean dispatchKeyEvent(KeyEvent event) {
    		if(event.getAction()==KeyEvent.ACTION_DOWN){
    			Intent intent = new Intent();
    			switch (event.getKeyCode()) {
 
    			case KeyEvent.KEYCODE_BACK:

    				if(upper!=null){
    					upper.cancel(true);
    					upper=null;
    					menuIshide=true;
    					slideIn(header_area);
    					slideIn(footer_area);
    					slideIn(slideshow_btn);
    					slideIn(full_btn);
    					header_area.setClickable(true);
    					scrollStop=true;
    					
    					return true;
    				}
    				if(downer!=null){
    					downer.cancel(true);
    					downer=null;
    					menuIshide=true;
    					slideIn(header_area);
    					slideIn(footer_area);
    					slideIn(slideshow_btn);
    					slideIn(full_btn);
    					header_area.setClickable(true);
    					scrollStop=true;
    					return true;
    				}
    				if(seiriMode){
    					seiriMode=false;
        				uploadMode=false;
    					seiriModeOff();
    					return true;
    				}
    				if(uploadMode){
    					seiriMode=false;
    					uploadMode=false;
	    				uploadModeOff();
    					return true;
    				}    				

    				// Back is consumed here, so the default finish does not also run.
    				back();return true;
    			case KeyEvent.KEYCODE_MENU:
    				if(upper!=null){
    					upper.cancel(true);
    					upper=null;
    					menuIshide=true;
    					slideIn(header_area);
    					slideIn(footer_area);
    					slideIn(slideshow_btn);
    					slideIn(full_btn);
    					header_area.setClickable(true);
    					scrollStop=true;
    					
    					return true;
    				}
    				if(downer!=null){
    					downer.cancel(true);
    					downer=null;
    					menuIshide=true;
    					slideIn(header_area);
    					slideIn(footer_area);
    					slideIn(slideshow_btn);
    					slideIn(full_btn);
    					header_area.setClickable(true);
    					scrollStop=true;
    					return true;
    				}
    				if(mixi_Statics.getMode || mixi_Statics.setWallpaper)
    					return true;
    			default:
    				break;

    			}
    		}
    		return super.dispatchKeyEvent(event);
    	}
    	    	
    	//back処理
    	private void back(){
    		// Closes this screen and reopens the list it came from, the album directory or the
    		// calendar according to DEVICE_REF_MODE, passing the album extras back.
    		Intent intent = new Intent();
			finish();
			SharedPreferences Dpref = getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
			boolean isDeviceList = Dpref.getBoolean("DEVICE_REF_MODE", true);

			if(isDeviceList){
		    	intent.setClass(me, mixi_Album_Directory3.class);
		    	intent.putExtra("tag",album_name);
		    	intent.putExtra("album_id", table_id);
		    	intent.putExtra("device", device_album);
		    	intent.putExtra("secret",secret);
		    	if(needClear){
		    		//disk cache clear
		    		ParamCacheManager.clearGridCache();
		    	}
			}else{
		    	intent.setClass(getApplicationContext(), mixi_Album_Cal.class);
			
				intent.putExtra("tag",album_name);
		    	intent.putExtra("album_id", table_id);
		    	intent.putExtra("secret",secret);
		    	Calendar calendar;
		    	SimpleDateFormat sdf = Util.getDbFormatter();
		    	Date date = null;
		    	try {
		    		// Unlike the back button, this reads photoPosition without checking it against
		    		// the list size.
		    		date	= sdf.parse(all_list.get(photoPosition).date);
		    	}
		    	catch(ParseException e) {
		    		e.printStackTrace();
		    	}
		    	calendar = GregorianCalendar.getInstance();
		    	if(date != null){
		    		calendar.setTime(date);
		    	}
		    	int year = calendar.get(Calendar.YEAR);
		    	int month = calendar.get(Calendar.MONTH);

		     	intent.putExtra("KEY_CURRENT_YEAR", year);
		     	intent.putExtra("KEY_CURRENT_MONTH", month);
			}
			startActivity(intent);
			
    	}
    
    /**
     * Loads all_list only when it is empty: every row of the album table, newest first, with any
     * date that is not 14 digits replaced by "20000101000000", then sorted by AlbumDateComparator
     * and published to mixi_Statics.all_list. It then returns the first index whose ID and
     * mixi_album both match info, or -1 when none does.
     */
    public int getPosition(AlbumPhotoInfo info){
		if(all_list==null || all_list.size()==0){
			all_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());	
			String sql = "select * from "+table_id+" order by date DESC;";
			Cursor cursor=db.rawQuery(sql,null);
			if(cursor!=null){
				if(cursor.moveToFirst()){
					SimpleDateFormat sdf = Util.getDbFormatter();
					do{
						String date = cursor.getString(cursor.getColumnIndex("date"));
						String ID = cursor.getString(cursor.getColumnIndex("id"));
						String mixi_album = cursor.getString(cursor.getColumnIndex("mixi_album"));
						String mixi_owner  = cursor.getString(cursor.getColumnIndex("mixi_owner"));
						String largeImageUrl = cursor.getString(cursor.getColumnIndex("largeImageUrl"));
						String thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnailUrl"));
						String numFavorites = cursor.getString(cursor.getColumnIndex("numFavorites"));

						boolean isNewFormat = false;

						// A value like "20130425183005" is kept; "2013/04/25", or any value that
						// is not 14 characters of digits, becomes the fixed 2000 date so the
						// comparator can still parse it.
						if(!TextUtils.isEmpty(date) && date.length() == 14){
							try{
								Long.parseLong(date);
								isNewFormat = true;
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						
						if(!isNewFormat){
							date = "20000101000000";
						}
						AlbumPhotoInfo data = new AlbumPhotoInfo(
								ID,
								mixi_album,
								mixi_owner,
								largeImageUrl,
								thumbnailUrl,
								numFavorites,
								date,"","");
						all_list.add(data);
					}while(cursor.moveToNext());
					Collections.sort(all_list, new AlbumDateComparator(sdf));
					mixi_Statics.all_list = all_list;
					
				}
				cursor.close();
			}
		}
		int position=-1;
		for(int i = 0; i < all_list.size(); i++){
			AlbumPhotoInfo comp = all_list.get(i);
			if(info.ID.equals(comp.ID) && info.mixi_album.equals(comp.mixi_album)){
				position = i;
				break;
			}
		}
		return position;
	}

	@Override
	public void customonDestroy() {
    	// Tears down the whole view tree under parent_view when the screen is destroyed.
    	FrameLayout parent_view=(FrameLayout)findViewById(R.id.parent_view);
    	cleanupView(parent_view);
		parent_view.removeAllViews();
		parent_view.removeAllViewsInLayout();
	}
	
	/**
	 * Copies the content at bmpUri to path plus ".t" in 4096-byte chunks; the result is true only
	 * when the whole stream was copied, and any exception returns false.
	 */
	public boolean cpTo_SD(String path,Uri bmpUri){


		boolean ret = false;
		File cpFile=new File(path+ ".t");

		try
		{
			InputStream fis = cr.openInputStream(bmpUri);
			OutputStream fos = new FileOutputStream(cpFile);

			byte[] buf = new byte[4096];
			int i;
			while (-1 != (i = fis.read(buf)))
			{
				fos.write(buf, 0, i);

			}
			fis.close();
			fos.close();
			ret = true;
		}
		catch(Exception e)
		{
			
		}
		return ret;

	
	}
	
	/**
	 * Closes this screen and starts the slideshow at the given page, passing the table and secret
	 * it needs to load the same album.
	 */
	private void startSlideShow(int position){
		finish();
		Intent intent = new Intent(me, mixi_DisplayImageAlbumSlideShow.class);
		intent.putExtra("IMAGEPOSITION", position);
		intent.putExtra("tag",album_name );
		intent.putExtra("secret",secret );
		intent.putExtra("table_id", table_id);
		startActivity(intent);	
		overridePendingTransition(R.anim.fadein,R.anim.fadeout);
	}
	
	private void startFullImage(int position){
		finish();
		Intent intent;
		// Below API level 8 the older full-size screen is used; from 8 on, the zoomable one.
		if(Build.VERSION.SDK_INT < 8){
			intent = new Intent(getApplicationContext(), mixi_DisplayImageAlbumFullsize.class);
		}else{
			intent = new Intent(getApplicationContext(), ZoomableAlbumActivity.class);
		}
		intent.putExtra("tag", album_name);
		intent.putExtra("secret", secret);
		intent.putExtra("table_id", table_id);
		intent.putExtra("IMAGEPOSITION", position);
		
		startActivity(intent);
		overridePendingTransition(R.anim.fadein,R.anim.fadeout);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// The items are built once, from the photo shown when the menu is first made. Ids are
		// Menu.FIRST plus an offset, and since Menu.FIRST is 1 they equal the case numbers in
		// onOptionsItemSelected: 8 information, 9 share, 6 rotate, 3 cover, 4 wallpaper, 5
		// comment, 7 date, 1 and 2 intervals, 10 slideshow order.
		boolean ret = super.onCreateOptionsMenu(menu);
		AlbumPhotoInfo info = all_list.get(photoPosition);

		if(info!=null && !info.ID.equals("")){
			menu.add(Menu.FIRST, Menu.FIRST+7, Menu.FIRST, R.string.info);
			menu.add(Menu.FIRST, Menu.FIRST+8, Menu.FIRST, R.string.edit);
			
			// Rotate is offered only for ordinary albums, and, when
			// mixi_Statics.notDateAddedDevice is set, only for files that have EXIF.
			if(TextUtils.isEmpty(secret) && (!mixi_Statics.notDateAddedDevice || 
					(mixi_Statics.notDateAddedDevice && Util.hasExif(info.ID)))){
				menu.add(Menu.FIRST, Menu.FIRST+5, Menu.FIRST, R.string.rotate);			
			}
			menu.add(Menu.FIRST, Menu.FIRST+2, Menu.FIRST, getString(R.string.album_cover_set));
			menu.add(Menu.FIRST, Menu.FIRST+3, Menu.FIRST, getString(R.string.set_wallpaper));
			menu.add(Menu.FIRST, Menu.FIRST+4, Menu.FIRST, getString(R.string.comment_edit));
			menu.add(Menu.FIRST, Menu.FIRST+6, Menu.FIRST, R.string.change_date);
			menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, getString(R.string.photo_slide_interval));
			menu.add(Menu.FIRST, Menu.FIRST+1, Menu.FIRST, getString(R.string.slideshow_interval));
			menu.add(Menu.FIRST, Menu.FIRST+9, Menu.FIRST, R.string.slideshow_order);
		}
		return ret;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// The cover item is hidden for the special tables and for secret albums.
		if("decopic_album_table".equals(table_id)||"exclusion".equals(table_id)||"exclusion2".equals(table_id) ||
				(secret!=null && secret.length() >0)){
			menu.findItem(Menu.FIRST+2).setVisible(false);
		}

		// With no photos, the interval, wallpaper and comment items are hidden.
		if(all_list==null || all_list.size()==0){
			menu.findItem(Menu.FIRST).setVisible(false);
			menu.findItem(Menu.FIRST+1).setVisible(false);//スライドショー間隔
			menu.findItem(Menu.FIRST+1).setVisible(false);//スライドショー間隔
			menu.findItem(Menu.FIRST+3).setVisible(false);//壁紙に設定
			menu.findItem(Menu.FIRST+4).setVisible(false);//コメントの編集
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	
	/*オプション設定*/
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// -1 leaves every choice unchecked when the stored value is not one of the listed ones.
		int checkedItem = -1;
		switch(item.getItemId()){
		//スライドショー設定1
		case 1:
			AlertDialog.Builder dialog1 = new AlertDialog.Builder(me);
			dialog1.setTitle(R.string.photo_slide_interval);
			CharSequence resList1[] ={getString(R.string.slideshow_slow),getString(R.string.slideshow_nomal),getString(R.string.slideshow_fast)};
			if(SLIDEINTERVAL==700){
				checkedItem = 0;
			}else if(SLIDEINTERVAL==500){
				checkedItem = 1;
			}else if(SLIDEINTERVAL==400){
				checkedItem = 2;
			}
			// Picking a speed saves it at once under SLIDEPHOTOINTERVAL and closes the list.
			dialog1.setSingleChoiceItems(resList1, checkedItem, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						SLIDEINTERVAL = 700;
						break;
					case 1:
						SLIDEINTERVAL = 500;
						break;
					case 2:
						SLIDEINTERVAL = 400;
						break;
					}
					editor.putInt("SLIDEPHOTOINTERVAL", SLIDEINTERVAL).commit();
					dialog.dismiss();
				}
			});
			dialog1.create().show();
			break;
		
		case 2:
			// Read again each time, since only the preferences hold this value.
			interval = sPre.getInt("SLIDESHOWINTERVAL", 2500);
			
			if(interval==5000){
				checkedItem = 0;
			}else if(interval==2500){
				checkedItem = 1;
			}else if(interval==1000){
				checkedItem = 2;
			}
			AlertDialog.Builder dialog2 = new AlertDialog.Builder(me);
			dialog2.setTitle(R.string.slideshow_interval);
			CharSequence resList2[] ={getString(R.string.slideshow_slow),getString(R.string.slideshow_nomal),getString(R.string.slideshow_fast)};
			dialog2.setSingleChoiceItems(resList2, checkedItem, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						interval = 5000;
						break;
					case 1:
						interval = 2500;
						break;
					case 2:
						interval = 1000;
						break;
					}
					editor.putInt("SLIDESHOWINTERVAL", interval).commit();
					dialog.dismiss();
				}
			});
			dialog2.create().show();
			break;
		//ローテーション
		case 6:
			// After the rotation is stored, a new adapter redraws the page; setCurrentItem without
			// animation keeps the same photo in place.
			AlbumPhotoInfo photodata = all_list.get(photoPosition);
			Util.updateRotate(db, cr,photodata.ID);
			gallery.setAdapter(new GalleryAdapter(photoSize));
			gallery.setCurrentItem(photoPosition , false);
			break;
		//編集
		case 7:
			Util.getExtention(all_list.get(photoPosition).ID).toLowerCase();
			// Removing dialog 2 forces onCreateDialog to build it again for the current photo.
			removeDialog(2);
			showDialog(2);
			break;
		case 8:
			// Same reason as dialog 2: the information must describe the current photo.
			removeDialog(6);
			showDialog(6);
			break;
		case 3:
			AlertDialog.Builder dialog3 = new AlertDialog.Builder(me);
			dialog3.setMessage(R.string.album_cover_set_alert);
			dialog3.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					AlbumPhotoInfo info = all_list.get(photoPosition);
					String filePath = info.ID;
					
					// The cover is kept in preferences named after the album table, under
					// COVER_PATH.
					SharedPreferences pref = getSharedPreferences(table_id, MODE_PRIVATE);
					pref.edit().putString("COVER_PATH", filePath).commit();
					Toast.makeText(me, R.string.album_cover_set_result, Toast.LENGTH_SHORT).show();
				}
			});
			dialog3.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface, int paramInt) {
					paramDialogInterface.dismiss();
				}
			});
			dialog3.create().show();
			break;
		case 4:
			AlertDialog.Builder alert = new AlertDialog.Builder(me);
			alert.setMessage(getString(R.string.set_wallpaper_alert));
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
					try {
						AlbumPhotoInfo info = all_list.get(photoPosition);
						String filePath = info.ID;
						// The wallpaper is the screen-sized decode, not the full file; the
						// finished toast appears whether or not a bitmap was set.
						Bitmap bmp = getRotateImage(info);
						if(bmp != null){
							myWallpaperManager.setBitmap(bmp);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					Toast.makeText(me, R.string.set_wallpaper_finish, Toast.LENGTH_SHORT).show();
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.create().show();
			break;
		case 5:
			showDialog(1);
			break;
		case 9:
			AlbumPhotoInfo info = all_list.get(photoPosition);
			String ID2 = info.ID;
			Intent photoIntent = new Intent();
			photoIntent.setType("image/*");
			photoIntent.setAction(Intent.ACTION_SEND);
			File file = new File(ID2);
			// Share only when the file exists; the result comes back as request 6293 to
			// onActivityResult.
			if (file.exists()) {
				photoIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				startActivityForResult(photoIntent, 6293);
			}
			break;
		case 10:
			sPre = getSharedPreferences("SLIDESHOW", MODE_PRIVATE);
			editor = sPre.edit();
			// Order 1 is the default when nothing was stored.
			checkedItem = sPre.getInt("SLIDESHOWORDER", 1);
			AlertDialog.Builder slideOrderDialog = new AlertDialog.Builder(me);
			slideOrderDialog.setTitle(R.string.slideshow_order);
			CharSequence rostringList[] = { getString(R.string.slideshow_order1), getString(R.string.slideshow_order2) };
			slideOrderDialog.setSingleChoiceItems(rostringList, checkedItem,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					editor.putInt("SLIDESHOWORDER", which).commit();
					dialog.dismiss();
				}
			});
			slideOrderDialog.create().show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**アルバム作成、ソートに渡しデータをまとめる*/
	public void albumMake(){
		// Hands the selected IDs to the new-album screen through mixi_Statics.checkID; SORT is
		// added only when something was selected.
		mixi_Statics.checkID = new ArrayList<String>();
		for (AlbumPhotoInfo data : check_list) {
			mixi_Statics.checkID.add(data.ID);
		}
		
		finish();
		Intent intent = new Intent();
		intent.setClass(me, mixi_Album_new.class);
		intent.putExtra("SORTDISPLAY", true);
		if(mixi_Statics.checkID.size()>0){
			intent.putExtra("SORT", true);
		}
		intent.putExtra("album_id", table_id);
		intent.putExtra("tag", album_name);
		intent.putExtra("secret", secret);
		startActivity(intent);
	}
	
	
	
	
	
	/**アルバムから写真をきりはなす*/
	public void deletePhoto(){
		// Offers removing from this album, moving to the archive, deleting the files, or going
		// back; every way out except a confirmed action resets the delete tile's image.
		AlertDialog.Builder dialog = new AlertDialog.Builder(me);
		CharSequence[] deleteMode = {getResources().getString(R.string.delete_from_album),getResources().getString(R.string.delete_archive),getResources().getString(R.string.delete_file),getResources().getString(R.string.back)};
		dialog.setItems(deleteMode,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog , int which){
				AlertDialog.Builder alert = new AlertDialog.Builder(me);
				switch(which){
				
				//アルバムから削除
				case 0:
					dialog.dismiss();
					alert.setMessage(getString(R.string.remove_alert));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							RemoveTask task = new RemoveTask();
							task.execute(0);
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog){
							dialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.create().show();
					break;
					//アーカイブアルバムへ移動(exclusionに)
				case 1:
					dialog.dismiss();
					alert.setMessage(R.string.archive_sort_alert);
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Archiving is a sort into the "exclusion" table, so it goes through
							// goToDirectory and Device_To_AlbumTable2.
							prev = new SelectedAlbumItem(0, new AlbumInfo("exclusion", "", "", ""));
							goToDirectory();
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog){
							dialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.create().show();
					break;
				case 2:
					alert.setMessage(getString(R.string.delete_from_device2 , mixi_DisplayImageAlbum3.this.check_list.size()));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Secret albums delete only their own rows; ordinary albums delete
							// rows, thumbnails and the files themselves.
							if(!(secret==null || secret.length()==0)){
								DeleteSecretTask2 task2 = new DeleteSecretTask2(); 
								task2.execute(0);
							}else{
								DeleteTask2 task1 = new DeleteTask2();
								task1.execute(0);
							}
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog){
							dialog.dismiss();
							deleteIcon.delete.setImageResource(R.drawable.delete_album);
						}
					});
					alert.create().show();
					break;
				case 3:
					dialog.dismiss();
					deleteIcon.delete.setImageResource(R.drawable.delete_album);
					break;
				}
			}
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				dialog.dismiss();
				deleteIcon.delete.setImageResource(R.drawable.delete_album);
			}
		});
		dialog.create().show();
	}
	
	/**シークレットが長押し削除するときの処理*/
	public void deletePhotoSecret(){
		// Delete path for secret albums: one confirmation, then DeleteSecretTask2.
		AlertDialog.Builder alert = new AlertDialog.Builder(me);
		alert.setMessage(getString(R.string.delete_from_device2 , check_list.size()));
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DeleteSecretTask2 task2 = new DeleteSecretTask2(); 
				task2.execute(0);
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteIcon.delete.setImageResource(R.drawable.delete_album);
			}
		});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				dialog.dismiss();
				deleteIcon.delete.setImageResource(R.drawable.delete_album);
			}
		});
		alert.create().show();
	}
	
	/**シークレット　解除ボタンが押されたときの処理*/
	public void secretKaijo(){
		// Moving back out of a secret album is allowed for 1 to 20 photos; more, or none, only
		// shows a toast.
		if(check_list.size()>0 && check_list.size()<=20){
			AlertDialog.Builder alert = new AlertDialog.Builder(me);
			alert.setMessage(R.string.secret_galley_back_msg);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SecretTable_To_Device task = new SecretTable_To_Device();
					task.execute(0);
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					kaijoIcon.kaijo.setImageResource(R.drawable.kaijo);
				}
			});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog){
					dialog.dismiss();
					kaijoIcon.kaijo.setImageResource(R.drawable.kaijo);
				}
			});
			alert.create().show();
		}else if(check_list.size()>20){
			ToastMaster.makeText(me, me.getResources().getString(R.string.sort_secret_alert2), Toast.LENGTH_SHORT).show();
		}else{
			ToastMaster.makeText(me, me.getResources().getString(R.string.release_nophotos), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**アルバムにして表示*/
	public void setSelect(final int position,final AlbumInfo info , final GridDeviceTagDisplayImageAlbum2 view){
		// Called when an album tile is chosen. The print tile prints the selection, "exclusion"
		// asks first, a secret target asks for its password and any other album is filled at once.
		// Before a move, undoList is pointed at the same list object as check_list; the tasks
		// later assign a new list to check_list, so undoList keeps the moved photos for UndoTask.
		try {
		// The print tile prints the checked photos; moving to the "exclusion" album asks for
		// confirmation first; other albums proceed at once.
		if("&&&PRINT".equals(info.album_id)){
			upload(10);
		}else if("exclusion".equals(info.album_id)){
			AlertDialog.Builder alert = new AlertDialog.Builder(me);
			alert.setMessage(R.string.archive_sort_alert);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prev = new SelectedAlbumItem(position,info);
					
					if (prev != null && prev.info != null && view!=null) {
						currentView = view;
						undoList = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
						undoAlbumId = "";
						undoArchiveflg = false;
						
						undoList = check_list;
						undoAlbumId = info.album_id;

						goToDirectory();
					}else {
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
			alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog){
					dialog.dismiss();
					view.archive.setImageResource(R.drawable.archive_album);
					view.defalt.setImageResource(R.drawable.album_archive);
				}
			});
			alert.create().show();
		}else{
			prev = new SelectedAlbumItem(position,info);
			
			if (prev != null && prev.info != null && view!=null) {
				currentView = view;
				undoList = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
				undoAlbumId = "";
				undoArchiveflg = false;
				
				undoList = check_list;
				undoAlbumId = info.album_id;
				
				// A secret target accepts at most 20 photos, the same limit as moving them back
				// out.
				if(prev.info.secret!=null && prev.info.secret.length()>0){
					if(check_list.size()>20){
						Toast.makeText(me, R.string.sort_secret_alert, Toast.LENGTH_SHORT).show();
					}else{
						password = prev.info.secret;
						showDialog(0);
					}
				}else{
					goToDirectory();
				}
			}else {
				ToastMaster.makeText(me, me.getResources().getString(R.string.select_noalbum), Toast.LENGTH_SHORT).show();
			}
		}
		}catch(NullPointerException e){
			// A missing view or field rebuilds the strip and still remembers the chosen tile.
			e.printStackTrace();
			InitialView task = new InitialView();
			task.execute(0);
			prev = new SelectedAlbumItem(position,info);
		}
	}


	
	/**
	 * prev must be set before this runs. Logs the sort and, when online, posts the setting log on
	 * its own thread, then starts the copy into the chosen table: the secret path for a target
	 * with a secret, the ordinary one for anything but the print tile.
	 */
	private void goToDirectory(){
		
		//flurryのデータ
		new Thread(new Runnable(){
			@Override
			public void run() {
				FlurryAgent.logEvent("sort_num", flurryMap);
			}
		}).start();
		
		if(HttpUtil.isConnected(me)){
			new Thread(new Runnable(){
				@Override
				public void run() {
					logPost();
				}
			}).start();
		}
		
		String album_id = prev.info.album_id;
		if(prev.info.secret!=null && prev.info.secret.length()!=0){
			//シークレットの時
			Device_To_SecretTable task = new Device_To_SecretTable(album_id);
			task.execute(0);
		}else{
			// The "&&&PRINT" tile is printed in setSelect and never moved.
			if(!album_id.equals("&&&PRINT")){
				Device_To_AlbumTable2 task = new Device_To_AlbumTable2(album_id);
				task.execute(0);
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the log Uri and failure count, so dialogs shown after recreation still have them.
		super.onSaveInstanceState(outState);
		if(logUri != null)
			outState.putParcelable("KEY_LOG_URI", logUri);
		outState.putInt("KEY_SIZE", size);
	}
	
	
	/**
	 * 全選択バーON
	 */
	private void seiriModeOn(){
		// Sort mode on: the mode bar slides in with mode 0, whose end handler slides in the sort
		// bar and, for ordinary albums, the undo and next-album buttons; the page buttons slide
		// out.
		slideIn2(mode_bg, 400,0);
		
		sort_device.setBackgroundColor(0xffffffff);
		photo_sort.setImageResource(R.drawable.seiri_on);
		comment_btn.setVisibility(View.GONE);
		check_count.setVisibility(View.VISIBLE);
		slideOut(next_btn);
		slideOut(prev_btn);
		slideOut(slideshow_btn);
		slideOut(full_btn);
		
	}
	
	/**
	 * 全選択バーOFF
	 */
	private void seiriModeOff(){
		
		// Sort mode off. FooterAnimationListener chains on each view's tag and the mode number:
		// ending with mode 0 on a tag "11" view slides the mode bar out with mode 5, whose end
		// clears the selection and rebuilds the strip. Mode 99 chains nothing.
		slideOut2(seiri, 400,0);
		if(secret == null || secret.length() == 0){
			slideOut2(undo_btn, 400,2);
			slideOut2(next_arrow, 400,99);
		}
		
		sort_device.setBackgroundColor(0);
		photo_sort.setImageResource(R.drawable.seiri);
		comment_btn.setVisibility(View.VISIBLE);
		check_count.setVisibility(View.GONE);
		// Every page framed blue goes back to white, and the list restarts empty.
		if(selectList.size() > 0){
			for(ImageView view : selectList){
				view.setBackgroundResource(R.drawable.image_detail_bg_white);
			}
		}
		selectList = new ArrayList<ImageView>();
		slideIn(next_btn);
		slideIn(prev_btn);
		slideIn(slideshow_btn);
		slideIn(full_btn);
		
	}
	/**
	 * 全選択バーON
	 */
	private void uploadModeOn(){
		// Upload mode on: mode 1 makes the mode bar's end handler slide in the upload bar.
		slideIn2(mode_bg, 400,1);
		
		upload_btn.setBackgroundColor(0xffffffff);
		upload_img.setImageResource(R.drawable.update_on);
		comment_btn.setVisibility(View.GONE);
		check_count.setVisibility(View.VISIBLE);
		slideOut(next_btn);
		slideOut(prev_btn);
		slideOut(slideshow_btn);
		slideOut(full_btn);
		
	}
	
	/**
	 * 全選択バーOFF
	 */
	private void uploadModeOff(){
		
		// Upload mode off: mode 1 on the upload bar's slide-out chains the mode bar's slide-out
		// with mode 5, as in seiriModeOff.
		slideOut2(upload, 400,1);
		
		upload_btn.setBackgroundColor(0);
		upload_img.setImageResource(R.drawable.update_);
		comment_btn.setVisibility(View.GONE);
		check_count.setVisibility(View.VISIBLE);

		if(selectList.size() > 0){
			for(ImageView view : selectList){
				view.setBackgroundResource(R.drawable.image_detail_bg_white);
			}
		}
		selectList = new ArrayList<ImageView>();
		slideOut(next_btn);
		slideOut(prev_btn);
		slideOut(slideshow_btn);
		slideOut(full_btn);
	}
	
	/**
	 * 全選択バーOFF
	 */
	private void seiriToUpload(){
		
		// Switch from sorting to uploading: mode 3 ends by sliding in the upload bar, and mode 2
		// on the other bars rebuilds the strip.
		slideOut2(seiri, 400,3);
		if(secret == null || secret.length() == 0){
			slideOut2(undo_btn, 400,2);
			slideOut2(next_arrow, 400,2);
		}
		sort_device.setBackgroundColor(0);
		photo_sort.setImageResource(R.drawable.seiri);
		
		upload_btn.setBackgroundColor(0xffffffff);
		upload_img.setImageResource(R.drawable.update_on);
		
	}
	
	/**
	 * 全選択バーOFF
	 */
	private void uploadToseiri(){
		// Switch from uploading to sorting: mode 4 ends by sliding in the sort bar and its
		// buttons.
		slideOut2(upload, 400,4);
		
		sort_device.setBackgroundColor(0xffffffff);
		photo_sort.setImageResource(R.drawable.seiri_on);
		
		upload_btn.setBackgroundColor(0);
		upload_img.setImageResource(R.drawable.update_);
		
	}

	 // view tag: "10" = bottom, "11" = right, "12" = left
	 private void slideIn2(final View v,int time,int mode){
		 // The offset is the view's own size in the direction of its tag, so a 120-px tall "10"
		 // view starts 120 px below; before layout the size is 0 and the view does not move. The
		 // mode is handed to FooterAnimationListener to pick what to chain next.
		 v.setVisibility(View.INVISIBLE); 
		 float x = 0;
		 float y = 0;
		 String tag = v.getTag().toString();
		 if("10".equals(tag)){
			 x = 0;
			 y = v.getHeight();
			 v.setPadding(0, 0, 0, 0);
		 }else if("11".equals(tag)){
			 
			 x = v.getWidth();
			 y = 0;
			 v.setPadding(0, 0, 0, 0);
		 }else if("12".equals(tag)){
			 x = v.getWidth() * -1;
			 y = 0;
			 v.setPadding(0, 0, 0, 0);
		 }

		    TranslateAnimation trans = new TranslateAnimation(x, 0 , y, 0);
		 trans.setDuration(time);//duration
		 trans.setFillAfter(false);
		 trans.setFillBefore(true);
		 
		 trans.setAnimationListener(new FooterAnimationListener(v, true,mode));
		v.startAnimation(trans);
	 } 
	 /**
	  * Mirror of slideIn2: the view slides away by its own size, and the listener then shifts its
	  * content out by padding.
	  */
	 private void slideOut2(final View v, int time,int mode){
		 v.setVisibility(View.INVISIBLE); 
		 float x = 0;
		 float y = 0;
		 String tag = v.getTag().toString();
		 if("10".equals(tag)){
			 x = 0;
			 y = v.getHeight();
		 }else if("11".equals(tag)){
			 x = v.getWidth();
			 y = 0;
		 }else if("12".equals(tag)){
			 x = v.getWidth() * -1;
			 y = 0;
		 }
			TranslateAnimation trans = new TranslateAnimation(0, x, 0, y);

		 trans.setDuration(time);//duration
		 trans.setFillAfter(false);
		 trans.setFillBefore(true);
		 trans.setAnimationListener(new FooterAnimationListener(v, false,mode));
		 v.startAnimation(trans);
	 }   
	 
	 /**
	  * Vertical slide-in by the view's height over 200 ms, used to bring a mode bar back after a
	  * scroll hid it.
	  */
	 private void slideIn3(final View v){
		 v.setVisibility(View.INVISIBLE); 
		 float y = v.getHeight();
		 v.setPadding(0, 0, 0, 0);
			 TranslateAnimation trans = new TranslateAnimation(0, 0, y, 0);
		 trans.setDuration(200);//duration
		 trans.setFillAfter(false);
		 trans.setFillBefore(true);
		 trans.setAnimationListener(new FooterAnimationListener2(v, true));
		 v.startAnimation(trans);
	 } 
	 
	 /**
	  * Vertical slide-out by the view's height; FooterAnimationListener2 then hides the bars when
	  * the mode background goes.
	  */
	 private void slideOut3(final View v){
		 v.setVisibility(View.INVISIBLE); 
		 float x = 0;
		 float y = v.getHeight();
		 TranslateAnimation trans = new TranslateAnimation(0, x, 0, y);
		 trans.setDuration(200);//duration
		 trans.setFillAfter(false);
		 trans.setFillBefore(true);
		 trans.setAnimationListener(new FooterAnimationListener2(v, false));
		 v.startAnimation(trans);
	 }	
		
	/*
	 * 写真をアップロード
	 */
	private void upload(int SNSMODE){
		
		// Nothing is done without a selection. checkID collects only photos whose mixi_album is
		// empty, that is, local files, while the SNS and print screens also get the whole
		// check_list through mixi_Statics.
		if(check_list == null){
			return;
		}else{
			if(check_list.size() <= 0){
				return;
			}
		
		}
		
		FlurryWrapper.putOneData("cflog_snsmode", "SNSMODE", Def.getSnsString(SNSMODE));
		FlurryWrapper.putOneData("cflog_snsmode_"+Def.getSnsString(SNSMODE), "IMAGE_CNT", Integer.toString(check_list.size()));
		
		ArrayList<String> checkID = new ArrayList<String>();
		for(int i = 0;i<check_list.size();i++){
			AlbumPhotoInfo info = check_list.get(i);
			if(info.ID != null){
				if(info.mixi_album.equals("")){
					checkID.add(info.ID);
				}
			}
		}
		
		// This local count shadows the field size.
		int size = check_list.size();
		if(size > 0){
			//アップロード
			Intent intent = null;
			// Codes 1, 2, 3 and 8 open the upload screen and 10 the print preview, both closing
			// this screen; 6 and 7 hand the local files to another app by package with request
			// codes 1001 and 1002; 99 offers a plain share of the files that still exist.
			switch(SNSMODE){
			case 1:
			case 2:
			case 3:
			case 8:
				finish();
				
				mixi_Statics.checkID = checkID;
				mixi_Statics.check_list = check_list;
				intent= new Intent(me,SnsUploadBasic.class);
				intent.putExtra("SNSMODE",SNSMODE);
				intent.putExtra("tag", album_name);
				intent.putExtra("album_id", table_id);
				intent.putExtra("device", true);
				intent.putExtra("secret", secret);
				if(secret != null && secret.length() > 0)
					intent.putExtra("SECRETFLG",true);
				startActivity(intent);
			break;
			case 10:
				finish();
				mixi_Statics.checkID = checkID;
				mixi_Statics.check_list = check_list;
				
				intent = new Intent(me,PrintPreviewActivity.class);
				intent.putExtra("individual", true);
				intent.putExtra("SNSMODE",SNSMODE);
				intent.putExtra("tag", album_name);
				intent.putExtra("album_id", table_id);
				intent.putExtra("device", true);
				intent.putExtra("secret", secret);
				if(secret != null && secret.length() > 0)
					intent.putExtra("SECRETFLG",true);
				startActivity(intent);
				break;
				
			case 6:
				IntentOtherApp.intentSelection(this, intent, "jp.naver.line.android", checkID, 1001, R.string.not_found_line_app);
				break;
			case 7:
				IntentOtherApp.intentSelection(this, intent, "com.kakao.talk", checkID, 1002, R.string.not_found_kakao_app);
				break;
			case 99:
				intent = new Intent();
				intent.setType("image/*");
				// Several files go as one ACTION_SEND_MULTIPLE with a list of file Uris, and
				// nothing starts if none exists.
				if(checkID.size() > 1){
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					
					ArrayList<Uri> uris = new ArrayList<Uri>();
					for(String ID : checkID){
						File file = new File(ID);
						if(file.exists()){
							uris.add(Uri.fromFile(file));
						}
					}
					
					if(uris.size() > 0){
						intent.putExtra(Intent.EXTRA_STREAM, uris);
						startActivity(intent);
					}
				}else{
					intent.setAction(Intent.ACTION_SEND);
					File file = new File(checkID.get(0));
					if(file.exists()){
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						startActivity(intent);
					}
				}
				
				break;
			
			}
		}else{
			ToastMaster.makeText(me,me.getResources().getString(R.string.upload_nophotos),Toast.LENGTH_SHORT).show();
		}
		


	}
	
	/**
	 * アルバムに移動
	 */
	private void moveToSecretAlbum(){
		// Called once the move into a secret album is done: clears the selection everywhere,
		// closes this screen and opens the target album from prev. The directory screen gets the
		// target's password as its secret; the calendar screen gets this screen's own secret.
		check_list = new ArrayList<AlbumPhotoInfo>();
		mixi_Statics.checkID = new ArrayList<String>();
		mixi_Statics.check_list = new ArrayList<AlbumPhotoInfo>();
		check_count.setText("0");
		check_count.setVisibility(View.GONE);
		finish();
		
		Intent intent = new Intent();
		
		boolean isDeviceList = getSharedPreferences("DISPLAY", 0).getBoolean("DEVICE_REF_MODE", true);
		if(isDeviceList){
			intent.setClass(me, mixi_Album_Directory3.class);
			intent.putExtra("set", false);
			intent.putExtra("tag", prev.info.name);
			intent.putExtra("album_id", prev.info.album_id);
			intent.putExtra("device", true);
			intent.putExtra("secret", password);
			
			if(needClear == true)
				ParamCacheManager.clearGridCache();
			
		} else{
			intent.setClass(getApplicationContext(), mixi_Album_Cal.class);
			intent.putExtra("tag", prev.info.name);
			intent.putExtra("album_id", prev.info.album_id);
			intent.putExtra("secret", secret);
		
			Date date = null;
			SimpleDateFormat dbFormatter = Util.getDbFormatter();
			try {
				date = dbFormatter.parse(all_list.get(photoPosition).date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar calendar = GregorianCalendar.getInstance();
			if(date != null){
				calendar.setTime(date);
			}
			int year = calendar.get(Calendar.YEAR);
			//note that Calendar.MONTH starts from zero
			int month = calendar.get(Calendar.MONTH);
			//表示月に応じて指定する年、月を変化させる。
			intent.putExtra("KEY_CURRENT_YEAR", year);
			intent.putExtra("KEY_CURRENT_MONTH", month);
		}
		
		startActivity(intent);
	}
	
	/**
	 * アルバム設定のログを送信
	 */
	private void logPost(){
		// Posts only when a user id has been stored; no result is read.
		String usrId = getSharedPreferences("USRINFO", 0).getString("USRID", "");
		if(usrId != null && usrId.length() > 0){
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("user_id", usrId);
			map.put("device", getString(R.string.device));
			map.put("app_id", getString(R.string.app_id));
			HttpUtil httpUtil = new HttpUtil(me);
			httpUtil.doPost("/log/make-album-setting/", httpUtil.createParamater(map));
		}
	}
	
	
	/**
	 * スライドショーのイベント
	 *
	 */
	public class ContinuouslyDown extends AsyncTask<Void, Void, Void> {
		// ループ処理に使うハンドラ
		private Handler handler = new Handler();

		/**
		 * Auto-steps backward: the stop image is shown while it runs, and the prev image comes
		 * back on cancel or on normal end.
		 */
		@Override
		protected void onPreExecute() {
			// ボタンの画像を変更
			prev_image.setImageResource(R.drawable.stop);
			super.onPreExecute();
		}

		/**
		 * Sleeps SLIDEINTERVAL, stops at the first photo, and otherwise posts a move one page back
		 * to the UI thread. cancel(true) interrupts the sleep, which ends the loop through the
		 * InterruptedException.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// タスクがキャンセルされない限り繰り返す
			while (!isCancelled()) {
				try {
					// 時間待ち
					Thread.sleep(SLIDEINTERVAL);
				} catch (InterruptedException e) {
					// 時間待ちの途中でキャンセルされた場合は終了
					break;
				}
				// photoPosition is read from this thread; it changes only when onPageSelected runs
				// after the posted move.
				if(photoPosition == 0){
					break;
				}
				// ループ処理に使うハンドラ
				handler.post(new Runnable() {
					@Override
					public void run() {
						gallery.setCurrentItem(photoPosition-1);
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
	 * Auto-steps forward; the mirror of ContinuouslyDown.
	 */
	public class ContinuouslyUp extends AsyncTask<Void, Void, Void> {
		// ループ処理に使うハンドラ
		private Handler handler = new Handler();

		@Override
		protected void onPreExecute() {
			// ボタンの画像を変更
			next_image.setImageResource(R.drawable.stop);
			super.onPreExecute();
		}

		/**
		 * With photoSize 10 the loop ends once the pager reaches index 9; each turn waits
		 * SLIDEINTERVAL before checking.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// タスクがキャンセルされない限り繰り返す
			while (!isCancelled()) {
				try {
					// 時間待ち
					Thread.sleep(SLIDEINTERVAL);
				} catch (InterruptedException e) {
					// 時間待ちの途中でキャンセルされた場合は終了
					break;
				}
				// Stops once the pager is on the last photo.
				if(photoPosition == photoSize - 1){
					break;
				}
				// ループ処理に使うハンドラ
				handler.post(new Runnable() {
					@Override
					public void run() {
						gallery.setCurrentItem(photoPosition+1);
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
	 * Any touch stops auto-stepping, shows the bars and sets scrollStop so that the next scroll
	 * does not hide them again; returning false does not consume the touch.
	 */
	@Override
	public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {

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
	
	
	/*
	 * 受け取ったdatを変換して今表示しているオブジェクトに投入
	 */
	public void onDateSet(int year, int monthOfYear, int dayOfMonth,
			int hourOfDay, int min, int sec) {
		// Applies a date chosen in dialog 2 to the current photo. Util.updateDateTime receives the
		// month 0-based and returns the photo's new ID, or "" on failure; the 14-digit string uses
		// the month as given, so 2013, 4, 5, 9, 7, 3 becomes "20130405090703". On success the
		// entry gets the new ID, the pager is rebuilt and the date line reloaded.
		if(all_list == null || all_list.size() <= photoPosition){
			// A position past the list ends the screen instead.
			back();
			return ;
		}
		String result = "";
		AlbumPhotoInfo target = all_list.get(photoPosition);
		if(target != null){
			result = Util.updateDateTime(db, cr, target, year, monthOfYear - 1, dayOfMonth, hourOfDay, min, sec);
			String datetime = new StringBuilder(String.format("%04d", year)).append(String.format("%02d", monthOfYear)).append(String.format("%02d", dayOfMonth))
					.append(String.format("%02d", hourOfDay)).append(String.format("%02d", min)).append(String.format("%02d", sec)).toString();
			// シークレットアルバム対応
			if(secret != null && secret.length() > 0)
			{
				// Secret albums keep their dates in the album table, so it is updated as well.
				DatabaseHelper.updateAlbumDate(db, table_id, target.ID, datetime);
			}
			if(!result.equals("")){
				target.ID = result;
				all_list.set(photoPosition, target);
				gallery.setAdapter(new GalleryAdapter(photoSize));
				gallery.setCurrentItem(photoPosition, false);
				if(sTask == null || sTask.getStatus() == AsyncTask.Status.FINISHED){
				}else{
					sTask.cancel(true);
			    }
				
				sTask = new SetPhotoInfo(photoPosition, dateview);
				try {
					sTask.execute(0);
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				}
				// Tells back() to clear the grid cache.
				needClear = true;
			}
		}
		if(result.equals("")){
			Toast.makeText(this, R.string.date_limit_error, Toast.LENGTH_LONG).show();
			return ;
		}

	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Before each show of dialog 2 the picker is reset to the photo's stored date: for
		// ordinary albums the last matching entry of the gallery cache, for secret ones the album
		// table. With no date it uses the current time, with the month 1-based.
		switch(id){
		case 2:
			String path = "";
			path = all_list.get(photoPosition).ID;
			AlbumPhotoInfo albuminfo = null;
			if(secret == null || secret.length() == 0){
				for(AlbumPhotoInfo info : ParamCacheManager.getGallerylist()){
					if(path.equals(info.ID)){
						albuminfo = info;
					}
				}
			}else{
				albuminfo = new AlbumPhotoInfo(path,DatabaseHelper.getAlbumDate(db, table_id, path),0);
			}			

			File file = new File(path);
			
			if(albuminfo == null || albuminfo.date.equals("")){
				Calendar calendar = GregorianCalendar.getInstance();
					((DateTimePickDialog)dialog).reset(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
							calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
							calendar.get(Calendar.SECOND));	
			}else{
				
				SimpleDateFormat dbFormatter = Util.getDbFormatter();
				
					((DateTimePickDialog)dialog).reset(Integer.parseInt(albuminfo.date.substring(0, 4)),
							Integer.parseInt(albuminfo.date.substring(4, 6)), Integer.parseInt(albuminfo.date.substring(6, 8)),
							Integer.parseInt(albuminfo.date.substring(8, 10)), Integer.parseInt(albuminfo.date.substring(10, 12)),
							Integer.parseInt(albuminfo.date.substring(12, 14)));
				
			}
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}	
	}	
	
	/**
	 * 外部アプリ連携からの帰りの処理
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if(resultCode == RESULT_OK){
			switch(requestCode){
			case 1001:
			case 1002:
			// 1001 and 1002 are the request codes passed for LINE and KakaoTalk in upload; on
			// success the stored selection is cleared and the screen rebuilt on the photo shown.
			case 6293:
				// Clears the stored IDs, then rebuilds the whole screen at the photo that was
				// shown; all_list is not reloaded, since getPosition loads it only while empty.
				mixi_Statics.checkID = null;
				getIntent().putExtra("AlbumPhotoInfo", all_list.get(photoPosition));
				customonCreate();
				break;
			}	
		}

	}


	/**
	 * Adds or removes a favorite in favorite_album inside one transaction and updates the favorite
	 * list kept in mixi_Statics; the position is fixed when the task is made. The progress dialog
	 * is created but never shown.
	 */
	private class DBFavorite extends AsyncTask<Integer, Void, Integer> {

		private ProgressDialog progress;
		private int position;

		public DBFavorite(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			progress = new ProgressDialog(me);
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			db.beginTransaction();
			try {

				AlbumPhotoInfo info = all_list.get(position);
				String filePath = info.ID;

				AlbumPhotoInfo data = new AlbumPhotoInfo(info.ID, "", 0);

				// 1 deletes the row matching path, mixi_album and mixi_owner; 0 inserts all seven
				// columns in the table's column order.
				switch (params[0]) {
				case 1:
					// お気に入りから外す
					StringBuffer query = new StringBuffer();
					query.append("delete from favorite_album");
					query.append(" where id = ?");
					query.append(" and mixi_album = ?");
					query.append(" and mixi_owner = ?;");

					SQLiteStatement sql = db
							.compileStatement(query.toString());
					sql.bindString(1, String.valueOf(filePath));
					sql.bindString(2, String.valueOf(info.mixi_album));
					sql.bindString(3, String.valueOf(info.mixi_owner));

					sql.executeInsert();
					sql.close();

					List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();

					for (int i = 0; i < list.size(); i++) {
						AlbumPhotoInfo comp = list.get(i);
						if(comp.ID.equals(data.ID) && comp.mixi_album.equals(data.mixi_album)){
							list.remove(i);
						}
					}

					mixi_Statics.setFavlist(list);
					break;
				case 0:
					SQLiteStatement sql2 = db.compileStatement(
							"insert into favorite_album values (?,?,?,?,?,?,?);");
					sql2.bindString(1, filePath);
					sql2.bindString(2, info.mixi_album);
					sql2.bindString(3, info.mixi_owner);
					sql2.bindString(4, info.date);
					sql2.bindString(5, info.largeImageUrl);
					sql2.bindString(6, info.thumbnailUrl);
					sql2.bindString(7, info.numFavorites);
					sql2.executeInsert();
					sql2.close();

					mixi_Statics.addFavlist(data);
					break;

				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return null;
		}

		@Override
		public void onPostExecute(Integer result) {
			progress.dismiss();
		}
	}

	/**
	 * Deletes the selected photos' rows from this secret table in one transaction, matching both
	 * ID and date, and drops their cache entries; the files themselves are not touched here. The
	 * UI then drops them from all_list, and when none are left, clears the album's preferences and
	 * opens the album list.
	 */
	private class DeleteSecretTask2 extends AsyncTask<Integer, Void, Integer> {

		private ProgressDialog progress;

		@Override
		public void onPreExecute() {
			progress = new ProgressDialog(me);
			progress.setMessage(getResources().getString(R.string.progress));
			progress.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			db.beginTransaction();

			// One statement is compiled and rebound for each photo.
			SQLiteStatement sql3 = db.compileStatement("delete from " + table_id + " where id = ? and date = ?");

			for (AlbumPhotoInfo info : check_list) {
				sql3.clearBindings();
				sql3.bindString(1, info.ID);
				sql3.bindString(2, info.date);
				sql3.executeInsert();

				ParamCacheManager.removeLatestData(new String[] { info.ID }, db);
			}

			sql3.close();

			db.setTransactionSuccessful();
			db.endTransaction();


			if (check_list == null || check_list.size() <= 0)
				return null;

			List<String> removeIds = new ArrayList<String>();
			for (AlbumPhotoInfo album : check_list) {
				removeIds.add(album.ID);
			}

			ParamCacheManager.removeLatestData(removeIds.toArray(new String[] {}), db);

			return null;
		}

		@Override
		public void onPostExecute(Integer result) {
			progress.dismiss();


			check_count.setText("0");
			undoList =  new ArrayList<AlbumPhotoInfo>();
			undoAlbumId = "";
			undoFlg = false;
			undo_img.setImageResource(R.drawable.undo_btn_0);
			deleteIcon.delete.setImageResource(R.drawable.delete_album_0);

			for (AlbumPhotoInfo info : check_list) {

				// Removal uses equals; photos selected by tapping are the same objects that
				// all_list holds.
				all_list.remove(info);
			}

			mixi_Statics.all_list = all_list;

			photoSize = all_list.size();

			if (photoSize == 0) {


				// The preferences named after the table, such as the cover, go with the last
				// photo.
				getSharedPreferences(table_id, MODE_PRIVATE).edit().clear().commit();

				finish();

				Intent intent = new Intent();
				intent.setClass(me, mixi_Album.class);
				startActivity(intent);
			} else {

				gallery.setAdapter(new GalleryAdapter(photoSize));

				// The pager starts again at the first photo after a delete.
				photoPosition = 0;

				gallery.setCurrentItem(photoPosition);

				sTask = new SetPhotoInfo(photoPosition, dateview);
				sTask.execute(0);

			}

			check_list = new ArrayList<AlbumPhotoInfo>();

			Toast.makeText(me, R.string.delete_photo, Toast.LENGTH_SHORT)
					.show();

		}

	}

	// 写真の削除を行う
	private class DeleteTask2 extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * Deletes each selected local photo from every album table that has no secret and from
		 * exclusion2; when the argument is 0 it also deletes the mini and micro thumbnail files,
		 * the thumbnail rows, the cache entries, the MediaStore row and the file. It locks on the
		 * activity like RemoveTask and UndoTask, so these writes do not interleave.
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
				try {

					for (AlbumPhotoInfo info : check_list) {

						String ID = info.ID;
						String filePath = ID;

						// 全ての端末内非表示アルバムから除外する
						String sql = "select * from album_table";
						Cursor c = db.rawQuery(sql, null);

						if (c != null) {
							if (c.moveToFirst()) {
								do {

									String secret = c.getString(c.getColumnIndex("secret"));
									// continue in a do-while jumps to the moveToNext test, so the
									// cursor still advances past a secret album.
									if (secret.length() != 0)
										continue;

									StringBuffer query = new StringBuffer();
									query.append("delete from ");
									query.append(c.getString(c
											.getColumnIndex("table_id")));
									query.append(" where id = ?");
									query.append(" and ");
									query.append("mixi_album =\"");
									query.append("");
									query.append("\" and ");
									query.append("mixi_owner =\"");
									query.append("");
									query.append("\";");

									SQLiteStatement sql2 = db
											.compileStatement(query.toString());

									sql2.bindString(1, filePath);
									sql2.execute();
									sql2.close();
								} while (c.moveToNext());
							}
							c.close();
						}

						DatabaseHelper.delete_from_exclusion2(db, filePath);

						// Each photo's file work is in its own try, so one failure does not stop
						// the rest; the database transaction is committed after the loop.
						if (params[0] == 0) {

							try {

								StringBuilder statment = new StringBuilder();
							      statment.append(MediaStore.Images.Media.DATA).append(" = ?");
							      String s = statment.toString();
									c = cr.query(
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											null,
											s,
											new String[] { filePath },
											MediaStore.Images.ImageColumns.DATE_TAKEN
													+ " DESC");


								if (c != null && c.moveToFirst()) {

									long id = c.getLong(c
											.getColumnIndex(MediaStore.Images.ImageColumns._ID));
									// ミニサムネイルの削除

									String imgPathMINI = "";
									String[] projection1 = new String[] { MediaStore.Images.Thumbnails.DATA };
									Cursor cursor = MediaStore.Images.Thumbnails
											.queryMiniThumbnail(
													cr,
													id,
													MediaStore.Images.Thumbnails.MINI_KIND,
													projection1);

									if (cursor != null) {
										if (cursor.moveToFirst()) {
											imgPathMINI = cursor
													.getString(cursor
															.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
										}
										cursor.close();
									}

									// マイクロサムネイルの削除

									String imgPathMICRO = "";
									String[] projection2 = new String[] { MediaStore.Images.Thumbnails.DATA };
									cursor = MediaStore.Images.Thumbnails
											.queryMiniThumbnail(
													cr,
													id,
													MediaStore.Images.Thumbnails.MICRO_KIND,
													projection2);
									if (cursor != null) {
										if (cursor.moveToFirst()) {

											imgPathMICRO = cursor
													.getString(cursor
															.getColumnIndex(MediaStore.Images.Thumbnails.DATA));

										}
										cursor.close();
									}

									File del = new File(imgPathMINI);
									if (del.exists())
										del.delete();

									del = new File(imgPathMICRO);
									if (del.exists())
										del.delete();

									try {
										DatabaseHelper.deleteThumbs(db, filePath);
									} catch (Exception e) {
									}




									ParamCacheManager.removeLatestData(new String[] {filePath}, db);

									Uri.Builder deleteUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
											.buildUpon();
									Uri uri = ContentUris.appendId(deleteUri,
											id).build();
									cr.delete(uri, null, null);
								}

								File file = new File(ID);
								if (file.exists())
									file.delete();

								if (c != null) {
									c.close();
								}

							} catch (Exception e) {
								e.printStackTrace();
							}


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

			// Cached thumbnails are dropped so deleted photos do not show again.
			ImageCache.Thumbclear();

			check_count.setText("0");
			check_count.setVisibility(View.GONE);
			undoList =  new ArrayList<AlbumPhotoInfo>();
			undoAlbumId = "";
			undoFlg = false;
			undo_img.setImageResource(R.drawable.undo_btn_0);
			deleteIcon.delete.setImageResource(R.drawable.delete_album_0);

			for (AlbumPhotoInfo info : check_list) {
				all_list.remove(info);
			}

			mixi_Statics.all_list = all_list;

			photoSize = all_list.size();

			if (photoSize == 0) {
				finish();
				Intent intent = new Intent();
				intent.setClass(me, mixi_Album.class);
				startActivity(intent);
			} else {

				gallery.setAdapter(new GalleryAdapter(photoSize));

				photoPosition = 0;


				gallery.setCurrentItem(photoPosition);
				sTask = new SetPhotoInfo(photoPosition, dateview);
				sTask.execute(0);
			}

			check_list =  new ArrayList<AlbumPhotoInfo>();

			Toast.makeText(me, R.string.delete_photo, Toast.LENGTH_SHORT)
					.show();

		}
	}
	  /**
	   * 選択された画像をアルバムテーブルに保存するクラス
	   */ 

	 private class Device_To_AlbumTable2 extends AsyncTask<Integer, Integer, Integer>{
      	/**
      	 * Inserts the selected photos into table_id and then rewrites that table so each local
      	 * photo appears once. A favorite_album target also refreshes the favorite list; an
      	 * "exclusion" target also removes the photos from every album listed in album_table and
      	 * from the favorite list. The UI part then updates the chosen tile or, for "exclusion",
      	 * removes the photos from this pager.
      	 */
      	private ProgressDialog progress;
      	private String table_id = "";
        private boolean dialogFlg = false;
		private SQLiteStatement stmt;
		private Cursor cursor;
		/**
		 * A progress dialog is built only for more than 100 photos, and progress is published only
		 * then, since onProgressUpdate uses the dialog.
		 */
		private final int MAXPHOTO = 100;
		
	      public Device_To_AlbumTable2(String table_id){
	          this.table_id = table_id;
	      }
	      
	    @Override
	    protected void onPreExecute()
	    {
	    	int size = check_list.size();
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
	    protected void onProgressUpdate(Integer... values){
	    	progress.setProgress(values[0]);
	    }//doInBackgroudの中で呼ぶ。

	      @Override
	      protected Integer doInBackground(Integer... params) {
	        // 選択された画像をテーブルに格納する。
		    db.beginTransaction(); 
	    	try {
				int finishNum = 0;
				for (AlbumPhotoInfo info : check_list){
					String ID = String.valueOf(info.ID);
					// Only the ID and date are known for a device photo; the other columns are
					// stored empty.
					stmt = db.compileStatement("insert into " + table_id + " values (?,?,?,?,?,?,?);");
					  stmt.bindString(1, ID);
					  stmt.bindString(2, "");
				      stmt.bindString(3, "");
					  stmt.bindString(4, info.date);
					  stmt.bindString(5, "");
					  stmt.bindString(6, "");
					  stmt.bindString(7, "");
					  stmt.executeInsert();
				      stmt.close();					
		        	if(dialogFlg){
			        	publishProgress(++finishNum);
		        	}
				}
				//先にCursorで全ての値を読み出し、その後テーブルを作り直して挿入しなおす
				ArrayList<AlbumPhotoInfo> saveList = new ArrayList<AlbumPhotoInfo>();
				// Read back ordered by ID, so copies of the same path come out next to each other.
				cursor = db.rawQuery("select distinct * from " + table_id + " order by id DESC;", null);
  		    	if(cursor!=null){
 		    		if(cursor.moveToFirst()){
 		    			AlbumPhotoInfo info1=new AlbumPhotoInfo("","","","","","","");
		    		do{
		    			String date = cursor.getString(cursor.getColumnIndex("date"));
		    			String ID = cursor.getString(cursor.getColumnIndex("id"));
		    			String mixi_album = cursor.getString(cursor.getColumnIndex("mixi_album"));
		    			String mixi_owner = cursor.getString(cursor.getColumnIndex("mixi_owner"));
		    			String largeImageUrl = cursor.getString(cursor.getColumnIndex("largeImageUrl"));
		    			String thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnailUrl"));
		    			String numFavorites = cursor.getString(cursor.getColumnIndex("numFavorites"));
		    			
		    			
		    			//mixi_albumの有無でmixi系とそれ以外を判別
		    			if(!mixi_album.equals("")){
		    				// Rows with a mixi_album are all kept.
		    				info1 = new AlbumPhotoInfo(ID, mixi_album, mixi_owner, largeImageUrl, thumbnailUrl, numFavorites, date);
			    			saveList.add(info1);
		    			} else {
		    				//mixi以外
		    				//直前と同じIDでない場合のみ保存
		    				if(!ID.equals(info1.ID)){
			    				info1 = new AlbumPhotoInfo(ID, mixi_album, mixi_owner, largeImageUrl, thumbnailUrl, numFavorites, date);
			    				saveList.add(info1);
		    				}
		    			}
 		    		} while(cursor.moveToNext());
 		    		}
 			    	cursor.close();
 			    }
		    	//保存テーブルのデータを削除して挿入させなおす
		    	db.execSQL("DROP TABLE "+ table_id +";");
		    	db.execSQL("CREATE TABLE "+ table_id +" (id TEXT, mixi_album TEXT, mixi_owner TEXT, date TEXT, largeImageUrl TEXT, thumbnailUrl TEXT, numFavorites TEXT)");
		    	
				for(int i=0; i<saveList.size(); i++){
		    		AlbumPhotoInfo info1 = saveList.get(i);
					stmt = db.compileStatement("insert into " + table_id + " values (?,?,?,?,?,?,?);");
					  stmt.bindString(1, info1.ID);
					  stmt.bindString(2, info1.mixi_album);
				      stmt.bindString(3, info1.mixi_owner);
					  stmt.bindString(4, info1.date);
					  stmt.bindString(5, info1.largeImageUrl);
					  stmt.bindString(6, info1.thumbnailUrl);
					  stmt.bindString(7, info1.numFavorites);
					  stmt.executeInsert();
				      stmt.close();
				}
				
				//お気に入りリストを更新させる
				if(table_id.equals("favorite_album")){
					List<AlbumPhotoInfo> list = new ArrayList<AlbumPhotoInfo>();
		  		    Cursor c = db.rawQuery("select distinct * from favorite_album order by date DESC;", null);
		  		    if(c!=null){
		  		    	if(c.moveToFirst()){
		  		    		do{
		  		    			String ID = c.getString(c.getColumnIndex("id"));
		  		    			if(ID != null){
		  		    				list.add(new AlbumPhotoInfo(ID, "", 0));
		  		    			}
		  		    		} while(c.moveToNext());
		  		    	}
		  		    	c.close();
	 			    }
		  		    mixi_Statics.setFavlist(list);
				}

				//除外の場合
				if(table_id.equals("exclusion")){
					List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();
					//除外リストの値を繰り返し、全アルバムを検索し、入っているアルバムを消していく
					for(AlbumPhotoInfo info : check_list){
						String ID = String.valueOf(info.ID);
						
			            String file_path = ID;
			            String query = "select * from album_table";
				  		Cursor c = db.rawQuery(query, null);
				  		if(c!=null){
				  			if(c.moveToFirst()){
				  				do {
				  					db.delete(c.getString(c.getColumnIndex("table_id")), "id = ?", new String[]{file_path});
				  				} while(c.moveToNext());
				  			}
				  			c.close();
				  		}
			     		
			     		//お気にいりリストの中の除外リストのIDと同じものを削除していく
			     		for(int i=0; i<list.size(); i++){
			     			if(list.get(i).ID.equals(ID)){
				     			list.remove(i);
			     			}
			     		}
					}
					//更新
     				mixi_Statics.setFavlist(list);
				}
				
		    	db.setTransactionSuccessful();
	        } finally {
				db.endTransaction();
				// Reset in finally, so it happens even when a statement throws.
				mixi_Statics.deviceReuse = false;
			}
	       return null;
	      }

	    /**
	     * Resets the blue frames and the counter, shows the result and then updates either this
	     * pager for an archive or the chosen tile for any other album; check_list is replaced
	     * last, so undoList still holds the moved photos.
	     */
	    protected void onPostExecute(Integer result){
	    	if(dialogFlg)
	    		progress.dismiss();
	    	
	    	//選択画像の背景を元に戻す
	    	for(ImageView image : selectList){
				  image.setBackgroundResource(R.drawable.image_detail_bg_white);
	    	}
      	  	selectList = new ArrayList<ImageView>();
      	  	
			check_count.setText("0");
			check_count.setVisibility(View.GONE);
	    	
	    	
        	String message = "";
    		if("exclusion".equals(table_id)){
    			ParamCacheManager.clearGridCache();
        		message += getString(R.string.sort_reflection);
    			Toast.makeText(me, message, Toast.LENGTH_LONG).show();
    		} else {
	        	String album_name = getString(R.string.sort_result,prev.info.name);
	    		message += album_name;
	    		Toast.makeText(me, message, Toast.LENGTH_SHORT).show();
    		}
    		
    		
    		if("exclusion".equals(table_id)){
    			//削除アイコンのチェックを外す
    			deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
    			
    			//一時保存解除チェック
    			undoFlg = false;

			    undo_img.setImageResource(R.drawable.undo_btn_0);
    			
    			// Photos archived from exclusion2 stay in the pager list.
    			if(!"exclusion2".equals(mixi_DisplayImageAlbum3.this.table_id)){
    				//選択写真を表示写真のリストから削除
	  				for(AlbumPhotoInfo info : check_list){
	  					all_list.remove(info);
	  				}
    			}
    			//表示写真のリストをmixi_Staticsに保存
      			mixi_Statics.all_list = all_list;
      			
  				//画像の数をセット
  				photoSize = all_list.size();
      			
      		  
      			gallery.setAdapter(new GalleryAdapter(photoSize));
      			
    			if(photoPosition >= photoSize){ // 画像を全て削除した場合、要素数よりpositionが大きくなり落ちることの対処
    				photoPosition = 0;
    			}else{
	      			gallery.setCurrentItem(photoPosition);
    			}
    		}else{
    			if("favorite_album".equals(table_id)){
    				currentView.defalt.setImageResource(R.drawable.default_album);
    				currentView.fav_album.setImageResource(R.drawable.kiniiri_album);
    			    undoFlg = true;
    			    undo_img.setImageResource(R.drawable.btn_undo);
    			}else{
  				    currentView.defalt.setImageResource(R.drawable.default_album);
  					Cursor cursor;
  					String count = "0";
  					// Counts distinct rows to show on the tile.
  					cursor = db.rawQuery("select distinct * from " + table_id,null);
  			    	if(cursor!=null){
  			    		   count = String.valueOf(cursor.getCount());	
  				    	cursor.close();
  				    }
  				    currentView.cnt.setText(String.valueOf(count));
  				    // Undo becomes available after an ordinary sort, not after an archive.
  				    undoFlg = true;
  				    undo_img.setImageResource(R.drawable.btn_undo);
    			}
    		}
    		//選択画像リストを初期化
		  	check_list = new ArrayList<AlbumPhotoInfo>();
	    }
	  }
	 
	 	/** 選択したデータを秘密のフォルダにコピーし、秘密のテーブルに移す */
  private class Device_To_SecretTable extends AsyncTask<Integer, Integer, Integer>{
      private ProgressDialog progress;
      /** 追加したサムネイルの絶対パス */
      private ArrayList<String> addPsthList = new ArrayList<String>();
      /** 追加したID */
      private ArrayList<Long> addIdList = new ArrayList<Long>();
      /** チェックしているID */
      private List<String> checkID;
	  /** インサートするアルバムのID*/
      private String table_id = "";	 
      
      /**
       * IDs that failed to move, taken from the map returned by DatabaseHelper.device2Secret.
       */
      private List<String> failedList = new LinkedList<String>();

      /** 正常終了のコード */
      static final int SUCCESS = 0;

      private File logFile;

      
      /**
       * 
       * @param table_id コピー先のテーブル
       */
      public Device_To_SecretTable(String table_id){
		  this.table_id = table_id;
      }
	    
	  @Override
	  protected void onPreExecute()
	  {
    	progress = new ProgressDialog(me);
        progress.setTitle("Please wait");
        progress.setMessage("Loading data...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCancelable(false);
        progress.setMax(check_list.size());
        progress.setProgress(0);
        progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        progress.show();		       
	  }
	  
	  protected void onProgressUpdate(Integer... values){
	    	progress.setProgress(values[0]);
	  }//doInBackgroudの中で呼ぶ。

      /**
       * Collects the selected IDs, tries up to five times to open a gzip log named by the current
       * milliseconds, and then lets DatabaseHelper.device2Secret copy the photos into the secret
       * table while it reports progress through the listener. The result is always SUCCESS;
       * failures come back in failedList and d2sErrorNo.
       */
      @Override
      protected Integer doInBackground(Integer... params) {
          checkID = new LinkedList<String>();
          for (AlbumPhotoInfo info : check_list){
              checkID.add(info.ID);
          }              
          
          AsyncTaskProgressListener listener = new AsyncTaskProgressListener(){
              @Override
              public void onProgressUpdate(int progress) {
                  publishProgress(progress);
              }
          };

          /*
           * ログファイルを作成
           */
          Util.createTmpDirectory();
          PrintWriter out = null;
          OutputStream gos = null;
          // A name that already exists uses up one of the five tries; with no writer the move runs
          // without a log.
          for (int i = 0; i < 5 && out == null; i++) {
              logFile = new File(Def.TMP_DIRECTORY + System.currentTimeMillis() + ".gz");
              if (logFile.exists())
                  continue;
              try {
                  gos = new GZIPOutputStream(new FileOutputStream(logFile));
                  out = new PrintWriter(gos);
              } catch (FileNotFoundException e) {
                  e.printStackTrace();
              } catch (IOException e) {
                  e.printStackTrace();
              } finally {
                  // 例外発生時(out == null)のみ自前で解放、それ以外では解放しない
                  if(out == null && gos != null){
                      try {
                          gos.close();
                      } catch (IOException e1) {
                          e1.printStackTrace();
                      }
                  }
              }
          }
          // 5回リトライしても new PrintWriter() が成功しなかった場合、ログは出力しない
          if(out == null) logFile = null;

          Map<Integer, List<String>> failedListMap = DatabaseHelper.device2Secret(mixi_DisplayImageAlbum3.this.db, table_id, checkID, mixi_Statics.thumList, cr, listener, out, mixi_DisplayImageAlbum3.this);
          // Only the first entry of the returned map is read.
          failedList = failedListMap.values().iterator().next();
          d2sErrorNo = failedListMap.keySet().iterator().next();
          return Integer.valueOf(SUCCESS);
      }

      @Override
      protected void onCancelled() {
          super.onCancelled();
          rollback();
      }

      /**
       * 追加したサムネイルとIDを削除する
       */
      private void rollback(){
          // Deletion is limited to paths under DIRECTORY.
          progress.dismiss();
          try {
              if(addPsthList.size() > 0){
                  for(String path : addPsthList){
                      if(path != null && path.startsWith(DIRECTORY)){
                          File f = new File(path);   // 指定したファイルをFileオブジェクトにする
                          if (f.exists()){           // ファイルが存在するか調べる
                              f.delete();            // ファイルを削除
                          }																
                      }
                  }
              }
              if(addIdList.size() > 0){
                  for(Long id : addIdList){
                      db.delete(table_id, "id = " + id, null);
                  }
              }														
          } catch (Exception e) {
          }
      }

      
        /**
         * With IDs to move: no failures moves on to the secret album, while some failures open
         * dialog 3. With no IDs the selection is reset and dialog 4 is shown.
         */
        protected void onPostExecute(Integer result){
	    	progress.dismiss();

	        if (result == SUCCESS) {

	            // Kept so the failure dialogs can attach the log.
	            if(logFile != null) logUri = Uri.fromFile(logFile);

                if (checkID.size() > 0) {

                    //失敗数の確認
                    if(failedList.size() == 0){
                        Toast.makeText(me, R.string.sort_result_secret1 , Toast.LENGTH_SHORT).show();
                        moveToSecretAlbum();
                    }else{
                        showDialog(3);
                    }
			    } else {
				    check_list = new ArrayList<AlbumPhotoInfo>();
	  		        mixi_Statics.all_list = new ArrayList<AlbumPhotoInfo>();
	  		        mixi_Statics.checkID = new ArrayList<String>();
	  		        mixi_Statics.check_list = new ArrayList<AlbumPhotoInfo>();
	          	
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
	 * Pager adapter whose page count is fixed when it is built; each page decodes its photo on the
	 * UI thread with getRotateImage and fits it to the screen.
	 */
	public class GalleryAdapter extends PagerAdapter {

		private LayoutInflater layoutInflater = null;

		private int NUM_VIEW;

		public GalleryAdapter(int num){
			NUM_VIEW=num;
			layoutInflater =  (LayoutInflater)me.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		/**
		 * Pages that move out of the pager's range are taken out of the view tree.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			// Remove every page the pager destroys
			((ViewPager) collection).removeView((View) view);

		}

		@Override
		public void finishUpdate(View container) {

		}
		/**
		 * These fields are overwritten by each new page; the touch listener keeps its own
		 * reference to its page's image.
		 */
		private ImageView galleryimage;


		private ProgressBar progressview;
		private TextView photo_title;

		@Override
		public int getCount() {
			return NUM_VIEW;
		}

		@Override
		public Object instantiateItem(View view, int position) {
			ViewPager pager = ((ViewPager) view);
			View v = layoutInflater.inflate(R.layout.gallery_inflate, null);

			galleryimage = (ImageView)v.findViewById(R.id.image);
			progressview = (ProgressBar)v.findViewById(R.id.progress);
			photo_title = (TextView)v.findViewById(R.id.photo_title);
			progressview.setVisibility(ProgressBar.GONE);

			// Each page gets its own listener that knows its position.
			galleryimage.setOnTouchListener(new GalleryTouchListener(galleryimage,position));

			AlbumPhotoInfo data = all_list.get(position);
			Bitmap mBitmap = null;
			// Secret photos are decoded without checking for the file; ordinary photos only when
			// the file exists, so a missing file gives an empty page.
			if(secret != null && secret.length() != 0){
				mBitmap =  getRotateImage(data) ;
			}else{
				if (data.ID!=null && new File(data.ID).exists()) {
					mBitmap =  getRotateImage(data) ;
				}
			}


			if(mBitmap== null){
				galleryimage.setBackgroundColor(Color.TRANSPARENT);
				galleryimage.setImageBitmap(null);
				galleryimage.setVisibility(ImageView.VISIBLE);
			 }else{
				galleryimage.setImageBitmap(mBitmap);

				float scale ;
				// The smaller ratio fits the whole photo on screen: a 1080x810 bitmap on a
				// 1080x1920 screen gives 1.0 against 2.37, so 1.0, a 1080x810 view and a side
				// margin of 0.
				if((displayWidth/mBitmap.getWidth())<(displayheight/(mBitmap.getHeight()))){
					scale = (displayWidth/mBitmap.getWidth());
				}else{
					scale = (displayheight/(mBitmap.getHeight()));
				}



				int h_padding = (int)(displayWidth-(mBitmap.getWidth() * scale))/2 ;
				int v_padding =(int) (displayheight- (mBitmap.getHeight() * scale))/2 ;

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						(int)(mBitmap.getWidth() * scale),(int)(mBitmap.getHeight() * scale));
				// Only the side margins are applied.
				params.setMargins(h_padding, 0, h_padding, 0);
				galleryimage.setLayoutParams(params);
				galleryimage.setPadding(5, 5, 5, 5);

				galleryimage.setVisibility(ImageView.VISIBLE);

				galleryimage.setBackgroundResource(R.drawable.image_detail_bg_white);


				// A photo already in the selection gets the blue frame and is recorded in
				// selectList.
				if(check_list.size()>0){
					for(int i = 0;i < check_list.size();i++){
						AlbumPhotoInfo comp = check_list.get(i);
						if(comp.ID.equals(data.ID) && comp.mixi_album.equals(data.mixi_album)){
							galleryimage.setBackgroundResource(R.drawable.image_detail_bg_blue);
							selectList.add(galleryimage);
							break;
						}
					}
				}


			}




			((ViewPager) view).addView(v, 0);

			return v;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its own root view.
			return view == ((View) object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

	}

	/**
	 * End handler for slideIn2 and slideOut2 that chains the mode bar slides by the view's tag and
	 * a mode number: 0 sort, 1 upload, 2 rebuild the strip, 3 sort to upload, 4 upload to sort, 5
	 * clear the selection, 99 nothing more.
	 */
	private class FooterAnimationListener implements Animation.AnimationListener{

		private View v;
		private boolean visible;
		private int mode =0;

		public FooterAnimationListener (View v,boolean visible,int mode){
			this.v = v;
			this.visible = visible;
			this.mode = mode;

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(visible){
				v.setVisibility(View.VISIBLE);

				String tag = v.getTag().toString();


				// When the mode background has finished sliding in, mode 0 brings in the sort bar
				// and, for ordinary albums, its buttons; mode 1 brings in the upload bar.
				if("10".equals(tag)){
					if(mode ==0 ){
						slideIn2(seiri, 400, 2);
						if(secret == null || secret.length() == 0){
							slideIn2(undo_btn, 400, 2);
							slideIn2(next_arrow, 400, 2);
						}
						return;

					}else if (mode ==1 ){
						slideIn2(upload, 400, 2);
						return;
					}
				}
				// Once the upload bar is in, the strip is rebuilt.
				if(v == upload){
					InitialView sTask = new InitialView();
					sTask.execute(0);
				}
			}else{
				// Move the contents out of view by the view's own size
				int h_padding = v.getHeight();
				int v_padding = v.getWidth();
				// Shifts the content out by the view's own width and height while keeping the view
				// visible, so it keeps its layout space.
				v.setPadding(v_padding, h_padding,v_padding* -1,h_padding * -1);
				v.setVisibility(View.VISIBLE);
				if(mode !=99){
					String tag = v.getTag().toString();



					if("11".equals(tag)){
						if(mode ==0 ){
							slideOut2(mode_bg,400, 5);
							return;
						}else if (mode ==1 ){
							slideOut2(mode_bg,400,5);
							return;
						}else if (mode ==3 ){
							slideIn2(upload, 400, 2);
							return;
						}else if (mode ==4 ){
							slideIn2(seiri, 400, 2);
							if(secret == null || secret.length() == 0){
								slideIn2(undo_btn, 400, 2);
								slideIn2(next_arrow, 400, 2);
							}
							return;
						}else if (mode ==2 ){
							InitialView sTask = new InitialView();
							sTask.execute(0);
						}
					}else if("10".equals(tag)){
						// The mode background finishing its slide-out with mode 5 ends a mode: the
						// selection is cleared and the strip rebuilt.
						if(mode ==5 ){

							if(check_list.size() > 0){
								check_list= new ArrayList<AlbumPhotoInfo>();
								check_count.setText("0");
								check_count.setVisibility(View.INVISIBLE);
							}

							InitialView sTask = new InitialView();
							sTask.execute(0);

						}


					}

				}

			}
			// Branches that start another chained slide return before this line, leaving the flag
			// false until a later end handler reaches it.
			animeActionFlg = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Mode buttons ignore taps from here until an end handler sets the flag back.
			animeActionFlg = false;

		}

	}

	/**
	 * End handler for slideIn3 and slideOut3; a slide-out shifts the content away like
	 * FooterAnimationListener.
	 */
	private class FooterAnimationListener2 implements Animation.AnimationListener{

		private View v;
		private boolean visible;

		public FooterAnimationListener2 (View v,boolean visible){
			this.v = v;
			this.visible = visible;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(visible){
				v.setVisibility(View.VISIBLE);
			}else{
				int h_padding = v.getHeight();
				int v_padding = v.getWidth();
				v.setPadding(v_padding, h_padding,v_padding* -1,h_padding * -1);
				v.setVisibility(View.VISIBLE);
				// When the mode background goes while menuIshide is true, the header and footer
				// follow it.
				if(v==mode_bg && menuIshide){
					// 親：消す→ 子：消す
					menuIshide = ! menuIshide;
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
	 * End handler for slideIn and slideOut; a slide-out pushes the content down by its own height.
	 */
	private class GalleryAnimationListener implements Animation.AnimationListener{

		private View v;
		private boolean visible;

		public GalleryAnimationListener (View v,boolean visible){
			this.v = v;
			this.visible = visible;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(visible){
				v.setVisibility(View.VISIBLE);
				// When the footer comes back after a scroll hid a mode bar, that bar comes back
				// too.
				if(v == footer_area){
					if(seiriMode && modeHide ){
						modeHide = ! modeHide;
						slideIn3(mode_bg);
						slideIn3(seiri);
						if(secret == null || secret.length() == 0){
							slideIn3(undo_btn);
							slideIn3(next_arrow);
						}

					}

					if(uploadMode && modeHide ){
						modeHide = ! modeHide;
						slideIn3(mode_bg);
						slideIn3(upload);
					}
				}
			}else{
				int h_padding = v.getHeight();
				v.setPadding(0, h_padding, 0,h_padding* -1);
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
	 * Touch handling for one page. A long press toggles the bars. A single tap first brings the
	 * bars back if they are out; otherwise it toggles the photo in the selection (not in the
	 * "exclusion" album), picks it, or offers it as wallpaper, depending on how the screen was
	 * opened.
	 */
	private class GalleryTouchListener implements View.OnTouchListener {
	    private ImageView galleryimage;
		 private int position;
		 final GestureDetector detector = new GestureDetector(me,new GestureDetector.OnGestureListener(){

				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					// The same toggle as the tap on the buttons: true slides everything out, false
					// brings it back.
					if (menuIshide) {
						menuIshide = false;
						slideOut(header_area);
						slideOut(footer_area);
						slideOut(next_btn);
						slideOut(prev_btn);
						slideOut(slideshow_btn);
						slideOut(full_btn);
					} else {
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
				public void onShowPress(MotionEvent e) {}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					if (!menuIshide) {
						menuIshide = true;
						slideIn(header_area);
						slideIn(footer_area);
						slideIn(next_btn);
						slideIn(prev_btn);
						slideIn(slideshow_btn);
						slideIn(full_btn);
					} else if (!mixi_Statics.getMode && !mixi_Statics.setWallpaper) {
						if (!"exclusion".equals(table_id)) { 
							try {
								// The first selected photo turns sort mode on when no mode is
								// active and no slide is running; removing the last one turns both
								// modes off.
								int index = check_list.indexOf(all_list.get(position));
								if (index != -1) {
									check_list.remove(all_list.get(position));
									check_count.setText(check_list.size() + "");
									galleryimage.setBackgroundResource(R.drawable.image_detail_bg_white);
									if (check_list.size() == 0) {
										if (deleteIcon != null) {
											deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
										}
										if (animeActionFlg) {
											seiriMode   = false;
											uploadMode  = false;
											seiriModeOff();
										}
									}
								} else {
									check_list.add(all_list.get(position));
									check_count.setText(check_list.size() + "");
									galleryimage.setBackgroundResource(R.drawable.image_detail_bg_blue);
									selectList.add(galleryimage);
									if (check_list.size() > 0) {
										if (deleteIcon != null) {
											deleteIcon.delete.setImageResource(R.drawable.delete_album);
										}
										check_count.setVisibility(View.VISIBLE);
										if (animeActionFlg && !uploadMode && !seiriMode) {
											seiriMode  = true;
											uploadMode = false;
											seiriModeOn();
										}
									}
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					} else if (mixi_Statics.getMode) {
						imagePick(all_list.get(position).ID);
					} else if (mixi_Statics.setWallpaper) {
			    		AlertDialog.Builder alert = new AlertDialog.Builder(me);
						alert.setMessage(getString(R.string.set_wallpaper_alert));
			            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	dialog.dismiss();
			    			WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());  
			    			try {
								// The wallpaper is taken from the current page; the screen closes
								// after the attempt and the wallpaper flag is cleared.
								String s = all_list.get(photoPosition).ID;
								Bitmap bmp = getRotateImage(all_list.get(photoPosition));
								if (bmp != null) {
									myWallpaperManager.setBitmap(bmp);
								} else {
									Toast.makeText(me, R.string.set_wallpaper_failed, Toast.LENGTH_SHORT).show();
								}
				    			 
							} catch (IOException e1) {
								e1.printStackTrace();
							}
			    			Toast.makeText(me, R.string.set_wallpaper_finish,Toast.LENGTH_SHORT).show();
			    			finish();
			    			mixi_Statics.setWallpaper = false;
			            }
			    		});
			    		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int id) {
			    				dialog.dismiss();	
			    			}
			    		});
			    		alert.create().show();
					}
					return true;
				}});
		public GalleryTouchListener(ImageView galleryimage,int position) {
			this.galleryimage = galleryimage;
			this.position = position;
		}
		
		/**
		 * Any touch on a page stops auto-stepping first; the gesture detector then decides what
		 * the touch means.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (upper != null) {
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
			if (downer != null) {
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
			boolean tmp = detector.onTouchEvent(event);
			return tmp;
		}
		
	}
	/**
	 * Checks that the page's file still decodes, reading only its header; a cancelled task reports
	 * true so no dialog appears. A false result offers to remove the photo from every album
	 * without a secret, from the thumbnails and from this pager.
	 */
	private class GetImagePresence extends AsyncTask<Integer, Void, Boolean> {
		private AlbumPhotoInfo info;
		private int position;
		
		public GetImagePresence(int position) {
			this.position = position;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			synchronized (objLock3) {
				boolean out = false;
				if (isCancelled()) {
					return true;
				} else {
					if (all_list != null && all_list.size() > position && position >= 0) {
						info = all_list.get(position);
						String filePath = info.ID;
						BitmapFactory.Options opt = new BitmapFactory.Options(); 
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(filePath, opt);
						// A positive width means the header could be read.
						if (opt.outWidth > 0) {
							out = true;
						}
					} else {
						return out;
					}
				}
				return out;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
	    		AlertDialog.Builder alert = new AlertDialog.Builder(me);
				alert.setMessage(R.string.image_broken);
	            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	dialog.dismiss();
	            	if (info != null) {
	                	String filePath = info.ID;
	                	db.beginTransaction();
	                	String table = "";
	                	String secret = "";
	                	try {
		                	Cursor cursor = db.rawQuery("select * from album_table", null);
		                	if (cursor != null) {
		                		if (cursor.moveToFirst()) {
				                	do {
					                	table = cursor.getString(cursor.getColumnIndex("table_id"));
					                	secret = cursor.getString(cursor.getColumnIndex("secret"));
					                	// Rows are removed only from albums that have no secret.
					                	if (secret == null || secret.length() == 0) {
						                	SQLiteStatement stmt = db.compileStatement("delete from " + table + " where id = ?");
						                    stmt.bindString(1, filePath);
						                    stmt.executeInsert();
						                    stmt.close();
					                	}
				                	} while (cursor.moveToNext());
		                		}
		                		cursor.close();
		                	}
		                	db.setTransactionSuccessful();
	                	} catch (Exception e) {
	                	} finally {
	                		db.endTransaction();
	                	}
	                	try {
	                		DatabaseHelper.deleteThumbs(db, filePath);
	                	} catch (Exception e) {
	                	}
	                	all_list.remove(info);
	                	if (check_list != null && check_list.size() > 0) {
		                	check_list.remove(info);
	                	}
                	mixi_Statics.all_list = all_list;
                	photoSize = all_list.size();
                	// With no photos left, the screen goes back to the album list.
                	if (photoSize == 0) {
                    	finish();
                        Intent intent = new Intent();
                        intent.setClass(me,mixi_Album.class);
                        startActivity(intent);
                	} else {
	                	gallery.setAdapter(new GalleryAdapter(photoSize));
	            		photoPosition = 0;
	            		// The pager is rebuilt with the new count and reopened at the removed
	            		// photo's index, which now shows the following photo (the last one if the
	            		// last was removed); onPageSelected sets photoPosition when the page moves.
	            		gallery.setCurrentItem(position);
	            		sTask = new SetPhotoInfo(photoPosition,dateview);
	         			sTask.execute(new Integer[]{0});
	         			// the check onPageSelected may have started is dropped so one runs
	         			gTask.cancel(true);
	         			gTask = new GetImagePresence(photoPosition);
	         			gTask.execute(0);
                	}
            	}
            }});
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.dismiss();	
            	}
            });
            alert.create().show();
			}
		}
		
	}
	/**
	 * Reads the comment saved for the page's file path; the strip is blanked first so the previous
	 * photo's comment never shows on the new page.
	 */
	private class GetImageComment extends AsyncTask<Integer, Void, String> {
		private int position;
		
		public GetImageComment(int position) {
			this.position = position;
			
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			comment_text.setText("");
			if (comment_edit != null) {
				comment_edit.setText("");
			}
		}

		@Override
		protected String doInBackground(Integer... params) {
			synchronized (objLock4) {
				String str = "";
				if (isCancelled() ) {
					return str;
				} else {
					// A position outside the list yields no comment.
					if (all_list.size()-1 < position || position < 0) {
						return str;
					}
					String filePath = all_list.get(position).ID;
					try {
						Cursor c = db.rawQuery("select * from comment_table where id = ?",new String[]{filePath});
						if (c != null) {
				        	if (c.moveToFirst()) {
				        		str = c.getString(c.getColumnIndex("comment"));
				        	}
				        	c.close();
						}
					} catch (Exception e) {
						str = "";
					}
				}
				return str;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty result hides the strip and clears commentShow.
			if (result != null && result.length() > 0) {
				comment_text.setText(result);
				if (comment_edit != null) {
					comment_edit.setText(result);
				}
				comment_text_wrapper.setVisibility(View.VISIBLE);
				commentShow= true;
			} else {
				comment_text_wrapper.setVisibility(View.INVISIBLE);
				commentShow= false;
			}
		}
		
	}
	
	/**
	 * Warms the photo cache for a later page. Only rows with a largeImageUrl are fetched: nothing
	 * happens when the near cache already has the key, a byte-cache hit is moved to the near
	 * cache, and otherwise the image is downloaded into the byte cache first. Network errors are
	 * ignored.
	 */
	private class ImageReload extends AsyncTask<Integer, Void, Integer> {
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int position = (int)params[0];
			if (position >= photoSize) {
				return null;
			}
			if (all_list.get(position) == null || all_list.get(position).largeImageUrl.length() == 0) {
				return null;
			}
			final AlbumPhotoInfo info = all_list.get(position);
        	// The key joins ID, mixi_album, mixi_owner and date with ":", so the same ID in
        	// another album gets its own entry.
        	final String cacheFilePath = info.ID+":"+info.mixi_album+":"+info.mixi_owner+":"+info.date;
			if (ImageCachePhoto.hasNearImage(cacheFilePath)) {
				return null;
			}
			setBitmap = ImageCachePhoto.getByteImage2(cacheFilePath);
			if (setBitmap != null) {
				ImageCachePhoto.setNearImage(cacheFilePath, setBitmap);
			} else {
				final int s = position;
				try {
					URL url = new URL(info.largeImageUrl);
					InputStream is = url.openStream();
					Thread.sleep(100);
					ImageCachePhoto.setByteImage2(cacheFilePath, is);
					setBitmap = ImageCachePhoto.getByteImage2(cacheFilePath);
					ImageCachePhoto.setNearImage(cacheFilePath, setBitmap);
				} catch (InterruptedException e1) {
				} catch (IOException e) {
				}
				return s;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
		}

	}


	/**
	 * Rebuilds the strip of album tiles. A secret album shows print, release and delete tiles; an
	 * ordinary one shows favorites first, then albums without a secret sorted by photo count, then
	 * secret albums, and last the new-album, print and delete tiles. Four special tables are never
	 * shown.
	 */
	private class InitialView extends AsyncTask<Integer, Integer, Integer> {

		private String query;

		@Override
		protected void onPreExecute() {

			handler = new Handler();
			device_album_list = Collections.synchronizedList(new ArrayList<AlbumInfo>());

		}

		@Override
		protected Integer doInBackground(Integer... params) {
			if(secret != null && secret.length() > 0){
				device_album_list.add(new AlbumInfo("&&&PRINT", "", "", ""));
				device_album_list.add(new AlbumInfo("&&&KAIJO", "", "", ""));
				device_album_list.add(new AlbumInfo("&&&DELETE", "", "", ""));
			}else{
				//まずアルバムを作る
				query = "select * from album_table where secret = \"\"";
				Cursor c = db.rawQuery(query, null);
				// Favorites lead the strip for ordinary albums.
				device_album_list.add(new AlbumInfo("favorite_album", getString(R.string.favorite_album), "", ""));
				if (c != null) {
					if (c.moveToFirst()) {
						ArrayList<AlbumInfo> tempList = new ArrayList<AlbumInfo>();
						do {
							if("decopic_album_table".equals(c.getString(c.getColumnIndex("table_id")))
									|| "favorite_album".equals(c.getString(c.getColumnIndex("table_id")))
									|| "video_secret_album_table".equals(c.getString(c.getColumnIndex("table_id")))
									|| "video_album_table".equals(c.getString(c.getColumnIndex("table_id")))
									){
								continue;
							}

							String albumId = c.getString(c.getColumnIndex("table_id"));
							String albumName = c.getString(c.getColumnIndex("album_name"));
							String albumPass = c.getString(c.getColumnIndex("secret"));

							AlbumInfo info = new AlbumInfo(albumId,
									albumName, albumPass, "");

							Cursor cursor = db.rawQuery("select distinct * from " + albumId, null);
							String mediaItemCount = "0";
							if (cursor != null) {
								mediaItemCount = String.valueOf(cursor.getCount());
								cursor.close();
							}

							info.mediaItemCount = mediaItemCount;

							tempList.add(info);

						} while(c.moveToNext());

						// Most photos first: counts 12, 30 and 7 become 30, 12, 7.
						Collections.sort(tempList, new MediaCountComparator());

						for(AlbumInfo info : tempList){
							device_album_list.add(info);
						}

					}
					c.close();
				}

				// Secret albums come after the sorted ones, in the order the table returns them.
				query = "select * from album_table where not secret = \"\"";
				c = db.rawQuery(query, null);
				if (c != null) {
					if (c.moveToFirst()) {
						do {
							if("decopic_album_table".equals(c.getString(c.getColumnIndex("table_id")))
									|| "favorite_album".equals(c.getString(c.getColumnIndex("table_id")))
									|| "video_secret_album_table".equals(c.getString(c.getColumnIndex("table_id")))
									|| "video_album_table".equals(c.getString(c.getColumnIndex("table_id")))
							){
								continue;
							}

							String albumId = c.getString(c.getColumnIndex("table_id"));
							String albumName = c.getString(c.getColumnIndex("album_name"));
							String albumPass = c.getString(c.getColumnIndex("secret"));

							AlbumInfo info = new AlbumInfo(albumId,
								albumName, albumPass, "");

							Cursor cursor = db.rawQuery("select distinct * from " + albumId, null);
							String mediaItemCount = "0";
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


				device_album_list.add(new AlbumInfo("&&&NEWALBUM", "", "", ""));
				device_album_list.add(new AlbumInfo("&&&PRINT", "", "", ""));
				device_album_list.add(new AlbumInfo("&&&DELETE", "", "", ""));
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
	        // The tile size is derived from the background bitmap's bounds scaled by
	        // DisplayParam.scale.
	        BitmapFactory.decodeResource(getResources(), R.drawable.alubum_selected_txt_bg, options);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(options.outWidth * DisplayParam.scale),
					(int)(options.outHeight * DisplayParam.scale));
			params.setMargins((int)(5 * DisplayParam.scaleDensity), 0, (int)(5 * DisplayParam.scaleDensity), 0);

			try{
				LinearLayout grid2 = (LinearLayout) me
						.findViewById(R.id.device_album);
				grid2.removeAllViews();

				if (device_album_list != null && device_album_list.size() > 0){
					setThumbnails(grid2, device_album_list, 1, params);
				}
			}catch(NullPointerException npe){
				// When the strip's container cannot be found, the layout with that container is
				// set and the strip is built there.
				setContentView(R.layout.mixi_album_directory3);

				LinearLayout grid2 = (LinearLayout) me
						.findViewById(R.id.device_album);
				grid2.removeAllViews();

				if (device_album_list != null && device_album_list.size() > 0){
					setThumbnails(grid2, device_album_list, 1, params);
				}
			}

		}


		/**
		 * Puts every tile in one centered horizontal row and remembers the delete and release
		 * tiles. The delete tile shows its filled image when photos are already selected, and the
		 * SORTDISPLAY extra turns sort mode on once the strip exists.
		 */
		private void setThumbnails(LinearLayout grid, List<AlbumInfo> info,
				int line, LinearLayout.LayoutParams params) {

			final LinearLayout lineLayout = new LinearLayout(me);
			lineLayout.setPadding(0, 0, 50, 0);
			lineLayout.setOrientation(LinearLayout.HORIZONTAL);
			lineLayout.setGravity(Gravity.CENTER);

			LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lparams2.setMargins(-1, 0, -1, -1);

			for (int i = 0; i < info.size(); i++) {

				AlbumInfo data = info.get(i);

				final GridDeviceTagDisplayImageAlbum2 item = new GridDeviceTagDisplayImageAlbum2(me);
				item.setActivity((mixi_DisplayImageAlbum3)me);
				item.setData(data);
				item.setPosition(i);
				item.setLayoutParams(lparams2);

				lineLayout.addView(item);

				if("&&&DELETE".equals(data.album_id)){
					deleteIcon = item;
					if(check_list != null && check_list.size() > 0){
						deleteIcon.delete.setImageResource(R.drawable.delete_album);
						check_count.setVisibility(View.VISIBLE);
					}
				}else if("&&&KAIJO".equals(data.album_id)){
					kaijoIcon = item;
				}
			}

			grid.addView(lineLayout);

			if (getIntent().getBooleanExtra("SORTDISPLAY", false)) {
				seiriMode = true;
				uploadMode = false;
				seiriModeOn();
			}

		}

	}


	/**
	 * Sorts by photo count, largest first; counts are strings parsed as ints.
	 */
	class MediaCountComparator implements Comparator<AlbumInfo> {
		@Override
		public int compare(AlbumInfo s, AlbumInfo t) {
			return Integer.parseInt(t.mediaItemCount)
					- Integer.parseInt(s.mediaItemCount);
		}
	}


	public class LargeImgLoadTask extends AsyncTask<String, Integer, Bitmap>{

		private AlbumPhotoInfo info;
		private Bitmap bitmap = null;
		private ImageView image;
		private int position;

		public LargeImgLoadTask(ImageView image, int position) {

			this.image = image;
			this.position = position;

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return null;


		}

		@Override
	    protected void onPostExecute(Bitmap result) {

		}

	}

	/**
	 * Deletes the selected local photos' rows from this album's table only, inside a transaction,
	 * then clears the grid cache; files are kept. The UI part drops them from all_list and reopens
	 * at the first photo, or goes to the album list when none are left.
	 */
	private class RemoveTask extends AsyncTask<Integer, Integer, Integer> {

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

			synchronized(me){
				db.beginTransaction();
				try{
					
					for (AlbumPhotoInfo info : check_list) {
						String ID = String.valueOf(info.ID);
						String filePath = ID;

						StringBuffer query = new StringBuffer();

						query.append("delete from ");
						query.append(table_id);
						query.append(" where id =\"");
						query.append(filePath);
						query.append("\" and mixi_album =\"");
						query.append("\" and mixi_owner =\"");
						query.append("\";");
						
						SQLiteStatement stmt = db.compileStatement(query.toString());
						stmt.execute();
						stmt.close();

					}
					
					db.setTransactionSuccessful();
					
					// The cached grid list is dropped so the list screen reloads.
					ParamCacheManager.setGridList(null);
				}finally{
					db.endTransaction();
				}
			}

			ParamCacheManager.clearGridCache();

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			progress.dismiss();

			check_count.setText("0");
			check_count.setVisibility(View.GONE);
			undoList = new ArrayList<AlbumPhotoInfo> ();
			undoAlbumId = "";
			undoFlg = false;
			undo_img.setImageResource(R.drawable.undo_btn_0);

			deleteIcon.delete.setImageResource(R.drawable.delete_album_0);

			for (AlbumPhotoInfo info : check_list) {
				all_list.remove(info);
			}

			mixi_Statics.all_list = all_list;

			photoSize = all_list.size();
			if (photoSize == 0) {
				// もし削除した結果アルバム内の写真が0枚なら、アルバム選択画面へ

				finish();

				Intent intent = new Intent();
				intent.setClass(me, mixi_Album.class);
				startActivity(intent);

			} else {
				gallery.setAdapter(new GalleryAdapter(photoSize));
				photoPosition = 0;
				gallery.setCurrentItem(photoPosition);

			}

			check_list = new ArrayList<AlbumPhotoInfo>();

			Toast.makeText(me, R.string.remove_result, Toast.LENGTH_SHORT)
					.show();

		}

	}

	/**
	 * Moves the selected photos out of this secret album through DatabaseHelper.secret2device,
	 * with a progress bar and a gzip log like Device_To_SecretTable. The photos that failed stay
	 * in the pager: all_list loses every selected photo and then gets the failed ones back, added
	 * at the end.
	 */
	private class SecretTable_To_Device extends AsyncTask<Integer, Integer, Integer> {

		static final int SUCCESS = 0;
		
		private ProgressDialog progress;

		/**
		 * This task keeps its own resolver, set in onPreExecute.
		 */
		private ContentResolver cr;

		private File logFile;
		
		private List<AlbumPhotoInfo> failedList = new LinkedList<AlbumPhotoInfo>();

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(me);

			progress.setTitle("Please wait");
			progress.setMessage("Loading data...");
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setCancelable(false);
			progress.setMax(check_list.size());
			progress.setProgress(0);

			progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progress.show();

			cr = getContentResolver();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			progress.setProgress(values[0]);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Progress更新リスナ。渡された値を元にViewを更新する。

			AsyncTaskProgressListener listener = new AsyncTaskProgressListener() {

				@Override
				public void onProgressUpdate(int progress) {
					publishProgress(progress);
				}

			};

			// ログ出力オブジェクトの準備。
			PrintWriter writer = null;
			Util.createTmpDirectory();
			// Five tries at most; once a writer exists the rest of the turns do nothing.
			for(int i = 0; i < 5; i++) {
				if(writer == null) {
					logFile = new File(Def.TMP_DIRECTORY + System.currentTimeMillis() + ".gz");

					if(!logFile.exists()) {
						GZIPOutputStream logWriter = null;

						try {
							logWriter = new GZIPOutputStream(new FileOutputStream(logFile));
							writer = new PrintWriter(logWriter);
						} catch(FileNotFoundException e) {
							e.printStackTrace();
						} catch(IOException e) {
							e.printStackTrace();
						} finally {
							if(writer == null) {
								if(logWriter != null) {
									try {
										logWriter.close();
									} catch(IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}

			if(writer == null) {
				logFile = null;
			}
			
			// ログ出力の準備が終わったら処理を実行。
			failedList = DatabaseHelper.secret2device(table_id, check_list, db, cr, listener, writer);

			return 0;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			progress.dismiss();
		}

		@Override
		protected void onPostExecute(Integer result) {
			progress.dismiss();

			kaijoIcon.kaijo.setImageResource(R.drawable.kaijo);
			check_count.setText("0");

			if(result == SUCCESS){
				if(logFile != null) {
					logUri = Uri.fromFile(logFile);
				}
				
				all_list.removeAll(check_list);
				all_list.addAll(failedList);
				mixi_Statics.all_list = all_list;
				photoSize = all_list.size();

				// With nothing left, the album's preferences are cleared and the album list opens.
				if(mixi_Statics.all_list.size() == 0){
					getSharedPreferences(table_id, Context.MODE_PRIVATE).edit().clear().commit();

					finish();

					Intent intent = new Intent();
					intent.setClass(me, mixi_Album.class);
					startActivity(intent);

					Toast.makeText(me, R.string.sort_result_secret2_all_success, Toast.LENGTH_SHORT).show();
				}else{
					// Failures open dialog 5 with their count; no failures only show a toast.
					if(failedList.size() > 0) {
						size = failedList.size();
						showDialog(5);
					}
					else {
						Toast.makeText(me, R.string.sort_result_secret2_all_success, Toast.LENGTH_SHORT).show();
					}
					check_list = new ArrayList<AlbumPhotoInfo>();
					mixi_Statics.checkID = new ArrayList<>();
					mixi_Statics.check_list = new ArrayList<>();

					gallery = (ViewPager)findViewById(R.id.gallery);

					gallery.setAdapter(new GalleryAdapter(photoSize));
					photoPosition = 0;
					gallery.setCurrentItem(photoPosition);

					sTask = new SetPhotoInfo(photoPosition, dateview);

					sTask.execute(0);
				}

			}

		}

	}

	/**
	* ステップ①　のちに重い地点を非同期で処理する
	* */
	private class SetPhotoInfo extends AsyncTask<Integer, Void, Integer> {

		/**
		 * Shows the date and favorite state of one page. onPreExecute takes the entry on the UI
		 * thread and, for secret albums, reloads its date from the album table. doInBackground
		 * loads the favorite list into mixi_Statics once when it is missing and posts the filled
		 * button when the photo is in it. onPostExecute writes the date line.
		 */
		private int SUCCESS = 0;

		private int ERROR = 1;

		private AlbumPhotoInfo info;
		private int position;
		private TextView dateview;

		public SetPhotoInfo(int pos, TextView dateview) {
			this.position = pos;
			this.dateview = dateview;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (all_list.size() - 1 < position || position < 0) {
				return;
			} else {
				info = all_list.get(position);
			}

			if (secret != null && secret.length() != 0) {
				info.date = DatabaseHelper.getAlbumDate(db, table_id, info.ID);
			}

			addfav.setBackgroundResource(R.drawable.add_fav_btn);
			dateview.setText("");
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			synchronized (objLock1) {

				try {
					// The list can shrink between the UI step and this one, so the bounds are
					// checked again.
					if (all_list.size() - 1 < position || position < 0) {
						return ERROR;
					}
					AlbumPhotoInfo info = all_list.get(position);

					if (mixi_Statics.getFavlist() == null) {
						List<AlbumPhotoInfo> favoriteList = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
						try {
							Cursor cur = db.rawQuery("select distinct * from favorite_album order by date DESC", null);
							if (cur != null) {
								if (cur.moveToFirst()) {
									do {
										// Checked for each favorite row, so a cancelled task stops
										// reading early.
										if (isCancelled()) {
											return -1;
										}
										String id = cur.getString(cur.getColumnIndex("id"));
										if (id != null) {
											favoriteList.add(new AlbumPhotoInfo(
													id, "", 0));
										}
									} while (cur.moveToNext());
								}
								if (!cur.isClosed()) {
									cur.close();
								}
								cur = null;
							}
							mixi_Statics.setFavlist(favoriteList);
						} catch (IllegalStateException e) {
							return ERROR;
						}
					}
					List<AlbumPhotoInfo> favoriteList = mixi_Statics.getFavlist();
					if (favoriteList != null && favoriteList.size() > 0) {
						for (int all_index = 0; all_index < favoriteList.size(); all_index++) {
							AlbumPhotoInfo favinfo = favoriteList.get(all_index);
							favorite[position] = false;
							if (favinfo.ID.equals(info.ID) && favinfo.mixi_album.equals(info.mixi_album)) {
								// The match is posted to the UI thread, since this code runs in
								// the background.
								handler.post(new Runnable() {
									public void run() {
										addfav.setBackgroundResource(R.drawable.add_fav_btn_on);
										favorite[position] = true;
									}
								});
								break;
							}
						}
					}
				} catch (Exception e) {
					return ERROR;
				}
				return SUCCESS;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			String strdate = "";
			try {
				String date = info.date;
				// The date string is yyyyMMddHHmmss and GregorianCalendar takes a 0-based month:
				// "20130425183005" is Thursday, 25 April 2013, shown as year, month and day with
				// the Thursday label and 18:30; the seconds are not shown.
				GregorianCalendar g = new GregorianCalendar(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)));
				switch (g.get(GregorianCalendar.DAY_OF_WEEK)) {
				case GregorianCalendar.MONDAY:// 月曜日
					strdate = getString(R.string.monday_jp);
					break;
				case GregorianCalendar.TUESDAY:// 火曜日
					strdate = getString(R.string.tuesday_jp);
					break;
				case GregorianCalendar.WEDNESDAY:// 水曜日
					strdate = getString(R.string.wednesday_jp);
					break;
				case GregorianCalendar.THURSDAY:// 木曜日
					strdate = getString(R.string.thursday_jp);
					break;
				case GregorianCalendar.FRIDAY:// 金曜日
					strdate = getString(R.string.friday_jp);
					break;
				case GregorianCalendar.SATURDAY:// 土曜日
					strdate = getString(R.string.saturday_jp);
					break;
				case GregorianCalendar.SUNDAY:// 日曜日
					strdate = getString(R.string.Sunday_jp);
					break;
				}
				dateview.setText(date.substring(0, 4)
						+ me.getResources().getString(R.string.year)
						+ date.substring(4, 6)
						+ me.getResources().getString(R.string.month)
						+ date.substring(6, 8)
						+ me.getResources().getString(R.string.day)
						+ " (" + strdate + ") " + date.substring(8, 10) + ":"
						+ date.substring(10, 12));

			} catch (CursorIndexOutOfBoundsException e) {
				// A missing or short date leaves the line empty.
				dateview.setText("");
			} catch (StringIndexOutOfBoundsException e) {
				dateview.setText("");
			} catch (NullPointerException e) {
				dateview.setText("");
			}

		}
	}

	// undo処理を実行する
	private class UndoTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Undoes the last sort by deleting the undoList photos' local rows from undoAlbumId, and
		 * from exclusion when undoArchiveflg is set, inside one transaction locked on the
		 * activity; it then shows the tile's new count, resets the undo state and rebuilds the
		 * strip.
		 */
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(me);
			progress.setMessage(me.getResources()
					.getString(R.string.progress));
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			synchronized (me) {
				db.beginTransaction();
				try {
					for(AlbumPhotoInfo info : undoList){
						String filePath = String.valueOf(info.ID);

						StringBuffer buff = new StringBuffer();
						buff.append("delete from ");
						buff.append(undoAlbumId);
						buff.append(" where ");
						buff.append("id");
						buff.append(" =");
						buff.append("?");
						buff.append(" and ");
						buff.append("mixi_album");
						buff.append(" =");
						buff.append("\"");
						buff.append("\"");
						buff.append(" and ");
						buff.append("mixi_owner");
						buff.append(" =");
						buff.append("\"");
						buff.append("\"");
						buff.append(";");

						SQLiteStatement sql = db.compileStatement(buff
								.toString());
						sql.bindString(1, filePath);

						sql.execute();
						sql.close();

						if (undoArchiveflg) {
							StringBuffer buff2 = new StringBuffer();
							buff2.append("delete from ");
							buff2.append("exclusion");
							buff2.append(" where ");
							buff2.append("id");
							buff2.append(" =");
							buff2.append("?");
							buff2.append(" and ");
							buff2.append("mixi_album");
							buff2.append(" =");
							buff2.append("\"");
							buff2.append("\"");
							buff2.append(" and ");
							buff2.append("mixi_owner");
							buff2.append(" =");
							buff2.append("\"");
							buff2.append("\"");
							buff2.append(";");

							SQLiteStatement sql2 = db.compileStatement(buff2
									.toString());
							sql2.bindString(1, filePath);

							sql2.execute();
							sql2.close();
						}
					}
					db.setTransactionSuccessful();
					return null;
				} finally {
					db.endTransaction();
				}

			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progress.dismiss();

			// Counts distinct rows left in the album for the chosen tile.
			Cursor cur1 = db.rawQuery("select distinct * from " + undoAlbumId, null);
			if (cur1 != null) {
				String count = String.valueOf(cur1.getCount());
				cur1.close();
				currentView.cnt.setText(count);
			}

			// 以下リストを初期化
			check_list = new ArrayList<AlbumPhotoInfo>();
			undoList = new ArrayList<AlbumPhotoInfo>();
			undoAlbumId = "";
			undoFlg = false;
			undo_img.setImageResource(R.drawable.undo_btn_0);
			undoArchiveflg = false;
			if (undoArchiveflg) {
				gallery.setAdapter(new GalleryAdapter(photoSize));
				photoPosition = 0;
				gallery.setCurrentItem(photoPosition);
			}

			// とりあえず初期処理を動かす
			InitialView loader = new InitialView();
			loader.execute(0);
			// Duration 0 is Toast.LENGTH_SHORT.
			Toast.makeText(me, R.string.undo_result, 0).show();
		}

	}
}
