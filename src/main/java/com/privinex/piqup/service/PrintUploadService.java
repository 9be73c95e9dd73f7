/*
 * Uploads JPEG files to a NetPrint print order in the background and reports progress through a
 * foreground notification. onStart reads the album id and flags from the start intent and clears
 * the saved order key unless the run continues an earlier one. upload() then runs a thread that
 * picks files, begins or resumes an order, posts each image, and either commits or broadcasts a
 * failure intent with the same extras so a receiver can restart the service with CONTINUE_FLG set.
 * Static fields hold the progress, the failed paths and the status, which the worker thread,
 * notifyUpload and the static cancel() share.
 */
package com.privinex.piqup.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.privinex.netprintjapan.NetPrint;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.PiqupApplication;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.mixi.mixi_Album_Directory3;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.mixi.mixi_Statics;
import com.privinex.piqup.photoprint.PrintPhoto;
import com.privinex.piqup.photoprint.SkeletonPopup;
import com.privinex.piqup.task.CFLog;

import java.util.ArrayList;
import java.util.List;

/**
 * プリントアップロード用サービス
 *  ...実行すると通知バーを表示
 */
public class PrintUploadService extends Service {

	/**
	 * Serves as both the notification id and the PendingIntent request code, and is incremented
	 * after every notification, so each notification gets a new id.
	 */
	private static int NOTIFICATION_INC_ID = 1;
	private static String table_name = "";
	private static String secret     = "";
	private static String tag        = "";
	/**
	 * Holds the last status set by the worker and is copied into each notification's tap intent
	 * under PRINT_SERVICE_STATUS.
	 */
	private static String print_service_status = "";

	public static final String PRINT_SERVICE_FAILED = "PRINT_SERVICE_FAILED";
	public static final String PRINT_SERVICE_ALL_FAILED = "PRINT_SERVICE_ALL_FAILED";
	public static final String PRINT_SERVICE_PAUSE = "PRINT_SERVICE_PART_FAILED";
	public static final String PRINT_SERVICE_UPLOADING = "PRINT_SERVICE_UPLOADING";
	public static final String PRINT_SERVICE_UPLOAD_COMPLETE = "PRINT_SERVICE_UPLOAD_COMPLETE";
	public static final String PRINT_SERVICE_STATUS = "PRINT_SERVICE_STATUS";
	public static final String CONTINUE_FLG = "CONTINUE_FLG";
	/**
	 * Holds the paths whose post failed. It is static, so it survives between service starts, and
	 * a continued run retries only these paths.
	 */
	public static List<String> failed_list = new ArrayList<String>();

	public  int mod_file_total = 0;
	public  int mod_file_now = 0;

	/**
	 * nowpos is the 1-based position of the image being posted and total is the JPEG count;
	 * notifications show them as "nowpos/total".
	 */
	private static int nowpos = 1;
	private static int total = 0;
	/**
	 * Set by cancel() and checked before each post in the first-pass loop only.
	 */
	private static boolean cancelFlg = false;
	/**
	 * Time of the previous notification, which notifyUpload uses to space notifications apart.
	 */
	private static long last_notify = 0;

	private SharedPreferences.Editor editor;
	private SharedPreferences pref;

	private SQLiteDatabase db = null;
	private Context app_context = null;

	private boolean continue_flg = false;
	private boolean individual = false;

	public PrintUploadService() {
		super();

	}

	@Override
	public void onCreate() {
		super.onCreate();
		PiqupApplication _papp = (PiqupApplication) getApplication();
		// Database handle from the application, which getFilesFromAlbum reads when an album id is
		// given.
		db = _papp.getDB();
		app_context = getApplicationContext();
	}

	public boolean service_alive = false;
	@Override
	public void onStart(Intent intent, int startId) {
		try{
			super.onStart(intent, startId);
			// A null intent carries no album or flags, so the service stops instead of uploading.
			if(intent==null){
				this.stopSelf();
			}
			else {
				Bundle b = intent.getExtras();
				table_name    = b.getString("album_id");
				individual    = b.getBoolean("individual", false);
				secret        = b.getString("secret");
				tag           = b.getString("tag");
				continue_flg  = b.getBoolean("CONTINUE_FLG", false);

				Context context = this.getApplicationContext();
				pref = context.getSharedPreferences("PRINTUPLOAD", PiqupApplication.MODE_PRIVATE);
				editor = pref.edit();
				service_alive = true;
				// On a fresh run, the failure list is cleared and the order key is blanked, so
				// upload() begins a new order through callBegin.
				if(!continue_flg){
					failed_list.clear();
					editor.putString("ORDERKEY", "");
					editor.commit();
				}
				// Returns at once, because the network work runs on upload's own thread.
				upload();
			}
		}
		catch(Exception e){e.printStackTrace();}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		service_alive = false;
		mod_file_total = 0;
		mod_file_now   = 0;
	}

	@Override
	public void onRebind(Intent intent) {
		Toast toast = Toast.makeText(getApplicationContext(), "onRebind()", Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Toast toast = Toast.makeText(getApplicationContext(), "onUnbind()", Toast.LENGTH_SHORT);
		toast.show();
		// Returning true asks the system to call onRebind on later binds.
		return true;
	}

	private String TAG = "PrintUploadService";

	@Override
	public IBinder onBind(Intent intent) {
		return new PrintUploadBinder();
	}

	/**
	 * 
	 * アップロード処理.
	 * 
	 */
	public void upload() {

		// Network calls and the notification throttle sleep run on this thread, off the main
		// thread.
		Thread th = new Thread(new Runnable() {
			public void run() {
				try {

					// Progress is reset for each run, because these fields are static and outlive
					// earlier runs.
					cancelFlg = false;
					nowpos = 1;
					total = 0;
					List<String> file_list= new ArrayList<String>();
					List<String> filelist = new ArrayList<String>();

					// Album files are used only when the album id is non-empty and the run is not
					// individual; otherwise the shared selection list mixi_Statics.checkID is
					// used.
					if(table_name != null && Util.checkStr(table_name) && ! individual)
						file_list = DatabaseHelper.getFilesFromAlbum(db, table_name);
					else
						file_list = mixi_Statics.checkID;
					
					// Only paths that pass Util.isJpeg are kept and counted; for example, 5
					// selected files with 2 non-JPEGs give a total of 3.
					for(String fname : file_list){
						if(Util.isJpeg(fname))
							filelist.add(fname);
					}

					total = filelist.size();
					String orderkey = pref.getString("ORDERKEY", "");
					NetPrint np = new NetPrint(orderkey);
					// An empty saved key starts a new order. The key from callBegin is stored, so
					// a later continued start posts into the same order.
					if ( orderkey == null || orderkey.equals("") ){
						orderkey = np.callBegin();
						editor.putString("ORDERKEY", orderkey);
						editor.commit();
					}

					// Step 0x01 logs the start of the order together with the number of JPEGs.
					sendPrintLog(orderkey, total, 0x01);

					if(!continue_flg){
						for(String fpath : filelist){
							// Cancelling leaves the loop with no commit and no broadcast, and the
							// order key stays saved.
							if(cancelFlg) {
								return;
							}
							print_service_status = PRINT_SERVICE_UPLOADING;
							notifyUpload("\u5199\u771f\u5370\u5237 \u30a2\u30c3\u30d7\u30ed\u30fc\u30c9 " + nowpos + "/" + total + "\u679a\u76ee", "\u66ab\u304f\u304a\u5f85\u3061\u4e0b\u3055\u3044");
							// The contains check keeps a path from being listed twice when it
							// fails again.
							if ( ! np.postImage(fpath) && ! failed_list.contains(fpath) ){
								failed_list.add(fpath);
							}
							nowpos += 1;
						}
						
						// If any post failed, the order is not committed. The broadcast carries
						// the same extras so a receiver can restart the service to retry only the
						// failed paths.
						if (failed_list.size() > 0){
							continue_flg = true;
							print_service_status = PRINT_SERVICE_FAILED;
							notifyUpload("\u5199\u771f\u5370\u5237 \u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u4e00\u90e8\u5931\u6557", "\u901a\u4fe1\u72b6\u6cc1\u3092\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044");
							Intent i = new Intent( PRINT_SERVICE_FAILED );
					   		i.putExtra("album_id", table_name);
					   		i.putExtra("individual", individual);
					   		i.putExtra("secret", secret);
					   		i.putExtra("tag", tag);
					   		sendBroadcast(i);
						}
						else {
							notifyUpload("\u5199\u771f\u5370\u5237 \u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u5b8c\u4e86\u51e6\u7406\u4e2d..", "\u3057\u3070\u3089\u304f\u304a\u5f85\u3061\u4e0b\u3055\u3044");
							// The order is committed only after every image in the pass has been
							// posted.
							boolean status = np.callCommit();
							if ( status ){
								continue_flg = false;
								print_service_status = PRINT_SERVICE_UPLOAD_COMPLETE;
								notifyUpload("\u5199\u771f\u5370\u5237\u30c7\u30fc\u30bf \u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u5b8c\u4e86", "\u8cfc\u5165\u624b\u7d9a\u304d\u3092\u958b\u59cb\u3057\u3066\u4e0b\u3055\u3044");
								// nowpos - 1 is the number of images posted; for example, 3 images
								// leave nowpos at 4, so 3 is logged.
								sendPrintLog(orderkey, nowpos-1, 0x02);
								Intent i = new Intent(app_context, SkeletonPopup.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.putExtra("album_id", table_name);
								i.putExtra("individual", individual);
								i.putExtra("secret", secret);
								i.putExtra("tag", tag);
						    	startActivity(i);
								// The saved order key is not cleared here; the next non-continued
								// start clears it.
								stopSelf();
							}
							else {
								print_service_status = PRINT_SERVICE_ALL_FAILED;
								notifyUpload("\u5199\u771f\u5370\u5237\u30c7\u30fc\u30bf \u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u5168\u5931\u6557", "\u901a\u4fe1\u72b6\u6cc1\u3092\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044");
								Intent i = new Intent( PRINT_SERVICE_ALL_FAILED );
						   		i.putExtra("album_id", table_name);
						   		i.putExtra("individual", individual);
						   		i.putExtra("secret", secret);
						   		i.putExtra("tag", tag);
						   		sendBroadcast(i);
							}
						}
					}
					else{	//continue_flgが立っている場合
						// With nothing left to retry, the thread returns without committing.
						if(failed_list.size() == 0 )
							return;
						List<String> re_failed_list = new ArrayList<String>();
						// Numbering resumes after the files that already succeeded; for example,
						// 10 files with 3 failures show 8/10 through 10/10.
						nowpos = filelist.size() - failed_list.size() + 1;
						for(String fpath : failed_list){
							notifyUpload("\u5199\u771f\u5370\u5237\u30c7\u30fc\u30bf\u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u4e2d  " + nowpos + "/" + total + "\u679a\u76ee", "\u5b8c\u4e86\u5f8c\u8cfc\u5165\u306e\u304a\u624b\u7d9a\u304d\u3092\u304a\u9858\u3044\u3057\u307e\u3059 - \u66ab\u304f\u304a\u5f85\u3061\u4e0b\u3055\u3044");
							// Failures are collected in a new list, which replaces failed_list
							// only when it is non-empty.
							if ( ! np.postImage(fpath) ){
								re_failed_list.add(fpath);
							}
							nowpos += 1;
						}
						
						if (re_failed_list.size() > 0){
							continue_flg = true;
							// Each continued start retries a smaller list until it is empty or a
							// commit is attempted.
							failed_list = re_failed_list;
							print_service_status = PRINT_SERVICE_FAILED;
							Intent i = new Intent( PRINT_SERVICE_FAILED );
					   		i.putExtra("album_id", table_name);
					   		i.putExtra("individual", individual);
					   		i.putExtra("secret", secret);
					   		i.putExtra("tag", tag);
					   		sendBroadcast(i);
						}
						else {
							continue_flg = false;
							boolean status = np.callCommit();
							if(status){
								print_service_status = PRINT_SERVICE_UPLOAD_COMPLETE;
								Intent iPopup = new Intent(app_context, SkeletonPopup.class);
								iPopup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
								iPopup.putExtra("album_id", table_name);
								iPopup.putExtra("secret", secret);
								iPopup.putExtra("individual", individual);
						    	startActivity(iPopup);
								notifyUpload("\u5199\u771f\u5370\u5237\u30c7\u30fc\u30bf \u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u5b8c\u4e86", "\u8cfc\u5165\u624b\u7d9a\u304d\u3092\u958b\u59cb\u3057\u3066\u4e0b\u3055\u3044");
								Intent i = new Intent( PRINT_SERVICE_UPLOAD_COMPLETE );
						   		i.putExtra("album_id", table_name);
						   		i.putExtra("individual", individual);
						   		i.putExtra("secret", secret);
						   		i.putExtra("tag", tag);
						   		sendBroadcast(i);
							}
							else {
								print_service_status = PRINT_SERVICE_ALL_FAILED;
								notifyUpload("\u5199\u771f\u5370\u5237\u30c7\u30fc\u30bf \u30a2\u30c3\u30d7\u30ed\u30fc\u30c9\u5168\u5931\u6557", "\u901a\u4fe1\u72b6\u6cc1\u3092\u3054\u78ba\u8a8d\u304f\u3060\u3055\u3044");
								Intent i = new Intent( PRINT_SERVICE_ALL_FAILED );
						   		i.putExtra("album_id", table_name);
						   		i.putExtra("individual", individual);
						   		i.putExtra("secret", secret);
						   		i.putExtra("tag", tag);
						   		sendBroadcast(i);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		});
		th.start();

	}

	/**
	 * 通知する.
	 */
	public void notifyUpload(String title, String content) {
		try {
			// 通知の間隔を最低4秒空ける
			long _t = System.currentTimeMillis() - last_notify;
			// Waits on the calling thread for the rest of the interval; for example, a
			// notification 1500 ms after the previous one sleeps for 2500 ms.
			if (_t < 4000L) {
				Thread.sleep(4000L - _t); 
			}
			last_notify = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Removes the previous foreground notification before a new one is posted under the next
		// id.
		stopForeground(true);

	    Context context = getApplicationContext();

	    // 通知をタップした際のIntentを作っておく
	    Intent notificationIntent = null;
	    // A tap opens the album screen when an album id is set, and the device screen otherwise.
	    if( Util.checkStr( table_name ) ) {
	    	notificationIntent = new Intent(context, mixi_Album_Directory3.class);
	    }
	    else {
	    	notificationIntent = new Intent(context, mixi_Device3.class);
	    }
	    notificationIntent.putExtra("album_id", table_name);
	    notificationIntent.putExtra("NETPRINTJP", true);
	    notificationIntent.putExtra("print_position", String.valueOf(nowpos) + "/" + String.valueOf(total));
	    notificationIntent.putExtra(PRINT_SERVICE_STATUS, print_service_status);
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

	    // The request code matches the notification id, so each notification gets its own
	    // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras if the code is reused.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_INC_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(getApplicationContext());

		// スモールアイコンの設定
	    mBuilder.setSmallIcon(R.drawable.noti_icon);
		// 通知をタップした際のIntentの設定
	    mBuilder.setContentIntent(contentIntent);
		//通知がきたタイミングで表示されるテキストの設定
	    mBuilder.setTicker(title);
		//通知が来た時間の設定
	    mBuilder.setWhen(System.currentTimeMillis());
		//通知のタイトルの設定
	    mBuilder.setContentTitle(title);
		//通知に表示されるテキストの設定
	    mBuilder.setContentText(content);
	    //通知を削除した際のIntentの設定
	    mBuilder.setDeleteIntent(contentIntent);

	    // Keeps the service in the foreground while it shows this notification, then advances the
	    // id for the next call.
	    startForeground(NOTIFICATION_INC_ID, mBuilder.getNotification());
	    NOTIFICATION_INC_ID++;

	}

	public void setAlbum(String album_name){
		Context context = getApplicationContext();
		SharedPreferences prefs =  context.getSharedPreferences("PRINTUPLOAD", PiqupApplication.MODE_PRIVATE);
	}

	/**
	 * アップロードのキャンセル.
	 */
	public static void cancel() {
		// Only the first-pass loop checks this flag, so a retry of failed paths runs to the end.
		cancelFlg = true;
	}
	/**
	 * Builds a log record for the order with the step (0x01 at start, 0x02 after commit), the
	 * picture count passed as nowpos, and the user id from "USRINFO" preferences, then hands the
	 * record to CFLog to send.
	 */
	private void sendPrintLog(String orderkey,int nowpos,int step){
		try{
			PrintPhoto _pp = new PrintPhoto();
			_pp.setSendDate(Util.time2dt(System.currentTimeMillis()));
			_pp.setInherit(1);
			_pp.setOrderkey(orderkey);
			_pp.setOrderPicNum(nowpos);
			_pp.setStep(step);
			_pp.setPrintType(1);
			SharedPreferences pref = getSharedPreferences("USRINFO",PiqupApplication.MODE_PRIVATE);
			String usrId = pref.getString("USRID", "");
			_pp.setUserId(usrId);
			CFLog cflog = new CFLog(_pp,this);
			cflog.execute(0);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets a bound client get this service instance, for example to read mod_file_total and
	 * mod_file_now.
	 */
	public class PrintUploadBinder extends Binder {
		public PrintUploadService getService() {
			return PrintUploadService.this;
		}
	}

}
