/*
 * Deletes the photos whose IDs are in the activity's checkID list. In the background it removes
 * each ID from the album table, the exclusion2 table and MediaStore, inside a database transaction
 * paired with an ExtDatabaseUtils one, and then drops those IDs from the latest list.
 * onPostExecute clears the thumbnail and grid caches, resets the selection, the undo state and the
 * icons, saves the scroll position and starts GetBitmapTask2 to redraw.
 */
package com.privinex.piqup.task;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.widget.Toast;

import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.GalleryBaseAvtivity;
import com.privinex.piqup.GetBitmapTask2;
import com.privinex.piqup.ImageCache;
import com.privinex.piqup.R;
import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.mixi_Statics;

import java.util.ArrayList;

/**
 * メインフォルダを写真をグリッド表示した際、削除選択した写真を削除するタスクです。
 */
public class DeleteGridImageTask extends AsyncTask<Integer, Integer, Integer>{

	private ProgressDialog progress;
	private GalleryBaseAvtivity my_context;

	public DeleteGridImageTask(GalleryBaseAvtivity con){
		my_context = con;
	}
	

	@Override
	protected void onPreExecute() {
		progress = new ProgressDialog(my_context);
		progress.setMessage(my_context.getResources().getString(R.string.progress));
		progress.show();
		super.onPreExecute();
	}
	
	@Override
	protected Integer doInBackground(Integer... params) {
		// Locks on the activity, so other code synchronized on it cannot touch db or checkID while
		// the deletes run.
		synchronized(my_context){
			ContentResolver cr = my_context.getContentResolver();
			my_context.db.beginTransaction();
			ExtDatabaseUtils.start();
			try {
				for (String ID : my_context.checkID) {
					// アルバムテーブルの対象データの削除
					DatabaseHelper.delete_from_albumtable(my_context.db, ID);
					// 除外テーブル２の削除
					DatabaseHelper.delete_from_exclusion2(my_context.db, ID);
					// MediaStoreの対象ＩＤのデータ削除
					DatabaseHelper.delete_from_mediaStore(my_context.db, cr, ID);
				}

				// 直近リストから削除対象のデータを取り除く
				ParamCacheManager.removeLatestData(my_context.checkID.toArray(new String[0]), my_context.db);
				// Reached only if every delete succeeds; after an exception, endTransaction
				// without setTransactionSuccessful rolls the SQLite changes back.
				my_context.db.setTransactionSuccessful();
				ExtDatabaseUtils.commit();

			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				try{
					ExtDatabaseUtils.end();
					my_context.db.endTransaction();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}

			// Runs whether or not the transaction committed, so gallerylist is refreshed from the
			// cleared latest-list cache either way.
			ParamCacheManager.clearLatestList();
			my_context.gallerylist = ParamCacheManager.getLatestList();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		progress.dismiss();
		
		// 削除したので該当のサムネイルイメージを削除
		ImageCache.Thumbclear();
		ParamCacheManager.clearGridCache();

		// 全ての処理が終わった後のアイコンの変化を表示
		my_context.checkID = new ArrayList<String>();
		my_context.check_count.setText("0");

		// Undoリストの初期化
		my_context.undoList = new ArrayList<>();
		my_context.undoAlbumId = "";
		// Undoフラグの初期化
		my_context.undoFlg = false;
		// Undoアイコンの変化
		my_context.undo_img.setImageResource(R.drawable.undo_btn_0);
		// 削除アイコンの変化
		my_context.deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
		// アップロードアイコンの変化
		my_context.uploadIcon.upload
				.setImageResource(R.drawable.upload_album);

		// Saved so that MakeListGridTask.onPostExecute can restore it with setSelection when it is
		// non-zero.
		mixi_Statics.listposition = GalleryBaseAvtivity.view_list.getFirstVisiblePosition();
		
		GetBitmapTask2 getBitmapTask2 = new GetBitmapTask2(my_context);
		getBitmapTask2.execute(0);

		Toast.makeText(my_context, R.string.delete_photo, Toast.LENGTH_SHORT).show();
	}

}
