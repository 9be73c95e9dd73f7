/*
 * Shared base for calendar screens. It holds the shown year and month, builds both date formats
 * from resources before the parent onCreate runs, and lets subclasses redraw through
 * executeMoveCalendar. Date cells ask for thumbnails through onRequestThumbnail. A cached bitmap
 * is set at once; otherwise one ThumbnailTask is started per ImageView and kept in a map, so a
 * newer request or a change of month cancels the older one. The year-and-month dialog writes the
 * picked values back and redraws. CalMakeTask turns a photo list into 42 day cells.
 */
package com.privinex.piqup.mixi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.privinex.piqup.AdActivity;
import com.privinex.piqup.Def;
import com.privinex.piqup.ImageCache;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.calendar.DayOfMonthLayout;
import com.privinex.piqup.manager.ParamCacheManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * カレンダー画面(端末/アルバム)の基底Activity。
 * 表示中の年月、月ラベルのフォーマット、年月選択ダイアログ、日付セルのサムネイル読み込み、
 * 42日分のセルを作る CalMakeTask を持つ。
 */
public abstract class BaseCalendarActivity extends AdActivity implements DayOfMonthLayout.DayOfMonthListener {

	/** 表示中の年 */
	protected int currentYear;
	/** 表示中の月(Calendar.MONTH と同じ 0 始まり) */
	protected int currentMonth;
	/** 当月のラベル */
	protected SimpleDateFormat formatter;
	/** 前月・次月のラベル */
	protected SimpleDateFormat monthFormatter;

	/** 読み込み中のサムネイル(セルの ImageView ごとに1つ) */
	private Map<ImageView, ThumbnailTask> thumbnailTasks = new HashMap<ImageView, ThumbnailTask>();

	/** 年月選択ダイアログ */
	private NumberPicker yearPicker;
	private NumberPicker monthPicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// customonCreate より前に用意する
		formatter = new SimpleDateFormat(getString(R.string.calendar_format));
		monthFormatter = new SimpleDateFormat(getString(R.string.calendar_month_format));
		super.onCreate(savedInstanceState);
	}

	/**
	 * currentYear / currentMonth の月を表示し直す
	 */
	protected abstract void executeMoveCalendar();

	/**
	 * 日付セルのサムネイルを読み込む。パスが空なら何もしない(今日のカメラ表示などはセル側で済んでいる)。
	 */
	@Override
	public void onRequestThumbnail(ImageView thumbnailView, String path) {
		// 同じセルの前のリクエストは取り消す
		ThumbnailTask old = thumbnailTasks.remove(thumbnailView);
		// cancel(false) lets a running load finish in the background but stops its onPostExecute
		// from running.
		if (old != null) {
			old.cancel(false);
		}
		// After the old request is dropped, an empty path leaves whatever image the cell already
		// shows.
		if (TextUtils.isEmpty(path)) {
			return;
		}
		Bitmap bmp = ImageCache.getThumbImage(path);
		if (bmp != null) {
			thumbnailView.setImageBitmap(bmp);
			return;
		}
		ThumbnailTask task = new ThumbnailTask(thumbnailView, path);
		// The task is registered before execute so that its onPostExecute can check that it is
		// still the latest request for this view.
		thumbnailTasks.put(thumbnailView, task);
		task.execute(0);
	}

	/**
	 * 月を切り替える前に、読み込み中のサムネイルを取り消して日付セルの画像を外す
	 */
	protected void removeAllBackground() {
		for (ThumbnailTask task : thumbnailTasks.values()) {
			task.cancel(false);
		}
		// Clearing the map also makes any task that is still finishing discard its result.
		thumbnailTasks.clear();
		clearImages(findViewById(R.id.cal_view));
	}

	private void clearImages(View view) {
		// Walks the whole tree under the calendar view and blanks every ImageView in it.
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		} else if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				clearImages(vg.getChildAt(i));
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == R.id.calendar_date_select_dialog) {
			// 年と月のピッカー
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER);

			yearPicker = new NumberPicker(this);
			// Blocking focus to descendants keeps the picker's inner text field from taking focus,
			// so values change only by scrolling.
			yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			layout.addView(yearPicker);

			monthPicker = new NumberPicker(this);
			monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			monthPicker.setMinValue(1);
			monthPicker.setMaxValue(12);
			layout.addView(monthPicker);

			return new AlertDialog.Builder(this)
					.setView(layout)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							currentYear = yearPicker.getValue();
							// The picker shows months 1 to 12, but currentMonth is 0-based, so
							// picking 3 stores 2.
							currentMonth = monthPicker.getValue() - 1;
							// Pending loads are cancelled and images cleared before the new month
							// is drawn.
							removeAllBackground();
							executeMoveCalendar();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == R.id.calendar_date_select_dialog) {
			// 開くたびに表示中の年月に合わせる
			int thisYear = Calendar.getInstance().get(Calendar.YEAR);
			// The range spans the app limits and the current year, widened to include currentYear
			// so that setValue always lands inside it; if the shown year is below
			// LOWER_LIMIT_YEAR, for example, that year becomes the minimum.
			yearPicker.setMinValue(Math.min(Def.LOWER_LIMIT_YEAR, currentYear));
			yearPicker.setMaxValue(Math.max(Math.max(Def.UPPER_LIMIT_YEAR, thisYear), currentYear));
			yearPicker.setValue(currentYear);
			monthPicker.setValue(currentMonth + 1);
		}
	}

	/**
	 * 日付セルのサムネイル読み込み
	 */
	private class ThumbnailTask extends AsyncTask<Integer, Void, Bitmap> {
		private ImageView view;
		private String path;

		public ThumbnailTask(ImageView view, String path) {
			this.view = view;
			this.path = path;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			try {
				// Loads the icon using the orientation stored for this path, then caches it so the
				// next request for the path is served at once.
				Bitmap bmp = Util.getIcon(path, (int) ParamCacheManager.getOrientation(db, path));
				if (bmp != null) {
					ImageCache.setThumbImage(path, bmp);
				}
				return bmp;
			} catch (Exception e) {
				// Any exception or running out of memory yields null, which shows the broken-image
				// placeholder.
				return null;
			} catch (OutOfMemoryError e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A result is dropped if its view has since been requested again or cleared by
			// removeAllBackground, so it cannot overwrite a newer image.
			if (thumbnailTasks.get(view) != this) {
				return;
			}
			thumbnailTasks.remove(view);
			if (result != null) {
				view.setImageBitmap(result);
			} else {
				view.setImageResource(R.drawable.broken);
			}
		}
	}

	/**
	 * 指定年月のカレンダー(日曜始まり6週、42日分)を作る。
	 * list は新しい順の写真。日付ごとに枚数と先頭の写真(path=ID、index=list内の位置)を入れる。
	 * 結果は onPostExecute(サブクラス)で MonthLayout.setData に渡す。
	 */
	public class CalMakeTask extends AsyncTask<Integer, Void, List<DayOfMonthLayout.DayOfMonthData>> {
		private int year;
		private int month;
		private List<AlbumPhotoInfo> list;
		/** 祝日(yyyyMMdd) */
		private Set<String> holidays;

		public CalMakeTask(int year, int month, List<AlbumPhotoInfo> list) {
			this.year = year;
			this.month = month;
			this.list = list;
			// Holidays come from a string-array resource and are matched against each cell's ymd
			// string.
			this.holidays = new HashSet<String>(Arrays.asList(getResources().getStringArray(R.array.holiday)));
		}

		@Override
		protected List<DayOfMonthLayout.DayOfMonthData> doInBackground(Integer... params) {
			// 日付(yyyyMMdd)ごとの枚数と先頭の写真の位置
			Map<String, Integer> countMap = new HashMap<String, Integer>();
			Map<String, Integer> firstMap = new HashMap<String, Integer>();
			// A null list yields cells with no photo counts.
			if (list != null) {
				int i = 0;
				for (AlbumPhotoInfo info : list) {
					// Entries with fewer than 8 date characters, such as empty cells whose date is
					// "", are skipped but still advance i, so stored indexes match positions in
					// list.
					if (info != null && info.date != null && info.date.length() >= 8) {
						String ymd = info.date.substring(0, 8);
						Integer count = countMap.get(ymd);
						countMap.put(ymd, count == null ? 1 : count + 1);
						// Keeps the first position seen for each day; in a newest-first list, that
						// is the day's newest photo.
						if (!firstMap.containsKey(ymd)) {
							firstMap.put(ymd, i);
						}
					}
					i++;
				}
			}

			Calendar today = new GregorianCalendar();
			String todayYmd = toYmd(today);

			// 1日を含む週の日曜から
			Calendar cal = new GregorianCalendar(year, month, 1);
			// Steps back to the Sunday that starts the week of the 1st: if the 1st is a Wednesday
			// (DAY_OF_WEEK 4), it moves back 3 days, and if it is a Sunday it does not move.
			cal.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - cal.get(Calendar.DAY_OF_WEEK));

			List<DayOfMonthLayout.DayOfMonthData> result = new ArrayList<DayOfMonthLayout.DayOfMonthData>();
			Calendar first = new GregorianCalendar(year, month, 1);
			// Six weeks always cover a month, since at most 6 leading days plus 31 days make 37;
			// the remaining cells belong to the next month.
			for (int i = 0; i < 42; i++) {
				DayOfMonthLayout.DayOfMonthData data = new DayOfMonthLayout.DayOfMonthData();
				data.ymd = toYmd(cal);
				data.d = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
				// Days from the previous and next months are marked as outside this month.
				data.isThisMonth = cal.get(Calendar.YEAR) == first.get(Calendar.YEAR)
						&& cal.get(Calendar.MONTH) == first.get(Calendar.MONTH);
				data.isToday = data.ymd.equals(todayYmd);
				data.isRed = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || holidays.contains(data.ymd);
				Integer count = countMap.get(data.ymd);
				if (count != null) {
					data.count = count;
					// index points into list, and that entry's ID becomes the path the cell uses
					// to request its thumbnail.
					data.index = firstMap.get(data.ymd);
					data.path = list.get(data.index).ID;
				}
				result.add(data);
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			return result;
		}

		private String toYmd(Calendar cal) {
			// Locale.US keeps the digits ASCII, and 1 is added because Calendar months are
			// 0-based, so month index 0 with day 5 ends in "0105".
			return String.format(Locale.US, "%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		}
	}
}
