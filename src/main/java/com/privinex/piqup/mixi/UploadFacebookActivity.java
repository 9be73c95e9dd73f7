/*
 * Uploads the photos listed in mixi_Statics.imgCmtList to a Facebook album one at a time, showing
 * a count, a percentage and a sliding preview for each. A background FacebookTask walks the list
 * and makes a temporary JPEG with createTemporaryBitmap. It then starts the request in upload and
 * blocks on a CountDownLatch. Every listener path calls uploadEnd, which deletes the file and
 * slides the preview out, and the end of that animation counts the latch down so the loop moves
 * on. Outcomes collect in finishedList and misslist, which survive recreation through the saved
 * instance state; when the loop ends, misses go to mixi_Statics.missList and the sharing screen
 * opens, while an early destroy stores the unhandled ids in upload_pause_table.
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

import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Def;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFacebookActivity extends AdActivity{
	/**
	 * Bundle keys used by onSaveInstanceState to store the two result lists and by onCreate to
	 * read them back.
	 */
	private static final String MISS_LIST = "MISS_LIST";
	private static final String FINISHED_LIST = "FINISHED_LIST";
	/**
	 * Longest side in pixels above which the source is subsampled on decode; it is also the base
	 * of the resMode target size.
	 */
	private static final int MAX_SIZE = 960;
	/**
	 * Set when any photo fails; onPostExecute uses it to decide whether misslist is copied out.
	 */
	private boolean errFlg = false;
	
	private float displayWidth;
	/**
	 * True while a slide-in runs and false for a slide-out; GalleryAnimationListener reads it to
	 * decide whether the end of the animation releases the latch.
	 */
	private boolean imgIsHide = true;
	/**
	 * A new latch is made for each photo, and only the end of a slide-out counts it down.
	 */
	private CountDownLatch latch;
	
	/**
	 * Copy of the shared list taken in onCreate; the task iterates over it and onDestroy compares
	 * its size with the two result lists.
	 */
	private List<ImgCmtInfo> checkID;
	private List<ImgCmtInfo> misslist;
	private List<ImgCmtInfo> finishedList;
	
	/**
	 * cancelFlg and finishFlg both stop onDestroy from saving pause state.
	 */
	private boolean cancelFlg = false;
	private boolean finishFlg = false;
	
	private FacebookTask fTask;
	
	private TextView sending_msg;
	private ImageView preview_img;
	private ImageView sns_icn;
	private TextView sns_text;
	private TextView upload_prog;
	
	
	private RelativeLayout image_area;
	
	private int photoNum;
	
	private Facebook mFacebookConnect;
	private String albumId;
	private String albumUrl;
	
	/**
	 * RESMODE value, capped at 3 in createTemporaryBitmap; the target long side is
	 * MAX_SIZE*(4-resMode)/4, so the default 2 gives 480.
	 */
	private int resMode = 2;
	private Map<String, String> flurryMap = new HashMap<String, String>();	
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		checkID = Collections.synchronizedList(new ArrayList<ImgCmtInfo>(mixi_Statics.imgCmtList));
		// On a fresh start both result lists are empty; after recreation they are restored, and
		// the task's contains checks skip the photos already handled.
		if (savedInstanceState == null) {
            misslist = Collections.synchronizedList(new LinkedList<ImgCmtInfo>());
            finishedList = Collections.synchronizedList(new LinkedList<ImgCmtInfo>());
        } else {
        	misslist = savedInstanceState.getParcelableArrayList(MISS_LIST);
        	misslist = Collections.synchronizedList(misslist);
        	finishedList = savedInstanceState.getParcelableArrayList(FINISHED_LIST);
        	finishedList = Collections.synchronizedList(finishedList);
        }
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void customonCreate() {
		// ソフトウェアキーボードを表示しない
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.uploading);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		displayWidth = metrics.widthPixels;
		
		try{
			albumId = getIntent().getStringExtra("ALBUMID");
			albumUrl = getIntent().getStringExtra("ALBUMURL");
		}catch(NullPointerException e){
		}
		
		resMode = getIntent().getIntExtra("RESMODE", 2);
		
		FrameLayout parent_view = (FrameLayout)findViewById(R.id.parent_view);
		int bgTag = getSharedPreferences("DISPLAY", 0).getInt("BACKGROUNDTAG", 0);
		// A tag of 0 or any value outside 1 to 9 keeps the layout's own background; tags 3 and 6
		// use a different drawable when auReleaseFlg is set.
		if(bgTag == 0){
			//none
		}else{
			switch (bgTag) {
			case 1:
				parent_view.setBackgroundResource(R.drawable.bg01_repeat);
				break;
			case 2:
				parent_view.setBackgroundResource(R.drawable.bg02_repeat);
				break;
			case 3:
				if(mixi_Statics.auReleaseFlg){
					parent_view.setBackgroundResource(R.drawable.bg10);
				}else{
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
				if(mixi_Statics.auReleaseFlg){
					parent_view.setBackgroundResource(R.drawable.bg11);
				}else{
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
		
		// The total used in the "n/total" message and the percentage.
		photoNum = checkID.size();
		sending_msg = (TextView)findViewById(R.id.sending_msg);	
		preview_img = (ImageView)findViewById(R.id.preview_img);
		sns_icn = (ImageView)findViewById(R.id.sns_icn);
		sns_icn.setImageResource(R.drawable.facebook_icn);

		sns_text = (TextView)findViewById(R.id.sns_text);
		sns_text.setText("facebook");
		sns_text.setTextColor(Color.rgb(67,96,176));
		
		upload_prog = (TextView)findViewById(R.id.upload_prog);
		
		upload_prog.setText("0%");
		Button cancel_btn = (Button)findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(
	            new View.OnClickListener() {
	                public void onClick(View v) {
	                	// The cancel dialog is offered only while the task is running; otherwise
	                	// the tap does nothing.
	                	if(fTask.getStatus() == AsyncTask.Status.RUNNING){
	                		AlertDialog.Builder alert = new AlertDialog.Builder(UploadFacebookActivity.this);
	            			alert.setMessage(getString(R.string.alett_upload_cancel));
	            			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            				public void onClick(DialogInterface dialog, int which) {
	            					// cancelFlg is set before finish so that onDestroy does not
	            					// store pause state for a cancel the user chose.
	            					cancelFlg = true;
	            					fTask.cancel(true);
	            					Toast.makeText(UploadFacebookActivity.this, R.string.upload_cancel, Toast.LENGTH_LONG).show();
	            					finish();
	            					
	            					Intent i = new Intent(UploadFacebookActivity.this, SnsUploadBasic.class);
									i.putExtra("album_id", getIntent().getStringExtra("album_id"));
									startActivity(i);
	            				}
	            			});
	            			alert.setNegativeButton("cancel", null);
	            			alert.setCancelable(false);
	            			AlertDialog d = alert.create();
	            			d.show();
	                	}
	                }
		});
		image_area = (RelativeLayout)findViewById(R.id.image_area);
		
		mFacebookConnect = Facebook.getInstance();
		mFacebookConnect.setAppId(getString(R.string.facebook_appId));
		
		fTask = new FacebookTask();
		// The argument 0 is never read by doInBackground.
		fTask.execute(0);
		
	}

	private class FacebookTask extends AsyncTask<Integer, Integer, Boolean>{
		@Override
		protected Boolean doInBackground(Integer... params) {
			Boolean b;
			// cCnt is the 1-based position in checkID; it rises for every entry, including skipped
			// and failed ones, so the shown number matches the list position.
			int cCnt = 1;
			for(final ImgCmtInfo info : checkID){
				if(isCancelled()){
					b = Boolean.FALSE;
					return b;
				}
				// Entries already in either result list were handled before recreation; they are
				// skipped but still counted.
				if(!finishedList.contains(info) && !misslist.contains(info)){
					String fileName = createTemporaryBitmap(info,resMode);
			        final int cnt = cCnt;
			     	final String msg = String.valueOf(cnt)+"/"+photoNum+" - "+getResources().getString(R.string.sending);
					
			     	final int cCnt2 = cnt;
			     	final int pCnt = photoNum;
					// If no temporary file could be made, the photo is added to misslist, and
					// no upload or animation starts for it.
					if(TextUtils.isEmpty(fileName)){
						errFlg = true;
						misslist.add(info);
						cCnt++;
		        		continue;
					}
			     	
					Bitmap bitmap = null;
					try{
						bitmap = Util.getThumbnail(fileName, 1);
					}catch(Throwable t){
						t.printStackTrace();
					}
					final Bitmap bitmap2 = bitmap;
					runOnUiThread(new Runnable(){
						public void run(){
							sending_msg.setText(msg);
							// The percentage is computed when a photo starts, not when it ends;
							// for example, photo 3 of 8 gives 3/8*100 = 37.5, which is shown as
							// 37%.
							upload_prog.setText(String.valueOf((int)(((double)cCnt2/(double)pCnt)*100))+"%");
							preview_img.setImageBitmap(bitmap2);
							slideIn(image_area);
						}
					});
					
					// The latch is made before upload starts, so the listener's eventual countDown
					// reaches this photo's latch.
					latch = new CountDownLatch(1);
				
					upload(info, fileName);
					
					// await returns on countDown or on interrupt, for example from cancel(true); a
					// cancelled task returns false, and a count still at 1 means waiting again.
					while(true){
						try {
							// 画像一枚の送信が終わるまで待つ
							latch.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if(isCancelled()){
							return Boolean.FALSE;
						}
						
						if (latch.getCount() == 0){
							break;
						}
					}
				}
				cCnt++;
			}
			b = Boolean.TRUE;
			return b;
		}

		
		@Override
		protected void onPostExecute(Boolean result) {
			// Set first so that the onDestroy caused by finish() below does not store pause state.
			finishFlg = true;
    		// The miss count is read here on the UI thread before the logging thread starts.
    		final int missCnt = misslist.size();
    		new Thread(new Runnable(){
    			public void run(){
    				FlurryAgent.logEvent("upload_fb_num",flurryMap);
			    	flurryMap = new HashMap<String, String>();
			    	// The sent count is photoNum minus the misses.
			    	flurryMap.put("photo", ""+(photoNum-missCnt));
			    	FlurryAgent.logEvent("upload_photo_cnt",flurryMap);
    			}
			}).start();
			
        	// Without errors the shared miss list is replaced with an empty list, so the next
        	// screen sees no failures.
        	if(errFlg)
        		mixi_Statics.missList = new ArrayList<ImgCmtInfo>(misslist);
        	else
        		mixi_Statics.missList = new ArrayList<ImgCmtInfo>();
        	
        	finish();
        	Intent i = new Intent(UploadFacebookActivity.this,SnsUploadSharing.class);
        	i.putExtra("ALBUMURL",albumUrl);
        	i.putExtra("album_id", getIntent().getStringExtra("album_id"));
        	i.putExtra("STATUS", "");
        	i.putExtra("SNSMODE", 1);
			startActivity(i);
		}
		
	}

	@Override
	protected void onDestroy() {
		// A running task is cancelled so that its loop stops at the next isCancelled check.
		if(fTask.getStatus() == AsyncTask.Status.RUNNING){
			fTask.cancel(true);
		}
		
		// The pause table is dropped and recreated on every destroy, which clears any earlier
		// pause record even after a normal finish.
		db.execSQL("DROP TABLE IF EXISTS upload_pause_table");
		db.execSQL(DatabaseHelper.create_upload_pause_table());
		
		// 中断が不正な場合一時保存する
		if(!finishFlg && !cancelFlg && getChangingConfigurations() == 0){
			mixi_Statics.imgCmtList = new ArrayList<ImgCmtInfo>();
			int fnshcnt = finishedList.size();
			int msscnt = misslist.size();
			int totlaCnt = fnshcnt+msscnt;
			boolean uploadpause = false;
			// Pause is needed only when some ids are in neither list; for example, with 5 photos,
			// 2 finished and 1 missed, 3 != 5, so the 2 remaining ids are stored.
			if(checkID.size() != totlaCnt)
				uploadpause = true;
			
			if(uploadpause){
				SharedPreferences pre = getSharedPreferences("UPLOAD", 0);
				pre.edit().putBoolean("PAUSE_FLG", true).commit();
					
				List<ImgCmtInfo> list = new LinkedList<ImgCmtInfo>(checkID);
				
				list.removeAll(finishedList);
				list.removeAll(misslist);
				
				// The delete and all inserts run in one transaction so the table holds the whole
				// remaining set or none of it.
				db.beginTransaction();
				try{
					db.rawQuery("delete from upload_pause_table", null);
					for(ImgCmtInfo info : list){
						ContentValues values = new ContentValues();
						values.put("id", info.id);
						db.insert("upload_pause_table", null, values);
					}
					db.setTransactionSuccessful();
				}finally{
					db.endTransaction();
				}
			}
		}
		super.onDestroy();
	}

	/**
	 * Sends one photo through the REST photos.upload method to albumId, with the comment as its
	 * caption. Every listener callback calls uploadEnd, the path that releases the task's latch. A
	 * photo counts as finished only when the response parses and has object_id; every other
	 * outcome adds it to misslist and logs the exception class.
	 */
	private void upload(final ImgCmtInfo info, final String filePath){
		String comment = info.comment;
		AsyncFacebookRunner fb = new AsyncFacebookRunner(mFacebookConnect);
		Bundle bundle = new Bundle();
		bundle.putString("method", "photos.upload");
		bundle.putString("com.privinex.piqup.file_name", filePath);
		bundle.putString("caption", comment);
		bundle.putString("aid",albumId);
		fb.request(null, bundle, "POST",new AsyncFacebookRunner.RequestListener() {
			public void onIOException(IOException e, Object state) {
				uploadEnd(filePath);
				errFlg = true;
				misslist.add(info);
				

				flurryMap.put("failFB_EXCEPTION",e.getClass().getName());
		    	FlurryAgent.logEvent("FaceBook Send Fail",flurryMap);
			}

			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				uploadEnd(filePath);
				errFlg = true;
				misslist.add(info);
				
				flurryMap.put("failFB_EXCEPTION",e.getClass().getName());
		    	FlurryAgent.logEvent("FaceBook Send Fail",flurryMap);
			}

			public void onMalformedURLException(MalformedURLException e, Object state) {
				uploadEnd(filePath);
				errFlg = true;
				misslist.add(info);
				
				flurryMap.put("failFB_EXCEPTION",e.getClass().getName());
		    	FlurryAgent.logEvent("FaceBook Send Fail",flurryMap);
			}

			public void onFacebookError(FacebookError e, Object state) {
				uploadEnd(filePath);
				errFlg = true;
				misslist.add(info);
				
				flurryMap.put("failFB_EXCEPTION",e.getClass().getName());
		    	FlurryAgent.logEvent("FaceBook Send Fail",flurryMap);
			}

			public void onComplete(String response, Object state) {
				try {
					// A response without object_id throws JSONException and is counted as a miss
					// like any other failure.
					JSONObject json = new JSONObject(response);
					final String object_id = json.getString("object_id");
					finishedList.add(info);
					uploadEnd(filePath);
				} catch (JSONException e) {
					uploadEnd(filePath);
					errFlg = true;
					misslist.add(info);
					
					flurryMap.put("failFB_EXCEPTION",e.getClass().getName());
			    	FlurryAgent.logEvent("FaceBook Send Fail",flurryMap);
				}
			}

			public void onTimeOutException(SocketTimeoutException e,
					Object state) {
				uploadEnd(filePath);
				errFlg = true;
				misslist.add(info);
				
				flurryMap.put("failFB_EXCEPTION",e.getClass().getName());
		    	FlurryAgent.logEvent("FaceBook Send Fail",flurryMap);
			}				 
		}, null);
		
		
	}
	/**
	 * Copies the source image to a new temporary file. It decodes, scales and rotates the copy
	 * only when the long side exceeds MAX_SIZE or a rotation is set. It returns the path, or null
	 * when copying, decoding or scaling fails.
	 */
	private String createTemporaryBitmap(ImgCmtInfo info, int resMode) {
		
		if(resMode > 3)
			resMode = 3;
		
		Util.createTmpDirectory();
		String fileName = null;
        // The name comes from the current time and is chosen again until no file of that name
        // exists.
        do{
        	fileName = Def.TMP_DIRECTORY + System.currentTimeMillis() + ".jpg";
        	File file = new File(fileName);
        	if(file.exists()){
        		fileName = null;
        	}
        }while(fileName==null);
		
		boolean result = Util.copyFile(info.id, fileName, null);
		
		if(result){
			boolean edit_flg = false;
			// まずはリサイズ
			// ビットマップ生成時の設定用オブジェクト
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, options);
			
			int width = options.outWidth;
			int height = options.outHeight;
			int maxSize = width > height ? width : height;
			
			if(maxSize > MAX_SIZE){
				edit_flg = true;
				// For example, a 2000-pixel long side gives ceil(2000/960) = ceil(2.08) = 3.
				int inSampleSize = (int)Math.ceil((float)maxSize/MAX_SIZE);
				options.inSampleSize = inSampleSize;
			}
			options.inJustDecodeBounds = false;
			
			// A small image is re-encoded only when it must be rotated; otherwise the plain copy
			// is returned.
			if(!edit_flg)
				if(info.rotete != 0)
					edit_flg = true;
			
			if(edit_flg){
				// ビットマップを作ってリサイズ
				Bitmap bitmap = null;
				try{
					bitmap = BitmapFactory.decodeFile(fileName, options);
				}catch(Throwable t){
					t.printStackTrace();
				}
				if(bitmap == null)
					result = false;
				else{
					//回転
					Matrix matrix = new Matrix();
					int resize = MAX_SIZE*(4-resMode)/4 ;
					// The scale is measured against the decoded bitmap; for example, 3000x2000
					// decoded at a sample size of 4 as 750x500 with resMode 2 gives 480/750 =
					// 0.64, which yields 480x320.
					if(resize < maxSize){
						width = bitmap.getWidth();
						height = bitmap.getHeight();
						
						float xy;
						if(width > height){
							xy = (float)resize/(float)width;
						}else{
							xy = (float)resize/(float)height;
						}
						matrix.postScale(xy, xy);
					}
					
					// Rotation is added after scaling, so the scaled image is what gets turned.
					if(info.rotete != 0)
						matrix.postRotate(info.rotete);
					
					// ビットマップを生成(リサイズと回転)
					Bitmap tmpBitmap = bitmap;
					bitmap = null;
					try{
						bitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), matrix, true);
					}catch(Throwable t){
						t.printStackTrace();
					}
					// A null name makes the task record this photo as a miss.
					if(bitmap == null){
						fileName = null;
					}else{
						// ビットマップ保存
						OutputStream os = null;
						try {
							os = new BufferedOutputStream(new FileOutputStream(fileName));
							// The result overwrites the temporary copy at JPEG quality 100.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
							os.flush();
							os.close();
							os = null;
						} catch (IOException e) {
							e.printStackTrace();
							result = false;
						}finally{
							if(os != null){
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
		
		// On failure the file is deleted only when it lies under TMP_DIRECTORY, and null is
		// returned.
		if(!result && !TextUtils.isEmpty(fileName)){
			File file = new File(fileName);
			if(fileName.startsWith(Def.TMP_DIRECTORY) && file.exists())
				file.delete();
			fileName = null;
		}
		return fileName;
	}
	/**
	 * Deletes the temporary file, then starts the slide-out on the UI thread; the end of the
	 * slide-out counts down the latch the task waits on.
	 */
	private void uploadEnd(String filePath){
		// 後始末
		File file = new File(filePath);
		if(filePath.startsWith(Def.TMP_DIRECTORY) && file.exists())
			file.delete();
		
		//slide out
		runOnUiThread(new Runnable(){
			public void run(){
				slideOut(image_area);
			}
		});
		
	}

	private void slideIn(RelativeLayout v) {
		// Setting imgIsHide to true makes the end of the animation only show the view, without
		// touching the latch.
		imgIsHide = true;
	    v.setVisibility(View.INVISIBLE);
	    v.setPadding(0, 0, 0, 0);
	    // The view enters from one display width to the left; padding is reset to 0 to undo the
	    // offset left by the previous slide-out.
	    TranslateAnimation trans = new TranslateAnimation (-displayWidth, 0, 0, 0);
	    trans.setDuration(500);
	    trans.setFillAfter(false);
	    trans.setFillBefore(true);
	    trans.setAnimationListener(new GalleryAnimationListener (v));
	    v.startAnimation (trans);
	}
	    
	private void slideOut(final RelativeLayout v) {
		// Setting imgIsHide to false makes the end of this animation clear the preview and release
		// the latch.
		imgIsHide = false;
	    v.setVisibility(View.INVISIBLE);
	    TranslateAnimation trans = new TranslateAnimation (0, displayWidth, 0, 0);
	    trans.setDuration(500);
	    trans.setFillAfter(false);
	    trans.setFillBefore(true);
	    trans.setAnimationListener(new GalleryAnimationListener (v));
	    v.startAnimation (trans);
	}
	
	@Override
	protected void onStart() {
		SharedPreferences pref = getSharedPreferences("USRINFO", 0);
		// An empty id is used when no user id is stored.
		String usrId = pref.getString("USRID", "");
		
		FlurryAgent.onStartSession(this, getString(R.string.flurry_apiId));
		String lang = Locale.getDefault().getISO3Country();
		flurryMap.put("Langage",lang);
		FlurryAgent.setUserId(usrId);
		FlurryAgent.logEvent("upload_fb",flurryMap);
		FlurryAgent.onPageView();
		FlurryAgent.setReportLocation(false);
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	private class GalleryAnimationListener implements Animation.AnimationListener
	{
		private View v;
		
	    public GalleryAnimationListener (View v)
	    {
	        this.v = v;
	    }
	    
	    public void onAnimationStart (Animation a)
	    {
	    }
	    
	    public void onAnimationEnd (Animation a)
	    {
	        if (imgIsHide == true) {
	            v.setVisibility (View.VISIBLE);
	        } else {
	        	int width = v.getWidth();
	        	// The padding shifts the content one width to the left, keeping it out of view
	        	// until the next slideIn resets the padding.
	        	v.setPadding(width*(-1), 0, width, 0);
	            v.setVisibility (View.VISIBLE);
	            preview_img.setImageBitmap(null);
				// This wakes doInBackground so it can move to the next photo.
				latch.countDown();
	        }
	    }
	    
	    public void onAnimationRepeat (Animation a)
	    {
	    }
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
	   // Back key presses are consumed, so the cancel button is the only way out during the
	   // upload.
	   if (event.getAction() == KeyEvent.ACTION_DOWN) {
	      switch (event.getKeyCode()) {
	         case KeyEvent.KEYCODE_BACK:
	            return true;
	      }
	   }
	   return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The lists are copied into ArrayLists because putParcelableArrayList takes that type;
		// onCreate wraps them again as synchronized lists.
		outState.putParcelableArrayList(FINISHED_LIST, new ArrayList<ImgCmtInfo>(finishedList));
		outState.putParcelableArrayList(MISS_LIST, new ArrayList<ImgCmtInfo>(misslist));
	}
}
