/*
 * Sends GET, POST, multipart or raw-file POST, and DELETE requests with Apache HttpClient, and
 * returns each response as a string map of headers plus the body under "body". Every public
 * request method builds its URL and runs setHeader to apply caller headers and any remembered
 * cookie. It then executes the request on a fresh DefaultHttpClient and finishes in
 * returnResponse, which checks the status and collects the result. The single shared instance
 * holds the cookie state. While newCookieFlg is true, cookies the host sets are captured per host
 * and no Cookie header is sent; once it is false, the stored cookie string is replayed to that
 * host.
 */
package com.cf.mixi.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class MixiConnectUtilHttp {
	/**
	 * Single shared instance, so cookieMap and newCookieFlg are seen by every caller of
	 * getInstance.
	 */
	private final static MixiConnectUtilHttp instance = new MixiConnectUtilHttp();
	
	private final static int REQ_GET    = 1;
	private final static int REQ_POST   = 2;
	private final static int REQ_DELETE = 3;

    /**
     * Maps a host name to a ready-made Cookie header value such as "a=1; b=2". It is null until
     * setNewCookie(true) creates it, and null again after resetAllCookie.
     */
    private Map<String,String> cookieMap;
    /**
     * True switches to capture mode: returnResponse records cookies and setHeader sends none.
     */
    private boolean newCookieFlg = false;
	
	private MixiConnectUtilHttp(){
	}

	public static MixiConnectUtilHttp getInstance(){
		return instance;
	}
    
    /**
     * Passing true replaces the map with an empty one, dropping every stored host; passing false
     * keeps existing cookies so they are replayed.
     */
    public void setNewCookie(boolean flg){
        if(flg)cookieMap = new HashMap<String,String>();
        newCookieFlg = flg;
    }

    /**
     * Expects cookieMap to exist, which setNewCookie(true) guarantees.
     */
    public void resetCookie(String host){
        if(cookieMap.containsKey(host)){
            cookieMap.remove(host);
        }
    }
    
    public void resetAllCookie(){
        cookieMap.clear();
        // After this the map is null, so setHeader sends no cookies until setNewCookie(true)
        // builds a new map.
        cookieMap = null;
    }
    
    /**
     * The port only chooses the scheme, 443 giving https and anything else http. It is not written
     * into the URL, so the scheme's default port is used.
     */
    private String getUrlProtocol(int port){
        return port == 443 ? "https://": "http://";
    }
    
    private Map<String,String> returnResponse(DefaultHttpClient http, HttpResponse res, boolean doGetHeader, String host) throws Exception{
		// Each request uses a new client, so its cookie store holds only cookies from this one
		// exchange. Cookies are stored even when the status check below then throws.
		if(newCookieFlg){
            CookieStore store = http.getCookieStore();
            List<Cookie> cookies = store.getCookies();
            StringBuilder cookieBld = new StringBuilder();
            String cookieStr;
            
           	for(Cookie cookie : cookies){
           		// The cookie domain must equal host exactly. The joined string replaces any older
           		// entry, and an empty string is stored when no cookie matches.
           		if(host.equals(cookie.getDomain())){
           		    resetCookie(host);
           		    cookieBld.append(cookie.getName() + "=" + cookie.getValue() + "; ");
            	}
           	}
    		
    		cookieStr = cookieBld.toString();
    		if(!cookieStr.equals("")){
    		    // Drops the trailing "; ", turning "a=1; b=2; " into "a=1; b=2".
    		    cookieStr = cookieStr.substring(0, cookieStr.length() - 2);
    		}
    		cookieMap.put(host, cookieStr);
		}
		
		int status = res.getStatusLine().getStatusCode();
        // Only 200 and 201 count as success; any other code throws with the status line as the
        // message, and no body is read.
        if(status != 200 &&
           status != 201){
        	throw new Exception(res.getStatusLine().toString());
        }
		
        Map<String,String> resMap = new HashMap<String,String>();
		if(doGetHeader){
	        Header[] headers = res.getAllHeaders();
	        for(Header header : headers){
	            // Repeated header names keep the last value. "body" is written afterwards, so it
	            // always holds the decoded UTF-8 entity.
	            resMap.put(header.getName(), header.getValue());
	        }
		}
		resMap.put("body", EntityUtils.toString(res.getEntity(), HTTP.UTF_8));
        
        return resMap;
    }
    
    /**
     * Only the request object matching reqType is touched, so the other two may be null. Caller
     * options are applied first, so a stored cookie replaces any "Cookie" entry in options.
     */
    private void setHeader(int reqType, HttpGet get, HttpPost post, HttpDelete delete, String host, Map<String,String> options) throws Exception{
        if(options!=null && options.size() > 0){
        	Object obj;
            Iterator<String> option = options.keySet().iterator();
            while(option.hasNext()){
            	obj = option.next();
            	if(reqType == REQ_GET){
            		get.setHeader(obj.toString(), options.get(obj));
            	}else if(reqType == REQ_POST){
            		post.setHeader(obj.toString(), options.get(obj));
            	}else if(reqType == REQ_DELETE){
            		delete.setHeader(obj.toString(), options.get(obj));
            	}
            }
        }
        // Cookies are replayed only outside capture mode, and only for the same host key used when
        // they were stored.
        if(!newCookieFlg && cookieMap!=null && cookieMap.get(host)!=null){
			if(reqType == REQ_GET){
				get.setHeader("Cookie", cookieMap.get(host));
			}else if(reqType == REQ_POST){
				post.setHeader("Cookie", cookieMap.get(host));
			}else if(reqType == REQ_DELETE){
				delete.setHeader("Cookie", cookieMap.get(host));
			}
        }
    }

    public Map<String,String> doGet(String host, int port, String path, boolean doGetHeader, Map<String,String> options) throws Exception {
		DefaultHttpClient http = new DefaultHttpClient();
		String urlProtocol = getUrlProtocol(port);
		HttpGet get = new HttpGet(urlProtocol+host+path);
		setHeader(REQ_GET, get, null, null, host, options);
		HttpResponse res = http.execute(get);
		
		return returnResponse(http, res, doGetHeader, host);
    }
    
    public Map<String,String> doPost(String host, int port, String path, Map<String,String> postParams, boolean doGetHeader, Map<String,String> options) throws Exception {
		DefaultHttpClient http = new DefaultHttpClient();
		String urlProtocol = getUrlProtocol(port);
		HttpPost post = new HttpPost(urlProtocol+host+path);
		setHeader(REQ_POST, null, post, null, host, options);
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
	
		if(postParams!=null && postParams.size() > 0){
	        // A non-null "Request-Body" entry wins: it is sent as a raw UTF-8 string and every
	        // other key is ignored. Otherwise all pairs are form-encoded in UTF-8. With null or
	        // empty postParams no entity is set.
	        if(postParams.get("Request-Body") == null){
				Object obj;
				Iterator<String> it = postParams.keySet().iterator();
				
				while(it.hasNext()){
					obj = it.next();
					params.add(new BasicNameValuePair(obj.toString(), postParams.get(obj)));
				}
				
				UrlEncodedFormEntity encParams = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				post.setEntity(encParams);
	        } else {
	            HttpEntity entity = new StringEntity((String)postParams.get("Request-Body"), HTTP.UTF_8);
	            post.setEntity(entity); 
	        }
		}
		
		HttpResponse res = http.execute(post); 
		
		return returnResponse(http, res, doGetHeader, host);
    }
    
    /**
     * A "photo" key becomes a file part typed application/octet-stream, and "album_photo" sends
     * that file's bytes, with its length, as the whole body. Any other key becomes a UTF-8 text
     * part.
     */
    public Map<String,String> doPostWithBinary(String host, int port, String path, Map<String,String> postParams, boolean doGetHeader, Map<String,String> options) throws Exception {
		DefaultHttpClient http = new DefaultHttpClient();
		String urlProtocol = getUrlProtocol(port);
		HttpPost post = new HttpPost(urlProtocol+host+path);
		setHeader(REQ_POST, null, post, null, host, options);
		MultipartEntity params = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		if(postParams!=null && postParams.size() > 0){
			File file;
			Object obj;
			String postedPlainData;
			boolean isDirectPost = false;
			
			Iterator<String> it = postParams.keySet().iterator();
			
			while(it.hasNext()){
				obj = it.next();
				if(obj.toString().equals("photo")){
					file = new File(postParams.get(obj));
					params.addPart(obj.toString(), new FileBody(file, "application/octet-stream"));
				}else if(obj.toString().equals("album_photo")){
					file = new File(postParams.get("album_photo"));
					InputStream stream = new FileInputStream(file);
				    InputStreamEntity entity = new InputStreamEntity(stream, file.length());
				    post.setEntity(entity);
				    // Once this is set, the multipart entity is never attached, so parts built
				    // from other keys are not sent.
				    isDirectPost = true;
				}else{
					postedPlainData = postParams.get(obj);
					params.addPart(obj.toString(), new StringBody(postedPlainData, Charset.forName("UTF-8")));
				}
			}
			
			if(!isDirectPost)post.setEntity(params);
		}
		
		HttpResponse res = http.execute(post); 
		
		return returnResponse(http, res, doGetHeader, host);
    }
    
    public Map<String,String> doDelete(String host, int port, String path, boolean doGetHeader, Map<String,String> options) throws Exception {
        DefaultHttpClient http = new DefaultHttpClient();
        String urlProtocol = getUrlProtocol(port);
        HttpDelete del = new HttpDelete(urlProtocol+host+path);
        setHeader(REQ_DELETE, null, null, del, host, options);
        HttpResponse res = http.execute(del);
        return returnResponse(http, res, doGetHeader, host);
    }

}
