/*
 * Wraps one SQLiteDatabase and works on several tables. album_table has one row per album, with
 * table_id, album_name and a secret column that is empty for ordinary albums; album_name is stored
 * URL-encoded behind an "@@" prefix. Per-album file tables are named by table_id and keyed by an
 * id column, and reminder holds a question and answer. The album ids from getAlbums are passed on
 * as table names to getFiles and updatePathName. Readers swallow exceptions and return empty maps,
 * empty lists or false, except getReminder, which returns null.
 */
package com.privinex.piqup;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.privinex.piqup.manager.ParamCacheManager;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;


public class DBUtils {

	private SQLiteDatabase mDB;

	public DBUtils(SQLiteDatabase _db){
		mDB=_db;
	}

	/**
	 * Maps table_id to the decoded album name. remSecretFlg picks albums with a non-empty secret
	 * or else ordinary ones, and remvideoFlg drops the albums named VIDEO and VIDEOSECRET.
	 */
	public Map<String,String> getAlbums(boolean remvideoFlg,boolean remSecretFlg){
		Map<String,String> albumData=new HashMap<String,String>();
		Map<String,String> values = new HashMap<String,String>();
		Cursor cursor=null;
		try {
			if(remSecretFlg){
			    cursor = mDB.rawQuery("select * from album_table where secret != ''", null);
			}else{
				cursor = mDB.rawQuery("select * from album_table where secret = ''", null);
			}
			if (cursor != null && cursor.moveToFirst()) {
			    boolean eof = false;
			    while (!eof) {
			    	String id = cursor.getString(cursor.getColumnIndex("table_id"));
			    	// Strips every "@@" and then URL-decodes, so a stored "@@My+Trip" becomes "My
			    	// Trip".
			    	String album_name = URLDecoder.decode(cursor.getString(cursor.getColumnIndex("album_name")).replace("@@", ""));
			    	if (remvideoFlg){
			    		if(!album_name.equals("VIDEO") && !album_name.equals("VIDEOSECRET"))
			    			albumData.put(id, album_name);
			    	}else{
			    		albumData.put(id, album_name);
			    	}
			    	// The eof flag is never set, so this break, taken when there is no next row,
			    	// is the only way out of the loop.
			    	boolean success=cursor.moveToNext();
			    	if (!success)
			    		break;
				}
			}
		}
		catch (Exception e) {
		}
		finally {
			if(cursor!=null)
				cursor.close();
		}
		return albumData;
	}
	public boolean isAlbumNameExist(String table_name){
		boolean ret=false;
		Cursor cursor=null;
		try {
		    // Encodes the name and adds the "@@" prefix to match the stored form. True when at
		    // least one row matches.
		    cursor = mDB.rawQuery("select * from album_table where album_name='@@" + URLEncoder.encode(table_name) + "'", null);
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
				ret=true;
		}
		catch (Exception e) {
		}
		finally {
			if(cursor!=null)
				cursor.close();
		}
		return ret;
	}
	public boolean isAlbumExist(String table_id){
		boolean ret=false;
		Cursor cursor=null;
		try {
		    cursor = mDB.rawQuery("select * from album_table where table_id=?", new String[]{table_id});
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
				ret=true;
		}
		catch (Exception e) {
		}
		finally {
			if(cursor!=null)
				cursor.close();
		}
		return ret;
	}
	public boolean isSecretAlbumExist(){
		boolean ret=false;
		Cursor cursor=null;
		try {
		    // True as soon as any album has a non-empty secret.
		    cursor = mDB.rawQuery("select * from album_table where secret != ''", null);
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
				ret=true;
		}
		catch (Exception e) {
		}
		finally {
			if(cursor!=null)
				cursor.close();
		}
		return ret;
	}

	public ArrayList<String> getFiles(String table_name){
		ArrayList<String> files=new ArrayList<String>();
		Cursor cursor=null;
		try {
		    // The table name is joined into the SQL text, so it must be an existing table, such as
		    // an album id from getAlbums.
		    cursor = mDB.rawQuery("select * from " + table_name, null);
			if (cursor != null && cursor.moveToFirst()) {
				do{
					files.add(cursor.getString(cursor.getColumnIndex("id")));
				}while(cursor.moveToNext());
			}
		}
		catch (Exception e) {
		}
		finally {
			if(cursor!=null)
				cursor.close();
		}
		return files;
	}
	/**
	 * Keys each secret, non-video album id to the file ids in that album's table.
	 */
	public Map<String,ArrayList<String>> getFilesFromSecret(){
		Map<String,ArrayList<String>> ret=new HashMap<String,ArrayList<String>>();

    	Map<String,String> albums_file = getAlbums(true,true);
    	Set<String> tablesnames=albums_file.keySet();
    	Iterator<String > i=tablesnames.iterator();
    	while(i.hasNext()){
    		String albumname=i.next().toString();
    		ArrayList<String> files=getFiles(albumname);
    		ret.put(albumname, files);
    	}
    	return ret;
	}
	public List<String> getAllPasswd ( ContentResolver cr ) {
		List<String> ret = new ArrayList<String>();
    	// Secret albums are read here with the video ones included; each distinct non-empty secret
    	// is collected once.
    	Map<String,String> albums_file = getAlbums(false,true);
    	Set<String> tablesnames=albums_file.keySet();
    	Iterator<String > i=tablesnames.iterator();
    	while(i.hasNext()){
    		String albumid=i.next().toString();
    		String password=getAlbumInfoFromId(albumid).get("secret");
    		if(!password.equals("") && !ret.contains(password))
    			ret.add(password);
    	}
    	// Additional password derived from the digits of the device's Android ID
    	try{
    		// Keeps only the digits of the ID. With at least 8 digits, it multiplies the first
    		// four by the next four and keeps the first four digits of the product. For example,
    		// 1234 * 5678 = 7006652 gives "7006". A product below 1000, such as 12 * 5 = 60, makes
    		// substring throw, and the catch adds the fixed fallback. A null ID also reaches the
    		// catch.
    		String number=Settings.Secure.getString(cr,Settings.Secure.ANDROID_ID);
    		Pattern pattern=Pattern.compile("[^0-9]");
    		number =pattern.matcher(number).replaceAll("");
    		if(number.length()>=8){
    			int front=Integer.parseInt(number.substring(0,4));
    			int rear= Integer.parseInt(number.substring(4,8));
    			ret.add(String.valueOf(front*rear).substring(0, 4));
    		}else{
    			ret.add("200602");
    		}
    	}catch(Exception ex){
    		ret.add("200602");
    	}
		return ret;
	};
	public boolean setAllPasswd(String new_passwd){
		boolean ret=true;
		try {
		    // Gives every album that already has a secret the same new value and leaves ordinary
		    // albums as they are. Returns false only when the SQL throws.
		    mDB.execSQL("update album_table set secret = ? where table_id in (select table_id from album_table where secret != '')", new Object[]{new_passwd});
		} catch (Exception e) {
			ret=false;
		}
		return ret;
	}

	public boolean setReminder(int question_id,String answer){
		boolean ret=true;
		try {
			// Both fields empty means no row exists yet, so a row is inserted. Otherwise the
			// update rewrites every row of reminder. When getReminder returns null, nothing is
			// written, yet true is still returned.
			String[] reminder=getReminder();
			if(reminder != null){
				if(reminder[0].equals("") && reminder[1].equals("")){
					mDB.execSQL("insert into reminder values(?,?)", new Object[]{String.valueOf(question_id), answer});
				}else{
					mDB.execSQL("update reminder set selected_qid = ?, answer = ?", new Object[]{String.valueOf(question_id), answer});
				}
			}
		} catch (Exception e) {
			ret=false;
		}
		return ret;
	}
	public String[] getReminder(){
		// Returns {question id, answer} by column position from the first row, {"", ""} when the
		// table is empty, and null when the query fails.
		String[] ret=new String[2];
		ret[0]="";
		ret[1]="";
		Cursor cursor=null;
		try {
		    cursor = mDB.rawQuery("select * from reminder", null);
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0){
				ret[0]=cursor.getString(0);
				ret[1]=cursor.getString(1);
			}
		}
		catch (Exception e) {
			return null;
		}
		finally {
			if(cursor!=null)
				cursor.close();
		}
		return ret;
	}
	public Map<String,String> getAlbumInfo(String table_name){
		Map<String,String> values = new HashMap<String,String>();
		Cursor cursor=null;
		try {
		    // Copies every column of the row with this encoded name into a map keyed by column
		    // name, as strings. The map is empty when no row matches.
		    cursor = mDB.rawQuery("select * from album_table where album_name='@@" + URLEncoder.encode(table_name) + "'", null);
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0){
				for (int i = 0; i < cursor.getColumnCount(); i++) {
		        	values.put(cursor.getColumnName(i), cursor.getString(i));
		  		}
		    }
		}
		catch (Exception e) {
		}
		finally {
			if(cursor!=null)
				cursor.close();
		}
		return values;
	}
	public Map<String,String> getAlbumInfoFromId(String table_id){
		Map<String,String> values = new HashMap<String,String>();
		Cursor cursor=null;
		try {
		    // Same as getAlbumInfo, but looks the row up by table_id through a bound argument.
		    cursor = mDB.rawQuery("select * from album_table where table_id=?", new String[]{table_id});
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0){
				for (int i = 0; i < cursor.getColumnCount(); i++) {
		        	values.put(cursor.getColumnName(i), cursor.getString(i));
		  		}
		    }
		}
		catch (Exception e) {
		}
		finally {
			if(cursor!=null)
				cursor.close();
		}
		return values;
	}
    /**
     * Flattens the file ids of secret, non-video albums into one list; ids found in several albums
     * appear several times.
     */
    public ArrayList<String> getFilesFromSecretArr() {
		ArrayList<String> ret=new ArrayList<String>();
    	Map<String,String> albums_file = getAlbums(true,true);
    	Set<String> tablesnames = albums_file.keySet();
    	Iterator<String > i = tablesnames.iterator();
    	while(i.hasNext()){
    		String albumname=i.next().toString();
    		ArrayList<String> files=getFiles(albumname);
    		if(files != null && files.size() > 0)
    			ret.addAll(files);
    	}
    	return ret;
	}
    /**
     * Runs inside one transaction. SQL REPLACE swaps every occurrence of src_path anywhere in a
     * value, so with "/a" to "/b" the value "/a/x/a.jpg" becomes "/b/x/b.jpg".
     */
    public boolean updatePathName(String src_path,String dst_path) {
    	boolean ret=false;
    	Object[] paths=new Object[]{src_path, dst_path};
	    try{
	    	mDB.beginTransaction();
	    	Cursor gcursor = null;
	    	String sql="";
	    	// These three album tables are updated only when sqlite_master shows that they exist.
	    	gcursor= mDB.rawQuery("select * from sqlite_master where type = 'table' AND name = 'album_family'", null);
	    	if(gcursor != null){
	    		gcursor.moveToFirst();
	    		if (gcursor.getCount() == 1) {
		    		String sql1="UPDATE album_family SET id = REPLACE(id,?,?)";
		    		mDB.execSQL(sql1, paths);
	    		}
	    		gcursor.close();
	    	}
	    	gcursor= mDB.rawQuery("select * from sqlite_master where type = 'table' AND name = 'album_food'", null);
	    	if(gcursor != null){
	    		gcursor.moveToFirst();
	    		if (gcursor.getCount() == 1) {
		    		String sql1="UPDATE album_food SET id = REPLACE(id,?,?)";
		    		mDB.execSQL(sql1, paths);
	    		}
	    		gcursor.close();
	    	}
	    	gcursor= mDB.rawQuery("select * from sqlite_master where type = 'table' AND name = 'album_kids'", null);
	    	if(gcursor != null){
	    		gcursor.moveToFirst();
	    		if (gcursor.getCount() == 1) {
		    		String sql1="UPDATE album_kids SET id = REPLACE(id,?,?)";
		    		mDB.execSQL(sql1, paths);
	    		}
	    		gcursor.close();
	    	}
	    	// The remaining tables are updated without a check. If one of them is missing, the
	    	// statement throws, everything is rolled back and false is returned.
	    	sql="UPDATE favorite_album SET id = REPLACE(id,?,?)";
    		mDB.execSQL(sql, paths);
	    	// Only secret, non-video album tables are updated here; each album id is quoted and
	    	// used as the table name.
	    	Map<String,String> albums_file = getAlbums(true,true);
	    	Set<String> tablesnames = albums_file.keySet();
	    	Iterator<String > i = tablesnames.iterator();
	    	while(i.hasNext()){
	    		String albumname=i.next().toString();
		    	String sql1="UPDATE '"+albumname+"' SET id = REPLACE(id,?,?)";
	    		mDB.execSQL(sql1, paths);

	    	}
	    	sql="UPDATE comment_table  SET id = REPLACE(id,?,?)";
    		mDB.execSQL(sql, paths);
	    	sql="UPDATE exclusion  SET id = REPLACE(id,?,?)";
    		mDB.execSQL(sql, paths);
    		sql="UPDATE exclusion2  SET id = REPLACE(id,?,?)";
    		mDB.execSQL(sql, paths);
    		sql="UPDATE upload_pause_table  SET id = REPLACE(id,?,?)";
    		mDB.execSQL(sql, paths);
    		sql="UPDATE thumbsMicro_table SET path = REPLACE(path,?,?)";
    		mDB.execSQL(sql, paths);
    		sql="UPDATE thumbsMini_table  SET path = REPLACE(path,?,?)";
    		mDB.execSQL(sql, paths);
    		// The transaction is marked successful only after every statement has run.
    		// endTransaction in the finally block then commits, or rolls back on any exception.
    		mDB.setTransactionSuccessful();
    		ret=true;
	    } catch (Exception e) {
	    	e.getMessage();
		} finally {
			mDB.endTransaction();
		}
	    return ret;
	}
	public boolean addFiles(String table_name,String filename){
		boolean ret=false;
		Cursor cursor=null;
	    // The timestamp is 14 digits, from year down to second, taken when the call is made.
	    DateFormat mDateFormat = new SimpleDateFormat( "yyyyMMddHHmmss" );
	    Calendar mCalendar=Calendar.getInstance();
		try {
		    // Returns false when the file is already in the table or the lookup fails, so the same
		    // id is never inserted twice.
		    cursor = mDB.rawQuery("select * from " + table_name + " where id=?", new String[]{filename});
			if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0)
				return false;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			if(cursor!=null)
				cursor.close();
		}
		try {
		    // The table must have exactly seven columns: the file id, the timestamp in the fourth
		    // column and empty strings in the rest. A failed insert is ignored, and true is still
		    // returned.
		    String sql = "insert into " + table_name + " values (?,'','',?,'','','')"+";";
		    mDB.execSQL(sql, new Object[]{filename, mDateFormat.format(mCalendar.getTime()).toString()});
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Delegates to ParamCacheManager and narrows the long result to int.
	 */
	public static int getOrientation( SQLiteDatabase mDB, String path ) {
		long angle = 0;
		angle = ParamCacheManager.getOrientation( mDB, path );
		return (int)angle;
	};
}
