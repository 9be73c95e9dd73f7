// Stand-in for the (maker-modified) Renren Connect Android SDK 1.x: sign-in is not rebuilt
// (authorize() succeeds at once with a made-up token, kept in SharedPreferences); photo uploads
// go over plain HTTP to the base URL in the system property "piqup.renren.url".
package com.renren.api.connect.android;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.cf.renren.android.RRPhotoHandler;
import com.cf.renren.android.RRPhotoHandlerListener;
import com.renren.api.connect.android.exception.RenrenError;
import com.renren.api.connect.android.view.RenrenAuthListener;

public class Renren {

	private static final String PREFERENCES = "renren_sdk_config";
	private static final String KEY_ACCESS_TOKEN = "renren_sdk_config_prop_access_token";
	private static final String BOUNDARY = "----renrenBoundary";

	private final String apiKey;
	private String accessToken;

	public Renren(String apiKey) {
		this.apiKey = apiKey;
	}

	/**
	 * Reads back the token stored by authorize(); true if there is one.
	 */
	public boolean restorSessionKey(Context context) {
		accessToken = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
				.getString(KEY_ACCESS_TOKEN, null);
		return accessToken != null;
	}

	public boolean isSessionKeyValid() {
		return accessToken != null;
	}

	/**
	 * No login dialog: makes a token, stores it and reports success.
	 */
	public void authorize(Activity activity, String[] permissions, RenrenAuthListener listener) {
		// permissions are not used, and no expiry is stored, so this token never lapses.
		accessToken = UUID.randomUUID().toString();
		SharedPreferences.Editor editor = activity.getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE).edit();
		editor.putString(KEY_ACCESS_TOKEN, accessToken);
		editor.commit();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public RRPhotoHandler getPhotoInstance(RRPhotoHandlerListener listener) {
		RRPhotoHandler handler = RRPhotoHandler.getInstance();
		handler.init(this, listener);
		return handler;
	}

	/**
	 * POSTs the photo as multipart/form-data to base URL + "/photos/upload" and returns the
	 * response body; an HTTP error status raises RenrenError, a network failure a RuntimeException.
	 */
	public String uploadPhoto(long albumId, byte[] photo, String fileName, String description,
			String format) {
		try {
			String url = System.getProperty("piqup.renren.url", "http://127.0.0.1:8765/renren")
					+ "/photos/upload";
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream os = new BufferedOutputStream(conn.getOutputStream());
			writeField(os, "api_key", apiKey);
			writeField(os, "access_token", accessToken);
			writeField(os, "aid", String.valueOf(albumId));
			writeField(os, "caption", description);
			writeField(os, "format", format);
			os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\""
					+ fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
					.getBytes("UTF-8"));
			os.write(photo);
			os.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			os.flush();
			try {
				int code = conn.getResponseCode();
				if (code >= 400) {
					InputStream err = conn.getErrorStream();
					throw new RenrenError(err != null ? read(err) : "HTTP " + code);
				}
				return read(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			// A network failure is not the server's refusal: it reaches the handler's onFault.
			throw new RuntimeException(e);
		}
	}

	private static void writeField(OutputStream os, String name, String value) throws IOException {
		if (value == null) {
			return;
		}
		os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
				+ "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}
}
