/*
 * Searches for people with one authorized GET to the search endpoint. The emails value goes into
 * the q parameter as given, followed by optional URL-encoded fields and paired paging values.
 */
package com.cf.mixi.android;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PeopleLookupHandler {
	private MixiConnect mMixiConnect;
	
	public PeopleLookupHandler(MixiConnect mc) throws Exception{
		mc.getAccessToken();
		this.mMixiConnect = mc;
	}
	
	public Map<String,String> execute(String emails, String fields, String offset, String limit) throws Exception{
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		
		String path = "/2/search/people?q=" + emails;
		String fieldsStr = "";
		String pagerStr = "";
		if(fields != null){
			fieldsStr = "&fields=" + URLEncoder.encode(fields);
		}
		// The query is already opened by q, so each optional piece starts with "&". Paging is
		// added only when offset and limit are both set.
		if(offset!=null && limit != null){
			pagerStr = "&" + "startIndex=" + offset + "&" + "count=" + limit;
		}
		path += fieldsStr + pagerStr;
	    
		Map<String,String> options = new HashMap<String,String>();
	    options.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
	    
	    return http.doGet(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, false, options);
	}
}
