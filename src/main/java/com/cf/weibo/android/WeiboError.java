/*
 * Unchecked exception carrying a message, so callers are not forced to declare or catch it.
 */
package com.cf.weibo.android;

/**
 * Weibo API や認証の失敗を表す例外
 */
public class WeiboError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WeiboError(String message) {
		super(message);
	}
}
