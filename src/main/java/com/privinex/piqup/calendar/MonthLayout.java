/*
 * Stacks six week rows of equal height and passes the listener and take-picture setting on to each
 * row; setData splits a 42-day list into seven-day slices, one per row.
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

public class MonthLayout extends LinearLayout{
	private List<WeekLayout> weekLayoutList = new ArrayList<WeekLayout>();
	private boolean takePicture = true;
	
	public MonthLayout(Context context){
		super(context);
		init();
	}
	
	public MonthLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	private void init(){
		// Six rows of weight 1 and height 0 share the height equally, each with a top margin.
		setWeightSum(6.0f);
		setOrientation(VERTICAL);
		
		Context con = getContext();
		
		int margin = con.getResources().getDimensionPixelOffset(R.dimen.set1dp);
		for(int i = 0; i < 6; ++i){
			WeekLayout weekLayout = new WeekLayout(con);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 0);
			params.weight = 1.0f;
			params.topMargin = margin;
			addView(weekLayout, params);
			weekLayoutList.add(weekLayout);
		}
	} 
	
	public void setDayOfMonthListener(DayOfMonthListener listener){
		for(WeekLayout child: weekLayoutList){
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
		for(WeekLayout child: weekLayoutList){
			child.setTakePicture(takePicture);
		}
	}
	
	/**
	 * データ設定する
	 * @param list 42件分の日付情報
	 */
	public void setData(List<DayOfMonthData> list){
		for(int i = 0; i < 6; ++i){
			WeekLayout weekLayout = weekLayoutList.get(i);
			// Row i gets entries i*7 to i*7+6, e.g. row 2 gets 14 to 20; the list needs at least
			// 42 entries or subList throws.
			weekLayout.setData(list.subList(i * 7, i * 7 + 7));
		}
	}
}
