/*
 * Uploads the images selected in mixi_Statics.imgCmtList to TwitPic one at a time and tweets each
 * image's comment with the returned link, while showing a numbered progress message and a sliding
 * preview. onCreate snapshots the selection into checkID and restores the finished and failed
 * lists after a rotation. customonCreate builds the screen, configures the shared TwitterConnect
 * and starts TwitterTask. For each image the task makes a temporary JPEG, posts the preview,
 * uploads, then blocks on a CountDownLatch that only the slide-out animation's end releases, so
 * uploads and animations stay in step. On completion, failures go to mixi_Statics.missList and
 * SnsUploadSharing opens; if the screen is destroyed mid-upload without cancel or completion, the
 * unsent IDs are saved to upload_pause_table.
 */
package com.privinex.piqup.mixi;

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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cf.twitter.android.TwitterConnect;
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

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.Authorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class UploadTwitterActivity extends AdActivity {

	/**
	 * Singleton from TwitterConnect.getInstance(); upload() takes the authorized Twitter client
	 * from it.
	 */
	private TwitterConnect mTwitterConnect;
	private SnsUtil tUtil;
	private int photoNum;

	/**
	 * Pixel limit on an image's long edge, used both to pick the decode sample size and, scaled by
	 * resMode, the final size.
	 */
	private static final int MAX_SIZE = 1700;
	/** CountDownLatch **/
	private CountDownLatch latch;
	/** TwitterTask **/
	private TwitterTask fTask;
	/** アルバムURL **/
	private String albumUrl;
	/** アルバムID **/
	private String albumId;
	/** エラー発生フラグ **/
	private boolean errFlg = false;
	/** 比較用ID **/
	private List<ImgCmtInfo> checkID;
	/** アップ失敗リスト **/
	private List<ImgCmtInfo> misslist;
	/** アップ成功リスト **/
	private List<ImgCmtInfo> finishedList;

	/** 失敗リスト永続化用キー **/
	private static final String MISS_LIST = "MISS_LIST";
	/** 完了リスト永続化用キー **/
	private static final String FINISHED_LIST = "FINISHED_LIST";

	/** 送信番号 **/
	private TextView sending_msg;
	/** シェアピクチャ **/
	private ImageView preview_img;
	/** 進捗(％表示) **/
	private TextView upload_prog;
	/** シェアピクチャ エリア **/
	private RelativeLayout image_area;
	private ImageView sns_icn;
	private TextView sns_text;
	private float displayWidth;
	/**
	 * Tells GalleryAnimationListener which animation just ended; it is read when the animation
	 * ends, not when the listener is made.
	 */
	private boolean imgIsHide = true;
	/**
	 * cancelFlg and finishFlg let onDestroy tell a user cancel or a completed run apart from an
	 * interrupted one, which is the only case saved as paused.
	 */
	private boolean cancelFlg = false;
	private boolean finishFlg = false;
	private int resMode = 2;
	/**
	 * Shared by onStart and the logging thread in onPostExecute; the thread replaces it after the
	 * first event.
	 */
	private Map<String, String> flurryMap = new HashMap<String, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// A copy, so replacing mixi_Statics.imgCmtList in onDestroy does not change the list the
		// task is iterating; synchronized because the task thread and the UI thread both read it.
		this.checkID = Collections
				.synchronizedList(new ArrayList<ImgCmtInfo>(
						mixi_Statics.imgCmtList));

		// 初回起動時のみ作成
		if (savedInstanceState == null) {
			// 初期化
			misslist = Collections
					.synchronizedList(new LinkedList<ImgCmtInfo>());
			finishedList = Collections
					.synchronizedList(new LinkedList<ImgCmtInfo>());
		} else {
			// 画面回転時
			this.misslist = savedInstanceState.getParcelableArrayList(MISS_LIST);
			this.misslist = Collections.synchronizedList(misslist);
			this.finishedList = savedInstanceState
					.getParcelableArrayList(FINISHED_LIST);
			this.finishedList = Collections.synchronizedList(finishedList);
		}
		// init Activity
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void customonCreate() {

		this.getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		this.setContentView(R.layout.uploading);

		DisplayMetrics d = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(d);
		// The slide distance for slideIn and slideOut, so the preview moves exactly one screen
		// width.
		displayWidth = (float) d.widthPixels;

		// アルバムID・URL 取得
		try {
			albumId = this.getIntent().getStringExtra("ALBUMID");
			albumUrl = this.getIntent().getStringExtra("ALBUMURL");

		} catch (NullPointerException e) {
		}

		// リサイズモード取得
		resMode = this.getIntent().getIntExtra("RESMODE", 2);

		// アルバムID null か ""の場合は"@default"をセット
		if (TextUtils.isEmpty(albumId)) {
			albumId = "@default";
		}

		FrameLayout parent_view = (FrameLayout) this
				.findViewById(R.id.parent_view);

		// The stored background tag picks the drawable; 0 or any value above 9 keeps the layout's
		// own background, and tags 3 and 6 depend on auReleaseFlg.
		SharedPreferences preTag = getSharedPreferences("DISPLAY", 0);
		int tag = preTag.getInt("BACKGROUNDTAG", 0);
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
			}

		}

		// アップロード枚数セット
		this.photoNum = checkID.size();

		this.sending_msg = (TextView) findViewById(R.id.sending_msg);

		this.preview_img = (ImageView) findViewById(R.id.preview_img);
		this.sns_icn = (ImageView) findViewById(R.id.sns_icn);
		this.sns_icn.setImageResource(R.drawable.twitter_icn);
		this.sns_text = (TextView) findViewById(R.id.sns_text);
		this.sns_text.setText("Twitter");
		this.sns_text.setTextColor(Color.rgb(39, 215, 255));
		this.upload_prog = (TextView) findViewById(R.id.upload_prog);
		this.upload_prog.setText("0%");
		Button cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// アップロード中キャンセルの場合
				if (fTask.getStatus() == AsyncTask.Status.RUNNING) {
					// 送信をキャンセルしますか?ダイアログ
					AlertDialog.Builder alert = new AlertDialog.Builder(
							UploadTwitterActivity.this);
					alert.setMessage(getString(R.string.alett_upload_cancel));

					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								// cancelFlg is set before cancelling so onDestroy does not save
								// pause data; cancel(true) interrupts latch.await in the task,
								// whose loop then sees isCancelled and returns.
								public void onClick(DialogInterface dialog,
										int which) {
									// キャンセルフラグ
									cancelFlg = true;
									// スレッドをキャンセル
									fTask.cancel(true);
									// 終了時トースト
									Toast.makeText(UploadTwitterActivity.this,
											R.string.upload_cancel,
											Toast.LENGTH_LONG).show();
									UploadTwitterActivity.this.finish();

									Intent i = new Intent(
											UploadTwitterActivity.this,
											SnsUploadBasic.class);
									// Passes the incoming album_id on so the basic upload screen
									// reopens on the same album.
									i.putExtra("album_id", UploadTwitterActivity.this.getIntent().getStringExtra("album_id"));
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

		// *****************************
		// Twitter用の初期化
		// *****************************
		tUtil = new SnsUtil(this);
		mTwitterConnect = TwitterConnect.getInstance();
		// The returned map must contain appId, appName, consumerKey and consumerSecret, which are
		// handed to TwitterConnect.
		HashMap<String, String> info = tUtil.getAPIInfo(3);
		mTwitterConnect.setBasicInfo(info.get("appId"), info.get("appName"),
				info.get("consumerKey"), info.get("consumerSecret"));

		mTwitterConnect.setContext(this);
		mTwitterConnect.isExistAccessToken();

		fTask = new TwitterTask();
		// The argument is not read by doInBackground.
		fTask.execute(0);
	}

	@Override
	protected void onDestroy() {

		// アップロード中アクティビティが終了する時
		if (fTask.getStatus() == AsyncTask.Status.RUNNING) {
			// スレッドをキャンセル
			fTask.cancel(true);
		}

		// アクティビティ終了時に'upload_pause_table'のデータをクリア
		db.execSQL("DROP TABLE IF EXISTS upload_pause_table");
		// Dropping and recreating the table clears any earlier pause data on every destroy, before
		// new data may be written.
		db.execSQL(DatabaseHelper.create_upload_pause_table());

		// アップロード完了時やキャンセル時はDBに登録しない
		if (!finishFlg && !cancelFlg && getChangingConfigurations() == 0) {

			// 選択状態リストを初期化
			mixi_Statics.imgCmtList = new ArrayList<ImgCmtInfo>();

			// アップロード 未完了 && キャンセル以外の場合
			int size = finishedList.size() + misslist.size();
			boolean uploadpause = false;
			// Example: 5 selected, 2 finished and 1 failed gives 3, not 5, so the run counts as
			// paused and the 2 remaining IDs are stored.
			if (checkID.size() != size) {
				uploadpause = true;
			}

			if (uploadpause) {

				// 一時停止true
				SharedPreferences pre = this.getSharedPreferences("UPLOAD", 0);
				pre.edit().putBoolean("PAUSE_FLG", true).commit();

				// 未完了リストを作成
				List<ImgCmtInfo> list = new LinkedList<ImgCmtInfo>(checkID);
				// Removal uses ImgCmtInfo equality, the same test the task uses with contains() to
				// skip finished items.
				list.removeAll(finishedList);
				list.removeAll(misslist);

				// DBにデータ格納
				db.beginTransaction();
				// All IDs are inserted in one transaction, so the table ends with the whole list
				// or, on failure, without it.
				try {
					db.rawQuery("delete from upload_pause_table", null);
					for (ImgCmtInfo pauseId : list) {
						ContentValues values = new ContentValues();
						values.put("id", pauseId.id);
						db.insert("upload_pause_table", null, values);

					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}

		}
		super.onDestroy();
	}

	/**
	 * Twitter上に画像のアップロード
	 * 
	 * @param info
	 * @param filePath
	 */
	private void upload(ImgCmtInfo info, String filePath) {

		String msg = info.comment;

		// create configuration instance
		ConfigurationBuilder confBuilder = new ConfigurationBuilder();

		// set TwitPic API Key
		String twitPicAPIKey = getResources().getString(R.string.twitpic_api_key);
		confBuilder.setMediaProviderAPIKey(twitPicAPIKey);

		// create configuration instance
		Configuration conf = confBuilder.build();

		// create image upload factory and get instance of ImageUpload
		ImageUploadFactory imgFactory = new ImageUploadFactory(conf);

		// アプリ認証
		Twitter mTwitter = mTwitterConnect.getClient();
		Authorization oauth = mTwitter.getAuthorization();

		// アップロード実行
		ImageUpload imgUpload = imgFactory.getInstance(MediaProvider.TWITPIC,
				oauth);

		// HTTP keep-alive is switched off only for this upload; the previous system property is
		// put back afterward, or removed if it was unset.
		String oldkeepAlive = System.getProperty("http.keepAlive");
		System.setProperty("http.keepAlive", "false");

		try {
			String urlStr = " " + imgUpload.upload(new File(filePath));
			String tweet = msg + urlStr + "#piqup";
			mTwitter.updateStatus(tweet);
			finishedList.add(info);
		} catch (TwitterException e) {
			e.printStackTrace();
			uploadEnd(filePath);
			// エラーあり
			errFlg = true;
			misslist.add(info);
		}
		// 元の設定に戻す（未設定だった場合は削除）
		if (oldkeepAlive != null) {
			System.setProperty("http.keepAlive", oldkeepAlive);
		} else {
			System.clearProperty("http.keepAlive");
		}
		uploadEnd(filePath);
	}

	/**
	 * Returns the path of a temporary JPEG ready to upload, or null on any failure, in which case
	 * a temp file under Def.TMP_DIRECTORY is deleted. An image whose long edge is at most MAX_SIZE
	 * and that has no rotation is sent as the unchanged copy.
	 */
	private String createTemporaryBitmap(ImgCmtInfo info, int resMode) {

		if (resMode > 3) {
			resMode = 3;
		}
		boolean ok = false;

		// 一時ファイル保存先を生成
		Util.createTmpDirectory();

		String fileName = null;
		// Names are built from the current time in milliseconds and retried until no file with
		// that name exists.
		do {
			fileName = Def.TMP_DIRECTORY + System.currentTimeMillis() + ".jpg";
			File file = new File(fileName);
			if (file.exists()) {
				fileName = null;
				continue;
			}
		} while (fileName == null);

		try {
			// 一時ファイルへコピー
			ok = Util.copyFile(info.id, fileName, null);

			if (ok) {
				boolean resView = false;
				// 画像サイズ取得
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				// Bounds-only decode: fills outWidth and outHeight without allocating pixels.
				BitmapFactory.decodeFile(fileName, opt);
				int width = opt.outWidth;
				int height = opt.outHeight;

				// 長辺
				int longEdge = 0;
				if (width > height) {
					longEdge = width;
				} else {
					longEdge = height;
				}

				if (longEdge > MAX_SIZE) {
					// 1/nに圧縮
					opt.inSampleSize = (int) Math.ceil((float) longEdge
							/ (float) MAX_SIZE);
					resView = true;
				}

				// オプションを設定
				opt.inJustDecodeBounds = false;

				if (resView == false && info.rotete != 0) {
					resView = true;
				}

				// リサイズ、回転
				if (resView) {
					Bitmap temporaryBitmap = null;
					try {
						temporaryBitmap = BitmapFactory.decodeFile(fileName,
								opt);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					if (temporaryBitmap == null) {
						ok = false;
					} else {
						Matrix matrix = new Matrix();
						float scale = 1.0f;
						// リサイズモードの指定 1:低 2:中(default) 3:高
						int max_size = MAX_SIZE * (4 - resMode) / 4;
						if (max_size < longEdge) {
							if (temporaryBitmap.getWidth() > temporaryBitmap
									.getHeight()) {
								scale = (float) max_size
										/ (float) temporaryBitmap.getWidth();
							} else {
								scale = (float) max_size
										/ (float) temporaryBitmap.getHeight();
							}
							matrix.postScale(scale, scale);
						}
						// A rotated image is always re-encoded, and if its long edge exceeds
						// max_size it is scaled too, even when no sampling was needed.
						if (info.rotete != 0) {
							matrix.postRotate(info.rotete);
						}

						Bitmap dstBitmap = null;
						try {
							dstBitmap = Bitmap.createBitmap(temporaryBitmap, 0,
									0, temporaryBitmap.getWidth(),
									temporaryBitmap.getHeight(), matrix, true);
						} catch (Throwable e) {
							e.printStackTrace();
						}
						temporaryBitmap = null;
						if (dstBitmap == null) {

							// Setting the name to null makes the method return null, so the caller
							// records this image as failed.
							fileName = null;
						} else {
							// 一時ファイルへ保存
							OutputStream os = null;
							try {
								os = new BufferedOutputStream(
										new FileOutputStream(fileName));
								// The result overwrites the copied file in place at JPEG quality
								// 100.
								dstBitmap.compress(Bitmap.CompressFormat.JPEG,
										100, os);
								os.flush();
								os.close();
								os = null;
							} catch (IOException e) {
								ok = false;
								e.printStackTrace();
							} finally {
								if (os != null) {
									try {
										os.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							dstBitmap = null;
						}
					}
				}
			}
		} finally {
			if (!ok) {
				if (!TextUtils.isEmpty(fileName)) {
					File file = new File(fileName);
					if (fileName.startsWith(Def.TMP_DIRECTORY)) {
						// tmp ディレクトリ配下であること
						if (file.exists()) {
							// 一時ファイル削除
							file.delete();
						}
					}
				}
				fileName = null;
			}
		}

		return fileName;
	}

	/**
	 * Deletes the temp file only if its path is under Def.TMP_DIRECTORY, then starts the slide-out
	 * on the UI thread. That animation's end counts the latch down, so each upload path must reach
	 * here or doInBackground stays blocked.
	 */
	private void uploadEnd(String filePath) {
		File file = new File(filePath);
		if (filePath.startsWith(Def.TMP_DIRECTORY)) {
			// tmp ディレクトリ配下であること
			if (file.exists()) {
				// 一時ファイル削除
				file.delete();
			}
		}
		// 送信完了
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				slideOut(image_area);
			}
		});
	}

	/** プレビューイラストのスライドイン **/
	private void slideIn(RelativeLayout v) {
		// The view slides in from one screen width to the left over 500 ms; padding is reset
		// because a finished slide-out leaves the content offset by its own width.
		imgIsHide = true;
		v.setVisibility(View.INVISIBLE);
		v.setPadding(0, 0, 0, 0);
		TranslateAnimation trans = new TranslateAnimation(-1 * displayWidth,
				0f, 0f, 0f);
		trans.setDuration(500);
		trans.setFillAfter(false);
		trans.setFillBefore(true);
		trans.setAnimationListener(new GalleryAnimationListener(v));
		v.startAnimation(trans);
	}

	/** プレビューイラストのスライドアウト **/
	private void slideOut(RelativeLayout v) {
		// Sets the flag so that, at the end, the listener hides the content, clears the preview
		// and releases the task's latch.
		imgIsHide = false;
		v.setVisibility(View.INVISIBLE);
		TranslateAnimation trans = new TranslateAnimation(0f, displayWidth,
				0f, 0f);
		trans.setDuration(500);
		trans.setFillAfter(false);
		trans.setFillBefore(true);
		trans.setAnimationListener(new GalleryAnimationListener(v));
		v.startAnimation(trans);
	}

	private class GalleryAnimationListener implements Animation.AnimationListener {

		private View v;

		public GalleryAnimationListener(View v) {
			this.v = v;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (imgIsHide) {
				v.setVisibility(View.VISIBLE);
			} else {
				// A left padding of minus the width pushes the content out of view while the view
				// stays VISIBLE, until slideIn resets the padding.
				int w = v.getWidth();
				v.setPadding(-1 * w, 0, w, 0);
				v.setVisibility(View.VISIBLE);
				preview_img.setImageBitmap(null);
				latch.countDown();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	}

	private class TwitterTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Integer... params) {
			// One-based position in checkID; it advances for every entry, including those skipped
			// as already sent or failed.
			int finishNum = 1;
			// アップロードリスト回して画像アップ
			for (final ImgCmtInfo info : checkID) {
				// 実行中にキャンセルの場合は終了
				if (isCancelled()) {
					return false;
				}

				// 送信済みでも失敗済みでもない場合
				if (!finishedList.contains(info) && !misslist.contains(info)) {
					// Called on the task thread, so decoding and file writing stay off the UI
					// thread.
					String uploadfile = createTemporaryBitmap(info, resMode);

					final String msg = (finishNum) + "/" + photoNum + " - "
							+ getResources().getString(R.string.sending);
					final double cCnt = (double) finishNum;
					final double pCnt = (double) photoNum;
					// When no temporary file was produced, the image is added to misslist and
					// skipped. finishNum still advances, so the progress count stays aligned with
					// the position in checkID.
					if (TextUtils.isEmpty(uploadfile)) {
						errFlg = true;
						misslist.add(info);
						finishNum++;
						continue;
					}

					Bitmap bitmap = null;
					try {
						bitmap = Util.getThumbnail(uploadfile, 1);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					final Bitmap bitmap2 = bitmap;

					runOnUiThread(new Runnable() {
						public void run() {
							sending_msg.setText(msg);
							upload_prog
									.setText((int) ((cCnt / pCnt) * 100) + "%");
							preview_img.setImageBitmap(bitmap2);
							slideIn(image_area);
						}
					});
					// A new latch per image; slideIn's end does not touch it, only the slide-out
					// that upload() triggers does.
					latch = new CountDownLatch(1);
					// twitterアップロード
					upload(info, uploadfile);
					do {
						// ロック
						try {
							// An interrupt from cancel(true) ends the wait early; if the task is
							// not cancelled the loop waits again until the count reaches 0.
							latch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// 実行中にキャンセルの場合は終了
						if (isCancelled()) {
							return false;
						}
					} while (latch.getCount() != 0);

				}
				// アップロードが終わって
				finishNum++;
			}
			return true;
		}

		/**
		 * Per AsyncTask, runs on the UI thread only when the task was not cancelled; finishFlg
		 * keeps onDestroy from saving pause data.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// アップロード完了
			finishFlg = true;
			// The photo count logged is the number selected minus the number that failed.
			final int cCnt = misslist.size();

			// The first event is sent with the map from onStart, which holds the country code; the
			// map is then replaced so the second event carries only the photo count, for example 5
			// selected and 1 failed gives "4".
			new Thread(new Runnable() {
				@Override
				public void run() {
					FlurryAgent.logEvent("upload_tw_num", flurryMap);
					flurryMap = new HashMap<String, String>();
					flurryMap.put("photo", ((photoNum - cCnt) + ""));
					FlurryAgent.logEvent("upload_photo_cnt", flurryMap);
				}
			}).start();

			// アップロードに失敗したイラスト格納
			if (errFlg) {
				// A copy is published so the sharing screen can read the failures after this
				// activity is gone.
				mixi_Statics.missList = new ArrayList<ImgCmtInfo>(misslist);
			} else {
				mixi_Statics.missList = new ArrayList<ImgCmtInfo>();
			}

			finish();

			// 共有画面へ遷移
			Intent i = new Intent(UploadTwitterActivity.this,
					SnsUploadSharing.class);
			i.putExtra("ALBUMURL", albumUrl);
			i.putExtra("album_id", getIntent().getStringExtra("album_id"));
			i.putExtra("STATUS", "");
			// The screen sends SNSMODE 2 with an empty STATUS.
			i.putExtra("SNSMODE", 2);
			startActivity(i);
		}
	}

	@Override
	protected void onStart() {
		// An unset user ID falls back to an empty string, which is still passed to
		// FlurryAgent.setUserId.
		final SharedPreferences preNo = getSharedPreferences("USRINFO", 0);
		final String usrId = preNo.getString("USRID", "");

		// アクセス解析
		FlurryAgent.onStartSession(this, getString(R.string.flurry_apiId));
		// getISO3Country gives the three-letter country code of the default locale, stored under
		// the "Langage" key.
		String lang = Locale.getDefault().getISO3Country();

		flurryMap.put("Langage", lang);
		String user_id = usrId;
		FlurryAgent.setUserId(user_id);
		FlurryAgent.logEvent("upload_tw", flurryMap);
		FlurryAgent.onPageView();
		// 位置情報を送信しない
		FlurryAgent.setReportLocation(false);
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void customonDestroy() {

		// Frees the views under parent_view through the inherited cleanupView, then removes them
		// from the layout.
		FrameLayout fLayout = (FrameLayout) this
				.findViewById(R.id.parent_view);

		// メモリ開放処理
		cleanupView(fLayout);
		fLayout.removeAllViews();
		fLayout.removeAllViewsInLayout();

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		int kCode = event.getKeyCode();
		// Only the back key's down event is consumed, so back cannot leave the screen during
		// upload; the cancel button or completion is the way out.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (kCode) {

			case KeyEvent.KEYCODE_BACK: {
				// バックキーを無効
				return true;
			}

			default:
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Both lists are copied into ArrayLists because the Bundle stores only ArrayLists of
		// Parcelables; onCreate reads them back under the same keys.
		outState.putParcelableArrayList(FINISHED_LIST, new ArrayList<ImgCmtInfo>(
				finishedList));
		outState.putParcelableArrayList(MISS_LIST,
				new ArrayList<ImgCmtInfo>(misslist));
	}

}
