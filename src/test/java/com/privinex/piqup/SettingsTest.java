/*
 * Drives the whole app under Robolectric to check the settings hub and what it reaches: settings
 * read by other screens, the news badge and update notification built from files the host's server
 * serves, help and FAQ screens, moving the photo data to an SD card, support mail, the review
 * prompt and the crash report. Each test builds an AppHost, writes server files under its dataDir,
 * starts the app through startApp or by Intent, and walks screens with click, which waits for the
 * next Activity start. stopHost undoes the process-wide state a test can change: the host, the
 * default Locale and the EXTERNAL_STORAGE2 variable.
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
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.CameraView;
import com.privinex.piqup.mixi.OfficialAccount;
import com.privinex.piqup.mixi.RecommendApl;
import com.privinex.piqup.mixi.mixi_Album;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.mixi.mixi_Setting2;
import com.privinex.piqup.mixi.mixi_Setting_faq;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Locale;

import host.ReplacementServer;

/** Settings, news and update notice, help and FAQ, moving data to the SD card, support mail and crash report. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set by each test; stopHost checks for null because a test can fail before assigning it.
	 */
	private AppHost host;
	/**
	 * JUnit 4 makes a new instance for each test, so this holds the default Locale from before the
	 * test, which stopHost puts back after the language test switches to Japanese.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void stopHost() throws Exception {
		if (host != null) host.stop();
		// The language setting changes the JVM-wide default Locale, which later tests would
		// otherwise inherit.
		Locale.setDefault(locale);
		// Removes the card path sdCard may have set; removing a variable that was never set
		// changes nothing.
		setEnv("EXTERNAL_STORAGE2", null);
	}

	/** Launcher → Splash's start-up → the first screen, answering the one-time dialogs on the way with OK. */
	private static Activity startApp() throws Exception {
		// Whatever dialog is latest right after this first start counts as answered, so it is not
		// clicked in the loop.
		Activity screen = AppHost.start(AppHost.launcherIntent());
		Dialog answered = ShadowDialog.getLatestDialog();
		// The loop ends after 10 seconds in all or, once a follow-up screen has opened, after 800
		// ms with no new one; quiet starts equal to end, so the short window applies only after
		// the first follow-up screen.
		long end = System.currentTimeMillis() + 10000, quiet = end;
		while (System.currentTimeMillis() < Math.min(end, quiet)) {
			// Waits up to 50 ms for an Activity start, which also paces the loop.
			Intent next = AppHost.waitForNextActivity(50);
			if (next != null) {
				screen = AppHost.start(next);
				// Each new screen moves the quiet deadline 800 ms ahead: a grid opened at 1.2 s
				// ends the loop near 2.0 s if nothing else starts.
				quiet = System.currentTimeMillis() + 800;
			}
			Dialog d = ShadowDialog.getLatestDialog();
			// Only a showing AlertDialog other than the one last clicked gets OK, so no dialog is
			// clicked twice.
			if (d instanceof AlertDialog && d != answered && d.isShowing()) {
				((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				answered = d;
			}
		}
		// The last screen started, whatever it is; tests check its class themselves.
		return screen;
	}

	/** Runs the looper until cond holds (or ms pass). */
	private static boolean waitFor(java.util.function.BooleanSupplier cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) AppHost.settle(50);
		return cond.getAsBoolean();
	}

	private static int thumbnails(Activity a) {
		// Counts only visible views with the thumbnail id, using count's rule for hidden subtrees.
		return count(a.getWindow().getDecorView(), R.id.thumbnail);
	}

	private static Activity click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		// A screen that opens nothing within 3 seconds fails with the button's resource entry
		// name.
		Intent next = AppHost.waitForNextActivity(3000);
		assertNotNull("no screen opened by " + screen.getResources().getResourceEntryName(id), next);
		return AppHost.start(next);
	}

	private void writeServerFile(String path, String text) throws Exception {
		// Paths are relative to the server's dataDir, for example info/oshirase_android.xml;
		// parent folders are made first so nested paths work.
		File f = new File(host.server.dataDir, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String news(String... items) {
		// Wraps the given notice elements in info and notices elements.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<info><notices>\n");
		for (String item : items) sb.append(item);
		return sb.append("</notices></info>\n").toString();
	}

	private static String notice(int y, int m, int d, String title, String text, String... list) {
		StringBuilder sb = new StringBuilder("<notice><year>" + y + "</year><month>" + m + "</month><day>" + d + "</day><title>"
				+ title + "</title><text>" + text + "</text>");
		// The lists element is written only when items are given; newsXmlParsingAndUnreadCount
		// checks that a notice without it parses to a null list.
		if (list.length > 0) {
			sb.append("<lists>");
			for (String l : list) sb.append("<list>").append(l).append("</list>");
			sb.append("</lists>");
		}
		return sb.append("</notice>\n").toString();
	}

	private static int count(View v, int id) {
		// A view that is not VISIBLE hides its whole subtree, so children of a GONE parent add
		// nothing.
		if (v.getVisibility() != View.VISIBLE) return 0;
		int n = v.getId() == id ? 1 : 0;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), id);
		}
		return n;
	}

	private static int bg(Activity a) {
		Drawable d = a.findViewById(R.id.parent_view).getBackground();
		// The drawable resource id parent_view's background was created from, or 0 when it has no
		// background.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	/** A previous visit on day yyyymmdd (Splash keeps it under "lastaccess"). */
	private static void lastVisit(long yyyymmdd) {
		// commit writes at once, so the app's start reads this value.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("lastaccess", yyyymmdd).commit();
	}

	private static long today(int plusDays) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, plusDays);
		// Calendar.MONTH counts from 0, hence the +1; 3 May 2012 gives 2012*10000 + 5*100 + 3 =
		// 20120503, and a negative plusDays crosses month and year ends through Calendar.add.
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
	}

	private static String noticeOn(long yyyymmdd, String title) {
		// Splits yyyymmdd back apart: 20120503 / 10000 = 2012, 20120503 / 100 % 100 = 5, 20120503
		// % 100 = 3.
		return notice((int) (yyyymmdd / 10000), (int) (yyyymmdd / 100 % 100), (int) (yyyymmdd % 100), title, "text of " + title);
	}

	private static boolean shows(Activity a, String text) {
		// Looks for the text with double quotes on both sides in the description of the window.
		return AppHost.describe(a.getWindow().getDecorView()).contains("\"" + text + "\"");
	}

	@Test
	public void settingsChangesTakeEffectInTheScreensThatReadThem() throws Exception {
		host = new AppHost(null, 1L << 30);
		// An empty clip.mp4 is added and scanned so the media index holds a video for the video
		// album checks.
		new FileOutputStream(new File(host.photos, "clip.mp4")).close();
		host.media.scan(host.photos);
		Activity grid = startApp();
		assertTrue(waitFor(() -> thumbnails(grid) > 0, 10000));
		// Dates show in the grid before the setting is changed.
		assertTrue(count(grid.getWindow().getDecorView(), R.id.date_view) > 0);
		Activity settings = click(grid, R.id.setting_btn);
		assertTrue(settings instanceof mixi_Setting2);

		// The third background applies at once to the settings screen itself.
		settings.findViewById(R.id.background3).performClick();
		assertEquals(R.drawable.bg03_repeat, bg(settings));
		// Turns date display off; the device grid opened at the end of the test shows no
		// date_view.
		settings.findViewById(R.id.date_display).performClick();
		settings.findViewById(R.id.used_lang).performClick();
		// Item 2 of the language list picks Japanese; the settings screen is started anew, so the
		// next started Activity replaces the old instance.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		settings = AppHost.start(AppHost.waitForNextActivity(2000));
		assertEquals(Locale.JAPAN, Locale.getDefault());
		assertEquals(View.VISIBLE, click(settings, R.id.acount_app).findViewById(R.id.kentei).getVisibility());
		settings.findViewById(R.id.default_display).performClick();
		// Item 1 of the start-screen list makes the album list open on start, which the restart
		// below checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Activity album = click(settings, R.id.back_btn);
		assertTrue(album instanceof mixi_Album);
		assertEquals(R.drawable.bg03_repeat, bg(album));
		// The strings are read in the now Japanese locale so they match the screen's text.
		String video = album.getString(R.string.video_album), favorites = album.getString(R.string.favorite_album2);
		// Waiting for the video album first shows the list was filled while video display was on.
		assertTrue(waitFor(() -> shows(album, video), 5000));

		settings = click(album, R.id.setting_btn);
		// Turns video display off; the favorites album shows the list has loaded before the video
		// album's absence is checked.
		settings.findViewById(R.id.video_display).performClick();
		Activity album2 = click(settings, R.id.back_btn);
		assertTrue(waitFor(() -> shows(album2, favorites), 5000));
		assertFalse(shows(album2, video));

		// A new start opens the album list, the start screen picked above.
		Activity again = startApp();
		assertTrue(again instanceof mixi_Album);
		// Entry 1 of the connect requests comes from this second start, after the switch to
		// Japanese; entry 0 came from the first start.
		assertEquals("jpn", host.server.receivedUnder("/notification/piqup-connect/").get(1).fields.get("lang_cd"));
		Activity device = click(again, R.id.device);
		assertTrue(waitFor(() -> thumbnails(device) > 0, 5000));
		assertEquals(0, count(device.getWindow().getDecorView(), R.id.date_view));
	}

	@Test
	public void newsSinceTheLastVisitShowOnTheBadgeAndANewerVersionBringsTheNotice() throws Exception {
		host = new AppHost(null, 1L << 30);
		// Notices from today, two days ago and thirty days ago, with the last visit seven days
		// ago: two are newer than the visit, so the badge reads 2.
		writeServerFile("info/oshirase_android.xml", news(noticeOn(today(0), "today"), noticeOn(today(-2), "two days ago"),
				noticeOn(today(-30), "last month")));
		// A version code of 2 brings notification 1 with msg as its ticker text; versionComparison
		// shows an equal code of 1 brings none.
		writeServerFile("notification/piqup-connect.properties", "apl_ver_code=2\nmsg=version 2 is out\n");
		lastVisit(today(-7));
		Activity grid = startApp();
		TextView badge = (TextView) grid.findViewById(R.id.infocount);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());
		NotificationManager nm = (NotificationManager) grid.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("version 2 is out", String.valueOf(shadowOf(nm).getNotification(1).tickerText));

		Activity settings = click(grid, R.id.setting_btn);
		// Gives the settings screen time to run its own news check before its badge is read.
		AppHost.settle(500);
		assertEquals("2", ((TextView) settings.findViewById(R.id.infocount)).getText().toString());
		Activity info = click(settings, R.id.info);
		ListView list = (ListView) info.findViewById(R.id.info_list);
		// The news screen lists all three notices, the old one too.
		assertEquals(3, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("today", ((TextView) first.findViewById(R.id.title)).getText().toString());
		info.findViewById(R.id.back_btn).performClick();
		// The back button finishes the news screen rather than starting another.
		assertTrue(info.isFinishing());
		Activity back = click(settings, R.id.back_btn);
		// After the news was opened, the screen reached from settings shows no badge.
		assertEquals(View.GONE, back.findViewById(R.id.infocount).getVisibility());
	}

	@Test
	public void aServerThatDoesNotAnswerLeavesTheAppWorking() throws Exception {
		host = new AppHost(null, 1L << 30);
		// With the server stopped, every request fails.
		host.server.stop();
		Activity grid = startApp();
		assertTrue(grid instanceof mixi_Device3);
		assertTrue(waitFor(() -> thumbnails(grid) > 0, 10000));
		// No news means no badge.
		assertEquals(View.GONE, grid.findViewById(R.id.infocount).getVisibility());
		Activity info = click(click(grid, R.id.setting_btn), R.id.info);
		// The news screen still opens and lists nothing.
		assertEquals(0, ((ListView) info.findViewById(R.id.info_list)).getAdapter().getCount());
	}

	/** A notice whose version code is left blank brings no update notice, and the start goes on. */
	@Test
	public void aBlankVersionCodeInTheNoticeLeavesTheStartWorking() throws Exception {
		host = new AppHost(null, 1L << 30);
		// apl_ver_code is present but empty.
		writeServerFile("notification/piqup-connect.properties", "apl_ver_code=\nmsg=version 2 is out\n");
		Activity grid = startApp();
		assertTrue(grid instanceof mixi_Device3);
		NotificationManager nm = (NotificationManager) grid.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 is the one the update notice uses in the news test.
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void helpPagesFaqAndLinkPages() throws Exception {
		host = new AppHost(null, 1L << 30);
		Activity grid = startApp();
		Activity help = click(grid, R.id.help_btn);
		assertTrue(help instanceof HelpDeviceDefault);
		// Next and previous move between help pages; close goes back to the grid.
		Activity seiri = click(help, R.id.next_btn);
		assertTrue(seiri instanceof HelpDeviceSeiri);
		help = click(seiri, R.id.prev_btn);
		assertTrue(help instanceof HelpDeviceDefault);
		assertTrue(click(help, R.id.close_btn) instanceof mixi_Device3);

		Activity settings = click(grid, R.id.setting_btn);
		Activity faq = click(settings, R.id.faq);
		assertTrue(faq instanceof mixi_Setting_faq);
		View content = faq.findViewById(R.id.cate1_content);
		// FAQ sections start folded.
		assertEquals(View.GONE, content.getVisibility());
		faq.findViewById(R.id.cate1_label).performClick();
		assertEquals(View.VISIBLE, content.getVisibility());
		// Opening a section shows its close marker.
		assertEquals(View.VISIBLE, faq.findViewById(R.id.cate1_close).getVisibility());
		// Tapping a question shows its answer area.
		faq.findViewById(R.id.cate1_1_q_area).performClick();
		assertEquals(View.VISIBLE, faq.findViewById(R.id.cate1_1_a_area).getVisibility());
		// Tapping the label again folds the section.
		faq.findViewById(R.id.cate1_label).performClick();
		assertEquals(View.GONE, content.getVisibility());

		Activity official = click(settings, R.id.acount_app);
		assertTrue(official instanceof OfficialAccount);
		official.findViewById(R.id.fb).performClick();
		// getNextStartedActivity takes the intent off the queue, so each link check reads only its
		// own start.
		Intent fb = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, fb.getAction());
		assertEquals(official.getString(R.string.facebookUrl), fb.getDataString());
		Activity recommend = click(settings, R.id.recommend_app);
		assertTrue(recommend instanceof RecommendApl);
		recommend.findViewById(R.id.deco).performClick();
		Intent deco = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(recommend.getString(R.string.decopicUrl), deco.getDataString());
	}

	/** An SD card with freeBytes free, named in EXTERNAL_STORAGE2 as Android names it on phones that have one. */
	private static File sdCard(long freeBytes) throws Exception {
		// A fresh temporary folder stands for the card in each call.
		File sd = java.nio.file.Files.createTempDirectory("sdcard").toFile();
		setEnv("EXTERNAL_STORAGE2", sd.getPath());
		// Block size 4096; the total is twice the free count plus one, so the card is never wholly
		// free: 1 GiB gives 262144 free and 524289 total blocks.
		int blocks = (int) (freeBytes / 4096);
		ShadowStatFs.registerStats(sd, blocks * 2 + 1, blocks, blocks);
		return sd;
	}

	/** Sets (value null: removes) a variable in this JVM's environment map, which System.getenv reads. */
	@SuppressWarnings("unchecked")
	private static void setEnv(String name, String value) throws Exception {
		// The map System.getenv returns refuses changes; its field m holds the map it wraps, read
		// here through Unsafe, and changes to that map show in every later System.getenv call.
		Map<String, String> env = System.getenv();
		Field uf = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		uf.setAccessible(true);
		sun.misc.Unsafe u = (sun.misc.Unsafe) uf.get(null);
		Map<String, String> m = (Map<String, String>) u.getObject(env, u.objectFieldOffset(env.getClass().getDeclaredField("m")));
		if (value == null) m.remove(name);
		else m.put(name, value);
	}

	private static long size(File f) {
		// A file counts its own length; a folder sums its contents recursively.
		if (f.isFile()) return f.length();
		long n = 0;
		// listFiles gives null for a missing or unreadable folder, which counts as 0.
		File[] files = f.listFiles();
		if (files != null) for (File c : files) n += size(c);
		return n;
	}

	@Test
	public void moveDataToTheSdCardAndTheAppReadsItThere() throws Exception {
		// The card exists before the host and app start, so the app can see it from the first
		// start.
		File sd = sdCard(1L << 30);
		host = new AppHost(null, 1L << 30);
		Activity grid = startApp();
		assertTrue(waitFor(() -> thumbnails(grid) > 0, 10000));
		File internal = new File(Environment.getExternalStorageDirectory(), "piqUp");
		String[] thums = new File(internal, "images/.thum").list();
		// More than one thumbnail makes the per-name check below cover several files.
		assertTrue(thums.length > 1);

		Activity settings = click(grid, R.id.setting_btn);
		settings.findViewById(R.id.move_to_sdcard).performClick();
		Dialog move = ShadowDialog.getLatestDialog();
		// The move button opens Move2SDDialog; its OK starts the move.
		assertTrue(move instanceof Move2SDDialog);
		move.findViewById(R.id.ok_btn).performClick();
		// The dialog closing marks the end of the move.
		assertTrue(waitFor(() -> !move.isShowing(), 10000));
		assertEquals(settings.getString(R.string.data_move_to_sd), ShadowToast.getTextOfLatestToast());
		// The data leaves internal storage instead of being copied.
		assertFalse(internal.exists());
		assertTrue(new File(sd, "piqUp/.rakuda").exists());
		for (String name : thums) assertTrue(name, new File(sd, "piqUp/images/.thum/" + name).exists());
		// Util.getExtRoot now names the card.
		assertEquals(sd.getPath(), Util.getExtRoot());

		Activity again = startApp();
		assertTrue(waitFor(() -> thumbnails(again) > 0, 10000));
		// After a restart every thumbnail path in the database points into the card's piqUp
		// folder.
		for (String path : DatabaseHelper.getThumList(((AdActivity) again).db).values()) {
			assertTrue(path, path.startsWith(sd.getPath() + "/piqUp/"));
		}
	}

	private static List<String> shown(Activity grid) {
		List<String> ids = new ArrayList<String>();
		// The ID of each photo cell, in the order the grid holds them.
		for (View cell : AppHost.photoCells(grid)) ids.add(((GridCheckSheetButton3) cell).ID);
		return ids;
	}

	/** The dialog's SD figure is the card's; after the move the grid at once shows its photos (a camera picture once, at its card path), and the camera and the app write on the card. */
	@Test
	@Config(shadows = BackupShareTest.JpegCamera.class)
	public void afterTheMoveTheAppReadsAndWritesOnTheCard() throws Exception {
		// 390L << 20 bytes is 390 MB, the card figure in the dialog text below; it is 99840 blocks
		// of 4096 bytes.
		File sd = sdCard(390L << 20);
		host = new AppHost(null, 1L << 30);
		List<String> photos = new ArrayList<String>();
		for (File f : host.photos.listFiles()) photos.add(f.getPath());
		// 新しい端末での初回起動: 前のテストが残したプロセスの状態(パス、写真一覧DBとそのキャッシュ)を作り直す
		Util.resetRootPaths();
		ExtDatabaseUtils.close();
		ParamCacheManager.setInitFlg(false);
		ParamCacheManager.clearLatestList();
		ParamCacheManager.setImageDirectories(null);
		// A camera picture taken before the first start lands in piqUp Camera on internal storage;
		// its path joins the expected list.
		AppHost.start(new Intent(RuntimeEnvironment.getApplication(), CameraView.class)).findViewById(R.id.btnShutter).performClick();
		File shot = new File(Environment.getExternalStorageDirectory(), "piqUp Camera").listFiles()[0];
		photos.add(shot.getPath());
		Activity grid = startApp();
		// The grid must show every sample photo and the camera picture.
		assertTrue(waitFor(() -> shown(grid).containsAll(photos), 10000));
		Activity settings = click(grid, R.id.setting_btn);
		settings.findViewById(R.id.move_to_sdcard).performClick();
		Dialog move = ShadowDialog.getLatestDialog();
		// The dialog names both free-space figures in MB before anything moves.
		assertEquals("[Free space] device:1024MB  SD:390MB", ((TextView) move.findViewById(R.id.dealnum_txt)).getText().toString());
		move.findViewById(R.id.ok_btn).performClick();
		assertTrue(waitFor(() -> !move.isShowing(), 10000));
		// After the move the camera picture is expected at its card path instead of its old one.
		photos.set(photos.size() - 1, new File(sd, "piqUp Camera/" + shot.getName()).getPath());
		Activity after = click(settings, R.id.back_btn);
		assertTrue(waitFor(() -> shown(after).containsAll(photos), 10000));
		// The equal counts show the camera picture appears once, not at both paths.
		assertEquals(photos.size(), shown(after).size());
		AppHost.start(new Intent(after, CameraView.class)).findViewById(R.id.btnShutter).performClick();
		// A new shot joins the moved one on the card.
		assertEquals(2, new File(sd, "piqUp Camera").list().length);
		// Nothing recreates the internal piqUp folder.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "piqUp").exists());
	}

	@Test
	public void supportMailReviewPromptAndCrashReport() throws Exception {
		host = new AppHost(null, 1L << 30);
		Context app = RuntimeEnvironment.getApplication();
		// The album list's first visit, three days back, is kept in the DIALOG preferences.
		app.getSharedPreferences("DIALOG", Context.MODE_PRIVATE).edit().putLong("lastaccess", today(-3)).commit();
		Activity grid = startApp();
		SharedPreferences usr = app.getSharedPreferences("USRINFO", Context.MODE_PRIVATE);
		// The user ID is issued during start-up; the mails and the crash report carry it.
		assertTrue(waitFor(() -> usr.getString("USRID", "").length() > 0, 5000));

		// the contact dialog mixi_Device3 shows when no photo could be moved into a secret album
		grid.showDialog(3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the click's Activity start reach the queue.
		AppHost.settle(0);
		// The mail is wrapped in the started intent's EXTRA_INTENT, as a chooser carries it.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body opens with mail_message and a version line ending in this dialog's code.
		assertTrue(body, body.startsWith(app.getString(R.string.mail_message) + "ver.1.0_6A_0\n"));
		// The user ID appears on its own line after U:.
		assertTrue(body, body.contains("\nU:" + usr.getString("USRID", "") + "\n"));

		// the settings hub's support-mail row sends the inquiry mail with its own code
		Activity settings = click(grid, R.id.setting_btn);
		// The support-mail row starts the same kind of wrapped mail.
		settings.findViewById(R.id.mail).performClick();
		mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// It goes to Util.getMailAddress.
		assertEquals(Util.getMailAddress(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// This mail's version line ends in its own code and the body asks for a name.
		assertTrue(body, body.startsWith(app.getString(R.string.mail_message) + "ver.1.0_5\n"));
		assertTrue(body, body.contains("\nname:"));

		// ten more albums (more than 9 in the list), the first visit of the album list three days ago
		for (int i = 0; i < 10; i++) DatabaseHelper.create_newalbum(((AdActivity) grid).db, "@@album" + i, "album_t" + i, "");
		// With more than nine albums and the first visit three days back, opening the album list
		// brings the review prompt.
		grid.findViewById(R.id.album).performClick();
		AppHost.start(AppHost.waitForNextActivity(3000));
		String title = app.getString(R.string.review_dialog_title);
		// The prompt is found by its title.
		assertTrue(waitFor(() -> title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 5000));
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		// OK on the prompt opens update_url.
		review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle(0);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(app.getString(R.string.update_url), store.getDataString());

		// The exception is not caught on its thread; join returns only once the thread has died,
		// after its uncaught exception was dispatched, so whatever the app records is done before
		// the next start.
		Thread crash = new Thread(() -> { throw new IllegalStateException("crash for the report"); });
		crash.start();
		crash.join();
		startApp();
		// The next start sends the report.
		assertTrue(waitFor(() -> !host.server.receivedUnder("/log/bug-report/").isEmpty(), 5000));
		ReplacementServer.Request report = host.server.receivedUnder("/log/bug-report/").get(0);
		// The report carries the same user ID as the mails and the thrown message.
		assertEquals(usr.getString("USRID", ""), report.fields.get("user_id"));
		assertTrue(report.fields.get("err_detail"), report.fields.get("err_detail").contains("crash for the report"));
	}

	@Test
	public void newsXmlParsingAndUnreadCount() throws Exception {
		host = new AppHost(null, 1L << 30);
		Context app = RuntimeEnvironment.getApplication();
		// A May 2012 notice with two list items and a December 2011 notice without any.
		writeServerFile("info/oshirase_android.xml", news(notice(2012, 5, 3, "spring", "new albums", "one", "two"),
				notice(2011, 12, 24, "winter", "calendar")));
		// With 20111224 as the last day, the call returns false and keeps both notices.
		assertFalse(XML_Parse.InfoParse(app, 20111224));
		List<HashMap<String, String>> items = XML_Parse.getInfo_list();
		assertEquals(2, items.size());
		// Fields are kept as the XML's text, so month 5 is "5".
		assertEquals("5", items.get(0).get("month"));
		// List items are joined, each followed by a newline.
		assertEquals("one\ntwo\n", items.get(0).get("list"));
		assertNull(items.get(1).get("list"));
		// With 20120503 the call returns true.
		assertTrue(XML_Parse.InfoParse(app, 20120503));
		// A call stores today's date under lastaccess.
		assertEquals(today(0), PreferenceManager.getDefaultSharedPreferences(app).getLong("lastaccess", 0));

		// mixi_Setting2's daily check counts the notices since the last check day
		app.getSharedPreferences("DISPLAY", Context.MODE_PRIVATE).edit().putLong("infocheck", 20111225).commit();
		Activity settings = AppHost.start(new Intent(app, mixi_Setting2.class));
		TextView badge = (TextView) settings.findViewById(R.id.infocount);
		assertTrue(waitFor(() -> badge.getVisibility() == View.VISIBLE, 5000));
		assertEquals("1", badge.getText().toString());

		// With the server gone, the call returns true and empties both the list and the count.
		host.server.stop();
		assertTrue(XML_Parse.InfoParse(app, 20111224));
		assertEquals(0, XML_Parse.getInfo_list().size());
		assertEquals(0, XML_Parse.getInfocount());
	}

	@Test
	public void newsScreenOpensWhenThisProcessHasNotReadTheNewsYet() throws Exception {
		host = new AppHost(null, 1L << 30);
		Context app = RuntimeEnvironment.getApplication();
		writeServerFile("info/oshirase_android.xml", news(noticeOn(today(0), "today")));
		// started again later the same day: the daily checks are done, and the new process has no list
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastaccess", today(0)).commit();
		app.getSharedPreferences("DISPLAY", Context.MODE_PRIVATE).edit().putLong("infocheck", today(0)).commit();
		// The static list is set to null, as a new process has it, while the saved dates say the
		// day's checks are done.
		Field list = XML_Parse.class.getDeclaredField("Info_list");
		list.setAccessible(true);
		list.set(null, null);
		Activity info = click(AppHost.start(new Intent(app, mixi_Setting2.class)), R.id.info);
		// The news screen opens with that null list and shows no rows.
		assertEquals(0, ((ListView) info.findViewById(R.id.info_list)).getAdapter().getCount());
	}

	@Test
	public void versionComparison() throws Exception {
		host = new AppHost(null, 1L << 30);
		Context app = RuntimeEnvironment.getApplication();
		// The server's newest version is 1.10.0.
		writeServerFile("info/update_android.xml", "<?xml version=\"1.0\"?><info><updates><update><version>1.10.0</version></update></updates></info>");
		XML_Parse.InfoParse(app, 0); // UpdateParse reads the context InfoParse keeps
		XML_Parse.UpdateParse();
		// Parts are compared as numbers: 1.9.0 is older than 1.10.0 although as text it sorts
		// after, and 0.10.9 is older because its first part is lower.
		assertTrue(XML_Parse.checkupdate("1.9.0"));
		assertTrue(XML_Parse.checkupdate("0.10.9"));
		assertFalse(XML_Parse.checkupdate("1.10.0"));
		// Equal or newer versions bring no update.
		assertFalse(XML_Parse.checkupdate("1.11.0"));
		// A two-part name brings no update either.
		assertFalse(XML_Parse.checkupdate("1.9"));

		// the notice by version code: the server's code equal to the app's brings none; a message for this version name does
		writeServerFile("notification/piqup-connect.properties",
				"apl_ver_code=1\nmsg=same\napl_ver.1=0.9\napl_ver_msg.1=old\napl_ver.2=1.0\napl_ver_msg.2=for 1.0\napl_ver_uri.2=http://127.0.0.1:8765/finish.html\n");
		// A last check on an old day makes the settings screen run its daily version check.
		app.getSharedPreferences("DISPLAY", Context.MODE_PRIVATE).edit().putLong("vercheck", 20111225).commit();
		Activity settings = AppHost.start(new Intent(app, mixi_Setting2.class));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(waitFor(() -> shadowOf(nm).size() > 0, 5000));
		// Code 1 equals the app's, so notification 1 stays empty.
		assertNull(shadowOf(nm).getNotification(1));
		// apl_ver.2 is 1.0, the name the support mails show as ver.1.0, so its message arrives as
		// notification 2.
		assertEquals("for 1.0", String.valueOf(shadowOf(nm).getNotification(2).tickerText));
	}

	@Test
	public void tooLittleFreeSpaceOnTheSdCardIsRefused() throws Exception {
		host = new AppHost(null, 1L << 30);
		Context app = RuntimeEnvironment.getApplication();
		Activity settings = AppHost.start(new Intent(app, mixi_Setting2.class));
		settings.findViewById(R.id.move_to_sdcard).performClick();
		// With no card at all the move is refused with sdcard_empty_error.
		assertEquals(app.getString(R.string.sdcard_empty_error), ShadowToast.getTextOfLatestToast());

		File data = new File(Environment.getExternalStorageDirectory(), "piqUp/images/normal");
		data.mkdirs();
		AppHost.samplePhoto(data, "20120503101500", 0xff336699);
		// The card's free space is the piqUp folder's size rounded down to whole 4096-byte blocks,
		// so it is never more than the data.
		sdCard(size(data.getParentFile().getParentFile()));
		// The dialog shown before the click is kept to prove no new one opens.
		Dialog before = ShadowDialog.getLatestDialog();
		settings.findViewById(R.id.move_to_sdcard).performClick();
		assertEquals(app.getString(R.string.waring_no_space), ShadowToast.getTextOfLatestToast());
		// Refused for space, the move opens no dialog.
		assertTrue(ShadowDialog.getLatestDialog() == before);
	}
}
