/*
 * Unchecked error passed to onTwitterError for a failed OAuth step, carrying a short message.
 */
package com.cf.twitter.android;

/**
 * Twitter API や認証の失敗を表す例外
 */
public class TwitterError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TwitterError(String message) {
		super(message);
	}
}
