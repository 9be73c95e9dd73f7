/*
 * Throwable handed to the listener's onError when the authorization WebView fails to load a page,
 * with the error description as its message.
 */
package com.cf.weibo.android;

/**
 * 認証ダイアログ (WebView) のエラー
 */
public class WeiboDialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
