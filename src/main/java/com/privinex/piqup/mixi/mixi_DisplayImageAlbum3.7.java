package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.ImageCache;
import com.privinex.piqup.R;
import com.privinex.piqup.manager.ParamCacheManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class mixi_DisplayImageAlbum3 extends AdActivity implements View.OnTouchListener {

	private String table_id;

	private int size;
	private Activity me;

	private ViewPager gallery;

	private GridDeviceTagDisplayImageAlbum2 deleteIcon;

	private TextView dateview;
	private ImageView undo_img;

	private List<AlbumPhotoInfo> all_list = Collections
			.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	public List<AlbumPhotoInfo> check_list = Collections
			.synchronizedList(new ArrayList<AlbumPhotoInfo>());

	private TextView check_count;
	public String secret = "";

	private int photoSize;
	private int photoPosition;
	private SetPhotoInfo sTask;
	private ContentResolver cr;

	private List<AlbumPhotoInfo> undoList = Collections
			.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	private String undoAlbumId = "";
	private boolean undoFlg = false;


	private class DBFavorite extends AsyncTask<Integer, Void, Integer> {

		private ProgressDialog progress;
		private int position;

		public DBFavorite(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			progress = new ProgressDialog(me);
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			db.beginTransaction();
			try {

				AlbumPhotoInfo info = all_list.get(position);
				String filePath = info.ID;

				// The copy added to the favourite cache carries only the ID, so album and owner
				// used in the match above come from this empty value.
				AlbumPhotoInfo data = new AlbumPhotoInfo(info.ID, "", 0);

				switch (params[0]) {
				case 1:
					// お気に入りから外す
					StringBuffer query = new StringBuffer();
					query.append("delete from favorite_album");
					query.append(" where id = ?");
					query.append(" and mixi_album = ?");
					query.append(" and mixi_owner = ?;");

					SQLiteStatement sql = db
							.compileStatement(query.toString());
					sql.bindString(1, String.valueOf(filePath));
					sql.bindString(2, String.valueOf(info.mixi_album));
					sql.bindString(3, String.valueOf(info.mixi_owner));

					// executeInsert runs the delete statement; its return value is ignored.
					sql.executeInsert();
					sql.close();

					List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();

					for (int i = 0; i < list.size(); i++) {
						AlbumPhotoInfo comp = list.get(i);
						// Matching uses ID and mixi_album only, not owner; after list.remove(i)
						// the index is not stepped back, so an element right after a removed match
						// is not checked.
						if(comp.ID.equals(data.ID) && comp.mixi_album.equals(data.mixi_album)){
							list.remove(i);
						}
					}

					mixi_Statics.setFavlist(list);
					break;
				case 0:
					SQLiteStatement sql2 = db.compileStatement(
							"insert into favorite_album values (?,?,?,?,?,?,?);");
					sql2.bindString(1, filePath);
					sql2.bindString(2, info.mixi_album);
					sql2.bindString(3, info.mixi_owner);
					sql2.bindString(4, info.date);
					sql2.bindString(5, info.largeImageUrl);
					sql2.bindString(6, info.thumbnailUrl);
					// The column order must match the seven columns of favorite_album exactly,
					// since the insert names no columns.
					sql2.bindString(7, info.numFavorites);
					sql2.executeInsert();
					sql2.close();

					mixi_Statics.addFavlist(data);
					break;

				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return null;
		}

		@Override
		public void onPostExecute(Integer result) {
			// The dialog is created but never shown, so dismiss here only closes a dialog that was
			// never displayed.
			progress.dismiss();
		}
	}

	private class DeleteSecretTask2 extends AsyncTask<Integer, Void, Integer> {

		private ProgressDialog progress;

		@Override
		public void onPreExecute() {
			progress = new ProgressDialog(me);
			progress.setMessage(getResources().getString(R.string.progress));
			progress.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			db.beginTransaction();

			// table_id is concatenated into the SQL text because a table name cannot be a bound
			// parameter; only id and date are bound. Each checked photo is matched on both id and
			// date, so a row with the same id but another date stays.
			SQLiteStatement sql3 = db.compileStatement("delete from " + table_id + " where id = ? and date = ?");

			for (AlbumPhotoInfo info : check_list) {
				sql3.clearBindings();
				sql3.bindString(1, info.ID);
				sql3.bindString(2, info.date);
				sql3.executeInsert();

				ParamCacheManager.removeLatestData(new String[] { info.ID }, db);
			}

			sql3.close();

			db.setTransactionSuccessful();
			db.endTransaction();


			// This check runs after the loop above has already iterated check_list, so it only
			// guards the second cache removal; the loop itself has already dereferenced the list.
			if (check_list == null || check_list.size() <= 0)
				return null;

			List<String> removeIds = new ArrayList<String>();
			for (AlbumPhotoInfo album : check_list) {
				removeIds.add(album.ID);
			}

			// Cache entries for the checked ids were already removed one by one inside the
			// transaction; this pass removes them again as one batch, outside the transaction.
			ParamCacheManager.removeLatestData(removeIds.toArray(new String[] {}), db);

			return null;
		}

		@Override
		public void onPostExecute(Integer result) {
			progress.dismiss();


			check_count.setText("0");
			// Any pending undo is dropped once a delete finishes, so undo cannot restore deleted
			// rows.
			undoList =  new ArrayList<AlbumPhotoInfo>();
			undoAlbumId = "";
			undoFlg = false;
			undo_img.setImageResource(R.drawable.undo_btn_0);
			deleteIcon.delete.setImageResource(R.drawable.delete_album_0);

			for (AlbumPhotoInfo info : check_list) {

				all_list.remove(info);
			}

			mixi_Statics.all_list = all_list;

			photoSize = all_list.size();

			if (photoSize == 0) {


				// For the secret table, removing the last photo also clears the preferences stored
				// under that table's name.
				getSharedPreferences(table_id, MODE_PRIVATE).edit().clear().commit();

				finish();

				Intent intent = new Intent();
				intent.setClass(me, mixi_Album.class);
				startActivity(intent);
			} else {

				gallery.setAdapter(new GalleryAdapter(photoSize));

				photoPosition = 0;

				gallery.setCurrentItem(photoPosition);

				sTask = new SetPhotoInfo(photoPosition, dateview);
				sTask.execute(0);

			}

			check_list = new ArrayList<AlbumPhotoInfo>();

			Toast.makeText(me, R.string.delete_photo, Toast.LENGTH_SHORT)
					.show();

		}

	}

	// 写真の削除を行う
	private class DeleteTask2 extends AsyncTask<Integer, Integer, Integer> {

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

			// Locking on the activity serializes this whole delete against other code that
			// synchronizes on the same object.
			synchronized (me) {

				db.beginTransaction();
				try {

					for (AlbumPhotoInfo info : check_list) {

						String ID = info.ID;
						String filePath = ID;

						// 全ての端末内非表示アルバムから除外する
						String sql = "select * from album_table";
						Cursor c = db.rawQuery(sql, null);

						if (c != null) {
							if (c.moveToFirst()) {
								do {

									String secret = c.getString(c.getColumnIndex("secret"));
									// Rows of album_table whose secret column is non-empty are
									// skipped, so a photo is removed only from tables of albums
									// with an empty secret.
									if (secret.length() != 0)
										continue;

									StringBuffer query = new StringBuffer();
									query.append("delete from ");
									query.append(c.getString(c
											.getColumnIndex("table_id")));
									query.append(" where id = ?");
									query.append(" and ");
									// The album and owner conditions are written into the text as
									// empty string literals rather than bound, so only rows stored
									// with empty mixi_album and mixi_owner are deleted.
									query.append("mixi_album =\"");
									query.append("");
									query.append("\" and ");
									query.append("mixi_owner =\"");
									query.append("");
									query.append("\";");

									SQLiteStatement sql2 = db
											.compileStatement(query.toString());

									sql2.bindString(1, filePath);
									sql2.execute();
									sql2.close();
								} while (c.moveToNext());
							}
							c.close();
						}

						DatabaseHelper.delete_from_exclusion2(db, filePath);

						// Only when the first parameter is 0 are the media store entry, its
						// thumbnails and the file itself deleted; any other value only removes the
						// photo from this app's tables.
						if (params[0] == 0) {

							try {

								StringBuilder statment = new StringBuilder();
							      statment.append(MediaStore.Images.Media.DATA).append(" = ?");
							      String s = statment.toString();
									// The media store is looked up by exact file path, since the
									// photo ID here is that path. With several matches, only the
									// newest by DATE_TAKEN is used.
									c = cr.query(
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											null,
											s,
											new String[] { filePath },
											MediaStore.Images.ImageColumns.DATE_TAKEN
													+ " DESC");


								if (c != null && c.moveToFirst()) {

									long id = c.getLong(c
											.getColumnIndex(MediaStore.Images.ImageColumns._ID));
									// ミニサムネイルの削除

									String imgPathMINI = "";
									String[] projection1 = new String[] { MediaStore.Images.Thumbnails.DATA };
									Cursor cursor = MediaStore.Images.Thumbnails
											.queryMiniThumbnail(
													cr,
													id,
													MediaStore.Images.Thumbnails.MINI_KIND,
													projection1);

									if (cursor != null) {
										if (cursor.moveToFirst()) {
											imgPathMINI = cursor
													.getString(cursor
															.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
										}
										cursor.close();
									}

									// マイクロサムネイルの削除

									String imgPathMICRO = "";
									String[] projection2 = new String[] { MediaStore.Images.Thumbnails.DATA };
									// queryMiniThumbnail is called again with MICRO_KIND so both
									// thumbnail sizes are found for the same image id.
									cursor = MediaStore.Images.Thumbnails
											.queryMiniThumbnail(
													cr,
													id,
													MediaStore.Images.Thumbnails.MICRO_KIND,
													projection2);
									if (cursor != null) {
										if (cursor.moveToFirst()) {

											imgPathMICRO = cursor
													.getString(cursor
															.getColumnIndex(MediaStore.Images.Thumbnails.DATA));

										}
										cursor.close();
									}

									// An empty path from a missing thumbnail yields a File that
									// does not exist, so nothing is deleted for it.
									File del = new File(imgPathMINI);
									if (del.exists())
										del.delete();

									del = new File(imgPathMICRO);
									if (del.exists())
										del.delete();

									// A failure in deleteThumbs is swallowed so the media store
									// entry and file below are still deleted.
									try {
										DatabaseHelper.deleteThumbs(db, filePath);
									} catch (Exception e) {
									}




									ParamCacheManager.removeLatestData(new String[] {filePath}, db);

									Uri.Builder deleteUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
											.buildUpon();
									Uri uri = ContentUris.appendId(deleteUri,
											id).build();
									cr.delete(uri, null, null);
								}

								// The file is deleted by path even when the media store had no
								// entry for it.
								File file = new File(ID);
								if (file.exists())
									file.delete();

								if (c != null) {
									c.close();
								}

							} catch (Exception e) {
								e.printStackTrace();
							}


						}
					}
					db.setTransactionSuccessful();

				} finally {
					db.endTransaction();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			progress.dismiss();

			ImageCache.Thumbclear();

			check_count.setText("0");
			check_count.setVisibility(View.GONE);
			undoList =  new ArrayList<AlbumPhotoInfo>();
			undoAlbumId = "";
			undoFlg = false;
			undo_img.setImageResource(R.drawable.undo_btn_0);
			deleteIcon.delete.setImageResource(R.drawable.delete_album_0);

			// check_list is still the old list here; it is replaced only after all_list has been
			// pruned and the pager rebuilt.
			for (AlbumPhotoInfo info : check_list) {
				all_list.remove(info);
			}

			mixi_Statics.all_list = all_list;

			photoSize = all_list.size();

			// When no photos remain the activity closes and the album list opens instead of
			// showing an empty pager.
			if (photoSize == 0) {
				finish();
				Intent intent = new Intent();
				intent.setClass(me, mixi_Album.class);
				startActivity(intent);
			} else {

				// A new adapter is set because the page count changed; the view then returns to
				// the first photo.
				gallery.setAdapter(new GalleryAdapter(photoSize));

				photoPosition = 0;


				gallery.setCurrentItem(photoPosition);
				sTask = new SetPhotoInfo(photoPosition, dateview);
				sTask.execute(0);
			}

			check_list =  new ArrayList<AlbumPhotoInfo>();

			Toast.makeText(me, R.string.delete_photo, Toast.LENGTH_SHORT)
					.show();

		}
	}

}
