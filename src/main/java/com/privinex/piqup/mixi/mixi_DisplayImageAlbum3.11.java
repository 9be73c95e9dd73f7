package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Def;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.asynctask.AsyncTaskProgressListener;
import com.privinex.piqup.manager.ParamCacheManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

//アルバムを開いた時に
public class mixi_DisplayImageAlbum3 extends AdActivity implements View.OnTouchListener {

	private ImageView undo_img;
	private List<AlbumInfo> device_album_list;

	private String table_id;

	private SetPhotoInfo sTask;

	private ViewPager gallery;

	public Handler handler = new Handler();

	private Activity me;

	private TextView dateview;
	private TextView check_count;
	private boolean device_album;

	private List<AlbumPhotoInfo> all_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	public List<AlbumPhotoInfo> check_list = Collections
			.synchronizedList(new ArrayList<AlbumPhotoInfo>());

	private int photoPosition = 0;
	private int photoSize = 0;
	private int size;

	public String secret = "";//シークレットアルバムの場合は入ります
	public boolean seiriMode = false;
	public boolean uploadMode = false;

	private GridDeviceTagDisplayImageAlbum2 deleteIcon;
	private GridDeviceTagDisplayImageAlbum2 kaijoIcon;

	private List<AlbumPhotoInfo> undoList = Collections
			.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	private String undoAlbumId = "";
	private boolean undoFlg = false;


	/**
	 * Loads the album strip in the background. With no secret set it lists ordinary albums
	 * (largest first), then password albums, then action tiles. With a secret set it shows only
	 * the print, release and delete tiles.
	 */
	private class InitialView extends AsyncTask<Integer, Integer, Integer> {

		private String query;

		@Override
		protected void onPreExecute() {

			handler = new Handler();
			device_album_list = Collections.synchronizedList(new ArrayList<AlbumInfo>());

		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// A non-empty secret means a secret album is open, so only the print, release and
			// delete tiles are offered and no album rows are read.
			if(secret != null && secret.length() > 0){
				device_album_list.add(new AlbumInfo("&&&PRINT", "", "", ""));
				device_album_list.add(new AlbumInfo("&&&KAIJO", "", "", ""));
				device_album_list.add(new AlbumInfo("&&&DELETE", "", "", ""));
			}else{
				//まずアルバムを作る
				query = "select * from album_table where secret = \"\"";
				Cursor c = db.rawQuery(query, null);
				// The favorites tile is always first in the ordinary list, ahead of the sorted
				// albums, so it is never moved by the count sort.
				device_album_list.add(new AlbumInfo("favorite_album", getString(R.string.favorite_album), "", ""));
				if (c != null) {
					if (c.moveToFirst()) {
						ArrayList<AlbumInfo> tempList = new ArrayList<AlbumInfo>();
						do {
							// These four table ids are skipped, so they never show as album tiles
							// here, even if album_table has rows for them.
							if("decopic_album_table".equals(c.getString(c.getColumnIndex("table_id")))
									|| "favorite_album".equals(c.getString(c.getColumnIndex("table_id")))
									|| "video_secret_album_table".equals(c.getString(c.getColumnIndex("table_id")))
									|| "video_album_table".equals(c.getString(c.getColumnIndex("table_id")))
									){
								continue;
							}

							String albumId = c.getString(c.getColumnIndex("table_id"));
							String albumName = c.getString(c.getColumnIndex("album_name"));
							String albumPass = c.getString(c.getColumnIndex("secret"));

							AlbumInfo info = new AlbumInfo(albumId,
									albumName, albumPass, "");

							// The count is the number of distinct rows in the album's own table. A
							// null cursor leaves it at "0", so the comparator can always parse it.
							Cursor cursor = db.rawQuery("select distinct * from " + albumId, null);
							String mediaItemCount = "0";
							if (cursor != null) {
								mediaItemCount = String.valueOf(cursor.getCount());
								cursor.close();
							}

							info.mediaItemCount = mediaItemCount;

							tempList.add(info);

						} while(c.moveToNext());

						// Only the albums without a password are sorted by item count, largest
						// first. Albums with a password follow in cursor order.
						Collections.sort(tempList, new MediaCountComparator());

						for(AlbumInfo info : tempList){
							device_album_list.add(info);
						}

					}
					c.close();
				}

				// Albums with a password are appended after the sorted ones. This is the same
				// filter as above, but without sorting.
				query = "select * from album_table where not secret = \"\"";
				c = db.rawQuery(query, null);
				if (c != null) {
					if (c.moveToFirst()) {
						do {
							if("decopic_album_table".equals(c.getString(c.getColumnIndex("table_id")))
									|| "favorite_album".equals(c.getString(c.getColumnIndex("table_id")))
									|| "video_secret_album_table".equals(c.getString(c.getColumnIndex("table_id")))
									|| "video_album_table".equals(c.getString(c.getColumnIndex("table_id")))
							){
								continue;
							}

							String albumId = c.getString(c.getColumnIndex("table_id"));
							String albumName = c.getString(c.getColumnIndex("album_name"));
							String albumPass = c.getString(c.getColumnIndex("secret"));

							AlbumInfo info = new AlbumInfo(albumId,
								albumName, albumPass, "");

							Cursor cursor = db.rawQuery("select distinct * from " + albumId, null);
							String mediaItemCount = "0";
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


				// The action tiles must come last. setThumbnails finds the delete tile and the
				// release tile by these ids, not by their position.
				device_album_list.add(new AlbumInfo("&&&NEWALBUM", "", "", ""));
				device_album_list.add(new AlbumInfo("&&&PRINT", "", "", ""));
				device_album_list.add(new AlbumInfo("&&&DELETE", "", "", ""));
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// With inJustDecodeBounds set, only the drawable's size is read, not its pixels. That
			// size, scaled, fixes each tile's size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
	        BitmapFactory.decodeResource(getResources(), R.drawable.alubum_selected_txt_bg, options);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(options.outWidth * DisplayParam.scale),
					(int)(options.outHeight * DisplayParam.scale));
			params.setMargins((int)(5 * DisplayParam.scaleDensity), 0, (int)(5 * DisplayParam.scaleDensity), 0);

			try{
				LinearLayout grid2 = (LinearLayout) me
						.findViewById(R.id.device_album);
				grid2.removeAllViews();

				if (device_album_list != null && device_album_list.size() > 0){
					setThumbnails(grid2, device_album_list, 1, params);
				}
			}catch(NullPointerException npe){
				setContentView(R.layout.mixi_album_directory3);

				LinearLayout grid2 = (LinearLayout) me
						.findViewById(R.id.device_album);
				grid2.removeAllViews();

				if (device_album_list != null && device_album_list.size() > 0){
					setThumbnails(grid2, device_album_list, 1, params);
				}
			}

		}


		private void setThumbnails(LinearLayout grid, List<AlbumInfo> info,
				int line, LinearLayout.LayoutParams params) {

			final LinearLayout lineLayout = new LinearLayout(me);
			lineLayout.setPadding(0, 0, 50, 0);
			lineLayout.setOrientation(LinearLayout.HORIZONTAL);
			lineLayout.setGravity(Gravity.CENTER);

			LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lparams2.setMargins(-1, 0, -1, -1);

			for (int i = 0; i < info.size(); i++) {

				AlbumInfo data = info.get(i);

				final GridDeviceTagDisplayImageAlbum2 item = new GridDeviceTagDisplayImageAlbum2(me);
				item.setActivity((mixi_DisplayImageAlbum3)me);
				item.setData(data);
				item.setPosition(i);
				item.setLayoutParams(lparams2);

				lineLayout.addView(item);

				// Keeps references to the delete tile and the release tile so later tasks can swap
				// their icons. If photos are already checked, the delete tile shows its active
				// state at once.
				if("&&&DELETE".equals(data.album_id)){
					deleteIcon = item;
					if(check_list != null && check_list.size() > 0){
						deleteIcon.delete.setImageResource(R.drawable.delete_album);
						check_count.setVisibility(View.VISIBLE);
					}
				}else if("&&&KAIJO".equals(data.album_id)){
					kaijoIcon = item;
				}
			}

			grid.addView(lineLayout);

			// The SORTDISPLAY extra opens the screen straight into sort mode, after the tiles
			// exist, so seiriModeOn can reach them.
			if (getIntent().getBooleanExtra("SORTDISPLAY", false)) {
				seiriMode = true;
				uploadMode = false;
				seiriModeOn();
			}

		}

	}


	/**
	 * Sorts by item count, largest first. Both counts must parse as integers, or the sort throws.
	 * The subtraction is fine for row counts, which stay far below overflow.
	 */
	class MediaCountComparator implements Comparator<AlbumInfo> {
		@Override
		public int compare(AlbumInfo s, AlbumInfo t) {
			return Integer.parseInt(t.mediaItemCount)
					- Integer.parseInt(s.mediaItemCount);
		}
	}


	class SelectedAlbumItem{
		public int position;
		public AlbumInfo info;
		public SelectedAlbumItem(int position, AlbumInfo info){
			this.position = position;
			this.info = info;
		}
	}


	public class LargeImgLoadTask extends AsyncTask<String, Integer, Bitmap>{

		private AlbumPhotoInfo info;
		private Bitmap bitmap = null;
		private ImageView image;
		private int position;

		public LargeImgLoadTask(ImageView image, int position) {

			this.image = image;
			this.position = position;

		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return null;


		}

		@Override
	    protected void onPostExecute(Bitmap result) {

		}

	}

	private class RemoveTask extends AsyncTask<Integer, Integer, Integer> {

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

			// Holds the activity lock so that deletes from check_list do not overlap other work
			// synchronized on the same object.
			synchronized(me){
				db.beginTransaction();
				try{
					
					for (AlbumPhotoInfo info : check_list) {
						String ID = String.valueOf(info.ID);
						String filePath = ID;

						// Each checked photo is removed by id, with empty mixi_album and
						// mixi_owner values. Rows with other values in those columns do not match
						// and are left.
						StringBuffer query = new StringBuffer();

						query.append("delete from ");
						query.append(table_id);
						query.append(" where id =\"");
						query.append(filePath);
						query.append("\" and mixi_album =\"");
						query.append("\" and mixi_owner =\"");
						query.append("\";");
						
						SQLiteStatement stmt = db.compileStatement(query.toString());
						stmt.execute();
						stmt.close();

					}
					
					db.setTransactionSuccessful();
					
					// The cached grid list is cleared only if the transaction is marked
					// successful. The grid cache below is cleared in every case that gets past the
					// transaction.
					ParamCacheManager.setGridList(null);
				}finally{
					db.endTransaction();
				}
			}

			ParamCacheManager.clearGridCache();

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			progress.dismiss();

			check_count.setText("0");
			check_count.setVisibility(View.GONE);
			undoList = new ArrayList<AlbumPhotoInfo> ();
			undoAlbumId = "";
			undoFlg = false;
			undo_img.setImageResource(R.drawable.undo_btn_0);

			deleteIcon.delete.setImageResource(R.drawable.delete_album_0);

			// check_list is read here, before it is replaced below. Each item is matched by equals
			// in all_list.
			for (AlbumPhotoInfo info : check_list) {
				all_list.remove(info);
			}

			mixi_Statics.all_list = all_list;

			photoSize = all_list.size();
			// If no photos are left, the viewer closes and the album list opens instead of showing
			// an empty pager.
			if (photoSize == 0) {
				// もし削除した結果アルバム内の写真が0枚なら、アルバム選択画面へ

				finish();

				Intent intent = new Intent();
				intent.setClass(me, mixi_Album.class);
				startActivity(intent);

			} else {
				gallery.setAdapter(new GalleryAdapter(photoSize));
				photoPosition = 0;
				gallery.setCurrentItem(photoPosition);

			}

			// A fresh list is made after the loop, so the removal above still sees the items that
			// were checked.
			check_list = new ArrayList<AlbumPhotoInfo>();

			Toast.makeText(me, R.string.remove_result, Toast.LENGTH_SHORT)
					.show();

		}

	}

	/**
	 * Moves the checked photos out of the secret table back to the device. Photos that fail stay
	 * in the viewer, and a gzip log of the run is written when one can be opened.
	 */
	private class SecretTable_To_Device extends AsyncTask<Integer, Integer, Integer> {

		static final int SUCCESS = 0;
		
		private ProgressDialog progress;

		private ContentResolver cr;

		private File logFile;
		
		/**
		 * Filled by secret2device with the photos that could not be moved. They are added back to
		 * all_list after the checked ones are removed.
		 */
		private List<AlbumPhotoInfo> failedList = new LinkedList<AlbumPhotoInfo>();

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(me);

			progress.setTitle("Please wait");
			progress.setMessage("Loading data...");
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setCancelable(false);
			progress.setMax(check_list.size());
			progress.setProgress(0);

			// Clears FLAG_DIM_BEHIND, so the screen behind the progress dialog stays undimmed.
			progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progress.show();

			cr = getContentResolver();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			progress.setProgress(values[0]);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Progress更新リスナ。渡された値を元にViewを更新する。

			AsyncTaskProgressListener listener = new AsyncTaskProgressListener() {

				@Override
				public void onProgressUpdate(int progress) {
					publishProgress(progress);
				}

			};

			// ログ出力オブジェクトの準備。
			PrintWriter writer = null;
			Util.createTmpDirectory();
			// Up to five tries to open a log file named after the current time. The writer == null
			// check stops any new file once one has opened.
			for(int i = 0; i < 5; i++) {
				if(writer == null) {
					logFile = new File(Def.TMP_DIRECTORY + System.currentTimeMillis() + ".gz");

					if(!logFile.exists()) {
						GZIPOutputStream logWriter = null;

						try {
							logWriter = new GZIPOutputStream(new FileOutputStream(logFile));
							writer = new PrintWriter(logWriter);
						} catch(FileNotFoundException e) {
							e.printStackTrace();
						} catch(IOException e) {
							e.printStackTrace();
						} finally {
							// The gzip stream is closed only if wrapping it in a writer failed, so
							// a file that was opened is not leaked.
							if(writer == null) {
								if(logWriter != null) {
									try {
										logWriter.close();
									} catch(IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}

			// logFile is set to null when no writer opened, so no log Uri is published after the
			// run.
			if(writer == null) {
				logFile = null;
			}
			
			// ログ出力の準備が終わったら処理を実行。
			failedList = DatabaseHelper.secret2device(table_id, check_list, db, cr, listener, writer);

			return 0;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			progress.dismiss();
		}

		@Override
		protected void onPostExecute(Integer result) {
			progress.dismiss();

			kaijoIcon.kaijo.setImageResource(R.drawable.kaijo);
			check_count.setText("0");

			// doInBackground always returns 0, so this branch is the one that always runs.
			if(result == SUCCESS){
				if(logFile != null) {
					logUri = Uri.fromFile(logFile);
				}
				
				// Remove before add: photos that failed are part of check_list, so adding them
				// first would drop them again.
				all_list.removeAll(check_list);
				all_list.addAll(failedList);
				mixi_Statics.all_list = all_list;
				photoSize = all_list.size();

				// If no photos remain, the album's preferences are cleared and the viewer goes
				// back to the album list.
				if(mixi_Statics.all_list.size() == 0){
					getSharedPreferences(table_id, Context.MODE_PRIVATE).edit().clear().commit();

					finish();

					Intent intent = new Intent();
					intent.setClass(me, mixi_Album.class);
					startActivity(intent);

					Toast.makeText(me, R.string.sort_result_secret2_all_success, Toast.LENGTH_SHORT).show();
				}else{
					if(failedList.size() > 0) {
						size = failedList.size();
						// Dialog 5 reports the failures. size holds their count for it.
						showDialog(5);
					}
					else {
						Toast.makeText(me, R.string.sort_result_secret2_all_success, Toast.LENGTH_SHORT).show();
					}
					check_list = new ArrayList<AlbumPhotoInfo>();
					mixi_Statics.checkID = new ArrayList<>();
					mixi_Statics.check_list = new ArrayList<>();

					gallery = (ViewPager)findViewById(R.id.gallery);

					gallery.setAdapter(new GalleryAdapter(photoSize));
					photoPosition = 0;
					gallery.setCurrentItem(photoPosition);

					sTask = new SetPhotoInfo(photoPosition, dateview);

					sTask.execute(0);
				}

			}

		}

	}

	private Uri logUri;

}
