/*
 * Stand-in for the social networks' servers the upload job posts to, and for the URL shortener:
 *   /facebook   Graph API (me, me/albums) and old REST API (restserver.php: photos.createAlbum,
 *               photos.upload, stream.publish), as the stand-in Facebook SDK calls them;
 *   /twitter    twitter4j's OAuth 1.0a sign-in (request_token, authenticate, access_token), REST 1.1
 *               (statuses/update.json, users/show.json) and TwitPic's upload (twitpic/api/2/upload.json);
 *   /weibo      the stand-in weibo4andriod SDK's calls (statuses/upload, statuses/update,
 *               users/show, statuses/friends) and its sign-in page (oauth/authenticate);
 *   /renren     the stand-in Renren SDK's photos/upload;
 *   /picasa     Picasa Web's data API (album feed, album creation, photo upload);
 *   /google     Google's accounts/TokenAuth, which signs the app's Picasa token in;
 *   /urlshortener  the shortener (v1/url) and its short links (r/CODE).
 * Every album, photo and post it is sent is stored (in memory, photo files also under
 * dataDir/sns/NETWORK/), and the answers (ids, album lists, photo and album URLs) come from them.
 * Sign-in is not rebuilt: the sign-in pages redirect at once to the app's callback, as if the user
 * had agreed. Keys and signatures are not checked (the app's keys are empty placeholders).
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnsServer {

	private static final Map<ReplacementServer, SnsServer> SERVERS =
			Collections.synchronizedMap(new WeakHashMap<ReplacementServer, SnsServer>());

	/** Albums: net, id, owner, name, description, privacy, link (and net-specific keys such as aid). */
	public final List<Map<String, String>> albums = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Photos: net, id, owner, album, caption, file, url. */
	public final List<Map<String, String>> photos = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Posts (tweets, status updates, wall posts): net, id, owner, text. */
	public final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Short links: code, longUrl, id (the short URL). */
	public final List<Map<String, String>> shortUrls = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Users: net, id, screen_name, token (the access token they are known by). */
	public final List<Map<String, String>> users = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Twitter request tokens handed out: token, secret, callback, verifier. */
	private final Map<String, Map<String, String>> requestTokens =
			Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
	private final Map<String, byte[]> photoData = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() / 1000 * 1000);
	private final File dir;

	private SnsServer(File dir) {
		this.dir = dir;
	}

	public static void install(ReplacementServer s) {
		final SnsServer sns = new SnsServer(new File(s.dataDir, "sns"));
		SERVERS.put(s, sns);
		s.handle("/facebook/", (req, ex) -> sns.facebook(req, ex));
		s.handle("/twitter/", (req, ex) -> sns.twitter(req, ex));
		s.handle("/weibo/", (req, ex) -> sns.weibo(req, ex));
		s.handle("/renren/", (req, ex) -> sns.renren(req, ex));
		s.handle("/picasa/", (req, ex) -> sns.picasa(req, ex));
		s.handle("/google/accounts/TokenAuth", (req, ex) -> sns.tokenAuth(req, ex));
		s.handle("/urlshortener/", (req, ex) -> sns.shortener(req, ex));
		// TwitPic's upload address is fixed inside twitter4j; its HTTP client is twitter4j's
		// setting, and this one sends TwitPic's calls here (TwitPicRoute).
		System.setProperty("twitter4j.http.httpClient", TwitPicRoute.class.getName());
	}

	/** The stand-in installed on s. */
	public static SnsServer of(ReplacementServer s) {
		return SERVERS.get(s);
	}

	/** The stored photo's bytes, or null. */
	public byte[] photoData(String photoId) {
		return photoData.get(photoId);
	}

	// ------------------------------------------------------------------ Facebook

	private void facebook(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String path = req.path.substring("/facebook".length());
		if (path.startsWith("/photo/")) {
			photo(ex, path.substring("/photo/".length()));
			return;
		}
		if (path.equals("/album.php")) {
			albumPage(ex, find(albums, "facebook", "id", req.fields.get("fbid")));
			return;
		}
		String token = req.fields.get("access_token");
		if (empty(token)) {
			json(ex, 400, "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used\"}}");
			return;
		}
		Map<String, String> user = user("facebook", token, null);
		String uid = user.get("id");
		try {
			if (path.equals("/me")) {
				json(ex, 200, new JSONObject().put("id", uid).put("name", user.get("screen_name")).toString());
			} else if (path.equals("/me/albums")) {
				JSONArray data = new JSONArray();
				for (Map<String, String> a : list(albums, "facebook", "owner", uid)) {
					data.put(new JSONObject().put("id", a.get("id")).put("name", a.get("name"))
							.put("description", a.get("description")).put("privacy", a.get("privacy"))
							.put("link", a.get("link")).put("count", list(photos, "facebook", "album", a.get("aid")).size())
							.put("from", new JSONObject().put("id", uid).put("name", user.get("screen_name"))));
				}
				json(ex, 200, new JSONObject().put("data", data).toString());
			} else if (path.equals("/restserver.php")) {
				facebookRest(req, ex, uid);
			} else {
				json(ex, 404, "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"Unsupported request\"}}");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The old REST API: the "method" field names the call. */
	private void facebookRest(ReplacementServer.Request req, HttpExchange ex, String uid) throws IOException, JSONException {
		String method = req.fields.get("method");
		String base = base(ex) + "/facebook";
		if ("photos.createAlbum".equals(method)) {
			if (empty(req.fields.get("name"))) {
				json(ex, 400, "{\"error_code\":100,\"error_msg\":\"name is required\"}");
				return;
			}
			String id = nextId();
			Map<String, String> a = record("facebook", id, uid);
			a.put("aid", uid + "_" + id);
			a.put("name", req.fields.get("name"));
			a.put("description", nz(req.fields.get("description")));
			a.put("privacy", nz(req.fields.get("privacy")));
			// The app takes the album's REST id (owner_number) from the link's fourth "=" piece.
			a.put("link", base + "/album.php?fbid=" + id + "&id=" + uid + "&aid=" + id);
			albums.add(a);
			json(ex, 200, new JSONObject().put("aid", a.get("aid")).put("object_id", id).put("owner", uid)
					.put("name", a.get("name")).put("description", a.get("description")).put("link", a.get("link"))
					.put("size", 0).toString());
		} else if ("photos.upload".equals(method)) {
			Map<String, String> album = find(albums, "facebook", "aid", req.fields.get("aid"));
			if (album == null || !uid.equals(album.get("owner"))) {
				json(ex, 400, "{\"error_code\":120,\"error_msg\":\"Invalid album id\"}");
				return;
			}
			byte[] data = req.files.get("picture");
			if (data == null) {
				json(ex, 400, "{\"error_code\":324,\"error_msg\":\"Requires upload file\"}");
				return;
			}
			String id = nextId();
			Map<String, String> p = storePhoto("facebook", id, uid, album.get("aid"), req.fields.get("caption"),
					req.fields.get("picture"), data, base + "/photo/" + id);
			json(ex, 200, new JSONObject().put("pid", uid + "_" + id).put("object_id", id).put("aid", album.get("aid"))
					.put("owner", uid).put("src", p.get("url")).put("src_big", p.get("url")).put("src_small", p.get("url"))
					.put("link", album.get("link")).put("caption", p.get("caption"))
					.put("created", System.currentTimeMillis() / 1000).toString());
		} else if ("stream.publish".equals(method)) {
			String id = nextId();
			Map<String, String> post = record("facebook", id, uid);
			post.put("text", nz(req.fields.get("message")));
			posts.add(post);
			json(ex, 200, JSONObject.quote(uid + "_" + id));
		} else {
			json(ex, 400, "{\"error_code\":3,\"error_msg\":\"Unknown method\"}");
		}
	}

	// ------------------------------------------------------------------ Twitter (twitter4j) and TwitPic

	private void twitter(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String path = req.path.substring("/twitter".length());
		try {
			if (path.equals("/oauth/request_token")) {
				Map<String, String> oauth = oauthParams(req, ex);
				if (oauth == null || empty(oauth.get("oauth_callback"))) {
					text(ex, 401, "Failed to validate oauth signature and token");
					return;
				}
				Map<String, String> rt = new LinkedHashMap<String, String>();
				rt.put("token", UUID.randomUUID().toString().replace("-", ""));
				rt.put("secret", UUID.randomUUID().toString().replace("-", ""));
				rt.put("callback", oauth.get("oauth_callback"));
				requestTokens.put(rt.get("token"), rt);
				text(ex, 200, "oauth_token=" + rt.get("token") + "&oauth_token_secret=" + rt.get("secret")
						+ "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
				// The user's approval: a verifier is issued and the browser sent to the callback.
				Map<String, String> rt = requestTokens.get(req.fields.get("oauth_token"));
				if (rt == null) {
					text(ex, 401, "Invalid request token");
					return;
				}
				rt.put("verifier", UUID.randomUUID().toString().replace("-", ""));
				rt.put("screen_name", empty(req.fields.get("screen_name")) ? "user" : req.fields.get("screen_name"));
				String cb = rt.get("callback");
				redirect(ex, cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + rt.get("token")
						+ "&oauth_verifier=" + rt.get("verifier"));
			} else if (path.equals("/oauth/access_token")) {
				Map<String, String> oauth = oauthParams(req, ex);
				Map<String, String> rt = oauth == null ? null : requestTokens.get(oauth.get("oauth_token"));
				String verifier = oauth == null ? null : oauth.get("oauth_verifier");
				if (rt == null || rt.get("verifier") == null || !rt.get("verifier").equals(verifier)) {
					text(ex, 401, "Invalid request token or verifier");
					return;
				}
				requestTokens.remove(rt.get("token"));
				Map<String, String> user = find(users, "twitter", "screen_name", rt.get("screen_name"));
				if (user == null) {
					user = record("twitter", nextId(), null);
					user.put("screen_name", rt.get("screen_name"));
					users.add(user);
				}
				// Twitter's access tokens begin with the user's id.
				String token = user.get("id") + "-" + UUID.randomUUID().toString().replace("-", "");
				String secret = UUID.randomUUID().toString().replace("-", "");
				user.put("token", token);
				text(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + user.get("id")
						+ "&screen_name=" + user.get("screen_name"));
			} else if (path.equals("/1.1/statuses/update.json")) {
				Map<String, String> user = twitterUser(ex.getRequestHeaders().getFirst("Authorization"));
				if (user == null) {
					twitterError(ex, 401, 89, "Invalid or expired token.");
					return;
				}
				String status = req.fields.get("status");
				if (empty(status)) {
					twitterError(ex, 403, 170, "Missing required parameter: status.");
					return;
				}
				String id = nextId();
				Map<String, String> post = record("twitter", id, user.get("id"));
				post.put("text", status);
				posts.add(post);
				json(ex, 200, tweet(post, user).toString());
			} else if (path.equals("/1.1/users/show.json")) {
				if (twitterUser(ex.getRequestHeaders().getFirst("Authorization")) == null) {
					twitterError(ex, 401, 89, "Invalid or expired token.");
					return;
				}
				Map<String, String> user = find(users, "twitter", "id", req.fields.get("user_id"));
				if (user == null) {
					user = find(users, "twitter", "screen_name", req.fields.get("screen_name"));
				}
				if (user == null) {
					twitterError(ex, 404, 50, "User not found.");
					return;
				}
				json(ex, 200, twitterUserJson(user).toString());
			} else if (path.equals("/twitpic/api/2/upload.json")) {
				twitpic(req, ex);
			} else if (path.startsWith("/twitpic/show/")) {
				photo(ex, path.substring("/twitpic/show/".length()));
			} else {
				twitterError(ex, 404, 34, "Sorry, that page does not exist");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** TwitPic's upload: the user comes from the OAuth Echo header twitter4j sends. */
	private void twitpic(ReplacementServer.Request req, HttpExchange ex) throws IOException, JSONException {
		Map<String, String> user = twitterUser(ex.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization"));
		if (user == null) {
			json(ex, 401, "{\"errors\":[{\"code\":401,\"message\":\"Could not authenticate you (header rejected by twitter).\"}]}");
			return;
		}
		byte[] data = req.files.get("media");
		if (data == null) {
			json(ex, 400, "{\"errors\":[{\"code\":400,\"message\":\"No media was uploaded.\"}]}");
			return;
		}
		String id = Long.toString(Long.parseLong(nextId()), 36);
		Map<String, String> p = storePhoto("twitter", id, user.get("id"), "", req.fields.get("message"),
				req.fields.get("media"), data, base(ex) + "/twitter/twitpic/show/" + id);
		json(ex, 200, new JSONObject().put("id", id).put("text", p.get("caption")).put("url", p.get("url"))
				.put("size", data.length).put("timestamp", twitterDate(new Date()))
				.put("user", new JSONObject().put("id", Long.parseLong(user.get("id"))).put("screen_name", user.get("screen_name")))
				.toString());
	}

	/** The OAuth parameters of the Authorization header, with the oauth_* fields sent in the body; null without the header. */
	private static Map<String, String> oauthParams(ReplacementServer.Request req, HttpExchange ex) {
		Map<String, String> oauth = oauth(ex.getRequestHeaders().getFirst("Authorization"));
		if (oauth != null) {
			for (Map.Entry<String, String> f : req.fields.entrySet()) {
				if (f.getKey().startsWith("oauth_") && !oauth.containsKey(f.getKey())) {
					oauth.put(f.getKey(), f.getValue());
				}
			}
		}
		return oauth;
	}

	/** The user whose access token the OAuth header carries, or null. */
	private Map<String, String> twitterUser(String authorization) {
		Map<String, String> oauth = oauth(authorization);
		return oauth == null ? null : find(users, "twitter", "token", oauth.get("oauth_token"));
	}

	private JSONObject tweet(Map<String, String> post, Map<String, String> user) throws JSONException {
		return new JSONObject().put("id", Long.parseLong(post.get("id"))).put("id_str", post.get("id"))
				.put("text", post.get("text")).put("created_at", twitterDate(new Date(Long.parseLong(post.get("created")))))
				.put("source", "web").put("truncated", false).put("user", twitterUserJson(user));
	}

	private JSONObject twitterUserJson(Map<String, String> user) throws JSONException {
		int count = list(posts, "twitter", "owner", user.get("id")).size();
		return new JSONObject().put("id", Long.parseLong(user.get("id"))).put("id_str", user.get("id"))
				.put("name", user.get("screen_name")).put("screen_name", user.get("screen_name"))
				.put("created_at", twitterDate(new Date(Long.parseLong(user.get("created")))))
				.put("statuses_count", count);
	}

	private static void twitterError(HttpExchange ex, int status, int code, String message) throws IOException {
		json(ex, status, "{\"errors\":[{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}]}");
	}

	private static String twitterDate(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	// ------------------------------------------------------------------ Weibo

	private void weibo(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String path = req.path.substring("/weibo".length());
		try {
			if (path.equals("/oauth/authenticate")) {
				// The user's approval: the browser is sent to the app's callback.
				String cb = req.fields.get("oauth_callback");
				if (empty(cb) || empty(req.fields.get("oauth_token"))) {
					text(ex, 400, "oauth_token and oauth_callback are required");
					return;
				}
				redirect(ex, cb + (cb.contains("?") ? "&" : "?") + "oauth_token="
						+ URLEncoder.encode(req.fields.get("oauth_token"), "UTF-8") + "&oauth_verifier="
						+ UUID.randomUUID().toString().replace("-", ""));
				return;
			}
			Map<String, String> oauth = oauth(ex.getRequestHeaders().getFirst("Authorization"));
			if (oauth == null || empty(oauth.get("oauth_token"))) {
				weiboError(ex, 401, req.path, "40109:Error: oauth_token is required");
				return;
			}
			Map<String, String> user = user("weibo", oauth.get("oauth_token"), null);
			if (path.equals("/statuses/upload") || path.equals("/statuses/update")) {
				String status = req.fields.get("status");
				if (empty(status)) {
					weiboError(ex, 400, req.path, "40013:Error: status is required");
					return;
				}
				String id = nextId();
				Map<String, String> post = record("weibo", id, user.get("id"));
				post.put("text", status);
				JSONObject json = new JSONObject().put("id", Long.parseLong(id)).put("text", status)
						.put("created_at", twitterDate(new Date()))
						.put("user", new JSONObject().put("id", Long.parseLong(user.get("id"))).put("screen_name", user.get("screen_name")));
				if (path.equals("/statuses/upload")) {
					byte[] data = req.files.get("pic");
					if (data == null) {
						weiboError(ex, 400, req.path, "40045:Error: pic is required");
						return;
					}
					Map<String, String> p = storePhoto("weibo", id, user.get("id"), "", status, req.fields.get("pic"), data,
							base(ex) + "/weibo/photo/" + id);
					post.put("photo", id);
					json.put("original_pic", p.get("url")).put("bmiddle_pic", p.get("url")).put("thumbnail_pic", p.get("url"));
				}
				posts.add(post);
				json(ex, 200, json.toString());
			} else if (path.equals("/users/show")) {
				Map<String, String> shown = find(users, "weibo", "id", req.fields.get("id"));
				if (shown == null) {
					weiboError(ex, 400, req.path, "20003:Error: User does not exists!");
					return;
				}
				json(ex, 200, new JSONObject().put("id", Long.parseLong(shown.get("id")))
						.put("screen_name", shown.get("screen_name")).put("name", shown.get("screen_name"))
						.put("statuses_count", list(posts, "weibo", "owner", shown.get("id")).size()).toString());
			} else if (path.equals("/statuses/friends")) {
				// No friendships are ever stored.
				json(ex, 200, "[]");
			} else if (path.startsWith("/photo/")) {
				photo(ex, path.substring("/photo/".length()));
			} else {
				weiboError(ex, 404, req.path, "10014:Error: request api not found");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void weiboError(HttpExchange ex, int status, String request, String error) throws IOException {
		json(ex, status, "{\"request\":" + JSONObject.quote(request) + ",\"error_code\":"
				+ error.substring(0, error.indexOf(':')) + ",\"error\":" + JSONObject.quote(error) + "}");
	}

	// ------------------------------------------------------------------ Renren

	private void renren(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String path = req.path.substring("/renren".length());
		if (path.startsWith("/photo/")) {
			photo(ex, path.substring("/photo/".length()));
			return;
		}
		if (!path.equals("/photos/upload")) {
			json(ex, 404, "{\"error_code\":3,\"error_msg\":\"Unknown method\"}");
			return;
		}
		String token = req.fields.get("access_token");
		if (empty(token)) {
			json(ex, 400, "{\"error_code\":2000,\"error_msg\":\"access_token is required\"}");
			return;
		}
		byte[] data = req.files.get("upload");
		if (data == null) {
			json(ex, 400, "{\"error_code\":20101,\"error_msg\":\"upload file is required\"}");
			return;
		}
		Map<String, String> user = user("renren", token, null);
		String id = nextId();
		// Album 0 is the user's default album.
		String aid = empty(req.fields.get("aid")) ? "0" : req.fields.get("aid");
		Map<String, String> p = storePhoto("renren", id, user.get("id"), aid, req.fields.get("caption"),
				req.fields.get("upload"), data, base(ex) + "/renren/photo/" + id);
		try {
			json(ex, 200, new JSONObject().put("pid", Long.parseLong(id)).put("aid", Long.parseLong(aid))
					.put("uid", Long.parseLong(user.get("id"))).put("src", p.get("url")).put("src_small", p.get("url"))
					.put("src_big", p.get("url")).put("caption", p.get("caption")).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ Picasa Web

	private void picasa(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String path = req.path.substring("/picasa".length());
		String base = base(ex) + "/picasa";
		if (path.startsWith("/photo/")) {
			photo(ex, path.substring("/photo/".length()));
			return;
		}
		if (path.startsWith("/album/")) {
			albumPage(ex, find(albums, "picasa", "id", path.substring("/album/".length())));
			return;
		}
		String prefix = "/data/feed/api/user/";
		if (!path.startsWith(prefix)) {
			text(ex, 404, "Not found");
			return;
		}
		String[] parts = path.substring(prefix.length()).split("/");
		String user = parts[0];
		if (parts.length == 1 && "GET".equals(req.method)) {
			// The album feed, entries only (the app asks for fields=entry(...)), tags not separated
			// by whitespace.
			StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed xmlns='http://www.w3.org/2005/Atom'"
					+ " xmlns:media='http://search.yahoo.com/mrss/' xmlns:gphoto='http://schemas.google.com/photos/2007'>");
			for (Map<String, String> a : list(albums, "picasa", "owner", user)) {
				List<Map<String, String>> in = list(photos, "picasa", "album", a.get("id"));
				sb.append("<entry><title>").append(xml(a.get("name"))).append("</title>");
				sb.append("<link rel='http://schemas.google.com/g/2005#feed' type='application/atom+xml' href='")
						.append(base).append(prefix).append(xml(user)).append("/albumid/").append(a.get("id")).append("'/>");
				sb.append("<link rel='alternate' type='text/html' href='").append(xml(a.get("link"))).append("'/>");
				sb.append("<media:group>");
				if (!in.isEmpty()) {
					sb.append("<media:thumbnail url='").append(xml(in.get(0).get("url"))).append("'/>");
				}
				sb.append("</media:group><gphoto:numphotos>").append(in.size()).append("</gphoto:numphotos></entry>");
			}
			sb.append("</feed>");
			ReplacementServer.respond(ex, 200, "application/atom+xml; charset=UTF-8", sb.toString());
		} else if (parts.length == 1 && "POST".equals(req.method)) {
			String body = new String(req.body, StandardCharsets.UTF_8);
			String title = tag(body, "title");
			if (empty(title)) {
				text(ex, 400, "Missing title");
				return;
			}
			String id = nextId();
			Map<String, String> a = record("picasa", id, user);
			a.put("name", title);
			a.put("description", nz(tag(body, "summary")));
			a.put("privacy", nz(tag(body, "gphoto:access")));
			a.put("link", base + "/album/" + id);
			albums.add(a);
			ReplacementServer.respond(ex, 201, "application/atom+xml; charset=UTF-8", "<?xml version='1.0' encoding='UTF-8'?>\n"
					+ "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gphoto='http://schemas.google.com/photos/2007'>\n"
					+ "<id>" + base + prefix + xml(user) + "/albumid/" + id + "</id>\n"
					+ "<title type='text'>" + xml(title) + "</title>\n"
					+ "<link rel='alternate' type='text/html' href='" + xml(a.get("link")) + "'/>\n"
					+ "<gphoto:id>" + id + "</gphoto:id>\n</entry>\n");
		} else if (parts.length == 3 && "albumid".equals(parts[1]) && "POST".equals(req.method)) {
			Map<String, String> a = find(albums, "picasa", "id", parts[2]);
			if (a == null || !user.equals(a.get("owner"))) {
				text(ex, 404, "No album found.");
				return;
			}
			if (req.body.length == 0) {
				text(ex, 400, "No photo data");
				return;
			}
			String id = nextId();
			String name = nz(ex.getRequestHeaders().getFirst("Slug"));
			storePhoto("picasa", id, user, a.get("id"), "", name, req.body, base + "/photo/" + id);
			// The alternate link is the album page with the photo as its fragment, on one line.
			ReplacementServer.respond(ex, 201, "application/atom+xml; charset=UTF-8", "<?xml version='1.0' encoding='UTF-8'?>\n"
					+ "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gphoto='http://schemas.google.com/photos/2007'>\n"
					+ "<id>" + base + prefix + xml(user) + "/albumid/" + a.get("id") + "/photoid/" + id + "</id>\n"
					+ "<title type='text'>" + xml(name) + "</title>\n"
					+ "<content type='image/jpeg' src='" + base + "/photo/" + id + "'/>\n"
					+ "<link rel='alternate' type='text/html' href='" + xml(a.get("link")) + "#" + id + "'/>\n"
					+ "<gphoto:id>" + id + "</gphoto:id>\n</entry>\n");
		} else {
			text(ex, 404, "Not found");
		}
	}

	/** Google's TokenAuth: a token the account manager issued signs in (the page after it); none gives Google's error page. */
	private void tokenAuth(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String token = req.fields.get("auth");
		if (empty(token) || "null".equals(token)) {
			ReplacementServer.respond(ex, 200, "text/html; charset=UTF-8", "<html><body>The page you requested is invalid.</body></html>");
		} else {
			ReplacementServer.respond(ex, 200, "text/html; charset=UTF-8", "<html><body>Signed in to " + xml(req.fields.get("service")) + ".</body></html>");
		}
	}

	// ------------------------------------------------------------------ URL shortener

	private void shortener(ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String path = req.path.substring("/urlshortener".length());
		if (path.startsWith("/r/")) {
			Map<String, String> link = find(shortUrls, null, "code", path.substring("/r/".length()));
			if (link == null) {
				text(ex, 404, "Not found");
			} else {
				redirect(ex, link.get("longUrl"));
			}
			return;
		}
		if (!path.equals("/v1/url") || !"POST".equals(req.method)) {
			json(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
			return;
		}
		try {
			String longUrl = new JSONObject(new String(req.body, StandardCharsets.UTF_8)).optString("longUrl");
			if (empty(longUrl)) {
				json(ex, 400, "{\"error\":{\"code\":400,\"message\":\"Required\"}}");
				return;
			}
			Map<String, String> link = find(shortUrls, null, "longUrl", longUrl);
			if (link == null) {
				link = new LinkedHashMap<String, String>();
				link.put("code", Long.toString(Long.parseLong(nextId()), 36));
				link.put("longUrl", longUrl);
				link.put("id", base(ex) + "/urlshortener/r/" + link.get("code"));
				shortUrls.add(link);
			}
			json(ex, 200, new JSONObject().put("kind", "urlshortener#url").put("id", link.get("id"))
					.put("longUrl", longUrl).toString());
		} catch (JSONException e) {
			json(ex, 400, "{\"error\":{\"code\":400,\"message\":\"Parse Error\"}}");
		}
	}

	// ------------------------------------------------------------------ common

	private String nextId() {
		return Long.toString(ids.incrementAndGet());
	}

	private static Map<String, String> record(String net, String id, String owner) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("net", net);
		r.put("id", id);
		if (owner != null) {
			r.put("owner", owner);
		}
		r.put("created", Long.toString(System.currentTimeMillis()));
		return r;
	}

	/** The user known by this access token; a token seen for the first time is a new user. */
	private Map<String, String> user(String net, String token, String screenName) {
		synchronized (users) {
			Map<String, String> u = find(users, net, "token", token);
			if (u == null) {
				u = record(net, nextId(), null);
				u.put("token", token);
				u.put("screen_name", screenName != null ? screenName : net + "_user_" + u.get("id"));
				users.add(u);
			}
			return u;
		}
	}

	private Map<String, String> storePhoto(String net, String id, String owner, String album, String caption,
			String fileName, byte[] data, String url) throws IOException {
		Map<String, String> p = record(net, id, owner);
		p.put("album", nz(album));
		p.put("caption", nz(caption));
		p.put("file", nz(fileName));
		p.put("url", url);
		File d = new File(dir, net);
		d.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(d, id + ".jpg"));
		try {
			out.write(data);
		} finally {
			out.close();
		}
		photoData.put(id, data);
		photos.add(p);
		return p;
	}

	private void photo(HttpExchange ex, String id) throws IOException {
		byte[] data = photoData.get(id);
		if (data == null) {
			text(ex, 404, "Not found");
		} else {
			ReplacementServer.respond(ex, 200, "image/jpeg", data);
		}
	}

	/** An album's web page: its name and photos. */
	private void albumPage(HttpExchange ex, Map<String, String> album) throws IOException {
		if (album == null) {
			text(ex, 404, "Not found");
			return;
		}
		String key = "facebook".equals(album.get("net")) ? album.get("aid") : album.get("id");
		StringBuilder sb = new StringBuilder("<html><head><meta charset='UTF-8'><title>").append(xml(album.get("name")))
				.append("</title></head><body><h1>").append(xml(album.get("name"))).append("</h1>");
		for (Map<String, String> p : list(photos, album.get("net"), "album", key)) {
			sb.append("<p><img src='").append(xml(p.get("url"))).append("'><br>").append(xml(p.get("caption"))).append("</p>");
		}
		ReplacementServer.respond(ex, 200, "text/html; charset=UTF-8", sb.append("</body></html>").toString());
	}

	private static Map<String, String> find(List<Map<String, String>> from, String net, String key, String value) {
		if (value == null) {
			return null;
		}
		synchronized (from) {
			for (Map<String, String> r : from) {
				if ((net == null || net.equals(r.get("net"))) && value.equals(r.get(key))) {
					return r;
				}
			}
		}
		return null;
	}

	private static List<Map<String, String>> list(List<Map<String, String>> from, String net, String key, String value) {
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		synchronized (from) {
			for (Map<String, String> r : from) {
				if (net.equals(r.get("net")) && value != null && value.equals(r.get(key))) {
					out.add(r);
				}
			}
		}
		return out;
	}

	/** The oauth_* parameters of an "OAuth ..." header value, or null if there is none. */
	private static Map<String, String> oauth(String header) {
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

	/** The text of the first <name ...>text</name> in an XML body, unescaped; null if absent. */
	private static String tag(String body, String name) {
		int s = body.indexOf("<" + name);
		if (s < 0) {
			return null;
		}
		s = body.indexOf('>', s) + 1;
		int e = body.indexOf("</" + name + ">", s);
		if (s <= 0 || e < 0) {
			return null;
		}
		return body.substring(s, e).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
	}

	/** The scheme and host the request came in on. */
	private static String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host != null ? host : "127.0.0.1:" + ReplacementServer.PORT);
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		ReplacementServer.respond(ex, 302, "text/plain", new byte[0]);
	}

	private static void json(HttpExchange ex, int status, String body) throws IOException {
		ReplacementServer.respond(ex, status, "application/json; charset=UTF-8", body);
	}

	private static void text(HttpExchange ex, int status, String body) throws IOException {
		ReplacementServer.respond(ex, status, "text/plain; charset=UTF-8", body);
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&#39;").replace("\"", "&quot;");
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}
}
