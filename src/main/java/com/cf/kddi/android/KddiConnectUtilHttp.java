/*
 * Sends GET and multipart POST requests with a new Apache DefaultHttpClient for each call. It
 * returns the body under 'body', plus the response headers when asked, and throws for any status
 * other than 200 or 201. The only shared state is a per-host cookie map. setNewCookie(true) starts
 * an empty map and makes each response record its cookies for that host; setNewCookie(false) keeps
 * the map and makes later requests send the recorded cookies. The scheme comes from the port alone
 * and the port is never written into the URL, so host must include any non-default port.
 */
package com.cf.kddi.android;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * au one のAPI用HTTP(MixiConnectUtilHttp と同じ作り)。プロセスで一つ。
 * doPostWithBinary は "media_data" の値をファイルのパスとしてファイルパートで送る。
 */
public final class KddiConnectUtilHttp {
	private final static KddiConnectUtilHttp instance = new KddiConnectUtilHttp();

	private final static int REQ_GET    = 1;
	private final static int REQ_POST   = 2;

	private Map<String,String> cookieMap;
	private boolean newCookieFlg = false;

	private KddiConnectUtilHttp(){
	}

	public static KddiConnectUtilHttp getInstance(){
		return instance;
	}

	public void setNewCookie(boolean flg){
		// Passing false keeps the current map, so cookies captured while the flag was true are
		// sent afterwards.
		if(flg)cookieMap = new HashMap<String,String>();
		newCookieFlg = flg;
	}

	private void resetCookie(String host){
		if(cookieMap.containsKey(host)){
			cookieMap.remove(host);
		}
	}

	private String getUrlProtocol(int port){
		return port == 443 ? "https://": "http://";
	}

	private Map<String,String> returnResponse(DefaultHttpClient http, HttpResponse res, boolean doGetHeader, String host) throws Exception{
		if(newCookieFlg){
			CookieStore store = http.getCookieStore();
			List<Cookie> cookies = store.getCookies();
			StringBuilder cookieBld = new StringBuilder();
			String cookieStr;

			// Only cookies whose domain equals host exactly are kept. They are joined as 'a=1;
			// b=2' once the trailing '; ' is cut off.
			for(Cookie cookie : cookies){
				if(host.equals(cookie.getDomain())){
					resetCookie(host);
					cookieBld.append(cookie.getName() + "=" + cookie.getValue() + "; ");
				}
			}

			cookieStr = cookieBld.toString();
			if(!cookieStr.equals("")){
				cookieStr = cookieStr.substring(0, cookieStr.length() - 2);
			}
			// The entry is written even when no cookie matched, which stores an empty string for
			// host, and later requests send that empty Cookie value.
			cookieMap.put(host, cookieStr);
		}

		// Cookies are captured before the status check, so they are kept even from a rejected
		// response.
		int status = res.getStatusLine().getStatusCode();
		if(status != 200 &&
		   status != 201){
			throw new Exception(res.getStatusLine().toString());
		}

		Map<String,String> resMap = new HashMap<String,String>();
		if(doGetHeader){
			Header[] headers = res.getAllHeaders();
			for(Header header : headers){
				// A repeated header name keeps only its last value. The 'body' entry is put
				// afterwards, so it replaces any header with that name.
				resMap.put(header.getName(), header.getValue());
			}
		}
		resMap.put("body", EntityUtils.toString(res.getEntity(), HTTP.UTF_8));

		return resMap;
	}

	private void setHeader(int reqType, HttpGet get, HttpPost post, String host, Map<String,String> options) throws Exception{
		if(options!=null && options.size() > 0){
			Object obj;
			Iterator<String> option = options.keySet().iterator();
			while(option.hasNext()){
				obj = option.next();
				if(reqType == REQ_GET){
					get.setHeader(obj.toString(), options.get(obj));
				}else if(reqType == REQ_POST){
					post.setHeader(obj.toString(), options.get(obj));
				}
			}
		}
		// Recorded cookies are sent only when the new-cookie flag is off. They are set after the
		// options, so they replace any 'Cookie' given in options.
		if(!newCookieFlg && cookieMap!=null && cookieMap.get(host)!=null){
			if(reqType == REQ_GET){
				get.setHeader("Cookie", cookieMap.get(host));
			}else if(reqType == REQ_POST){
				post.setHeader("Cookie", cookieMap.get(host));
			}
		}
	}

	public Map<String,String> doGet(String host, int port, String path, boolean doGetHeader, Map<String,String> options) throws Exception {
		DefaultHttpClient http = new DefaultHttpClient();
		String urlProtocol = getUrlProtocol(port);
		HttpGet get = new HttpGet(urlProtocol+host+path);
		setHeader(REQ_GET, get, null, host, options);
		HttpResponse res = http.execute(get);

		return returnResponse(http, res, doGetHeader, host);
	}

	public Map<String,String> doPostWithBinary(String host, int port, String path, Map<String,String> postParams, boolean doGetHeader, Map<String,String> options) throws Exception {
		DefaultHttpClient http = new DefaultHttpClient();
		String urlProtocol = getUrlProtocol(port);
		HttpPost post = new HttpPost(urlProtocol+host+path);
		setHeader(REQ_POST, null, post, host, options);
		MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		// Without params no entity is set, and the POST has an empty body.
		if(postParams!=null && postParams.size() > 0){
			Object obj;
			Iterator<String> it = postParams.keySet().iterator();

			while(it.hasNext()){
				obj = it.next();
				// "media_data" は画像ファイルのパス。ファイルパートにする。
				if(obj.toString().equals("media_data")){
					File file = new File(postParams.get(obj));
					params.addPart(obj.toString(), new FileBody(file, "application/octet-stream"));
				}else{
					// Every other value becomes a UTF-8 text part; HashMap iteration decides the
					// part order.
					params.addPart(obj.toString(), new StringBody(postParams.get(obj), Charset.forName("UTF-8")));
				}
			}
			post.setEntity(params);
		}

		HttpResponse res = http.execute(post);

		return returnResponse(http, res, doGetHeader, host);
	}
}
