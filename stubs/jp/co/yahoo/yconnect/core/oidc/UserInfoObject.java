// Stand-in for UserInfoObject of the Yahoo! JAPAN YConnect Android SDK 1.x: only the user id.
package jp.co.yahoo.yconnect.core.oidc;

public class UserInfoObject {

	private final String userId;

	public UserInfoObject(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
