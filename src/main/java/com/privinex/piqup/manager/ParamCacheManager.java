/*
 * Keeps process-wide static caches of the gallery photo list, its ID list, the image directories,
 * and a grid list with a matching device ID list. Each cache loads lazily from the databases and
 * is kept in step with database rows as photos are removed, added or renamed. Getters treat a null
 * or empty cache as missing and reload it, so emptying a list also forces a reload. Removal,
 * addition and rename update the tmp and file-store tables and thumbnails, then drop the grid
 * cache so it gets rebuilt. Every field is static, so all callers share one state.
 */
package com.privinex.piqup.manager;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteDatabase;

import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Util;
import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.mixi_Statics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ParamCacheManager {

	/**
	 * Starts as a synchronized list, but setters and loaders replace it with whatever list they
	 * receive, and that list need not be synchronized.
	 */
	private static List<AlbumPhotoInfo> latestlist = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	private static List<String> latest_id_list = Collections.synchronizedList(new ArrayList<String>());
	
	private static long makelist_loaded_time = 0;
	private static List<String> image_directories = Collections.synchronizedList(new ArrayList<String>());

	private static boolean init_flg = false;
	private static long NOT_RELOAD_STATE_TIME = 2 * 60 * 1000;
	
	private static boolean tmpfile_media_store_flg = false;

	private static List<AlbumPhotoInfo> gridList = null;
	private static List<String> deviceIDlist = null;

	/**
	 * Stays -1 until a removal sets it to 1 through setGridStartMode.
	 */
	private static int grid_start_mode = -1;
	

	/**
	 * Reads the thumbnail map shared in mixi_Statics; a null or empty map is reloaded from
	 * device_db and stored back there. Returns null when loading throws.
	 */
	public static HashMap<String, String> getThumbListCache(SQLiteDatabase device_db) {
		HashMap<String, String> thumb_list = mixi_Statics.thumList;
		if (thumb_list == null) {
			thumb_list = null;
		} else if (thumb_list.size() == 0) {
			thumb_list = null;
		}
		if (thumb_list == null) {
			try {
				thumb_list = DatabaseHelper.getThumList(device_db);
				mixi_Statics.thumList = thumb_list;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return thumb_list;
	}

	/**
	 * Empties the shared map in place, so the next getThumbListCache call reloads it;
	 * mixi_Statics.thumList must be non-null here.
	 */
	public static void clearThumbListCache() {
		HashMap<String, String> thumb_list = mixi_Statics.thumList;
		thumb_list.clear();
	}

	/**
	 * Same lazy pattern as the thumbnail cache: a missing or empty list is replaced by
	 * ImageListManager.getLatestList(), and null is returned if that call throws.
	 */
	public static List<AlbumPhotoInfo> getLatestList() {

		if (latestlist == null) {
			latestlist = null;
		} else if (latestlist.size() == 0) {
			latestlist = null;
		}

		if (latestlist == null) {
			try {
				latestlist = ImageListManager
						.getLatestList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return latestlist;
	}
	
	public static List<AlbumPhotoInfo> getGallerylist(){
		return getLatestList();
	}
	
	/**
	 * Rebuilds when the cache is missing, empty or clear_flg is set, keeping only IDs absent from
	 * the not-display list; latest [a, b, c] with hidden [b] gives [a, c]. Otherwise the cached
	 * list is returned and both visibility flags are ignored.
	 */
	public static List<String> getLatestIdList(SQLiteDatabase device_db, boolean deco_notview_flg, boolean seiri_notview_flg, boolean clear_flg) {
		if(latest_id_list == null || latest_id_list.size() < 1 || clear_flg){
			List<String> tmpIdList = new ArrayList<String>();
			latest_id_list = ExtDatabaseUtils.getLatestIdList();
			List<String> not_view_list = DatabaseHelper.getNotDiplayList(device_db, deco_notview_flg, seiri_notview_flg);
			for(String data : latest_id_list){
				if(!not_view_list.contains(data)){
					tmpIdList.add(data);
				}
			}
			latest_id_list = tmpIdList;
		}
		return latest_id_list;
	}

	/**
	 * encrypt_ids is read in step with delete_ids and must be at least as long. i advances even
	 * for null or empty IDs so positions stay aligned: delete_ids [x, "", y] pairs x with
	 * encrypt_ids[0] and y with encrypt_ids[2].
	 */
	public static void removeLatestData(String[] delete_ids, String[] encrypt_ids, SQLiteDatabase device_db){
		int i = 0;
		for(String delete_id:delete_ids){
			if(delete_id != null && !delete_id.equals("")){
				AlbumPhotoInfo photo = ExtDatabaseUtils.getExifHistory(delete_id);
				if(photo != null){
					ExtDatabaseUtils.updateFileStore(delete_id, encrypt_ids[i], photo.date, (int)photo.angle);
				}
			}
			i++;
		}
		removeLatestData(delete_ids, device_db);
	}
	
	/**
	 * For each non-empty ID, drops matching entries from latestlist and removes the ID's tmp-table
	 * row, orientation and thumbnails. It then empties the grid cache and sets grid start mode to
	 * 1.
	 */
	public static void removeLatestData(String[] delete_ids, SQLiteDatabase device_db){
		if(delete_ids != null && delete_ids.length > 0){
			
			List<String> dirs = new ArrayList<String>();
			
			for(String delete_id:delete_ids){
				if(delete_id != null && !delete_id.equals("")){
					List<AlbumPhotoInfo> tmpList = new ArrayList<AlbumPhotoInfo>();
					if(latestlist != null){
						for(Iterator<AlbumPhotoInfo> ite = latestlist.iterator(); ite.hasNext();){
							AlbumPhotoInfo photo = ite.next();
							if(!photo.ID.equals(delete_id)){
								tmpList.add(photo);
							}
						}
					}
					// The filtered copy replaces latestlist rather than editing it, so callers
					// still holding the old list do not see the removal.
					setLatestList((ArrayList<AlbumPhotoInfo>)tmpList);
					ExtDatabaseUtils.deleteFromTmpTable(delete_id);
					
					File f = new File(delete_id);
					if(!dirs.contains(f.getParent())){
						dirs.add(f.getParent());
					}
				

					//サムネをデリート
					DatabaseHelper.removeOrientation(device_db, delete_id);
					DatabaseHelper.deleteThumbs(device_db, delete_id);
					ParamCacheManager.clearGridCache();
					ParamCacheManager.setGridStartMode(1);
				}
			}
		}
	}
	
	public static void setGridStartMode(int _grid_start_mode){
		grid_start_mode = _grid_start_mode;
	}
	
	public static int getGridStartMode(){
		return grid_start_mode;
	}
	
	/**
	 * Appends each photo to latestlist, registers it in the tmp table and refreshes the timestamp
	 * of its parent directory.
	 */
	private static void addLatestData(ArrayList<AlbumPhotoInfo> photoInfos){
		if(photoInfos != null && photoInfos.size() > 0){
			for(AlbumPhotoInfo photoInfo:photoInfos){
				if(latestlist == null){
					latestlist = new ArrayList<AlbumPhotoInfo>();
				}
				latestlist.add(photoInfo);

				// dirs is created inside the loop, so each updDirTimeStamp call receives exactly
				// one directory.
				List<String> dirs = new ArrayList<String>();
				ExtDatabaseUtils.addTmpTable(photoInfo.ID);
				
				File f = new File(photoInfo.ID);
				if(!dirs.contains(f.getParent())){
					dirs.add(f.getParent());
				}
				ImageListManager.updDirTimeStamp((String[])dirs.toArray(new String[0]));
				ParamCacheManager.clearGridCache();
			}
		}
	}

	/**
	 * Pairs each delete_ids entry with the encrypt_ids entry at the same index. When no exif
	 * history exists, a new entry is built from the encrypted ID, the album date and angle 0.
	 * After the photos are appended, latestlist is emptied, so the next getLatestList reloads it.
	 */
	public static void addLatestData(String[] delete_ids, String[] encrypt_ids, ContentResolver cr, SQLiteDatabase device_db, String album_table_id){
		ArrayList<AlbumPhotoInfo> photos = new ArrayList<AlbumPhotoInfo>();
		
		if(delete_ids != null && delete_ids.length > 0){
			int i = 0;
			for(String delete_id:delete_ids){
				AlbumPhotoInfo photo = ExtDatabaseUtils.getExifHistory(delete_id);
				if(photo != null){
					ExtDatabaseUtils.updateFileStore(delete_id, encrypt_ids[i], photo.date, (int)photo.angle);
					photos.add(photo);
				}else{
					String date = DatabaseHelper.getAlbumDate(device_db, album_table_id, delete_id);
					AlbumPhotoInfo albumPhotoInfo = new AlbumPhotoInfo(encrypt_ids[i], date, 0);
					ExtDatabaseUtils.updateFileStore(delete_id, encrypt_ids[i], date, (int)albumPhotoInfo.angle);
					photos.add(albumPhotoInfo);
				}
				i++;
			}
			ParamCacheManager.addLatestData(photos);
		}
		// Runs even when delete_ids is null or empty.
		ParamCacheManager.clearLatestList();
	}
	
	/**
	 * Linear search by ID; returns an empty string when the list cannot be loaded or no entry
	 * matches.
	 */
	public static String getLatestDate(String id) {
		String ret = "";
		if (latestlist == null) {
			getLatestList();
		}
		if (latestlist != null) {
			for (AlbumPhotoInfo photoInfo : latestlist) {
				if (photoInfo.ID.equals(id)) {
					ret = photoInfo.date;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Stores the caller's list itself, so later changes to it show in the cache; null becomes a
	 * new empty list.
	 */
	public static void setLatestList(ArrayList<AlbumPhotoInfo> photoInfos) {
		if (latestlist == null) {
			latestlist = new ArrayList<AlbumPhotoInfo>();
		}
		if (photoInfos == null) {
			latestlist = new ArrayList<AlbumPhotoInfo>();
		} else {
			latestlist = photoInfos;
		}
	}

	public static void clearLatestList() {
		if (latestlist != null) {
			latestlist.clear();
		}
	}

	public static long getOrientation(SQLiteDatabase device_db, String encrypt_id) {
		long ret = DatabaseHelper.getOrientation(device_db, encrypt_id);
		return ret;
	}

	public static void setOrientation(SQLiteDatabase device_db, String encrypt_id, long orientation) {
		DatabaseHelper.setOrientation(device_db, encrypt_id, orientation);
	}

	/**
	 * Always returns false; makelist_loaded_time is not consulted.
	 */
	public static boolean isTimeExpired() {
		boolean ret = false;
		return ret;
	}

	public static void setTimeExpired() {
		makelist_loaded_time = System.currentTimeMillis();
	}

	public static void resetTimeExpired() {
		makelist_loaded_time = 0;
	}

	/**
	 * Reloads from the file-store table when the cached list is null or empty.
	 */
	public static List<String> getImageDirectories() {
		if (image_directories == null) {
			image_directories = null;
		} else if (image_directories.size() == 0) {
			image_directories = null;
		}

		if (image_directories == null) {
			image_directories = ExtDatabaseUtils.getFileStoreDirs();
		}
		return image_directories;
	}

	public static void setImageDirectories(List<String> directories) {
		if (directories == null) {
			image_directories = Collections.synchronizedList(new ArrayList<String>());
		} else {
			image_directories = directories;
		}
	}

	public static boolean getInitFlg() {
		return init_flg;
	}

	public static void setInitFlg(boolean _flg) {
		init_flg = _flg;
	}
	
	public static boolean isMediaStore4FileList(){
		return tmpfile_media_store_flg;
	}
	
	public static void setMediaStore4FlieList(boolean _stat){
		tmpfile_media_store_flg = _stat;
	}
	
	public static List<AlbumPhotoInfo> getGridList() {
		return gridList;
	}
	
	public static void setGridList(List<AlbumPhotoInfo> _g) {
		if (_g == null) {
			gridList = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
		} else {
			gridList = _g;
		}
	}
	
	/**
	 * Ignores a null or empty ID. deviceIDlist loses one occurrence of id, while gridList is
	 * rebuilt without every entry that carries it.
	 */
	public static void removeGridList(String id) {
		if(id == null || id.equals("")){
			return;
		}
		if(deviceIDlist != null){
			deviceIDlist.remove(id);
		}
		if(gridList == null){
			return;
		}
		List<AlbumPhotoInfo> albums = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
		for(AlbumPhotoInfo al:gridList){
			if(!al.ID.equals(id)){
				albums.add(al);
			}
		}
		gridList = albums;
	}
	
	/**
	 * Ignores photos without an ID. deviceIDlist is filled from gridList before the new photo is
	 * added to either list, so the photo is not listed twice.
	 */
	public static void addGridList(AlbumPhotoInfo photo) {
		if(photo == null || photo.ID == null || photo.ID.equals("")){
			return ;
		}
		if(gridList == null){
			setGridList(null);
		}
		if(deviceIDlist == null){
			getDeviceIDlist();
		}
		gridList.add(photo);
		deviceIDlist.add(photo.ID);
	}
	
	
	/**
	 * A null or empty ID list is rebuilt in order from the gridList IDs; the result is empty when
	 * gridList is null.
	 */
	public static List<String> getDeviceIDlist() {
		if(deviceIDlist == null || deviceIDlist.size() == 0){
			deviceIDlist = new ArrayList<String>();
			if(gridList != null){
				for(AlbumPhotoInfo albumPhoto:gridList){
					deviceIDlist.add(albumPhoto.ID);
				}
			}
		}
		return deviceIDlist;
	}
	
	public static void setDeviceIDlist(List<String> _list) {
		if (_list == null) {
			deviceIDlist = Collections.synchronizedList(new ArrayList<String>());
		} else {
			deviceIDlist = _list;
		}
	}
	
	public static void clearGridCache(){
		setDeviceIDlist(null);
		setGridList(null);
	}

	/**
	 * Drops the search-directory table only; the in-memory image_directories cache is left
	 * unchanged.
	 */
	public static void clearImageDirectories(){
		ExtDatabaseUtils.dropSearchDir();
	}

	/**
	 * Renames in place each latestlist entry whose ID equals delete_id and keeps the date and
	 * angle of the last match. The file store and tmp table are updated only when a match produced
	 * a date that Util.checkStr accepts; the grid cache is cleared either way.
	 */
	public static void updateLatestData(String delete_id, String encrypt_id_forid){
		String date = "";
		int angle = 0;
		
		ArrayList<AlbumPhotoInfo> tmpList2 = new ArrayList<AlbumPhotoInfo>();

		if(latestlist != null){
			for(Iterator<AlbumPhotoInfo> ite = latestlist.iterator(); ite.hasNext();){
				AlbumPhotoInfo p = ite.next();
				if(p.ID.equals(delete_id)){
					// The entry object itself is changed, so every other reference to it sees the
					// new ID.
					p.ID = encrypt_id_forid;
					tmpList2.add(p);
					date = p.date;
					angle = (int)p.angle;
				}else{
					tmpList2.add(p);
				}
			}
		}
		setLatestList(tmpList2);
		
		if(Util.checkStr(date)){
			ExtDatabaseUtils.updateFileStore(delete_id, encrypt_id_forid, date, angle);
			ExtDatabaseUtils.deleteFromTmpTable(delete_id);
			ExtDatabaseUtils.addTmpTable(encrypt_id_forid);
		}
		clearGridCache();
	}
}
