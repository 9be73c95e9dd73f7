/*
 * Robolectric tests for push registration and messages, the start-up user registration, and two
 * LinnoUtil helpers checked directly: OAuth header signing and the expiry check. Start-up tests
 * launch the app through AppHost, run by hand the GCMIntentService the app starts, and poll what
 * the replacement server recorded (LinnoServer devices and received posts). The starts field
 * counts launches so the @After method can wait for each launch's user registration post before
 * stopping the server. Push tests send the RECEIVE broadcast GCM would send and read the
 * notifications shown through the shadow NotificationManager.
 */
package com.privinex.piqup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.cf.common.android.push.LinnoUtil;
import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import host.LinnoServer;
import host.ReplacementServer;

/** Push registration and messages (GCM stand-in + Linno), and the start-up user registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private AppHost host;
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The server path that receives the GCM token through Linno.
	 */
	private static final String NOTIFICATION_KEY = "/linno/api/v1nonblock/message2/update/@me/notificationkey";
	/**
	 * Raised by startApp and read by stopHost.
	 */
	private int starts;

	/** Lets each start finish (its user registration is its last post) before the server stops, so none reaches the next test. */
	@After
	public void stopHost() throws Exception {
		// Tests with no host pass at once; this waitFor does not assert, so after 8 s the server
		// is stopped anyway.
		waitFor(() -> host == null || host.server.receivedUnder("/connect-user/regist/").size() >= starts, 8000);
		if (host != null) host.stop();
	}

	private void startApp() throws Exception {
		// Counted before the start so stopHost waits for this start's registration post too.
		starts++;
		AppHost.start(AppHost.launcherIntent());
	}

	private String usrId() {
		// The default "" means no id has been stored yet; the tests poll for a non-empty value.
		return app.getSharedPreferences("USRINFO", Context.MODE_PRIVATE).getString("USRID", "");
	}

	/** Runs the next service the app (or a receiver) started, as Android runs an IntentService. */
	private void runStartedGcmService() {
		Intent svc = shadowOf(app).getNextStartedService();
		// Consumes the next queued service start, which must be GCMIntentService.
		assertNotNull(svc);
		assertEquals(GCMIntentService.class.getName(), svc.getComponent().getClassName());
		// handleIntent runs the service's work on the test thread, so it is done before the next
		// line.
		Robolectric.buildIntentService(GCMIntentService.class, svc).create().handleIntent();
	}

	/** Sends what GCM sends for a push: a RECEIVE broadcast carrying the message, then runs the service it starts. */
	private void deliverPush(String message) {
		// Targets this package and carries its category, as a GCM delivery does; the text travels
		// in the message extra.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("message", message);
		app.sendBroadcast(push);
		// Lets the receiver run and queue its service start before it is taken.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		runStartedGcmService();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Unlike PrintTest's version it asserts nothing; callers check the result themselves.
	 */
	private static void waitFor(java.util.concurrent.Callable<Boolean> done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.call() && System.currentTimeMillis() < end) AppHost.settle(50);
	}

	@Test
	public void startRegistersWithGcmAndSendsTheTokenThroughLinno() throws Exception {
		host = new AppHost(null, 1L << 30);
		startApp();
		runStartedGcmService();
		// The stored id is read after the service has run.
		final String token = GCMRegistrar.getRegistrationId(app);
		assertFalse(token.isEmpty());
		final LinnoServer linno = LinnoServer.of(host.server);
		// Linno records devices by token, so the wait ends once this token has been posted.
		waitFor(() -> linno.devices.containsKey(token), 5000);
		Map<String, String> device = linno.devices.get(token);
		assertNotNull(device);
		assertEquals(token, device.get("device_token"));
		assertEquals("PIQUP", device.get("app_name"));
		assertEquals("piqup", device.get("prefix"));
		assertEquals(GCMIntentService.CONSUMER_KEY, device.get("consumer_key"));
	}

	/** A later start finds the stored GCM id: it registers no more and Splash sends the same token through Linno again. */
	@Test
	public void laterStartSendsTheStoredTokenAgain() throws Exception {
		host = new AppHost(null, 1L << 30);
		startApp();
		runStartedGcmService();
		final String token = GCMRegistrar.getRegistrationId(app);
		// Waiting for the user id lets the first start finish its posts before the second begins.
		waitFor(() -> usrId().length() > 0, 8000);
		assertEquals(1, host.server.receivedUnder(NOTIFICATION_KEY).size());
		startApp();
		// A stored GCM id means the second start queues no service.
		assertNull(shadowOf(app).getNextStartedService());
		waitFor(() -> host.server.receivedUnder(NOTIFICATION_KEY).size() == 2, 5000);
		assertEquals(2, host.server.receivedUnder(NOTIFICATION_KEY).size());
		// Two token posts still leave one device, since the token is the same.
		assertEquals(1, LinnoServer.of(host.server).devices.size());
		assertEquals(token, LinnoServer.of(host.server).devices.get(token).get("device_token"));
	}

	@Test
	public void pushMessageShowsANotificationThatOpensSplashFromPush() throws Exception {
		// "30,New photos": the number before the first comma is dropped and "New photos" becomes
		// the ticker.
		deliverPush("30,New photos");
		List<Notification> shown = notifications();
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals("New photos", n.tickerText.toString());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Opening it starts Splash with src set to PUSH; its PendingIntent is immutable and
		// auto-cancels on tap.
		assertTrue(shadowOf(n.contentIntent).isImmutable());
		n.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Splash.class.getName(), open.getComponent().getClassName());
		assertEquals("PUSH", open.getStringExtra("src"));
	}

	@Test
	public void firstStartRegistersTheUserAndKeepsTheReturnedId() throws Exception {
		host = new AppHost(null, 1L << 30);
		startApp();
		waitFor(() -> usrId().length() > 0, 8000);
		String usrId = usrId();
		List<ReplacementServer.Request> posts = host.server.receivedUnder("/connect-user/regist/");
		assertEquals(1, posts.size());
		// A first start has no id yet, so it sends no user_id field.
		assertFalse(posts.get(0).fields.containsKey("user_id"));
		assertEquals("3", posts.get(0).fields.get("device_photo_cnt"));
		Properties stored = new Properties();
		// The server keeps each user in a properties file named after the returned id.
		try (FileInputStream in = new FileInputStream(new File(host.server.dataDir, "connect-user/" + usrId + ".properties"))) {
			stored.load(in);
		}
		assertEquals(usrId, stored.getProperty("user_id"));
	}

	/** Only "number,text" is shown, with all the text after the first comma; other messages show nothing. */
	@Test
	public void pushMessageParsing() throws Exception {
		// No comma, or a non-number before it, shows nothing.
		deliverPush("no comma here");
		deliverPush("news,not a number");
		assertEquals(0, notifications().size());
		// Splits at the first comma only, so "1,Sale today, 50% off" shows "Sale today, 50% off".
		deliverPush("1,Sale today, 50% off");
		assertEquals(1, notifications().size());
		assertEquals("Sale today, 50% off", notifications().get(0).tickerText.toString());
		assertEquals("Sale today, 50% off", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A second message replaces the first notification: the count stays 1.
		deliverPush("8,replaces");
		assertEquals(1, notifications().size());
		assertEquals("replaces", notifications().get(0).tickerText.toString());
	}

	/** The header's HMAC-SHA1 signature matches RFC 5849 over the oauth_* values, query and form values. */
	@Test
	public void oauthHeaderIsSignedAsRfc5849() throws Exception {
		Bundle form = new Bundle();
		form.putString("message", "a b&c~*");
		String url = "http://127.0.0.1:8765/linno/api/v1/x?lang=ja";
		String header = LinnoUtil.generateOauthHeader(url, "post", "", "", "ck", "c secret", "rt", "rs", "at", "as", form, "v1");
		assertTrue(header.startsWith("OAuth "));
		Map<String, String> oauth = new LinkedHashMap<String, String>();
		// Skips "OAuth " (6 chars) and splits the key="value" parts at ", ".
		for (String part : header.substring(6).split(", ")) {
			int eq = part.indexOf('=');
			// eq + 2 skips the '=' and opening quote, and the last char, the closing quote, is cut
			// off; the value is then URL-decoded.
			oauth.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 2, part.length() - 1), "UTF-8"));
		}
		assertEquals("ck", oauth.get("oauth_consumer_key"));
		assertEquals("at", oauth.get("oauth_token"));
		assertEquals("v1", oauth.get("oauth_verifier"));
		assertEquals("HMAC-SHA1", oauth.get("oauth_signature_method"));
		// The signature is taken out so the remaining oauth_* values can be signed again.
		String signature = oauth.remove("oauth_signature");

		// The TreeMap sorts parameters by encoded name, as the base string requires.
		TreeMap<String, String> all = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : oauth.entrySet()) all.put(enc(e.getKey()), enc(e.getValue()));
		// The form value and the query value join the oauth_* ones; "lang=ja" needs no encoding.
		all.put("message", enc("a b&c~*"));
		all.put("lang", "ja");
		StringBuilder norm = new StringBuilder();
		for (Map.Entry<String, String> e : all.entrySet()) norm.append(norm.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		// The expected base uses upper-case POST though "post" was passed, and the URL without its
		// query.
		String base = "POST&" + enc("http://127.0.0.1:8765/linno/api/v1/x") + "&" + enc(norm.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		// The key is the encoded consumer secret, '&', then the access token secret: "c secret"
		// gives "c%20secret&as".
		mac.init(new SecretKeySpec("c%20secret&as".getBytes("UTF-8"), "HmacSHA1"));
		assertEquals(Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP), signature);

		// With an empty access token, the request token "rt" is used and no verifier is sent.
		String requestOnly = LinnoUtil.generateOauthHeader(url, "GET", "", "", "ck", "cs", "rt", "rs", "", "", null, "");
		assertTrue(requestOnly.contains("oauth_token=\"rt\""));
		assertFalse(requestOnly.contains("oauth_verifier"));
		// With no tokens at all the header carries no oauth_token.
		assertFalse(LinnoUtil.generateOauthHeader(url, "GET", "", "", "ck", "cs", "", "", "", "", null, "").contains("oauth_token"));
	}

	private static String enc(String s) throws Exception {
		// URLEncoder form-encodes, so these swaps give percent-encoding: "a b&c~*" becomes
		// "a%20b%26c~%2A".
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/** A token is valid only while its expire_datetime lies ahead; empty or unreadable dates are expired. */
	@Test
	public void tokenExpiryCheck() {
		// The same pattern as the expire_datetime values, with an hour ahead and an hour back
		// either side of now.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		assertTrue(LinnoUtil.isWithinCurrentDatetime(f.format(new Date(System.currentTimeMillis() + 3600000))));
		assertFalse(LinnoUtil.isWithinCurrentDatetime(f.format(new Date(System.currentTimeMillis() - 3600000))));
		assertFalse(LinnoUtil.isWithinCurrentDatetime(""));
		assertFalse(LinnoUtil.isWithinCurrentDatetime(null));
		// A string that cannot be parsed counts as expired.
		assertFalse(LinnoUtil.isWithinCurrentDatetime("tomorrow"));
	}
}
