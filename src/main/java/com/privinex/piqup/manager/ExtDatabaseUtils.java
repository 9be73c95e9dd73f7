/*
 * Keeps one static SQLite database in Def.SD_DB_PATH, named piqup_ext.db, with five tables and
 * answers the app's queries on them. filestore holds per-file date, orientation and size, and
 * dir_mng holds per-directory modification times. fmerge_tbl is a working list of file paths,
 * netprint logs order results, and ybox and ybox_dir hold upload and album state. All methods
 * share the static db handle and the static statement fields. Most methods call open() first,
 * which opens the file when needed, creates any missing tables and adds the fsize column. A few
 * ybox methods and isExistTmp rely on db already being open, and callers group writes with
 * start(), commit() and end().
 */
package com.privinex.piqup.manager;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.cf.yahoo.android.box.YBoxProtocol;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Def;
import com.privinex.piqup.Util;
import com.privinex.piqup.data.CloudAlbumStatus;
import com.privinex.piqup.mixi.AlbumPhotoInfo;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExtDatabaseUtils {
	/**
	 * Because the leading .* is greedy, group 1 is the text after the last '.' or '¥' in the
	 * string. For example, "/sd/img/a.b.jpg" gives "jpg", and a path with neither character does
	 * not match.
	 */
	private static Pattern pattern = Pattern.compile(".*[¥.](.*)$");//拡張子の取得！！

	//  SQL文

	//--------------------------------
	//　カラムチェック
	//--------------------------------
	private static final String SQL_COLUMN_EXIST_CHECK = "PRAGMA table_info('?')";

	//--------------------------------
	//　カラム追加
	//--------------------------------
	private static final String SQL_ADD_COLUMN = "ALTER TABLE filestore ADD COLUMN fsize long";

	//--------------------------------
	//　DIR_mng
	//--------------------------------
	private static final String SQL_CREATE_DIRMNG = ""
		+ "CREATE TABLE IF NOT EXISTS dir_mng ( "
		+ "dirname TEXT PRIMARY KEY, "
		+ "mod_date long "
		+ ")";
	private static final String SQL_DELETE_DIRMNG = ""
		+ "delete from dir_mng "
		+ "where dirname = ?";
	private static final String SQL_SELECT_DIRMNG = ""
		+ "select * from dir_mng "
		+ "where dirname = ? "
		+ "and mod_date = ?";
	private static final String SQL_SELECT_DIRMNG_2 = ""
		+ "select * from dir_mng "
		+ "where dirname = ?";
	/**
	 * Counts rows in fmerge_tbl, not dir_mng, whose dirname equals the argument exactly.
	 */
	private static final String SQL_SELECT_DIRMNG_CNT = ""
		+ "select count(*) from fmerge_tbl "
		+ "where dirname = ?";
	private static final String SQL_INSERT_DIRMNG = ""
		+ "insert into dir_mng ( "
		+ "dirname, mod_date) "
		+ "values (?,?)";
	private static final String SQL_DROP_DIRMNG = "DROP TABLE IF EXISTS dir_mng";
	/**
	 * REPLACE rewrites every occurrence of the first argument anywhere in dirname, not only a
	 * leading prefix. Rows that do not contain it are left as they are.
	 */
	private static final String SQL_UPDATE_DIRMNG_PATH = "update dir_mng set dirname = REPLACE(dirname,?,?)";
	//--------------------------------
	//	FILESTORE
	//--------------------------------
	private static final String SQL_CREATE_FILESTORE = ""
		+ "CREATE TABLE IF NOT EXISTS filestore ("
		+ "id TEXT , "
		+ "dirname TEXT ,"
		+ "view_date long, "
		+ "orientation int,"
		+ "view_format_date TEXT,"
		+ "fsize long, "
		+ "PRIMARY KEY(id)"
		+ ")";
	private static final String	SQL_SELECT_FILESTORE = "SELECT * FROM filestore";
	private static final String SQL_SELECT_FILESTORE_ID = "SELECT * from filestore where id = ?";
	private static final String SQL_INSERT_FILESTORE = "insert into filestore(id,dirname,view_date,orientation,view_format_date,fsize) values (?,?,?,?,?,?)";
	private static final String SQL_UPDATE_FILESTORE = "update filestore set dirname = ?,view_date = ?,orientation = ?,view_format_date  = ?,fsize = ? where id = ?";
	private static final String SQL_UPDATE_FILESTORE_ID = "update filestore set id = ?,dirname = ?  where id = ?";
	private static final String SQL_UPDATE_FILESTORE_ALL = "update filestore set id = ?,dirname = ?,view_date = ?,orientation = ?,view_format_date  = ?,fsize = ? where id = ?";
	private static final String SQL_UPDATE_FILESTORE_ORIENTATION = "update filestore set orientation = ? where id = ?";
	private static final String SQL_UPDATE_FILESTORE_DATE = "update filestore set view_format_date = ? where id = ?";
	/**
	 * Rewrites id and dirname with the same search and replacement pair, so a file's path and its
	 * directory stay consistent after a move.
	 */
	private static final String SQL_UPDATE_FILESTORE_PATH = "update filestore set id = REPLACE(id,?,?),dirname = REPLACE(dirname,?,?)";
	private static final String SQL_DROP_FILESTORE = "DROP TABLE IF EXISTS filestore";
	/**
	 * Gives each distinct dirname once, as SQL_SELECT_FILESTORE_DIRNAME_2 below does, but in
	 * grouped order.
	 */
	private static final String SQL_SELECT_FILESTORE_DIRNAME = "select dirname from filestore group by dirname";
	private static final String SQL_SELECT_FILESTORE_DIRNAME_2 = "select distinct dirname from filestore";
	private static final String SQL_DELETE_FILESTORE_ID = "delete from filestore where id = ?";
	/**
	 * The upper bound is bound by the caller at query time, so a row is returned when its
	 * view_date falls below the fixed lower bound or lies in the future.
	 */
	private static final String SQL_SELECT_FILESTORE_WRONG_DATE = "select id from filestore where view_date < 946652400000 or view_date > ?";

	//--------------------------------
	//	FMERGE TABLE
	//--------------------------------
	private static final String TMP_TABLE_NAME = "fmerge_tbl";
	/**
	 * id is the primary key, so inserting the same path twice raises a constraint error.
	 * addTmpTable catches that error.
	 */
	private static final String	SQL_CREATE_TMP_TABLE = ""
			+ "CREATE TABLE IF NOT EXISTS " + TMP_TABLE_NAME + "("
			+ "id TEXT PRIMARY KEY,"
			+ "time long,"
			+ "dirname TEXT"
			+ ")";
	private static final String	SQL_INSERT_TMPTABLE = "insert into " + TMP_TABLE_NAME + "(id,time,dirname) values(?,?,?) ";
	private static final String	SQL_SELECT_TMP = "select * from " + TMP_TABLE_NAME;
	private static final String	SQL_SELECT_TMP_CNT = "select count(*) from " + TMP_TABLE_NAME + " ";
	/**
	 * The quoted '?' is an SQL string literal, not a parameter; checkExifHistory replaces it with
	 * a bare ? before binding. The LEFT JOIN with IS NULL keeps only fmerge_tbl rows in that
	 * directory that have no filestore row.
	 */
	private static final String	SQL_SELECT_TMP_FILESTORE_INNER_JOIN = "select " + TMP_TABLE_NAME + ".* from " + TMP_TABLE_NAME + " LEFT JOIN filestore on filestore.id = " + TMP_TABLE_NAME + ".id  where " + TMP_TABLE_NAME + ".dirname='?' and filestore.id IS NULL ";
	private static final String	SQL_SELECT_TMP_ID = "select count(*) from " + TMP_TABLE_NAME + " where id = ?";
	private static final String SQL_UPDATE_TMP_DATE = "update " + TMP_TABLE_NAME + " set time = ? where id = ?";
	private static final String SQL_UPDATE_TMP_PATH = "update " + TMP_TABLE_NAME + " set id = REPLACE(id,?,?),dirname = REPLACE(dirname,?,?)";
	private static final String	SQL_DELETE_TMPTABLE = "delete from " + TMP_TABLE_NAME + " where id = ?";
	private static final String SQL_DROP_TMP = "DROP TABLE IF EXISTS " + TMP_TABLE_NAME;
	/**
	 * Returns filestore rows whose id is also in fmerge_tbl. view_format_date is a TEXT column, so
	 * "desc" sorts by string comparison.
	 */
	private static final String SQL_SELECT_LATESTID = "select filestore.*  from " + TMP_TABLE_NAME + " INNER JOIN filestore on filestore.id = " + TMP_TABLE_NAME + ".id order by filestore.view_format_date desc";
	
	private static final String SQL_CREATE_NETPRINT = ""
			+ "CREATE TABLE IF NOT EXISTS netprint ("
			+ "orderkey TEXT,"
			+ "orderdate TEXT,"
			+ "step int, "
			+ "ret int)";

	private static final String SQL_INSERT_NETPRINT = ""
			+ "insert into netprint (orderkey ,orderdate ,step, ret) "
			+ "values (?,?,?,?)";
	
	private static final String SQL_SELECT_NETPRINT = "select * from netprint order by orderdate desc";
	
	
	//--------------------------------
	//	YContent
	//--------------------------------
	private static final String SQL_CREATE_YBOX = ""
			+ "CREATE TABLE IF NOT EXISTS ybox("
			+ "path TEXT, "
			+ "album_name TEXT, "
			+ "img_size long, "
			+ "upload_flg int ,"
			+ "PRIMARY KEY(path,album_name) )";
	/**
	 * img_size is part of the match, so a file whose size changed finds no row.
	 * getYboxUploadStatus then reports it as not yet uploaded.
	 */
	private static final String SQL_SELECT_YBOX_UPLOAD_STATUS = "select upload_flg from ybox where path = ? and album_name = ? and img_size = ?" ;
	private static final String SQL_SELECT_YBOX_NOT_UPLOAD = "select * from ybox where album_name = ? and upload_flg = 0";
	private static final String SQL_INSERT_YBOX = "insert into ybox(path, album_name, img_size, upload_flg) values(?,?,?,?) ";
	private static final String SQL_UPDATE_YBOX = "update ybox set upload_flg = ? where path = ? and album_name = ?";
	private static final String SQL_DELETE_YBOX = "delete from ybox where path = ? and album_name = ?";
	
	private static final String SQL_CREATE_YBOX_DIR = ""
			+ "CREATE TABLE IF NOT EXISTS ybox_dir("
			+ "dir TEXT,"
			+ "ybox_flg int,"
			+ "public_flg int,"
			+ "public_url text,"
			+ "new_name text, PRIMARY KEY(dir) )";
	private static final String SQL_SELECT_YBOX_DIR = "select * from ybox_dir" ;
	private static final String SQL_SELECT_YBOX_DIR_NAME = "select * from ybox_dir where dir = ?" ;
	private static final String SQL_SELECT_YBOX_PUBLIC_DIR = "select * from ybox_dir where public_flg = 1" ;
	private static final String SQL_UPDATE_YBOX_DIR_UPLOADED = "update ybox_dir set ybox_flg = 1 where dir = ?" ;
	private static final String SQL_UPDATE_YBOX_DIR = "update ybox_dir set public_flg = ?,public_url = \"?\",new_name = \"?\" where dir = ?";
	/**
	 * ybox_flg always starts at 0, and successYBoxDir later sets it to 1.
	 */
	private static final String SQL_INSERT_YBOX_DIR = "insert into ybox_dir(dir,ybox_flg,public_flg,public_url,new_name) values(?,0,?,?,?) ";
	private static final String SQL_DELETE_YBOX_DIR = "delete from ybox_dir where dir = ? ";


	/**
	 * Many methods share this field: each one compiles a statement into it, runs it and closes it.
	 * Only open() is synchronized.
	 */
	private static SQLiteStatement statement = null;
	private static SQLiteStatement ins_statement = null;
	private static SQLiteStatement update_statement = null;
	/**
	 * Assigned only by open(); null or closed means the next open() reopens the file.
	 */
	public static SQLiteDatabase db = null;


	/**
	 * Values returned by getYboxUploadStatus: NOT_YET when there is no matching row or the flag is
	 * 0, and COMPLETE when the flag is nonzero.
	 */
	public static final int YBOX_UPLOAD_STATUS_NOT_YET = 1;
	public static final int YBOX_UPLOAD_STATUS_NOT_RESERVERD = 2;
	public static final int YBOX_UPLOAD_STATUS_COMPLETE = 3;


	//  DB OPEN
	public static synchronized SQLiteDatabase open() throws SQLException 
	{
		// An open handle is returned as is, without running the schema steps again.
		if(db == null || db.isOpen() == false){
			//dbディレクトリがなければ作る
			if(new File(Def.SD_DB_PATH).exists() == false){
				new File(Def.SD_DB_PATH).mkdirs();
			}
			
			try {
				//noinspection unused
				FilePermission fi = new FilePermission(Def.SD_DB_PATH,"write");
				//noinspection unused
				fi = new FilePermission(Def.SD_DB_PATH+"piqup_ext.db","write");
				
				// Creates the database file if it is missing. Every CREATE below uses IF NOT
				// EXISTS, so running them on an existing file leaves the data intact.
				db = SQLiteDatabase.openOrCreateDatabase(Def.SD_DB_PATH + "piqup_ext.db", null);
				db.execSQL(SQL_CREATE_DIRMNG);
				db.execSQL(SQL_CREATE_FILESTORE);
				db.execSQL(SQL_CREATE_TMP_TABLE);
				db.execSQL(SQL_CREATE_NETPRINT);
				//--------------------------------
				//	YBOX TABLE
				//--------------------------------
				db.execSQL(SQL_CREATE_YBOX);
				db.execSQL(SQL_CREATE_YBOX_DIR);
				// Must run after filestore is created, because it inspects that table's columns.
				updateTable();
			} catch (SQLException e) {
				throw e;
			}
		}
		return db;
	}
	
	/*
	 * テーブルチェック(ない列があれば追加するのみ)
	 */
	public static boolean updateTable()
	{
		// true means fsize was missing and has now been added; false means the column was already
		// there.
		boolean ret = true;
		Cursor cursor = db.rawQuery("PRAGMA table_info('filestore')", null);

		if(cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String col_name = cursor.getString(1);
					if(col_name.equals("fsize")){
						ret = false;
						break;
					}
				} while(cursor.moveToNext());
			}
        }
		if(cursor != null) {
        	cursor.close();
        }
		// For a filestore table created by SQL_CREATE_FILESTORE, fsize is already found, so ret is
		// false and no ALTER runs.
		if(ret) {
			db.execSQL(SQL_ADD_COLUMN);
		}
		return ret;
	}

	/*
	 * 丸ごと自分の管理するDIRテーブルを消す
	 */
	public static void dropSearchDir()
	{
		try {
			open();
			//--------------------------------
			//	ディレクトリ検索テーブルDROP
			//--------------------------------
			db.execSQL(SQL_DROP_DIRMNG);
			// Dropping and recreating empties dir_mng. Afterwards isDirUpdate returns true for
			// every directory until updDir records it again.
			db.execSQL(SQL_CREATE_DIRMNG);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}


	//  DB CLOSE
	public static void close() throws SQLException 
	{
		try {
			if(db != null && db.isOpen()){
				db.close();
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/*
	 * ディレクトリ履歴トランザクションスタート
	 */
	public static void start()
	{
		open();
		
		if(db != null && db.isOpen()) {
			// A transaction already open on this handle is ended first. endTransaction writes its
			// changes only if commit() was called, otherwise it rolls them back. A new transaction
			// is then started, so calls never nest.
			if(db.inTransaction()) {
				db.endTransaction();
				try{
					db.beginTransaction();
				}catch(SQLiteDiskIOException ex) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					db.beginTransaction();
				}
			}
			else {
				db.beginTransaction();
			}
		}
	}

	/*
	 * コミット
	 */	
	public static void commit() 
	{
		if(db != null && db.isOpen()) {
			if(db.inTransaction()) {
				// Only marks the transaction as successful; the changes are written when end()
				// calls endTransaction. Calling end() without commit() rolls the changes back.
				db.setTransactionSuccessful();
			}
		}
	}

	/*
	 * トランザクションエンド
	 */
	public static void end() 
	{
		if(db != null && db.isOpen()) {
			if(db.inTransaction()) {
				db.endTransaction() ;
			}
		}
	}
	
	/*
	 * modified の日付からディレクトリが
	 * 更新されてるかチェック
	 */
	public static boolean isDirUpdate(String dirname, long modified)
	{
		open();
		// Returns false only when dir_mng holds this exact dirname with this exact time. For
		// example, with ("/sd/DCIM", 1000) stored, 1000 gives false and 2000 gives true. Passing
		// "/sd/DCIM/" also gives true, because updDir stores names without the trailing slash.
		boolean ret = true;
		String sql = SQL_SELECT_DIRMNG;
		String[] strarry = {dirname,String.valueOf(modified)};
		// SQLを呼び出す
		try {
			Cursor cursor = db.rawQuery(sql, strarry);
			if(cursor != null){
				if(cursor.getCount() > 0) {
					ret = false;
				}
				cursor.close();
			}
		}
		catch(SQLiteException e) {
			// If the query throws, for example because the table is missing, the table is created
			// and true is returned.
			db.execSQL(SQL_CREATE_DIRMNG);
		}

		return ret;
	}

	public static boolean updateDirTime(String dirname, long modified)
	{
        open();
		// Returns false when the same dirname and time are already stored. Otherwise it records
		// them through updDir and returns true.
		boolean bRet = true;
		String sql = SQL_SELECT_DIRMNG;
		String[] strarry = {dirname,String.valueOf(modified)};
		// SQLを呼び出す
        Cursor cursor = db.rawQuery(sql, strarry);
        if(cursor != null && cursor.getCount() > 0) {
        	bRet = false;
        }
        else {
        	updDir(dirname, modified);
        }
        if(cursor != null) {
            cursor.close();
        }
		return bRet;
	}

	/*
	 * 保存されたディレクトリの日付を
	 * 関数で探すことができる
	 */
	public static long getDirDatetime(String dirname)
	{
		open();
		String sql = SQL_SELECT_DIRMNG_2;
		String[] strarry = {dirname};
		// Column 1 is mod_date. The result is 0 when the directory has no row.
		long longRet = 0;
		// SQLを呼び出す
		Cursor cursor = db.rawQuery(sql, strarry);
		if(cursor != null) {
		   	if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				longRet = cursor.getLong(1);
			}
			cursor.close();
		}

		return longRet;
	}
	
	/*
	 * dirname から階層下にあるファイル数を返す
	 */
	public static int getDirFileCount(String dirname)
	{
		open();
		// The count matches fmerge_tbl.dirname exactly. addTmpTable fills that column with
		// File.getParent(), which has no trailing slash.
		int ifileCount = 0;
		String sql = SQL_SELECT_DIRMNG_CNT;
		String[] strarry = {dirname};
		// SQLを呼び出す
		Cursor cursor = db.rawQuery(sql, strarry);
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				ifileCount = cursor.getInt(0);
			}
			cursor.close();
		}
		
		return ifileCount;
	}

	/*
	 * ディレクトリ日時を更新する(末尾のスラッシュは取り除く)
	 */
	public static void updDir(String dirname, long modified)
	{
		open();
		//--------------------------------
		//	ディレクトリ日付削除
		//--------------------------------
		String sql = SQL_DELETE_DIRMNG;
		try{
			String replaceStr;
			// Strips one trailing slash, so "/sd/DCIM/" and "/sd/DCIM" are stored as the same key.
			replaceStr = dirname.replaceAll("/$","");
			// Deleting and then inserting keeps a single row per dirname. If the insert fails
			// after the delete, the directory is left without a row.
			statement = db.compileStatement(sql);
			statement.bindString(1, replaceStr);
			statement.execute();
			statement.close();
			//--------------------------------
			//	ディレクトリ日付追加
			//--------------------------------
			sql = SQL_INSERT_DIRMNG;
			statement = db.compileStatement(sql);
			statement.bindString(1, replaceStr);
			statement.bindLong(2, modified);
			statement.execute();
			statement.close();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	public static ArrayList<String> checkExifHistory(File dir)
	{
		// Returns the fmerge_tbl paths in dir that have no filestore row and whose extension is in
		// Def.imageType.
		open();
		ArrayList<String> data = new ArrayList<String>();

		String sql = SQL_SELECT_TMP_FILESTORE_INNER_JOIN;
		sql = sql.replace("'?'", "?");

		// SQLを呼び出す
        Cursor cursor = db.rawQuery(sql, new String[]{dir.getPath() + "/"});
        if(cursor != null) {
	    if(cursor.getCount() > 0) {
		cursor.moveToFirst();
		    do{
			Matcher m = pattern.matcher(cursor.getString(0));
			if (m.find() == true){
				// The pattern matches the whole string, so replacing with $1 leaves only the
				// extension: "a.jpg" becomes "jpg". The comparison with Def.imageType is
				// case-sensitive.
				String extention  = m.replaceFirst("$1");
				if (!extention.equals("") && Def.imageType.contains(extention)){
					data.add(cursor.getString(0));
				}
			}
		    } while(cursor.moveToNext());
		}
	    cursor.close();
	    // The cursor is set to null after closing, so the check below does not close it a second
	    // time.
	    cursor = null;
        }
        if(cursor != null) {
        	cursor.close();
        }
        return data;
	}

	public static void createExifHistory(boolean bAll)
	{
		open();
		// When bAll is true, all stored file records are discarded. fmerge_tbl is emptied and
		// recreated on every call.
		if(bAll){
			//--------------------------------
			//	ファイルテーブルDROP
			//--------------------------------
			db.execSQL(SQL_DROP_FILESTORE);
		}
		db.execSQL(SQL_CREATE_FILESTORE);
		
		db.execSQL(SQL_DROP_TMP);
		db.execSQL(SQL_CREATE_TMP_TABLE);
	}

	/*
	 * 保存用ガード
	 */
	public static int isExistTmp(String id)
	{
		// count(*) always returns exactly one row, so the result is 1 when id is absent and 2 when
		// it is present. 0 comes back only if there is no cursor. This method does not call
		// open().
		int iRet = 0;
		String sql = SQL_SELECT_TMP_ID;
		String[] strarry = {id};
		// SQLを呼び出す
		Cursor cursor = db.rawQuery(sql, strarry);
		if(cursor != null) {
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				if(cursor.getInt(0) > 0) {
					/*
					 * 作りはするけど追加しない
					 */
					iRet = 2;
				}
				else {
					iRet = 1;
				}
			}
			cursor.close();
		}
		return iRet;
	}

	public static int isExistExifHistory(String strFile,long modified, long fsize, int orientation)
    {
		open();
		// Columns follow the CREATE order: 1 dirname, 2 view_date, 5 fsize. The result is 1 when
		// there is no row. It is 3 when view_date and fsize both differ, or when dirname is null
		// or empty, and 2 otherwise. For example, with (1000, 500) stored, (2000, 500) gives 2 and
		// (2000, 600) gives 3.
		int iRet = 0;
		String sql = SQL_SELECT_FILESTORE_ID;
		String[] strarry = {strFile};
		// SQLを呼び出す
		Cursor cursor = db.rawQuery(sql, strarry);

		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			if ((cursor.getLong(2) != modified && cursor.getLong(5) != fsize)
					|| cursor.getString(1) == null || cursor.getString(1).equals(""))
			{
				// ファイルが更新
				iRet = 3;
			}
			else
			{
				// リクエストと一致
				iRet = 2;
			}
		}
		else {
			// 新規にリクエスト
			iRet = 1;
		}
		if(cursor != null) {
			cursor.close();
		}
		
		return iRet;
	}

	
	/*
	 * Exif情報を取得
	 */
	public static AlbumPhotoInfo getExifHistory(String strFile)
    {
		open();
		String sql = SQL_SELECT_FILESTORE_ID;
		String[] strarry = {strFile};
		// Builds the result from view_format_date (column 4) and orientation (column 3). Returns
		// null when the file has no row.
		AlbumPhotoInfo albumInfo = null;
		// SQLを呼び出す
		Cursor cursor = db.rawQuery(sql, strarry);

		if(cursor != null) {
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				String id = strFile;
				String date = cursor.getString(4);
				int orientation = cursor.getInt(3);
				albumInfo = new AlbumPhotoInfo(id,date,orientation);
			}
			cursor.close();
		}
		
		return albumInfo;
    }

	/*
	 * ファイル容量を取得
	 */
	public static String getFileSize(String strFile)
	{
		// fsize is read as a string: the result is "" when there is no row and null when the
		// column is NULL.
		String ext_f = "";
		open();
		String sql = SQL_SELECT_FILESTORE_ID;
		Cursor cursor = db.rawQuery(sql, new String[]{strFile});
		if(cursor != null){
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				ext_f = cursor.getString(cursor.getColumnIndex("fsize"));
			}
			cursor.close();
		}
		return ext_f;
	}

	/*
	 * Exif情報とOrientationを保存する
	 */
	public static int setExifHistory(String strFile,long modified,long fsize, String strDate, int paramOrientation, final SQLiteDatabase pListDb)
    {
		int iRet;
		open();
		
		try {
			// The code from isExistExifHistory chooses the action. 1 inserts a new row, 3 rewrites
			// the existing row and 2 leaves both databases unchanged.
			iRet = isExistExifHistory(strFile,modified, fsize, paramOrientation);
			switch(iRet) {
			case 1:	// 新規
				ins_statement = db.compileStatement(SQL_INSERT_FILESTORE);
				ins_statement.bindString(1, strFile);
				ins_statement.bindString(2, Util.getPath(strFile));
				ins_statement.bindLong(3, modified);
				ins_statement.bindLong(4, paramOrientation);
				ins_statement.bindString(5, strDate);
				ins_statement.bindLong(6, fsize);
				ins_statement.executeInsert();
				ins_statement.close();
				// The orientation is also written to pListDb through DatabaseHelper, but only when
				// the row is inserted or updated.
				DatabaseHelper.setOrientation(pListDb, strFile, paramOrientation);
				break;
			case 2:			// とくに更新なし
				Log.d("","no diff");
				break;
			case 3:		// 更新
				update_statement = db.compileStatement(SQL_UPDATE_FILESTORE);
				update_statement.bindString(1,Util.getPath(strFile));
				update_statement.bindLong(2,modified);
				update_statement.bindLong(3, paramOrientation);
				update_statement.bindString(4, strDate);
				update_statement.bindLong(5, fsize);
				update_statement.bindString(6, strFile);
				update_statement.execute();
				update_statement.close();
				DatabaseHelper.setOrientation(pListDb, strFile, paramOrientation);
				break;
			}
		}
		catch(Exception e) {
			// Any failure is reported as 2, so the caller sees it as "no change".
			iRet = 2;
			e.printStackTrace();
		}
		finally {
			// Only the shared statement field is closed here. ins_statement and update_statement
			// are closed inside their cases.
			if(statement != null) {
				statement.close();
				statement = null;
			}
		}
		
		return iRet;
    }

	public static void setTmp(String strFile)
	{
		addTmpTable(strFile);
	}

	public static List<String> getManagedDirs(){
		open();
		// Each distinct directory recorded in filestore, skipping empty names, in a list wrapped
		// for synchronized access.
		List<String> dirs = Collections.synchronizedList(new ArrayList<String>());
		
		String sql = SQL_SELECT_FILESTORE_DIRNAME_2;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String dirname = cursor.getString(0);
					if(!dirname.equals("")){
						dirs.add(dirname);
					}
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return dirs;
	}

	public static List<AlbumPhotoInfo> getLatestList()
	{
		List<AlbumPhotoInfo> latest_list = null;
		try {
			open();
			String sql = SQL_SELECT_LATESTID;
			// The list is created before the query, so a query error returns it empty or partly
			// filled. Columns 0, 4 and 3 are id, view_format_date and orientation.
			latest_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
			
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						AlbumPhotoInfo info = new AlbumPhotoInfo(cursor.getString(0),cursor.getString(4), cursor.getInt(3));
						latest_list.add(info);
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		
		return latest_list;
	}
	
	public static ArrayList<String> getLatestIdList()
	{
		ArrayList<String> latest_list = null;
		try {
			open();
			String sql = SQL_SELECT_LATESTID;
			// The same rows and order as getLatestList, but only each id.
			latest_list = new ArrayList<String>();
			
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						latest_list.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		
		return latest_list;
	}
	
	/*
	 * DB有無チェック
	 */
	public static boolean isDBExist()
	{
		boolean bRet;
		
		// Only checks that the file exists; the database is not opened.
		bRet = new File(Def.SD_DB_PATH + "piqup_ext.db").exists();
		
		return bRet;
	}
	
	/*
	 * DBのレコード数を返す
	 */
	public static long getFileStoreCnt()
	{
		open();
		String sql = SQL_SELECT_FILESTORE;
		long longRet = 0;
		// SQLを呼び出す
		try {
			// Counts filestore rows through the cursor size. If the query fails, the table is
			// created again and 0 is returned.
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor != null) {
				longRet = cursor.getCount();
				cursor.close();
			}
		}
		catch(SQLiteException e) {
			db.execSQL(SQL_CREATE_FILESTORE);
		}

		return longRet;
	}


	/*
	 * ファイル削除と同時にテーブルからも削除
	 */
	public static void deleteFromTmpTable(String strSelectFile)
	{
		open();
		//--------------------------------
		//	テーブル削除
		//--------------------------------
		statement = db.compileStatement(SQL_DELETE_TMPTABLE);
		statement.bindString(1, strSelectFile);
		statement.execute();
		statement.close();
		statement = db.compileStatement(SQL_DELETE_FILESTORE_ID);
		statement.bindString(1, strSelectFile);
		statement.execute();
		statement.close();
	}
	
	public static long test2()
	{
		open();
		String sql = "select id from " + TMP_TABLE_NAME;
		// Walks the fmerge_tbl ids without using them; the return value is always 0.
		long longRet = 0;
		
		// SQLを呼び出す
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor != null) {
			cursor.moveToFirst();
			// 全行を読み飛ばすだけ
			while(cursor.moveToNext()) {
			}
			cursor.close();
		}
		return longRet;
	}
	
	/*
	 * テーブル登録日時更新
	 */
	public static void updateFileStoreDate(String strId,long nDate,String strDate)
	{
		open();
		// The text date goes into filestore.view_format_date, and nDate goes into fmerge_tbl.time
		// for the same id. filestore.view_date is not changed.
		statement = db.compileStatement(SQL_UPDATE_FILESTORE_DATE);
		statement.bindString(1, strDate);
		statement.bindString(2, strId);
		statement.execute();
		statement.close();

		statement = db.compileStatement(SQL_UPDATE_TMP_DATE);
		statement.bindLong(1, nDate);
		statement.bindString(2, strId);
		statement.execute();
		statement.close();
	}
	
	/*
	 * 保存先の移動(SDカードへ)でパスを置き換える
	 */
	public static void updatePathName(String src_path,String dst_path)
	{
		open();
		// Every occurrence of src_path in the path columns of filestore, fmerge_tbl and dir_mng is
		// replaced. For example, with src "/storage/a" and dst "/storage/b",
		// "/storage/a/DCIM/x.jpg" becomes "/storage/b/DCIM/x.jpg".
		Object[] paths = new Object[]{src_path, dst_path, src_path, dst_path};
		db.execSQL(SQL_UPDATE_FILESTORE_PATH, paths);
		db.execSQL(SQL_UPDATE_TMP_PATH, paths);
		db.execSQL(SQL_UPDATE_DIRMNG_PATH, new Object[]{src_path, dst_path});
	}

	public static void updateOrientation(String strId,int param)
	{
		open();
		// Changes only filestore; orientation stored in other databases is left as it is.
		statement = db.compileStatement(SQL_UPDATE_FILESTORE_ORIENTATION);
		statement.bindLong(1, param);
		statement.bindString(2, strId);
		statement.execute();
		statement.close();
	}
	/**
	 * ローカル保存時に写真のIDも変更しページ順序を変更しない
	 * @param strSrcId
	 * @param strDstId
	 */
	public static void updateFileStore(String strSrcId,String strDstId, String view_format_date, int orientation)
	{
		// These defaults of 0 are written when the source has no row, so a copied file gets
		// view_date 0 and fsize 0.
		long view_date = 0;
		long fsize = 0;
		open();
		
		/* 移動先の既存レコードを先に消す */
		statement = db.compileStatement(SQL_DELETE_FILESTORE_ID);
		statement.bindString(1, strDstId);
		statement.execute();
		statement.close();
		
		Cursor cursor = db.rawQuery(SQL_SELECT_FILESTORE_ID, new String[]{strSrcId});
		// When the source has a row, that row is moved to the new id and keeps its view_date and
		// fsize. The new date text and orientation replace the old ones.
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			view_date = cursor.getLong(2);
			fsize = cursor.getLong(cursor.getColumnIndex("fsize"));
			
			statement = db.compileStatement(SQL_UPDATE_FILESTORE_ALL);
			statement.bindString(1, strDstId);
			statement.bindString(2, Util.getPath(strDstId));
			statement.bindLong(3, view_date);
			statement.bindLong(4, orientation);
			statement.bindString(5, view_format_date);
			statement.bindLong(6, fsize);
			statement.bindString(7, strSrcId);
			statement.execute();
			statement.close();
		}
		else {
			// コピーの場合こっち
			statement = db.compileStatement(SQL_INSERT_FILESTORE);
			statement.bindString(1, strDstId);
			statement.bindString(2, Util.getPath(strDstId));
			statement.bindLong(3, view_date);	//コピーの時は日付0
			statement.bindLong(4, orientation);
			statement.bindString(5, view_format_date);
			statement.bindLong(6, fsize);
			statement.executeInsert();
			statement.close();
		}
		
		if(cursor != null){
			cursor.close();
		}
	}

	public static int getTmpCount()
	{
		int iRet = 0;
		open();
		String sql = SQL_SELECT_TMP;
		// Counts fmerge_tbl rows by loading every row; getTemCount gets the same number with
		// count(*).
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor != null){
			iRet = cursor.getCount();
			cursor.close();
		}
		return iRet;
	}
	
	public static boolean isInitialized()
	{
		boolean bRet = false;
		open();
		// Returns true only when filestore holds at least one row. If the file is missing, the
		// directory and an empty file are created and false is returned.
		if(isDBExist()){
			/*
			 * テーブルにレコードが存在するかチェック
			 */
			if(ExtDatabaseUtils.getFileStoreCnt() > 0){
				bRet = true;
			}
		}
		else {
			File dir = new File(Def.SD_DB_PATH);
			dir.mkdirs();
			File db = new File(Def.SD_DB_PATH + "piqup_ext.db");
			try {
				db.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bRet;
	}

	public static ArrayList<String> getFileStoreDirs(){
		// The three Def directories always come first, followed by each directory in filestore. A
		// Def directory that also appears in filestore is listed twice.
		ArrayList<String> dirs = new ArrayList<String>(3){
		{
			add(Def.NORMAL_DIRECTORY);
			add(Def.copyPath_end);
			add(Def.copyPath_jp);
		}};
		try {
			open();

			String sql = SQL_SELECT_FILESTORE_DIRNAME;
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						dirs.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return dirs;
	}

	public static ArrayList<String> getFileStoreWrongDateIds(){
		ArrayList<String> ids = new ArrayList<String>();
		try {
			open();

			// The id of each row whose view_date lies before 2000 or after now is returned.
			String sql = SQL_SELECT_FILESTORE_WRONG_DATE;
			// The current time in milliseconds is passed as a string for the upper bound.
			Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(System.currentTimeMillis()) });
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						ids.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return ids;
	}
	
	public static int getTemCount(){
		int iRet = 0;
		// Opens the database only when it is not already open, then returns the single count(*)
		// value of fmerge_tbl.
		if(db==null||!db.isOpen()){
			open();
		}
		String sql = SQL_SELECT_TMP_CNT;
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor!=null&&cursor.getCount()>0){
			cursor.moveToFirst();
			iRet = cursor.getInt(0);
		}
		if(cursor!=null){
			cursor.close();
		}
		return iRet;
	}

	public static String getNetPrintResult(){
		String orderkyes = "";
		try {			
			if(db==null||!db.isOpen()){
				open();
			}
			String sql = SQL_SELECT_NETPRINT;

			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						// Each row adds "key(date,step,ret)," in newest-first order of orderdate,
						// so two rows give "A(d2,1,0),B(d1,2,1),". The result is "" when the table
						// is empty.
						orderkyes = orderkyes + cursor.getString(0) + "("+ cursor.getString(1) + ","+cursor.getInt(2)+","+cursor.getInt(3)+ "),";
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return  orderkyes;
	}

	public static void setNetPrintResult(String orderkey, String orderdate, Integer step, Integer ret){
		if(db==null||!db.isOpen()){
			open();
		}
		statement = db.compileStatement(SQL_INSERT_NETPRINT);
		statement.bindString(1, orderkey);
		statement.bindString(2, orderdate);
		// step and ret are unboxed here, so a null value throws a NullPointerException.
		statement.bindLong(3, step);
		statement.bindLong(4, ret);
		statement.executeInsert();	
		statement.close();
	}

	public static void addTmpTable(String strSelectFile){
		if(db==null||!db.isOpen()){
			open();
		}
		try {
			open();

			statement = db.compileStatement(SQL_INSERT_TMPTABLE);
			statement.bindString(1, strSelectFile);
			// Every path starts with time 0 until updateFileStoreDate sets it. The parent from
			// File.getParent() has no trailing slash.
			statement.bindLong(2,0);
			// 親フォルダのパス取得
			statement.bindString(3, new File(strSelectFile).getParent());
			statement.execute();
			statement.close();

		}
		catch (SQLiteException e) { 
			e.printStackTrace();
		}   
	}

	//--------------------------------
	//  YBOX
	//--------------------------------
	public static int getYboxUploadStatus(String path, String album_name, long img_size){
		// This method does not call open(). path and album_name form the key, so at most one row
		// matches. A nonzero upload_flg gives COMPLETE, and a zero flag or no matching row gives
		// NOT_YET.
		int ret = 0;
		String sql = SQL_SELECT_YBOX_UPLOAD_STATUS ;
		String strarry[] = {path,album_name,String.valueOf(img_size)};
		Cursor cursor = db.rawQuery(sql, strarry);
		if(cursor!=null&&cursor.getCount()>0){
			cursor.moveToFirst();
			do{
				if(cursor.getLong(0)!=0){
					// アップロード済み
					ret = YBOX_UPLOAD_STATUS_COMPLETE;
					break;
				}
				else {
					//予約済みだけどアップロードは未まだ
					ret = YBOX_UPLOAD_STATUS_NOT_YET;
				}
			}while(cursor.moveToNext());
		}
		else {
			ret = YBOX_UPLOAD_STATUS_NOT_YET;
		}
		return ret;
	}

	public static  List<String> getYboxNotUploadList(String album_name){
		// Returns the paths in this album whose upload_flg is 0, keeping only those that
		// Util.checkStr accepts. This method does not call open().
		List<String> not_uplaod = new ArrayList<String>();
		String sql = SQL_SELECT_YBOX_NOT_UPLOAD ;
		String strarry[] = {album_name};
		Cursor cursor = db.rawQuery(sql, strarry);
		if(cursor!=null&&cursor.getCount()>0){
			cursor.moveToFirst();
			do{
				String path = cursor.getString(cursor.getColumnIndex("path"));
				if(Util.checkStr(path)){
					not_uplaod.add(path);
				}
			}while(cursor.moveToNext());
		}
		return not_uplaod;
	}

	public static void setYboxReserve(String album_name,String path, long size){
		// Deleting and then inserting resets upload_flg to 0 and records the new size, even for a
		// path that was already uploaded.
		statement = db.compileStatement(SQL_DELETE_YBOX);
		statement.bindString(1,path);
		statement.bindString(2,album_name);
		statement.execute();
		statement.close();
		statement = db.compileStatement(SQL_INSERT_YBOX);
		statement.bindString(1,path);
		statement.bindString(2,album_name);
		statement.bindLong(3,size);
		statement.bindLong(4,0);
		statement.execute();
		statement.close();
	}

	public static void setYboxUpload(String album_name,String path){
		// Sets upload_flg to 1 without checking the size; no row changes if the path was never
		// reserved.
		statement = db.compileStatement(SQL_UPDATE_YBOX);
		statement.bindLong(1,1);
		statement.bindString(2,path);
		statement.bindString(3,album_name);
		statement.execute();
		statement.close();
	}
	
	/*
	 * 新規アルバム作成用
	 */
	public static void addYBoxDir(CloudAlbumStatus cloudAlbumStatus){
		if(db==null||!db.isOpen()){
			open();
		}
		// dir is the primary key, so adding an album that already exists throws. updYBoxDir
		// deletes the row first to avoid this.
		statement = db.compileStatement(SQL_INSERT_YBOX_DIR);
		statement.bindString(1,cloudAlbumStatus.album_name);
		statement.bindLong(2, cloudAlbumStatus.open_flg);
		statement.bindString(3, cloudAlbumStatus.open_url);
		statement.bindString(4,cloudAlbumStatus.new_name);
		statement.execute();
		statement.close();
	}
	
	public static void successYBoxDir(String dir){
		if(db==null||!db.isOpen()){
			open();
		}
		statement = db.compileStatement(SQL_UPDATE_YBOX_DIR_UPLOADED);
		statement.bindString(1,dir);
		statement.execute();
		statement.close();
	}
	
	
	public static CloudAlbumStatus getYBoxDir(String dir_name) {
		if(db==null||!db.isOpen()){
			open();
		}
		String url	= "";
		String new_name = "";
		String dir = "";
		int    open_flg = 0;
		// dir stays "" when no row matches, which makes the method return null. dir is the key, so
		// the loop reads at most one row.
		Cursor cursor = db.rawQuery(SQL_SELECT_YBOX_DIR_NAME, new String[]{dir_name});
		if(cursor!=null&&cursor.getCount()>0){
			cursor.moveToFirst();
			do{
				open_flg 		= cursor.getInt(cursor.getColumnIndex("public_flg"));
				dir     		= cursor.getString(cursor.getColumnIndex("dir"));
				url 			= cursor.getString(cursor.getColumnIndex("public_url"));
				new_name 		= cursor.getString(cursor.getColumnIndex("new_name"));
			}while(cursor.moveToNext());
		}
		if(cursor != null){
			cursor.close();
		}
		return dir.equals("")?null:new CloudAlbumStatus(dir, open_flg, url, new_name);
	}
	
	public static void updYBoxDir(CloudAlbumStatus cloudAlbumStatus){
		if(db==null||!db.isOpen()){
			open();
		}
		// Replaces the row by deleting it and adding it again, which also resets ybox_flg to 0.
		delYBoxDir(cloudAlbumStatus);
		addYBoxDir(cloudAlbumStatus);
	}
	
	public static void delYBoxDir(CloudAlbumStatus cloudAlbumStatus){
		if(db==null||!db.isOpen()){
			open();
		}
		// Binds the album name as a parameter through execSQL; delYBoxDir(String) below does the
		// same with a compiled statement.
		db.execSQL(SQL_DELETE_YBOX_DIR, new String[]{cloudAlbumStatus.album_name});
	}
	
	/*
	 * フルで取得
	 */
	public static List<CloudAlbumStatus> getYBoxDirList(){
		// Returns one status object per ybox_dir row. If the query fails, the list comes back
		// empty or partly filled.
		List<CloudAlbumStatus> albums = new ArrayList<CloudAlbumStatus>();
		try {
			open();
			String sql = SQL_SELECT_YBOX_DIR;
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						String album_name 		= cursor.getString(cursor.getColumnIndex("dir"));
						int    open_flg 		= cursor.getInt(cursor.getColumnIndex("public_flg"));
						String open_url 		= cursor.getString(cursor.getColumnIndex("public_url"));
						String new_name 		= cursor.getString(cursor.getColumnIndex("new_name"));
						albums.add(new CloudAlbumStatus(album_name, open_flg, open_url, new_name));
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return albums;
	}
	
	
	/*
	 * Album一覧
	 */
	public static List<String> getYBoxDirs(){
		List<String> dirs = new ArrayList<String>();
		try {
			open();
			String sql = SQL_SELECT_YBOX_DIR;
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						// Column 0 is dir, so the result is each album's stored name.
						dirs.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return dirs;
	}
	
	
	/*
	 * 外部公開しているディレクトリ
	 */
	public static List<String> getYBoxPublicDirs(){
		List<String> dirs = new ArrayList<String>();
		try {
			open();
			// Only albums whose public_flg is exactly 1 are included.
			String sql = SQL_SELECT_YBOX_PUBLIC_DIR;
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						dirs.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return dirs;
	}
	
	/*
	 * アルバム一覧
	 */
	public static List<String> getYBoxDirs_YBoxName(){
		List<String> dirs = new ArrayList<String>();
		try {
			open();
			String sql = SQL_SELECT_YBOX_DIR;
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						// Each stored dir name is passed through YBoxProtocol.getReplaceName
						// before it is added.
						dirs.add(YBoxProtocol.getReplaceName(cursor.getString(0)));
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return dirs;
	}
	
	/*
	 * アルバム削除
	 */
	public static void delYBoxDir(String dir){
		if(db==null||!db.isOpen()){
			open();
		}
		// Removes the album row by its dir key; its ybox rows are left in place.
		statement = db.compileStatement(SQL_DELETE_YBOX_DIR);
		statement.bindString(1,dir);
		statement.execute();
		statement.close();
	}
}
