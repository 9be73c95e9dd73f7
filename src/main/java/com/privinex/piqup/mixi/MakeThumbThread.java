/*
 * Builds JPEG thumbnails on a background thread for gallery entries from index
 * Def.THUMBNAIL_PRE_MADE_NUM onward, and writes each one under the .thum folder of the piqUp
 * images directory. Each thumbnail is recorded through DatabaseHelper.insertThumbs and in the
 * shared thumList map. run() walks the list in order. myStop() sets the static
 * mixi_Statics.thumbnailTreadRunnningFlg so that the loop blocks before its next item, and
 * myRestart() clears the flag and wakes the loop with notify() on this object. finishedFlg becomes
 * true however run() ends.
 */
package com.privinex.piqup.mixi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.Toast;

import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Def;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class MakeThumbThread implements Runnable {
	private Context my_context;
	private HashMap<String, String> thumList;
	public List<AlbumPhotoInfo> gallerylist;
	SQLiteDatabase db;
	GridView view_list;

	public boolean finishedFlg = false;

	public MakeThumbThread(Context context, SQLiteDatabase _db,
			List<AlbumPhotoInfo> _gallerylist,
			HashMap<String, String> _thumList, GridView _view_list) {
		my_context = context;
		thumList = _thumList;
		gallerylist = _gallerylist;
		db = _db;
		view_list = _view_list;
	}

	@Override
	public void run() {

		try {
			int successCnt = 0;

			// The folder and an empty .nomedia file are created before any thumbnail is written;
			// .nomedia keeps the Android media scanner from listing this folder's images in
			// galleries.
			File nomedia_dir = new File(Util.getExtRoot() + "/piqUp/images/.thum/");
			if(!nomedia_dir.exists()){
				new File(Util.getExtRoot() + "/piqUp/images/.thum/").mkdirs();
			}
			File file = new File(Util.getExtRoot() + "/piqUp/images/.thum/.nomedia");
			if(!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}


			int listnum = gallerylist.size();
			// Entries below the pre-made count are never touched here. For example, with a count
			// of 10 and a list of 10 or fewer entries, the thread ends at once.
			if (Def.THUMBNAIL_PRE_MADE_NUM >= listnum) {
				return;
			}

			for (int i = Def.THUMBNAIL_PRE_MADE_NUM; i < listnum; i++) {

				if (gallerylist == null || gallerylist.size() < i) {
					break;
				}
				AlbumPhotoInfo info = gallerylist.get(i);
				// Wait while thumbnail creation is paused by myStop()
				if (mixi_Statics.thumbnailTreadRunnningFlg) {
					// wait() needs this object's monitor. The while re-tests the flag after every
					// wake-up, so a spurious wake does not resume work.
					synchronized (this) {
						while (mixi_Statics.thumbnailTreadRunnningFlg) {
							wait();
						}
					}
				}
				if (execute(info)) {
					successCnt++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			finishedFlg = true;
		}
	}

	/**
	 * Notifies only while run() is still going. The flag is cleared under the same lock the
	 * waiting loop holds, so the loop sees the new value when it re-tests.
	 */
	public void myRestart() {
		synchronized (this) {
			if(!finishedFlg){
				mixi_Statics.thumbnailTreadRunnningFlg = false;
				notify();
			}
		}
	}

	public void myStop() {
		mixi_Statics.thumbnailTreadRunnningFlg = true;
	}

	private boolean execute(AlbumPhotoInfo info) throws Exception {

		String ID = info.ID;

		// An ID already in thumList is skipped and returns false, unless its stored value is an
		// empty string, in which case a new thumbnail is built.
		if (thumList.containsKey(ID)) {
			String thumbString = thumList.get(ID);
			if (thumbString == null || !thumbString.equals("")) {
				return false;
			}
		}

		String thumfilePath;
		// The stored orientation is cast to whole degrees for Util.getIcon. If no bitmap comes
		// back, nothing is written, but true is still returned.
		int degrees = (int) DatabaseHelper.getOrientation(db, ID);

		Bitmap setBitmap = Util.getIcon(ID, degrees);
		if (setBitmap != null) {
			try {
				thumfilePath = Util.getThumfilePath();

				FileOutputStream out = new FileOutputStream(thumfilePath);
				setBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);

				out.flush();
				out.close();

				byte[] thum = { 0x20 };

				DatabaseHelper.insertThumbs(db, ID, thumfilePath, thum,
						1);

				thumList.put(ID, thumfilePath);
			} catch (FileNotFoundException e) {
				Toast.makeText(my_context, R.string.volume_nothig,
						Toast.LENGTH_LONG);
			}

		}

		return true;
	}
}
