/*
 * Keeps the app's single SQLite database: it creates and upgrades a fixed set of tables and offers
 * static helpers that read and change them, with the caller supplying the open SQLiteDatabase.
 * Albums are registered in album_table, one row per album holding a display name, the name of the
 * album's own table and a secret value; an empty secret marks an ordinary album, and several bulk
 * helpers loop over album_table and touch only those ordinary tables plus the exclusion tables.
 * Most tables key their rows by a file path in the id column, so renaming, moving or deleting a
 * file means rewriting or deleting that id in every table that holds it. device2Secret and
 * secret2device move files between device storage and a secret directory while keeping MediaStore,
 * the thumbnail table, orientation rows and album rows in step. Orientation lives in img_details
 * and thumbnail paths in thumbsMicro_table, both keyed by the same paths.
 */
package com.privinex.piqup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.privinex.piqup.asynctask.AsyncTaskProgressListener;
import com.privinex.piqup.manager.ImageListManager;
import com.privinex.piqup.manager.MediaStoreManager;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.AlbumInfo;
import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.mixi_Statics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Opens ohfoto_db at schema version 11; onCreate builds the whole current schema for a new file
 * while onUpgrade adds only what an older file lacks, so any new table has to be created in both
 * places.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ohfoto_db";
	/**
	 * onCreate reads string resources through this field, so it must be set before the database is
	 * first opened; the constructor assigns it before any getWritableDatabase call can happen.
	 */
	public Context context;

	private static final String CREATE_MYMIXITABLE = "CREATE TABLE mymixi ( mixi_id TEXT)";

	private static final String CREATE_BITMAPTABLE = "CREATE TABLE bitmap_table (id TEXT, mixi_album TEXT, mixi_owner TEXT, date TEXT, thumbnail BLOB,image BLOB)";

	private static final String CREATE_MIXILIST = "CREATE TABLE mixi_list (id TEXT, mixi_album TEXT, mixi_owner TEXT, date TEXT, largeImageUrl TEXT, thumbnailUrl TEXT, numFavorites TEXT, displayName TEXT, title TEXT, numComments TEXT, largeImage BLOB, thumbnail BLOB)";

	/**
	 * The album tables built by create_newalbum, favorite_album, exclusion and exclusion2 all
	 * share these seven columns in this order, which is why the positional seven-value inserts in
	 * this class work on any of them, with id first and date fourth.
	 */
	private static final String CREATE_EXCLUSION = "CREATE TABLE exclusion (id TEXT, mixi_album TEXT, mixi_owner TEXT, date TEXT, largeImageUrl TEXT, thumbnailUrl TEXT, numFavorites TEXT)";
	private static final String CREATE_EXCLUSION2 = "CREATE TABLE exclusion2 (id TEXT, mixi_album TEXT, mixi_owner TEXT, date TEXT, largeImageUrl TEXT, thumbnailUrl TEXT, numFavorites TEXT)";
	private static final String CREATE_ANGLETABLE = "CREATE TABLE angle_table (id TEXT,angle INTEGER)";

	/**
	 * Column order matters: inserts bind name, table id and secret positionally, and
	 * select_from_albumtable(db) reads the table id from column index 1.
	 */
	private static final String CREATE_ALBUMLISTTABLE = "CREATE TABLE album_table (album_name TEXT, table_id TEXT, secret TEXT)";
	private static final String CREATE_DEVICEALBUM_MAIL_TABLE = "CREATE TABLE device_album_mail ( id INTEGER primary key autoincrement NOT NULL, album_id TEXT, name TEXT, mail TEXT)";
	private static final String CREATE_DEVICEALBUMTABLE = "CREATE TABLE device_album ( album_name TEXT, id TEXT, mixi_album TEXT, mixi_owner TEXT, date TEXT)";
	private static final String CREATE_FAVORITEALBUMTABLE = "CREATE TABLE favorite_album (id TEXT, mixi_album TEXT, mixi_owner TEXT, date TEXT, largeImageUrl TEXT, thumbnailUrl TEXT, numFavorites TEXT)";
	private static final String CREATE_UPLOAD_PAUSE = "CREATE TABLE upload_pause_table (id TEXT)";
	private static final String CREATE_SNS_ALBUM = "CREATE TABLE sns_album_table (id TEXT, snsId TEXT, albumName TEXT,  albumUrl TEXT)";
	public static final String CREATE_COMMENT_TABLE = "CREATE TABLE comment_table (id TEXT, comment TEXT)";
	private static final String CREATE_ALBUM_ORDER_TABLE = "CREATE TABLE album_order (id INTEGER, table_id TEXT)";

	/**
	 * Table names of the three albums onCreate creates with an empty secret, so they start out as
	 * ordinary albums.
	 */
	public static final String ALBUM_TABLE_NAME_FAMILY = "album_family";
	public static final String ALBUM_TABLE_NAME_FOOD = "album_food";
	public static final String ALBUM_TABLE_NAME_KIDS = "album_kids";

	public static final String ALBUM_TABLE_COMMENT = "comment_table";
	public static final String ALBUM_TABLE_IMGDETAILS = "img_details";

	/**
	 * SQLite gives the declared type long NUMERIC affinity, so orientations stored through
	 * bindLong come back as integers; getOrientation reads the value from column index 1.
	 */
	public static final String SQL_CREATE_IMGDETAILS = "CREATE TABLE IF NOT EXISTS img_details (id TEXT, orientation long)";
	private static final String SQL_DRPO_IMGDETAILS = "DROP TABLE IF EXISTS img_details";
	public static final String SQL_INSERT_IMGDETAILS = "insert into img_details(id,orientation) values(?,?)";
	private static final String SQL_SELECT_IMG_DETAILS = "SELECT * FROM img_details where id = ?";
	private static final String SQL_SELECT_IMG_DETAILS_ALL = "SELECT * FROM img_details";
	public static final String SQL_SELECT_IMGDETAILS_ID = "select * from img_details where id = ?";
	public static final String SQL_DELETE_IMGDETAILS_ID = "delete from img_details where id = ?";

	public static final String CREATE_GALLERY_TITLE = "CREATE TABLE IF NOT EXISTS gallery_title_table (id TEXT, title TEXT)";

	/**
	 * id is the primary key in both thumbnail tables, so a second plain insert for the same path
	 * fails; insertThumbs therefore deletes the old row first.
	 */
	private static final String CREATE_MICRO_TABLE = "CREATE TABLE thumbsMicro_table (id TEXT PRIMARY KEY,path TEXT,thumb BLOB);";
	private static final String CREATE_MINI_TABLE = "CREATE TABLE thumbsMini_table (id TEXT PRIMARY KEY,path TEXT,thumb BLOB);";
	private static final String CREATE_USERDATE_TABLE = "CREATE TABLE if not exists userdate_table (id TEXT, date TEXT)";

	/**
	 * Mode values for insertThumbs; the callers in this class pass the literal 1, which selects
	 * thumbsMicro_table.
	 */
	private static final int MODEMINI = 0;
	private static final int MODEMICRO = 1;

	/**
	 * device2Secret reports its first failure as a plain integer; the literals it uses (1 to 7,
	 * 10, 12, 13 and 14) fall in this range, so these names and those literals must stay equal if
	 * either changes.
	 */
	private static final int DEVICE2SECRET_ERROR_1 = 1;
	private static final int DEVICE2SECRET_ERROR_2 = 2;
	private static final int DEVICE2SECRET_ERROR_3 = 3;
	private static final int DEVICE2SECRET_ERROR_4 = 4;
	private static final int DEVICE2SECRET_ERROR_5 = 5;
	private static final int DEVICE2SECRET_ERROR_6 = 6;
	private static final int DEVICE2SECRET_ERROR_7 = 7;
	private static final int DEVICE2SECRET_ERROR_8 = 8;
	private static final int DEVICE2SECRET_ERROR_9 = 9;
	private static final int DEVICE2SECRET_ERROR_10 = 10;
	private static final int DEVICE2SECRET_ERROR_11 = 11;
	private static final int DEVICE2SECRET_ERROR_12 = 12;
	private static final int DEVICE2SECRET_ERROR_13 = 13;
	private static final int DEVICE2SECRET_ERROR_14 = 14;
	private static final int DEVICE2SECRET_ERROR_15 = 15;

	public static final String CREATE_REMINDER = "CREATE TABLE reminder (selected_qid TEXT, answer TEXT )";

	private static final String CREATE_FILE_MERGE_TABLE = "CREATE TABLE IF NOT EXISTS fmerge_tbl(id TEXT PRIMARY KEY,time long,dirname TEXT)";

	private File m_DBFile;

	public DatabaseHelper(Context context)
	{
		// The version passed here decides when onUpgrade runs; its highest gate is oldVersion <
		// 11, so raising this number needs a matching new step there.
		super(context, DATABASE_NAME, null, 11);
		this.context = context;

		m_DBFile = this.context.getDatabasePath(DATABASE_NAME);
		// ファイルパーミッションセット
		FilePermission m_fp = new FilePermission(
				this.context.getFilesDir() + "/*", "write");
		FilePermission m_fp_sql = new FilePermission(m_DBFile.getAbsolutePath() + "/", "write");
	}

	/**
	 * Only delegates to the base class; being synchronized on this helper, concurrent callers open
	 * the database one at a time.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase()
	{
		SQLiteDatabase db = null;
		db = super.getWritableDatabase();
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// album_table must exist before the favorite row below is inserted and before
		// create_newalbum registers the default albums, so this statement has to stay near the
		// top.
		db.execSQL(CREATE_MYMIXITABLE);
		db.execSQL(create_album_table());

		// favorite_album is registered with an empty secret, so loops that pick ordinary albums
		// include it, but its table comes from CREATE_FAVORITEALBUMTABLE below rather than from
		// create_newalbum.
		SQLiteStatement stmt = db.compileStatement("insert into album_table values (?,?,?);");
		stmt.bindString(1, context.getString(R.string.favorite_album));
		stmt.bindString(2, "favorite_album");
		stmt.bindString(3, "");
		stmt.executeInsert();
		stmt.close();

		db.execSQL(CREATE_FAVORITEALBUMTABLE);
		db.execSQL(CREATE_BITMAPTABLE);
		db.execSQL(CREATE_MIXILIST);

		db.execSQL(CREATE_ANGLETABLE);

		db.execSQL(CREATE_GALLERY_TITLE);

		db.execSQL(CREATE_UPLOAD_PAUSE);

		db.execSQL(CREATE_DEVICEALBUM_MAIL_TABLE);

		db.execSQL(CREATE_SNS_ALBUM);

		db.execSQL(CREATE_EXCLUSION);
		db.execSQL(CREATE_COMMENT_TABLE);

		db.execSQL(SQL_CREATE_IMGDETAILS);
		Cursor cursor = db.rawQuery(SQL_SELECT_IMG_DETAILS_ALL, null);
		if (cursor != null) {
			// データの存在を確認
			cursor.getCount();
			cursor.close();
		}

		db.execSQL(CREATE_EXCLUSION2);
		db.execSQL(CREATE_ALBUM_ORDER_TABLE);

		// 初期アルバム（家族・食べ物・子供）を作成
		String name_f = context.getString(R.string.table_name_family);
		String name_k = context.getString(R.string.table_name_food);
		String name_food = context.getString(R.string.table_name_kids);
		DatabaseHelper.create_newalbum(db, name_f, ALBUM_TABLE_NAME_FAMILY, "");
		DatabaseHelper.create_newalbum(db, name_k, ALBUM_TABLE_NAME_FOOD, "");
		DatabaseHelper.create_newalbum(db, name_food, ALBUM_TABLE_NAME_KIDS, "");

		// These definitions match the ones reloadThumbs uses, so an upgraded database and a fresh
		// one end up with identical thumbnail tables.
		db.execSQL(CREATE_MINI_TABLE);
		db.execSQL(CREATE_MICRO_TABLE);

		db.execSQL(CREATE_USERDATE_TABLE);
		db.execSQL(CREATE_REMINDER);
		db.execSQL(CREATE_FILE_MERGE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Cases 1 to 4 each break after creating the tables missing for that version. They do not
		// fall through, so those versions get userdate_table from the oldVersion < 7 step below.
		// Only 5 and 6 reach CREATE_USERDATE_TABLE in this switch. Any exception in this switch is
		// printed and swallowed, so the version-gated steps below still run.
		try {
			switch(oldVersion) {
				case 1:
					db.execSQL(CREATE_EXCLUSION);
					db.execSQL(CREATE_COMMENT_TABLE);
					db.execSQL(CREATE_EXCLUSION2);
					db.execSQL(CREATE_ALBUM_ORDER_TABLE);
					break;
				case 2:
					db.execSQL(CREATE_COMMENT_TABLE);
					db.execSQL(CREATE_EXCLUSION2);
					db.execSQL(CREATE_ALBUM_ORDER_TABLE);
					break;
				case 3:
					db.execSQL(CREATE_COMMENT_TABLE);
					db.execSQL(CREATE_EXCLUSION2);
					db.execSQL(CREATE_ALBUM_ORDER_TABLE);
					break;
				case 4:
					db.execSQL(CREATE_EXCLUSION2);
					db.execSQL(CREATE_ALBUM_ORDER_TABLE);
					break;
				case 5:
					db.execSQL(CREATE_ALBUM_ORDER_TABLE);
					// case 6 へ続けて userdate_table も作成する
				case 6:
					db.execSQL(CREATE_USERDATE_TABLE);
					break;
	
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Worked path for oldVersion 6: the switch creates userdate_table, this step repeats it
		// harmlessly because the statement says if not exists, then reloadThumbs drops and
		// recreates both thumbnail tables empty; the later gates add reminder and, through IF NOT
		// EXISTS statements, img_details and gallery_title_table. From version 7 only the last two
		// gates run. Unlike the switch, these steps sit outside the try, so an exception here
		// propagates out of onUpgrade.
		if (oldVersion < 7) {
			db.execSQL(CREATE_USERDATE_TABLE);
			reloadThumbs(db);
		}
		
		if (oldVersion < 8) {
			// CREATE_REMINDER has no IF NOT EXISTS, so this gate relies on databases below version
			// 8 not having a reminder table yet.
			db.execSQL(CREATE_REMINDER);
		}
		
		if (oldVersion < 11) {
			db.execSQL(SQL_CREATE_IMGDETAILS);
			db.execSQL(CREATE_GALLERY_TITLE);
		}
	}

	/**
	 * Each create_* accessor from here on returns one fixed CREATE statement so callers can build
	 * the same table without repeating its text.
	 */
	public static String create_mymixi()
	{
		return CREATE_MYMIXITABLE;
	}

	public static String create_album_table()
	{
		return CREATE_ALBUMLISTTABLE;
	}

	public static String create_device_album()
	{
		return CREATE_DEVICEALBUMTABLE;
	}

	public static String create_bitmap_table()
	{
		return CREATE_BITMAPTABLE;
	}

	public static String create_mixi_list_table()
	{
		return CREATE_MIXILIST;
	}

	public static String create_angle_table()
	{
		return CREATE_ANGLETABLE;
	}

	public static String create_upload_pause_table()
	{
		return CREATE_UPLOAD_PAUSE;
	}

	public static String create_sns_album_table()
	{
		return CREATE_SNS_ALBUM;
	}

	public static String create_exclusion_table()
	{
		return CREATE_EXCLUSION;
	}

	public static String create_exclusion_table2()
	{
		return CREATE_EXCLUSION2;
	}

	public static String create_album_order_table()
	{
		return CREATE_ALBUM_ORDER_TABLE;
	}

	/**
	 * id is pasted into the SQL as a table name, so it must be a valid unquoted SQLite identifier.
	 * IF NOT EXISTS makes table creation repeatable, but the album_table insert is not guarded, so
	 * two calls with the same id leave two registration rows. Example: id album_food_old only
	 * creates the table, while album_food also gets a row with name and with pw as its secret.
	 */
	public static void create_newalbum(SQLiteDatabase db, String name,
			String id, String pw)
	{
		StringBuffer query = new StringBuffer();

		query.append("CREATE TABLE IF NOT EXISTS ");
		query.append(id);
		query.append(" (id TEXT, mixi_album TEXT, mixi_owner TEXT, date TEXT, largeImageUrl TEXT, thumbnailUrl TEXT, numFavorites TEXT)");
		db.execSQL(query.toString());
		// "_old" で終わるテーブルは album_table に登録しない
		if (!id.endsWith("_old")) {
			final SQLiteStatement stmt = db.compileStatement("insert into album_table values (?,?,?);");
			stmt.bindString(1, name);
			stmt.bindString(2, id);
			stmt.bindString(3, pw);
			stmt.executeInsert();
			stmt.close();
		}
	}

	/**
	 * Unregisters every album_table row with this table id and then drops the table; DROP TABLE IF
	 * EXISTS keeps the call quiet when the table is already gone. album_order rows for the id are
	 * not touched.
	 */
	public static void delete_album(SQLiteDatabase db, String id)
	{
		StringBuffer query = new StringBuffer();
		query.append("delete from album_table ");
		query.append(" where table_id = ?");
		SQLiteStatement stmt = db.compileStatement(query.toString());
		stmt.bindString(1, id);
		stmt.executeInsert();
		stmt.close();

		db.execSQL("DROP TABLE IF EXISTS "+id);
	}
	/**
	 * Rename Album
	 * @param db
	 * @param newname
	 * @param table_id
	 * @throws Exception
	 */
	public static void rename_album(SQLiteDatabase db, String newname,
			String table_id) throws Exception
	{
		// Only album_name changes; table_id, the album's own table and any album_order row keep
		// pointing at the same table, so the rename needs no data move.
		StringBuffer query = new StringBuffer();
		query.append("update album_table ");
		query.append(" set ");
		query.append("album_name = ?");
		query.append(" where table_id = ?;");

		db.execSQL(query.toString(), new Object[]{ newname, table_id });

	}
	
	/**
	 * Looks the name up in sqlite_master, where table names are unique, so the count is 0 or 1.
	 * The = comparison uses SQLite's binary collation, so a differently cased name is reported as
	 * missing.
	 */
	public static boolean exists_table(SQLiteDatabase db, String table_id) {
		boolean ret = false;
		// テーブル存在チェック
		String selSql = "select * from sqlite_master where type='table' AND name=?;";
		Cursor cursor = db.rawQuery(selSql, new String[]{ String.valueOf(table_id) });
		if(cursor.getCount() == 1) {
			ret = true;
		}
		cursor.close();

		return ret;
	}

	/**
	 * Delete Record From Exclusion2 Table
	 * @param db
	 * @param path
	 */
	public static void delete_from_exclusion2(SQLiteDatabase db, String path)
	{
		SQLiteStatement cur = null;
		// Removes every exclusion2 row with this exact path, not just one; the finally block
		// closes the statement whenever it was compiled, even if execution throws.
		try {
			cur = db.compileStatement("delete from exclusion2 where id = ?");
			cur.bindString(1, path);
			cur.execute();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * Check whether the table id exists in album_table
	 * @param db
	 * @param table_id
	 */
	public static boolean select_from_albumtable(SQLiteDatabase db, String table_id)
	{
		// True when at least one album_table row carries this table id, secret albums and
		// favorite_album included; duplicate registrations also give true.
		boolean ret = false;
		String sql = "select * from album_table" +" where table_id = ?" ;
		String[] args = new String[]{table_id};
		Cursor c = db.rawQuery(sql, args);
		if (c!=null){
			if(c.getCount()>0){
				ret =true;
			}else{
			}
			c.close();
		}
		return ret;
	}

	/**
	 * Get table ids from album_table
	 * @param db
	 */
	public static List<String> select_from_albumtable(SQLiteDatabase db)
	{
		// Lists the table id of every album_table row, secret albums included, in the table's
		// natural order; column index 1 is table_id because of the column order in
		// CREATE_ALBUMLISTTABLE. An empty album_table gives an empty list.
		List<String> list = new ArrayList<String>();
		String sql = "select * from album_table";
		String[] args = new String[]{};
		Cursor c = db.rawQuery(sql, args);
		if (c!=null){
			if(c.getCount()>0){
				c.moveToFirst();
				do{
					list.add(c.getString(1));
				}while(c.moveToNext());
			}else{
			}
			c.close();
		}
		return list;
	}

	/**
	 * Delete Record From non-secret albums
	 * @param db
	 * @param path
	 */
	public static void delete_from_albumtable(SQLiteDatabase db, String path)
	{
		// For each ordinary album (empty secret), deletes rows whose id equals path, further
		// filtered on the second and third columns; secret albums are never touched. The table id
		// is pasted into the statement text, while the path is bound.
		StringBuffer query = new StringBuffer();

		String sql = "select * from album_table";
		String[] args = new String[]{};
		Cursor c = db.rawQuery(sql, args);
		if (c!=null){
			if(c.getCount()>0){
				c.moveToFirst();
				do{
					String secret = c.getString(c.getColumnIndex("secret"));

					if (secret.length() == 0){
						query = new StringBuffer();
						query.append("delete from ");
						query.append(c.getString(c.getColumnIndex("table_id")));
						query.append(" where id = ?");
						query.append(" and mixi_album =\"" + "" + "\"");
						query.append(" and mixi_owner =\"" + "" + "\";");
						SQLiteStatement stmt = db.compileStatement(query.toString());
						stmt.bindString(1, path);
						stmt.execute();
						stmt.close();
					}

				}while(c.moveToNext());
			}else{
			}
			c.close();
		}
		return ;
	}

	/**
	 * Delete Records For Secretdirectory_bug_restore
	 * @param db
	 */
	public static void delete_from_albumtable_secretbug_restore(SQLiteDatabase db)
	{
		// Clears rows that point into the secret directory or the thumbnail directory. Ordinary
		// albums lose both kinds; secret albums lose only thumbnail-directory rows, so their
		// secret files stay listed. exclusion2 is then cleared of both kinds, but only when
		// album_table has at least one row, since that step sits inside the non-empty branch. LIKE
		// compares ASCII letters case-insensitively.
		String query;
		SQLiteStatement stmt;

		String sql = "select * from album_table";
		String[] args = new String[]{};
		Cursor c = db.rawQuery(sql, args);
		if (c!=null){
			if(c.getCount()>0){
				c.moveToFirst();
				do{
					String secret = c.getString(c.getColumnIndex("secret"));

					if (secret.length() == 0){

						// SECRETフォルダを参照するレコードを削除
						query ="delete from ";
						query += c.getString(c.getColumnIndex("table_id"));
						query += " where id like \'" + Util.SECRET_DIRECTORY + "%\' ";
						stmt = db.compileStatement(query.toString());
						stmt.execute();
						stmt.close();

						// サムネイルフォルダを参照するレコードを削除
						query ="delete from ";
						query += c.getString(c.getColumnIndex("table_id"));
						query += " where id like \'" + Util.getExtRoot() + "/piqUp/images/.thum/%\' ";
						stmt = db.compileStatement(query.toString());
						stmt.execute();
						stmt.close();

					} else {
						// サムネイルフォルダを参照するレコードを削除
						query ="delete from ";
						query += c.getString(c.getColumnIndex("table_id"));
						query += " where id like \'" + Util.getExtRoot() + "/piqUp/images/.thum/%\' ";
						stmt = db.compileStatement(query.toString());
						stmt.execute();
						stmt.close();
					}

				}while(c.moveToNext());

				// 除外テーブルからSECRETフォルダを参照するレコードを削除
				query = "delete from exclusion2 where id like \'" + Util.SECRET_DIRECTORY + "%\' ";
				stmt = db.compileStatement(query.toString());
				stmt.execute();
				stmt.close();

				// 除外テーブルからサムネイルフォルダを参照するレコードを削除
				query = "delete from exclusion2";
				query += " where id like \'" + Util.getExtRoot() + "/piqUp/images/.thum/%\' ";
				stmt = db.compileStatement(query.toString());
				stmt.execute();
				stmt.close();
			}
			c.close();
		}
		return ;
	}


	/**
	 * Update Album Date
	 * @param db
	 * @param table_name
	 * @param ID
	 * @param date
	 */

	public static void updateAlbumDate(SQLiteDatabase db, String table_name, String ID, String date) {

		// The table name is double-quoted, so it is read as an identifier even when it clashes
		// with an SQL keyword; ID matches the id column because SQLite column names are
		// case-insensitive. Every row with that path gets the new date.
		db.execSQL("update \""+table_name+"\" set date = ? where ID = ?", new Object[]{ date, ID });
    }

	public static void updateAlbumID(SQLiteDatabase db, ContentResolver cr, String table_name, String src_id, String dst_id) {
		// Rewrites the path in this one album table only, then points MediaStore's _data for the
		// old path at dst_id. An empty _ID from MediaStoreManager marks a path with no MediaStore
		// entry, in which case only the table changes; the file on disk is not moved here.
		db.execSQL("update \""+table_name+"\" set ID = ? where ID = ?", new Object[]{ dst_id, src_id });
		MediaStoreManager.MediaStoreImageData imageData = MediaStoreManager.getInstance(cr).getImageData(src_id);
		if (!"".equals(imageData._ID)) {
			ContentValues cv = new ContentValues();
			cv.put("_data", dst_id);
			cr.update( imageData.uri, cv, null, null );
		}
	}

	/**
	 * Get Table name
	 * @param db
	 * @param album_name
	 * @return String
	 */
	public static String getTableName(SQLiteDatabase db, String album_name) {
		String table_name = "";
		Cursor c = null;
		try {
			// Matches only album names stored as @@ followed by the URL-encoded UTF-8 text, so the
			// argument is encoded the same way: "My Album" becomes @@My+Album. The first matching
			// row wins, and "" comes back when nothing matches or encoding fails. The encoded text
			// is spliced between double quotes rather than bound.
			String sql = "select * from album_table where album_name = \"@@" + URLEncoder.encode(album_name, "utf-8") + "\"";
			c = db.rawQuery(sql, null);
			if ( c == null ) return table_name;
			if (c.getCount() > 0) {
				c.moveToFirst();
				table_name = c.getString(c.getColumnIndex("table_id"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally{
    		if ( c != null ) {
    			c.close();
    		}
    	}
		return table_name;
	}

	/**
	 * Get Table name (prefix match)
	 * @param db
	 * @param album_name
	 * @return String
	 */
	public static String getTableNameLike(SQLiteDatabase db, String album_name) {
		String table_name = "";
		Cursor c = null;
		try {
			// Same encoding as getTableName, but the trailing % makes it a prefix match: "Trip"
			// finds @@Trip and @@Trip2 alike, and with no ORDER BY whichever row SQLite returns
			// first is used. LIKE also ignores ASCII case, so @@trip matches too.
			String sql = "select * from album_table where album_name like \"@@" + URLEncoder.encode(album_name, "utf-8") + "%\"";
			c = db.rawQuery(sql, null);
			if ( c == null ) return table_name;
			if (c.getCount() > 0) {
				c.moveToFirst();
				table_name = c.getString(c.getColumnIndex("table_id"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally{
    		if ( c != null ) {
    			c.close();
    		}
    	}
		return table_name;
	}

	/**
	 * Get List Files ordered by id
	 * @param db
	 * @param table_name
	 * @return List<String>
	 */
	public static List<String> getFilesFromAlbum_YBoxName(SQLiteDatabase db, String table_name)
	{
		List<String> list = new ArrayList<String>();
		String query;

		// ORDER BY id sorts paths with SQLite's binary collation, so uppercase sorts before
		// lowercase: /a/B.jpg comes before /a/a.jpg. The table name is concatenated and must be a
		// valid identifier; duplicate rows give duplicate entries.
		query = "select * from " + table_name + " order by id";
		Cursor cursor = db.rawQuery(query, null);

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					list.add(cursor.getString(cursor.getColumnIndex("id")));
				}while(cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		return list;
	}

	/**
	 * Get AlbumDate
	 * @param db
	 * @param table_name
	 * @param ID
	 * @return String
	 */
	public static String getAlbumDate(SQLiteDatabase db, String table_name, String ID) {
		String datetime = "";
		String query;

		// Returns the date of the first row SQLite finds for this path, or "" when there is none;
		// if a path appears twice with different dates, which one comes back is not fixed.
		query = "select * from " + table_name + " where id = ?";
		Cursor cursor = db.rawQuery(query, new String[]{ID});

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				datetime = cursor.getString(cursor.getColumnIndex("date"));
			}
		}
		if (cursor != null) {
			cursor.close();
    	}

		return datetime;
    }

	/**
	 * Get List Files
	 * @param db
	 * @param table_name
	 * @return List<String>
	 */
	public static List<String> getFilesFromAlbum(SQLiteDatabase db, String table_name)
	{
		List<String> list = new ArrayList<String>();
		String query;

		// Same as getFilesFromAlbum_YBoxName but without ORDER BY, so the paths come in whatever
		// order SQLite yields; an empty table gives an empty list.
		query = "select * from " + table_name;
		Cursor cursor = db.rawQuery(query, null);

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					list.add(cursor.getString(cursor.getColumnIndex("id")));
				} while(cursor.moveToNext());
			}
    	}
		if (cursor != null) {
			cursor.close();
		}

		return list;
    }

	/**
	 * Get Files Remove exclusions
	 * @param db
	 * @param table_name
	 * @return Cursor
	 */
	public static Cursor select_album_files_remove_exclusions(SQLiteDatabase db, String table_name)
	{
		String query;

	    // The LEFT OUTER JOIN with the r.id IS NULL test keeps only album rows whose path has no
	    // match in exclusion. Dates are TEXT, so the DESC order is a string order and is
	    // newest-first only while all dates share one fixed-width format. The caller owns the
	    // returned cursor and must close it.
	    query = "select m.* from "
	            + table_name
				+ " as m LEFT OUTER JOIN exclusion as r on m.id=r.id where r.id is NULL order by date DESC";

		Cursor cursor = db.rawQuery(query, null);

		return cursor;
    }

	/**
	 * Delete records of missing files and update album dates
	 * @param db
	 * @param cr
	 */
	public static void delete_from_albumtable_not_exsist_file(SQLiteDatabase db, ContentResolver cr)
	{
		// Walks every registered album, secret ones included, deleting rows whose file is gone and
		// rewriting each row's date from getExif. Column 0 is read as the path because id is the
		// first column of every album table. A null row cursor makes continue jump to the do-while
		// test, so the loop just moves on to the next album. The exclusion2 pass runs only when
		// album_table has rows.
		String sql = "select * from album_table";
		Cursor c = db.rawQuery(sql, null);
		if ( c == null ) return;
		if (c.getCount()>0){
			if(c.moveToFirst()){
				do{

					String table_name = c.getString(c.getColumnIndex("table_id"));
					if (table_name != null && !table_name.equals("")) {
						//////////////////////////////////////////
						// アルバムファイル存在チェック
						//////////////////////////////////////////
						{
							// ファイルが存在しなければレコード削除

							String select_all = "select * from \"" + table_name + "\"";
							Cursor cursor = db.rawQuery(select_all, null);
							if ( cursor == null ) continue;
							if (cursor.getCount() > 0) {
								cursor.moveToFirst();
								do {
									String ID = cursor.getString(0);
									if (ID != null && !ID.equals("")) {
										File f = new File(ID);
										if (!f.exists()) {
											String delete_sql = "delete from \"" + table_name + "\" where ID = ?";
											db.execSQL(delete_sql, new Object[]{ ID });
										}
										
										// The date is only rewritten when getExif yields a
										// non-zero value that Util.isValidDate accepts;
										// Util.time2dt turns the milliseconds into the stored text
										// form.
										Pair<Long, Integer> data = getExif(ID, cr);
										if(data != null && data.first != 0 && Util.isValidDate(data.first)) {
											db.execSQL("update \""+table_name+"\" set date = ? where ID = ?", new Object[]{ Util.time2dt(data.first), ID });
										}
									}
								} while (cursor.moveToNext());
							}
				    		cursor.close();
				    		cursor = null;
						}

					}
				}while(c.moveToNext());

				//////////////////////////////////////////
				// exclusion2 存在チェック
				//////////////////////////////////////////
				Cursor cursor = db.rawQuery("select * from exclusion2", null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
		    			do {
		        			String ID = cursor.getString(0);
		        			if (ID != null && !ID.equals("")) {
		    	    			File f = new File(ID);
		    	    			if (!f.exists()) {
		    	    				String delete_sql = "delete from exclusion2 where ID = ?";
		    	    				db.execSQL(delete_sql, new Object[]{ ID });
		    	    			}
		    	    		}
		        		} while (cursor.moveToNext());
		    		}
		    		cursor.close();
		    		cursor = null;
				}

			}
			c.close();
			c = null;

		}
	}
	
	/**
	 * gif/png画像を除外テーブル(exclusion2)に登録する
	 * @param db
	 * @param filePath
	 * @param date_long
	 */
	public static void insertDecomail(SQLiteDatabase db, String filePath, long date_long) {
		// The extension is everything after the last dot, lowercased, so PIC.GIF yields gif; a
		// path with no dot uses the whole lowercased path as its extension.
		String extensions = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
		if("gif".equals(extensions) || "GIF".equals(extensions) || "png".equals(extensions) || "PNG".equals(extensions)) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// inJustDecodeBounds reads only the header, so no pixels are allocated; outWidth stays
			// at or below zero when the file cannot be decoded, and such files are skipped.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, opt);
			// 画像として読めるものだけ登録
			if(opt.outWidth > 0){
				int cnt = 0;
				ArrayList<String> idlist = new ArrayList<String>();
				//除外テーブルレコード取得開始
				try{
					// A path already in exclusion2 is not inserted again; if the lookup throws,
					// cnt falls back to 0 and the insert still goes ahead. The date column
					// receives date_long as decimal text and the other five columns get empty
					// strings.
					Cursor cursor = db.rawQuery("select id from exclusion2 where id = ?", new String[]{filePath});
					if (cursor!=null){
						cnt = cursor.getCount();
						cursor.close();
					}
				}catch(Exception e){
					cnt = 0;
				}
				if (cnt==0 && !idlist.contains(filePath.toLowerCase())){
					idlist.add(filePath.toLowerCase());
					SQLiteStatement stmti = db.compileStatement("insert into exclusion2 values (?,?,?,?,?,?,?)");
					stmti.bindString(1, filePath);
					stmti.bindString(2, "");
					stmti.bindString(3, "");
					stmti.bindString(4, String.valueOf(date_long));
					stmti.bindString(5, "");
					stmti.bindString(6, "");
					stmti.bindString(7, "");
					stmti.executeInsert();
					stmti.close();
				}
			}
		}
	}

	/**
	 * Delete Files
	 * @param db
	 * @param cr
	 * @param ID
	 */
	public static void delete_from_mediaStore(SQLiteDatabase db, ContentResolver cr, String ID)
	{
		// gif, png, jpg and jpeg are looked up as images and any other extension as a video. When
		// MediaStore knows the path, its mini and micro thumbnail files are deleted, then its
		// MediaStore row, then the file; otherwise the app's own thumbnail row and file go through
		// deleteThumbs before the file is deleted. Exceptions are printed and swallowed, so the
		// caller gets no failure signal.
		String extensions = ID.substring(ID.lastIndexOf(".") + 1).toLowerCase();
		if ("gif".equals(extensions) || "png".equals(extensions) || "jpg".equals(extensions) || "jpeg".equals(extensions)) {
			try {
				MediaStoreManager.MediaStoreImageData imageData = MediaStoreManager.getInstance(cr).getImageData(ID);
				if (!"".equals(imageData._ID)) {
					String[] projection = {
					  MediaStore.Images.Media.DATA
					};// サムネイルファイルのパスを取得
					Cursor cursor_index = MediaStore.Images.Thumbnails.queryMiniThumbnail(
							cr,
							Long.valueOf(imageData._ID),
							MediaStore.Images.Thumbnails.MINI_KIND,
							projection
					);

					// A missing thumbnail row leaves this path empty, and new File("") does not
					// exist, so the delete below is skipped.
					String imgPathMINI ="";
					if(cursor_index != null){
						if(cursor_index.moveToFirst()){
							imgPathMINI = cursor_index.getString(cursor_index.getColumnIndex(MediaStore.Images.Media.DATA));
						}
						cursor_index.close();
						cursor_index = null;
					}
					cursor_index = MediaStore.Images.Thumbnails.queryMiniThumbnail(
						cr,
						Long.valueOf(imageData._ID),
						MediaStore.Images.Thumbnails.MICRO_KIND,
						projection
					);

					String imgPathMICRO ="";
					if(cursor_index != null){
						if(cursor_index.moveToFirst()){
							imgPathMICRO = cursor_index.getString(cursor_index.getColumnIndex(MediaStore.Images.Media.DATA));
						}
						cursor_index.close();
						cursor_index = null;
					}

					File file_MINI = new File(imgPathMINI);
					if(file_MINI.exists()){
						file_MINI.delete();
					}
					File file_MICRO = new File(imgPathMICRO);
					if(file_MICRO.exists()){
						file_MICRO.delete();
					}
					// MediaStoreから削除
					cr.delete( imageData.uri, null, null );
					File file = new File(ID);
					if(file.exists()){
						file.delete();
					}
				} else {
					// This guard keeps the file deletion below running even if deleteThumbs
					// throws.
					try {
						deleteThumbs(db, ID);
					} catch (Exception e) {}
					File file = new File(ID);
					if(file.exists()){
						file.delete();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else {
			try {
				// Same steps as the image branch, with the ID taken from the video entry.
				MediaStoreManager.MediaStoreVideoData videoData = MediaStoreManager.getInstance(cr).getVideoData(ID);
				if (!"".equals(videoData._ID)) {
					long id = Long.valueOf(videoData._ID);
					String[] projection = {
					  MediaStore.Images.Media.DATA
					};// サムネイルファイルのパスを取得
					Cursor cursor_index = MediaStore.Images.Thumbnails.queryMiniThumbnail(
							cr,
							Long.valueOf(id),
							MediaStore.Images.Thumbnails.MINI_KIND,
							projection
					);

					String imgPathMINI ="";
					if(cursor_index != null){
						if(cursor_index.moveToFirst()){
							imgPathMINI = cursor_index.getString(cursor_index.getColumnIndex(MediaStore.Images.Media.DATA));
						}
						cursor_index.close();
						cursor_index = null;
					}
					cursor_index = MediaStore.Images.Thumbnails.queryMiniThumbnail(
						cr,
						Long.valueOf(id),
						MediaStore.Images.Thumbnails.MICRO_KIND,
						projection
					);

					String imgPathMICRO ="";
					if(cursor_index != null){
						if(cursor_index.moveToFirst()){
							imgPathMICRO = cursor_index.getString(cursor_index.getColumnIndex(MediaStore.Images.Media.DATA));
						}
						cursor_index.close();
						cursor_index = null;
					}

					File file_MINI = new File(imgPathMINI);
					if(file_MINI.exists()){
						file_MINI.delete();
					}
					File file_MICRO = new File(imgPathMICRO);
					if(file_MICRO.exists()){
						file_MICRO.delete();
					}
					// MediaStoreから削除
					cr.delete( videoData.uri, null, null );
					File file = new File(ID);
					if(file.exists()){
						file.delete();
					}
				} else {
					try {
						deleteThumbs(db, ID);
					} catch (Exception e) {}
					File file = new File(ID);
					if(file.exists()){
						file.delete();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

    /**
     * Works out a capture time in milliseconds and an orientation by falling back step by step:
     * EXIF date and orientation first; then, only when that date is not valid, a date parsed from
     * the file name, then MediaStore's DATE_TAKEN and ORIENTATION, then the file's last-modified
     * time with orientation 0, and finally the current time, which is also written back as the
     * file's modified time. The MediaStore row is read in every case but only used in the third
     * step.
     */
    private static Pair<Long, Integer> getExif(String fname, ContentResolver cr) {
        {
            long datetime = 0;
            int orientation = 0;
            long mediastore_datetime = 0;
            int mediastore_orientation = 0;

            {
                Pair<Long, Integer> info = Util.getExifInfo(fname);
                if (info.first != 0 && Util.isValidDate(info.first)) {
                    datetime = info.first;
                    orientation = info.second;
                }
            }

            {
                StringBuilder where = new StringBuilder();
		        where.append(MediaStore.Images.Media.DATA).append(" = ?");
		        // When several MediaStore rows share the path, the datetaken DESC order makes the
		        // newest one win; a missing or empty DATE_TAKEN leaves both MediaStore values at
		        // 0.
		        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[] { fname }, "datetaken DESC");
		        if (cursor != null) {
		            if (cursor.moveToFirst()) {
		                String _datetime = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
		                if (_datetime != null && !_datetime.equals("")) {
		                	mediastore_datetime = Long.parseLong(_datetime);
		                	mediastore_orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
		                }
		            }
		            cursor.close();
		            cursor = null;
		        }
            }

            if(!Util.isValidDate(datetime)) {
            	File file = new File(fname);

	            String caption = file.getName();
	            if(caption != null) {
	            	SimpleDateFormat captionFormatter = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
	        		// Parsing starts at index 4 and stops after the pattern, so a name made of
	        		// four leading characters, then yyyyMMdd, an underscore, HHmmss and any suffix
	        		// such as .jpg yields that time; other names give null and fall through. The
	        		// parsed year must also pass Util.isValidDateYear.
	        		Date captionDate = captionFormatter.parse(caption, new ParsePosition(4));
	        		if(captionDate != null) {
	        			Calendar calendar = GregorianCalendar.getInstance();
	        			calendar.setTime(captionDate);
	        			int year = calendar.get(Calendar.YEAR);
	        			if (Util.isValidDateYear(year)) {
	            			datetime = captionDate.getTime();
	        			}
	        		}
	            }

	            // Orientation only changes together with a date: the EXIF orientation is kept only
	            // with a valid EXIF date, so a file-name date comes with orientation 0, while this
	            // step takes MediaStore's date and orientation as a pair.
	            if(!Util.isValidDate(datetime)) {
	            	datetime = mediastore_datetime;
	            	orientation = mediastore_orientation;
	            }

	            if(!Util.isValidDate(datetime)) {
	            	orientation = 0;
	            	datetime = file.lastModified();
	            	if(!Util.isValidDate(datetime)) {
	            		datetime = System.currentTimeMillis();
			            file.setLastModified(datetime);
	            	}
	            }
            }

            return new Pair<>(datetime, orientation);
        }
    }

	/**
	 * Device to Secret album
	 * @param db
	 * @param table_id
	 * @param checkID
	 * @param thumList
	 * @param cr
	 * @param listener
	 * @param writer
	 * @param _context
	 */
	public static Map<Integer, List<String>> device2Secret(SQLiteDatabase db,
			String table_id,
			List<String> checkID,
			Map<String, String> thumList,
			ContentResolver cr,
			AsyncTaskProgressListener listener,
			PrintWriter writer,
			Context _context)
	{
		// Moves each path in checkID into the secret directory and the album table_id. For each
		// item it copies the file and its orientation row, builds a thumbnail, inserts the album
		// row, removes the MediaStore entry and the original's rows from every ordinary album and
		// exclusion2, and deletes the original; a failure at the copy, thumbnail, database or
		// MediaStore step undoes the copy and adds the source path to the failed list. The
		// returned map holds one entry keyed by the first error code met (0 when none) with that
		// list as value. writer is closed before returning.
		String lfileName = "";
		String lfilePath = "";

		// Only the first error is kept because every assignment is guarded by error_no==0. Codes
		// 1, 2, 3, 5, 6 and 7 are only recorded when writer is non-null, while 4, 10, 12, 13 and
		// 14 are recorded either way; 1, an EXIF write failure, is the only code that still lets
		// the item count as moved.
		Integer error_no = 0;
		String thumPath = "";
		OutputStream os = null;

		Map<Integer, List<String>> returnSet = new HashMap<Integer, List<String>>();
		List<String> failedList = new LinkedList<String>();
		List<String> tableList = null;
		Cursor cursor = null;

		Util.createSecretDirectory();
		Util.createThumnailDirectory();


		// INSERT文・DELETE文を生成します
		final SQLiteStatement insertStatement = db.compileStatement("insert into " + table_id + " values (?,?,?,?,?,?,?)");
		final SQLiteStatement deleteStatement = db.compileStatement("delete from " + table_id + " where id = ?");

		try {
			boolean isCopySuccesed = false;
			boolean isThumnailSuccesed = false;


			// The original's rows are later deleted from every table in this list: each ordinary
			// album plus exclusion2, which is appended even when album_table is empty. Secret
			// albums and exclusion are not in it.
			tableList = new LinkedList<String>();
			cursor = db.rawQuery("select * from album_table", null);
	    	if (cursor!=null){
	    		if(cursor.getCount()>0){
					final int secretKeyIndex = cursor.getColumnIndex("secret");
					final int tableNameIndex = cursor.getColumnIndex("table_id");

					cursor.moveToFirst();
	    			while(!cursor.isAfterLast()){

						final String secret = cursor.getString(secretKeyIndex);
						if (TextUtils.isEmpty(secret)) {
							tableList.add(cursor.getString(tableNameIndex));
						}

						cursor.moveToNext();
					}

				}

				cursor.close();
				cursor = null;
			}
			tableList.add("exclusion2");

			String ID;

			int finishNum = 0;
			for (String id : checkID) {
				ID = id;
				final String extention = Util.getExtention(ID);

				// Builds a name from the current millisecond count, "L." and the source extension,
				// and retries until no such file exists in the secret directory; the loop spins
				// until the clock moves on.
				while (true) {
					lfileName = System.currentTimeMillis() + "L." + extention;
					File oFile = new File(Util.SECRET_DIRECTORY + lfileName);
					if (oFile.exists()) {
						lfileName = null;
					}
					if (lfileName!=null) break;
				}

				//コピー先の設定
				lfilePath = Util.SECRET_DIRECTORY + lfileName;

				// CopyFile
				isCopySuccesed = false;
				// A failed copy removes any partial target, but only under the secret directory,
				// then counts the item as finished with code 14 and moves on.
				if(Util.copyFile(ID, lfilePath, null)){
					isCopySuccesed = true;
				}else{
					File oFile = new File(lfilePath);
					if(oFile.exists()){
						if(lfilePath.startsWith(Util.SECRET_DIRECTORY)){
							oFile.delete();
						}
					}
					failedList.add(ID);
					if (error_no==0) error_no = 14; // コピー失敗
					finishNum++;
					listener.onProgressUpdate(finishNum);
					continue;
				}

				if (isCopySuccesed) {
					isCopySuccesed = false;

					// 向き情報コピー
					DatabaseHelper.setOrientation(db, lfilePath, DatabaseHelper.getOrientation(db, ID));

					String ext = extention.toLowerCase();
					// MediaStoreの向きをEXIFの値に変換して元ファイルに書き込む
					if ("jpg".equals(ext) || "jpeg".equals(ext)) {
						int orientation_ = 0;

						MediaStoreManager.MediaStoreImageData imageData = MediaStoreManager.getInstance(cr).getImageData(ID);
						if (!"".equals(imageData._ID)) {
							orientation_ = imageData.ORIENTATION;
						}

						usable:
						{
							// MediaStore degrees 90, 180 and 270 become the EXIF codes ROTATE_90,
							// ROTATE_180 and ROTATE_270; 0 or any other value, including a path
							// MediaStore does not know, becomes ORIENTATION_NORMAL.
							switch (orientation_) {
								case 90:
									orientation_ = ExifInterface.ORIENTATION_ROTATE_90;
									break;
								case 180:
									orientation_ = ExifInterface.ORIENTATION_ROTATE_180;
									break;
								case 270:
									orientation_ = ExifInterface.ORIENTATION_ROTATE_270;
									break;
								default:
									//90 180 270以外の場合
									orientation_ = ExifInterface.ORIENTATION_NORMAL;
									break;
							}

							ExifInterface exif = null;
							try {
								exif = new ExifInterface(ID);
								exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation_));
								exif.saveAttributes();
							} catch (IOException e) {
								if (writer != null) {
									if (error_no==0) error_no = 1; // EXIF書き込み失敗
									try{
										e.printStackTrace(writer);
									} catch (Throwable e1) {
										e1.printStackTrace();
									}
								}
								// break usable only leaves the labelled block, so a failed EXIF
								// write does not stop the move.
								break usable;
							}
						}
					}
				}

				isThumnailSuccesed = false;

				//
				// サムネイル生成
				//
				thumPath = thumList.get(ID);
				if (!TextUtils.isEmpty(thumPath)) {

					// 既存のサムネイルを利用
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(thumPath, options);
						// outHeight is -1 when the cached thumbnail cannot be decoded, so a new
						// one is rendered from the secret copy; otherwise the existing thumbnail
						// file is reused for the new path.
						if (options.outHeight == -1) {
							Bitmap mbitmap = Util.getIcon(lfilePath, (int)ParamCacheManager.getOrientation(db, lfilePath));
							thumPath = Util.getThumfilePath();
							os = new FileOutputStream(thumPath);
							mbitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
							os.flush();
							os.close();
							os = null;
						}
						thumList.put(lfilePath, thumPath);

						// Only a single byte goes into the thumb column; the thumbnail image
						// itself is the file at thumPath, and mode 1 files the row in
						// thumbsMicro_table under the new path.
						final byte[] thum = new byte[1];
						thum[0] = 0x20;
						insertThumbs(db, lfilePath, thumPath, thum, 1);
						isThumnailSuccesed = true;
					} catch (Throwable e2) {
						if (error_no==0) error_no = 4; // Thumnail失敗
						if (writer != null) {
							try{
								e2.printStackTrace(writer);
							} catch (Throwable e3) {
								e3.printStackTrace();
							}
						}
					} finally {
						if (os != null) {
							try{
								os.close();
							} catch (Throwable e3) {
								if (writer != null) {
									if (error_no==0) error_no = 5; // Thumnail失敗
									try{
										e3.printStackTrace(writer);
									} catch (Throwable e4) {
										e4.printStackTrace();
									}
								}
							}
							os = null;
						}
					}
				} else {

					try{

						// サムネイルの作成
						Bitmap mbitmap = Util.getIcon(lfilePath, (int)ParamCacheManager.getOrientation(db, lfilePath));
						// A null bitmap leaves isThumnailSuccesed false, which sends the item to
						// the failure branch below with code 13.
						if(mbitmap != null){
							thumPath = Util.getThumfilePath();
							os = new FileOutputStream(thumPath);
							mbitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
							os.flush();
							os.close();
							os = null;
							thumList.put(lfilePath, thumPath);

							final byte[] thum = new byte[1];
							thum[0] = 0x20;
							insertThumbs(db, lfilePath, thumPath, thum, 1);
							isThumnailSuccesed = true;
						}

					} catch (Throwable e) {
						if (writer != null) {
							if (error_no==0) error_no = 2; // Thumnail失敗
							try{
								e.printStackTrace(writer);
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
					} finally {
						if (os != null) {
							try{
								os.close();
							} catch (Throwable e) {
								if (writer != null) {
									if (error_no==0) error_no = 3; // ストリームのクローズ失敗
									try{
										e.printStackTrace(writer);
									} catch (Throwable e1) {
										e1.printStackTrace();
									}
								}
							}
							os = null;
						}
					}
				}

				if ( isThumnailSuccesed ) {
					isThumnailSuccesed = false;
					isCopySuccesed = false;

					// レコードを追加登録
					try {
						db.beginTransaction();
						try {

							// The latest list is cleared and reloaded so the date looked up for
							// the original path is current; an empty date skips the insert and
							// setTransactionSuccessful, so the transaction rolls back and the item
							// takes the code 12 failure branch.
							ParamCacheManager.clearLatestList();
							ParamCacheManager.getLatestList();
							final String dateLong = ParamCacheManager.getLatestDate(ID);

							if (!TextUtils.isEmpty(dateLong)) {

								insertStatement.clearBindings();

								insertStatement.bindString(1, lfilePath);
								insertStatement.bindString(2 , "");
								insertStatement.bindString(3 , "");
								insertStatement.bindString(4, dateLong);
								insertStatement.bindString(5 , "");
								insertStatement.bindString(6 , "");
								insertStatement.bindString(7 , "");

								insertStatement.executeInsert();

								db.setTransactionSuccessful();
								isCopySuccesed = true;
							}
						} finally {
							db.endTransaction();
						}
					} catch (Exception e) {
						if (writer != null) {
							if (error_no==0) error_no = 6; // DB失敗
							try{
								e.printStackTrace(writer);
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
					} catch(Throwable e) {
						if (writer != null) {
							if (error_no==0) error_no = 7; // DB失敗
							try{
								e.printStackTrace(writer);
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
						isCopySuccesed = false;
					}
					if (isCopySuccesed) {
						// MediaStore is queried for the original path; a null cursor undoes the
						// insert, the thumbnail row and the copy and fails the item with code 10.
						// Otherwise the MediaStore entry is removed if present and the original's
						// rows are deleted from every table in tableList inside one transaction
						// before the original file is deleted.
						cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[] { ID }, "datetaken DESC");

						if(cursor == null){
							deleteStatement.clearBindings();
							deleteStatement.bindString(1, lfilePath);
							deleteStatement.execute();

							deleteThumbs(db,  lfilePath);
							thumList.remove(lfilePath);

							// ファイルを削除
							File oFile = new File(lfilePath);
							if(oFile.exists()){
								if(lfilePath.startsWith(Util.SECRET_DIRECTORY)){
									oFile.delete();
								}
							}
							failedList.add(ID);
							if (error_no==0) error_no = 10; // MediaStore失敗
						} else {
							if(cursor.getCount() > 0) {
								cursor.moveToFirst();
								long id_localfile = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
								cursor.close();
								cursor = null;
								Uri uri_localfile = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id_localfile);
								cr.delete(uri_localfile, null, null);
							}

							SQLiteStatement statement = null;
							try {
								db.beginTransaction();


								// Each table needs its own compiled statement because the table
								// name is part of the SQL text; an exception here is not caught
								// per item, so it ends the whole call through the outer finally.
								for (final String tableId : tableList) {
									statement = db.compileStatement("delete from " + tableId + " where id = ?");
									statement.bindString(1, ID);
									statement.execute();
									statement.close();
								}
								ParamCacheManager.removeLatestData(new String[] { ID }, db);
								db.setTransactionSuccessful();

							} finally {
								if (statement != null) {
									statement.close();
								}
								db.endTransaction();
							}

							// 元ファイルを削除
							File file = new File(ID);
							if(file.exists()){
								file.delete();
							}
							if (cursor != null) {
								cursor.close();
							}
							cursor = null;
						}
					} else {

						deleteThumbs(db,  lfilePath);
						thumList.remove(lfilePath);

						// ファイルを削除
						File oFile = new File(lfilePath);
						if(oFile.exists()){
							if(lfilePath.startsWith(Util.SECRET_DIRECTORY)){
								oFile.delete();
							}
						}
						failedList.add(ID);
						if (error_no==0) error_no = 12; // DB登録失敗
					}
					// Runs after both success and database failure, so the cache drops its entries
					// for both the original and the secret path and the grid cache is cleared.
					ParamCacheManager.removeLatestData(new String[]{ ID }, new String[]{ lfilePath }, db);
					ParamCacheManager.clearGridCache();

				} else {

					deleteThumbs(db,  lfilePath);
					thumList.remove(lfilePath);

					// ファイルを削除
					File oFile = new File(lfilePath);
					if(oFile.exists()){
						if(lfilePath.startsWith(Util.SECRET_DIRECTORY)){
							oFile.delete();
						}
					}
					failedList.add(ID);
					if (error_no==0) error_no = 13; // Thumnail失敗
				}
				finishNum++;
				listener.onProgressUpdate(finishNum);

			} // ループの終わり

			if (writer != null) {
				try {
					writer.flush();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} finally {
			// Closing writer here means the caller's PrintWriter cannot be used after this call.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (insertStatement != null) {
				insertStatement.close();
			}
			if ( deleteStatement != null ) {
				deleteStatement.close();
			}

			if (writer != null) {
				try {
					writer.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

		// Example: with no failures the map is {0: []}; if the second of three items fails its
		// copy, it is {14: [second path]}.
		returnSet.put(error_no, failedList);
		return returnSet;
	}

	/**
	 * Secret album to Device
	 * @param table_id
	 * @param check_list
	 * @param db
	 * @param cr
	 * @param listener
	 * @param writer
	 */
	public static List<AlbumPhotoInfo> secret2device(String table_id, final List<AlbumPhotoInfo> check_list, SQLiteDatabase db, ContentResolver cr, AsyncTaskProgressListener listener, PrintWriter writer){
		// Moves each listed item from the secret album table_id back to the normal directory: the
		// file is copied, given the source's orientation and date, inserted into MediaStore, and
		// its album row is deleted; gif and png copies also land in exclusion2 through
		// insertDecomail. An item that fails at any step loses its copy and MediaStore entry and
		// comes back in the returned list. Secret originals are deleted only after the loop, and
		// writer is closed before returning.
		List<AlbumPhotoInfo> faliedList = new LinkedList<AlbumPhotoInfo>();

		boolean isCopySuccesed = false;
		boolean isDeleteSuccesed = false;
		// Buffer用変数
		String ID = "";
		String lfilePath = "";
		String lfileName = "";
		Cursor cursor = null;


		Util.createNormalDirectory();

		ArrayList<String> movedList = new ArrayList<String>();
		// Matching on both id and date removes only this item's album row when the same path
		// appears with several dates.
		final SQLiteStatement deleteStatement = db.compileStatement("delete from " + table_id + " where id = ? and date = ?");

		try {

			// リストの最後まで回す
			final SimpleDateFormat dbFormatter = Util.getDbFormatter();

			final int checkSize = check_list.size();
			for ( int i = 0; i < checkSize; i++ ) {

				final AlbumPhotoInfo albumPhotoInfo = check_list.get(i);
				ID = albumPhotoInfo.ID;
				final String extention = Util.getExtention(ID);

				// 現在時刻からファイル名生成
				while (true) {
					lfileName = System.currentTimeMillis() + "L." + extention;
					File oFile = new File(Def.NORMAL_DIRECTORY + lfileName);
					if (oFile.exists()) {
						lfileName = null;
					}
					if (lfileName!=null) break;
				}

				//コピー先の設定
				lfilePath = Def.NORMAL_DIRECTORY + lfileName;
				// Util.updatePath4_2 may rewrite the target path; every later step, including the
				// NORMAL_DIRECTORY checks before deleting, uses the rewritten value.
				lfilePath = Util.updatePath4_2(lfilePath);
				//ファイルコピー開始------------------------------------------
				isCopySuccesed = Util.copyFile(ID, lfilePath, null);

				if(isCopySuccesed) {
					// 向き情報コピー
					DatabaseHelper.setOrientation(db, lfilePath, DatabaseHelper.getOrientation(db, ID));

					ParamCacheManager.addLatestData(new String[] { albumPhotoInfo.ID }, new String[] { lfilePath }, cr, db, table_id);
					ParamCacheManager.clearLatestList();
					ParamCacheManager.clearGridCache();

					// The album date is parsed with the database date format; if parsing fails the
					// current time is used and the error only goes to writer.
					long datetime = System.currentTimeMillis();
					try {
						datetime = dbFormatter.parse(albumPhotoInfo.date).getTime();
					} catch (ParseException e) {
						if (writer != null) {
							try{
								e.printStackTrace(writer);
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
					}

					Uri mediaUri = null;

					// Media Instert-----------------------------------
					try {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.TITLE, lfileName);
						values.put(MediaStore.Images.Media.DISPLAY_NAME, lfileName);
						values.put(MediaStore.Images.Media.DATE_TAKEN, datetime);
						// DATE_TAKEN is stored in milliseconds but DATE_ADDED and DATE_MODIFIED in
						// seconds, hence the division: a datetime of 12,345 ms gives 12.
						values.put(MediaStore.Images.Media.DATE_ADDED, datetime / 1000);
						values.put(MediaStore.Images.Media.DATE_MODIFIED, datetime / 1000);
						values.put(MediaStore.Images.Media.MIME_TYPE, Util.getImageMime(extention));
						values.put(MediaStore.Images.Media.DATA, lfilePath);

						final String lastExt = extention.toLowerCase();
						if ("jpg".equals(lastExt) || "jpeg".equals(lastExt)) {
							// Only JPEG entries get an ORIENTATION value, computed from the source
							// file.
							values.put(MediaStore.Images.Media.ORIENTATION, Util.getDegree(ID));
						}

						mediaUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					} catch (Throwable e) {
						if (writer != null) {
							try{
								e.printStackTrace(writer);
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
					}

					// A failed insert deletes the copy (only inside the normal directory), records
					// the item as failed, reports progress and skips to the next item.
					if (mediaUri == null) {
						try {
							if (lfilePath.startsWith(Def.NORMAL_DIRECTORY)) {
								File file = new File(lfilePath);
								if (file.exists()) {
									file.delete();
								}
							}
						} catch (Throwable e) {
							if (writer != null) {
								try{
									e.printStackTrace(writer);
								} catch (Throwable e1) {
									e1.printStackTrace();
								}
							}
						}
						faliedList.add(albumPhotoInfo);
						listener.onProgressUpdate(i + 1);
						continue;
					}

					isDeleteSuccesed = false;
					try {
						// The new MediaStore row must be readable as exactly one row before the
						// album row is removed. Any exception in this block is caught below; the
						// transaction then ends without success and the item goes down the failure
						// path.
						cursor = cr.query(mediaUri, null, null, null, null);
						if (cursor!=null){
							if(cursor.getCount() ==1){
								cursor.moveToFirst();
								db.beginTransaction();

								DatabaseHelper.insertDecomail(db, lfilePath, Long.valueOf(albumPhotoInfo.date));

								deleteStatement.clearBindings();
								deleteStatement.bindString(1, albumPhotoInfo.ID);
								deleteStatement.bindString(2, albumPhotoInfo.date);
								deleteStatement.execute();
								db.setTransactionSuccessful();
								isDeleteSuccesed = true;

								// After the commit, the copy's file time and every MediaStore row
								// for its path get the album date, so both carry that date rather
								// than the copy time.
								File file = new File(lfilePath);
								long datetime_long = Util.dt2time(albumPhotoInfo.date);
								if (file.exists()) {
									file.setLastModified(datetime_long);
								}
								//ファイル追加書き込み完了後にMediaStoreのDATEを変更する
								StringBuilder where = new StringBuilder();
						        where.append(MediaStore.Images.Media.DATA).append(" = ?");
						        String selection = where.toString();
						        cursor = cr.query(
							            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							            null,
							            selection,
							            new String[] { lfilePath },
							            "datetaken DESC");
						        if(cursor != null) {
						        	if (cursor.getCount() > 0) {
							        	cursor.moveToFirst();
							        	do {
							        		long id_localfile = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
								        	Uri uri_localfile = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id_localfile);
		                                    ContentValues cv = new ContentValues();
		            						cv.put(MediaStore.Images.Media.DATE_TAKEN, datetime_long);
							        		cr.update(uri_localfile, cv, null, null );

								        } while (cursor.moveToNext());
								    }
									cursor.close();
									cursor = null;
						        }

						        movedList.add(ID);

							}else{
								cursor.close();
								cursor = null;
							}
						}
					} catch (Throwable e) {
						if (writer != null) {
							try{
								e.printStackTrace(writer);
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
					} finally {
						db.endTransaction();

					}

					// Every item reports progress exactly once with i + 1: here on success,
					// earlier on a failed insert, and at the loop end on the other failure paths.
					if (isDeleteSuccesed) {
						listener.onProgressUpdate(i + 1);
						continue;
					}

					// Undoes this item: the MediaStore entry goes first, then the copy, which is
					// only deleted inside the normal directory.
					try {
						cr.delete( mediaUri, null, null );
						if (lfilePath.startsWith(Def.NORMAL_DIRECTORY)) {
							File file = new File(lfilePath);
							if (file.exists()) {
								file.delete();
							}
						}
					} catch (Throwable e) {
						if (writer != null) {
							try{
								e.printStackTrace(writer);
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
					}
					faliedList.add(albumPhotoInfo);
				} else {
					try {
						if (lfilePath.startsWith(Def.NORMAL_DIRECTORY)) {
							File file = new File(lfilePath);
							if (file.exists()) {
								file.delete();
							}
						}
					} catch (Throwable e) {
						if (writer != null) {
							try{
								e.printStackTrace(writer);
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
					}
					faliedList.add(albumPhotoInfo);
				}
				listener.onProgressUpdate(i + 1);
			}

			if (writer != null) {
				try {
					writer.flush();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if ( deleteStatement != null ){
				deleteStatement.close();
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		// The secret originals of the moved items are removed; failed items are not in movedList
		// and keep theirs.
		try {
			if(faliedList != null){
				if(movedList != null && movedList.size() > 0){
					for(String fname: movedList){
						new File(fname).delete();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return faliedList;

	}

	/**
	 * Returns table ids in saved position order; a database error is printed and the ids read so
	 * far are returned. The transaction is ended without success, which loses nothing since only a
	 * read runs inside it.
	 */
	public static List<String> getAlbumOrder(SQLiteDatabase db)
	{
		List<String> index = new LinkedList<String>();

		Cursor cursor = null;
		db.beginTransaction();
		try {
			cursor = db.rawQuery("select table_id from album_order order by id asc", null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

					index.add(cursor.getString(cursor.getColumnIndex("table_id")));

					cursor.moveToNext();
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		db.endTransaction();

		return index;
	}

	/**
	 * Album Order change
	 * @param db
	 * @param list
	 */
	public static void saveAlbumOrder(SQLiteDatabase db, List<AlbumInfo> list) {
		// Replaces the whole saved order in one transaction: positions are the list indexes, so
		// [A, B, C] becomes rows (0, A), (1, B), (2, C). An exception rolls back the delete too,
		// keeping the old order, and then propagates; an empty list leaves album_order empty.
		SQLiteStatement statement = null;
		db.beginTransaction();
		try {
			db.execSQL("delete from album_order");

			statement = db.compileStatement("insert into album_order values (?, ?)");

			int size = list.size();
			for (int i = 0; i < size; i++) {
				AlbumInfo info = list.get(i);

				statement.clearBindings();
				statement.bindLong(1, i);
				statement.bindString(2, info.album_id);
				statement.executeInsert();
			}

			db.setTransactionSuccessful();

		} finally {
			if (statement != null) {
				statement.close();
			}
			db.endTransaction();
		}
	}

	/**
	 * Update date value
	 * @param db
	 * @param path
	 * @param dateAdded
	 * @param dateLong
	 */
	public static void updateDateAdded(SQLiteDatabase db, String path, String dateAdded, String dateLong) {
		// Sets date for path in every ordinary album, exclusion and exclusion2 inside one
		// transaction; any exception is printed and the whole change rolls back. Every row with
		// that path changes, whatever its current date.
		SQLiteStatement statement = null;
		Cursor cursor = null;
		try {
			db.beginTransaction();
			String secret, table;

			String sql = "select * from album_table";
			cursor = db.rawQuery(sql, null);
			if (cursor!=null){
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					while(!cursor.isAfterLast()){

						table = cursor.getString(cursor.getColumnIndex("table_id"));
						secret = cursor.getString(cursor.getColumnIndex("secret"));
						if (TextUtils.isEmpty(secret)) {
							statement = db.compileStatement("update " + table + " set date = ? where id = ? ");
							statement.bindString(1, dateLong);
							statement.bindString(2, path);
							statement.execute();
							statement.close();
						}

						cursor.moveToNext();
					}
				}

				cursor.close();
			}

			// exclusion
			statement = db.compileStatement("update exclusion set date = ? where id = ?");
			statement.bindString(1, dateLong);
			statement.bindString(2, path);
			statement.execute();
			statement.close();


			// exclusion2
			statement = db.compileStatement("update exclusion2 set date = ? where id = ?");
			statement.bindString(1, dateLong);
			statement.bindString(2, path);
			statement.execute();
			statement.close();


			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(statement != null){statement.close();}
			if(cursor != null){cursor.close();}
			db.endTransaction();
		}
	}


	/**
	 * Appends one exclusion row with the path and date and empty strings elsewhere; there is no
	 * duplicate check, so repeated calls add repeated rows.
	 */
	public static void addExclusion(SQLiteDatabase db, final String id, final String date)
	{
		ArrayList<String> idlist = new ArrayList<String>();
		idlist.add(id.toLowerCase());
		final SQLiteStatement stmti = db.compileStatement("insert into exclusion values (?,?,?,?,?,?,?)");
		stmti.bindString(1, id);
		stmti.bindString(2, "");
		stmti.bindString(3, "");
		stmti.bindString(4, date);
		stmti.bindString(5, "");
		stmti.bindString(6, "");
		stmti.bindString(7, "");
		stmti.executeInsert();
		stmti.close();
	}

	/**
	 * Same tables as updateDateAdded, but only rows whose date equals oldDate change, so other
	 * dated rows for the same path keep theirs. On an exception the transaction ends without
	 * success, so nothing is committed.
	 */
	public static void updateDate(SQLiteDatabase db, String path, String oldDate, String newDate) {
		SQLiteStatement statement = null;
		Cursor cursor = null;
		try {
			db.beginTransaction();
			String secret, table;

			String sql = "select * from album_table";
			cursor = db.rawQuery(sql, null);
			if (cursor!=null){
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					while(!cursor.isAfterLast()){

						table = cursor.getString(cursor.getColumnIndex("table_id"));
						secret = cursor.getString(cursor.getColumnIndex("secret"));
						if (TextUtils.isEmpty(secret)) {
							statement = db.compileStatement("update " + table + " set date = ? where id = ? and date = ?");
							statement.bindString(1, newDate);
							statement.bindString(2, path);
							statement.bindString(3, oldDate);
							statement.execute();
							statement.close();
						}

						cursor.moveToNext();
					}
				}

				cursor.close();
			}

			// exclusion
			statement = db.compileStatement("update exclusion set date = ? where id = ? and date = ?");
			statement.bindString(1, newDate);
			statement.bindString(2, path);
			statement.bindString(3, oldDate);
			statement.execute();
			statement.close();


			// exclusion2
			statement = db.compileStatement("update exclusion2 set date = ? where id = ? and date = ?");
			statement.bindString(1, newDate);
			statement.bindString(2, path);
			statement.bindString(3, oldDate);
			statement.execute();
			statement.close();


			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(cursor != null){cursor.close();}
		if(statement != null){statement.close();}
		db.endTransaction();
	}

	/**
	 * Rewrites the path in every ordinary album and in exclusion, exclusion2, favorite_album,
	 * gallery_title_table, upload_pause_table, comment_table and thumbsMicro_table within one
	 * transaction. A failure rolls everything back and reaches the caller; since id is
	 * thumbsMicro_table's primary key, an existing row for newFileName there makes that update
	 * fail.
	 */
	public static void updateFileName(SQLiteDatabase db, String oldFileName, String newFileName) {
		SQLiteStatement statement = null;
		Cursor cursor = null;
		try {
			db.beginTransaction();
			String secret, table;

			String sql = "select * from album_table";
			cursor = db.rawQuery(sql, null);
			if (cursor!=null){
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					while(!cursor.isAfterLast()){

						table = cursor.getString(cursor.getColumnIndex("table_id"));
						secret = cursor.getString(cursor.getColumnIndex("secret"));
						if (TextUtils.isEmpty(secret)) {
							statement = db.compileStatement("update " + table + " set id = ? where id = ? ");
							statement.bindString(1, newFileName);
							statement.bindString(2, oldFileName);
							statement.execute();
							statement.close();
						}

						cursor.moveToNext();
					}
				}

				cursor.close();
			}

			// exclusion
			statement = db.compileStatement("update exclusion set id = ? where id = ?");
			statement.bindString(1, newFileName);
			statement.bindString(2, oldFileName);
			statement.execute();
			statement.close();


			// exclusion2
			statement = db.compileStatement("update exclusion2 set id = ? where id = ?");
			statement.bindString(1, newFileName);
			statement.bindString(2, oldFileName);
			statement.execute();
			statement.close();


			//お気に入り
			statement = db.compileStatement("update favorite_album set id = ? where id = ?");
			statement.bindString(1, newFileName);
			statement.bindString(2, oldFileName);
			statement.execute();
			statement.close();

			//gallery_title_table
			statement = db.compileStatement("update gallery_title_table set id = ? where id = ?");
			statement.bindString(1, newFileName);
			statement.bindString(2, oldFileName);
			statement.execute();
			statement.close();

			//upload_pause_table
			statement = db.compileStatement("update upload_pause_table set id = ? where id = ?");
			statement.bindString(1, newFileName);
			statement.bindString(2, oldFileName);
			statement.execute();
			statement.close();

			//comment
			statement = db.compileStatement("update comment_table set id = ? where id = ?");
			statement.bindString(1, newFileName);
			statement.bindString(2, oldFileName);
			statement.execute();
			statement.close();

			//サムネイル
			statement = db.compileStatement("update thumbsMicro_table set id = ? where id = ?");
			statement.bindString(1, newFileName);
			statement.bindString(2, oldFileName);
			statement.execute();
			statement.close();

			db.setTransactionSuccessful();
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
			if(statement != null){statement.close();}
			db.endTransaction();
		}
	}

	/**
	 * トランザクション開始
	 * @param db
	 * @throws Exception
	 */
	public static void startTransaction(SQLiteDatabase db)
	throws Exception {
		// These wrappers let a caller bracket several helpers in one transaction:
		// startTransaction, then setTransactionSuccessful once the work is done, and always
		// endTransaction, usually in a finally block; ending without the success call rolls the
		// work back.
		db.beginTransaction();
	}

	/**
	 * トランザクション成功を設定
	 * @param db
	 * @throws Exception
	 */
	public static void setTransactionSuccessful(SQLiteDatabase db)
	throws Exception {
		db.setTransactionSuccessful();
	}

	/**
	 * トランザクション終了
	 * @param db
	 * @throws Exception
	 */
	public static void endTransaction(SQLiteDatabase db)
	throws Exception {
		db.endTransaction();
	}

	/**
	 * Drops and recreates both thumbnail tables empty, discarding every cached thumbnail row; any
	 * exception is swallowed so onUpgrade carries on.
	 */
	public static void reloadThumbs(SQLiteDatabase db){
		SQLiteStatement stmti;
		try {


			String sql = "DROP TABLE IF EXISTS thumbsMini_table";
			stmti = db.compileStatement(sql);
			stmti.execute();
			stmti.close();

			sql = "DROP TABLE IF EXISTS thumbsMicro_table";
			stmti = db.compileStatement(sql);
			stmti.execute();
			stmti.close();

			sql = "CREATE TABLE thumbsMini_table (id TEXT PRIMARY KEY,path TEXT,thumb BLOB);";
			stmti = db.compileStatement(sql);
			stmti.execute();
			stmti.close();

			sql = "CREATE TABLE thumbsMicro_table (id TEXT PRIMARY KEY,path TEXT,thumb BLOB);";
			stmti = db.compileStatement(sql);
			stmti.execute();
			stmti.close();

		} catch (Exception e) {
		}
	}

	/**
	 * Because id is the primary key, the old row for the path is deleted before the insert, making
	 * the call an upsert. Mode 0 writes thumbsMini_table, 1 writes thumbsMicro_table, and any
	 * other value does nothing; failures propagate.
	 */
	public static void insertThumbs(SQLiteDatabase db, String id,String path,byte[] thum,int mode) throws Exception {
		SQLiteStatement stmti;
		if(mode == MODEMINI){
			stmti = db.compileStatement("delete from thumbsMini_table where id = ?;");
			stmti.bindString(1,id);
			stmti.executeInsert();
			stmti.close();
			stmti = db.compileStatement("insert into thumbsMini_table values (?,?,?);");
			stmti.bindString(1, id);
			stmti.bindString(2, path);
			stmti.bindBlob(3, thum);
			stmti.executeInsert();
			stmti.close();
		}else if (mode == MODEMICRO){
			stmti = db.compileStatement("delete from thumbsMicro_table where id = ?;");
			stmti.bindString(1,id);
			stmti.executeInsert();
			stmti.close();
			stmti = db.compileStatement("insert into thumbsMicro_table values (?,?,?);");
			stmti.bindString(1, id);
			stmti.bindString(2, path);
			stmti.bindBlob(3, thum);
			stmti.executeInsert();
			stmti.close();
		}
	}

	/**
	 * idの変更専用
	 * @param db
	 * @param newId
	 * @param oldId
	 */
	public static void updateThumbs(SQLiteDatabase db,String newId,String oldId){

		// Renames the key of the thumbsMicro_table row; the thumbnail file path stored with it
		// stays unchanged.
		ContentValues values = new ContentValues();
		values.put("id", newId);

		db.update("thumbsMicro_table",values,"id = ?",new String[]{ oldId });
	}

	public static void deleteThumbs(SQLiteDatabase db,String id){
		SQLiteStatement mst = null;
		try {
			// Removes the thumbsMicro_table row, then drops the path from the shared static
			// thumList map and deletes the thumbnail file, but only a file inside the app's
			// thumbnail directory. All exceptions are swallowed, so a failure is silent.
			mst = db.compileStatement("delete from thumbsMicro_table where id = ?");
			mst.bindString(1, String.valueOf(id));

			mst.execute();

			//サムネイル削除
			String thumPath = mixi_Statics.thumList.remove(id);
			if(thumPath != null && thumPath.startsWith(Util.getExtRoot() + "/piqUp/images/.thum/")){
				File file = new File(thumPath);

				if(file.exists()){
					file.delete();
				}
			}
		} catch (SQLiteException e) {
		} catch (Exception e) {
		} finally{
			if(mst != null){
				mst.close();
			}
		}
	}

	/**
	 * 表示除外リストを取得する
	 * @param db
	 * @param deco_noview_flg
	 * @param sort_noview_flg
	 * @return
	 */
	public static ArrayList<String> getNotDiplayList(SQLiteDatabase db,boolean deco_noview_flg,boolean sort_noview_flg){
		// Collects paths to hide, duplicates kept: exclusion2 when deco_noview_flg is set, every
		// registered album's paths, secret ones included, when sort_noview_flg is set, and
		// exclusion always. With both flags false only exclusion paths come back.
		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor;
		String sql,ID,albumId,id;

		if(deco_noview_flg){
			sql = "select id from exclusion2;";

			cursor = db.rawQuery(sql, null);
			if(cursor != null){
				if(cursor.moveToFirst()){
					do{
						ID = cursor.getString(cursor.getColumnIndex("id"));
						list.add(ID);
					}while(cursor.moveToNext());
				}
				cursor.close();
			}
		}

		if(sort_noview_flg){
			Cursor c = db.rawQuery("select * from album_table", null);
			if(c != null){
				if(c.moveToFirst()){
					do{
						albumId = c.getString(c.getColumnIndex("table_id"));
						cursor = db.rawQuery("select id from "+albumId, null);
						if(cursor != null){
							if(cursor.moveToFirst()){
								do{
									id = cursor.getString(cursor.getColumnIndex("id"));
									list.add(id);
								}while(cursor.moveToNext());
							}
							cursor.close();
						}
					}while(c.moveToNext());
				}
				c.close();
			}
		}

		cursor = db.rawQuery("select id from exclusion;", null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				do{
					ID = cursor.getString(cursor.getColumnIndex("id"));
					list.add(ID);
				}while(cursor.moveToNext());
			}
			cursor.close();
		}

		return list;
	}

	/**
	 * お気に入りを取得します
	 * @param db
	 * @return
	 */
	public static ArrayList<AlbumPhotoInfo> get_favorite_list(SQLiteDatabase db) {
		Cursor c;
		ArrayList<AlbumPhotoInfo> favlist = new ArrayList<AlbumPhotoInfo>();
		String ID;
		// DISTINCT applies to whole rows, so a path saved twice with different dates appears
		// twice; null ids are skipped and the rest are wrapped newest first.
		c = db.rawQuery("select distinct * from favorite_album order by date DESC",null);
		if ( c != null ) {
			if (c.moveToFirst()){
				do {
					ID = c.getString(c.getColumnIndex("id"));
					if(ID != null)
						favlist.add(new AlbumPhotoInfo(ID, "", 0));
				} while(c.moveToNext());
			}
			c.close();
		}
		return favlist;
	}

	public static HashMap<String, String> getThumList(SQLiteDatabase db) throws Exception {
		Cursor c;
		// Maps each path to its thumbnail file from thumbsMicro_table; the primary key gives one
		// entry per path.
		HashMap<String, String> thumList = new HashMap<String, String>();

		String id,path;
		StringBuilder query = null;

		query = new StringBuilder();
		query.append("select id,path from thumbsMicro_table;");

		c = db.rawQuery(query.toString(),null);
		if(c != null) {
			if(c.moveToFirst()){
				do{
					id = c.getString(c.getColumnIndex("id"));
					path = c.getString(c.getColumnIndex("path"));
					thumList.put(id, path);
				}while(c.moveToNext());
			}
			c.close();
		}

		return thumList;
	}

	public static void reloadImage(SQLiteDatabase db,String filePath) {

		// Renders a thumbnail for filePath with its stored rotation, writes it as JPEG at quality
		// 80 into the thumbnail directory, then records it in thumbsMicro_table and the shared
		// static map. A null bitmap skips all of this; other failures are printed.
		int angle;

		//回転情報の取得
		angle = DBUtils.getOrientation(db,filePath);

		Bitmap setBitmap;

		//画像のリサイズ
		setBitmap = Util.getIcon(filePath, angle);

		if(setBitmap != null){
			if(!new File(Util.getExtRoot() + "/piqUp/images/.thum/").exists()){
				new File(Util.getExtRoot() + "/piqUp/images/.thum/").mkdirs();
			}

			//メディア探索の除外
			File file = new File(Util.getExtRoot() + "/piqUp/images/.thum" + File.separator + ".nomedia");
			if(!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			FileOutputStream out;
			try {
				String thumFilePath = Util.getThumfilePath();

				out = new FileOutputStream(thumFilePath);
				setBitmap.compress(Bitmap.CompressFormat.JPEG

						,80, out);
				out.flush();
				out.close();
				//サムネイルをDBに入れる
				final byte[] thum = new byte[1];
				thum[0] = 0x20;
				insertThumbs(db,filePath,thumFilePath,thum,1);

				mixi_Statics.thumList.remove(filePath);
				mixi_Statics.thumList.put(filePath, thumFilePath);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get image orientation value
	 * @param db
	 * @param id
	 * @return long
	 */

	public static long getOrientation(SQLiteDatabase db, String id) {
		Cursor cursor = null;
		long angle = 0;

		// A null or empty id returns 0 without querying. Otherwise the orientation in column 1 of
		// the stored row is returned, or 0 when no row exists or the query throws.
		if (id == null || id.equals("")) return angle;

		try {
			cursor = db.rawQuery(SQL_SELECT_IMGDETAILS_ID, new String[] { id });
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					angle = cursor.getLong(1);
				}
			}
			else {
				Pair<Long, Integer> info = Util.getExifInfo(id);
				if (info != null) {
					if (info.second != null) {
						setOrientation(db, id, info.second);
						angle = info.second;
						db.rawQuery(SQL_INSERT_IMGDETAILS, new String[]{id, String.valueOf(angle)}).close();
					}
				}
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return angle;
	}

	public static boolean getImageDetails(SQLiteDatabase db, String id) {
		boolean ret = false;
		// True when img_details has at least one row for this path.
		Cursor cursor = db.rawQuery(SQL_SELECT_IMGDETAILS_ID, new String[] { id });
		if (cursor != null) {
			if(cursor.getCount() > 0) {
				ret = true;
			}
			cursor.close();
			cursor = null;
		}
		return ret;
	}

	/**
	 * Remove image orientation value
	 * @param db
	 * @param id
	 * @return void
	 */

	public static void removeOrientation(SQLiteDatabase db, String id) {
		// Deletes every img_details row for the path; null or empty ids are ignored.
		if (id == null || id.equals("")) return;
		SQLiteStatement statement = db.compileStatement(SQL_DELETE_IMGDETAILS_ID);
		statement.bindString(1, id);
		statement.execute();
		statement.close();
	}

	/**
	 * Set image orientation value
	 * @param db
	 * @param id
	 * @param orientation
	 * @return void
	 */

	public static void setOrientation(SQLiteDatabase db, String id, long orientation) {
		// Negative orientations are ignored. Deleting before inserting keeps one row per path for
		// writes made here: setOrientation(db, p, 90) twice leaves a single (p, 90) row.
		if (id == null || id.equals("")) return;
		if (orientation < 0) return;

		SQLiteStatement statement = db.compileStatement(SQL_DELETE_IMGDETAILS_ID);
		statement.bindString(1, id);
		statement.execute();
		statement.close();

		statement = db.compileStatement(SQL_INSERT_IMGDETAILS);
		statement.bindString(1, id);
		statement.bindLong(2, orientation);
		statement.execute();
		statement.close();
	}

	public void updatePath(SQLiteDatabase db, ImageListManager imageListManager) {		
		// Rewrites stored paths that pass through a symbolic link reported by imageListManager. It
		// visits exclusion, exclusion2, comment_table, img_details and the tables named by both
		// DBUtils.getAlbums key sets, skipping any name sqlite_master does not list.
		// String.replace swaps every occurrence: with the pair (/x/link, /x/real), /x/link/a.jpg
		// becomes /x/real/a.jpg.
		DBUtils dBUtils = new DBUtils(db);
		String select = "select id from ";
		List<String> tables = new ArrayList<String>();
		tables.addAll(Arrays.asList("exclusion", "exclusion2", ALBUM_TABLE_COMMENT, ALBUM_TABLE_IMGDETAILS));		
		Set<String> tablesnames = dBUtils.getAlbums(false, true).keySet();
		for (Iterator<String> i = tablesnames.iterator(); i.hasNext();) {
			String key = i.next();
			tables.add(key);
		}
		tablesnames = dBUtils.getAlbums(false, false).keySet();
		for (Iterator<String> i = tablesnames.iterator(); i.hasNext();) {
			String key = i.next();
			tables.add(key);
		}
		for (String table : tables) {
			// The table name is placed inside single quotes in the text, so it must not contain a
			// single quote itself.
			Cursor gcursor = db.rawQuery("select * from sqlite_master where type = 'table' AND name = '"+table+"'",null);
			if (gcursor == null || gcursor.getCount() < 1) {
				gcursor.close();
				continue;
			}
			Cursor cursor = db.rawQuery(select+table, new String[]{});
			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				do {
					// Column 0 is the path because the query selects only id.
					String path = cursor.getString(0);
					Pair<String, String> symbolic = imageListManager.getSymbolicLinks(path);
					if (symbolic != null) {
						String newPath = path.replace(symbolic.first, symbolic.second);
						db.execSQL("update "+table+" set id=? where id=?", new String[]{newPath, path});
					}
				}while (cursor.moveToNext());
			}
			if (cursor != null) cursor.close();
		}
	}
}
