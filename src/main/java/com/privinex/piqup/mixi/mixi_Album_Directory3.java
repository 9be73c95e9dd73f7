/*
 * Shows the photos of one album in a four-column grid with day headings, and lets the user select
 * photos and then file, remove, delete, release, print or share them. LoadTask reads and sorts the
 * photos in the background and builds the cell list. AlbumGridAdapter binds GridAlbum2 cells and
 * queues their thumbnails on a private HandlerThread. The cells call back into addImageID,
 * delImageID, dateClick and displayImage, which change the shared check_list and gridList. The row
 * of GridDeviceTagAlbum2 tiles built by setAlbumList drives setSelect and the action methods;
 * these start AsyncTasks that write to SQLite, most of them on a copy of the selection, then
 * usually clear the selection and often reload through ResetLoad. seiriMode and uploadMode exclude
 * each other, and selections, scroll position and photo lists reach other screens through
 * mixi_Statics.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Def;
import com.privinex.piqup.DialogManager;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.HelpDeviceDefault;
import com.privinex.piqup.HelpDeviceSeiri;
import com.privinex.piqup.R;
import com.privinex.piqup.Splash;
import com.privinex.piqup.ToastMaster;
import com.privinex.piqup.Util;
import com.privinex.piqup.XML_Parse;
import com.privinex.piqup.asynctask.AsyncTaskProgressListener;
import com.privinex.piqup.common.FlurryWrapper;
import com.privinex.piqup.common.IntentOtherApp;
import com.privinex.piqup.manager.ExtSecretDatabaseUtils;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.photoprint.PrintPreviewActivity;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * アルバム内の写真グリッド画面(mixi_Device3 のアルバム版)。
 * セル(GridAlbum2)のタップで写真を開く。整理モードでは選んだ写真を下の列(GridDeviceTagAlbum2)の
 * アルバムへ振り分け・アルバムから外す・削除し、アップロードモードでは共有する。
 */
public class mixi_Album_Directory3 extends AdActivity {
	/**
	 * Holds this activity for use inside the anonymous listeners and AsyncTasks below, where this
	 * would refer to the inner object.
	 */
	private Activity me;

	/** セルからUIスレッドへ処理を渡すハンドラ */
	public Handler handler = new Handler();
	/**
	 * Resolver for MediaStore work; ToSecretTask, KaijoTask and DeleteTask pass it on to
	 * DatabaseHelper.
	 */
	public ContentResolver cr;
	/** 画像のパス → サムネイルのパス */
	public HashMap<String, String> thumList = new HashMap<String, String>();
	/** 表示中のアルバムのテーブル */
	public String table_id = "";
	/** アルバムのパスワード(通常のアルバムは "") */
	public String secret = "";
	/** 整理モード */
	public boolean seiriMode = false;
	/** アップロードモード */
	public boolean uploadMode = false;
	/** アップロードモードと共に true の時は写真のタップを受け付けない(この画面では使わない) */
	public boolean photoMode = false;
	/** 選択中のセル */
	public List<GridAlbum2> gridList = new ArrayList<GridAlbum2>();
	/** 選択中の写真 */
	public List<AlbumPhotoInfo> check_list = new ArrayList<AlbumPhotoInfo>();

	/**
	 * Album title taken from the tag extra, or "" when the extra is missing. It is passed back as
	 * tag to the screens this one opens, and setViews shows a value starting with "@@"
	 * URL-decoded.
	 */
	private String album_name = "";
	/** 写真画面へ渡す(端末のアルバム) */
	private boolean device_album = true;
	/** お気に入りだけを表示 */
	private boolean fav_mode = false;
	/** ショートカットから起動された */
	private boolean fromSplash = false;

	/** アルバムの写真(新しい順) */
	private List<AlbumPhotoInfo> all_list = new ArrayList<AlbumPhotoInfo>();
	/** グリッドのセル(日付見出しと空セルを含む) */
	private List<AlbumPhotoInfo> grid = new ArrayList<AlbumPhotoInfo>();
	/**
	 * Read-only set built once from R.array.holiday and handed to every GridAlbum2 cell the
	 * adapter creates.
	 */
	private Set<String> holidaySet;
	private GridView view_list;
	/**
	 * Null until the first LoadTask finishes, so dateClick and the select-all dialog check it
	 * before calling notifyDataSetChanged. Each reload replaces it with a new adapter.
	 */
	private AlbumGridAdapter adapter;
	/** サムネイル読み込み用 */
	private Handler backgroundHandler;

	/**
	 * Root layout. setViews gives it a background from the DISPLAY preferences, and
	 * customonDestroy tears it down.
	 */
	private FrameLayout parent_view;
	private TextView check_count;
	private ImageView photo_sort, upload_img, undo_img, mode_bg_img, bar_right_img, pulldown_icon, dommy;
	private RelativeLayout sort, upload_btn, mode_bg, seiri, upload, undo_btn, next_arrow;
	private RelativeLayout pulldown_menu, pulldown_date_btn, pulldown_fav_btn;
	private LinearLayout devider3, devider4, devider7, devider8;
	/**
	 * setAlbumList assigns deleteIcon and kaijoIcon, so both stay null until it runs, and
	 * kaijoIcon is only assigned for an album with a secret. currentView is the tile last passed
	 * to setSelect; ToAlbumTask and UndoTask refresh its count.
	 */
	private GridDeviceTagAlbum2 deleteIcon, kaijoIcon, currentView;

	/** 振り分け先のアルバム */
	private AlbumInfo prev = null;
	/** 元に戻す(直前に振り分けた写真と振り分け先) */
	private boolean undoFlg = false;
	/**
	 * Holds only the rows ToAlbumTask actually inserted, and undoAlbumId holds their table.
	 * UndoTask therefore deletes exactly those rows and never a photo that was already in the
	 * destination.
	 */
	private List<AlbumPhotoInfo> undoList = new ArrayList<AlbumPhotoInfo>();
	private String undoAlbumId = "";

	/**
	 * The setup order matters. Extras are read and normalised first, then setViews looks up every
	 * view. Only after that can seiriModeOn, uploadModeOn and updateCount touch those views. The
	 * grid is filled last, asynchronously, by LoadTask.
	 */
	@Override
	protected void customonCreate() {
		me = this;
		cr = getContentResolver();

		// サムネイル読み込みスレッド
		HandlerThread thread = new HandlerThread(getClass().getName());
		thread.start();
		backgroundHandler = new Handler(thread.getLooper());

		String[] holidayArray = getResources().getStringArray(R.array.holiday);
		holidaySet = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(holidayArray)));

		Intent intent = getIntent();
		album_name = intent.getStringExtra("tag");
		table_id = intent.getStringExtra("album_id");
		secret = intent.getStringExtra("secret");
		device_album = intent.getBooleanExtra("device", true);
		fav_mode = intent.getBooleanExtra("FAV_MODE", false);
		fromSplash = intent.getBooleanExtra(Splash.FROM_SPLASH, false);
		// Missing extras become "", so later equals and length calls, and the concatenation of
		// table_id into SQL, never see null.
		if (album_name == null) album_name = "";
		if (table_id == null) table_id = "";
		if (secret == null) secret = "";

		mixi_Statics.parentactivity = me;
		thumList = ParamCacheManager.getThumbListCache(db);

		setContentView(R.layout.mixi_album_directory3);
		// The set extra hides the bottom menu in setViews, as the static getMode and setWallpaper
		// flags also do.
		setViews(intent.getBooleanExtra("set", false));

		// 印刷・アップロードから戻った時は選んでいた写真を戻す
		int snsmode = intent.getIntExtra("SNSMODE", 0);
		// When the screen comes back from printing or an upload screen, the selection parked in
		// mixi_Statics.check_list is copied into this screen's own list. Nothing is copied when
		// the static list is null.
		if ((intent.getBooleanExtra("individual", false) || snsmode != 0) && mixi_Statics.check_list != null) {
			check_list.addAll(mixi_Statics.check_list);
		}

		// SORTDISPLAY takes precedence: when it is set together with a non-zero SNSMODE, only
		// seiriMode is turned on.
		if (intent.getBooleanExtra("SORTDISPLAY", false)) {
			seiriModeOn();
		} else if (snsmode != 0) {
			uploadModeOn();
		}
		updateCount();

		// Loading runs off the UI thread, and the grid has no adapter until it finishes.
		new LoadTask().execute(0);
	}

	@Override
	public void customonDestroy() {
		// Queued thumbnail loads are dropped before the looper is stopped, so none of them start
		// after the activity is gone.
		backgroundHandler.removeCallbacksAndMessages(null);
		backgroundHandler.getLooper().quit();

		// parent_view stays null only if setViews never ran.
		if (parent_view != null) {
			cleanupView(parent_view);
			parent_view.removeAllViews();
		}
	}

	/**
	 * 戻る: モードを抜ける → (ショートカット起動なら)終了確認 → アルバム一覧
	 */
	@Override
	public void onBackPressed() {
		// Back first leaves whichever mode is on, which also clears the selection. Only when
		// neither mode is on does it close the screen: through the exit dialog when the screen was
		// started from Splash, otherwise by reopening the album list.
		if (seiriMode) {
			seiriModeOff();
		} else if (uploadMode) {
			uploadModeOff();
		} else if (fromSplash) {
			DialogManager.Dialog_finish(me, db);
		} else {
			finish();
			startActivity(new Intent(me, mixi_Album.class));
		}
	}

	/**
	 * 写真を選ぶ(セルから)
	 */
	public void addImageID(AlbumPhotoInfo info, GridAlbum2 grid) {
		// check_list is compared by AlbumPhotoInfo equality, so the same photo is never listed
		// twice. gridList keeps the cell itself so that clearSelection can uncheck it on screen
		// later.
		if (!check_list.contains(info)) {
			check_list.add(info);
		}
		gridList.add(grid);
		updateCount();
	}

	/**
	 * 写真の選択を外す(セルから)
	 */
	public void delImageID(AlbumPhotoInfo info, GridAlbum2 grid) {
		// List.remove drops the first equal entry. A photo that is not selected leaves both lists
		// unchanged.
		check_list.remove(info);
		gridList.remove(grid);
		updateCount();
	}

	/**
	 * 日付見出しのタップ: その日の写真をすべて選ぶ
	 */
	public void dateClick(String date) {
		// loadPhotos makes every date a 14-character string, so the first eight characters of the
		// heading's date name the day. Every loaded photo whose date starts with them is selected,
		// photos already selected are skipped, and nothing is deselected here. gridList is not
		// updated; the cells pick up the new state when notifyDataSetChanged makes getView run
		// CheckList again.
		String day = date.substring(0, 8);
		for (AlbumPhotoInfo info : all_list) {
			if (info.date.startsWith(day) && !check_list.contains(info)) {
				check_list.add(info);
			}
		}
		updateCount();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 写真を1枚表示する(動画は端末のプレーヤーで再生)
	 */
	public void displayImage(AlbumPhotoInfo info) {
		// The scroll position is saved so that the next LoadTask can scroll back to it.
		mixi_Statics.listposition = view_list.getFirstVisiblePosition();

		// The two video tables hand the file to an external player and keep this screen open. When
		// no app can play the file, the exception is only logged.
		if ("video_album_table".equals(table_id) || "video_secret_album_table".equals(table_id)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(info.ID)), "video/*");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			return;
		}

		// The selection and the full photo list travel through mixi_Statics rather than the
		// Intent, and this screen finishes before the viewer starts.
		mixi_Statics.check_list = check_list;
		mixi_Statics.all_list = all_list;
		finish();
		Intent intent = new Intent(me, mixi_DisplayImageAlbum3.class);
		intent.putExtra("AlbumPhotoInfo", info);
		intent.putExtra("tag", album_name);
		intent.putExtra("album_id", table_id);
		intent.putExtra("secret", secret);
		intent.putExtra("device_album", device_album);
		startActivity(intent);
	}

	/**
	 * ファイルが見つからない写真を、登録されている全てのアルバムから外す
	 */
	public void deleteconfirm(final AlbumPhotoInfo info) {
		// Cancel does nothing. The removal and the later reload are left to
		// DialogManager.DeleteTask2.
		new AlertDialog.Builder(me)
				.setMessage(R.string.bad_not_found)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 終わると ResetLoad が呼ばれる
						DialogManager.DeleteTask2(me, info, db);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create().show();
	}

	/**
	 * グリッドを読み込み直す
	 */
	public void ResetLoad() {
		// The first visible position is stored statically. LoadTask.onPostExecute scrolls back to
		// it and then resets it to 0; position 0 itself is never restored because it needs no
		// scrolling.
		mixi_Statics.listposition = view_list.getFirstVisiblePosition();
		new LoadTask().execute(0);
	}

	/**
	 * 選んだ写真で新しいアルバムを作る
	 */
	public void albumMake() {
		// The selected IDs go to mixi_Statics.checkID. SORT is added only when at least one photo
		// is selected, and the new-album screen also receives this album's id, name and secret.
		mixi_Statics.checkID = new ArrayList<String>();
		for (AlbumPhotoInfo data : check_list) {
			mixi_Statics.checkID.add(data.ID);
		}

		finish();
		Intent intent = new Intent();
		intent.setClass(me, mixi_Album_new.class);
		intent.putExtra("SORTDISPLAY", true);
		if (mixi_Statics.checkID.size() > 0) {
			intent.putExtra("SORT", true);
		}
		intent.putExtra("album_id", table_id);
		intent.putExtra("tag", album_name);
		intent.putExtra("secret", secret);
		startActivity(intent);
	}

	/**
	 * 選んだ写真を アルバムから外す / アーカイブへ / 端末から削除
	 */
	public void deletePhoto() {
		// The item index decides the action. 0 removes the photos from this album through
		// RemoveTask, 1 files them into the exclusion table, and 2 deletes the files. 3 (back),
		// like dismissing the dialog, only calls updateCount to restore the delete tile image.
		CharSequence[] deleteMode = {
				getString(R.string.delete_from_album),
				getString(R.string.delete_archive),
				getString(R.string.delete_file),
				getString(R.string.back) };
		AlertDialog.Builder dialog = new AlertDialog.Builder(me);
		dialog.setItems(deleteMode, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					confirm(getString(R.string.remove_alert), new Runnable() {
						public void run() {
							new RemoveTask().execute(0);
						}
					});
					break;
				case 1:
					confirm(getString(R.string.archive_sort_alert), new Runnable() {
						public void run() {
							// The AlbumInfo is built with an empty secret, so goToDirectory picks
							// ToAlbumTask. With dst exclusion that task also strips the photos
							// from every album and reloads the grid.
							prev = new AlbumInfo("exclusion", getString(R.string.archive), "", "");
							goToDirectory();
						}
					});
					break;
				case 2:
					deletePhotoSecret();
					break;
				default:
					updateCount();
					break;
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				updateCount();
			}
		});
		dialog.create().show();
	}

	/**
	 * 選んだ写真を端末から削除する(シークレットアルバムはこれのみ)
	 */
	public void deletePhotoSecret() {
		// The selection size is formatted into the message. Deletion itself runs in DeleteTask
		// after OK.
		confirm(getString(R.string.delete_from_device2, check_list.size()), new Runnable() {
			public void run() {
				new DeleteTask().execute(0);
			}
		});
	}

	/**
	 * 選んだ写真をプリントする
	 */
	public void uploadPhoto() {
		// Mode 10 is the branch of upload that opens PrintPreviewActivity.
		upload(10);
	}

	/**
	 * 選んだ写真をシークレットアルバムから端末に戻す
	 */
	public void secretKaijo() {
		// Only 1 to 20 photos can be released at once: with 25 selected the sort_secret_alert2
		// toast shows, and with 0 release_nophotos shows. Every path that does not start KaijoTask
		// puts the kaijo tile image back; on the OK path KaijoTask.onPostExecute does it.
		if (check_list.size() > 0 && check_list.size() <= 20) {
			AlertDialog.Builder alert = new AlertDialog.Builder(me);
			alert.setMessage(R.string.secret_galley_back_msg);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new KaijoTask().execute(0);
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					kaijoIcon.kaijo.setImageResource(R.drawable.kaijo);
				}
			});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					kaijoIcon.kaijo.setImageResource(R.drawable.kaijo);
				}
			});
			alert.create().show();
		} else if (check_list.size() > 20) {
			ToastMaster.makeText(me, getString(R.string.sort_secret_alert2), Toast.LENGTH_SHORT).show();
			kaijoIcon.kaijo.setImageResource(R.drawable.kaijo);
		} else {
			ToastMaster.makeText(me, getString(R.string.release_nophotos), Toast.LENGTH_SHORT).show();
			kaijoIcon.kaijo.setImageResource(R.drawable.kaijo);
		}
	}

	/**
	 * 下の列で選ばれたアルバムへ選んだ写真を振り分ける(「外す」はこのアルバムから外す)
	 */
	public void setSelect(final int position, final AlbumInfo info, final GridDeviceTagAlbum2 view) {
		// Remembered so that ToAlbumTask and UndoTask can refresh this tile's count.
		currentView = view;
		// Branches are tested in order: the remove tile, the archive, any album with a non-empty
		// secret, then an ordinary album. Each path that asks for confirmation calls resetTile, so
		// the pressed tile image is restored whatever the answer.
		if ("&&&REMOVE".equals(info.album_id)) {
			resetTile(info, view);
			confirm(getString(R.string.remove_alert), new Runnable() {
				public void run() {
					new RemoveTask().execute(0);
				}
			});
		} else if ("exclusion".equals(info.album_id)) {
			resetTile(info, view);
			confirm(getString(R.string.archive_sort_alert), new Runnable() {
				public void run() {
					prev = info;
					goToDirectory();
				}
			});
		} else if (info.secret != null && info.secret.length() > 0) {
			// シークレットアルバムはパスワードを確かめてから(一度に20枚まで)
			if (check_list.size() > 20) {
				// The 20-photo cap is checked before the password is asked for, so a selection of
				// 21 or more is refused with a toast.
				resetTile(info, view);
				Toast.makeText(me, R.string.sort_secret_alert, Toast.LENGTH_SHORT).show();
				return;
			}
			final EditText passEdit = new EditText(me);
			passEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			new AlertDialog.Builder(me)
					.setMessage(R.string.make_password)
					.setView(passEdit)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							resetTile(info, view);
							// The typed text must equal the album's stored secret exactly. A
							// mismatch only shows a toast, and nothing is moved.
							if (info.secret.equals(passEdit.getText().toString())) {
								prev = info;
								goToDirectory();
							} else {
								Toast.makeText(me, R.string.not_such_password, Toast.LENGTH_SHORT).show();
							}
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							resetTile(info, view);
						}
					})
					.create().show();
		} else {
			// Ordinary albums are filed at once, with no confirmation dialog.
			prev = info;
			goToDirectory();
		}
	}

	/**
	 * prev のアルバムへ選んだ写真を登録する
	 */
	private void goToDirectory() {
		// Starting a new filing forgets the previous undo target, and the undo button stays dimmed
		// until ToAlbumTask arms it again. Filings into secret albums never arm it. prev must
		// already be set before this runs.
		undoFlg = false;
		undoList = new ArrayList<AlbumPhotoInfo>();
		undoAlbumId = "";
		undo_img.setImageResource(R.drawable.undo_btn_0);

		if (prev.secret != null && prev.secret.length() != 0) {
			new ToSecretTask(prev.album_id).execute(0);
		} else {
			new ToAlbumTask(prev.album_id).execute(0);
		}
	}

	/**
	 * OK で run を実行する確認ダイアログ。キャンセルでは削除ボタンの表示を戻す
	 */
	private void confirm(String message, final Runnable run) {
		// Cancel and dismissal both call updateCount, which redraws the count and the delete tile.
		// OK only runs run, and the task it starts refreshes the state when it finishes.
		AlertDialog.Builder alert = new AlertDialog.Builder(me);
		alert.setMessage(message);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				run.run();
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				updateCount();
			}
		});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				updateCount();
			}
		});
		alert.create().show();
	}

	/**
	 * 押された表示の振り分け先を元の画像に戻す
	 */
	private void resetTile(AlbumInfo info, GridDeviceTagAlbum2 view) {
		if (view == null) {
			return;
		}
		// Images are restored by tile kind: archive, remove, favourite, then ordinary albums,
		// which also get the lock image back when they have a secret.
		if ("exclusion".equals(info.album_id)) {
			view.defalt.setImageResource(R.drawable.album_archive);
			view.archive.setImageResource(R.drawable.archive_album);
		} else if ("&&&REMOVE".equals(info.album_id)) {
			view.remove.setImageResource(R.drawable.hazusu_btn);
		} else if ("favorite_album".equals(info.album_id)) {
			view.defalt.setImageResource(R.drawable.default_album);
			view.fav_album.setImageResource(R.drawable.kiniiri_album);
		} else {
			view.defalt.setImageResource(R.drawable.default_album);
			if (info.secret != null && info.secret.length() > 0) {
				view.lock_album.setImageResource(R.drawable.locked);
			}
		}
	}

	/**
	 * 選択数の表示と削除ボタンの画像を選択に合わせる
	 */
	private void updateCount() {
		// Needs check_count from setViews. deleteIcon can still be null before setAlbumList runs,
		// hence the check. The delete tile shows its active image only while something is
		// selected.
		check_count.setText("" + check_list.size());
		check_count.setVisibility(check_list.size() > 0 ? View.VISIBLE : View.INVISIBLE);
		if (deleteIcon != null) {
			deleteIcon.delete.setImageResource(check_list.size() > 0 ? R.drawable.delete_album : R.drawable.delete_album_0);
		}
	}

	/**
	 * 選択をすべて外す
	 */
	private void clearSelection() {
		// Each tracked cell is unchecked and its flg_set reset before the lists are dropped.
		for (GridAlbum2 cell : gridList) {
			cell.checkOff();
			cell.flg_set = true;
		}
		// New lists are assigned instead of calling clear(). A list already handed to mixi_Statics
		// by displayImage or upload therefore keeps its contents.
		gridList = new ArrayList<GridAlbum2>();
		check_list = new ArrayList<AlbumPhotoInfo>();
		updateCount();
	}

	/**
	 * 整理モードON: 振り分け先のアルバムの列を出す
	 */
	private void seiriModeOn() {
		// seiriMode and uploadMode exclude each other. Switching from upload to seiriMode keeps
		// the current selection, because neither On method clears it.
		seiriMode = true;
		uploadMode = false;
		// The destination row is rebuilt from the database every time the mode is entered, so the
		// tile counts and the album list are current.
		setAlbumList();

		upload.setVisibility(View.INVISIBLE);
		upload_btn.setBackgroundColor(Color.TRANSPARENT);
		upload_img.setImageResource(R.drawable.update_);

		mode_bg_img.setImageResource(R.drawable.seiri_upload_bg);
		// The bar background is swapped for the seiri image, and its height is rescaled to match.
		DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg);
		mode_bg.setVisibility(View.VISIBLE);
		seiri.setVisibility(View.VISIBLE);
		undo_btn.setVisibility(View.VISIBLE);
		next_arrow.setVisibility(View.VISIBLE);
		sort.setBackgroundColor(Color.WHITE);
		photo_sort.setImageResource(R.drawable.seiri_on);
	}

	private void seiriModeOff() {
		seiriMode = false;
		hideModeBar();
		sort.setBackgroundColor(Color.TRANSPARENT);
		photo_sort.setImageResource(R.drawable.seiri);
		clearSelection();
	}

	/**
	 * アップロードモードON: 共有先の列を出す
	 */
	private void uploadModeOn() {
		// Unlike seiriModeOn, this does not rebuild the destination row. The upload bar uses the
		// taller background image.
		uploadMode = true;
		seiriMode = false;

		seiri.setVisibility(View.INVISIBLE);
		undo_btn.setVisibility(View.INVISIBLE);
		next_arrow.setVisibility(View.INVISIBLE);
		sort.setBackgroundColor(Color.TRANSPARENT);
		photo_sort.setImageResource(R.drawable.seiri);

		mode_bg_img.setImageResource(R.drawable.seiri_upload_bg_big);
		DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg_big);
		mode_bg.setVisibility(View.VISIBLE);
		upload.setVisibility(View.VISIBLE);
		upload_btn.setBackgroundColor(Color.WHITE);
		upload_img.setImageResource(R.drawable.update_on);
	}

	private void uploadModeOff() {
		uploadMode = false;
		hideModeBar();
		upload_btn.setBackgroundColor(Color.TRANSPARENT);
		upload_img.setImageResource(R.drawable.update_);
		clearSelection();
	}

	private void hideModeBar() {
		// Hides every part of both bars, so both Off methods can share it.
		mode_bg.setVisibility(View.INVISIBLE);
		seiri.setVisibility(View.INVISIBLE);
		undo_btn.setVisibility(View.INVISIBLE);
		next_arrow.setVisibility(View.INVISIBLE);
		upload.setVisibility(View.INVISIBLE);
	}

	/**
	 * 振り分け先の列(GridDeviceTagAlbum2)を作る
	 */
	private void setAlbumList() {
		// The row is built in this order. A secret album gets only the print, release and delete
		// tiles. Any other album gets favourites (unless it is the favourites album itself), then
		// the other albums, then the new-album, remove, print and delete tiles.
		List<AlbumInfo> list = new ArrayList<AlbumInfo>();
		if (secret.length() > 0) {
			// シークレットアルバムでは プリント・解除・削除 のみ
			list.add(new AlbumInfo("&&&PRINT", "", "", ""));
			list.add(new AlbumInfo("&&&KAIJO", "", "", ""));
			list.add(new AlbumInfo("&&&DELETE", "", "", ""));
		} else {
			if (!"favorite_album".equals(table_id)) {
				list.add(new AlbumInfo("favorite_album", getString(R.string.favorite_album), "", ""));
			}
			// パスワードなしは写真の多い順、パスワードありはその後に
			List<AlbumInfo> temp = new ArrayList<AlbumInfo>();
			List<AlbumInfo> locked = new ArrayList<AlbumInfo>();
			Cursor c = db.rawQuery("select * from album_table", null);
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						String albumId = c.getString(c.getColumnIndex("table_id"));
						// Skips the special tables and the album being shown, so photos cannot be
						// filed into the album they come from.
						if ("decopic_album_table".equals(albumId) || "favorite_album".equals(albumId)
								|| "video_secret_album_table".equals(albumId) || "video_album_table".equals(albumId)
								|| table_id.equals(albumId)) {
							continue;
						}
						AlbumInfo info = new AlbumInfo(albumId, c.getString(c.getColumnIndex("album_name")),
								c.getString(c.getColumnIndex("secret")), "");
						// Each album costs one extra count query. The count is shown on its tile
						// and used for sorting.
						info.mediaItemCount = countPhotos(albumId);
						if (info.secret.length() == 0) {
							temp.add(info);
						} else {
							locked.add(info);
						}
					} while (c.moveToNext());
				}
				c.close();
			}
			// Unlocked albums are ordered by mixi_Device3.MediaCountComparator; locked ones follow
			// in query order.
			Collections.sort(temp, new mixi_Device3.MediaCountComparator());
			list.addAll(temp);
			list.addAll(locked);

			list.add(new AlbumInfo("&&&NEWALBUM", "", "", ""));
			list.add(new AlbumInfo("&&&REMOVE", "", "", ""));
			list.add(new AlbumInfo("&&&PRINT", "", "", ""));
			list.add(new AlbumInfo("&&&DELETE", "", "", ""));
		}

		LinearLayout grid2 = (LinearLayout) findViewById(R.id.device_album);
		grid2.removeAllViews();

		LinearLayout line = new LinearLayout(me);
		line.setPadding(0, 0, 50, 0);
		line.setOrientation(LinearLayout.HORIZONTAL);
		line.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins of -1 on the left, right and bottom make neighbouring tiles overlap by a pixel.
		lparams2.setMargins(-1, 0, -1, -1);

		for (int i = 0; i < list.size(); i++) {
			AlbumInfo data = list.get(i);
			GridDeviceTagAlbum2 item = new GridDeviceTagAlbum2(me);
			item.setActivity(this);
			item.setData(data);
			item.setPosition(i);
			item.setLayoutParams(lparams2);
			line.addView(item);

			// Kept so that updateCount can swap the delete image and the release flow can reset
			// the kaijo image. Each rebuild of the row reassigns them.
			if ("&&&DELETE".equals(data.album_id)) {
				deleteIcon = item;
			} else if ("&&&KAIJO".equals(data.album_id)) {
				kaijoIcon = item;
			}
		}
		grid2.addView(line);
		// Runs last so the new delete tile reflects the current selection.
		updateCount();
	}

	/**
	 * アルバムの写真の枚数
	 */
	private String countPhotos(String table) {
		// Counts distinct whole rows, not distinct ids. The number is returned as text because it
		// goes straight to a tile label or to mediaItemCount, and a null cursor gives "0". The
		// table name is concatenated into the SQL.
		String count = "0";
		Cursor cursor = db.rawQuery("select distinct * from " + table, null);
		if (cursor != null) {
			count = String.valueOf(cursor.getCount());
			cursor.close();
		}
		return count;
	}

	/**
	 * アルバムの写真を読む(アーカイブに入れた写真は除く)
	 */
	private List<AlbumPhotoInfo> loadPhotos() {
		List<AlbumPhotoInfo> list = new ArrayList<AlbumPhotoInfo>();
		// video_secret_album_table is read from ExtSecretDatabaseUtils instead of SQLite. Secret
		// albums and the two exclusion tables are read directly, newest date first. Other albums
		// go through select_album_files_remove_exclusions, which leaves out archived photos.
		if ("video_secret_album_table".equals(table_id)) {
			list.addAll(ExtSecretDatabaseUtils.getAll());
		} else {
			Cursor cursor;
			if (secret.length() > 0 || "exclusion".equals(table_id) || "exclusion2".equals(table_id)) {
				cursor = db.rawQuery("select * from " + table_id + " order by date DESC", null);
			} else {
				cursor = DatabaseHelper.select_album_files_remove_exclusions(db, table_id);
			}
			if (cursor != null) {
				// Rows without an id and repeated ids are skipped, and the first row seen for an
				// id is kept; for example, rows a, b, a, null give a and b.
				Set<String> ids = new HashSet<String>();
				while (cursor.moveToNext()) {
					String ID = cursor.getString(cursor.getColumnIndex("id"));
					if (ID == null || !ids.add(ID)) {
						continue;
					}
					list.add(new AlbumPhotoInfo(ID,
							cursor.getString(cursor.getColumnIndex("mixi_album")),
							cursor.getString(cursor.getColumnIndex("mixi_owner")),
							cursor.getString(cursor.getColumnIndex("largeImageUrl")),
							cursor.getString(cursor.getColumnIndex("thumbnailUrl")),
							cursor.getString(cursor.getColumnIndex("numFavorites")),
							cursor.getString(cursor.getColumnIndex("date"))));
				}
				cursor.close();
			}
		}

		for (AlbumPhotoInfo info : list) {
			// 14桁の日付でない場合は仮の日付を入れる
			boolean result = false;
			if (!TextUtils.isEmpty(info.date) && info.date.length() == 14) {
				try {
					Long.parseLong(info.date);
					result = true;
				} catch (NumberFormatException e) {
				}
			}
			if (!result) {
				info.date = "20000101000000";
			}
		}
		// The order comes from AlbumDateComparator, which uses the database date format.
		Collections.sort(list, new AlbumDateComparator(Util.getDbFormatter()));

		// Favourites mode keeps only the photos equal to an entry of the favourite list, in sorted
		// order. This method runs on the LoadTask thread and reads fav_mode as it is at that
		// moment.
		if (fav_mode) {
			List<AlbumPhotoInfo> favlist = DatabaseHelper.get_favorite_list(db);
			List<AlbumPhotoInfo> tmp = new ArrayList<AlbumPhotoInfo>();
			for (AlbumPhotoInfo info : list) {
				if (favlist.contains(info)) {
					tmp.add(info);
				}
			}
			list = tmp;
		}
		return list;
	}

	/**
	 * 日付見出しを入れたグリッドのセルを作る(4列、日付が変わったら行の残りは空セル)
	 */
	private List<AlbumPhotoInfo> makeGrid(List<AlbumPhotoInfo> list) {
		List<AlbumPhotoInfo> cells = new ArrayList<AlbumPhotoInfo>();
		// When DATEDISPLAY is true, no headings are inserted. Otherwise, at each new day the row
		// is padded with empty cells to a multiple of 4, and a heading cell (empty id, the photo's
		// date) starts the next row. Example: 6 photos of one day and 3 of the next give a heading
		// at 0, photos at 1-6, padding at 7, a heading at 8, photos at 9-11, then 4 trailing empty
		// cells, 16 in all.
		boolean dateDisplayFlg = getSharedPreferences("DISPLAY", 0).getBoolean("DATEDISPLAY", false);
		String day = "";
		for (AlbumPhotoInfo info : list) {
			if (!dateDisplayFlg && !info.date.substring(0, 8).equals(day)) {
				while (cells.size() % 4 != 0) {
					cells.add(new AlbumPhotoInfo("", "", 0));
				}
				cells.add(new AlbumPhotoInfo("", info.date, 0));
				day = info.date.substring(0, 8);
			}
			cells.add(info);
		}
		// 末尾に空セルを追加
		for (int i = 0; i < 4; i++) {
			// A full row of four empty cells always ends the grid, so an album with no photos
			// still yields 4 cells.
			cells.add(new AlbumPhotoInfo("", "", 0));
		}
		return cells;
	}

	/**
	 * アルバムを読み込んでグリッドに出す
	 */
	private class LoadTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Results are kept on the task and published only in onPostExecute. The activity's lists
		 * are therefore replaced on the UI thread, never half built.
		 */
		private List<AlbumPhotoInfo> list;
		private List<AlbumPhotoInfo> cells;

		@Override
		protected Integer doInBackground(Integer... params) {
			list = loadPhotos();
			cells = makeGrid(list);
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A result that arrives after finish() is discarded.
			if (isFinishing()) {
				return;
			}
			all_list = list;
			grid = cells;
			mixi_Statics.all_list = all_list;

			// Loads queued for the old cells are dropped and their references forgotten.
			// check_list is kept, so the selection survives a reload and the new cells redraw it.
			backgroundHandler.removeCallbacksAndMessages(null);
			gridList = new ArrayList<GridAlbum2>();
			adapter = new AlbumGridAdapter(grid);
			view_list.setAdapter(adapter);
			// Restores the position saved by ResetLoad or displayImage once, then clears it.
			if (mixi_Statics.listposition != 0) {
				view_list.setSelection(mixi_Statics.listposition);
				mixi_Statics.listposition = 0;
			}
		}
	}

	/**
	 * グリッドのセル(GridAlbum2)を作る。サムネイルは backgroundHandler で読む
	 */
	private class AlbumGridAdapter extends ArrayAdapter<AlbumPhotoInfo> {

		public AlbumGridAdapter(List<AlbumPhotoInfo> objects) {
			// Cells are GridAlbum2 views built in code, so no layout resource is given. The list
			// passed in is the grid field, headings and empty cells included.
			super(me, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridAlbum2 cell = (GridAlbum2) convertView;
			if (cell == null) {
				cell = new GridAlbum2(me);
				cell.setActivity(mixi_Album_Directory3.this);
				cell.setDB(db);
				cell.setHolidaySet(holidaySet);
				cell.setLayoutParams(new AbsListView.LayoutParams(DisplayParam.imageWidth, DisplayParam.thumbnailHeight));
			}
			AlbumPhotoInfo info = getItem(position);

			// 使い回したセルの前の読み込みを止める
			backgroundHandler.removeCallbacks(cell.setImage());
			cell.delImage();
			cell.setData(info);
			// Heading and empty cells have an empty id, so they get neither a thumbnail nor a
			// selection state.
			if (!TextUtils.isEmpty(info.ID)) {
				// 選択状態は写真ごとに決め直す
				cell.flg_set = true;
				cell.CheckList(check_list);
				backgroundHandler.post(cell.setImage());
			}
			return cell;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every position reports disabled, so the GridView does no selection or click handling
			// of its own; taps are handled inside GridAlbum2.
			return false;
		}
	}

	/**
	 * 選んだ写真を通常のアルバム(アーカイブを含む)に登録する
	 */
	private class ToAlbumTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * The destination table name; it is concatenated into the SQL below.
		 */
		private String dst;
		private List<AlbumPhotoInfo> list;
		/** 新たに登録した写真(元に戻す用) */
		private List<AlbumPhotoInfo> added = new ArrayList<AlbumPhotoInfo>();
		private ProgressDialog progress;

		public ToAlbumTask(String dst) {
			this.dst = dst;
			// The selection is copied in the constructor, on the UI thread, so the clearSelection
			// call in onPostExecute cannot change the loop's list.
			list = new ArrayList<AlbumPhotoInfo>(check_list);
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(me);
			progress.setMessage(getString(R.string.progress));
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			db.beginTransaction();
			try {
				for (AlbumPhotoInfo info : list) {
					// Photos already in dst are skipped and not recorded in added. For example,
					// with 5 photos selected of which 2 are already present, 3 rows are inserted,
					// and undo later removes only those 3.
					Cursor c = db.rawQuery("select id from " + dst + " where id = ?", new String[] { info.ID });
					boolean exists = c.moveToFirst();
					c.close();
					if (exists) {
						continue;
					}
					// Rows have seven columns, and only id and date are filled; the others get
					// empty strings. A new statement is compiled for each photo.
					SQLiteStatement stmt = db.compileStatement("insert into " + dst + " values (?,?,?,?,?,?,?)");
					stmt.bindString(1, info.ID);
					stmt.bindString(2, "");
					stmt.bindString(3, "");
					stmt.bindString(4, info.date);
					stmt.bindString(5, "");
					stmt.bindString(6, "");
					stmt.bindString(7, "");
					stmt.executeInsert();
					stmt.close();
					added.add(info);
				}

				// アーカイブへ移した写真は全てのアルバムから外す
				if ("exclusion".equals(dst)) {
					Cursor c = db.rawQuery("select table_id from album_table", null);
					if (c != null) {
						while (c.moveToNext()) {
							for (AlbumPhotoInfo info : list) {
								db.delete(c.getString(0), "id = ?", new String[] { info.ID });
							}
						}
						c.close();
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			// The cached favourite list is reloaded when favorite_album changed directly, or when
			// archiving may have removed photos from it.
			if ("favorite_album".equals(dst) || "exclusion".equals(dst)) {
				mixi_Statics.setFavlist(DatabaseHelper.get_favorite_list(db));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progress.dismiss();
			clearSelection();

			// Archiving changes what this album shows, so the grid cache is cleared and the grid
			// reloaded. No undo is offered for it.
			if ("exclusion".equals(dst)) {
				ParamCacheManager.clearGridCache();
				Toast.makeText(me, R.string.sort_reflection, Toast.LENGTH_LONG).show();
				ResetLoad();
				return;
			}

			// prev is read here, so it must still be the destination that was set before the task
			// started.
			Toast.makeText(me, getString(R.string.sort_result, prev.name), Toast.LENGTH_SHORT).show();
			if (currentView != null) {
				resetTile(prev, currentView);
				currentView.cnt.setText(countPhotos(dst));
			}
			undoList = added;
			undoAlbumId = dst;
			// Undo is armed only when at least one row was inserted.
			undoFlg = added.size() > 0;
			undo_img.setImageResource(undoFlg ? R.drawable.btn_undo : R.drawable.undo_btn_0);
		}
	}

	/**
	 * 選んだ写真をシークレットアルバムへ移す。すべて移せたらそのアルバムを開く
	 */
	private class ToSecretTask extends AsyncTask<Integer, Integer, Integer> {
		private String dst;
		/**
		 * Only the ids are copied from the selection, at construction time on the UI thread.
		 */
		private List<String> ids = new ArrayList<String>();
		private List<String> failedList = new ArrayList<String>();
		private ProgressDialog progress;

		public ToSecretTask(String dst) {
			this.dst = dst;
			for (AlbumPhotoInfo info : check_list) {
				ids.add(info.ID);
			}
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(me);
			progress.setMessage(getString(R.string.progress));
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setCancelable(false);
			// The horizontal bar counts photos. DatabaseHelper reports progress through the
			// listener, which forwards it with publishProgress.
			progress.setMax(ids.size());
			progress.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progress.setProgress(values[0]);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			AsyncTaskProgressListener listener = new AsyncTaskProgressListener() {
				public void onProgressUpdate(int v) {
					publishProgress(v);
				}
			};
			Map<Integer, List<String>> failedListMap = DatabaseHelper.device2Secret(db, dst, ids, thumList, cr,
					listener, null, me);
			// Only the first value of the returned map is used, as the list of ids that could not
			// be moved.
			failedList = failedListMap.values().iterator().next();
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progress.dismiss();
			clearSelection();

			// On full success this screen finishes, and a new instance opens the destination
			// secret album with prev's name, id and secret. Otherwise the toast tells whether all
			// or only some photos failed, and the current album is reloaded.
			if (failedList.size() == 0) {
				Toast.makeText(me, R.string.sort_result_secret1, Toast.LENGTH_SHORT).show();
				// 移した先のシークレットアルバムを開く
				finish();
				Intent intent = new Intent(me, mixi_Album_Directory3.class);
				intent.putExtra("set", false);
				intent.putExtra("tag", prev.name);
				intent.putExtra("album_id", prev.album_id);
				intent.putExtra("device", true);
				intent.putExtra("secret", prev.secret);
				startActivity(intent);
				return;
			}
			Toast.makeText(me, failedList.size() == ids.size() ? R.string.sort_result_secret1_fail
					: R.string.sort_result_secret1_fail_partial, Toast.LENGTH_LONG).show();
			ResetLoad();
		}
	}

	/**
	 * 写真をアルバムのテーブルから外す(お気に入りならお気に入り一覧も読み直す)
	 */
	private void removeFromAlbum(String albumId, List<AlbumPhotoInfo> photos) {
		// Called from the background threads of UndoTask and RemoveTask. albumId is a table name,
		// and all deletions by id happen in one transaction.
		db.beginTransaction();
		try {
			for (AlbumPhotoInfo info : photos) {
				db.delete(albumId, "id = ?", new String[] { info.ID });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// A change to favorite_album also refreshes the cached favourite list in mixi_Statics.
		if ("favorite_album".equals(albumId)) {
			mixi_Statics.setFavlist(DatabaseHelper.get_favorite_list(db));
		}
	}

	/**
	 * 直前に振り分けた写真を振り分け先から外す
	 */
	private class UndoTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Works on undoAlbumId and undoList, which the undo button lets it use only while undoFlg
		 * is true. It leaves the selection and the grid as they are and refreshes only the
		 * destination tile's count.
		 */
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(me);
			progress.setMessage(getString(R.string.progress));
			progress.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			removeFromAlbum(undoAlbumId, undoList);
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progress.dismiss();
			if (currentView != null) {
				// currentView is the tile from the last setSelect call.
				currentView.cnt.setText(countPhotos(undoAlbumId));
			}
			undoList = new ArrayList<AlbumPhotoInfo>();
			undoAlbumId = "";
			undoFlg = false;
			undo_img.setImageResource(R.drawable.undo_btn_0);
			Toast.makeText(me, R.string.undo_result, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 選んだ写真をこのアルバムから外す
	 */
	private class RemoveTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * The field initializer copies the selection when the task is created, which happens on
		 * the UI thread.
		 */
		private List<AlbumPhotoInfo> list = new ArrayList<AlbumPhotoInfo>(check_list);
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(me);
			progress.setMessage(getString(R.string.progress));
			progress.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			removeFromAlbum(table_id, list);
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progress.dismiss();
			// The selection is cleared and undo disabled before the grid is reloaded without the
			// removed photos.
			clearSelection();
			undoFlg = false;
			undo_img.setImageResource(R.drawable.undo_btn_0);
			Toast.makeText(me, R.string.remove_result, Toast.LENGTH_SHORT).show();
			ResetLoad();
		}
	}

	/**
	 * 選んだ写真を端末から削除する(全てのアルバムからも外す)
	 */
	private class DeleteTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * The selection is copied when the task is created on the UI thread, before any clearing.
		 */
		private List<AlbumPhotoInfo> list = new ArrayList<AlbumPhotoInfo>(check_list);
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(me);
			progress.setMessage(getString(R.string.progress));
			progress.show();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			List<String> ids = new ArrayList<String>();
			db.beginTransaction();
			try {
				for (AlbumPhotoInfo info : list) {
					// In a secret album only the row in its own table is removed. Otherwise the id
					// is removed from the album tables and exclusion2 through DatabaseHelper, and
					// from exclusion by a direct delete. In both cases delete_from_mediaStore is
					// called for the file.
					if (secret.length() > 0) {
						db.delete(table_id, "id = ?", new String[] { info.ID });
					} else {
						DatabaseHelper.delete_from_albumtable(db, info.ID);
						DatabaseHelper.delete_from_exclusion2(db, info.ID);
						db.delete("exclusion", "id = ?", new String[] { info.ID });
					}
					DatabaseHelper.delete_from_mediaStore(db, cr, info.ID);
					ids.add(info.ID);
				}
				// Everything runs in one transaction. The latest-data cache and the favourite list
				// are refreshed after it ends.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			ParamCacheManager.removeLatestData(ids.toArray(new String[] {}), db);
			mixi_Statics.setFavlist(DatabaseHelper.get_favorite_list(db));
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progress.dismiss();
			clearSelection();
			undoFlg = false;
			undo_img.setImageResource(R.drawable.undo_btn_0);
			Toast.makeText(me, R.string.delete_photo, Toast.LENGTH_SHORT).show();
			ResetLoad();
		}
	}

	/**
	 * 選んだ写真をシークレットアルバムから端末へ戻す
	 */
	private class KaijoTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * The selection is copied at creation. failedList stays null until doInBackground assigns
		 * it.
		 */
		private List<AlbumPhotoInfo> list = new ArrayList<AlbumPhotoInfo>(check_list);
		private List<AlbumPhotoInfo> failedList;
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(me);
			progress.setMessage(getString(R.string.progress));
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setCancelable(false);
			progress.setMax(list.size());
			progress.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progress.setProgress(values[0]);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			AsyncTaskProgressListener listener = new AsyncTaskProgressListener() {
				public void onProgressUpdate(int v) {
					publishProgress(v);
				}
			};
			// secret2device returns the photos that could not be released. onPostExecute treats
			// null the same as an empty list, as full success.
			failedList = DatabaseHelper.secret2device(table_id, list, db, cr, listener, null);
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progress.dismiss();
			// Restores the kaijo tile image that secretKaijo left pressed on the OK path.
			kaijoIcon.kaijo.setImageResource(R.drawable.kaijo);
			clearSelection();
			if (failedList == null || failedList.size() == 0) {
				Toast.makeText(me, R.string.sort_result_secret2_all_success, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(me, getString(R.string.sort_result_secret2_partial_success,
						String.valueOf(failedList.size())), Toast.LENGTH_LONG).show();
			}
			ResetLoad();
		}
	}

	/**
	 * 選んだ写真を SNS などへ送る
	 */
	private void upload(int SNSMODE) {
		// With nothing selected only a toast is shown. Otherwise two FlurryWrapper.putOneData
		// calls log the mode name and the photo count before the handoff.
		if (check_list.size() <= 0) {
			ToastMaster.makeText(me, getString(R.string.upload_nophotos), Toast.LENGTH_SHORT).show();
			return;
		}
		FlurryWrapper.putOneData("cflog_snsmode", "SNSMODE", Def.getSnsString(SNSMODE));
		FlurryWrapper.putOneData("cflog_snsmode_" + Def.getSnsString(SNSMODE), "IMAGE_CNT",
				Integer.toString(check_list.size()));

		ArrayList<String> checkID = new ArrayList<String>();
		for (AlbumPhotoInfo info : check_list) {
			checkID.add(info.ID);
		}

		Intent intent = null;
		// Modes 1, 2, 3, 8 and 10 leave this screen and pass the selection through mixi_Statics;
		// 10 goes to print preview with individual set, and the others go to SnsUploadBasic. Modes
		// 6 and 7 hand the ids to IntentOtherApp with a package name, a request code and a
		// not-found message, and 99 shares with an ACTION_SEND intent; all three keep the screen
		// open. Any other value does nothing.
		switch (SNSMODE) {
		case 1:
		case 2:
		case 3:
		case 8:
		case 10:
			finish();
			mixi_Statics.checkID = checkID;
			// check_list is shared, not copied. clearSelection replaces the field instead of
			// clearing the list, so the static reference keeps the photos.
			mixi_Statics.check_list = check_list;
			if (SNSMODE == 10) {
				intent = new Intent(me, PrintPreviewActivity.class);
				intent.putExtra("individual", true);
			} else {
				intent = new Intent(me, SnsUploadBasic.class);
			}
			intent.putExtra("SNSMODE", SNSMODE);
			intent.putExtra("tag", album_name);
			intent.putExtra("album_id", table_id);
			intent.putExtra("device", true);
			intent.putExtra("secret", secret);
			if (secret.length() > 0) {
				intent.putExtra("SECRETFLG", true);
			}
			startActivity(intent);
			break;
		case 6:
			// No Intent is built for this case; IntentOtherApp receives null along with the ids.
			IntentOtherApp.intentSelection(this, intent, "jp.naver.line.android", checkID, 1001,
					R.string.not_found_line_app);
			break;
		case 7:
			IntentOtherApp.intentSelection(this, intent, "com.kakao.talk", checkID, 1002,
					R.string.not_found_kakao_app);
			break;
		case 99:
			// その他のアプリで共有
			intent = new Intent();
			intent.setType("image/*");
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (String ID : checkID) {
				File file = new File(ID);
				// Ids are file paths, and missing files are dropped. Two or more files are sent
				// with ACTION_SEND_MULTIPLE and one with ACTION_SEND; with zero files nothing is
				// sent and no message is shown.
				if (file.exists()) {
					uris.add(Uri.fromFile(file));
				}
			}
			if (uris.size() > 1) {
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putExtra(Intent.EXTRA_STREAM, uris);
				startActivity(intent);
			} else if (uris.size() == 1) {
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * お気に入り表示の切り替え
	 */
	private void setFavMode(boolean fav) {
		// Only updates the state and the menu; callers reload with ResetLoad. The menu offers the
		// opposite view: in favourites mode the date entry and its dividers show, otherwise the
		// favourites entry and its dividers.
		fav_mode = fav;
		int icon = fav ? R.drawable.pulldown_fav_icn : R.drawable.pulldown_date_icn;
		pulldown_icon.setImageResource(icon);
		bar_right_img.setImageResource(icon);
		pulldown_date_btn.setVisibility(fav ? View.VISIBLE : View.GONE);
		devider3.setVisibility(fav ? View.VISIBLE : View.GONE);
		devider4.setVisibility(fav ? View.VISIBLE : View.GONE);
		pulldown_fav_btn.setVisibility(fav ? View.GONE : View.VISIBLE);
		devider7.setVisibility(fav ? View.GONE : View.VISIBLE);
		devider8.setVisibility(fav ? View.GONE : View.VISIBLE);
	}

	private void closePulldown() {
		// dommy is shown together with the menu, and its touch listener closes the menu.
		pulldown_menu.setVisibility(View.GONE);
		dommy.setVisibility(View.GONE);
	}

	/**
	 * 画面の部品を設定する
	 * @param set true の時は下のメニューを隠す(画像取得・壁紙設定と同じ)
	 */
	private void setViews(boolean set) {
		parent_view = (FrameLayout) findViewById(R.id.parent_view);
		// BACKGROUNDTAG values 1 to 9 pick a background; 3 and 6 use other images when
		// mixi_Statics.auReleaseFlg is set. 0 or any other value keeps the layout's own
		// background.
		int bgTag = getSharedPreferences("DISPLAY", 0).getInt("BACKGROUNDTAG", 0);
		switch (bgTag) {
		case 1: parent_view.setBackgroundResource(R.drawable.bg01_repeat); break;
		case 2: parent_view.setBackgroundResource(R.drawable.bg02_repeat); break;
		case 3: parent_view.setBackgroundResource(mixi_Statics.auReleaseFlg ? R.drawable.bg10 : R.drawable.bg03_repeat); break;
		case 4: parent_view.setBackgroundResource(R.drawable.bg04); break;
		case 5: parent_view.setBackgroundResource(R.drawable.bg05_repeat); break;
		case 6: parent_view.setBackgroundResource(mixi_Statics.auReleaseFlg ? R.drawable.bg11 : R.drawable.bg06_repeat); break;
		case 7: parent_view.setBackgroundResource(R.drawable.bg07); break;
		case 8: parent_view.setBackgroundResource(R.drawable.bg08); break;
		case 9: parent_view.setBackgroundResource(R.drawable.bg09); break;
		}

		view_list = (GridView) findViewById(R.id.view_list);
		findViewById(R.id.notice).setVisibility(View.GONE);

		// アルバム名
		String title = album_name;
		// A title starting with "@@" has every "@@" removed and is URL-decoded for display;
		// album_name itself stays unchanged.
		if (title.length() > 1 && "@@".equals(title.substring(0, 2))) {
			title = URLDecoder.decode(title.replace("@@", ""));
		}
		TextView title_device_album = (TextView) findViewById(R.id.title_device_album);
		title_device_album.setText(title);

		DisplayParam.reSizeHeight(this, findViewById(R.id.nav_bar), R.drawable.nav_bar);
		DisplayParam.reSizeHeight(this, findViewById(R.id.tab_bar_small), R.drawable.tab_bar_small);
		DisplayParam.reSizeHeight(this, findViewById(R.id.bottom_background), R.drawable.tab_bar_main);

		// アルバム設定
		ImageView album_setting = (ImageView) findViewById(R.id.album_setting);
		DisplayParam.reSizeDensity(this, album_setting, R.drawable.album_setting);
		album_setting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				Intent intent = new Intent(me, mixi_Album_setting.class);
				// The settings screen is sent the name and id under the keys TableName and
				// TableId, not tag and album_id.
				intent.putExtra("TableName", album_name);
				intent.putExtra("TableId", table_id);
				intent.putExtra("secret", secret);
				startActivity(intent);
			}
		});

		// 設定
		LinearLayout setting_btn = (LinearLayout) findViewById(R.id.setting_btn);
		DisplayParam.reSizeDensity(this, findViewById(R.id.setting), R.drawable.setting_btn);
		setting_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opening the settings discards any selection parked in mixi_Statics.
				mixi_Statics.check_list = new ArrayList<AlbumPhotoInfo>();
				mixi_Statics.checkID = new ArrayList<String>();
				finish();
				startActivity(new Intent(me, mixi_Setting2.class));
			}
		});

		// お知らせ件数
		TextView infocount = (TextView) findViewById(R.id.infocount);
		DisplayParam.reSizeDensity(this, infocount, R.drawable.notification);
		infocount.setText("" + XML_Parse.getInfocount());
		if (XML_Parse.getInfocount() == 0) {
			infocount.setVisibility(View.GONE);
		}

		// ヘルプ
		LinearLayout help_btn = (LinearLayout) findViewById(R.id.help_btn);
		DisplayParam.reSizeDensity(this, findViewById(R.id.help), R.drawable.setting_btn);
		DisplayParam.reSizeDensity(this, findViewById(R.id.infocount2), R.drawable.notification);
		final SharedPreferences dialogPref = getSharedPreferences("DIALOG", MODE_PRIVATE);
		// ONETIMEHELP defaults to true, so the help badge shows until help has been opened once;
		// the tap writes false before leaving.
		if (!dialogPref.getBoolean("ONETIMEHELP", true)) {
			findViewById(R.id.infocount2).setVisibility(View.GONE);
		}
		help_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialogPref.edit().putBoolean("ONETIMEHELP", false).commit();
				finish();
				// The help page opened depends on whether seiriMode is on at the time of the tap.
				Intent intent = new Intent(me, seiriMode ? HelpDeviceSeiri.class : HelpDeviceDefault.class);
				intent.putExtra("tag", album_name);
				intent.putExtra("album_id", table_id);
				intent.putExtra("secret", secret);
				startActivity(intent);
				overridePendingTransition(R.anim.slidein, R.anim.slideout);
			}
		});

		// 表示切替のプルダウン
		pulldown_menu = (RelativeLayout) findViewById(R.id.pulldown_menu);
		dommy = (ImageView) findViewById(R.id.dommy);
		bar_right_img = (ImageView) findViewById(R.id.bar_right_img);
		DisplayParam.reSizeDensity(this, bar_right_img, R.drawable.default_icn);
		DisplayParam.reSizeDensity(this, findViewById(R.id.bar_right_btn), R.drawable.sentaku_bg_s);
		pulldown_icon = (ImageView) findViewById(R.id.pulldown_icon);
		pulldown_date_btn = (RelativeLayout) findViewById(R.id.pulldown_date_btn);
		pulldown_fav_btn = (RelativeLayout) findViewById(R.id.pulldown_fav_btn);
		devider3 = (LinearLayout) findViewById(R.id.devider3);
		devider4 = (LinearLayout) findViewById(R.id.devider4);
		devider7 = (LinearLayout) findViewById(R.id.devider7);
		devider8 = (LinearLayout) findViewById(R.id.devider8);
		// Applied here so the menu matches the FAV_MODE extra before the first load.
		setFavMode(fav_mode);

		findViewById(R.id.bar_right_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (pulldown_menu.getVisibility() == View.GONE) {
					pulldown_menu.setVisibility(View.VISIBLE);
					dommy.setVisibility(View.VISIBLE);
				} else {
					closePulldown();
				}
			}
		});
		dommy.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				closePulldown();
				// Returning true consumes the touch.
				return true;
			}
		});
		// 日付順(お気に入り表示をやめる)
		pulldown_date_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closePulldown();
				setFavMode(false);
				ResetLoad();
			}
		});
		// お気に入りのみ
		pulldown_fav_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closePulldown();
				List<AlbumPhotoInfo> favlist = DatabaseHelper.get_favorite_list(db);
				boolean hasFav = false;
				// Checks only the photos currently loaded, so favourites mode is entered only when
				// this album holds at least one favourite. Otherwise a toast is shown and nothing
				// changes.
				for (AlbumPhotoInfo info : all_list) {
					if (favlist.contains(info)) {
						hasFav = true;
						break;
					}
				}
				if (hasFav) {
					setFavMode(true);
					ResetLoad();
				} else {
					Toast.makeText(me, R.string.no_fav_msg, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// カレンダー表示
		findViewById(R.id.pulldown_cal_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				// DEVICE_REF_MODE is set to false before the calendar view of this album opens.
				getSharedPreferences("DISPLAY", 0).edit().putBoolean("DEVICE_REF_MODE", false).commit();
				Intent intent = new Intent(me, mixi_Album_Cal.class);
				intent.putExtra("tag", album_name);
				intent.putExtra("album_id", table_id);
				intent.putExtra("secret", secret);
				startActivity(intent);
			}
		});
		// 読み込み直し
		findViewById(R.id.pulldown_reload_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closePulldown();
				ResetLoad();
			}
		});

		// 整理
		photo_sort = (ImageView) findViewById(R.id.photo_sort);
		DisplayParam.reSizeDensity(this, photo_sort, R.drawable.seiri);
		sort = (RelativeLayout) findViewById(R.id.foldersort);
		sort.setBackgroundColor(Color.TRANSPARENT);
		sort.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (seiriMode) {
					seiriModeOff();
				} else {
					seiriModeOn();
				}
			}
		});

		// アップロード
		upload_img = (ImageView) findViewById(R.id.TomixiPhoto);
		DisplayParam.reSizeDensity(this, upload_img, R.drawable.update_);
		upload_btn = (RelativeLayout) findViewById(R.id.upload_btn);
		upload_btn.setBackgroundColor(Color.TRANSPARENT);
		upload_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (uploadMode) {
					uploadModeOff();
				} else {
					uploadModeOn();
				}
			}
		});

		// 選択数(タップで全選択・全解除)
		check_count = (TextView) findViewById(R.id.check_count);
		check_count.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CharSequence[] selectMode = {
						getString(R.string.all_select),
						getString(R.string.all_clear),
						getString(R.string.back) };
				new AlertDialog.Builder(me).setItems(selectMode, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// Select-all copies all_list into a new list. gridList is not rebuilt;
							// the cells show the change through notifyDataSetChanged. Choosing
							// back returns before any refresh.
							check_list = new ArrayList<AlbumPhotoInfo>(all_list);
							updateCount();
						} else if (which == 1) {
							clearSelection();
						} else {
							return;
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}).create().show();
			}
		});

		// 下部タブ
		findViewById(R.id.device).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				startActivity(new Intent(me, mixi_Device3.class));
			}
		});
		findViewById(R.id.album).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				startActivity(new Intent(me, mixi_Album.class));
			}
		});

		// 整理・アップロードのバー
		mode_bg = (RelativeLayout) findViewById(R.id.mode_bg);
		mode_bg_img = (ImageView) findViewById(R.id.mode_bg_img);
		seiri = (RelativeLayout) findViewById(R.id.seiri);
		upload = (RelativeLayout) findViewById(R.id.upload);
		next_arrow = (RelativeLayout) findViewById(R.id.next_arrow);
		DisplayParam.reSizeDensity(me, findViewById(R.id.next_arrow_image), R.drawable.mae_album_btn);

		// 元に戻す
		undo_btn = (RelativeLayout) findViewById(R.id.undo_btn);
		undo_img = (ImageView) findViewById(R.id.undo);
		DisplayParam.reSizeDensity(me, undo_img, R.drawable.undo_btn);
		undo_img.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Taps do nothing while undoFlg is false; otherwise UndoTask runs after
				// confirmation.
				if (undoFlg) {
					AlertDialog.Builder alert = new AlertDialog.Builder(me);
					alert.setMessage(getString(R.string.undo_alert));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							new UndoTask().execute(0);
						}
					});
					alert.setNegativeButton("Cancel", null);
					alert.create().show();
				}
			}
		});

		// 共有先
		int[] uploadIds = { R.id.upload_fb, R.id.upload_tw, R.id.upload_mx, R.id.upload_line,
				R.id.upload_kakao, R.id.upload_picasa, R.id.upload_etc };
		// snsModes[i] is the mode for uploadIds[i], so the two arrays must keep the same length
		// and order.
		final int[] snsModes = { 1, 2, 3, 6, 7, 8, 99 };
		for (int i = 0; i < uploadIds.length; i++) {
			final int snsmode = snsModes[i];
			findViewById(uploadIds[i]).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					upload(snsmode);
				}
			});
		}

		// 画像取得・壁紙設定で呼ばれた時は下部メニューを隠す
		if (mixi_Statics.getMode || mixi_Statics.setWallpaper || set) {
			setting_btn.setVisibility(View.GONE);
			help_btn.setVisibility(View.GONE);
			album_setting.setVisibility(View.GONE);
			findViewById(R.id.bottom_layout).setVisibility(View.GONE);
		}
	}
}
