/*
 * Builds authorized GET requests for a user's own profile, the friends list and friends' statuses.
 * Each call switches the shared HTTP helper out of cookie-capture mode and sends an OAuth
 * Authorization header with the current access token. Query parameters are concatenated into the
 * path, and the helper returns a map holding only the body under "body".
 */
package com.cf.mixi.android;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PeopleHandler {
	private MixiConnect mMixiConnect;
	
	/**
	 * The token is fetched once and discarded, so any exception from getAccessToken surfaces here;
	 * each request fetches it again.
	 */
	public PeopleHandler(MixiConnect mc) throws Exception{
		mc.getAccessToken();
		this.mMixiConnect = mc;
	}

	public Map<String,String> getUser(String userId) throws Exception{
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		
		String path = "/2/people/" + userId + "/@self"; 
        Map<String,String> options = new HashMap<String,String>();
        options.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
        
        return http.doGet(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, false, options);
	}
	
	public Map<String,String> getFriend(String userId, String sortBy, String sortOrder, String fields, String offset, String limit) throws Exception{
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		
		String path = "/2/people/" + userId + "/@friends";
		String fieldsStr = "";
		String sortStr = "";
		String pagerStr = "";
		// Only fields is URL-encoded, with the platform default charset; sort and paging values go
		// in as given.
		if(fields != null){
			fieldsStr = "?fields=" + URLEncoder.encode(fields);
		}
		// Sorting needs both sortBy and sortOrder, and paging needs both offset and limit; one
		// alone is dropped. The first piece present gets "?" and later ones "&". For example, no
		// fields with sortBy "name" and sortOrder "asc" gives "?sortBy=name&sortOrder=asc".
		if(sortBy!=null && sortOrder != null){
			String s = fieldsStr.equals("") ? "?" : "&";
			sortStr =  s + "sortBy=" + sortBy + "&" + "sortOrder=" + sortOrder;
		}
		if(offset!=null && limit != null){
			String s = (fieldsStr.equals("") && sortStr.equals("")) ? "?" : "&";
			pagerStr = s + "startIndex=" + offset + "&" + "count=" + limit;
		}
		path += fieldsStr + sortStr + pagerStr;
		Map<String,String> options = new HashMap<String,String>();
	    options.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
	    
	    return http.doGet(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, false, options);
	}
	
	public Map<String,String> getFriendStatus(String userId, String sortBy, String sortOrder, String offset, String limit) throws Exception{
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		
		String sortStr = "";
		String pagerStr = "";
		// Both prefixes are always "&" because the path below already opens the query with
		// fields=status.
		if(sortBy!=null && sortOrder != null){
			sortStr =  "&" + "sortBy=" + sortBy + "&" + "sortOrder=" + sortOrder;
		}
		if(offset!=null && limit != null){
			pagerStr = "&" + "startIndex=" + offset + "&" + "count=" + limit;
		}
		String path = "/2/people/" + userId + "/@friends?fields=status" + sortStr + pagerStr;
	    
		Map<String,String> options = new HashMap<String,String>();
	    options.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
	    
	    return http.doGet(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, false, options);
	}

}
