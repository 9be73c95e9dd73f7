package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.ImageCache;
import com.privinex.piqup.R;
import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.ImageListManager;
import com.privinex.piqup.manager.MediaStoreManager;
import com.privinex.piqup.manager.ParamCacheManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class mixi_DisplayImage3 extends AdActivity implements View.OnTouchListener {

	// pager position
	private int photoPosition;

    // gallery
    private ViewPager gallery;
    // photo info
    private int position;
    private int photoSize = 0;
    private List<String> ID_list;
    private ContentResolver cr;
    private SetPhotoInfo sTask;

    private Activity me;

    //current info
    private TextView check_count;
    public SelectedAlbumItem prev;
    private ImageView undo_img;

    //sorting mode
    public boolean seiriMode = false;
    public boolean uploadMode = false;
    private boolean undoFlg = false;
    private List<String> undoList;
    private String undoAlbumId;
    private ArrayList<ImageView> selectList;
    private TextView dateview;
    private GridDeviceTagDisplayImage2 currentView;
    private GridDeviceTagDisplayImage2 deleteIcon;

	/**
	 * database operation to table "favorite_album"
	 */
	private class DBFavorite extends AsyncTask<Integer,Void,Integer> {
		private ProgressDialog progress;
		private int position;
		public DBFavorite(int position){
			this.position = position;
		}

		@Override
		public void onPreExecute(){
        	progress = new ProgressDialog(me);
        }

		@Override
		protected Integer doInBackground(Integer... params){

			// The insert or delete and the in-memory favorites update run in one database
			// transaction.
			db.beginTransaction();
	    	try{

	    		String ID = ID_list.get(position);
				String insertdate = ParamCacheManager.getLatestDate(ID);
				AlbumPhotoInfo data = new AlbumPhotoInfo(ID, "", 0);

	    		// params[0] is 0 to add, 1 to remove; any other value does nothing but commit an
	    		// empty transaction.
	    		switch(params[0]){

	    		// add favorite
	    		case 0:
	    			SQLiteStatement stmt = db.compileStatement("insert into favorite_album" +
	    					" values (?,?,?,?,?,?,?)");

	    			stmt.bindString(1, ID);
	    			stmt.bindString(2, "");
	    			stmt.bindString(3, "");
	    			stmt.bindString(4, insertdate);
	    			stmt.bindString(5, "");
	    			stmt.bindString(6, "");
	    			stmt.bindString(7, "");

	    			stmt.executeInsert();
	    			stmt.close();

	    			mixi_Statics.getFavlist();
	    			mixi_Statics.addFavlist(data);

	    			break;

	    			// delete favorite
	    		case 1:
	    			StringBuffer query = new StringBuffer();
		        		query.append("delete from favorite_album");
		        		query.append(" where id = ?");
		        		query.append(" and mixi_album =\""+"" +"\"");
		        		query.append(" and mixi_owner =\""+ "" +"\"");

		        	stmt = db.compileStatement(query.toString());
	    			stmt.bindString(1, ID);

					stmt.executeInsert();
	    			stmt.close();

	    			List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();
	    			// After remove(i) the next element shifts into index i and is not checked, so
	    			// two equal IDs side by side leave one in the list.
	    			for(int i=0; i < list.size(); i++){
	    				AlbumPhotoInfo comp = list.get(i);
	    				if(comp.ID.equals(data.ID)){
	    						list.remove(i);
	    					}
	    			}
	    			mixi_Statics.setFavlist(list);

	    			break;
				default:
					break;

				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			return null;
		}

		@Override
		public void onPostExecute(Integer a) {
			progress.dismiss();
		}

	}

	/**
	 * database transaction to "album_table"
	 */
	private class DeleteTask2 extends AsyncTask<Integer, Integer, Integer> {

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

			// Locks on the activity so this delete cannot overlap another block synchronized on
			// the same object.
			synchronized (me) {
				db.beginTransaction();
				ExtDatabaseUtils.start();

				ArrayList<String> dirs = new ArrayList<String>();

				try {
					// Each checked ID is removed from every non-secret album table, from the
					// exclusion list and, when params[0] is 0, from MediaStore and disk too.
					for (String fileName : mixi_Statics.checkID) {

						String filePath = fileName;
						Cursor c = db.rawQuery("select * from album_table", null);

						if (c != null) {

							if (c.moveToFirst()) {
								// loop through all album tables
								do {

									String secret = c.getString(c.getColumnIndex("secret"));
									// Tables with a non-empty secret are skipped, so photos in
									// them keep their rows.
									if ((secret.length() == 0)) {

										StringBuffer query = new StringBuffer();
											query.append("delete from ");
											query.append(c.getString(c.getColumnIndex("table_id")));
											query.append(" where id = ?");
											query.append(" and mixi_album =\""+ "" +"\"");
											query.append(" and mixi_owner =\""+ "" +"\";");

										// specific table delete
										SQLiteStatement stmt = db.compileStatement(query.toString());
										stmt.bindString(1, filePath);
										stmt.execute();
										stmt.close();

										// cache
										ParamCacheManager.removeLatestData(new String[]{filePath}, db);
									}
								} while (c.moveToNext());
							}
							c.close();
						}
						// delete from exclusion
						DatabaseHelper.delete_from_exclusion2(db, filePath);

						// delete from filesystem and mediastore
						if (params[0] == 0) {
							try {
								// gallery
								MediaStoreManager.MediaStoreImageData data = MediaStoreManager.getInstance(cr).getImageData(filePath);
								// An empty _ID means MediaStore has no entry for the path; only
								// the file itself is then removed.
								if(!"".equals(data._ID)) {
									long id = Long.valueOf(data._ID).longValue();
									String imgPathMINI = "";
									String imgPathMICRO = "";

									// Both thumbnail kinds are looked up before the image row is
									// deleted, since their paths come from MediaStore.
									Cursor c11 = MediaStore.Images.Thumbnails.queryMiniThumbnail( cr, id, MediaStore.Images.Thumbnails.MINI_KIND, new String[]{MediaStore.Images.Media.DATA});
									if ( c11!=null ) {
										if(c11.moveToFirst()){
											imgPathMINI = c11.getString( c11.getColumnIndex( MediaStore.Images.Media.DATA));
										}
										c11.close();
									}
						        	c11 = MediaStore.Images.Thumbnails.queryMiniThumbnail( cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, new String[]{MediaStore.Images.Media.DATA});
									if ( c11!=null ) {
										if(c11.moveToFirst()){
											imgPathMICRO = c11.getString( c11.getColumnIndex( MediaStore.Images.Media.DATA));
										}
										c11.close();
									}

									File f1 = new File(imgPathMINI);
									if(f1.exists())
									{
										f1.delete();
									}

									File f2 = new File(imgPathMICRO);
									if(f2.exists())
									{
										f2.delete();
									}

									try {
										DatabaseHelper.deleteThumbs(db, filePath);
									} catch (Exception e) {}

									Uri deleteUri = ContentUris.appendId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon(), id).build();
									cr.delete(deleteUri, null, null);
								}


								// file
								File file = new File(filePath);
								if(file.exists()) {
									file.delete();
								}
							} catch (Exception e) {
							}
						}
					}

					// Both transactions are committed only after every ID is processed; the
					// finally block ends them either way, so a thrown exception rolls back all the
					// deletes.
					db.setTransactionSuccessful();
					ExtDatabaseUtils.commit();

					ImageListManager.updDirTimeStamp(dirs.toArray(new String[0]));
				} finally {
					ExtDatabaseUtils.end();
			    	db.endTransaction();
				}
			}



	    	return null;
		}

		@Override
		protected void onPostExecute(Integer a) {
			super.onPostExecute(a);

			progress.dismiss();

			// delete image cache
			ImageCache.Thumbclear();

			// imageview background
			for(ImageView iv : selectList){
				iv.setBackgroundResource(R.drawable.image_detail_bg_white);
			}

			selectList  = new ArrayList<ImageView>();
			check_count.setText("0");
			check_count.setVisibility(View.GONE);
			undoList  = new ArrayList<String>();
			undoAlbumId = "";
			undoFlg = false;

			undo_img.setImageResource(R.drawable.undo_btn_0);
			deleteIcon.delete.setImageResource(R.drawable.delete_album_0);

			// remove deleted photos from the list
			for (String fileName : mixi_Statics.checkID) {
				ID_list.remove(fileName);
			}

			ParamCacheManager.removeLatestData(mixi_Statics.checkID.toArray(new String[0]), db);

			photoSize = ID_list.size();
			// With nothing left to show, this screen closes and the list view chosen by
			// DEVICE_REF_MODE opens, defaulting to mixi_Device3.
			if(photoSize == 0){

				finish();
				Intent intent = new Intent();

				SharedPreferences dPre = getSharedPreferences("DISPLAY", MODE_PRIVATE);
				boolean isDeviceList = dPre.getBoolean("DEVICE_REF_MODE", true);

				if(isDeviceList){
					intent.setClass(me, mixi_Device3.class);
				}else{
					intent.setClass(me, mixi_Device_Cal.class);
				}

				startActivity(intent);

			}else{

				gallery.setAdapter(new GalleryAdapter(photoSize));

			   	photoPosition = 0;
			   	gallery.setCurrentItem(photoPosition);

				sTask = new SetPhotoInfo(position, dateview);
				sTask.execute(0);

			}

			// checkID is replaced only now, since doInBackground and the loop above both read it.
			mixi_Statics.checkID = new ArrayList<String>();
			Toast.makeText(me, R.string.delete_photo, Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * database transaction to local table
	 */
	private class Device_To_AlbumTable extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * Concatenated into SQL as a table name, so it must be a table whose seven columns match
		 * the insert and the CREATE below.
		 */
		private String table_id = "";
		private boolean dialogFlg = false;
		private ProgressDialog progress;
		private SQLiteStatement stmt;
		private Cursor cursor;
		/**
		 * With 100, picking 101 photos shows the progress dialog and picking 100 does not.
		 */
		private final int MAXPHOTO = 100;

		public Device_To_AlbumTable(String table_id) {
			this.table_id = table_id;
		}

		@Override
		protected void onPreExecute() {

			int photoNum = mixi_Statics.checkID.size();

			// The progress dialog exists only above MAXPHOTO photos; onProgressUpdate and
			// onPostExecute rely on dialogFlg being set, so publishProgress must stay guarded by
			// it.
			if(photoNum > MAXPHOTO) {
				dialogFlg = true;

				progress = new ProgressDialog(me);
	            progress.setTitle("Please wait");
	            progress.setMessage("Saving data...");
	            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            progress.setCancelable(false);
	            progress.setMax(photoNum);
	            progress.setProgress(0);
	            progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	            progress.show();
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progress.setProgress(values[0]);
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			db.beginTransaction();
			ExtDatabaseUtils.start();

			// cache
			ArrayList<String> dirs = new ArrayList<String>();
			SharedPreferences dPre = getSharedPreferences("DISPLAY", MODE_PRIVATE);
			boolean sortDisplayFlg = dPre.getBoolean("SORTDISPLAY", false);

			try {
				String insertdate = "";

				// insert table
				List<AlbumPhotoInfo> galleryList = ParamCacheManager.getGallerylist();
				int finishNum = 0;

				for(String ID : mixi_Statics.checkID){

					insertdate = "";
					for(AlbumPhotoInfo info : galleryList) {
						if(ID.equals(info.ID)) {
							insertdate = info.date;
							break;
						}
					}

					// Falls back to the cached latest date only when the gallery list has no entry
					// for this ID or its date is empty.
					if(TextUtils.isEmpty(insertdate)) {
						insertdate = ParamCacheManager.getLatestDate(ID);
					}

					stmt = db.compileStatement("insert into " + table_id + " values (?,?,?,?,?,?,?);");
	    			stmt.bindString(1, ID);
	    			stmt.bindString(2, "");
	    			stmt.bindString(3, "");
	    			stmt.bindString(4, insertdate);
	    			stmt.bindString(5, "");
	    			stmt.bindString(6, "");
	    			stmt.bindString(7, "");
	    			stmt.executeInsert();
	    			stmt.close();

	    			// update progress
					if(dialogFlg){
						finishNum++;
						publishProgress(finishNum);
					}

				}

				ArrayList<AlbumPhotoInfo> saveList = new ArrayList<AlbumPhotoInfo>();
				cursor = db.rawQuery("select distinct * from " +table_id+" order by id DESC;", null);
				if(cursor != null){
					if(cursor.moveToFirst()){
						String date = null,ID = null,mixi_album = null,mixi_owner = null,
						largeImageUrl = null,thumbnailUrl = null,numFavorites = null;
						// Starts with an empty ID so the first local row never matches it and is
						// always kept.
						AlbumPhotoInfo info = new AlbumPhotoInfo("", "", "","","","","");

						do{
							date = cursor.getString(cursor.getColumnIndex("date"));
							ID = cursor.getString(cursor.getColumnIndex("id"));
							mixi_album = cursor.getString(cursor.getColumnIndex("mixi_album"));
							mixi_owner = cursor.getString(cursor.getColumnIndex("mixi_owner"));
							largeImageUrl = cursor.getString(cursor.getColumnIndex("largeImageUrl"));
							thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnailUrl"));
							numFavorites = cursor.getString(cursor.getColumnIndex("numFavorites"));
							if(!mixi_album.equals("")){
								info = new AlbumPhotoInfo(ID,mixi_album,mixi_owner,largeImageUrl,thumbnailUrl,numFavorites,date);
								saveList.add(info);
							}else{
								// Rows come ordered by id, so duplicates of a local photo are
								// adjacent; comparing with the last kept info drops all but the
								// first. Rows with a non-empty mixi_album are always kept.
								if(!ID.equals(info.ID)){
									info = new AlbumPhotoInfo(ID,mixi_album,mixi_owner,largeImageUrl,thumbnailUrl,numFavorites,date);
									saveList.add(info);
								}
							}
						}while(cursor.moveToNext());
					}
					cursor.close();

				}

				// The table is rebuilt from saveList so that rows sharing an id with an empty
				// mixi_album keep only one copy; dropping before the read above finishes would
				// lose every row.
				db.execSQL("DROP TABLE "+ table_id+";");
				db.execSQL("CREATE TABLE "+ table_id+" (id TEXT, mixi_album TEXT, mixi_owner TEXT, date TEXT, largeImageUrl TEXT, thumbnailUrl TEXT, numFavorites TEXT)");

				for(int i=0;i<saveList.size();i++){
					AlbumPhotoInfo info = saveList.get(i);

					stmt = db.compileStatement("insert into " + table_id + " values (?,?,?,?,?,?,?);");
	    			stmt.bindString(1, info.ID);
	    			stmt.bindString(2, info.mixi_album);
	    			stmt.bindString(3, info.mixi_owner);
	    			stmt.bindString(4, info.date);
	    			stmt.bindString(5, info.largeImageUrl);
	    			stmt.bindString(6, info.thumbnailUrl);
	    			stmt.bindString(7, info.numFavorites);

	    			stmt.executeInsert();
	    			stmt.close();
				}

				// reload favorites
    			if(table_id.equals("favorite_album")) {

    				ArrayList<AlbumPhotoInfo> list = new ArrayList<AlbumPhotoInfo>();
    				Cursor c = db.rawQuery("select distinct * from " +"favorite_album"+" order by date DESC;", null);
					if(c != null){

						if(c.moveToFirst()){
							do{
								String ID = c.getString(c.getColumnIndex("id"));
								if(ID != null){
									list.add(new AlbumPhotoInfo(ID, "", 0));
								}
							}while(c.moveToNext());
						}
						c.close();

					}	mixi_Statics.setFavlist(list);
				}

    			// remove excluded photos from albums and favorites
    			if(table_id.equals("exclusion")){

    				List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();
    				for(String fileName : mixi_Statics.checkID){

    					String filePath = fileName;
    					Cursor c = db.rawQuery("select * from album_table", null);
    					if (c != null) {

    						if (c.moveToFirst()) {
    							// loop through all album tables
    							do {
    								// Unlike deleting, excluding also clears the ID from tables
    								// with a secret, since no secret column is checked here.
    								db.delete(c.getString(c.getColumnIndex("table_id")),"id = ?", new String[]{filePath});

    							} while (c.moveToNext());
    						}
    						c.close();
    					}
    					for(int i=0; i < list.size(); i++){
    						if(list.get(i).ID.equals(fileName)){
    						list.remove(i);
    						}
    					}
    				}

    				mixi_Statics.setFavlist(list);
    			}
				db.setTransactionSuccessful();
				ExtDatabaseUtils.commit();

			} finally {

				ImageListManager.updDirTimeStamp(dirs.toArray(new String[0]));
				ExtDatabaseUtils.end();
		    	db.endTransaction();

		    	// Runs even when the transaction fails, so the device list is always rebuilt
		    	// afterwards.
		    	mixi_Statics.deviceReuse = false;

				if(sortDisplayFlg) {
					ParamCacheManager.setGridList(null);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer a) {

			if(dialogFlg){
				progress.dismiss();
			}

			mixi_Statics.sortedFlg = true;
			for(ImageView iv : selectList){
				iv.setBackgroundResource(R.drawable.image_detail_bg_white);
			}

			selectList  = new ArrayList<ImageView>();
			check_count.setText("0");
			check_count.setVisibility(View.GONE);

			String sortMsg = "";
			if("exclusion".equals(table_id)) {
				ParamCacheManager.clearGridCache();
				sortMsg += getString(R.string.sort_reflection);
				Toast.makeText(me, sortMsg, Toast.LENGTH_LONG).show();
			} else {
				sortMsg = getString(R.string.sort_result, prev.info.name);
				Toast.makeText(me, sortMsg, Toast.LENGTH_SHORT).show();
			}

			seiriMode = false;
			uploadMode = false;
			seiriModeOff();

			if("exclusion".equals(table_id)) {
				deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
				undoFlg = false;

				undo_img.setImageResource(R.drawable.undo_btn_0);

				for(String fileName : mixi_Statics.checkID){
					ID_list.remove(fileName);
				}
				ParamCacheManager.setDeviceIDlist(ID_list);

				photoSize = ID_list.size();
			   	gallery.setAdapter(new GalleryAdapter(photoSize));


				// After photos are removed the old position can be past the end; stepping back one
				// keeps it in range when one photo went from the end.
				if(photoPosition >= photoSize){
					gallery.setCurrentItem(photoPosition -1);
					photoPosition = photoPosition -1;
				}else{
					gallery.setCurrentItem(photoPosition);
				}

			}else if("favorite_album".equals(table_id)){

				currentView.defalt.setImageResource(R.drawable.default_album);
				currentView.fav_album.setImageResource(R.drawable.kiniiri_album);
				undoFlg = true;
				undo_img.setImageResource(R.drawable.btn_undo);

			}else {// table


				currentView.defalt.setImageResource(R.drawable.default_album);

				String itemCnt = "0";
				// The count shown is of distinct rows, matching the rebuilt table.
				Cursor cursor = db.rawQuery("select distinct * from "+table_id, null);
				if(cursor != null) {
					itemCnt = String.valueOf(cursor.getCount());
					cursor.close();
				}

				currentView.cnt.setText(String.valueOf(itemCnt));
				undoFlg = true;

				undo_img.setImageResource(R.drawable.btn_undo);
			}

			// Cleared last because both the exclusion branch above and doInBackground read
			// checkID.
			mixi_Statics.checkID = new ArrayList<String>();
		}
	}

}
