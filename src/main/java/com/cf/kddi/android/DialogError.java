/*
 * Carries a dialog page-load failure with its error code and failing URL. It extends Throwable
 * directly, so it is checked and catch (Exception e) does not catch it.
 */
package com.cf.kddi.android;

/**
 * 認可ダイアログ(KddiDialog)のページ読み込みエラー。
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	private int mErrorCode;
	private String mFailingUrl;

	public DialogError(String message, int errorCode, String failingUrl) {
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
