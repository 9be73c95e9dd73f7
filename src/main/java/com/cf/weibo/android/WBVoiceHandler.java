/*
 * Posts a text status through the client taken from WeiboConnect and hands the resulting Status,
 * or a WeiboError holding the exception text, to the listener set by init, which must run first.
 */
package com.cf.weibo.android;

import weibo4andriod.Status;
import weibo4andriod.Weibo;

public class WBVoiceHandler {

	/**
	 * There is only one shared instance, so each init replaces the listener for every caller.
	 */
	private static final WBVoiceHandler instance = new WBVoiceHandler();
	private Weibo mWeibo;
	private WBVoiceHandlerListener wbVoiceListenerHandler;

	private WBVoiceHandler() {
	}

	/**
	 * Application singleton
	 */
	public static WBVoiceHandler getInstance() {
		return instance;
	}

	public void init(WeiboConnect weibo,
			WBVoiceHandlerListener wbVoiceHandlerListener) {
		this.mWeibo = weibo.getClient();
		this.wbVoiceListenerHandler = wbVoiceHandlerListener;
	}

	/**
	 * Send a request for posting a voice feed to the Weibo Server
	 */
	public void postFeed(final String feed) {
		try {
			Status status = mWeibo.updateStatus(feed);
			wbVoiceListenerHandler.responsePostFeedByWBVoice(status);
		} catch (Exception ex) {
			WeiboError weiboError = new WeiboError(ex.toString());
			wbVoiceListenerHandler.onRequestError(weiboError);
		}
	}
	
}
