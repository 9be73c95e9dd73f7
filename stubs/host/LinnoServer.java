/*
 * Stand-in for the Linno push platform (the push/messaging service behind com.cf.common.android.push):
 * served under /linno (Linno.serverUrl). It keeps the push registrations the app posts (device, GCM
 * token, push settings) and the notifications sent for delivery, and answers the app's Linno calls
 * from them in Linno's JSON shape: {"status":"200","description":"...","result":{...}}.
 * Every call must carry an OAuth Authorization header; its signature is not checked (the consumer
 * secrets are left empty placeholders in the app).
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LinnoServer {
	/** Linno's API root on the replacement server (Linno.apiHostUrl). */
	static final String API = "/linno/api";

	private static final Map<ReplacementServer, LinnoServer> SERVERS =
			Collections.synchronizedMap(new WeakHashMap<ReplacementServer, LinnoServer>());

	/** Push registrations by device_uuid (or device_token if that is empty): the fields last posted, plus the request's consumer_key. */
	public final Map<String, Map<String, String>> devices =
			Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
	/**
	 * Notifications sent and held for delivery, in order: user_id, category, message, and payload
	 * ("category,message", the GCM message text the app's GCMIntentService reads).
	 */
	public final List<Map<String, String>> messages =
			Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public static void install(ReplacementServer s) {
		final LinnoServer linno = new LinnoServer();
		SERVERS.put(s, linno);
		s.handle(API + "/v1nonblock/message2/update/@me/notificationkey", (req, ex) -> linno.registerDevice(req, ex));
		s.handle(API + "/v1nonblock/message2/get/@me/pushstatus", (req, ex) -> linno.pushStatus(req, ex, false));
		s.handle(API + "/v1nonblock/message2/update/@me/pushsetting", (req, ex) -> linno.pushStatus(req, ex, true));
		s.handle(API + "/v1/message/send/@me/notification", (req, ex) -> linno.sendNotification(req, ex));
	}

	/** The Linno stand-in installed on s. */
	public static LinnoServer of(ReplacementServer s) {
		return SERVERS.get(s);
	}

	/** Stores (or replaces) the device's registration: its GCM token, device and push settings. */
	private void registerDevice(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		Map<String, String> oauth = oauth(ex);
		if (oauth == null) {
			answer(ex, 401, "OAuth Authorization header required", null);
			return;
		}
		if (empty(req.fields.get("device_token"))) {
			answer(ex, 400, "device_token is required", null);
			return;
		}
		Map<String, String> device = new LinkedHashMap<String, String>(req.fields);
		device.put("consumer_key", oauth.containsKey("oauth_consumer_key") ? oauth.get("oauth_consumer_key") : "");
		// A device without an ANDROID_ID (as under Robolectric) is kept under its token.
		devices.put(empty(device.get("device_uuid")) ? device.get("device_token") : device.get("device_uuid"), device);
		answer(ex, 200, "OK", new JSONObject(device));
	}

	/** Answers (and with update, first changes) the stored push_setting of a registered device. */
	private void pushStatus(ReplacementServer.Request req, HttpExchange ex, boolean update) throws IOException {
		if (oauth(ex) == null) {
			answer(ex, 401, "OAuth Authorization header required", null);
			return;
		}
		Map<String, String> device = devices.get(req.fields.get("device_uuid"));
		if (device == null) {
			answer(ex, 404, "device not registered", null);
			return;
		}
		if (update) {
			if (empty(req.fields.get("push_setting"))) {
				answer(ex, 400, "push_setting is required", null);
				return;
			}
			device.put("push_setting", req.fields.get("push_setting"));
		}
		Map<String, String> result = new LinkedHashMap<String, String>();
		result.put("device_uuid", device.get("device_uuid"));
		result.put("push_setting", device.get("push_setting"));
		answer(ex, 200, "OK", new JSONObject(result));
	}

	/** Holds a notification for delivery. */
	private void sendNotification(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		if (oauth(ex) == null) {
			answer(ex, 401, "OAuth Authorization header required", null);
			return;
		}
		String userId = req.fields.get("user_id");
		String category = req.fields.get("category");
		String message = req.fields.get("message");
		if (empty(userId) || empty(category) || empty(message)) {
			answer(ex, 400, "user_id, category and message are required", null);
			return;
		}
		Map<String, String> held = new LinkedHashMap<String, String>();
		held.put("user_id", userId);
		held.put("category", category);
		held.put("message", message);
		held.put("payload", category + "," + message);
		int id;
		synchronized (messages) {
			messages.add(held);
			id = messages.size();
		}
		Map<String, String> result = new LinkedHashMap<String, String>();
		result.put("message_id", Integer.toString(id));
		answer(ex, 200, "OK", new JSONObject(result));
	}

	/** The oauth_* parameters of the request's "Authorization: OAuth ..." header, or null if there is none. */
	private static Map<String, String> oauth(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth ")) {
			return null;
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String part : header.substring(6).split(",")) {
			int eq = part.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String value = part.substring(eq + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			params.put(part.substring(0, eq).trim(), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	/** Linno's answer: status (as a string), description and, on success, result; the HTTP status matches. */
	private static void answer(HttpExchange ex, int status, String description, JSONObject result) throws IOException {
		JSONObject json = new JSONObject();
		try {
			json.put("status", Integer.toString(status));
			json.put("description", description);
			if (result != null) {
				json.put("result", result);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		ReplacementServer.respond(ex, status, "application/json; charset=UTF-8", json.toString());
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}
}
