/*
 * Carries a WebView page-load failure from the mixi authorization dialog. It holds the description
 * as its message, plus the WebView error code and the failing URL, for the listener's onError.
 */
package com.cf.mixi.android;

/**
 * 認可ダイアログ(WebView)のページ読み込みエラー。
 */
public class MixiConnectDialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	private int mErrorCode;
	private String mFailingUrl;

	public MixiConnectDialogError(String message, int errorCode, String failingUrl) {
		super(message);
		mErrorCode = errorCode;
		mFailingUrl = failingUrl;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getFailingUrl() {
		return mFailingUrl;
	}
}
