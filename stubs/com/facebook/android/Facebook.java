// Stand-in for the (maker-modified) old Facebook Android SDK 1.x: sign-in is not rebuilt
// (authorize() succeeds at once with a made-up token); requests go over plain HTTP to the base
// URL in the system property "piqup.fb.url".
package com.facebook.android;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	static final String BASE_URL_PROPERTY = "piqup.fb.url";
	static final String DEFAULT_BASE_URL = "http://127.0.0.1:8765/facebook";
	/** Bundle key through which the app passes a photo as a file path. */
	static final String FILE_NAME_KEY = "com.privinex.piqup.file_name";
	private static final String BOUNDARY = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
	private static final int TIMEOUT = 30000;

	private static final Facebook instance = new Facebook();

	private String mAppId;
	private String mAccessToken;
	private String mUserId;

	private Facebook() {
	}

	public static Facebook getInstance() {
		return instance;
	}

	public void setAppId(String appId) {
		mAppId = appId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	/**
	 * No login dialog: makes a token, keeps it and reports success.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode,
			DialogListener listener) {
		// activity, permissions and activityCode are ignored, and the listener gets onComplete at
		// once on the calling thread, where the SDK would first show its login dialog.
		mAccessToken = UUID.randomUUID().toString();
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	/**
	 * authorize() starts no activity, so there is nothing to finish.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Sends the request and returns the response body. A null graphPath is an old REST call
	 * (the "method" parameter names it). GET sends the parameters in the query; POST sends them
	 * as multipart/form-data, byte[] values and the file named by FILE_NAME_KEY as file parts.
	 * An HTTP error status raises FacebookError with the body.
	 */
	String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		params.putString("format", "json");
		if (mAccessToken != null) {
			params.putString("access_token", mAccessToken);
		}
		String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL)
				+ (graphPath != null ? "/" + graphPath : "/restserver.php");
		if (!"POST".equals(httpMethod)) {
			url = url + "?" + encodeUrl(params);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod(httpMethod);
		if ("POST".equals(httpMethod)) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
			OutputStream os = new BufferedOutputStream(conn.getOutputStream());
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (value instanceof byte[]) {
					writePartHeader(os, key, key);
					os.write((byte[]) value);
				} else if (FILE_NAME_KEY.equals(key)) {
					String path = (String) value;
					writePartHeader(os, "picture", path.substring(path.lastIndexOf('/') + 1));
					InputStream in = new FileInputStream(path);
					try {
						copy(in, os);
					} finally {
						in.close();
					}
				} else if (value != null) {
					writePartHeader(os, key, null);
					os.write(value.toString().getBytes("UTF-8"));
				}
				os.write("\r\n".getBytes("UTF-8"));
			}
			os.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			os.flush();
		}
		try {
			int status = conn.getResponseCode();
			// An error status raises FacebookError here, whereas the SDK's request returns the
			// error body as the response and leaves parsing it to the caller.
			if (status >= 400) {
				InputStream err = conn.getErrorStream();
				throw new FacebookError(err != null ? read(err) : "HTTP " + status);
			}
			return read(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static void writePartHeader(OutputStream os, String name, String fileName)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(BOUNDARY).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"");
		if (fileName != null) {
			sb.append("; filename=\"").append(fileName).append("\"\r\n");
			sb.append("Content-Type: application/octet-stream");
		}
		sb.append("\r\n\r\n");
		os.write(sb.toString().getBytes("UTF-8"));
	}

	private static String encodeUrl(Bundle params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (!(value instanceof String)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode((String) value, "UTF-8"));
		}
		return sb.toString();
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

	public interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
