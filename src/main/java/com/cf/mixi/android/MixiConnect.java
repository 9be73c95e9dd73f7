/*
 * Keeps one process-wide mixi session. setBasicInfo names the Container store, and setContext
 * loads saved tokens from it through setCachedTokenToMem. authorize opens a MixiDialog and trades
 * the returned code for tokens at tokenUrl; getAccessToken calls refreshToken when the access
 * token is missing or expired. Every successful token reply passes through storeToken, which
 * updates the fields and, when a Context is set, the store; a rejected refresh sets the refused
 * flag that isValidRefreshToken reports. HTTP and JSON work goes through MixiConnectUtil, and the
 * handler factories hand this instance to PhotoHandler, VoiceHandler and PeopleHandler.
 */
package com.cf.mixi.android;

import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.cf.util.android.Container;
import com.cf.util.android.DateTimeHandler;

/**
 * mixi Graph API の接続(OAuth 2.0、リフレッシュトークン付き)。プロセスで一つ。
 * トークンは "mixi"+appId+appName の設定ファイルに保存する。
 */
public final class MixiConnect {
	private static final MixiConnect instance = new MixiConnect();

	/**
	 * APIと認可のサーバー(パス付き)。システムプロパティ mixi.api.url で変えられる。
	 */
	public static final String apiUrl = System.getProperty("mixi.api.url", "http://127.0.0.1:8765/mixi");
	/**
	 * All three endpoints derive from apiUrl, so setting mixi.api.url moves them together.
	 */
	public static final String authorizeUrl = apiUrl + "/connect_authorize.pl";
	public static final String tokenUrl = apiUrl + "/2/token";
	/**
	 * The authorize request and the code exchange both send this same value as redirect_uri.
	 */
	public static final String redirectUrl = apiUrl + "/connect_authorize_success.html";
	public static final String canselUrl = "fbconnect://cancel";
	private static final String platform = "mixi";

	private String mAppId;
	private String mAppName;
	private String mConsumerKey;
	private String mConsumerSecret;
	private Context mCtx;

	private String mAccessToken = "";
	private String mRefreshToken = "";
	/** アクセストークンの期限(ミリ秒) */
	private long mExpires = 0;
	/** サーバーがリフレッシュトークンを拒否したとき true */
	private boolean mRefreshRefused = false;

	/**
	 * Holds the last dialog shown; authorize will not open another while this one is showing.
	 */
	private MixiDialog dialog;

	private MixiConnect() {
	}

	public static MixiConnect getInstance() {
		return instance;
	}

	/**
	 * 設定ファイル名が appId と appName で決まるので setContext より先に呼ぶ。
	 */
	public void setBasicInfo(String appId, String appName, String consumerKey, String consumerSecret) {
		mAppId = appId;
		mAppName = appName;
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
	}

	/**
	 * 保存済みのトークンを読み込む。
	 */
	public void setContext(Context ctx) {
		mCtx = ctx;
		setCachedTokenToMem();
	}

	/**
	 * 例: "127.0.0.1:8765/mixi"。MixiConnectUtilHttp が "http://"(443なら "https://")を前に付ける。
	 */
	public String getAPIHost() {
		try {
			URL u = new URL(apiUrl);
			return u.getAuthority() + u.getPath();
		} catch (Exception e) {
			return apiUrl;
		}
	}

	public int getPort() {
		try {
			URL u = new URL(apiUrl);
			// With no explicit port, the protocol default is used: 80 for http and 443 for https.
			// A parse failure also yields 443.
			return u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
		} catch (Exception e) {
			return 443;
		}
	}

	public boolean isExistRefreshToken() {
		return mRefreshToken != null && mRefreshToken.length() > 0;
	}

	public boolean isValidRefreshToken() {
		// isExistRefreshToken checks only that a token is present; this method is also false after
		// the server refused it, until storeToken succeeds.
		return isExistRefreshToken() && !mRefreshRefused;
	}

	/**
	 * 期限切れならリフレッシュしてからアクセストークンを返す。
	 */
	public String getAccessToken() throws Exception {
		// Fails only when neither token is held. A lone access token is returned until its expiry
		// passes, and then a refresh is tried.
		if (!isExistRefreshToken() && (mAccessToken == null || mAccessToken.length() == 0)) {
			throw new MixiConnectError("not authorized");
		}
		if (mAccessToken == null || mAccessToken.length() == 0
				|| DateTimeHandler.differenceSeconds(new Date(mExpires), new Date()) <= 0) {
			refreshToken();
		}
		return mAccessToken;
	}

	public void authorize(Activity activity, String scope, final DialogListener listener) {
		CookieSyncManager.createInstance(activity);
		Bundle params = new Bundle();
		params.putString("client_id", mConsumerKey != null ? mConsumerKey : "");
		params.putString("response_type", "code");
		params.putString("scope", scope);
		params.putString("display", "touch");
		params.putString("redirect_uri", redirectUrl);
		// The URL is built before the showing-dialog check, so an early return discards it.
		String url = authorizeUrl + "?" + MixiConnectUtil.encodeUrl(params);
		// 表示中のダイアログがあれば新しく開かない
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		dialog = new MixiDialog(activity, url, new DialogListener() {
			public void onComplete(Bundle values) {
				// Only the code is read; without it, a fixed message is reported instead of any
				// error value in the redirect.
				String code = values.getString("code");
				if (code == null || code.length() == 0) {
					listener.onMixiConnectError(new MixiConnectError("mixi authorization failed"));
					return;
				}
				try {
					Bundle p = new Bundle();
					p.putString("grant_type", "authorization_code");
					p.putString("client_id", mConsumerKey != null ? mConsumerKey : "");
					p.putString("client_secret", mConsumerSecret != null ? mConsumerSecret : "");
					p.putString("code", code);
					p.putString("redirect_uri", redirectUrl);
					// The exchange runs inside the dialog callback and posts the code to tokenUrl.
					storeToken(MixiConnectUtil.parseJson(MixiConnectUtil.openUrl(tokenUrl, "POST", p)));
				} catch (MixiConnectError e) {
					listener.onMixiConnectError(e);
					return;
				} catch (Exception e) {
					Log.d("Mixi-authorize", "token request failed: " + e);
					listener.onMixiConnectError(new MixiConnectError("Failed to receive access token."));
					return;
				}
				// The listener receives the redirect values, not the tokens; the tokens are then
				// available through getAccessToken.
				listener.onComplete(values);
			}

			public void onMixiConnectError(MixiConnectError e) {
				Log.d("Mixi-authorize", "Login failed: " + e);
				listener.onMixiConnectError(e);
			}

			public void onError(MixiConnectDialogError e) {
				Log.d("Mixi-authorize", "Login failed: " + e);
				listener.onError(e);
			}

			public void onCancel() {
				Log.d("Mixi-authorize", "Login canceled");
				listener.onCancel();
			}
		});
		dialog.show();
	}

	/**
	 * リフレッシュトークンで新しいアクセストークンを得る。拒否されたら以後 isValidRefreshToken は false。
	 */
	private synchronized void refreshToken() throws Exception {
		Bundle p = new Bundle();
		p.putString("grant_type", "refresh_token");
		p.putString("client_id", mConsumerKey != null ? mConsumerKey : "");
		p.putString("client_secret", mConsumerSecret != null ? mConsumerSecret : "");
		p.putString("refresh_token", mRefreshToken);
		// openUrl runs outside the try, so a failure there propagates without marking the refresh
		// token refused. Only a MixiConnectError from parsing or storing sets the flag.
		String response = MixiConnectUtil.openUrl(tokenUrl, "POST", p);
		try {
			storeToken(MixiConnectUtil.parseJson(response));
		} catch (MixiConnectError e) {
			mRefreshRefused = true;
			// The refused flag is saved so that setCachedTokenToMem restores it later.
			if (mCtx != null) container().set("mixi_refresh_refused", "1");
			throw e;
		}
	}

	private void storeToken(JSONObject json) throws Exception {
		// access_token is required. A reply without refresh_token keeps the current refresh token.
		mAccessToken = json.getString("access_token");
		if (json.has("refresh_token")) {
			mRefreshToken = json.getString("refresh_token");
		}
		// expires_in seconds become an absolute time in milliseconds: 3600 gives now plus
		// 3,600,000. A missing value sets the expiry to the moment of storing.
		mExpires = System.currentTimeMillis() + json.optLong("expires_in", 0) * 1000;
		mRefreshRefused = false;
		if (mCtx != null) {
			Container container = container();
			container.set("mixi_access_token", mAccessToken);
			container.set("mixi_refresh_token", mRefreshToken);
			container.set("mixi_expires", String.valueOf(mExpires));
			// Saving an empty string, rather than '1', clears the refused flag in the store.
			container.set("mixi_refresh_refused", "");
		}
	}

	private Container container() {
		return new Container(platform + mAppId + mAppName, mCtx);
	}

	public void setCachedTokenToMem() {
		// Without a Context, the in-memory values are left unchanged.
		if (mCtx == null) {
			return;
		}
		Container container = container();
		mAccessToken = container.getString("mixi_access_token");
		mRefreshToken = container.getString("mixi_refresh_token");
		String expires = container.getString("mixi_expires");
		// An empty saved expiry gives 0; a non-numeric one makes Long.parseLong throw
		// NumberFormatException.
		mExpires = expires.equals("") ? 0 : Long.parseLong(expires);
		mRefreshRefused = container.getString("mixi_refresh_refused").equals("1");
	}

	/**
	 * Each factory call makes a new handler bound to this single instance.
	 */
	public PhotoHandler getPhotoInstance() throws Exception {
		return new PhotoHandler(this);
	}

	public VoiceHandler getVoiceInstance() throws Exception {
		return new VoiceHandler(this);
	}

	public PeopleHandler getPeopleInstance() throws Exception {
		return new PeopleHandler(this);
	}

	public interface DialogListener {
		/**
		 * 認可とトークン取得が済んだとき
		 */
		public void onComplete(Bundle values);

		/**
		 * 認可サーバーがエラーを返したとき
		 */
		public void onMixiConnectError(MixiConnectError e);

		/**
		 * ダイアログのページが読めなかったとき
		 */
		public void onError(MixiConnectDialogError e);

		/**
		 * キャンセルされたとき
		 */
		public void onCancel();
	}
}
