/*
 * Robolectric tests drive the app's device calendar (mixi_Device_Cal) and favourites album
 * calendar (mixi_Album_Cal) through their real screens, then check the month grid's layout,
 * holiday colours and today cell. The first two tests write dated sample photos into host.photos
 * and have host.media scan them. They then walk screen by screen: each started Intent is taken
 * with AppHost.waitForNextActivity and turned into a live activity with AppHost.start. The grid is
 * read back by child position: cells lists the visible week rows, day finds a day from the first
 * "1", and date, count and dateColor read a cell's text views. Work that loads asynchronously is
 * polled with AppHost.waitUntil under a timeout.
 */
package com.privinex.piqup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.privinex.piqup.calendar.DayOfMonthLayout;
import com.privinex.piqup.calendar.MonthLayout;
import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.CameraView;
import com.privinex.piqup.mixi.GridAlbumSelect;
import com.privinex.piqup.mixi.mixi_Album;
import com.privinex.piqup.mixi.mixi_Album_Cal;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.mixi.mixi_Device_Cal;
import com.privinex.piqup.mixi.mixi_DisplayImage3;
import com.privinex.piqup.mixi.mixi_DisplayImageAlbum3;

/**
 * The device and album calendars from the app's start, then the rules of the month grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarTest {
	/**
	 * A new AppHost is built in setUp before every test and stopped in tearDown after it.
	 */
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost(null, 1L << 30);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Device calendar: the device screen's pull-down opens this month; the picker moves to this month of 2019 (photo
	 * dates after 2019 are refused), where days show their count and newest photo; next/previous move; a day opens
	 * the viewer on its photo.
	 */
	@Test
	public void deviceCalendar() throws Exception {
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so +1 gives the 1..12 month used in the labels and in the
		// photo names.
		int month = now.get(Calendar.MONTH) + 1;
		// The yyyyMM prefix of the photo names; in March this is "201903".
		String ym = String.format("2019%02d", month);
		// Names carry the ddHHmmss after the prefix. Day 5 gets photos at 09:00 and 18:30 and day
		// 20 one photo, so day 5 counts 2 and its newest, the green 18:30 one, is the photo the
		// cell and viewer must show.
		AppHost.samplePhoto(host.photos, ym + "05090000", Color.RED);
		File newest = AppHost.samplePhoto(host.photos, ym + "05183000", Color.GREEN);
		AppHost.samplePhoto(host.photos, ym + "20120000", Color.BLUE);
		// The scan runs after the photos are written and before the app starts, so the device
		// screen can list them.
		host.media.scan(host.photos);

		Activity device = startToDevice();
		device.findViewById(R.id.bar_right_btn).performClick();
		assertEquals(View.VISIBLE, device.findViewById(R.id.pulldown_menu).getVisibility());
		device.findViewById(R.id.pulldown_cal_btn).performClick();
		Activity cal = AppHost.start(AppHost.waitForNextActivity(5000));
		assertTrue(cal instanceof mixi_Device_Cal);
		// Before any picking, the calendar opens on the current month, not on the photos' month.
		assertEquals(label(now.get(Calendar.YEAR), month), text(cal, R.id.this_month_text));

		pickMonth(cal, 2019, month);
		assertEquals(label(2019, month), text(cal, R.id.this_month_text));
		// Polled, because counts and thumbnails fill in after the grid is drawn.
		DayOfMonthLayout day5 = waitForCount(cal, 5, "2");
		assertEquals("1", count(day(cal, 20)));
		// A day with no photo shows an empty count, not "0".
		assertEquals("", count(day(cal, 6)));
		assertColor(Color.GREEN, waitForImage(day5));

		Calendar next = Calendar.getInstance();
		// Day 1 keeps the add below from clamping a 31st, and add rolls December 2019 into January
		// 2020.
		next.set(2019, month - 1, 1);
		next.add(Calendar.MONTH, 1);
		cal.findViewById(R.id.next_month).performClick();
		assertEquals(label(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1), text(cal, R.id.this_month_text));
		cal.findViewById(R.id.pre_month).performClick();
		assertEquals(label(2019, month), text(cal, R.id.this_month_text));

		// The cell is looked up again rather than reusing day5, because the grid was refilled by
		// the month round trip.
		waitForCount(cal, 5, "2").performClick();
		Intent open = AppHost.waitForNextActivity(2000);
		assertEquals(mixi_DisplayImage3.class.getName(), open.getComponent().getClassName());
		// The ImageID extra is the file path of the day's newest photo.
		assertEquals(newest.getAbsolutePath(), open.getStringExtra("ImageID"));
		Activity viewer = AppHost.start(open);
		// The viewer's date starts with the zero-padded day, for example "2019年03月05日", and ends
		// with the photo's time.
		String shot = "2019年" + String.format("%02d", month) + "月05日";
		assertTrue(AppHost.waitUntil(() -> text(viewer, R.id.date).startsWith(shot) && text(viewer, R.id.date).endsWith("18:30"), 3000));
	}

	/**
	 * Album calendar: two photos of one day made favourites in the viewer; with the calendar view chosen, the album
	 * list's favourites tile opens mixi_Album_Cal on this month; the picker, previous/next and a day's tap as for the
	 * device.
	 */
	@Test
	public void albumCalendar() throws Exception {
		// Both photos fall on 14 July 2018, at 10:00 and 16:00.
		AppHost.samplePhoto(host.photos, "20180714100000", Color.RED);
		AppHost.samplePhoto(host.photos, "20180714160000", Color.GREEN);
		host.media.scan(host.photos);
		Activity device = startToDevice();
		device.findViewById(R.id.bar_right_btn).performClick();
		device.findViewById(R.id.pulldown_cal_btn).performClick();
		Activity cal = AppHost.start(AppHost.waitForNextActivity(5000));
		pickMonth(cal, 2018, 7);
		waitForCount(cal, 14, "2").performClick();
		Activity viewer = AppHost.start(AppHost.waitForNextActivity(2000));
		viewer.findViewById(R.id.add_fav_btn).performClick();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.gallery);
		// The viewer opened on the 16:00 photo; the next page is the 10:00 one, as the assert
		// below shows, so both become favourites.
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		assertTrue(AppHost.waitUntil(() -> text(viewer, R.id.date).endsWith("10:00"), 3000));
		viewer.findViewById(R.id.add_fav_btn).performClick();
		// Gives the second favourite time to take effect before leaving the viewer.
		AppHost.settle(200);
		viewer.findViewById(R.id.back_btn).performClick();
		// Back from the viewer starts the calendar again, and it must reopen on July 2018.
		cal = AppHost.start(AppHost.waitForNextActivity(2000));
		assertEquals(label(2018, 7), text(cal, R.id.this_month_text));

		cal.findViewById(R.id.album).performClick();
		Activity albums = AppHost.start(AppHost.waitForNextActivity(2000));
		assertTrue(albums instanceof mixi_Album);
		View decor = albums.getWindow().getDecorView();
		assertTrue(AppHost.waitUntil(() -> favourites(decor) != null, 5000));
		tap(favourites(decor));
		Activity albumCal = AppHost.start(AppHost.waitForNextActivity(2000));
		assertTrue(albumCal instanceof mixi_Album_Cal);
		Calendar now = Calendar.getInstance();
		// The album calendar opens on the current month, whatever the device calendar showed.
		assertEquals(label(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1), text(albumCal, R.id.this_month_text));

		pickMonth(albumCal, 2018, 7);
		DayOfMonthLayout day14 = waitForCount(albumCal, 14, "2");
		assertEquals("", count(day(albumCal, 15)));
		// Green is the 16:00 photo, the newest of the day.
		assertColor(Color.GREEN, waitForImage(day14));
		albumCal.findViewById(R.id.pre_month).performClick();
		assertEquals(label(2018, 6), text(albumCal, R.id.this_month_text));
		albumCal.findViewById(R.id.next_month).performClick();
		day14 = waitForCount(albumCal, 14, "2");

		day14.performClick();
		Intent open = AppHost.waitForNextActivity(2000);
		assertEquals(mixi_DisplayImageAlbum3.class.getName(), open.getComponent().getClassName());
		assertEquals("favorite_album", open.getStringExtra("album_id"));
		// AlbumPhotoInfo.ID ends with the sample file's name, IMG_ plus the timestamp.
		assertTrue(((AlbumPhotoInfo) open.getSerializableExtra("AlbumPhotoInfo")).ID.endsWith("IMG_20180714160000.jpg"));
		Activity photo = AppHost.start(open);
		assertTrue(AppHost.waitUntil(() -> text(photo, R.id.date).startsWith("2018年07月14日")
				&& text(photo, R.id.date).endsWith("16:00"), 3000));
	}

	/**
	 * The grid starts on the Sunday of the 1st's week, shows the month's length (leap years by the 4/100/400 rule)
	 * and only the weeks the month touches; the picker and next/previous cross year ends.
	 */
	@Test
	public void monthGridWeekdaysLengthsAndLeapYears() throws Exception {
		// openCalendar takes a zero-based month (Calendar.FEBRUARY), while pickMonth below takes
		// 1-based months.
		Activity cal = openCalendar(2015, Calendar.FEBRUARY);
		// 1 Feb 2015 is a Sunday, so there is no leading tail, and 28 days fill exactly 4 weeks;
		// January gives the 31.
		assertGrid(cal, "2015年2月", 31, 0, 28, 4);
		pickMonth(cal, 2016, 2);
		// 2016 is a leap year. The 1st is a Monday, so 1 + 29 = 30 cells need 5 weeks.
		assertGrid(cal, "2016年2月", 31, 1, 29, 5);
		pickMonth(cal, 2000, 2);
		// 2000 is divisible by 400, so it is a leap year. The 1st falls on a Tuesday, column 2.
		assertGrid(cal, "2000年2月", 31, 2, 29, 5);
		pickMonth(cal, 2019, 2);
		// Column 5 (a Friday) plus 28 days gives 33 cells, so 5 weeks.
		assertGrid(cal, "2019年2月", 31, 5, 28, 5);
		pickMonth(cal, 2015, 8);
		// 1 Aug 2015 is a Saturday: 6 + 31 = 37 cells need all 6 weeks.
		assertGrid(cal, "2015年8月", 31, 6, 31, 6);
		pickMonth(cal, 2019, 9);
		assertGrid(cal, "2019年9月", 31, 0, 30, 5);
		pickMonth(cal, 2019, 12);
		cal.findViewById(R.id.next_month).performClick();
		// From December 2019, next crosses into January 2020, which starts on a Wednesday: 3 + 31
		// = 34 cells, so 5 weeks.
		assertGrid(cal, "2020年1月", 31, 3, 31, 5);
		// The neighbour labels show only the month, without the year.
		assertEquals("12月", text(cal, R.id.pre_month_text));
		cal.findViewById(R.id.pre_month).performClick();
		cal.findViewById(R.id.pre_month).performClick();
		// Two steps back from January 2020 land on November 2019, whose 1st is a Friday; October
		// gives the 31.
		assertGrid(cal, "2019年11月", 31, 5, 30, 5);
		assertEquals("10月", text(cal, R.id.pre_month_text));
		assertEquals("12月", text(cal, R.id.next_month_text));
	}

	/** Sundays and the holidays of R.array.holiday show red; Saturdays, other days and other months' days don't. */
	@Test
	public void monthGridHolidays() throws Exception {
		Activity cal = openCalendar(2026, Calendar.SEPTEMBER);
		// 1 Sep 2026 is a Tuesday, column 2.
		waitForGrid(cal, "2026年9月", 2);
		int red = Color.RED;
		int plain = cal.getResources().getColor(R.color.weekday);
		int gray = cal.getResources().getColor(R.color.date_gray);
		assertEquals(plain, dateColor(day(cal, 19)));  // 土曜
		assertEquals(red, dateColor(day(cal, 20)));    // 日曜
		assertEquals(red, dateColor(day(cal, 21)));    // 敬老の日
		assertEquals(red, dateColor(day(cal, 22)));    // 国民の休日
		assertEquals(red, dateColor(day(cal, 23)));    // 秋分の日
		assertEquals(plain, dateColor(day(cal, 24)));
		cal.findViewById(R.id.next_month).performClick();
		cal.findViewById(R.id.next_month).performClick();
		// November 2026 starts on a Sunday, so its 1st is in column 0.
		waitForGrid(cal, "2026年11月", 0);
		assertEquals(red, dateColor(day(cal, 1)));     // 日曜
		assertEquals(red, dateColor(day(cal, 3)));     // 文化の日
		assertEquals(plain, dateColor(day(cal, 4)));
		assertEquals(red, dateColor(day(cal, 23)));    // 勤労感謝の日
		// day() runs past November's 30 days, so index 0 + 31 − 1 lands on the next month's first
		// cell.
		assertEquals(gray, dateColor(day(cal, 31)));   // 12/1 (翌月)
	}

	/** Today's cell is marked and offers the camera when empty; other empty days do nothing. */
	@Test
	public void monthGridToday() throws Exception {
		Calendar now = Calendar.getInstance();
		// Started without year or month extras, so it shows the current month.
		Activity cal = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), mixi_Device_Cal.class));
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives the 1st's grid column.
		waitForGrid(cal, label(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1), first.get(Calendar.DAY_OF_WEEK) - 1);
		int today = now.get(Calendar.DAY_OF_MONTH);
		DayOfMonthLayout cell = day(cal, today);
		// Uses day 2 when today is the 1st, so "other" is never today's cell.
		DayOfMonthLayout other = day(cal, today == 1 ? 2 : 1);
		int weekday = cal.getResources().getColor(R.color.weekday);
		// Today's cell has the weekday colour as its background and a white date.
		assertEquals(weekday, ((ColorDrawable) cell.getBackground()).getColor());
		assertEquals(Color.WHITE, dateColor(cell));
		assertEquals(R.drawable.cal_camera, shadowOf(((ImageView) cell.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(Color.WHITE, ((ColorDrawable) other.getBackground()).getColor());
		// An empty day other than today has a BitmapDrawable holding no bitmap.
		assertNull(((BitmapDrawable) ((ImageView) other.getChildAt(0)).getDrawable()).getBitmap());

		other.performClick();
		// No Intent within 200 ms means tapping an empty non-today day starts nothing.
		assertNull(AppHost.waitForNextActivity(200));
		cell.performClick();
		Intent camera = AppHost.waitForNextActivity(1000);
		assertEquals(CameraView.class.getName(), camera.getComponent().getClassName());
		assertEquals(now.get(Calendar.YEAR), camera.getIntExtra("KEY_CURRENT_YEAR", 0));
		// The camera gets the month zero-based, like Calendar.MONTH.
		assertEquals(now.get(Calendar.MONTH), camera.getIntExtra("KEY_CURRENT_MONTH", -1));
	}

	/** The device calendar on a month, as the viewer's back and the camera open it. */
	private static Activity openCalendar(int year, int month) throws Exception {
		// The caller passes month zero-based, as with Calendar.FEBRUARY.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), mixi_Device_Cal.class);
		intent.putExtra("KEY_CURRENT_YEAR", year);
		intent.putExtra("KEY_CURRENT_MONTH", month);
		return AppHost.start(intent);
	}

	/** The month shown: its label, then the previous month's tail, days 1..length, the next month's head. */
	private static void assertGrid(Activity cal, String label, int prevLength, int firstWeekday, int length, int weeks)
			throws InterruptedException {
		waitForGrid(cal, label, firstWeekday);
		List<String> expected = new ArrayList<>();
		// The previous month's tail, for example prevLength 31 and firstWeekday 5 give 27 to 31.
		for (int d = prevLength - firstWeekday + 1; d <= prevLength; d++) expected.add(String.valueOf(d));
		for (int d = 1; d <= length; d++) expected.add(String.valueOf(d));
		// The next month's head, counted from 1 until weeks × 7 cells are filled.
		for (int d = 1; expected.size() < weeks * 7; d++) expected.add(String.valueOf(d));
		List<DayOfMonthLayout> cells = cells(cal);
		List<String> shown = new ArrayList<>();
		for (DayOfMonthLayout cell : cells) shown.add(date(cell));
		assertEquals(label, expected, shown);
		int gray = cal.getResources().getColor(R.color.date_gray);
		// The month's last day is never gray; the first tail cell and the first head cell are gray
		// when they exist.
		assertNotEquals(gray, dateColor(cells.get(firstWeekday + length - 1)));
		if (firstWeekday > 0) assertEquals(gray, dateColor(cells.get(0)));
		if (firstWeekday + length < weeks * 7) assertEquals(gray, dateColor(cells.get(firstWeekday + length)));
		// Idles the main looper for 100 ms so layout runs before the text heights are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (DayOfMonthLayout cell : cells) {
			// A height of at least one line means the day number is not clipped.
			assertTrue(label + ": day numbers show whole", dateView(cell).getHeight() >= dateView(cell).getLineHeight());
		}
	}

	/** Waits until the label is shown and the grid has been filled for that month (its 1st in column firstWeekday). */
	private static void waitForGrid(Activity cal, String label, int firstWeekday) throws InterruptedException {
		// The label is checked at once, while the cell contents are polled because the grid fills
		// later.
		assertEquals(label, text(cal, R.id.this_month_text));
		assertTrue(label, AppHost.waitUntil(() -> cells(cal).size() > firstWeekday
				&& "1".equals(date(cells(cal).get(firstWeekday))), 5000));
	}

	private static String label(int year, int month) {
		return year + "年" + month + "月";
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The cells of the visible weeks, in order. */
	private static List<DayOfMonthLayout> cells(Activity a) {
		List<DayOfMonthLayout> out = new ArrayList<>();
		MonthLayout month = (MonthLayout) a.findViewById(R.id.cal_view);
		for (int w = 0; w < month.getChildCount(); w++) {
			ViewGroup week = (ViewGroup) month.getChildAt(w);
			// Hidden week rows are skipped, so a 4- or 5-week month gives 28 or 35 cells.
			if (week.getVisibility() != View.VISIBLE) continue;
			for (int d = 0; d < week.getChildCount(); d++) out.add((DayOfMonthLayout) week.getChildAt(d));
		}
		return out;
	}

	/** The cell of day n of the shown month (n past its end runs into the next month): the first "1" is the 1st. */
	private static DayOfMonthLayout day(Activity a, int n) {
		List<DayOfMonthLayout> cells = cells(a);
		for (int i = 0; i < cells.size(); i++) {
			// The tail of the previous month ends at its last day and never shows "1", so the
			// first "1" is the month's 1st. The result is null when n runs past the visible cells.
			if ("1".equals(date(cells.get(i)))) return i + n - 1 < cells.size() ? cells.get(i + n - 1) : null;
		}
		return null;
	}

	private static TextView dateView(DayOfMonthLayout cell) {
		// Child 0 of a cell is the thumbnail ImageView. Its child 1 is a group holding the count
		// text at index 0 and the day number at index 1.
		return (TextView) ((ViewGroup) cell.getChildAt(1)).getChildAt(1);
	}

	private static String date(DayOfMonthLayout cell) {
		return dateView(cell).getText().toString();
	}

	private static int dateColor(DayOfMonthLayout cell) {
		return dateView(cell).getCurrentTextColor();
	}

	private static String count(DayOfMonthLayout cell) {
		return ((TextView) ((ViewGroup) cell.getChildAt(1)).getChildAt(0)).getText().toString();
	}

	private static DayOfMonthLayout waitForCount(Activity a, int n, String expected) throws InterruptedException {
		assertTrue("day " + n + " shows count " + expected,
				AppHost.waitUntil(() -> day(a, n) != null && expected.equals(count(day(a, n))), 5000));
		return day(a, n);
	}

	/** The cell's thumbnail once loaded. */
	private static Bitmap waitForImage(DayOfMonthLayout cell) throws InterruptedException {
		ImageView image = (ImageView) cell.getChildAt(0);
		// Waits until the drawable exists and actually holds a bitmap; before that it may have
		// none.
		assertTrue(AppHost.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() != null, 5000));
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** The middle of the thumbnail has the sample photo's colour (JPEG-close). */
	private static void assertColor(int expected, Bitmap bmp) {
		int px = bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
		int diff = Math.abs(Color.red(px) - Color.red(expected)) + Math.abs(Color.green(px) - Color.green(expected))
				+ Math.abs(Color.blue(px) - Color.blue(expected));
		// The summed channel differences must stay under 40 to allow for JPEG loss. Red read back
		// as (250, 3, 2) gives 5 + 3 + 2 = 10.
		assertTrue(Integer.toHexString(px) + " is not " + Integer.toHexString(expected), diff < 40);
	}

	/** Taps the month title and sets the year/month picker. */
	private static void pickMonth(Activity a, int year, int month) {
		a.findViewById(R.id.this_month).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		List<NumberPicker> pickers = new ArrayList<>();
		// Pickers are gathered depth-first in tree order; the first is taken as the year and the
		// second as the month, 1-based.
		findPickers(d.getWindow().getDecorView(), pickers);
		pickers.get(0).setValue(year);
		pickers.get(1).setValue(month);
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted work so the picked month is shown before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void findPickers(View v, List<NumberPicker> out) {
		if (v instanceof NumberPicker) {
			out.add((NumberPicker) v);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) findPickers(g.getChildAt(i), out);
		}
	}

	private static GridAlbumSelect favourites(View v) {
		// The favourites tile is the one whose info has album_id "favorite_album", the same id the
		// album viewer's intent carries.
		if (v instanceof GridAlbumSelect && "favorite_album".equals(((GridAlbumSelect) v).getInfo().album_id)) {
			return (GridAlbumSelect) v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				GridAlbumSelect found = favourites(g.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A finger's tap: down and up in the view's middle. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		// A down and an up event sharing down time t, with the up 50 ms later at the same point.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Starts the app as the launcher does and answers its dialogs until the device screen has listed the photos
	 * (on a first start that list ends with the one-time hint).
	 */
	private static Activity startToDevice() throws Exception {
		Activity screen = AppHost.start(AppHost.launcherIntent());
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		String hint = screen.getString(R.string.onetime_device);
		// At most 10 steps; each one either answers a dialog or starts the next pending activity.
		for (int step = 0; step < 10; step++) {
			// Waits up to 30 s for either a pending activity or an open dialog.
			assertTrue(AppHost.waitUntil(() -> app.peekNextStartedActivity() != null || unanswered() != null, 30000));
			Dialog dialog = unanswered();
			if (dialog != null) {
				CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				// Other dialogs are answered and passed over. Only the one-time hint on
				// mixi_Device3 ends the walk.
				if (screen instanceof mixi_Device3 && message != null && hint.equals(message.toString())) {
					return screen;
				}
			} else {
				// peek only looked; getNextStartedActivity consumes the Intent so the next step
				// sees the one after it.
				screen = AppHost.start(app.getNextStartedActivity());
			}
		}
		fail("the device screen never listed the photos");
		return null;
	}

	/** The showing dialog that waits for its OK. */
	private static Dialog unanswered() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) return null;
		View ok = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
		// A dialog without a visible OK button is treated as not waiting for an answer.
		return ok != null && ok.getVisibility() == View.VISIBLE ? dialog : null;
	}
}
