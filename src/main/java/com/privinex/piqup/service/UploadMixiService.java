/*
 * Posts each entry of the shared image-comment list to mixi as a voice post with its comment and
 * image id, and shows progress in one ongoing notification. onCreate configures the MixiConnect
 * instance with keys from SnsUtil.getAPIInfo(2). Each start command launches a coordinator thread
 * that, while holding the service's monitor, sizes a CountDownLatch to the list, starts mixiRun
 * and waits. mixiRun tries each post up to three times, checking the refresh token before every
 * try, and every path through an entry counts the latch down. The coordinator then posts a result
 * toast to the main thread through a Handler, marks the notification complete and stops itself for
 * that start id.
 */
package com.privinex.piqup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cf.mixi.android.MixiConnect;
import com.cf.mixi.android.VoiceHandler;
import com.privinex.piqup.R;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.mixi.ImgCmtInfo;
import com.privinex.piqup.mixi.SnsUploadBasic;
import com.privinex.piqup.mixi.mixi_Statics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class UploadMixiService extends Service {

    private NotificationManager mNM;
    private static final int NOTIFICATION_ID = R.string.photo_uploading;
    private ContentResolver cr;
    private CountDownLatch countdown;
    private SnsUtil tUtil;
    private MixiConnect mixiConnect;
    /**
     * Written at each attempt in mixiRun; it holds the result of the latest token check.
     */
    private boolean isMixiConnect;
    private RemoteViews contentView;

    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        cr = getContentResolver();
        tUtil = new SnsUtil(UploadMixiService.this);
        mixiConnect = MixiConnect.getInstance();
        // The map must hold appId, appName, consumerKey and consumerSecret; a missing key passes
        // null to setBasicInfo.
        HashMap<String, String> mixiKey = tUtil.getAPIInfo(2);
        mixiConnect.setBasicInfo(mixiKey.get("appId"), mixiKey.get("appName"),
                mixiKey.get("consumerKey"), mixiKey.get("consumerSecret"));
        mixiConnect.setContext(UploadMixiService.this);
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A restart after the process died brings no intent and no photo list: nothing to upload.
        if (intent == null) {
            stopSelf(startId);
            return Service.START_STICKY_COMPATIBILITY;
        }
        // onStartCommand runs on the main thread, so this Handler posts to the main looper; that
        // is why the toasts are built inside hdl.post and not on the coordinator thread.
        final Handler hdl = new Handler();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Holding the service monitor for the whole batch makes a later start command's
                // coordinator wait here, so a new latch is not installed while an earlier batch is
                // still counting down.
                synchronized (UploadMixiService.this) {
                int photoNum = checkID.size();
                showNotification(getResources().getString(R.string.photo_uploading), photoNum, 0);
                // An empty list gives a zero latch, so await returns at once and no post is made.
                countdown = new CountDownLatch(photoNum);
                new Thread(mixiRun).start();
                try {
                    // Waits until mixiRun has counted down for every entry in the list.
                    countdown.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                hdl.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!errFlg) {
                            Toast.makeText(getApplicationContext(),
                                           getString(R.string.mixi_toast),
                                           Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                           R.string.error_tw_toast2,
                                           Toast.LENGTH_LONG).show();
                        }

                    }
                });
                // Final state: zero remaining and progress at 100.
                showNotification(getResources().getString(R.string.mixi_toast), 0, 100);
                // Stops the service only if this is the latest start id.
                stopSelf(startId);
                }
            }
        }).start();

        return Service.START_STICKY_COMPATIBILITY;
    }

    // 保存するImageIDを格納
    private ArrayList<ImgCmtInfo> checkID = mixi_Statics.imgCmtList;
    /**
     * Set by any failed entry and read by the coordinator to pick the error toast; nothing here
     * resets it.
     */
    private boolean errFlg = false;

    private Runnable mixiRun = new Runnable() {

        @Override
        public void run() {
            int photoNum;
            final Message msg = new Message();
            msg.what = 3;
            // finishNum restarts at 0 for each batch and is pre-incremented for each entry before
            // the progress is computed.
            finishNum = 0;
            photoNum = checkID.size();

            for (ImgCmtInfo imgCmtInfo : checkID) {
                final String comment = imgCmtInfo.comment;
                try {
                    // The token is taken as usable if a refresh token exists or is valid; when
                    // neither holds, the else branch counts the entry as failed without posting,
                    // and since it throws nothing, no retry follows.
                    isMixiConnect = (mixiConnect.isExistRefreshToken())
                    || (mixiConnect.isValidRefreshToken());
                    if (isMixiConnect) {
                        VoiceHandler vHandler = mixiConnect.getVoiceInstance();
                        vHandler.postVoice(comment, imgCmtInfo.id);
                        countdown.countDown();
                        // Worked example: with photoNum 4, 100 / 4 is 25, so the bar reads 25, 50,
                        // 75, 100 and the remaining count reads 3, 2, 1, 0.
                        showNotification(getResources().getString(R.string.photo_uploading), photoNum - ++finishNum, 100 / photoNum * finishNum);
                    } else {
                        Log.e("MixiVoicePost", "Can not confirm token.");
                        // TODO Toast.
                        countdown.countDown();
                        showNotification(getResources().getString(R.string.photo_uploading), photoNum - ++finishNum, 100 / photoNum * finishNum);
                        errFlg = true;
                    }
                } catch (Exception e) {
                    // An exception from the first attempt leads to this second identical attempt,
                    // which checks the token again before posting.
                    try {
                        isMixiConnect = (mixiConnect.isExistRefreshToken())
                        || (mixiConnect.isValidRefreshToken());
                        if (isMixiConnect) {
                            VoiceHandler vHandler = mixiConnect.getVoiceInstance();
                            vHandler.postVoice(comment, imgCmtInfo.id);
                            countdown.countDown();
                            showNotification(getResources().getString(R.string.photo_uploading), photoNum - ++finishNum, 100 / photoNum * finishNum);
                        } else {
                            Log.e("MixiVoicePost", "Retry Second Post. Can not confirm token.");
                            // TODO Toast.
                            countdown.countDown();
                            showNotification(getResources().getString(R.string.photo_uploading), photoNum - ++finishNum, 100 / photoNum * finishNum);
                            errFlg = true;
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // Third and last attempt; if it throws too, the outer catch counts the
                        // entry down and flags an error without posting.
                        try {
                            isMixiConnect = (mixiConnect.isExistRefreshToken())
                            || (mixiConnect.isValidRefreshToken());
                            if (isMixiConnect) {
                                VoiceHandler vHandler = mixiConnect.getVoiceInstance();
                                vHandler.postVoice(comment, imgCmtInfo.id);
                                countdown.countDown();
                                showNotification(getResources().getString(R.string.photo_uploading), photoNum - ++finishNum, 100 / photoNum * finishNum);
                            } else {
                                Log.e("MixiVoicePost",
                                "Retry Third Post. Can not confirm token.");
                                // TODO Toast.
                                countdown.countDown();
                                showNotification(getResources().getString(R.string.photo_uploading), photoNum - ++finishNum, 100 / photoNum * finishNum);
                                errFlg = true;
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            Log.e("MixiVoicePost",
                            "Retry Third Post. Invaild token Error!");
                            // TODO Toast.
                            countdown.countDown();
                            showNotification(getResources().getString(R.string.photo_uploading), photoNum - ++finishNum, 100 / photoNum * finishNum);
                            errFlg = true;
                        }
                    }
                }
            }
        }
    };

    /**
     * Shared by every branch of mixiRun, and reset to 0 at the start of each batch.
     */
    private int finishNum;

    @Override
    public void onDestroy() {
        // Cancel the persistent notification.
        mNM.cancel(R.string.photo_uploading);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Same layout as the Facebook service but with the mixi icon; photoNum is the remaining count
     * shown in the status text, and progress is out of 100.
     */
    private void showNotification(CharSequence text, int photoNum, int progress) {
        int icon = R.drawable.mixi_icn;
        CharSequence tickerText = text;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);

        Context context = UploadMixiService.this;
        CharSequence contentTitle = getText(R.string.mixi_appName);
        CharSequence contentText = tickerText;
        Intent notificationIntent = new Intent(this, SnsUploadBasic.class);
        // Tapping the notification opens SnsUploadBasic.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        notification.contentIntent = contentIntent;
        notification.contentView = contentView;
        notification.contentView.setImageViewResource(R.id.ntf_img, R.drawable.mixi_icn);
        notification.contentView.setTextViewText(R.id.ntf_msg, tickerText);
        notification.contentView.setTextViewText(R.id.status_text, "残"+ photoNum + "枚");
        notification.contentView.setProgressBar(R.id.status_progress, 100, progress, true);

        mNM.notify(NOTIFICATION_ID, notification);
    }

    public class UploadMixiBinder extends Binder {
        UploadMixiService getService() {
            return UploadMixiService.this;
        }
    }
}
