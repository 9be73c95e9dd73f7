/*
 * Unchecked exception for failed or missing au one Connect authorization.
 */
package com.cf.kddi.android;

/**
 * au one Connect の認可サーバーが返したエラー。
 */
public class KddiConnectError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KddiConnectError(String message) {
		super(message);
	}
}
