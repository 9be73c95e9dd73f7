/*
 * A modal date-time picker: six counters for year, month, day, hour, minute and second, stepped by
 * plus and minus buttons and read back through static getters after the dialog closes. The
 * constructor or reset() stores the starting values in static fields, and onStart() copies them
 * into the six EditTexts. Each button press runs changeDateTime(), which dispatches by view id to
 * a step method that updates one field and its EditText. Holding a button repeats the step through
 * a Timer whose task posts back to mHandler. Year and month changes re-clamp the day to the
 * month's length, and because values and views are static, every instance shares them.
 */
package com.privinex.piqup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 日時ダイアログ
 * 
 */
public class DateTimePickDialog extends Dialog {
	/** 親ビュー */
	private LinearLayout parent_view;
	
	private Context mContext;
	
	/**
	 * Static so the static step methods can write the displayed value; onCreate() assigns them, so
	 * any step needs onCreate() to have run first.
	 */
	private static EditText year_edt;
	private static EditText month_edt;
	private static EditText day_edt;
	private static EditText hour_edt;
	private static EditText min_edt;
	private static EditText sec_edt;
	
	/**
	 * The current values, also static, so the getters still read them after dismissal.
	 */
	private static int year;
	private static int month;
	private static int day;
	private static int hour; 
	private static int min;
	private static int sec;
	/**
	 * Month numbers 1 to 12 grouped by length; February has no group and is handled by the
	 * leap-year test instead.
	 */
	static final int [] d31pm = {1,3,5,7,8,10,12};
	static final int [] d30pm = {4,6,9,11};
	
    /**
     * The Handler binds to the Looper of the thread that builds the dialog, so timer ticks posted
     * through it touch views there; mTimer is non-null only while a button is held.
     */
    Handler mHandler = new Handler();
    Timer mTimer = null;
    TimerTask timerTask = null;
	
	public DateTimePickDialog(Context context, int _year, int _month, int _day, int _hour, int _min, int _sec) {
		super(context, R.style.Theme_CustomDialog);
        mContext = context;
        year = _year; 
        month = _month; 
        day = _day; 
        hour = _hour;
        min = _min;
        sec = _sec;
    }

	/**
	 * Replaces the start values without touching the EditTexts; onStart() shows them on the next
	 * show, so call this before show().
	 */
	public void reset(int _year, int _month, int _day, int _hour, int _min, int _sec) {
		year = _year; 
	    month = _month; 
	    day = _day; 
	    hour = _hour;
	    min = _min;
	    sec = _sec;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_datetime_piqup);
		
		//---------------------------------------------------------------------
		// 各種パーツ設定
		//---------------------------------------------------------------------
		// 親ビュー
		parent_view = (LinearLayout) findViewById(R.id.parent_view);
		year_edt = (EditText) findViewById(R.id.year_edt);
		month_edt = (EditText) findViewById(R.id.month_edt);
		day_edt = (EditText) findViewById(R.id.day_edt);
		hour_edt = (EditText) findViewById(R.id.hour_edt);
		min_edt = (EditText) findViewById(R.id.min_edt);
		sec_edt = (EditText) findViewById(R.id.sec_edt);
		
		//====================================
		// 日本以外では年のレイアウトをはずして後ろへ追加する。
		//====================================
		if(!Locale.JAPAN.equals(Locale.getDefault())){
			LinearLayout ymd_jp = (LinearLayout)findViewById(R.id.ymd_jp);
			LinearLayout year_layout = (LinearLayout)findViewById(R.id.year_layout);
			// Removing then re-adding the year block appends it after its siblings in ymd_jp,
			// moving the year field to the end of the row.
			ymd_jp.removeView(year_layout);
			ymd_jp.addView(year_layout);
		}
				
		// ダイアログサイズ変更
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// Truncated to 95% of the screen width; for example, 1080 px gives 1026 px.
		lp.width = (int) (metrics.widthPixels * 0.95);
		getWindow().setAttributes(lp);
		
		Button ok_btn = (Button) findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// OK leaves the stepped values in place for the getters.
				dismiss();
			}
		});
		
		Button cancel_btn = (Button)findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel zeroes every value, so all six getters return 0 after a cancel.
				year = month = day = hour = min = sec = 0;
				dismiss();
			}
		});
		
		// All twelve buttons share one touch listener, which tells them apart by view id.
		Button year_plus_btn = (Button)findViewById(R.id.year_plus_btn);
		year_plus_btn.setOnTouchListener(LongPressNumber);
		Button year_minus_btn = (Button)findViewById(R.id.year_minus_btn);
		year_minus_btn.setOnTouchListener(LongPressNumber);
		
		Button month_plus_btn = (Button)findViewById(R.id.month_plus_btn);
		month_plus_btn.setOnTouchListener(LongPressNumber);
		Button month_minus_btn = (Button)findViewById(R.id.month_minus_btn);
		month_minus_btn.setOnTouchListener(LongPressNumber);
		
		Button day_plus_btn = (Button)findViewById(R.id.day_plus_btn);
		day_plus_btn.setOnTouchListener(LongPressNumber);
		Button day_minus_btn = (Button)findViewById(R.id.day_minus_btn);
		day_minus_btn.setOnTouchListener(LongPressNumber);
		
		Button hour_plus_btn = (Button)findViewById(R.id.hour_plus_btn);
		hour_plus_btn.setOnTouchListener(LongPressNumber);
		Button hour_minus_btn = (Button)findViewById(R.id.hour_minus_btn);
		hour_minus_btn.setOnTouchListener(LongPressNumber);
		
		Button min_plus_btn = (Button)findViewById(R.id.min_plus_btn);
		min_plus_btn.setOnTouchListener(LongPressNumber);
		Button min_minus_btn = (Button)findViewById(R.id.min_minus_btn);
		min_minus_btn.setOnTouchListener(LongPressNumber);
		
		Button sec_plus_btn = (Button)findViewById(R.id.sec_plus_btn);
		sec_plus_btn.setOnTouchListener(LongPressNumber);
		Button sec_minus_btn = (Button)findViewById(R.id.sec_minus_btn);
		sec_minus_btn.setOnTouchListener(LongPressNumber);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
		// Runs each time the dialog is shown, so values from reset() or from the last session fill
		// the fields.
		year_edt.setText(Integer.toString(year));
		month_edt.setText(Integer.toString(month));
		day_edt.setText(Integer.toString(day));
		hour_edt.setText(Integer.toString(hour));
		min_edt.setText(Integer.toString(min));
		sec_edt.setText(Integer.toString(sec));
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Stops repeating when the dialog is hidden, so a held button does not keep stepping after
    	// that.
    	if (mTimer != null) {
    		mTimer.cancel();
    		mTimer = null;
    	}
    }
    
    /**
     * Timer task for one held button; rid is the view id captured on ACTION_DOWN.
     */
    class LongPressTask extends TimerTask {

        private int rid = 0;

        public LongPressTask (int _rid) {
			super();
			this.rid = _rid;
		}

		@Override
        public void run() {
            // run() executes on the Timer's background thread, so the step is posted to mHandler
            // to change views on its thread.
            mHandler.post(new Runnable() {
                public void run() {
                	changeDateTime(rid);
                }
            });
        }
    }
    
    private View.OnTouchListener LongPressNumber = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event) {
           switch (event.getAction()) {
           case MotionEvent.ACTION_DOWN:
		          // The first step happens on touch-down, so a single tap changes the value once.
		          changeDateTime(v.getId());
		          // A second button pressed while a timer runs still steps once, but it starts no
		          // second timer.
		          if (mTimer == null) {
					timerTask = new LongPressTask(v.getId());
					mTimer = new Timer(true);
					// Repeats begin 300 ms after the press and then run every 100 ms, about ten
					// steps a second; a daemon Timer does not keep the process alive.
					mTimer.schedule(timerTask, 300, 100);
		          }
                   break;
           // ACTION_UP or ACTION_CANCEL stops the timer.
           case MotionEvent.ACTION_UP:
           case MotionEvent.ACTION_CANCEL:
                   if (mTimer != null) {
                       mTimer.cancel();
                       mTimer = null;
                   }
                   break;
           }
          // Returning true consumes every event, so these buttons get no click callbacks and
          // stepping depends on this listener alone.
          return true;
        }
	};
	
	/**
	 * 日時変更処理
	 */
	private static void changeDateTime(int rid) {
		// An id not listed here leaves every value unchanged.
		switch (rid) {
			case R.id.year_plus_btn:
				yearPlus();
				break;
			case R.id.year_minus_btn:
				yearMinus();
				break;
			case R.id.month_plus_btn:
				monthPlus();
				break;
			case R.id.month_minus_btn:
				monthMinus();
				break;
			case R.id.day_plus_btn:
				dayPlus();
				break;
			case R.id.day_minus_btn:
				dayMinus();
				break;
			case R.id.hour_plus_btn:
				hourPlus();
				break;
			case R.id.hour_minus_btn:
				hourMinus();
				break;				
			case R.id.min_plus_btn:
				minPlus();
				break;
			case R.id.min_minus_btn:
				minMinus();
				break;	
			case R.id.sec_plus_btn:
				secPlus();
				break;
			case R.id.sec_minus_btn:
				secMinus();
				break;	
		}
	}

	/**
	 * 年＋処理
	 */
	private static void yearPlus() {
		year += 1;
		// Year stops at 2020 or this year, whichever is later, and at 1900 rather than wrapping,
		// matching UPPER_LIMIT_YEAR in Def.
		int upper = Math.max(2020, Calendar.getInstance().get(Calendar.YEAR));
		if (year > upper) year = upper;
		year_edt.setText(Integer.toString(year));
		// A year change can leave a leap year, so February 29 becomes 28 when stepping from 2024
		// to 2025.
		dayCorrect();
	}
	
	/**
	 * 年－処理
	 */
	private static void yearMinus() {
		year -= 1;
		// Floors at 1900 with no wrap, unlike month, hour, minute and second.
		if (year < 1900) year = 1900;
		year_edt.setText(Integer.toString(year));
		dayCorrect();
	}
	
	/**
	 * 月＋処理
	 */
	private static void monthPlus() {
		month += 1;
		// Month wraps: 12 goes to 1 here, and 1 goes to 12 in monthMinus.
		if (month > 12) month = 1;
		month_edt.setText(Integer.toString(month));
		dayCorrect();
	}
	
	/**
	 * 月－処理
	 */
	private static void monthMinus() {
		month -= 1;
		if (month < 1) month = 12;
		month_edt.setText(Integer.toString(month));
		dayCorrect();
	}
	
	/**
	 * 日かぶせる(月変更時の矯正) 
	 */
	private static void dayCorrect() {
		// Only lowers the day to the month's length and never raises it; 31-day months get no
		// check. For example, March 31 stepped to April becomes April 30.
		for (int d : d30pm) {					// 月が30日までしかない
			if (month == d) {
				if (day > 30) {
					day = 30;
				}
				break;
			}
		}
		if (month == 2) {						// 2月だ
			// Gregorian leap test: 2024 and 2000 are leap years, while 1900 is not, since it
			// divides by 100 but not by 400.
			if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {	// 閏年だ
				if (day > 29) {
					day = 29;
				}
			} else {
				if (day > 28) {
					day = 28;
				}
			}
		}
		day_edt.setText(Integer.toString(day));
	}
	
	/**
	 * 日＋処理
	 */
	private static void dayPlus() {
		// The day wraps to 1 past the month's last day; for example, February 29 in 2023 fails the
		// leap test and becomes 1. At most one of the three checks matches a month.
		day += 1;
		for (int d : d31pm) {					// 31日ある
			if (month == d) {
				if (day > 31) {
					day = 1;
				}
				break;
			}
		}
		for (int d : d30pm) {					// 30日までしかない
			if (month == d) {
				if (day > 30) {
					day = 1;
				}
				break;
			}
		}
		if (month == 2) {						// 2月だ
			if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {	// 閏年だ
				if (day > 29) {
					day = 1;
				}
			} else {
				if (day > 28) {
					day = 1;
				}
			}
		}
        day_edt.setText(Integer.toString(day));
	}
	
	/**
	 * 日－処理
	 */
	private static void dayMinus() {
		// Below 1 the day wraps to the month's last day; for example, day 1 in February 2024
		// becomes 29.
		day -= 1;
		if (day < 1) {
			for (int d : d31pm) { 				// 31日ある
				if (month == d) {
					day = 31;
					break;
				}
			}
			for (int d : d30pm) {				// 30日までしかない
				if (month == d) {
					day = 30;
					break;
				}
			}
			if (month == 2) {					// 2月だ
				if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {	// 閏年だ
					day = 29;
				} else {
					day = 28;
				}
			}
		}
        day_edt.setText(Integer.toString(day));
	}
	
	/**
	 * 時＋処理
	 */
	private static void hourPlus() {
		hour += 1;
		// Hour wraps within 0 to 23; minute and second use the same scheme for 0 to 59.
		if (hour > 23) hour = 0;
		hour_edt.setText(Integer.toString(hour));
	}
	
	/**
	 * 時－処理
	 */
	private static void hourMinus() {
		hour -= 1;
		if (hour < 0) hour = 23;
		hour_edt.setText(Integer.toString(hour));
	}
	
	/**
	 * 分＋処理
	 */
	private static void minPlus() {
		min += 1;
		if (min > 59) min = 0;
		min_edt.setText(Integer.toString(min));
	}
	
	/**
	 * 分－処理
	 */
	private static void minMinus() {
		min -= 1;
		if (min < 0)  min = 59;
		min_edt.setText(Integer.toString(min));
	}
	
	/**
	 * 秒＋処理
	 */
	private static void secPlus() {
		sec += 1;
		if (sec > 59) sec = 0;
		sec_edt.setText(Integer.toString(sec));
	}
	
	/**
	 * 秒－処理
	 */
	private static void secMinus() {
		sec -= 1;
		if (sec < 0)  sec = 59;
		sec_edt.setText(Integer.toString(sec));
	}
	
	/**
	 * 年を返す
	 * @return
	 */
	public static int getYear() {
		// Static, so a caller needs no dialog reference, and the value reflects the last step,
		// reset or cancel.
		return year;
	}
	
	/**
	 * 月を返す
	 * @return
	 */
	public static int getMonth() {
		return month;
	}
	
	/**
	 * 日を返す
	 * @return
	 */
	public static int getDay() {
		return day;
	}
	
	/**
	 * 時を返す
	 * @return
	 */
	public static int getHour() {
		return hour;
	}
	
	/**
	 * 分を返す
	 * @return
	 */
	public static int getMin() {
		return min;
	}
	
	/**
	 * 秒を返す
	 * @return
	 */
	public static int getSec() {
		return sec;
	}
}
