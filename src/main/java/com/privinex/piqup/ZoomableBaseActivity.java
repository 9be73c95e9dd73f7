/*
 * Hosts a pager of zoomable photos for subclasses that supply the list of file paths, the start
 * position and the intent to return with. onCreate sizes an adapter to the list and jumps to the
 * start position; when there is nothing to show, it returns at once. Each page is decoded by
 * getBitmap. It reads the photo's rotation and picks a sample size from the screen size. On a null
 * result or OutOfMemoryError it retries with coarser sampling, then with RGB_565. The
 * position-to-view map is shared with the pager so its gestures act on the visible page. Back
 * press and single tap both launch the return intent with a fade.
 */
package com.privinex.piqup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.privinex.piqup.manager.MediaStoreManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ZoomableBaseActivity extends AdActivity implements ZoomableViewPager.ZoomableViewPagerListner{

	/**
	 * This map is shared with the pager. The adapter adds a view when a page is instantiated and
	 * removes it when the page is destroyed, so the map only holds live pages.
	 */
	private Map<Integer, ZoomableImageView> map = Collections.synchronizedMap(new LinkedHashMap<Integer, ZoomableImageView>());
	private static final String POSITION = "POSITION";
	protected ZoomableViewPager pager;
	private ContentResolver cr;
	private int width;
	private int height;
	protected List<String> list;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zoomable_image);
		
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		cr = getContentResolver();
		// The screen size in pixels is the target box that getBitmap fits each photo into.
		width = display.getWidth();
		height = display.getHeight();

		pager = (ZoomableViewPager) findViewById(R.id.zoomableViewPager);
		pager.setChildImageViewMap(map);
		// The gap between pages is 20 dp, e.g. 40 px at density 2.
		pager.setPageMargin((int) (20 * dm.density));
		pager.setListener(this);
		
		int position;
		// After recreation, the saved page wins over the intent extra so the user stays on the
		// same photo.
		if(savedInstanceState == null){
			position = getPosition();
		}else{
			position = savedInstanceState.getInt(POSITION);
		}
		
		//初期化
		list = getList();
		
		if(list != null && list.size()>0){
			ZoomableAdapter adapter = new ZoomableAdapter(list.size());
			pager.setAdapter(adapter);
			pager.setCurrentItem(position);
		}else{
			// An empty or null list skips the pager and goes straight to the return screen.
			back();
			finish();
		}
	}

	protected abstract int getPosition();
	protected abstract List<String> getList();

	@Override
	protected void onSaveInstanceState(Bundle bundle){
		super.onSaveInstanceState(bundle);
		bundle.putInt(POSITION, pager.getCurrentItem());
	}

	@Override
	public void onBackPressed(){
		// After the default back handling, the subclass's return screen is started explicitly.
		super.onBackPressed();

		//戻るボタンを押したときに、1画像選択画面に戻る
		back();
	}

	private void back() {
		Intent intent = getBackIntent();
		startActivity(intent);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
	
	protected abstract Intent getBackIntent();

	private class ZoomableAdapter extends PagerAdapter{

		private int count;

		public ZoomableAdapter(int count) {
			this.count = count;
		}

		@Override
		public void destroyItem(View container, int position, Object child) {
			((ZoomableViewPager)container).removeView((View) child);
			// Dropping the entry keeps pager gestures from touching a view that has been removed.
			map.remove(position);
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Each list entry is passed to getBitmap as a file path.
			Bitmap bitmap = getBitmap(list.get(position));
			ZoomableImageView imageView = new ZoomableImageView(ZoomableBaseActivity.this, bitmap);
			map.put(position, imageView);
			((ZoomableViewPager)container).addView(imageView, 0);
			return imageView;
		}

		@Override
		public boolean isViewFromObject(View view, Object child) {
			return view == child;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// Returning no adapter state is fine here, because the page index is kept through
			// onSaveInstanceState instead.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}
	
	protected Bitmap getBitmap(String path){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight, so no pixels are allocated yet.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int degree = 0;
		MediaStoreManager.MediaStoreImageData data = MediaStoreManager.getInstance(cr).getImageData(path); 
		// An empty _ID means the path has no media-store row. Then only JPEG files get a rotation
		// from Util.getDegree; all other files stay at 0.
		if("".equals(data._ID)){
			String extention = Util.getExtention(path);
			extention = extention.toLowerCase();
			if("jpg".equals(extention) || "jpeg".equals(extention)){
				degree = Util.getDegree(path);
			}

		}else{
			degree = data.ORIENTATION;
		}
		
		boolean widthLonger = false;
		int widthTemp = width;
		int heightTemp = height;
		// For a quarter turn the target box is swapped, so it matches the photo after rotation.
		if(degree == 90 || degree == 270){
			widthTemp = height;
			heightTemp = width;						
		}

		int reductionRatio = 0; 
		// The sample size comes from the longer side with integer division. For example, a
		// 4000x3000 photo on a 1080x1920 screen at 0 degrees gives 4000/1080 = 3. A photo smaller
		// than the screen gives 0, which BitmapFactory treats as 1.
		if(options.outHeight < options.outWidth){
			widthLonger = true;
			reductionRatio = options.outWidth/widthTemp;
		}else{
			reductionRatio = options.outHeight/heightTemp;
		}

		options.inJustDecodeBounds = false;
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inSampleSize = reductionRatio;
		options.inPurgeable = false;
		Bitmap bitmapTemp = null;
		boolean first = true;

		// There are three ARGB_8888 tries, and sampling gets coarser after each failure, e.g. 3,
		// then 4, then 5.
		for(int i = 0; i<3; i++){
			try {
				bitmapTemp = tryDecode(path, degree, widthLonger, widthTemp, heightTemp,
						options, first);
				if(bitmapTemp != null){
					return bitmapTemp;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			options.inSampleSize++;
		}

		// fall back to a lower-memory configuration
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		for(int i = 0; i<3; i++){
			try {
				bitmapTemp = tryDecode(path, degree, widthLonger, widthTemp, heightTemp,
						options, first);
				if(bitmapTemp != null){
					return bitmapTemp;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			// inSampleSize is not reset between the loops, so the RGB_565 tries go on from the
			// last value, e.g. 6, 7, 8.
			options.inSampleSize++;
		}

		// If all six tries fail, this is null.
		return bitmapTemp;
	}
	
	/**
	 * Decodes with the given options. It then scales the result so the longer side exactly fills
	 * the target box and rotates it by degree, all in one createBitmap call.
	 */
	private Bitmap tryDecode(String path, int degree, boolean widthLonger, int widthTemp,
			int heightTemp, BitmapFactory.Options options, boolean first) {
		Bitmap bitmapTemp;
		Bitmap temp2 = BitmapFactory.decodeFile(path, options);
		if(temp2 == null){
			bitmapTemp = null;
		}else{
			float lastRatio;
			if(widthLonger){
				// A wide image's width is matched to the screen width.
				lastRatio = (float)widthTemp / temp2.getWidth();
			}else{
				// Tall and square photos are fitted by height.
				lastRatio = (float)heightTemp / temp2.getHeight();
			}
			
			Matrix matrix = new Matrix();
			// Scaling comes before rotation, and the ratio is measured on the unrotated decode.
			// For example, a 1333-wide decode with widthTemp 1080 gives a ratio of about 0.81.
			matrix.postScale(lastRatio, lastRatio);
			matrix.postRotate(degree);
			// first is always true here, so the transform is drawn with filtering.
			bitmapTemp = Bitmap.createBitmap(temp2, 0 , 0, temp2.getWidth(), temp2.getHeight(), matrix, first);			
			String extention = Util.getExtention(path).toLowerCase();
			// GIF and PNG results are redrawn onto a white RGB_565 bitmap of the same size. They
			// are shrunk to 98% and shifted in by about 1% of the width, which leaves a thin white
			// margin.
			if("gif".equals(extention) || "png".equals(extention)){
				temp2 = Bitmap.createBitmap(bitmapTemp.getWidth(),bitmapTemp.getHeight(),Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(temp2);
				canvas.drawColor(Color.WHITE);
				float temp = bitmapTemp.getWidth() * 0.02f;
				matrix.setTranslate((int) (temp / 2), (int) (temp / 2));
				matrix.postScale(0.98f, 0.98f);
				Paint paint = new Paint();
				Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
				paint.setXfermode(xfermode);
				canvas.drawBitmap(bitmapTemp, matrix, paint);
				bitmapTemp = temp2;
			}   
		}
		return bitmapTemp;
	}
	
	@Override
	public void onSingleTap() {
		// A single tap from the pager is handled exactly like the back key.
		onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		// The views are released from the shared map before teardown.
		map.clear();
		super.onDestroy();
	}
}
