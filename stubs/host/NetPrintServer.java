/*
 * Stands in for the convenience-store print service (com.privinex.netprintjapan.NetPrint talks to it at
 * System property netprint.url, by default http://127.0.0.1:8765/netprint): opening an order, taking its
 * JPEG images, committing it, and the order page the app shows in a WebView. The app's own print log
 * (/printlog/send) and print pages (/print_top.html, /finish.html, /print_explain.html) are AppServer's.
 *
 * Data folder (ReplacementServer.dataDir):
 *   netprint/<orderkey>/1.jpg, 2.jpg, ...   the images posted to the order, in order, written here
 *   netprint/<orderkey>/committed           present once the order is committed (holds the image count)
 *
 * Answers: {"result":"OK", ...} or {"result":"NG","message":...} with status 400/404.
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class NetPrintServer {

	static void install(final ReplacementServer s) {
		s.handle("/netprint/begin", (req, ex) -> begin(s, req, ex));
		s.handle("/netprint/image", (req, ex) -> image(s, req, ex));
		s.handle("/netprint/commit", (req, ex) -> commit(s, req, ex));
		s.handle("/netprint/order", (req, ex) -> order(s, req, ex));
	}

	/** The folder of all orders. */
	static File ordersDir(ReplacementServer s) {
		return new File(s.dataDir, "netprint");
	}

	/** The folder of one order, or null when the key is malformed or unknown. */
	static File orderDir(ReplacementServer s, String key) {
		if (key == null || !key.matches("[0-9A-Za-z]+")) return null;
		File dir = new File(ordersDir(s), key);
		return dir.isDirectory() ? dir : null;
	}

	/** The images of an order, 1.jpg .. n.jpg. */
	static int imageCount(File dir) {
		int n = 0;
		while (new File(dir, (n + 1) + ".jpg").isFile()) n++;
		return n;
	}

	/** Opens a new order under the next free key (eight digits, after the highest stored one). */
	private static synchronized void begin(ReplacementServer s, ReplacementServer.Request req, HttpExchange ex) throws IOException {
		File root = ordersDir(s);
		root.mkdirs();
		long max = 0;
		String[] names = root.list();
		if (names != null) {
			for (String name : names) {
				if (name.matches("[0-9]{1,18}")) max = Math.max(max, Long.parseLong(name));
			}
		}
		String key = String.format("%08d", max + 1);
		new File(root, key).mkdirs();
		ok(ex, "\"orderkey\":\"" + key + "\"");
	}

	/**
	 * POST (multipart orderkey, image): adds a JPEG to an open order. GET ?orderkey=&n=: serves its n-th
	 * image (for the order page).
	 */
	private static synchronized void image(ReplacementServer s, ReplacementServer.Request req, HttpExchange ex) throws IOException {
		File dir = orderDir(s, req.fields.get("orderkey"));
		if (dir == null) {
			ng(ex, 404, "no such order");
			return;
		}
		if ("GET".equals(req.method)) {
			String n = req.fields.get("n");
			File f = n != null && n.matches("[0-9]+") ? new File(dir, n + ".jpg") : null;
			if (f == null || !f.isFile()) {
				ng(ex, 404, "no such image");
				return;
			}
			ReplacementServer.respond(ex, 200, "image/jpeg", Files.readAllBytes(f.toPath()));
			return;
		}
		if (new File(dir, "committed").exists()) {
			ng(ex, 400, "order already committed");
			return;
		}
		byte[] data = req.files.get("image");
		if (data == null || data.length < 3 || (data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xd8) {
			ng(ex, 400, "not a JPEG image");
			return;
		}
		int n = imageCount(dir) + 1;
		Files.write(new File(dir, n + ".jpg").toPath(), data);
		ok(ex, "\"count\":" + n);
	}

	/** Commits an open order that holds at least one image. */
	private static synchronized void commit(ReplacementServer s, ReplacementServer.Request req, HttpExchange ex) throws IOException {
		File dir = orderDir(s, req.fields.get("orderkey"));
		if (dir == null) {
			ng(ex, 404, "no such order");
			return;
		}
		int count = imageCount(dir);
		if (count == 0) {
			ng(ex, 400, "order has no images");
			return;
		}
		File mark = new File(dir, "committed");
		if (!mark.exists()) {
			Files.write(mark.toPath(), String.valueOf(count).getBytes(StandardCharsets.UTF_8));
		}
		ok(ex, "\"count\":" + count);
	}

	/** The order page: its key, state and images, and the way on to the app's finish page. */
	private static void order(ReplacementServer s, ReplacementServer.Request req, HttpExchange ex) throws IOException {
		String key = req.fields.get("orderkey");
		File dir = orderDir(s, key);
		StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>netprint</title></head><body>");
		if (dir == null) {
			html.append("<p>注文が見つかりません</p></body></html>");
			ReplacementServer.respond(ex, 404, "text/html; charset=UTF-8", html.toString());
			return;
		}
		boolean committed = new File(dir, "committed").exists();
		int count = imageCount(dir);
		html.append("<h1>注文番号 <span id=\"orderkey\">").append(key).append("</span></h1>");
		html.append("<p>").append(count).append("枚 / ").append(committed ? "登録済み" : "未確定").append("</p>");
		for (int i = 1; i <= count; i++) {
			html.append("<img width=\"100\" src=\"/netprint/image?orderkey=").append(key).append("&n=").append(i).append("\">");
		}
		if (committed) {
			html.append("<p>コンビニのマルチコピー機で注文番号を入力して印刷してください。</p>");
			html.append("<p><a id=\"finish\" href=\"/finish.html?orderkey=").append(key).append("\">完了</a></p>");
		}
		html.append("</body></html>");
		ReplacementServer.respond(ex, 200, "text/html; charset=UTF-8", html.toString());
	}

	private static void ok(HttpExchange ex, String members) throws IOException {
		ReplacementServer.respond(ex, 200, "application/json; charset=UTF-8", "{\"result\":\"OK\"," + members + "}");
	}

	private static void ng(HttpExchange ex, int status, String message) throws IOException {
		ReplacementServer.respond(ex, status, "application/json; charset=UTF-8",
				"{\"result\":\"NG\",\"message\":\"" + message + "\"}");
	}
}
