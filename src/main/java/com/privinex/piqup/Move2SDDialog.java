/*
 * Shows the free space on device storage and on the SD card, and on OK moves the app's picture
 * folder and camera folder from device storage to the SD card. The OK handler disables both
 * buttons and starts a worker thread on run(). run() calls moveDevice2SD(), logs the outcome with
 * storage volumes, then dismisses the dialog. The worker sends UI updates through mHandler posts.
 * The static retVal and errorMsg hold the outcome for code that reads them after the dialog
 * closes. A marker file at the destination records a finished move, so the move runs at most once
 * per destination.
 */
package com.privinex.piqup;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privinex.piqup.common.FlurryWrapper;
import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.ExtSecretDatabaseUtils;
import com.privinex.piqup.manager.MediaStoreManager;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.mixi_Statics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class Move2SDDialog extends Dialog implements Runnable {
	private SQLiteDatabase	mDB;
	/**
	 * Set to "datacopy" when the file copy fails and to "db" when the path rewrite fails; it is
	 * never reset here, so it keeps the last failure.
	 */
	public static String errorMsg = "";
	public static boolean retVal = false;

	private TextView dealnum_txt;				// 処理数を表示するテキスト
	private ProgressBar progress_bar;	// 処理進捗を表示するバー
	private Button ok_btn;						// OKボタン
	private Button cancel_btn;					// キャンセルボタン
	private Context mParent;
	/**
	 * Created when the dialog is constructed, so posts run on that thread's looper rather than on
	 * the worker thread.
	 */
	private Handler mHandler = new Handler();

	/*
	 * コンストラクタ
	 */
	public Move2SDDialog(Context context, int theme, SQLiteDatabase _db) {
		super(context);
		mParent = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.move2sd_dialog);
		dealnum_txt = (TextView)findViewById(R.id.dealnum_txt);
		progress_bar = (ProgressBar)findViewById(R.id.progress_bar);
		ok_btn = (Button)findViewById(R.id.ok_btn);
		cancel_btn = (Button)findViewById(R.id.cancel_btn);
		mDB = _db;
        String func_path = Environment.getExternalStorageDirectory().getPath();
		StatFs st_fs = new StatFs(func_path + "/");
		long functionalBlockCount = st_fs.getAvailableBlocks();
		long clusterSize = st_fs.getBlockSize();
		long device_free_space = 0L;
		// Free bytes are the block size times the available blocks; for example 4096-byte blocks
		// times 262144 free blocks gives 1073741824 bytes, which the text shows as 1024MB.
		device_free_space = clusterSize*functionalBlockCount;
		long sd_free_space = Util.existFreeSpace();
		dealnum_txt.setText("[Free space] device:" + (long)(device_free_space/(1024*1024)) + "MB  SD:" + (long)(sd_free_space/(1024*1024)) + "MB");
		ok_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// OKボタンを押したら
				ok_btn.setEnabled(false);
				cancel_btn.setEnabled(false);
				Thread t = new Thread(Move2SDDialog.this);
				t.start();
			}
		});
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// キャンセルボタンを押したら
				retVal = true;
				dismiss();
			}
		});
	}

	/**
	 * ファイルを本体からSDに移動する
	 * @return true = ファイル移動成功/false = 移動失敗
	 */
	public boolean moveDevice2SD() {
		boolean ret = false;
		
		String srcFilePath = Environment.getExternalStorageDirectory().getPath() + mixi_Statics.PIQUP_DIR;
		String srcCameraPath = Environment.getExternalStorageDirectory().getPath() + "/" + getContext().getString(R.string.app_name5) + "/";
		// The SD root comes from EXTERNAL_STORAGE2 and falls back to EXTERNAL_STORAGE when that is
		// unset or empty; the camera path is built before PIQUP_DIR is appended.
		String dstFilePath = System.getenv("EXTERNAL_STORAGE2");
		if (dstFilePath == null || dstFilePath.equals("")) {
			dstFilePath = System.getenv("EXTERNAL_STORAGE");
		}
		String dstCameraPath = dstFilePath + "/" + getContext().getString(R.string.app_name5) + "/";
		dstFilePath += mixi_Statics.PIQUP_DIR;
		// This marker is created only after the database paths are committed, so its presence
		// means an earlier move finished and this one is skipped.
		File rakuda = new File(dstFilePath + ".rakuda");
		File srcFIles = new File(Environment.getExternalStorageDirectory().getPath() + mixi_Statics.PIQUP_DIR);
		// ファイルが存在しない、外部メモリ保存、移動済みを除く
		if (srcFIles.exists() && Util.isInternalDir() && !rakuda.exists()) {
			// 特別フォルダ(piqUp)をコピー
			File srcFile = new File(srcFilePath);
			File dstFile = new File(dstFilePath);
			// Never incremented, so each copy phase restarts the bar at 0 with a new maximum.
			int dealnum = 0;
			int total = Util.getFileTotalNum(srcFile);
			mHandler.post(new Runnable() {public void run() {progress_bar.setVisibility(View.VISIBLE);}});
			progress_bar.setMax(total);
			progress_bar.setProgress(dealnum);
			mHandler.post(new Runnable() {public void run() {dealnum_txt.setText("Copy... piqUp directories");}});
			ret = Util.copyDir(srcFile, dstFile, null, progress_bar);
			if (ret) {
				// 本体カメラフォルダをコピー
				File srcCameraFile = new File(srcCameraPath);
				File dstCameraFile = new File(dstCameraPath);
				// copyDir fills this with the names of the copied camera files, so their old
				// MediaStore entries can be removed afterwards.
				ArrayList<String> srcFileNames = new ArrayList<String>();
				total = Util.getFileTotalNum(srcCameraFile);
				// An empty camera folder skips this phase and leaves ret true from the first copy.
				if (total!=0) {
					progress_bar.setMax(total);
					progress_bar.setProgress(dealnum);
					mHandler.post(new Runnable() {public void run() {dealnum_txt.setText("Copy... piqUp camera directories");}});
					ret = Util.copyDir(srcCameraFile, dstCameraFile, srcFileNames, progress_bar);
					if (ret) {
						// MediaStoreを更新
						ContentResolver cr = getContext().getContentResolver();
						for(String file_name: srcFileNames) {
							MediaStoreManager.MediaStoreImageData imageData = MediaStoreManager.getInstance(cr).getImageData(file_name);
							// Only entries that MediaStoreManager matched with a non-empty _ID are
							// deleted.
							if (!"".equals(imageData._ID)) {
								cr.delete(imageData.uri, null, null);
							}
						}
					}
				}
			}
			// コピーに失敗した場合にはコピー先を削除
			if (!ret) {
				// Partial copies at the destination are removed, so the device copies stay the
				// only ones and the marker is never written.
				errorMsg = "datacopy";
				// 特別フォルダ(piqUp)の削除
				File dstFile1 = new File(dstFilePath).getAbsoluteFile();
				if (dstFile1 != null && dstFile1.exists()) {
					Util.deleteDir(dstFile1, null);
				}
				// 本体カメラフォルダの削除
				File dstCameraFile1 = new File(dstCameraPath).getAbsoluteFile();
				if (dstCameraFile1 != null && dstCameraFile1.exists()) {
					Util.deleteDir(dstCameraFile1, null);
				}
				// キャンセルボタンを有効に戻す
				mHandler.post(new Runnable() {public void run() {cancel_btn.setEnabled(true);}});
				return ret;
			} else {
				try {
					// DB内の保存先情報を更新
					DBUtils dbUtils = new DBUtils(mDB);
					// Both path rewrites share one transaction, which is committed only if both
					// succeed; otherwise endTransaction rolls both back.
					mDB.beginTransaction();
					try {
						// 特別フォルダ(piqUp)内の保存先パスを更新
						ret = dbUtils.updatePathName(srcFilePath, dstFilePath);
						// 本体カメラフォルダ内の保存先パスを更新
						if (ret) {
							ret = dbUtils.updatePathName(srcCameraPath, dstCameraPath);
						}
						if (ret) {
							mDB.setTransactionSuccessful();
						}
					} finally {
						mDB.endTransaction();
					}
					// DB更新に失敗した場合にはコピー先を削除
					if (!ret) {
						errorMsg = "db";
						// 特別フォルダ(piqUp)の削除
						File dstFile1 = new File(dstFilePath).getAbsoluteFile();
						if (dstFile1 != null && dstFile1.exists()) {
							Util.deleteDir(dstFile1, null);
						}
						// 本体カメラフォルダの削除
						File dstCameraFile1 = new File(dstCameraPath).getAbsoluteFile();
						if (dstCameraFile1 != null && dstCameraFile1.exists()) {
							Util.deleteDir(dstCameraFile1, null);
						}
						return ret;
					} else {
						// If creating the marker throws IOException, control goes to the outer
						// catch with ret still true from the database update.
						rakuda.createNewFile();
						// これ以降の読み書きはSDカードへ(パスとフォルダ一覧を作り直し、本体のDBを閉じる)
						Util.resetRootPaths();
						ExtDatabaseUtils.close();
						ExtSecretDatabaseUtils.close();
						// SDカードへ移った拡張DB内の保存先パスを更新
						ExtDatabaseUtils.updatePathName(srcFilePath, dstFilePath);
						ExtDatabaseUtils.updatePathName(srcCameraPath, dstCameraPath);
						ParamCacheManager.setImageDirectories(null);
						// コピー元の削除
						try {
							mHandler.post(new Runnable() {public void run() {progress_bar.setVisibility(View.VISIBLE);}});
							progress_bar.setMax(100);
							progress_bar.setProgress(0);
							mHandler.post(new Runnable() {public void run() {dealnum_txt.setText("Update databases...");}});
							// 特別フォルダ(piqUp)の削除
							File srcFile1 = new File(srcFilePath).getAbsoluteFile();
							if (srcFile1 != null && srcFile1.exists()) {
								Util.deleteDir(srcFile1, progress_bar);
							}
							// 本体カメラフォルダの削除
							File srcCameraFile1 = new File(srcCameraPath).getAbsoluteFile();
							if (srcCameraFile1 != null && srcCameraFile1.exists()) {
								Util.deleteDir(srcCameraFile1, progress_bar);
							}
						}
						catch(Exception e) {
							e.printStackTrace();
						}
						ret = true;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}

	/**
	 * ファイルを本体からSDに移動する
	 */
	@Override
	public void run() {
		// retVal is set before logging, so it already holds the result when the dialog is
		// dismissed.
		retVal = moveDevice2SD();
		// log記録
		long vol_device = 0;
		long vol_sd = 0;
		Map<String, String> fmap = FlurryWrapper.setImgCount(ParamCacheManager.getGallerylist().size());
		fmap.put("DeviceName", Util.getDeviceTypeName());
		Map<Integer, Long> volume = Util.getVolume();
		// A missing storage entry is logged as 0; sizes are logged in whole MB.
		if(volume.containsKey(Util.STORAGE_DEVICE)) vol_device = volume.get(Util.STORAGE_DEVICE);
		if(volume.containsKey(Util.STORAGE_SD)) vol_sd = volume.get(Util.STORAGE_SD);
		fmap.put("Volume_Device", String.valueOf(vol_device/(1024*1024)));
		fmap.put("Volume_SD", String.valueOf(vol_sd/(1024*1024)));
		if (retVal) {
			FlurryWrapper.putData("cflog_move2sd_success", fmap);
		} else {
			FlurryWrapper.putData("cflog_move2sd_failed", fmap);
		}
		FlurryWrapper.close(mParent);
		// ダイアログを閉じる
		Move2SDDialog.this.dismiss();
	}
}
