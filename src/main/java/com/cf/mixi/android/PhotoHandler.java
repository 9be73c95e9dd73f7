/*
 * Reads albums, photos, friends' photos and album comments with authorized GETs, and creates
 * photos and albums with POSTs. All calls go through the shared HTTP helper switched out of
 * cookie-capture mode. The read methods append a "?startIndex=…&count=…" suffix, but only when
 * offset and limit are both given. postPhoto uploads a file's raw bytes via doPostWithBinary.
 * postAlbum builds a JSON body by hand, escaping each value with escapeJson, and sends it through
 * doPost as a raw request body.
 */
package com.cf.mixi.android;

import java.util.HashMap;
import java.util.Map;

public class PhotoHandler {
	/**
	 * These are the values for getAlbum's type argument; any value other than
	 * R_ALBUM_RECENT_FRIEND takes the default path.
	 */
	public final static int R_ALBUM_DEFAULT = 1;
	public final static int R_ALBUM_RECENT_FRIEND = 2;
	private MixiConnect mMixiConnect;
	
	/**
	 * The token is fetched once and discarded, so any exception from getAccessToken surfaces here;
	 * each request fetches it again.
	 */
	public PhotoHandler(MixiConnect mc) throws Exception{
		mc.getAccessToken();
		this.mMixiConnect = mc;
	}

	public Map<String,String> getAlbum(String userId, String albumId, String groupId, String offset, String limit, int type) throws Exception{
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		
		String path;
		String pagerStr = "";
		
		if(offset!=null && limit != null){
			pagerStr = "?" + "startIndex=" + offset + "&" + "count=" + limit;
		}
		
		// For example, userId "u1", albumId null, offset "0" and limit "10" on the default type
		// give "/2/photo/albums/u1/@self/?startIndex=0&count=10". The recent-friend type puts
		// groupId where "@self/" and the album id would go.
		if(type == R_ALBUM_RECENT_FRIEND){
			path = "/2/photo/albums/" + userId + "/" + (groupId!=null ? groupId : "") + pagerStr;
		}else{
			path = "/2/photo/albums/" + userId + "/@self/" + (albumId!=null ? albumId : "") + pagerStr;
		}
		
		Map<String,String> options = new HashMap<String,String>();
		options.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
    
		return http.doGet(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, false, options);
	}
	
	public Map<String,String> getPhoto(String userId, String albumId, String mediaItemId, String offset, String limit) throws Exception{
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		
		String pagerStr = "";
		
		if(offset!=null && limit != null){
			pagerStr = "?" + "startIndex=" + offset + "&" + "count=" + limit;
		}
		
		String path = "/2/photo/mediaItems/" + userId + "/@self/" + albumId + "/" + (mediaItemId!=null ? mediaItemId : "") + pagerStr;
		
		Map<String,String> options = new HashMap<String,String>();
		options.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
    
		return http.doGet(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, false, options);
	}
	
	public Map<String,String> getPhotoOfFriend(String userId, String groupId, String offset, String limit) throws Exception{
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		
		String pagerStr = "";
		if(offset!=null && limit != null){
			pagerStr = "?" + "startIndex=" + offset + "&" + "count=" + limit;
		}
		String path = "/2/photo/mediaItems/" + userId + "/" + groupId + pagerStr;
		
		Map<String,String> options = new HashMap<String,String>();
		options.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
    
		return http.doGet(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, false, options);
	}
	
	public Map<String,String> getAlbumComment(String userId, String albumId, String offset, String limit) throws Exception{
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		
		String pagerStr = "";
		if(offset!=null && limit != null){
			pagerStr = "?" + "startIndex=" + offset + "&" + "count=" + limit;
		}
		String path = "/2/photo/comments/albums/" + userId + "/@self/" + albumId + pagerStr;
		
		Map<String,String> options = new HashMap<String,String>();
		options.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
    
		return http.doGet(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, false, options);
	}
	
	public Map<String,String> postPhoto(String userId, String albumId, String title, String filePath) throws Exception{
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		
		String path = "/2/photo/mediaItems/" + userId + "/@self/" + albumId;
		if(title!=null)path+="?title="+java.net.URLEncoder.encode(title, "UTF-8");
		
		Map<String,String> options = new HashMap<String,String>();
		options.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
		// Content-Type comes from the text after the last dot, so "a/b.png" sends "image/png" and
		// a path without a dot sends "image/". filePath must not be null.
		int point = filePath.lastIndexOf(".");
		String fileExt = "";
		if(point != -1){
			fileExt = filePath.substring(point + 1);
		}
		options.put("Content-Type", "image/" + fileExt);
		
		Map<String,String> postData = new HashMap<String,String>();
		// The "album_photo" key makes doPostWithBinary send the file bytes as the whole body
		// rather than as a multipart form.
		postData.put("album_photo", filePath);
	    
		return http.doPostWithBinary(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, postData, false, options);
	}

	public Map<String,String> postAlbum(String userId, String title, String description, String visibility, String accessKey) throws Exception{
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		
        Map<String,String> postData = new HashMap<String,String>();
	    String reqBody;
	    
	    // accessKey is included only when visibility is exactly "access_key".
	    if("access_key".equals(visibility)){
	    	reqBody = "{\"title\":\"" + escapeJson(title) + "\",\"description\":\"" + escapeJson(description) + "\",\"privacy\":{\"visibility\":\"" + escapeJson(visibility) + "\",\"accessKey\":\"" + escapeJson(accessKey) + "\"}}";
	    }else{
	    	reqBody = "{\"title\":\"" + escapeJson(title) + "\",\"description\":\"" + escapeJson(description) + "\",\"privacy\":{\"visibility\":\"" + escapeJson(visibility) + "\"}}";
	    }
	    // Under this key doPost sends reqBody as the raw entity instead of form fields.
	    postData.put("Request-Body", reqBody);
		
		String path = "/2/photo/albums/" + userId + "/@self/";
	    
		Map<String,String> options = new HashMap<String,String>();
		options.put("Content-Type", "application/json; charset=utf-8");
		options.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
		
		return http.doPost(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, postData, false, options);
	}

	/**
	 * Escapes a value for use inside a JSON string literal. Quote and backslash get a backslash,
	 * and the named control characters use their short escapes. Other characters below 0x20, plus
	 * U+2028 and U+2029, become a backslash, "u" and four hex digits, so char 0x01 ends in
	 * "u0001". A null value becomes the text "null" through String.valueOf. The builder gets 16
	 * characters of headroom for escapes.
	 */
	static String escapeJson(String value){
		String v = String.valueOf(value);
		StringBuilder sb = new StringBuilder(v.length() + 16);
		for(int i = 0; i < v.length(); i++){
			char c = v.charAt(i);
			switch(c){
			case '"':  sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if(c < 0x20 || c == '\u2028' || c == '\u2029'){
					sb.append(String.format("\\u%04x", (int)c));
				}else{
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

}
