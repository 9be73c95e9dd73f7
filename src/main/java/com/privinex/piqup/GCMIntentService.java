/*
 * Handles GCM callbacks for the app. On registration it collects the app name, version name,
 * ANDROID_ID, model, OS release, push settings and the registration token, and posts them through
 * the Linno message handler. An incoming "number,text" message becomes a notification with sound
 * that opens Splash with the extra src=PUSH. Unregister and error callbacks pass text to
 * sendMessage, which does nothing with it.
 */
package com.privinex.piqup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.cf.common.android.push.LiApiHandler;
import com.cf.common.android.push.LiMessageHandler;
import com.cf.common.android.push.Linno;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Device Code
	 */
    public static final String DEVICE_MODEL = "Android";
    public static final String APP_NAME = "PIQUP";
    
    /**
     *PushToolsに登録されているSECRET
     */
    public static final String SECRET = "YOUR_SECRET";
    
    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    
    
    /**
     * GCMに登録されたSENDER_ID
     */
    public static final String SENDER_ID = "YOUR_SENDER_ID";
        
    public static final String APP_PREFIX = "piqup";
    /**
    *PUSH通知の各種設定
    */
    public static final String PUSH_BADGE = "enabled";
    public static final String PUSH_ALERT = "enabled";
    public static final String PUSH_SOUND = "enabled";
    
    
    
	/**
	 * Passes SENDER_ID to the base class, which uses it as the sender to register for.
	 */
	public GCMIntentService() {
		super(SENDER_ID);
	}
	/**
	 * These three fields are set only in onRegistered.
	 */
	private Linno mLinno;
	private LiApiHandler.LiApiHandlerListener mListener;
	private LiMessageHandler mMessage;
    @Override
    public void onRegistered(Context context, String registrationId) {
        if (registrationId!=null) {
        	// Sends the fixed APP_NAME rather than the real package name.
        	String packageName= APP_NAME;
            
            
            // Stays empty if the package lookup fails.
            String packageVersionName = "";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                packageVersionName= pInfo.versionName; //バージョン名
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }            
        
            String deviceUdid = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String deviceName = Build.MODEL;
            String deviceToken = registrationId;
            String deviceModel = DEVICE_MODEL;
            String deviceSystemVersion = Build.VERSION.RELEASE;	
            String pushBadge = PUSH_BADGE;
            String pushAlert = PUSH_ALERT;
            String pushSound = PUSH_SOUND;
            String appPrefix = APP_PREFIX;
            
            // Sets the credentials and listener before getting the message instance that posts the
            // device record.
            mLinno = Linno.getInstance();
            mLinno.setBasicInfo(CONSUMER_KEY,SECRET,this);
            mListener = new LiApiHandlerListenerImpl();
            mLinno.setApiListener(mListener);
            mMessage = mLinno.getMessageInstance();
            mMessage.postIdCode(packageName, packageVersionName, deviceUdid, deviceName, deviceToken, deviceModel, deviceSystemVersion, pushBadge, pushAlert, pushSound, appPrefix);
        }
        
    }

    /**
     * Ignores the outcome of every API call, so a failed device post has no effect here.
     */
    public class LiApiHandlerListenerImpl implements LiApiHandler.LiApiHandlerListener {
		@Override
		public void onComplete(boolean result, String action, Object obj){
		}
	}    
    
    
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        sendMessage("GCM Unregistered");
    }

    @Override
    public void onError(Context context, String errorId) {
        sendMessage("err:" + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String message = extras.getString("message");
        // Expected form is "number,text". Without a comma the message is dropped. A non-numeric
        // first part ends the call with no notification; all the text after the first comma is shown.
        if (message.indexOf(",")!=-1){
        	try {
        		// Example: "3,Hello, world" passes the check and shows "Hello, world"; "abc,hi"
        		// returns without a notification.
        		Integer.parseInt(message.split(",")[0]);	       
        	} catch (NumberFormatException e) {
        		//意図したメッセージではなかった場合は何もせず終了
        		return;
        	}
        	//ステータスチェックが通過したので、メッセージを抽出、表示

        	String sendMessage = message.substring(message.indexOf(",") + 1);
                    	
        	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        	// This first Notification only supplies the when time and defaults to the builder
        	// below.
        	Notification notification = new Notification(
        			R.drawable.noti_icon,
        			sendMessage,
        			System.currentTimeMillis());
        	notification.defaults = Notification.DEFAULT_SOUND;
        	
        	Intent sendintent = new Intent();
        	sendintent.putExtra("src","PUSH");        	
        	
        	sendintent.setClass(context, Splash.class);
        	sendintent.setClass(context, Splash.class);
        	// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        	// extras. Targeting S+ requires FLAG_IMMUTABLE or FLAG_MUTABLE.
        	PendingIntent pendingIntent = PendingIntent.getActivity(
        			context,
        			0,
        			sendintent,
        			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        	
        	// Rebuilds the notification with the app name as title and the message as ticker and
        	// text.
        	notification = new Notification.Builder(context)
        			.setSmallIcon(R.drawable.noti_icon)
        			.setTicker(sendMessage)
        			.setWhen(notification.when)
        			.setDefaults(notification.defaults)
        			.setContentTitle(context.getString(R.string.app_name))
        			.setContentText(sendMessage)
        			.setContentIntent(pendingIntent)
        			.build();
        	
        	// Overwrites any flags from the builder with auto-cancel, so tapping the notification
        	// removes it.
        	notification.flags = Notification.FLAG_AUTO_CANCEL;
        	
        	// The id is fixed at R.string.app_name, so each new push replaces the one still
        	// showing.
        	nm.notify(R.string.app_name, notification);
        }
    }
    
    /**
     * Has an empty body, so unregister and error events have no visible effect.
     */
    private void sendMessage(String message) {
    }

}
