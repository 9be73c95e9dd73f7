/*
 * Shared constants for the app: status and startup codes, intent argument keys, storage paths,
 * preference keys, request codes, print page paths, year limits, image extensions, and SNS mode
 * numbers with getSnsString() to label them. The external-storage paths are non-final static
 * fields built by joining Util.getExtRoot() with fixed suffixes when the class initializes, so
 * they can be reassigned later. Fields built from other fields keep the value computed at
 * initialization. The class is final and has only static members.
 */
package com.privinex.piqup;

import java.util.ArrayList;

/**
 * 定数定義クラス
 * 
 * 
 */
public final class Def {
	/** マルチデバイスＩＤの重複フラグ*/
	public static final int STATUS_NONE = 1;
	public static final int STATUS_SAME = 2;
	public static final int STATUS_DIFF = 3;
	
	/** インテントの引数*/
	public static final String ACTION_SEND_SPLASH = "_1";
	/**
	 * Intent argument values; each is a distinct string, so _6A does not match _6.
	 */
	public static final String ACTION_SEND_SPLASH2 = "_2";
	public static final String ACTION_SEND_CAMERA = "_3";
	public static final String ACTION_SEND_ALBUM = "_4";
	public static final String ACTION_SEND_SETTING2 = "_5";
	public static final String ACTION_DEVICE_TO_SECRET = "_6";
	public static final String ACTION_DEVICE_TO_SECRET_A = "_6A";
	public static final String ACTION_SECRET_TO_DEVICE = "_7";
	public static final String ACTION_SECRET_NO_IMAGE = "_8";
	public static final String ACTION_DEVICE_MOVE = "_9";
	
///////////////////アプリのStartUp状態。これでどのStartUpか判断すべし/////////////////
	/** 起動状態/通常状態 */
	public static final int START_NORMAL = 0;
	/** 再起動状態 */
	public static final int START_RELOAD = 1;
	/** 再起動状態２ */
	public static final int START_INI = 2;
	/** サムネイルのみ */
	public static final int START_ONLY_THUMBNAIL = 3;
	/** リストのみ */
	public static final int START_ONLY_LIST = 5;
	/** スピードダウンロード */
	public static final int START_SPEEDY = 4;
	/** イニシャライズとサムネイルなし */
	public static final int START_INI_WITHOUT_THUMBNAIL = 6;
	/** 差分調整 */
	public static final int START_DIFF = 7;
	/** Null状態 */
	public static final int START_NULL = -1;
///////////////////アプリのStartUp状態。これでどのStartUpか判断すべし/////////////////

	/** 各種定数 */
	/** 改行文字 */
	public static String EL = "\n";
	/** 空文字 */
	public static final String EMPTY_STRING = "";
	/** ストレージのパス */
	public static final String SD_TYPE1_PATH = "/storage/external_sd/";
	/**
	 * Fixed candidate mount paths, not derived from Util.getExtRoot().
	 */
	public static final String SD_TYPE2_PATH = "/storage/extSdCard/";
	public static final String SD_NORMAL_PATH = "/mnt/sdcard/";
	
	public static final String PIQUP_DIR = "/piqUp/images/";
	public static final String NO_MEDIA_FILE = ".nomedia";
	
	/**
	 * Fields built from Util.getExtRoot() are built when Def is first loaded, and again by
	 * Util.resetRootPaths() when the data moves to the SD card.
	 */
	public static String copyPath_end = 
		Util.getExtRoot() +
		"/piqUp Camera/";
	/**
	 * For a root R this is R followed by /piqUpカメラ/; copyPath_end is the same with /piqUp Camera/.
	 */
	public static String copyPath_jp = 
		Util.getExtRoot() +
		"/piqUpカメラ/";
	
	/**
	 * For a root R this is R/piqUp/images/normal/, ending in a slash so file names can be appended
	 * directly.
	 */
	public static String NORMAL_DIRECTORY = 
		Util.getExtRoot() +
		PIQUP_DIR + "normal/";
	public static String NORMAL_VIDEO_DIRECTORY = 
		Util.getExtRoot() +
		PIQUP_DIR + "normal_video/";
	public static String TMP_DIRECTORY = 
		Util.getExtRoot() +
		PIQUP_DIR + "tmp/";
	public static String SD_DB_PATH = 
		Util.getExtRoot() +
		"/piqUp/database/";
	
	/** インテント破棄用定数 */
	public static final int INTENT_EDIT_RESULT = 6293;

	/** スキーム */
	public static final String SCHEME = "piqupdevice";

	/** 期間指定表示範囲 */
	public static final int MEDIA_STORE_2_TMP_NUM = 200;
	
	/** 画像対象存在チェック */
	public static final int MEDIASTORE_UPDATE_CHECK_NUM = 200;
	
	/** 事前作成するサムネイル数 */
	public static int THUMBNAIL_PRE_MADE_NUM = 200;
	
	/** Print画像シート交換Lower */
	public static final int LOWER_LIMIT_YEAR = 2000;
	/**
	 * Millisecond times paired with the year limits; the upper year matches the 2020 in the dialog's cap
	 * on years.
	 */
	public static final long LOWER_LIMIT_YEAR_LONG = 946652400000L;
	/** Print画像シート交換Upper */
	public static final int UPPER_LIMIT_YEAR = 2020;
	public static final long UPPER_LIMIT_YEAR_LONG = 1577804400000L;
	
	/**
	 * Double-brace initialization creates an anonymous ArrayList subclass; the capacity of 5 is
	 * only a starting size and the list grows to 8 entries. Listing both cases means a
	 * case-sensitive contains() matches jpg and JPG but not Jpg.
	 */
	public static ArrayList<String> imageType = new ArrayList<String>(5) {
		{
			add("jpeg");
			add("jpg");
			add("gif");
			add("png");
			add("JPEG");
			add("JPG");
			add("GIF");
			add("PNG");
		}
	};	
	
	public static final String SD_DB_NAME = "piqup_ext.db";
	public static final String SD_DB_SECRET_NAME = "secret.db";
	
	//SP
	public static final String SP_SECRET = "SECRETALBUM";
	
	
	public static final String SP_PWD = "PWDS";
	public static final String SP_PWD_LATEST = "PWDLATEST";
	
	public static final String SP_SECRET_VIDEO_FT = "VIDEOFIRSTTIME";
	public static final String SECRET_PASS_TXT_FILENAME = ".goma";
	
	
	/**
	 * Shared mutable list that starts empty when the class loads.
	 */
	public static ArrayList<String> GalleryList = new ArrayList<String>();
	public static final String PACKAGE_NAME_LINE = "jp.naver.line.android";
	public static final String PACKAGE_NAME_KAKAO = "com.kakao.talk";
	public static final String PACKAGE_NAME_DECOPIC = "com.privinex.decopic";
	public static final int REQUEST_CODE_FOR_LINE = 1001;
	public static final int REQUEST_CODE_FOR_KAKAO = 1002;
	public static final int REQUEST_CODE_FOR_DECOPIC = 1003;
	public static final String SP_NETPRINT_GUIDE = "NETPRINT_GUIDE";
	
	/** プリント用URL */

	public static String URL_PRINT_WEB_START = "/print_top.html";
	/**
	 * Path parts only, each starting with a slash and carrying no host.
	 */
	public static String URL_PRINT_BUY_HISTORY = "/printlog/send";
	public static String URL_PRINT_WEB_FINISH = "/finish.html";
	public static String URL_PRINT_WEB_EXPLAIN = "/print_explain.html";
	
	//　DataBase
	public static final int DB_VERSION = 1;

	/** ファイルの移動フラグ用ファイル */
	public static final String MEMORY_STORAGE_MOVE_FLG_FILE = ".rakuda";
	
	/**
	 * Unlike the directory fields, this has no storage root prefix and is just
	 * /piqUp/images/.thum/.
	 */
	public static final String THUM_DIR_NAME = PIQUP_DIR + ".thum/";
	
	/*
	 * 動画のシークレットパス
	 */
	public static String SD_DB_SECRET_MOV_PATH = 
			Util.getExtRoot() +
			PIQUP_DIR + ".secret_mov/";
	/**
	 * Built from SD_DB_SECRET_MOV_PATH at class initialization; static initializers run in text
	 * order, so that field is already set here, and reassigning it later does not change this
	 * field or the next.
	 */
	public static String THUM_MOV_DIR_NAME = SD_DB_SECRET_MOV_PATH + ".thummov/";
	public static String SECRET_VIDEO_SECRET_TXT = SD_DB_SECRET_MOV_PATH + ".vgoma";
	
	
	/** プリントの値 */
	public static final int ARG_NONE = 0;
	
	/** YAHOOCLOUD URL */
	public static final String YAHOO_BOX_URL = "http://box.yahoo.co.jp/";
	public static final String YAHOO_PREMIUM_URL = "http://premium.yahoo.co.jp/";
	
	/** クラウドタイプ */
	public static final int CLOUF_TYPE_YAHOO = 1;
	
	/** ネットワーク系 */
	public static final String CR_LF = "\r\n";
	
	/** 各種SNSEnum */
	public static final int FACEBOOKMODE = 1;
	public static final int TWITTERMODE = 2;
	public static final int MIXIMODE = 3;
	public static final int AUMODE = 4;
	public static final int MAILMODE = 5;
	public static final int LINEMODE = 6;
	public static final int KAKAOMODE = 7;
	public static final int PICASAMODE = 8;
	public static final int DROPBOXMODE = 9;
	public static final int PRINTMODE = 10;
	public static final int YAHOOMODE = 11;
	
	/**
	 * Sits apart at 99 from the run of 1 to 11.
	 */
	public static final int ETCMODE = 99;
	
	/**
	 * Returns a fixed label per mode. PRINTMODE, YAHOOMODE and any other unmatched value fall to
	 * default and return EMPTY_STRING.
	 */
	public static final String getSnsString(int snsmode){
		String resultString = EMPTY_STRING;
		switch (snsmode) {
		case FACEBOOKMODE:
			resultString = "Facebook";
			break;
		case TWITTERMODE:
			resultString = "Twitter";
			break;
		case MIXIMODE:
			resultString = "mixi"; 
			break;
		case AUMODE:
			resultString = "AU";
			break;
		case MAILMODE:
			resultString = "Mail"; 
			break;
		case LINEMODE:
			resultString = "Line";
			break;
		case KAKAOMODE:
			resultString = "Kakao"; 
			break;
		case PICASAMODE:
			resultString = "Google"; 
			break;
		case DROPBOXMODE:
			resultString = "Dropbox";
			break;
		case ETCMODE:
			resultString = "Etcmode";
			break;
		default:
			break;
		}
		return resultString;
	}
}
