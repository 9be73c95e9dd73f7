/*
 * Stand-in for the network route to TwitPic: twitter4j 3.0.6 has TwitPic's upload address
 * (https://twitpic.com/api/...) fixed in its code, with no configuration key for it. twitter4j
 * takes its HTTP client class from the system property "twitter4j.http.httpClient"
 * (SnsServer.install sets it to this class); this client is twitter4j's own, except that it sends
 * TwitPic's calls to the address in the system property "piqup.twitpic.url".
 */
package host;

import java.io.IOException;
import java.net.HttpURLConnection;

import twitter4j.internal.http.HttpClientConfiguration;
import twitter4j.internal.http.HttpClientImpl;

public class TwitPicRoute extends HttpClientImpl {

	private static final long serialVersionUID = 1L;
	static final String TWITPIC_API = "https://twitpic.com/api/";
	static final String DEFAULT_URL = "http://127.0.0.1:" + ReplacementServer.PORT + "/twitter/twitpic/api/";

	public TwitPicRoute(HttpClientConfiguration conf) {
		super(conf);
	}

	@Override
	protected HttpURLConnection getConnection(String url) throws IOException {
		// Unlike twitter4j's HttpClientImpl, which opens the URL as given, TwitPic calls go to
		// piqup.twitpic.url.
		if (url.startsWith(TWITPIC_API)) {
			url = System.getProperty("piqup.twitpic.url", DEFAULT_URL) + url.substring(TWITPIC_API.length());
		}
		return super.getConnection(url);
	}
}
