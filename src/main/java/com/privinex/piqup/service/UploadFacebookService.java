/*
 * Uploads each photo in a shared image-comment list to a Facebook album as one request per photo,
 * and shows progress in a single ongoing notification. onStartCommand reads the album id from the
 * intent. A coordinator thread then sizes a CountDownLatch to the list length, starts facebookRun
 * on another thread and waits on the latch. facebookRun compresses each photo's thumbnail to JPEG
 * and sends it through AsyncFacebookRunner; each callback that counts the latch down also bumps
 * finishNum and refreshes the notification, and failures set errFlg. Once the latch opens, the
 * coordinator shows a success or error toast, marks the notification complete and stops the
 * service for that start id.
 */
package com.privinex.piqup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.mixi.ImgCmtInfo;
import com.privinex.piqup.mixi.SnsUploadBasic;
import com.privinex.piqup.mixi.mixi_Statics;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFacebookService extends Service {

    private NotificationManager mNM;
    /**
     * The id is a string resource id, and onDestroy cancels with that same resource id, so the
     * cancel removes the notification that showNotification posts.
     */
    private static final int NOTIFICATION_ID = R.string.photo_uploading;
    private Facebook mFacebookConnect;
    /**
     * Sent as "aid" with every request; it is set per start command and read by facebookRun, so a
     * later start changes it for requests built after that point.
     */
    private String albumId;
    /**
     * Built once in onCreate and reused by every showNotification call, which updates its views in
     * place before each notify.
     */
    private RemoteViews contentView;

    private ContentResolver cr;
    /**
     * Replaced at each start command; the loop and the callbacks count down whichever latch this
     * field holds when they run.
     */
    private CountDownLatch countdown;
    private Toast fbToast;
    private Toast fbErrToast;

    @Override
    public void onCreate() {
        me = this;
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        cr = getContentResolver();
        mFacebookConnect = Facebook.getInstance();
        // The app id is set on the instance before any request is built with it.
        mFacebookConnect.setAppId(getString(R.string.facebook_appId));
        // Both toasts are created here on the main thread, so the coordinator thread only has to
        // call show.
        fbToast = Toast.makeText(this, getString(R.string.fb_toast),
                Toast.LENGTH_LONG);
        fbErrToast = Toast.makeText(this, R.string.error_fb_toast2,
                Toast.LENGTH_LONG);
        contentView = new RemoteViews(getApplicationContext().getPackageName(),
                R.layout.notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A restart after the process died brings no intent and no photo list: nothing to upload.
        if (intent == null) {
            stopSelf(startId);
            return Service.START_STICKY_COMPATIBILITY;
        }
        // If the intent carries no "ALBUM" bundle, getString throws NullPointerException, which is
        // swallowed; albumId then keeps its value from an earlier start, or null on the first one.
        Bundle ablum = intent.getBundleExtra("ALBUM");
        try {
            albumId = ablum.getString("ALBUMID");
        } catch (NullPointerException e) {
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                // An empty list gives a latch of zero, so await returns at once and the success
                // path runs without sending any request.
                int photoNum = checkID.size();
                showNotification(getResources().getString(R.string.photo_uploading), photoNum, 0);
                // The latch must be stored before facebookRun starts, because its loop and
                // callbacks count down this field.
                countdown = new CountDownLatch(photoNum);
                new Thread(facebookRun).start();
                try {
                    // Blocks only this coordinator thread until the skip path or a request
                    // callback has counted down for the photos in the list.
                    countdown.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!errFlg) {
                    fbToast.show();
                } else {
                    // This toast is shown from a plain background thread that has no Looper.
                    // fbErrToast was built in onCreate on the main thread.
                    fbErrToast.show();
                }
                // Final state: zero photos remaining and progress at 100.
                showNotification(getResources().getString(R.string.fb_toast), 0, 100);
                // stopSelf with this startId stops the service only if no newer start command has
                // arrived since.
                stopSelf(startId);
            }
        }).start();
        return Service.START_STICKY_COMPATIBILITY;
    }

    // 保存するImageIDを格納
    private ArrayList<ImgCmtInfo> checkID = mixi_Statics.imgCmtList;
    /**
     * Set true by any failure path and read by the coordinator once the latch opens; nothing here
     * sets it back to false.
     */
    private boolean errFlg = false;

    /**
     * Count of photos answered by a callback; reset to 0 at the start of each run and
     * pre-incremented before the progress is computed.
     */
    private int finishNum;

    // Facebook
    private Runnable facebookRun = new Runnable() {

        // Runs on its own thread and walks checkID once, preparing and sending one upload per
        // entry without waiting for earlier answers.
        @Override
        public void run() {
            final int photoNum;

            finishNum = 0;
            // photoNum is final so the callbacks can use it, and it is never 0 inside them because
            // an empty list never enters the loop.
            photoNum = checkID.size();
            for (ImgCmtInfo imgCmtInfo : checkID) {
                final Message msg = new Message();
                msg.what = 1;
                final String comment = imgCmtInfo.comment;
                ByteArrayOutputStream baos = null;
                baos = new ByteArrayOutputStream();
                Bitmap thum = Util.getThumbnail(imgCmtInfo.id, 1);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                try {
                    // On NullPointerException the thread waits 100 ms and calls compress on the
                    // same thum again; if that throws too, the photo counts down, sets errFlg and
                    // is skipped without a request.
                    thum.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                } catch (NullPointerException e) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                    }
                    try {
                        thum.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    } catch (NullPointerException e2) {
                        countdown.countDown();
                        errFlg = true;
                        continue;
                    }
                }

                // AsyncFacebookRunner.request runs the call on its own thread and returns at once,
                // so the loop sends all uploads back to back and results arrive later through the
                // listener.
                AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(
                        mFacebookConnect);
                Bundle params = new Bundle();
                // Parameters for the REST method photos.upload: the JPEG bytes, the entry's
                // comment as caption and the album id.
                params.putString("method", "photos.upload");
                params.putByteArray("picture", baos.toByteArray());
                params.putString("caption", comment);
                params.putString("aid", albumId);
                mAsyncRunner.request(null, params, "POST",
                        new AsyncFacebookRunner.RequestListener() {

                            @Override
                            public void onMalformedURLException(
                                    MalformedURLException e, Object state) {
                                Log.e("postPhoto4", e.getMessage());
                                countdown.countDown();
                                // Worked example: with photoNum 3, integer division makes 100 / 3
                                // equal 33, so the bar reads 33, 66, 99 after each answer while
                                // the remaining count drops 2, 1, 0.
                                showNotification(getResources().getString(R.string.photo_uploading), photoNum - ++finishNum, 100 / photoNum * finishNum);
                                errFlg = true;
                            }

                            @Override
                            public void onIOException(IOException e,
                                    Object state) {
                                Log.e("postPhoto2", e.getMessage());
                                countdown.countDown();
                                showNotification(getResources().getString(R.string.photo_uploading), photoNum - ++finishNum, 100 / photoNum * finishNum);
                                errFlg = true;
                            }

                            @Override
                            public void onFileNotFoundException(
                                    FileNotFoundException e, Object state) {
                                Log.e("postPhoto3", e.getMessage());
                                countdown.countDown();
                                showNotification(getResources().getString(R.string.photo_uploading), photoNum - ++finishNum, 100 / photoNum * finishNum);
                                errFlg = true;
                            }

                            @Override
                            public void onFacebookError(
                                    FacebookError e, Object state) {
                                Log.e("postPhoto5", e.getMessage());
                                countdown.countDown();
                                showNotification(getResources().getString(R.string.photo_uploading), photoNum - ++finishNum, 100 / photoNum * finishNum);
                                errFlg = true;
                            }

                            @Override
                            public void onComplete(String response,
                                    Object state) {

                                // Success needs a JSON response with "object_id"; a response that
                                // is not JSON or lacks that key lands in the catch, which counts
                                // down and flags an error like the other failures.
                                try {
                                    JSONObject obj = new JSONObject(
                                            response);
                                    Log.e("postPhoto", response);
                                    final String photoID =
                                            obj.getString("object_id");
                                    Log.e("postPhoto", photoID);
                                    countdown.countDown();
                                    showNotification(getResources().getString(R.string.photo_uploading), photoNum - ++finishNum, 100 / photoNum * finishNum);
                                } catch (JSONException e) {
                                    Log.e("postPhoto1", e.getMessage());
                                    e.printStackTrace();
                                    countdown.countDown();
                                    showNotification(getResources().getString(R.string.photo_uploading), photoNum - ++finishNum, 100 / photoNum * finishNum);
                                    errFlg = true;
                                }
                            }

                            @Override
                            public void onTimeOutException(
                                    SocketTimeoutException e, Object state)
                            {}
                        }, null);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Removes the progress notification when the service stops.
        mNM.cancel(R.string.photo_uploading);
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Rebuilds and reposts the one notification under NOTIFICATION_ID: text goes to the ticker and
     * the custom message view, photoNum is the remaining count in the status text, and progress is
     * out of 100. It is called from the coordinator thread and from request callback threads.
     */
    private void showNotification(CharSequence text, int photoNum, int progress) {
        int icon = R.drawable.facebook_icon;
        CharSequence tickerText = text;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);

        Context context = UploadFacebookService.this;
        CharSequence contentTitle = getText(R.string.mixi_appName);
        CharSequence contentText = tickerText;
        Intent notificationIntent = new Intent(this, SnsUploadBasic.class);
        // Tapping the notification opens SnsUploadBasic.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        notification.contentIntent = contentIntent;
        // The custom view set here is what the notification displays, with the Facebook icon,
        // message, remaining count and progress bar.
        notification.contentView = contentView;
        notification.contentView.setImageViewResource(R.id.ntf_img, R.drawable.facebook_icn);
        notification.contentView.setTextViewText(R.id.ntf_msg, tickerText);
        notification.contentView.setTextViewText(R.id.status_text, "残" + photoNum + "枚");
        notification.contentView.setProgressBar(R.id.status_progress, 100, progress, true);

        mNM.notify(NOTIFICATION_ID, notification);
    }

    public class UploadFacebookBinder extends Binder {
        UploadFacebookService getService() {
            return UploadFacebookService.this;
        }
    }

    private Context me;
}
