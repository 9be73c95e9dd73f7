package com.privinex.piqup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.privinex.piqup.AppHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.CameraView;
import com.privinex.piqup.mixi.GridAlbumSelect;
import com.privinex.piqup.mixi.GridDeviceTagDevice2;
import com.privinex.piqup.mixi.mixi_Album;
import com.privinex.piqup.mixi.mixi_Album_Directory3;
import com.privinex.piqup.mixi.mixi_Album_new;
import com.privinex.piqup.mixi.mixi_Album_setting;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.mixi.mixi_DisplayImage3;
import com.privinex.piqup.mixi.mixi_Statics;
import com.privinex.piqup.service.AlbumWallpaperService;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Album backup and restore, home shortcuts, picker mode, sharing, camera, album live wallpaper. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackupShareTest {
	private AppHost host;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void setUp() throws Exception {
		// 各テストは別の端末での初回起動: 前のテストが残したプロセスの状態と、最初のテストのパスに固定された
		// SD上の写真一覧DB・カメラフォルダを消す
		ExtDatabaseUtils.close();
		new File(Def.SD_DB_PATH, "piqup_ext.db").delete();
		File[] shots = new File(Def.copyPath_end).listFiles();
		for (int i = 0; shots != null && i < shots.length; i++) shots[i].delete();
		ParamCacheManager.setInitFlg(false);
		ParamCacheManager.clearLatestList();
		ParamCacheManager.setImageDirectories(null);
		mixi_Statics.getMode = false;
		mixi_Statics.pickUri = null;
		// 端末のSDカードはマウントされている(Robolectric の既定は removed)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new AppHost(null, 1L << 30);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** BACK → the exit dialog → one .bak per album; after a reinstall the album tab restores the album with its photos. */
	@Test
	public void backupOnExitAndRestoreAfterReinstall() throws Exception {
		Activity grid = startToGrid();
		List<String> two = makeAlbumOfTwoPhotos(grid, "Trip");
		Activity again = top();
		waitForPhotos(again);
		// 整理モードで戻ってくる: 1回目の BACK で整理モードを抜け、2回目で終了ダイアログ
		pressBack(again);
		pressBack(again);
		assertEquals(again.getString(R.string.apli_finish), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		positive();
		assertTrue(AppHost.waitUntil(again::isFinishing, 30000));
		File trip = onlyBackupOf("Trip");
		List<String> lines = Files.readAllLines(trip.toPath());
		assertEquals(trip.getName().replace(".bak", "") + ",@@Trip,", lines.get(0));
		assertEquals(3, lines.size());
		for (String id : two) assertTrue(lines.contains(id + "," + id.replaceAll(".*IMG_(\\d+)\\.jpg", "$1")));
		for (String album : new String[] { "favorite_album", "album_family", "album_food", "album_kids" }) {
			assertTrue(album, new File(Util.getBackupDirectory(), album + ".bak").isFile());
		}

		reinstall();
		Activity albums = albumsScreen();
		assertTrue(albums instanceof mixi_Album);
		assertEquals("2", ((TextView) tile(albums, "Trip").findViewById(R.id.item_count)).getText().toString());
	}

	/**
	 * The first start asks the launcher for the app's shortcut; an album's settings ask for the album's, and
	 * launching that shortcut opens the album straight from Splash.
	 */
	@Test
	public void firstStartAndAlbumSettingsInstallShortcutsThatOpenTheAlbum() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity albums = albumsScreen();
		Intent appShortcut = shortcutBroadcasts().get(0);
		Intent launch = appShortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
		assertEquals(app.getString(R.string.app_name), appShortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

		String family = app.getString(R.string.table_name_family);
		mixi_Album_setting settings = albumSettings(albums, family);
		settings.findViewById(R.id.shortcut_btn).performClick();
		positive();
		List<Intent> sent = shortcutBroadcasts();
		assertEquals(2, sent.size());
		assertEquals(family, sent.get(1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent albumShortcut = sent.get(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_VIEW, albumShortcut.getAction());
		assertEquals("album_family", albumShortcut.getStringExtra("album_id"));

		Activity splash = open(albumShortcut);
		assertTrue(splash instanceof Splash);
		mixi_Album_Directory3 album = (mixi_Album_Directory3) open(next(15000));
		assertEquals("album_family", album.getIntent().getStringExtra("album_id"));
		assertEquals(family, ((TextView) album.findViewById(R.id.title_device_album)).getText().toString());
		assertTrue(splash.isFinishing());
	}

	/** The launcher's "add shortcut" list: MakeCameraShortCut answers at once with a shortcut that opens CameraView. */
	@Test
	public void createShortcutAnswersWithTheCameraShortcut() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent create = resolve(new Intent(Intent.ACTION_CREATE_SHORTCUT));
		Activity maker = open(create);
		assertTrue(maker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(maker).getResultCode());
		Intent result = shadowOf(maker).getResultIntent();
		assertEquals(app.getString(R.string.app_name5), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app.getResources().getResourceName(R.drawable.camera_icn), icon.resourceName);
		Intent camera = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertTrue(open(camera) instanceof CameraView);
	}

	/** Another app asks for an image (GET_CONTENT image/*): grid → viewer → tap → confirm; Splash returns the photo's Uri. */
	@Test
	public void getContentReturnsTheChosenPhotosUri() throws Exception {
		Activity splash = open(resolve(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")));
		Activity grid = open(next(15000));
		waitForPhotos(grid);
		String chosen = pickFirstPhotoInViewer(grid);
		positive();
		Activity under = closeFinished();
		assertTrue(under == splash && splash.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
		assertEquals(mediaUri(chosen), shadowOf(splash).getResultIntent().getData());
		assertFalse(mixi_Statics.getMode);
	}

	/** Sharing from the upload bar: LINE and KakaoTalk get one photo each straight away, "other app" a plain SEND. */
	@Test
	public void uploadBarSharesToLineKakaoAndOtherApps() throws Exception {
		ComponentName line = installSendApp("jp.naver.line.android");
		ComponentName kakao = installSendApp("com.kakao.talk");
		Activity grid = startToGrid();
		String photo = selectInUploadMode(grid, 1).get(0);
		Uri stream = Uri.fromFile(new File(photo));

		grid.findViewById(R.id.upload_line).performClick();
		ShadowActivity.IntentForResult toLine = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals(line, toLine.intent.getComponent());
		assertEquals(Intent.ACTION_SEND, toLine.intent.getAction());
		assertEquals(stream, toLine.intent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(1001, toLine.requestCode);

		grid.findViewById(R.id.upload_kakao).performClick();
		ShadowActivity.IntentForResult toKakao = shadowOf(grid).getNextStartedActivityForResult();
		assertEquals(kakao, toKakao.intent.getComponent());
		assertEquals(stream, toKakao.intent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(1002, toKakao.requestCode);

		grid.findViewById(R.id.upload_etc).performClick();
		Intent other = shadowOf(grid).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, other.getAction());
		assertEquals("image/*", other.getType());
		assertNull(other.getComponent());
		assertEquals(stream, other.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** The camera icon of an album tile: CameraView takes a picture (the shadow camera's JPEG), files it, and the album counts it. */
	@Test
	@Config(shadows = JpegCamera.class)
	public void cameraFromAnAlbumTileSavesThePictureIntoThatAlbum() throws Exception {
		Activity albums = albumsScreen();
		String family = albums.getString(R.string.table_name_family);
		assertEquals("0", ((TextView) tile(albums, family).findViewById(R.id.item_count)).getText().toString());
		tile(albums, family).findViewById(R.id.name_camera).performClick();
		CameraView camera = (CameraView) open(next(3000));
		assertEquals(family, ((TextView) camera.findViewById(R.id.selected_album)).getText().toString());
		camera.findViewById(R.id.btnShutter).performClick();
		File[] shots = new File(Def.copyPath_end).listFiles();
		assertEquals(1, shots.length);
		assertTrue(Arrays.equals(JpegCamera.jpeg, Files.readAllBytes(shots[0].toPath())));
		camera.findViewById(R.id.close_btn).performClick();
		Activity back = open(next(3000));
		AppHost.settle(500);
		assertEquals("1", ((TextView) tile(back, family).findViewById(R.id.item_count)).getText().toString());
		assertEquals(Arrays.asList(shots[0].getPath()), DatabaseHelper.getFilesFromAlbum(((AdActivity) back).db, "album_family"));
	}

	/** An album's settings choose the live wallpaper: the album is stored and the wallpaper engine draws its photos in turn. */
	@Test
	@Config(shadows = WallpaperSurface.class)
	public void albumLiveWallpaperShowsTheAlbumsPhotosInTurn() throws Exception {
		Activity grid = startToGrid();
		makeAlbumOfTwoPhotos(grid, "Sea");
		Activity albums = albumsScreen(top());
		mixi_Album_setting settings = albumSettings(albums, "Sea");
		settings.findViewById(R.id.wallpaper_btn).performClick();
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals("com.android.wallpaper.livepicker", picker.getComponent().getPackageName());
		assertTrue(settings.isFinishing());
		String stored = settings.getSharedPreferences(AlbumWallpaperService.SHARED_PREFS_NAME, 0).getString(AlbumWallpaperService.SP_KEY_ALBUM_ID, "");
		assertEquals(2, DatabaseHelper.getFilesFromAlbum(settings.db, stored).size());

		WallpaperService service = Robolectric.buildService(AlbumWallpaperService.class).create().get();
		WallpaperService.Engine engine = service.onCreateEngine();
		engine.onVisibilityChanged(true);
		int first = WallpaperSurface.centre();
		idle(10000);
		int second = WallpaperSurface.centre();
		idle(10000);
		int third = WallpaperSurface.centre();
		// アルバムの2枚(赤系の 10:15 と青系の 12:15)が10秒ごとに交互に。黒なら何も描かれていない
		assertTrue(Math.abs(Color.red(first) - Color.blue(first)) > 100 && Math.abs(Color.red(second) - Color.blue(second)) > 100);
		assertTrue(Color.red(first) > Color.blue(first) != Color.red(second) > Color.blue(second));
		assertEquals(first, third);
	}

	// ------------------------------------------------------------------ rules

	/**
	 * Files an earlier install left: a secret album, a default album, the archive. The start installs no second
	 * app shortcut; the album tab rebuilds each album with its password and photos, and the archived photo stays hidden.
	 */
	@Test
	public void restoreRebuildsSecretAndDefaultAlbumsAndTheArchiveFromTheFiles() throws Exception {
		String a = photo("20120503121500"), b = photo("20120503101500"), c = photo("20110817090000");
		File dir = new File(Util.getBackupDirectory());
		writeLines(new File(dir, "T20120601120000Safe.bak"), "T20120601120000Safe,@@Safe,4321", a + ",20120503121500");
		writeLines(new File(dir, "album_family.bak"), "album_family,Family,", b + ",20120503101500");
		writeLines(new File(dir, "exclusion.bak"), "exclusion", c + ",20110817090000");
		Activity albums = albumsScreen();
		assertTrue(shortcutBroadcasts().isEmpty());
		assertEquals("1", ((TextView) tile(albums, albums.getString(R.string.table_name_family)).findViewById(R.id.item_count)).getText().toString());
		tile(albums, "Safe");
		SQLiteDatabase db = ((AdActivity) albums).db;
		assertEquals(Arrays.asList(a), DatabaseHelper.getFilesFromAlbum(db, "T20120601120000Safe"));
		Cursor secret = db.rawQuery("select secret from album_table where table_id = ?", new String[] { "T20120601120000Safe" });
		assertTrue(secret.moveToFirst());
		assertEquals("4321", secret.getString(0));
		secret.close();

		albums.findViewById(R.id.device).performClick();
		Activity grid = open(next(5000));
		assertTrue(AppHost.waitUntil(() -> photoCells(grid).size() == 2, 30000));
		for (View cell : photoCells(grid)) assertFalse(c.equals(((GridCheckSheetButton3) cell).ID));
	}

	/** A restore whose comment table is missing creates that table, and the albums and comments come back. */
	@Test
	public void restoreWithoutTheCommentTableCreatesItAndRestoresTheComments() throws Exception {
		String b = photo("20120503101500");
		File dir = new File(Util.getBackupDirectory());
		writeLines(new File(dir, "album_family.bak"), "album_family,Family,", b + ",20120503101500");
		writeLines(new File(dir, "comment_table.bak"), b + ",at the beach");
		Activity grid = startToGrid();
		((AdActivity) grid).db.execSQL("DROP TABLE comment_table");
		Activity albums = albumsScreen(grid);
		assertEquals("1", ((TextView) tile(albums, albums.getString(R.string.table_name_family)).findViewById(R.id.item_count)).getText().toString());
		Cursor comment = ((AdActivity) albums).db.rawQuery("select comment from comment_table where id = ?", new String[] { b });
		assertTrue(comment.moveToFirst());
		assertEquals("at the beach", comment.getString(0));
		comment.close();
	}

	/** A new install that already has its own album is not restored; its exit backup replaces the earlier install's files. */
	@Test
	public void anInstallWithItsOwnAlbumIsNotRestoredAndItsBackupReplacesTheOldFiles() throws Exception {
		File old = new File(Util.getBackupDirectory(), "T20120601120000Old.bak");
		writeLines(old, "T20120601120000Old,@@Old,", photo("20120503121500") + ",20120503121500");
		Activity grid = startToGrid();
		makeAlbumOfTwoPhotos(grid, "Mine");
		Activity albums = albumsScreen(top());
		tile(albums, "Mine");
		for (View v : views(albums.findViewById(R.id.device_album), GridAlbumSelect.class)) {
			assertFalse("Old".equals(((TextView) v.findViewById(R.id.album_name)).getText().toString()));
		}
		pressBack(albums);
		positive();
		assertTrue(AppHost.waitUntil(albums::isFinishing, 30000));
		assertFalse(old.exists());
		assertEquals(3, Files.readAllLines(onlyBackupOf("Mine").toPath()).size());
	}

	/**
	 * Pick mode from SET_WALLPAPER: the bottom bar is hidden; Cancel in the viewer's confirm keeps the viewer and
	 * picks nothing; backing out to Splash finishes it with no result, and pick mode ends.
	 */
	@Test
	public void pickModeCancelAndBackingOutReturnNothing() throws Exception {
		Activity splash = open(resolve(new Intent(Intent.ACTION_SET_WALLPAPER)));
		Activity grid = open(next(15000));
		waitForPhotos(grid);
		assertTrue(mixi_Statics.getMode);
		assertEquals(View.GONE, grid.findViewById(R.id.bottom_layout).getVisibility());
		pickFirstPhotoInViewer(grid);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Activity viewer = top();
		assertFalse(viewer.isFinishing());
		assertNull(mixi_Statics.pickUri);
		pressBack(viewer);
		Activity gridAgain = open(next(5000));
		assertTrue(gridAgain instanceof mixi_Device3);
		pressBack(gridAgain);
		assertTrue(closeFinished() == splash && splash.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(splash).getResultCode());
		assertNull(shadowOf(splash).getResultIntent());
		assertFalse(mixi_Statics.getMode);
	}

	/** LINE and KakaoTalk take exactly one photo and only when installed; "other app" takes several at once. */
	@Test
	public void lineAndKakaoTakeOnePhotoOnlyWhenInstalledOtherAppsTakeSeveral() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		installSendApp("jp.naver.line.android");
		Activity grid = startToGrid();
		selectInUploadMode(grid, 0);
		grid.findViewById(R.id.upload_line).performClick();
		assertEquals(app.getString(R.string.upload_nophotos), ShadowToast.getTextOfLatestToast());
		List<View> cells = photoCells(grid);
		tap(cells.get(0));
		tap(cells.get(1));
		grid.findViewById(R.id.upload_line).performClick();
		assertEquals(app.getString(R.string.please_select_one), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(grid).getNextStartedActivity());

		grid.findViewById(R.id.upload_etc).performClick();
		Intent several = shadowOf(grid).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(new File(((GridCheckSheetButton3) cells.get(0)).ID)),
				Uri.fromFile(new File(((GridCheckSheetButton3) cells.get(1)).ID))), several.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		tap(cells.get(1));
		grid.findViewById(R.id.upload_kakao).performClick();
		assertEquals(app.getString(R.string.not_found_kakao_app), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(grid).getNextStartedActivity());
	}

	// ------------------------------------------------------------------ helpers

	/** Launcher → Splash (its one-time dialogs answered OK) → mixi_Device3 with its photos. */
	private Activity startToGrid() throws Exception {
		Activity screen = open(AppHost.launcherIntent());
		while (!(screen instanceof mixi_Device3)) {
			screen = open(nextOrAnswer(15000));
		}
		waitForPhotos(screen);
		return screen;
	}

	/** Waits until the grid shows the three photos; the first start's one-time dialogs are answered OK. */
	private static void waitForPhotos(Activity grid) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (photoCells(grid).size() < 3 && System.currentTimeMillis() < end) {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof AlertDialog && d.isShowing()) positive();
			AppHost.settle(100);
		}
		assertEquals(3, photoCells(grid).size());
	}

	/**
	 * Sort mode, the first two photos, the "new album" tile; mixi_Album_new files them into a new album named name
	 * and goes back to the grid. Returns the two photos' paths.
	 */
	private List<String> makeAlbumOfTwoPhotos(Activity grid, String name) throws Exception {
		grid.findViewById(R.id.foldersort).performClick();
		idle(600);
		List<View> cells = photoCells(grid);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			tap(cells.get(i));
			ids.add(((GridCheckSheetButton3) cells.get(i)).ID);
		}
		GridDeviceTagDevice2 newAlbum = null;
		for (View v : views(grid.getWindow().getDecorView(), GridDeviceTagDevice2.class)) {
			if (((GridDeviceTagDevice2) v).new_album.getVisibility() == View.VISIBLE) newAlbum = (GridDeviceTagDevice2) v;
		}
		touch(newAlbum);
		mixi_Album_new make = (mixi_Album_new) open(next(3000));
		((EditText) make.findViewById(R.id.album_name_edt)).setText(name);
		make.findViewById(R.id.save_btn).performClick();
		assertTrue(open(next(10000)) instanceof mixi_Device3);
		return ids;
	}

	/** Launcher → mixi_Device3 → the album tab (its first visit checks for backups to restore) → mixi_Album. */
	private Activity albumsScreen() throws Exception {
		return albumsScreen(startToGrid());
	}

	private Activity albumsScreen(Activity grid) throws Exception {
		grid.findViewById(R.id.album).performClick();
		Activity albums = open(next(30000));
		AppHost.settle(500);
		return albums;
	}

	/** The album list's tile showing this name. */
	private static View tile(Activity albums, String name) {
		for (View v : views(albums.findViewById(R.id.device_album), GridAlbumSelect.class)) {
			if (name.equals(((TextView) v.findViewById(R.id.album_name)).getText().toString())) return v;
		}
		throw new AssertionError("no album tile " + name);
	}

	/** The one .bak file whose first line names this album (album_name "@@" + name). */
	private static File onlyBackupOf(String name) throws Exception {
		File found = null;
		for (File f : new File(Util.getBackupDirectory()).listFiles()) {
			List<String> lines = Files.readAllLines(f.toPath());
			if (!lines.isEmpty() && lines.get(0).contains(",@@" + name + ",")) {
				assertNull(found);
				found = f;
			}
		}
		assertNotNull("no backup of " + name, found);
		return found;
	}

	/** The app's data goes (a reinstall): every screen closes, the process ends, its database and preferences are deleted. */
	private void reinstall() {
		while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
		PiqupApplication app = (PiqupApplication) RuntimeEnvironment.getApplication();
		app.onTerminate();
		assertTrue(app.deleteDatabase("ohfoto_db"));
		File prefs = new File(app.getApplicationInfo().dataDir, "shared_prefs");
		for (File f : prefs.listFiles()) {
			String name = f.getName().replaceAll("\\.xml$", "");
			app.getSharedPreferences(name, 0).edit().clear().commit();
			assertTrue(f.delete());
		}
		app.onCreate();
	}

	private static void pressBack(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(100);
	}

	/** The path of the sample photo taken at date (AppHost's camera folder). */
	private String photo(String date) {
		return new File(host.photos, "IMG_" + date + ".jpg").getPath();
	}

	private static void writeLines(File f, String... lines) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Arrays.asList(lines));
	}

	/** The INSTALL_SHORTCUT broadcasts sent to the launcher so far. */
	private static List<Intent> shortcutBroadcasts() {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) found.add(i);
		}
		return found;
	}

	/** mixi_Album → the album's tile → mixi_Album_Directory3 → its settings button → mixi_Album_setting. */
	private mixi_Album_setting albumSettings(Activity albums, String name) throws Exception {
		touch(tile(albums, name).findViewById(R.id.image));
		Activity album = open(next(5000));
		assertTrue(album instanceof mixi_Album_Directory3);
		AppHost.settle(300);
		album.findViewById(R.id.album_setting).performClick();
		return (mixi_Album_setting) open(next(3000));
	}

	/** The intent as Android delivers it: aimed at the one activity of this app whose filter takes it. */
	private static Intent resolve(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent.setPackage(app.getPackageName()), PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(1, found.size());
		return intent.setClassName(app, found.get(0).activityInfo.name);
	}

	/** In the grid, taps the first photo; in the viewer, taps the photo (pick mode asks to confirm). Returns its path. */
	private String pickFirstPhotoInViewer(Activity grid) throws Exception {
		GridCheckSheetButton3 cell = (GridCheckSheetButton3) photoCells(grid).get(0);
		tap(cell);
		Activity viewer = open(next(5000));
		assertTrue(viewer instanceof mixi_DisplayImage3);
		AppHost.settle(300);
		ViewGroup pager = (ViewGroup) viewer.findViewById(R.id.gallery);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) touch(pager.getChildAt(i).findViewById(R.id.image));
		}
		idle(100);
		return cell.ID;
	}

	/** The finished screens on top go; the one under them comes back. */
	private Activity closeFinished() {
		while (stack.get(stack.size() - 1).get().isFinishing()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
		}
		ActivityController<? extends Activity> under = stack.get(stack.size() - 1);
		under.restart().resume();
		idle(200);
		return under.get();
	}

	/** The media store's content Uri of the photo at path. */
	private static Uri mediaUri(String path) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, MediaStore.Images.Media.DATA + " = ?", new String[] { path }, null);
		assertTrue(c.moveToFirst());
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID)));
		c.close();
		return uri;
	}

	/** Another app on the phone (LINE, KakaoTalk) that takes SEND image/*. */
	private static ComponentName installSendApp(String packageName) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		pm.installPackage(info);
		ComponentName send = new ComponentName(packageName, packageName + ".SendActivity");
		pm.addActivityIfNotPresent(send);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType("image/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		pm.addIntentFilterForActivity(send, filter);
		return send;
	}

	/** Upload mode on, the first n photos tapped; returns their paths. */
	private static List<String> selectInUploadMode(Activity grid, int n) {
		grid.findViewById(R.id.upload_btn).performClick();
		idle(600);
		List<String> ids = new ArrayList<String>();
		List<View> cells = photoCells(grid);
		for (int i = 0; i < n; i++) {
			tap(cells.get(i));
			ids.add(((GridCheckSheetButton3) cells.get(i)).ID);
		}
		return ids;
	}

	/** The device's camera: the stock shadow hands back no bytes; this one takes a real (small) JPEG. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		static byte[] jpeg;
		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
			Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(Color.YELLOW);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg = out.toByteArray();
			if (shutter != null) shutter.onShutter();
			if (jpegCallback != null) jpegCallback.onPictureTaken(jpeg, camera);
		}
	}

	/** The wallpaper's surface (the system's part): a 360x640 bitmap the engine draws into. */
	@Implements(WallpaperService.Engine.class)
	public static class WallpaperSurface {
		static Bitmap screen;
		private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				screen = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
				return new Canvas(screen);
			}
		};

		@Implementation
		public SurfaceHolder getSurfaceHolder() {
			return holder;
		}

		static int centre() {
			return screen.getPixel(180, 320);
		}
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private Activity open(Intent intent) throws Exception {
		return AppHost.open(stack, intent);
	}
}
