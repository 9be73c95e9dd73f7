/*
 * Keeps process-wide state that the app's screens share through static fields: screen size, two
 * font sizes fitted to drawable images, photo and selection lists, mode flags and preference key
 * names. A value written by one screen stays visible to every later one until it is overwritten or
 * the process ends. Most lists start as null, so Initialize or a setter such as setFavlist must
 * run before anything is added to them. Likewise, setImageWidth and setFonts must run before their
 * results are read.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class mixi_Statics {
	public static int deviceWidth;
	public static int deviceHeight;
	public static final int AUTHORIZE = 0;
	public static final int LOGOUT = 1;
	public static String username;
	public static String userid;
	
	public static boolean Reload_flg = false;
	public static float album_font;
	public static float notefont;
	public static String Upload_album;
	public static int mymixi_count = 5;
	/**
	 * Built once when the class loads, while mymixi_count is still 5, so assigning a new count
	 * later does not change this text.
	 */
	public static String explain = "（ユーザは"+mymixi_count+"人まで選択可能です）";
	public static boolean readed = false;
	public static boolean myMixiSet = false;
	public static boolean photoStart = false; 
	public static boolean oauthFinish = false;
	public static int deviceImageCount = 0;
	
	public static ArrayList<AlbumPhotoInfo> photo_list = null;
	public static ArrayList<AlbumPhotoInfo> display_list = null;
	public static ArrayList<SnsAlbumInfo> picasaAlbums;
	public static List<String> checkID = null;
	public static List<String> printList = null;
	public static List<AlbumPhotoInfo> favlist = null;
	public static List<AlbumPhotoInfo> all_list = null;
	public static List<AlbumPhotoInfo> check_list = null;
	public static ArrayList<ImgCmtInfo> imgCmtList = null;
	public static ArrayList<ImgCmtInfo> missList = null;
	public static ArrayList<String> missListId = null;
	/**
	 * Unlike the lists above, this map exists from class load and needs no Initialize call.
	 */
	public static HashMap<String,String> thumList = new HashMap<String,String>();
	public static ArrayList<DeviceAlbumInfo> taglist = null;
	public static Map<String, Integer> orientList = null;
	public static ArrayList<Activity> uploadfollow =null;
	public static Activity parentactivity = null;
	public static Intent gIntent = null;
	
	public static boolean getMode = false;
	
	public static boolean setWallpaper = false;
	public static Uri pickUri=null;
	public static boolean albumSort=true;
	
	public static boolean deviceReuse = true;

	public static int AUTH_REQUEST_CODE;
	public static String DEBUG_CLIENTID = "YOUR_DEBUG_CLIENT_ID";
	public static String OHFOTO_CLIENTID = "YOUR_OHFOTO_CLIENT_ID";
	
	// pattern of new update version notification
	public static String test_updateversion = "X.X.X";
	
	//一覧表示のリストビューの位置
	public static int listposition = 0;
	
	// ソート済みを表すフラグ
	public static boolean sortedFlg = false;
	
	public static boolean albumTuning = false;
	
	//デコピック同期
	public static boolean decopicSync = false;
	
	//auリリースフラグ.
	public static boolean auReleaseFlg = false;
	//DATE_ADDEDの無い端末フラグ
	public static boolean notDateAddedDevice = false;
	
	public static int VERSION_OPERATING_COMPANY_TRANSFERRED = 20150324;

	public static String SHARED_PREF_APPDATA = "SHARED_PREF_APPDATA";
	
	public static String SHARED_PREF_APPDATA_LIST_REMAKE_TIMESTAMP = "SHARED_PREF_APPDATA_LIST_REMAKE_TIMESTAMP";
	
	public static String SHARED_PREF_FIRST_VERSION_CODE = "SHARED_PREF_FIRST_VERSION_CODE";
	
	public static String SHARED_PREF_YAHOO_APP = "SHARED_PREF_YAHOO_APP";
	
	public static String SHARED_PREF_CONSENT_CONFIRMATION = "SHARED_PREF_CONSENT_CONFIRMATION";
	
	public static String PIQUP_SECRET_DIR = "/piqUp/images/.secret/";
	public static String PIQUP_DIR = "/piqUp/";
	
	//Bitmapデコード中の処理フラグ
	public static boolean decodeThreadRunningFlg = false;
	//サムネイル作成スレッド稼働フラグ
	public static boolean thumbnailTreadRunnningFlg = false;
	//データベース置換スレッド稼働フラグ
	public static boolean detabaseMoveFlg = false;
	
	/**
	 * Starts a fresh photo session with new empty selection, full and favourite lists, and drops
	 * the parent activity reference. all_list is wrapped with Collections.synchronizedList so
	 * single calls from several threads are serialized, but iterating it still needs a
	 * synchronized block on the list. The other three lists are plain ArrayLists with no such
	 * wrapping.
	 */
	public static void Initialize(){
		checkID = new ArrayList<String>();
		all_list =  Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
		check_list = new ArrayList<AlbumPhotoInfo>();
		favlist = new ArrayList<AlbumPhotoInfo>();
		parentactivity = null;
	}
	
	/**
	 * Clears only the selection (checkID and check_list), keeping all_list and favlist so current
	 * picks can be dropped without reloading photos.
	 */
	public static void Initialize2(){
		checkID = new ArrayList<String>();
		check_list = new ArrayList<AlbumPhotoInfo>();
	}
	
	/**
	 * Reads the default display's current width and height in pixels, so the values follow the
	 * orientation at call time and go stale after rotation unless called again.
	 */
	public static void setImageWidth(Activity activity){	
		WindowManager wm = (WindowManager)activity.getWindowManager();
		Display disp = wm.getDefaultDisplay();
		deviceWidth = disp.getWidth();
		deviceHeight = disp.getHeight();
	}
	
	/**
	 * Finishes each activity registered in uploadfollow, then starts an empty checkID.
	 * uploadfollow starts null, so it must be assigned before this runs or the loop throws.
	 */
	public static void FinishUpload(Activity activity){		
		for(int i =0; i< uploadfollow.size(); i++){
			uploadfollow.get(i).finish();
		}
		checkID = new ArrayList<String>();
	}
	/**
	 * Decodes only an image's bounds, sets a TextView font to the image height in pixels, and
	 * measures a sample string at that size. If the text is wider than the image, the size becomes
	 * height × (width / measured width) × DisplayParam.scale; otherwise the height is used as is.
	 * Example: height 40, width 300 and text measuring 400 give 40 × 0.75 = 30, times
	 * DisplayParam.scale.
	 */
	public static void setFonts(Context context){
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(context.getResources(), 
	                       R.drawable.alubum_txt_bg, opts);
	    TextView test = new TextView(context);
	    test.setTextSize(TypedValue.COMPLEX_UNIT_PX, opts.outHeight); // Pixel units.
	    float testText = test.getPaint().measureText("＊＊＊＊＊＊＊＊＊＊");
	     if (testText > opts.outWidth) {
	       //Fail. Candidate too big.
	       float scale = ((float)opts.outWidth)/testText;
	       float fHeight = (opts.outHeight * scale * DisplayParam.scale);
	       album_font = fHeight;
	    } else {
	        album_font =  opts.outHeight;
	    }
	    
	     // A fresh Options object keeps nothing from the first decode; this second fit uses a
	     // two-character sample for the notification image and stores notefont.
	     opts = new BitmapFactory.Options();
	     opts.inJustDecodeBounds = true;
	     BitmapFactory.decodeResource(context.getResources(), 
	                        R.drawable.notification, opts);
	     test = new TextView(context);
	     test.setTextSize(TypedValue.COMPLEX_UNIT_PX, opts.outHeight); // Pixel units.
	     testText = test.getPaint().measureText("＊＊");
	      if (testText > opts.outWidth) {
	        //Fail. Candidate too big.
	        float scale = ((float)opts.outWidth)/testText;
	        float fHeight = (opts.outHeight * scale * DisplayParam.scale);
	        notefont = fHeight;
	     } else {
    	    notefont =  opts.outHeight;
    	}
	}
	
	/**
	 * True only when the installed package's flags include FLAG_DEBUGGABLE; if the lookup fails
	 * the trace is printed and the result stays false.
	 */
	public static boolean isDebuggable(Context context){
		boolean debuggable=false;
		PackageManager packageManager = context.getPackageManager();
        try {
            if ( (packageManager.getApplicationInfo(context.getPackageName(),0).flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE){
                 debuggable = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
        }
        return debuggable;
	}
	
	/**
	 * Stores the caller's list itself, so later changes through either reference are seen by both.
	 */
	public static void setFavlist(List<AlbumPhotoInfo> Favlist){
		favlist = Favlist;
	}
	public static List<AlbumPhotoInfo> getFavlist(){
		return favlist;
	}
	/**
	 * favlist must already be set by Initialize or setFavlist, or this throws
	 * NullPointerException.
	 */
	public static void addFavlist(AlbumPhotoInfo info){
		favlist.add(info);
	}
}
