package com.privinex.piqup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.MediaStoreProvider;
import host.ReplacementServer;

/**
 * The host's part under Robolectric, for the start command and the tests: the media store stand-in over a
 * folder of photos, free space on the storage, the replacement server, and the launcher's intent.
 * It creates nothing the app should create itself.
 */
public class AppHost {
	public MediaStoreProvider media;
	public ReplacementServer server;
	public File photos;

	/** Registers the stand-ins; photos null makes a few small sample JPEGs in the camera folder. */
	public AppHost(File photoFolder, long freeBytes) throws Exception {
		photos = photoFolder;
		if (photos == null) {
			photos = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
			// Two photos fall on one day and one falls a year earlier, so the grid shows two date
			// headings. The reddish and bluish colours are what the wallpaper test tells apart.
			samplePhoto(photos, "20120503101500", Color.rgb(200, 80, 60));
			samplePhoto(photos, "20120503121500", Color.rgb(60, 140, 200));
			samplePhoto(photos, "20110817090000", Color.rgb(90, 180, 90));
		}
		// The same figures go to external storage, the data partition and the files directory, so
		// free space is the same whichever one the app measures.
		for (File root : new File[] { Environment.getExternalStorageDirectory(), Environment.getDataDirectory(),
				RuntimeEnvironment.getApplication().getFilesDir() }) {
			// ShadowStatFs counts in 4096-byte blocks. For example, 1L << 30 bytes gives 262144
			// blocks free of 524288 in all, so each storage reads as half full. freeBytes must
			// stay below 4 TiB, or blocks * 2 overflows an int.
			int blocks = (int) (freeBytes / 4096);
			ShadowStatFs.registerStats(root, blocks * 2, blocks, blocks);
		}
		// "media" is MediaStore's authority, so MediaStore.Images URIs from the app reach this
		// provider.
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		media.scan(photos);
		server = new ReplacementServer(new File(RuntimeEnvironment.getApplication().getCacheDir(), "server"));
		server.start();
	}

	/** A small JPEG in folder photos whose EXIF date is date (yyyyMMddHHmmss). */
	public static File samplePhoto(File photos, String date, int color) throws Exception {
		photos.mkdirs();
		// Tests read the date back out of the "IMG_<date>.jpg" name, so the name and the EXIF date
		// must agree.
		File f = new File(photos, "IMG_" + date + ".jpg");
		Bitmap bmp = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ExifInterface exif = new ExifInterface(f.getAbsolutePath());
		// The name's 14 digits become EXIF "yyyy:MM:dd HH:mm:ss". For example, 20120503101500
		// becomes "2012:05:03 10:15:00". A shorter date throws StringIndexOutOfBoundsException.
		exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, date.substring(0, 4) + ":" + date.substring(4, 6) + ":"
				+ date.substring(6, 8) + " " + date.substring(8, 10) + ":" + date.substring(10, 12) + ":" + date.substring(12));
		exif.saveAttributes();
		return f;
	}

	public void stop() {
		server.stop();
	}

	/** The intent Android's launcher sends: MAIN/LAUNCHER to the manifest's launcher activity. */
	public static Intent launcherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		// This throws if the manifest declares no launcher activity. NEW_TASK matches how the
		// launcher starts an app.
		return main.setClassName(app, found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/** Starts the activity an intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws ClassNotFoundException {
		// The intent must name a component. An implicit intent fails here.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper and waits for background work until the next activity is started or ms pass. */
	public static Intent waitForNextActivity(long ms) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Work posted to the main looper runs first. The sleep gives background threads real
			// time, which is why the deadline uses the wall clock.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(20);
		}
		return null;
	}

	/** Runs the main looper and waits for background work until done holds, or ms pass; returns done's last answer. */
	public static boolean waitUntil(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		// One more check after the deadline, so a condition that came true during the last sleep
		// still counts.
		return done.getAsBoolean();
	}

	/** Runs the main looper and lets background work go on for ms. */
	public static void settle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Runs what background work posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What a person sees: each visible view's id and text. */
	public static String describe(View view) {
		StringBuilder sb = new StringBuilder();
		describe(view, sb, "");
		return sb.toString();
	}

	private static void describe(View v, StringBuilder sb, String indent) {
		// An invisible or gone view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		String id = "";
		if (v.getId() != View.NO_ID) {
			try {
				id = "#" + v.getResources().getResourceEntryName(v.getId());
			} catch (RuntimeException e) {
				id = "#" + v.getId();
			}
		}
		String text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? " \"" + ((TextView) v).getText() + "\"" : "";
		// A view with neither id nor text is left out, but its children are still walked.
		if (!id.isEmpty() || !text.isEmpty()) sb.append(indent).append(v.getClass().getSimpleName()).append(id).append(text).append('\n');
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) describe(g.getChildAt(i), sb, indent + "  ");
		}
	}

	/** Draws the activity's window into a PNG. */
	public static void screenshot(Activity activity, File png) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Before layout the decor can measure 0, and createBitmap rejects a zero size.
		Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	// ---- driving the screens as a person would (shared by the tests) ----

	/** Starts the activity an intent names as Android would: the one on top of stack pauses (and goes if finishing). */
	public static Activity open(List<ActivityController<? extends Activity>> stack, Intent intent) throws Exception {
		assertNotNull("no activity was started", intent);
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
			// The top screen is only paused and stopped unless it is finishing, so it stays below
			// the new one like Android's back stack.
			top.pause().stop();
			if (top.get().isFinishing()) {
				top.destroy();
				stack.remove(top);
			}
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		stack.add(c);
		return c.get();
	}

	/** Runs the main looper (its clock too, so animations end) until an activity is started or ms pass. */
	public static Intent next(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// idleFor moves the looper clock 50 ms each round, so delayed posts and animations
			// fire. Plain idle() would leave them waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(10);
		}
		return null;
	}

	/** The next started activity; an AlertDialog shown meanwhile (the start-up's one-time ones) is answered OK. */
	public static Intent nextOrAnswer(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Intent next = next(50);
			if (next != null) return next;
			Dialog d = ShadowDialog.getLatestDialog();
			// Any showing AlertDialog is answered, not only the start-up ones.
			if (d instanceof AlertDialog && d.isShowing()) positive();
		}
		return null;
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The positive button of the AlertDialog on screen. */
	public static void positive() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	/** A single tap (down, up, then the double-tap timeout) on a grid cell. */
	public static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// 400 ms passes the 300 ms double-tap timeout, so a gesture detector reports a confirmed
		// single tap.
		idle(400);
	}

	/** The device grid's photo cells (the date headings' empty cells left out). */
	public static List<View> photoCells(Activity grid) {
		List<View> cells = new ArrayList<View>();
		for (View cell : views(grid.findViewById(R.id.view_list), GridCheckSheetButton3.class)) {
			// Heading cells carry an empty ID.
			if (!((GridCheckSheetButton3) cell).ID.isEmpty()) cells.add(cell);
		}
		return cells;
	}

	public static List<View> views(View v, Class<?> cls) {
		List<View> out = new ArrayList<View>();
		collect(v, cls, out);
		return out;
	}

	public static void collect(View v, Class<?> cls, List<View> out) {
		// The root itself counts, and matches come depth-first in child order.
		if (cls.isInstance(v)) out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, out);
		}
	}
}
