/*
 * Lets the user pick a target album from a spinner. The spinner is filled by querying album_table
 * for albums with an empty secret other than the source, skipping four fixed special tables. After
 * a confirmation alert, run executes on a new thread. In one transaction it copies the source rows
 * whose id is not yet in the target, then deletes all source rows. The result goes back through a
 * Handler that hides the progress bar, shows a toast and dismisses the dialog.
 */
package com.privinex.piqup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * アルバム間データ移動Dialog。
 * このアルバムの写真を選んだアルバムへ移す(移動先に既にある写真は重ねない)。
 * 移動先はパスワードなしの通常アルバムのみ。
 */
public class AlbumDataMoveDialog extends Dialog implements Runnable {
	private SQLiteDatabase mDB;
	/** 移動元のテーブル */
	private String mTableId;
	/** 移動先のテーブル */
	private String mDstTableId;

	private Spinner movetopath;						// 移動先アルバム
	private ProgressBar progress_bar;				// 移動中の表示
	private Button moveto_btn;						// 移動ボタン
	private Button cancel_btn;						// キャンセルボタン
	/**
	 * Created on the thread that builds the dialog, so posted results run on that UI thread.
	 */
	private Handler mHandler = new Handler();

	/** 移動先の候補(table_id) */
	private List<String> tableIds = new ArrayList<String>();

	public AlbumDataMoveDialog(Context context, SQLiteDatabase db, String table_id, final String albumName) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.albumdatamove);
		mDB = db;
		mTableId = table_id;

		movetopath = (Spinner) findViewById(R.id.movetopath);
		progress_bar = (ProgressBar) findViewById(R.id.progressBar);
		moveto_btn = (Button) findViewById(R.id.moveto_btn);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);

		// 移動先の候補: 自分以外のパスワードなしのアルバム
		List<String> names = new ArrayList<String>();
		Cursor c = db.rawQuery("select * from album_table where secret = ? and table_id != ?",
				new String[] { "", table_id });
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String id = c.getString(c.getColumnIndex("table_id"));
					if ("decopic_album_table".equals(id) || "favorite_album".equals(id)
							|| "video_secret_album_table".equals(id) || "video_album_table".equals(id)) {
						// continue in a do-while jumps to the loop condition, so moveToNext still
						// runs for skipped rows.
						continue;
					}
					String name = c.getString(c.getColumnIndex("album_name"));
					// A name starting with "@@" is stored URL-encoded. For example "@@a%20b"
					// becomes "a%20b" once every "@@" is removed, then decodes to "a b".
					if (name.length() > 1 && "@@".equals(name.substring(0, 2))) {
						name = URLDecoder.decode(name.replace("@@", ""));
					}
					tableIds.add(id);
					names.add(name);
				} while (c.moveToNext());
			}
			c.close();
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		movetopath.setAdapter(adapter);
		// With no candidate album the move button stays disabled.
		moveto_btn.setEnabled(tableIds.size() > 0);

		moveto_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int position = movetopath.getSelectedItemPosition();
				// This covers the -1 the spinner returns when nothing is selected.
				if (position < 0 || position >= tableIds.size()) {
					return;
				}
				// Set before the confirmation, because run reads it later on the worker thread.
				mDstTableId = tableIds.get(position);

				String title = albumName;
				if (title != null && title.length() > 1 && "@@".equals(title.substring(0, 2))) {
					title = URLDecoder.decode(title.replace("@@", ""));
				}
				new AlertDialog.Builder(getContext())
						.setTitle(title)
						.setMessage(R.string.confirm_move_alert)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 移動中はボタンを押せなくする
								moveto_btn.setEnabled(false);
								cancel_btn.setEnabled(false);
								progress_bar.setIndeterminate(true);
								progress_bar.setVisibility(View.VISIBLE);
								new Thread(AlbumDataMoveDialog.this).start();
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.create().show();
			}
		});
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}

	/**
	 * 移動元の写真を移動先へ移して、移動元を空にする
	 */
	@Override
	public void run() {
		boolean ret = false;
		mDB.beginTransaction();
		try {
			// Table names come from album_table and are joined into the SQL. The insert has no
			// column list, so the two tables must have the same columns in the same order.
			mDB.execSQL("insert into " + mDstTableId + " select distinct * from " + mTableId
					+ " where id not in (select id from " + mDstTableId + ")");
			// The delete runs in the same transaction as the copy, so a failure in either step
			// leaves the source rows in place.
			mDB.execSQL("delete from " + mTableId);
			mDB.setTransactionSuccessful();
			ret = true;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// Without setTransactionSuccessful, endTransaction rolls back both statements.
			mDB.endTransaction();
		}

		// A final copy is needed so the UI runnable can read the result.
		final boolean result = ret;
		mHandler.post(new Runnable() {
			public void run() {
				progress_bar.setVisibility(View.GONE);
				Toast.makeText(getContext(),
						result ? R.string.album_data_move_success : R.string.album_data_move_failed,
						Toast.LENGTH_SHORT).show();
				dismiss();
			}
		});
	}
}
