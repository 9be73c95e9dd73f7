package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public class mixi_DisplayImageAlbum3 extends AdActivity implements View.OnTouchListener {
	private int photoPosition;

	private int size;
	private boolean favorite[] = null;
	private int photoSize;
	private ViewPager gallery;
	private GridDeviceTagDisplayImageAlbum2 currentView;
	private ImageView addfav;
	private TextView dateview;
	private String table_id;
	private Object objLock1 = new Object();
	private Activity me;
	// ハンドル
	public Handler handler = new Handler();
	private List<AlbumPhotoInfo> all_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	public List<AlbumPhotoInfo> check_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	public String secret = "";

	/**
	* ステップ①　のちに重い地点を非同期で処理する
	* */
	private class SetPhotoInfo extends AsyncTask<Integer, Void, Integer> {

		private int SUCCESS = 0;

		private int ERROR = 1;

		private AlbumPhotoInfo info;
		private int position;
		private TextView dateview;

		public SetPhotoInfo(int pos, TextView dateview) {
			this.position = pos;
			this.dateview = dateview;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A position outside all_list leaves info null; onPostExecute then hits the
			// NullPointerException branch and shows an empty date.
			if (all_list.size() - 1 < position || position < 0) {
				return;
			} else {
				info = all_list.get(position);
			}

			// With a non-empty secret the date is reread from the album table before the view is
			// reset.
			if (secret != null && secret.length() != 0) {
				info.date = DatabaseHelper.getAlbumDate(db, table_id, info.ID);
			}

			addfav.setBackgroundResource(R.drawable.add_fav_btn);
			dateview.setText("");
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			// objLock1 serialises these tasks so two pages never build the shared favourite cache
			// at the same time.
			synchronized (objLock1) {

				try {
					// The list may have shrunk since onPreExecute, so the bounds check is repeated
					// under the lock; a stale position returns ERROR instead of throwing.
					if (all_list.size() - 1 < position || position < 0) {
						return ERROR;
					}
					AlbumPhotoInfo info = all_list.get(position);

					// The favourite cache is built once from favorite_album and stored in
					// mixi_Statics; later tasks reuse it until it is reset elsewhere.
					if (mixi_Statics.getFavlist() == null) {
						List<AlbumPhotoInfo> favoriteList = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
						try {
							Cursor cur = db.rawQuery("select distinct * from favorite_album order by date DESC", null);
							if (cur != null) {
								if (cur.moveToFirst()) {
									do {
										// A cancelled task returns -1 before the cache is stored,
										// so a partly read list is never published.
										if (isCancelled()) {
											return -1;
										}
										String id = cur.getString(cur.getColumnIndex("id"));
										if (id != null) {
											favoriteList.add(new AlbumPhotoInfo(
													id, "", 0));
										}
									} while (cur.moveToNext());
								}
								if (!cur.isClosed()) {
									cur.close();
								}
								cur = null;
							}
							mixi_Statics.setFavlist(favoriteList);
						} catch (IllegalStateException e) {
							return ERROR;
						}
					}
					List<AlbumPhotoInfo> favoriteList = mixi_Statics.getFavlist();
					if (favoriteList != null && favoriteList.size() > 0) {
						for (int all_index = 0; all_index < favoriteList.size(); all_index++) {
							AlbumPhotoInfo favinfo = favoriteList.get(all_index);
							// Each pass clears the flag for this position; only a matching entry
							// sets it back to true, on the UI thread.
							favorite[position] = false;
							// A match needs both ID and mixi_album to be equal, so the same ID in
							// another album does not count.
							if (favinfo.ID.equals(info.ID) && favinfo.mixi_album.equals(info.mixi_album)) {
								handler.post(new Runnable() {
									public void run() {
										addfav.setBackgroundResource(R.drawable.add_fav_btn_on);
										favorite[position] = true;
									}
								});
								break;
							}
						}
					}
				} catch (Exception e) {
					return ERROR;
				}
				return SUCCESS;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			String strdate = "";
			try {
				String date = info.date;
				// date must hold at least twelve digits as yyyyMMddHHmm, e.g. "201204151830" gives
				// Sunday 15 April 2012, 18:30; Calendar months start at 0, hence the minus one.
				GregorianCalendar g = new GregorianCalendar(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)));
				switch (g.get(GregorianCalendar.DAY_OF_WEEK)) {
				case GregorianCalendar.MONDAY:// 月曜日
					strdate = getString(R.string.monday_jp);
					break;
				case GregorianCalendar.TUESDAY:// 火曜日
					strdate = getString(R.string.tuesday_jp);
					break;
				case GregorianCalendar.WEDNESDAY:// 水曜日
					strdate = getString(R.string.wednesday_jp);
					break;
				case GregorianCalendar.THURSDAY:// 木曜日
					strdate = getString(R.string.thursday_jp);
					break;
				case GregorianCalendar.FRIDAY:// 金曜日
					strdate = getString(R.string.friday_jp);
					break;
				case GregorianCalendar.SATURDAY:// 土曜日
					strdate = getString(R.string.saturday_jp);
					break;
				case GregorianCalendar.SUNDAY:// 日曜日
					strdate = getString(R.string.Sunday_jp);
					break;
				}
				// A shorter or null date string is caught below and leaves the view blank instead
				// of failing.
				dateview.setText(date.substring(0, 4)
						+ me.getResources().getString(R.string.year)
						+ date.substring(4, 6)
						+ me.getResources().getString(R.string.month)
						+ date.substring(6, 8)
						+ me.getResources().getString(R.string.day)
						+ " (" + strdate + ") " + date.substring(8, 10) + ":"
						+ date.substring(10, 12));

			} catch (CursorIndexOutOfBoundsException e) {
				dateview.setText("");
			} catch (StringIndexOutOfBoundsException e) {
				dateview.setText("");
			} catch (NullPointerException e) {
				dateview.setText("");
			}

		}
	}
	private List<AlbumPhotoInfo> undoList = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	private String undoAlbumId = "";
	private boolean undoArchiveflg = false;
	private boolean undoFlg = false;
	private ImageView undo_img;

	// undo処理を実行する
	private class UndoTask extends AsyncTask<Integer, Integer, Integer> {
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(me);
			progress.setMessage(me.getResources()
					.getString(R.string.progress));
			progress.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... arg0) {
			// Locking on the activity keeps this undo from running alongside other work that also
			// locks on it.
			synchronized (me) {
				// All deletes run in one transaction, so either every undone entry is removed or
				// none is.
				db.beginTransaction();
				try {
					for(AlbumPhotoInfo info : undoList){
						String filePath = String.valueOf(info.ID);

						StringBuffer buff = new StringBuffer();
						buff.append("delete from ");
						buff.append(undoAlbumId);
						buff.append(" where ");
						buff.append("id");
						buff.append(" =");
						buff.append("?");
						buff.append(" and ");
						buff.append("mixi_album");
						buff.append(" =");
						// The empty mixi_album and mixi_owner values limit the delete to rows
						// whose two columns hold empty strings.
						buff.append("\"");
						buff.append("\"");
						buff.append(" and ");
						buff.append("mixi_owner");
						buff.append(" =");
						buff.append("\"");
						buff.append("\"");
						buff.append(";");

						SQLiteStatement sql = db.compileStatement(buff
								.toString());
						// Only the ID is bound as a parameter; the table name comes from
						// undoAlbumId as it stands.
						sql.bindString(1, filePath);

						sql.execute();
						sql.close();

						// When the undone action also archived, the same rows are removed from
						// exclusion as well.
						if (undoArchiveflg) {
							StringBuffer buff2 = new StringBuffer();
							buff2.append("delete from ");
							buff2.append("exclusion");
							buff2.append(" where ");
							buff2.append("id");
							buff2.append(" =");
							buff2.append("?");
							buff2.append(" and ");
							buff2.append("mixi_album");
							buff2.append(" =");
							buff2.append("\"");
							buff2.append("\"");
							buff2.append(" and ");
							buff2.append("mixi_owner");
							buff2.append(" =");
							buff2.append("\"");
							buff2.append("\"");
							buff2.append(";");

							SQLiteStatement sql2 = db.compileStatement(buff2
									.toString());
							sql2.bindString(1, filePath);

							sql2.execute();
							sql2.close();
						}
					}
					db.setTransactionSuccessful();
					return null;
				} finally {
					db.endTransaction();
				}

			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progress.dismiss();

			// The count is read after the transaction has ended, so it reflects the deletes.
			Cursor cur1 = db.rawQuery("select distinct * from " + undoAlbumId, null);
			if (cur1 != null) {
				String count = String.valueOf(cur1.getCount());
				cur1.close();
				currentView.cnt.setText(count);
			}

			// 以下リストを初期化
			check_list = new ArrayList<AlbumPhotoInfo>();
			undoList = new ArrayList<AlbumPhotoInfo>();
			undoAlbumId = "";
			undoFlg = false;
			undo_img.setImageResource(R.drawable.undo_btn_0);
			// The flag is cleared before the test below, so the adapter reset under it does not
			// run.
			undoArchiveflg = false;
			if (undoArchiveflg) {
				gallery.setAdapter(new GalleryAdapter(photoSize));
				photoPosition = 0;
				gallery.setCurrentItem(photoPosition);
			}

			// とりあえず初期処理を動かす
			InitialView loader = new InitialView();
			loader.execute(0);
			Toast.makeText(me, R.string.undo_result, 0).show();
		}

	}

}
