/*
 * Fetches a user's groups with a GET to /2/groups/{userId}, sending the token in an OAuth header.
 * Paging is added only when both values are non-null: startIndex "0" and count "20" give
 * "/2/groups/u?startIndex=0&count=20", and if either one is null both are dropped.
 */
package com.cf.mixi.android;

import java.util.HashMap;
import java.util.Map;

public class GroupHandler {
	private MixiConnect mMixiConnect;

	/**
	 * The token's value is discarded here; each request fetches it again from the stored object.
	 */
	public GroupHandler(MixiConnect mixiConnect) throws Exception {
		mixiConnect.getAccessToken();
		mMixiConnect = mixiConnect;
	}

	public Map<String, String> getGroup(String userId, String startIndex,
			String count) throws Exception {
		Map<String, String> result;
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		String pos;
		if (startIndex != null && count != null) {
			pos = "?startIndex=" + startIndex + "&count=" + count;
		} else {
			pos = "";
		}
		String path = "/2/groups/" + userId + pos;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "OAuth "
				+ mMixiConnect.getAccessToken());
		result = http.doGet(mMixiConnect.getAPIHost(),
				mMixiConnect.getPort(), path, false, headers);
		return result;
	}
}
