/*
 * Looks up images and videos in the device's external MediaStore by file path, or lists all of
 * them, and copies selected columns into the two inner holder classes. It also deletes a media row
 * by path. A single shared instance keeps the ContentResolver in a static field, so getInstance
 * must run before any lookup. A path lookup rewrites a legacy emulated-storage prefix, binds the
 * path as a query argument and reads only the first row of a newest-taken-first result.
 * deleteImage and deleteVideo reuse those lookups and delete only when a content Uri was built.
 */
package com.privinex.piqup.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreManager {

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static MediaStoreManager mediaStoreManager = null;
	/**
	 * Static, so every instance method uses the resolver passed on the first getInstance call.
	 */
	private static ContentResolver resolver = null;
	private MediaStoreManager(ContentResolver _resolver){
		resolver = _resolver;
	}
	
	/**
	 * Returns the same instance on every call; only the first call's resolver is kept and the
	 * argument of any later call is ignored.
	 */
	public static MediaStoreManager getInstance(ContentResolver _resolver){
		if(mediaStoreManager == null){
			mediaStoreManager = new MediaStoreManager(_resolver);
		}
		return mediaStoreManager;
	}
	
	/**
	 * Returns a holder that keeps its defaults (empty _ID, zero numbers, null uri) when the query
	 * returns null or no row, so callers test uri for null to tell a miss from a hit. DATA is not
	 * filled here, unlike in getImageDataList.
	 */
	public MediaStoreImageData getImageData(String data_img){

		// Paths under the legacy emulated mount are rewritten to the current external storage root
		// before they are matched against the DATA column, so /storage/emulated/legacy/DCIM/a.jpg
		// becomes <root>/DCIM/a.jpg; replace rewrites every occurrence of the prefix, not only the
		// leading one.
		if(data_img.startsWith("/storage/emulated/legacy")){
			String tempStrs = Environment.getExternalStorageDirectory().getPath();
			data_img = data_img.replace("/storage/emulated/legacy", Environment.getExternalStorageDirectory().getPath());
		}
		MediaStoreImageData imageData = new MediaStoreImageData();

		// The path is bound as a selection argument instead of being joined into the SQL text, so
		// quotes in file names do not alter the query.
		String selection = MediaStore.Images.ImageColumns.DATA + " = ?";

		// Sorted newest taken first, so if several rows share the path, the most recently taken
		// one is the row that is read.
		Cursor cursor = resolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, selection, new String[]{ data_img }, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
		
		if (cursor != null) {
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				long ID = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				
				// The content Uri is built from the row ID; deleteImage deletes only when this was
				// set by a match.
				imageData.uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ID);
				imageData._ID = String.valueOf(ID);
				imageData.ORIENTATION = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
				imageData.SIZE = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
				imageData.DATETIME = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
				imageData.DATE_ADDED = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
				
			}
			cursor.close();
		}

		return imageData;
	}
	
	/**
	 * Works like getImageData but for videos. Every column is read as a string, so numeric fields
	 * such as SIZE and DURATION arrive as text, and a null column can leave null in place of the
	 * empty default.
	 */
	public MediaStoreVideoData getVideoData(String data_vdo){

		if(data_vdo.startsWith("/storage/emulated/legacy")){
			String tempStrs = Environment.getExternalStorageDirectory().getPath();
			data_vdo = data_vdo.replace("/storage/emulated/legacy", Environment.getExternalStorageDirectory().getPath());
		}
		
		MediaStoreVideoData mediaStoreVideoData = new MediaStoreVideoData();

		String selection = MediaStore.Video.VideoColumns.DATA + " = ?";

		Cursor cursor = resolver.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				null, selection, new String[]{ data_vdo }, MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC");
		if (cursor != null) {
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				mediaStoreVideoData._ID = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
				mediaStoreVideoData.DATE_ADDED = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED));
				mediaStoreVideoData.DATE_MODIFIED = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED));
				mediaStoreVideoData.DISPLAY_NAME = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME));
				mediaStoreVideoData.MIME_TYPE = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE));
				mediaStoreVideoData.SIZE = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE));
				mediaStoreVideoData.TITLE = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE));
				mediaStoreVideoData.ALBUM = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.ALBUM));
				mediaStoreVideoData.ARTIST = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.ARTIST));
				mediaStoreVideoData.BOOKMARK = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BOOKMARK));
				mediaStoreVideoData.BUCKET_DISPLAY_NAME = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));
				mediaStoreVideoData.BUCKET_ID = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID));
				mediaStoreVideoData.CATEGORY = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.CATEGORY));
				mediaStoreVideoData.DATE_TAKEN = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN));
				mediaStoreVideoData.DESCRIPTION = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DESCRIPTION));
				mediaStoreVideoData.DURATION = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
				mediaStoreVideoData.IS_PRIVATE = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.IS_PRIVATE));
				mediaStoreVideoData.LANGUAGE = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.LANGUAGE));
				mediaStoreVideoData.LATITUDE = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.LATITUDE));
				mediaStoreVideoData.LONGITUDE = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.LONGITUDE));
				mediaStoreVideoData.MINI_THUMB_MAGIC = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC));
				mediaStoreVideoData.RESOLUTION = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.RESOLUTION));
				mediaStoreVideoData.TAGS = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.TAGS));
				
				// The Uri is derived by parsing the _ID string read above back into a long.
				mediaStoreVideoData.uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.valueOf(mediaStoreVideoData._ID));
				
			}
			cursor.close();
		}
		
		return mediaStoreVideoData;
	}
	
	/**
	 * Returns every external image row, newest taken first, with DATA, both dates, orientation and
	 * size; _ID and uri stay at their defaults. The list is empty when the query returns null or
	 * no rows.
	 */
	public List<MediaStoreImageData> getImageDataList(){
		List<MediaStoreImageData> imageList = new ArrayList<MediaStoreImageData>(); 
		Cursor cursor = resolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

		if (cursor != null) {
			// moveToFirst is false on an empty result, which skips the do-while that would
			// otherwise read a row that does not exist.
			if (cursor.moveToFirst()) {
				do{
					MediaStoreImageData imageData = new MediaStoreImageData();
					
					imageData.DATA = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					imageData.DATETIME = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
					imageData.DATE_ADDED = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
					imageData.ORIENTATION = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
					imageData.SIZE = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
					
					imageList.add(imageData);
				}while (cursor.moveToNext());
			}

			cursor.close();
		}
		return imageList;
	}

	/**
	 * Lists every external video, newest taken first, but fills only _ID in each holder.
	 */
	public List<MediaStoreVideoData> getVideoDataList(){
		List<MediaStoreVideoData> vList = new ArrayList<MediaStoreVideoData>(); 
		Cursor cursor = resolver.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				null, null, null, MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC");

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do{
					MediaStoreVideoData vData = new MediaStoreVideoData();
					vData._ID = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
					
					vList.add(vData);
				}while (cursor.moveToNext());
			}

			cursor.close();
		}
		return vList;
	}
	
	/**
	 * Deletes the MediaStore row that matches the path; a path with no matching row does nothing.
	 */
	public void deleteImage(String path){
		MediaStoreImageData imageData = getImageData(path);
		if (imageData.uri != null) resolver.delete(imageData.uri, null, null);
	}

	public void deleteVideo(String path){
		MediaStoreVideoData videoData = getVideoData(path);
		if (videoData.uri != null) resolver.delete(videoData.uri, null, null);
	}

	/**
	 * Plain holder filled by the image queries; any field a query does not set keeps the default
	 * shown here.
	 */
	public class MediaStoreImageData {
		public String _ID = "";
		public String DATA = "";
		public int ORIENTATION = 0;
		public long SIZE = 0;
		public long DATETIME = 0;
		public long DATE_ADDED = 0;
		public Uri uri = null; 
	}
	
	
	/**
	 * Holder for video rows, with every column kept as a string.
	 */
	public class MediaStoreVideoData {
		public String _ID = "";
		public String DATE_ADDED = "";
		public String DATE_MODIFIED = "";
		public String DISPLAY_NAME = "";
		public String MIME_TYPE = "";
		public String SIZE = "";
		public String TITLE = "";
		public String ALBUM = "";
		public String ARTIST = "";
		public String BUCKET_ID = "";
		public String BUCKET_DISPLAY_NAME = "";
		public String BOOKMARK = "";
		public String CATEGORY = "";
		public String DATE_TAKEN = "";
		public String DESCRIPTION = "";
		public String DURATION = "";
		public String IS_PRIVATE = "";
		public String LANGUAGE = "";
		public String LATITUDE = "";
		public String LONGITUDE = "";
		public String MINI_THUMB_MAGC = "";
		public String RESOLUTION = "";
		public String TAGS = "";
		public String MINI_THUMB_MAGIC = "";
		
		public Uri uri = null;
	}
	
}
