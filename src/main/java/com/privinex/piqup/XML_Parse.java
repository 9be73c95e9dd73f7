/*
 * Fetches two small XML feeds from the app's web server, a notice feed and an update feed,
 * flattens each into a list of string maps and keeps the results in static fields that the getters
 * hand back. InfoParse must run first, because it stores the Context that UpdateParse later uses
 * to build its server address. InfoParse also compares the date of the first notice with the
 * caller's last access date. When nothing is newer, it records today's date in the default
 * preferences. checkupdate then compares the first update entry's dotted version with the running
 * one. Network and parse failures inside either fetch are caught and reported through info_flg,
 * update_flg and InfoParse's return value.
 */
package com.privinex.piqup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.privinex.piqup.mixi.mixi_Statics;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XMLファイルのパース用クラス。
 */
public class XML_Parse {
	// infoリスト
	private static ArrayList<HashMap<String, String>> Info_list;
	// UPDATEリスト
	private static ArrayList<HashMap<String, String>> Update_list;
	// infoの数
	private static int infocount = 0;
	// update使用可能/不可能フラグ
	public static boolean update_flg = false;
	// info使用可能/不可能フラグ
	public static boolean info_flg = true;
	// Contextクラス
	private static Context context = null;
	
	/* 
	 * 通信まわりのExceptionの種類
	 * ・URISyntaxException
	 * 	URIの文法が正しくない場合に発生します。
	 * 
	 * ・ClientProtocolException
	 * 	プロトコルの不整合があった場合に発生します。
	 * 
	 * ・IOException
	 * 	処理が失敗、または処理を中断した場合に発生します。
	 */
	
    /**
     * InfoXMLのパース用クラス。
     * @param _context Contextクラス
     * @param lastaccess 前回アクセス日(yyyyMMdd)
     * @return false = 処理飛ばし不要、true = 処理とばし
     */
    public static boolean InfoParse(Context _context,long lastaccess) {
        String uri;
        String nowdate = "0";
        boolean skip_flg = false;
        // Cleared on every call; nothing in this class raises it again, so only setInfocount gives
        // it a non-zero value.
        infocount = 0;

        // Kept in a static field because UpdateParse takes no arguments and resolves its server
        // address through this Context; calling UpdateParse before any InfoParse leaves it null.
        context = _context;
        
        Resources resource = context.getResources();
        
        // The release flag picks between two feed files on the same server domain; UpdateParse
        // makes the same choice for its own feed.
        if (! mixi_Statics.auReleaseFlg) {
    		uri = new StringBuilder(resource.getString(R.string.web_server_domain)).append("/info/oshirase_android.xml").toString();
        } else {
    		uri = new StringBuilder(resource.getString(R.string.web_server_domain)).append("/info/oshirase_android2.xml").toString();
        }
        
        // A fresh list is created before the request, so a failed fetch leaves an empty or partly
        // filled list rather than the previous result.
        Info_list = new ArrayList<HashMap<String,String>>();
 
        // 通信に使用するhttpClientの生成とタイムアウト設定
    	HttpParams httpParms = new BasicHttpParams();
    	// Connection attempts give up after 3000 ms and a stalled read after 5000 ms; both surface
    	// as IOException in the catch below.
    	HttpConnectionParams.setConnectionTimeout(httpParms, 3000);
    	HttpConnectionParams.setSoTimeout(httpParms, 5000);
    	HttpClient client = new DefaultHttpClient(httpParms);
   		
    	HttpGet get = new HttpGet();
    	try {
			get.setURI(new URI(uri));
			// Only asks for a compressed body; the response header decides below whether the
			// stream is actually unwrapped.
			get.setHeader("accept-encoding", "gzip"); 
			HttpResponse res = client.execute(get);
        	InputStream in = res.getEntity().getContent();
	    	
        	Header header = res.getFirstHeader("content-encoding");
        	if(header != null) {
       			String contentEncoding = header.getValue();
       			if(contentEncoding != null) {
       				// Lower-casing makes the match case-insensitive, so a header of GZIP is
       				// unwrapped as well; any other encoding reaches the parser unchanged.
       				contentEncoding = contentEncoding.toLowerCase();
       				if("gzip".equals(contentEncoding)) {
       					in = new java.util.zip.GZIPInputStream(in);
       				}
       			}
        	}
        	
            XmlPullParser parser = Xml.newPullParser();
            String tags;
            HashMap<String, String> data = null;
	
            parser.setInput(in, "UTF-8");
            
            int eventType = parser.getEventType();
            // Events are walked until END_DOCUMENT; a notice start opens a new map and its
            // matching end tag appends that map to Info_list.
            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType) {
	                case XmlPullParser.START_TAG:
	                	tags = parser.getName();
	                	int depth = parser.getDepth();
	                	if(tags.equals("notice")) {
	                		data = new HashMap<String, String>();
	                	}
	                	// notice配下の要素を格納する(list要素は改行区切りで連結)
	                	if (depth >= 4)  {
		                	// Repeated list elements build up one value, each followed by a
		                	// newline: items a then b give a, newline, b, newline.
		                	if (tags.equals("list")){
		                		if (data.get(tags) != null){
		                			data.put(tags, data.get(tags) + parser.nextText() + "\n");
		                		}
		                		else{
		                			data.put(tags,parser.nextText() + "\n");
		                		}
		                	}else{
		                		// A lists wrapper stores nothing and is not consumed with
		                		// nextText, so the loop goes on to visit its list children one by
		                		// one.
		                		if (tags.equals("lists")){
			                	}else{
			                		// Any other element at depth 4 or deeper is stored under its
			                		// tag name, and a later duplicate replaces the earlier value;
			                		// nextText leaves the parser on the element's end tag.
			                		data.put(tags, parser.nextText());
			                	}
		                	}
	                	}
	                	break;
	                case XmlPullParser.END_TAG:
	                	tags = parser.getName();
	                	// The null check skips a notice end tag that was never preceded by a
	                	// notice start tag.
	                	if(tags.equals("notice") && data != null){
	                		Info_list.add(data);
	                	}
	                	break;
                }
            	eventType = parser.next();
            }
            // Only reached after a full parse; on an exception the stream is left to the
            // connection manager shutdown in finally.
            in.close();
 
        } catch (URISyntaxException e) {
            //   InfoXMLの通信が正しくいかない場合は後続処理を行わない
        	e.printStackTrace();
        	// Every failure branch marks the notice feed unusable and returns true so the caller
        	// skips later processing; the date check below is not reached.
        	info_flg = false;
       	skip_flg = true;
        	return skip_flg;
        }catch (ClientProtocolException e) {
     	   //   InfoXMLの通信が正しくいかない場合は後続処理を行わない
         	e.printStackTrace();
         	info_flg = false;
        	skip_flg = true;
         	return skip_flg;
        }catch (IOException e) {
        	//  InfoXMLの通信が正しくいかない場合は後続処理を行わない
        	e.printStackTrace();
        	info_flg = false;
       	skip_flg = true;
        	return skip_flg;
        }catch (XmlPullParserException e) {
        	//  InfoXMLの通信が正しくいかない場合は後続処理を行わない
        	e.printStackTrace();
        	info_flg = false;
       	skip_flg = true;
        	return skip_flg;
 
        }catch (Exception e) {
        	info_flg = false;
        	skip_flg = true;
         	return skip_flg;
        } finally {
         	// Runs on success and on each early return, releasing the client's connections.
         	client.getConnectionManager().shutdown();
        }
        
        // 0番目の情報を取得
        if (Info_list != null && Info_list.size() > 0){
	        // Only the first notice supplies the date used for the freshness check, and it must
	        // hold year, month and day elements.
	        HashMap<String,String> data = Info_list.get(0);
	        	
	        final String[] val = {
	        		"year",
	        		"month",
	        		"day"
	        };
	        	
	        String temp;
	   
	        for (int j = 0; j < val.length; j++){
	        	temp = data.get(val[j]);
	        		    		
	        	// 1桁の場合は前に"0"を付加する
	        	if (temp.length() < 2){
	        		// Single-digit parts are padded so the string reads as yyyyMMdd after the
	        		// leading 0: year 2013, month 4, day 9 give 020130409, which is parsed below
	        		// as 20130409.
	        		nowdate += "0" + temp; 
	        	}else{
	        		nowdate += temp;
	        	}
	        }
	    
	        long dateLong = Long.parseLong(nowdate);
	        // A first notice that is no newer than lastaccess means there is nothing new, so the
	        // caller is told to skip.
	        if(dateLong <= lastaccess){
	        	skip_flg = true;
	        	Calendar calendar = Calendar.getInstance();
	        	// Today's date in the same yyyyMMdd form; Calendar months start at 0, hence the
	        	// +1, so 5 March 2014 gives 20140305.
	        	dateLong = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);
	        	
            	
	        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	    		// 今日の日付をShared Preferenceに保存する
	        	editor.putLong("lastaccess", dateLong);
	    		// commit writes synchronously; the clear that follows only empties this editor's
	    		// pending changes and leaves the saved value in place.
	    		editor.commit();
	    		editor.clear();
	        }
        }
        // False here means the fetch succeeded and either no notice was found or the first notice
        // is newer than lastaccess.
        return skip_flg;
    }
	
	/**
     * UpdateXMLのパース用クラス。
     */
	public static void UpdateParse(){
		
        String uri;
        
        // Replaced on each call, like Info_list, so checkupdate sees only the latest attempt.
        Update_list = new ArrayList<HashMap<String,String>>();
  
        // Depends on the Context stored by InfoParse.
        Resources resource = context.getResources();
        
        if (! mixi_Statics.auReleaseFlg) {
    		uri = new StringBuilder(resource.getString(R.string.web_server_domain)).append("/info/update_android.xml").toString();
        } else {
    		uri = new StringBuilder(resource.getString(R.string.web_server_domain)).append("/info/update_android2.xml").toString();
        }
        
       	HttpParams httpParms = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParms, 3000);
    	HttpConnectionParams.setSoTimeout(httpParms, 5000);
    	HttpClient client = new DefaultHttpClient(httpParms);
    	
    	HttpGet get = new HttpGet();
    	try {
			get.setURI(new URI(uri));
			get.setHeader("accept-encoding", "gzip"); 
			HttpResponse res = client.execute(get);
        	InputStream in = res.getEntity().getContent();
	    	
        	Header header = res.getFirstHeader("content-encoding");
        	if(header != null) {
       			String contentEncoding = header.getValue();
       			if(contentEncoding != null) {
       				contentEncoding = contentEncoding.toLowerCase();
       				if("gzip".equals(contentEncoding)) {
       					in = new java.util.zip.GZIPInputStream(in);
       				}
       			}
        	}
        	
            XmlPullParser parser = Xml.newPullParser();
            String tags;
            HashMap<String, String> data = null;
	
            parser.setInput(in, "UTF-8");
            
            int eventType = parser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType) {
	                case XmlPullParser.START_TAG:
	                	tags = parser.getName();
	                	int depth = parser.getDepth();
	                	if(tags.equals("update")) {
	                		data = new HashMap<String, String>();
	                	}
	                	// Only elements exactly at depth 4 are stored, each under its tag name;
	                	// elements at any other depth are passed over.
	                	if (depth == 4)  {
	                		data.put(tags, parser.nextText());
	                	}
	                	break;
	                case XmlPullParser.END_TAG:
	                	
	                	tags = parser.getName();
	                	// Each completed update element is appended in document order; checkupdate
	                	// reads only the first one.
	                	if(tags.equals("update") && data != null){
	                		Update_list.add(data);
	                	}
	                	break;
                }
            	eventType = parser.next();
            }
            in.close();
 
        } catch (URISyntaxException e) {
            //   UpdateXMLの通信が正しくいかない場合は後続処理を行わない
       	update_flg = false;
        	// Like the other failure branches, this only clears update_flg; the method never sets
        	// it to true, and the list keeps any entries parsed before the failure.
        	e.printStackTrace();
        }catch (ClientProtocolException e) {
     	   //   UpdateXMLの通信が正しくいかない場合は後続処理を行わない
        	update_flg = false;
         	e.printStackTrace();
        }catch (IOException e) {
        	//  UpdateXMLの通信が正しくいかない場合は後続処理を行わない
         	update_flg = false;
         	e.printStackTrace();
        }catch (XmlPullParserException e) {
        	//  UpdateXMLの通信が正しくいかない場合は後続処理を行わない
         	update_flg = false;
         	e.printStackTrace();
 
        }catch (Exception e) {
         	// 更新確認XMLが存在しない場合は後続処理を行わない
         	update_flg = false;
        } finally {
         	// Releases the client's connections whether or not the fetch succeeded.
         	client.getConnectionManager().shutdown();
        }
 
	}
	
	/** 
	 * 現在のバージョンの判断クラス。
	 * @param version_now 現在のバージョン
	 * @return false = バージョンは現在のバージョン、true=バージョンは新しい可能バージョン
	 */
	public static boolean checkupdate(String version_now){
		// 現在のバージョンと最新のバージョンの比較を行う
		
		String[] versions;
		String[] version_nows;
		int version;
		int version_now_;
		boolean flg = false;
		
		
		// With no update entries there is nothing to compare, so no update is reported.
		if (Update_list == null || Update_list.size() == 0){
			return flg;
		}
		// The dot is escaped because split takes a regular expression; the first entry must carry
		// a version key.
		versions = Update_list.get(0).get("version").split("\\.");
		version_nows = version_now.split("\\.");
		
		// Versions with a different number of parts are not compared at all: 1.3 against 1.2.9
		// reports no update.
		if (versions.length != version_nows.length){
			return flg;
		}
				
        // Parts are compared as numbers from the left, and the first unequal pair decides: 1.2.10
        // against 1.2.9 stops at 10 > 9 and returns true, while equal versions run through and
        // return false. Each part must parse as an int.
        for (int i = 0; i < versions.length; i++){
        	version = Integer.parseInt(versions[i]);
        	version_now_ = Integer.parseInt(version_nows[i]);
        	
        	if (version < version_now_) {
        		flg = false;
            	break;
        	}else if (version > version_now_) {
        		flg = true;
            	break;
        	}
        }
        return flg;
	}
	
	 /** 
	  * インフォメーションのリストを取得する。
	  * @return インフォメーションのリスト
	  */
    public static ArrayList<HashMap<String,String>>  getInfo_list(){
    	// Returns the static list itself, which stays null until the first InfoParse and is
    	// replaced by each later call.
    	return Info_list;
    }
	
    /** 
     * UPDATEリストを取得する。
     * @return UPDATEのリスト
     */
    public static ArrayList<HashMap<String,String>>  getUpdate_list(){
    	// Null until UpdateParse has run.
    	return Update_list;
    }
    
	/**
	 * InformationXML数を取得する。
	 * @return InformationXML数
	 */
    public static int getInfocount(){
    	// Reset to 0 by each InfoParse call.
    	return infocount;
    }
    
	/**
	 * InformationXML数をセットする。
	 * @param count InformationXML数
	 */
    public static void setInfocount(int count){
    	infocount = count;
    }
}
