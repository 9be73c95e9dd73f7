/*
 * Lays out one calendar week as seven equally weighted day cells in a row and passes the listener
 * and take-picture flag on to each cell. Each cell sizes its image from the screen width less a
 * fixed margin total, so the images line up across rows. setData either fills all seven cells or
 * hides the whole row, depending on whether the week touches the current month.
 */
package com.privinex.piqup.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.privinex.piqup.R;
import com.privinex.piqup.calendar.DayOfMonthLayout.DayOfMonthData;
import com.privinex.piqup.calendar.DayOfMonthLayout.DayOfMonthListener;

import java.util.ArrayList;
import java.util.List;

public class WeekLayout extends LinearLayout{
	/**
	 * Holds the cells in column order, which setData relies on to match list index i to column i.
	 */
	private List<DayOfMonthLayout> dayOfMonthList = new ArrayList<DayOfMonthLayout>();
	private boolean takePicture = true;
	
	public WeekLayout(Context context){
		super(context);
		init();
	}
	
	public WeekLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	private void init(){
		// Seven cells of weight 1 and width 0 split the row width evenly after margins.
		setWeightSum(7.0f);
		
		Context con = getContext();
		
		int innserMargin = con.getResources().getDimensionPixelOffset(R.dimen.set1dp);
		//マージンの合計を画像のMarginに対して足しています
		int totalMargin = innserMargin * 6;
		
		DayOfMonthLayout dayOfMonth;
		LayoutParams params;
		//1列目
		dayOfMonth = new DayOfMonthLayout(con);
		params = new LayoutParams(
				0, /*temp width*/
				LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		// The first cell has only a right margin and the last only a left one, so there is no gap
		// at the row's outer edges.
		params.rightMargin = innserMargin;
		// The cell's image starts at zero size until this call.
		dayOfMonth.setImageViewSize(totalMargin);
		addView(dayOfMonth, params);
		dayOfMonthList.add(dayOfMonth);
		
		//2列目
		dayOfMonth = new DayOfMonthLayout(con);
		params = new LayoutParams(
				0, /*temp width*/
				LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		params.rightMargin = innserMargin;
		params.leftMargin = innserMargin;
		dayOfMonth.setImageViewSize(totalMargin);
		addView(dayOfMonth, params);
		dayOfMonthList.add(dayOfMonth);
		
		//3列目
		dayOfMonth = new DayOfMonthLayout(con);
		params = new LayoutParams(
				0, /*temp width*/
				LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		params.rightMargin = innserMargin;
		params.leftMargin = innserMargin;
		dayOfMonth.setImageViewSize(totalMargin);
		addView(dayOfMonth, params);
		dayOfMonthList.add(dayOfMonth);
		
		//4列目
		dayOfMonth = new DayOfMonthLayout(con);
		params = new LayoutParams(
				0, /*temp width*/
				LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		params.rightMargin = innserMargin;
		params.leftMargin = innserMargin;
		dayOfMonth.setImageViewSize(totalMargin);
		addView(dayOfMonth, params);
		dayOfMonthList.add(dayOfMonth);
		
		//5列目
		dayOfMonth = new DayOfMonthLayout(con);
		params = new LayoutParams(
				0, /*temp width*/
				LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		params.rightMargin = innserMargin;
		params.leftMargin = innserMargin;
		dayOfMonth.setImageViewSize(totalMargin);
		addView(dayOfMonth, params);
		dayOfMonthList.add(dayOfMonth);
		
		//6列目
		dayOfMonth = new DayOfMonthLayout(con);
		params = new LayoutParams(
				0, /*temp width*/
				LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		params.rightMargin = innserMargin;
		params.leftMargin = innserMargin;
		dayOfMonth.setImageViewSize(totalMargin);
		addView(dayOfMonth, params);
		dayOfMonthList.add(dayOfMonth);
		
		//7列目
		dayOfMonth = new DayOfMonthLayout(con);
		params = new LayoutParams(
				0, /*temp width*/
				LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		params.leftMargin = innserMargin;
		dayOfMonth.setImageViewSize(totalMargin);
		addView(dayOfMonth, params);
		dayOfMonthList.add(dayOfMonth);
	} 
	
	public void setDayOfMonthListener(DayOfMonthListener listener){
		for(DayOfMonthLayout child: dayOfMonthList){
			child.setDayOfMonthListener(listener);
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
		for(DayOfMonthLayout dayOfMonthLayout: dayOfMonthList){
			dayOfMonthLayout.setTakePicture(takePicture);
		}
	}
	
	/**
	 * データ設定する
	 * @param list 7件分の日付情報
	 */
	public void setData(List<DayOfMonthData> list){
		// The list needs at least seven entries; indexes 0 and 6 are read before any other check.
		DayOfMonthData data0 = list.get(0);
		DayOfMonthData data6 = list.get(6);
		// Only the first and last days are checked; a row made up wholly of another month, such as
		// a trailing sixth row, has both false and is hidden. Hidden rows keep their cells' old
		// data because setData is not passed on to them.
		if(data0.isThisMonth || data6.isThisMonth){
			//当月のデータがある場合は 表示処理
			setVisibility(VISIBLE);
			for(int i = 0; i < 7; ++i){
				dayOfMonthList.get(i).setData(list.get(i));
			}
		}else{
			//当月のデータが無い場合は 非表示処理
			setVisibility(GONE);
		}
	}
}
