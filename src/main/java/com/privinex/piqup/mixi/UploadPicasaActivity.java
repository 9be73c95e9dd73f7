/*
 * Uploads the photos selected in mixi_Statics.imgCmtList to a Picasa album one at a time, showing
 * each with a slide animation, a count and a percentage. customonCreate reads the album id and
 * sample-size mode from the intent and starts PicasaTask. Its worker thread writes a temporary
 * JPEG that may be downscaled and rotated, then posts it through upload and uploadEnd. Each upload
 * waits on a CountDownLatch that only the end of the slide-out animation on the UI thread
 * releases, so photos go strictly in order. Results go into finishedList and misslist, which
 * survive recreation through the saved state; if the user leaves mid-upload, onDestroy writes the
 * unsent ids to upload_pause_table, and on completion the result screen opens.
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

import com.cf.picasa.android.Picasa;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Def;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.facebook.android.Facebook;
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

/**
 * Picasa用アップロード画面Activity
 *
 */
public class UploadPicasaActivity extends AdActivity {

	// 写真アップロード用定数
	private static final String FINISHED_LIST = "FINISHED_LIST";
	/**
	 * Bundle keys under which onSaveInstanceState stores the two result lists and onCreate reads
	 * them back.
	 */
	private static final String MISS_LIST = "MISS_LIST";

	// Facebookクラス
	@SuppressWarnings("deprecation")
	private Facebook mFacebookConnect;
	// エラーフラグ
	private boolean errFlg = false;
	// リスト
	private List<ImgCmtInfo> checkID; 		// 選択された写真のリスト
	/**
	 * Together with finishedList, this decides which items the worker skips. Both are synchronized
	 * lists because the worker thread adds to them while the main thread copies them.
	 */
	private List<ImgCmtInfo> misslist; 	// 送信できなかった写真
	private List<ImgCmtInfo> finishedList;	// 送信できた写真
	
	private String albumId; 							// Picasa側のアルバムID
	private String albumUrl; 							// Picasa側のアルバムURL
	// 表示関係
	private float displayWidth; 					// 幅のサイズ
	private RelativeLayout image_area; 		// 画像表示領域
	private ImageView preview_img; 			// アップロードする画像
	private TextView sending_msg; 			// 送信中メッセージ
	private TextView upload_prog; 			// アップロード進捗状況
    private ImageView sns_icn; 					// SNSのアイコン
    private TextView sns_text; 					// SNS用のテキスト
    // 画像送信画面に画像が表示されているかどうかのフラグ
	private boolean imgIsHide = true;
	
	// 写真アップロードモードの設定
	private int resMode = 0;
	// アップロードする写真枚数と現在何枚目かを表示するために使う
	private int photoNum;
	
	// マルチスレッド用
	private CountDownLatch latch;
	// 画像アップロードタスク
	private PicasaTask pTask;
	
	/**
	 * Set only by a confirmed cancel, so that onDestroy records no pause for that exit.
	 */
	private boolean cancelFlg = false;
	
	// アップロードが終了したかどうか
	private boolean finishFlg = false;
	
	// アップロードされたPicasaのURL
	private String pictureUrl = "";

	// Flurry用
	@Override
	protected void onStart() {    	
    	// Sends the default locale's ISO3 country code under the key Langage and the stored user
    	// id (empty if none is saved) with the upload_pc event each time the screen starts.
    	SharedPreferences pre = getSharedPreferences("USRINFO", MODE_PRIVATE);
    	String usrId = pre.getString("USRID", "");
    	String countryISO3 = "";
    	Locale current = Locale.getDefault();
    	countryISO3 = current.getISO3Country();    	
    	FlurryAgent.onStartSession(this, getString(R.string.flurry_apiId));
    	flurryMap.put("Langage", countryISO3);
    	FlurryAgent.setUserId(usrId);
    	FlurryAgent.logEvent("upload_pc", flurryMap);
		FlurryAgent.onPageView();
		FlurryAgent.setReportLocation(false);
		super.onStart();
	}

	// Flurry用
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

    /**
     * Used as the event parameter map in onStart, then replaced in onPostExecute by a map that
     * carries only the uploaded photo count.
     */
    private Map<String, String> flurryMap = new HashMap<String, String>();

	/*
	 * ハードウェアのキーが押された時の動作
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int action = event.getAction();
		switch (action) {
		// ダウンキーが押された場合動作します。
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {

			// BACKキーが押された場合は何もしない。
			case KeyEvent.KEYCODE_BACK:
				// Swallowing the BACK press keeps the user from leaving mid-upload, so the cancel
				// button with its confirmation is the way out; other keys and the BACK release
				// still go to the superclass.
				return true;
			}
			
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void customonDestroy() {

    	// Passes the root frame to cleanupView, then removes all of its children.
    	FrameLayout parent_view = (FrameLayout)findViewById(R.id.parent_view);
        cleanupView( parent_view );
        parent_view.removeAllViews();
        parent_view.removeAllViewsInLayout();
	}	
	
	@Override
    protected void onDestroy() {
		// Cancelling with interrupt wakes a worker blocked in latch.await, which then sees
		// isCancelled and returns without uploading more.
		if (pTask.getStatus() == AsyncTask.Status.RUNNING) {
        	pTask.cancel(true);
        }

    	// 画像送信途中のIDリストをテーブルに登録
		db.execSQL("DROP TABLE IF EXISTS upload_pause_table");
		// The table is dropped and recreated on every destroy, including a configuration change,
		// so rows from an earlier pause are gone even when nothing new is written below.
		db.execSQL(DatabaseHelper.create_upload_pause_table());
		// Pause state is saved only when the user leaves mid-upload. It is not saved after
		// completion (finishFlg), after a confirmed cancel (cancelFlg), or on rotation or another
		// configuration change, where onCreate restores the saved lists instead.
		if (!finishFlg && !cancelFlg && getChangingConfigurations() == 0) {
			// 完了ボタン押下でないかつキャンセルボタン押下でない場合のみ
			// mixi_Statics.imgCmtListをクリアしておく
			mixi_Statics.imgCmtList = new ArrayList<ImgCmtInfo>();
			// Counts the items already handled; for example 5 selected, 2 sent and 1 failed gives
			// 3, which differs from 5, so the pause flag is set.
			int mDeletedNum = this.finishedList.size() + this.misslist.size();
			
			boolean uploadPauseFlg;
			if (checkID.size() != (mDeletedNum)) {
				uploadPauseFlg = true;
			} else {
				uploadPauseFlg = false;
			}

			if (uploadPauseFlg) {
				SharedPreferences pre = getSharedPreferences("UPLOAD", MODE_PRIVATE);
      		    SharedPreferences.Editor e = pre.edit();
      		    e.putBoolean("PAUSE_FLG", true);
      		    e.commit();							
				// 送信済みでない画像のID配列を生成
				List<ImgCmtInfo> mPauseImgIds = new LinkedList<ImgCmtInfo>(checkID);
				// finishedListと、misslistからすでに送信済みの画像を取り除く
				mPauseImgIds.removeAll(finishedList);
				// removeAll compares with ImgCmtInfo's equals; in the example above the 2 items
				// not yet tried remain.
				mPauseImgIds.removeAll(misslist);

				// 写真移動途中のために、テーブルを作っておくようにする
				db.beginTransaction();
				try {
					db.rawQuery("delete from upload_pause_table",null); //念のためupload_pause_tableをクリア
					for(ImgCmtInfo item : mPauseImgIds) {
						ContentValues values = new ContentValues();
						values.put("id", item.id);
						// Only each photo's id is stored, one row per unsent photo, inside one
						// transaction so a failure leaves no partial set.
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
	
    private void upload(ImgCmtInfo item, String bitmapFileName){
    	try {
    		// With an empty or missing album id or a failed post (no link) the photo counts as
    		// failed, and uploadEnd still lets the worker go on to the next one.
    		if(!albumId.equals("")) {
    			// 認証情報の取得
    			SharedPreferences pref = getSharedPreferences("USRINFO", MODE_PRIVATE);
    			String authToken = pref.getString("GOOGLEACCOUNTTOKEN", "");
    			String account = pref.getString("GOOGLEACCOUNT", "");
    			Picasa picasa = new Picasa(authToken, account);
    			// addPhoto runs on the worker thread because upload is called from doInBackground.
    			// A link counts only if it is a non-empty string, and pictureUrl ends up holding
    			// the link of the last photo that succeeded.
    			String url = picasa.addPhoto(albumId, bitmapFileName, item.comment);
    			if(url != null && !url.equals("")) {
    				pictureUrl = url;
    				finishedList.add(item);
        			uploadEnd(bitmapFileName);
    			} else {
    				uploadEnd(bitmapFileName);
    				errFlg = true;
    				misslist.add(item);
    			}
    		} else {
    			uploadEnd(bitmapFileName);
    			errFlg = true;
    			misslist.add(item);
    		}
    	} catch(Exception exception) {
    		// Any exception, including a null albumId from an intent without ALBUMID, still calls
    		// uploadEnd, because the worker is waiting on the latch that the slide-out it starts
    		// will release.
    		uploadEnd(bitmapFileName);
    		errFlg = true;// エラーの発生
    		misslist.add(item);
    	}
    }
    
    /**
     * アップロード用にプロセッシングされたtmpファイル名を返します
     *
     * @param item
     * @param targetMode
     * @return アップロードするファイルパス
     */
    private String createTemporaryBitmap(ImgCmtInfo item, int targetMode) {
		Util.createTmpDirectory();
		
		String targetFilePath = null;

		do {
			// Names the file by the current time in milliseconds and retries until no file of that
			// name exists, so two photos prepared in the same millisecond do not overwrite each
			// other.
			targetFilePath = Def.TMP_DIRECTORY + System.currentTimeMillis() + ".jpg";
			File targetFile = new File(targetFilePath);
			if (targetFile.exists()) {
				targetFilePath = null;
			}
		} while (targetFilePath == null);
		
		// The photo is first copied as is; for modes 0 and 1 that copy is returned untouched, with
		// no rotation applied.
		boolean ret = Util.copyFile(item.id, targetFilePath, null);
		if (ret) {
			// 画像をロードする
			boolean needModify = false;

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(targetFilePath, opts);

			// 縮小指定がある場合のみ画像を作り直す
			if (1 < targetMode) {
				needModify = true;
			}

			opts.inJustDecodeBounds = false;
			opts.inSampleSize = targetMode;

			if (needModify) {
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeFile(targetFilePath, opts);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				if (null == bitmap) {
					ret = false;
				} else {
					// 念のため、画像を補正する
					Matrix matrix = new Matrix();
					// item.rotete is passed in degrees to postRotate; with zero the matrix stays
					// identity and createBitmap only applies the scaling flag.
					if (0 != item.rotete) {
						matrix.postRotate(item.rotete);
					}
					try {
						bitmap = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					} catch (Throwable e) {
						bitmap = null;
						e.printStackTrace();
					}

					if (null == bitmap) {
						// A failed transform clears the path, so the caller gets null and counts
						// the photo as failed.
						targetFilePath = null;
					} else {
						OutputStream os = null;
						try {
							// targetFilePathに上書きする
							os = new BufferedOutputStream(new FileOutputStream(targetFilePath));
							// A quality-100 JPEG overwrites the copied file with the scaled and
							// rotated image.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
							os.flush();
							os.close();
							os = null;
						} catch (IOException e) {
							ret = false;
							e.printStackTrace();
						} finally {
							if (null != os) {
								try {
									os.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
		
		// On failure the tmp copy is deleted, but only when its path is inside Def.TMP_DIRECTORY,
		// and null is returned so doInBackground records the photo in misslist.
		if (!ret && !TextUtils.isEmpty(targetFilePath)) {
			// 失敗しているので、リソースを開放する
			File file = new File(targetFilePath);
			if (targetFilePath.startsWith(Def.TMP_DIRECTORY) && file.exists()) {
				file.delete();
			}
			targetFilePath = null;
		}
		
		return targetFilePath;
    }
    
    // アップロード終了後の処理
    private void uploadEnd(String bitmapFileName) {
    	File file;
    	file = new File(bitmapFileName);
		// Only files under Def.TMP_DIRECTORY are deleted, so a path outside it is never removed
		// here.
		if(bitmapFileName.startsWith(Def.TMP_DIRECTORY)) {
			if(file.exists()) {
				file.delete();
			}
		}

		// The slide-out is what eventually calls latch.countDown, so skipping it would leave the
		// worker blocked until cancellation.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				slideOut(image_area);
			}
		});
    }

    /*
     * 画像表示
     */
	@Override
	protected void customonCreate() {
		// 当画面でキーボードは表示させないため、ALWAYS_HIDDENに設定
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.uploading);
	    DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // デバイスの幅を取得しておく
        displayWidth = metrics.widthPixels;
        try {
        	albumId = getIntent().getStringExtra("ALBUMID");
        	albumUrl = getIntent().getStringExtra("ALBUMURL");
        } catch(NullPointerException e) {
        }
        
        // A missing RESMODE gives 0, which createTemporaryBitmap treats like 1: no downscaling.
        resMode = getIntent().getIntExtra("RESMODE",0);

        //背景の設定
		FrameLayout parent_view = (FrameLayout)findViewById(R.id.parent_view);
        SharedPreferences pre = getSharedPreferences("DISPLAY", MODE_PRIVATE);
        // Values 1 to 9 pick a background, and 0 (the default) or any other value keeps the
        // layout's own. With mixi_Statics.auReleaseFlg set, 3 and 6 use other images.
        int bgTag = pre.getInt("BACKGROUNDTAG", 0);	//defaultは0
        if(bgTag != 0) {
        	switch(bgTag) {
        		case 1:
					parent_view.setBackgroundResource(R.drawable.bg01_repeat);
					break;
        		case 2:
        			parent_view.setBackgroundResource(R.drawable.bg02_repeat);
					break;
        		case 3:
        			// au向けで背景変更
        			if(mixi_Statics.auReleaseFlg) parent_view.setBackgroundResource(R.drawable.bg10);
					else parent_view.setBackgroundResource(R.drawable.bg03_repeat);
	           		break;
        		case 4:
        			parent_view.setBackgroundResource(R.drawable.bg04);
	           		break;
        		case 5:
					parent_view.setBackgroundResource(R.drawable.bg05_repeat);
	           		break;
        		case 6:
        			// au向けで背景変更
					if(mixi_Statics.auReleaseFlg) parent_view.setBackgroundResource(R.drawable.bg11);
					else parent_view.setBackgroundResource(R.drawable.bg06_repeat);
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
        // photoNum is the denominator for the progress text and includes photos already handled
        // before a recreation.
        photoNum = checkID.size();
        sending_msg = (TextView)findViewById(R.id.sending_msg);
        preview_img = (ImageView)findViewById(R.id.preview_img);
        sns_icn = (ImageView)findViewById(R.id.sns_icn);
        sns_icn.setImageResource(R.drawable.picasa_icn);
        sns_text = (TextView)findViewById(R.id.sns_text);
		sns_text.setText("Google");
		sns_text.setTextColor(Color.rgb(67, 96, 176));
        upload_prog = (TextView)findViewById(R.id.upload_prog);
        upload_prog.setText("0%");
        Button cancel_btn = (Button)findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Outside RUNNING the button does nothing.
		    	if(pTask.getStatus() == AsyncTask.Status.RUNNING) { 	//アップロード処理中ならばconfirmを出す
		    		AlertDialog.Builder alert = new AlertDialog.Builder(UploadPicasaActivity.this);
		    		alert.setMessage(getString(R.string.alett_upload_cancel));
		    		alert.setPositiveButton
		    		("OK",new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
				        	// cancelFlg is set before finish so onDestroy leaves no pause record
				        	// for this cancelled upload; the next screen gets the album_id extra
				        	// this screen received.
				        	cancelFlg = true;
		    				pTask.cancel(true);
		    				Toast.makeText(UploadPicasaActivity.this, R.string.upload_cancel, Toast.LENGTH_LONG).show();
	    					//アップ中にキャンセルをしたので、この画面を終了し、SnsUploadBasicにもどる
		    				finish();
		    				Intent i = new Intent(UploadPicasaActivity.this, SnsUploadBasic.class);
		    				i.putExtra("album_id", getIntent().getStringExtra("album_id"));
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
 		// onDestroy reads this task's status, so it relies on the task being created here.
 		pTask = new PicasaTask();
 		pTask.execute(0);
	}

	private class PicasaTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... arg0) {
			// finishNum is the 1-based position in checkID and is advanced for every item,
			// including skipped ones, so after a recreation the count continues from where it
			// stopped.
			int finishNum = 1;
			for(ImgCmtInfo item : checkID) {
				
				if (isCancelled()) {
					return false;
				}
				
				// 処理するかどうかのチェック
				if(!finishedList.contains(item) && !misslist.contains(item)) {
					
					// Only items in neither list are processed, which lets a recreated task skip
					// what the saved state already records.
					String targetFilePath = createTemporaryBitmap(item, resMode);
					final String msg = 	finishNum +  "/" + photoNum + " - " + getResources().getString(R.string.sending);
					// Progress is position over total: for example, photo 2 of 5 shows 2/5 and
					// 40%, computed as doubles and truncated to int.
					final double cCnt = finishNum;
					final double pCnt = photoNum;
					// A photo whose tmp file failed is added to misslist and skipped, with
					// finishNum still advanced.
					if (TextUtils.isEmpty(targetFilePath)) {
						errFlg = true;
						misslist.add(item);
						finishNum++;
						continue;
					}

					Bitmap bitmap = null;
					try {
						// A thumbnail failure only leaves the preview empty; the upload still goes
						// ahead.
						bitmap = Util.getThumbnail(targetFilePath, 1);
					} catch (Throwable e) {
						e.printStackTrace();
					}

					final Bitmap bitmap2 = bitmap;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							sending_msg.setText(msg);
							upload_prog.setText((int)((cCnt / pCnt) * 100) + "%");
							preview_img.setImageBitmap(bitmap2);
			    			slideIn(image_area);
						}
					});
					
					// A fresh latch is made for each photo. upload runs here synchronously, and
					// the wait below lasts until the slide-out animation's end listener counts
					// down, keeping the next preview from starting over the current one.
					latch = new CountDownLatch(1);
					upload(item, targetFilePath);
					do {
						try {
							latch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// cancel(true) interrupts the await and the loop returns false; an
						// interrupt without cancel just waits again because the count is still 1.
						if (isCancelled()) {
							return false;
						}
					} while (latch.getCount() != 0);
				}
				// 送信数をカウントアップ
				finishNum++;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs only for a task that was not cancelled; finishFlg stops onDestroy
			// from recording a pause.
			finishFlg = true;
			// ミスをしてしまったもの枚数を記録
			final int missCnt = misslist.size();
			new Thread(new Runnable() {
				public void run() {
					// Logging runs on a separate thread; the count logged is photos selected minus
					// failures, for example 5 and 1 give 4.
					FlurryAgent.logEvent("upload_picasa_num", flurryMap);
					// 状態を初期化
					flurryMap = new HashMap<String, String>();
					flurryMap.put("photo", "" + (photoNum - missCnt));
					FlurryAgent.logEvent("upload_photo_cnt", flurryMap);
				}
			}).start();
			// Failed photos are handed to the next screen through mixi_Statics.missList, which is
			// emptied when errFlg stayed false.
			if(errFlg) mixi_Statics.missList = new ArrayList<ImgCmtInfo>(misslist);// 失敗した写真のリスト
			else mixi_Statics.missList = new ArrayList<ImgCmtInfo>();
			finish();
			Intent i = new Intent(UploadPicasaActivity.this, SnsUploadSharing.class);
			i.putExtra("ALBUMURL", pictureUrl);
			i.putExtra("album_id", getIntent().getStringExtra("album_id"));
			i.putExtra("STATUS", "");
			i.putExtra("SNSMODE", 8);
			startActivity(i);
		}
	}
	
	private void slideIn(RelativeLayout v) {
		// slideIn sets imgIsHide true so the end listener only shows the view, while slideOut sets
		// it false so the end listener hides the content and releases the latch.
		imgIsHide = true;
        v.setVisibility(View.INVISIBLE);
        // Resets the padding offset that the last slide-out's end applied, bringing the content
        // back into the view.
        v.setPadding(0, 0, 0, 0);
        TranslateAnimation trans = new TranslateAnimation(-1.0f * displayWidth, 0.0f, 0.0f, 0.0f);
        trans.setDuration(500);
        trans.setFillAfter(false);
        trans.setFillBefore(true);
        trans.setAnimationListener(new GalleryAnimationListener(v));
        v.startAnimation(trans);
	}

	private void slideOut(RelativeLayout v) {
		imgIsHide = false;
        v.setVisibility(View.INVISIBLE);
        TranslateAnimation trans = new TranslateAnimation(0.0f, displayWidth, 0.0f, 0.0f);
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
				final int width = v.getWidth();
		        // Negative left and positive right padding equal to the view's width push the
		        // content out of sight, while the view stays VISIBLE for the next slide-in.
		        v.setPadding(width * -1, 0, width, 0);
		        v.setVisibility(View.VISIBLE);
		        preview_img.setImageBitmap(null);
				// The only countDown of the per-photo latch, releasing doInBackground for the next
				// photo.
				latch.countDown();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies into ArrayList because putParcelableArrayList takes one; onCreate reads these
		// back under the same keys.
		outState.putParcelableArrayList(FINISHED_LIST, new ArrayList<ImgCmtInfo>(finishedList));
		outState.putParcelableArrayList(MISS_LIST, new ArrayList<ImgCmtInfo>(misslist));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// checkID is copied from mixi_Statics.imgCmtList at every creation. onDestroy empties that
		// list only when the user leaves mid-upload, so a recreation after rotation still sees the
		// full selection.
		checkID = Collections.synchronizedList(new ArrayList<ImgCmtInfo>(mixi_Statics.imgCmtList));
		if (savedInstanceState == null) {
			misslist = Collections.synchronizedList(new LinkedList<ImgCmtInfo>());
			finishedList = Collections.synchronizedList(new LinkedList<ImgCmtInfo>());
		} else {
			// Restored lists are wrapped as synchronized again because the worker thread adds to
			// them while the main thread copies them.
			misslist = savedInstanceState.getParcelableArrayList(MISS_LIST);
			misslist = Collections.synchronizedList(misslist);
			finishedList = savedInstanceState.getParcelableArrayList(FINISHED_LIST);
			finishedList = Collections.synchronizedList(finishedList);
		}
		super.onCreate(savedInstanceState);
	}
}
