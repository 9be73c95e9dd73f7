/*
 * Drives the album screens end to end under Robolectric. Each test starts at the launcher, walks
 * to the device grid, and then taps, drags and swipes its way through real activity starts,
 * checking both what the screens show and which rows the database holds. All the helpers follow
 * one rhythm. An action posts work, `pass` advances the main looper in app time while background
 * threads run in real time, `until` polls a condition, and `next` picks up the activity the app
 * started. `setUp` wipes process-wide caches and the app's storage folder so each test starts
 * fresh, and `tearDown` stops the host.
 */
package com.privinex.piqup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.privinex.piqup.mixi.AlbumInfo;
import com.privinex.piqup.mixi.GridAlbum2;
import com.privinex.piqup.mixi.GridAlbumSelect;
import com.privinex.piqup.mixi.GridDeviceTagAlbum2;
import com.privinex.piqup.mixi.GridDeviceTagDevice2;
import com.privinex.piqup.mixi.GridDeviceTagDisplayImage2;
import com.privinex.piqup.mixi.mixi_Album;
import com.privinex.piqup.mixi.mixi_Album_Directory3;
import com.privinex.piqup.mixi.mixi_Album_new;
import com.privinex.piqup.mixi.mixi_Album_setting;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.mixi.mixi_DisplayImage3;
import com.privinex.piqup.mixi.mixi_DisplayImageAlbum3;
import com.privinex.piqup.mixi.mixi_DisplayImageAlbumSlideShow;
import com.privinex.piqup.mixi.mixi_Statics;
import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.ExtSecretDatabaseUtils;
import com.privinex.piqup.manager.ParamCacheManager;

/**
 * Albums: the album list, creating an album, sorting photos into albums, an album's contents and
 * its settings, each from the app's start as the app joins the screens; then the rules they rest on.
 * The sample photos: 20120503121500 blue (newest), 20120503101500 red, 20110817090000 green.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlbumTest {
	/**
	 * Photo names double as dates. `photoPath` turns each into IMG_<date>.jpg in the host's photo
	 * folder, and `ids` orders by date descending, so an album holding all three reads BLUE, RED,
	 * GREEN.
	 */
	private static final String BLUE = "20120503121500", RED = "20120503101500", GREEN = "20110817090000";
	/**
	 * Made anew in every `setUp` and stopped in `tearDown`. The tests use its photo folder and its
	 * media scanner.
	 */
	private AppHost host;
	/** The default albums' names as the list shows them. */
	private String FAV, FAMILY, FOOD, KIDS, DECO, ARCHIVE;

	/**
	 * Runs before each test; everything below it relies on the app's storage and static state
	 * being empty.
	 */
	@Before
	public void setUp() throws Exception {
		// Each test is a fresh start of the app: the process-wide state the previous test left goes, and so does
		// the app's folder on the storage (its paths are fixed when the app's classes load, in the first test's storage).
		ExtDatabaseUtils.close();
		ExtSecretDatabaseUtils.close();
		// Removes the database's parent folder recursively, so databases and files from the
		// previous test are gone before the app is launched again.
		delete(new File(Def.SD_DB_PATH).getParentFile());
		ParamCacheManager.clearLatestList();
		ParamCacheManager.clearGridCache();
		ParamCacheManager.setImageDirectories(null);
		ParamCacheManager.setInitFlg(false);
		ParamCacheManager.resetTimeExpired();
		// The static lists and the saved list position are reset by hand as well, since they
		// outlive one activity and would otherwise carry over into the next test.
		mixi_Statics.Initialize();
		mixi_Statics.thumList = new HashMap<String, String>();
		mixi_Statics.listposition = 0;
		host = new AppHost(null, 1L << 30);
		Application app = RuntimeEnvironment.getApplication();
		// Default album names are read from resources, so the assertions follow whatever strings
		// the build's locale supplies.
		FAV = app.getString(R.string.favorite_album2);
		FAMILY = app.getString(R.string.table_name_family);
		FOOD = app.getString(R.string.table_name_food);
		KIDS = app.getString(R.string.table_name_kids);
		DECO = app.getString(R.string.decome_album);
		ARCHIVE = app.getString(R.string.archive);
	}

	@After
	public void tearDown() {
		// Stops the host created in `setUp`, once per test.
		host.stop();
	}

	// ---- jobs ----

	@Test
	public void albumTabListsAlbumsWithCountsAndDraggedOrderSurvivesRestart() throws Exception {
		final mixi_Device3 dev = device();
		// Creates the album the way the app stores one: the name "@@" plus its UTF-8 URL encoding,
		// and its own table Ttravel.
		DatabaseHelper.create_newalbum(dev.db, "@@" + URLEncoder.encode("旅行", "utf-8"), "Ttravel", "");
		fill(dev.db, "Ttravel", BLUE, RED);
		fill(dev.db, "album_family", GREEN);

		Activity album = openAlbumTab(dev);
		// Each tile reads name:count. The count is the number of rows in the album's table: two in
		// Ttravel, one in album_family, none elsewhere.
		assertEquals(Arrays.asList(FAV + ":0", "旅行:2", FAMILY + ":1", FOOD + ":0", KIDS + ":0", DECO + ":0", ARCHIVE + ":0"), shown(album));

		// Dropping the travel album onto the KIDS tile moves it to KIDS's place (index 4). The
		// tiles between its old place (index 1) and there each move up one.
		drag(album, tile(album, "旅行"), tile(album, KIDS));
		assertEquals(Arrays.asList(FAV + ":0", FAMILY + ":1", FOOD + ":0", KIDS + ":0", "旅行:2", DECO + ":0", ARCHIVE + ":0"), shown(album));

		// The order is written off the main thread, so the test waits until album_order holds one
		// row for each of the seven tiles.
		until("the order saved", () -> DatabaseHelper.getAlbumOrder(dev.db).size() == 7);
		// A second launch reads the same database, so it must rebuild the dragged order rather
		// than the default one.
		Activity again = openAlbumTab(device());
		assertEquals(shown(album), shown(again));
	}

	@Test
	public void newAlbumButtonSavesNamedAlbumAndRefusesEmptyName() throws Exception {
		Activity album = openAlbumTab(device());
		album.findViewById(R.id.new_album_btn).performClick();
		mixi_Album_new create = (mixi_Album_new) next();

		// Saving with an empty name must show the toast, start no activity, and leave album_table
		// at its four rows.
		create.findViewById(R.id.save_btn).performClick();
		pass(300);
		assertEquals("アルバム名を入力してください", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		assertEquals(4, count(create.db, "select * from album_table"));

		((EditText) create.findViewById(R.id.album_name_edt)).setText("旅行 2012");
		// A valid name saves the album and returns to the album list, where the new album appears
		// empty.
		create.findViewById(R.id.save_btn).performClick();
		Activity list = albumList(next());
		assertTrue(shown(list).contains("旅行 2012:0"));
	}

	@Test
	public void sortModeFilesPhotosIntoAlbumUndoesAndMakesNewAlbumFromSelection() throws Exception {
		final mixi_Device3 dev = device();
		// Sort mode shows the album bar along the device grid; its first tile carries a visible
		// upload view.
		sortMode(dev);
		assertEquals(View.VISIBLE, cells(dev.findViewById(R.id.device_album), GridDeviceTagDevice2.class).get(0).upload.getVisibility());
		List<View> photos = photoCells(dev);
		tap(photos.get(0));
		tap(photos.get(1));
		GridDeviceTagDevice2 family = sortTile(dev, FAMILY);
		// Tapping an album tile files every selected photo into it, in the background. The tile's
		// count and the toast follow once the rows are in.
		tap(family);
		until("filing", () -> count(dev.db, "select * from album_family") == 2);
		assertEquals("2", family.cnt.getText().toString());
		assertEquals(dev.getString(R.string.sort_result, FAMILY), ShadowToast.getTextOfLatestToast());

		dev.findViewById(R.id.undo).performClick();
		// Undo asks first; only the positive answer takes the two rows out again.
		answer(AlertDialog.BUTTON_POSITIVE);
		until("undo", () -> count(dev.db, "select * from album_family") == 0);
		assertEquals("0", family.cnt.getText().toString());

		tap(photos.get(2));
		// Of the bar's tiles, only the one whose new_album view is visible starts creating an
		// album from the current selection.
		for (View v : cells(dev.findViewById(R.id.device_album), GridDeviceTagDevice2.class))
			if (v.findViewById(R.id.new_album).getVisibility() == View.VISIBLE) tap(v);
		Activity create = next();
		((EditText) create.findViewById(R.id.album_name_edt)).setText("運動会");
		create.findViewById(R.id.save_btn).performClick();
		// Saving the new album returns to the device screen rather than the album list.
		assertTrue(next() instanceof mixi_Device3);
		String table = tableOf(dev.db, "@@" + URLEncoder.encode("運動会", "utf-8"));
		// The grid lists newest first, so its third cell is GREEN. That photo is the only row in
		// the new album's table.
		assertEquals(Arrays.asList(photoPath(GREEN)), ids(dev.db, table));
	}

	@Test
	public void viewerSortBarFilesShownPhotoAndUndoTakesItOut() throws Exception {
		final mixi_Device3 dev = device();
		// Tapping the second cell (RED) opens the single-photo viewer.
		tap(photoCells(dev).get(1));
		final Activity viewer = next();
		assertTrue(viewer instanceof mixi_DisplayImage3);
		// Tapping the photo on screen brings up the viewer's sort bar. The extra 500 ms lets its
		// tiles settle before they are looked up by name.
		tap(page(viewer));
		until("the sort bar", () -> cells(viewer.getWindow().getDecorView(), GridDeviceTagDisplayImage2.class).size() > 0);
		pass(500);
		View food = null;
		for (View v : cells(viewer.getWindow().getDecorView(), GridDeviceTagDisplayImage2.class))
			if (FOOD.contentEquals(((TextView) v.findViewById(R.id.album_name)).getText())) food = v;
		tap(food);
		until("filing", () -> count(dev.db, "select * from album_food") == 1);
		// The viewer files only the photo it shows, the RED one from the second cell.
		assertEquals(Arrays.asList(photoPath(RED)), ids(dev.db, "album_food"));

		viewer.findViewById(R.id.undo).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		until("undo", () -> count(dev.db, "select * from album_food") == 0);
	}

	@Test
	public void albumTileOpensItsPhotosAndViewerSwipesGoesFullScreenAndSlideShow() throws Exception {
		mixi_Device3 dev = device();
		// Three photos are filed directly, so the album's grid and pager both hold three items.
		fill(dev.db, "album_family", BLUE, RED, GREEN);
		mixi_Album_Directory3 dir = openAlbum(openAlbumTab(dev), FAMILY);
		assertEquals(FAMILY, ((TextView) dir.findViewById(R.id.title_device_album)).getText().toString());
		List<View> cells = albumPhotoCells(dir);
		assertEquals(3, cells.size());

		tap(cells.get(0));
		Activity viewer = next();
		assertTrue(viewer instanceof mixi_DisplayImageAlbum3);
		pass(500);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.gallery);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		// A 400 px drag to the left pages forward once, from item 0 to item 1.
		swipe(viewer, pager, -400);
		assertEquals(1, pager.getCurrentItem());
		final Activity v = viewer;
		// The new page's bitmap loads in the background; `page` finds the view now at the screen's
		// left edge.
		until("the photo", () -> ((ImageView) page(v)).getDrawable() != null);

		viewer.findViewById(R.id.full_btn).performClick();
		Activity full = next();
		assertTrue(full instanceof ZoomableAlbumActivity);
		// Back is a down followed by an up. The viewer comes back as a newly started activity,
		// which is why `next` can pick it up.
		full.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		full.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		viewer = next();
		assertTrue(viewer instanceof mixi_DisplayImageAlbum3);
		viewer.findViewById(R.id.slideshow_btn).performClick();
		assertTrue(next() instanceof mixi_DisplayImageAlbumSlideShow);
	}

	@Test
	public void albumContentsRemovePhotoAndMovePhotosToAnotherAlbum() throws Exception {
		final mixi_Device3 dev = device();
		fill(dev.db, "album_kids", BLUE, RED, GREEN);
		fill(dev.db, "album_family", GREEN);
		mixi_Album_Directory3 dir = openAlbum(openAlbumTab(dev), KIDS);

		// Sort mode in an album lets cells be selected and shows a remove view on one tile of the
		// bar.
		dir.findViewById(R.id.foldersort).performClick();
		pass(300);
		tap(albumPhotoCells(dir).get(0));
		for (GridDeviceTagAlbum2 v : cells(dir.findViewById(R.id.device_album), GridDeviceTagAlbum2.class))
			if (v.remove != null && v.remove.getVisibility() == View.VISIBLE) tap(v);
		// Confirming the removal reloads the grid. BLUE, the first cell, is gone and RED and GREEN
		// stay.
		answer(AlertDialog.BUTTON_POSITIVE);
		final mixi_Album_Directory3 d = dir;
		until("the grid reload", () -> albumPhotoCells(d).size() == 2);
		assertEquals(Arrays.asList(photoPath(RED), photoPath(GREEN)), ids(dev.db, "album_kids"));

		dir.findViewById(R.id.album_setting).performClick();
		Activity settings = next();
		assertTrue(settings instanceof mixi_Album_setting);
		settings.findViewById(R.id.filemove_btn).performClick();
		pass(300);
		final Dialog move = ShadowDialog.getLatestDialog();
		assertTrue(move instanceof AlbumDataMoveDialog);
		Spinner to = (Spinner) move.findViewById(R.id.movetopath);
		// The move dialog's spinner starts with the other albums: FAMILY at position 0 and FOOD at
		// position 1.
		assertEquals(Arrays.asList(FAMILY, FOOD), Arrays.asList(to.getItemAtPosition(0), to.getItemAtPosition(1)));
		to.setSelection(0);
		move.findViewById(R.id.moveto_btn).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		// The move runs in the background; the dialog closing marks its end.
		until("the move", () -> !move.isShowing());
		assertEquals(dev.getString(R.string.album_data_move_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(dev.db, "select * from album_kids"));
		// album_family now holds GREEN twice, its own row plus the moved one. The distinct query
		// in `ids` collapses them, giving RED, GREEN.
		assertEquals(Arrays.asList(photoPath(RED), photoPath(GREEN)), ids(dev.db, "album_family"));
	}

	/** A video played from the video album is selected by sort mode's first tap on it. */
	@Test
	public void aVideoPlayedFromItsAlbumIsSelectedBySortModesFirstTap() throws Exception {
		// An empty .mp4 file, scanned into the media store, gives the video album something to
		// list.
		File clip = new File(host.photos, "clip.mp4");
		new FileOutputStream(clip).close();
		host.media.scan(host.photos);
		final mixi_Device3 dev = device();
		Activity album = openAlbumTab(dev);
		// The row is added after the album list was built. The video album's grid must still pick
		// it up when opened.
		dev.db.execSQL("insert into video_album_table values (?,'','',?,'','','')", new Object[] { clip.getPath(), BLUE });
		final mixi_Album_Directory3 dir = openAlbum(album, dev.getString(R.string.video_album));
		until("the video", () -> albumPhotoCells(dir).size() == 1);
		tap(albumPhotoCells(dir).get(0));
		// Outside sort mode, a tap hands the video to a viewer via ACTION_VIEW. Reading it from
		// the shadow consumes the intent, so no activity is started.
		assertEquals(Intent.ACTION_VIEW, shadowOf(dir).getNextStartedActivity().getAction());
		dir.findViewById(R.id.foldersort).performClick();
		pass(300);
		tap(albumPhotoCells(dir).get(0));
		// After sort mode is turned on, the first tap on the same cell selects it, which shows the
		// selection count.
		assertEquals(View.VISIBLE, dir.findViewById(R.id.check_count).getVisibility());
	}

	@Test
	public void albumSettingsRenameCoverAndDeleteShowInList() throws Exception {
		mixi_Device3 dev = device();
		fill(dev.db, "album_food", BLUE, RED);
		Activity settings = openSettings(openAlbum(openAlbumTab(dev), FOOD));
		((EditText) settings.findViewById(R.id.album_name_edt)).setText("ごはん & おやつ");
		// Saving a new name returns to the album list, showing the decoded name with the album's
		// two photos.
		settings.findViewById(R.id.save_btn).performClick();
		Activity list = albumList(next());
		assertTrue(shown(list).contains("ごはん & おやつ:2"));
		// Renaming rewrites only album_name; the album keeps its table album_food.
		assertEquals("album_food", tableOf(dev.db, "@@" + URLEncoder.encode("ごはん & おやつ", "utf-8")));
		// With no cover chosen, the tile shows the newest photo, BLUE.
		assertEquals(Color.BLUE, dominant(tile(list, "ごはん & おやつ")));

		mixi_Album_Directory3 dir = openAlbum(list, "ごはん & おやつ");
		// The second cell is RED. Menu item Menu.FIRST + 2, once confirmed, makes the shown photo
		// the cover, so the list's tile then reads red.
		tap(albumPhotoCells(dir).get(1));
		Activity viewer = next();
		pass(500);
		shadowOf(viewer).clickMenuItem(Menu.FIRST + 2);
		answer(AlertDialog.BUTTON_POSITIVE);
		viewer.findViewById(R.id.back_btn).performClick();
		// The back button starts the next screen, and the album tab is opened from there.
		list = openAlbumTab(next());
		assertEquals(Color.RED, dominant(tile(list, "ごはん & おやつ")));

		settings = openSettings(openAlbum(list, "ごはん & おやつ"));
		((EditText) settings.findViewById(R.id.album_name_edt)).setText(FAMILY);
		settings.findViewById(R.id.save_btn).performClick();
		// A name held by another album is refused with a toast naming it.
		assertEquals("「" + FAMILY + "」" + settings.getString(R.string.album_exists), ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.delete_btn).performClick();
		// Here the negative button is the one that goes ahead: the album leaves the list and its
		// table is dropped.
		answer(AlertDialog.BUTTON_NEGATIVE);
		list = albumList(next());
		assertEquals(Arrays.asList(FAV + ":0", FAMILY + ":0", KIDS + ":0", DECO + ":0", ARCHIVE + ":0"), shown(list));
		assertFalse(DatabaseHelper.exists_table(dev.db, "album_food"));
	}

	// ---- rules ----

	/** Names are stored "@@" + URL-encoded (UTF-8), shown decoded; a name already taken, encoded or plain, is refused. */
	@Test
	public void albumNameIsStoredEncodedShownDecodedAndTakenNamesRefused() throws Exception {
		String name = "A&B 100%+@@";
		Activity album = openAlbumTab(device());
		album.findViewById(R.id.new_album_btn).performClick();
		Activity create = next();
		((EditText) create.findViewById(R.id.album_name_edt)).setText(name);
		create.findViewById(R.id.save_btn).performClick();
		album = albumList(next());
		SQLiteDatabase db = ((AdActivity) album).db;
		// URLEncoder gives & as %26, a space as +, % as %25, + as %2B and each @ as %40, with "@@"
		// in front.
		assertNotNull(tableOf(db, "@@A%26B+100%25%2B%40%40"));
		assertTrue(shown(album).contains(name + ":0"));

		// Both the name just stored and a default album's name must be refused, each with no
		// screen started.
		for (String taken : new String[] { name, FAMILY }) {
			album.findViewById(R.id.new_album_btn).performClick();
			create = next();
			((EditText) create.findViewById(R.id.album_name_edt)).setText(taken);
			create.findViewById(R.id.save_btn).performClick();
			pass(300);
			assertEquals("「" + taken + "」" + create.getString(R.string.album_exists), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		}
		// The four rows the app starts with plus the one new album.
		assertEquals(5, count(db, "select * from album_table"));
	}

	/** The saved album_order comes first; albums it no longer has are skipped, albums it lacks follow in the default order. */
	@Test
	public void albumOrderRestoreKeepsSavedOrderSkipsDeletedAndAppendsOthers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Works on the app's database directly; no screen is opened.
		SQLiteDatabase db = ((PiqupApplication) app).getDB();
		List<AlbumInfo> saved = new ArrayList<AlbumInfo>();
		for (String id : new String[] { "exclusion", "album_kids", "album_food", "favorite_album" })
			saved.add(new AlbumInfo(id, id, "", ""));
		DatabaseHelper.saveAlbumOrder(db, saved);
		// The saved order reads back exactly as written.
		assertEquals(Arrays.asList("exclusion", "album_kids", "album_food", "favorite_album"), DatabaseHelper.getAlbumOrder(db));

		DatabaseHelper.delete_album(db, "album_food");
		DatabaseHelper.create_newalbum(db, "@@new", "Tnew", "");
		fill(db, "Tnew", RED);
		List<String> order = new ArrayList<String>();
		for (AlbumInfo info : mixi_Album.getAlbumInfoList(app, db)) order.add(info.album_id);
		// Saved [exclusion, album_kids, album_food, favorite_album] loses the deleted album_food.
		// Tnew, album_family and exclusion2 then follow it.
		assertEquals(Arrays.asList("exclusion", "album_kids", "favorite_album", "Tnew", "album_family", "exclusion2"), order);
	}

	/** Undo takes out only what the last sort filed, only from that album, only once; the photos can be sorted again. */
	@Test
	public void undoTakesOutOnlyTheLastSortOnceAndPhotosCanBeSortedAgain() throws Exception {
		final mixi_Device3 dev = device();
		sortMode(dev);
		List<View> photos = photoCells(dev);
		tap(photos.get(0));
		tap(photos.get(1));
		tap(sortTile(dev, FAMILY));
		until("filing", () -> count(dev.db, "select * from album_family") == 2);
		tap(photos.get(2));
		// A second sort, into FOOD, becomes the one undo acts on.
		tap(sortTile(dev, FOOD));
		until("filing", () -> count(dev.db, "select * from album_food") == 1);
		pass(300);

		dev.findViewById(R.id.undo).performClick();
		// Answering no leaves FOOD's row in place.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, count(dev.db, "select * from album_food"));
		dev.findViewById(R.id.undo).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		until("undo", () -> count(dev.db, "select * from album_food") == 0);
		pass(300);
		// Undoing the FOOD sort leaves the earlier FAMILY sort's two rows untouched.
		assertEquals(2, count(dev.db, "select * from album_family"));
		Dialog last = ShadowDialog.getLatestDialog();
		dev.findViewById(R.id.undo).performClick();
		pass(300);
		// A third undo opens no new dialog, since the latest dialog is still the one from before.
		assertTrue(last == ShadowDialog.getLatestDialog());

		tap(photos.get(0));
		// The earlier selection was cleared after filing, so one tap leaves exactly one selected
		// photo.
		assertEquals(1, dev.checkID.size());
		// A photo already in FAMILY can still be filed into another album.
		tap(sortTile(dev, FOOD));
		until("filing again", () -> count(dev.db, "select * from album_food") == 1);
	}

	// ---- helpers ----

	/** From the launcher to mixi_Device3, answering the start-up's one-time dialogs with OK. */
	private mixi_Device3 device() throws Exception {
		// Follows up to eight activity starts from the launcher. When no start comes within 5000
		// ms, it answers one showing dialog; when there is none, it stops.
		Activity screen = AppHost.start(AppHost.launcherIntent());
		for (int step = 0; step < 8 && !(screen instanceof mixi_Device3); step++) {
			Intent next = AppHost.waitForNextActivity(5000);
			if (next != null) {
				screen = AppHost.start(next);
			} else if (!answerShowing()) {
				break;
			}
		}
		final mixi_Device3 dev = (mixi_Device3) screen;
		// Dialogs can appear while the grid loads, so each poll answers one before counting the
		// three photo cells.
		until("the device grid", () -> { answerShowing(); return photoCells(dev).size() == 3; });
		pass(300);
		while (answerShowing()) pass(300);
		return dev;
	}

	/**
	 * Clicks the positive button of the latest dialog, but only if it is a showing AlertDialog.
	 * Returns whether it clicked, so callers can loop until none is left.
	 */
	private static boolean answerShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			return true;
		}
		return false;
	}

	private static void answer(int button) throws InterruptedException {
		// The looper runs first so a dialog the last action posts can appear, and again afterwards
		// so the click's work runs.
		pass(300);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		pass(300);
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, so recursion ends there and
		// delete is still tried on it.
		File[] in = f.listFiles();
		if (in != null) for (File c : in) delete(c);
		f.delete();
	}

	private interface Check {
		boolean ok() throws Exception;
	}

	/** Lets app time pass until the check holds (background work runs on real threads). */
	private static void until(String what, Check check) throws Exception {
		// Each poll runs pass(50), which is three 20 ms looper steps (60 ms of app time), and then
		// sleeps 20 ms. At most 300 polls cover about 18 s of app time before the test fails.
		for (int i = 0; i < 300; i++) {
			if (check.ok()) return;
			pass(50);
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Runs the main looper for ms of app time (animations, delayed posts) while background work goes on. */
	private static void pass(long ms) throws InterruptedException {
		// Steps are 20 ms each, so ms rounds up to the next step: pass(50) advances 60 ms and
		// pass(10) advances 20 ms. The 5 ms real sleep per step gives background threads time to
		// post their results.
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		// Runs whatever is due at the final clock time.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the activity the app starts next and starts it. */
	private static Activity next() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Polls up to 1000 times with pass(20) between, about 20 s of app time.
		// getNextStartedActivity removes the intent it returns, so each start is handled once.
		for (int i = 0; i < 1000; i++) {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				Activity a = AppHost.start(intent);
				// The new activity gets 500 ms for layout and entry animations before it is used.
				pass(500);
				return a;
			}
			pass(20);
		}
		fail("no activity started");
		return null;
	}

	private static Activity openAlbumTab(Activity from) throws Exception {
		// Works from any screen that has the album tab button.
		from.findViewById(R.id.album).performClick();
		return albumList(next());
	}

	private static Activity albumList(final Activity album) throws Exception {
		assertTrue(album instanceof mixi_Album);
		// The list counts as ready once at least one tile is bound to an album.
		until("the album list", () -> !shown(album).isEmpty());
		return album;
	}

	private static mixi_Album_Directory3 openAlbum(Activity album, String name) throws Exception {
		// The tile's image opens the album, which the test assumes is the tile's cover view.
		tap(tile(album, name).findViewById(R.id.image));
		final Activity dir = next();
		assertTrue(dir instanceof mixi_Album_Directory3);
		// The grid is ready once its adapter is set; the extra 300 ms lets its cells lay out.
		until("the album's grid", () -> ((android.widget.GridView) dir.findViewById(R.id.view_list)).getAdapter() != null);
		pass(300);
		return (mixi_Album_Directory3) dir;
	}

	private static Activity openSettings(Activity dir) throws Exception {
		dir.findViewById(R.id.album_setting).performClick();
		Activity settings = next();
		assertTrue(settings instanceof mixi_Album_setting);
		return settings;
	}

	private String photoPath(String date) {
		// The same path the host's sample photo has on disk, which the album rows store as their
		// id.
		return new File(host.photos, "IMG_" + date + ".jpg").getAbsolutePath();
	}

	/** Files sample photos into an album table as a sort would. */
	private void fill(SQLiteDatabase db, String table, String... dates) {
		for (String d : dates)
			db.execSQL("insert into " + table + " values (?,'','',?,'','','')", new Object[] { photoPath(d), d });
	}

	private static int count(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** An album's photos, newest first. */
	private static List<String> ids(SQLiteDatabase db, String table) {
		List<String> out = new ArrayList<String>();
		Cursor c = db.rawQuery("select distinct id from " + table + " order by date desc", null);
		while (c.moveToNext()) out.add(c.getString(0));
		c.close();
		return out;
	}

	private static String tableOf(SQLiteDatabase db, String storedName) {
		Cursor c = db.rawQuery("select table_id from album_table where album_name = ?", new String[] { storedName });
		// Null when no album has that stored name.
		String id = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return id;
	}

	private static <T extends View> List<T> cells(View root, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		collect(root, cls, out);
		return out;
	}

	/**
	 * Depth-first, in child order. A matching view is taken whole and its children are not
	 * searched.
	 */
	private static <T extends View> void collect(View v, Class<T> cls, List<T> out) {
		if (cls.isInstance(v)) {
			out.add(cls.cast(v));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, out);
		}
	}

	private static List<View> photoCells(mixi_Device3 dev) {
		List<View> out = new ArrayList<View>();
		for (GridCheckSheetButton3 c : cells(dev.findViewById(R.id.view_list), GridCheckSheetButton3.class))
			if (c.ID.length() > 0) out.add(c);
		return out;
	}

	private static List<View> albumPhotoCells(mixi_Album_Directory3 dir) {
		List<View> out = new ArrayList<View>();
		for (GridAlbum2 c : cells(dir.findViewById(R.id.view_list), GridAlbum2.class))
			if (c.info != null && c.info.ID.length() > 0) out.add(c);
		return out;
	}

	private static void sortMode(final mixi_Device3 dev) throws Exception {
		dev.findViewById(R.id.foldersort).performClick();
		// The bar is ready once it has a tile; the extra 500 ms covers its appearing.
		until("the sort bar", () -> cells(dev.findViewById(R.id.device_album), GridDeviceTagDevice2.class).size() > 0);
		pass(500);
	}

	private static GridDeviceTagDevice2 sortTile(mixi_Device3 dev, String name) {
		for (GridDeviceTagDevice2 t : cells(dev.findViewById(R.id.device_album), GridDeviceTagDevice2.class))
			if (name.contentEquals(t.album_name.getText())) return t;
		fail("no sort tile " + name);
		return null;
	}

	/** The album list's tiles as a person reads them: name and count. */
	private static List<String> shown(Activity album) {
		List<String> out = new ArrayList<String>();
		for (GridAlbumSelect t : cells(album.findViewById(R.id.device_album), GridAlbumSelect.class)) {
			// Tiles without info are not albums and are skipped.
			if (t.getInfo() == null) continue;
			TextView name = (TextView) t.findViewById(R.id.album_name);
			// The name appears in one of two text views depending on the tile's layout. The hidden
			// one is passed over.
			if (name.getVisibility() != View.VISIBLE) name = (TextView) t.findViewById(R.id.album_name2);
			out.add(name.getText() + ":" + ((TextView) t.findViewById(R.id.item_count)).getText());
		}
		return out;
	}

	private static GridAlbumSelect tile(Activity album, String name) {
		List<String> names = shown(album);
		for (int i = 0; i < names.size(); i++) {
			// Finds the name's index among the info tiles, then walks the tiles counting down to
			// it. For index 2, two info tiles are skipped and the third is returned.
			if (names.get(i).startsWith(name + ":")) {
				for (GridAlbumSelect t : cells(album.findViewById(R.id.device_album), GridAlbumSelect.class))
					if (t.getInfo() != null && i-- == 0) return t;
			}
		}
		fail("no tile " + name + " in " + names);
		return null;
	}

	/** The strongest colour channel in the middle of a tile's cover. */
	private static int dominant(GridAlbumSelect tile) throws Exception {
		final ImageView cover = (ImageView) tile.findViewById(R.id.image_cover);
		until("the cover", () -> cover.getDrawable() != null);
		Bitmap b = ((BitmapDrawable) cover.getDrawable()).getBitmap();
		int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		int r = Color.red(p), g = Color.green(p), bl = Color.blue(p);
		// Channels are compared at the centre pixel. Red wins only when it beats both others;
		// otherwise green wins if it beats blue, and blue wins if not. So (10, 200, 30) gives
		// GREEN, and a red-green tie falls to the green-blue test.
		return r > g && r > bl ? Color.RED : g > bl ? Color.GREEN : Color.BLUE;
	}

	/** The photo on screen in a viewer's pager. */
	private static View page(Activity viewer) {
		for (ImageView v : cells(viewer.findViewById(R.id.gallery), ImageView.class)) {
			int[] l = new int[2];
			v.getLocationOnScreen(l);
			// The pager lays pages side by side, so the page on screen is the image view whose
			// left edge is at x = 0.
			if (v.getId() == R.id.image && l[0] == 0) return v;
		}
		fail("no page on screen");
		return null;
	}

	private static void touch(Activity a, int action, int[] at, long downTime) {
		// Every event in one gesture shares the down time, while its event time is now.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	private static int[] center(View v) {
		int[] l = new int[2];
		v.getLocationOnScreen(l);
		return new int[] { l[0] + v.getWidth() / 2, l[1] + v.getHeight() / 2 };
	}

	/** A finger's tap on the view: down, up, then the double-tap wait. */
	private static void tap(View v) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		// Events go straight to the view in its own coordinates, skipping its parents. The up
		// comes 50 ms after the down, within the long-press timeout.
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(down);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(up);
		// The 400 ms wait lets any double-tap window lapse, so the tap counts as a single one.
		pass(400);
	}

	/** A long press on one tile's folder, then the finger moves to another tile and lifts. */
	private static void drag(Activity a, GridAlbumSelect from, GridAlbumSelect to) throws InterruptedException {
		// Screen coordinates, since these events go through the activity rather than to one view.
		int[] start = center(from.findViewById(R.id.image)), end = center(to.findViewById(R.id.image));
		long t = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, start, t);
		// The finger is held past the long-press timeout, plus 200 ms, so dragging starts before
		// any movement.
		pass(ViewConfiguration.getLongPressTimeout() + 200);
		// A stop halfway and then the target tile give the grid two moves to follow.
		touch(a, MotionEvent.ACTION_MOVE, new int[] { (start[0] + end[0]) / 2, (start[1] + end[1]) / 2 }, t);
		touch(a, MotionEvent.ACTION_MOVE, end, t);
		touch(a, MotionEvent.ACTION_UP, end, t);
		// Leaves time for the drop to reorder the tiles.
		pass(500);
	}

	/** A finger's swipe across the view. */
	private static void swipe(Activity a, View v, int dx) throws InterruptedException {
		int[] c = center(v);
		long t = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, c, t);
		// Five moves of dx/5 each. For dx = -400 that is 80 px per move, ending 400 px left of the
		// centre, with 20 ms of app time between moves.
		for (int i = 1; i <= 5; i++) {
			pass(10);
			touch(a, MotionEvent.ACTION_MOVE, new int[] { c[0] + dx * i / 5, c[1] }, t);
		}
		touch(a, MotionEvent.ACTION_UP, new int[] { c[0] + dx, c[1] }, t);
		// the frames that draw the settling scroll
		for (int i = 0; i < 40; i++) {
			// The scroller is advanced by hand, one computeScroll per 20 ms step, until the page
			// settles.
			pass(20);
			v.computeScroll();
		}
	}
}
