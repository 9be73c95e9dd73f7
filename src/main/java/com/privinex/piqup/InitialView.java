/*
 * Builds the list of album entries shown in an activity's device album strip, then lays them out
 * as one row of item views. onPreExecute puts a new Handler and an empty list on the activity.
 * doInBackground fills that list in a fixed order: a print entry if the "DISPLAY" preference
 * allows it, then favorites, then albums without a secret sorted by a comparator, then albums with
 * a secret in query order, then new-album and delete entries. onPostExecute measures a drawable,
 * finds or inflates the container and adds the row. Each stage reports a caught
 * NullPointerException to FlurryAgent under its own code.
 */
package com.privinex.piqup;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.privinex.piqup.mixi.AlbumInfo;
import com.privinex.piqup.mixi.GridDeviceTagDevice2;
import com.privinex.piqup.mixi.mixi_Device3;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Nothing is handed back through the task result; every result lands in fields of the activity
 * passed to the constructor.
 */
public class InitialView extends AsyncTask<Integer, Integer, Integer> {
	private GalleryBaseAvtivity my_context = null;
	public InitialView(GalleryBaseAvtivity context){
		my_context = context;
	}
	@Override
	protected void onPreExecute() {
		try{
			//handlerの保持
			((GalleryBaseAvtivity)my_context).handler = new Handler();

			// A new list is made on each run because doInBackground only appends, so entries from
			// an earlier run would otherwise be repeated.
			my_context.device_album_list = new ArrayList<AlbumInfo>();	// 内部アルバムのリスト
		}
		catch(NullPointerException e){

			FlurryAgent.onError("ER037","NullPointerException", getClass().getName()+"InitialView");
		}
		return;
	}

	/**
	 * メイン処理を行う
	 */
	protected Integer doInBackground(Integer... num) {
		try{

			SharedPreferences pref = my_context.getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
			// Defaults to true, so the print entry shows unless the flag was saved as false.
			boolean netprintDisplayFlg = pref.getBoolean("NETPRINTDISPLAY", true);

			// DEVICE_PRINT
			if(netprintDisplayFlg == true){
				// The "&&&PRINT" id marks a control entry, not a real album; setThumbnails looks
				// for it to keep that item view.
				my_context.device_album_list.add(new AlbumInfo("&&&PRINT","","",""));
			}

			// FAVORITE_ALBUM
			my_context.device_album_list.add(new AlbumInfo("favorite_album",my_context.getString(R.string.favorite_album),"",""));

			// ALBUM
			// ALBUM(パスワードなし)
			// 一覧
			Cursor c = my_context.db.rawQuery("select * from " + "album_table where secret = \"\"", null);
			if (c != null) {
				// On an empty result moveToFirst is false, so no albums are added and the sort is
				// skipped.
				if (c.moveToFirst()){
					// Only albums without a secret go through this temporary list, so only they
					// are sorted, and they still come after the print and favorite entries.
					ArrayList<AlbumInfo> temp = new ArrayList<AlbumInfo>();
					do {
						// Rows whose table_id is one of these four fixed ids are skipped,
						// including "favorite_album", which was already added above and would
						// otherwise appear twice.
						if(("decopic_album_table".equals(c.getString(c.getColumnIndex("table_id"))) == false) &&
						   ("favorite_album".equals(c.getString(c.getColumnIndex("table_id"))) == false) &&
						   ("video_secret_album_table".equals(c.getString(c.getColumnIndex("table_id"))) == false) &&
						   ("video_album_table".equals(c.getString(c.getColumnIndex("table_id"))) == false)){

							String table_id = c.getString(c.getColumnIndex("table_id"));
							String album_name = c.getString(c.getColumnIndex("album_name"));
							String secret = c.getString(c.getColumnIndex("secret"));

							AlbumInfo info = new AlbumInfo(table_id,album_name,secret,"");

							// 件数の取得
							Cursor cTemp = my_context.db.rawQuery("select distinct * from " + table_id, null);
							// Stays "0" if the count query gives no cursor.
							String count = "0";
							if(cTemp != null){
								// Counts rows of a distinct select, so a table of 5 rows with 2
								// identical ones gives "4".
								count = String.valueOf(cTemp.getCount());
								cTemp.close();
							}

							info.mediaItemCount = count;
							temp.add(info);
						}
					} while (c.moveToNext());

					// Secret albums below are not sorted and keep the database's row order.
					Collections.sort(temp, new mixi_Device3.MediaCountComparator());

					for(AlbumInfo info : temp){
						my_context.device_album_list.add(info);
					}
				}
			// The cursor is closed only when it was not null.
			c.close();
			}

			// ALBUM
			// ALBUM(パスワードあり)
			// 一覧
			c = my_context.db.rawQuery("select * from " + "album_table where not secret = \"\"", null);
			// The same per-row steps as above, except that entries go straight into the activity's
			// list.
			if (c != null) {
				if (c.moveToFirst()){
					do {

						// The same four table ids are left out here as in the first query.
						if(("decopic_album_table".equals(c.getString(c.getColumnIndex("table_id"))) == false) &&
						   ("favorite_album".equals(c.getString(c.getColumnIndex("table_id"))) == false) &&
						   ("video_secret_album_table".equals(c.getString(c.getColumnIndex("table_id"))) == false) &&
						   ("video_album_table".equals(c.getString(c.getColumnIndex("table_id"))) == false)){
							String table_id = c.getString(c.getColumnIndex("table_id"));
							String album_name = c.getString(c.getColumnIndex("album_name"));
							String secret = c.getString(c.getColumnIndex("secret"));

							AlbumInfo info = new AlbumInfo(table_id,album_name,secret,"");

							// 件数の取得
							Cursor cTemp = my_context.db.rawQuery("select distinct * from " + table_id, null);
							String count = "0";
							if(cTemp != null){
								count = String.valueOf(cTemp.getCount());
								cTemp.close();
							}

							info.mediaItemCount = count;
							// Appended in cursor order, after all sorted albums without a secret.
							my_context.device_album_list.add(info);
						}
					} while (c.moveToNext());
				}
			c.close();
			}

			// NEWALBUM
			my_context.device_album_list.add(new AlbumInfo("&&&NEWALBUM","","",""));

			// DELETE
			my_context.device_album_list.add(new AlbumInfo("&&&DELETE","","",""));

			// The return value is not read by onPostExecute.
			return null;
		}
		catch(NullPointerException e){

			// If this fires part way through, the list keeps the entries added so far and the row
			// is built from them.
			FlurryAgent.onError("ER038","NullPointerException", getClass().getName()+"InitialView");
		}
		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		try{
			// アルバムのサムネイル
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only outWidth and outHeight are filled; no bitmap is allocated.
			options.inJustDecodeBounds = true;

			// アルバムのサムネイル
			BitmapFactory.decodeResource( my_context.getResources(),R.drawable.alubum_selected_txt_bg, options);
			// Size follows the drawable, scaled: 100x40 with scale 1.5 gives 150x60 pixels.
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
					(int)(options.outWidth * DisplayParam.scale), (int)(options.outHeight * DisplayParam.scale));
			// 5 density units on each side, so 10 pixels at scaleDensity 2.0.
			lparams.setMargins((int)(DisplayParam.scaleDensity * 5), 0, (int)(DisplayParam.scaleDensity * 5), 0);

			LinearLayout grid2;
			try{
				grid2 = (LinearLayout)my_context.findViewById(R.id.device_album);

				// Clearing first keeps a rerun from stacking a second row.
				grid2.removeAllViews();
				if(my_context.device_album_list != null && my_context.device_album_list.size() > 0){
					setThumbnails(grid2, my_context.device_album_list,1,lparams);
				}
			}
			catch(NullPointerException e){
				// Reached when findViewById finds no container; the layout is set and the lookup
				// retried, and a second failure goes to the outer catch.
				my_context.setContentView(R.layout.mixi_device3);

				grid2 = (LinearLayout)my_context.findViewById(R.id.device_album);

				grid2.removeAllViews();
				if(my_context.device_album_list != null && my_context.device_album_list.size() > 0){
					setThumbnails(grid2, my_context.device_album_list,1,lparams);
				}
			}
		}
		catch(NullPointerException e){

			FlurryAgent.onError("ER039","NullPointerException", getClass().getName()+"InitialView");
		}
	}

	/**
	 * サムネイルと文字列を横に並べる 画像フォルダ表示の時（1列で使う）
	 * @param grid
	 * @param info
	 */
	private void setThumbnails(LinearLayout grid,ArrayList<AlbumInfo> info, int index,LinearLayout.LayoutParams lp){
		// Each entry becomes one item view in a single horizontal row, in list order, and the row
		// joins grid only after every item is placed.
		try{
			LinearLayout line = new LinearLayout(my_context);
			line.setPadding(0, 0, 50, 0);
			line.setOrientation(LinearLayout.HORIZONTAL);
			line.setGravity(android.view.Gravity.CENTER_HORIZONTAL|Gravity.CENTER);

			// 隙間詰める用
			LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Negative margins make neighbouring items overlap slightly, closing the gaps between
			// them.
			lparams2.setMargins(-2, 0, -2, -1);
			GridDeviceTagDevice2 item;
			for(int i = 0; i < info.size(); i++){
				AlbumInfo data = info.get(i);
				item = new GridDeviceTagDevice2(my_context);
				item.setActivity((mixi_Device3)my_context);
				item.setData(data);
				// The position is the entry's index in the list.
				item.setPosition(i);
				item.setLayoutParams(lparams2);

				line.addView(item);

				// 削除
				if("&&&DELETE".equals(data.album_id)){
					// The delete item view is kept on the activity; when checkID already has
					// entries it shows the active delete image and the check count.
					my_context.deleteIcon = item;
					if(my_context.checkID != null && my_context.checkID.size() > 0){
						my_context.deleteIcon.delete.setImageResource(R.drawable.btn_album_delete2);
						if(my_context.check_count != null){
							my_context.check_count.setVisibility(View.VISIBLE);
						}
					}
				}

				// プリント
				if("&&&PRINT".equals(data.album_id)){
					// The print item view is kept the same way, showing the print image while
					// checkID has entries.
					my_context.uploadIcon = item;
					if(my_context.checkID != null && my_context.checkID.size() > 0){
						my_context.uploadIcon.upload.setImageResource(R.drawable.btn_album_print);
						if(my_context.check_count != null){
							my_context.check_count.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			// If an item throws before this, no row is added and the error is reported as ER040.
			grid.addView(line);
		}
		catch(NullPointerException e){

			FlurryAgent.onError("ER040","NullPointerException", getClass().getName()+"setThumbnails");
		}
	}
}
