/*
 * Uploads the photos listed in a shared static list to Twitter, each with its comment, and reports
 * progress in a notification. onCreate loads the Twitter credentials and checks for a stored
 * access token. Each start command runs a background thread that shows the notification, starts
 * the upload worker and waits on a CountDownLatch sized to the list, which the worker counts down
 * once per photo outcome. When the latch opens, a toast is posted to the main thread, chosen by
 * the shared error flag, and the service stops. Upload attempts that fail with non-Twitter
 * exceptions are retried, up to three attempts per photo.
 */
package com.privinex.piqup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cf.twitter.android.TwitterConnect;
import com.privinex.piqup.R;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.mixi.ImgCmtInfo;
import com.privinex.piqup.mixi.SnsUploadBasic;
import com.privinex.piqup.mixi.mixi_Statics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.Authorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class UploadTwitterService extends Service {

	
	/**
	 * Built once in onCreate and reused by every showNotification call, so each update overwrites
	 * the same views.
	 */
	private RemoteViews contentView;
    private NotificationManager mNM;
    private static final int NOTIFICATION_ID = R.string.photo_uploading;

    private Resources res;
	private ContentResolver cr;
	private TwitterConnect mTwitterConnect;
	private boolean isTwitterConnect;
	private SnsUtil tUtil;
	/**
	 * Replaced on each run and shared with the worker thread, which must count it down once per
	 * photo before the waiting thread can finish.
	 */
	private CountDownLatch countdown;

	
	/**
	 * Holds the list reference taken at construction; each entry's id is used as an image file
	 * path and its comment as the tweet text.
	 */
	private ArrayList<ImgCmtInfo> checkID = mixi_Statics.imgCmtList;

    private int finishNum;
    /**
     * Set by the worker when any photo fails; read after the latch opens to choose between the
     * success and error toasts.
     */
    private boolean errFlg = false;

	
	@Override
	public void onCreate() {
		// 通知バーを表示する為のオブジェクト
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		cr = getContentResolver();
		res = getResources();
		
		tUtil = new SnsUtil(this);
		
		mTwitterConnect = TwitterConnect.getInstance();
		
		HashMap<String,String> tInfo = tUtil.getAPIInfo(3); // 3: Twitter
        
        mTwitterConnect.setBasicInfo(tInfo.get("appId"), tInfo.get("appName"), tInfo.get("consumerKey"), tInfo.get("consumerSecret"));
		mTwitterConnect.setContext(this);
		
		// Read only here, so a token stored after the service is created is not seen until it is
		// recreated.
		isTwitterConnect = mTwitterConnect.isExistAccessToken();
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart after the process died brings no intent and no photo list: nothing to upload.
		if (intent == null) {
			stopSelf(startId);
			return START_STICKY_COMPATIBILITY;
		}
		// stopSelf(int) only stops the service if this is still the latest start id, so a newer
		// start keeps it alive.
		final int currentID = startId;
		
		// Created on the thread that calls onStartCommand, so the toast below runs there rather
		// than on the background thread.
		final Handler mHandler = new Handler();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// Locking the service instance makes overlapping start commands run their upload
				// batches one after another, since they share countdown, finishNum and errFlg.
				synchronized (UploadTwitterService.this) {
				int size = checkID.size();
				showNotification(res.getString(R.string.photo_uploading), size, 0);

				// With an empty list the count is zero and await returns at once.
				countdown = new CountDownLatch(size);
				
				new Thread(twitterRun).start();
				
                try {
                    countdown.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                    	if (errFlg == false) {
                    		Toast.makeText(getApplicationContext(), getString(R.string.tw_toast), Toast.LENGTH_LONG).show();
                    	} else {
                    		Toast.makeText(getApplicationContext(), getString(R.string.error_tw_toast2), Toast.LENGTH_LONG).show();                    		
                    	}
                    }
                    
                });
                showNotification(res.getString(R.string.tw_toast),0,100);
                // The final notification with zero remaining is replaced or removed when onDestroy
                // cancels the same id.
                stopSelf(currentID);
				}
			}
		}).start();
		
		return START_STICKY_COMPATIBILITY;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onDestroy() {
        // Same id that showNotification posts under, so stopping the service clears the progress
        // notification.
        mNM.cancel(R.string.photo_uploading);
		super.onDestroy();
	}
	
	
	public class UploadTwitterBinder extends Binder {
		UploadTwitterService getService() {
			return UploadTwitterService.this;
		}
	}

	
	// Twitterに画像を投稿する為のスレッド
	private Runnable twitterRun = new Runnable(){
		
		public void run() {
			// Reset per batch because it drives both the remaining count and the percentage.
			finishNum = 0;
			int photoNum = checkID.size();
							
			Iterator<ImgCmtInfo> it = checkID.iterator();
				
			String comment = "";
			String hashtag = " #piqup";
			File img;
			String oldkeepAlive;
			
			// Each outcome (posted, file missing, TwitterException, or third failed attempt)
			// counts the latch down once and advances finishNum.
			while(it.hasNext()){
				Message msg = new Message();
				msg.what = 2;
				ImgCmtInfo spinfo = it.next();
				comment = spinfo.comment;
				// The id field is treated as a filesystem path to the image.
				img = new File(spinfo.id);

				if(isTwitterConnect){
						
					try {
	
						// The TwitPic uploader is built from the Twitter client's own
						// authorization plus the TwitPic API key from resources.
						Twitter mTwitter = mTwitterConnect.getClient();
						Authorization oauth = mTwitter.getAuthorization();
							
						String twitPicAPIKey = res.getString(R.string.twitpic_api_key);
						ConfigurationBuilder confBuilder = new ConfigurationBuilder();
						confBuilder.setMediaProviderAPIKey(twitPicAPIKey);
						Configuration conf = confBuilder.build();
						ImageUploadFactory imgFactory = new ImageUploadFactory(conf);
						ImageUpload imgUpload = imgFactory.getInstance(MediaProvider.TWITPIC, oauth);
						// Keep-alive is switched off for the image upload and the previous value
						// is put back before the status update is sent.
						oldkeepAlive = System.getProperty("http.keepAlive");
						System.setProperty("http.keepAlive", "false");

	
						if(img.exists()){
							// The tweet is the comment, a space, the string returned by the
							// upload, then the hashtag, e.g. "Lunch " + result + " #piqup".
							String tweet = comment + " " + imgUpload.upload(img) + hashtag;
							System.setProperty("http.keepAlive", oldkeepAlive);
							mTwitter.updateStatus(tweet);
							countdown.countDown();
							// Integer division happens first: with 3 photos, 100/3 = 33, so
							// successive updates show 2, 1, 0 remaining at 33, 66, 99 percent;
							// only the final notification shows 100.
							showNotification(res.getString(R.string.photo_uploading), photoNum-(++finishNum), 100/photoNum*finishNum);
						}else{
							Log.e("TwitterPost","Twitter UploadImage not found!");
							countdown.countDown();
							showNotification(res.getString(R.string.photo_uploading), photoNum-(++finishNum), 100/photoNum*finishNum);
							errFlg = true;
						}
					}catch (TwitterException e) {
						e.printStackTrace();
						countdown.countDown();
						showNotification(res.getString(R.string.photo_uploading), photoNum-(++finishNum), 100/photoNum*finishNum);
						errFlg = true;
					}catch (Exception e){
						e.printStackTrace();
						Log.e("TwitterPost","First Post. Could not be posted on twitter!");
						try {
							
							Twitter mTwitter = mTwitterConnect.getClient();
							Authorization oauth = mTwitter.getAuthorization();

							String twitPicAPIKey = res.getString(R.string.twitpic_api_key);
							ConfigurationBuilder confBuilder = new ConfigurationBuilder();
							confBuilder.setMediaProviderAPIKey(twitPicAPIKey);
							Configuration conf = confBuilder.build();
							ImageUploadFactory imgFactory = new ImageUploadFactory(conf);
							ImageUpload imgUpload = imgFactory.getInstance(MediaProvider.TWITPIC, oauth);
							oldkeepAlive = System.getProperty("http.keepAlive");
							System.setProperty("http.keepAlive", "false");

							if(img.exists()){
								String tweet = comment + " " + imgUpload.upload(img) + hashtag;
								System.setProperty("http.keepAlive", oldkeepAlive);
								mTwitter.updateStatus(tweet);
								countdown.countDown();
								showNotification(res.getString(R.string.photo_uploading), photoNum-(++finishNum), 100/photoNum*finishNum);
							}else{
								Log.e("TwitterPost","Twitter UploadImage not found!");
								countdown.countDown();
								showNotification(res.getString(R.string.photo_uploading), photoNum-(++finishNum), 100/photoNum*finishNum);
								errFlg = true;
							}
						}catch (TwitterException e2) {
							e2.printStackTrace();
							countdown.countDown();
							showNotification(res.getString(R.string.photo_uploading), photoNum-(++finishNum), 100/photoNum*finishNum);
							errFlg = true;
						}catch (Exception e2) {
							e2.printStackTrace();
							Log.e("TwitterPost","Retry Second Post. Could not be posted on twitter!");
							try {
								
								Twitter mTwitter = mTwitterConnect.getClient();
								Authorization oauth = mTwitter.getAuthorization();

								String twitPicAPIKey = res.getString(R.string.twitpic_api_key);
								ConfigurationBuilder confBuilder = new ConfigurationBuilder();
								confBuilder.setMediaProviderAPIKey(twitPicAPIKey);
								Configuration conf = confBuilder.build();
								ImageUploadFactory imgFactory = new ImageUploadFactory(conf);
								ImageUpload imgUpload = imgFactory.getInstance(MediaProvider.TWITPIC, oauth);
								oldkeepAlive = System.getProperty("http.keepAlive");
								System.setProperty("http.keepAlive", "false");
	
								if(img.exists()){
									String tweet = comment + " " + imgUpload.upload(img) + hashtag;
									System.setProperty("http.keepAlive", oldkeepAlive);
									mTwitter.updateStatus(tweet);
									countdown.countDown();
									showNotification(res.getString(R.string.photo_uploading), photoNum-(++finishNum), 100/photoNum*finishNum);
								}else{
									Log.e("TwitterPost","Twitter UploadImage not found!");
									countdown.countDown();
									showNotification(res.getString(R.string.photo_uploading), photoNum-(++finishNum), 100/photoNum*finishNum);
									errFlg = true;
								}
							}catch (TwitterException e3) {
								e3.printStackTrace();
								countdown.countDown();
								showNotification(res.getString(R.string.photo_uploading), photoNum-(++finishNum), 100/photoNum*finishNum);
								errFlg = true;
							}catch (Exception e3) {
								e3.printStackTrace();
								Log.e("TwitterPost","Retry Third Post. Could not be posted on twitter!");
								countdown.countDown();
								showNotification(res.getString(R.string.photo_uploading), photoNum-(++finishNum), 100/photoNum*finishNum);
								errFlg = true;
							}
						}
					}
				}
			}
		}
	};	

    /**
     *通知バーにメッセージを表示 
     */
    private void showNotification(CharSequence text, int photoNum, int progressNum) {
        // 表示するメッセージ
        Notification notification = new Notification(R.drawable.dialog_tw, text, System.currentTimeMillis());

        // 通知バーからメッセージを選択した時の処理を指定
        Intent snsIntent = new Intent(this, SnsUploadBasic.class);
        // Request code 0 and flags 0 give a PendingIntent that opens SnsUploadBasic when the
        // notification is tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, snsIntent, 0);
        
        // 通知バーに表示するメッセージをセット
        notification.setLatestEventInfo(this, getText(R.string.mixi_appName), text, contentIntent);
        notification.contentIntent = contentIntent;
        //contentView更新(上記setLatestEventInfoでcontentViewなくなる)
        notification.contentView = contentView;
        // Set after setLatestEventInfo, because that call replaces contentView and the custom
        // layout must be put back.
        notification.contentView.setImageViewResource(R.id.ntf_img, R.drawable.dialog_tw);
        notification.contentView.setTextViewText(R.id.ntf_msg, text);
        // photoNum here is the count of photos still waiting, not the batch size.
        notification.contentView.setTextViewText(R.id.status_text, "残"+photoNum+"枚");
        // The maximum is 100, so progressNum is a percentage.
        notification.contentView.setProgressBar(R.id.status_progress, 100, progressNum, true);
        // 通知バーにメッセージを表示
        mNM.notify(R.string.photo_uploading, notification);
    }

	
}
