/*
 * Stand-in for mixi's servers (the OAuth 2.0 authorization and token endpoints and the mixi Graph
 * API that com.cf.mixi.android calls), served under /mixi (MixiConnect.apiUrl, the system property
 * mixi.api.url). Sign-in is not rebuilt: /mixi/connect_authorize.pl hands out a code at once and
 * redirects to the redirect_uri with it (the browser's part is played by the caller); /mixi/2/token
 * exchanges codes and refresh tokens for access tokens. The Graph API calls of the upload job
 * (albums: list and create; photos: upload; voice: post, with or without a photo; people: @me) need
 * a live access token ("Authorization: OAuth <token>") and answer from what was stored, in mixi's
 * JSON shape ({"entry": ...}). Uploaded photos are written to <dataDir>/mixi/ and served back at
 * /mixi/photos/<id>; an album's viewPageUrl (/mixi/view_album.pl) lists its photos.
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixiServer {
	static final String ROOT = "/mixi";
	/** Lifetime of an access token, in seconds (a refresh token does not expire). */
	public static final int EXPIRES_IN = 900;

	private static final Map<ReplacementServer, MixiServer> SERVERS =
			Collections.synchronizedMap(new WeakHashMap<ReplacementServer, MixiServer>());

	private final ReplacementServer server;
	/** The one mixi account the sign-in hands out (made at the first authorization). */
	private String userId;
	/** Codes not yet exchanged: code -> user id. */
	private final Map<String, String> codes = new LinkedHashMap<String, String>();
	/** Access tokens: token -> {user id, expiry in ms}. */
	private final Map<String, Object[]> accessTokens = new LinkedHashMap<String, Object[]>();
	/** Refresh tokens: token -> user id. Revoking one (remove) makes the refresh fail. */
	public final Map<String, String> refreshTokens = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	/** Albums in creation order, each the JSON entry answered for it. */
	public final List<JSONObject> albums = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Uploaded photos (media items) in order, each the JSON entry answered for it. */
	public final List<JSONObject> photos = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Posted voices in order. */
	public final List<JSONObject> voices = Collections.synchronizedList(new ArrayList<JSONObject>());

	private MixiServer(ReplacementServer s) {
		server = s;
	}

	static void install(ReplacementServer s) {
		final MixiServer mixi = new MixiServer(s);
		SERVERS.put(s, mixi);
		s.handle(ROOT + "/connect_authorize.pl", (req, ex) -> mixi.authorize(req, ex));
		s.handle(ROOT + "/2/token", (req, ex) -> mixi.token(req, ex));
		s.handle(ROOT + "/2/people/", (req, ex) -> mixi.people(req, ex));
		s.handle(ROOT + "/2/photo/albums/", (req, ex) -> mixi.albums(req, ex));
		s.handle(ROOT + "/2/photo/mediaItems/", (req, ex) -> mixi.mediaItems(req, ex));
		s.handle(ROOT + "/2/voice/statuses/update", (req, ex) -> mixi.voice(req, ex));
		s.handle(ROOT + "/photos/", (req, ex) -> mixi.photoFile(req, ex));
		s.handle(ROOT + "/view_album.pl", (req, ex) -> mixi.viewAlbum(req, ex));
	}

	/** The mixi stand-in installed on s. */
	public static MixiServer of(ReplacementServer s) {
		return SERVERS.get(s);
	}

	/** Makes a code for the sign-in and redirects to redirect_uri?code=..(&state=..). */
	private synchronized void authorize(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String redirect = req.fields.get("redirect_uri");
		if (empty(redirect) || !"code".equals(req.fields.get("response_type"))) {
			error(ex, 400, "invalid_request", "response_type=code and redirect_uri are required");
			return;
		}
		if (userId == null) {
			userId = UUID.randomUUID().toString().substring(0, 8);
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, userId);
		String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
		if (!empty(req.fields.get("state"))) {
			location += "&state=" + URLEncoder.encode(req.fields.get("state"), StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Location", location);
		ReplacementServer.respond(ex, 302, "text/plain", new byte[0]);
	}

	/** grant_type authorization_code (a code not yet used) or refresh_token (one handed out). */
	private synchronized void token(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String grant = req.fields.get("grant_type");
		String user;
		String refresh;
		if ("authorization_code".equals(grant)) {
			user = codes.remove(String.valueOf(req.fields.get("code")));
			if (user == null) {
				error(ex, 400, "invalid_grant", "unknown or used code");
				return;
			}
			refresh = UUID.randomUUID().toString();
			refreshTokens.put(refresh, user);
		} else if ("refresh_token".equals(grant)) {
			refresh = req.fields.get("refresh_token");
			user = refresh == null ? null : refreshTokens.get(refresh);
			if (user == null) {
				error(ex, 400, "invalid_grant", "unknown refresh token");
				return;
			}
		} else {
			error(ex, 400, "unsupported_grant_type", String.valueOf(grant));
			return;
		}
		String access = UUID.randomUUID().toString();
		accessTokens.put(access, new Object[] { user, System.currentTimeMillis() + EXPIRES_IN * 1000L });
		JSONObject json = new JSONObject();
		put(json, "access_token", access);
		put(json, "refresh_token", refresh);
		put(json, "expires_in", EXPIRES_IN);
		put(json, "token_type", "Bearer");
		put(json, "scope", String.valueOf(req.fields.get("scope")));
		json(ex, 200, json);
	}

	/** Makes the access token of this server's stored ones expire now (for the refresh path). */
	public synchronized void expireAccessTokens() {
		for (Object[] t : accessTokens.values()) {
			t[1] = 0L;
		}
	}

	/** GET /2/people/{@me|id}/@self: the account. */
	private void people(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String user = user(ex);
		if (user == null) return;
		String[] p = parts(req.path, "/2/people/");
		if (p.length < 1 || !(p[0].equals("@me") || p[0].equals(user))) {
			error(ex, 404, "not_found", req.path);
			return;
		}
		JSONObject entry = new JSONObject();
		put(entry, "id", user);
		JSONObject json = new JSONObject();
		put(json, "entry", entry);
		json(ex, 200, json);
	}

	/**
	 * GET /2/photo/albums/{user}/@self/[albumId][?startIndex&count]: the user's albums (or the one),
	 * POST /2/photo/albums/{user}/@self/ with a JSON body {title, description, privacy}: makes one.
	 */
	private void albums(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String user = user(ex);
		if (user == null) return;
		String[] p = parts(req.path, "/2/photo/albums/");
		if (p.length < 2 || !(p[0].equals("@me") || p[0].equals(user)) || !p[1].equals("@self")) {
			error(ex, 404, "not_found", req.path);
			return;
		}
		if (req.method.equals("POST")) {
			JSONObject body;
			try {
				body = new JSONObject(new String(req.body, StandardCharsets.UTF_8));
			} catch (JSONException e) {
				error(ex, 400, "invalid_request", "JSON body required");
				return;
			}
			if (empty(body.optString("title"))) {
				error(ex, 400, "invalid_request", "title is required");
				return;
			}
			String id = String.valueOf(albums.size() + 1);
			JSONObject album = new JSONObject();
			put(album, "id", id);
			put(album, "ownerId", user);
			put(album, "title", body.optString("title"));
			put(album, "description", body.optString("description"));
			put(album, "privacy", body.optJSONObject("privacy"));
			put(album, "created", now());
			put(album, "mediaItemCount", 0);
			put(album, "viewPageUrl", base(ex) + "/view_album.pl?id=" + id + "&owner_id=" + user);
			albums.add(album);
			JSONObject json = new JSONObject();
			put(json, "entry", album);
			json(ex, 201, json);
			return;
		}
		String albumId = p.length > 2 ? p[2] : null;
		List<JSONObject> found = new ArrayList<JSONObject>();
		synchronized (albums) {
			for (JSONObject a : albums) {
				if (a.optString("ownerId").equals(user) && (albumId == null || a.optString("id").equals(albumId))) {
					found.add(a);
				}
			}
		}
		pageOf(ex, req, found);
	}

	/** POST /2/photo/mediaItems/{user}/@self/{albumId}[?title=..] with the image as the body. */
	private void mediaItems(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String user = user(ex);
		if (user == null) return;
		String[] p = parts(req.path, "/2/photo/mediaItems/");
		if (!req.method.equals("POST") || p.length < 3 || !(p[0].equals("@me") || p[0].equals(user)) || !p[1].equals("@self")) {
			error(ex, 404, "not_found", req.path);
			return;
		}
		JSONObject album = album(user, p[2]);
		if (album == null) {
			error(ex, 404, "not_found", "album " + p[2]);
			return;
		}
		if (req.body == null || req.body.length == 0) {
			error(ex, 400, "invalid_request", "image body required");
			return;
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		JSONObject item = storePhoto(ex, req.body, type, user);
		put(item, "albumId", p[2]);
		put(item, "title", req.fields.containsKey("title") ? req.fields.get("title") : "");
		synchronized (album) {
			put(album, "mediaItemCount", album.optInt("mediaItemCount") + 1);
		}
		JSONObject json = new JSONObject();
		put(json, "entry", item);
		json(ex, 201, json);
	}

	/** POST /2/voice/statuses/update with status (form), or status and a photo part (multipart). */
	private void voice(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String user = user(ex);
		if (user == null) return;
		if (!req.method.equals("POST") || !req.fields.containsKey("status")) {
			error(ex, 400, "invalid_request", "status is required");
			return;
		}
		JSONObject voice = new JSONObject();
		put(voice, "id", user + "-" + (voices.size() + 1));
		put(voice, "created_at", now());
		put(voice, "text", req.fields.get("status"));
		JSONObject u = new JSONObject();
		put(u, "id", user);
		put(voice, "user", u);
		byte[] photo = req.files.get("photo");
		if (photo != null) {
			JSONObject item = storePhoto(ex, photo, null, user);
			JSONArray a = new JSONArray();
			a.put(item);
			put(voice, "photo", a);
		}
		voices.add(voice);
		json(ex, 200, voice);
	}

	/** GET /photos/<id>: a stored photo's bytes. */
	private void photoFile(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String id = req.path.substring(req.path.lastIndexOf('/') + 1);
		JSONObject item = null;
		synchronized (photos) {
			for (JSONObject ph : photos) {
				if (ph.optString("id").equals(id)) item = ph;
			}
		}
		File f = new File(dir(), id);
		if (item == null || !f.isFile()) {
			ReplacementServer.respond(ex, 404, "text/plain", "not found");
			return;
		}
		ReplacementServer.respond(ex, 200, item.optString("mimeType"), Files.readAllBytes(f.toPath()));
	}

	/** GET /view_album.pl?id=..&owner_id=..: the album's page, its photos as images. */
	private void viewAlbum(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		JSONObject album = album(String.valueOf(req.fields.get("owner_id")), String.valueOf(req.fields.get("id")));
		if (album == null) {
			ReplacementServer.respond(ex, 404, "text/plain", "not found");
			return;
		}
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>")
				.append(esc(album.optString("title"))).append("</title></head><body><h1>")
				.append(esc(album.optString("title"))).append("</h1><p>")
				.append(esc(album.optString("description"))).append("</p>");
		synchronized (photos) {
			for (JSONObject ph : photos) {
				if (ph.optString("albumId").equals(album.optString("id")) && ph.optString("ownerId").equals(album.optString("ownerId"))) {
					html.append("<div><img src=\"").append(esc(ph.optString("url"))).append("\" width=\"240\"><p>")
							.append(esc(ph.optString("title"))).append("</p></div>");
				}
			}
		}
		html.append("</body></html>");
		ReplacementServer.respond(ex, 200, "text/html; charset=UTF-8", html.toString());
	}

	private JSONObject storePhoto(HttpExchange ex, byte[] data, String type, String user) throws IOException {
		String id;
		JSONObject item = new JSONObject();
		synchronized (photos) {
			id = String.valueOf(photos.size() + 1);
			put(item, "id", id);
			photos.add(item);
		}
		File dir = dir();
		dir.mkdirs();
		Files.write(new File(dir, id).toPath(), data);
		put(item, "ownerId", user);
		put(item, "created", now());
		put(item, "mimeType", type != null && type.startsWith("image/") && type.length() > 6 ? type : "image/jpeg");
		put(item, "url", base(ex) + "/photos/" + id);
		put(item, "thumbnailUrl", base(ex) + "/photos/" + id);
		return item;
	}

	private JSONObject album(String user, String id) {
		synchronized (albums) {
			for (JSONObject a : albums) {
				if (a.optString("ownerId").equals(user) && a.optString("id").equals(id)) return a;
			}
		}
		return null;
	}

	/** {"entry":[..], "startIndex", "itemsPerPage", "totalResults"} for the page startIndex/count asks. */
	private static void pageOf(HttpExchange ex, ReplacementServer.Request req, List<JSONObject> all) throws IOException {
		int start = toInt(req.fields.get("startIndex"), 0);
		int count = toInt(req.fields.get("count"), all.size());
		JSONArray entry = new JSONArray();
		for (int i = Math.max(start, 0); i < all.size() && entry.length() < count; i++) {
			entry.put(all.get(i));
		}
		JSONObject json = new JSONObject();
		put(json, "entry", entry);
		put(json, "startIndex", start);
		put(json, "itemsPerPage", entry.length());
		put(json, "totalResults", all.size());
		json(ex, 200, json);
	}

	/** The user of the request's live access token; answers 401 (and returns null) otherwise. */
	private synchronized String user(HttpExchange ex) throws IOException {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		Object[] t = null;
		if (header != null && header.startsWith("OAuth ")) {
			t = accessTokens.get(header.substring(6).trim());
		}
		if (t == null) {
			ex.getResponseHeaders().set("WWW-Authenticate", "OAuth error='invalid_token'");
			error(ex, 401, "invalid_token", "access token required");
			return null;
		}
		if ((Long) t[1] < System.currentTimeMillis()) {
			ex.getResponseHeaders().set("WWW-Authenticate", "OAuth error='expired_token'");
			error(ex, 401, "expired_token", "access token expired");
			return null;
		}
		return (String) t[0];
	}

	private File dir() {
		return new File(server.dataDir, "mixi");
	}

	private static String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "127.0.0.1:" + ReplacementServer.PORT) + ROOT;
	}

	/** The path's segments after ROOT + prefix, e.g. ["@me", "@self", "3"]. */
	private static String[] parts(String path, String prefix) {
		String rest = path.substring(Math.min(path.length(), (ROOT + prefix).length()));
		return rest.isEmpty() ? new String[0] : rest.split("/");
	}

	private static void error(HttpExchange ex, int status, String error, String description) throws IOException {
		JSONObject json = new JSONObject();
		put(json, "error", error);
		put(json, "error_description", description);
		json(ex, status, json);
	}

	private static void json(HttpExchange ex, int status, JSONObject json) throws IOException {
		ReplacementServer.respond(ex, status, "application/json; charset=UTF-8", json.toString());
	}

	private static void put(JSONObject o, String k, Object v) {
		try {
			o.put(k, v);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}
}
