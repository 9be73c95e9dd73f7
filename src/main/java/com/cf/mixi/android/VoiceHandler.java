/*
 * Builds request paths for the voice API's timeline, reply and favorite endpoints and sends them
 * through the HTTP helper, with an OAuth Authorization header that carries the access token of the
 * MixiConnect given to the constructor. The read methods issue GETs whose query string always
 * starts with a count parameter (20 by default), so any optional parameters that follow are
 * appended with '&'. The write methods issue POSTs that put the ids in the path and, for posts and
 * replies, send the text in a form map. Each call asks MixiConnect for the token again instead of
 * keeping a copy.
 */
package com.cf.mixi.android;

import java.util.HashMap;
import java.util.Map;

public class VoiceHandler {
	/**
	 * 自分のボイスを取得
	 */
	public final static int R_VOICE_PERSON = 1;
	/**
	 * フレンドのボイスを取得
	 */
	public final static int R_VOICE_GROUP = 2;
	/**
	 * ボイスを取得
	 */
	public final static int R_VOICE_SPECIFIC = 3;
	
	private MixiConnect mMixiConnect;
	/**
	 * The token is requested once here and discarded, so any exception getAccessToken throws
	 * surfaces at construction before the connection is stored.
	 */
	public VoiceHandler(MixiConnect mixiConnect) throws Exception {
		mixiConnect.getAccessToken();
		mMixiConnect = mixiConnect;
	}
	
	/**
	 * mixiでのボイス情報取得
	 * @return
	 * @throws Exception
	 */
	public Map<String, String> getVoice(int select,String userid,String groupid,String postedId,String count,String since_id,String trim_user,String attachPhoto) throws Exception {
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		String path = "/2/voice/statuses";
		// mixiボイスの取得API
		if(count != null){
			count = "?count=" + count;
		}else{
			count = "?count=20";
		}
		
		// A select value other than the three constants matches no case, so the path gets no count
		// query and any optional parameters below are appended directly after "/2/voice/statuses".
		switch(select){
			case R_VOICE_PERSON://指定ユーザーのボイスを取得
				path += "/" + userid + "/" + "/user_timeline" +  count;
				break;
			case R_VOICE_GROUP://友人のボイスを取得
				if(groupid != null){
					// Example: groupid "g1" with the default count gives
					// "/2/voice/statuses/friends_timeline/g1?count=20".
					path += "/friends_timeline/" + groupid + count;	
				}else{
					// With no group the path keeps a trailing slash before the query:
					// "/2/voice/statuses/friends_timeline/?count=20".
					path += "/friends_timeline/" +  count;	
				}
				break;
			case R_VOICE_SPECIFIC://特定のボイスを取得
				// Example: postedId "p1" and count "5" give "/2/voice/statuses/show/p1?count=5".
				path += "/show/" + postedId + count;
				break;
		}
		
		// Null optional parameters are omitted; since_id "100" and trim_user "true" extend the
		// path to "...?count=20&since_id=100&trim_user=true".
		path += since_id != null  ?"&since_id=" + since_id : "";
		
		path += trim_user != null ?"&trim_user=" + trim_user : "";
		path += attachPhoto != null ?"&attach_photo=" + attachPhoto : "";
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
		// Host and port both come from MixiConnect, and the helper's response map is returned
		// unchanged.
		return http.doGet(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, false, headers);
	}
	/**
	 * ボイスのコメントを取得
	 * @param count
	 * @return
	 * @throws Exception
	 */
	public Map<String, String> getVoiceComment(String postedId,String count,String trim_user) throws Exception {
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		String path = "/2/voice/replies";
		// mixiボイスの取得API
		if(count != null){
			count = "?count=" + count;
		}else{
			count = "?count=20";
		}
		// Same shape as the status lookup, e.g. "/2/voice/replies/show/p1?count=20", optionally
		// followed by "&trim_user=...".
		path += "/show/" + postedId + count;
		path += trim_user != null ?"&trim_user=" + trim_user : "";
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
		return http.doGet(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, false, headers);
	}
	
	/**
	 * 指定したボイスのお気に入りを取得
	 * @return
	 * @throws Exception
	 */
	public Map<String, String> getVoiceFavorites(String postedId,String count,String trim_user) throws Exception {
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		String path = "/2/voice/favorites";
		// mixiボイスのお気に入りを取得api
		if(count != null){
			count = "?count=" + count;
		}else{
			count = "?count=20";
		}
		// Example: postedId "p1" with no count and no trim_user gives
		// "/2/voice/favorites/show/p1?count=20".
		path += "/show/" + postedId + count;
		path += trim_user != null ?"&trim_user=" + trim_user : "";
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
		return http.doGet(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, false, headers);
	}
	
	/**
	 * mixiでのボイス登録
	 * @param status　登録のボイス
	 * @param photo　添付写真
	 * @return
	 * @throws Exception
	 */
	public Map<String, String> postVoice(String status, String photo) throws Exception{
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		String path = "/2/voice/statuses/update";
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
		Map<String, String> map = new HashMap<String,String>();
		// The text goes in the form field "status"; "photo" is added only when one is given, and
		// that also switches the request to the binary post.
		map.put("status",  status);
		
		Map<String, String> ret;
		if (photo != null) {
			map.put("photo",photo);
			//画像のある投稿
			ret = http.doPostWithBinary(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, map,false,  headers);
		}else{
			//画像なしの投稿
			ret = http.doPost(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, map , false, headers);
		}
		
		return ret;
	}
	
	/**
	 * mixiボイスを削除
	 * @param postedId
	 * @return
	 * @throws Exception
	 */
	public Map<String, String> deleteVoice(String postedId) throws Exception{
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		String path = "/2/voice/statuses/destroy";
		
		// Only the post id identifies the target; it goes in the path and the POST is sent with a
		// null body map.
		path+= "/" + postedId; 
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
		return http.doPost(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path , null , false ,headers);
	}
	
	/**
	 * ボイスのコメント登録
	 * @param text
	 * @param postedId
	 * @return
	 * @throws Exception
	 */
	public Map<String, String> postVoiceComment(String postedId, String text) throws Exception{
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		String path = "/2/voice/replies/create";
		
		path+= "/" + postedId; 
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
		Map<String, String> map = new HashMap<String,String>();
		map.put("text",  text);
		return http.doPost(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, map , false, headers);
	}
	
	/**
	 * ボイスのコメント削除
	 * @param postedId
	 * @param postedCommentId
	 * @return
	 * @throws Exception
	 */
	public Map<String, String> deleteVoiceComment(String postedId, String postedCommentId) throws Exception {
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		String path = "/2/voice/replies/destroy";
		
		// Both ids go in the path, the post id first and the comment id second.
		path+= "/" + postedId + "/" + postedCommentId; 
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
		return http.doPost(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, null ,false, headers);
	}
	
	/**
	 * ボイスをお気に入りに登録
	 * @param postedId
	 * @return
	 * @throws Exception
	 */
	public Map<String, String> postVoiceFavorites(String postedId) throws Exception {
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		String path = "/2/voice/favorites/create";
		
		path+= "/" + postedId; 
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
		
		return http.doPost(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, null ,false, headers);
	}
	
	/**
	 * ボイスのお気に入り削除
	 * @param userid
	 * @param postedId
	 * @return
	 * @throws Exception
	 */
	public Map deleteVoiceFavorites(String userid, String postedId) throws Exception {
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		String path = "/2/voice/favorites/destroy";
		
		// The path puts postedId before userid, which is the reverse of the parameter order.
		path+= "/" + postedId + "/" + userid; 
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "OAuth " + mMixiConnect.getAccessToken());
		
		return http.doPost(mMixiConnect.getAPIHost(), mMixiConnect.getPort(), path, null ,false, headers);
	}
	
	
}
