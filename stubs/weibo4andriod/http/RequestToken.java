// Stand-in for RequestToken of the Sina weibo4android SDK (package spelled weibo4andriod):
// sign-in is not rebuilt, so the access token is made up locally.
package weibo4andriod.http;

import java.util.UUID;

import weibo4andriod.WeiboException;

public class RequestToken {

	private final String authenticationURL;

	public RequestToken(String authenticationURL) {
		this.authenticationURL = authenticationURL;
	}

	public String getAuthenticationURL() {
		return authenticationURL;
	}

	/**
	 * Any pin, even null, is accepted; the SDK sends it to the server.
	 */
	public AccessToken getAccessToken(String pin) throws WeiboException {
		return new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString(),
				UUID.randomUUID().toString());
	}
}
