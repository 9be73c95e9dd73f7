/*
 * Fetches a user's updates for a group with one authorized GET, building the query from optional
 * arguments and sending it through the shared HTTP helper.
 */
package com.cf.mixi.android;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UpdateHandler {
	private MixiConnect mMixiConnect;
	
	/**
	 * The token is fetched once and discarded, so any exception from getAccessToken surfaces at
	 * construction.
	 */
	public UpdateHandler(MixiConnect mc) throws Exception{
		mc.getAccessToken();
		this.mMixiConnect = mc;
	}

	public Map<String,String> getUpdate(String userId, String groupId, String fields, String count, String updatedSince, String device) throws Exception{
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);

		// device defaults to "pc" and always opens the query, so later pieces start with "&"; only
		// updatedSince is URL-encoded. For example, device null and count "20" give
		// "/2/updates/u1/g1?device=pc&count=20".
		String deviceStr = (device!=null ? "?device=" + device : "?device=pc");
		String fieldsStr = (fields!=null ? "&fields=" + fields : "");
		String countStr  = (count!=null ? "&count=" + count : "");
		String path = "/2/updates/" + userId + "/" + groupId + deviceStr + fieldsStr + countStr + (updatedSince!=null ? "&updatedSince=" + URLEncoder.encode(updatedSince) : "");
        Map<String,String> options = new HashMap<String,String>();
        options.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
        
        return http.doGet(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, false, options);
	}

}
