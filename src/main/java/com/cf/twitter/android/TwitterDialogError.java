/*
 * Reports a WebView load failure in TwitterDialog; only the description is kept, as the message.
 */
package com.cf.twitter.android;

/**
 * 認証ダイアログ (WebView) のエラー
 */
public class TwitterDialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public TwitterDialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
