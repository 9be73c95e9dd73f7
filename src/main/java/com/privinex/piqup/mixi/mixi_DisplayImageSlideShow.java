/*
 * Runs a timed slideshow over the photos in the cached device ID list, cross-fading between two
 * ImageViews in a ViewFlipper. onResume loads the start photo into first_image, steps position
 * once in the order stored under SLIDESHOWORDER, and posts a Runnable that calls doSomething every
 * REPEAT_INTERVAL ms. doSomething loads the photo at position into the view not on screen, flips
 * to it and advances position; firstFlg records which view gets the next photo. The menu key picks
 * and saves the interval, while back or a tap stops the timer and opens mixi_DisplayImage3 for the
 * photo on screen.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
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
import com.privinex.piqup.manager.MediaStoreManager;
import com.privinex.piqup.manager.ParamCacheManager;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * スライドショー画面のActivityクラス
 */
public class mixi_DisplayImageSlideShow extends AdActivity {

	/**
	 * Milliseconds between slides. It is reloaded from the SLIDESHOW preferences on each resume
	 * and changed by the menu dialog, which offers 5000, 2500 and 1000.
	 */
	private int REPEAT_INTERVAL = 2500;//スライドショーのデフォルトの間隔
	private Handler handler = new Handler();//ハンドラー
	private ImageView first_image;//一枚目の画像
	private ImageView second_image;//二枚目の画像
	/**
	 * These are static, so every instance of this activity shares the same two animation objects
	 * and reuses them on each flip.
	 */
	private static final Animation alphaIn = AnimationHelper.animationAlphaIn();//アルファ値(インアニメ用）生成
	private static final Animation alphaOut = AnimationHelper.animationAlphaOut();//アルファ値(アウトアニメ用）生成
	public ContentResolver cr;
	private SharedPreferences sPre;
	private SharedPreferences.Editor editor;

	private List<String> ID_list = ParamCacheManager.getDeviceIDlist();
	private ViewFlipper viewflipper;
	private Activity me;

	/**
	 * Once onResume has run, this is the index of the next photo to show, not the one on screen.
	 */
	private int position;

	private float mWidth = 0;  // ディスプレイの幅
	private float mHeight = 0;  // ディスプレイの高さ

	private boolean firstFlg = true;//画面スライド告知用管理フラグ

	private Runnable runnable;

	@Override
	protected void customonCreate(){
		super.customonCreate();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// ContentResolver
		cr = getContentResolver();
		//Contextコピー
		me = this;

		// 画面サイズを取得
		WindowManager wmWindowManager = (WindowManager) me.getSystemService(WINDOW_SERVICE);
		Display disp = wmWindowManager.getDefaultDisplay();
		mWidth = disp.getWidth();
		mHeight = disp.getHeight();

		position = getIntent().getIntExtra("IMAGEPOSITION" ,0);

	}

	@Override
	protected void onResume() {
		super.onResume();
		setContentView(R.layout.slideshow);
		firstFlg = true;//新しいレイアウトはfirst_imageを表示中なので次はsecond_imageへ
		
		// Mode 0 is MODE_PRIVATE. The editor is only used to save the interval chosen in the menu
		// dialog.
		sPre = getSharedPreferences("SLIDESHOW", 0);
		editor = sPre.edit();
		REPEAT_INTERVAL = sPre.getInt("SLIDESHOWINTERVAL", 2500);
		viewflipper = (ViewFlipper)findViewById(R.id.layoutswitcher);
		first_image = (ImageView) findViewById(R.id.first_image);
		second_image = (ImageView) findViewById(R.id.second_image);
		//最初の画像をセット
		int image_num = ID_list.size();
		// Guards the index taken from the intent; if it is past the end of the list, first_image
		// stays empty.
		if(image_num > position){
			first_image.setImageBitmap(getRotateImage(ID_list.get(position)));
		}
		// doSomething shows position and then moves it on, so position starts one photo on from
		// the first image in the chosen order. An empty list gives -1 here.
		if(sPre.getInt("SLIDESHOWORDER", 1) != 0){
			// Forward order with 5 photos: position 2 becomes 3, and position 4 wraps to 0.
			position = image_num > position + 1 ? position + 1 : 0;
		}else if(position == 0){
			// Backward order wraps from the first photo to the last index.
			position = image_num - 1;
		}else if(image_num <= position){
			position = 0;
		}else{
			position--;
		}

		// the previous resume's runnable is removed before a new one is posted
		handler.removeCallbacks(runnable);
		// The Runnable reposts itself after each slide and reads REPEAT_INTERVAL each time, so an
		// interval chosen in the dialog applies from the next slide.
		runnable = new Runnable() {
			public void run() {
				doSomething();
				handler.postDelayed(this, REPEAT_INTERVAL);
			}
		};
		// The first change comes one interval after the screen appears.
		handler.postDelayed(runnable, REPEAT_INTERVAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the timer while the screen is in the background; onResume rebuilds the layout and
		// posts a fresh one.
		handler.removeCallbacks(runnable);
	}

	@Override
	public void customonDestroy() {
		handler.removeCallbacks(runnable);
		//不要なView情報を削除
		FrameLayout parent_view = (FrameLayout)this.findViewById(R.id.parent_view);
		cleanupView(parent_view);
	}


	private void doSomething(){
		if(ID_list == null || ID_list.isEmpty()) return;
		// firstFlg true means first_image was loaded last, so the photo goes into second_image
		// followed by showNext. The other branch loads first_image and calls showPrevious, so the
		// two views alternate.
		if(firstFlg){//管理フラグがtrueの時secondImage使用
			//保存されてる画像IDの個数を超えていないかチェック＆nullチェック
			if(ID_list != null && ID_list.size() > position){
				second_image.setImageBitmap(null);
				// The old bitmap is released and a GC requested before the next decode, so that
				// memory can be reused.
				System.gc();
				second_image.setImageBitmap(getRotateImage(ID_list.get(position)));
				viewflipper.setInAnimation(alphaIn);
				viewflipper.setOutAnimation(alphaOut);
				viewflipper.showNext();
			}
			//変数の整数設定
			if(sPre.getInt("SLIDESHOWORDER", 1) == 0){//昇順
				// Order 0 steps backward, wrapping from 0 to the last index; any other value steps
				// forward, wrapping after the last index back to 0.
				if(position < 1){
					position = ID_list.size() -1;
				}else{
					position--;
				}
			}else{//降順
				if(ID_list.size() == (position+1)){
					position = 0;
				}else{
					position++;
				}
			}
			firstFlg = false;
		}else{//管理フラグがfalseの時firstImage使用
			first_image.setImageBitmap(null);
			System.gc();
			first_image.setImageBitmap(getRotateImage(ID_list.get(position)));
			viewflipper.setInAnimation(alphaIn);
			viewflipper.setOutAnimation(alphaOut);
			viewflipper.showPrevious();
			//変数の整数設定
			if(sPre.getInt("SLIDESHOWORDER", 1) == 0){//昇順
				if(position < 1){
					position = ID_list.size() -1;
				}else{
					position--;
				}
			}else{//降順
				if(ID_list.size() == (position+1)){
					position = 0;
				}else{
					position++;
				}
			}
			firstFlg = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// only the tap's down event leaves the show, so one tap starts one viewer
		if(event.getAction() != MotionEvent.ACTION_DOWN) return true;
		// Stops the timer first so that no slide fires while the next activity starts.
		handler.removeCallbacks(runnable);

		finish();
		Intent intent = new Intent();
		intent.setClass(me, mixi_DisplayImage3.class);
		// position was already moved on past the image on screen in the chosen order, so it is
		// moved back one before handing off, wrapping at the ends.
		if(ID_list.isEmpty()) return true;
		// Adding the size keeps the forward case from going negative. Example with 5 photos:
		// forward order with position 0 means photo 4 is on screen, and (0-1+5)%5 = 4; backward
		// order with position 4 gives (4+1)%5 = 0.
		position = (sPre.getInt("SLIDESHOWORDER", 1) == 0 ? position + 1 : position - 1 + ID_list.size()) % ID_list.size();
		intent.putExtra("ImageID", ID_list.get(position));
		startActivity(intent);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		return true;
	}




	//画像のImageIDをもとに画像データを取得して回転させている。
	private Bitmap getRotateImage(String ID){
		   String test = MediaStore.Images.Media.DATA ;
		   String selection = test
	           + " = ?";
		   Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	    		    null,
	    		    selection,
	    		    new String[]{ID},
	    		    "datetaken DESC");
		// The path and orientation come from MediaStoreManager.getImageData; the cursor is only
		// checked for a first row before being closed. An empty _ID in the result skips this
		// lookup and leaves url empty.
		MediaStoreManager mm = MediaStoreManager.getInstance(cr);
		int orientation = 0;
		//画像の所在を格納する
		String url = "";
		MediaStoreManager.MediaStoreImageData result = mm.getImageData(ID);
		if(!"".equals(result._ID)){
			if(cursor.moveToFirst()){
				//画像の所在を格納する
				url = result.DATA;
				orientation = result.ORIENTATION;
			}
			//カーソルオブジェクトを閉じる
			cursor.close();
			// If the matching row has no path, ID itself is used as the file path.
			if(url == null || url.length() == 0){
				url = ID;
			}
		}

		/*
		 * bitmap処理元
		 */
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// Bounds-only pass; the sample size is then the larger width or height ratio, truncated.
		// Example: 4000x3000 on 1080x1920 gives 3.70 and 1.56, so scale is 3.
		BitmapFactory.decodeFile(url, opt);
		//画像サイズの計算
		float widthScale = opt.outWidth / mWidth;  // mWidthは画面の幅[Px]
		float heightScale = opt.outHeight / mHeight;  // mHeightは画面の高さ[Px]
		int scale = (int) Math.max(widthScale, heightScale);
		opt.inSampleSize = scale;
		opt.inJustDecodeBounds = false;  // 元の画像処理のため false に戻す
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		SoftReference<Bitmap> softbmp = null;
		Matrix m = new Matrix();

		try{
			Bitmap bmp = BitmapFactory.decodeFile(url, opt);
			m.postRotate(orientation);
			// 下限処理
			if(mWidth < bmp.getWidth()){
				float downScale = mWidth / bmp.getWidth();
				m.postScale(downScale, downScale);
			}
			softbmp = new SoftReference<Bitmap>(Bitmap.createBitmap(bmp, 0, 0,
                    bmp.getWidth(), bmp.getHeight(), m, true));
		}catch(OutOfMemoryError e){
			Bitmap bmp = null;
			//キャッシュを解放してリトライ
			System.gc();
			try {
				bmp = BitmapFactory.decodeFile(url, opt);
				softbmp = new SoftReference<Bitmap>(Bitmap.createBitmap(bmp, 0, 0,
	                    bmp.getWidth(), bmp.getHeight(), m, true));
			} catch (OutOfMemoryError e1) {
				//サムネイル取得
				try {
					bmp = Util.getThumbnail(url, 1);
					softbmp = new SoftReference<Bitmap>(Bitmap.createBitmap(bmp, 0, 0,
		                    bmp.getWidth(), bmp.getHeight(), m, true));
				} catch (Throwable e2) {
					e2.printStackTrace();
				}

			}
		}catch(NullPointerException e){
			e.printStackTrace();
			try {
				Matrix m1 = new Matrix();
				m1.postRotate(orientation);
				Bitmap bmp = Util.getThumbnail(url, 1);
				softbmp = new SoftReference<Bitmap>(Bitmap.createBitmap(bmp, 0, 0,
	                    bmp.getWidth(), bmp.getHeight(), m1, true));
			} catch (Throwable e2) {
				return null;
			}

		}
		return softbmp == null?null:softbmp.get();
	}

	//ボタン入力のイベント発行
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MENU:
				// select marks the current interval in the dialog; -1 checks no item when the
				// stored value is none of the three.
				int select = -1;
				if(REPEAT_INTERVAL == 5000){
					select = 0;
				}else if(REPEAT_INTERVAL == 2500){
					select = 1;
				}else if(REPEAT_INTERVAL == 1000){
					select = 2;
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(me);
				CharSequence[] resList = {getString(R.string.slideshow_slow),
						getString(R.string.slideshow_nomal),
						getString(R.string.slideshow_fast)};
				dialog.setTitle(R.string.slideshow_interval);
				dialog.setSingleChoiceItems(resList, select,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choices 0, 1 and 2 map to 5000, 2500 and 1000 ms. The value is saved
							// at once and used when the Runnable next reposts.
							switch(which){
							case 0:
								REPEAT_INTERVAL = 5000;
								break;
							case 1:
								REPEAT_INTERVAL = 2500;
								break;
							case 2:
								REPEAT_INTERVAL = 1000;
								break;
							}
							editor.putInt("SLIDESHOWINTERVAL", REPEAT_INTERVAL).commit();
							dialog.dismiss();
						}
					}
				);
				dialog.create().show();
				// The timer is not stopped, so slides keep changing behind the dialog.
				return true;
			case KeyEvent.KEYCODE_BACK:
				handler.removeCallbacks(runnable);
				finish();
				Intent intent = new Intent();
				intent.setClass(me, mixi_DisplayImage3.class);
				if(ID_list.isEmpty()) return true;
				// Steps back one place, as onTouchEvent does, so the photo on screen is the one
				// handed over.
				position = (sPre.getInt("SLIDESHOWORDER", 1) == 0 ? position + 1 : position - 1 + ID_list.size()) % ID_list.size();
				intent.putExtra("ImageID", ID_list.get(position));
				startActivity(intent);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	//アニメーション表現するHelper
	public static class AnimationHelper {
		public static Animation animationAlphaIn() {
			// fade-in animation
			Animation alpaIn = null;
			// アルファ値 0 -> 1
			alpaIn = new AlphaAnimation(0f, 1f);
			// 加速度有り
			alpaIn.setInterpolator(new AccelerateInterpolator());
			// 0.5秒
			alpaIn.setDuration(500);

			return alpaIn;
		}
		public static Animation animationAlphaOut() {
			// fade-out animation
			Animation alpaIn = null;
			// アルファ値 1 -> 0
			alpaIn = new AlphaAnimation(1f, 0f);
			// 加速度有り
			alpaIn.setInterpolator(new AccelerateInterpolator());
			// 0.5秒
			alpaIn.setDuration(500);

			return alpaIn;
		}
	}

}
