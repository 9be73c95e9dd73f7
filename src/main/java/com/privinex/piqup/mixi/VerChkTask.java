/*
 * Checks a server once per calendar day for app version notices and raises status-bar
 * notifications. doInBackground stores today's day stamp in the "DISPLAY" preferences and stops if
 * the stamp was already today. Otherwise it posts the language code and keeps the server's
 * per-version lists in fields. It returns the latest version code and message. onPostExecute
 * compares that code with the installed versionCode to post a store-update notice, then posts a
 * notice for a server entry that matches the installed versionName. It reads fields filled in
 * doInBackground, so it depends on AsyncTask running the two steps in that order.
 */
package com.privinex.piqup.mixi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.privinex.piqup.HttpUtil;
import com.privinex.piqup.OhfotoJSONUtil;
import com.privinex.piqup.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

public class VerChkTask extends  AsyncTask<String, String, ArrayList<String>>  {
	
    private SharedPreferences pref;
	/**
	 * Parallel lists from the server response, read together by index i in onPostExecute; entry i
	 * holds a version name, the message for it and an optional link.
	 */
	private ArrayList<String> svrVer = new ArrayList<String>();
	private ArrayList<String> svrVerMsg = new ArrayList<String>();
	private ArrayList<String> svrVerUri = new ArrayList<String>();
	private Context mCon;
	/**
	 * Day stamp of the previous check, read from the "vercheck" preference.
	 */
	private long last;
	/**
	 * Shared by both notifications; each one overwrites these before posting.
	 */
	public android.content.Intent intent;
	public android.app.NotificationManager nManager;
	public android.app.Notification notification;
	public android.app.PendingIntent pIntent;
	public android.net.Uri uri;
	private String defaultDisplay = "";
	/**
	 * Language code sent as lang_cd; stays empty when the saved LANG is non-empty but neither "EN"
	 * nor "JP".
	 */
	String langCd = "";

	public VerChkTask(Context con){
		mCon = con;
	}

	@Override
	protected void onPreExecute(){
        super.onPreExecute();
	}

	@Override
	protected ArrayList<String> doInBackground(String... params) {
		try{
			ArrayList<String> 	result = new ArrayList<String>();
	        Calendar           	calendar   = Calendar.getInstance();
	        // Packs the day into one number as YEAR*10000 + (MONTH+1)*100 + DATE; Calendar months
	        // start at 0, so month index 2, day 7 gives the last four digits 0307.
	        long				access		= ((calendar.get(Calendar.YEAR))*10000)+((calendar.get(Calendar.MONTH)+1)*100)+(calendar.get(Calendar.DATE));
	        pref = PreferenceManager.getDefaultSharedPreferences(mCon);
	        pref = mCon.getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
	        // Defaulting to today's stamp makes the very first run count as already checked, so it
	        // returns null. Today's stamp is saved before the comparison, so a failed request is
	        // not retried until the next day.
	        last = pref.getLong("vercheck", access);
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("vercheck", access);
			editor.commit();
			editor.clear();
			if( last == access ){
				return null;
			}else{
				// 一日に一回のみチェックを行う。
				if( mixi_Statics.auReleaseFlg ){
					// Release-flag builds return an empty list; onPostExecute skips them by
					// testing the same flag.
					return result;
				}else{
					SharedPreferences dPre = mCon.getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
					String defaultLang = dPre.getString("LANG","");
					if(defaultLang.length()>0){
						// ユーザ設定リソース表示言語を設定
						if( "EN".equals( defaultLang ) ){
							langCd = "eng";
						}else if( "JP".equals( defaultLang ) ){
							langCd = "jpn";
						}
					}else{
						// Falls back to the device locale's three-letter country code; only "JPN"
						// selects Japanese.
						String lang = Locale.getDefault().getISO3Country();
						if("JPN".equals(lang)){
							langCd = "jpn";
						}else{
							langCd = "eng";
						}
					}


					HashMap<String,String>	map 	 = new HashMap<String,String>();
		    	// "lang_cd" （必須）・・・アプリケーションで設定されている言語
		    		 map.put( "lang_cd",	langCd);
					HttpUtil httpUtil = new HttpUtil(mCon.getApplicationContext());
					String httpRes = httpUtil.doPost( "/notification/piqup-connect/", httpUtil.createParamater( map));
					if( httpRes.length() > 0 ){
						try {
							OhfotoJSONUtil userResistResJson = new OhfotoJSONUtil(httpRes);
							String registResCode = (String) userResistResJson.getSysMsg().get("code");
							// Both 200 and 400 count as usable responses; any other code gives an
							// empty list.
							if ( ! registResCode.equals("200") &&
									! registResCode.equals("400")) {
								return result;
							} else {
									svrVer = OhfotoJSONUtil.getList(userResistResJson.getArray("apl_ver"));
									svrVerMsg = OhfotoJSONUtil.getList(userResistResJson.getArray("apl_ver_msg"));
									svrVerUri = OhfotoJSONUtil.getList(userResistResJson.getArray("apl_ver_uri"));
									String svrVerCode = OhfotoJSONUtil.getStringOrBlank(userResistResJson.getRoot(),"apl_ver_code");
									String updateMsg = OhfotoJSONUtil.getStringOrBlank(userResistResJson.getRoot(), "msg");
									// The server version code must sit at index 0 and the message
									// at index 1, because onPostExecute reads them by position.
									result.add(0,svrVerCode);
									result.add(1,updateMsg);
									return result;
							}
						} catch (JSONException e) {	// responseが異常の場合
							return null;
						}
					}else{
						return null;
					}
				}
			}
	}catch(Exception e){
		return null;
	}
}

	@Override
	protected void onPostExecute(ArrayList<String> result){
        super.onPostExecute(result);
        try {
			defaultDisplay = mCon.getSharedPreferences( "DISPLAY", Context.MODE_PRIVATE).getString("DEFAULT","DEVICE");
	    	// A null result, from a check already done today or a failed request, posts nothing.
	    	if ( !mixi_Statics.auReleaseFlg && result != null ) {
    			String pName = mCon.getPackageName();
    			PackageInfo pinfo = null;
				try {
					pinfo = mCon.getPackageManager().getPackageInfo(pName,PackageManager.GET_INSTRUMENTATION);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	    		String aplVer = pinfo.versionName;
	    		int aplVerCode = pinfo.versionCode;
				// A non-integer value is treated as the installed one.
				int svrVerCode;
				try {
					svrVerCode = Integer.parseInt(result.get(0));
				} catch (NumberFormatException e) {
					svrVerCode = aplVerCode;
				}
				String msg = result.get(1);
				// Example: installed versionCode 12 and server "13" post notification 1, which
				// opens the store listing for this package.
				if ( aplVerCode < svrVerCode ) {
					this.uri = Uri.parse("market://details?id=" + pName );
					this.intent = new android.content.Intent(
							android.content.Intent.ACTION_VIEW, this.uri);
					this.pIntent = PendingIntent.getActivity(mCon.getApplicationContext(), 0, this.intent, 0);
					nManager = (NotificationManager) this.mCon.getSystemService(Context.NOTIFICATION_SERVICE);
					notification = new Notification();
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.icon = R.drawable.icon;
					notification.tickerText = msg;
					notification.setLatestEventInfo(mCon.getApplicationContext(),
							mCon.getString(R.string.notification_telop),
							msg,
							pIntent);
					// ID 1 is separate from the per-version notice (ID 2), so both can show at
					// once.
					nManager.notify(1, notification);
				}

	    		// Matches on versionName rather than versionCode; an entry with an empty message
	    		// is skipped.
	    		if ( this.svrVer != null ) {
					for (int i = 0 ; i < this.svrVer.size() ; i++) {
						if( this.svrVer.get(i).equals( aplVer ) && this.svrVerMsg.get(i).length() != 0 ){
							if ( this.svrVerUri.get(i).length() != 0 ) {
								this.uri = Uri.parse(this.svrVerUri.get(i));
								this.intent = new android.content.Intent(
										android.content.Intent.ACTION_VIEW, this.uri);
							}
							else {
								// An empty link gives an intent with no action, so the
								// notification shows the message only.
								this.intent = new android.content.Intent();
							}
							this.pIntent = PendingIntent.getActivity(mCon.getApplicationContext(), 0, this.intent, 0);
							nManager = (NotificationManager) this.mCon.getSystemService(Context.NOTIFICATION_SERVICE);
							notification = new Notification();
							notification.flags = Notification.FLAG_AUTO_CANCEL;
							notification.icon = R.drawable.icon;
							notification.tickerText = svrVerMsg.get(i);
							notification.setLatestEventInfo(mCon.getApplicationContext(),
																   mCon.getString(R.string.notification_telop),
																   svrVerMsg.get(i),
																   pIntent);
							// Every match uses ID 2, so a later match replaces an earlier one and
							// only the last stays visible.
							nManager.notify(2, notification);
						}
					}
	    		}
	    	}
        }catch(Exception e){
        }
	}
}
