// Stand-in for WeiboException of the Sina weibo4android SDK (package spelled weibo4andriod).
package weibo4andriod;

public class WeiboException extends Exception {

	private static final long serialVersionUID = 1L;

	public WeiboException(String msg) {
		super(msg);
	}

	public WeiboException(Exception cause) {
		super(cause);
	}
}
