package com.privinex.piqup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.privinex.piqup.AppHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cf.mixi.android.MixiDialog;
import com.cf.twitter.android.TwitterConnect;
import com.privinex.piqup.mixi.SnsUploadBasic;
import com.privinex.piqup.mixi.SnsUploadDatail;
import com.privinex.piqup.mixi.SnsUploadSharing;
import com.privinex.piqup.mixi.UploadFacebookActivity;
import com.privinex.piqup.mixi.UploadMixiActivity;
import com.privinex.piqup.mixi.UploadTwitterActivity;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.mixi.mixi_Device_NewUpAlbum;
import com.privinex.piqup.mixi.mixi_Statics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import host.MixiServer;
import host.ReplacementServer;

/**
 * Uploading photos to the social networks, from the app's start, and the rules the jobs rest on.
 * Sign-in pages are played as a browser would: the test fetches the page the sign-in dialog's WebView was
 * given and hands the redirect it answers to the dialog's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SnsUploadTest {
	private AppHost host;
	/** The started activities, the one on top last (the back stack). */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void setUp() throws Exception {
		// Each test is a fresh start of the app: the process-wide state the previous test left goes.
		mixi_Statics.check_list = null;
		mixi_Statics.checkID = null;
		mixi_Statics.imgCmtList = null;
		mixi_Statics.missList = null;
		mixi_Statics.parentactivity = null;
		mixi_Statics.picasaAlbums = null;
		TwitterConnect.mAccessToken = null;
		HttpURLConnection.setFollowRedirects(true); // Picasa's calls turn it off process-wide
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		host = new AppHost(null, 1L << 30);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** mixi (the maker's own library): log in, make an album, comment each photo, upload, share the album's URL. */
	@Test
	public void uploadToMixiThroughTheAppsOwnLibrary() throws Exception {
		SnsUploadBasic basic = (SnsUploadBasic) selectTwoPhotosAndChoose(R.id.upload_mx);
		basic.findViewById(R.id.album_select).performClick();
		playSignIn(waitForDialog(MixiDialog.class));
		// 初回: アルバムがまだ無いので新規作成を選ぶ
		clickPopupItem(basic.getString(R.string.sns_new_album));
		mixi_Device_NewUpAlbum make = (mixi_Device_NewUpAlbum) open(next(3000));
		((EditText) make.findViewById(R.id.title_edit)).setText("Lake trip");
		((EditText) make.findViewById(R.id.explain_edit)).setText("Summer 2012");
		idle(300);
		make.findViewById(R.id.create_btn).performClick();
		waitUntilFinishing(make);
		back();
		basic.findViewById(R.id.album_select).performClick();
		clickPopupItem("Lake trip");
		assertEquals("Lake trip", ((TextView) basic.findViewById(R.id.album_name)).getText().toString());

		basic.findViewById(R.id.upload_detail).performClick();
		SnsUploadDatail detail = (SnsUploadDatail) open(next(2000));
		comment(detail, 0, "Morning at the lake");
		comment(detail, 1, "Evening & boats");
		detail.findViewById(R.id.upload_btn).performClick();
		positive();
		UploadMixiActivity uploading = (UploadMixiActivity) open(next(3000));
		assertEquals("mixi", ((TextView) uploading.findViewById(R.id.sns_text)).getText().toString());
		Intent done = next(20000);
		assertEquals("100%", ((TextView) uploading.findViewById(R.id.upload_prog)).getText().toString());
		SnsUploadSharing sharing = (SnsUploadSharing) open(done);

		List<ReplacementServer.Request> photos = host.server.receivedUnder("/mixi/2/photo/mediaItems/");
		assertEquals(2, photos.size());
		assertEquals("Morning at the lake", photos.get(0).fields.get("title"));
		assertEquals("Evening & boats", photos.get(1).fields.get("title"));
		assertTrue(photos.get(0).body.length > 0);
		String url = ((TextView) sharing.findViewById(R.id.url_text)).getText().toString();
		String page = get(url);
		assertTrue(page, page.contains("Lake trip") && page.contains("Morning at the lake") && page.contains("Evening &amp; boats"));
		assertShares(sharing, url);
	}

	/** The phone is turned while the photos go to Twitter: the screen made anew sends the rest, each photo once. */
	@Test
	public void turningThePhoneWhileUploadingSendsEachPhotoOnce() throws Exception {
		SnsUploadBasic basic = (SnsUploadBasic) selectTwoPhotosAndChoose(R.id.upload_tw);
		basic.findViewById(R.id.upload_btn).performClick();
		positive();
		playSignIn(waitForDialog(Dialog.class));
		Intent upload = next(3000);
		Activity uploading;
		synchronized (host.server.received) { // the server takes the first photo only once the screen is up
			uploading = open(upload);
		}
		// The first photo goes; the second waits for its slide-out, which the still main thread does not run.
		long end = System.currentTimeMillis() + 10000;
		while (host.server.receivedUnder("/twitter/1.1/statuses/update.json").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
		Thread.sleep(300);
		assertEquals(1, host.server.receivedUnder("/twitter/1.1/statuses/update.json").size());
		Configuration turned = new Configuration(uploading.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		stack.get(stack.size() - 1).configurationChange(turned);
		assertNotNull(next(20000));

		assertEquals(2, host.server.receivedUnder("/twitter/1.1/statuses/update.json").size());
		assertFalse(uploading.getSharedPreferences("UPLOAD", Context.MODE_PRIVATE).getBoolean("PAUSE_FLG", false));
	}

	/** Facebook (the stand-in SDK): sign-in, an album made in the app, a caption, upload, share the album's URL. */
	@Test
	public void uploadToFacebookThroughTheStandInSdk() throws Exception {
		SnsUploadBasic basic = facebookWithNewAlbum("Beach");

		basic.findViewById(R.id.upload_detail).performClick();
		SnsUploadDatail detail = (SnsUploadDatail) open(next(2000));
		comment(detail, 1, "Sunset");
		detail.findViewById(R.id.upload_btn).performClick();
		positive();
		UploadFacebookActivity uploading = (UploadFacebookActivity) open(next(3000));
		assertEquals("facebook", ((TextView) uploading.findViewById(R.id.sns_text)).getText().toString());
		SnsUploadSharing sharing = (SnsUploadSharing) open(next(20000));

		List<ReplacementServer.Request> albums = requests("/facebook/restserver.php", "photos.createAlbum");
		assertEquals("Beach", albums.get(0).fields.get("name"));
		List<ReplacementServer.Request> photos = requests("/facebook/restserver.php", "photos.upload");
		assertEquals(2, photos.size());
		assertEquals("", photos.get(0).fields.get("caption"));
		assertEquals("Sunset", photos.get(1).fields.get("caption"));
		assertTrue(photos.get(1).files.get("picture").length > 0);
		String url = ((TextView) sharing.findViewById(R.id.url_text)).getText().toString();
		assertTrue(get(url).contains("Sunset"));
		assertShares(sharing, url);
	}

	/** Two photos for Facebook, an album named name made in the app and chosen from the album list. */
	private SnsUploadBasic facebookWithNewAlbum(String name) throws Exception {
		SnsUploadBasic basic = (SnsUploadBasic) selectTwoPhotosAndChoose(R.id.upload_fb);
		basic.findViewById(R.id.album_select).performClick();
		clickPopupItem(basic.getString(R.string.sns_new_album));
		mixi_Device_NewUpAlbum make = (mixi_Device_NewUpAlbum) open(next(3000));
		((EditText) make.findViewById(R.id.title_edit)).setText(name);
		idle(300);
		make.findViewById(R.id.create_btn).performClick();
		waitUntilFinishing(make);
		back();
		basic.findViewById(R.id.album_select).performClick();
		clickPopupItem(name);
		return basic;
	}

	/** The album list's reload row fetches the list again; the album chosen before is still the one the photos go to. */
	@Test
	public void reloadingTheAlbumListKeepsTheChosenAlbum() throws Exception {
		SnsUploadBasic basic = facebookWithNewAlbum("Beach");
		basic.findViewById(R.id.album_select).performClick();
		clickPopupItem(basic.getString(R.string.sns_album_reload));
		closeAlbumPopup(basic);
		basic.findViewById(R.id.upload_btn).performClick();
		positive();
		open(next(3000));
		SnsUploadSharing sharing = (SnsUploadSharing) open(next(20000));

		assertEquals(View.GONE, sharing.findViewById(R.id.retry_area).getVisibility());
		String page = get(((TextView) sharing.findViewById(R.id.url_text)).getText().toString());
		assertTrue(page, page.contains("Beach") && page.split("<img ").length == 3);
	}

	/** A comment typed for the photo shown first is kept when another photo is picked, and sent with that photo. */
	@Test
	public void theFirstPhotosCommentIsKeptWhenAnotherPhotoIsPicked() throws Exception {
		SnsUploadBasic basic = (SnsUploadBasic) selectTwoPhotosAndChoose(R.id.upload_tw);
		basic.findViewById(R.id.upload_detail).performClick();
		SnsUploadDatail detail = (SnsUploadDatail) open(next(2000));
		((EditText) detail.findViewById(R.id.comment_edit)).setText("Hello lake");
		comment(detail, 1, "Boats at dusk");
		detail.findViewById(R.id.upload_btn).performClick();
		positive();
		playSignIn(waitForDialog(Dialog.class));
		open(next(3000));
		open(next(20000));

		List<ReplacementServer.Request> tweets = host.server.receivedUnder("/twitter/1.1/statuses/update.json");
		assertEquals(2, tweets.size());
		assertTrue(tweets.get(0).fields.get("status"), tweets.get(0).fields.get("status").startsWith("Hello lake http://"));
	}

	/** Twitter (twitter4j): sign-in when sending, each photo to TwitPic and a tweet of its comment with the photo's link. */
	@Test
	public void uploadToTwitterThroughTwitter4j() throws Exception {
		SnsUploadBasic basic = (SnsUploadBasic) selectTwoPhotosAndChoose(R.id.upload_tw);
		assertEquals(View.GONE, basic.findViewById(R.id.album_select).getVisibility());
		basic.findViewById(R.id.upload_detail).performClick();
		SnsUploadDatail detail = (SnsUploadDatail) open(next(2000));
		comment(detail, 0, "Hello lake");
		comment(detail, 1, "Boats at dusk");
		detail.findViewById(R.id.upload_btn).performClick();
		positive();
		playSignIn(waitForDialog(Dialog.class));
		UploadTwitterActivity uploading = (UploadTwitterActivity) open(next(3000));
		assertEquals("Twitter", ((TextView) uploading.findViewById(R.id.sns_text)).getText().toString());
		SnsUploadSharing sharing = (SnsUploadSharing) open(next(20000));

		List<ReplacementServer.Request> pics = host.server.receivedUnder("/twitter/twitpic/api/2/upload.json");
		assertEquals(2, pics.size());
		assertTrue(pics.get(0).files.get("media").length > 0);
		List<ReplacementServer.Request> tweets = host.server.receivedUnder("/twitter/1.1/statuses/update.json");
		assertEquals(2, tweets.size());
		assertTrue(tweets.get(0).fields.get("status").matches("Hello lake http://\\S+/twitpic/show/\\w+#piqup"));
		assertTrue(tweets.get(1).fields.get("status").startsWith("Boats at dusk http://"));
		assertEquals(View.GONE, sharing.findViewById(R.id.retry_area).getVisibility());
		assertEquals(View.GONE, sharing.findViewById(R.id.url_area).getVisibility());
		assertEquals(View.GONE, sharing.findViewById(R.id.sharing_line).getVisibility());
	}

	/** Picasa: the phone's Google account signs in through TokenAuth, which makes the "piqup" album; both photos go into it. */
	@Test
	@Config(shadows = GoogleAuthenticator.class)
	public void uploadToPicasaWithThePhonesGoogleAccount() throws Exception {
		Account google = new Account("lake.walker@gmail.com", "com.google");
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accounts).addAccount(google);
		accounts.setAuthToken(google, "lh2", "token1");
		SnsUploadBasic basic = (SnsUploadBasic) selectTwoPhotosAndChoose(R.id.upload_picasa);
		basic.findViewById(R.id.album_select).performClick();
		Intent signIn = next(3000);
		Activity account = open(signIn);
		waitUntilFinishing(account);
		back();
		shadowOf(basic).receiveResult(signIn, shadowOf(account).getResultCode(), null);
		clickPopupItem("piqup");
		basic.findViewById(R.id.upload_btn).performClick();
		positive();
		positive();
		open(next(3000));
		SnsUploadSharing sharing = (SnsUploadSharing) open(next(20000));

		assertEquals("token1-2", host.server.receivedUnder("/google/accounts/TokenAuth").get(0).fields.get("auth"));
		List<ReplacementServer.Request> photos = host.server.receivedUnder("/picasa/data/feed/api/user/lake.walker/albumid/");
		assertEquals(2, photos.size());
		assertTrue(photos.get(1).body.length > 0);
		String page = get(((TextView) sharing.findViewById(R.id.url_text)).getText().toString());
		assertTrue(page, page.contains("<h1>piqup</h1>") && page.split("<img ").length == 3);
	}

	/** The saved Google account was taken off the phone: sign-in goes on with the phone's account instead. */
	@Test
	@Config(shadows = GoogleAuthenticator.class)
	public void picasaSignInForgetsASavedAccountThePhoneNoLongerHas() throws Exception {
		Account google = new Account("lake.walker@gmail.com", "com.google");
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accounts).addAccount(google);
		accounts.setAuthToken(google, "lh2", "token1");
		SnsUploadBasic basic = (SnsUploadBasic) selectTwoPhotosAndChoose(R.id.upload_picasa);
		SharedPreferences user = basic.getSharedPreferences("USRINFO", Context.MODE_PRIVATE);
		user.edit().putString("GOOGLEACCOUNT", "old.walker@gmail.com").commit();
		basic.findViewById(R.id.album_select).performClick();
		Activity account = open(next(3000));
		waitUntilFinishing(account);

		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		assertEquals("lake.walker@gmail.com", user.getString("GOOGLEACCOUNT", ""));
	}

	/** The network goes away after sign-in: both photos fail, the result screen offers to send them again. */
	@Test
	public void failedUploadOffersTheRetryWithTheFailedPhotos() throws Exception {
		SnsUploadBasic basic = (SnsUploadBasic) selectTwoPhotosAndChoose(R.id.upload_tw);
		basic.findViewById(R.id.upload_btn).performClick();
		positive();
		playSignIn(waitForDialog(Dialog.class));
		Intent upload = next(3000); // sign-in is over once its token exchange has been answered
		host.server.stop();
		open(upload);
		SnsUploadSharing sharing = (SnsUploadSharing) open(next(20000));

		assertEquals(2, mixi_Statics.missList.size());
		View retry = sharing.findViewById(R.id.retry_area);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertTrue(((TextView) sharing.findViewById(R.id.retry_text)).getText().toString().contains("2"));
		retry.performClick();
		SnsUploadBasic again = (SnsUploadBasic) open(next(2000));
		assertEquals("2" + again.getString(R.string.upload_img_info), ((TextView) again.findViewById(R.id.upload_text)).getText().toString());
		assertEquals(mixi_Statics.missList.get(0).id, mixi_Statics.check_list.get(0).ID);
	}

	/** Nothing selected, no album for mixi, no sign-in: each is refused where the code checks it, and nothing is sent. */
	@Test
	public void emptySelectionMissingAlbumAndMissingSignInAreRefused() throws Exception {
		Activity grid = uploadModeGrid();
		grid.findViewById(R.id.upload_mx).performClick();
		assertEquals(grid.getString(R.string.upload_nophotos), ShadowToast.getTextOfLatestToast());
		assertNull(next(500));

		SnsUploadBasic basic = (SnsUploadBasic) pickTwoAndChoose(grid, R.id.upload_mx);
		basic.findViewById(R.id.upload_btn).performClick();
		assertEquals(basic.getString(R.string.select_noalbum), ShadowToast.getTextOfLatestToast());
		basic.findViewById(R.id.upload_detail).performClick();
		SnsUploadDatail detail = (SnsUploadDatail) open(next(2000));
		detail.findViewById(R.id.upload_btn).performClick();
		positive();
		MixiDialog signIn = waitForDialog(MixiDialog.class);
		signIn.onBackPressed();
		assertNull(next(500));
		assertTrue(host.server.receivedUnder("/mixi/2/photo/").isEmpty());
	}

	/** Another app shares one photo (SEND image/* with the media store's content URI): SnsUploadBasic opens with it. */
	@Test
	public void receivesAnImageSharedFromAnotherApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		Uri shared = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndex("_id")));
		String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
		c.close();
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
		List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(send, 0);
		assertEquals(1, targets.size());
		SnsUploadBasic basic = (SnsUploadBasic) open(send.setClassName(app, targets.get(0).activityInfo.name));

		assertFalse(basic.isFinishing());
		assertEquals("1" + basic.getString(R.string.upload_img_info), ((TextView) basic.findViewById(R.id.upload_text)).getText().toString());
		assertNotNull(((ImageView) basic.findViewById(R.id.upload_img)).getDrawable());
		assertEquals(path, mixi_Statics.imgCmtList.get(0).id);
		// No network was chosen yet: sending is refused until one is picked from the list.
		basic.findViewById(R.id.upload_btn).performClick();
		assertEquals(basic.getString(R.string.alert_sns_not_select), ShadowToast.getTextOfLatestToast());
		basic.findViewById(R.id.sns_select_btn).performClick();
		clickPopupItem("Twitter");
		assertEquals(View.VISIBLE, basic.findViewById(R.id.twitter_area).getVisibility());
		assertEquals(View.GONE, basic.findViewById(R.id.album_select).getVisibility());
	}

	/**
	 * mixi's sign-in is kept in the app's preferences; an expired access token is refreshed with the refresh
	 * token; when the server refuses the refresh (its sessions are gone), the album list fails with its message
	 * and sending asks for a new sign-in.
	 */
	@Test
	public void mixiTokensAreStoredRefreshedAndARefusedRefreshAsksForSignIn() throws Exception {
		SnsUploadBasic basic = (SnsUploadBasic) selectTwoPhotosAndChoose(R.id.upload_mx);
		basic.findViewById(R.id.album_select).performClick();
		playSignIn(waitForDialog(MixiDialog.class));
		closeAlbumPopup(basic);
		SharedPreferences tokens = basic.getSharedPreferences("mixi" + basic.getString(R.string.mixi_appId)
				+ basic.getString(R.string.mixi_appName), Context.MODE_PRIVATE);
		String access = tokens.getString("mixi_access_token", "");
		String refresh = tokens.getString("mixi_refresh_token", "");
		assertFalse(access.isEmpty() || refresh.isEmpty());
		assertEquals("authorization_code", host.server.receivedUnder("/mixi/2/token").get(0).fields.get("grant_type"));

		// The access token ran out, at the server too: the album list comes after a refresh.
		MixiServer.of(host.server).expireAccessTokens();
		leaveAndComeBackAfterExpiry(tokens);
		basic.findViewById(R.id.album_select).performClick();
		closeAlbumPopup(basic);
		ReplacementServer.Request renewal = host.server.receivedUnder("/mixi/2/token").get(1);
		assertEquals("refresh_token", renewal.fields.get("grant_type"));
		assertEquals(refresh, renewal.fields.get("refresh_token"));
		assertFalse(access.equals(tokens.getString("mixi_access_token", "")));

		// The server no longer knows the session: the refresh is refused.
		host.server.stop();
		host.server = new ReplacementServer(host.server.dataDir);
		host.server.start();
		leaveAndComeBackAfterExpiry(tokens);
		basic.findViewById(R.id.album_select).performClick();
		waitForToast(basic.getString(R.string.error_al_toast));
		assertEquals("1", tokens.getString("mixi_refresh_refused", ""));
		basic.findViewById(R.id.upload_detail).performClick();
		SnsUploadDatail detail = (SnsUploadDatail) open(next(2000));
		detail.findViewById(R.id.upload_btn).performClick();
		positive();
		waitForDialog(MixiDialog.class);
		assertTrue(host.server.receivedUnder("/mixi/2/photo/mediaItems/").isEmpty());
	}

	// ------------------------------------------------------------------ helpers

	/** The phone's Google authenticator: a token the app invalidates is replaced by a newly issued one. */
	@Implements(AccountManager.class)
	public static class GoogleAuthenticator extends ShadowAccountManager {
		@Implementation
		protected void invalidateAuthToken(String type, String token) {
			super.invalidateAuthToken(type, token);
			for (Account a : getAccountsByType(type)) setAuthToken(a, "lh2", token + "-2");
		}
	}

	/** Launcher → mixi_Device3 in upload mode; the first two photos, then the network's button of the upload bar. */
	private Activity selectTwoPhotosAndChoose(int networkButton) throws Exception {
		return pickTwoAndChoose(uploadModeGrid(), networkButton);
	}

	/** Launcher → mixi_Device3 (the start-up's one-time dialogs answered OK) with its photos shown, upload mode on. */
	private Activity uploadModeGrid() throws Exception {
		Activity screen = open(AppHost.launcherIntent());
		while (!(screen instanceof mixi_Device3)) {
			screen = open(nextOrAnswer(5000));
		}
		long end = System.currentTimeMillis() + 15000;
		while (photoCells(screen).size() < 2 && System.currentTimeMillis() < end) {
			Dialog firstRun = ShadowDialog.getLatestDialog();
			if (firstRun instanceof AlertDialog && firstRun.isShowing()) positive();
			AppHost.settle(100);
		}
		screen.findViewById(R.id.upload_btn).performClick();
		idle(600);
		return screen;
	}

	private Activity pickTwoAndChoose(Activity grid, int networkButton) throws Exception {
		List<View> cells = photoCells(grid);
		tap(cells.get(0));
		tap(cells.get(1));
		grid.findViewById(networkButton).performClick();
		return open(next(3000));
	}

	/** The user leaves SnsUploadBasic and comes back once the stored access token's lifetime has passed. */
	private void leaveAndComeBackAfterExpiry(SharedPreferences tokens) throws InterruptedException {
		ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
		top.pause().stop();
		tokens.edit().putString("mixi_expires", "0").commit();
		top.restart().resume();
		AppHost.settle(300);
	}

	/** Waits for SnsUploadBasic's album list and closes it with its back button. */
	private static void closeAlbumPopup(Activity basic) throws InterruptedException {
		View row = popupRow(basic.getString(R.string.sns_new_album));
		row.getRootView().findViewById(R.id.back_btn).performClick();
		idle(100);
	}

	/** The POSTs of the old Facebook REST API with this method. */
	private List<ReplacementServer.Request> requests(String path, String method) {
		List<ReplacementServer.Request> found = new ArrayList<ReplacementServer.Request>();
		for (ReplacementServer.Request r : host.server.receivedUnder(path)) {
			if (method.equals(r.fields.get("method"))) found.add(r);
		}
		return found;
	}

	private static void waitForToast(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!text.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			idle(50);
			Thread.sleep(10);
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** Writes a photo's comment in SnsUploadDatail: picks it in the list, types, OK. */
	private void comment(SnsUploadDatail detail, int position, String text) throws Exception {
		ListView list = (ListView) detail.findViewById(R.id.photo_list);
		idle(200);
		list.performItemClick(list.getChildAt(position), position, position);
		((EditText) detail.findViewById(R.id.comment_edit)).setText(text);
		detail.findViewById(R.id.ok_btn).performClick();
		assertEquals(text, ((TextView) detail.findViewById(R.id.comment_edit_dummy)).getText().toString());
	}

	/** SnsUploadSharing's copy, browser and share actions all carry the album's URL. */
	private void assertShares(Activity sharing, String url) {
		sharing.findViewById(R.id.clipboard_area).performClick();
		ClipboardManager clip = (ClipboardManager) sharing.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());
		sharing.findViewById(R.id.browsing_area).performClick();
		Intent view = shadowOf(sharing).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
		sharing.findViewById(R.id.sharing_area).performClick();
		Intent send = shadowOf(sharing).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(url));
	}

	/** The finished activity on top goes; the one under it comes back. */
	private Activity back() {
		ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
		top.pause().stop().destroy();
		ActivityController<? extends Activity> under = stack.get(stack.size() - 1);
		under.restart().resume();
		idle(200);
		return under.get();
	}

	private void waitUntilFinishing(Activity a) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!a.isFinishing() && System.currentTimeMillis() < end) {
			idle(50);
			Thread.sleep(10);
		}
		assertTrue(a + " did not finish", a.isFinishing());
	}

	@SuppressWarnings("unchecked")
	private <T extends Dialog> T waitForDialog(Class<T> cls) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			Dialog d = ShadowDialog.getLatestDialog();
			if (cls.isInstance(d) && d.isShowing()) return (T) d;
			idle(50);
			Thread.sleep(10);
		}
		throw new AssertionError("no " + cls.getSimpleName() + " shown");
	}

	/** What the browser does with the sign-in page the dialog's WebView opens: the server's redirect goes to the WebViewClient. */
	private static void playSignIn(Dialog dialog) throws Exception {
		WebView web = (WebView) views(dialog.getWindow().getDecorView(), WebView.class).get(0);
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String location = c.getHeaderField("Location");
		c.disconnect();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
		idle(100);
	}

	/** Taps the row with this text in a popup window (SnsUploadBasic's network or album list). */
	private static void clickPopupItem(String text) throws InterruptedException {
		popupRow(text).performClick();
		idle(100);
	}

	/** The row with this text in a popup window on screen, waiting for it to show. */
	private static View popupRow(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
				for (View row : views(root, SnsAlbumListItem.class)) {
					if (((SnsAlbumListItem) row).album_text.getText().toString().equals(text)) return row;
				}
				for (View row : views(root, SnsListItem.class)) {
					if (((SnsListItem) row).sns_text.getText().toString().equals(text)) return row;
				}
			}
			idle(50);
			Thread.sleep(10);
		}
		throw new AssertionError("no popup row " + text);
	}

	/** A page as a browser gets it (following redirects). */
	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private Activity open(Intent intent) throws Exception {
		return AppHost.open(stack, intent);
	}
}
