package com.cf.weibo.android;

import java.util.List;

import weibo4andriod.User;

/**
 * Receives results from WBPeopleHandler; WBPeopleHandler calls only the two response methods and
 * onRequestError.
 */
public interface WBPeopleHandlerListener {

	public void responseRequestUserByWBPeople(User user);
	
	public void responseRequestFriendsByWBPeople(List<User> followers);

	/**
	 * Called when a request to the Weibo server fails
	 */
	public void onRequestError(WeiboError e);

	/**
	 * Called when a fault occurs
	 */
	public void onFault(Throwable e);

}
