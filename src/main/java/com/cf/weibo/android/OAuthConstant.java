/*
 * Process-wide holder, created lazily by getInstance, that keeps one Weibo client plus the request
 * and access tokens of an OAuth exchange so that separate screens can pass them to each other.
 */
package com.cf.weibo.android;

import weibo4andriod.Weibo;
import weibo4andriod.http.AccessToken;
import weibo4andriod.http.RequestToken;

/**
 * Weibo クライアントとリクエストトークン・アクセストークンをプロセス内で共有する
 */
public class OAuthConstant {

	private static OAuthConstant instance = null;
	private Weibo weibo;
	private AccessToken accessToken;
	private RequestToken requestToken;

	private OAuthConstant() {
	}

	public static synchronized OAuthConstant getInstance() {
		if (instance == null) {
			instance = new OAuthConstant();
		}
		return instance;
	}

	/**
	 * Creates the client on the first call and returns that same object afterwards, so settings
	 * made on it stay visible to later callers.
	 */
	public Weibo getWeibo() {
		if (weibo == null) {
			weibo = new Weibo();
		}
		return weibo;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public RequestToken getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(RequestToken requestToken) {
		this.requestToken = requestToken;
	}
}
