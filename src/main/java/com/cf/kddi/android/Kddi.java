/*
 * Holds one process-wide au one Connect session. setBasicInfo stores the client credentials and
 * the static redirect URI. setContext then loads saved tokens from a Container named by appId and
 * appName, so it must run after setBasicInfo. authorize shows a KddiDialog, and exchange trades
 * the returned code for tokens; getAccessToken sends a refresh request when the access token is
 * missing or expired. Both paths go through storeToken, which updates the fields and, when a
 * Context is set, the Container; network calls and JSON parsing go through MixiConnectUtil.
 */
package com.cf.kddi.android;

import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.cf.mixi.android.MixiConnectUtil;
import com.cf.util.android.Container;
import com.cf.util.android.DateTimeHandler;

/**
 * au one Connect の接続(OAuth 2.0、リフレッシュトークン付き)。プロセスで一つ。
 * トークンは "kddi"+appId+appName の設定ファイルに保存する。
 */
public final class Kddi {
	private static final Kddi instance = new Kddi();

	/**
	 * 認可とAPIのサーバー(パス付き)。システムプロパティ kddi.api.url で変えられる。
	 */
	public static final String apiUrl = System.getProperty("kddi.api.url", "http://127.0.0.1:8765/kddi");
	/**
	 * Authorization, code exchange and refresh all use this one endpoint. The ID query value
	 * (OpenAPIAcpt, OpenAPITokenCodeReq or OpenAPITokenRefreshReq) selects the operation.
	 */
	private static final String ccaUrl = apiUrl + "/net/opi/hny_oauth_rt_net/cca";
	private static final String platform = "kddi";

	/** 認可後のリダイレクト先。KddiDialog がこれを見る。 */
	public static String kddiRedirectUri;

	private String mAppId;
	private String mAppName;
	private String mClientKey;
	private String mClientSecret;
	private Context mCtx;

	private String mAccessToken = "";
	private String mRefreshToken = "";
	/** アクセストークンの期限(ミリ秒) */
	private long mExpires = 0;
	/** サーバーがリフレッシュトークンを拒否したとき true */
	private boolean mRefreshRefused = false;
	/** 認可の結果を扱ったとき true(Handler と onComplete の二重の交換を防ぐ) */
	private boolean mHandled;

	/**
	 * Holds the last dialog shown; authorize will not open another while this one is showing.
	 */
	private KddiDialog dialog;

	private Kddi() {
	}

	public static Kddi getInstance() {
		return instance;
	}

	public void setBasicInfo(String appId, String appName, String clientKey, String clientSecret, String redirectUri) {
		mAppId = appId;
		mAppName = appName;
		mClientKey = clientKey;
		mClientSecret = clientSecret;
		kddiRedirectUri = redirectUri;
	}

	public void setContext(Context ctx) {
		mCtx = ctx;
		Container container = container();
		mAccessToken = container.getString("kddi_access_token");
		mRefreshToken = container.getString("kddi_refresh_token");
		String expires = container.getString("kddi_expires");
		// An empty saved expiry becomes 0; a non-numeric one makes Long.parseLong throw
		// NumberFormatException.
		mExpires = expires.equals("") ? 0 : Long.parseLong(expires);
		// Only the exact string '1' restores the refused state; storeToken clears it by saving an
		// empty string.
		mRefreshRefused = container.getString("kddi_refresh_refused").equals("1");
	}

	public String getAPIHost() {
		try {
			URL u = new URL(apiUrl);
			// Returns authority plus path without the scheme: host 'h', port 8765 and path '/kddi'
			// give 'h:8765/kddi'. An unparsable apiUrl is returned unchanged.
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
		// A refresh token the server refused still exists, but it stays invalid until storeToken
		// succeeds again.
		return isExistRefreshToken() && !mRefreshRefused;
	}

	public String getAccessToken() throws Exception {
		// Fails only when neither token is held. An access token without a refresh token is
		// returned until it expires.
		if (!isExistRefreshToken() && (mAccessToken == null || mAccessToken.length() == 0)) {
			throw new KddiConnectError("not authorized");
		}
		// A refresh is sent when the access token is empty or when DateTimeHandler reports no
		// seconds left before mExpires.
		if (mAccessToken == null || mAccessToken.length() == 0
				|| DateTimeHandler.differenceSeconds(new Date(mExpires), new Date()) <= 0) {
			Bundle p = new Bundle();
			p.putString("grant_type", "refresh_token");
			p.putString("client_id", nz(mClientKey));
			p.putString("client_secret", nz(mClientSecret));
			p.putString("refresh_token", mRefreshToken);
			try {
				storeToken(MixiConnectUtil.parseJson(MixiConnectUtil.openUrl(ccaUrl + "?ID=OpenAPITokenRefreshReq", "POST", p)));
			} catch (com.cf.mixi.android.MixiConnectError e) {
				// The refused flag is set in memory and, when a Context is set, saved so
				// setContext restores it later. The error is rethrown as KddiConnectError with the
				// same message.
				mRefreshRefused = true;
				if (mCtx != null) container().set("kddi_refresh_refused", "1");
				throw new KddiConnectError(e.getMessage());
			}
		}
		return mAccessToken;
	}

	/**
	 * KddiDialog は認可コードを Handler に送る(onPageFinished ではリスナーの onComplete も呼ぶ)。
	 * コードの交換は Handler で一度だけ行い、トークンを保存してから listener に知らせる。
	 */
	public void authorize(Activity activity, String scope, final DialogListener listener) {
		CookieSyncManager.createInstance(activity);
		Bundle params = new Bundle();
		params.putString("ID", "OpenAPIAcpt");
		params.putString("response_type", "code");
		params.putString("client_id", nz(mClientKey));
		params.putString("redirect_uri", nz(kddiRedirectUri));
		params.putString("scope", scope);
		params.putString("state", String.valueOf(System.currentTimeMillis()));
		// The URL is built even when an open dialog makes the call return just below. state is the
		// current time in milliseconds.
		String url = ccaUrl + "?" + MixiConnectUtil.encodeUrl(params);
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		// mHandled is reset for each new dialog, so each authorization exchanges its code once.
		mHandled = false;
		// The handler is bound to the main looper, so its exchange runs on the main thread
		// whichever thread KddiDialog sends from.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				exchange(msg.getData(), listener);
			}
		};
		dialog = new KddiDialog(activity, url, new DialogListener() {
			public void onComplete(Bundle values) {
				exchange(values, listener);
			}

			public void onError(DialogError e) {
				Log.d("Kddi-authorize", "Login failed: " + e);
				listener.onError(e);
			}

			public void onCancel() {
				listener.onCancel();
			}

			public void onKddiConnectError(KddiConnectError e) {
				listener.onKddiConnectError(e);
			}
		});
		dialog.setHandler(handler);
		dialog.show();
	}

	private void exchange(Bundle values, DialogListener listener) {
		if (mHandled) {
			return;
		}
		// The flag is set before any work, so the second caller returns even when the first
		// exchange failed.
		mHandled = true;
		String code = values.getString("code");
		// With no code, the redirect's error value is reported; if there is none, a fixed message
		// is used.
		if (code == null || code.length() == 0) {
			String error = values.getString("error");
			listener.onKddiConnectError(new KddiConnectError(error != null ? error : "kddi authorization failed"));
			return;
		}
		try {
			Bundle p = new Bundle();
			p.putString("grant_type", "authorization_code");
			p.putString("client_id", nz(mClientKey));
			p.putString("client_secret", nz(mClientSecret));
			p.putString("code", code);
			p.putString("redirect_uri", nz(kddiRedirectUri));
			storeToken(MixiConnectUtil.parseJson(MixiConnectUtil.openUrl(ccaUrl + "?ID=OpenAPITokenCodeReq", "POST", p)));
		} catch (Exception e) {
			Log.d("Kddi-authorize", "token request failed: " + e);
			listener.onKddiConnectError(new KddiConnectError("Failed to receive access token."));
			return;
		}
		// The listener gets the redirect values, not the tokens; the tokens are read later through
		// getAccessToken.
		listener.onComplete(values);
	}

	private void storeToken(JSONObject json) throws Exception {
		// access_token is required, and getString throws JSONException without it. A reply without
		// refresh_token keeps the current refresh token.
		mAccessToken = json.getString("access_token");
		if (json.has("refresh_token")) {
			mRefreshToken = json.getString("refresh_token");
		}
		// expires_in is in seconds, so 3600 gives now plus 3,600,000 ms. When it is absent, the
		// expiry is the moment of storing.
		mExpires = System.currentTimeMillis() + json.optLong("expires_in", 0) * 1000;
		mRefreshRefused = false;
		if (mCtx != null) {
			Container container = container();
			container.set("kddi_access_token", mAccessToken);
			container.set("kddi_refresh_token", mRefreshToken);
			container.set("kddi_expires", String.valueOf(mExpires));
			container.set("kddi_refresh_refused", "");
		}
	}

	private Container container() {
		return new Container(platform + mAppId + mAppName, mCtx);
	}

	private static String nz(String s) {
		return s != null ? s : "";
	}

	/**
	 * Each call returns a new PhotoHandler bound to this single instance.
	 */
	public PhotoHandler getPhotoInstance() throws Exception {
		return new PhotoHandler(this);
	}

	/**
	 * Callbacks from authorize. onComplete comes after the tokens are stored, and
	 * onKddiConnectError reports a missing code or a failed exchange. Page errors and cancel are
	 * passed through from KddiDialog.
	 */
	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onError(DialogError e);

		public void onCancel();

		public void onKddiConnectError(KddiConnectError e);
	}
}
