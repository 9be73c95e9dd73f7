/*
 * Looks up a user or the friends list through the client taken from WeiboConnect. Each outcome
 * goes to one listener: results go to the matching response callback, and an exception becomes a
 * WeiboError passed to onRequestError. The calls run synchronously on the caller's thread, and
 * init must come first because both calls read the client and listener it sets.
 */
package com.cf.weibo.android;

import java.util.List;

import weibo4andriod.User;
import weibo4andriod.Weibo;

public class WBPeopleHandler {

	private static final WBPeopleHandler instance = new WBPeopleHandler();
	private Weibo mWeibo;
	private WBPeopleHandlerListener wbPeopleListenerHandler;

	private WBPeopleHandler() {
	}

	/**
	 * Application singleton
	 */
	public static WBPeopleHandler getInstance() {
		return instance;
	}

	public void init(WeiboConnect weibo,
			WBPeopleHandlerListener wbPeopleHandlerListener) {
		// Keeps the client reference from the time of init, so a client later replaced in
		// WeiboConnect is not used until init runs again.
		this.mWeibo = weibo.getClient();
		this.wbPeopleListenerHandler = wbPeopleHandlerListener;
	}

	public void getUser(String userId) {
		try {
			User user = mWeibo.showUser(userId);
			wbPeopleListenerHandler.responseRequestUserByWBPeople(user);
		} catch (Exception ex) {
			WeiboError weiboError = new WeiboError(ex.toString());
			wbPeopleListenerHandler.onRequestError(weiboError);
		}
	}

	public void getFriends() {
		try {
			List<User> followers = mWeibo.getFriendsStatuses();
			wbPeopleListenerHandler.responseRequestFriendsByWBPeople(followers);
		} catch (Exception ex) {
			WeiboError weiboError = new WeiboError(ex.toString());
			wbPeopleListenerHandler.onRequestError(weiboError);
		}
	}
}
