/*
 * Hides videos by moving them out of the shared MediaStore library into a private folder, and
 * restores them later. The MediaStore metadata of each hidden video is kept in a SQLite table.
 * setHide copies the file under a timestamp-prefixed name, saves a micro thumbnail, records the
 * metadata, then removes the MediaStore entry and the original file. unhide copies the file back,
 * reinserts the saved metadata, and deletes the private copy, its row and its thumbnail. getAll
 * lists hidden videos and registers stray video files found in the folder. All of these share the
 * static db and statement fields, reopening db when it is closed; two more methods store and check
 * a SHA-256 hash of the protection password.
 */
package com.privinex.piqup.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.privinex.piqup.Def;
import com.privinex.piqup.Util;
import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.task.AsyncTaskBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class ExtSecretDatabaseUtils {

	/**
	 * Each user compiles, binds, executes, closes and nulls this field in one sequence, so no
	 * statement survives from one call to the next.
	 */
	private static SQLiteStatement statement = null;
	

	/**
	 * Opened by open() and reopened lazily at the start of setHide, unhide and getAll whenever it
	 * is null or closed.
	 */
	public static SQLiteDatabase db = null;

	/**
	 * new_path, the file's location inside the private folder, is the primary key; every other
	 * column is text, so MediaStore numbers are kept as strings.
	 */
	private static final String SQL_CREATE_MEDIAINFO = "CREATE TABLE IF NOT EXISTS video_info ( new_path  TEXT PRIMARY KEY, path text,DATE_ADDED text ,DATE_MODIFIED text,DISPLAY_NAME text,MIME_TYPE text,SIZE text,TITLE text,ALBUM text,ARTIST text,BOOKMARK text,BUCKET_DISPLAY_NAME text,BUCKET_ID text,CATEGORY text,DATE_TAKEN text,DESCRIPTION text,DURATION text,IS_PRIVATE text,LANGUAGE text,LATITUDE text,LONGITUDE text,MINI_THUMB_MAGIC text,RESOLUTION text,TAGS text,THUMBNAIL_PATH text)";
	/**
	 * Its 25 placeholders are bound by setMediaInfo in column order: 1 is new_path, 2 the original
	 * path, 25 the thumbnail path.
	 */
	private static final String SQL_INSERT_MEDIAINFO = 
			"INSERT INTO video_info (new_path,path ,DATE_ADDED ,DATE_MODIFIED ,DISPLAY_NAME ,MIME_TYPE ,SIZE ,TITLE ,ALBUM ,ARTIST ,BOOKMARK ,BUCKET_DISPLAY_NAME ,BUCKET_ID ,CATEGORY ,DATE_TAKEN ,DESCRIPTION ,DURATION ,IS_PRIVATE ,LANGUAGE ,LATITUDE ,LONGITUDE ,MINI_THUMB_MAGIC ,RESOLUTION ,TAGS,THUMBNAIL_PATH )  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Only three placeholders are bound here (new_path, DATE_TAKEN, THUMBNAIL_PATH); every other
	 * column gets the literal written in the SQL instead of real metadata.
	 */
	private static final String SQL_INSERT_MEDIAINFO_LIGNT = 
			"INSERT INTO video_info (new_path,path ,DATE_ADDED ,DATE_MODIFIED ,DISPLAY_NAME ,MIME_TYPE ,SIZE ,TITLE ,ALBUM ,ARTIST ,BOOKMARK ,BUCKET_DISPLAY_NAME ,BUCKET_ID ,CATEGORY ,DATE_TAKEN ,DESCRIPTION ,DURATION ,IS_PRIVATE ,LANGUAGE ,LATITUDE ,LONGITUDE ,MINI_THUMB_MAGIC ,RESOLUTION ,TAGS,THUMBNAIL_PATH )  values(?,\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",?,\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",?)";
	
	/**
	 * DATE_TAKEN is a text column, so this descending order compares the stored strings.
	 */
	private static final String SQL_SELECT_ALL_MEDIAINFO =
		    "SELECT new_path,DATE_TAKEN,THUMBNAIL_PATH FROM video_info order by DATE_TAKEN DESC ";
	
	private static final String SQL_SELECT_MEDIAINFO =
		    "SELECT * FROM video_info WHERE new_path = ?";
	private static final String SQL_DELETE_MEDIAINFO = "DELETE FROM video_info WHERE new_path = ?";
	private static final String SQL_DROP_MEDIAINFO = "DROP TABLE IF EXISTS video_info";	
	
	/**
	 * Synchronized so that concurrent first calls create one connection; an already open db is
	 * returned unchanged, and an SQLException from opening is rethrown to the caller.
	 */
	public static synchronized SQLiteDatabase open() throws SQLException {
		if (db != null && db.isOpen()) {
			// 既に開いている場合はそのまま返す
			return db;
		}

		// データベースファイルの保存先ディレクトリが存在しない場合は作成する
		if (!new File(Def.SD_DB_SECRET_MOV_PATH).exists()) {
			new File(Def.SD_DB_SECRET_MOV_PATH).mkdirs();
		}
		// A .nomedia file tells the Android media scanner to skip the folder; a failure to create
		// it is only logged.
		File file = new File(Def.SD_DB_SECRET_MOV_PATH + ".nomedia");
		if( !file.exists() ){
			try {
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!new File(Def.THUM_MOV_DIR_NAME).exists()) {
			new File(Def.THUM_MOV_DIR_NAME).mkdirs();
		}
		// Same marker for the thumbnail folder, so saved thumbnails stay out of the gallery too.
		file = new File(Def.THUM_MOV_DIR_NAME + ".nomedia");
		if( !file.exists() ){
			try {
				file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Destination folder used by unhide for restored videos.
		if (!new File(Def.NORMAL_VIDEO_DIRECTORY).exists()) {
			new File(Def.NORMAL_VIDEO_DIRECTORY).mkdirs();
		}
		
		try {
			db = SQLiteDatabase.openOrCreateDatabase(Def.SD_DB_SECRET_MOV_PATH + "secret.db", null);
			FilePermission fp = new FilePermission(Def.SD_DB_SECRET_MOV_PATH + "secret.db", "write");
			// IF NOT EXISTS lets this run on every open while leaving an existing table and its
			// rows untouched.
			db.execSQL(SQL_CREATE_MEDIAINFO);

		} catch (SQLException e) {
			throw e;
		}
		return db;
	}

	/**
	 * Returns true only when the copy, the thumbnail and the metadata row all succeed; on false,
	 * the partial copy and thumbnail are removed before returning.
	 */
	public static boolean setHide(String file_path,ContentResolver cr,AsyncTaskBase task){
		boolean result;
		String new_path="";
		String thumbnail_path="";
		
		if (db == null || !db.isOpen()) {
			open();
		}
		try{
			// The _ID of this record is later used both to fetch the thumbnail and to build the
			// URI of the entry to delete.
			MediaStoreManager.MediaStoreVideoData videoData = MediaStoreManager.getInstance(cr).getVideoData(file_path);
			
			final Date dateTime = new Date();
			long dt = dateTime.getTime();
			File file= new File(file_path);
			// 同名ファイルがあれば時刻値を1ずつ増やして重複を避けます。

			while(true){
				// Example: with dt 1000 and clip.mp4, the name tried is 1000_clip.mp4; if it
				// exists, 1001_clip.mp4 is tried next, and so on.
				new_path = Def.SD_DB_SECRET_MOV_PATH +dt +"_"+ file.getName();
				File f = new File(new_path);
				if( !f.exists() ){
					result =  Util.copyFile(file_path, new_path,task);
					break;
				}
				dt = dt+1;
			}
			if( result ){
				// A null or non-numeric _ID makes parseLong throw, which the outer catch turns
				// into a false result.
				Bitmap thumb = MediaStore.Video.Thumbnails.getThumbnail(
					cr,
					Long.parseLong(videoData._ID),
					MediaStore.Video.Thumbnails.MICRO_KIND,
					null);
				if( thumb != null ){
					// Using the same dt keeps the thumbnail name as the video name plus .jpg, the
					// same name getAll assumes for files it finds without a row.
					thumbnail_path = saveThumb(dt + "_" + file.getName(),thumb);	
				}
				// A missing thumbnail fails the whole hide, so every row written here has a
				// thumbnail path.
				if(thumbnail_path.equals("")){
					result = false;
				}
				
				if( result){
					// The row is written before the MediaStore entry and the original are deleted,
					// so their metadata is saved before it is removed.
					setMediaInfo(videoData,file_path,new_path,thumbnail_path);
					Uri thisUri = ContentUris.appendId(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon(),
					Long.parseLong(videoData._ID)).build();
					cr.delete(thisUri, null, null);	
					try {
						File old_file = new File(file_path);
						// A failed delete is only logged; result stays true.
						old_file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result = false;
		}
		if( result == false ){
			// The copy is deleted only while the original still exists, so a failure after the
			// original was removed keeps the one remaining file.
			if(!new_path.equals("")){
				File new_file = new File(new_path);
				File old_file = new File(file_path);
				if( new_file.exists() && old_file.exists() ){
					new_file.delete();
				}
			}
			if(!thumbnail_path.equals("")){
				File thumb_file = new File(thumbnail_path);
				if( thumb_file.exists() ){
					thumb_file.delete();
				}
			}
		}
		return result;
	}

	/**
	 * file_path must be the hidden path exactly as stored in new_path, since it is the lookup key;
	 * a missing file returns false without any work.
	 */
	public static boolean unhide(String file_path,ContentResolver cr,AsyncTaskBase task){
		boolean result = false;
		File old_file = new File(file_path);
		String thumbnail_path = "";
		if( old_file.exists() ){
			// The restored name keeps the timestamp prefix, e.g. 1001_clip.mp4.
			String new_path = Def.NORMAL_VIDEO_DIRECTORY + old_file.getName();
			new_path = Util.updatePath4_2(new_path);
			if (db == null || !db.isOpen()) {
				open();
			}
			try{
				result =  Util.copyFile(file_path, new_path,task);
				if( result ){
					Cursor cursor = db.rawQuery (SQL_SELECT_MEDIAINFO,
							new String[]{ file_path });
					if( cursor != null ){
						// With no matching row, result keeps the copy's true, so the file is still
						// moved out and its row-less cleanup runs, but no MediaStore entry is
						// created here.
						if( cursor.getCount() > 0){
							cursor.moveToFirst();
							thumbnail_path = cursor.getString(cursor.getColumnIndex("THUMBNAIL_PATH"));
							final ContentValues values = new ContentValues();
							// DATA points at the restored location; the other columns come from
							// the saved strings.
							values.put(MediaStore.MediaColumns.DATA, new_path);
							values.put(MediaStore.MediaColumns.DATE_ADDED,cursor.getString(cursor.getColumnIndex("DATE_ADDED")));
							values.put(MediaStore.MediaColumns.DATE_MODIFIED,cursor.getString(cursor.getColumnIndex("DATE_MODIFIED")));
							values.put(MediaStore.MediaColumns.DISPLAY_NAME,cursor.getString(cursor.getColumnIndex("DISPLAY_NAME")));
							values.put(MediaStore.MediaColumns.MIME_TYPE,cursor.getString(cursor.getColumnIndex("MIME_TYPE")));
							values.put(MediaStore.MediaColumns.SIZE,cursor.getString(cursor.getColumnIndex("SIZE")));
							values.put(MediaStore.MediaColumns.TITLE,cursor.getString(cursor.getColumnIndex("TITLE")));
							values.put(MediaStore.Video.VideoColumns.ALBUM,cursor.getString(cursor.getColumnIndex("ALBUM")));
							values.put(MediaStore.Video.VideoColumns.ARTIST,cursor.getString(cursor.getColumnIndex("ARTIST")));
							values.put(MediaStore.Video.VideoColumns.BOOKMARK,cursor.getString(cursor.getColumnIndex("BOOKMARK")));
							values.put(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,cursor.getString(cursor.getColumnIndex("BUCKET_DISPLAY_NAME")));			
							values.put(MediaStore.Video.VideoColumns.BUCKET_ID,cursor.getString(cursor.getColumnIndex("BUCKET_ID")));
							values.put(MediaStore.Video.VideoColumns.CATEGORY,cursor.getString(cursor.getColumnIndex("CATEGORY")));
							values.put(MediaStore.Video.VideoColumns.DATE_TAKEN,cursor.getString(cursor.getColumnIndex("DATE_TAKEN")));
							values.put(MediaStore.Video.VideoColumns.DESCRIPTION,cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
							values.put(MediaStore.Video.VideoColumns.DURATION,cursor.getString(cursor.getColumnIndex("DURATION")));
							values.put(MediaStore.Video.VideoColumns.IS_PRIVATE,cursor.getString(cursor.getColumnIndex("IS_PRIVATE")));
							values.put(MediaStore.Video.VideoColumns.LANGUAGE,cursor.getString(cursor.getColumnIndex("LANGUAGE")));
							values.put(MediaStore.Video.VideoColumns.LATITUDE,cursor.getString(cursor.getColumnIndex("LATITUDE")));
							values.put(MediaStore.Video.VideoColumns.LONGITUDE,cursor.getString(cursor.getColumnIndex("LONGITUDE")));
							values.put(MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC,cursor.getString(cursor.getColumnIndex("MINI_THUMB_MAGIC")));
							values.put(MediaStore.Video.VideoColumns.RESOLUTION,cursor.getString(cursor.getColumnIndex("RESOLUTION")));
							values.put(MediaStore.Video.VideoColumns.TAGS,cursor.getString(cursor.getColumnIndex("TAGS")));
							final Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
							// A null URI from insert counts as failure, which leaves the hidden
							// copy and its row in place.
							if( uri == null || uri.getPath().equals("")){
								result = false;
							} 
						}
						if (cursor != null) {
							cursor.close();
							cursor = null;
						}
					}
					
					// The hidden copy is removed first, then its row and thumbnail; errors in the
					// row or thumbnail step are only logged and do not change result.
					if(result){
						if( file_path!=null && !file_path.equals("")){
							File file = new File(file_path);
							if( file.exists()){
								file.delete();
							}
						}
						try {
							statement = db.compileStatement(SQL_DELETE_MEDIAINFO);
							statement.bindString(1,file_path);
							statement.execute();
							statement.close();
							statement=null;
							if( thumbnail_path!=null && !thumbnail_path.equals("")){
								File file = new File(thumbnail_path);
								if( file.exists()){
									file.delete();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				}//if( result )
				
			}catch(Exception e){
				// Exceptions here are not logged; they only turn the result false so the rollback
				// below runs.
				result = false;
			}//try
			if( result == false ){
				// The restored copy is removed only while the hidden file still exists, so one
				// copy always remains.
				if(!new_path.equals("")){
					File new_file = new File(new_path);
					File old_file2 = new File(file_path);
					if( new_file.exists() && old_file2.exists() ){
						new_file.delete();
					}
				}
			}
			
		}//if( old_file.exists() )
		return result;
	}

	
	/**
	 * Builds the list from the table, then registers video files in the folder that have no row,
	 * and rereads the table if any were added.
	 */
	public static ArrayList<AlbumPhotoInfo> getAll(){
  		if (db == null || !db.isOpen()) {
  			open();
  		}
  		boolean irregular_flg = false;
   		ArrayList<AlbumPhotoInfo> textList;
   		textList = new ArrayList<AlbumPhotoInfo>();
   		// Paths already listed; used to skip duplicates and, later, to tell which folder files
   		// have no listed row.
   		List<String> exist_array = new ArrayList<String>();
  		Cursor query = db.rawQuery(SQL_SELECT_ALL_MEDIAINFO, null);
  		if( query!=null && query.getCount() > 0 ){
			query.moveToFirst();
			do {
				// Rows with an empty path or whose file is gone are skipped but left in the table.
				if(query.getString(query.getColumnIndex("new_path"))!=null
						&& !query.getString(query.getColumnIndex("new_path")).equals("")){
					File file = new File(query.getString(query.getColumnIndex("new_path")));
					if( file.exists() && !exist_array.contains(query.getString(query.getColumnIndex("new_path")))){
						textList.add(new AlbumPhotoInfo(query.getString(query.getColumnIndex("new_path")),Util.time2dt(Long.valueOf(query.getLong(query.getColumnIndex("DATE_TAKEN")))),query.getString(query.getColumnIndex("THUMBNAIL_PATH")) ));	
						exist_array.add(query.getString(query.getColumnIndex("new_path")));
						
					}
				}
			}while( query.moveToNext());
		}
		if (query != null) {
			query.close();
		}
		
		// DBに登録されていない動画ファイルを最小限の情報で登録し直す
		File folder = new File(Def.SD_DB_SECRET_MOV_PATH);
		String [] files = folder.list();
		
		for(int j=0; j < files.length; ++j){
			String value = files[j];
			// Matching is by exact string, so a file counts as known only when this path equals a
			// listed new_path character for character.
			String full_value = folder.getPath()+ "/" + value;
			if( !exist_array.contains(full_value) ){
				File check_file = new File(full_value);
				// Example: clip.MP4 gives mp4; a name with no dot yields the whole path
				// lowercased.
				String compare_str = full_value.substring(full_value.lastIndexOf(".")+1).toLowerCase();
				// The extension test also keeps secret.db and .nomedia out of the table.
				if( !check_file.isDirectory() && 
				   (compare_str.equals("3gp")
					|| compare_str.equals("mp4") 
					 || compare_str.equals("ts")
					 || compare_str.equals("webm")
					|| compare_str.equals("mkv") 
						)){
		   		
					// Deleting first avoids a primary-key conflict when a row for this path exists
					// but its file was not listed.
					statement = db.compileStatement(SQL_DELETE_MEDIAINFO);
					statement.bindString(1,full_value);
					statement.execute();
					statement.close();
					statement=null;
					statement = db.compileStatement(SQL_INSERT_MEDIAINFO_LIGNT);
					statement.bindString(1,full_value);
					// The file's last-modified time stands in for DATE_TAKEN so the entry sorts
					// among the others.
					statement.bindString(2,String.valueOf(check_file.lastModified()));
					// The thumbnail path follows setHide's naming; whether the file exists there
					// is not checked.
					statement.bindString(3,Def.THUM_MOV_DIR_NAME+value+".jpg");
					statement.executeInsert();
					statement.close();
					statement=null;
					irregular_flg = true;
				}
			}
			
		}
		// Rereading puts the newly registered files into the list in DATE_TAKEN order with the
		// rest.
		if( irregular_flg ){
	   		textList.clear();
	   		exist_array.clear();
	  		Cursor query2 = db.rawQuery(SQL_SELECT_ALL_MEDIAINFO, null);
			if( query2!=null && query2.getCount() > 0 ){
				query2.moveToFirst();
				do {
					if(query2.getString(query2.getColumnIndex("new_path"))!=null
							&& !query2.getString(query2.getColumnIndex("new_path")).equals("")){
						File file = new File(query2.getString(query2.getColumnIndex("new_path")));
						if( file.exists() && !exist_array.contains(query2.getString(query2.getColumnIndex("new_path")))){
							textList.add(new AlbumPhotoInfo(query2.getString(query2.getColumnIndex("new_path")),Util.time2dt(Long.valueOf(query2.getLong(query2.getColumnIndex("DATE_TAKEN")))),query2.getString(query2.getColumnIndex("THUMBNAIL_PATH")) ));
							exist_array.add(query2.getString(query2.getColumnIndex("new_path")));
						}
					}
				}while( query2.moveToNext());
			}
			if (query2 != null) {
				query2.close();
			}
		
		  }
		if (query != null) {
			query.close();
		}
		
		return textList;
	 }
	
	/**
	 * db is left non-null after closing; the isOpen checks elsewhere reopen it on the next call.
	 */
	public static void close() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
	 /**
	  * Writes the bitmap as a JPEG at quality 100 into the thumbnail folder and returns its full
	  * path, or the empty string when any step throws; setHide treats that empty string as
	  * failure.
	  */
	 public static String saveThumb(String file_name,Bitmap bitmap) {
	
		 FileOutputStream fos;
		 String path_v = "";
		 try {
			String path = Def.THUM_MOV_DIR_NAME + file_name + ".jpg";
		 	fos  = new FileOutputStream(new File(path));
		 	path_v = path;
		 	// 写真の書き出し
		 	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		 
		 	// 開いたら閉じる
		 	fos.close();     
		 
		 } catch (Exception e) {
			 
			 e.printStackTrace();
			 path_v = "";
		 }
		 return path_v;
	 }
	 
	 /**
	  * Takes a name relative to the thumbnail folder, unlike the full path stored in
	  * THUMBNAIL_PATH.
	  */
	 public static void deleteThumb(String file_path) {
		 File file = new File(Def.THUM_MOV_DIR_NAME + file_path);
		 
		 if (file.exists()) {
			 file.delete();
		 }
	 }
	 


	
	/**
	 * Delete followed by insert replaces any existing row for new_path.
	 */
	private static void setMediaInfo(MediaStoreManager.MediaStoreVideoData videoData,String file_path,String new_path,String thumbnail_path){
		
		statement = db.compileStatement(SQL_DELETE_MEDIAINFO);
		statement.bindString(1,new_path);
		statement.execute();
		statement.close();
		statement=null;
		statement = db.compileStatement(SQL_INSERT_MEDIAINFO);
		statement.bindString(1,new_path);
		statement.bindString(2,file_path);
		statement.bindString(3,videoData.DATE_ADDED);
		statement.bindString(4,videoData.DATE_MODIFIED);
		// Android's bindString rejects null, so each nullable field is bound as an empty string
		// instead.
		if(videoData.DISPLAY_NAME!=null){
			statement.bindString(5,videoData.DISPLAY_NAME);
		}else{
			statement.bindString(5,"");
		}
		// MIME_TYPE is always stored empty here, whatever the MediaStore record held.
		statement.bindString(6,"");
		
		if(videoData.SIZE!=null){
			statement.bindString(7,videoData.SIZE);
		}else{
			statement.bindString(7,"");
		}
		
		if(videoData.TITLE!=null){
			statement.bindString(8,videoData.TITLE);
		}else{
			statement.bindString(8,"");
		}
		
		if(videoData.ALBUM!=null){
			statement.bindString(9,videoData.ALBUM);
		}else{
			statement.bindString(9,"");
		}
		if(videoData.ARTIST!=null){
			statement.bindString(10,videoData.ARTIST);
		}else{
			statement.bindString(10,"");
		}
		if(videoData.BOOKMARK!=null){
			statement.bindString(11,videoData.BOOKMARK);
		}else{
			statement.bindString(11,"");
		}
		
		if(videoData.BUCKET_DISPLAY_NAME!=null){
			statement.bindString(12,videoData.BUCKET_DISPLAY_NAME);
		}else{
			statement.bindString(12,"");
		}
		
		if(videoData.BUCKET_ID!=null){
			statement.bindString(13,videoData.BUCKET_ID);
		}else{
			statement.bindString(13,"");
		}
		
		if(videoData.CATEGORY!=null){
			statement.bindString(14,videoData.CATEGORY);
		}else{
			statement.bindString(14,"");
		}
		
		if(videoData.DATE_TAKEN!=null){
			statement.bindString(15,videoData.DATE_TAKEN);
		}else{
			statement.bindString(15,"");
		}
		
		if(videoData.DESCRIPTION!=null){
			statement.bindString(16,videoData.DESCRIPTION);
		}else{
			statement.bindString(16,"");
		}
		
		if(videoData.DURATION!=null){
			statement.bindString(17,videoData.DURATION);
		}else{
			statement.bindString(17,"");
		}
		
		if(videoData.IS_PRIVATE!=null){
			statement.bindString(18,videoData.IS_PRIVATE);
		}else{
			statement.bindString(18,"");
		}
	
		if(videoData.LANGUAGE!=null){
			statement.bindString(19,videoData.LANGUAGE);
		}else{
			statement.bindString(19,"");
		}
		
		if(videoData.LATITUDE!=null){
			statement.bindString(20,videoData.LATITUDE);
		}else{
			statement.bindString(20,"");
		}
	
		if(videoData.LONGITUDE!=null){
			statement.bindString(21,videoData.LONGITUDE);
		}else{
			statement.bindString(21,"");
		}
		
		if(videoData.MINI_THUMB_MAGIC!=null){
			statement.bindString(22,videoData.MINI_THUMB_MAGIC);
		}else{
			statement.bindString(22,"");
		}
		
		if(videoData.RESOLUTION!=null){
			statement.bindString(23,videoData.RESOLUTION);
		}else{
			statement.bindString(23,"");
		}
	
		if(videoData.TAGS!=null){
			statement.bindString(24,videoData.TAGS);
		}else{
			statement.bindString(24,"");
		}
		
		statement.bindString(25,thumbnail_path);
		statement.executeInsert();
		statement.close();
		statement=null;
	}
	
	/*
	 * 動画保護のパスワードをハッシュ化して保存する
	 *
	 * @param new_pwd パスワード
	 * @throws IOException 書き込みに失敗した場合
	 */
	public static void setMovieSecretPwdTxt(String new_pwd) throws IOException {
		// Stores the hash as 64 lowercase hex characters; checkMovieSecretPwd hashes its input the
		// same way.
		String pwdString = new String(Hex.encodeHex(DigestUtils.sha256(new_pwd)));
		
		File d= new File(Def.SD_DB_SECRET_MOV_PATH);
		if(!d.exists()){
			d.mkdirs();
		}
		
		File f = new File(Def.SECRET_VIDEO_SECRET_TXT);
			
		// Any earlier password file is replaced, so only the newest hash is kept.
		if(f.exists()){
			f.delete();
			f.createNewFile(); // ファイル作成
		}else{
			f.createNewFile(); // ファイル作成
		}
		
		FileWriter filew;
		
		filew = new FileWriter(f,false);
		
		filew.write(pwdString);// 書き込み
		filew.close(); // ファイルを閉じる
	} 
	
	
	/**
	 * Returns false when no password file exists; otherwise accepts either a match with the stored
	 * hash or a fallback code derived from ANDROID_ID.
	 */
	public static boolean checkMovieSecretPwd(String pwd,ContentResolver cr)  throws IOException {
		boolean flag = false;
		File f = new File(Def.SECRET_VIDEO_SECRET_TXT);
		String pwdString = new String(Hex.encodeHex(DigestUtils.sha256(pwd)));
		if(f.exists()){
			String input ="";
			// ファイル読み込み
			BufferedReader br = new BufferedReader(new FileReader(f));
			input = br.readLine(); // 1行目を読み込み
			// Only the first line is compared, after trimming surrounding whitespace.
			if (pwdString.equals(input.trim())) {
				flag =true;
			}
			
			if(flag==false){
				// 端末IDから作る予備パスワードと比較する
				String new_pass = "200602";
				try{
					String number = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
					Pattern p = Pattern.compile("[^0-9]");
					Matcher m = p.matcher(number);
					// All non-digits are removed before the length check.
					number = m.replaceAll("");
					if( number.length() >= 8 ){
						int front = Integer.parseInt(number.substring(0,4));
						int rear = Integer.parseInt(number.substring(4,8));
						// Example: digits 12345678 give 1234 × 5678 = 7006652, so the code is
						// 7006; a product shorter than four digits throws here and the initial
						// value is kept.
						new_pass = String.valueOf(front * rear).substring(0,4);
					}else{
						new_pass = "200602";
					}
				}catch(Exception e){}
				// The fallback compares the raw input, not its hash.
				if(new_pass.equals(pwd)){
					flag = true;
				}
			}
			
		}
		return flag;
	}

}
