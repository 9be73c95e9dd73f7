/*
 * Stands in for the Yahoo! Box API (YBoxProtocol.YBOX_API_BASE, by default
 * http://127.0.0.1:8765/box): user info, file lists, folders (make, rename, delete, attributes),
 * upload, public flags and download, all served from what was uploaded here. Any non-empty
 * "Authorization: Bearer ..." is accepted (the YConnect stand-in makes its tokens up locally).
 *
 *   GET    /box/v1/user/fullinfo/<guid>              User (made on first sight, with an empty root)
 *   GET    /box/v1/filelist/<sid>/<uniqid>[/]?filetype=dir|file&start=1&results=100&sort=+name
 *   POST   /box/v1/file/<sid>/<uniqid>               make folder <Object><Name>..</Name></Object>
 *   PUT    /box/v1/file/<sid>/<uniqid>?action=rename  rename (same body)
 *   DELETE /box/v1/file/<sid>/<uniqid>               delete (with what is under it)
 *   GET    /box/v1/file/<sid>/<uniqid>/attr          ObjectList of that one object
 *   PUT|DELETE /box/v1/file/public/<sid>/<uniqid>    make public / private
 *   POST   /box/v1/upload                            raw body; headers box-obj-sid,
 *          box-obj-parentuniqid, box-obj-filename (percent-encoded), box-obj-md5, box-force
 *          (201; 409 same name without box-force=1; 400 MD5 mismatch; 507 over quota)
 *   GET    /box/v1/download/<sid>/<uniqid>           the file's bytes
 *   GET    /box/public/<sid>/<uniqid>[/<fileid>]     PublicUrl: a public folder's page and files
 *
 * Data folder (ReplacementServer.dataDir), per user, sid = "sid-" + guid:
 *   box/<sid>/user.properties     Guid, Sid, RootUniqId, ServiceStatus (true), ServiceSuspend
 *                                 (false), Quota (bytes, 5 GB); written on first sight, may be
 *                                 edited by whoever runs the server (e.g. ServiceStatus=false for
 *                                 a user without the Box service, a small Quota for quota over)
 *   box/<sid>/objects.properties  <uniqid>.name/.parent/.type (dir|file)/.public/.size/.md5
 *   box/<sid>/data/<uniqid>       uploaded file contents
 * A user whose ServiceStatus is false or ServiceSuspend true gets 403 on everything but fullinfo.
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoxServer {
	static final String PREFIX = "/box";
	static final long DEFAULT_QUOTA = 5L * 1024 * 1024 * 1024;

	static void install(final ReplacementServer s) {
		s.handle(PREFIX + "/", (req, ex) -> route(s, req, ex));
	}

	/** One user's box, loaded from and saved to box/<sid>/. */
	static class Box {
		final File dir;
		final Properties user;
		final Properties objects;

		Box(File dir) throws IOException {
			this.dir = dir;
			user = load(new File(dir, "user.properties"));
			objects = load(new File(dir, "objects.properties"));
		}

		String sid() {
			return user.getProperty("Sid");
		}

		boolean exists(String id) {
			return id != null && objects.getProperty(id + ".type") != null;
		}

		boolean isDir(String id) {
			return "dir".equals(objects.getProperty(id + ".type"));
		}

		String get(String id, String key) {
			return objects.getProperty(id + "." + key, "");
		}

		/** Every object's id. */
		List<String> ids() {
			List<String> ids = new ArrayList<String>();
			for (String key : objects.stringPropertyNames()) {
				if (key.endsWith(".type")) ids.add(key.substring(0, key.length() - ".type".length()));
			}
			return ids;
		}

		List<String> children(String parent, String type) {
			List<String> list = new ArrayList<String>();
			for (String id : ids()) {
				if (parent.equals(get(id, "parent")) && (type == null || type.equals(get(id, "type")))) list.add(id);
			}
			return list;
		}

		String child(String parent, String name) {
			for (String id : children(parent, null)) {
				if (name.equals(get(id, "name"))) return id;
			}
			return null;
		}

		String add(String parent, String name, String type) {
			String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			objects.setProperty(id + ".name", name);
			objects.setProperty(id + ".parent", parent);
			objects.setProperty(id + ".type", type);
			objects.setProperty(id + ".public", "false");
			objects.setProperty(id + ".size", "0");
			return id;
		}

		void remove(String id) {
			for (String child : children(id, null)) remove(child);
			for (String key : new String[] { "name", "parent", "type", "public", "size", "md5" }) {
				objects.remove(id + "." + key);
			}
			new File(dir, "data/" + id).delete();
		}

		long used() {
			long used = 0;
			for (String id : ids()) {
				if (!isDir(id)) used += Long.parseLong(get(id, "size"));
			}
			return used;
		}

		long quota() {
			return Long.parseLong(user.getProperty("Quota", String.valueOf(DEFAULT_QUOTA)));
		}

		boolean member() {
			return "true".equalsIgnoreCase(user.getProperty("ServiceStatus", "true"))
					&& !"true".equalsIgnoreCase(user.getProperty("ServiceSuspend", "false"));
		}

		void save() throws IOException {
			store(objects, new File(dir, "objects.properties"));
		}
	}

	private static synchronized void route(ReplacementServer s, ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String path = req.path.substring(PREFIX.length());
		if (path.startsWith("/public/")) {
			publicPage(s, path.substring("/public/".length()).split("/"), ex);
			return;
		}
		if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
			ReplacementServer.respond(ex, 401, "text/plain", "no access token");
			return;
		}
		if (path.startsWith("/v1/user/fullinfo/")) {
			userInfo(s, path.substring("/v1/user/fullinfo/".length()), ex);
			return;
		}
		if (path.equals("/v1/upload")) {
			upload(s, req, ex);
			return;
		}
		String[] p;
		String op;
		if (path.startsWith("/v1/filelist/")) {
			op = "filelist";
			p = path.substring("/v1/filelist/".length()).split("/");
		} else if (path.startsWith("/v1/file/public/")) {
			op = "public";
			p = path.substring("/v1/file/public/".length()).split("/");
		} else if (path.startsWith("/v1/file/")) {
			op = "file";
			p = path.substring("/v1/file/".length()).split("/");
		} else if (path.startsWith("/v1/download/")) {
			op = "download";
			p = path.substring("/v1/download/".length()).split("/");
		} else {
			ReplacementServer.respond(ex, 404, "text/plain", "no such API");
			return;
		}
		Box box = p.length >= 2 ? box(s, p[0]) : null;
		if (box == null || !box.exists(p[1])) {
			ReplacementServer.respond(ex, 404, "text/plain", "no such object");
			return;
		}
		if (!box.member()) {
			ReplacementServer.respond(ex, 403, "text/plain", "no Box service");
			return;
		}
		String id = p[1];
		String method = req.method;
		if (op.equals("filelist") && method.equals("GET")) {
			fileList(box, id, req, ex);
		} else if (op.equals("public") && (method.equals("PUT") || method.equals("DELETE"))) {
			box.objects.setProperty(id + ".public", String.valueOf(method.equals("PUT")));
			box.save();
			ReplacementServer.respond(ex, 200, "text/xml", xml(objectXml(box, id, ex)));
		} else if (op.equals("download") && method.equals("GET")) {
			sendFile(box, id, ex);
		} else if (op.equals("file") && p.length == 3 && p[2].equals("attr") && method.equals("GET")) {
			ReplacementServer.respond(ex, 200, "text/xml", xml("<ObjectList><TotalResultsAvailable>1</TotalResultsAvailable>"
					+ "<TotalResultsReturned>1</TotalResultsReturned><FirstResultPosition>1</FirstResultPosition>"
					+ objectXml(box, id, ex) + "</ObjectList>"));
		} else if (op.equals("file") && method.equals("POST")) {
			makeFolder(box, id, req, ex);
		} else if (op.equals("file") && method.equals("PUT") && "rename".equals(req.fields.get("action"))) {
			rename(box, id, req, ex);
		} else if (op.equals("file") && method.equals("DELETE")) {
			if (id.equals(box.user.getProperty("RootUniqId"))) {
				ReplacementServer.respond(ex, 400, "text/plain", "the root cannot be deleted");
				return;
			}
			String xml = objectXml(box, id, ex);
			box.remove(id);
			box.save();
			ReplacementServer.respond(ex, 200, "text/xml", xml(xml));
		} else {
			ReplacementServer.respond(ex, 405, "text/plain", "method not allowed");
		}
	}

	/** The user's info; the user and an empty root folder are made on first sight. */
	private static void userInfo(ReplacementServer s, String guid, HttpExchange ex) throws IOException {
		if (!guid.matches("[0-9A-Za-z_-]+")) {
			ReplacementServer.respond(ex, 404, "text/plain", "no such user");
			return;
		}
		String sid = "sid-" + guid;
		File dir = new File(s.dataDir, "box/" + sid);
		Box box = new Box(dir);
		if (box.user.getProperty("Sid") == null) {
			dir.mkdirs();
			String root = box.add("", "", "dir");
			box.user.setProperty("Guid", guid);
			box.user.setProperty("Sid", sid);
			box.user.setProperty("RootUniqId", root);
			box.user.setProperty("ServiceStatus", box.user.getProperty("ServiceStatus", "true"));
			box.user.setProperty("ServiceSuspend", box.user.getProperty("ServiceSuspend", "false"));
			box.user.setProperty("Quota", box.user.getProperty("Quota", String.valueOf(DEFAULT_QUOTA)));
			store(box.user, new File(dir, "user.properties"));
			box.save();
		}
		long used = box.used();
		ReplacementServer.respond(ex, 200, "text/xml", xml("<User>"
				+ el("Guid", guid)
				+ el("Sid", sid)
				+ el("RootUniqId", box.user.getProperty("RootUniqId"))
				+ el("ServiceStatus", box.user.getProperty("ServiceStatus"))
				+ el("ServiceSuspend", box.user.getProperty("ServiceSuspend"))
				+ el("QuotaOver", String.valueOf(used >= box.quota()))
				+ el("Quota", String.valueOf(box.quota()))
				+ el("QuotaUsed", String.valueOf(used))
				+ "</User>"));
	}

	/** One page of a folder's folders or files, sorted by name. */
	private static void fileList(Box box, String id, ReplacementServer.Request req, HttpExchange ex) throws IOException {
		if (!box.isDir(id)) {
			ReplacementServer.respond(ex, 400, "text/plain", "not a folder");
			return;
		}
		String type = req.fields.get("filetype");
		List<String> ids = box.children(id, "dir".equals(type) || "file".equals(type) ? type : null);
		final Box b = box;
		Collections.sort(ids, (x, y) -> b.get(x, "name").compareTo(b.get(y, "name")));
		if (req.fields.getOrDefault("sort", "").trim().startsWith("-")) Collections.reverse(ids);
		int start = Math.max(1, intField(req, "start", 1));
		int results = Math.max(0, intField(req, "results", 100));
		List<String> page = ids.subList(Math.min(start - 1, ids.size()), Math.min(start - 1 + results, ids.size()));
		StringBuilder sb = new StringBuilder("<ObjectList>");
		sb.append(el("TotalResultsAvailable", String.valueOf(ids.size())));
		sb.append(el("TotalResultsReturned", String.valueOf(page.size())));
		sb.append(el("FirstResultPosition", String.valueOf(start)));
		for (String child : page) sb.append(objectXml(box, child, ex));
		sb.append("</ObjectList>");
		ReplacementServer.respond(ex, 200, "text/xml", xml(sb.toString()));
	}

	private static void makeFolder(Box box, String parent, ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String name = bodyName(req);
		if (!box.isDir(parent) || name == null || name.isEmpty()) {
			ReplacementServer.respond(ex, 400, "text/plain", "bad folder");
			return;
		}
		if (box.child(parent, name) != null) {
			ReplacementServer.respond(ex, 409, "text/plain", "the name is taken");
			return;
		}
		String id = box.add(parent, name, "dir");
		box.save();
		ReplacementServer.respond(ex, 201, "text/xml", xml(objectXml(box, id, ex)));
	}

	private static void rename(Box box, String id, ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String name = bodyName(req);
		if (name == null || name.isEmpty()) {
			ReplacementServer.respond(ex, 400, "text/plain", "no name");
			return;
		}
		String other = box.child(box.get(id, "parent"), name);
		if (other != null && !other.equals(id)) {
			ReplacementServer.respond(ex, 409, "text/plain", "the name is taken");
			return;
		}
		box.objects.setProperty(id + ".name", name);
		box.save();
		ReplacementServer.respond(ex, 200, "text/xml", xml(objectXml(box, id, ex)));
	}

	private static void upload(ReplacementServer s, ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String sid = ex.getRequestHeaders().getFirst("box-obj-sid");
		String parent = ex.getRequestHeaders().getFirst("box-obj-parentuniqid");
		String fileName = ex.getRequestHeaders().getFirst("box-obj-filename");
		String md5 = ex.getRequestHeaders().getFirst("box-obj-md5");
		boolean force = "1".equals(ex.getRequestHeaders().getFirst("box-force"));
		Box box = sid == null ? null : box(s, sid);
		if (box == null || parent == null || !box.isDir(parent)) {
			ReplacementServer.respond(ex, 404, "text/plain", "no such folder");
			return;
		}
		if (!box.member()) {
			ReplacementServer.respond(ex, 403, "text/plain", "no Box service");
			return;
		}
		String name = fileName == null ? "" : URLDecoder.decode(fileName.replace("+", "%2B"), StandardCharsets.UTF_8);
		if (name.isEmpty()) {
			ReplacementServer.respond(ex, 400, "text/plain", "no file name");
			return;
		}
		byte[] body = req.body;
		String hash = md5(body);
		if (md5 != null && !md5.equalsIgnoreCase(hash)) {
			ReplacementServer.respond(ex, 400, "text/plain", "MD5 mismatch");
			return;
		}
		String id = box.child(parent, name);
		if (id != null && (!force || box.isDir(id))) {
			ReplacementServer.respond(ex, 409, "text/plain", "the name is taken");
			return;
		}
		long used = box.used() - (id == null ? 0 : Long.parseLong(box.get(id, "size")));
		if (used + body.length > box.quota()) {
			ReplacementServer.respond(ex, 507, "text/plain", "quota over");
			return;
		}
		if (id == null) id = box.add(parent, name, "file");
		File data = new File(box.dir, "data/" + id);
		data.getParentFile().mkdirs();
		Files.write(data.toPath(), body);
		box.objects.setProperty(id + ".size", String.valueOf(body.length));
		box.objects.setProperty(id + ".md5", hash);
		box.save();
		ReplacementServer.respond(ex, 201, "text/xml", xml(objectXml(box, id, ex)));
	}

	/** A public folder's page (links to its files), or one of its files. */
	private static void publicPage(ReplacementServer s, String[] p, HttpExchange ex) throws IOException {
		Box box = p.length >= 2 ? box(s, p[0]) : null;
		if (box == null || !box.exists(p[1]) || !"true".equals(box.get(p[1], "public")) || !box.member()) {
			ReplacementServer.respond(ex, 404, "text/plain", "not public");
			return;
		}
		String folder = p[1];
		if (p.length >= 3) {
			if (!box.exists(p[2]) || box.isDir(p[2]) || !folder.equals(box.get(p[2], "parent"))) {
				ReplacementServer.respond(ex, 404, "text/plain", "no such file");
				return;
			}
			sendFile(box, p[2], ex);
			return;
		}
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>");
		sb.append(esc(box.get(folder, "name"))).append("</title></head><body><h1>");
		sb.append(esc(box.get(folder, "name"))).append("</h1><ul>");
		List<String> files = box.children(folder, "file");
		Collections.sort(files, (x, y) -> box.get(x, "name").compareTo(box.get(y, "name")));
		for (String id : files) {
			sb.append("<li><a href=\"").append(PREFIX).append("/public/").append(box.sid()).append('/').append(folder)
					.append('/').append(id).append("\">").append(esc(box.get(id, "name"))).append("</a></li>");
		}
		sb.append("</ul></body></html>");
		ReplacementServer.respond(ex, 200, "text/html; charset=utf-8", sb.toString());
	}

	private static void sendFile(Box box, String id, HttpExchange ex) throws IOException {
		File data = new File(box.dir, "data/" + id);
		if (box.isDir(id) || !data.isFile()) {
			ReplacementServer.respond(ex, 404, "text/plain", "not a file");
			return;
		}
		String type = URLConnection.guessContentTypeFromName(box.get(id, "name"));
		ReplacementServer.respond(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(data.toPath()));
	}

	private static Box box(ReplacementServer s, String sid) throws IOException {
		if (!sid.matches("[0-9A-Za-z_-]+")) return null;
		File dir = new File(s.dataDir, "box/" + sid);
		if (!new File(dir, "user.properties").isFile()) return null;
		return new Box(dir);
	}

	private static String objectXml(Box box, String id, HttpExchange ex) {
		boolean pub = "true".equals(box.get(id, "public"));
		StringBuilder sb = new StringBuilder("<Object>");
		sb.append(el("Name", box.get(id, "name")));
		sb.append(el("Sid", box.sid()));
		sb.append(el("UniqId", id));
		sb.append(el("ParentUniqId", box.get(id, "parent")));
		sb.append(el("Type", box.get(id, "type")));
		sb.append(el("Size", box.get(id, "size")));
		if (!box.isDir(id)) sb.append(el("Md5", box.get(id, "md5")));
		sb.append(el("Public", String.valueOf(pub)));
		// A folder's PublicUrl is fixed and listed while it is private too (the app reads it from a list
		// taken before it makes the folder public); the page answers only while the folder is public.
		if (pub || box.isDir(id)) {
			sb.append(el("PublicUrl", "http://" + ex.getLocalAddress().getAddress().getHostAddress() + ":"
					+ ex.getLocalAddress().getPort() + PREFIX + "/public/" + box.sid() + "/" + id));
		}
		sb.append("</Object>");
		return sb.toString();
	}

	/** The <Name> of a make-folder/rename body (the app escapes only its "&"). */
	private static String bodyName(ReplacementServer.Request req) {
		Matcher m = Pattern.compile("<Name>(.*?)</Name>", Pattern.DOTALL).matcher(new String(req.body, StandardCharsets.UTF_8));
		if (!m.find()) return null;
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	private static int intField(ReplacementServer.Request req, String key, int def) {
		try {
			return Integer.parseInt(req.fields.getOrDefault(key, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String md5(byte[] body) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(body)) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String xml(String root) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + root;
	}

	private static String el(String name, String value) {
		return "<" + name + ">" + esc(value == null ? "" : value) + "</" + name + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Properties load(File f) throws IOException {
		Properties p = new Properties();
		if (f.isFile()) {
			InputStream in = new FileInputStream(f);
			try {
				p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
		}
		return p;
	}

	private static void store(Properties p, File f) throws IOException {
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		try {
			p.store(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8), null);
		} finally {
			out.close();
		}
	}
}
