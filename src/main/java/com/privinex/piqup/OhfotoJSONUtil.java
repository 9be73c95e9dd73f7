/*
 * Parses a JSON object response and keeps it as root. The constructor rejects null, empty or
 * whitespace input with a JSONException. Static helpers read strings and string lists without null
 * checks at each call site, and getSysMsg reduces the "sysmsg" array to a code and message pair.
 */
package com.privinex.piqup;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OhfotoJSONUtil {
	public static final String FAIlURE_300 = "300";
	public static final String FAIlURE_301 = "301";
	public static final String FAIlURE_400 = "400";
	public static final String FAIlURE_403 = "403";
	public static final String FAIlURE_500 = "500";
	public static final String FAIlURE_TIMEOUT = "TIMEOUT";

	public static final String SUCCESS_200 = "200";
	public static final String SUCCESS_201 = "201";

	public static final String ERROR_FLAG_NONE = "1";
	public static final String ERROR_FLAG_HAVE = "2";

	JSONObject root;
	
	public static final int SUCCESS = 0;
	public static final int ERROR = 1;
	public static final int TIMEOUT = 2;
	
	public JSONObject getRoot() {
		return root;
	}

	public JSONArray getArray(String parent) throws JSONException {
		return root.getJSONArray(parent); 
	}

//============================================================================
// Constructor
//============================================================================
	public OhfotoJSONUtil(String json) throws JSONException {
		if(StringUtils.isBlank(json)) throw new JSONException("json is null or blank");
		root = new JSONObject(json);
	}
	
//============================================================================
// 処理
//============================================================================
	/*
	 * JSONObjectからStringを取り出す。（オブジェクトがnullの場合、空文字列を返す）
	 */
	public static String getStringOrBlank(JSONObject obj, String name){
		// Returns "" when obj is null, when the key is absent, or when its value is JSON null;
		// otherwise it returns optString's text.
		return (obj != null && !obj.isNull(name)) ? obj.optString(name) : "";
	}

	/**
	 * Each element is read with getString, so a null array or an unreadable element throws instead
	 * of being skipped.
	 */
	public static ArrayList<String> getList(JSONArray obj) throws JSONException {
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < obj.length(); i++) {
			result.add(obj.getString(i));
		}
		return result;
	}

	public HashMap<String, String> getSysMsg() throws JSONException {
		HashMap<String, String> result = new HashMap<String, String>();
		// A missing "sysmsg" key throws JSONException.
		JSONArray sysmsgArray = root.getJSONArray("sysmsg");
		// isNull is true for an empty array as well as a null first entry, so both give code "OK"
		// with an empty message; only the first entry is ever read.
		if (sysmsgArray.isNull(0)) {
			result.put("code", "OK");
			result.put("msg", "");
		} else {
			JSONObject sysmsg = sysmsgArray.getJSONObject(0);
			result.put("code", getStringOrBlank(sysmsg, "code"));
			result.put("msg", getStringOrBlank(sysmsg, "msg"));
		}
		return result;
	}
}
