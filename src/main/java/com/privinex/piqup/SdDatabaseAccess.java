/*
 * Stores thumbnail image bytes and their file paths in an SQLite database on external storage, in
 * two tables of the same shape keyed by a text id. The no-argument constructor goes through
 * openDatabase, which drops and recreates both tables and leaves a transaction open.
 * transactionClose later commits that transaction and closes the database. The boolean constructor
 * keeps existing rows and only creates missing tables. insert writes to either table by mode,
 * while every lookup, update and delete works on thumbsMicro_table only.
 */
package com.privinex.piqup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.privinex.piqup.mixi.mixi_Statics;

import java.io.File;
import java.io.FilePermission;
import java.util.HashMap;

/*
 * DB accesses to SD card.
 */
public class SdDatabaseAccess {
	/**
	 * Built once when the class loads from Util.getExtRoot(), so the path does not follow later
	 * changes to the storage root.
	 */
	public static final String DB_DIRECTORY = Util.getExtRoot() + "/piqUp/database/";

	public static final String DB_NAME = DB_DIRECTORY + "ohfoto.db";
	
	private File m_DBFile;
	/**
	 * Both constructors assign this, and the other methods call db.isOpen() on it directly.
	 */
	private SQLiteDatabase db = null;

	/**
	 * id is the primary key, so a second row with the same id would fail; insert deletes the old
	 * row first to get replace semantics.
	 */
	private static final String CREATE_MINI_TABLE = "CREATE TABLE thumbsMini_table"
		+ " (id TEXT PRIMARY KEY,path TEXT,thumb BLOB);";

	private static final String CREATE_MICRO_TABLE = "CREATE TABLE thumbsMicro_table"
		+ " (id TEXT PRIMARY KEY,path TEXT,thumb BLOB);";

	/**
	 * Mode values accepted by insert; any other mode writes nothing and throws nothing.
	 */
	private final int MODEMINI = 0;
	private final int MODEMICRO = 1;

    /**
     * 初期化。SDカード上にシステムディレクトリがなければ作成する。
     * @throws Exception
     */
    public SdDatabaseAccess() throws Exception
    {   
    	// openDatabase recreates both tables, so every stored thumbnail is discarded and a
    	// transaction stays open until transactionClose or endTransaction.
    	openDatabase();
    }

    /* init function with create table option */
    public SdDatabaseAccess(boolean drop) throws Exception
    {   
    	// Tables are created when missing, whether or not the directory already existed.
    	if (!(new File(DB_DIRECTORY).exists())){
    		// The directory was absent, so the database file is new and plain CREATE TABLE cannot
    		// meet an existing table.
    		new File(DB_DIRECTORY).mkdirs();
    		if (db != null )
    			db.close();
        	db = SQLiteDatabase.openOrCreateDatabase(DB_NAME, null);
	        db.execSQL(CREATE_MINI_TABLE);
	        db.execSQL(CREATE_MICRO_TABLE);
    	}else {
    		if (db != null )
    			db.close();
    		db = SQLiteDatabase.openOrCreateDatabase(DB_NAME, null);
    		// IF NOT EXISTS keeps the rows of an existing file instead of failing on its tables.
    		db.execSQL(CREATE_MINI_TABLE.replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS"));
    		db.execSQL(CREATE_MICRO_TABLE.replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS"));
    	}

    	new FilePermission(DB_DIRECTORY + "/*", "write");
    }
    
    /**
     * Calls must follow begin, mark successful, end; ending without marking rolls back every write
     * made since begin.
     */
    public void startTransaction() throws Exception{	db.beginTransaction(); }
    
    public void setTransactionSuccessful() throws Exception{	db.setTransactionSuccessful(); }
    
    public void endTransaction() throws Exception{	db.endTransaction(); }

    /**
     * Does nothing and keeps the tables when db is already open; it returns true whenever it
     * returns, and failures surface as exceptions.
     */
    public boolean openDatabase() throws Exception{
    	if( db == null || !db.isOpen() ){
    		if(!(new File(DB_DIRECTORY).exists()))
    			new File(DB_DIRECTORY).mkdirs();
    		if(db != null )
    			db.close();
    		
	    	db = SQLiteDatabase.openOrCreateDatabase(DB_NAME, null);
	
	        /* テーブルを作り直してトランザクションを開始する */
	        db.execSQL("DROP TABLE IF EXISTS thumbsMini_table");
	        db.execSQL("DROP TABLE IF EXISTS thumbsMicro_table");

	        db.execSQL(CREATE_MINI_TABLE);
	        db.execSQL(CREATE_MICRO_TABLE);
	        // This transaction spans all later writes until transactionClose marks it successful
	        // and ends it.
	        db.beginTransaction();
    	}

     	return true;
    }
    
    /**
     * Empties both tables by recreating them; any exception, including one from a closed database,
     * is swallowed, so the caller cannot tell whether it worked.
     */
    public void reload(){
    	try {
	        db.execSQL("DROP TABLE IF EXISTS thumbsMini_table");
	        db.execSQL("DROP TABLE IF EXISTS thumbsMicro_table");
	
	        db.execSQL(CREATE_MINI_TABLE);
	        db.execSQL(CREATE_MICRO_TABLE);
    	}catch(Exception e){
    	}
    }
    
    
    
    /**
     * データベース更新処理
     * * @throws Exception
     */
    public void insert(String id, String path, byte [] thumb, int mode) throws Exception{
    	// A database reopened here has no transaction, so later writes commit on their own.
    	if( !db.isOpen() )
        	db = SQLiteDatabase.openOrCreateDatabase(DB_NAME, null);

        if( mode == MODEMINI ){
            // Removes any row with this id so the following insert does not break the primary key.
            SQLiteStatement insert = db.compileStatement("delete from thumbsMini_table where id = ?;");
            insert.bindString(1, id);
            insert.executeInsert();
            insert.close();

            // Values bind in table column order: id, path, thumb.
            insert = db.compileStatement("insert into thumbsMini_table values (?,?,?);");
            insert.bindString(1, id);
            insert.bindString(2, path);
            insert.bindBlob(3, thumb);
            insert.executeInsert();
            insert.close();
        }else if( mode == MODEMICRO ){
            SQLiteStatement insert = db.compileStatement("delete from thumbsMicro_table where id = ?;");
            insert.bindString(1, id);
            insert.executeInsert();
            insert.close();

            insert = db.compileStatement("insert into thumbsMicro_table values (?,?,?);");
            insert.bindString(1, id);
            insert.bindString(2, path);
            insert.bindBlob(3, thumb);
            insert.executeInsert();
            insert.close();
        }
    }

    /**
     * Renames only the micro row; for example update(20, 10) changes the row with id 10 to id 20,
     * and any mini row keeps id 10.
     */
    public void update( long new_id, long old_id ){
    	if( !db.isOpen() )
        	db = SQLiteDatabase.openOrCreateDatabase(DB_NAME, null);

    	ContentValues values = new ContentValues();
    	values.put("id", new_id);
    	db.update("thumbsMicro_table", values, "id = " + old_id, null);
    }

    /**
     * Removes the micro row, then the id's entry in the shared mixi_Statics.thumList map, and
     * deletes the file only when its path lies under piqUp/images/.thum/ on the external root; all
     * errors are swallowed.
     */
    public void delete(String id) {
    	try{
        	if( !db.isOpen() )
	        	db = SQLiteDatabase.openOrCreateDatabase(DB_NAME, null);
	
	        SQLiteStatement delete = db.compileStatement("delete from thumbsMicro_table where id = ?");
	        delete.bindString(1, String.valueOf(id) );
	        delete.execute();
	        delete.close();
	        
	        String thumPath = mixi_Statics.thumList.remove(id);
	        if( thumPath != null && thumPath.startsWith(Util.getExtRoot() + "/piqUp/images/.thum/") ){
	        	File file = new File(thumPath);
	        	if( file.exists() )
	        		file.delete();
	        }
    	}catch( SQLiteException e ){
    	}catch( Exception e ){
    	}
    }

    /**
     * Returns null when no row has this id; an OutOfMemoryError during decoding is logged and
     * rethrown to the caller.
     */
    public Bitmap getMicroImg(String id) throws OutOfMemoryError, Exception{
    	Bitmap thumb = null;
    	if( !db.isOpen() )
        	db = SQLiteDatabase.openOrCreateDatabase(DB_NAME, null);

        Cursor c = db.rawQuery("select thumb from thumbsMicro_table where id = ?;", new String[] { id });

        if (c.moveToFirst()) {
        	byte [] img = c.getBlob(0);
        	// The cursor is closed before decoding, so it is released even if decoding throws.
        	c.close();
			try{
	        	BitmapFactory.Options option = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel instead of four, halving the bitmap's memory.
                option.inPreferredConfig = Bitmap.Config.RGB_565;
                option.inPurgeable = true;
                thumb = BitmapFactory.decodeByteArray(img, 0, img.length, option);
			}catch(OutOfMemoryError e){
				e.printStackTrace();
				throw e;
			}
        }else{
            c.close();
        }
        return thumb;
    }

    /*
     * サムネイル画像がすでにDBに登録済みかどうかを判定する
     *  return bool true: サムネイル登録済み false: サムネイル未登録
     */
    public boolean microImgExists( String id ){
        // The cursor is closed before returning.
        Cursor c = db.rawQuery("select thumb from thumbsMicro_table where id = ?;", new String[] { id });
        // A count above zero means a row exists; the thumbnail bytes are never read.
        boolean exists = c != null && c.getCount() > 0;
        if( c != null )
        	c.close();
    	return exists;
    }
    
    /*
     * サムネイル画像のパス(キー:id、値：path)をSQLから読み込み
     */
    public HashMap<String, String> getThumList() throws Exception{
    	if (!db.isOpen()) {
    		if(db != null)
    			db.close();
            db = SQLiteDatabase.openOrCreateDatabase(DB_NAME, null);
        }
        HashMap<String, String> thumList = new HashMap<String, String>();
        StringBuilder query = new StringBuilder();
        query.append("select id,path from thumbsMicro_table;");
        Cursor cursor = db.rawQuery(query.toString(), null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String path = cursor.getString(cursor.getColumnIndex("path"));
                    thumList.put(id, path);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return thumList;
    }
    
    /**
     * Returns null when no row matches; the finally block closes the cursor if reading the path
     * throws.
     */
    public String getThumbPath(String ID)
    {
    	String thumbPath = null;
        if (!db.isOpen()) {
            db = SQLiteDatabase.openOrCreateDatabase(DB_NAME, null);
        }
        Cursor cursor = null;
        try {
        	cursor = db.rawQuery("select path from thumbsMicro_table where id = ?", new String[] { ID });
	        if (cursor.getCount() > 0) {
	            cursor.moveToFirst();
	            thumbPath = cursor.getString(cursor.getColumnIndex("path"));
	        }
	        cursor.close();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
            	cursor.close();
            }
        }
    	return thumbPath;
    }
    

    
    /**
     * Reads the micro table like getMicroImg, with the number turned into its decimal string, and
     * decodes with default options.
     */
    public Bitmap getMiniImg(long id) {
    	Bitmap thumb = null;
        Cursor c = db.rawQuery("select thumb from thumbsMicro_table where id = ?;", new String[] { String.valueOf(id) });

        if (c.moveToFirst()) {
        	byte [] img = c.getBlob(0);
        	c.close();
        	thumb = BitmapFactory.decodeByteArray(img, 0, img.length);
        }else{
            c.close();
        }
        return thumb;
    }



	/* id範囲指定の一括削除 */
   public void rangeDelete(String fromId, String toId)
   {
        if( !db.isOpen() )
	    	db = SQLiteDatabase.openOrCreateDatabase(DB_NAME, null);
	
		StringBuilder sb = new StringBuilder();
		sb.append("delete from thumbsMicro_table ");
		sb.append("where id >= ? and id <= ?;");
	   	SQLiteStatement delete = db.compileStatement(sb.toString());
	    delete.bindString(1, fromId);
	    delete.bindString(2, toId);
	
	    delete.executeInsert();
	    delete.close();
   }

	/**
	 * Marks the transaction from openDatabase successful so endTransaction commits it;
	 * endTransaction and close still run if marking throws.
	 */
	public void transactionClose(){
		if( db.isOpen()){
			try{
		    	db.setTransactionSuccessful();
			}finally{
		    	db.endTransaction();
		    	db.close();
			}
		}
	}

    /**
     * データベースクローズ
     * */
    public void close()
    {
        if(db.isOpen()){
            db.close();
        }
    }

    /**
     * 状態返却
     * * @return データベースがOpenならtrue、openされてないならfalseを返却
     */
    public boolean isOpen(){
        return db.isOpen();
    }

}
