package com.cf.weibo.android;

import weibo4andriod.Status;

/**
 * Receives results from WBVoiceHandler, which calls responsePostFeedByWBVoice on success and
 * onRequestError on failure.
 */
public interface WBVoiceHandlerListener {

	public void responsePostFeedByWBVoice(Status status);

	/**
	 * Called when a request to the Weibo server fails
	 */
	public void onRequestError(WeiboError e);

	/**
	 * Called when a fault occurs
	 */
	public void onFault(Throwable e);

}
