/*
 * Uploads the photos queued in mixi_Statics.imgCmtList to Renren one at a time, showing a progress
 * count and a sliding preview for each, then opens SnsUploadSharing with the outcome.
 * customonCreate builds the screen, restores the Renren session and starts TwitterTask, whose
 * background loop launches one TwitterUploadTask per photo and waits until that photo's result
 * callback and its slide-out animation have both counted down a latch. Each upload task prepares
 * the file to send according to the RESMODE extra, sometimes as a temporary copy, and posts it
 * through RRPhotoHandler. Its listener marks success in uploadFinish or records failure in
 * misslist and errFlg, and uploadEnd deletes any temporary copy and starts the slide-out. If the
 * activity is destroyed mid-run, onDestroy stores the remaining photo ids in upload_pause_table.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cf.renren.android.RRPhotoHandler;
import com.cf.renren.android.RRPhotoHandlerListener;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.flurry.android.FlurryAgent;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.exception.RenrenError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 
 * 写真を上げる画面用アクティビティクラス
 * 
 */
public class UploadRenrenActivity extends AdActivity {
	/**
	 * Renren client built from the consumer key and given the stored session in customonCreate;
	 * each upload asks it for a new photo handler.
	 */
	private Renren mRenrenConnect;
	/**
	 * Replaced for each photo in TwitterUploadTask; its callbacks are what release the latches for
	 * that photo.
	 */
	private RRPhotoHandlerListener rrPhotoHandlerListener;
	private RRPhotoHandler rrPhotoHandler;

	/**
	 * Folder for temporary upload copies; uploadEnd deletes the sent file only when its path
	 * starts with this prefix, so files elsewhere are left alone.
	 */
	private final String DIRECTORY = Util.getExtRoot() + "/piqUp/images/tmp/";
	// 画像変数
	private ImageView preview_img;
	/**
	 * Set by the upload task to the current photo's thumbnail; imageEdit2 and imageEdit3 replace
	 * it with a rotated or scaled copy.
	 */
	private Bitmap bitmap;
	// Activityインスタンス
	private Activity me;
	// 選択した画像のID
	private ArrayList<ImgCmtInfo> checkID = mixi_Statics.imgCmtList;
	// エラー時のリスト
	private ArrayList<ImgCmtInfo> misslist = new ArrayList<ImgCmtInfo>();
	// 送ろうとした写真の枚数
	private int photoNum;
	// エラーフラグ
	private boolean errFlg = false;
	// スライドの逆スライド問題
	private boolean imgIsHide = true;
	// カウントダウン（同期処理のため）
	private CountDownLatch countdown1;
	/**
	 * countdown1 starts at the photo count and is counted down at the same points as countdown2.
	 */
	private CountDownLatch countdown2;
	/**
	 * Held for the whole of each TwitterUploadTask.doInBackground, so two uploads never change
	 * imgPath, bitmap or tmpFlg at the same time.
	 */
	private Object objLock = new Object();
	// タスク
	private TwitterTask tTask;
	// ハンドラ
	private Handler handler = new Handler();
	// 表示部分
	private TextView sending_msg;
	private TextView upload_prog, sns_text;
	private ImageView sns_icn;
	/**
	 * Preview container that slideIn and slideOut move across the screen width.
	 */
	private RelativeLayout image_area;
	// アップロード結果フラグ
	private boolean[] uploadFinish = null;
	// アップロードをキャンセルしたかどうかのチェック
	private boolean cancelFlg = false;
	// 正常に転送できたかのチェック
	private boolean finishFlg = false;
	// 表示用
	private float displayWidth;

	/** Sending file path **/
	private String imgPath = "";

	/**
	 * Set by the imageEdit methods when they make a temporary copy; uploadEnd reads it to decide
	 * on deletion and then clears it.
	 */
	private boolean tmpFlg = false;

	/**
	 * From the SECRETFLG extra; when set and imageEdit2 sends unrotated, files with the pqu
	 * extension are copied under DIRECTORY first.
	 */
	private boolean secretFlg = false;

	/** resizeMode **/
	private int resMode = 2;

	/**
	 * Everything the upload tasks read (views, the Renren session, uploadFinish) is set up before
	 * tTask.execute starts the batch.
	 */
	@Override
	protected void customonCreate() {

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// viewset
		setContentView(R.layout.uploading);
		me = this;
		// 表示スケール取得
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Width in pixels, the distance the preview slides in and out.
		displayWidth = metrics.widthPixels;

		/** Secretなの？ **/
		secretFlg = getIntent().getBooleanExtra("SECRETFLG", false);

		/** ResizeModeどうよ？ **/
		resMode = getIntent().getIntExtra("RESMODE", 2);

		// 背景表示
		FrameLayout parent_view = (FrameLayout) findViewById(R.id.parent_view);
		// The stored BACKGROUNDTAG picks the background; 0 or an unknown tag keeps the layout's
		// default, and tags 3 and 6 pick other drawables when mixi_Statics.auReleaseFlg is set.
		SharedPreferences pre = getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
		int tag = pre.getInt("BACKGROUNDTAG", 0);
		if (tag != 0) {
			switch (tag) {
			case 1:
				parent_view.setBackgroundResource(R.drawable.bg01_repeat);
				break;

			case 2:
				parent_view.setBackgroundResource(R.drawable.bg02_repeat);
				break;

			case 3:
				if (mixi_Statics.auReleaseFlg) {
					parent_view.setBackgroundResource(R.drawable.bg10);
				} else {
					parent_view.setBackgroundResource(R.drawable.bg03_repeat);
				}
				break;

			case 4:
				parent_view.setBackgroundResource(R.drawable.bg04);
				break;

			case 5:
				parent_view.setBackgroundResource(R.drawable.bg05_repeat);
				break;

			case 6:
				if (mixi_Statics.auReleaseFlg) {
					parent_view.setBackgroundResource(R.drawable.bg11);
				} else {
					parent_view.setBackgroundResource(R.drawable.bg06_repeat);
				}
				break;

			case 7:
				parent_view.setBackgroundResource(R.drawable.bg07);
				break;

			case 8:
				parent_view.setBackgroundResource(R.drawable.bg08);
				break;

			case 9:
				parent_view.setBackgroundResource(R.drawable.bg09);
				break;

			default:
				break;
			}
		}
		// 写真枚数
		photoNum = checkID.size();
		// 表示部分
		sending_msg = (TextView) findViewById(R.id.sending_msg);
		preview_img = (ImageView) findViewById(R.id.preview_img);
		sns_icn = (ImageView) findViewById(R.id.sns_icn);
		sns_icn.setImageResource(R.drawable.renren_icn);
		sns_text = (TextView) findViewById(R.id.sns_text);
		sns_text.setText("renren");
		sns_text.setTextColor(Color.argb(255, 0, 94, 172));
		upload_prog = (TextView) findViewById(R.id.upload_prog);
		upload_prog.setText("0%");

		Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirmation is only offered while the batch task is running; afterwards the
				// button does nothing.
				if (tTask.getStatus() == AsyncTask.Status.RUNNING) {
					AlertDialog.Builder alert = new AlertDialog.Builder(me);
					alert.setMessage(getString(R.string.alett_upload_cancel));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Set before finish so onDestroy does not save the unsent photos to
							// the pause table.
							cancelFlg = true;
							tTask.cancel(true);
							Toast.makeText(me, R.string.upload_cancel, Toast.LENGTH_LONG).show();
							UploadRenrenActivity.this.finish();
							Intent i = new Intent(me, SnsUploadBasic.class);
							startActivity(i);
						}
					});
					alert.setNegativeButton("cancel", null);
					alert.setCancelable(false);
					alert.create().show();
				}
			}
		});

		// 画像表示部分
		image_area = (RelativeLayout) findViewById(R.id.image_area);

		/** RenrenCreate **/
		String mConsumerKey = getString(R.string.renren_consumerKey);

		mRenrenConnect = new Renren(mConsumerKey);

		mRenrenConnect.restorSessionKey(this);

		// 写真ごとのアップロード結果
		uploadFinish = new boolean[photoNum];
		// アップロード
		tTask = new TwitterTask();
		// The argument 0 is not read by doInBackground.
		tTask.execute(0);

	}

	@Override
	public void customonDestroy() {
		if (bitmap != null) {
			bitmap = null;
		}
		// 背景のリサイクル
		FrameLayout parent_view = (FrameLayout) findViewById(R.id.parent_view);
		cleanupView(parent_view);
		parent_view.removeAllViews();
		parent_view.removeAllViewsInLayout();
	}

	@Override
	protected void onDestroy() {
		// Only the batch task is cancelled; cancel(true) interrupts its latch wait, and
		// isCancelled then stops the loop before the next photo.
		if (tTask.getStatus() == AsyncTask.Status.RUNNING) {
			tTask.cancel(true);
		}

		// The pause table is emptied on every destroy, so it only holds ids from the latest
		// interrupted run.
		db.execSQL("DROP TABLE IF EXISTS upload_pause_table");
		db.execSQL(DatabaseHelper.create_upload_pause_table());

		// アップロード途中で終了した場合、未送信の写真を保存する
		boolean uploadpause = false;
		// Saves only when the run neither completed (finishFlg is set in onPostExecute) nor was
		// cancelled from the dialog.
		if (!finishFlg && !cancelFlg) {
			mixi_Statics.imgCmtList = new ArrayList<ImgCmtInfo>();
			int i = 0;
			// i stops at the first photo not marked done; with results true, true, false, true it
			// stops at 2, and ids from index 2 to the end are saved, including the later one that
			// did finish.
			for (; i < uploadFinish.length; i++) {
				if (!uploadFinish[i]) {
					uploadpause = true;
					break;
				}
			}
			if (uploadpause) {
				SharedPreferences pre = getSharedPreferences("UPLOAD", Activity.MODE_PRIVATE);
				pre.edit().putBoolean("PAUSE_FLG", true).commit();
				int size = this.checkID.size();
				ContentValues values = new ContentValues();
				db.beginTransaction();
				try {
					for (; i < size; i++) {
						// One ContentValues is reused; each put replaces the id before its insert.
						values.put("id", this.checkID.get(i).id);
						db.insert("upload_pause_table", null, values);
					}
				} finally {
					// Marked successful in finally, so rows inserted before an exception are still
					// committed.
					db.setTransactionSuccessful();
					db.endTransaction();
				}
			}
		}
		super.onDestroy();
	}

	/**
	 * Used for resize mode 0: only rotated photos get a new file, decoded from the original at a
	 * reduced sample size when the longer side exceeds 1700 and written as JPEG under DIRECTORY;
	 * unrotated photos are sent from info.id.
	 */
	private void imageEdit0(ImgCmtInfo info) {
		String fileName = System.currentTimeMillis() + ".jpg";
		String filePath = DIRECTORY + fileName;
		if (!new File(DIRECTORY).exists()) {
			new File(DIRECTORY).mkdirs();
		}

		this.imgPath = info.id;
		if (info.rotete != 0) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgPath, options);
			int width = options.outWidth;
			int height = options.outHeight;

			if (Math.max(width, height) > 1700) {
				// width and 1700 are ints, so the division truncates before floor: 4000x3000 gives
				// 2 and 1, so inSampleSize is 2, while 1800x1000 gives 1.
				int widthScale = (int) Math.floor(width / 1700);
				int heightScale = (int) Math.floor(height / 1700);
				options.inSampleSize = Math.max(widthScale, heightScale);
			}
			options.inJustDecodeBounds = false;
			try {
				Bitmap tmpBitmap = BitmapFactory.decodeFile(imgPath, options);
				Matrix matrix = new Matrix();
				matrix.postRotate(info.rotete);
				tmpBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), matrix,
						true);
				tmpFlg = true;
				try {
					FileOutputStream out = new FileOutputStream(filePath);
					tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
					this.imgPath = filePath;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} catch (OutOfMemoryError e) {
				// On out-of-memory, retries through imageEdit1 with a 1000-pixel target, which in
				// turn falls back to imageEdit2.
				imageEdit1(info, 1000);
			}

		}
	}

	/**
	 * Used for mode 1 and as the fallback of imageEdit0: writes a new JPEG under DIRECTORY from
	 * the original file, downsampled when the longer side exceeds TARGET_LENTH and rotated when
	 * info.rotete is set.
	 */
	private void imageEdit1(ImgCmtInfo info, float TARGET_LENTH) {
		String fileName = System.currentTimeMillis() + ".jpg";
		String filePath = DIRECTORY + fileName;
		if (!new File(DIRECTORY).exists()) {
			new File(DIRECTORY).mkdirs();
		}
		String orignalFilePath = info.id;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(orignalFilePath, options);
		int width = options.outWidth;
		int height = options.outHeight;

		if (Math.max(width, height) > TARGET_LENTH) {
			// TARGET_LENTH is a float, so this divides exactly before floor: 4000x3000 with 1000
			// gives 4 and 3, so inSampleSize is 4 and the decode is about 1000x750.
			int widthScale = (int) Math.floor(width / TARGET_LENTH);
			int heightScale = (int) Math.floor(height / TARGET_LENTH);
			options.inSampleSize = Math.max(widthScale, heightScale);
		}
		options.inJustDecodeBounds = false;
		try {
			Bitmap tmpBitmap = BitmapFactory.decodeFile(orignalFilePath, options);

			if (info.rotete != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(info.rotete);
				tmpBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), matrix,
						true);
			}
			tmpFlg = true;
			try {
				FileOutputStream out = new FileOutputStream(filePath);
				tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				this.imgPath = filePath;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (OutOfMemoryError e) {
			// Out of memory again falls back to imageEdit2, which works from the thumbnail instead
			// of the original.
			imageEdit2(info);
		}
	}

	/* Resize すんな */
	private void imageEdit2(ImgCmtInfo info) {

		// With rotation, the thumbnail in bitmap, not the original file, is rotated and written,
		// so the sent file has thumbnail size; if writing fails, the original path is sent.
		if (info.rotete != 0) {
			if (!new File(DIRECTORY).exists()) {
				new File(DIRECTORY).mkdirs();
			}
			String fileName = System.currentTimeMillis() + ".jpg";
			String filePath = DIRECTORY + fileName;
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Matrix matrix = new Matrix();
			matrix.postRotate(info.rotete);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
			tmpFlg = true;

			/** fileWrite **/
			try {
				FileOutputStream out = new FileOutputStream(filePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				this.imgPath = filePath;
			} catch (Exception e) {
				this.imgPath = info.id;
			}

		} else {
			// Without rotation the original is sent as is, unless secret mode is on and the
			// current imgPath has the pqu extension; then a copy under DIRECTORY is sent, and if
			// copying fails imgPath keeps its value.
			if (!secretFlg) {
				this.imgPath = info.id;
			} else {
				String extensions = Util.getExtention(imgPath).toLowerCase();
				if ("pqu".equals(extensions)) {
					Util.createTmpDirectory();
					String fileName = System.currentTimeMillis() + ".jpg";
					String filePath = DIRECTORY + fileName;
					boolean result = Util.copyFile(this.imgPath, filePath, null);

					if (result) {
						this.imgPath = filePath;
						tmpFlg = true;
					}
				}
			}
		}
	}

	/* THUMB Resize */
	private void imageEdit3(ImgCmtInfo info) {
		// Scales the thumbnail so its longer side is 200 pixels, rotating first when needed: an
		// 800x600 thumbnail gets scale 0.25 and becomes 200x150; a square one takes the height
		// branch with the same result.
		float TARGET_LENTH = 200.0f;
		float resizeScale;

		if (info.rotete != 0) {

			// Any exception here is swallowed and leaves imgPath at its earlier value, so the
			// unscaled original is sent.
			try {
				if (!new File(DIRECTORY).exists()) {
					new File(DIRECTORY).mkdirs();
				}
				String fileName = System.currentTimeMillis() + ".jpg";
				String filePath = DIRECTORY + fileName;
				Matrix matrix = new Matrix();

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				if (width > height) {
					resizeScale = TARGET_LENTH / width;
				} else {
					resizeScale = TARGET_LENTH / height;
				}
				matrix.postRotate(info.rotete);
				matrix.postScale(resizeScale, resizeScale);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
				tmpFlg = true;
				FileOutputStream out = new FileOutputStream(filePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				this.imgPath = filePath;
			} catch (Exception e) {
			}

		} else {

			try {
				Matrix matrix = new Matrix();
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				if (width > height) {
					resizeScale = TARGET_LENTH / width;
				} else {
					resizeScale = TARGET_LENTH / height;
				}
				matrix.postScale(resizeScale, resizeScale);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
				String fileName = System.currentTimeMillis() + ".jpg";
				String filePath = DIRECTORY + fileName;
				tmpFlg = true;
				FileOutputStream out = new FileOutputStream(filePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				this.imgPath = filePath;
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Runs on whichever thread reports the result; the deletion happens there, while the slide-out
	 * is posted through handler to the main thread.
	 */
	private void uploadEnd() {
		if (tmpFlg) {
			try {
				// The prefix and existence checks keep the delete to temporary copies, because
				// tmpFlg can be set while imgPath points back at the original, as when imageEdit2
				// fails to write.
				if (this.imgPath != null && this.imgPath.startsWith(DIRECTORY) && new File(this.imgPath).exists())
					new File(this.imgPath).delete();
			} catch (Resources.NotFoundException e) {
			}

			tmpFlg = false;
		}

		handler.post(new Runnable() {
			public void run() {
				slideOut(image_area);
			}
		});
	}

	/**
	 * imgIsHide true makes the listener just show the view when the animation ends; the padding
	 * reset undoes the off-screen padding left by the previous slide-out.
	 */
	private void slideIn(RelativeLayout v) {
		imgIsHide = true;
		v.setVisibility(View.INVISIBLE);
		v.setPadding(0, 0, 0, 0);
		// Moves from one screen width to the left into place; fill-before applies the start
		// position while the view is still invisible.
		TranslateAnimation trans = new TranslateAnimation(-1 * displayWidth, 0, 0, 0);
		trans.setDuration(500);
		trans.setFillAfter(false);
		trans.setFillBefore(true);
		trans.setAnimationListener(new GalleryAnimationListener(v));
		v.startAnimation(trans);
	}

	/**
	 * imgIsHide false makes the listener, when this animation ends, park the view off screen,
	 * clear the preview and release one count of each latch, which lets the next photo start.
	 */
	private void slideOut(RelativeLayout v) {
		imgIsHide = false;
		v.setVisibility(View.INVISIBLE);
		TranslateAnimation trans = new TranslateAnimation(0, displayWidth, 0, 0);
		trans.setDuration(500);
		trans.setFillAfter(false);
		trans.setFillBefore(true);
		trans.setAnimationListener(new GalleryAnimationListener(v));
		v.startAnimation(trans);
	}

	// 非同期処理クラス
	private class TwitterTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {

			// Awaited after the loop unless the task was cancelled.
			countdown1 = new CountDownLatch(checkID.size());

			int finishNum = 0;

			for (ImgCmtInfo info : checkID) {

				if (isCancelled()) {
					break;
				}

				// A fresh two-count latch per photo keeps this loop from starting the next
				// upload until the current one reports back through a callback or an exception
				// and its slide-out animation has ended.
				countdown2 = new CountDownLatch(2);

				// finishNum is the 1-based position, used in the progress text and, minus one, as
				// the index into uploadFinish.
				uTask = new TwitterUploadTask(info, ++finishNum);
				// Uses the thread pool because this loop blocks on countdown2 inside a task
				// started with execute; queued on the same serial executor, the upload could not
				// start until this loop ended.
				uTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);

				try {
					countdown2.await();
				} catch (InterruptedException e) {
				}
			}
			// A cancelled run returns without waiting; AsyncTask does not call onPostExecute for
			// cancelled tasks, so the sharing screen is not opened.
			if (isCancelled()) {
				return true;
			} else {
				try {
					countdown1.await();
				} catch (InterruptedException e) {
				}
			}
			// The return value is unused; onPostExecute reads errFlg and misslist instead.
			return null;
		}

		TwitterUploadTask uTask;
		@Override
		protected void onPostExecute(Boolean result) {
			// The sent count is photoNum minus missCnt: five selected with two failures logs 3.
			int missCnt = misslist.size();
			new Thread(new Runnable() {
				public void run() {
					// This event reuses the map filled in onStart, which holds the country code;
					// the map is then replaced so the count event carries only photo.
					FlurryAgent.logEvent("upload_rr_num", flurryMap);
					flurryMap = new HashMap<String, String>();
					flurryMap.put("photo", "" + (photoNum - missCnt));
					FlurryAgent.logEvent("upload_photo_cnt", flurryMap);
				}
			}).start();
			// エラーフラグ
			if (!errFlg) {
				Intent i = new Intent(me, SnsUploadSharing.class);
				i.putExtra("STATUS", "");
				i.putExtra("album_id", getIntent().getStringExtra("album_id"));
				startActivity(i);
			} else {
				// エラーが出た場合はエラーリストを渡すだけ
				String msg = getString(R.string.upload_result, photoNum, photoNum - missCnt);
				mixi_Statics.missList = misslist;
				Intent i = new Intent(me, SnsUploadSharing.class);
				i.putExtra("STATUS", msg);
				i.putExtra("album_id", getIntent().getStringExtra("album_id"));
				startActivity(i);
			}
			// Lets onDestroy skip writing the pause table.
			finishFlg = true;
			UploadRenrenActivity.this.finish();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	// 非同期処理クラス
	private class TwitterUploadTask extends AsyncTask<Integer, Integer, Boolean> {
		private ImgCmtInfo info;
		private int count;

		public TwitterUploadTask(ImgCmtInfo info, int count) {
			this.info = info;
			this.count = count;
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// 2つ同時に実行されるのを防ぐ
			synchronized (objLock) {

				// Reset to the original path before the imageEdit methods, which may point it at a
				// temporary copy.
				imgPath = this.info.id;
				final String msg = this.count + "/" + photoNum + " - " + me.getResources().getString(R.string.sending);
				final double cCnt = this.count;
				final double pCnt = photoNum;
				// This thumbnail is the source that imageEdit2 and imageEdit3 rotate or scale;
				// a rotated copy of it is used for the preview.
				bitmap = Util.getThumbnail(imgPath, 1);
				Bitmap previewBitmap = bitmap;
				if (this.info.rotete != 0) {
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					Matrix matrix = new Matrix();
					matrix.postRotate(this.info.rotete);
					previewBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
				}
				final Bitmap shownBitmap = previewBitmap;
				handler.post(new Runnable() {
					public void run() {
						sending_msg.setText(msg);
						// (3 / 5) * 100 gives 60, so the third of five photos shows 60% when its
						// upload starts, and the last shows 100% before it is sent.
						upload_prog.setText((int) ((cCnt / pCnt) * 100) + "%");
						preview_img.setImageBitmap(shownBitmap);
						slideIn(image_area);
					}
				});

				final String comment = this.info.comment;

				/** resize **/
				switch (resMode) {

				case 0:
					imageEdit0(this.info);
					break;
				case 1:
					imageEdit1(this.info, 1000);
					break;
				case 2:
					imageEdit2(this.info);
					break;
				case 3:
					imageEdit3(this.info);
					break;
				default:
					break;
				}

				try {

					rrPhotoHandlerListener = new RRPhotoHandlerListener() {

						@Override
						public void responseRequestAlbumByRRPhoto(String response) {

						}

						/** 写真投稿完了 **/
						@Override
						public void responsePostPhotoByRRPhoto(String response) {
							countdown1.countDown();
							countdown2.countDown();
							uploadEnd();
							// count is 1-based, so slot count - 1 belongs to this photo; onDestroy
							// reads these slots.
							uploadFinish[count - 1] = true;

						}

						@Override
						public void responsePostPhotoCommentByRRPhoto(String response) {

							Log.d("SDK-DEBUG", response);

						}

						@Override
						public void responseRequestPhotoByRRPhoto(String response) {
						}

						@Override
						public void responseRequestPhotoLikeByRRPhoto(String response) {

						}

						@Override
						public void onRequestError(RenrenError renrenError) {
							// A failure releases the latches like a success, so the loop moves on;
							// the photo goes to misslist for the result screen.
							countdown1.countDown();
							countdown2.countDown();
							uploadEnd();
							errFlg = true;
							misslist.add(TwitterUploadTask.this.info);
						}

						/** Result Set! ErrorFault **/
						@Override
						public void onFault(Throwable fault) {
							// A fault is handled like a failed post: the error flag is set and the
							// photo is added to misslist.
							countdown1.countDown();
							countdown2.countDown();
							uploadEnd();
							errFlg = true;
							misslist.add(TwitterUploadTask.this.info);

						}

					};

					/********************************
					 * 
					 * First_PreCondition
					 * 
					 ********************/
					rrPhotoHandler = mRenrenConnect.getPhotoInstance(rrPhotoHandlerListener);

					/*************************************
					 * 
					 * Second_PostPhotoList
					 * 
					 ************************/
					rrPhotoHandler.postPhoto(imgPath, comment);

				} catch (Exception e) {
					// An exception while getting the handler or starting the post is treated like
					// onRequestError, so the loop still receives this photo's count.
					e.printStackTrace();
					countdown1.countDown();
					countdown2.countDown();
					uploadEnd();
					errFlg = true;
					misslist.add(this.info);
				}
				// Returns the shared errFlg, which also reflects earlier photos; nothing reads
				// this result.
				return errFlg;
			}
		}
	}

	/**
	 * Ends both slide animations; imgIsHide, set by slideIn or slideOut just before starting,
	 * tells which one ended.
	 */
	private class GalleryAnimationListener implements Animation.AnimationListener {
		private RelativeLayout v;

		public GalleryAnimationListener(RelativeLayout v) {
			this.v = v;
		}

		public void onAnimationEnd(Animation animation) {
			if (imgIsHide) {
				v.setVisibility(View.VISIBLE);
			} else {
				int width = v.getWidth();
				// Negative left padding of the view's own width moves its content off screen,
				// keeping it hidden once the animation stops filling; slideIn clears it.
				v.setPadding(-1 * width, 0, width, 0);
				v.setVisibility(View.VISIBLE);
				preview_img.setImageBitmap(null);
				// This is the count besides the upload result for the current photo.
				countdown1.countDown();
				countdown2.countDown();
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Filled in onStart and replaced from a background thread in onPostExecute.
	 */
	private Map<String, String> flurryMap = new HashMap<String, String>();

	@Override
	protected void onStart() {
		SharedPreferences pre = getSharedPreferences("USRINFO", Activity.MODE_PRIVATE);
		String usrId = pre.getString("USRID", "");
		FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
		String lang = Locale.getDefault().getISO3Country();
		flurryMap.put("Langage", lang);
		String user_id = usrId;
		FlurryAgent.setUserId(user_id);
		FlurryAgent.logEvent("upload_rr", flurryMap);
		FlurryAgent.onPageView();
		FlurryAgent.setReportLocation(false);
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(me);
		super.onStop();
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back presses are swallowed so the upload can only be left through the cancel button's
		// confirmation.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
