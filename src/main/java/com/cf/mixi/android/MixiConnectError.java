/*
 * Unchecked error whose message is the server's error text, as built by parseJson and
 * MixiDialog.complete.
 */
package com.cf.mixi.android;

/**
 * mixi Graph API / 認可サーバーが返したエラー。
 */
public class MixiConnectError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public MixiConnectError(String message) {
		super(message);
	}
}
