/*
 * Robolectric tests of the Box backup. They cover sign-in through YConnectExplicitActivity, the
 * backup setting dialog, backup now and backup on exit through YBoxUploadService, public album
 * URLs, and the rules for what a backup uploads, plus parsing of the Box XML. AppHost supplies the
 * app and a replacement server (host.server). The tests read and rewrite that server's per-user
 * store directly, namely objects.properties and user.properties under box/sid-<user id>, to check
 * results and to set the user's ServiceStatus and Quota. setUp gives every test a fresh external
 * database, so no Box folder links carry over. The next() helper asserts the class of each started
 * activity, and the other helpers poll the main looper with time limits.
 */
package com.privinex.piqup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.cf.yahoo.android.box.YBoxAPIManager;
import com.cf.yahoo.android.box.YBoxProtocol;
import com.cf.yahoo.android.box.xmldata.ObjectList;
import com.cf.yahoo.android.box.xmldata.User;
import com.cf.yahoo.android.yconnect.YConnectExplicitActivity;
import com.cf.yahoo.android.yconnect.YahooConnect;
import com.privinex.piqup.data.CloudAlbumStatus;
import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.YahooBoxManager;
import com.privinex.piqup.mixi.GridAlbumSelect;
import com.privinex.piqup.mixi.mixi_Album;
import com.privinex.piqup.mixi.mixi_Album_Directory3;
import com.privinex.piqup.mixi.mixi_Album_setting;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.mixi.mixi_Setting2;
import com.privinex.piqup.service.YBoxUploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.ReplacementServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Yahoo!ボックスへのバックアップ: Yahoo! ID でのログインと設定、バックアップ (今すぐ / 終了時)、アルバムの公開URL、
 * それらが頼るルール。Box API は置き換えサーバ (host.BoxServer) が受ける。
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP-w360dp-h640dp-xhdpi")
public class YahooBoxTest {
	/**
	 * Tests index host.photos.listFiles() up to [2], so they rely on the folder AppHost prepares
	 * holding at least three photos.
	 */
	private AppHost host;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// 外部DB (ExtDatabaseUtils, static) はテストごとに新しく
		ExtDatabaseUtils.close();
		// The static connection is closed first, so the next ExtDatabaseUtils use opens a new,
		// empty piqup_ext.db.
		new File(Def.SD_DB_PATH, "piqup_ext.db").delete();
		// A null folder leaves the photos folder to AppHost; free space is 1L << 30 bytes.
		host = new AppHost(null, 1L << 30);
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** アルバム一覧の Yahoo!ボックスの案内から Yahoo! ID でログインし、設定画面の Yahoo! の行で自動バックアップを 7日 にする */
	@Test
	public void signInFromAlbumListAndTurnOnAutoBackup() throws Exception {
		Activity device = startApp();
		device.findViewById(R.id.album).performClick();
		Activity album = next(mixi_Album.class);
		// With no tokens stored, the album list's news_btn goes to the settings screen, which
		// forwards to the login.
		album.findViewById(R.id.news_btn).performClick();
		next(mixi_Setting2.class);
		// トークンが無いので Yahoo! ID のログインへ。ログインが済むと ex_class_name の設定画面に戻る
		next(YConnectExplicitActivity.class);
		// The second start is the ACTION_VIEW callback that the first one sends, which next()
		// resolves back to YConnectExplicitActivity; handling it stores the tokens and returns to
		// the screen named by ex_class_name.
		next(YConnectExplicitActivity.class);
		Activity setting = next(mixi_Setting2.class);
		assertTrue(!YahooConnect.getTokens(app).first.isEmpty() && !YahooConnect.getTokens(app).second.isEmpty());
		// The user id comes from the replacement server, and later tests build boxDir and the
		// public URL from it.
		assertEquals("local_user", YahooConnect.getUserId(app));

		// Once tokens are stored, the same row opens YBoxBackupSettingDialog instead of the login.
		setting.findViewById(R.id.ybox_backup_setting).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof YBoxBackupSettingDialog && dialog.isShowing());
		ToggleButton toggle = (ToggleButton) dialog.findViewById(R.id.auto_upload_toggle);
		Spinner term = (Spinner) dialog.findViewById(R.id.day_spinner);
		// The term spinner stays disabled while automatic backup is off.
		assertTrue(!toggle.isChecked() && !term.isEnabled());
		toggle.performClick();
		assertTrue(term.isEnabled());
		// Index 2 of ybox_term_selection; the saved preference must be that array entry's text.
		term.setSelection(2);
		// Lets the spinner's selection listener run on the main looper and write the preferences.
		AppHost.settle(100);
		SharedPreferences sp = app.getSharedPreferences("yconnect2", 0);
		assertTrue(sp.getBoolean("ybox_auto_upload_onoff", false));
		assertEquals(app.getResources().getStringArray(R.array.ybox_term_selection)[2], sp.getString("ybox_backup_term", ""));
	}


	/** 設定画面の「今すぐバックアップ」: YBoxUploadService が各アルバムの写真をその Box フォルダへ上げ、その通知から開く手順ダイアログは全部済み */
	@Test
	public void backupNowUploadsEachAlbumsPhotosToItsBoxFolder() throws Exception {
		Activity setting = signIn(startApp());
		// The first two photos go into table album_family, linked to a Box folder named 家族.
		linkAlbum("家族", "album_family", host.photos.listFiles()[0], host.photos.listFiles()[1]);

		setting.findViewById(R.id.ybox_backup_setting).performClick();
		// backup_btn in the setting dialog opens a confirmation whose message must be
		// ybox_manual_backup.
		ShadowDialog.getLatestDialog().findViewById(R.id.backup_btn).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.ybox_manual_backup), shadowOf(confirm).getMessage().toString());
		clickPositive(confirm);
		// Under Robolectric, startService only records the intent, so the helper creates and
		// starts the service itself.
		YBoxUploadService service = runStartedUploadService();
		// Waits for the first of four outcome broadcasts; if it is not the completion action,
		// assertEquals names the action that arrived.
		assertEquals(YBoxUploadService.YBOX_UPLOAD_COMPLETE, waitForBroadcast(YBoxUploadService.YBOX_UPLOAD_COMPLETE,
				YBoxUploadService.YBOX_NOT_MEMBER, YBoxUploadService.YBOX_QUOTA_OVER, YBoxUploadService.YBOX_RELOGIN));

		Properties box = boxObjects();
		// The server layout checked here is root, then piqUp, then the album name, then each photo
		// under the name from serverName.
		String piqup = child(box, rootId(), "piqUp");
		String family = child(box, piqup, "家族");
		for (File photo : new File[] { host.photos.listFiles()[0], host.photos.listFiles()[1] }) {
			String id = child(box, family, serverName(photo));
			assertNotNull(photo.getName() + " is not on the server", id);
			// The stored data file must be exactly as long as the local photo.
			assertEquals(photo.length(), new File(boxDir(), "data/" + id).length());
		}
		// A completed backup leaves the stored Box service state true.
		assertTrue(YahooConnect.getBoxServiceState(app));

		// the backup's notification opens the settings with the steps dialog
		AppHost.start(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent());
		YBoxProcessDialog steps = (YBoxProcessDialog) ShadowDialog.getLatestDialog();
		// All three step markers, sumi1 to sumi3, must be visible after a completed backup.
		for (int id : new int[] { R.id.sumi1, R.id.sumi2, R.id.sumi3 }) {
			assertEquals(View.VISIBLE, steps.findViewById(id).getVisibility());
		}
	}

	/** アルバム一覧の Yahoo!ボックスのボタン → バックアップする → 終了の確認 OK: 終了時に YBoxUploadService が写真を上げる */
	@Test
	public void backupOnExitFromAlbumList() throws Exception {
		Activity setting = signIn(startApp());
		File photo = host.photos.listFiles()[2];
		// The album name comes from the table_name_kids string, so the Box folder name depends on
		// the ja-rJP resources.
		String kidsName = app.getString(R.string.table_name_kids);
		linkAlbum(kidsName, "album_kids", photo);
		// Going back from settings returns to mixi_Device3, and the album list is opened from
		// there.
		setting.findViewById(R.id.back_btn).performClick();
		Activity device = next(mixi_Device3.class);
		device.findViewById(R.id.album).performClick();
		Activity album = next(mixi_Album.class);

		// The shortcut asks for confirmation, then shows the exit dialog; both are answered with
		// their positive button.
		album.findViewById(R.id.ybox_shortcut).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.ybox_backup_confirm), shadowOf(confirm).getMessage().toString());
		clickPositive(confirm);
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.apli_finish), shadowOf(exit).getMessage().toString());
		clickPositive(exit);
		// The upload is started as the app exits, so the test waits for the album screen to finish
		// before looking for the started service.
		waitUntilFinishing(album);
		runStartedUploadService();
		assertEquals(YBoxUploadService.YBOX_UPLOAD_COMPLETE, waitForBroadcast(YBoxUploadService.YBOX_UPLOAD_COMPLETE,
				YBoxUploadService.YBOX_NOT_MEMBER, YBoxUploadService.YBOX_QUOTA_OVER, YBoxUploadService.YBOX_RELOGIN));
		Properties box = boxObjects();
		String kids = child(box, child(box, rootId(), "piqUp"), kidsName);
		assertNotNull(child(box, kids, serverName(photo)));
		// The default is true, so the check fails if the key was never written; it passes only
		// when the exit backup stored false.
		assertTrue(!app.getSharedPreferences("yconnect2", 0).getBoolean("ybox_force_backup_flg", true));
	}

	/** アルバムの設定で Yahoo!ボックスを「公開」にして保存: Box のフォルダが公開になり、設定画面でその URL を開き、メールで送れる */
	@Test
	public void publicAlbumUrl() throws Exception {
		Activity setting = signIn(startApp());
		setting.findViewById(R.id.back_btn).performClick();
		next(mixi_Device3.class).findViewById(R.id.album).performClick();
		Activity album = next(mixi_Album.class);

		// 1回目: 公開を選んで保存 (フォルダができる)。2回目: そのまま保存 (公開にして URL を受け取る)
		for (int visit = 0; visit < 2; visit++) {
			// Every save returns to a new mixi_Album, which the next visit opens the album setting
			// from.
			Activity albumSetting = openAlbumSetting(album, "家族");
			if (visit == 0) {
				albumSetting.findViewById(R.id.yahoobox_select).performClick();
				AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
				shadowOf(choice).clickOnItem(0);
			}
			albumSetting.findViewById(R.id.save_btn).performClick();
			album = next(mixi_Album.class);
		}
		Properties box = boxObjects();
		String family = child(box, child(box, rootId(), "piqUp"), "家族");
		// The server keeps a folder's public state as "<id>.public".
		assertEquals("true", box.getProperty(family + ".public"));

		Activity albumSetting = openAlbumSetting(album, "家族");
		albumSetting.findViewById(R.id.y_yahoo_browser).performClick();
		// y_yahoo_browser starts an ACTION_VIEW intent carrying the folder's public URL.
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		String url = view.getData().toString();
		// The URL ends with /box/public/sid-<user id>/<folder id>, here with user id local_user.
		assertTrue(url, url.endsWith("/box/public/sid-local_user/" + family));
		albumSetting.findViewById(R.id.yahoobox_mail_btn).performClick();
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail intent carries the same URL as its EXTRA_TEXT.
		assertEquals(url, mail.getStringExtra(Intent.EXTRA_TEXT));
		// A real HTTP GET against the replacement server; the public page must answer 200.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		page.disconnect();
	}

	// ---- rules

	/** 終了時のバックアップ: 自動バックアップが ON で期間 (1日) を過ぎた時だけ始まる。過ぎていない時、OFF の時は始まらない */
	@Test
	public void exitBackupStartsOnlyWhenDue() throws Exception {
		signIn(startApp());
		linkAlbum(app.getString(R.string.table_name_family), "album_family", host.photos.listFiles()[0]);
		SharedPreferences sp = app.getSharedPreferences("yconnect2", 0);
		String oneDay = app.getResources().getStringArray(R.array.ybox_term_selection)[0];
		// One day is 86,400,000 ms.
		long day = 24L * 60 * 60 * 1000;

		sp.edit().putBoolean("ybox_auto_upload_onoff", true).putString("ybox_backup_term", oneDay).commit();
		// The last backup is one day plus one minute ago, so the one-day term is overdue.
		YahooConnect.setLastBackupTime(app, System.currentTimeMillis() - day - 60000);
		assertTrue("overdue", exitStartsUpload());
		// Starting the upload also resets the last backup time to the present, within one minute.
		assertTrue(System.currentTimeMillis() - YahooConnect.getLastBackupTime(app) < 60000);

		// One day minus one minute ago, so the term has one minute left.
		YahooConnect.setLastBackupTime(app, System.currentTimeMillis() - day + 60000);
		assertTrue("not yet due", !exitStartsUpload());

		sp.edit().putBoolean("ybox_auto_upload_onoff", false).commit();
		// A time of 0 is long overdue, so only the OFF switch can be what stops this start.
		YahooConnect.setLastBackupTime(app, 0);
		assertTrue("auto backup off", !exitStartsUpload());
	}

	/** 2回目のバックアップは Box にあるものを上げない。新しい写真、Box から消えた写真、変わった (大きさの違う) 写真だけを上げる */
	@Test
	public void uploadsOnlyWhatTheBoxLacks() throws Exception {
		signIn(startApp());
		File[] photos = host.photos.listFiles();
		linkAlbum(app.getString(R.string.table_name_family), "album_family", photos[0], photos[1]);
		// The first backup uploads both photos, and the second, with nothing changed, uploads
		// none.
		assertEquals(2, backUp().size());
		assertEquals("nothing new", 0, backUp().size());

		// 新しい写真、Box で消された写真、撮り直して大きさが変わった写真
		File added = AppHost.samplePhoto(host.photos, "20130101120000", 0xff336699);
		// The new photo is only added to the album table; the backup has to discover it on its
		// own.
		new DBUtils(((PiqupApplication) app).getDB()).addFiles("album_family", added.getAbsolutePath());
		Properties box = boxObjects();
		String family = child(box, child(box, rootId(), "piqUp"), app.getString(R.string.table_name_family));
		String removed = child(box, family, serverName(photos[0]));
		// With its .parent and .type keys gone, the server no longer sees the object as in the
		// folder, though its .name key stays.
		box.remove(removed + ".parent");
		box.remove(removed + ".type");
		// The edited store is written back so the server reads the removal.
		store(box, new File(boxDir(), "objects.properties"));
		String oldName = serverName(photos[1]);
		// Appending three bytes changes the size and so the server name. For example, 12,345 bytes
		// gives the suffix _345, and 12,348 bytes gives _348.
		FileOutputStream out = new FileOutputStream(photos[1], true);
		out.write(new byte[] { 0, 1, 2 });
		out.close();

		List<String> uploaded = backUp();
		Collections.sort(uploaded);
		// photos[1] is expected under its new, size-based name.
		List<String> expected = new ArrayList<String>(Arrays.asList(serverName(added), serverName(photos[0]), serverName(photos[1])));
		Collections.sort(expected);
		assertEquals(expected, uploaded);
		// The copy under the old name is still on the server after the backup.
		assertNotNull("the old copy stays", child(boxObjects(), family, oldName));
	}

	/** Box の利用登録が無いと YBOX_NOT_MEMBER、容量が無いと YBOX_QUOTA_OVER で、何も上げない。上げる途中で容量を超えても YBOX_QUOTA_OVER */
	@Test
	public void notMemberAndQuotaOverStopTheBackup() throws Exception {
		Activity setting = signIn(startApp());
		linkAlbum(app.getString(R.string.table_name_family), "album_family", host.photos.listFiles()[0]);
		// Set to true first so the test can see NOT_MEMBER clear it.
		YahooConnect.setBoxServiceState(app, true);
		assertNotNull(YBoxAPIManager.getUserInfo(app));

		setUserProperty("ServiceStatus", "false");
		// With ServiceStatus false, the service broadcasts YBOX_NOT_MEMBER and the stored service
		// state becomes false.
		assertEquals(YBoxUploadService.YBOX_NOT_MEMBER, runUploadService());
		assertTrue(!YahooConnect.getBoxServiceState(app));
		// 手順ダイアログはログインだけ済み
		YBoxProcessDialog steps = new YBoxProcessDialog(setting);
		steps.show();
		assertEquals(View.VISIBLE, steps.findViewById(R.id.sumi1).getVisibility());
		assertEquals(View.INVISIBLE, steps.findViewById(R.id.sumi2).getVisibility());
		steps.dismiss();

		setUserProperty("ServiceStatus", "true");
		setUserProperty("Quota", "0");
		assertEquals(YBoxUploadService.YBOX_QUOTA_OVER, runUploadService());
		// With quota 0, the run stops before any request reaches /box/v1/upload.
		assertEquals("nothing uploaded", 0, uploadRequests());

		// 容量は残っているが写真より小さい: アップロードが 507 を受けて止まる
		setUserProperty("Quota", "100");
		User user = YBoxAPIManager.getUserInfo(app);
		// A quota of 100 is not reported as over, so the run gets past the up-front check.
		assertEquals("false", user.quota_over);
		SQLiteDatabase db = ((PiqupApplication) app).getDB();
		// syncDirs and syncFiles are called directly so that syncFiles' own return value can be
		// checked.
		Pair<String, List<com.cf.yahoo.android.box.xmldata.Object>> dirs = YahooBoxManager.syncDirs(app, db, user);
		// The flag is reset in finally so a failure here does not leave it true for later tests.
		YBoxUploadService.service_alive = true;
		try {
			assertEquals(YBoxUploadService.YBOX_QUOTA_OVER, YahooBoxManager.syncFiles(app, db, user, dirs.second.get(0)));
		} finally {
			YBoxUploadService.service_alive = false;
		}
		// No file object may be left on the server after the refused upload.
		assertEquals("nothing stored", 0, storedFiles());
	}

	/** 上げる途中で容量が尽きたバックアップは YBOX_QUOTA_OVER を知らせ、完了とは知らせない */
	@Test
	public void quotaOverDuringTheBackupIsNotReportedAsFinished() throws Exception {
		signIn(startApp());
		linkAlbum(app.getString(R.string.table_name_family), "album_family", host.photos.listFiles()[0]);
		assertNotNull(YBoxAPIManager.getUserInfo(app));
		setUserProperty("Quota", "100");
		// Clears earlier broadcasts so only this run's broadcasts are counted.
		shadowOf(app).clearBroadcastIntents();
		Intent intent = new Intent(app, YBoxUploadService.class).putExtra(YBoxUploadService.CHECK_ONLY, false);
		YBoxUploadService service = Robolectric.buildService(YBoxUploadService.class, intent).create().startCommand(0, 1).get();
		// Once the service has stopped itself, every broadcast it sends is already recorded.
		assertTrue(AppHost.waitUntil(() -> shadowOf(service).isStoppedBySelf(), 30000));
		List<String> sent = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) sent.add(i.getAction());
		// The message lists every action sent, which helps when the check fails.
		assertTrue(sent.toString(), sent.contains(YBoxUploadService.YBOX_QUOTA_OVER) && !sent.contains(YBoxUploadService.YBOX_UPLOAD_COMPLETE));
	}

	/** Yahoo! ID のログイン: 頼んでいない (state の違う) コールバックではトークンを保存せず、呼び出し元へ戻る */
	@Test
	public void signInIgnoresACallbackItDidNotAskFor() throws Exception {
		// ex_class_name names the activity that the login returns to.
		Intent login = new Intent(app, YConnectExplicitActivity.class).putExtra("ex_class_name", mixi_Album.class.getName());
		AppHost.start(login);
		// The login's first step emits an ACTION_VIEW intent; its data is the callback URI.
		Intent callback = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, callback.getAction());
		// Keeps the callback URI's path but replaces its query with a code and a state that the
		// login did not issue.
		Uri forged = callback.getData().buildUpon().clearQuery().appendQueryParameter("code", "c0de")
				.appendQueryParameter("state", "someone-else").build();
		AppHost.start(new Intent(Intent.ACTION_VIEW, forged).setClass(app, YConnectExplicitActivity.class));
		// The login still returns to the caller, here mixi_Album.
		Intent back = AppHost.waitForNextActivity(3000);
		assertEquals(mixi_Album.class.getName(), back.getComponent().getClassName());
		// Tokens and user id stay empty strings.
		assertEquals("", YahooConnect.getTokens(app).first);
		assertEquals("", YahooConnect.getUserId(app));
	}

	/** Box API の XML: 知らない要素は読み飛ばし、無い要素は既定値、空の一覧は null、壊れた XML や知らない種類は null */
	@Test
	public void parsesBoxXml() throws Exception {
		// ServiceSuspend and QuotaOver are absent, so their fields default to "".
		User user = (User) YBoxProtocol.parseXML(app, YBoxProtocol.YBOX_API_USERINFO, xml("<User><Guid>g1</Guid><Sid>sid-g1</Sid>"
				+ "<RootUniqId>r00t</RootUniqId><ServiceStatus>TRUE</ServiceStatus><Quota>10</Quota></User>"));
		assertEquals("sid-g1", user.sid);
		assertEquals("r00t", user.RootUniqId);
		assertEquals("TRUE", user.service_status);
		assertEquals("", user.service_suspend);
		assertEquals("", user.quota_over);

		ObjectList list = (ObjectList) YBoxProtocol.parseXML(app, YBoxProtocol.YBOX_API_FILELIST, xml("<ObjectList>"
				+ "<TotalResultsAvailable>2</TotalResultsAvailable><TotalResultsReturned>2</TotalResultsReturned>"
				+ "<Object><Name>家族</Name><Sid>s</Sid><UniqId>u1</UniqId><Type>dir</Type><Public>true</Public>"
				+ "<PublicUrl>http://example.invalid/p/u1</PublicUrl></Object>"
				+ "<Object><Name>a&amp;b.jpg</Name><UniqId>u2</UniqId><Public>false</Public></Object></ObjectList>"));
		assertEquals(2, Integer.parseInt(list.TotalResultsAvailable));
		assertEquals("家族", list._objects.get(0).name);
		assertTrue(list._objects.get(0)._public);
		assertEquals("http://example.invalid/p/u1", list._objects.get(0).public_url);
		// The entity &amp; is decoded to &.
		assertEquals("a&b.jpg", list._objects.get(1).name);
		assertTrue(!list._objects.get(1)._public);

		ObjectList empty = (ObjectList) YBoxProtocol.parseXML(app, YBoxProtocol.YBOX_API_FILELIST,
				xml("<ObjectList><TotalResultsAvailable>0</TotalResultsAvailable></ObjectList>"));
		// A list with no Object elements leaves _objects null, not empty.
		assertEquals(null, empty._objects);
		assertEquals(0, Integer.parseInt(empty.TotalResultsAvailable));

		// An unclosed User element is broken XML, so the result is null.
		assertEquals(null, YBoxProtocol.parseXML(app, YBoxProtocol.YBOX_API_USERINFO, xml("<User><Sid>x</Sid>")));
		assertEquals(null, YBoxProtocol.parseXML(app, YBoxProtocol.YBOX_API_RENAME, xml("<Object><Name>x</Name></Object>")));
	}

	// ---- helpers

	/** Presses BACK on the album list and OK on the exit dialog; true when that started YBoxUploadService. */
	private boolean exitStartsUpload() throws Exception {
		// Cleared so that only services started by this exit are counted.
		shadowOf(app).clearStartedServices();
		// Started directly with an explicit intent, which gives a fresh album screen each call.
		Activity album = AppHost.start(new Intent(app, mixi_Album.class));
		// Only an ACTION_DOWN key event is sent, and that is enough to bring up the exit dialog.
		album.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.apli_finish), shadowOf(exit).getMessage().toString());
		clickPositive(exit);
		waitUntilFinishing(album);
		// Any YBoxUploadService start among the recorded services counts, in whatever order they
		// were started.
		for (Intent started : shadowOf(app).getAllStartedServices()) {
			if (YBoxUploadService.class.getName().equals(started.getComponent().getClassName())) return true;
		}
		return false;
	}

	/** One backup as the upload service runs it (folders, then each album's files); the names of the files it added to the Box. */
	private List<String> backUp() throws Exception {
		// The request count and object snapshot taken here are compared after the run.
		int requests = uploadRequests();
		Properties before = boxObjects();
		SQLiteDatabase db = ((PiqupApplication) app).getDB();
		User user = YBoxAPIManager.getUserInfo(app);
		Pair<String, List<com.cf.yahoo.android.box.xmldata.Object>> dirs = YahooBoxManager.syncDirs(app, db, user);
		// The pair's first element is the status and its second is the list of Box folders to
		// sync.
		assertEquals(YBoxUploadService.YBOX_UPLOAD_COMPLETE, dirs.first);
		// syncFiles runs inside the upload service and uploads only while it is alive
		YBoxUploadService.service_alive = true;
		try {
			for (com.cf.yahoo.android.box.xmldata.Object dir : dirs.second) {
				assertEquals(YBoxUploadService.YBOX_UPLOAD_COMPLETE, YahooBoxManager.syncFiles(app, db, user, dir));
			}
		} finally {
			YBoxUploadService.service_alive = false;
		}
		Properties after = boxObjects();
		List<String> added = new ArrayList<String>();
		for (String key : after.stringPropertyNames()) {
			// Keys have the form "<id>.<field>", and lastIndexOf('.') splits them; for example
			// "u9.type" gives id "u9".
			String id = key.substring(0, key.lastIndexOf('.'));
			// A file is new when its .type is "file" now and was absent from the earlier snapshot.
			if (key.endsWith(".type") && "file".equals(after.getProperty(key)) && before.getProperty(key) == null) {
				added.add(after.getProperty(id + ".name"));
			}
		}
		// Requires exactly one upload request per new file, so an upload of a file that did not
		// end up new fails the check.
		assertEquals("one upload for each file added", added.size(), uploadRequests() - requests);
		return added;
	}

	private int uploadRequests() {
		int n = 0;
		// Iterates while holding the received list's monitor; only requests to /box/v1/upload are
		// counted.
		synchronized (host.server.received) {
			for (ReplacementServer.Request req : host.server.received) {
				if (req.path.equals("/box/v1/upload")) n++;
			}
		}
		return n;
	}

	/** How many files the server holds for the user. */
	private int storedFiles() throws Exception {
		int n = 0;
		// Counts property values equal to "file", the value that .type keys hold for files.
		for (Object type : boxObjects().values()) {
			if ("file".equals(type)) n++;
		}
		return n;
	}

	/** Starts YBoxUploadService for a backup and returns the outcome it broadcasts. */
	private String runUploadService() throws Exception {
		shadowOf(app).clearBroadcastIntents();
		Intent intent = new Intent(app, YBoxUploadService.class).putExtra(YBoxUploadService.CHECK_ONLY, false);
		// Does not hold the service object; the outcome is read only from the broadcasts.
		Robolectric.buildService(YBoxUploadService.class, intent).create().startCommand(0, 1);
		// Also accepts YBOX_NOT_SERVICE_MEMBER, which the other waits leave out.
		return waitForBroadcast(YBoxUploadService.YBOX_UPLOAD_COMPLETE, YBoxUploadService.YBOX_NOT_MEMBER,
				YBoxUploadService.YBOX_NOT_SERVICE_MEMBER, YBoxUploadService.YBOX_QUOTA_OVER, YBoxUploadService.YBOX_RELOGIN);
	}

	/** Changes the signed-in user's state on the server (as whoever runs the server may). */
	private void setUserProperty(String key, String value) throws Exception {
		// The server's user record, holding keys such as ServiceStatus, Quota and RootUniqId.
		File f = new File(boxDir(), "user.properties");
		Properties user = load(f);
		user.setProperty(key, value);
		store(user, f);
	}

	private static void store(Properties p, File f) throws Exception {
		Writer out = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
		p.store(out, null);
		out.close();
	}

	/**
	 * Prepends the XML declaration to the given root element.
	 */
	private static InputStream xml(String root) {
		return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + root).getBytes(StandardCharsets.UTF_8));
	}

	/** Taps an album on the album list and its settings button: mixi_Album → mixi_Album_Directory3 → mixi_Album_setting. */
	private Activity openAlbumSetting(Activity album, String name) throws Exception {
		GridAlbumSelect item = null;
		// Polls every 20 ms for up to 5 s, idling the main looper so the album grid can fill.
		for (long end = System.currentTimeMillis() + 5000; item == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			item = findAlbum(album.getWindow().getDecorView(), name);
		}
		assertNotNull("no album " + name, item);
		View image = item.findViewById(R.id.image);
		long now = SystemClock.uptimeMillis();
		// A synthetic tap, DOWN then UP at (5, 5) 50 ms apart, sent straight to the album's image
		// view.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		Activity directory = next(mixi_Album_Directory3.class);
		directory.findViewById(R.id.album_setting).performClick();
		Activity setting = next(mixi_Album_setting.class);
		// Gives the settings screen 300 ms to load before the caller clicks it.
		AppHost.settle(300);
		return setting;
	}

	private static GridAlbumSelect findAlbum(View v, String name) {
		// Matches on getInfo().name; views whose info is still null are passed over.
		if (v instanceof GridAlbumSelect && ((GridAlbumSelect) v).getInfo() != null && name.equals(((GridAlbumSelect) v).getInfo().name)) {
			return (GridAlbumSelect) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GridAlbumSelect found = findAlbum(((ViewGroup) v).getChildAt(i), name);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Presses a dialog's positive button and lets its click run. */
	private static void clickPositive(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the click's posted work, so the next dialog is already showing when the
		// caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls for up to 10 s and asserts at the end, so a screen that never finishes fails the test.
	 */
	private static void waitUntilFinishing(Activity activity) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!activity.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(activity.isFinishing());
	}

	/** Signs in from the settings screen's Yahoo! row (mixi_Device3 → settings → Yahoo! ID → back to settings). */
	private Activity signIn(Activity device) throws Exception {
		// With no tokens stored, the Yahoo! row leads to the login, which then returns to the
		// settings screen.
		device.findViewById(R.id.setting_btn).performClick();
		Activity setting = next(mixi_Setting2.class);
		setting.findViewById(R.id.ybox_backup_setting).performClick();
		next(YConnectExplicitActivity.class);
		next(YConnectExplicitActivity.class);
		return next(mixi_Setting2.class);
	}

	/** Puts photos into an album and links the album to Yahoo!ボックス (private), as the album's settings leave it. */
	private void linkAlbum(String name, String table, File... photos) {
		DBUtils album = new DBUtils(((PiqupApplication) app).getDB());
		for (File photo : photos) album.addFiles(table, photo.getAbsolutePath());
		// The link is stored in the external database, which setUp empties before every test.
		ExtDatabaseUtils.addYBoxDir(new CloudAlbumStatus(name, false, "", ""));
	}

	/** Runs the upload service the app started (other services started before are passed over), as Android would. */
	private YBoxUploadService runStartedUploadService() {
		// Idling first records any service start that was posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Skips other started services, and the assertion fails the test once the queue runs out.
		do {
			intent = shadowOf(app).getNextStartedService();
			assertNotNull("YBoxUploadService was not started", intent);
		} while (!YBoxUploadService.class.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildService(YBoxUploadService.class, intent).create().startCommand(0, 1).get();
	}

	/** Waits for the first broadcast with one of the actions and returns its action. */
	private String waitForBroadcast(String... actions) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Iterates over a copy, so broadcasts added during the loop do not disturb it.
			for (Intent sent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
				// Returns the earliest matching broadcast, in the order the broadcasts were sent.
				if (Arrays.asList(actions).contains(sent.getAction())) return sent.getAction();
			}
			Thread.sleep(50);
		}
		// Returns null after 30 s, which the callers' assertEquals then reports.
		return null;
	}

	/** The server's store for the signed-in user. */
	private File boxDir() {
		// For the user id local_user this is <dataDir>/box/sid-local_user.
		return new File(host.server.dataDir, "box/sid-" + YahooConnect.getUserId(app));
	}

	private Properties boxObjects() throws Exception {
		return load(new File(boxDir(), "objects.properties"));
	}

	private String rootId() throws Exception {
		return load(new File(boxDir(), "user.properties")).getProperty("RootUniqId");
	}

	private static Properties load(File f) throws Exception {
		Properties p = new Properties();
		// A missing file gives empty Properties, so lookups return null instead of throwing.
		if (f.isFile()) {
			Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
			p.load(in);
			in.close();
		}
		return p;
	}

	/** The id of parent's child called name on the server, or null. */
	private static String child(Properties box, String parent, String name) {
		for (String key : box.stringPropertyNames()) {
			// Keys are split the same way as in backUp; the name and the parent must both match.
			String id = key.substring(0, key.lastIndexOf('.'));
			if (key.endsWith(".name") && name.equals(box.getProperty(key)) && parent.equals(box.getProperty(id + ".parent"))) return id;
		}
		return null;
	}

	/** The name the app gives a photo on the Box: base name, "_", the last three digits of its size, extension. */
	private static String serverName(File photo) {
		String name = photo.getName();
		long size = photo.length();
		// Worked examples: IMG_1.jpg of 123,456 bytes gives IMG_1_456.jpg, 800 bytes gives
		// IMG_1_800.jpg, and 1,005 bytes gives IMG_1_5.jpg, because 1005 % 1000 is 5 with no
		// padding.
		return name.substring(0, name.lastIndexOf('.')) + "_" + (size > 999 ? size % 1000 : size) + name.substring(name.lastIndexOf('.'));
	}

	/** The launcher's start, answering the start-up's one-time dialogs with their positive button, up to mixi_Device3. */
	private Activity startApp() throws Exception {
		Activity screen = AppHost.start(AppHost.launcherIntent());
		long end = System.currentTimeMillis() + 20000;
		// last is the time of the most recent action; the loop ends once the screen is
		// mixi_Device3 and nothing has happened for 1 s, and it gives up after 20 s.
		long last = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A started activity is handled before a showing dialog.
			if (next != null) {
				screen = AppHost.start(next);
				last = System.currentTimeMillis();
			} else if (dialog instanceof AlertDialog && dialog.isShowing()) {
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				last = System.currentTimeMillis();
			} else if (screen instanceof mixi_Device3 && System.currentTimeMillis() - last > 1000) {
				break;
			} else {
				Thread.sleep(20);
			}
		}
		assertTrue(screen instanceof mixi_Device3);
		// Reset so that tests' getLatestDialog sees only dialogs shown after the start.
		ShadowDialog.reset();
		return screen;
	}

	/** Waits for the next started activity, checks its class and starts it (an implicit intent is resolved as Android would). */
	private Activity next(Class<? extends Activity> expected) throws Exception {
		Intent intent = AppHost.waitForNextActivity(8000);
		assertNotNull("no activity started, expected " + expected.getSimpleName(), intent);
		// An implicit intent, such as the login's ACTION_VIEW callback, is resolved through the
		// package manager to an explicit class.
		if (intent.getComponent() == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			assertNotNull("nothing handles " + intent, ri);
			intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		Activity a = AppHost.start(intent);
		// Lets the new activity's posted work run before the caller uses it.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}
}
