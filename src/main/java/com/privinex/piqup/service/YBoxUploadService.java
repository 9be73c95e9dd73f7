/*
 * Runs a started Android service that either checks the remote box account's status or backs up
 * album folders to it, each on its own worker thread. It reports outcomes to the rest of the app
 * as broadcasts whose actions are the YBOX_ string constants. onStart picks the path from the
 * CHECK_ONLY extra. Both paths query YBoxAPIManager.getUserInfo after a token refresh through
 * YahooBoxManager, and both end with stopSelf, so onDestroy then resets the shared static progress
 * fields. During a backup, notifyUpload replaces the foreground notification at most once per
 * SERVICE_NOTIFY_INTERVAL, and the album loop reads service_alive so that a destroyed service
 * stops between albums.
 */
package com.privinex.piqup.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;
import android.widget.Toast;

import com.cf.yahoo.android.box.YBoxAPIManager;
import com.cf.yahoo.android.box.xmldata.User;
import com.cf.yahoo.android.yconnect.YahooConnect;
import com.privinex.piqup.PiqupApplication;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.common.FlurryWrapper;
import com.privinex.piqup.manager.YahooBoxManager;
import com.privinex.piqup.mixi.mixi_Setting2;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YBoxUploadService extends Service {
	/**
	 * Static so other classes can poll progress without binding. It is set true on every start and
	 * reset, together with the three fields below, in onDestroy; the upload loop checks it before
	 * each album.
	 */
	static public boolean service_alive = false;
	static public String mod_album_name = "";
	static public int mod_file_total = 0;
	static public int mod_file_now = 0;
	
	/**
	 * Extra key: a start intent carrying true under it runs loginCheck only, and any other start
	 * runs a full upload.
	 */
	static public final String CHECK_ONLY = "checkonly";
	  
	Context app_context = null;
	/**
	 * Shared database handle from PiqupApplication, passed to the YahooBoxManager sync calls.
	 */
	SQLiteDatabase db = null;

	@Override
	public void onCreate() {
		super.onCreate();
		
		System.out.println("####### service onCreate() process:" + android.os.Process.myPid() + " task:" + android.os.Process.myTid());
		
		PiqupApplication app = (PiqupApplication) getApplication();
		db = app.getDB();
		
		app_context = getApplicationContext();
	}
	
	@Override
	public void onStart(Intent intent, int startId){
		try{
    		super.onStart(intent, startId);
    		
    		service_alive = true;
    		
    		// With no extras, b is null and the start falls through to upload(). A null intent
    		// throws here and the catch only prints it, so no work starts but service_alive stays
    		// true.
    		Bundle b = intent.getExtras();
    		
    		if(b != null && b.getBoolean(CHECK_ONLY) == true){
    			loginCheck();
    		}else{
    			upload();
    		}	
		}catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	public void onDestroy() {
	    super.onDestroy();
	    
	    service_alive = false;
	    mod_album_name = "";
	    mod_file_total = 0;
	    mod_file_now = 0;
	}
	
	@Override
	public void onRebind(Intent intent){
		Toast toast = Toast.makeText(
				getApplicationContext(),
	            "onRebind()", 
	            Toast.LENGTH_SHORT);        

		toast.show();
	}

	@Override
	public boolean onUnbind(Intent intent){
		Toast toast = Toast.makeText(
				getApplicationContext(),
	            "onUnbind()", 
	            Toast.LENGTH_SHORT);        
	        
		toast.show();
	  
		// Returning true makes the system call onRebind, not onBind, when a client binds again
		// after all clients have unbound.
		return true;
	}
	
    /**
     * Gives local clients the service instance itself, so they can call loginCheck or upload
     * directly.
     */
    public class YBoxUploadBinder extends Binder {
    	public YBoxUploadService getService() {
      		return YBoxUploadService.this;
    	}
    }
	  
    @Override
	public IBinder onBind(Intent intent){
    	return new YBoxUploadBinder();
	}
	      
    /**
     * Broadcast actions; the status strings returned by syncDirs and syncFiles are compared with
     * these values and rebroadcast as they are, so the text must match exactly.
     */
    static public final String YBOX_UPLOAD_COMPLETE         	= "YBOX_UPLOAD_COMPLETE";
    static public final String YBOX_CONNECTION_ERROR        	= "YBOX_CONNECTION_ERROR";
    static public final String YBOX_DIR_LIMIT_OVER          	= "YBOX_DIR_LIMIT_OVER";
    static public final String YBOX_QUOTA_OVER              	= "YBOX_QUOTA_OVER";
    static public final String YBOX_PART_FAILED             	= "YBOX_PART_FAILED";
    static public final String YBOX_NOT_MEMBER              	= "YBOX_NOT_MEMBER";
    static public final String YBOX_NOT_SERVICE_MEMBER      	= "YBOX_NOT_SERVICE_MEMBER";
    static public final String YBOX_REGIST_CHECK_OK 			= "YBOX_REGIST_CHECK_OK";
    static public final String YBOX_COMMUNICATION_ERROR 		= "YBOX_COMMUNICATION_ERROR";
    static public final String YBOX_LOGIN_ERROR					= "YBOX_LOGIN_ERROR";
    static public final String YBOX_RELOGIN	                	= "YBOX_RELOGIN";
    static public final String YBOX_PLEASE_RETRY	   			= "YBOX_PLEASE_RETRY";
  
    public void loginCheck(){
    	new Thread(new Runnable() {
            public void run() {
            	try {
            		
            		User y_user = YBoxAPIManager.getUserInfo(app_context);

                    // A null user gets one retry after a token refresh; a second null means the
                    // user must log in again.
                    if(y_user == null){
                    	// トークンのリフレッシュを試みる
                    	// トークンの期限が切れていることがある
                    	YahooBoxManager.refreshToken(app_context);
                    	y_user = YBoxAPIManager.getUserInfo(app_context);
                    }
                    
                    if(y_user == null){
                    	sendBroadcast(new Intent(YBOX_RELOGIN));
                    }else{
                    	// Checks run in order: status false, then suspended, then quota over, and
                    	// only the first match is broadcast. Quota over leaves the stored box
                    	// service state unchanged.
                    	if(y_user.service_status.toLowerCase().equals("false")){
                    		YahooConnect.setBoxServiceState(getApplicationContext(), false);
                    		sendBroadcast(new Intent(YBOX_NOT_MEMBER));
                    	}else if(y_user.service_suspend.toLowerCase().equals("true")){
                    		YahooConnect.setBoxServiceState(getApplicationContext(), false);
                    		sendBroadcast(new Intent(YBOX_NOT_SERVICE_MEMBER));
    	                }else if(y_user.quota_over.toLowerCase().equals("true")){
    	                    sendBroadcast(new Intent(YBOX_QUOTA_OVER));
    	                }
    					else{
    	                    YahooConnect.setBoxServiceState(getApplicationContext(), true);
    	                    sendBroadcast(new Intent(YBOX_REGIST_CHECK_OK));
    	                }
                    }
                } catch(IOException e){
                	// Only IOException becomes a connection-error broadcast; other exceptions end
                	// the thread with no broadcast, though the finally still stops the service.
                	sendBroadcast(new Intent(YBOX_CONNECTION_ERROR));
                } finally{
                	try {
    					stopSelf();
    				} catch (Throwable e) {
    					e.printStackTrace();
    				} 
                }
            }
        }).start();
    }
    
    /**
     * Minimum gap in milliseconds between two notifyUpload notifications.
     */
    static private final long SERVICE_NOTIFY_INTERVAL = 4000;
    static private long last_notify = 0;
    /**
     * Used both as the notification id and as the PendingIntent request code. It grows after each
     * notification and, being static, keeps counting across service instances in the same process.
     */
    static private int UPLOAD_ID = 1;
    
    public void upload(){
    	new Thread(new Runnable() {
            public void run() {
            	try {	
            		Map<String, String> paramMap = new HashMap<String, String>();
            		String strDeviceType = Util.getDeviceTypeName();
            		paramMap.put("DeviceName", strDeviceType);
            		// paramMap holds the device name for this start event and is reused for the
            		// normal-end event below.
            		FlurryWrapper.putData("CFLOG_YBOX_UPLOAD_START", paramMap);
            		FlurryWrapper.close(getApplicationContext());
            		
            		notifyUpload(getString(R.string.ybox_backup_prepare_title), getString(R.string.ybox_backup_prepare));
            		
            		// Unlike loginCheck, the token is refreshed before the first lookup, and a
            		// null user is not retried.
            		YahooBoxManager.refreshToken(getApplicationContext());
            		
            		User y_user = YBoxAPIManager.getUserInfo(app_context);
                    
                    if(y_user == null){
                    	sendBroadcast(new Intent(YBOX_RELOGIN));
                    	notifyUpload(getString(R.string.ybox_backup_login_error_title), getString(R.string.ybox_backup_login_error));
                    	return;
                    }else{
                    	if(y_user.service_status.toLowerCase().equals("false")){
                    		YahooConnect.setBoxServiceState(getApplicationContext(), false);
                    		sendBroadcast(new Intent(YBOX_NOT_MEMBER));
                    		notifyUpload(getString(R.string.ybox_backup_service_notyet), getString(R.string.ybox_backup_prepare));
                    		return;
                    	}else if(y_user.service_suspend.toLowerCase().equals("true")){
                    		YahooConnect.setBoxServiceState(getApplicationContext(), false);
                    		sendBroadcast(new Intent(YBOX_NOT_SERVICE_MEMBER));
                    		// A suspended account returns without posting a notification of its
                    		// own.
                    		return;
                    	}else if(y_user.quota_over.toLowerCase().equals("true")){
                    		sendBroadcast(new Intent(YBOX_QUOTA_OVER));
            				notifyUpload(getString(R.string.ybox_capa_over_title), getString(R.string.ybox_capa_over));
                    		return;
                    	}else{
                    		YahooConnect.setBoxServiceState(getApplicationContext(), true);
                    		
                    		// first is a status string and second is the list of album folders to
                    		// sync.
                    		Pair<String, List<com.cf.yahoo.android.box.xmldata.Object>> result = YahooBoxManager.syncDirs(app_context, db, y_user);
                    		
                    		boolean success = true;
                    		
                    		// A non-complete status or a null list broadcasts that status, skips
                    		// the album loop and sends no completion broadcast.
                    		if(!result.first.equals("YBOX_UPLOAD_COMPLETE") || result.second == null){
                    			sendBroadcast(new Intent(result.first));
                    			success = false;
                    		}
                			
                			if(success){
	                    		for(com.cf.yahoo.android.box.xmldata.Object album_dir : result.second){
	                    			String album_name = album_dir.name;
	                    			// Set before the alive check so that pollers see the album
	                    			// currently being handled.
	                    			mod_album_name = album_name;
	        	                	
	                    			// If onDestroy has already run, the loop stops, but success is
	                    			// still true, so the completion broadcast and notification
	                    			// below are still sent.
	                    			if(!service_alive){
	                    				break;
	                    			}
	                    			
	                    			notifyUpload("YahooBox[" + album_name +  "]" + getString(R.string.ybox_backup_album_start_title), getString(R.string.ybox_backup_album_start));
	                    			
	        	                	String mod_result = YahooBoxManager.syncFiles(app_context, db, y_user, album_dir);
	    
	        	                	if(!mod_result.equals("YBOX_UPLOAD_COMPLETE")){
	        	                		
	        	                		// Any non-complete album result first checks whether a
	        	                		// stored access token remains.
	        	                		Pair<String, String> stored_token = YahooConnect.getTokens(getApplicationContext());
	        	                		// When Util.checkStr rejects the stored token, the album's
	        	                		// result is broadcast and no further albums are tried.
	        	                		if(!Util.checkStr(stored_token.first)){
	        	                			notifyUpload(getString(R.string.ybox_backup_login_error_title), getString(R.string.ybox_backup_login_error));
	            	                		sendBroadcast(new Intent(mod_result));
	            	                		success = false;
	            	                		break;
	        	                		}
	        	                		
	        	                		// A folder-limit result only notifies and moves on to the
	        	                		// next album, so success stays true. Other unrecognised
	        	                		// results continue silently.
	        	                		if(mod_result.equals(YBOX_DIR_LIMIT_OVER)){
	        	                			notifyUpload("YahooBox[" + album_name +  "]" + getString(R.string.ybox_backup_album_over_1000_title), getString(R.string.ybox_backup_album_over_1000));
	        	                		}else if(mod_result.equals(YBOX_QUOTA_OVER)){
	        	                			notifyUpload(getString(R.string.ybox_backup_quota_over_title), getString(R.string.ybox_backup_album_over_1000));
	        	                			sendBroadcast(new Intent(YBOX_QUOTA_OVER));
	        	                			success = false;
	        	                			break;
	        	                		}
	        	                	}
	                    		}
                			}
                			
                    		if(success){
                    			sendBroadcast(new Intent(YBOX_UPLOAD_COMPLETE));
                    			notifyUpload(getString(R.string.ybox_backup_finish_title), getString(R.string.ybox_backup_finish));
                 				
                    			// 同期終了ログ
                    			FlurryWrapper.putData("CFLOG_YBOX_UPLOAD_NORMAL_END", paramMap);
                    			FlurryWrapper.close(getApplicationContext());
                    		}
                    		
	        	            // Recorded whenever the account checks pass, whether the sync
	        	            // succeeded, failed or was cut short.
	        	            YahooConnect.setLastBackupTime(app_context, System.currentTimeMillis());
                    	}
                    }
                } catch(IOException e){
                	e.printStackTrace();
                } catch (Exception e) {
					e.printStackTrace();
				} finally{
                	try {
    					stopSelf();
    				} catch (Throwable e) {
    					e.printStackTrace();
    				}
                }
            }
        }).start();
    }
    
    public void notifyUpload(String title, String msg){
		try {
			// Example: last_notify 1000 and now 2500 give _t 1500, so the call sleeps 2500 ms. On
			// the first call last_notify is 0, so it does not sleep. The sleep blocks the calling
			// worker thread.
			long _t = System.currentTimeMillis() - last_notify;
			if(_t < SERVICE_NOTIFY_INTERVAL){
				Thread.sleep(SERVICE_NOTIFY_INTERVAL - _t);
			}
			
			last_notify = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	// The previous foreground notification is removed because each new one is posted under a
    	// fresh UPLOAD_ID.
    	stopForeground(true);
    	
    	Context context = getApplicationContext();
    	
    	Intent intent = new Intent(context, mixi_Setting2.class);
    	intent.putExtra("YAHOOBOX_SERVICE_FLG", true);
    	
    	// FLAG_UPDATE_CURRENT together with the per-notification request code makes each
    	// notification's intent carry the current extras.
    	PendingIntent notify_intent = PendingIntent.getActivity(context, UPLOAD_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    	NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext());
    	
   		notification.setSmallIcon(R.drawable.noti_icon);
   		notification.setContentIntent(notify_intent);
   		notification.setTicker(title);
   		notification.setWhen(System.currentTimeMillis());
   		notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
   		notification.setContentTitle(title);
   		notification.setContentText(msg);
   		// Both tapping and dismissing the notification open mixi_Setting2 with
   		// YAHOOBOX_SERVICE_FLG set.
   		notification.setDeleteIntent(notify_intent);

   		startForeground(UPLOAD_ID, notification.getNotification());	
   		
   		// Incremented after posting, so the next call uses a new id and request code.
   		UPLOAD_ID ++;
    }
}
