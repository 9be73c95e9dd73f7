/*
 * Static accessors over one private preferences file. Each setter writes one value with commit,
 * which blocks until the write is done. Setters store "" in place of null strings, and each getter
 * supplies a default when a key is missing, so a value that was never saved reads as "", false or
 * 0.
 */
package com.cf.yahoo.android.yconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

/**
 * Yahoo! ID連携の保存情報 (トークン、ユーザID、サービス利用状態、最終バックアップ日時)。
 * バックアップ設定と同じ "yconnect2" の SharedPreferences に保存する。
 */
public class YahooConnect {
	private static final String PREF_NAME = "yconnect2";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_SERVICE_STATE = "service_state";
	private static final String KEY_BOX_SERVICE_STATE = "box_service_state";
	private static final String KEY_LAST_BACKUP_TIME = "last_backup_time";

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * (アクセストークン, リフレッシュトークン)。未保存なら "" (null は返さない)
	 */
	public static Pair<String, String> getTokens(Context context) {
		// Both values come from one preferences read; a missing key gives "" for that half of the
		// pair.
		SharedPreferences sp = getPref(context);
		return new Pair<String, String>(sp.getString(KEY_ACCESS_TOKEN, ""), sp.getString(KEY_REFRESH_TOKEN, ""));
	}

	public static void setTokens(Context context, String accessToken, String refreshToken) {
		// Both tokens are written in one commit, so the pair is saved together.
		getPref(context).edit()
				.putString(KEY_ACCESS_TOKEN, accessToken == null ? "" : accessToken)
				.putString(KEY_REFRESH_TOKEN, refreshToken == null ? "" : refreshToken)
				.commit();
	}

	/** Yahoo! JAPAN ID のユーザ識別子 (guid) */
	public static String getUserId(Context context) {
		return getPref(context).getString(KEY_USER_ID, "");
	}

	public static void setUserId(Context context, String userId) {
		getPref(context).edit().putString(KEY_USER_ID, userId == null ? "" : userId).commit();
	}

	/** ユーザ情報の ServiceStatus ("true"/"false") を保存 */
	public static void setServiceState(Context context, String serviceStatus) {
		getPref(context).edit().putString(KEY_SERVICE_STATE, serviceStatus == null ? "" : serviceStatus).commit();
	}

	/** 保存した ServiceStatus が "true" なら true (未取得なら false) */
	public static boolean getServiceState(Context context) {
		// Case-insensitive, so "TRUE" also counts. Any other value, including a missing key, reads
		// as false.
		return "true".equalsIgnoreCase(getPref(context).getString(KEY_SERVICE_STATE, ""));
	}

	/** Yahoo!ボックスを使える状態か (バックアップ時に確認した結果) */
	public static boolean getBoxServiceState(Context context) {
		// False until setBoxServiceState has stored a value.
		return getPref(context).getBoolean(KEY_BOX_SERVICE_STATE, false);
	}

	public static void setBoxServiceState(Context context, boolean state) {
		getPref(context).edit().putBoolean(KEY_BOX_SERVICE_STATE, state).commit();
	}

	/** 最終バックアップ日時 (ミリ秒)。未実施なら 0 */
	public static long getLastBackupTime(Context context) {
		// Zero means no backup time has been stored yet.
		return getPref(context).getLong(KEY_LAST_BACKUP_TIME, 0L);
	}

	public static void setLastBackupTime(Context context, long millis) {
		getPref(context).edit().putLong(KEY_LAST_BACKUP_TIME, millis).commit();
	}
}
