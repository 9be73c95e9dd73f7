/*
 * Fetches the list of available photo API methods with a GET on a fixed path and query string,
 * sending the token as a Bearer header. The constructor calls getAccessToken first, so token
 * errors throw before the handler can be used.
 */
package com.cf.kddi.android;

import java.util.HashMap;
import java.util.Map;

public class UserApiInfoHandler {
	private Kddi mKddiConnect;

	public UserApiInfoHandler(Kddi KddiConnect) throws Exception {
		KddiConnect.getAccessToken();
		mKddiConnect = KddiConnect;
	}

	public Map<String, String> getApiInfo() throws Exception {
		Map<String, String> result;
		KddiConnectUtilHttp http = KddiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		String path = "/V1/service?method=auone.photoapi.flection.getMethods&format=json";
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/plain");
		headers.put("Connection", "close");
		// The token is fetched again for each call instead of reusing the one from the
		// constructor.
		headers.put("Authorization", "Bearer "
				+ mKddiConnect.getAccessToken());
		result = http.doGet(mKddiConnect.getAPIHost(), mKddiConnect.getPort(),
				path, false, headers);
		return result;
	}
}
