// Stand-in for TokenException of the Yahoo! JAPAN YConnect Android SDK 1.x (nothing raises it
// here).
package jp.co.yahoo.yconnect.core.oauth2;

public class TokenException extends Exception {

	private static final long serialVersionUID = 1L;
}
