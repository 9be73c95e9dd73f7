/*
 * Uploads the photos listed in mixi_Statics.imgCmtList to a mixi album through MixiConnect, one at
 * a time, while showing a progress screen with a sliding preview. MixiTask walks checkID on a
 * background thread, makes a scaled and rotated temporary JPEG for each photo, posts it, and
 * records it in finishedList or misslist. After each upload the thread waits on a CountDownLatch
 * until the UI's slide-out animation ends, so previews never overlap. Both lists survive
 * recreation through the saved instance state. If the activity is destroyed mid-run, the
 * unprocessed photo ids are written to upload_pause_table so the upload can be resumed.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cf.mixi.android.MixiConnect;
import com.cf.mixi.android.PhotoHandler;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Def;
import com.privinex.piqup.R;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.Util;
import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class UploadMixiActivity extends AdActivity {

	private MixiConnect mixiConnect;

	private ImageView preview_img;
	private RelativeLayout image_area;
	private int photoNum;
	private ImageView sns_icn;
	private TextView sns_text;
	private TextView sending_msg;
	private TextView upload_prog;
	private boolean errFlg = false;
	private static final int MAX_SIZE = 640;
	private static final String MISS_LIST = "MISS_LIST";
	private static final String FINISHED_LIST = "FINISHED_LIST";
	/**
	 * Photos whose temporary file or upload failed. With finishedList it decides which photos the
	 * task skips, and it is handed on to mixi_Statics.missList when the run ends.
	 */
	private List<ImgCmtInfo> misslist;
	private List<ImgCmtInfo> finishedList;
	/**
	 * Snapshot of the photos to upload, in upload order; its size is the denominator of the
	 * progress display.
	 */
	private List<ImgCmtInfo> checkID;
	/**
	 * Created fresh for each photo; the background thread waits on it and the slide-out animation
	 * listener releases it.
	 */
	private CountDownLatch latch;
	private float displayWidth;
	/**
	 * Despite its name, true means a slide-in is running and false means a slide-out is running;
	 * the animation listener uses it to decide what to do at the end.
	 */
	private boolean imgIsHide = true;
	private MixiTask fTask;
	private String albumId;
	private String albumUrl;
	private boolean cancelFlg = false;
	private boolean finishFlg = false;
	/**
	 * Resolution mode passed to createTemporaryBitmap; higher values give smaller images, and
	 * values above 3 are clamped to 3.
	 */
	private int resMode = 2;
	private SnsUtil tUtil;
	private Map<String, String> flurryMap = new HashMap<String,String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Copies the shared list so that later changes to mixi_Statics.imgCmtList, which onDestroy
		// resets, do not alter this run.
		checkID = Collections.synchronizedList(new ArrayList<ImgCmtInfo>(
				mixi_Statics.imgCmtList));
		if (savedInstanceState == null) {
			misslist = Collections
					.synchronizedList(new LinkedList<ImgCmtInfo>());
			finishedList = Collections
					.synchronizedList(new LinkedList<ImgCmtInfo>());
		} else {
			// On recreation the lists saved by onSaveInstanceState are restored, so MixiTask skips
			// photos already handled before the restart.
			misslist = savedInstanceState
					.getParcelableArrayList(MISS_LIST);
			misslist = Collections.synchronizedList(misslist);
			finishedList = savedInstanceState
					.getParcelableArrayList(FINISHED_LIST);
			finishedList = Collections.synchronizedList(finishedList);
		}
		super.onCreate(savedInstanceState);
	}

	protected void customonCreate() {
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.uploading);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		displayWidth = (float) dm.widthPixels;

		try {
			albumId = getIntent().getStringExtra("ALBUMID");
			albumUrl = getIntent().getStringExtra("ALBUMURL");
		} catch (NullPointerException e) {

		}
		// If no album id is supplied, uploads go to the "@default" album.
		resMode = getIntent().getIntExtra("RESMODE", 2);
		if (TextUtils.isEmpty(albumId)) {
			albumId = "@default";
		}

		FrameLayout parent_view = (FrameLayout) findViewById(R.id.parent_view);
		SharedPreferences pref = getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
		int bgTag = pref.getInt("BACKGROUNDTAG", 0);
		// A tag of 0 keeps the layout's own background; any value outside 1 to 9 does the same,
		// because no case matches.
		if (bgTag != 0) {
			switch (bgTag) {
    		case 1:
    			parent_view.setBackgroundResource(R.drawable.bg01_repeat);
				break;
    		case 2:
    			parent_view.setBackgroundResource(R.drawable.bg02_repeat);
				break;
    		case 3:
    			if(mixi_Statics.auReleaseFlg) {
    				parent_view.setBackgroundResource(R.drawable.bg10);
    			}else {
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
    			if(mixi_Statics.auReleaseFlg) {
    				parent_view.setBackgroundResource(R.drawable.bg11);
    			}else {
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
		sns_icn.setImageResource(R.drawable.mixi_icn);
		sns_text = (TextView) findViewById(R.id.sns_text);
		sns_text.setText("mixi");
		sns_text.setTextColor(Color.rgb(209, 173, 90));
		upload_prog = (TextView) findViewById(R.id.upload_prog);
		upload_prog.setText("0%");

		Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cancelling is offered only while the task runs; once it has finished, the button
				// does nothing.
				if (fTask.getStatus() == AsyncTask.Status.RUNNING) {
					final AlertDialog.Builder alert = new AlertDialog.Builder(
							UploadMixiActivity.this);
					alert.setMessage(getString(R.string.alett_upload_cancel));
					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// cancelFlg stops onDestroy from saving pause state, so a
									// cancelled upload is not offered for resuming.
									cancelFlg = true;
									fTask.cancel(true);
									Toast.makeText(UploadMixiActivity.this,
											R.string.upload_cancel,
											Toast.LENGTH_LONG).show();
									finish();
									Intent i = new Intent(
											UploadMixiActivity.this,
											SnsUploadBasic.class);
									i.putExtra("album_id", getIntent()
											.getStringExtra("album_id"));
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
		mixiConnect = MixiConnect.getInstance();
		// API info 2 holds the mixi app id, name and consumer key pair that MixiConnect needs
		// before any photo call.
		HashMap<String,String> mixiConfig = tUtil.getAPIInfo(2);
		mixiConnect.setBasicInfo(mixiConfig.get("appId"), mixiConfig.get("appName"), mixiConfig.get("consumerKey"), mixiConfig.get("consumerSecret"));
		mixiConnect.isExistRefreshToken();
		mixiConnect.isValidRefreshToken();
		
		fTask = new MixiTask();
		fTask.execute(0);
	}

	@Override
	protected void onDestroy() {
		if (fTask.getStatus() == AsyncTask.Status.RUNNING) {
			fTask.cancel(true);
		}
		// Recreating the table leaves it empty, so any pause rows written below are the only ones
		// present.
		super.db.execSQL("DROP TABLE IF EXISTS upload_pause_table");
		super.db.execSQL(DatabaseHelper.create_upload_pause_table());
		 
		// Pause state is saved only when the run neither finished nor was cancelled, and the
		// activity is not being recreated for a configuration change.
		if (!finishFlg && !cancelFlg && getChangingConfigurations() == 0) {
			mixi_Statics.imgCmtList = new ArrayList<ImgCmtInfo>();

			// The run counts as finished when every photo in checkID is in one of the two result
			// lists, for example 5 done plus 1 missed out of 6.
			boolean isFinished = finishedList.size() + misslist.size() == checkID
					.size();
			if (!isFinished) {
				SharedPreferences pre = getSharedPreferences("UPLOAD",
						Activity.MODE_PRIVATE);
				pre.edit().putBoolean("PAUSE_FLG", true).commit();

				// Rows for the photos not yet handled are written in one transaction, and
				// PAUSE_FLG is set so a later screen can resume them.
				List<ImgCmtInfo> list = new LinkedList<ImgCmtInfo>(
						checkID);
				list.removeAll(finishedList);
				list.removeAll(misslist);
				super.db.beginTransaction();
				try {
					super.db.rawQuery("delete from upload_pause_table", null);
					for (ImgCmtInfo d : list) {
						ContentValues values = new ContentValues();
						values.put("id", d.id);
						super.db.insert("upload_pause_table", null, values);
					}
					super.db.setTransactionSuccessful();
				} finally {
					super.db.endTransaction();
				}
			}
		}
		super.onDestroy();
	}
	
	private void upload(ImgCmtInfo d, String file) {
		// An empty comment is sent as null, so the photo is posted without a caption.
		String com = d.comment;
		if (TextUtils.isEmpty(com)) {
			com = null;
		}

		try {
			// The photo is posted only if MixiConnect reports an existing or a valid refresh
			// token; otherwise it is counted as missed without a network call.
			boolean isMixiConnect = (mixiConnect.isExistRefreshToken() || mixiConnect.isValidRefreshToken()) ? true: false;
			if(isMixiConnect) {
				PhotoHandler photo =  mixiConnect.getPhotoInstance();				//写真をアップロードするクラスの初期化  
	        	// postPhoto runs on MixiTask's background thread, so a blocking upload does not
	        	// freeze the UI.
	        	photo.postPhoto("@me", albumId, com,file);	//写真をアップロードする
	        	finishedList.add(d);
        } else {  //アクセストークンが取得できていない場合の処理
	          //ファイルの消去を行う
	            uploadEnd(file);
	            errFlg = true;
	            misslist.add(d);
	        }
		} catch (Exception e) {
			e.printStackTrace();
			uploadEnd(file);
			errFlg = true;
			misslist.add(d);
		}
		// Whatever the outcome, the temporary file is removed and a slide-out is posted, and the
		// end of that slide-out releases the latch that MixiTask waits on.
		uploadEnd(file);
	}
	
	/**
	 * Returns the path of a JPEG prepared for upload, or null on failure. The source is copied to
	 * a new file in the temporary directory and is rewritten only when it must shrink or rotate.
	 */
	private String createTemporaryBitmap(ImgCmtInfo info, int resCode) {
		String dstFile = null;
		boolean result = false;
		if (resCode > 3) {
			resCode = 3;
		}
		Util.createTmpDirectory();
		
    	// Names come from the current time in milliseconds; the loop retries until it finds a name
    	// that is not taken.
    	do {
			dstFile = Def.TMP_DIRECTORY + System.currentTimeMillis() + ".jpg";
			File f = new File(dstFile);
			if (f.exists()) {
				dstFile = null;
			}
		} while (dstFile == null);
    	
    	result=Util.copyFile(info.id, dstFile, null);
    	
    	if (result) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The first decode reads only the dimensions, without allocating pixel memory.
			BitmapFactory.decodeFile(dstFile, options);
			int width = options.outWidth;
			int height = options.outHeight;
			int max = 0;
			max = (width > height) ? width : height;
			boolean bmpFactoryTypeFlg = false;
			if (max > MAX_SIZE) {
				bmpFactoryTypeFlg = true;
				// The sample size is rounded up. For example, a 2000x1500 photo gives max 2000,
				// ceil(3.125) = 4, and decodes at about 500x375.
				options.inSampleSize = (int) Math
						.ceil((float) max / (float) MAX_SIZE);
			}
			options.inJustDecodeBounds = false;
			// A photo that needs no downsampling is still re-encoded when it has a rotation;
			// otherwise the plain copy is uploaded.
			if (!bmpFactoryTypeFlg) {
				if (info.rotete != 0) {
					bmpFactoryTypeFlg = true;
				}
			}
			if (bmpFactoryTypeFlg) {
				Bitmap src = null;
				Bitmap rBitmap = null;

				try {
					src = BitmapFactory.decodeFile(dstFile, options);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				if (src == null) {
					result = false;
				} else {
					Matrix m = new Matrix();
					// lower resolution modes shrink the longest side further
					int resSize = (4 - resCode)
							* MAX_SIZE / 4;
					// The target is compared with the original longest side, not the decoded one.
					// With resCode 2, resSize is 320, so the 500x375 bitmap is scaled by 0.64 to
					// 320x240; resCode 0 keeps 640 and resCode 3 gives 160.
					if (resSize < max) {
						float scale = 0;
						int w = src.getWidth();
						int h = src.getHeight();
						if (w > h) {
							scale = (float) resSize / (float) w;
						} else {
							scale = (float) resSize / (float) h;
						}
						m.postScale(scale, scale);
					}
					// The rotation is applied after scaling in the same matrix, so one
					// createBitmap call produces the final image.
					if (info.rotete != 0) {
						m.postRotate(info.rotete);
					}

					try {
						rBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
								src.getHeight(), m, true);
					} catch (Throwable t) {
						t.printStackTrace();
					}
					if (rBitmap == null) {
						return null;
					}

					OutputStream os = null;
					try {
						os = new BufferedOutputStream(
								new FileOutputStream(dstFile));
						// The result overwrites the copied file at full JPEG quality; the file
						// size is kept down by the pixel dimensions alone.
						rBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
						os.flush();
						os.close();
						os = null;
					} catch (IOException e) {
						result = false;
						e.printStackTrace();
					} finally {
						if (os != null) {
							try {
								os.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
						}
					}
				}
			}
		}
		// On failure the partial file is deleted, but only if its path lies inside the temporary
		// directory.
		if (!result) {
			if (!TextUtils.isEmpty(dstFile)) {
				File file = new File(dstFile);
				if (dstFile.startsWith(Def.TMP_DIRECTORY)) {
					if (file.exists()) {
						file.delete();
					}
				}
			}
			dstFile = null;
		}
		return dstFile;
	}

	private void uploadEnd(final String file) {
		File f = new File(file);
		// The prefix check restricts deletion to files under the temporary directory, so other
		// paths are left alone.
		if (file.startsWith(Def.TMP_DIRECTORY)) {
			if (f.exists()) {
				f.delete();
			}
		}
		runOnUiThread(new Runnable() {
			public void run() {
				slideOut(image_area);
			}
		});
	}
	
	private class MixiTask extends AsyncTask<Integer, Integer, Boolean> {
		protected Boolean doInBackground(Integer... params) {
			int finishNum = 1;
			// Iteration follows checkID order. Photos already in either result list are skipped,
			// yet finishNum still advances, so restored runs keep their numbering.
			for (ImgCmtInfo info : checkID) {
				if (isCancelled()) {
					return false;
				}
				if (!finishedList.contains(info) 
						&& !misslist.contains(info)) 
				{
					String fileName = createTemporaryBitmap(info,resMode);
					final String msg = finishNum + "/" + photoNum + " - "
							+ getResources().getString(R.string.sending);
					// The progress percentage is computed from these values, truncated. For
					// example, photo 3 of 8 shows 37%.
					final double cCnt = finishNum;
					final double pCnt = photoNum;
					// When the temporary file cannot be made, the photo is added to misslist and
					// skipped, with finishNum still advanced.
					if (TextUtils.isEmpty(fileName)) {
						errFlg = true;
						misslist.add(info);
						finishNum++;
						continue;
					}
					Bitmap bitmap = null;
					try {
						bitmap = Util.getThumbnail(fileName, 1);
					} catch (Throwable t) {
						t.printStackTrace();
					}
					final Bitmap bitmap2 = bitmap;
					runOnUiThread(new Runnable() {
						public void run() {
							sending_msg.setText(msg);
							upload_prog.setText(((int) (cCnt / pCnt * 100))
									+ "%");
							preview_img.setImageBitmap(bitmap2);
							slideIn(image_area);
						}
					});
					// A new latch is made before upload, because the slide-out posted by uploadEnd
					// counts it down when its animation ends.
					latch = new CountDownLatch(1);
					upload(info, fileName);
					// The wait repeats until the latch reaches zero. cancel(true) can interrupt
					// the wait, and the isCancelled check then ends the task.
					do {
						try {
							latch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (isCancelled()) {
							return false;
						}
					} while (latch.getCount() != 0);
				}
				finishNum++;
			}
			return true;
		}

		protected void onPostExecute(Boolean ret) {
			// finishFlg stops onDestroy from treating this normal finish as a pause.
			finishFlg = true;
			final int missCnt = misslist.size();
			// The analytics events are logged off the UI thread. The first event reuses the map
			// filled in onStart; the map is then replaced with a count of the photos that did not
			// fail.
			new Thread(new Runnable() {
				public void run() {
					FlurryAgent.logEvent("upload_mx_num",flurryMap);
					flurryMap = new HashMap<String,String>();
					flurryMap.put("photo", ""+(photoNum-missCnt));
					FlurryAgent.logEvent("upload_photo_cnt", flurryMap);
				}
			}).start();

			// The failed photos are passed on through mixi_Statics only when some failure set
			// errFlg; otherwise an empty list is stored.
			if (errFlg) {
				mixi_Statics.missList = new ArrayList<ImgCmtInfo>(misslist);
			} else {
				mixi_Statics.missList = new ArrayList<ImgCmtInfo>();
			}
			finish();
			Intent i = new Intent(UploadMixiActivity.this,
					SnsUploadSharing.class);
			i.putExtra("ALBUMURL", albumUrl);
			i.putExtra("album_id", getIntent()
					.getStringExtra("album_id"));
			i.putExtra("STATUS", "");
			// The sharing screen receives the album URL and mode 3 for this upload path.
			i.putExtra("SNSMODE", 3);
			startActivity(i);
		}
	}

	private void slideIn(RelativeLayout v) {
		imgIsHide = true;
		v.setVisibility(RelativeLayout.INVISIBLE);
		v.setPadding(0, 0, 0, 0);
		// The preview slides in from one screen width to the left, and the listener makes it
		// visible when the animation ends.
		TranslateAnimation aniIn = new TranslateAnimation(-1.0f * displayWidth,
				0.0f, 0.0f, 0.0f);
		aniIn.setDuration(500);
		aniIn.setFillAfter(false);
		aniIn.setFillBefore(true);
		aniIn.setAnimationListener(new GalleryAnimationListener(v));
		v.startAnimation(aniIn);
	}

	private void slideOut(RelativeLayout v) {
		imgIsHide = false;
		v.setVisibility(RelativeLayout.INVISIBLE);
		// The preview slides out to the right. The listener then shifts it off screen with
		// padding, clears the image and releases the waiting upload thread.
		TranslateAnimation aniIn = new TranslateAnimation(0.0f, displayWidth,
				0.0f, 0.0f);
		aniIn.setDuration(500);
		aniIn.setFillAfter(false);
		aniIn.setFillBefore(true);
		aniIn.setAnimationListener(new GalleryAnimationListener(v));
		v.startAnimation(aniIn);
	}

	private class GalleryAnimationListener implements
			Animation.AnimationListener {
		private View v;

		public GalleryAnimationListener(View v) {
			this.v = v;
		}

		/**
		 * Runs on the UI thread. The slide-out branch is the only place that calls countDown, so a
		 * slide-out that never ends would leave MixiTask waiting.
		 */
		public void onAnimationEnd(Animation animation) {
			if (imgIsHide) {
				v.setVisibility(RelativeLayout.VISIBLE);
			} else {
				int imageWidth = v.getWidth();
				// The negative left padding equal to the view's width pushes the content out of
				// sight until slideIn resets the padding to zero.
				v.setPadding(imageWidth * -1, 0, imageWidth, 0);
				v.setVisibility(RelativeLayout.VISIBLE);
				preview_img.setImageBitmap(null);
				latch.countDown();
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}
	
	@Override
	protected void onStart() {
		SharedPreferences preref = getSharedPreferences("USRINFO",
				Activity.MODE_PRIVATE);
		String usrId = preref.getString("USRID", "");

		FlurryAgent.onStartSession(this, getString(R.string.flurry_apiId));
		String lang = Locale.getDefault().getISO3Country();
		flurryMap.put("Langage", lang);
		FlurryAgent.setUserId(usrId);
		FlurryAgent.logEvent("upload_mx",flurryMap);
		FlurryAgent.onPageView();
		FlurryAgent.setReportLocation(false);
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	public void customonDestroy() {
		FrameLayout parent_view = (FrameLayout)findViewById(R.id.parent_view);
		cleanupView(parent_view);
		parent_view.removeAllViews();
		parent_view.removeAllViewsInLayout();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		// Back-key presses are consumed, so the cancel button is the only way to leave during an
		// upload.
		if (action == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				return true;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The lists are copied into ArrayLists because Bundle stores parcelable lists only in that
		// form; onCreate reads them back under the same keys.
		outState.putParcelableArrayList(FINISHED_LIST, new ArrayList<ImgCmtInfo>(
				finishedList));
		outState.putParcelableArrayList(MISS_LIST, new ArrayList<ImgCmtInfo>(
				misslist));
	}
}
