/*
 * Drives the app under Robolectric along a user's paths to its photo viewers and checks what each
 * step leaves behind. The tests reach a viewer by opening the device grid from the launcher and
 * tapping a photo cell. They then work its buttons, menus, dialogs and gestures, and check the
 * screen, the app database, the media store and the files' EXIF data. setUp puts the app's static
 * fields back to a first-process snapshot and empties the shared storage before a new AppHost is
 * built, and tearDown drains queued AsyncTask work before stopping that host. The helpers make
 * touches, swipes and pinches, find views by walking the view tree, and tell the three sample
 * photos apart by the colour nearest their middle pixel.
 */
package com.privinex.piqup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.privinex.piqup.mixi.GridAlbum2;
import com.privinex.piqup.mixi.GridAlbumSelect;
import com.privinex.piqup.mixi.GridDeviceTagDevice2;
import com.privinex.piqup.mixi.GridDeviceTagDisplayImage2;
import com.privinex.piqup.mixi.GridDeviceTagDisplayImageAlbum2;
import com.privinex.piqup.mixi.mixi_Album;
import com.privinex.piqup.mixi.mixi_Album_Directory3;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.mixi.mixi_DisplayImage3;
import com.privinex.piqup.mixi.mixi_DisplayImageAlbum3;
import com.privinex.piqup.mixi.mixi_DisplayImageFullsize;
import com.privinex.piqup.mixi.mixi_DisplayImageSlideShow;
import com.privinex.piqup.mixi.mixi_Statics;
import com.privinex.piqup.photoprint.PrintExplainActivity;
import com.privinex.piqup.photoprint.PrintPreviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Viewing photos: from the app's start (launcher, Splash, the device grid) a tapped photo opens
 * mixi_DisplayImage3; from there full screen zoom, slide show, favourites, light editing, delete or archive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ViewerTest.PhoneWallpaper.class)
public class ViewerTest {
	/**
	 * Each sample photo has one of these colours; centre() maps any drawn pixel to the nearest of
	 * them, so a bitmap on screen tells which photo it is.
	 */
	private static final int BLUE = Color.rgb(60, 140, 200), RED = Color.rgb(200, 80, 60), GREEN = Color.rgb(90, 180, 90);
	/**
	 * Built anew in each setUp and stopped in each tearDown; the tests take its photos directory
	 * and its media resolver from it.
	 */
	private AppHost host;
	/** The sample photos, newest first as the grid and the viewer list them. */
	private File photoA, photoB, photoC;

	/**
	 * freshProcess has to come first: it restores the app's statics and empties the storage card
	 * before the host for this test is built.
	 */
	@Before
	public void setUp() throws Exception {
		freshProcess();
		host = new AppHost(null, 1L << 30);
		// The timestamp in each name orders the photos, A newest and C oldest, so grid cell 0 is
		// A, cell 1 is B and cell 2 is C.
		photoA = new File(host.photos, "IMG_20120503121500.jpg"); // blue
		photoB = new File(host.photos, "IMG_20120503101500.jpg"); // red
		photoC = new File(host.photos, "IMG_20110817090000.jpg"); // green
	}

	@After
	public void tearDown() throws Exception {
		// lets the app's queued background work end before the next test's process
		try {
			// SERIAL_EXECUTOR runs its tasks one after another, so this countDown only runs once
			// every task queued before it has ended. The wait's result is not checked, so after
			// five seconds the host is stopped anyway, and the finally stops it even if the wait
			// throws.
			CountDownLatch drained = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
			AppHost.waitUntil(() -> drained.getCount() == 0, 5000);
		} finally {
			host.stop();
		}
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void viewPhoto() throws Exception {
		// Cell 0 opens photo A, so the pager starts on page 0 with the blue photo and its date in
		// the header.
		mixi_DisplayImage3 viewer = viewer(0);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.gallery);
		assertEquals(0, pager.getCurrentItem());
		assertEquals("2012年05月03日 (木) 12:15", dateText(viewer));
		assertEquals(BLUE, shownColor(pager));

		// next pages on by itself, showing each photo's date on the way, and stops at the last photo
		tap(viewer.findViewById(R.id.next_btn));
		// While paging runs on its own the button shows the stop drawable, and it turns back to
		// the next drawable once the last page is reached.
		ImageView nextImage = (ImageView) viewer.findViewById(R.id.next_image);
		assertEquals(R.drawable.stop, resId(nextImage));
		waitFor(() -> pager.getCurrentItem() == 1 && dateText(viewer).equals("2012年05月03日 (木) 10:15"));
		waitFor(() -> pager.getCurrentItem() == 2 && dateText(viewer).equals("2011年08月17日 (水) 09:00")
				&& resId(nextImage) == R.drawable.next);
		// shownColor finds the page whose left edge matches the scroll offset, so the pager must
		// be drawn long enough to finish its scroll.
		frames(viewer, 600); // the page scrolls into view
		assertEquals(GREEN, shownColor(pager));
		// previous goes back the same way
		tap(viewer.findViewById(R.id.prev_btn));
		waitFor(() -> pager.getCurrentItem() == 0 && dateText(viewer).equals("2012年05月03日 (木) 12:15"));

		selectMenu(viewer, 8); // info
		String info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		// The info dialog's message has to carry photo A's date, its pixel size and its file path.
		assertTrue(info, info.contains("2012/05/03 12:15:00") && info.contains(":160x120") && info.contains(photoA.getPath()));
		ShadowDialog.getLatestDialog().dismiss();

		// a comment is saved and shown again when the photo comes back
		viewer.findViewById(R.id.comment_btn).performClick();
		// The comment dialog is the latest one shown; its ok button saves the text and shows it
		// under the photo.
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.comment_edit)).setText("海辺で");
		edit.findViewById(R.id.ok_btn).performClick();
		TextView comment = (TextView) viewer.findViewById(R.id.comment_text);
		assertEquals("海辺で", comment.getText().toString());
		// A swipe of -1 moves to the next page (photo B), which has no comment; +1 comes back to
		// A.
		swipe(pager, -1);
		// the text is emptied as the page's comment is looked up, the wrapper hidden once none is found
		waitFor(() -> pager.getCurrentItem() == 1 && comment.getText().length() == 0
				&& viewer.findViewById(R.id.comment_text_wrapper).getVisibility() == View.INVISIBLE);
		swipe(pager, +1);
		waitFor(() -> pager.getCurrentItem() == 0 && "海辺で".equals(comment.getText().toString()));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.comment_text_wrapper).getVisibility());
		// The comment is stored in comment_table under the photo's file path, one row per photo.
		assertEquals(1, rows(viewer, "select * from comment_table where id = ? and comment = ?", photoA.getPath(), "海辺で"));
	}

	@Test
	public void fullScreenWithZoom() throws Exception {
		// Cell 2 opens photo C, the green one, which the full screen viewer must also open on.
		mixi_DisplayImage3 viewer = viewer(2);
		viewer.findViewById(R.id.full_btn).performClick();
		ZoomableDeviceActivity zoom = (ZoomableDeviceActivity) next(ZoomableDeviceActivity.class);
		AppHost.settle(200);
		// zoom.list holds one path per page, so the current page index picks the path shown.
		assertEquals(photoC.getPath(), zoom.list.get(zoom.pager.getCurrentItem()));

		ZoomableImageView image = currentImage(zoom);
		// fit counts the photo's rows at the fitted scale. The fingers end 700/380 ≈ 1.84 times as
		// far apart, and the check asks only for 1.3 times as many rows.
		int fit = photoRows(image);
		pinch(zoom.pager, 380, 700);
		frames(zoom, 100);
		assertTrue(fit + " -> " + photoRows(image), photoRows(image) > fit * 1.3f);

		tap(zoom.pager); // a single tap goes back
		mixi_DisplayImage3 back = (mixi_DisplayImage3) next(mixi_DisplayImage3.class);
		waitFor(() -> dateText(back).length() > 0);
		assertEquals("2011年08月17日 (水) 09:00", dateText(back));
	}

	/** On a phone before Android 2.2 full screen opens the plain viewer, which holds no more pages however often one swipes back and forth. */
	@Test
	public void swipingBackAndForthInThePlainFullScreenViewerKeepsOnlyThePagesBesideTheOneShown() throws Exception {
		mixi_DisplayImage3 viewer = viewer(0);
		// SDK_INT is lowered just around the click that picks the full screen class, and the
		// finally sets it back so the rest of this test and later tests see the real level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 7); // Android 2.1
		try {
			viewer.findViewById(R.id.full_btn).performClick();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
		}
		Activity full = next(mixi_DisplayImageFullsize.class);
		ViewPager pager = (ViewPager) full.findViewById(R.id.gallery);
		// Four round trips, each given 600 ms of drawn frames per swipe so the pager can settle
		// and drop pages.
		for (int i = 0; i < 4; i++) {
			swipe(pager, -1);
			frames(full, 600); // the page scrolls into view and the pager drops the pages it no longer keeps
			swipe(pager, +1);
			frames(full, 600);
		}
		assertEquals(0, pager.getCurrentItem());
		// ViewPager keeps by default one page on either side of the current one, so at most three
		// children may remain.
		assertTrue(pager.getChildCount() + " pages", pager.getChildCount() <= 3);
	}

	@Test
	public void slideShow() throws Exception {
		// fastSlideShow has set the interval to 1 s; the show starts on photo A.
		mixi_DisplayImageSlideShow slides = (mixi_DisplayImageSlideShow) AppHost.start(fastSlideShow());
		assertEquals(BLUE, slideColor(slides));
		// 800 ms is less than one interval, so A is still shown. Each further second moves one
		// step: red at 1800, green at 2800, and blue at 3800 as the show wraps round to the first
		// photo.
		idleFor(800);
		assertEquals(BLUE, slideColor(slides));
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			idleFor(1000);
			seen.add(slideColor(slides));
		}
		assertEquals(List.of(RED, GREEN, BLUE), seen);
	}

	@Test
	public void aTapEndsTheSlideShowInOneViewerOnThePhotoShown() throws Exception {
		// The normal interval is 2500 ms, so one idleFor(2500) is one step, from A to B.
		mixi_DisplayImage3 viewer = viewer(0);
		viewer.findViewById(R.id.slideshow_btn).performClick();
		mixi_DisplayImageSlideShow slides = (mixi_DisplayImageSlideShow) next(mixi_DisplayImageSlideShow.class);
		idleFor(2500);
		assertEquals(RED, slideColor(slides));
		tap(slides.getWindow().getDecorView());
		mixi_DisplayImage3 back = (mixi_DisplayImage3) next(mixi_DisplayImage3.class);
		// A null here means the tap started only one viewer.
		assertNull("a second viewer", AppHost.waitForNextActivity(300));
		waitFor(() -> dateText(back).equals("2012年05月03日 (木) 10:15"));
	}

	@Test
	public void aSlideShowBackFromHomeGoesOnInOrderAndATapOpensThePhotoShown() throws Exception {
		ActivityController<mixi_DisplayImageSlideShow> show = Robolectric.buildActivity(mixi_DisplayImageSlideShow.class, fastSlideShow()).setup();
		// With the 1 s interval one second is one step, from blue A to red B.
		idleFor(1000); // one step, an odd number
		assertEquals(RED, slideColor(show.get()));
		// Resuming after Home moves on one step to green C instead of starting again from A; one
		// more second wraps round to A, and a tap opens A's viewer.
		show.pause().stop().restart().resume(); // Home, then back
		assertEquals(GREEN, slideColor(show.get()));
		idleFor(1000);
		assertEquals(BLUE, slideColor(show.get()));
		tap(show.get().getWindow().getDecorView());
		mixi_DisplayImage3 back = (mixi_DisplayImage3) next(mixi_DisplayImage3.class);
		waitFor(() -> dateText(back).equals("2012年05月03日 (木) 12:15"));
	}

	@Test
	public void favourites() throws Exception {
		// Cell 1 is photo B. Each press of the favourite button toggles its row in favorite_album:
		// added, removed, then added again.
		mixi_DisplayImage3 viewer = viewer(1);
		View fav = viewer.findViewById(R.id.add_fav_btn);
		fav.performClick();
		waitFor(() -> rows(viewer, "select * from favorite_album where id = ?", photoB.getPath()) == 1);
		fav.performClick();
		// A null argument array is passed as no bind arguments, so this counts every favourite
		// row.
		waitFor(() -> rows(viewer, "select * from favorite_album", (String[]) null) == 0);
		fav.performClick();
		waitFor(() -> rows(viewer, "select * from favorite_album where id = ?", photoB.getPath()) == 1);

		viewer.findViewById(R.id.back_btn).performClick();
		mixi_Device3 grid = (mixi_Device3) next(mixi_Device3.class);
		waitFor(() -> photoCells(grid).size() == 3);
		// The right bar button opens the pulldown; its favourite entry filters the grid down to
		// favourite photos only.
		grid.findViewById(R.id.bar_right_btn).performClick();
		grid.findViewById(R.id.pulldown_fav_btn).performClick();
		waitFor(() -> photoCells(grid).size() == 1);
		// A cell's ID is the path of the photo it shows.
		assertEquals(photoB.getPath(), photoCells(grid).get(0).ID);
	}

	@Test
	public void rotatePhoto() throws Exception {
		// Menu item 6 turns the photo a quarter turn, both in the media store's orientation column
		// and in the file's EXIF tag.
		mixi_DisplayImage3 viewer = viewer(0);
		selectMenu(viewer, 6);
		assertEquals(90, mediaOrientation(photoA));
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(photoA.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.gallery);
		AppHost.settle(200);
		// After one quarter turn the bitmap shown must be taller than wide; four turns leave it
		// wider than tall again, as rotationTurnsAQuarterEachTimeAndComesRound checks.
		Bitmap shown = shownBitmap(pager);
		assertTrue(shown.getWidth() + "x" + shown.getHeight(), shown.getHeight() > shown.getWidth());
	}

	@Test
	public void changeDateMovesThePhotoInTheGrid() throws Exception {
		// From 2011-08-17 09:00 the three presses give 2012-07-17 10:00, a Tuesday, which the
		// header shows as 火.
		mixi_DisplayImage3 viewer = viewer(2); // 2011-08-17 09:00:00
		selectMenu(viewer, 4);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof DateTimePickDialog);
		assertEquals("2011", ((EditText) picker.findViewById(R.id.year_edt)).getText().toString());
		press(picker.findViewById(R.id.year_plus_btn)); // 2012
		press(picker.findViewById(R.id.month_minus_btn)); // July
		press(picker.findViewById(R.id.hour_plus_btn)); // 10 o'clock
		picker.findViewById(R.id.ok_btn).performClick();
		waitFor(() -> dateText(viewer).equals("2012年07月17日 (火) 10:00"));
		// The new date is written to the file as EXIF DateTimeOriginal in the yyyy:MM:dd HH:mm:ss
		// form.
		assertEquals("2012:07:17 10:00:00", new ExifInterface(photoC.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));

		viewer.findViewById(R.id.back_btn).performClick();
		mixi_Device3 grid = (mixi_Device3) next(mixi_Device3.class);
		waitFor(() -> photoCells(grid).size() == 3);
		// July 2012 is newer than A and B (May 2012), so C moves to the first grid cell, under a
		// date cell for the 17th of July.
		assertEquals(photoC.getPath(), photoCells(grid).get(0).ID);
		assertEquals("17", ((TextView) firstDateCell(grid).findViewById(R.id.date_day)).getText().toString());
		assertEquals("7月", ((TextView) firstDateCell(grid).findViewById(R.id.date_month)).getText().toString());
	}

	@Test
	public void setAsWallpaperAndSendToAnEditor() throws Exception {
		mixi_DisplayImage3 viewer = viewer(0);
		// Menu item 3 asks for the wallpaper; the confirm dialog's positive button sets it, which
		// PhoneWallpaper records.
		selectMenu(viewer, 3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> PhoneWallpaper.bitmap != null);
		assertEquals(BLUE, centre(PhoneWallpaper.bitmap));
		assertEquals(viewer.getString(R.string.set_wallpaper_finish), ShadowToast.getTextOfLatestToast());

		ViewPager pager = (ViewPager) viewer.findViewById(R.id.gallery);
		swipe(pager, -1);
		frames(viewer, 600);
		tap(shownImage(pager)); // brings back the menus the swipe hid
		// Menu item 9 sends the photo now shown (B) to another app, started for a result.
		selectMenu(viewer, 9);
		Intent send = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(photoB), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// back from the editor the screen is built again on the photo sent, and a tap still selects it
		Field instr = Activity.class.getDeclaredField("mInstrumentation");
		instr.setAccessible(true);
		android.app.Instrumentation phone = (android.app.Instrumentation) instr.get(viewer);
		phone.callActivityOnPause(viewer);
		phone.callActivityOnStop(viewer);
		phone.callActivityOnRestart(viewer);
		phone.callActivityOnStart(viewer);
		shadowOf(viewer).receiveResult(send, Activity.RESULT_OK, null);
		phone.callActivityOnResume(viewer);
		waitFor(() -> dateText(viewer).equals("2012年05月03日 (木) 10:15"));
		tap(shownImage((ViewPager) viewer.findViewById(R.id.gallery)));
		// check_count counts the checked photos; one tap after the rebuild checks exactly one.
		assertEquals("1", ((TextView) viewer.findViewById(R.id.check_count)).getText().toString());
	}

	@Test
	public void deleteFromTheViewer() throws Exception {
		// Cell 1 is photo B. Deleting it leaves two pages and the viewer on A.
		mixi_DisplayImage3 viewer = viewer(1);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.gallery);
		tap(shownImage(pager)); // selects the photo: sort mode with its album tiles
		waitFor(() -> deleteTile(viewer) != null);
		tap(deleteTile(viewer));
		clickChoice(1); // delete the file
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !photoB.exists() && ((ViewPager) viewer.findViewById(R.id.gallery)).getAdapter().getCount() == 2);
		// The file's row in the media store must go with the file.
		assertEquals(0, mediaRows(photoB));
		assertEquals(viewer.getString(R.string.delete_photo), ShadowToast.getTextOfLatestToast());
		assertTrue(photoA.exists() && photoC.exists());
		waitFor(() -> dateText(viewer).equals("2012年05月03日 (木) 12:15")); // the header names the photo now shown
	}

	@Test
	public void archiveFromTheGridSortMode() throws Exception {
		// foldersort turns on sort mode, where a tap checks a cell instead of opening it. Cell 2
		// is photo C, and checkID holds the checked paths.
		mixi_Device3 grid = openGrid();
		grid.findViewById(R.id.foldersort).performClick();
		tap(photoCells(grid).get(2));
		waitFor(() -> gridDeleteTile(grid) != null && grid.checkID.size() == 1);
		tap(gridDeleteTile(grid));
		clickChoice(0); // archive
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> photoCells(grid).size() == 2);
		// Archiving hides C from the grid, but the file and its media store row stay, and the
		// exclusion table gains a row for its path.
		assertFalse(ids(photoCells(grid)).contains(photoC.getPath()));
		assertTrue(photoC.exists());
		assertEquals(1, mediaRows(photoC));
		assertTrue(rows(grid, "select * from exclusion where id = ?", photoC.getPath()) > 0);
	}

	@Test
	public void albumViewerPrintTilePrintsTheCheckedPhoto() throws Exception {
		// Only B and C are filed into the family album, and the viewer opens on B, its first cell.
		mixi_DisplayImageAlbum3 viewer = albumViewer(photoB, photoC);
		tap(shownImage((ViewPager) viewer.findViewById(R.id.gallery))); // selects the photo: sort mode with its album tiles
		waitFor(() -> printTile(viewer) != null);
		tap(printTile(viewer));
		assertTrue(next(PrintPreviewActivity.class).isFinishing()); // the first print goes through the guide
		// The preview started first finishes at once and starts the print guide; the guide is set
		// to page index 2 without animation before its ok button is pressed.
		Activity guide = next(PrintExplainActivity.class);
		((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(2, false);
		guide.findViewById(R.id.ok_btn).performClick();
		Activity preview = next(PrintPreviewActivity.class);
		// The shared checked list must hold only B's path, and the preview counts one photo.
		assertEquals(List.of(photoB.getPath()), mixi_Statics.checkID);
		assertEquals("1", ((TextView) preview.findViewById(R.id.count)).getText().toString());
	}

	// ---------------------------------------------------------------- the rules they rest on

	@Test
	public void slideShowOldestFirstAndATouchReturnsToThePhotoOnScreen() throws Exception {
		// Starting on B with oldest first, the order is C, B, A, so the show goes B (red), A
		// (blue), wraps to C (green), then B again; one more step gives A.
		mixi_DisplayImage3 viewer = viewer(1);
		selectMenu(viewer, 10); // order
		clickChoice(0); // oldest first
		viewer.findViewById(R.id.slideshow_btn).performClick();
		mixi_DisplayImageSlideShow slides = (mixi_DisplayImageSlideShow) next(mixi_DisplayImageSlideShow.class);
		List<Integer> seen = new ArrayList<>();
		seen.add(slideColor(slides));
		for (int i = 0; i < 3; i++) {
			idleFor(2500); // the normal interval
			seen.add(slideColor(slides));
		}
		assertEquals(List.of(RED, BLUE, GREEN, RED), seen);
		idleFor(2500);
		assertEquals(BLUE, slideColor(slides));
		long t = SystemClock.uptimeMillis();
		// A bare ACTION_DOWN on the window ends the show, and the viewer opens on the photo then
		// shown, A at 12:15.
		slides.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		mixi_DisplayImage3 back = (mixi_DisplayImage3) next(mixi_DisplayImage3.class);
		waitFor(() -> dateText(back).equals("2012年05月03日 (木) 12:15"));
	}

	@Test
	public void dateChangeKeepsTheDayValidAndRefusesYearsTheAppCannotHold() throws Exception {
		// Day 3 minus three gives 2, 1, then wraps to 31 in May. Each month change then clamps the
		// day to the new month's length: April 30, February 2012 29, February 2011 28.
		mixi_DisplayImage3 viewer = viewer(0); // 2012-05-03 12:15:00
		selectMenu(viewer, 4);
		Dialog picker = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 3; i++) press(picker.findViewById(R.id.day_minus_btn)); // 2, 1, then round to 31
		assertEquals("31", field(picker, R.id.day_edt));
		press(picker.findViewById(R.id.month_minus_btn)); // April has 30 days
		assertEquals("30", field(picker, R.id.day_edt));
		press(picker.findViewById(R.id.month_minus_btn));
		press(picker.findViewById(R.id.month_minus_btn)); // February of a leap year
		assertEquals("29", field(picker, R.id.day_edt));
		press(picker.findViewById(R.id.year_minus_btn)); // 2011 is not a leap year
		assertEquals("28", field(picker, R.id.day_edt));
		picker.findViewById(R.id.ok_btn).performClick();
		waitFor(() -> dateText(viewer).equals("2011年02月28日 (月) 12:15"));

		// the picker opens on the photo's new date; 1999 is before the years the app holds
		selectMenu(viewer, 4);
		// The picker opens on the date just saved. Twelve year-minus presses from 2011 give 1999,
		// which the ok button refuses with a toast and no change to the file.
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals("2011/2/28", field(again, R.id.year_edt) + "/" + field(again, R.id.month_edt) + "/" + field(again, R.id.day_edt));
		for (int i = 0; i < 12; i++) press(again.findViewById(R.id.year_minus_btn));
		again.findViewById(R.id.ok_btn).performClick();
		// Runs the main looper so the refusal's toast is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(viewer.getString(R.string.date_limit_error), ShadowToast.getTextOfLatestToast());
		assertEquals("2011:02:28 12:15:00", new ExifInterface(photoA.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));

		// cancel changes nothing
		selectMenu(viewer, 4);
		// The hour is changed and then cancelled; after the settle the header and the EXIF date
		// must still be the saved ones.
		Dialog third = ShadowDialog.getLatestDialog();
		press(third.findViewById(R.id.hour_plus_btn));
		third.findViewById(R.id.cancel_btn).performClick();
		AppHost.settle(200);
		assertEquals("2011年02月28日 (月) 12:15", dateText(viewer));
		assertEquals("2011:02:28 12:15:00", new ExifInterface(photoA.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
	}

	/** A photo taken after 2020 keeps its own date, and the picker moves it on to this year but no further. */
	@Test
	public void aPhotoFromAfter2020KeepsItsDateAndThePickerGoesUpToThisYear() throws Exception {
		// thisYear is taken from the test's own clock. Dating C to 1 January of last year makes it
		// the newest photo, so it becomes cell 0.
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		ExifInterface exif = new ExifInterface(photoC.getPath());
		exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, (thisYear - 1) + ":01:01 00:01:00");
		exif.saveAttributes();
		mixi_DisplayImage3 viewer = viewer(0);
		assertTrue(dateText(viewer), dateText(viewer).startsWith((thisYear - 1) + "年01月01日"));
		selectMenu(viewer, 4);
		Dialog picker = ShadowDialog.getLatestDialog();
		// The first press reaches this year and the second stays there, since the picker goes no
		// further than the current year.
		press(picker.findViewById(R.id.year_plus_btn));
		press(picker.findViewById(R.id.year_plus_btn));
		assertEquals(String.valueOf(thisYear), field(picker, R.id.year_edt));
		picker.findViewById(R.id.ok_btn).performClick();
		waitFor(() -> dateText(viewer).startsWith(thisYear + "年01月01日"));
		assertEquals(thisYear + ":01:01 00:01:00", new ExifInterface(photoC.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
	}

	@Test
	public void rotationTurnsAQuarterEachTimeAndComesRound() throws Exception {
		// Cell 1 is photo B. Each quarter turn adds 90 modulo 360 (90, 180, 270, 0), with the
		// matching EXIF orientation, and the pager stays on page 1.
		mixi_DisplayImage3 viewer = viewer(1);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.gallery);
		int[] exif = { ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270,
				ExifInterface.ORIENTATION_NORMAL };
		for (int i = 0; i < 4; i++) {
			selectMenu(viewer, 6);
			assertEquals((i + 1) * 90 % 360, mediaOrientation(photoB));
			assertEquals(exif[i], new ExifInterface(photoB.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
			assertEquals(1, pager.getCurrentItem());
		}
		AppHost.settle(200);
		Bitmap shown = shownBitmap(pager);
		// After a full turn the bitmap is wide again and still shows B's red.
		assertTrue(shown.getWidth() > shown.getHeight());
		assertEquals(RED, centre(shown));
	}

	@Test
	public void archiveFromTheViewerHidesThePhotoButKeepsTheFile() throws Exception {
		// Cell 2 is C, the last page. Once it is archived the pager holds two pages and shows B,
		// the new last one.
		mixi_DisplayImage3 viewer = viewer(2);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.gallery);
		tap(shownImage(pager));
		waitFor(() -> deleteTile(viewer) != null);
		tap(deleteTile(viewer));
		clickChoice(0); // archive
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ((ViewPager) viewer.findViewById(R.id.gallery)).getAdapter().getCount() == 2);
		assertTrue(photoC.exists());
		assertEquals(1, mediaRows(photoC));
		assertTrue(rows(viewer, "select * from exclusion where id = ?", photoC.getPath()) > 0);
		viewer.findViewById(R.id.add_fav_btn).performClick(); // acts on the photo now shown, the new last
		waitFor(() -> rows(viewer, "select * from favorite_album where id = ?", photoB.getPath()) == 1);

		viewer.findViewById(R.id.back_btn).performClick();
		mixi_Device3 grid = (mixi_Device3) next(mixi_Device3.class);
		waitFor(() -> photoCells(grid).size() == 2);
		// Back in the grid only A and B remain, newest first.
		assertEquals(List.of(photoA.getPath(), photoB.getPath()), ids(photoCells(grid)));
	}

	@Test
	public void archiveOfTheLastTwoPhotosFromTheViewerLeavesItOnThePhotoBefore() throws Exception {
		// B is checked on page 1, then C on page 2, so two photos are archived together and only A
		// is left.
		mixi_DisplayImage3 viewer = viewer(1);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.gallery);
		tap(shownImage(pager));
		waitFor(() -> deleteTile(viewer) != null);
		swipe(pager, -1);
		waitFor(() -> pager.getCurrentItem() == 2);
		frames(viewer, 600); // the page scrolls into view
		tap(shownImage(pager)); // the last photo too
		assertEquals("2", ((TextView) viewer.findViewById(R.id.check_count)).getText().toString());
		tap(deleteTile(viewer));
		clickChoice(0); // archive
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ((ViewPager) viewer.findViewById(R.id.gallery)).getAdapter().getCount() == 1);
		viewer.findViewById(R.id.add_fav_btn).performClick(); // acts on the one photo left
		waitFor(() -> rows(viewer, "select * from favorite_album where id = ?", photoA.getPath()) == 1);
	}

	@Test
	public void deleteFromTheGridAfterBackAndCancelLeaveThePhoto() throws Exception {
		// Cell 0, photo A, is checked in sort mode. Choice 2 leaves the delete menu, and choice 1
		// followed by the negative button cancels the delete.
		mixi_Device3 grid = openGrid();
		grid.findViewById(R.id.foldersort).performClick();
		tap(photoCells(grid).get(0));
		waitFor(() -> gridDeleteTile(grid) != null && grid.checkID.size() == 1);
		tap(gridDeleteTile(grid));
		clickChoice(2); // back
		tap(gridDeleteTile(grid));
		clickChoice(1); // delete the file
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// After a short settle the file and all three cells must still be there; only the positive
		// button below deletes A.
		AppHost.settle(300);
		assertTrue(photoA.exists());
		assertEquals(3, photoCells(grid).size());

		tap(gridDeleteTile(grid));
		clickChoice(1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !photoA.exists() && photoCells(grid).size() == 2);
		assertEquals(0, mediaRows(photoA));
		assertEquals(List.of(photoB.getPath(), photoC.getPath()), ids(photoCells(grid)));
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Stands in for the phone's wallpaper service: Robolectric's own wallpaper shadow cannot load on this SDK
	 * (it names an API 36 class). Keeps the bitmap the app sets.
	 */
	@Implements(WallpaperManager.class)
	public static class PhoneWallpaper {
		static Bitmap bitmap;

		@Resetter
		public static void reset() {
			bitmap = null;
		}

		/**
		 * Robolectric runs this in place of WallpaperManager.setBitmap, so the bitmap is only kept
		 * here.
		 */
		@Implementation
		protected void setBitmap(Bitmap b) {
			bitmap = b;
		}
	}

	/** The app's static state as a new process has it: recorded before the first test, put back before each later one. */
	private static Map<Field, Object> initialStatics;
	/**
	 * The first test's external storage directory; every later test points the environment back at
	 * it.
	 */
	private static File sdcard;

	/**
	 * On the first call it loads every compiled class under the two package roots and records each
	 * static field's starting value, then returns without restoring anything. Collections and maps
	 * are recorded as ArrayList or HashMap copies, so the app's later changes cannot reach the
	 * snapshot. Final fields of other types are left out, since they cannot be set again. On later
	 * calls it puts each recorded value back, points external storage at the first test's card and
	 * empties it.
	 */
	@SuppressWarnings("unchecked")
	private static void freshProcess() throws Exception {
		if (initialStatics == null) {
			sdcard = Environment.getExternalStorageDirectory();
			initialStatics = new HashMap<>();
			File root = new File("target/classes");
			// target/classes is resolved against the working directory, so the tests must run from
			// the module's root.
			for (String pkg : new String[] { "com/privinex", "com/cf" }) {
				try (Stream<Path> files = Files.walk(new File(root, pkg).toPath())) {
					for (Path f : (Iterable<Path>) files::iterator) {
						String name = root.toPath().relativize(f).toString();
						if (!name.endsWith(".class")) continue;
						try {
							// Cutting the six characters of ".class" and turning slashes into dots
							// gives the binary name: "com/privinex/piqup/A$B.class" becomes
							// "com.privinex.piqup.A$B". Passing true runs the static initialisers,
							// so the values read are the ones a new process starts with.
							Class<?> cls = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), true, ViewerTest.class.getClassLoader());
							for (Field field : cls.getDeclaredFields()) {
								if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
								field.setAccessible(true);
								Object value = field.get(null);
								if (value instanceof Collection) value = new ArrayList<Object>((Collection<?>) value);
								else if (value instanceof Map) value = new HashMap<Object, Object>((Map<?, ?>) value);
								else if (Modifier.isFinal(field.getModifiers())) continue;
								initialStatics.put(field, value);
							}
						} catch (Throwable e) {
							// a class that cannot load holds no state
						}
					}
				}
			}
			return;
		}
		// A collection or map is refilled in place when the field is final or holds something
		// other than a plain ArrayList or HashMap, so every holder of that object sees the reset.
		// Any other non-final field gets a new copy of the snapshot instead.
		for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
			Field field = e.getKey();
			Object now = field.get(null), initial = e.getValue();
			boolean fin = Modifier.isFinal(field.getModifiers());
			if (initial instanceof Collection && now instanceof Collection && (fin || now.getClass() != ArrayList.class)) {
				((Collection<Object>) now).clear();
				((Collection<Object>) now).addAll((Collection<?>) initial);
			} else if (initial instanceof Map && now instanceof Map && (fin || now.getClass() != HashMap.class)) {
				((Map<Object, Object>) now).clear();
				((Map<Object, Object>) now).putAll((Map<?, ?>) initial);
			} else if (!fin) {
				// A copy is assigned, not the snapshot itself, so the app's changes never reach
				// the recorded values.
				if (initial instanceof Collection) initial = new ArrayList<Object>((Collection<?>) initial);
				else if (initial instanceof Map) initial = new HashMap<Object, Object>((Map<?, ?>) initial);
				// A field whose type cannot take the ArrayList or HashMap copy, for example one
				// declared as another collection class, is skipped. A null is still set, and
				// primitives take the boxed value.
				if (initial != null && !field.getType().isPrimitive() && !field.getType().isInstance(initial)) continue;
				field.set(null, initial);
			}
		}
		// the app's constants hold the first test's storage paths: every test uses that card, emptied
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		wipe(sdcard);
	}

	/**
	 * Deletes depth first, so each directory is empty before its own delete. The directory passed
	 * in is kept, and listFiles returning null (not a directory, or unreadable) deletes nothing.
	 */
	private static void wipe(File dir) {
		File[] files = dir.listFiles();
		if (files != null) for (File f : files) {
			if (f.isDirectory()) wipe(f);
			f.delete();
		}
	}

	/** From the launcher to the device grid, answering the start-up's one-time dialogs with OK as StartApp does. */
	private mixi_Device3 openGrid() throws Exception {
		// Polls for up to 30 s of wall time. Each pass runs the main looper, then starts any
		// screen the app asked for or else presses OK on a dialog. Once the grid shows photo cells
		// and 300 ms pass with neither, the grid is taken as settled; quietSince of 0 means that
		// quiet spell has not begun.
		Activity screen = AppHost.start(AppHost.launcherIntent());
		long quietSince = 0;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				screen = AppHost.start(next);
				quietSince = 0;
			} else if (answerDialog()) {
				quietSince = 0;
			} else if (screen instanceof mixi_Device3 && !photoCells(screen).isEmpty()) {
				if (quietSince == 0) quietSince = System.currentTimeMillis();
				else if (System.currentTimeMillis() - quietSince > 300) break;
			}
			// Gives the app's background threads real time to work between polls.
			Thread.sleep(20);
		}
		assertEquals(3, photoCells(screen).size());
		return (mixi_Device3) screen;
	}

	/** Taps the grid's n-th photo and opens the viewer it starts. */
	/** The viewer on the first photo, the fast interval (1 s) chosen from its menu, then its slide show button: the show's start. */
	private Intent fastSlideShow() throws Exception {
		// Menu item 2 picks the interval and choice 2 the fast one. The show's intent is returned
		// without being started, so each caller can start it through AppHost or through an
		// ActivityController of its own.
		mixi_DisplayImage3 viewer = viewer(0);
		selectMenu(viewer, 2); // slide show interval
		clickChoice(2); // fast: 1 s
		viewer.findViewById(R.id.slideshow_btn).performClick();
		Intent show = AppHost.waitForNextActivity(3000);
		assertEquals(mixi_DisplayImageSlideShow.class.getName(), show.getComponent().getClassName());
		return show;
	}

	/**
	 * The grid lists newest first, so n picks A, B or C. A non-empty date header is the sign that
	 * the viewer has loaded its photo.
	 */
	private mixi_DisplayImage3 viewer(int n) throws Exception {
		mixi_Device3 grid = openGrid();
		tap(photoCells(grid).get(n));
		mixi_DisplayImage3 viewer = (mixi_DisplayImage3) next(mixi_DisplayImage3.class);
		waitFor(() -> dateText(viewer).length() > 0);
		return viewer;
	}

	/** Files the photos into the family album as a sort does, opens it from the album tab and taps its first photo. */
	private mixi_DisplayImageAlbum3 albumViewer(File... photos) throws Exception {
		// Each photo gets an album_family row holding its path and the 14 digits after "IMG_",
		// e.g. "20120503101500" for B.
		mixi_Device3 grid = openGrid();
		for (File p : photos)
			((PiqupApplication) grid.getApplication()).getDB().execSQL("insert into album_family values (?,'','',?,'','','')",
					new Object[] { p.getPath(), p.getName().substring(4, 18) });
		// The album screen's tiles are polled until the family album's tile is drawn, and the
		// album's grid until it shows one cell per photo filed.
		grid.findViewById(R.id.album).performClick();
		Activity albums = next(mixi_Album.class);
		List<GridAlbumSelect> tiles = new ArrayList<>();
		waitFor(() -> {
			tiles.clear();
			collect(albums.getWindow().getDecorView(), GridAlbumSelect.class, tiles);
			tiles.removeIf(t -> t.getInfo() == null || !"album_family".equals(t.getInfo().album_id));
			return !tiles.isEmpty();
		});
		tap(tiles.get(0).findViewById(R.id.image));
		Activity album = next(mixi_Album_Directory3.class);
		List<GridAlbum2> cells = new ArrayList<>();
		waitFor(() -> {
			cells.clear();
			collect(album.getWindow().getDecorView(), GridAlbum2.class, cells);
			cells.removeIf(c -> c.info == null || c.info.ID.isEmpty());
			return cells.size() == photos.length;
		});
		tap(cells.get(0));
		mixi_DisplayImageAlbum3 viewer = (mixi_DisplayImageAlbum3) next(mixi_DisplayImageAlbum3.class);
		waitFor(() -> dateText(viewer).length() > 0);
		return viewer;
	}

	/** Starts the screen the app asked for, which must be of class cls. */
	private static Activity next(Class<?> cls) throws Exception {
		// Waits up to 3 s for the app to ask for a screen and fails if none comes or if it is of
		// another class.
		Intent next = AppHost.waitForNextActivity(3000);
		assertNotNull("no screen started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return AppHost.start(next);
	}

	/**
	 * The latest dialog may already be dismissed, so only a showing AlertDialog with a positive
	 * button is answered. The result tells openGrid that something happened, which restarts its
	 * quiet timer.
	 */
	private static boolean answerDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) != null) {
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			return true;
		}
		return false;
	}

	/**
	 * Clicks a row of the latest dialog's list, then runs the main looper so the app's handler
	 * acts before the caller checks.
	 */
	private static void clickChoice(int which) {
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu as the activity builds it; selects the item with the given id. */
	private static void selectMenu(Activity a, int id) {
		// The menu is built anew on each call, so visibility reflects the activity's current
		// state. The selection handler is called directly, with no menu on screen.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertNotNull("menu item " + id, item);
		assertTrue(item.isVisible());
		a.onOptionsItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String field(Dialog d, int id) {
		return ((EditText) d.findViewById(id)).getText().toString();
	}

	/**
	 * The viewer's header date; an empty text means the photo has not loaded yet.
	 */
	private static String dateText(Activity viewer) {
		return ((TextView) viewer.findViewById(R.id.date)).getText().toString();
	}

	/**
	 * Keeps cells with a path and a visible photo view, in view-tree order, which the tests take
	 * as the grid's order; cells showing only a date are left out.
	 */
	private static List<GridCheckSheetButton3> photoCells(Activity a) {
		List<GridCheckSheetButton3> out = new ArrayList<>();
		collect(a.getWindow().getDecorView(), GridCheckSheetButton3.class, out);
		out.removeIf(c -> c.ID == null || c.ID.isEmpty() || c.grid_view.getVisibility() != View.VISIBLE);
		return out;
	}

	/**
	 * The first cell in view-tree order whose date view is visible; it fails if there is none.
	 */
	private static GridCheckSheetButton3 firstDateCell(Activity a) {
		List<GridCheckSheetButton3> out = new ArrayList<>();
		collect(a.getWindow().getDecorView(), GridCheckSheetButton3.class, out);
		out.removeIf(c -> c.date_view.getVisibility() != View.VISIBLE);
		return out.get(0);
	}

	private static List<String> ids(List<GridCheckSheetButton3> cells) {
		List<String> out = new ArrayList<>();
		for (GridCheckSheetButton3 c : cells) out.add(c.ID);
		return out;
	}

	/**
	 * The first album tile with a visible delete button, or null until sort mode shows one, so
	 * callers can poll it with waitFor.
	 */
	private static GridDeviceTagDisplayImage2 deleteTile(Activity a) {
		List<GridDeviceTagDisplayImage2> out = new ArrayList<>();
		collect(a.getWindow().getDecorView(), GridDeviceTagDisplayImage2.class, out);
		out.removeIf(t -> t.delete.getVisibility() != View.VISIBLE);
		return out.isEmpty() ? null : out.get(0);
	}

	/**
	 * Like deleteTile, but for the album viewer's tile with a visible print button.
	 */
	private static GridDeviceTagDisplayImageAlbum2 printTile(Activity a) {
		List<GridDeviceTagDisplayImageAlbum2> out = new ArrayList<>();
		collect(a.getWindow().getDecorView(), GridDeviceTagDisplayImageAlbum2.class, out);
		out.removeIf(t -> t.findViewById(R.id.print).getVisibility() != View.VISIBLE);
		return out.isEmpty() ? null : out.get(0);
	}

	/**
	 * Like deleteTile, but for the device grid's sort-mode tiles.
	 */
	private static GridDeviceTagDevice2 gridDeleteTile(Activity a) {
		List<GridDeviceTagDevice2> out = new ArrayList<>();
		collect(a.getWindow().getDecorView(), GridDeviceTagDevice2.class, out);
		out.removeIf(t -> t.delete.getVisibility() != View.VISIBLE);
		return out.isEmpty() ? null : out.get(0);
	}

	@SuppressWarnings("unchecked")
	private static <T> void collect(View v, Class<T> cls, List<T> out) {
		// Pre-order walk: a parent is added before its children, so lists come out in tree order.
		if (cls.isInstance(v)) out.add((T) v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, out);
	}

	/**
	 * Counts the rows the query returns on the app's own database, closing the cursor even if
	 * counting throws.
	 */
	private static int rows(Activity a, String sql, String... args) {
		Cursor c = ((PiqupApplication) a.getApplication()).getDB().rawQuery(sql, args);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Counts the media store rows whose _data column equals the photo's path.
	 */
	private int mediaRows(File photo) {
		Cursor c = host.media.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[] { photo.getPath() }, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Reads the orientation column of the photo's media store row, and fails if there is no such
	 * row.
	 */
	private int mediaOrientation(File photo) {
		Cursor c = host.media.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "orientation" }, "_data = ?",
				new String[] { photo.getPath() }, null);
		try {
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/**
	 * Polls the condition through AppHost for up to five seconds and fails the test with "timed
	 * out" if it never holds.
	 */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		assertTrue("timed out", AppHost.waitUntil(cond, 5000));
	}

	/** Lets ms of app time pass on the main looper (delayed posts, animations). */
	private static void idleFor(long ms) {
		// Moves the paused main looper's clock on by ms, running every post that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The screen's frames for ms of app time: the looper runs and the window is drawn, as scrolls need. */
	private static void frames(Activity a, long ms) {
		// Steps of 16 ms, about 60 frames a second; 600 ms gives 38 steps, or 608 ms. The window
		// must already be laid out, since createBitmap rejects a width or height of zero.
		View decor = a.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (long t = 0; t < ms; t += 16) {
			idleFor(16);
			decor.draw(new android.graphics.Canvas(screen));
		}
	}

	/** A finger's tap: down and up, then the double-tap wait so a single tap is confirmed. */
	private static void tap(View v) {
		// Touches at (5, 5) in the view's own coordinates. The 400 ms idle runs past the 300 ms
		// double-tap timeout, so gesture detectors report a single tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		idleFor(400);
	}

	/** A short press and release on a button that reacts to the touch itself. */
	private static void press(View v) {
		// Runs only the posts already due instead of waiting 400 ms, so several presses in a row
		// stay quick.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger's swipe to the next (-1) or previous (+1) page. */
	private static void swipe(ViewPager pager, int dir) {
		// Ten drags of a fifteenth of the width move two thirds of a page, 480 px on a 720 px
		// pager. A negative drag moves the content left, toward the next page, and the last 500 ms
		// let the pager settle.
		pager.beginFakeDrag();
		for (int i = 0; i < 10; i++) {
			pager.fakeDragBy(dir * pager.getWidth() / 15f);
			idleFor(10);
		}
		pager.endFakeDrag();
		idleFor(500);
	}

	/** Two fingers spreading from gap to spread pixels apart around the view's middle. */
	private static void pinch(View v, float gap, float spread) {
		// The first finger goes down at cx - gap/2 and the second at pointer index 1. Ten moves
		// widen the gap linearly to spread, 32 px a move for 380 to 700, within 310 ms. Both
		// fingers then lift, the second first.
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[0].id = 0;
		props[1].id = 1;
		props[0].toolType = props[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - gap / 2, cy, 0));
		float d = gap;
		v.dispatchTouchEvent(twoFingers(t, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, cx, cy, d));
		for (int i = 1; i <= 10; i++) {
			d = gap + (spread - gap) * i / 10;
			v.dispatchTouchEvent(twoFingers(t, 10 + i * 20, MotionEvent.ACTION_MOVE, props, cx, cy, d));
		}
		v.dispatchTouchEvent(twoFingers(t, 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, cx, cy, d));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 310, MotionEvent.ACTION_UP, cx - d / 2, cy, 0));
	}

	/**
	 * Two finger pointers placed symmetrically about (cx, cy), d pixels apart horizontally, at
	 * time down + after.
	 */
	private static MotionEvent twoFingers(long down, long after, int action, MotionEvent.PointerProperties[] props, float cx, float cy, float d) {
		MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
		a.x = cx - d / 2;
		b.x = cx + d / 2;
		a.y = b.y = cy;
		a.pressure = b.pressure = a.size = b.size = 1;
		return MotionEvent.obtain(down, down + after, action, 2, props, new MotionEvent.PointerCoords[] { a, b }, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * The drawable resource the image's drawable was made from, read through Robolectric's shadow.
	 */
	private static int resId(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** How many rows of the drawn view show the photo (its middle column is not the black background). */
	private static int photoRows(View v) {
		// The bitmap is filled with black first, so parts the view leaves transparent count as
		// background; only the middle column is scanned.
		Bitmap drawn = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		drawn.eraseColor(Color.BLACK);
		v.draw(new android.graphics.Canvas(drawn));
		int rows = 0;
		for (int y = 0; y < drawn.getHeight(); y++) if (drawn.getPixel(drawn.getWidth() / 2, y) != Color.BLACK) rows++;
		return rows;
	}

	/** The full screen page of the photo the pager is on. */
	private static ZoomableImageView currentImage(ZoomableDeviceActivity zoom) {
		// Pages lie side by side, so the page whose left edge equals the pager's scroll offset is
		// the one on screen. It fails while the pager is between pages.
		int left = zoom.pager.getScrollX();
		for (int i = 0; i < zoom.pager.getChildCount(); i++) {
			View child = zoom.pager.getChildAt(i);
			if (child.getLeft() == left) return (ZoomableImageView) child;
		}
		throw new AssertionError("no page at " + left);
	}

	/** The viewer's image on the page the pager is on. */
	private static ImageView shownImage(ViewPager pager) {
		// When no page lines up, the error lists each child's left edge and width to show how far
		// the pager is from a page.
		int left = pager.getScrollX();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == left) return (ImageView) page.findViewById(R.id.image);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pager.getChildCount(); i++) sb.append(pager.getChildAt(i).getLeft()).append("/").append(pager.getChildAt(i).getWidth()).append(" ");
		throw new AssertionError("no page at " + left + " item " + pager.getCurrentItem() + " children " + sb);
	}

	/**
	 * Expects the image to hold a BitmapDrawable; the cast fails for any other drawable.
	 */
	private static Bitmap shownBitmap(ViewPager pager) {
		return ((BitmapDrawable) shownImage(pager).getDrawable()).getBitmap();
	}

	private static int shownColor(ViewPager pager) {
		return centre(shownBitmap(pager));
	}

	/** The colour in the middle of the slide show's visible image. */
	private static int slideColor(mixi_DisplayImageSlideShow slides) {
		// The ViewFlipper's current child is the slide on screen.
		ImageView shown = (ImageView) ((ViewFlipper) slides.findViewById(R.id.layoutswitcher)).getCurrentView();
		return centre(((BitmapDrawable) shown.getDrawable()).getBitmap());
	}

	/** The sample colour nearest to the bitmap's middle pixel (JPEG shifts colours a little). */
	private static int centre(Bitmap bmp) {
		// The nearest sample by squared RGB distance wins, which must be under 4800, i.e. an
		// average of 40 a channel. Example: (65, 135, 205) is 25 + 25 + 25 = 75 from BLUE and far
		// from the others, so BLUE is returned.
		int p = bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
		int best = 0;
		long bestD = Long.MAX_VALUE;
		for (int c : new int[] { BLUE, RED, GREEN }) {
			long d = (long) Math.pow(Color.red(c) - Color.red(p), 2) + (long) Math.pow(Color.green(c) - Color.green(p), 2)
					+ (long) Math.pow(Color.blue(c) - Color.blue(p), 2);
			if (d < bestD) {
				bestD = d;
				best = c;
			}
		}
		assertTrue("colour " + Integer.toHexString(p), bestD < 40 * 40 * 3);
		return best;
	}
}
