/*
 * Runs in two passes. Without ACTION_VIEW it stores the caller's return class, the album name and
 * a fresh random state in private preferences, starts authorization through YConnectExplicit and
 * finishes. When the callback URI reopens it, it checks the response against the stored state,
 * gets the tokens and user id on a background task, saves them through YahooConnect and reopens
 * the stored caller. A failure in either step still returns to the caller, without storing new
 * tokens.
 */
package com.cf.yahoo.android.yconnect;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.UUID;

import jp.co.yahoo.yconnect.YConnectExplicit;
import jp.co.yahoo.yconnect.core.oidc.UserInfoObject;

/**
 * Yahoo! ID でのログイン (YConnect 認可コードフロー)。
 * 呼び出し元は extras "ex_class_name" (戻り先Activityのクラス名) と "album_name" を渡す。
 * 1回目の起動で認可リクエストを出し、カスタムURIスキームのコールバック (ACTION_VIEW) で
 * トークンを取得・保存して ex_class_name に戻る。
 */
public class YConnectExplicitActivity extends Activity {
	/** マニフェストの intent-filter と同じコールバックURI */
	public static final String CUSTOM_URI_SCHEME = "yconnect://callback";
	// アプリのクライアントID (未設定)
	private static final String CLIENT_ID = "";
	private static final String PREF_NAME = "yconnect_explicit";
	private static final String EX_CLASS_NAME = "ex_class_name";
	private static final String ALBUM_NAME = "album_name";
	private static final String STATE = "state";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		YConnectExplicit yconnect = YConnectExplicit.getInstance();
		SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		Intent intent = getIntent();

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// 認可サーバからのコールバック
			Uri uri = intent.getData();
			try {
				// The state saved in the first pass is handed over for comparison with the state
				// in the callback. Anything this throws ends in the catch and goes back to the
				// caller.
				yconnect.parseAuthorizationResponse(uri, CUSTOM_URI_SCHEME, sp.getString(STATE, ""));
				// The token exchange does network I/O, so it runs in TokenTask and not on the main
				// thread.
				new TokenTask().execute(yconnect.getAuthorizationCode());
			} catch (Exception e) {
				e.printStackTrace();
				returnToCaller();
			}
		} else {
			// 戻り先はコールバックまで保存しておく
			String state = UUID.randomUUID().toString();
			// Saved with commit before the browser opens, because this instance finishes and a new
			// instance that handles the callback reads these values back.
			sp.edit().putString(EX_CLASS_NAME, intent.getStringExtra(EX_CLASS_NAME))
					.putString(ALBUM_NAME, intent.getStringExtra(ALBUM_NAME))
					.putString(STATE, state).commit();
			// A second random UUID is passed in the last argument, separate from the state.
			yconnect.init(CLIENT_ID, CUSTOM_URI_SCHEME, state, "touch", new String[] { "login" },
					new String[] { "openid" }, UUID.randomUUID().toString());
			yconnect.requestAuthorization(this);
			// This instance ends here; the callback later starts a new one through the intent
			// filter.
			finish();
		}
	}

	/** 認可コードでトークンとユーザIDを取得して保存する */
	private class TokenTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				YConnectExplicit yconnect = YConnectExplicit.getInstance();
				// The code is exchanged first, because the access token it yields is needed for
				// requestUserInfo.
				yconnect.requestToken(params[0], CLIENT_ID, CUSTOM_URI_SCHEME);
				String accessToken = yconnect.getAccessToken();
				String refreshToken = yconnect.getRefreshToken();
				yconnect.requestUserInfo(accessToken);
				UserInfoObject userInfo = yconnect.getUserInfoObject();
				// The user id is stored before the tokens. If requestUserInfo throws, neither
				// value is written.
				YahooConnect.setUserId(getApplicationContext(), userInfo.getUserId());
				YahooConnect.setTokens(getApplicationContext(), accessToken, refreshToken);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Returns to the caller whether or not the exchange succeeded.
			returnToCaller();
		}
	}

	/** ex_class_name の画面へ戻る */
	private void returnToCaller() {
		SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		// Null when the first pass never stored a class name; then the activity only finishes.
		String className = sp.getString(EX_CLASS_NAME, null);
		if (className != null) {
			String albumName = sp.getString(ALBUM_NAME, null);
			Intent intent = new Intent();
			intent.setClassName(this, className);
			if (albumName != null) {
				intent.putExtra(ALBUM_NAME, albumName);
			}
			startActivity(intent);
		}
		finish();
	}
}
