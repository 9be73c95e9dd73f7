/*
 * Writes JPEG thumbnails for photos not yet in thumList, records each in the database and in
 * thumList, and refreshes the grid adapter when any photo was handled. doInBackground first makes
 * the thumbnail folder and a .nomedia file, then handles entries from index 48 on before the first
 * 48. It checks for cancellation before every item and returns the number handled, keeping the
 * partial count on an Exception or OutOfMemoryError.
 */
package com.privinex.piqup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.GridView;

import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.AlbumPhotoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

//非同期タスク（サムネイル作成を非同期で）
public class MakeThumbnailTask extends AsyncTask<Integer, Integer, Integer> {

	private Context mCon;
	// 作成済みサムネイルのパス（IDごとにキャッシュする）
	private HashMap<String, String> thumList;
	public ArrayList<AlbumPhotoInfo> gallerylist;
	SQLiteDatabase db;
	GridView view_list;

	public MakeThumbnailTask(Context con, SQLiteDatabase _db,
			ArrayList<AlbumPhotoInfo> _gallerylist,
			HashMap<String, String> _thumList, GridView _view_list) {
		mCon = con;
		thumList = _thumList;
		gallerylist = _gallerylist;
		db = _db;
		view_list = _view_list;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * メイン処理を行う
	 */
	protected Integer doInBackground(Integer... num) {
		int result = 0;
		try {
			// サムネイルを格納するフォルダを作成。
			File output_folder = new File(Util.getExtRoot()
					+ "/piqUp/images/.thum/");

			if (!output_folder.exists()) {
				new File(Util.getExtRoot() + "/piqUp/images/.thum/").mkdirs();
			}

			File output_file = new File(Util.getExtRoot()
					+ "/piqUp/images/.thum" + File.separator + ".nomedia");
			// A .nomedia file keeps the media scanner from listing the thumbnails as photos.
			if (!output_file.exists()) {
				try {
					output_file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// With 60 photos, indices 48 to 59 run first, then 0 to 47; with 30 photos the first
			// loop is skipped and the else branch handles 0 to 29.
			int splitThumSize = 48;

			// 49件目以降を先に生成し、その後先頭48件を生成する。
			for (int i = splitThumSize; i < gallerylist.size(); i++) {
				AlbumPhotoInfo info = gallerylist.get(i);

				if (this.isCancelled()) {
					// Returning on cancel means onCancelled runs in place of onPostExecute, so the
					// grid is not refreshed.
					return null;
				} else {
					boolean devidedCheck = execute(info);
					if (devidedCheck == true) {
						result++;
					}
				}

			}

			if (gallerylist.size() > splitThumSize) {
				for (int i = 0; i < splitThumSize; i++) {
					AlbumPhotoInfo info = gallerylist.get(i);

					if (this.isCancelled()) {
						return null;
					} else {
						boolean devidedCheck = execute(info);
						if (devidedCheck == true) {
							result++;
						}
					}
				}
			} else {
				for (int i = 0; i < gallerylist.size(); i++) {
					AlbumPhotoInfo info = gallerylist.get(i);

					if (this.isCancelled()) {
						return null;
					} else {
						boolean devidedCheck = execute(info);
						if (devidedCheck == true) {
							result++;
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// OutOfMemoryErrorの場合は、それまでの件数を返す。
			e.printStackTrace();
		}
		return result;
	}

	// サムネイル作成を行う
	private boolean execute(AlbumPhotoInfo info) throws Exception {
		boolean exited = false;

		Bitmap setBitmap = null;
		String ID = info.ID;
		// An ID already in thumList is skipped and returns false, so it is not counted.
		if (thumList.containsKey(ID) == false) {
			long orientation = ParamCacheManager.getOrientation(db, ID);
			setBitmap = Util.getIcon(ID, (int) orientation);
			if (setBitmap != null) {
				String filepath = Util.getThumfilePath();

				FileOutputStream fileOutputStream = null;
				fileOutputStream = new FileOutputStream(filepath);

				// JPEG at quality 80.
				setBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
				fileOutputStream.flush();
				fileOutputStream.close();

				// サムネイルを保存【IDは普通のサムネイル】
				byte[] thum = new byte[1];
				// The database row gets a one-byte array holding a space character; the image
				// itself is the file at filepath.
				thum[0] = " ".getBytes()[0];
				DatabaseHelper.insertThumbs(db, ID, filepath, thum, 1);
				// Recording the path lets later items and later runs skip this ID.
				thumList.put(ID, filepath);
			}

			// Counted whenever the ID was not cached, including when getIcon returned null and no
			// file was written.
			exited = true;
		}

		return exited;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	// サムネイルが作成された場合にリストを更新する
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// サムネイルが新しくできた場合
		if (view_list != null) {
			GridListAdapter acAdapter = (GridListAdapter) view_list
					.getAdapter();
			// A result of 0 leaves the grid untouched; the adapter must be a GridListAdapter for
			// the cast above.
			if (result != 0 && acAdapter != null) {
				acAdapter.notifyDataSetChanged();
			}
		}

	}
}
