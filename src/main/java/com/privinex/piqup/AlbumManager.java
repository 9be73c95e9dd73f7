/*
 * Holds a database handle, a DBUtils helper built on that same handle and an album name; only the
 * second constructor also stores a secret string, which otherwise stays empty.
 */
package com.privinex.piqup;

import android.database.sqlite.SQLiteDatabase;

public class AlbumManager {

	private SQLiteDatabase db=null;
	private DBUtils dbUtils;
	private String album_name="";
	private String secret_pwd="";
	public AlbumManager(SQLiteDatabase _db,String _album_name){
		db=_db;
		dbUtils=new DBUtils(db);
		album_name=_album_name;
	}
	public AlbumManager(SQLiteDatabase _db,String _album_name,String _secret_pwd){
		db=_db;
		dbUtils=new DBUtils(db);
		album_name=_album_name;
		secret_pwd=_secret_pwd;
	}

	public boolean create(){
		boolean ret=true;
		return ret;
	}
	public boolean delete(){
		boolean ret=true;
		return ret;
	}
}
