/*
 * Uploads a local file with a comment through the client taken from WeiboConnect, synchronously on
 * the caller's thread. The returned Status, or a WeiboError built from the exception text, goes to
 * the listener set by init, which must run first.
 */
package com.cf.weibo.android;

import java.io.File;

import weibo4andriod.Status;
import weibo4andriod.Weibo;

public class WBPhotoHandler {

	private static final WBPhotoHandler instance = new WBPhotoHandler();
	private Weibo mWeibo;
	private WBPhotoHandlerListener wbPhotoListenerHandler;

	private WBPhotoHandler() {
	}

	/**
	 * Application singleton
	 */
	public static WBPhotoHandler getInstance() {
		return instance;
	}

	public void init(WeiboConnect weibo,
			WBPhotoHandlerListener wbPhotoHandlerListener) {
		this.mWeibo = weibo.getClient();
		this.wbPhotoListenerHandler = wbPhotoHandlerListener;
	}

	/**
	 * Send a request for posting a photo feed to the Weibo Server
	 */
	public void postPhoto(final String filePath, final String comment) {
		try {
			File file = new File(filePath);
			Status status = mWeibo.uploadStatus(comment, file);
			// An exception thrown by this callback is also caught below and reported to the same
			// listener as a request error.
			wbPhotoListenerHandler.responsePostPhotoByWBPhoto(status);
		} catch (Exception ex) {
			WeiboError weiboError = new WeiboError(ex.toString());
			wbPhotoListenerHandler.onRequestError(weiboError);
		}
	}
}
