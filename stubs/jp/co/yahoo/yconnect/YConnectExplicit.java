// Stand-in for YConnectExplicit of the Yahoo! JAPAN YConnect Android SDK 1.x: sign-in is not
// rebuilt, so refreshToken() makes up a new access token locally.
package jp.co.yahoo.yconnect;

import java.util.UUID;

import jp.co.yahoo.yconnect.core.oauth2.TokenException;

public class YConnectExplicit {

	private static final YConnectExplicit instance = new YConnectExplicit();

	private String accessToken;

	private YConnectExplicit() {
	}

	public static YConnectExplicit getInstance() {
		return instance;
	}

	public void refreshToken(String refreshToken, String clientId) throws TokenException, Exception {
		accessToken = UUID.randomUUID().toString();
	}

	public String getAccessToken() {
		return accessToken;
	}
}
