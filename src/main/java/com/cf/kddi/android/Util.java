/*
 * Splits KddiDialog redirect URLs into a Bundle of their query and fragment values.
 */
package com.cf.kddi.android;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import android.os.Bundle;

/**
 * KddiDialog が使うURLユーティリティ。
 */
public final class Util {

	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null && s.length() > 0) {
			for (String parameter : s.split("&")) {
				// Splits at the first '=' only, so 'a=1&b' gives a='1' and b=''.
				String[] v = parameter.split("=", 2);
				try {
					params.putString(URLDecoder.decode(v[0], "UTF-8"),
							v.length > 1 ? URLDecoder.decode(v[1], "UTF-8") : "");
				} catch (UnsupportedEncodingException e) {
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
			// java.net.URL rejects the fbconnect scheme, so it is renamed to http before parsing.
			// Fragment values are added last and replace query values with the same name.
			URL u = new URL(url.replace("fbconnect", "http"));
			Bundle b = decodeUrl(u.getQuery());
			b.putAll(decodeUrl(u.getRef()));
			return b;
		} catch (MalformedURLException e) {
			return new Bundle();
		}
	}
}
