/*
 * Static helpers that turn a URL's query or fragment into a Bundle of decoded strings, and show a
 * simple alert dialog.
 */
package com.cf.weibo.android;

import java.net.URLDecoder;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.os.Bundle;

public final class WeiboUtil {

	private WeiboUtil() {
	}

	/**
	 * "a=1&b=2" を Bundle にする
	 */
	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null) {
			// Example: "a=1&b&c=x=y" gives a→"1" and b→"". c is dropped because splitting it on =
			// gives three parts. A repeated key keeps its last value.
			String array[] = s.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				try {
					if (v.length == 2) {
						params.putString(URLDecoder.decode(v[0], "UTF-8"),
								URLDecoder.decode(v[1], "UTF-8"));
					} else if (v.length == 1) {
						params.putString(URLDecoder.decode(v[0], "UTF-8"), "");
					}
				} catch (Exception e) {
				}
			}
		}
		return params;
	}

	/**
	 * URL のクエリとフラグメントのパラメータを Bundle にする
	 */
	public static Bundle parseUrl(String url) {
		// Every # becomes ?, so the first of either marks where the parameters start; "cb#t=1"
		// yields t→"1". A URL with neither yields an empty Bundle.
		url = url.replace("#", "?");
		int q = url.indexOf('?');
		if (q < 0) {
			return new Bundle();
		}
		return decodeUrl(url.substring(q + 1));
	}

	public static void showAlert(Context context, String title, String text) {
		Builder alertBuilder = new Builder(context);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(text);
		alertBuilder.create().show();
	}
}
