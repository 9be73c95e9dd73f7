/*
 * Application subclass that opens one writable SQLite database at process start and creates the
 * "exclusion" and "exclusion2" tables when sqlite_master lacks them. It also holds process-wide
 * state that activities share through the application object: a run mode, an id, and a temporary
 * album id, tag and secret. getDB reopens the database if it has been closed. getdao lazily builds
 * an SdDatabaseAccess and returns null if that fails. onTerminate closes the database and resets
 * several mixi_Statics fields.
 */
package com.privinex.piqup;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.privinex.piqup.mixi.mixi_Statics;

/**
 * Application を拡張したクラス
 */
public class PiqupApplication extends Application {

	/** DBのヘルパー */
	private DatabaseHelper helper;
	/** DB */
	private SQLiteDatabase db;
	
	/**
	 * Stays null until getdao first succeeds, and is set back to null when construction throws.
	 */
	private SdDatabaseAccess dao;
	
	/** 共通設定 */
	public static final String SP_NAME_GLOBAL = "SP_NAME_GLOBAL";
	
	public static final String SP_IS_NEW_INSTALL = "SP_IS_NEW_INSTALL";
	public static final String SP_AUTO_CHECK = "SP_AUTO_CHECK";
	public static final String SP_GLOBAL_1ST_READ = "SP_GLOBAL_1ST_READ";
	
	/*実行モード*/
	public final int MODE_NORMAL 	 = 0; //通常
	/**
	 * Values 0 to 5, starting with MODE_NORMAL, are the ones setMode stores in mode; being
	 * instance fields, they are read through the application object.
	 */
	public final int MODE_MAIL 		 = 1; //メール添付
	public final int MODE_WALLPAPER  = 2; //壁紙用
	public final int MODE_SHARE		 = 3; //共有
	public final int MODE_VIEWR		 = 4;
	public final int MODE_SHORTCUT	 = 5;

	public int mode;
	
	public long id;
	/**
	 * All three start as "" and albumClear returns them to "".
	 */
	private String tmpAlbumID  = "", tmpAlbumTag = "", tmpAlbumSecret = "";
	
	
	@Override
	public void onCreate() {
		super.onCreate();

		helper = new DatabaseHelper(this);
		db = helper.getWritableDatabase(); 

		// COUNT(*) is 1 when the table exists and 0 when it does not; rc keeps "0" if the cursor
		// has no row.
		String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='exclusion';";
		String rc = "0";

		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			rc = c.getString(0);
		}
		c.close();
		

		// Creating only when the count is "0" avoids running CREATE on a table that already
		// exists.
		if("0".equals(rc)){
			db.execSQL(DatabaseHelper.create_exclusion_table());
		}
		sql = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='exclusion2';";
		rc = "0";

		c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			rc = c.getString(0);
		}
		c.close();

		if("0".equals(rc)){
			db.execSQL(DatabaseHelper.create_exclusion_table2());
		}
		
		mode=MODE_NORMAL;
		id=0;
		
		// Computed once per process and cached in a static field.
		mixi_Statics.notDateAddedDevice = Util.isNotUpdateDevice();	

		// Resets the list-remake timestamp to 0 on every process start; commit() writes
		// synchronously before onCreate returns.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
		.putLong(mixi_Statics.SHARED_PREF_APPDATA_LIST_REMAKE_TIMESTAMP , 0)
		.commit();
	}

	public SQLiteDatabase getDB() {
		
		// Reopens through the helper when the handle was closed, so callers always receive an open
		// database.
		if(db.isOpen()){
			return db;	
		}
		else{
			db = helper.getWritableDatabase();
			return db;	
		}
	}
	
	public SdDatabaseAccess getdao() {
		
		// Reuses an open dao; otherwise builds a new one, and a constructor exception yields null,
		// which callers must handle.
		if(dao!=null && dao.isOpen()) {
			return dao;	
		}
		else{
			try{
				dao = new SdDatabaseAccess(true);
			}catch(Exception e){
				e.printStackTrace();
				dao=null;
			}
			return dao;	
		}
	}	

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (db != null && db.isOpen()) {
			db.close();
			db = null;
		}
		helper.close();
		mixi_Statics.getMode=false;
		mixi_Statics.setWallpaper = false;
		mixi_Statics.listposition = 0;
		mixi_Statics.deviceImageCount = 0;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public int getMode() {
		return mode;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public long getId() {
		return id;
	}
	
	public void setAlbumId(String albumId) {
		tmpAlbumID = albumId;
	}
	public void setAlbumTag(String albumTag) {
		tmpAlbumTag = albumTag;
	}
	public void setAlbumSecret(String albumSecret) {
		tmpAlbumSecret = albumSecret;
	}
	
	
	public String getAlbumId() {
		return tmpAlbumID;
	}
	public String getAlbumTag() {
		return tmpAlbumTag;
	}
	public String getAlbumSecret() {
		return tmpAlbumSecret;
	}
	
	/**
	 * Resets all three temporary album values at once.
	 */
	public void albumClear() {
		tmpAlbumID  = "";
		tmpAlbumTag = "";
		tmpAlbumSecret = "";
	}
	
	
}
