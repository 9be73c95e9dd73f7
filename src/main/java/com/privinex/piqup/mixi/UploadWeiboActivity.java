/*
 * Uploads every photo in mixi_Statics.imgCmtList to Sina Weibo, one at a time, and shows each
 * photo's progress and preview while it uploads. On creation the screen starts TwitterTask, which
 * runs one TwitterUploadTask per photo and blocks on a latch until that photo's Weibo callback or
 * failure counts it down. Each upload task may first rotate, shrink or copy the image into a
 * temporary JPEG, chosen by resMode, and then posts it. uploadEnd deletes the temporary file and
 * slides the preview away. When all photos are done, the screen opens SnsUploadSharing with a
 * result message. If it is destroyed first, the unfinished photo ids are saved to
 * upload_pause_table.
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
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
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

import com.cf.weibo.android.WBPhotoHandler;
import com.cf.weibo.android.WBPhotoHandlerListener;
import com.cf.weibo.android.WeiboConnect;
import com.cf.weibo.android.WeiboError;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.R;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.Util;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class UploadWeiboActivity extends AdActivity {
	private Activity me;
	private WeiboConnect mWeiboConnect;
	private WBPhotoHandlerListener wbPhotoHandlerListener;

	private Bitmap bitmap;
	/**
	 * Temporary JPEGs are written here; uploadEnd deletes a file only if its path starts with this
	 * prefix.
	 */
	private final String DIRECTORY = Util.getExtRoot() + "/piqUp/" + "images/" + "tmp" + "/";

	// syncObject thread
	private Object objLock = new Object();

	private RelativeLayout image_area;
	private ImageView preview_img;
	private ImageView sns_icn;
	private TextView sns_text;
	private TextView sending_msg;
	private TextView upload_prog;

	private int photoNum;
	private SnsUtil tUtil;

	private boolean errFlg = false;
	/**
	 * Aliases the shared list as it was when the activity was built, so onDestroy replacing
	 * mixi_Statics.imgCmtList does not change what this screen iterates.
	 */
	private ArrayList<ImgCmtInfo> checkID = mixi_Statics.imgCmtList;
	private ArrayList<ImgCmtInfo> misslist = new ArrayList<ImgCmtInfo>();

	private boolean imgIsHide = true;
	private float displayWidth;

	private TwitterTask tTask;
	private Handler handler = new Handler();

	/**
	 * countdown1 counts one per photo across the whole batch, and countdown2 counts one for the
	 * current photo only; every listener callback and the post failure path count down both.
	 */
	private CountDownLatch countdown1;
	private CountDownLatch countdown2;

	/**
	 * Indexed by the 1-based upload count minus one; only a successful response sets an entry, so
	 * failed photos stay false and are treated as unfinished in onDestroy.
	 */
	private boolean[] uploadFinish = null;
	private boolean cancelFlg = false;
	private boolean finishFlg = false;
	/**
	 * Shared between the upload task, the imageEdit methods and uploadEnd: it starts as the
	 * original path and is replaced by a temp path when a resized or rotated copy is written.
	 */
	private String imgPath = "";

	/**
	 * True while imgPath points to a temp file that uploadEnd must delete.
	 */
	private boolean tmpFlg = false;

	private boolean secretFlg = false;
	/**
	 * Selects the image preparation step per photo: 0 to imageEdit0, 1 to imageEdit1, 2 (default)
	 * to imageEdit2, 3 to imageEdit3; other values upload the original unchanged.
	 */
	private int resMode = 2;

	private Map<String, String> flurryMap = new HashMap<String, String>();

	@Override
	protected void customonCreate() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.uploading);

		me = this;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		displayWidth = metrics.widthPixels;

		secretFlg = getIntent().getBooleanExtra("SECRETFLG", false);

		// SHRINK IMAGE
		resMode = getIntent().getIntExtra("RESMODE", 2);

		// BACKGROUND
		FrameLayout parent_view = (FrameLayout) findViewById(R.id.parent_view);
		// Tags 1 to 9 select a background; 0 or any other value keeps the layout's own background.
		int bgTag = getSharedPreferences("DISPLAY", 0).getInt("BACKGROUNDTAG", 0);
		if (bgTag != 0) {
			switch (bgTag) {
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
			}
		}
		photoNum = checkID.size();

		sending_msg = (TextView) findViewById(R.id.sending_msg);

		preview_img = (ImageView) findViewById(R.id.preview_img);

		sns_icn = (ImageView) findViewById(R.id.sns_icn);
		sns_icn.setImageResource(R.drawable.weibo_icn);
		sns_text = (TextView) findViewById(R.id.sns_text);
		sns_text.setText("SinaWeibo");
		sns_text.setTextColor(Color.argb(255, 227, 37, 41));

		upload_prog = (TextView) findViewById(R.id.upload_prog);
		upload_prog.setText("0%");

		Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is offered only while the batch task is running; once it has finished
				// or been cancelled the button does nothing.
				if (tTask.getStatus() == AsyncTask.Status.RUNNING) {
					AlertDialog.Builder alert = new AlertDialog.Builder(me);
					alert.setMessage(getString(R.string.alett_upload_cancel));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Set before finish() so onDestroy skips saving a pause list for a
							// batch the user chose to abandon.
							cancelFlg = true;
							tTask.cancel(true);
							Toast.makeText(me, R.string.upload_cancel, Toast.LENGTH_LONG).show();
							finish();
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
		image_area = (RelativeLayout) findViewById(R.id.image_area);

		tUtil = new SnsUtil(this);
		mWeiboConnect = WeiboConnect.getInstance();
		HashMap<String, String> weiboConfig = tUtil.getAPIInfo(5);
		mWeiboConnect.setBasicInfo(weiboConfig.get("appId"), weiboConfig.get("appName"),
				weiboConfig.get("consumerKey"), weiboConfig.get("consumerSecret"));
		
		// Allocated before the task starts because listener callbacks index into it.
		uploadFinish = new boolean[photoNum];

		tTask = new TwitterTask();
		tTask.execute(new Integer[] { 0 });
	}

	@Override
	public void customonDestroy() {
		if (bitmap != null) {
			bitmap = null;
		}
		FrameLayout parent_view = (FrameLayout) findViewById(R.id.parent_view);
		cleanupView(parent_view);
		parent_view.removeAllViews();
		parent_view.removeAllViewsInLayout();

	}

	@Override
	protected void onDestroy() {
		// Cancelling interrupts the batch thread's latch waits, and the loop then stops at its
		// isCancelled check.
		if (tTask.getStatus() == AsyncTask.Status.RUNNING) {
			tTask.cancel(true);
		}

		// The pause table is rebuilt empty on every destroy, so a finished or cancelled batch
		// leaves no stale pause ids behind.
		db.execSQL("DROP TABLE IF EXISTS upload_pause_table");
		db.execSQL(DatabaseHelper.create_upload_pause_table());

		boolean uploadpause = false;
		if (!finishFlg && !cancelFlg) {
			// create list
			mixi_Statics.imgCmtList = new ArrayList<ImgCmtInfo>();

			// check uploaded
			int i = 0;
			// Finds the first photo index without a successful upload; if all are true, the loop
			// ends with no pause recorded.
			for (i = 0; i < uploadFinish.length; i++) {
				if (uploadFinish[i]) {
					continue;
				}
				uploadpause = true;
				break;
			}
			// set SharedPreferences
			if (uploadpause) {
				SharedPreferences pre = getSharedPreferences("UPLOAD", 0);
				pre.edit().putBoolean("PAUSE_FLG", true).commit();

				int size = checkID.size();
				ContentValues values = new ContentValues();
				db.beginTransaction();
				try {
					// Saves every id from the first unfinished index to the end of the list; for
					// example, with [true, true, false, true] the ids at indexes 2 and 3 are
					// stored. The same ContentValues is reused because each put replaces the
					// single id key.
					for (int j = i; j < size; j++) {
						values.put("id", checkID.get(j).id);
						db.insert("upload_pause_table", null, values);
					}
				} finally {
					db.setTransactionSuccessful();
					db.endTransaction();
				}
			}
		}
		super.onDestroy();
	}

	/**
	 * Only rotated photos are re-encoded here; an unrotated photo keeps its original path. A
	 * rotated photo is decoded with subsampling toward a 1700 px long side, rotated and written as
	 * a temp JPEG, and an OutOfMemoryError falls back to imageEdit1 at 1000 px.
	 */
	private void imageEdit0(ImgCmtInfo info) {
		String fileName = System.currentTimeMillis() + ".jpg";
		String filePath = DIRECTORY + fileName;
		// check existing
		if (!(new File(DIRECTORY)).exists()) {
			(new File(DIRECTORY)).mkdirs();
		}
		
		imgPath = info.id;
		if (info.rotete != 0f) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgPath, options);
			final int width = options.outWidth;
			final int height = options.outHeight;
			final int max = Math.max(width, height);
			final int TARGET_LENTH = 1700;

			if (max > TARGET_LENTH) {
				// Integer division truncates, so a 3400x2000 image gives max(2, 1) = 2, and a
				// 2500x1500 image gives max(1, 0) = 1, meaning no subsampling.
				final int zoomWidth = (int) Math.floor(width / TARGET_LENTH);
				final int zoomHeight = (int) Math.floor(height / TARGET_LENTH);
				options.inSampleSize = Math.max(zoomWidth, zoomHeight);
			}
			options.inJustDecodeBounds = false;
			try {
				// Rotate
				Bitmap tmpBitmap = BitmapFactory.decodeFile(imgPath, options);
				Matrix matrix = new Matrix();
				matrix.postRotate(info.rotete);
				tmpBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(),
						matrix, true);

				tmpFlg = true;
				FileOutputStream temp = null;
				try {
					temp = new FileOutputStream(filePath);
					tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, temp);
					temp.flush();
					temp.close();
					// imgPath moves to the temp file only after it is written and closed; on an
					// I/O error it stays on the original path.
					imgPath = filePath;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (OutOfMemoryError e) {
				imageEdit1(info, 1000f);
			}
		}
	}

	/**
	 * Decodes with a subsample size derived from TARGET_LENTH, applies any rotation, and always
	 * writes the result as a temp JPEG. If memory still runs out, it falls back to imageEdit2,
	 * which works on the already loaded thumbnail instead.
	 */
	private void imageEdit1(ImgCmtInfo info, float TARGET_LENTH) {
		String fileName = System.currentTimeMillis() + ".jpg";
		String filePath = DIRECTORY + fileName;
		// check existing
		if (!(new File(DIRECTORY)).exists()) {
			(new File(DIRECTORY)).mkdirs();
		}

		String orignalFilePath = info.id;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(orignalFilePath, options);
		final int width = options.outWidth;
		final int height = options.outHeight;
		final int max = Math.max(width, height);

		if (max > TARGET_LENTH) {
			// TARGET_LENTH is a float, so the division is fractional before flooring: 2500x1500 at
			// 1000 gives floor(2.5) = 2 and floor(1.5) = 1, so inSampleSize is 2.
			final int zoomWidth = (int) Math.floor(width / TARGET_LENTH);
			final int zoomHeight = (int) Math.floor(height / TARGET_LENTH);

			options.inSampleSize = Math.max(zoomWidth, zoomHeight);
		}
		options.inJustDecodeBounds = false;

		try {
			Bitmap tmpBitmap = BitmapFactory.decodeFile(orignalFilePath, options);

			// Rotate
			if (info.rotete != 0f) {
				Matrix matrix = new Matrix();
				matrix.postRotate(info.rotete);
				tmpBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(),
						matrix, true);
			}
			// create tempfile
			tmpFlg = true;
			FileOutputStream temp = null;
			try {
				temp = new FileOutputStream(filePath);
				tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, temp);

				temp.flush();
				temp.close();

				imgPath = filePath;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (OutOfMemoryError e) {
			imageEdit2(info);
		}
	}

	/**
	 * Works on the thumbnail held in bitmap rather than decoding the original. A rotated photo is
	 * re-encoded from that thumbnail; an unrotated one keeps its original path, unless secretFlg
	 * is set and the file has the pqu extension, in which case it is copied byte for byte to a
	 * temp .jpg path.
	 */
	private void imageEdit2(ImgCmtInfo info) {
		if (info.rotete != 0f) {
			// check existing
			if (!(new File(DIRECTORY)).exists()) {
				(new File(DIRECTORY)).mkdirs();
			}
			// create tempfile
			String fileName = System.currentTimeMillis() + ".jpg";
			String filePath = DIRECTORY + fileName;

			// The thumbnail itself is replaced by the rotated bitmap, so later code that reads
			// bitmap for this photo sees the rotated version.
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			Matrix matrix = new Matrix();
			matrix.postRotate(info.rotete);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

			tmpFlg = true;
			FileOutputStream temp = null;
			try {
				temp = new FileOutputStream(filePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, temp);

				temp.flush();
				temp.close();

				imgPath = filePath;
			} catch (Exception e) {
				imgPath = info.id;
			}
		} else if (!secretFlg) {
			imgPath = info.id;

		} else {
			// imgPath still holds the original path here, because the upload task set it to
			// info.id before this step.
			String extensions = Util.getExtention(imgPath);
			extensions = extensions.toLowerCase();
			if ("pqu".equals(extensions)) {
				Util.createTmpDirectory();

				// pquかどうか確認
				String fileName = System.currentTimeMillis() + ".jpg";
				String filePath = DIRECTORY + fileName;

				boolean result = Util.copyFile(imgPath, filePath, null);
				if (result) {
					imgPath = filePath;
					tmpFlg = true;
				}
			}
		}

	}

	/**
	 * Always scales the thumbnail so its longer side is 200 px, rotating first when needed, and
	 * writes a temp JPEG. Any exception is swallowed, which leaves imgPath on the original file.
	 */
	private void imageEdit3(ImgCmtInfo info) {
		final float TARGET_LENTH = 200f;

		float resizeScale;

		if (info.rotete != 0f) {
			try {
				// check existing
				if (!(new File(DIRECTORY)).exists()) {
					(new File(DIRECTORY)).mkdirs();
				}
				// create tempfile
				String fileName = System.currentTimeMillis() + ".jpg";
				String filePath = DIRECTORY + fileName;

				Matrix matrix = new Matrix();

				final int width = bitmap.getWidth();
				final int height = bitmap.getHeight();

				// For an 800x600 thumbnail the scale is 200 / 800 = 0.25, giving 200x150; a square
				// image uses its height, with the same result.
				if (width > height) {
					resizeScale = TARGET_LENTH / width;
				} else {
					resizeScale = TARGET_LENTH / height;
				}

				matrix.postRotate(info.rotete);
				matrix.postScale(resizeScale, resizeScale);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

				tmpFlg = true;
				FileOutputStream temp = null;
				temp = new FileOutputStream(filePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, temp);

				temp.flush();
				temp.close();

				imgPath = filePath;

			} catch (Exception e) {
			}
		} else {
			try {
				Matrix matrix = new Matrix();
				final int width = bitmap.getWidth();
				final int height = bitmap.getHeight();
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
				FileOutputStream temp = null;
				temp = new FileOutputStream(filePath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, temp);

				temp.flush();
				temp.close();

				imgPath = filePath;

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Shared by slideIn and slideOut; the imgIsHide flag, set just before each animation starts,
	 * tells it which one finished.
	 */
	private class GalleryAnimationListener implements Animation.AnimationListener {
		private RelativeLayout v;

		public GalleryAnimationListener(RelativeLayout v) {
			this.v = v;
		}

		/**
		 * imgIsHide is true after slideIn and false after slideOut. Only the end of a slide-out
		 * moves the area off-screen and clears the preview.
		 */
		public void onAnimationEnd(Animation animation) {
			if (imgIsHide) {
				v.setVisibility(View.VISIBLE);
			} else {
				int width = v.getWidth();
				// Padding the area by minus its own width pushes its content off to the left, so
				// it stays out of sight even though it is made visible; slideIn resets the padding
				// to zero.
				v.setPadding(width * -1, 0, width, 0);
				v.setVisibility(View.VISIBLE);
				preview_img.setImageBitmap(null);
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Called from the Weibo listener callbacks and from the post failure path. It deletes the temp
	 * file for the photo just sent and then animates the preview out.
	 */
	private void uploadEnd() {
		if (tmpFlg) {
			try {
				// Checking the prefix ensures that only files this screen wrote under DIRECTORY
				// are deleted, never the user's original image.
				if (imgPath != null && imgPath.startsWith(DIRECTORY)) {
					if ((new File(imgPath)).exists()) {
						(new File(imgPath)).delete();

					}
				}
			} catch (Resources.NotFoundException e) {
			}
			tmpFlg = false;
		}

		// The animation is posted through handler, which was created with the activity, so view
		// changes happen on the UI thread and not on the callback's thread.
		handler.post(new Runnable() {
			public void run() {
				slideOut(image_area);
			}
		});
	}

	private void slideIn(RelativeLayout v) {
		imgIsHide = true;
		v.setVisibility(View.INVISIBLE);
		v.setPadding(0, 0, 0, 0);
		// Slides in from one screen width to the left; the view stays invisible during the
		// animation and GalleryAnimationListener shows it when the animation ends.
		TranslateAnimation trans = new TranslateAnimation(-1 * displayWidth, 0, 0, 0);
		trans.setDuration(500);
		trans.setFillAfter(false);
		trans.setFillBefore(true);
		trans.setAnimationListener(new GalleryAnimationListener(v));
		v.startAnimation(trans);
	}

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

	@Override
	protected void onStart() {
		String usrId = getSharedPreferences("USRINFO", 0).getString("USRID", "");
		FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));

		// This three-letter country code of the default locale is stored under the map's "Langage"
		// key, and the same map is logged again with upload_wb_num when the batch finishes.
		String lang = Locale.getDefault().getISO3Country();
		flurryMap.put("Langage", lang);

		String user_id = usrId;
		FlurryAgent.setUserId(user_id);

		FlurryAgent.logEvent("upload_wb", flurryMap);
		FlurryAgent.onPageView();
		FlurryAgent.setReportLocation(false);
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// ignore the back key while uploading
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back key presses are consumed so the user cannot leave mid-upload; the cancel button
			// is the only way out.
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private class TwitterTask extends AsyncTask<Integer, Integer, Boolean> {
		TwitterUploadTask uTask;

		@Override
		protected Boolean doInBackground(Integer... params) {
			// The latch is sized to the photo count, so the await below waits for one count per
			// photo.
			countdown1 = new CountDownLatch(checkID.size());
			// This 1-based counter drives the "n/total" label and becomes the uploadFinish index
			// plus one.
			int finishNum = 0;
			for (ImgCmtInfo info : checkID) {
				if (isCancelled()) {
					break;
				}
				countdown2 = new CountDownLatch(1);
				uTask = new TwitterUploadTask(info, ++finishNum);
				// From Honeycomb on, execute() runs tasks serially behind this batch task, which
				// is itself blocked on countdown2, so the upload task is placed on the thread pool
				// instead to avoid waiting forever.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					uTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] { 0 });
				} else {
					uTask.execute(new Integer[] { 0 });
				}
				try {
					// The next photo is not started until this photo's listener or failure path
					// counts the latch down, which keeps uploads strictly one after another.
					countdown2.await();
				} catch (InterruptedException e) {
				}
			}
			// A cancelled task returns without waiting; AsyncTask then calls onCancelled instead
			// of onPostExecute, so no result screen is opened.
			if (isCancelled()) {
				return true;

			} else {
				try {
					countdown1.await();
				} catch (InterruptedException e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// If 5 photos were sent and 1 failed, "4" is logged as the photo count and the result
			// message reports 5 and 4.
			final int missCnt = misslist.size();
			new Thread(new Runnable() {
				@Override
				public void run() {
					FlurryAgent.logEvent("upload_wb_num", flurryMap);
					flurryMap = new HashMap<String, String>();
					// flurryMap is replaced on this background thread, so the count is logged with
					// a fresh map rather than the one that holds the language.
					flurryMap.put("photo", "" + (photoNum - missCnt));
					FlurryAgent.logEvent("upload_photo_cnt", flurryMap);
				}
			}).start();

			if (!errFlg) {
				Intent i = new Intent(me, SnsUploadSharing.class);
				i.putExtra("STATUS", "");
				i.putExtra("album_id", getIntent().getStringExtra("album_id"));
				startActivity(i);
			} else {
				// Failures pass a count message and publish misslist through mixi_Statics.missList
				// for the next screen; a clean run passes an empty STATUS.
				String msg = getString(R.string.upload_result, photoNum, photoNum - missCnt);
				mixi_Statics.missList = misslist;

				Intent i = new Intent(me, SnsUploadSharing.class);

				i.putExtra("STATUS", msg);
				i.putExtra("album_id", getIntent().getStringExtra("album_id"));
				startActivity(i);
			}
			// Set before finish() so onDestroy does not record a pause for a completed batch.
			finishFlg = true;
			finish();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	private class TwitterUploadTask extends AsyncTask<Integer, Integer, Boolean> {
		private ImgCmtInfo info;
		private int count;

		public TwitterUploadTask(ImgCmtInfo info, int count) {
			this.info = info;
			this.count = count;
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Holds objLock while it resets the shared imgPath and bitmap, prepares the image and
			// starts the post.
			synchronized (objLock) {
				imgPath = info.id;
				final String msg = new StringBuilder().append(count).append("/").append(photoNum).append(" - ")
						.append(me.getResources().getString(R.string.sending)).toString();
				final double cCnt = count;
				final double pCnt = photoNum;
				// This thumbnail is the bitmap that imageEdit2 and imageEdit3 rotate or scale. The
				// preview shows a rotated copy, so the thumbnail itself stays unrotated.
				bitmap = Util.getThumbnail(imgPath, 1);
				// The preview shows a rotated copy, which leaves the thumbnail in bitmap unrotated
				// for imageEdit2 and imageEdit3.
				Bitmap rotated = bitmap;

				if (info.rotete != 0f) {
					final int width = bitmap.getWidth();
					final int height = bitmap.getHeight();
					Matrix matrix = new Matrix();
					matrix.postRotate(info.rotete);
					rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
				}
				final Bitmap preview = rotated;

				handler.post(new Runnable() {
					@Override
					public void run() {
						sending_msg.setText(msg);
						// Progress is shown as each photo starts, so photo 2 of 5 shows 40% and
						// the last photo shows 100% while it is still sending.
						upload_prog.setText((int) (cCnt / pCnt * 100) + "%");
						preview_img.setImageBitmap(preview);
						slideIn(image_area);
					}
				});
				
				String comment = info.comment;
				/**
				 * SHRINK IMAGE
				 */
				switch (resMode) {
				case 0:
					imageEdit0(info);
					break;
				case 1:
					imageEdit1(info, 1000f);
					break;
				case 2:
					imageEdit2(info);
					break;
				case 3:
					imageEdit3(info);
					break;
				}
				// The tag is appended before URL encoding, so "hi" is sent as "hi+%23piqUp%23".
				comment += " #piqUp#";
				wbPhotoHandlerListener = new WBPhotoHandlerListener() {
					@Override
					public void responsePostPhotoByWBPhoto(weibo4andriod.Status status) {
						// Every outcome counts down both latches exactly once; without this, the
						// batch loop would block on countdown2 indefinitely.
						countdown1.countDown();
						countdown2.countDown();
						uploadEnd();
						// Only this success path marks the photo as finished for the pause logic
						// in onDestroy.
						uploadFinish[count - 1] = true;
					}

					@Override
					public void onRequestError(WeiboError weiboError) {
						countdown1.countDown();
						countdown2.countDown();
						uploadEnd();
						errFlg = true;
						misslist.add(info);
					}

					@Override
					public void onFault(Throwable fault) {
						countdown1.countDown();
						countdown2.countDown();
						uploadEnd();
						errFlg = true;
						misslist.add(info);
					}
				};

				WBPhotoHandler wbPhotoHandler = mWeiboConnect.getPhotoInstance(wbPhotoHandlerListener);
				
				String query = null;
				try {
					query = URLEncoder.encode(comment, "utf-8");
					wbPhotoHandler.postPhoto(imgPath, query);
				} catch (Exception e) {
					e.printStackTrace();
					// A post that throws gets the same bookkeeping as a Weibo error callback, so
					// the batch still advances and the photo is listed as missed.
					countdown1.countDown();
					countdown2.countDown();
					uploadEnd();
					errFlg = true;
					misslist.add(info);
				}
				// errFlg is shared across the batch, so this returns true once any earlier photo
				// has failed, not only this one.
				return errFlg;
			}
		}
	}
}
