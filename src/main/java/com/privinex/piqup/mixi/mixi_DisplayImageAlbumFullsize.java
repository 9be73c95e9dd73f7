/*
 * Shows the photos of the shared album list full screen in a swipeable ViewPager, starting at the
 * position passed in the intent. customonCreate reads the screen size and the intent extras, and
 * onResume builds the layout and a GalleryAdapter. The adapter's instantiateItem builds each page
 * through getRotateImage, which looks the image up in the media store, decodes it downsampled to
 * about screen size, rotates it by its orientation and scales it to the screen width. The page
 * listener keeps position on the visible page. A single tap, or the back or menu key, finishes
 * this screen and opens mixi_DisplayImageAlbum3 for the photo at that position, with the album
 * extras.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Parcelable;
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
import com.privinex.piqup.manager.MediaStoreManager;

import java.lang.ref.SoftReference;
import java.util.List;

public class mixi_DisplayImageAlbumFullsize extends AdActivity {
	private ViewPager gallery;
	private int photoSize;
	public ContentResolver cr;
	private Activity me;
	private ImageView image;
	private Bitmap setBitmap;
	private int position;
	/**
	 * Points at the list held in mixi_Statics; page count, page contents and the photo handed back
	 * all index into it, so position must stay below its size.
	 */
	private List<AlbumPhotoInfo> all_list = mixi_Statics.all_list;
	private String table_id = "";
	private String album_name = "";
	private String secret = "";
	/**
	 * Screen size in pixels, read once in customonCreate; getRotateImage uses it to pick the
	 * sample size and the scale-down.
	 */
	private float mWidth = 0;
	private float mHeight = 0;
	@Override
	protected void customonCreate() {
		super.customonCreate();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		cr = mixi_DisplayImageAlbumFullsize.this.getContentResolver();
		me = mixi_DisplayImageAlbumFullsize.this;
		//画面の大きさを取得
		WindowManager wmWindowManager = (WindowManager) me
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wmWindowManager.getDefaultDisplay();
		mWidth = display.getWidth();
		mHeight = display.getHeight();
		final Intent gIntent = getIntent();
		// Starting page; 0 when the extra is absent.
		position = gIntent.getIntExtra("IMAGEPOSITION", 0);
		album_name = gIntent.getStringExtra("tag");
		// Read under "table_id" but passed on under "album_id" when leaving this screen.
		table_id = gIntent.getStringExtra("table_id");
		secret = gIntent.getStringExtra("secret");
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The layout and adapter are rebuilt on every resume.
		setContentView(R.layout.fullsize_image);
		image = (ImageView)findViewById(R.id.image);
		// The single ImageView stays hidden; photos are shown only by the pager's pages.
		image.setVisibility(View.GONE);
		photoSize = all_list.size();
		gallery = (ViewPager)findViewById(R.id.gallery);
		gallery.setAdapter(new GalleryAdapter(photoSize));
		// position holds the last page selected, so returning from pause reopens the same photo.
		gallery.setCurrentItem(position);
		gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageSelected(int currentPosition) {
                position = currentPosition;
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            public void onPageScrollStateChanged(int state) {

            }
        });
	}
	
	/**
	 * onResume()よりViewPagerを提供する
	 */
	public class GalleryAdapter extends PagerAdapter {
		
		/**
		 * Fixed at construction from all_list.size(); later changes to the list do not change the
		 * page count.
		 */
		private int NUM_VIEW;

		public GalleryAdapter(int num){
			NUM_VIEW = num;
		}
		public void destroyItem(View collection, int position, Object view){
			// Remove every page the pager destroys
			((ViewPager) collection).removeView((View) view);
		}
		public void finishUpdate(View contaioner){
		}
		public int getCount(){
			return NUM_VIEW;
		}
		/**
		 * A page is a new ImageView filling the pager and fit-centred. setBitmap ends up holding
		 * the page built last, which can be a neighbour of the visible one because the pager also
		 * builds pages beside it.
		 */
		public Object instantiateItem(View view, int position) {
			ViewPager pager = (ViewPager) view;
			ImageView iv = new ImageView(me);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			iv.setLayoutParams(params);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setOnTouchListener(new GalleryTouchListener());
			setBitmap = getRotateImage(all_list.get(position));
			iv.setImageBitmap(setBitmap);
			pager.addView(iv,0);
			return iv;
		}
		/**
		 * Pages are the ImageViews themselves, so an identity comparison matches a page to its
		 * object.
		 */
		public boolean isViewFromObject(View view, Object object){
			return view == (View) object;
		}
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
		public Parcelable saveState() {
			// No state is saved, so nothing is restored.
			return null;
		}
		public void startUpdate(View container) {
		}
	}
	private class GalleryTouchListener implements View.OnTouchListener {
		
		/**
		 * Each page gets its own listener and detector.
		 */
		final GestureDetector detector = new GestureDetector(me, new GestureDetector.OnGestureListener() {
			
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector see the rest of the gesture; otherwise
				// the tap would not be reported.
				return true;
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}

			public void onLongPress(MotionEvent e) {
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			public void onShowPress(MotionEvent e) {
			}

			// A tap leaves for the album screen with the photo at the current position.
			public boolean onSingleTapUp(MotionEvent paramMotionEvent) {
				finish();
				Intent intent = new Intent();
				intent.setClass(me, mixi_DisplayImageAlbum3.class);
				intent.putExtra("AlbumPhotoInfo",all_list.get(position));
				intent.putExtra("album_id", table_id);
				intent.putExtra("tag", album_name);
				intent.putExtra("secret", secret);
				intent.putExtra("device_album", true);
				startActivity(intent);
				//アニメーション切り替え
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				return true;
			}
		});

		public boolean onTouch(View paramView, MotionEvent event) {
			return detector.onTouchEvent(event);
		}
	}
	@Override
	public void customonDestroy(){
		// Drops the field's bitmap and tears down the view tree under parent_view.
		if (setBitmap != null) {
			setBitmap = null;
		}
		final FrameLayout parent_view = (FrameLayout)this.findViewById(R.id.parent_view);
		cleanupView(parent_view);
		parent_view.removeAllViews();
		parent_view.removeAllViewsInLayout();
	}
	
	/**
	 * 画像の回転とリサイズ
	 * @param info
	 * @return
	 */
	private Bitmap getRotateImage(AlbumPhotoInfo info){
		// If the media-store record has a non-empty _ID, its DATA becomes the path and its
		// ORIENTATION the angle; for jpg or jpeg files Util.getDegree(ID) replaces that angle. An
		// empty or null path falls back to ID itself.
		String ID = info.ID;
		int orientation = 0;
		Bitmap bmp = null;
		String path = "";
		SoftReference<Bitmap> ref = null;
		Matrix matrix = new Matrix();

		MediaStoreManager.MediaStoreImageData img = MediaStoreManager.getInstance(cr).getImageData(ID);
		if(!"".equals(img._ID)){
			path = img.DATA;
			// 回転角度取得
			orientation = img.ORIENTATION;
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
		// The first decode only fills outWidth and outHeight, so bmp is still null after it.
		opt.inJustDecodeBounds = true;
		//画像を読み込まず，マージ等の計算のみ行う
		bmp = BitmapFactory.decodeFile(path, opt);
		
		//画像を読み込む際のサイズを計算
		float scaleW = opt.outWidth / (float) mWidth;
		float scaleH = opt.outHeight / (float) mHeight;
		// Example: a 4000x3000 image on a 1080x1920 screen gives 3.70 and 1.56, so 3;
		// BitmapFactory rounds this down to a power of two, 2, and decodes 2000x1500. Images
		// smaller than the screen give 0, which decodes at full size.
		int sampleSize =  (int) Math.max(scaleW, scaleH);
		opt.inSampleSize = sampleSize;
		opt.inJustDecodeBounds = false ;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

		try {
			//画像の読み込み
			bmp = BitmapFactory.decodeFile(path, opt);

			//画像の回転
			matrix.postRotate(orientation);
			// Continuing the example: 1080 / 2000 = 0.54, so the rotated bitmap is scaled by 0.54
			// on both axes.
			if(mWidth < bmp.getWidth()){
				float s = mWidth / (float) bmp.getWidth();
				matrix.postScale(s, s);
			}
			ref = new SoftReference<Bitmap>(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true));
			
		} catch (OutOfMemoryError e) {

			// On running out of memory the same transform is retried after a collection, then
			// retried on Util.getThumbnail(path, 1); if both fail only the stack trace is printed.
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
			// Reached when the full decode returned null; the thumbnail is then rotated but not
			// scaled, and null is returned if that also fails.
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
	 * 戻るボタン・メニューボタンが押された時にAlbumgrid画面へ戻す
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		KeyEvent keyEvent;
		int nKeyCode;
		keyEvent = event;
		
		// Back and menu both leave for the album screen on the key-down; returning true stops the
		// default back handling, and all other keys and actions go to the superclass.
		if(keyEvent.getAction() == KeyEvent.ACTION_DOWN){
			nKeyCode = keyEvent.getKeyCode();
			
			switch (nKeyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
				// 戻るページへ

				this.finish();
				Intent i = new Intent();
				i.setClass(me, mixi_DisplayImageAlbum3.class);
				i.putExtra("AlbumPhotoInfo",all_list.get(position));
				i.putExtra("album_id", table_id);
				i.putExtra("tag", album_name);
				i.putExtra("secret", secret);
				i.putExtra("device_album", true);
				this.startActivity(i);
				//アニメーション切り替え
				this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}	
}
