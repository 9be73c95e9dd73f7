/*
 * Static helpers for talking to Linno: generateOauthHeader builds an OAuth 1.0a HMAC-SHA1
 * Authorization header through sign, signatureBaseString and percentEncode, and openUrl accepts
 * that header as oauthHeader. openUrl sends the request and returns the status, lowercased headers
 * and either the body text or a temp-file path. parseJson and isWithinCurrentDatetime read the
 * server's replies, unzip and copyFile handle downloaded files, and the last three methods supply
 * device values to send. The class holds no mutable state, and the private constructor stops
 * instantiation.
 */
package com.cf.common.android.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Linnoの通信まわりのユーティリティ。
 * OAuth 1.0a (RFC 5849, HMAC-SHA1) のAuthorizationヘッダ生成、HTTPリクエスト、JSON解析、
 * トークン期限の判定、ダウンロードしたファイルの展開・コピー、送信する端末情報の取得を行う。
 */
public final class LinnoUtil {
	/** サーバが返す expire_datetime の書式 */
	private static final String EXPIRE_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Separator between the multipart parts that openUrl writes; no field value or file content
	 * may contain this text.
	 */
	private static final String BOUNDARY = "----LinnoFormBoundary7d93b2c1e5";
	/** 写真アップロード時のファイルのパート名 */
	private static final String FILE_PART_NAME = "photo";

	private LinnoUtil() {
	}

	/**
	 * OAuth 1.0a の Authorization ヘッダ ("OAuth ...") を作る。
	 * accessToken があればそれを、なければ requestToken をトークンとして署名する。
	 * 署名の対象はoauth_*、URLのクエリ、params(フォームで送る値)。
	 *
	 * @param callback  空でなければ oauth_callback として送る
	 * @param realm     空でなければ realm として送る(署名には含めない)
	 * @param params    送信する値。null可
	 * @param verifier  空でなければ oauth_verifier として送る
	 */
	public static String generateOauthHeader(String url, String httpMethod, String callback, String realm,
			String consumerKey, String consumerSecret, String requestToken, String requestSecret,
			String accessToken, String accessSecret, Bundle params, String verifier) throws Exception {
		// The access token takes priority over the request token. When neither is set, both stay
		// empty, oauth_token is left out and the signing key ends in a bare '&'.
		String token = "";
		String tokenSecret = "";
		if (!isEmpty(accessToken)) {
			token = accessToken;
			tokenSecret = accessSecret;
		} else if (!isEmpty(requestToken)) {
			token = requestToken;
			tokenSecret = requestSecret;
		}

		List<String[]> oauthParams = new ArrayList<String[]>();
		if (!isEmpty(callback)) {
			oauthParams.add(new String[] { "oauth_callback", callback });
		}
		oauthParams.add(new String[] { "oauth_consumer_key", consumerKey });
		// The nonce is a random UUID with its dashes removed, which gives 32 hex characters.
		oauthParams.add(new String[] { "oauth_nonce", UUID.randomUUID().toString().replace("-", "") });
		oauthParams.add(new String[] { "oauth_signature_method", "HMAC-SHA1" });
		// The timestamp is whole seconds since the epoch.
		oauthParams.add(new String[] { "oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000) });
		if (!isEmpty(token)) {
			oauthParams.add(new String[] { "oauth_token", token });
		}
		if (!isEmpty(verifier)) {
			oauthParams.add(new String[] { "oauth_verifier", verifier });
		}
		oauthParams.add(new String[] { "oauth_version", "1.0" });

		// Signing uses a copy, so the form params join the signature base string but never appear
		// in the header; realm is in neither list.
		List<String[]> signParams = new ArrayList<String[]>(oauthParams);
		signParams.addAll(bundleToList(params));
		String signature = sign(httpMethod, url, signParams, consumerSecret, tokenSecret);
		// oauth_signature is appended only after signing, so it is not part of the string it
		// signs.
		oauthParams.add(new String[] { "oauth_signature", signature });

		StringBuilder header = new StringBuilder("OAuth ");
		if (!isEmpty(realm)) {
			header.append("realm=\"").append(realm).append("\", ");
		}
		// Header pairs keep insertion order; this order does not affect the signature because
		// signatureBaseString sorts its own list.
		for (int i = 0; i < oauthParams.size(); i++) {
			if (i > 0) {
				header.append(", ");
			}
			header.append(percentEncode(oauthParams.get(i)[0])).append("=\"")
					.append(percentEncode(oauthParams.get(i)[1])).append("\"");
		}
		return header.toString();
	}

	/**
	 * HMAC-SHA1 の署名 (Base64)。鍵は「consumerSecret&tokenSecret」をそれぞれエンコードしたもの。
	 */
	private static String sign(String httpMethod, String url, List<String[]> params,
			String consumerSecret, String tokenSecret) throws Exception {
		// percentEncode maps a null secret to an empty string, so consumerSecret 'a b' with no
		// token secret gives the key 'a%20b&'.
		String key = percentEncode(consumerSecret) + "&" + percentEncode(tokenSecret);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		byte[] digest = mac.doFinal(signatureBaseString(httpMethod, url, params).getBytes("UTF-8"));
		// NO_WRAP keeps the 28-character Base64 of the 20-byte digest on one line, so it can sit
		// inside a header value.
		return Base64.encodeToString(digest, Base64.NO_WRAP);
	}

	/**
	 * 署名対象文字列: メソッド&エンコードしたベースURI&エンコードした正規化パラメータ。
	 * URLのクエリもパラメータに加え、名前・値の順で並べる。
	 */
	private static String signatureBaseString(String httpMethod, String url, List<String[]> params)
			throws Exception {
		URI uri = new URI(url);
		// The URL must be absolute and have a host; if getScheme or getHost returned null, this
		// would throw NullPointerException. Scheme and host are lowercased.
		String scheme = uri.getScheme().toLowerCase(Locale.US);
		int port = uri.getPort();
		StringBuilder baseUri = new StringBuilder(scheme).append("://").append(uri.getHost().toLowerCase(Locale.US));
		// Default ports are dropped: https with 443 or http with 80 adds no ':port'. Any other
		// explicit port, such as 8765, is kept.
		if (port != -1 && !(scheme.equals("http") && port == 80) && !(scheme.equals("https") && port == 443)) {
			baseUri.append(':').append(port);
		}
		// The raw path keeps its existing %-escapes, and an empty path becomes '/'. The query
		// stays out of the base URI and is added to the parameters below.
		String path = uri.getRawPath();
		baseUri.append(isEmpty(path) ? "/" : path);

		List<String[]> encoded = new ArrayList<String[]>();
		for (String[] p : params) {
			encoded.add(new String[] { percentEncode(p[0]), percentEncode(p[1]) });
		}
		String query = uri.getRawQuery();
		if (query != null) {
			// Query pairs are decoded with URLDecoder, which turns '+' into a space, and then
			// re-encoded, so 'a+b' and 'a%20b' both sign as 'a%20b'. A name without '=' gets an
			// empty value, and empty pieces from '&&' are skipped.
			for (String pair : query.split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				encoded.add(new String[] { percentEncode(URLDecoder.decode(name, "UTF-8")),
						percentEncode(URLDecoder.decode(value, "UTF-8")) });
			}
		}
		// Pairs are sorted by encoded name, then by value, so duplicates are ordered too: b=1,
		// a=2, a=1 normalize to 'a=1&a=2&b=1'.
		Collections.sort(encoded, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				int c = a[0].compareTo(b[0]);
				return c != 0 ? c : a[1].compareTo(b[1]);
			}
		});
		StringBuilder normalized = new StringBuilder();
		for (String[] p : encoded) {
			if (normalized.length() > 0) {
				normalized.append('&');
			}
			normalized.append(p[0]).append('=').append(p[1]);
		}
		// The result is METHOD&enc(baseUri)&enc(params), so the '&' and '=' of the normalized
		// string are encoded a second time, as %26 and %3D.
		return httpMethod.toUpperCase(Locale.US) + "&" + percentEncode(baseUri.toString()) + "&"
				+ percentEncode(normalized.toString());
	}

	/**
	 * RFC 3986 の非予約文字 (英数字 - . _ ~) 以外をUTF-8で%エンコードする。
	 */
	private static String percentEncode(String s) throws UnsupportedEncodingException {
		if (s == null) {
			return "";
		}
		// URLEncoder does form encoding: it writes a space as '+', leaves '*' bare and escapes
		// '~'. These three replacements convert that to RFC 3986 form, so 'a b*~' becomes
		// 'a%20b%2A~'.
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	/**
	 * Every Bundle value becomes text through toString, and a null value becomes an empty string.
	 * Pair order follows the Bundle's key set; the signature does not depend on that order, but
	 * encodeUrl output does.
	 */
	private static List<String[]> bundleToList(Bundle params) {
		List<String[]> list = new ArrayList<String[]>();
		if (params != null) {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				list.add(new String[] { key, value == null ? "" : value.toString() });
			}
		}
		return list;
	}

	/**
	 * Each name and value is percent-encoded and the pairs are joined with '&'. An empty or null
	 * Bundle yields an empty string.
	 */
	private static String encodeUrl(Bundle params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String[] p : bundleToList(params)) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(percentEncode(p[0])).append('=').append(percentEncode(p[1]));
		}
		return sb.toString();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * HTTPリクエストを行う。
	 * GETはparamsをクエリに、それ以外はフォーム(filePath指定時はファイル付きマルチパート)で送る。
	 *
	 * @return "response": 本文の文字列(バイナリ取得時は"")、
	 *         "response_byte": バイナリ取得時、本文を保存した一時ファイルのパス、
	 *         "header": レスポンスヘッダ(名前は小文字)、
	 *         "status": HTTPステータス(不正な応答は-1)
	 */
	public static HashMap<String, Object> openUrl(String url, String method, Bundle params, String filePath,
			boolean isGetBinary, String oauthHeader) throws MalformedURLException, IOException {
		// A null method is treated as GET.
		if (method == null) {
			method = "GET";
		}
		if ("GET".equals(method)) {
			String query = encodeUrl(params);
			// For GET, params go into the URL, joined with '&' when the URL already has a '?'. An
			// empty query leaves the URL unchanged.
			if (query.length() > 0) {
				url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			if (!isEmpty(oauthHeader)) {
				conn.setRequestProperty("Authorization", oauthHeader);
			}
			// All request properties are set before getOutputStream, because that call connects
			// and setting a property afterwards throws IllegalStateException.
			if (!"GET".equals(method)) {
				conn.setDoOutput(true);
				if (filePath != null) {
					File file = new File(filePath);
					// The file is opened before the body is started, so a missing file throws
					// FileNotFoundException before anything is sent.
					InputStream fileIn = new FileInputStream(file);
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					OutputStream out = conn.getOutputStream();
					try {
						// Text fields are written first, each as its own part, then the single
						// file part named by FILE_PART_NAME, then the closing boundary with its
						// trailing '--'.
						for (String[] p : bundleToList(params)) {
							out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + p[0]
									+ "\"\r\n\r\n" + p[1] + "\r\n").getBytes("UTF-8"));
						}
						out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + FILE_PART_NAME
								+ "\"; filename=\"" + file.getName()
								+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
						copy(fileIn, out);
						out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
					} finally {
						fileIn.close();
						out.close();
					}
				} else {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					try {
						out.write(encodeUrl(params).getBytes("UTF-8"));
					} finally {
						out.close();
					}
				}
			}

			int status = conn.getResponseCode();
			// getResponseCode returns -1 when the reply is not valid HTTP. That case and any 4xx
			// or 5xx status are read from the error stream, which can be null and then leaves the
			// body empty.
			InputStream in = (status == -1 || status >= 400) ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				try {
					copy(in, body);
				} finally {
					in.close();
				}
			}

			Map<String, List<String>> header = new HashMap<String, List<String>>();
			// The status line has a null key and is skipped. The other names are lowercased, so
			// lookups such as 'content-type' work whatever case the server used.
			for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
				if (e.getKey() != null) {
					header.put(e.getKey().toLowerCase(Locale.US), e.getValue());
				}
			}

			HashMap<String, Object> retMap = new HashMap<String, Object>();
			// A binary reply is fully buffered in memory and then written to a new temp file named
			// linno*.dat. Nothing here deletes that file.
			if (isGetBinary) {
				File dst = File.createTempFile("linno", ".dat");
				OutputStream out = new FileOutputStream(dst);
				try {
					body.writeTo(out);
				} finally {
					out.close();
				}
				retMap.put("response", "");
				retMap.put("response_byte", dst.getAbsolutePath());
			} else {
				// A text body is always decoded as UTF-8, whatever charset the headers declare.
				retMap.put("response", new String(body.toByteArray(), "UTF-8"));
			}
			retMap.put("header", header);
			retMap.put("status", Integer.valueOf(status));
			return retMap;
		} finally {
			// disconnect runs even when writing or reading throws.
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at end of stream; with a non-empty buffer it never returns 0, so the
		// loop ends only when the data runs out.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	/**
	 * レスポンスのJSONを解析する。本文が空ならnullを返す。
	 * "status"(文字列の数値)と"description"の判定は呼び出し側で行う。
	 */
	public static JSONObject parseJson(String response) throws JSONException, LinnoError {
		// A body of only whitespace counts as empty. Invalid JSON throws JSONException from the
		// JSONObject constructor.
		if (response == null || response.trim().length() == 0) {
			return null;
		}
		return new JSONObject(response);
	}

	/**
	 * 期限(サーバの expire_datetime、"yyyy-MM-dd HH:mm:ss")が現在より後ならtrue。空や解析できない値はfalse。
	 */
	public static boolean isWithinCurrentDatetime(String expDate) {
		if (isEmpty(expDate)) {
			return false;
		}
		try {
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
			// parses in the device's default time zone and is lenient, so out-of-range fields roll
			// over instead of failing.
			Date exp = new SimpleDateFormat(EXPIRE_DATETIME_FORMAT, Locale.US).parse(expDate);
			// The expiry must be strictly later than now; an expiry equal to the current instant
			// already counts as expired.
			return new Date().before(exp);
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * zipファイルをtargetDir以下に展開する。
	 */
	public static boolean unzip(String zipPath, String targetDir) throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath));
		try {
			ZipEntry entry;
			// Appending the separator makes the prefix test exact, so a sibling folder such as
			// 'out2' does not count as inside 'out'.
			String basePath = new File(targetDir).getCanonicalPath() + File.separator;
			while ((entry = zin.getNextEntry()) != null) {
				File dst = new File(targetDir, entry.getName());
				// Entries whose canonical path falls outside targetDir are skipped without error.
				// With targetDir /data/out, an entry named '../x' resolves to /data/x and is not
				// written.
				if (!dst.getCanonicalPath().startsWith(basePath)) {
					continue;
				}
				if (entry.isDirectory()) {
					dst.mkdirs();
					continue;
				}
				// Parent folders are created because an archive may list a file before its
				// directory entry, or without one.
				dst.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(dst);
				try {
					// Reading from the ZipInputStream stops at the end of the current entry, not
					// at the end of the whole archive.
					copy(zin, out);
				} finally {
					out.close();
				}
			}
		} finally {
			zin.close();
		}
		// Returns true on every normal exit; any failure arrives as an IOException instead.
		return true;
	}

	/**
	 * ファイルをコピーする。
	 */
	public static boolean copyFile(String src, String dst) throws IOException {
		// An existing destination file is overwritten. The source stream is closed even if opening
		// the destination fails.
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return true;
	}

	/**
	 * 端末の言語コード(2文字、例: "ja"、"en")。
	 */
	public static String getNormal2Langage(Context ctx) {
		// The language comes from the app's resource configuration, not from Locale.getDefault.
		return ctx.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * プッシュ受信の設定。端末側に設定の保存先はないため、常に"enabled"。
	 */
	public static String getPushSetting(Context ctx) {
		return "enabled";
	}

	/**
	 * アプリのバージョン名。取得できなければ""。
	 */
	public static String getVersion(Context ctx) {
		try {
			String versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			// versionName can be null when the package declares none, so null becomes an empty
			// string.
			return versionName == null ? "" : versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
