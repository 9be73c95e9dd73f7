/*
 * Sends form-encoded POST requests to a server whose base address comes from two string resources,
 * and checks network availability. Callers build the parameter list with createParamater, which
 * appends a fixed device field, then pass it with a script path to doPost. doPost returns the
 * response body, or an empty string on any failure. It reads resources through the Context given
 * to the constructor.
 */
package com.privinex.piqup;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	/**
	 * Used by doPost for resources. It stays null with the no-argument constructor; getResources
	 * then throws inside the try block, and doPost returns "".
	 */
	private Context con;
	
	public HttpUtil(){
		
	}
		
	public HttpUtil(Context ctx){
		con = ctx;
	}
	
	public static long TIMEOUT_LIMIT_MILLIS = 30000;
	
	public static boolean isConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network (a null NetworkInfo) counts as disconnected.
		boolean bRet	= ni != null ? cm.getActiveNetworkInfo().isConnected() : false;
		
		return bRet;
	}
	
	public String doPost(String cgi, List<NameValuePair> paramater){
		DefaultHttpClient client = new DefaultHttpClient();
		String uri = "";
	    String repstr = "";
		try{
			Resources resource = con.getResources();
			
			// Domain resource, directory resource and cgi are joined with no separator added, so
			// the resources must supply any slashes.
			uri = (resource.getString(R.string.web_server_domain)+resource.getString(R.string.web_server_dir_path));
			uri += cgi;
			
            HttpParams httpParms = new BasicHttpParams();

            // The client waits three seconds to connect and five seconds of socket inactivity
            // before a read fails.
            httpParms.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, (int) 3000);
            httpParms.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, (int) 5000);
            client.setParams(httpParms);
            HttpPost httppost = new HttpPost(uri);            
 
            //HttpParamaterを渡す
            httppost.setEntity(new UrlEncodedFormEntity(paramater,HTTP.UTF_8));            

            //Postの実行
            HttpResponse response = client.execute(httppost);
            
            // A status other than 200 ends in the same catch as a network error, so callers get ""
            // and cannot tell a failure from an empty body.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            	throw new Exception("");
            }
            repstr = EntityUtils.toString(response.getEntity(),HTTP.UTF_8); 
		}
		catch(Exception e){
			repstr = "";
			e.printStackTrace();
		}
		finally{
            //Connection SHUTDOWN    		
    		client.getConnectionManager().shutdown();
		}

    	return repstr;
	}
	
	public List<NameValuePair> createParamater(HashMap<String, String> src){
		List<NameValuePair> paramaters = new ArrayList<NameValuePair>();
		
		for (String key :src.keySet()) {
            BasicNameValuePair param = new BasicNameValuePair(key, src.get(key));
            paramaters.add(param);
        }

		// This is added after the caller's entries, so a caller key "device" is sent as a second
		// field, not replaced.
		BasicNameValuePair deviceParam = new BasicNameValuePair("device", "2");
        paramaters.add(deviceParam);
		
		return paramaters;
		
	}
}
