/*
 * Signals a failed Linno call as a RuntimeException, so callers need not declare it.
 */
package com.cf.common.android.push;

/**
 * Linno APIの呼び出しで発生したエラー。
 * 呼び出し側は getMessage() のみ参照するため、メッセージだけを保持する非チェック例外。
 */
public class LinnoError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LinnoError(String message) {
		super(message);
	}
}
