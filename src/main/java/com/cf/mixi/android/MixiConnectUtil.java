/*
 * Converts between Bundles and URL-encoded "key=value&..." strings, and runs a blocking HTTP
 * request with HttpURLConnection. openUrl uses encodeUrl to build a GET query or a POST form body.
 * parseUrl runs the query and the fragment of a redirect URL through decodeUrl. parseJson turns a
 * JSON body that has an "error" key into MixiConnectError.
 */
package com.cf.mixi.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;

/**
 * 認可ダイアログとトークン取得で使うURL・JSONのユーティリティ。
 */
public final class MixiConnectUtil {

	/**
	 * Bundleの文字列値を "a=1&b=2" の形にURLエンコードして返す。
	 */
	public static String encodeUrl(Bundle parameters) {
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String key : parameters.keySet()) {
			Object value = parameters.get(key);
			// Non-string values, such as ints or nested Bundles, are skipped and never reach the
			// output.
			if (!(value instanceof String)) {
				continue;
			}
			// The separator goes before every pair except the first, so a Bundle that is empty or
			// has no string values yields an empty string.
			if (first) first = false; else sb.append("&");
			try {
				sb.append(URLEncoder.encode(key, "UTF-8")).append("=")
						.append(URLEncoder.encode((String) value, "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				// UTF-8 は常に使える
			}
		}
		return sb.toString();
	}

	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null && s.length() > 0) {
			for (String parameter : s.split("&")) {
				// Limit 2 keeps any later '=' inside the value: "a=b=c" gives key a and value
				// "b=c", and a bare "a" gets an empty value.
				String[] v = parameter.split("=", 2);
				try {
					params.putString(URLDecoder.decode(v[0], "UTF-8"),
							v.length > 1 ? URLDecoder.decode(v[1], "UTF-8") : "");
				} catch (java.io.UnsupportedEncodingException e) {
				}
			}
		}
		return params;
	}

	/**
	 * リダイレクト先URLのクエリとフラグメントの値をBundleにして返す。
	 */
	public static Bundle parseUrl(String url) {
		try {
			// Every "fbconnect" in the text becomes "http" so java.net.URL can parse it; a URL
			// with a scheme that has no handler lands in the catch and yields an empty Bundle.
			URL u = new URL(url.replace("fbconnect", "http"));
			Bundle b = decodeUrl(u.getQuery());
			// Fragment values are added after query values, so a key present in both keeps the
			// fragment's value.
			b.putAll(decodeUrl(u.getRef()));
			return b;
		} catch (MalformedURLException e) {
			return new Bundle();
		}
	}

	/**
	 * urlにGET(パラメータはクエリ)またはPOST(フォーム)で送り、本文を返す。
	 * エラー応答でも本文(エラーのJSON)を返す。
	 */
	public static String openUrl(String url, String method, Bundle params) throws MalformedURLException, IOException {
		if (method.equals("GET") && params != null && params.size() > 0) {
			url = url + "?" + encodeUrl(params);
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		// For any method other than GET, the parameters are sent as a form body instead of a
		// query; for GET they were already appended to the URL.
		if (!method.equals("GET")) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(encodeUrl(params).getBytes("UTF-8"));
			os.flush();
			os.close();
		}
		InputStream is;
		// Bodies of 4xx and 5xx responses are read from the error stream so the caller still gets
		// the server's error JSON; a null stream means there is no body and becomes an
		// IOException.
		if (conn.getResponseCode() >= 400) {
			is = conn.getErrorStream();
		} else {
			is = conn.getInputStream();
		}
		if (is == null) {
			throw new IOException(conn.getResponseCode() + " " + conn.getResponseMessage());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		is.close();
		conn.disconnect();
		return out.toString("UTF-8");
	}

	/**
	 * JSONを解析する。"error" を持つ応答は MixiConnectError にする。
	 */
	public static JSONObject parseJson(String response) throws JSONException, MixiConnectError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			String desc = json.optString("error_description", "");
			// The message is the error code, followed by ": " and the description only when the
			// description is non-empty, e.g. "invalid_grant: expired".
			throw new MixiConnectError(json.optString("error") + (desc.length() > 0 ? ": " + desc : ""));
		}
		return json;
	}
}
