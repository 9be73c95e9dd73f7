/*
 * Builds the gallery's photo grid. onPreExecute chooses the rebuild mode in startingType and may
 * show a progress dialog, doInBackground refreshes the image list and builds the grid off the UI
 * thread, and onPostExecute installs the result. The background step asks ImageListManager for a
 * new or synced list, collects hidden, album-filed and deco IDs from the database, and lays out
 * cells in rows of four, either plainly or in date sections. It then makes initial thumbnails or
 * drops stale ones, and rewrites stored album paths. onPostExecute caches the grid and ID list for
 * reuse, starts a thumbnail thread if none exists, sets the adapter and runs InitialView unless
 * mode is 2.
 */
package com.privinex.piqup.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Pair;
import android.view.WindowManager;

import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Def;
import com.privinex.piqup.GalleryBaseAvtivity;
import com.privinex.piqup.GridListAdapter;
import com.privinex.piqup.GridOnScrollListener;
import com.privinex.piqup.InitialView;
import com.privinex.piqup.Prefs;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.ImageListManager;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.MakeThumbThread;
import com.privinex.piqup.mixi.mixi_Statics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MakeListGridTask extends MakeListTask {

	private int mode = 0;

	boolean initialFlg = false;

	/**
	 * sortDisplayFlg and dateDisplayFlg are read from the DISPLAY preferences in onPreExecute, and
	 * decoDisplayFlg in makeDressingList; a true sort or deco flag hides IDs filed in albums or
	 * listed in exclusion2, and a true dateDisplayFlg picks the plain grid over the dated one.
	 */
	private boolean sortDisplayFlg = false;
	private boolean decoDisplayFlg = false;
	private boolean dateDisplayFlg = false;

	private ImageListManager imageListManager = null;
	private boolean change_flg = false;
	
	public MakeListGridTask(GalleryBaseAvtivity act, int type) {
		super(act, type);

	}

	@Override
	protected void onPreExecute() {

		// Pull-down is disabled and the running thumbnail worker is stopped while the lists are
		// rebuilt; onPostExecute re-enables pull-down and creates a worker only if thumbTh is
		// null.
		Prefs.setCanPulldown(false);
		if (GalleryBaseAvtivity.thumbRun != null) {
			GalleryBaseAvtivity.thumbRun.myStop();
		}

		SharedPreferences dPre = parent.getSharedPreferences("DISPLAY",
				Context.MODE_PRIVATE);
		sortDisplayFlg = dPre.getBoolean("SORTDISPLAY", false);
		dateDisplayFlg = dPre.getBoolean("DATEDISPLAY", false);

		imageListManager = new ImageListManager(parent.getContentResolver(), parent.db, this);

		/** .thumには何もない状態の場合 **/
		File _file = new File(Util.getExtRoot() + "/piqUp/images/.thum/");

		List<String> imgdirs;

		/** 初期起動中か　かつ　.thumの中身が無いか、ArrayListが無い時 **/
		if (!ParamCacheManager.getInitFlg()
				&& ((_file != null && (_file.listFiles() == null || _file.listFiles().length < 2))
						||  ParamCacheManager.getLatestList().size() == 0)) {
			// リストの作成のみをスレッドで行う
			startingType = 2;
		} else {

			/**
			 * 最新のMediaStoreより新しい時間が設定されたディレクトリをとってくる
			 **/
			imgdirs = ParamCacheManager.getImageDirectories();
			/* 画像の更新されたディレクトリを取ってくる */
			String[] moddirs = imageListManager.getModifiedDirs(imgdirs);

			/**
			 * ディレクトリが変更されていたらすべて作り直す
			 **/
			if (moddirs != null && moddirs.length > 0
					&& (startingType == 0 || startingType == -1  || startingType == 4)) {
				change_flg = true;
				startingType = 7;
			} else {
				change_flg = false;
			}
		}

		// Only these five types create a dialog here; for the rest none is shown, which is why
		// onPostExecute checks progress for null.
		if (startingType == 2 || startingType == 5 || startingType == 3
				|| startingType == 6 || startingType == 1) {
			progress = new ProgressDialog(parent);

			if (!ExtDatabaseUtils.isInitialized()) {
				progress.setTitle(R.string.initializing_list);
			} else {

				if (change_flg) {
					progress.setTitle(R.string.checking_list);
				} else {
					progress.setTitle(R.string.loading_list);
				}
			}
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setCancelable(false);
			progress.setMax(100);
			progress.setProgress(0);
			// setFlags with value 0 under the FLAG_DIM_BEHIND mask clears that flag, so the screen
			// behind the dialog is not dimmed.
			progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progress.show();
		}

	}
	
	@Override
	protected synchronized Integer doInBackground(Integer... params) {

		ArrayList<String> exclusionList = new ArrayList<String>();
		ArrayList<String> sortedList = new ArrayList<String>();
		ArrayList<String> decomeList = new ArrayList<String>();

		ArrayList<String> updated_list = null;

		Prefs.setCanPulldown(false);

		// 準備
		parent.ID_list = new ArrayList<String>();
		parent.grid = new ArrayList<AlbumPhotoInfo>();

		try {

			// A type 4 run without directory changes only syncs history into the database, and
			// only before the first finished build, so afterwards updated_list stays null; every
			// other case rebuilds through makeNewList, whose entries are later passed to
			// deleteThumbs.
			if(startingType == 4 && ParamCacheManager.getLatestList() != null  && !change_flg ){
				/* データベースが初期化されたフラグがたっているか確認 */
				if (!ParamCacheManager.getInitFlg()) {
					// sdcardから履歴に入っているが、データベースやMediaStoreには入っていない写真に対し、データベースに登録する。
					// MediaStore経由で取得し、Exifから取ってくる。
					updated_list = imageListManager.setMediaStore2ExifHistory(200);
				}
			}else{
				updated_list = imageListManager.makeNewList(startingType);
			}

			parent.gallerylist = ParamCacheManager.getLatestList();

			/* キャッシュ済みのグリッドがあれば、ドレッシングリスト作成スキップ */
			if (startingType == 4 
					&& ParamCacheManager.getGridList() != null
					&& ParamCacheManager.getGridList().size() != 0
					&& ParamCacheManager.getDeviceIDlist() != null
					&& ParamCacheManager.getDeviceIDlist().size() != 0) {
				parent.grid = ParamCacheManager.getGridList();
				parent.ID_list = ParamCacheManager.getDeviceIDlist();
			} else {
				/* デコ・非表示リストの作成 */
				makeDressingList(exclusionList, sortedList, decomeList);
				if (dateDisplayFlg) {
					/* グリッド作成 */
					makeGrid(exclusionList, sortedList, decomeList);
				} else {
					/* 日付毎グリッド作成 */
					makeGridDate(exclusionList, sortedList, decomeList);
				}
			}

			// Marked initialized before thumbnails are handled, so the next onPreExecute does not
			// pick type 2 unless the flag is cleared.
			ParamCacheManager.setInitFlg(true);
			// Type 2 pre-makes Def.THUMBNAIL_PRE_MADE_NUM thumbnails; other types delete the
			// thumbnails for each updated_list entry, except type 6, which keeps them.
			if (startingType == 2) {
				// サムネイル画像の作成
				createInitialThumbnail(Def.THUMBNAIL_PRE_MADE_NUM);
			} else if (updated_list != null && updated_list.size() > 0) {
				// startingType 6 の場合は更新分のサムネイルを削除しない
				if(startingType != 6){
					for (String date : updated_list) {
						DatabaseHelper.deleteThumbs(parent.db, date);
					}
				}
			}

			/* /storage/emulated/0 のパスを /storage/emulated/legacy に切り替え、
			シンボリックリンクを含むパスを変換する
			*/
			List<String> tableList = DatabaseHelper.select_from_albumtable(parent.db);
			
			// Each stored file path is checked in its original form: on newer platforms a
			// /storage/emulated/0 prefix is moved to /storage/emulated/legacy, and any
			// symbolic-link prefix returned as a pair is replaced by the pair's second element.
			for(String table: tableList){
				List<String> files = DatabaseHelper.getFilesFromAlbum(parent.db, table);
				for(String file: files){
					if(Util.isOverJellyBean()){
						if(file.startsWith("/storage/emulated/0")){						
							String dstfile = file.replace("/storage/emulated/0", "/storage/emulated/legacy");
							DatabaseHelper.updateAlbumID(parent.db, parent.getContentResolver(), table , file, dstfile);
						}
					}
					Pair<String, String> symbols = imageListManager.getSymbolicLinks(file);
					if(symbols != null){
						String dstfile = file.replace(symbols.first, symbols.second);
						DatabaseHelper.updateAlbumID(parent.db, parent.getContentResolver(), table , file, dstfile);
					}
					
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {

		Prefs.setCanPulldown(true);

		try {
			if (progress != null) {
				progress.dismiss();
			}

			// 前回のリスト
			ParamCacheManager.setDeviceIDlist(parent.ID_list);
			ParamCacheManager.setGridList(parent.grid);
			parent.thumList = ParamCacheManager.getThumbListCache(parent.db);

			if (GalleryBaseAvtivity.thumbTh == null) {
				GalleryBaseAvtivity.thumbRun = new MakeThumbThread(parent,
						parent.db, parent.gallerylist, parent.thumList,
						GalleryBaseAvtivity.view_list);
				GalleryBaseAvtivity.thumbTh = new Thread(
						GalleryBaseAvtivity.thumbRun);
				GalleryBaseAvtivity.thumbTh
						.setPriority(GalleryBaseAvtivity.THUMB_THREAD_PRIORITY);
				GalleryBaseAvtivity.thumbTh.start();
			}

			try {
				// Old drawn state and every pending background-handler callback are cleared before
				// the new adapter is set, so work queued for the previous grid is not run against
				// the new one.
				GalleryBaseAvtivity.drawnList.clear();
				parent.backgroundHandler.removeCallbacksAndMessages(null);
				parent.adapter = new GridListAdapter(parent, R.layout.listitem20_2,
						parent.grid);

				GalleryBaseAvtivity.view_list.setAdapter(parent.adapter);
				// スクロールリスナ
				GalleryBaseAvtivity.view_list
						.setOnScrollListener(new GridOnScrollListener(parent));
				// A saved non-zero position, such as the one DeleteGridImageTask records, is
				// restored; 0 leaves the list at the top.
				if (mixi_Statics.listposition != 0) {
					GalleryBaseAvtivity.view_list
							.setSelection(mixi_Statics.listposition);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				SharedPreferences pref = parent.getSharedPreferences("DIALOG",
						Context.MODE_PRIVATE);

				/** 1回のみ表示 **/
				boolean oneTimeDialogFlg = pref.getBoolean(
						"ONETIMEDEVICE_20120305", true);
				// The flag defaults to true and is written false with commit before the dialog is
				// built, so the dialog appears at most once, even if showing it fails with
				// BadTokenException.
				if (oneTimeDialogFlg) {
					pref.edit().putBoolean("ONETIMEDEVICE_20120305", false)
							.commit();
					AlertDialog.Builder dialog = new AlertDialog.Builder(parent);
					dialog.setTitle(R.string.onetime_title);
					dialog.setMessage(R.string.onetime_device);
					dialog.setCancelable(false);
					dialog.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}

							});

					dialog.create().show();
				}
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}

			if (mode != 2) {
				/** 初期画像の表示 **/
				InitialView task = new InitialView(parent);
				task.execute(0);

			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		if (mixi_Statics.auReleaseFlg) {
			Util.isTrack(parent, "piqupdevice");
		}

	}

	/***
	 * 
	 * 除外・整理済み・デコのリストに含まれない写真でグリッドを作成する
	 * 
	 * @param exclusionList
	 * @param sortedList
	 * @param decomeList
	 */
	private void makeGrid(ArrayList<String> exclusionList,
			ArrayList<String> sortedList, ArrayList<String> decomeList) {

		for (AlbumPhotoInfo info : parent.gallerylist) {

			// Every list holds IDs in lower case, so the ID is lower-cased before lookup. Entries
			// without an ID are skipped first.
			if(info.ID == null){
				continue;
			}
			// Exclusion IDs are always hidden, while filed and deco IDs are hidden only when their
			// display flags are set; kept photos go into both grid and ID_list in gallery order.
			int index = exclusionList.indexOf(info.ID.toLowerCase());
			if (index == -1) {
				if (sortDisplayFlg
						&& sortedList.indexOf(info.ID.toLowerCase()) != -1) {
					continue;
				}
				if (decoDisplayFlg
						&& decomeList.indexOf(info.ID.toLowerCase()) != -1) {
					continue;
				}
				parent.grid.add(info);
				try {
					parent.ID_list.add(info.ID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// 末尾に空のセルを追加
		for (int i = 0; i < 4; i++) {
			parent.grid.add(new AlbumPhotoInfo("", "", 0));
		}
	}

	/***
	 * 
	 * 除外・整理済み・デコのリストに含まれない写真で、日付ごとに区切ったグリッドを作成する
	 * 
	 * @param exclusionList
	 * @param sortedList
	 * @param decomeList
	 */
	private void makeGridDate(ArrayList<String> exclusionList,
			ArrayList<String> sortedList, ArrayList<String> decomeList) {

		// date holds the yyyy-MM-dd of the current section, and j counts the cells used in the
		// current four-cell row including the header, so j % 4 of 0 means the row is full.
		String date = "";
		int j = 1;

		if (parent.gallerylist == null) {
			parent.gallerylist = ParamCacheManager.getLatestList();
		}
		if (parent.gallerylist != null) {
			// This first loop only finds the first visible photo whose date has at least eight
			// characters, opens its section with a header cell (empty ID, raw date) and stops; a
			// shorter date throws, and that photo is passed over.
			for (AlbumPhotoInfo info : parent.gallerylist) {
				if(info.ID == null){
					continue;
				}
				if (exclusionList.indexOf(info.ID.toLowerCase()) != -1) {
					continue;
				}

				if (sortDisplayFlg
						&& sortedList.indexOf(info.ID.toLowerCase()) != -1) {
					continue;
				}
				if (decoDisplayFlg
						&& decomeList.indexOf(info.ID.toLowerCase()) != -1) {
					continue;
				}

				try {
					String date_String = info.date;
					date_String = date_String.substring(0, 4) + "-"
							+ date_String.substring(4, 6) + "-"
							+ date_String.substring(6, 8);
					date = date_String;

					parent.grid.add(new AlbumPhotoInfo("", info.date, 0));
					break;
				} catch (StringIndexOutOfBoundsException e) {
				}

			}

			for (AlbumPhotoInfo info : parent.gallerylist) {
				if(info.ID == null){
					continue;
				}
				if (exclusionList.indexOf(info.ID.toLowerCase()) != -1) {
					continue;
				}
				if (sortDisplayFlg
						&& sortedList.indexOf(info.ID.toLowerCase()) != -1) {
					continue;
				}
				if (decoDisplayFlg
						&& decomeList.indexOf(info.ID.toLowerCase()) != -1) {
					continue;
				}
				String date_String = info.date;
				try {
					date_String = date_String.substring(0, 4) + "-"
							+ date_String.substring(4, 6) + "-"
							+ date_String.substring(6, 8);
				} catch (StringIndexOutOfBoundsException e) {
					continue;
				}
				// 重複日付表示対策
				if (!date.equals(date_String)) {
					// 行末まで空のセルで埋めてから日付を入れ込む
					int k = j % 4;
					// For example, a header plus four photos leaves j at 5, so k is 1 and three
					// blanks finish the second row before the new header; k of 0 adds nothing.
					switch (k) {
					case 1: {
						parent.grid.add(new AlbumPhotoInfo("", "", 0));
						parent.grid.add(new AlbumPhotoInfo("", "", 0));
						parent.grid.add(new AlbumPhotoInfo("", "", 0));
						break;
					}
					case 2: {
						parent.grid.add(new AlbumPhotoInfo("", "", 0));
						parent.grid.add(new AlbumPhotoInfo("", "", 0));
						break;
					}
					case 3: {
						parent.grid.add(new AlbumPhotoInfo("", "", 0));
						break;
					}
					default:
						break;

					}
					parent.grid.add(new AlbumPhotoInfo("", info.date, 0));

					date = date_String;
					// The header is the first cell of its row, so counting restarts at 1.
					j = 1;
				}

				parent.grid.add(info);
				j++;
				try {
					parent.ID_list.add(info.ID);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// 末尾に空のセルを追加
			for (int i = 0; i < 4; i++) {
				parent.grid.add(new AlbumPhotoInfo("", "", 0));
			}
		}
	}

	/****
	 * 
	 * @param exclusionList
	 * @param sortedList
	 * @param decomeList
	 */
	private void makeDressingList(ArrayList<String> exclusionList,
			ArrayList<String> sortedList, ArrayList<String> decomeList) {
		SharedPreferences dPre;
		dPre = parent.getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
		// decoDisplayFlg is read here rather than in onPreExecute, and exclusion2 IDs are
		// collected only when it is true.
		decoDisplayFlg = dPre.getBoolean("DECODISPLAY", false);
		if (decomeList == null) {
			decomeList = new ArrayList<String>();
		}
		if (decoDisplayFlg) {
			String sql = "select id from exclusion2;";
			Cursor cursor = parent.db.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String ID = null;
					do {
						ID = cursor.getString(cursor.getColumnIndex("id"));
						decomeList.add(ID.toLowerCase());
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		// Filed IDs are gathered only when the caller passes an empty list: each album_table row
		// names, in table_id, a per-album table whose id column is read.
		if (sortedList == null || sortedList.size() == 0) {
			Cursor c = parent.db.rawQuery("select * from album_table", null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						String albumId = c.getString(c
								.getColumnIndex("table_id"));
						Cursor cursor = parent.db.rawQuery("select id from "
								+ albumId, null);
						if (cursor != null) {
							if (cursor.moveToFirst()) {
								String id = null;
								do {
									id = cursor.getString(cursor
											.getColumnIndex("id"));
									sortedList.add(id.toLowerCase());
								} while (cursor.moveToNext());
							}
							cursor.close();
						}
					} while (c.moveToNext());
				}
				c.close();

			}
		}
		Cursor cursor = parent.db.rawQuery("select id from exclusion;", null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String ID = cursor.getString(cursor.getColumnIndex("id"));
					exclusionList.add(ID.toLowerCase());
				} while (cursor.moveToNext());
			}
			cursor.close();
		} else {
			exclusionList = new ArrayList<String>();
		}
	}

}
