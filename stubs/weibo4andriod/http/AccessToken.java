// Stand-in for AccessToken of the Sina weibo4android SDK (package spelled weibo4andriod, with
// the maker's getUserSId()).
package weibo4andriod.http;

public class AccessToken {

	private final String token;
	private final String tokenSecret;
	private String userSId;

	public AccessToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	AccessToken(String token, String tokenSecret, String userSId) {
		this(token, tokenSecret);
		this.userSId = userSId;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public String getUserSId() {
		return userSId;
	}
}
