/*
 * Gathers static helpers and per-instance credential lookups for the app's social-network code. An
 * instance wraps a Context. getAPIInfo picks one of six getters by SNSTYPE code. Each getter fills
 * its service's fields from string resources only while they are blank, then copies them into a
 * new map, so the fields act as a per-instance cache. The static helpers join parameters into
 * comma strings, build the server base path, salt and SHA-1 hash a string, check mail syntax and
 * request a short URL. The user-ID helpers call the mixi, Twitter and Facebook SDKs, and the
 * Facebook one returns before its answer arrives.
 */
package com.privinex.piqup;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.cf.mixi.android.MixiConnect;
import com.cf.mixi.android.MixiConnectError;
import com.cf.mixi.android.MixiConnectUtil;
import com.cf.twitter.android.TwitterConnect;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class SnsUtil {
	
	/* hash付け */
	private static final String COMKEYPREFIX = "cfkey";
	/**
	 * Both prefixes are appended after the random number in getHash, COMKEYPREFIX first, so
	 * changing either text or their order changes every hash produced.
	 */
	private static final String APPKEYPREFIX = "photopa";
	
	/**
	 * One generator is shared by every getHash call, and it only picks the salt from 0 to 9999.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/* mixi info */
	private String mixiAppId;
	private String mixiAppName;
	private String mixiConsumerKey;
	private String mixiConsumerSecret;
	
	/* twitter info */
	private String twitterAppId;
	private String twitterAppName;
	private String twitterConsumerKey;
	private String twitterConsumerSecret;
	
	/* facebook info*/
	private String facebookAppId;
	private String facebookAppName;
	private String facebookConsumerKey;
	private String facebookConsumerSecret;
	
	/* weibo info */
	private String weiboAppId;
	private String weiboAppName;
	private String weiboConsumerKey;
	private String weiboConsumerSecret;
	
	/* renren info */
	private String renrenAppId;
	private String renrenAppName;
	private String renrenConsumerKey;
	private String renrenConsumerSecret;
	
	/* kddi info */
	private String kddiAppId;
	private String kddiAppName;
	private String kddiClientKey;
	private String kddiClientSecret;
	private String kddiRedirectUri;
	

	/* cores */
	private Context context;
	private Resources res;
	
	/* sns type */
	public static final int SNSTYPE_MIXI = 2;
	public static final int SNSTYPE_TWITTER = 3;
	public static final int SNSTYPE_FACEBOOK = 4;
	public static final int SNSTYPE_WEIBO = 5;
	public static final int SNSTYPE_RENREN = 6;
	public static final int SNSTYPE_KDDI = 7;
	
	/* SNS歩データ取得用 */
	public static final int TIMELINE = 0;
	public static final int USER_TIMELINE = 1;
	
	/* 最小パスワード桁数 */
	public static final int MIN_LENGTH_PASSWORD = 1;
	
	/* 最小ログインID桁数 */
	public static final int MIN_LENGTH_LOGINID = 1;

	
	/* constructor */
	public SnsUtil(Context con) {
		// The info getters read their credential strings through this Context; they call
		// context.getResources() again rather than using res.
		this.context = con;
		res = con.getResources();
	}
	
	
	
	/**
	 * get file path
	 * @param con
	 * @return
	 */
	public static String getFileServerPath(Context con) {
		Resources res = con.getResources();
		
		StringBuilder path = new StringBuilder();
		
		return path.toString();
	}
	
	/**
	 * サーバーパス作成
	 * @param con
	 * @return サーバーパス
	 */
	public static String getServerPath(Context con) {
		Resources res = con.getResources();
		
		StringBuilder path = new StringBuilder();
		// Domain and directory are joined with no separator added, so any slash between them must
		// come from the resource strings themselves.
		path.append(res.getString(R.string.web_server_domain));
		path.append(res.getString(R.string.web_server_dir_path));
		
		return path.toString();
	}

	/**
	 * パラメータ作成メソッド
	 * @param params
	 * @return
	 */
	public static String createParam(String...params) {
		// Joins the arguments with commas and no trailing comma: ("a","b","c") gives "a,b,c", one
		// argument comes back unchanged, and none gives an empty string.
		StringBuilder param = new StringBuilder();
		for(int i=0; i<params.length; i++) {
			param.append(params[i]);
			if(i != params.length-1) {
				param.append(",");
			}
		}
		
		return param.toString();
	}
	
	/**
	 * パラメータ作成メソッド
	 * @param params
	 * @return
	 */
	public static String createParam(HashMap<String, String> params) {
		StringBuilder param = new StringBuilder();
		int i = 0;
		
		// Flattens each entry to key then value, so {a=1, b=2} gives "a,1,b,2" in whatever order
		// the HashMap iterates; the counter i keeps the comma off the last pair, and an empty map
		// gives an empty string.
		for(String key : params.keySet()) {
			param.append(key).append(",").append(params.get(key));
			if(i != params.size()-1)
				param.append(",");
			i++;
		}
		
		return param.toString();
	}
	
	/**
	 * パラメータ作成メソッド
	 * @param params
	 * @return
	 */
	public static String[] createBindParam(HashMap<String, String> params) {
		String[] bind = new String[params.size()];
		int i = 0;
		// Collects only the values, in keySet order, so for the same unmodified map they line up
		// with the pairs createParam(HashMap) lists.
		for(String key : params.keySet()) {
			bind[i++] = params.get(key);
		}
		
		return bind;
	}
	
	/**
	 * get locale
	 * @return
	 */
	public static String getLang() {
		
		String currentLang= null;
		
		// Only ja_JP and plain ja count as Japanese; any other locale, including other Japanese
		// variants, falls back to "en".
		if(Locale.getDefault().equals(Locale.JAPAN) ||
				Locale.getDefault().equals(Locale.JAPANESE))
			currentLang = "ja";
		else
			currentLang = "en";
		
		return currentLang;
	}


	/**
	 * APIの取得情報を返す
	 * @param snstype
	 * @return
	 */
	public HashMap<String, String> getAPIInfo(int snstype){
		
		HashMap<String, String> info = null;
		
		// Only the six SNSTYPE codes select a getter; any other value, such as TIMELINE's 0 or
		// USER_TIMELINE's 1, leaves info null, so callers must check for null.
		switch(snstype){
		case SNSTYPE_MIXI:
			info = getMixiInfoMap();
			break;
		case SNSTYPE_TWITTER:
			info = getTwitterInfoMap();
			break;
		case SNSTYPE_FACEBOOK:
			info = getFacebookInfoMap();
			break;
		case SNSTYPE_WEIBO:
			info = getWeiboInfoMap();
			break;
		case SNSTYPE_RENREN:
			info = getRenrenInfoMap();
			break;
		case SNSTYPE_KDDI:
			info = getKddiInfoMap();
			break;
		}
		
		return info;
	}
	
	/**
	 * mixi情報をHashMapに変換
	 * @return
	 */
	private HashMap<String, String> getMixiInfoMap(){
		// Each field is loaded from resources only while it is null or blank, so later calls reuse
		// the cached value. The map is new on every call, so editing it does not touch the fields.
		// The same pattern repeats in each service getter below.
		if(StringUtils.isBlank(mixiAppId)){
			mixiAppId = context.getResources().getString(R.string.mixi_appId);
		}
		if(StringUtils.isBlank(mixiAppName)){
			mixiAppName = context.getResources().getString(R.string.mixi_appName);
		}
		if(StringUtils.isBlank(mixiConsumerKey)){
			mixiConsumerKey = context.getResources().getString(R.string.mixi_consumerKey);
		}
		if(StringUtils.isBlank(mixiConsumerSecret)){
			mixiConsumerSecret = context.getResources().getString(R.string.mixi_consumerSecret);
		}
		
		HashMap<String, String> mixiAPIInfoMap = new HashMap<String, String>();
		mixiAPIInfoMap.put("appId", mixiAppId);
		mixiAPIInfoMap.put("appName", mixiAppName);
		mixiAPIInfoMap.put("consumerKey", mixiConsumerKey);
		mixiAPIInfoMap.put("consumerSecret", mixiConsumerSecret);
		
		return mixiAPIInfoMap;
	}
	
	/**
	 * twitter情報をHashMapに変換
	 * @return
	 */
	private HashMap<String, String> getTwitterInfoMap(){
		if(StringUtils.isBlank(twitterAppId)){
			twitterAppId = context.getResources().getString(R.string.twitter_appId);
		}
		if(StringUtils.isBlank(twitterAppName)){
			twitterAppName = context.getResources().getString(R.string.twitter_appName);
		}
		if(StringUtils.isBlank(twitterConsumerKey)){
			twitterConsumerKey = context.getResources().getString(R.string.twitter_consumerKey);
		}
		if(StringUtils.isBlank(twitterConsumerSecret)){
			twitterConsumerSecret = context.getResources().getString(R.string.twitter_consumerSecret);
		}
		
		HashMap<String, String> twitterAPIInfoMap = new HashMap<String, String>();
		twitterAPIInfoMap.put("appId", twitterAppId);
		twitterAPIInfoMap.put("appName", twitterAppName);
		twitterAPIInfoMap.put("consumerKey", twitterConsumerKey);
		twitterAPIInfoMap.put("consumerSecret", twitterConsumerSecret);

		return twitterAPIInfoMap;
	}
	
	/**
	 * facebook情報をHashMapに変換
	 * @return
	 */
	private HashMap<String, String> getFacebookInfoMap(){
		if(StringUtils.isBlank(facebookAppId)){
			facebookAppId = context.getResources().getString(R.string.facebook_appId);
		}
		if(StringUtils.isBlank(facebookAppName)){
			facebookAppName = context.getResources().getString(R.string.facebook_appName);
		}
		if(StringUtils.isBlank(facebookConsumerKey)){
			facebookConsumerKey = context.getResources().getString(R.string.facebook_consumerKey);
		}
		if(StringUtils.isBlank(facebookConsumerSecret)){
			facebookConsumerSecret = context.getResources().getString(R.string.facebook_consumerSecret);
		}
		
		HashMap<String, String> facebookAPIInfoMap = new HashMap<String, String>();
		facebookAPIInfoMap.put("appId", facebookAppId);
		facebookAPIInfoMap.put("appName", facebookAppName);
		facebookAPIInfoMap.put("consumerKey", facebookConsumerKey);
		facebookAPIInfoMap.put("consumerSecret", facebookConsumerSecret);
		
		return facebookAPIInfoMap;
	}
	
	/**
	 * weibo情報をHashMapに変換
	 * @return
	 */
	private HashMap<String, String> getWeiboInfoMap(){
		if(StringUtils.isBlank(weiboAppId)){
			weiboAppId = context.getResources().getString(R.string.weibo_appId);
		}
		if(StringUtils.isBlank(weiboAppName)){
			weiboAppName = context.getResources().getString(R.string.weibo_appName);
		}
		if(StringUtils.isBlank(weiboConsumerKey)){
			weiboConsumerKey = context.getResources().getString(R.string.weibo_consumerKey);
		}
		if(StringUtils.isBlank(weiboConsumerSecret)){
			weiboConsumerSecret = context.getResources().getString(R.string.weibo_consumerSecret);
		}
		
		HashMap<String, String> weiboAPIInfoMap = new HashMap<String, String>();
		weiboAPIInfoMap.put("appId", weiboAppId);
		weiboAPIInfoMap.put("appName", weiboAppName);
		weiboAPIInfoMap.put("consumerKey", weiboConsumerKey);
		weiboAPIInfoMap.put("consumerSecret", weiboConsumerSecret);
		
		return weiboAPIInfoMap;
	}
	
	/**
	 * renren情報をHashMapに変換
	 * @return
	 */
	private HashMap<String, String> getRenrenInfoMap(){
		if(StringUtils.isBlank(renrenAppId)){
			renrenAppId = context.getResources().getString(R.string.renren_appId);
		}
		if(StringUtils.isBlank(renrenAppName)){
			renrenAppName = context.getResources().getString(R.string.renren_appName);
		}
		if(StringUtils.isBlank(renrenConsumerKey)){
			renrenConsumerKey = context.getResources().getString(R.string.renren_consumerKey);
		}
		if(StringUtils.isBlank(renrenConsumerSecret)){
			renrenConsumerSecret = context.getResources().getString(R.string.renren_consumerSecret);
		}
		
		HashMap<String, String> renrenAPIInfoMap = new HashMap<String, String>();
		renrenAPIInfoMap.put("appId", renrenAppId);
		renrenAPIInfoMap.put("appName", renrenAppName);
		renrenAPIInfoMap.put("consumerKey", renrenConsumerKey);
		renrenAPIInfoMap.put("consumerSecret", renrenConsumerSecret);
		
		return renrenAPIInfoMap;
	}
	
	/**
	 * KDDI情報をHashMapに変換
	 * @return
	 */
	private HashMap<String, String> getKddiInfoMap(){
		if(StringUtils.isBlank(kddiAppId)){
			kddiAppId = context.getResources().getString(R.string.kddi_AppId);
		}
		if(StringUtils.isBlank(kddiAppName)){
			kddiAppName = context.getResources().getString(R.string.kddi_appName);
		}
		if(StringUtils.isBlank(kddiClientKey)){
			kddiClientKey = context.getResources().getString(R.string.client_id);
		}
		if(StringUtils.isBlank(kddiClientSecret)){
			kddiClientSecret = context.getResources().getString(R.string.client_Secret);
		}
		if(StringUtils.isBlank(kddiRedirectUri)){
			kddiRedirectUri = context.getResources().getString(R.string.kddi_redirect_uri);
		}
		
		HashMap<String, String> kddiAPIInfoMap = new HashMap<String, String>();
		// Unlike the other services, KDDI uses its own key names and adds a fifth entry for the
		// redirect URI, so code reading this map must use these keys rather than appId or
		// consumerKey.
		kddiAPIInfoMap.put("kddi_AppId", kddiAppId);
		kddiAPIInfoMap.put("kddi_appName", kddiAppName);
		kddiAPIInfoMap.put("kddiClientKey", kddiClientKey);
		kddiAPIInfoMap.put("kddiClientSecret", kddiClientSecret);
		kddiAPIInfoMap.put("kddiRedirectUri", kddiRedirectUri);
		
		return kddiAPIInfoMap;
	}
	
	/**
	 * mixiのuserIdを取得する(APIResponceメソッド向け)
	 * @param retMap
	 * @return
	 * @throws JSONException
	 * @throws MixiConnectError
	 */
	public String getMixiId(Map<String,String> retMap) throws JSONException, MixiConnectError {
		
		String mixiId;
			// Expects JSON text under "body" with an "entry" object. A missing entry throws
			// JSONException to the caller, while a missing or null id yields an empty string.
			String json = retMap.get("body");
			JSONObject jobj = MixiConnectUtil.parseJson(json);
			JSONObject entryObj = jobj.getJSONObject("entry");
			mixiId = getStringOrBlank(entryObj, "id");
			
		return mixiId;
	}
	
	/**
	 * twittserオブジェクトを取得する
	 * @param mTwitterConnect
	 * @return
	 */
	public User getUser(TwitterConnect mTwitterConnect){
		Twitter client = mTwitterConnect.getClient();
		User user = null;
		try {
			// Looks the user up by the static TwitterConnect.userId, not by anything held in the
			// passed connection. A TwitterException is printed and the method returns null.
			user = client.showUser(TwitterConnect.userId.longValue());
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		return user;
	}
	
	/**
	 * facebookのユーザーIDを非同期で取得し、mFacebookConnectに設定する
	 * @param mFacebookConnect
	 */
	public void getUser(final Facebook mFacebookConnect){
		
		// The request runs asynchronously, so this method returns before the ID is known. Only
		// onComplete writes it, and every failure callback does nothing, which leaves the user ID
		// unset.
		AsyncFacebookRunner fb = new AsyncFacebookRunner(mFacebookConnect);
		fb.request("me", new AsyncFacebookRunner.RequestListener() {
			
			@Override
			public void onTimeOutException(SocketTimeoutException e, Object state) {
			}
			
			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
			}
			
			@Override
			public void onIOException(IOException e, Object state) {
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
			}
			
			@Override
			public void onFacebookError(FacebookError e, Object state) {
			}
			
			@Override
			public void onComplete(String response, Object state) {
				try {
					// A response that is not JSON or has no id throws here; the error is printed
					// and setUserId is never called.
					JSONObject json = new JSONObject(response);
					String userId = json.getString("id");
					
					mFacebookConnect.setUserId(userId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * mixiのIDを取得する(mixiAPIクラス向け)
	 * @param mMixiConnect
	 * @return
	 */
	public String getMixiId(MixiConnect mMixiConnect){
		// Starts empty so that any failure in the lookup or parsing, all caught below, returns ""
		// rather than null.
		String mixiId = "";
		try {
			Map<String, String> retMap = mMixiConnect.getPeopleInstance().getUser("@me");
			mixiId = getMixiId(retMap);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MixiConnectError e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mixiId;
	}
	
	/**
	 * mailaddressの形式が有効であるかをチェック
	 * @param mailAddress
	 * @return
	 */
	public static boolean isMailAddressFormat(String mailAddress) {
		String pattern = ".+@.+\\..+";
		Pattern ptn = Pattern.compile(pattern);
		Matcher mt = ptn.matcher(mailAddress);
		return mt.matches();
	}
	
	/**
	 * 現在のopenSDKバージョンがmixiかどうかを取得する。これにより、mixiかどうかを判断する。
	 * @param con
	 * @return
	 */
	public static boolean isMixiSdkMode(Context con) {
		// Only the exact resource text "1" turns mixi SDK mode on; any other value, including
		// "true", means off.
		return con.getString(R.string.is_mixi_sdk).equals("1") ? true : false;
	}
	
	
	/**
	 * 配列を分解して引数のstringのものを後ろにつけて返す
	 * @param src
	 * @param del
	 * @return
	 */
	public static String concat(String[] src, String del){
		StringBuilder out = new StringBuilder();
		
		for(String s : src){
			// Every element is followed by del, then one trailing character is cut, so {"a","b"}
			// with "/" gives "a/b". The whole delimiter is stripped only when del is exactly one
			// character long.
			out.append(s).append(del);
		}
		 // When the built text is empty or only whitespace, nothing is cut.
		 if(StringUtils.isNotBlank(out.toString())) {
	            out.deleteCharAt(out.length() - 1); 	
		 }
		
		return out.toString();
	}
	
	/**
	 * sha1ハッシュ生成+hash用ランダム値取得
	 * @param orgStr
	 * @return String[] {生成hash, ハッシュ値用ランダム値}
	 */
	public static String[] getHash(String orgStr) {
		StringBuilder sbuilder = new StringBuilder(orgStr);
		
		// The salt is 0 to 9999 in plain decimal without padding. It is returned so the same hash
		// can be rebuilt from orgStr plus the salt.
		int rndNum = RANDOM.nextInt(10000);
		String rndStr = Integer.toString(rndNum);
		sbuilder.append(rndStr);
		
		/* appKeyとcomkeyに文字列付け加え */
		sbuilder.append(COMKEYPREFIX);
		sbuilder.append(APPKEYPREFIX);
		
		// ss stays null if SHA-1 is unavailable, so callers then get null instead of an array.
		String[] ss = null;
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
			// getBytes uses the platform default charset, so non-ASCII input hashes the same only
			// where that charset matches.
			md.update(sbuilder.toString().getBytes());
			
			/* sha1ハッシュ値生成 */
			byte[] hash = md.digest();
			
			StringBuffer sb = new StringBuffer();
			for(int i=0, cnt=hash.length; i<cnt; i++) {
				// Each byte yields two hex digits, high nibble first. Because >> binds before &,
				// the mask removes sign extension: byte 0xA3 (-93) shifts to -6, masks to 10 and
				// prints "a", then its low nibble prints "3". The 20-byte digest becomes 40
				// lowercase hex characters.
				sb.append(Integer.toHexString(hash[i] >> 4 & 0x0f));
				sb.append(Integer.toHexString(hash[i] & 0x0f));
			}
			
			ss = new String[] {sb.toString(), rndStr};
			
		} catch (NoSuchAlgorithmException e) {
			// nop
		}
		
		return ss;
	}

	
	

	/**
	 * 取得したJSONObjectに値が存在する場合はその値を、
	 * その他の場合は空文字を返す。
	 * @param jsonObj
	 * @param key
	 * @return
	 */
	public static String getStringOrBlank(JSONObject jsonObj, String key){
		String str = "";
		// isNull covers both an absent key and an explicit JSON null. Other values, numbers
		// included, come back as text through optString.
		if(jsonObj != null && (!jsonObj.isNull(key))){
			str = jsonObj.optString(key);
		}
		return str;	
	}
	
	/**
	 * 渡した長いURL文字列に対してgoogleのAPIを利用して
	 * ショートURLを返す。取得できなかった場合は元のURLを返す。
	 * @param longUrl
	 * @return
	 */
	public static String shortUrlget(String longUrl){
		// 短縮APIの接続先 (システムプロパティ piqup.urlshortener.url で変えられる)
		final String apiUri = System.getProperty("piqup.urlshortener.url", "http://127.0.0.1:8765/urlshortener/v1/url");
		final String apiKey = "YOUR_API_KEY";
		Uri.Builder builder = new Uri.Builder();
		// The whole endpoint goes into the path and the key into the query. Decoding afterwards
		// undoes the builder's encoding of characters such as the colon, so HttpPost receives the
		// URL in readable form.
		builder.path(apiUri);
		builder.appendQueryParameter("key", apiKey);
		
		String ServerPath = Uri.decode(builder.build().toString());
		String ret = longUrl;
		DefaultHttpClient defaultHttpClient;
		HttpPost httpPost;
		try {
			httpPost = new HttpPost(ServerPath);
			httpPost.setHeader("Content-type", "application/json");
			JSONObject jObject = new JSONObject();
			jObject.put("longUrl", longUrl);
			StringEntity entity = new StringEntity(jObject.toString());
			httpPost.setEntity(entity);
			HttpParams httpParms = new BasicHttpParams();
			// Connecting and waiting for data are each capped at 10000 ms. A timeout surfaces as
			// an IOException below, and the long URL is returned.
			httpParms.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			httpParms.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
			defaultHttpClient = new DefaultHttpClient(httpParms);
			HttpResponse httpResoponse = defaultHttpClient.execute(httpPost);
			StatusLine status = httpResoponse.getStatusLine();
			int code = status.getStatusCode();
			// Any status other than 200 keeps ret as the long URL. On 200 the short URL is read
			// from "id", and a body without "id" makes ret an empty string.
			if (code == HttpStatus.SC_OK) {
				String responseString = EntityUtils.toString(httpResoponse.getEntity());
				JSONObject json = new JSONObject(responseString);
				if (json != null) {
					ret = json.optString("id");
					Log.v("", "shortUrl = " + ret);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return ret;
	}
}
