// Stand-in for YConnectExplicit of the Yahoo! JAPAN YConnect Android SDK 1.x: there is no Yahoo!
// sign-in page, so requestAuthorization() hands the redirect (code and state) straight back to
// the app, and requestToken()/refreshToken() make up tokens locally. The signed-in user's id is
// the system property "yconnect.user_id" (default "local_user").
package jp.co.yahoo.yconnect;

import java.util.UUID;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import jp.co.yahoo.yconnect.core.oauth2.AuthorizationException;
import jp.co.yahoo.yconnect.core.oauth2.TokenException;
import jp.co.yahoo.yconnect.core.oidc.UserInfoObject;

public class YConnectExplicit {

	private static final YConnectExplicit instance = new YConnectExplicit();

	private String accessToken;
	private String refreshToken;
	private String redirectUri;
	private String state;
	private String authorizationCode;
	private UserInfoObject userInfoObject;

	private YConnectExplicit() {
	}

	public static YConnectExplicit getInstance() {
		return instance;
	}

	public void init(String clientId, String redirectUri, String state, String display, String[] prompt,
			String[] scope, String nonce) {
		this.redirectUri = redirectUri;
		this.state = state;
	}

	/** Sends the app its own redirect URI with a new authorization code, as the sign-in page would. */
	public void requestAuthorization(Activity activity) {
		Uri uri = Uri.parse(redirectUri).buildUpon()
				.appendQueryParameter("code", UUID.randomUUID().toString())
				.appendQueryParameter("state", state).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage(activity.getPackageName());
		activity.startActivity(intent);
	}

	public void parseAuthorizationResponse(Uri uri, String redirectUri, String state) throws AuthorizationException {
		authorizationCode = null;
		if (uri == null || !uri.toString().startsWith(redirectUri)) {
			throw new AuthorizationException("invalid_redirect_uri");
		}
		if (uri.getQueryParameter("error") != null) {
			throw new AuthorizationException(uri.getQueryParameter("error"));
		}
		if (state == null || !state.equals(uri.getQueryParameter("state"))) {
			throw new AuthorizationException("invalid_state");
		}
		authorizationCode = uri.getQueryParameter("code");
		if (authorizationCode == null || authorizationCode.length() == 0) {
			throw new AuthorizationException("invalid_code");
		}
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public void requestToken(String code, String clientId, String redirectUri) throws TokenException, Exception {
		if (code == null || code.length() == 0) {
			throw new TokenException();
		}
		accessToken = UUID.randomUUID().toString();
		refreshToken = UUID.randomUUID().toString();
	}

	/**
	 * The refresh token argument is ignored, so any value, even null, gives a new access token;
	 * the SDK sends it to the token endpoint.
	 */
	public void refreshToken(String refreshToken, String clientId) throws TokenException, Exception {
		accessToken = UUID.randomUUID().toString();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void requestUserInfo(String accessToken) throws Exception {
		userInfoObject = new UserInfoObject(System.getProperty("yconnect.user_id", "local_user"));
	}

	public UserInfoObject getUserInfoObject() {
		return userInfoObject;
	}
}
