package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.R;
import com.privinex.piqup.manager.ParamCacheManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

public class mixi_DisplayImage3 extends AdActivity implements View.OnTouchListener{


	
	private TextView dateview;

	
	private RelativeLayout sort;
	private RelativeLayout upload;
	
	private GridDeviceTagDisplayImage2 deleteIcon;
	private GridDeviceTagDisplayImage2 uploadIcon;
	
	private boolean[] favorite;
	private Object objLock1;
	private ImageView addfav;
	private ImageView undo_img;

	
	private int photoSize;
	private int photoPosition;
	private int position;

	private List<String> ID_list;
	
	private ArrayList<AlbumInfo> device_album_list;
	
	public Handler handler;

	
	/**true: 整理モード*/
	public boolean seiriMode;
	private GridDeviceTagDisplayImage2 currentView;

	private Activity me;
	private ViewPager gallery;
	/** アップロードモード */
	public boolean uploadMode;
	
	private List<String> undoList;
	private String undoAlbumId;
	private boolean undoFlg;

	private TextView check_count;
	private boolean undoArchiveflg;
	
	private class InitialView extends
			AsyncTask<Integer, Integer, Integer> {
		

		@Override
		protected void onPreExecute() {
			
			handler = new Handler();
			device_album_list = new ArrayList<AlbumInfo>();

		}

		@Override
		protected Integer doInBackground(Integer... params) {
			
			String sql;
			Cursor c;
			//--- カメラロールアルバムでSQL実行の上、対応するアルバム情報をリストに追加
			sql = "select * from album_table where secret = \"\"";
			c = db.rawQuery(sql, null);
			
			device_album_list.add(new AlbumInfo("favorite_album",
					getString(R.string.favorite_album), "", ""));
			
			if (c != null) {
				// カーソルを先頭に移す。
				if (c.moveToFirst()) {
					ArrayList<AlbumInfo> tempList = new ArrayList<AlbumInfo>();
					// Rows whose table_id names one of these four tables are skipped; the
					// favorites entry is always added first by hand, so a database row with that
					// id would otherwise show up twice.
					do {
						String album_id,album_name,album_pass;

						if ("decopic_album_table".equals(c.getString(c.getColumnIndex("table_id")))||"favorite_album".equals(c.getString(c.getColumnIndex("table_id")))
								||"video_secret_album_table".equals(c.getString(c.getColumnIndex("table_id")))||"video_album_table".equals(c.getString(c.getColumnIndex("table_id")))) {
							continue;
						}
						
						album_id = c.getString(c.getColumnIndex("table_id"));
						album_name = c.getString(c.getColumnIndex("album_name"));
						
						album_pass = c.getString(c.getColumnIndex("secret"));

						AlbumInfo info = new AlbumInfo(album_id, album_name,album_pass,"");
						
						
						String mediaItemCount = "0";
						// The table name comes straight from the album row and is concatenated
						// into the query. The count is the number of distinct rows; if rawQuery
						// returns null the count stays "0".
						Cursor cursor = db.rawQuery("select distinct * from "+album_id, null);
						if (cursor != null) {
							mediaItemCount = String.valueOf(cursor.getCount());
							
							cursor.close();
						}
						info.mediaItemCount = mediaItemCount;
						
						tempList.add(info);
						
					} 
					while (c.moveToNext());

					
					// Only the albums with an empty secret are sorted, largest media count first.
					// Locked albums are added after them in cursor order and are never sorted.
					Collections.sort(tempList,new MediaCountComparator());

					for (AlbumInfo info : tempList) {
						device_album_list.add(info);
					}

				}
				c.close();
			}

			sql = "select * from album_table where not secret = \"\"";
			c = db.rawQuery(sql, null);
			if (c != null) {
				// カーソルを先頭に移す。
				if (c.moveToFirst()) {
					do {
						
						String album_id,album_name,album_pass;

						if ("decopic_album_table".equals(c.getString(c.getColumnIndex("table_id")))||"favorite_album".equals(c.getString(c.getColumnIndex("table_id")))
								||"video_secret_album_table".equals(c.getString(c.getColumnIndex("table_id")))||"video_album_table".equals(c.getString(c.getColumnIndex("table_id")))) {
							continue;
						}
						
						
						album_id = c.getString(c.getColumnIndex("table_id"));
						album_name = c.getString(c.getColumnIndex("album_name"));
						
						album_pass = c.getString(c.getColumnIndex("secret"));
						
					
						
						AlbumInfo info = new AlbumInfo(album_id, album_name,album_pass,"");
						
						
						String mediaItemCount = "0";
						Cursor cursor = db.rawQuery("select distinct * from "+album_id, null);
						if (cursor != null) {
							mediaItemCount = String.valueOf(cursor.getCount());
							
							cursor.close();
						}
						info.mediaItemCount = mediaItemCount;
					
						device_album_list.add(info);
						
					
				
					} while (c.moveToNext());

				}
				c.close();
			}
			
			
			// These two sentinel entries are always the last two tiles. setThumbnails recognises
			// "&&&DELETE" by this exact string, so changing the value breaks the delete icon
			// lookup.
			device_album_list.add(new AlbumInfo("&&&NEWALBUM", "",
					"", ""));
			device_album_list.add(new AlbumInfo("&&&DELETE", "",
					"", ""));
			
			
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory
					.decodeResource(getResources(), R.drawable.alubum_selected_txt_bg, options);
			
			// Each tile is sized from the bounds of the background drawable, scaled by
			// DisplayParam.scale. For example, a 100x40 image at scale 1.5 gives 150x60.
			// inJustDecodeBounds reads only the size, so no bitmap is allocated.
			LayoutParams params = new  LayoutParams((int)(options.outWidth*DisplayParam.scale),(int)(options.outHeight*DisplayParam.scale));
			params.setMargins((int)(5*DisplayParam.scaleDensity), 0, (int)(5*DisplayParam.scaleDensity), 0);
			try {

			
				LinearLayout grid2 = (LinearLayout) me.findViewById(R.id.device_album);
				grid2.removeAllViews();

				if (device_album_list != null
						&& device_album_list.size() > 0) {
					setThumbnails(grid2, device_album_list, 1,params);
				}
			}
			catch(NullPointerException e){
				
				if(mixi_Statics.auReleaseFlg){
					setContentView(R.layout.mixi_displayimage3_au);
				}
				else{
					setContentView(R.layout.mixi_displayimage3);
				}

				
				LinearLayout grid2 = (LinearLayout) me.findViewById(R.id.device_album);
				grid2.removeAllViews();

				if (device_album_list != null
						&& device_album_list.size() > 0) {
					setThumbnails(grid2, device_album_list, 1,params);
				}
				
			}


		}


		private void setThumbnails(LinearLayout grid, ArrayList<AlbumInfo> info,
				int type,LayoutParams params) {

			LinearLayout line = new LinearLayout(me);
			line.setPadding(0, 0, 50, 0);
			line.setOrientation(LinearLayout.HORIZONTAL);
			line.setGravity(Gravity.CENTER);

			LayoutParams lparams2 = new LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			lparams2.setMargins(-2, 0, -2, -1);

			for (int i = 0; i < info.size(); i++) {
				
				AlbumInfo data = info.get(i);

				GridDeviceTagDisplayImage2 item = new GridDeviceTagDisplayImage2(
						me);
				
				item.setActivity((mixi_DisplayImage3)me);
				item.setData(data);
				item.setPosition(i);
				item.setLayoutParams(lparams2);
				
				
				line.addView(item);
				
				// The tile whose id is "&&&DELETE" becomes deleteIcon. When checkID already holds
				// selections, it shows the active image and the selection count becomes visible.
				if("&&&DELETE".equals(data.album_id)){
					deleteIcon = item;
					if(mixi_Statics.checkID!=null&&mixi_Statics.checkID.size()>0){
						deleteIcon.delete.setImageResource(R.drawable.delete_album);
						check_count.setVisibility(View.VISIBLE);
					}
					
				}
				// This only fires for an entry whose id is "&&&PRINT"; InitialView itself never
				// adds such an entry.
				if("&&&PRINT".equals(data.album_id)){
					uploadIcon = item;
					if(mixi_Statics.checkID!=null&&mixi_Statics.checkID.size()>0){
						uploadIcon.upload.setImageResource(R.drawable.upload_album);
						check_count.setVisibility(View.VISIBLE);
					}
					
				}
				
				
			}
			grid.addView(line);
			
			
			// When the "SORTDISPLAY" extra is set, organise mode starts right after the tiles are
			// built. uploadMode is cleared so that only one mode is active.
			if(getIntent().getBooleanExtra("SORTDISPLAY", false)){
				seiriMode = true;
				uploadMode = false;
				seiriModeOn();
			}
			
			
			
		}
		
		


	}
	
	class SelectedAlbumItem {
		public int position;
		public AlbumInfo info;
		public SelectedAlbumItem(int position,AlbumInfo info) {
			this.position = position;
			this.info = info;
		}
	}
	
	private class SetPhotoInfo extends AsyncTask<Integer, Void, Integer> {

		private int position;
		private TextView dateview;
		private String Date;
		private int SUCCESS = 0;
		private int ERROR = 1;
		private int CANCEL = 2;
		private String dayOfWeek ="";
		String id;
		
		public SetPhotoInfo(int position, TextView dateview) {
			this.position = position;
			this.dateview = dateview;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			addfav.setBackgroundResource(R.drawable.add_fav_btn);
			dateview.setText("");

		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			// Only one SetPhotoInfo runs its body at a time, so favorite[] and Date are not filled
			// by overlapping tasks. A task cancelled while waiting on the lock returns CANCEL.
			synchronized (objLock1) {
				
				if(isCancelled()){
					return CANCEL;
				}				

				try{
					
				
				

				// A position outside ID_list gives ERROR, which clears the date text in
				// onPostExecute.
				try{
					id= ID_list.get(position);
				}catch(ArrayIndexOutOfBoundsException e){
					return ERROR;
				}

			// The favorites list is loaded from the database once and then reused from
			// mixi_Statics. An IllegalStateException from the database returns ERROR.
			if(mixi_Statics.getFavlist() == null){
					try{
						mixi_Statics.setFavlist(DatabaseHelper.get_favorite_list(db));

					}catch(IllegalStateException e){
						return ERROR;
					}
			}
			
			List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();
				// The entry is reset before matching. It is set back to true only on the UI
				// thread, together with the button image, when a favorite has the same ID and an
				// empty mixi_album.
				favorite[position] =false;

				for (int j = 0; j < list.size(); j++) {
					AlbumPhotoInfo comp = list.get(j);
					if (comp.ID
							.equals(String.valueOf(id))&&comp.mixi_album.equals("")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								addfav.setBackgroundResource(R.drawable.add_fav_btn_on);
								favorite[position] = true;
							}

						});

						break;
					}

				}

				try {

					List<AlbumPhotoInfo> galllist = ParamCacheManager.getGallerylist();

					// Date is taken from the first gallery entry whose ID matches. Any earlier
					// entry that has no date throws a NullPointerException, and the text is
					// cleared.
					for (AlbumPhotoInfo info : galllist) {
						if (ID_list.get(position)
								.equals(info.ID)) {
							Date = info.date;
							break;
						}else{
							// 日付が無い場合はここで NullPointerException になる
							String aaa = info.date;
							aaa.length();
						}
					}
					
					// Date is expected as yyyyMMdd followed by HHmm. For example, "201403051230"
					// gives 2014, month 3, day 5, which GregorianCalendar takes as month index 2.
					// A shorter string ends in the StringIndexOutOfBounds branch.
					int year;
					year = new Integer(Date.substring(0, 4));
					int month = new Integer(Date.substring(4, 6));
					int day = new Integer(Date.substring(6, 8));
					GregorianCalendar cal = new GregorianCalendar(year, month - 1, day);
					int nWeek = cal.get(Calendar.DAY_OF_WEEK);
					switch (nWeek) {
					case 1:
						dayOfWeek =getString(R.string.Sunday_jp) ;
						break;
					case 2:
						dayOfWeek =getString(R.string.monday_jp) ;
						break;
					case 3:
						dayOfWeek =getString(R.string.tuesday_jp) ;
						break;
					case 4:
						dayOfWeek =getString(R.string.wednesday_jp) ;
						break;
					case 5:
						dayOfWeek =getString(R.string.thursday_jp) ;
						break;
					case 6:
						dayOfWeek =getString(R.string.friday_jp) ;
						break;
					case 7:
						dayOfWeek =getString(R.string.saturday_jp) ;
						break;
						
					}
					
					// The time is shown only when Date holds at least 12 characters. With only the
					// date part, the text is left empty.
					if(Date.length()>=12){
						handler.post(new Runnable(){

							@Override
							public void run() {
								dateview.setText(Date.substring(0, 4)+me.getResources().getString(R.string.year)+Date.substring(4, 6)+me.getResources().getString(R.string.month)+Date.substring(6, 8)+me.getResources().getString(R.string.day)+" ("+dayOfWeek+") "+Date.substring(8, 10)+":"+Date.substring(10, 12));
							}

						});
					}else{
						handler.post(new Runnable(){

							@Override
							public void run() {
								dateview.setText("");
							}

						});	
						}
				} catch (CursorIndexOutOfBoundsException e){
					handler.post(new Runnable() {

						@Override
						public void run() {
							dateview.setText("");

						}

					});		
				} catch (StringIndexOutOfBoundsException e) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							dateview.setText("");

						}

					});					

				} catch (NullPointerException e) {

					handler.post(new Runnable() {

						@Override
						public void run() {
							dateview.setText("");

						}

					});

				}	}catch(Exception e){
					return ERROR;
				}
				return SUCCESS;

			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			dateview.setText("");
			
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result != SUCCESS) {
				dateview.setText("");
			}
		}

	}

	/**---------------------
	 * 直前にアルバムへ追加した写真をSQLデータベースから削除するクラス
	 * ---------------------*/
	private class UndoTask extends
	AsyncTask<Integer, Integer, Integer> {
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
			
			// The lock on the activity keeps another task synchronised on me out while the deletes
			// run.
			synchronized (me) {

				String ID;
				
				// All deletes run in one transaction. If any statement throws, nothing is
				// committed, because setTransactionSuccessful is then not reached.
				db.beginTransaction(); // トランザクション開始
				try {
					Iterator<String> it= undoList.iterator();    	
					while(it.hasNext()) {
						ID = it.next();
						
						// Only rows with an empty mixi_album and an empty mixi_owner are deleted;
						// the ID is bound as the single parameter.
						StringBuffer query = new StringBuffer();
						query.append("delete from ");
						query.append(undoAlbumId);
					    query.append(" where id = ?");
					    query.append(" and mixi_album =\"");
					    query.append("\" and mixi_owner =\"");
					    query.append("\";");
					    
					    // クエリをコンパイル
					    SQLiteStatement stmt = db.compileStatement(query.toString());
					    
					    // バインド変数の設定
					    stmt.bindString(1, ID);

					    // SQL文を実行
					    stmt.execute();
					    stmt.close();
					    
					    // 除外リストからも削除
					    if(undoArchiveflg){
					    	
						    StringBuffer query1 = new StringBuffer();
							query1.append("delete from ");
							query1.append("exclusion");
						    query1.append(" where id = ?");
						    query1.append(" and mixi_album =\"");
						    query1.append("\" and mixi_owner =\"");
						    query1.append("\";");
					    
						    // クエリをコンパイル
						    stmt = db.compileStatement(query1.toString());
						    
						    // バインド変数の設定
						    stmt.bindString(1, ID);

						    // SQL文を実行
						    stmt.execute();
						    stmt.close();
				    
					    }
					}
					
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction(); // トランザクション終了
				}
				
			return null;
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			progress.dismiss();
			
			// The count for the album shown in currentView is refreshed from the table after the
			// undo.
			Cursor cursor = db.rawQuery("select distinct * from "+undoAlbumId, null);
			if (cursor != null) {
				String mediaItemCount = String.valueOf(cursor.getCount());
				cursor.close();
				
				currentView.cnt.setText(mediaItemCount);
			}
			
			
			// The selection state and the undo state are cleared together, so the undo button
			// cannot replay the same list.
			mixi_Statics.checkID = new ArrayList<String>();
			undoList = new ArrayList<String>();
			undoAlbumId = "";
			undoFlg = false;
			undo_img.setImageResource(R.drawable.undo_btn_0);
			undoArchiveflg = false;
			
			// undoArchiveflg was set to false just above, so this block never runs as written.
			if(undoArchiveflg){
			gallery.setAdapter(new GalleryAdapter(photoSize));
			photoPosition = 0;
			gallery.setCurrentItem(photoPosition);
			}
			
			// The album strip is rebuilt so that every tile shows the counts after the undo.
			InitialView task = new InitialView();
		    task.execute(0);   
			
			Toast.makeText(me, R.string.undo_result, Toast.LENGTH_SHORT).show();
		}
		
		
	}
	
	class MediaCountComparator implements Comparator<AlbumInfo> {
	    @Override
	    public int compare(AlbumInfo s, AlbumInfo t) {
	      // Media counts are decimal strings, such as "12" and "3". Comparing t against s orders
	      // them in descending order, so "12" comes before "3". A count that is not numeric makes
	      // parseInt throw and stops the sort.
	      return Integer.parseInt(t.mediaItemCount) - Integer.parseInt(s.mediaItemCount);
	    }
	  }

}
