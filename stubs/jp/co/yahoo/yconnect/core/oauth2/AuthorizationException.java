// Stand-in for AuthorizationException of the Yahoo! JAPAN YConnect Android SDK 1.x: raised when
// the sign-in redirect carries an error or does not match the request.
package jp.co.yahoo.yconnect.core.oauth2;

public class AuthorizationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthorizationException(String error) {
		super(error);
	}
}
