/*
 * A ViewPager that also pans and pinch-zooms the visible page's image. onTouchEvent hands every
 * event to a gesture detector and a scale detector. Single-finger events reach ViewPager paging
 * only when no pan used them or a page change is already moving. Zoom and pan edit the image
 * matrix of the view found in the shared position map. After a pinch, onScaleEnd recentres the
 * image or pulls it to the edges, and restores the initial scale if it was zoomed out too far.
 */
package com.privinex.piqup;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Map;

public class ZoomableViewPager extends ViewPager implements GestureDetector.OnGestureListener,ScaleGestureDetector.OnScaleGestureListener{
	
	private PointF middlePoint;
	private GestureDetector detector;
	private boolean edgeFlg = true;
	private ScaleGestureDetector scaleDetector;
	private Map<Integer, ZoomableImageView> childImageViewMap;
	private boolean transMode = false;

	private ZoomableViewPagerListner listener;

	/**
	 * This is true while a page is part-way through a transition, so an ongoing swipe keeps
	 * reaching the pager.
	 */
	private boolean isScrolling;

	/**
	 * onScroll turns paging off while a wide image is being panned and back on near its edges.
	 */
	private boolean isPagingEnabled = true;

	public void setListener(ZoomableViewPagerListner listener) {
		this.listener = listener;
	}

	public interface ZoomableViewPagerListner{
		public void onSingleTap();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		if(positionOffset != 0){ //ページ遷移中
			isScrolling = true;
		}else{ //ページ遷移していない
			isScrolling = false;
		}
	}
	
	@Override
	public boolean canScroll(final View v, final boolean checkV, final int dx, final int x, final int y) {
		return super.canScroll(v, checkV, dx, x, y);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void setChildImageViewMap(Map<Integer, ZoomableImageView> childImageViewMap) {
		this.childImageViewMap = childImageViewMap;
		// The detectors are created here, and onTouchEvent uses them only once this map has been
		// set.
		initialize();
	}

	public ZoomableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomableViewPager(Context context) {
		super(context);
	}

	private void initialize() {
		detector = new GestureDetector(getContext(),this);
		scaleDetector = new ScaleGestureDetector(getContext(), this);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		ZoomableImageView extendedImageView = childImageViewMap.get(getCurrentItem());
		if(extendedImageView != null){
			Matrix matrix = extendedImageView.getImageMatrix();
			// middlePoint is set by onTouchEvent whenever two fingers are down, so zoom centres
			// between them.
			matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), middlePoint.x, middlePoint.y);
			extendedImageView.setImageMatrix(matrix);
			extendedImageView.invalidate();
		 }
		return true;
	}
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		ZoomableImageView extendedImageView = childImageViewMap.get(getCurrentItem());
		if(extendedImageView != null){
			Matrix matrix = extendedImageView.getImageMatrix();
			float[] temp = new float[9];
			matrix.getValues(temp);
			float scale = temp[Matrix.MSCALE_X];
			// The on-screen size is the intrinsic size times the X scale. The Y scale is assumed
			// equal, since rotation is already baked into the bitmap.
			float imageWidth = scale * extendedImageView.getDrawable().getIntrinsicWidth();
			float imageHeight = scale * extendedImageView.getDrawable().getIntrinsicHeight();
			matrix.getValues(temp);
			float x = temp[Matrix.MTRANS_X];
			float setX = extendedImageView.getWidth() / 2 - imageWidth / 2;
			matrix.getValues(temp);
			float y = temp[Matrix.MTRANS_Y];
			float setY = (extendedImageView.getHeight() - imageHeight) / 2;
			float verticalSpace = extendedImageView.getWidth() - imageWidth;
			float horizontalSpace = extendedImageView.getHeight() - imageHeight;
			// verticalSpace is really the free width. If the image is narrower than the view, it
			// is centred, e.g. view 1080 and image 810 gives setX 135.
			if(verticalSpace > 0){
				matrix.postTranslate(setX - x, 0);
			}else{
				// A wider image with a gap on the left is pulled to the left edge. If its right
				// edge has come inside the view, it is moved to setX.
				if(x > 0){ //左端にもたれてる
					matrix.postTranslate(- x, 0);
				}else{ //右端に持たれてる
					if(x + imageWidth < extendedImageView.getWidth()){
						matrix.postTranslate(setX - x, 0);
					}
				}
			}
			// The same rules apply vertically, using the free height.
			if(horizontalSpace > 0){
				matrix.postTranslate(0, setY - y);
			}else{
				if(y > 0){ //上端にもたれてる
					matrix.postTranslate(0, -y);
				}else{ //下端に持たれてる
					if(y + imageHeight < extendedImageView.getHeight()){
						matrix.postTranslate(0, setY - y);	
					}
				}
			}
			// Zooming below the fit scale springs back about the view centre, e.g. initial 0.5 and
			// current 0.4 gives a factor of 1.25. The translations above were worked out at the
			// smaller size.
			if(scale < extendedImageView.getInitialScale()){
				float scaleValue = extendedImageView.getInitialScale() / scale;
				matrix.postScale(scaleValue, scaleValue, extendedImageView.getWidth() / 2, extendedImageView.getHeight() / 2);
			}
			extendedImageView.setImageMatrix(matrix);
			extendedImageView.invalidate();
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// The listener must be set before the first tap.
		listener.onSingleTap();
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean scrolled = false;
		ZoomableImageView extendedImageView = childImageViewMap.get(getCurrentItem());
		if(extendedImageView != null){
			Matrix matrix = extendedImageView.getImageMatrix();
			// GestureDetector reports previous minus current position, so the sign is flipped to
			// get the direction to move the image.
			distanceX = -distanceX;
			distanceY = -distanceY;
			float[] temp = new float[9];
			matrix.getValues(temp);
			float scale = temp[Matrix.MSCALE_X];
			float imageWidth = scale * extendedImageView.getDrawable().getIntrinsicWidth();
			float imageHeight = scale * extendedImageView.getDrawable().getIntrinsicHeight();
			float verticalSpace = extendedImageView.getWidth() - imageWidth;
			float horizontalSpace = extendedImageView.getHeight() - imageHeight;
			float x = 0;
			if(verticalSpace < 0){
				matrix.getValues(temp);
				boolean leftEdge = temp[Matrix.MTRANS_X] + distanceX <= 0 ? true : false;
				// The image moves only while its translation stays between -(imageWidth -
				// viewWidth) and 0. For example, with a 2000 px image in a 1080 px view, x is 920.
				// A drag past the left edge leaves x at 0, so paging is enabled below.
				if(leftEdge){
					x = imageWidth - extendedImageView.getWidth();
					matrix.getValues(temp);
					boolean rightEdge = temp[Matrix.MTRANS_X] + distanceX <= -x ? true : false;
					if(!rightEdge){
						matrix.postTranslate(distanceX, 0);
						scrolled = true;
					}
				}
			}
			
			//横スクロールのロジック
			if(x != 0){
				//横にはみ出ている場合
				if(Math.abs(x) < (Math.abs(temp[Matrix.MTRANS_X]) * 1.015) &&
						Math.abs(distanceX) > 30){
					// Paging comes back only when the image sits within about 1.5% of its right
					// limit and the step is over 30 px. For example, x 920 and translation -910
					// gives 920 < 923.65. The translation read here is from before this step's
					// move.
					isPagingEnabled = true;
				}else{
					isPagingEnabled = false;
				}
		}else{
			//横にはみ出ていなかった場合
			isPagingEnabled = true;
		}					 
					
					
			float y = 0;
			// The vertical pan uses the same bounds but affects neither paging nor the return
			// value.
			if(horizontalSpace < 0){
				matrix.getValues(temp);
				boolean topEdge = temp[Matrix.MTRANS_Y] + distanceY <= 0? true : false;
				if(topEdge){
					y = imageHeight - extendedImageView.getHeight();
					matrix.getValues(temp);
					boolean bottomEdge = temp[Matrix.MTRANS_Y] + distanceY <= -y? true : false;
					if(!bottomEdge){
						matrix.postTranslate(0, distanceY);
					}
				}
			}	

			extendedImageView.setImageMatrix(matrix);
			extendedImageView.invalidate();
		}
		// Only a horizontal pan returns true, which keeps onTouchEvent from also paging.
		return scrolled;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a pan has turned paging off, ViewPager's own intercept logic is skipped.
		return isPagingEnabled ? super.onInterceptTouchEvent(ev) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int actionEvent = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		if(childImageViewMap != null){
			int touchNum = event.getPointerCount();

			if(touchNum > 1){
				// Only the first two pointers are averaged, and the result is stored for onScale.
				middlePoint = getMiddlePoint(event);
			}

			// Both detectors see every event, so a pinch and a pan can be recognised from the same
			// stream.
			boolean result = detector.onTouchEvent(event);
			scaleDetector.onTouchEvent(event);

			//1本指の場合、ページをスクロールさせる
			if((!result && isPagingEnabled || isScrolling) && touchNum == 1){
				try{
					super.onTouchEvent(event);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		// Every event is reported as consumed, whatever was done with it.
		return true;
	}

	private PointF getMiddlePoint(MotionEvent event) {
		float x_total = event.getX(0) + event.getX(1);
		float y_total = event.getY(0) + event.getY(1);
		return new PointF(x_total / 2, y_total /2);
	}
}
