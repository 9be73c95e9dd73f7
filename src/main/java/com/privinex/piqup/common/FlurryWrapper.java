/*
 * Static helpers around FlurryAgent for usage analytics. start opens a session for a context,
 * reading the API key from string resources and the user ID from private shared preferences, and
 * close ends it. Events are sent with a parameter map, either a single key-value pair or a map the
 * caller built. Errors go through onError. setSeconds and setImgCount turn raw numbers into range
 * labels in such a map, so the result can be passed to putData.
 */
package com.privinex.piqup.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.privinex.piqup.R;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public final class FlurryWrapper {

	/**
	 * Flurryの管理を開始
	 * @param parent
	 */
	public static final void start(Context parent) {
		// ユーザIDを取得する
		SharedPreferences usrPre
		= parent.getSharedPreferences(
				"USRINFO",
				Context.MODE_PRIVATE);

		// The session is opened before the user ID, page view and location setting are applied; a
		// missing stored ID is sent as an empty string.
		FlurryAgent.onStartSession(parent,
				parent.getString(R.string.flurry_apiId));

		// ユーザIDをセット
		FlurryAgent.setUserId(usrPre.getString("USRID", ""));
		// ページ読み込みをLog
		FlurryAgent.onPageView();
		// 位置情報は取得しない
		FlurryAgent.setReportLocation(false);
	}

	/**
	 * ログイベントの1つのデータを送信する
	 * @param _logEventKey
	 * @param key
	 * @param value
	 *
	 */
	public static final void putOneData(String _logEventKey, String key, String value) {
		// Wraps the one pair in a new map because logEvent takes a map of parameters.
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, value);

		FlurryAgent.logEvent(_logEventKey, map);
	}

	/**
	 * ログイベントのデータを送信する
	 * @param _logEventKey
	 * @param map
	 */
	public static final void putData(String _logEventKey, Map<String, String> map) {
		FlurryAgent.logEvent(_logEventKey, map);
	}

	/**
	 * エラーログを送信する
	 * @param _logEventKey
	 * @param errorMsg
	 * @param context
	 */
	public static final void putError(String _logEventKey, String errorMsg, Context context){
		// The context's class name fills the slot that the other overload fills with a title.
		FlurryAgent.onError(_logEventKey, context.getClass().getName(), errorMsg);
	}

	/**
	 * エラーログを送信する
	 * @param _logEventKey
	 * @param errorMsg
	 * @param title
	 */
	public static final void putError(String _logEventKey, String errorMsg, String title){
		FlurryAgent.onError(_logEventKey, title, errorMsg);
	}

	/**
	 * 秒数ロギングのためにタグを簡易設定する
	 * @param sec
	 * @param tagname
	 *
	 */
	public static final Map<String, String> setSeconds(int sec, String tagname) {
		Map<String, String> flurryMap	= new HashMap<String, String>();
		// Delegates to the three-argument form with a fresh map.
		return setSeconds(sec, tagname, flurryMap);
	}

	/**
	 * 秒数ロギングのためにタグを設定する
	 * @param sec
	 * @param tagname
	 * @param flurryMap
	 * @return
	 *
	 */
	public static final Map<String, String> setSeconds(int sec, String tagname, Map<String, String> flurryMap){
		// Upper bounds are inclusive and each int falls in exactly one bucket: 1 and any zero or
		// negative value give the first label, 2 gives 1-2sec, 5 gives 4-6sec and 61 gives the
		// last. The lower-bound checks repeat what earlier branches already exclude.
		if( sec <= 1){
			//0-1秒
			flurryMap.put(tagname, "< 1sec");
		}else if(1 < sec && sec <= 2){
			//1-2秒
			flurryMap.put(tagname, "1-2sec");
		}else if(2 < sec && sec <= 3){
			//2-3秒
			flurryMap.put(tagname, "2-3sec");
		}else if(3 < sec && sec <= 4){
			//3-4秒
			flurryMap.put(tagname, "3-4sec");
		}else if(4 < sec && sec <= 6){
			//4-6秒
			flurryMap.put(tagname, "4-6sec");
		}else if(6 < sec && sec <= 8){
			//6-8秒
			flurryMap.put(tagname, "6-8sec");
		}else if(8 < sec && sec <= 10){
			//8-10秒
			flurryMap.put(tagname, "8-10sec");
		}else if(10 < sec && sec <= 15){
			//10-15秒
			flurryMap.put(tagname, "10-15sec");
		}else if(15 < sec && sec <= 30){
			//15-30秒
			flurryMap.put(tagname, "15-30sec");
		}else if(30 < sec && sec <= 60){
			//30-60秒
			flurryMap.put(tagname, "30-60sec");
		}else if(60 < sec){
			//60秒以上
			flurryMap.put(tagname, "60sec over");
		}
		// Returns the map it was given, now holding tagname, so several helpers can fill one map;
		// an existing tagname entry is replaced.
		return flurryMap;
	}

	public static final Map<String, String> setImgCount(int imagecnt){
		Map<String, String> flurryMap	= new HashMap<String, String>();
		return setImgCount(imagecnt, flurryMap);
	}

	/**
	 * Same bucketing under the fixed key image_count: 300 gives <= 300, 301 gives 300-1000, 20000
	 * gives 10000-20000 and 20001 gives 20000 over.
	 */
	public static final Map<String, String> setImgCount(int imagecnt, Map<String, String> flurryMap){
		String tagname = "image_count";
		if(imagecnt <= 300){
			flurryMap.put(tagname, "<= 300");
		}else if(300 < imagecnt && imagecnt <= 1000){
			flurryMap.put(tagname, "300-1000");
		}else if(1000 < imagecnt && imagecnt <= 2000){
			flurryMap.put(tagname, "1000-2000");
		}else if(2000 < imagecnt && imagecnt <= 3000){
			flurryMap.put(tagname, "2000-3000");
		}else if(3000 < imagecnt && imagecnt <= 4000){
			flurryMap.put(tagname, "3000-4000");
		}else if(4000 < imagecnt && imagecnt <= 5000){
			flurryMap.put(tagname, "4000-5000");
		}else if(5000 < imagecnt && imagecnt <= 10000){
			flurryMap.put(tagname, "5000-10000");
		}else if(10000 < imagecnt && imagecnt <= 20000){
			flurryMap.put(tagname, "10000-20000");
		}else if(20000 < imagecnt) {
			flurryMap.put(tagname, "20000 over");
		}
		return flurryMap;
	}

	/**
	 * Flurryのセッションを終了する
	 * @param con
	 */
	public static final void close(Context con){
		FlurryAgent.onEndSession(con);
	}

}
