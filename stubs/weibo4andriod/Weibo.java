// Stand-in for the Sina weibo4android SDK (package spelled weibo4andriod): sign-in is not
// rebuilt (request/access tokens are made up locally); status and user calls go over plain
// HTTP to the base URL in the system property "piqup.weibo.url".
package weibo4andriod;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

import weibo4andriod.http.AccessToken;
import weibo4andriod.http.RequestToken;

public class Weibo {

	public static String CONSUMER_KEY = "";
	public static String CONSUMER_SECRET = "";

	private static final String BOUNDARY = "----weibo4andriodBoundary";

	private AccessToken mAccessToken;

	public Weibo() {
	}

	public void setOAuthAccessToken(AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	/**
	 * Makes a request token locally; its authentication URL points at the base URL.
	 */
	public RequestToken getOAuthRequestToken(String callbackUrl) throws WeiboException {
		String token = UUID.randomUUID().toString();
		try {
			return new RequestToken(baseUrl() + "/oauth/authenticate?oauth_token=" + token
					+ "&oauth_callback=" + URLEncoder.encode(callbackUrl, "UTF-8"));
		} catch (IOException e) {
			throw new WeiboException(e);
		}
	}

	public User showUser(String id) throws WeiboException {
		try {
			request("GET", "/users/show?id=" + URLEncoder.encode(id, "UTF-8"), null, null);
		} catch (IOException e) {
			throw new WeiboException(e);
		}
		// The response body is discarded and an empty User is returned, unlike the SDK, which
		// builds the User from the server's JSON.
		return new User();
	}

	/**
	 * One User per element of the JSON array the server returns.
	 */
	public List<User> getFriendsStatuses() throws WeiboException {
		String body = request("GET", "/statuses/friends", null, null);
		List<User> users = new ArrayList<User>();
		try {
			JSONArray array = new JSONArray(body);
			for (int i = 0; i < array.length(); i++) {
				users.add(new User());
			}
		} catch (JSONException e) {
			throw new WeiboException(e);
		}
		return users;
	}

	public Status uploadStatus(String status, File file) throws WeiboException {
		request("POST", "/statuses/upload", status, file);
		return new Status();
	}

	public Status updateStatus(String status) throws WeiboException {
		request("POST", "/statuses/update", status, null);
		return new Status();
	}

	private static String baseUrl() {
		return System.getProperty("piqup.weibo.url", "http://127.0.0.1:8765/weibo");
	}

	/**
	 * POSTs "status" (and "pic" when a file is given) as multipart/form-data and returns the
	 * response body; any failure or HTTP error status becomes a WeiboException.
	 */
	private String request(String method, String path, String status, File pic)
			throws WeiboException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
			conn.setRequestMethod(method);
			if (mAccessToken != null) {
				// Only the consumer key and token are sent, with no OAuth signature, unlike the
				// SDK, which signs each request with the consumer secret.
				conn.setRequestProperty("Authorization", "OAuth oauth_consumer_key=\"" + CONSUMER_KEY
						+ "\", oauth_token=\"" + mAccessToken.getToken() + "\"");
			}
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				OutputStream os = new BufferedOutputStream(conn.getOutputStream());
				os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"status\"\r\n\r\n")
						.getBytes("UTF-8"));
				os.write(status.getBytes("UTF-8"));
				os.write("\r\n".getBytes("UTF-8"));
				if (pic != null) {
					os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\""
							+ pic.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
							.getBytes("UTF-8"));
					InputStream in = new FileInputStream(pic);
					try {
						copy(in, os);
					} finally {
						in.close();
					}
					os.write("\r\n".getBytes("UTF-8"));
				}
				os.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
				os.flush();
			}
			try {
				int code = conn.getResponseCode();
				if (code >= 400) {
					InputStream err = conn.getErrorStream();
					throw new WeiboException(err != null ? read(err) : "HTTP " + code);
				}
				return read(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			throw new WeiboException(e);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}
}
