/*
 * Draws one calendar day cell: a thumbnail image on top, and a row beneath with the photo count at
 * left and the day number at right. init builds the views and reads the display metrics, and
 * setImageViewSize must run afterwards because the image starts with zero size. setData stores the
 * day, picks the placeholder, scale type and colours, and asks the listener for the thumbnail. A
 * click hands the stored day back to that same listener. The takePicture flag decides whether
 * today's cell with no photo shows the camera icon.
 */
package com.privinex.piqup.calendar;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privinex.piqup.R;

public class DayOfMonthLayout extends LinearLayout implements View.OnClickListener{
	/**
	 * Values for one cell, filled by the caller and read by setData; index and ymd are not read
	 * here but travel back to the listener inside the same object.
	 */
	public static class DayOfMonthData{
		public int index;
		public String ymd;
		/** サムネイルのフルパス */
		public String path;
		/** 日付 */
		public String d;
		/** 当月分かそうじゃないか */
		public boolean isThisMonth;
		/** 今日かどうか */
		public boolean isToday;
		/** 日付を赤で表示するか */
		public boolean isRed;
		/** 写真の枚数 */
		public int count;
	}
	
	public static interface DayOfMonthListener{
		/** 日付のタッチされたのを通知 */
		void onDayOfMonthSelected(DayOfMonthData data);
		/** サムネイルをリクエストされた */
		void onRequestThumbnail(ImageView thumbnailView, String path);
	}
	
	private ImageView imageView;
	private TextView countTextView;
	private TextView dateTextView;
	private DayOfMonthListener listener;
	/**
	 * Last value passed to setData; onClick hands this same object to the listener, so it is null
	 * until setData has run.
	 */
	private DayOfMonthData data;
	private DisplayMetrics dm;
	private int padding;
	/**
	 * When true, today's cell with no thumbnail path shows the camera drawable; when false it
	 * shows nothing. The change takes effect on the next setData.
	 */
	private boolean takePicture = true;
	
	
	/**
	 * Return the listener for this day.
	 * @return listener to be invoked when a day was selected.
	 */
	public DayOfMonthListener geDayOfMonthtListener() {
		return listener;
	}

	/**
	 * Register a callback to be invoked when a day was selected .
	 * @param listener the callback that will run
	 */
	public void setDayOfMonthListener(DayOfMonthListener listener) {
		this.listener = listener;
	}
	
	
	public DayOfMonthLayout(Context context) {
		super(context);
		init();
	}
	
	public DayOfMonthLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		setOrientation(VERTICAL);
		setBackgroundResource(android.R.color.white);
		
		Context con = getContext();
		
		WindowManager wm = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
		dm = new DisplayMetrics();
		// Full display width is captured once here; setImageViewSize sizes the image from it
		// rather than from the measured parent.
		wm.getDefaultDisplay().getMetrics(dm);
		
		
		imageView = new ImageView(getContext());
		// Zero size until setImageViewSize sets real dimensions, so the image takes no space if
		// that call is skipped.
		LayoutParams params = new LayoutParams(
				0, /*temp width*/
				0 /*temp height*/);
		imageView.setBackgroundResource(R.color.date_gray);
		addView(imageView, params);
		
		// Padding used only around the camera drawable; the photo case resets padding to zero.
		padding = con.getResources().getDimensionPixelOffset(R.dimen.set3dp);
		
		FrameLayout frameLayout = new FrameLayout(con);
		params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		addView(frameLayout, params);
		
		countTextView = new TextView(con);
		FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		fparams.gravity = Gravity.LEFT;
		frameLayout.addView(countTextView, fparams);
		
		dateTextView = new TextView(con);
		fparams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		fparams.gravity = Gravity.RIGHT;
		frameLayout.addView(dateTextView, fparams);
		
		setOnClickListener(this);
	}
	
	public void setImageViewSize(int totalMargin){
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		// Height is one seventh of the screen width minus the row margins, less the image's own
		// side margins, using integer division; e.g. width 720 and totalMargin 12 give 708 / 7 =
		// 101 pixels when the image has no margins. The width fills the cell.
		int size = (dm.widthPixels - totalMargin) / 7 - params.leftMargin - params.rightMargin;
		params.width = LayoutParams.FILL_PARENT;
		params.height = size;
		
		imageView.setLayoutParams(params);
	}
	
	@Override
	public void onClick(View view) {
		listener.onDayOfMonthSelected(data);
	}
	
	/**
	 * データ設定する
	 * @param data
	 */
	public void setData(DayOfMonthData data){
		this.data = data;
		
		// No thumbnail path: only today shows anything, either the camera icon fitted inside the
		// padding or a blank image.
		if( TextUtils.isEmpty(data.path) ){
			if(data.isToday){
				if( takePicture ){
					imageView.setImageResource(R.drawable.cal_camera);
				}else{
					imageView.setImageBitmap(null);
				}
				imageView.setScaleType(ScaleType.FIT_CENTER);
				imageView.setPadding(padding, padding, padding, padding);
			}else{
				imageView.setImageBitmap(null);
			}
		}else{
			// Clears the previous bitmap so a reused cell does not keep another day's picture, and
			// switches to cropping with no padding for a photo.
			imageView.setImageBitmap(null);
			imageView.setScaleType(ScaleType.CENTER_CROP);
			imageView.setPadding(0, 0, 0, 0);
		}
		
		// Called for every cell, including those with an empty path, so the listener decides
		// whether anything is loaded.
		listener.onRequestThumbnail(imageView, data.path);
		
		// Today overrides the month and red rules with a highlighted background and white text.
		// Other days get white, then red text, the weekday colour, or gray for days outside the
		// month.
		if(data.isToday){
			setBackgroundResource(R.color.weekday);
			dateTextView.setTextColor(Color.WHITE);
		}else{
			setBackgroundColor(Color.WHITE);
			if( data.isThisMonth ){
				if( data.isRed ){
					dateTextView.setTextColor(Color.RED);
				}else{
					dateTextView.setTextColor(getResources().getColor(R.color.weekday));
				}
			}else{
				dateTextView.setTextColor(getResources().getColor(R.color.date_gray));
			}
		}
		dateTextView.setText(data.d);
		// A zero count leaves the label empty rather than showing 0.
		if(data.count == 0){
			countTextView.setText(null);
		}else{
			countTextView.setText(String.valueOf(data.count));
		}
	}
	
	/**
	 * 撮影ボタンを表示するか
	 * @return 撮影ボタンを表示する場合はtrue
	 */
	public boolean isTakePicture(){
		return takePicture;
	}
	
	/**
	 * 撮影ボタンを表示するかの設定
	 * @param takePicture 撮影ボタンを表示する場合はtrue
	 */
	public void setTakePicture(boolean takePicture){
		this.takePicture = takePicture;
	}
}
