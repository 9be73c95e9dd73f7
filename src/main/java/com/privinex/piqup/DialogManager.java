/*
 * Builds and shows AlertDialogs for the app: one-, two- and three-button prompts, vertical item
 * lists that pass a tap on to one of the caller's listeners, an exit prompt, and flows that remove
 * a photo from album tables. Every dialog method replaces the shared static builder before setting
 * it up and showing it, so the builder only ever holds the latest dialog's setup. The removal
 * paths first read album_table to find each album table holding a row with the photo's id,
 * mixi_album and mixi_owner. They then delete those rows in one transaction on a new thread while
 * a progress dialog is shown. The exit prompt clears cached statics and runs a backup task whose
 * completion may start the upload service before the activity is finished.
 */
package com.privinex.piqup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cf.yahoo.android.yconnect.YahooConnect;
import com.privinex.piqup.asynctask.CreateBackUpTask;
import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.ExtSecretDatabaseUtils;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.manager.YahooBoxManager;
import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.DeviceAlbumInfo;
import com.privinex.piqup.mixi.mixi_Album_Directory3;
import com.privinex.piqup.mixi.mixi_Statics;
import com.privinex.piqup.service.YBoxUploadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogManager {
	/**
	 * Set by DeleteTask and DeleteTask2 to the calling activity; DeleteTask2's worker thread reads
	 * it after its deletes to decide whether to reload a list, so a later call from another
	 * activity before that thread ends changes which activity it checks.
	 */
	static Activity me;
	/**
	 * Shared by every dialog method and reassigned at the start of each, so it only describes the
	 * most recently requested dialog.
	 */
	private static AlertDialog.Builder builder;
	/**
	 * Assigned in delete_from_album before it inflates the album picker layout.
	 */
	private static LayoutInflater inflater;


	/**
	 * The listener passed as image runs when OK is tapped; create() builds a dialog that is not
	 * kept, and show() builds and displays the one the user sees.
	 */
	public static void alert(Context context, String text, DialogInterface.OnClickListener image){
		builder = new AlertDialog.Builder(context);
		builder.setMessage(text);
		builder.setPositiveButton("OK", image);
		builder.create();
		builder.show();
	}

	/**
	 * 2つボタンがあるダイアログを生成
	 * @param context Context
	 * @param text ダイアログのメッセージ
	 * @param ok_list positiveボタンのリスナー
	 * @param ok_string positiveボタンのタイトル
	 * @param cancel_list negativeボタンのリスナー
	 * @param cancel_string negativeボタンのタイトル
	 */
	public static void Dialog_twobtn(Context context, String text,
			String ok_string, DialogInterface.OnClickListener ok_list,
			String cancel_string, DialogInterface.OnClickListener cancel_list ){
		builder = new AlertDialog.Builder(context);
		builder.setMessage(text);
		builder.setPositiveButton(ok_string, ok_list);
		builder.setNegativeButton(cancel_string, cancel_list);
		builder.create();
		builder.show();
	}

	/**
	 * 3つボタンがあるダイアログを生成
	 * @param context Context
	 * @param text ダイアログのメッセージ
	 * @param ok_list positiveボタンのリスナー
	 * @param ok_string positiveボタンのタイトル
	 * @param neutral_list neutralボタンのリスナー
	 * @param neutral_string neutralボタンのタイトル
	 * @param cancel_list negativeボタンのリスナー
	 * @param cancel_string negativeボタンのタイトル
	 */
	public static void Dialog_threebtn(Context context, String text,
			String ok_string, DialogInterface.OnClickListener ok_list,
			String neutral_string, DialogInterface.OnClickListener neutral_list,
			String cancel_string, DialogInterface.OnClickListener cancel_list){
		builder = new AlertDialog.Builder(context);
		builder.setMessage(text);
		builder.setPositiveButton(ok_string, ok_list);
		builder.setNegativeButton(cancel_string, cancel_list);
		builder.setNeutralButton(neutral_string, neutral_list);
		builder.create();
		builder.show();
	}

	/**
	 * 2つボタンがあるダイアログを生成
	 * @param context Context
	 * @param first_string 一つ目のボタンのタイトル
	 * @param first_list 一つ目のボタンのリスナー
	 * @param second_string 二つ目のボタンのタイトル
	 * @param second_list 二つ目のボタンのリスナー
	 */
	public static void Dialog_twobtn_vertical(Context context, final String first_string,
			final DialogInterface.OnClickListener first_list,
			final String second_string, final DialogInterface.OnClickListener second_list){
		// The two labels become list items in array order, and there are no buttons.
		builder = new AlertDialog.Builder(context);

		String[] select = {first_string,second_string};
		// Index 0 goes to first_list and 1 to second_list; each listener receives the same dialog
		// and which value the list produced.
		builder.setItems(select, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					first_list.onClick(dialog, which);
					break;
				case 1:
					second_list.onClick(dialog, which);
					break;
				default:
					break;
				}
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * 3つボタンがあるダイアログを生成
	 * @param context Context
	 * @param first_string 一つ目のボタンのタイトル
	 * @param first_list 一つ目のボタンのリスナー
	 * @param second_string 二つ目のボタンのタイトル
	 * @param second_list 二つ目のボタンのリスナー
	 * @param third_string 三つ目のボタンのタイトル
	 * @param third_list 三つ目のボタンのリスナー
	 */
	public static void Dialog_threebtn_vertical(Context context,final String first_string,
			final DialogInterface.OnClickListener first_list,
			final String second_string, final DialogInterface.OnClickListener second_list,
			final String third_string, final DialogInterface.OnClickListener third_list){
		builder = new AlertDialog.Builder(context);

		String[] select = {first_string,second_string,third_string};

		// Same mapping as the two-item version, extended with index 2 going to third_list.
		builder.setItems(select, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					first_list.onClick(dialog, which);
					break;
				case 1:
					second_list.onClick(dialog, which);
					break;
				case 2:
					third_list.onClick(dialog, which);
					break;
				default:
					break;
				}
			}
		});
		builder.create();
		builder.show();
	}


	/**
	 * アプリ終了ダイアログの生成
	 * @param activity Activity
	 * @param db SQLiteDatabase
	 */
	public static void Dialog_finish(final Activity activity, final SQLiteDatabase db){
			// 終了ダイアログの時間経過設定
			ParamCacheManager.resetTimeExpired();
			// The timer reset above runs as soon as the prompt is requested, whether or not the
			// user then confirms.
			builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getResources().
					getString(R.string.apli_finish));
			builder.setPositiveButton(
					activity.getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// On confirm, in-memory state is reset first: cached lists in mixi_Statics are
					// replaced with new empty collections and counters and flags go back to zero
					// or false, so nothing from this session is carried in those fields.
					ParamCacheManager.setInitFlg(
							false);
					ParamCacheManager.clearLatestList();
					ExtDatabaseUtils.close();
					ExtSecretDatabaseUtils.close();
					mixi_Statics.check_list = new ArrayList<>();
					mixi_Statics.checkID = new ArrayList<>();
					mixi_Statics.all_list = new ArrayList<>();
					mixi_Statics.imgCmtList = new ArrayList<>();
					mixi_Statics.missList = new ArrayList<>();
					mixi_Statics.missListId = new ArrayList<>();
					mixi_Statics.thumList = new HashMap<>();
					mixi_Statics.listposition = 0;
					mixi_Statics.getMode = false;
					mixi_Statics.setWallpaper = false;
					mixi_Statics.deviceImageCount = 0;
					// Runs after CreateBackUpTask completes; backupResult is not read, and every
					// branch ends by finishing the activity.
					CreateBackUpTask.BackupInterface listener = new CreateBackUpTask.BackupInterface(){
						@Override
						public void onBackupStart() {}
						@Override
						public void onBackupFinish(boolean backupResult) {
							Context context = activity.getApplicationContext();
							// The upload check is skipped entirely while YBoxUploadService is
							// already running.
							if(!Util.isServiceRunning(context, YBoxUploadService.class.getCanonicalName())){
								YahooConnect yc = new YahooConnect();
								long backup_date = yc.getLastBackupTime(activity.getApplicationContext());
								SharedPreferences dPre = activity.getSharedPreferences("yconnect2", 0);
								SharedPreferences.Editor editor = dPre.edit();
								String backup_time = dPre.getString("ybox_backup_term", "");
								// Takes one or two leading digits from the stored backup term as a
								// day count, for example "7 days" gives "7" and "14 days" gives
								// "14"; an empty or non-numeric term gives no match.
								Pattern pattern = Pattern.compile("^([0-9]{1,2})");
								Matcher matcher = pattern.matcher(backup_time);
								boolean auto_upload_onoff = dPre.getBoolean("ybox_auto_upload_onoff", false);
								boolean ybox_force_backup_flg = dPre.getBoolean("ybox_force_backup_flg", false);
								boolean find_flg = matcher.find();
								// An upload is considered when auto upload is on and the term has
								// a day count, or when the force flag is set regardless of the
								// term.
								if((auto_upload_onoff && find_flg) || ybox_force_backup_flg){
									String match_str = "";
									if(find_flg){
										match_str = matcher.group();
									}
									if(Util.checkStr(match_str) || ybox_force_backup_flg){
										boolean timer_flg = false;
										if(Util.checkStr(match_str)){
											//「または上記設定した期間を超えてはじめて復帰したタイミング」の場合はフラグを立てる
											// 現在時刻-前回バックアップした時間が設定した時間(日)×1日のミリ秒以上の場合は時間超えてる
											long time = 86400 * Integer.parseInt(match_str) * 1000L;
											// With a last backup at time T and a 7-day term, the
											// timer trips once the current time reaches T +
											// 604,800,000 ms.
											if(System.currentTimeMillis() >= backup_date + time){
												timer_flg = true;
											}else{
												timer_flg = false;
											}
										}
										if(timer_flg || ybox_force_backup_flg){
											// At least one directory must be returned; a null or
											// empty result means nothing is uploaded.
											List<String> dirs = ExtDatabaseUtils.getYBoxDirs();
											if(dirs != null && dirs.size()>0){
												// An absent YBOXBACKUP preference counts as enabled.
												boolean yboxBackupFlg = dPre.getBoolean("YBOXBACKUP", true);
												if(yboxBackupFlg){
													Pair<String, String> tokens = YahooConnect.getTokens(context);
													YahooBoxManager.refreshToken(context);
													// The tokens checked here are the pair read before
													// refreshToken was called; both must pass checkStr
													// before the service starts.
													if(Util.checkStr(tokens.first) && Util.checkStr(tokens.second)){
														// アップロード済みのフラグを解除しとく
														editor.putBoolean("ybox_force_backup_flg", false).commit();
														yc.setLastBackupTime(activity.getApplicationContext(), System.currentTimeMillis());
														// checkonly false is passed as an extra to the
														// upload service that is started here.
														Intent intent = new Intent(activity.getApplicationContext(), YBoxUploadService.class);
														intent.putExtra("checkonly", false);
														activity.startService(intent);
														IntentFilter filter = new IntentFilter("YBOX_UPLOAD_COMPLETE");
														filter.addAction("YBOX_RELOGIN") ;
													}
												}
											}
										}
									}
								}
							}
							// Finishes the activity on every path through this callback, after any
							// upload start.
							activity.finish();
							System.gc();
						}
					};

					// The backup runs on db through the task; the listener above is how its
					// completion finishes the activity.
					CreateBackUpTask task = new CreateBackUpTask(db,listener);
					task.execute(0);
				}
			});
			builder.setNegativeButton(activity.getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				// Cancel does nothing beyond the dialog's default dismissal.
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create();
			builder.show();
	}


	/**
	 * アルバムフィルターを解除する消去ダイアログを生成
	 * @param activity Activity
	 * @param info 削除する画像の情報
	 * @param table_id アルバムフィルターの番号
	 * @param db SQLiteDatabase
	 */
	public static void delete_from_album(final Activity activity,
			final AlbumPhotoInfo info, final String table_id,final SQLiteDatabase db){
		String title = activity.getResources().getString(R.string.delete_album_choice);
		builder = new AlertDialog.Builder(activity);
		builder.setMessage(title);
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.delete_from_album, null);
		// アルバム数分回す
		final ArrayList<DeviceAlbumInfo> list = new ArrayList<DeviceAlbumInfo>();
		// The lookup runs on the calling thread inside a transaction; the transaction is ended in
		// finally even if a query throws.
		try{
			//いったんデータをすべて取得
			ArrayList<DeviceAlbumInfo> albumlist = new ArrayList<DeviceAlbumInfo>();
			db.beginTransaction();
			String query = "select * from album_table";
			// Columns are read by position, column 0 as the album name and column 1 as the table
			// name, so album_table's column order matters here.
			Cursor c = db.rawQuery(query, null);
			if(c.moveToFirst()){
				do{
					String name = c.getString(0);
					String id = c.getString(1);
					DeviceAlbumInfo album = new DeviceAlbumInfo(name,id);
					albumlist.add(album);
				}while(c.moveToNext());
			}
			c.close();
			for(int i=0;i<albumlist.size();i++){
				DeviceAlbumInfo album = albumlist.get(i);
				// The table name comes from album_table data and is concatenated into the SQL
				// because identifiers cannot be bound; the three photo values are bound as
				// strings.
				query = "select * from " + album.table_id + " where id=? and mixi_album=? and mixi_owner=?;";
				c = db.rawQuery(query, new String[]{String.valueOf(info.ID), String.valueOf(info.mixi_album), String.valueOf(info.mixi_owner)});
				// An album is added once if it holds any matching row, so list keeps album_table
				// order and only albums that contain the photo.
				if(c.moveToFirst()){
					list.add(album);
				}
				c.close();
			}
			db.setTransactionSuccessful();

		}finally{
			db.endTransaction();
		}

		final ListView listview = (ListView)layout.findViewById(R.id.dialog_albumlist);
		// One flag per row, shared by the adapter, the row click listener and the delete button,
		// all indexed by list position.
		final boolean[] checkedAlbums = new boolean[list.size()];
		AlbumCheckAdapter adapter = new AlbumCheckAdapter(activity,R.layout.name_checkbox,list,checkedAlbums);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				CheckBox check = (CheckBox)view.findViewById(R.id.list_item_check);
				// The stored flag is toggled first and then copied to the checkbox; getView reads
				// the same array, so recycled rows redraw with the right state.
				checkedAlbums[position] = !checkedAlbums[position];
				check.setChecked(checkedAlbums[position]);
			}
		});

		builder.setView(layout);
		// The positive slot carries the cancel label and does nothing; the delete action sits in
		// the negative slot.
		builder.setPositiveButton(
				activity.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.setNegativeButton(
				activity.getResources().getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// If nothing is checked, deletelist is empty and DeleteTask commits an
						// empty transaction and just dismisses its progress dialog.
						ArrayList<DeviceAlbumInfo> deletelist = new ArrayList<DeviceAlbumInfo>();
						// Reads the checked state recorded per position, so rows that are off
						// screen or scrolled still map to the matching entry in list.
						for(int i=0;i<listview.getCount();i++){
							if(checkedAlbums[i]){
								deletelist.add(list.get(i));
							}
						}
						DeleteTask(activity, deletelist, info, table_id, db);
					}
				});
		builder.create();
		builder.show();
	}

	/**
	 * Shows a progress dialog, then deletes the photo's rows from each selected album table on a
	 * new thread inside one transaction.
	 */
	private static void DeleteTask(final Activity activity,
			final ArrayList<DeviceAlbumInfo> list, final AlbumPhotoInfo info,
			final String table_id,final SQLiteDatabase db) {
		me = activity;
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage(activity.getString(R.string.progress));
		progress.show();
		final Runnable runnable =new Runnable(){
			@Override
			public void run(){
				db.beginTransaction();
				try{
					for(int i=0;i<list.size();i++){
						DeviceAlbumInfo album = list.get(i);
						//お気に入りから抜く場合
						if(album.table_id.equals("favorite_album")){
							List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();
							for(int j=0;j<list.size();j++){
								AlbumPhotoInfo comp = list.get(j);
								if(comp.ID.equals(info.ID) && comp.mixi_album.equals(info.mixi_album)){
									list.remove(j);
									break;
								}
							}
							mixi_Statics.setFavlist(list);
						}
						if(table_id!=null){
							if(table_id.equals(album.table_id)){
							}
						}
						StringBuffer query = new StringBuffer();
						query.append("delete from " + album.table_id);
						query.append(" where id =?");
						query.append(" and mixi_album =?");
						query.append(" and mixi_owner =?");
						query.append(";");
						// A statement is compiled for each album because the table name differs
						// per album; the photo's three values are bound in the same order as the
						// placeholders.
						SQLiteStatement stmt = db.compileStatement(query.toString());
						stmt.bindString(1, String.valueOf(info.ID));
						stmt.bindString(2, String.valueOf(info.mixi_album));
						stmt.bindString(3, String.valueOf(info.mixi_owner));
						stmt.executeInsert();
					}
					// All albums' deletes commit together; if any statement throws, endTransaction
					// runs without success and every delete in this pass is rolled back, while the
					// progress dialog is still dismissed.
					db.setTransactionSuccessful();
				}finally{
					db.endTransaction();
					progress.dismiss();
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * 画像を登録されているアルバムフィルターやお気に入りから削除する
	 * @param activity Activity
	 * @param info 削除する画像の情報
	 * @param db SQLiteDatabase
	 */
	public static void DeleteTask2(final Activity activity,
			final AlbumPhotoInfo info, final SQLiteDatabase db) {
		// Removes the photo from every album table that holds it, without asking which; the
		// progress dialog is shown before the lookup, which runs on the calling thread before the
		// worker starts.
		me = activity;
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage("処理中...");
		progress.show();
		final ArrayList<DeviceAlbumInfo> list = new ArrayList<DeviceAlbumInfo>();
		try{
			//いったんデータをすべて取得
			ArrayList<DeviceAlbumInfo> albumlist = new ArrayList<DeviceAlbumInfo>();
			// Same lookup as delete_from_album: album_table columns 0 and 1, then a matching-row
			// check per album table.
			db.beginTransaction();
			String query = "select * from album_table";
			Cursor c = db.rawQuery(query, null);
			if(c.moveToFirst()){
				do{
					String name = c.getString(0);
					String id = c.getString(1);
					DeviceAlbumInfo album = new DeviceAlbumInfo(name,id);
					albumlist.add(album);
				}while(c.moveToNext());
			}
			c.close();
			for(int i=0;i<albumlist.size();i++){
				DeviceAlbumInfo album = albumlist.get(i);
				query = "select * from " + album.table_id + " where id=? and mixi_album=? and mixi_owner=?;";
				c = db.rawQuery(query, new String[]{String.valueOf(info.ID), String.valueOf(info.mixi_album), String.valueOf(info.mixi_owner)});
				if(c.moveToFirst()){
					list.add(album);
				}
				c.close();
			}
			db.setTransactionSuccessful();

		}finally{
			db.endTransaction();
		}
		final Runnable runnable =new Runnable(){
			@Override
			public void run(){
				db.beginTransaction();
				try{
					// The deletes and favorite handling match DeleteTask, committed as one
					// transaction.
					for(int i=0;i<list.size();i++){
						DeviceAlbumInfo album = list.get(i);
						//お気に入りから抜く場合
						if(album.table_id.equals("favorite_album")){
							List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();
							for(int j=0;j<list.size();j++){
								AlbumPhotoInfo comp = list.get(j);
								if(comp.ID.equals(info.ID) && comp.mixi_album.equals(info.mixi_album)){
									list.remove(j);
									break;
								}
							}
							mixi_Statics.setFavlist(list);
						}
						StringBuffer query = new StringBuffer();
						query.append("delete from " + album.table_id);
						query.append(" where id =?");
						query.append(" and mixi_album =?");
						query.append(" and mixi_owner =?");
						query.append(";");
						SQLiteStatement stmt = db.compileStatement(query.toString());
						stmt.bindString(1, String.valueOf(info.ID));
						stmt.bindString(2, String.valueOf(info.mixi_album));
						stmt.bindString(3, String.valueOf(info.mixi_owner));
						stmt.executeInsert();
					}
					db.setTransactionSuccessful();
				}finally{
					db.endTransaction();
					progress.dismiss();
				}
				// mixi_Album_Directory3から呼ばれた場合は全画像リストからも削除して再読み込みする
				if (me instanceof mixi_Album_Directory3) {
					// Reached only when the try block did not throw. It removes the first all_list
					// entry equal to info, then posts ResetLoad to the activity's handler so the
					// reload is run by that handler rather than by this worker thread.
					for (int i = 0; i < mixi_Statics.all_list.size(); i++) {
						AlbumPhotoInfo comp = mixi_Statics.all_list.get(i);
						if (comp.equals(info)) {
							mixi_Statics.all_list.remove(i);
							break;
						}
					}
					((mixi_Album_Directory3) me).handler.post(new Runnable() {
						@Override
						public void run() {
							((mixi_Album_Directory3) me).ResetLoad();
						}
					});
				}
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Draws one name_checkbox row per album, with the check state taken from a caller-owned array
	 * that must be at least as long as the album list.
	 */
	private static class AlbumCheckAdapter extends ArrayAdapter<DeviceAlbumInfo>{
		private int textres;
		private ArrayList<DeviceAlbumInfo> array;
		private boolean[] checked;
		private android.view.LayoutInflater inflater;

		public AlbumCheckAdapter(android.content.Context context,
				int textViewResourceId,
				java.util.ArrayList <DeviceAlbumInfo> objects, boolean[] checked) {
			super(context, textViewResourceId, objects);
			this.textres = textViewResourceId;
			this.array = objects;
			this.checked = checked;
			this.inflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent){
			View v = convertview;
			DeviceAlbumInfo item = array.get(position);
			// A recycled row is reused instead of inflated again, so both the text and the check
			// state are set on every call to clear the previous row's values.
			if (v == null) {
				v = inflater.inflate(textres, null);
			}

			TextView title = (TextView) v.findViewById(R.id.list_item_text);
			title.setText(item.album_name);
			((CheckBox) v.findViewById(R.id.list_item_check)).setChecked(checked[position]);

			return v;
		}
	}
}
