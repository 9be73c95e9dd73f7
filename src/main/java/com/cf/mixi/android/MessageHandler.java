/*
 * Reads, sends, updates and deletes messages under /2/messages/{user} through the shared
 * MixiConnectUtilHttp instance. Each method builds a path, adds an OAuth Authorization header with
 * a freshly fetched token, and returns the Map from doGet, doPost or doDelete. Request bodies are
 * JSON strings built by hand and passed as the "Request-Body" entry. The constructor checks first
 * that a token can be fetched.
 */
package com.cf.mixi.android;

import java.util.HashMap;
import java.util.Map;

public class MessageHandler {
	public static final int R_MESSAGE_RECEIVE = 1;
	public static final int R_MESSAGE_SENT = 2;

	private MixiConnect mMixiConnect;

	public MessageHandler(MixiConnect mixiConnect) throws Exception {
		mixiConnect.getAccessToken();
		mMixiConnect = mixiConnect;
	}

	public Map<String, String> getMessage(int type, String username,
			String messageid, String count, String fields, String updatedSince)
			throws Exception {
		Map<String, String> result;
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		String countParam;
		// count defaults to 20, so the query always begins with "?" and the optional fields and
		// updatedSince can follow with "&".
		if (count != null) {
			countParam = "?count=" + count;
		} else {
			countParam = "?count=20";
		}
		String fieldsParam;
		if (fields != null) {
			fieldsParam = "&fields=" + fields;
		} else {
			fieldsParam = "";
		}
		String updatedSinceParam;
		if (updatedSince != null) {
			updatedSinceParam = "&updatedSince=" + updatedSince;
		} else {
			updatedSinceParam = "";
		}
		String messageidParam;
		if (messageid != null) {
			messageidParam = "/" + messageid;
		} else {
			messageidParam = "";
		}

		String box;
		if (type == R_MESSAGE_SENT) {
			box = "@outbox";
		} else {
			box = "@inbox";
		}

		// GET
		String path = "/2/messages/" + username + "/" + box + messageidParam
				+ countParam + fieldsParam + updatedSinceParam;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "OAuth "
				+ mMixiConnect.getAccessToken());
		result = http.doGet(mMixiConnect.getAPIHost(),
				mMixiConnect.getPort(), path, false, headers);
		return result;
	}

	public Map<String, String> sendMessage(String userid, String title,
			String body, String destname) throws Exception {
		Map<String, String> result;
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		// リクエストボディ作成
		Map<String, String> postData = new HashMap<String, String>();
		// The destination becomes a single-entry recipients array, and title and body go through
		// escapeJson first.
		String requestBody = "{\"title\":\"" + PhotoHandler.escapeJson(title) + "\",\"body\":\"" + PhotoHandler.escapeJson(body)
				+ "\",\"recipients\":[\"" + destname + "\"]" + "}";

		postData.put("Request-Body", requestBody);

		String path = "/2/messages/" + userid + "/@self/@outbox";
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json; charset=utf-8");
		headers.put("Authorization", "OAuth "
				+ mMixiConnect.getAccessToken());
		result = http.doPost(mMixiConnect.getAPIHost(),
				mMixiConnect.getPort(), path, postData, false, headers);
		return result;
	}

	public Map<String, String> changeMessageStatus(String userid,
			String messageid, String method) throws Exception {
		Map<String, String> result;
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		// リクエストボディ作成
		Map<String, String> postData = new HashMap<String, String>();
		// The method string becomes the status value unchanged: "x" gives {"status":"x"}.
		String requestBody = "{\"status\":\"" + method + "\"}";

		postData.put("Request-Body", requestBody);

		// Status changes only address messages in the user's inbox.
		String path = "/2/messages/" + userid
				+ "/@self/@inbox/" + messageid;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json; charset=utf-8");
		headers.put("Authorization", "OAuth "
				+ mMixiConnect.getAccessToken());
		result = http.doPost(mMixiConnect.getAPIHost(),
				mMixiConnect.getPort(), path, postData, false, headers);
		return result;
	}

	public Map<String, String> deleteMessage(String userid, String messageid,
			String method) throws Exception {
		Map<String, String> result;
		MixiConnectUtilHttp http = MixiConnectUtilHttp.getInstance();
		http.setNewCookie(false);
		// Here method is a path segment that chooses the box: "@inbox" with messageid "m" gives
		// "/2/messages/u/@self/@inbox/m".
		String path = "/2/messages/" + userid + "/@self/"
				+ method + "/" + messageid;
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "OAuth "
				+ mMixiConnect.getAccessToken());
		result = http.doDelete(mMixiConnect.getAPIHost(),
				mMixiConnect.getPort(), path, false, headers);
		return result;
	}
}
