/*
 * Robolectric tests that start the app from its launcher intent, go through the splash start-up to
 * the device grid, and check what the grid shows. Each test builds an AppHost with a photos folder
 * and a free-space figure, and the @After method stops it. The static helper startToGrid answers
 * the start-up's dialogs on the way to the grid, and visibleThumbnails counts the thumbnails
 * actually on screen. Further tests cover a hidden folder listed only by the media store, a reload
 * after a photo is deleted, a start stopped by too little free space, and Util's date and path
 * rules.
 */
package com.privinex.piqup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.mixi_Device3;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The app starts from its launcher and shows the phone's photos. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Set inside each test body; it stays null in utilDateAndPathRules, which builds no host, and
	 * the null check in stopHost allows for that.
	 */
	private AppHost host;

	@After
	public void stopHost() {
		if (host != null) host.stop();
	}

	/**
	 * Writes two sample photos with different timestamps and colours into DCIM/Trip on external
	 * storage and returns that folder, for use as the AppHost photos folder.
	 */
	private File twoPhotos() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
		AppHost.samplePhoto(dir, "20120503101500", Color.RED);
		AppHost.samplePhoto(dir, "20110817090000", Color.BLUE);
		return dir;
	}

	/** Launcher → Splash's start-up and its one-time dialog → mixi_Device3. */
	static Activity startToGrid() throws Exception {
		Activity splash = AppHost.start(AppHost.launcherIntent());
		assertTrue(splash instanceof Splash);
		// The start-up shows a one-time AlertDialog before moving on, and this waits up to 30 s
		// for it to appear.
		assertTrue(AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null, 30000));
		AlertDialog once = (AlertDialog) ShadowDialog.getLatestDialog();
		once.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Pressing OK lets Splash start the next activity, which is then started as the launcher
		// would.
		Activity grid = AppHost.start(AppHost.waitForNextActivity(30000));
		// Waiting for a dialog other than `once` means the grid's own first dialog gets answered,
		// not the one already clicked.
		assertTrue(AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != once, 30000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return grid;
	}

	/**
	 * Recursive count of views with id thumbnail. Any view that is not VISIBLE cuts off its whole
	 * subtree, so a thumbnail under a hidden parent counts as zero. For example, a list with two
	 * visible thumbnails and one GONE thumbnail gives 2.
	 */
	static int visibleThumbnails(View v) {
		if (v.getVisibility() != View.VISIBLE) return 0;
		int n = v.getId() == R.id.thumbnail ? 1 : 0;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += visibleThumbnails(((ViewGroup) v).getChildAt(i));
		}
		return n;
	}

	@Test
	public void launcherStartReachesTheDeviceGridWithThePhotos() throws Exception {
		// Free space is 1L << 30 bytes (1,073,741,824) here, enough to pass the start-up, while
		// tooLittleFreeSpaceStopsTheStartWithItsDialog passes 10L << 20.
		host = new AppHost(twoPhotos(), 1L << 30);
		Activity grid = startToGrid();
		assertTrue(grid instanceof mixi_Device3);
		View list = grid.findViewById(R.id.view_list);
		// Exactly two thumbnails are expected, one for each sample photo that twoPhotos wrote.
		assertTrue(AppHost.waitUntil(() -> visibleThumbnails(list) == 2, 30000));
		// The start-up is expected to leave the thumbnail cache directory under the external root.
		assertTrue(new File(Util.getExtRoot() + "/piqUp/images/.thum").isDirectory());
	}

	/** Photos the folder scan does not reach (a hidden folder) are listed from the media store. */
	@Test
	public void photosOnlyTheMediaStoreListsReachTheGrid() throws Exception {
		// The folder name starts with a dot, which keeps the folder scan out, so only the media
		// store can report this photo.
		File photo = AppHost.samplePhoto(new File(Environment.getExternalStorageDirectory(), "DCIM/.hidden"), "20120503101500", Color.RED);
		// a first start: no list database, and no list made in this process
		ExtDatabaseUtils.close();
		// The database is closed before its file is deleted, and the ParamCacheManager flags are
		// reset, so no state left in this process lets the start-up skip building the list.
		new File(Def.SD_DB_PATH, Def.SD_DB_NAME).delete();
		ParamCacheManager.setInitFlg(false);
		ParamCacheManager.clearLatestList();
		ParamCacheManager.setImageDirectories(null);
		host = new AppHost(photo.getParentFile(), 1L << 30);
		mixi_Device3 grid = (mixi_Device3) startToGrid();
		// Passes only when the grid's ID_list holds the photo's exact path and at least one
		// thumbnail is visible.
		assertTrue(AppHost.waitUntil(() -> grid.ID_list.contains(photo.getPath()) && visibleThumbnails(grid.findViewById(R.id.view_list)) > 0, 30000));
	}

	@Test
	public void photoDeletedFromTheFolderLeavesTheGridOnReload() throws Exception {
		File dir = twoPhotos();
		host = new AppHost(dir, 1L << 30);
		Activity grid = startToGrid();
		View list = grid.findViewById(R.id.view_list);
		// The wait's result is ignored; whatever count shows at that point becomes the baseline
		// for the check after the reload.
		AppHost.waitUntil(() -> visibleThumbnails(list) > 0, 30000);
		int before = visibleThumbnails(list);
		// Removes the 2011 sample photo, leaving only the 2012 one on disk.
		assertTrue(new File(dir, "IMG_20110817090000.jpg").delete());
		// Rescans the folder so the media store also drops the deleted file before the reload.
		host.media.scan(dir);
		// bar_right_btn is clicked before pulldown_reload_btn, and that order is what makes the
		// reload button work here.
		grid.findViewById(R.id.bar_right_btn).performClick();
		grid.findViewById(R.id.pulldown_reload_btn).performClick();
		// Expects exactly one fewer thumbnail than the baseline.
		assertTrue(AppHost.waitUntil(() -> visibleThumbnails(list) == before - 1, 30000));
	}

	@Test
	public void tooLittleFreeSpaceStopsTheStartWithItsDialog() throws Exception {
		// 10L << 20 is 10,485,760 bytes, far less than the 1L << 30 the other tests pass.
		host = new AppHost(twoPhotos(), 10L << 20);
		Activity splash = AppHost.start(AppHost.launcherIntent());
		// The splash reports the shortage with the dialog whose id is volume_nothing, shown
		// through the activity's dialog-id mechanism.
		assertTrue(AppHost.waitUntil(() -> shadowOf(splash).getLastShownDialogId() == R.id.volume_nothing, 30000));
		// No activity may be started after the dialog, so the start-up stops at Splash.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void utilDateAndPathRules() {
		// Converting a date string to a time and back must give the same 14-digit string.
		String dt = Util.time2dt(Util.dt2time("20120503101500"));
		assertEquals("20120503101500", dt);
		// Util.DATE_CANNOT_CALCULATE formats as 20000101000000.
		assertEquals("20000101000000", Util.time2dt(Util.DATE_CANNOT_CALCULATE));
		assertTrue(Util.isValidDate(Util.dt2time("20120503101500")));
		// A 2012 date counts as valid and a 1999 date does not.
		assertFalse(Util.isValidDate(Util.dt2time("19990101000000")));
		assertTrue(Util.SECRET_DIRECTORY.endsWith("/piqUp/images/.secret/"));
		assertTrue(Util.SECRET_PASS_TXT.startsWith(Util.SECRET_DIRECTORY));
		// checkStr rejects both the empty string and null.
		assertFalse(Util.checkStr(""));
		assertFalse(Util.checkStr(null));
	}
}
