/*
 * Uploads every image in the shared mixi_Statics.imgCmtList, one at a time, through the
 * kddiConnect photo client. While it runs it shows the upload progress and slides a preview of
 * each image across the screen, then opens SnsUploadSharing with a summary of the results.
 * KddiTask walks the list on a background thread and starts one KddiUploadTask per image. It waits
 * on countdown2 before starting the next one, and countdown1 tracks the whole batch. Each upload
 * task records success in uploadFinish and failure in misslist or formatErr. onDestroy uses those
 * records to save the unfinished image ids for a later resume.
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
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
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

import com.cf.kddi.android.Kddi;
import com.cf.kddi.android.PhotoHandler;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.R;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadKddiActivity extends AdActivity{
	private Activity me;
	private Bitmap bitmap = null;
	private Kddi kddiConnect;
	private TextView sending_msg;
	private ImageView preview_img, sns_icn;
	private TextView sns_text, upload_prog;
	private int photoNum;
	/**
	 * Shares the static selection list rather than copying it, so its size at creation fixes
	 * photoNum and the length of uploadFinish.
	 */
	private ArrayList<ImgCmtInfo> checkID = mixi_Statics.imgCmtList;
	private ArrayList<ImgCmtInfo> misslist = new ArrayList<ImgCmtInfo>();
	private boolean errFlg = false;
	/**
	 * countdown1 is sized to the whole list and is counted down once per image. countdown2 is
	 * recreated for each image so only one upload runs at a time.
	 */
	private CountDownLatch countdown1;
	private CountDownLatch countdown2;
	private SnsUtil tUtil;
	private KddiTask kTask;
	private float displayWidth;
	private String albumUrl;
	private boolean isKddiConnect;
	private String kddiErrCd = "";
	/**
	 * Images whose error code is "01003" are counted here instead of being added to misslist, and
	 * they are subtracted separately in the result message.
	 */
	private int formatErr = 0;
	private RelativeLayout image_area;
	/**
	 * Set by slideIn (true) and slideOut (false) so the shared animation listener knows which
	 * slide just ended.
	 */
	private boolean imgIsHide = true;
	private Object objLock = new Object();
	private Handler handler = new Handler();
	/**
	 * Indexed by count - 1 of each upload task and set true only when the server returns a media
	 * id, so failed images stay false.
	 */
	private boolean[] uploadFinish = null;
	private boolean cancelFlg = false;
	private boolean finishFlg = false;
	/**
	 * Temporary files are deleted in uploadEnd only when their path starts with this directory.
	 */
	private static final String DIRECTORY = Environment
			.getExternalStorageDirectory() + "/piqUp/images/tmp/";
	private String imgPath = "";
	private boolean tmpFlg = false;
	
	protected void customonCreate() {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.uploading);
		me = this;
		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager wm = getWindowManager();
		Display disp = wm.getDefaultDisplay();
		disp.getMetrics(outMetrics);
		displayWidth = outMetrics.widthPixels;
		FrameLayout parent_view = (FrameLayout) findViewById(R.id.parent_view);

		// 保存された背景の種類を取得
		SharedPreferences pre = getSharedPreferences("DISPLAY", MODE_PRIVATE);
		int backgroundTag = pre.getInt("BACKGROUNDTAG", 0);
		// Tag 0 or an unknown tag keeps the layout's own background. Tags 3 and 6 pick a different
		// drawable when auReleaseFlg is set.
		if (backgroundTag != 0) {
			switch (backgroundTag) {
			case 1:
				parent_view.setBackgroundResource(R.drawable.bg01_repeat);
				break;
			case 2:
				parent_view.setBackgroundResource(R.drawable.bg02_repeat);
				break;
			case 3:
				if(mixi_Statics.auReleaseFlg == true) {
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
				if(mixi_Statics.auReleaseFlg == true) {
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
		sns_icn = (ImageView)findViewById(R.id.sns_icn);
		sns_icn.setVisibility(View.GONE);
		sns_text = (TextView) findViewById(R.id.sns_text);
		sns_text.setText("au Cloud");
		sns_text.setTextColor(Color.rgb(209, 173, 90));
		upload_prog = (TextView) findViewById(R.id.upload_prog);
		upload_prog.setText("0%");
		Button cancel_btn = (Button)findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling is offered only while the batch task is running. Setting cancelFlg
				// stops onDestroy from saving pause data. cancel(true) interrupts the await in
				// KddiTask, and the loop then sees isCancelled and stops.
				if (kTask.getStatus() == AsyncTask.Status.RUNNING) {
					AlertDialog.Builder alert = new AlertDialog.Builder(me);
					alert.setMessage(getString(R.string.alett_upload_cancel));
					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									cancelFlg = true;
									kTask.cancel(true);
									Toast.makeText(me,
											R.string.upload_cancel,
											Toast.LENGTH_LONG).show();
									finish();
									Intent i = new Intent(me,
											mixi_Device3.class);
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
		kddiConnect = Kddi.getInstance();
		HashMap<String, String> kddiConfig = tUtil.getAPIInfo(7);
		kddiConnect.setBasicInfo(kddiConfig.get("kddi_AppId"),
				kddiConfig.get("kddi_appName"),
				kddiConfig.get("kddiClientKey"),
				kddiConfig.get("kddiClientSecret"),
				kddiConfig.get("kddiRedirectUri"));
		kddiConnect.setContext(me);
		// Must be allocated before the task starts, because the upload tasks write into it from
		// background threads.
		uploadFinish = new boolean[photoNum];
		kTask = new KddiTask();
		kTask.execute(0);
	}

	@Override
	protected void onDestroy() {

		if (kTask.getStatus() == AsyncTask.Status.RUNNING) {
			kTask.cancel(true);
		}
		// The pause table is dropped and recreated on every destroy, so any earlier pause data is
		// cleared even when nothing new is saved.
		db.execSQL("DROP TABLE IF EXISTS upload_pause_table");
		db.execSQL(DatabaseHelper.create_upload_pause_table());
		boolean uploadpause = false;
		if(finishFlg == true || cancelFlg == true) {
		} else {
			// Finds the first image that has not succeeded, whether it failed or was never
			// reached, and leaves i at that index for the save loop below.
			int i = 0;
			for (i = 0; i < uploadFinish.length; i++) {
				if (uploadFinish[i] == false) {
					uploadpause = true;
					break;
				}
			}
			if (uploadpause == true) {
				SharedPreferences pre = getSharedPreferences("UPLOAD", Activity.MODE_PRIVATE);
				pre.edit().putBoolean("PAUSE_FLG", true).commit();
				int size = checkID.size();
				ContentValues values = new ContentValues();
				db.beginTransaction();
				try {
					// Save the not yet uploaded images so the upload can be resumed
					for (; i < size; i++) {
						values.put("id", checkID.get(i).id);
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
	 * Returns the media id when "stat" is "ok". Otherwise it stores the response "code" in
	 * kddiErrCd and returns an empty string. If the JSON cannot be parsed, it returns an empty
	 * string and leaves kddiErrCd unchanged.
	 */
	private String kddiResultRead(Map<String, String> map) {
		String album_id = "";
		try {
			JSONObject jsonObject = new JSONObject(map.get("body"));
			String stat = jsonObject.getString("stat");
			if ("ok".equals(stat)) {
				JSONObject response = jsonObject.getJSONObject("response");
				JSONObject media = response.getJSONObject("media");
				album_id = media.getString("id");
			} else {
				kddiErrCd = jsonObject.getString("code");
			}
		} catch (JSONException e) {
		}
		return album_id;
	}

	private void uploadEnd(final float rotete) {
		if (tmpFlg == true) {
			try {
				if (imgPath != null && imgPath.startsWith(DIRECTORY)
						&& new File(imgPath).exists()) {
					new File(imgPath).delete();
				}
			} catch (Resources.NotFoundException e) {
			}
			tmpFlg = false;
		}
		// Called from the upload thread, so the slide-out animation is posted to the main thread's
		// handler.
		handler.post(new Runnable() {
			public void run() {
				slideOut(image_area);
			}
		});
	}

	/**
	 * Resetting the padding undoes the off-screen offset applied at the end of slideOut. The view
	 * stays invisible during the move from the left edge and becomes visible in onAnimationEnd.
	 */
	private void slideIn(RelativeLayout v) {
		imgIsHide = true;
		v.setVisibility(View.INVISIBLE);
		v.setPadding(0, 0, 0, 0);
		TranslateAnimation trans = new TranslateAnimation(-1 * displayWidth, 0,
				0, 0);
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

	private class GalleryAnimationListener implements Animation.AnimationListener {
		private RelativeLayout v;

		public GalleryAnimationListener(RelativeLayout v) {
			this.v = v;
		}

		/**
		 * After a slide-out, the padding (left -width, right +width) pushes the content out of
		 * view, and the preview bitmap is released.
		 */
		public void onAnimationEnd(Animation animation) {
			if (imgIsHide) {
				v.setVisibility(View.VISIBLE);
			} else {
				int width = v.getWidth();
				v.setPadding(width * -1, 0, width, 0);
				v.setVisibility(View.VISIBLE);
				preview_img.setImageBitmap(null);
				// Both latches are counted down only by the upload task.
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}

	private class KddiTask extends AsyncTask<Integer, Integer, Boolean> {
		KddiUploadTask uTask;

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Sized to the full list before any upload starts, so the final await below returns
			// only after every image has counted down.
			countdown1 = new CountDownLatch(checkID.size());
			int finishNum = 0;
			Iterator<ImgCmtInfo> ite = checkID.iterator();
			while (ite.hasNext()) {
				if (isCancelled()) {
					break;
				}
				// Created before the upload task starts so that the task counts down the same
				// latch this loop then waits on.
				countdown2 = new CountDownLatch(1);
				ImgCmtInfo info = ite.next();
				uTask = new KddiUploadTask(info,
						++finishNum);
				uTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
				try {
					countdown2.await();
				} catch (InterruptedException e) {
				}
			}
			// A cancelled task returns early. AsyncTask then calls onCancelled instead of
			// onPostExecute, so no sharing screen is opened.
			if (isCancelled()) {
				return true;
			}
			try {
				countdown1.await();
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Marking the batch finished stops onDestroy from saving pause data once finish()
			// runs.
			finishFlg = true;
			boolean flag = true;

			int missCnt = misslist.size();
			albumUrl = "http://goo.gl/Mrqtyd";
			if (errFlg == flag) {
				// The second number is the count of successes. Example: 10 images, 2 in misslist
				// and 1 format error gives 10 and 7.
				String msg = getString(R.string.upload_result,
						photoNum, photoNum - missCnt
								- formatErr);
				mixi_Statics.missList = misslist;

				finish();
				Intent i = new Intent(me, SnsUploadSharing.class);
				i.putExtra("KDDIFLG", true);
				i.putExtra("ALBUMURL", albumUrl);
				i.putExtra("album_id", getIntent()
						.getStringExtra("album_id"));
				i.putExtra("STATUS", msg);
				i.putExtra("FORMATERR", formatErr);
				startActivity(i);
			} else {
				finish();
				Intent i = new Intent(me, SnsUploadSharing.class);
				mixi_Statics.missList = new ArrayList<ImgCmtInfo>();
				i.putExtra("KDDIFLG", true);
				i.putExtra("ALBUMURL", albumUrl);
				i.putExtra("album_id", getIntent()
						.getStringExtra("album_id"));
				i.putExtra("STATUS", "");
				startActivity(i);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	private class KddiUploadTask extends AsyncTask<Integer, Integer, Boolean> {
		private ImgCmtInfo info;
		private int count;

		public KddiUploadTask(ImgCmtInfo info, int count) {
			this.info = info;
			this.count = count;
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// The shared fields imgPath, bitmap and kddiErrCd are used throughout, so the lock
			// keeps one upload body running at a time.
			synchronized (objLock) {

				PhotoHandler photo;
				final double cCnt;
				final double pCnt;
				final String msg;
				Map<String, String> retMap;
				String resultId;

				imgPath = info.id;
				msg = count + "/"
						+ photoNum + " - "
						+ me.getResources().getString(R.string.sending);
				// Stored as doubles so the percentage is not cut to 0 by integer division.
				// Example: image 3 of 8 shows 37%.
				cCnt = count;
				pCnt = photoNum;

				bitmap = null;
				try {
					// A failed thumbnail leaves bitmap null and no preview shown, but the upload
					// still goes ahead. The rotation below affects only the preview, because
					// postPhoto sends the file at imgPath.
					bitmap = Util.getThumbnail(imgPath, 1);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				if (bitmap != null && info.rotete != 0) {
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					Matrix matrix = new Matrix();
					matrix.postRotate(info.rotete);

					try {
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, width,
								height, matrix, true);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				handler.post(new Runnable() {
					public void run() {
						sending_msg.setText(msg);
						upload_prog.setText(
								new StringBuilder(String.valueOf((int) (cCnt
										/ pCnt * 100))).append("%").toString());
						preview_img.setImageBitmap(bitmap);
						slideIn(image_area);
					}
				});
				// The upload is tried up to three times before it counts as failed
				try {
					// An upload is attempted if either refresh-token check passes. Otherwise the
					// image goes to misslist without a request.
					isKddiConnect = kddiConnect.isExistRefreshToken() || kddiConnect.isValidRefreshToken();
					if (isKddiConnect) {
						photo = kddiConnect.getPhotoInstance();
						retMap = photo.postPhoto("", null, imgPath);
						resultId = kddiResultRead(retMap);
						if (resultId.length() > 0) {
							uploadFinish[count - 1] = true;
						} else {
							if ("01003".equals(kddiErrCd)) {
								formatErr++;
							} else {
								misslist.add(info);
							}
							errFlg = true;
						}
						// Counting down countdown2 lets KddiTask start the next image. countdown1
						// lets the batch finish once all images are done.
						countdown1.countDown();
						countdown2.countDown();
						uploadEnd(info.rotete);
					} else {
						errFlg = true;
						misslist.add(info);
						countdown1.countDown();
						countdown2.countDown();
						uploadEnd(info.rotete);
					}
				} catch (Exception e) {
					// The second and third attempts run only when the previous one throws. A
					// failure reported in the response body is not retried.
					e.printStackTrace();
					try {
						isKddiConnect = kddiConnect.isExistRefreshToken()
								|| kddiConnect.isValidRefreshToken();
						if (isKddiConnect) {
							photo = kddiConnect.getPhotoInstance();

							retMap = photo.postPhoto("", null, imgPath);
							resultId = kddiResultRead(retMap);

							if (resultId.length() > 0) {
								uploadFinish[count - 1] = true;
							} else {
								if ("01003".equals(kddiErrCd)) {
									formatErr++;
								} else {
									misslist.add(info);
								}
								errFlg = true;
							}
							countdown1.countDown();
							countdown2.countDown();
							uploadEnd(info.rotete);
						} else {
							errFlg = true;
							misslist.add(info);
							countdown1.countDown();
							countdown2.countDown();
							uploadEnd(info.rotete);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						try {
							isKddiConnect = kddiConnect.isExistRefreshToken()
									|| kddiConnect.isValidRefreshToken();
							if (isKddiConnect) {
								photo = kddiConnect.getPhotoInstance();

								retMap = photo.postPhoto("", null, imgPath);
								resultId = kddiResultRead(retMap);

								if (resultId.length() > 0) {
									uploadFinish[count - 1] = true;
								} else {
									if ("01003".equals(kddiErrCd)) {
										formatErr++;
									} else {
										misslist.add(info);
									}
									errFlg = true;
								}
								countdown1.countDown();
								countdown2.countDown();
								uploadEnd(info.rotete);
							} else {
								errFlg = true;
								misslist.add(info);
								countdown1.countDown();
								countdown2.countDown();
								uploadEnd(info.rotete);
							}
						} catch (Exception e2) {
							// After a third exception the image is treated as missed, so the
							// latches are still released and the batch cannot hang.
							e2.printStackTrace();
							errFlg = true;
							misslist.add(info);
							countdown1.countDown();
							countdown2.countDown();
							uploadEnd(info.rotete);
						}
					}
				}
				// errFlg is shared across the batch, so this reflects any failure so far, not just
				// this image.
				return errFlg;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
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
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// Consuming the back-key press means the cancel button is the only way to leave the
			// screen during an upload.
			case KeyEvent.KEYCODE_BACK:
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 21 is handled: it shows the share-finished toast and closes the
		// screen.
		if (requestCode == 21) {
			Toast.makeText(me, R.string.uploadinfo_share_finish,
					Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
