/*
 * Shows the photos in the cached device ID list as a swipeable full-screen pager, starting at the
 * index given in the IMAGEPOSITION extra. customonCreate records the screen size and that start
 * index. onResume rebuilds the layout and a GalleryAdapter, whose instantiateItem calls
 * getRotateImage to decode, downsample and rotate each page's photo. The page-change listener
 * keeps position in step with the visible page. The back key, the menu key and a single tap all
 * use position to open mixi_DisplayImage3 for the photo shown, and then finish this screen.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privinex.piqup.AdActivity;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.manager.ParamCacheManager;

import java.lang.ref.SoftReference;
import java.util.List;

public class mixi_DisplayImageFullsize extends AdActivity {
	private FrameLayout parent_view;
	/**
	 * Read once when the activity object is built. Its size sets the page count, and each entry is
	 * matched by getRotateImage against the MediaStore DATA (file path) column.
	 */
	private List<String> ID_list = ParamCacheManager.getDeviceIDlist();
	private ImageView image;
	private Activity me;
	/**
	 * Index into ID_list of the page on screen: set from the intent, updated by onPageSelected,
	 * and read when leaving for mixi_DisplayImage3.
	 */
	private int position;
	private int photoSize;
	public ContentResolver cr;

	private float mWidth = 0;  // ディスプレイの幅
	private float mHeight = 0;  // ディスプレイの高さ
	/**
	 * Holds only the bitmap from the most recent instantiateItem call, not one per page.
	 */
	private Bitmap setBitmap;

	private ViewPager gallery;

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
		// Display sizes are in pixels; storing them as floats keeps the ratios in getRotateImage
		// from being integer divisions.
		mWidth = disp.getWidth();
		mHeight = disp.getHeight();

		position = getIntent().getIntExtra("IMAGEPOSITION" ,0);

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();

		// The layout and adapter are rebuilt on every resume, so coming back to this screen
		// reopens the pager at the last selected page rather than at the intent's index.
		setContentView(R.layout.fullsize_image);

		parent_view = (FrameLayout)findViewById(R.id.parent_view);
        image = (ImageView) findViewById(R.id.image);
        image.setVisibility(View.GONE);
        photoSize = ID_list.size();


        gallery = (ViewPager)findViewById(R.id.gallery);
        GalleryAdapter adapter = new GalleryAdapter(photoSize);
        gallery.setAdapter(adapter);
        gallery.setCurrentItem(position);
        gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int scrolledPosition, float positionOffset, int positionOffsetPixels) {
			}


			@Override
			public void onPageSelected(int currentPosition) {
				position = currentPosition;
			}

        });
    }

	@Override
	public void customonDestroy() {
		if(setBitmap != null){
			setBitmap = null;
		}
		cleanupView(parent_view);
		parent_view.removeAllViews();
		parent_view.removeAllViewsInLayout();
	}

	/**
	 * Finds the MediaStore row whose DATA equals ID to get the stored path and the orientation in
	 * degrees, then decodes the file at roughly screen size and rotates it by that orientation.
	 */
	private Bitmap getRotateImage(String ID){
		   String test = MediaStore.Images.Media.DATA ;
		   String selection = test
	           + " = ?";
		   Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	    		    null,
	    		    selection,
	    		    new String[]{ID},
	    		    "datetaken DESC");

		int orientation = 0;
		//画像の所在を格納する
		String url = "";

		if(cursor != null){
				if(cursor.moveToFirst()){
					//画像の所在を格納する
					url = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
					orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));

				}
				//カーソルオブジェクトを閉じる
				cursor.close();
				// A matching row without a path, or no row at all, leaves url empty; ID itself is
				// then used as the file path.
				if(url == null || url.length() == 0){
					url = ID;
				}
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight and allocates no pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url, opt);
		//画像サイズの計算
		float widthScale = opt.outWidth / mWidth;  // mWidthは画面の幅[Px]
		float heightScale = opt.outHeight / mHeight;  // mHeightは画面の高さ[Px]
		// Example: a 3000x2000 photo on a 720x1280 screen gives ratios 4.17 and 1.56, so scale is
		// 4 and the decode is about 750x500. A photo smaller than the screen truncates to 0, which
		// BitmapFactory treats as no subsampling.
		int scale = (int) Math.max(widthScale, heightScale);
		opt.inSampleSize = scale;
		opt.inJustDecodeBounds = false;  // 元の画像処理のため false に戻す
		// RGB_565 stores two bytes per pixel instead of four and drops alpha.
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
			// With filter set to true, createBitmap applies rotation and scaling in a single copy.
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
		return softbmp == null ? null : softbmp.get();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back and menu are consumed here and leave for the photo on screen; any other key gets
		// the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
				finish();
				Intent intent = new Intent();
				intent.setClass(me, mixi_DisplayImage3.class);
				intent.putExtra("ImageID", ID_list.get(position));
				startActivity(intent);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Attached to every page's ImageView. onDown returns true so the detector sees the rest of the
	 * gesture, onScroll and onFling report their events as unhandled, and a single tap leaves the
	 * same way as the back key.
	 */
	private class GalleryTouchListener implements View.OnTouchListener {
		final GestureDetector detector = new GestureDetector(me,
			new GestureDetector.OnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e) {
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					finish();
					Intent intent = new Intent();
					intent.setClass(me, mixi_DisplayImage3.class);
					intent.putExtra("ImageID", ID_list.get(position));
					startActivity(intent);
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
					return true;
				}
			});

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return detector.onTouchEvent(event);
		}
	}

	/**
	 * Builds one ImageView per photo in ID_list and removes every page the pager destroys.
	 */
	public class GalleryAdapter extends PagerAdapter {

		/**
		 * Fixed when the adapter is built. Because instantiateItem indexes ID_list with each page
		 * number, the list must hold at least this many entries.
		 */
		private int NUM_VIEW;

		public GalleryAdapter(int NUM_VIEW){
			this.NUM_VIEW = NUM_VIEW;
		}
		@Override
		public void destroyItem(View collection, int position, Object view)
		{
		     // 表示してたらからremoveしないと、画像消えずに表示され続ける。
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public void finishUpdate(View container) {
		}
		@Override
		public int getCount() {
			return NUM_VIEW;
		}

		@Override
		public Object instantiateItem(View view, int position)
		{
		     ViewPager vp = (ViewPager) view;

		 	// A fresh ImageView fills each page. The decode runs here, on the thread driving the
		 	// pager, once for each page the pager creates.
		 	ImageView iv = new ImageView(me);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			iv.setLayoutParams(params);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setOnTouchListener(new GalleryTouchListener());
			setBitmap = getRotateImage(ID_list.get(position));
			iv.setImageBitmap(setBitmap);

		     // The view itself is the page key, so isViewFromObject matches by identity.
		     vp.addView(iv, 0);
		     return iv;
		 }

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View)object;
		}
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// Returning null saves no adapter state.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}
}
