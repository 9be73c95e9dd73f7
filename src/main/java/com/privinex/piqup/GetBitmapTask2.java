/*
 * Builds the grid cells for the device gallery in the background, then installs them in the
 * activity's GridView. onPreExecute resets the activity's grid and ID_list and reads the display
 * preferences. doInBackground either reuses the lists cached in ParamCacheManager or rebuilds them
 * from gallerylist. A rebuild leaves out photos listed in the exclusion tables and, when enabled,
 * photos already held in album tables, and optionally inserts date header cells padded to groups
 * of four. onPostExecute caches the grid, attaches a new adapter and scroll listener, may show a
 * one-time notice, and starts InitialView unless the mode was MODE_RELOAD_SP_DEVICE.
 */
package com.privinex.piqup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.mixi_Statics;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * An AsyncTask instance executes only once, so the list fields below start fresh for every build.
 */
public class GetBitmapTask2 extends AsyncTask<Integer, Void, Integer> {

	public GetBitmapTask2(GalleryBaseAvtivity con) {
		my_context=con;
	}

	@Override
	protected void onPreExecute() {
		// Pull-down stays disabled for the whole build and is re-enabled at the start of
		// onPostExecute.
		Prefs.setCanPulldown(false);
		try {
			my_context.ID_list = new ArrayList<String>();
			my_context.grid = new ArrayList<AlbumPhotoInfo>();
			
			SharedPreferences dPre = my_context.getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
			// SORTDISPLAY hides photos whose IDs appear in album tables. When DATEDISPLAY is true,
			// date headers are turned off, as the branch below shows.
			sortDisplayFlg=dPre.getBoolean("SORTDISPLAY", false);
			dateDisplayFlg=dPre.getBoolean("DATEDISPLAY", false);

		} catch (NullPointerException e) {
			FlurryAgent.onError("ER028", "NullPointerException", this.getClass().getName()+"GetBitmapTask2");
		}
	}

	@Override
	protected Integer doInBackground(Integer... params) { 
		try {
			// The mode is read only in onPostExecute.
			mode = params[0];
			
			// A pending sort forces a rebuild and consumes the flag. Otherwise the cache is tried
			// first.
			if(!mixi_Statics.sortedFlg){
				// Reuse requires gallerylist to hold exactly as many photos as the cached ID list.
				// Filtered photos are left out of ID_list, so any exclusion makes the sizes differ
				// and forces a rebuild.
				if (ParamCacheManager.getGridList() != null && ParamCacheManager.getGridList().size() > 0 
						&& ParamCacheManager.getDeviceIDlist() != null && ParamCacheManager.getDeviceIDlist().size() > 0
						&& my_context.gallerylist != null && ParamCacheManager.getDeviceIDlist() != null && my_context.gallerylist.size() == ParamCacheManager.getDeviceIDlist().size() 
						&& ParamCacheManager.getDeviceIDlist() != null && ParamCacheManager.getDeviceIDlist().size() > 0) {
					my_context.grid = ParamCacheManager.getGridList();
					my_context.ID_list = ParamCacheManager.getDeviceIDlist();
					// Returning here skips all filtering, and onPostExecute installs the cached
					// lists.
					return 0;
				}
			}else{
				mixi_Statics.sortedFlg=false;
			}
			
			
			SharedPreferences pre = my_context.getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
			boolean decoDisplayFlg = pre.getBoolean("DECODISPLAY", false);
			
			if (decomeList == null) {
				decomeList = new ArrayList<String>();
			}
			// IDs are lowercased here and in every list below so that matching ignores case.
			if(decoDisplayFlg) {	
				String ID = "";
				String sql = "select id from exclusion2;";
				Cursor cursor = my_context.db.rawQuery(sql, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do{
							ID = cursor.getString(cursor.getColumnIndex("id"));
							decomeList.add(ID.toLowerCase());
						}while(cursor.moveToNext()); 	
					}				       
					cursor.close();
				} 
			}
			// Collects the id column of every table named in album_table's table_id column. Since
			// the list starts empty for each task, this query runs on every rebuild.
			if(sortedList == null || sortedList.size() == 0){
				sortedList = new ArrayList<String>();
				Cursor c = my_context.db.rawQuery("select * from album_table", null);
    			
    	        if (c != null) {
    		        if (c.moveToFirst()) { 		        	
    			        do{
    			        	//テーブル名を取得
    			        	String albumId = c.getString(c.getColumnIndex("table_id"));
    			        	
    			        	Cursor cursor = my_context.db.rawQuery("select id from "+albumId, null);
    						if (cursor != null) {
    							if (cursor.moveToFirst()) {
    								String id = "";
    								do {
    									id = cursor.getString(cursor.getColumnIndex("id"));
    									sortedList.add(id.toLowerCase());
    								} while (cursor.moveToNext());
    							}   
    							cursor.close();
    						} 

    			        }while(c.moveToNext());
    		        } 
    		        c.close(); 
    	        }
				
			}
			// exclusion IDs are always loaded and always filtered out, whatever the preferences.
			String sql = "select id from exclusion;";
			Cursor cursor = my_context.db.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String ID = "";
					do{
						ID = cursor.getString(cursor.getColumnIndex("id"));
						archiveList.add(ID.toLowerCase());
					}while(cursor.moveToNext());
				}
				cursor.close();
			} else {
				archiveList = new ArrayList<String>(); 
			}
			
				
			int k=0;
			if(dateDisplayFlg) {
				//日付表示なし の場合は日付ヘッダを入れない
				for (int i=0;i<my_context.gallerylist.size();i++) {
					AlbumPhotoInfo _al = my_context.gallerylist.get(i);
					int index = archiveList.indexOf(_al.ID.toLowerCase());
					// A photo is kept only if it is absent from archiveList, from sortedList when
					// SORTDISPLAY is on, and from decomeList when DECODISPLAY is on.
					if(index == -1){
						if(sortDisplayFlg){							
							index = sortedList.indexOf(_al.ID.toLowerCase());
							if(index != -1)continue;
						}
						if(decoDisplayFlg){
							index = decomeList.indexOf(_al.ID.toLowerCase());
							if(index != -1)continue;
						}
						if(_al.ID != null){
							my_context.grid.add(_al);
							try {
								my_context.ID_list.add(_al.ID);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}					
				}
				// Four empty cells follow the last photo in both layouts.
				for (int i = 0; i < 4; i++) {
					my_context.grid.add(new AlbumPhotoInfo("", "", 0));
				}
				
				// An empty ID list is cached as null, so the reuse check fails on the next run.
				if (my_context.ID_list != null && my_context.ID_list.size() > 0) {
					ParamCacheManager.setDeviceIDlist(my_context.ID_list);
				} else {
					ParamCacheManager.setDeviceIDlist(null);
				} 
			}else{
				//日付表示の場合（日付ヘッダを先に書き込む）
				String date = "";
				//一日目の日付を挿入する
				for (AlbumPhotoInfo _al : my_context.gallerylist) {
					// This pass finds the first kept photo whose date has at least eight
					// characters. It writes that photo's header cell and seeds date as yyyy-MM-dd,
					// skipping photos with shorter dates.
					int index = archiveList.indexOf(_al.ID.toLowerCase());
					if(index == -1){
						if(sortDisplayFlg){
							index = sortedList.indexOf(_al.ID.toLowerCase());
							if(index != -1){
								continue;
							}
						}			
						if(decoDisplayFlg){
							index = decomeList.indexOf(_al.ID.toLowerCase());
							if(index != -1){
								continue;
							}
						}
						
						
						try{
							String date_String = _al.date;
							date = date_String.substring(0,4)+"-"+date_String.substring(4,6)+"-"+date_String.substring(6,8);
							my_context.grid.add(new AlbumPhotoInfo("", _al.date, 0));
						}catch(StringIndexOutOfBoundsException e){
							continue;
						}
						// Only one header is written here, and the main pass adds the rest.
						break;
					}
				}
				// j counts the cells used in the current date group, header included, so it starts
				// at 1 after the seeded header.
				int j=1;
				for (int i=0;i<my_context.gallerylist.size();i++) {
					AlbumPhotoInfo _al = my_context.gallerylist.get(i);
					int index = archiveList.indexOf(_al.ID.toLowerCase());
					if (index == -1) {
						if(sortDisplayFlg){
							index = sortedList.indexOf(_al.ID.toLowerCase());
							if(index != -1)continue;
						}			
						if(decoDisplayFlg){
							index = decomeList.indexOf(_al.ID.toLowerCase());
							if(index != -1)continue;
						}
						if(_al.ID != null){  
							// Dates that are not 14 characters long are replaced by the formatted
							// DATE_CANNOT_CALCULATE value, so all such photos carry the same date.
							if (_al.date.length() != 14) {
								 SimpleDateFormat dbFormatter = Util.getDbFormatter();
								_al.date = dbFormatter.format(new Date(Util.DATE_CANNOT_CALCULATE));
							}
							String date_String = _al.date;
							String comp_date = "";
							try{
								comp_date = date_String.substring(0,4)+"-"+date_String.substring(4,6)+"-"+date_String.substring(6,8);
							}catch(StringIndexOutOfBoundsException e){
								continue;
							}
							// The previous group is padded to a multiple of four. A header plus 2
							// photos gives j=3 and k=3, so one blank is added. A header plus 4
							// photos gives j=5 and k=1, so three blanks are added. A header plus 3
							// photos gives j=4 and k=0, so none are added.
							if (!date.equals(comp_date)) {	 
								// 4列に揃えるため、行の残りを空の項目で埋める
								k=j%4;
								switch (k) {
								case 0:
									break;
								case 1:
									my_context.grid.add(new AlbumPhotoInfo());
									my_context.grid.add(new AlbumPhotoInfo());
									my_context.grid.add(new AlbumPhotoInfo());
									break;
								case 2:
									my_context.grid.add(new AlbumPhotoInfo());
									my_context.grid.add(new AlbumPhotoInfo());
									break;
								case 3:
									my_context.grid.add(new AlbumPhotoInfo());
									break;
								}
								// The new date's header takes the first cell of its group, which
								// is why j restarts at 1.
								my_context.grid.add(new AlbumPhotoInfo("", _al.date, 0));
								date = comp_date;
								j=1;
							}
							my_context.grid.add(_al);
							j++;
							try {
								my_context.ID_list.add(_al.ID);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				for (int i = 0; i < 4; i++) {
					my_context.grid.add(new AlbumPhotoInfo());
				}
				
				if (my_context.ID_list != null && my_context.ID_list.size() > 0) {
					ParamCacheManager.setDeviceIDlist(my_context.ID_list);
				} else {
					ParamCacheManager.setDeviceIDlist(null);
				}  
			}   
		} catch (NullPointerException e) {
			FlurryAgent.onError("ER029", "NullPointerException", this.getClass().getName()+"GetBitmapTask2");
			e.printStackTrace();
		}
		// onPostExecute ignores the result. After a NullPointerException above, the partly built
		// grid is still installed.
		return 0;
	}
	private int mode = 0;
	private GalleryBaseAvtivity my_context;
	private ArrayList<String> archiveList = new ArrayList<String>();
	private ArrayList<String> sortedList = null;
	
	private ArrayList<String> decomeList;
	private boolean sortDisplayFlg=false;
	private boolean dateDisplayFlg=false;

	@Override
	protected void onPostExecute(Integer result) {
		Prefs.setCanPulldown(true);
		try {
			// Cached so the next run can reuse it through the check in doInBackground.
			ParamCacheManager.setGridList(my_context.grid);
			// Pending background work is dropped before the adapter is replaced.
			my_context.backgroundHandler.removeCallbacksAndMessages(null);
			
	    	my_context.adapter = new GridListAdapter(my_context,R.layout.listitem20_2,my_context.grid);
			GalleryBaseAvtivity.view_list.setAdapter(my_context.adapter);
			GalleryBaseAvtivity.view_list.setOnScrollListener(new GridOnScrollListener(my_context));
			// A saved scroll position other than 0 is restored.
			if(mixi_Statics.listposition != 0){ 
	            GalleryBaseAvtivity.view_list.setSelection(mixi_Statics.listposition);
	        }
			
			try{
	        	//問題ありのデバイス利用者向にダイアログを表示する
	        	SharedPreferences pref = my_context.getSharedPreferences("DIALOG", Context.MODE_PRIVATE);
	        	boolean oneTimeDialogFlg = pref.getBoolean("ONETIMEDEVICE_20120305", true);
	        	if(oneTimeDialogFlg){
	        		// The flag is cleared before the dialog is shown, so the notice appears at
	        		// most once even if showing it fails.
	        		pref.edit().putBoolean("ONETIMEDEVICE_20120305", false).commit();
	        		
	        		 AlertDialog.Builder dialog = new AlertDialog.Builder(my_context);
			    	 dialog.setTitle(R.string.onetime_title);
			    	 dialog.setMessage(R.string.onetime_device);
			    	 dialog.setCancelable(false);
			    	 dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    		 public void onClick(DialogInterface dialog, int which) {
			    			 dialog.dismiss();
			    		 }
			    	 });
			    	 dialog.create().show();
	        	}
	        	
	        }catch(WindowManager.BadTokenException bte){
	        	//注意ダイアログ表示中のBackボタンによる終了によるExceptionはCatch only.
	        	
	        }

			// A reload of the device list alone skips InitialView. Every other mode runs it with
			// MODE_NORMAL.
			if (mode != GalleryBaseAvtivity.MODE_RELOAD_SP_DEVICE) {
				InitialView task = new InitialView(my_context);
				task.execute(GalleryBaseAvtivity.MODE_NORMAL);
			}

		} catch (NullPointerException e) {
			FlurryAgent.onError("ER030", "NullPointerException", this.getClass().getName()+"GetBitmapTask2");
			e.printStackTrace();
		}
		
		// Usage is tracked only when auReleaseFlg is set.
		if (mixi_Statics.auReleaseFlg) {
			Util.isTrack(my_context,"piqupdevice");
		}

	}

}
