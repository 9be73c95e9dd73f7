/*
 * Plays a slideshow of all_list starting at the intent's position, alternating two ImageViews
 * inside a ViewFlipper with fades. onResume shows the starting photo and moves position one step
 * in the order set by the "SLIDESHOWORDER" preference: 0 goes backward, anything else forward,
 * wrapping at both ends. It then schedules a runnable that calls doSomething every REPEAT_INTERVAL
 * ms, and onPause cancels it. doSomething loads the photo at position into the hidden view, flips
 * to it and steps position again. The menu key picks the interval, which is stored in preferences.
 * Back or a touch stops the timer and opens mixi_DisplayImageAlbum3 for the photo on screen.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.privinex.piqup.AdActivity;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;

import java.lang.ref.SoftReference;
import java.util.List;

public class mixi_DisplayImageAlbumSlideShow extends AdActivity {
	
	private ViewFlipper viewflipper;
	private ImageView first_image;
	private ImageView second_image;
	private SharedPreferences sPre;
	private SharedPreferences.Editor editor;
	/**
	 * Static, so every instance shares these two 500 ms fades.
	 */
	private final static Animation alphaIn = AnimationHelper.animationAlphaIn();
	private final static Animation alphaOut = AnimationHelper.animationAlphaOut();
	private int position;
	public ContentResolver cr;
	private Activity me;
	/**
	 * Default of 2500 ms; onResume overwrites it from preferences and the menu dialog changes it.
	 */
	private int REPEAT_INTERVAL = 2500;
	private Handler handler = new Handler();
	private Runnable runnable;
	private List<AlbumPhotoInfo> all_list = mixi_Statics.all_list;
	private String table_id = "";
	private String album_name = "";
	private String secret = "";
	/**
	 * True while first_image is showing, so doSomething loads and flips to second_image; false
	 * means the reverse.
	 */
	private boolean firstFlg = true;
	private float mWidth = 0;
	private float mHeight = 0;
	@Override
	protected void customonCreate() {
		super.customonCreate();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		cr = mixi_DisplayImageAlbumSlideShow.this.getContentResolver();
		me = mixi_DisplayImageAlbumSlideShow.this;
		//画面の大きさを取得
		WindowManager wmWindowManager = (WindowManager) me
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wmWindowManager.getDefaultDisplay();
		mWidth = display.getWidth();
		mHeight = display.getHeight();
		final Intent gIntent = getIntent();
		position = gIntent.getIntExtra("IMAGEPOSITION", 0);
		album_name = gIntent.getStringExtra("tag");
		table_id = gIntent.getStringExtra("table_id");
		secret = gIntent.getStringExtra("secret");
	}
	@Override
	protected void onResume() {
		super.onResume();
		setContentView(R.layout.slideshow);
		firstFlg = true;//新しいレイアウトはfirst_imageを表示中なので次はsecond_imageへ
		sPre = this.getSharedPreferences("SLIDESHOW", Context.MODE_PRIVATE);
		editor = sPre.edit();
		
		// The runnable reads this field each time it reposts, so a new choice applies from the
		// next post onward.
		REPEAT_INTERVAL = sPre.getInt("SLIDESHOWINTERVAL", 2500);
		viewflipper = (ViewFlipper) findViewById(R.id.layoutswitcher);
		
		//まず最初に表示する写真(position番目の写真)をセット
		first_image = (ImageView)findViewById(R.id.first_image);
		second_image = (ImageView)findViewById(R.id.second_image);
		if(all_list != null){
			first_image.setImageBitmap(getRotateImage(all_list.get(position)));
			// Example: with 5 photos, going forward from position 4 gives 0; going backward from 0
			// gives 4.
			if(sPre.getInt("SLIDESHOWORDER", 1) == 0){
				if(position < 1){
					position = all_list.size() - 1;
				}else{
					position--;
				}
			}else{
				if(all_list.size() == position + 1){
					position = 0;
				}else{
					position++;
				}
			}	
		}
		// Reposts itself after each step, so it runs until removeCallbacks is called. The previous
		// resume's runnable is removed before a new one is created.
		handler.removeCallbacks(runnable);
		runnable = new Runnable(){
			public void run(){
			    doSomething();
			    handler.postDelayed(this, REPEAT_INTERVAL);
			}
		};
        
		// The first change comes one full interval after the starting photo appears.
		handler.postDelayed(runnable, REPEAT_INTERVAL);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// After a pause, onResume rebuilds the layout and starts from the photo that was due next.
		handler.removeCallbacks(runnable);
	}
	@Override
	public void customonDestroy(){
		final FrameLayout parent_view = (FrameLayout)this.findViewById(R.id.parent_view);
		cleanupView(parent_view);
		parent_view.removeAllViews();
		parent_view.removeAllViewsInLayout();
	}
	/**
	 * スライドショー実装メソッド
	 */
	private void doSomething(){
		// The outgoing view's bitmap is cleared and a collection requested before decoding, so the
		// old bitmap can be freed first. With two children, showNext and showPrevious both switch
		// to the other view.
		if(firstFlg){
			second_image.setImageBitmap(null);
			System.gc();
			second_image.setImageBitmap(getRotateImage(all_list.get(position)));
			viewflipper.setInAnimation(alphaIn);
			viewflipper.setOutAnimation(alphaOut);
			viewflipper.showNext();
			// Same step rule as in onResume.
			if(sPre.getInt("SLIDESHOWORDER", 1) == 0){
				if(position < 1){
					position = all_list.size() - 1;
				}else{
					position--;
				}
			}else{
				if(all_list.size() == position + 1){
					position = 0;
				}else{
					position++;
				}
			}
			firstFlg = false;
		}else{
			first_image.setImageBitmap(null);
			System.gc();
			first_image.setImageBitmap(getRotateImage(all_list.get(position)));
			viewflipper.setInAnimation(alphaIn);
			viewflipper.setOutAnimation(alphaOut);
			viewflipper.showPrevious();
			if(sPre.getInt("SLIDESHOWORDER", 1) == 0){
				if(position < 1){
					position = all_list.size() - 1;
				}else{
					position--;
				}
			}else{
				if(all_list.size() == position + 1){
					position = 0;
				}else{
					position++;
				}
			}
			firstFlg = true;
		}
	}
	/**
	 * AlbumのGrid表示画面に戻る
	 */
	public boolean onTouchEvent(MotionEvent event){
		// only the tap's down event leaves the show, so one tap starts one viewer
		if(event.getAction() != MotionEvent.ACTION_DOWN) return true;
		handler.removeCallbacks(runnable);
		finish();
		Intent i = new Intent();
		i.setClass(me, mixi_DisplayImageAlbum3.class);
		// position already points to the next slide in the chosen order, so it is moved back one
		// to name the photo on screen, wrapping at the ends.
		position = (sPre.getInt("SLIDESHOWORDER", 1) == 0 ? position + 1 : position - 1 + all_list.size()) % all_list.size();
		i.putExtra("AlbumPhotoInfo",all_list.get(position));
		i.putExtra("album_id", table_id);
		i.putExtra("tag", album_name);
		i.putExtra("secret", secret);
		i.putExtra("device_album", true);
		this.startActivity(i);
		this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		return true;
		
	}
	
	/**
	 * アニメーション切り替えメソッド
	 */
	public static class AnimationHelper{
		//アルファ(透明度)
		public static Animation animationAlphaIn(){
			// Fades from transparent to opaque over 500 ms, speeding up as it goes.
			Animation alpaIn = new AlphaAnimation(0.0f, 1.0f);
			alpaIn.setInterpolator(new AccelerateInterpolator());
			alpaIn.setDuration(500);
			return alpaIn;
		}
		public static Animation animationAlphaOut(){
			// The reverse fade, opaque to transparent, with the same timing.
			Animation alpaIn = new AlphaAnimation(1.0f, 0.0f);
			alpaIn.setInterpolator(new AccelerateInterpolator());
			alpaIn.setDuration(500);
			return alpaIn;
		}
	}
	/**
	 * 画像の回転とリサイズ
	 * @param info
	 * @return
	 */
	private Bitmap getRotateImage(AlbumPhotoInfo info){
		// Unlike the full-size viewer, the record is found by a direct media-store query whose
		// DATA equals ID, newest by datetaken first. Only when no record exists does a jpg or jpeg
		// get its angle from Util.getDegree(ID).
		String ID = info.ID;
		int orientation = 0;
		Bitmap bmp = null;
		String path = "";
		SoftReference<Bitmap> ref = null;
		Matrix matrix = new Matrix();

		boolean hasRecord = false;
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Images.Media.DATA).append(" = ?");
		String selection = where.toString(); 
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, new String[]{ID}, "datetaken DESC");
		if (cursor != null) {
			if(cursor.moveToFirst()){
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
				hasRecord = true;
			}
			cursor.close();
		}
		//レコードなし
		if (!hasRecord) {
			String extention = Util.getExtention(ID);
			extention = extention.toLowerCase();
			if("jpg".equals(extention)||"jpeg".equals(extention)){
				orientation = Util.getDegree(ID);
			}
		}
		if(path == null || path.length() == 0){
			path = ID;
		}

		//画像の縮小
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		//画像を読み込まず，マージ等の計算のみ行う
		bmp = BitmapFactory.decodeFile(path, opt);
		
		//画像を読み込む際のサイズを計算
		float scaleW = opt.outWidth / (float) mWidth;
		float scaleH = opt.outHeight / (float) mHeight;
		// Same sizing as in the full-size viewer: the larger image-to-screen ratio, cut to an
		// integer.
		int sampleSize =  (int) Math.max(scaleW, scaleH);
		opt.inSampleSize = sampleSize;
		opt.inJustDecodeBounds = false ;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		
		try {
			//画像の読み込み
			bmp = BitmapFactory.decodeFile(path, opt);

			//画像の回転
			matrix.postRotate(orientation);
			if(mWidth < bmp.getWidth()){
				float s = mWidth / (float) bmp.getWidth();
				matrix.postScale(s, s);
			}
			ref = new SoftReference<Bitmap>(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true));
		} catch (OutOfMemoryError e) {

			// Out of memory: retry after a collection, then retry on a thumbnail with the same
			// matrix.
			System.gc();
			try {
				ref = new SoftReference<Bitmap>(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true));
			} catch (Throwable oe) {
				try {
					
					bmp = Util.getThumbnail(path,1);
					ref = new SoftReference<Bitmap>(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true));
				} catch (Throwable e2) {
					e2.printStackTrace();
				}
			}
		} catch (NullPointerException e) {
			// A null decode falls back to a rotated, unscaled thumbnail, or returns null.
			e.printStackTrace();
			try {
				Matrix m2 = new Matrix();
				m2.postRotate(orientation);
				bmp = Util.getThumbnail(path, 1);
				ref = new SoftReference<Bitmap>(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m2, true));
			} catch (Throwable e2) {
				return null;
			}
			
		}
		return ref.get();
	}
	/**
	 * キーイベント割込み処理
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		KeyEvent keyEvent;
		int nKeyCode;
		keyEvent = event;
		
		if(keyEvent.getAction() == KeyEvent.ACTION_DOWN){
			nKeyCode = keyEvent.getKeyCode();
			
			switch (nKeyCode) {
			case KeyEvent.KEYCODE_MENU:
				// Preselects the dialog item for the current interval; any other value leaves
				// which at -1, so no item is checked.
				int which = -1;
				if(REPEAT_INTERVAL == 5000){
					which = 0;
				}else if(REPEAT_INTERVAL == 2500){
					which = 1;
				}else if(REPEAT_INTERVAL == 1000){
					which = 2;
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(me);
				final CharSequence[] resList = {getString(R.string.slideshow_slow),getString(R.string.slideshow_nomal),getString(R.string.slideshow_fast)};
				dialog.setTitle(R.string.slideshow_interval);
				dialog.setSingleChoiceItems(resList, which, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:
							REPEAT_INTERVAL = 5000;
							break;
						case 1:
							REPEAT_INTERVAL = 2500;
							break;
						case 2:
							REPEAT_INTERVAL = 1000;
							break;
						default:
							break;
						}
						// Committing makes the choice the interval that the next onResume reads.
						editor.putInt("SLIDESHOWINTERVAL", REPEAT_INTERVAL).commit();
						dialog.dismiss();
					}
				});
				dialog.create().show();
				return true;
			case KeyEvent.KEYCODE_BACK:
				// 戻るページへ
				handler.removeCallbacks(runnable);
				finish();
				Intent i = new Intent();
				i.setClass(me, mixi_DisplayImageAlbum3.class);
				// Same step back to the photo on screen as for a touch.
				position = (sPre.getInt("SLIDESHOWORDER", 1) == 0 ? position + 1 : position - 1 + all_list.size()) % all_list.size();
				i.putExtra("AlbumPhotoInfo",all_list.get(position));
				i.putExtra("album_id", table_id);
				i.putExtra("tag", album_name);
				i.putExtra("secret", secret);
				i.putExtra("device_album", true);
				this.startActivity(i);
				this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}	
}
