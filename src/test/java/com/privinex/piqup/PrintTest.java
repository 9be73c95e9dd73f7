/*
 * Robolectric tests that walk the app from its launcher through the splash dialogs to the photo
 * grid, pick photos, pass the print guide and preview, run the upload service by hand and check
 * what lands on a local replacement print server. Helpers share the host field, whose server and
 * photo folder the flow reads and which the @After method stops. A test chains startToGrid,
 * choosePhotosAndTapPrint, either throughTheGuide or a direct preview start, confirmUpload, run
 * and nextScreen. Failure cases stop the server or feed it non-JPEG data, then go through
 * retryDialogAfterFailure. Static app state is read and written across screens:
 * mixi_Statics.checkID, PrintUploadService.failed_list and NetPrint.getOrderKey().
 */
package com.privinex.piqup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.privinex.netprintjapan.NetPrint;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.mixi.mixi_Statics;
import com.privinex.piqup.photoprint.AfterUploadActivity;
import com.privinex.piqup.photoprint.JsClass;
import com.privinex.piqup.photoprint.PrintExplainActivity;
import com.privinex.piqup.photoprint.PrintPreviewActivity;
import com.privinex.piqup.photoprint.SkeletonPopup;
import com.privinex.piqup.service.PrintUploadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import host.ReplacementServer;

/** Printing the chosen photos through NetPrint (guide, preview, background upload, order page). */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
	/**
	 * Set by each test that needs the app and its server; onlyJpegPhotosArePrinted never sets it.
	 */
	private AppHost host;
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopHost() {
		// The null check covers tests that run without a host.
		if (host != null) host.stop();
	}

	/** Launcher → Splash and its one-time dialogs → mixi_Device3. */
	private mixi_Device3 startToGrid() throws Exception {
		AppHost.start(AppHost.launcherIntent());
		// No screen follows within 3 s because splash waits on its one-time dialog, which is
		// accepted next.
		assertNull(AppHost.waitForNextActivity(3000));
		AlertDialog once = (AlertDialog) ShadowDialog.getLatestDialog();
		once.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting the dialog lets splash move on; the activity it starts within 5 s is taken as
		// the grid.
		Activity grid = AppHost.start(AppHost.waitForNextActivity(5000));
		AppHost.settle(500);
		AlertDialog firstRun = (AlertDialog) ShadowDialog.getLatestDialog();
		// If no new dialog appeared, getLatestDialog still returns the earlier one, so only a
		// different dialog that is still showing is accepted.
		if (firstRun != once && firstRun.isShowing()) firstRun.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle(1500);
		return (mixi_Device3) grid;
	}

	/** On the grid: the upload mode button, a tap on n photos of this test's folder, then the print tile of the album bar. */
	private Intent choosePhotosAndTapPrint(final mixi_Device3 grid, final int n) throws Exception {
		final List<View> cells = new ArrayList<View>();
		// The list is refilled on every poll and holds the matching cells when the wait ends; it
		// fails after 10 s with fewer than n.
		waitFor(() -> photoCells(grid, host.photos, cells) >= n, 10000);
		grid.findViewById(R.id.upload_btn).performClick();
		idle(3000);
		// Taps the first n matching cells in grid order; each tap idles 500 ms so it is not merged
		// into a double tap.
		for (View cell : cells.subList(0, n)) tap(cell);
		// Each tap must add exactly one id, so n taps give n selected ids.
		assertEquals(n, grid.checkID.size());
		tap(grid.uploadIcon);
		// Returns the screen the print tile starts, or null if none starts within 2 s.
		return AppHost.waitForNextActivity(2000);
	}

	/** The first time: the preview hands over to the guide; its back key returns to the preview. */
	private PrintPreviewActivity throughTheGuide(Intent toPreview) throws Exception {
		Activity first = AppHost.start(toPreview);
		// The first preview finishes at once and hands over to the guide while the guide has not
		// been seen.
		assertTrue(first.isFinishing());
		Intent toGuide = AppHost.waitForNextActivity(1000);
		assertEquals(PrintExplainActivity.class.getName(), toGuide.getComponent().getClassName());
		Activity guide = AppHost.start(toGuide);
		assertEquals(3, ((ViewPager) guide.findViewById(R.id.viewpager)).getAdapter().getCount());
		// Only the key-down event is sent; it is enough for the guide to start the preview again.
		guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return (PrintPreviewActivity) AppHost.start(AppHost.waitForNextActivity(1000));
	}

	/** The preview's upload button and its confirmation; returns the service start it sends. */
	private Intent confirmUpload(PrintPreviewActivity preview) {
		preview.findViewById(R.id.upload_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the confirm click so the service start is queued before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return startedService(PrintUploadService.class);
	}

	/** Runs a started service as Android does. */
	private PrintUploadService run(Intent service) {
		// create() and then startCommand with flags 0 and start id 1; returning the instance lets
		// a test read its foreground notifications.
		return Robolectric.buildService(PrintUploadService.class, service).create().startCommand(0, 1).get();
	}

	private Intent startedService(Class<? extends Service> cls) {
		Intent next;
		// Each queued start is consumed, and starts of other services are dropped on the way; null
		// means none matched.
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			if (cls.getName().equals(next.getComponent().getClassName())) return next;
		}
		return null;
	}

	/** Waits (the upload keeps 4 s between its notifications) until the service has started the next screen. */
	private Intent nextScreen(Class<? extends Activity> expected, long ms) throws Exception {
		Intent next = AppHost.waitForNextActivity(ms);
		// A null here means the expected screen did not start within ms.
		assertNotNull(next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The order's folder on the print server once it holds count images. */
	private File orderWith(String key, int count) {
		File dir = new File(host.server.dataDir, "netprint/" + key);
		// Counts only .jpg names, so the committed marker is not counted; two photos give 1.jpg
		// and 2.jpg, a count of 2.
		assertEquals(count, dir.list((d, name) -> name.endsWith(".jpg")).length);
		return dir;
	}

	/** Fills cells with the grid's cells showing a photo of folder (the grid keeps earlier tests' photos too); returns how many. */
	private static int photoCells(mixi_Device3 grid, File folder, List<View> cells) {
		List<View> all = new ArrayList<View>();
		// Collects every GridCheckSheetButton3 under the grid list, at any depth.
		find(grid.findViewById(R.id.view_list), GridCheckSheetButton3.class, all);
		cells.clear();
		for (View cell : all) {
			String id = ((GridCheckSheetButton3) cell).ID;
			// A cell counts only if its thumbnail is shown and its ID is a path whose parent
			// folder equals folder.
			if (cell.findViewById(R.id.thumbnail).isShown() && id != null && new File(id).getParentFile().equals(folder)) cells.add(cell);
		}
		return cells.size();
	}

	private static void waitFor(Callable<Boolean> done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.call() && System.currentTimeMillis() < end) AppHost.settle(50);
		// The condition is checked once more after the deadline, so one met just at the end still
		// passes.
		assertTrue("waited " + ms + " ms", done.call());
	}

	private static void idle(long ms) {
		// Moves the main looper's clock ahead by ms and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void find(View v, Class<?> cls, List<View> into) {
		// Depth-first and includes v itself.
		if (cls.isInstance(v)) into.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), cls, into);
		}
	}

	/** A finger's tap (down, up, then the double-tap wait). */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at (5, 5) with no meta state, both with the same down time t.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// Waits past the double-tap window so the tap is handled as a single one.
		idle(500);
	}

	@Test
	public void twoPhotosFromTheGridArePrintedAsOneOrder() throws Exception {
		host = new AppHost(null, 1L << 30);
		mixi_Device3 grid = startToGrid();
		Intent toPreview = choosePhotosAndTapPrint(grid, 2);
		// Copies the selection now so the later byte comparisons use the order the photos were
		// tapped in.
		List<String> chosen = new ArrayList<String>(grid.checkID);
		PrintPreviewActivity preview = throughTheGuide(toPreview);
		// The count label shows both chosen photos.
		assertEquals("2", ((TextView) preview.findViewById(R.id.count)).getText().toString());
		WebView menu = (WebView) preview.findViewById(R.id.m_webview);
		// The print menu is a page served by the local server on port 8765.
		assertEquals("http://127.0.0.1:8765/print_top.html", shadowOf(menu).getLastLoadedUrl());
		Object js = shadowOf(menu).getJavascriptInterface("JsClass");
		assertTrue(js instanceof JsClass);
		// Both JsClass methods carry @JavascriptInterface, which a WebView requires before page
		// script may call them.
		assertNotNull(JsClass.class.getMethod("getPrintMenuData", String.class, boolean.class, boolean.class).getAnnotation(JavascriptInterface.class));
		assertNotNull(JsClass.class.getMethod("setFinish").getAnnotation(JavascriptInterface.class));

		run(confirmUpload(preview));
		// Starting the upload first sends the user back to the grid.
		assertEquals(mixi_Device3.class.getName(), AppHost.waitForNextActivity(1000).getComponent().getClassName());
		// The 20 s wait covers the upload's 4 s pauses between notifications.
		Activity popup = AppHost.start(nextScreen(SkeletonPopup.class, 20000));
		String key = NetPrint.getOrderKey();
		// The order folder is named by the key NetPrint kept, and both photos are in it.
		File order = orderWith(key, 2);
		assertTrue(new File(order, "committed").isFile());
		// Photos are stored as 1.jpg, 2.jpg in selection order, byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(chosen.get(0)).toPath()), Files.readAllBytes(new File(order, "1.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(new File(chosen.get(1)).toPath()), Files.readAllBytes(new File(order, "2.jpg").toPath()));

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting the popup's dialog finishes the popup and opens the order page.
		assertTrue(popup.isFinishing());
		Activity page = AppHost.start(nextScreen(AfterUploadActivity.class, 1000));
		assertEquals("http://127.0.0.1:8765/netprint/order?orderkey=" + key,
				shadowOf((WebView) page.findViewById(R.id.m_webview)).getLastLoadedUrl());
		// The server logged two posts under /printlog/send.
		assertEquals(2, host.server.receivedUnder("/printlog/send").size());

		// the order's finish returns to a fresh grid: the old task with the grid under the order page goes
		((AfterUploadActivity) page).setFinish();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Masking with both flags checks that each one is set, whatever other flags the intent
		// carries.
		int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		// Both flags mean the grid starts in a new task that replaces the old one.
		assertEquals(task, nextScreen(mixi_Device3.class, 1000).getFlags() & task);
	}

	/** Only .jpg/.jpeg names are printed: the preview drops the others, and with none left it refuses to upload. */
	@Test
	public void onlyJpegPhotosArePrinted() throws Exception {
		// The check ignores case: an upper-case .JPG passes.
		assertTrue(Util.isJpeg("/a/IMG_1.JPG"));
		assertTrue(Util.isJpeg("/a/IMG_2.jpeg"));
		assertFalse(Util.isJpeg("/a/IMG_3.png"));
		// Only the last extension counts, so .jpg.gif is rejected; a name with no extension is
		// rejected too.
		assertFalse(Util.isJpeg("/a/IMG_4.jpg.gif"));
		assertFalse(Util.isJpeg("/a/IMG_5"));
		// Marks the guide as seen so the preview stays open rather than handing over to the guide.
		app.getSharedPreferences(Def.SP_NETPRINT_GUIDE, Context.MODE_PRIVATE).edit().putBoolean(Def.SP_NETPRINT_GUIDE, true).commit();
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Mixed");
		File jpeg = AppHost.samplePhoto(dir, "20120503101500", Color.RED);
		File png = png(new File(dir, "IMG_20120503111500.png"));
		Intent print = new Intent(app, PrintPreviewActivity.class).putExtra("device", true).putExtra("individual", true);

		// The preview reads its photos from the static checkID list, so the test sets it directly.
		mixi_Statics.checkID = new ArrayList<String>(Arrays.asList(png.getPath(), jpeg.getPath()));
		PrintPreviewActivity mixed = (PrintPreviewActivity) AppHost.start(print);
		// Of one PNG and one JPEG, only the JPEG is counted.
		assertEquals("1", ((TextView) mixed.findViewById(R.id.count)).getText().toString());

		mixi_Statics.checkID = new ArrayList<String>(Arrays.asList(png.getPath()));
		PrintPreviewActivity none = (PrintPreviewActivity) AppHost.start(print);
		none.findViewById(R.id.upload_btn).performClick();
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.print_err_not_selected), shadowOf(refused).getMessage().toString());
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Refusing the upload starts no service and leaves the preview open.
		assertNull(startedService(PrintUploadService.class));
		assertFalse(none.isFinishing());
	}

	/**
	 * Writes a 64×48 green PNG; the tests use it for a .png name and also for a .jpg name holding
	 * PNG data.
	 */
	private static File png(File f) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Waits for the upload's partial-failure notification, taps it and returns the grid's retry dialog it opens. */
	private AlertDialog retryDialogAfterFailure(final PrintUploadService upload) throws Exception {
		// A one-slot array lets the lambda keep the notification it last read.
		final Notification[] failed = new Notification[1];
		// Polls the service's last foreground notification until its ticker ends with the
		// partial-failure suffix, for up to 20 s.
		waitFor(() -> (failed[0] = shadowOf(upload).getLastForegroundNotification()) != null
				&& failed[0].tickerText.toString().endsWith("\u4e00\u90e8\u5931\u6557"), 20000);
		shadowOf(Looper.getMainLooper()).idle();
		// Drops every queued activity start so the next one read is the start this notification
		// triggers.
		while (shadowOf(app).getNextStartedActivity() != null) { }
		failed[0].contentIntent.send();
		Intent toGrid = AppHost.waitForNextActivity(1000);
		// The tapped notification opens the grid with the failed status.
		assertEquals(PrintUploadService.PRINT_SERVICE_FAILED, toGrid.getStringExtra(PrintUploadService.PRINT_SERVICE_STATUS));
		AppHost.start(toGrid);
		AppHost.settle(500);
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		// Once the grid has run for 500 ms, its latest dialog must carry the upload-failed
		// message.
		assertEquals(app.getString(R.string.netprint_upload_failed), shadowOf(retry).getMessage().toString());
		return retry;
	}

	/**
	 * The line drops after the first photo: nothing is committed, the failure notification opens the grid's retry
	 * dialog, and the retry posts only the missing photo into the same order and commits it.
	 */
	@Test
	public void failedPostIsRetriedIntoTheSameOrderAndCommitted() throws Exception {
		host = new AppHost(null, 1L << 30);
		app.getSharedPreferences(Def.SP_NETPRINT_GUIDE, Context.MODE_PRIVATE).edit().putBoolean(Def.SP_NETPRINT_GUIDE, true).commit();
		mixi_Device3 grid = startToGrid();
		PrintPreviewActivity preview = (PrintPreviewActivity) AppHost.start(choosePhotosAndTapPrint(grid, 2));
		// The service keeps uploading in the background after run returns, so the test polls the
		// server's folder.
		PrintUploadService upload = run(confirmUpload(preview));
		final File root = new File(host.server.dataDir, "netprint");
		// Stopping the server right after 1.jpg lands makes the second post fail.
		waitFor(() -> new File(root, NetPrint.getOrderKey() + "/1.jpg").isFile(), 15000);
		host.server.stop();
		String key = NetPrint.getOrderKey();
		// failed_list is static and, here, holds only the second chosen photo.
		waitFor(() -> PrintUploadService.failed_list.size() == 1, 15000);
		assertEquals(Arrays.asList(grid.checkID.get(1)), PrintUploadService.failed_list);
		// The new server uses the same data folder, so the half-filled order survives; assigning
		// it to host.server lets stopHost stop it.
		host.server = new ReplacementServer(host.server.dataDir);
		host.server.start();
		AlertDialog retry = retryDialogAfterFailure(upload);
		// A partial upload leaves the order uncommitted.
		assertFalse(new File(root, key + "/committed").exists());

		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent resend = startedService(PrintUploadService.class);
		// The retry start carries CONTINUE_FLG set to true.
		assertTrue(resend.getBooleanExtra(PrintUploadService.CONTINUE_FLG, false));
		run(resend);
		nextScreen(SkeletonPopup.class, 20000);
		// The retry keeps the same order key, so the missing photo joins the first.
		assertEquals(key, NetPrint.getOrderKey());
		assertTrue(new File(orderWith(key, 2), "committed").isFile());
	}

	/**
	 * A photo named .jpg that holds no JPEG data passes the app's check but the print server refuses it; the retry
	 * dialog's "continue anyway" commits the order with the accepted photo and opens the order page.
	 */
	@Test
	public void refusedPhotoCanBeLeftOutAndTheOrderCommitted() throws Exception {
		// Both files are written before the host and app start, so the grid can show them.
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Print");
		AppHost.samplePhoto(dir, "20120503101500", Color.RED);
		png(new File(dir, "IMG_20120503121500.jpg"));
		host = new AppHost(dir, 1L << 30);
		app.getSharedPreferences(Def.SP_NETPRINT_GUIDE, Context.MODE_PRIVATE).edit().putBoolean(Def.SP_NETPRINT_GUIDE, true).commit();
		mixi_Device3 grid = startToGrid();
		PrintPreviewActivity preview = (PrintPreviewActivity) AppHost.start(choosePhotosAndTapPrint(grid, 2));
		// Both names end in .jpg, so the preview counts both.
		assertEquals("2", ((TextView) preview.findViewById(R.id.count)).getText().toString());
		PrintUploadService upload = run(confirmUpload(preview));
		AlertDialog retry = retryDialogAfterFailure(upload);
		// The server refused only the file holding PNG data.
		assertEquals(Arrays.asList(new File(dir, "IMG_20120503121500.jpg").getPath()), PrintUploadService.failed_list);
		String key = NetPrint.getOrderKey();
		// Only the real JPEG was stored, and the order is not yet committed.
		assertFalse(new File(orderWith(key, 1), "committed").exists());

		// The neutral button commits what was accepted instead of retrying.
		retry.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		nextScreen(AfterUploadActivity.class, 1000);
		assertTrue(new File(orderWith(key, 1), "committed").isFile());
	}
}
