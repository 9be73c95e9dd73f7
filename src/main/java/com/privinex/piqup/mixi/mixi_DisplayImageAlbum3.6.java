package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.DateTimePickDialog;
import com.privinex.piqup.Def;
import com.privinex.piqup.HttpUtil;
import com.privinex.piqup.R;
import com.privinex.piqup.ToastMaster;
import com.privinex.piqup.Util;
import com.privinex.piqup.common.FlurryWrapper;
import com.privinex.piqup.common.IntentOtherApp;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.photoprint.PrintPreviewActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class mixi_DisplayImageAlbum3 extends AdActivity implements View.OnTouchListener{
	
	private List<AlbumPhotoInfo> all_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	public List<AlbumPhotoInfo> check_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	// ViewPager
	private ViewPager gallery;
	
	
	//  TextView
	private TextView dateview;		
	
	private RelativeLayout footer_area;
	private RelativeLayout header_area;
	private RelativeLayout sort_device;
	private ImageView photo_sort;
	private RelativeLayout seiri;
	
	   private RelativeLayout slideshow_btn;//スライドショーボタン
	   private RelativeLayout full_btn;//フルスクリーンボタン
	   private int photoPosition;//IMAGE INDEX
	   private String album_name;//アルバム名
	   private int size;//IMAGE SIZE
	   private RelativeLayout undo_btn;
	   private ContentResolver cr;
	   private Uri logUri;
	   private Activity me;
	   private int photoSize;//全体のサイズ
	   private ImageView next_image;//次へボタン
	   private ImageView prev_image;//戻るボタン
	   private RelativeLayout next_arrow;//次へ→mixi
	   private TextView check_count;//チェック枚数
	   
	   
	   //モード切替
	   private RelativeLayout mode_bg;
	   private RelativeLayout upload;//アップロード
	   
	   private RelativeLayout prev_btn;//前へ
	   private RelativeLayout next_btn;//次へ
	   private RelativeLayout upload_btn;
	   private ImageView upload_img;
	   
	private boolean menuIshide = true;
	
	public String secret = "";
	
	//スライドの間隔（ミリ秒）
	  private int SLIDEINTERVAL=500;
	  
	  //スライドショー止める
	  private boolean scrollStop = false;
	  
	public SelectedAlbumItem prev = null;
	
	/* クラス変数 */
	private SetPhotoInfo sTask;
	private ContinuouslyUp upper;
	private ContinuouslyDown downer;

	private String password = "";

	private List<ImageView> selectList = Collections.synchronizedList(new ArrayList<ImageView>());

	private ImageView comment_btn;//コメント

	private String table_id;
	
	private boolean needClear = false;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The log URI is stored only when set, while the size is always stored.
		if(logUri != null)
			outState.putParcelable("KEY_LOG_URI", logUri);
		outState.putInt("KEY_SIZE", size);
	}
	
	
	/**
	 * 全選択バーON
	 */
	private void seiriModeOn(){
		slideIn2(mode_bg, 400,0);
		
		sort_device.setBackgroundColor(0xffffffff);
		photo_sort.setImageResource(R.drawable.seiri_on);
		comment_btn.setVisibility(View.GONE);
		check_count.setVisibility(View.VISIBLE);
		slideOut(next_btn);
		slideOut(prev_btn);
		slideOut(slideshow_btn);
		slideOut(full_btn);
		
	}
	
	/**
	 * 全選択バーOFF
	 */
	private void seiriModeOff(){
		
		slideOut2(seiri, 400,0);
		// Undo and the next arrow are only shown for non-secret albums, so only then are they slid
		// out.
		if(secret == null || secret.length() == 0){
			slideOut2(undo_btn, 400,2);
			slideOut2(next_arrow, 400,99);
		}
		
		sort_device.setBackgroundColor(0);
		photo_sort.setImageResource(R.drawable.seiri);
		comment_btn.setVisibility(View.VISIBLE);
		check_count.setVisibility(View.GONE);
		if(selectList.size() > 0){
			for(ImageView view : selectList){
				view.setBackgroundResource(R.drawable.image_detail_bg_white);
			}
		}
		// The highlight of each selected view is reset before the list is replaced by an empty
		// one.
		selectList = new ArrayList<ImageView>();
		slideIn(next_btn);
		slideIn(prev_btn);
		slideIn(slideshow_btn);
		slideIn(full_btn);
		
	}
	/**
	 * 全選択バーON
	 */
	private void uploadModeOn(){
		slideIn2(mode_bg, 400,1);
		
		upload_btn.setBackgroundColor(0xffffffff);
		upload_img.setImageResource(R.drawable.update_on);
		comment_btn.setVisibility(View.GONE);
		check_count.setVisibility(View.VISIBLE);
		slideOut(next_btn);
		slideOut(prev_btn);
		slideOut(slideshow_btn);
		slideOut(full_btn);
		
	}
	
	/**
	 * 全選択バーOFF
	 */
	private void uploadModeOff(){
		
		slideOut2(upload, 400,1);
		
		upload_btn.setBackgroundColor(0);
		upload_img.setImageResource(R.drawable.update_);
		comment_btn.setVisibility(View.GONE);
		check_count.setVisibility(View.VISIBLE);

		if(selectList.size() > 0){
			for(ImageView view : selectList){
				view.setBackgroundResource(R.drawable.image_detail_bg_white);
			}
		}
		selectList = new ArrayList<ImageView>();
		slideOut(next_btn);
		slideOut(prev_btn);
		slideOut(slideshow_btn);
		slideOut(full_btn);
	}
	
	/**
	 * 全選択バーOFF
	 */
	private void seiriToUpload(){
		
		slideOut2(seiri, 400,3);
		if(secret == null || secret.length() == 0){
			slideOut2(undo_btn, 400,2);
			slideOut2(next_arrow, 400,2);
		}
		sort_device.setBackgroundColor(0);
		photo_sort.setImageResource(R.drawable.seiri);
		
		upload_btn.setBackgroundColor(0xffffffff);
		upload_img.setImageResource(R.drawable.update_on);
		
	}
	
	/**
	 * 全選択バーOFF
	 */
	private void uploadToseiri(){
		slideOut2(upload, 400,4);
		
		sort_device.setBackgroundColor(0xffffffff);
		photo_sort.setImageResource(R.drawable.seiri_on);
		
		upload_btn.setBackgroundColor(0);
		upload_img.setImageResource(R.drawable.update_);
		
	}

	 // view tag: "10" = bottom, "11" = right, "12" = left
	 private void slideIn2(final View v,int time,int mode){
		 v.setVisibility(View.INVISIBLE); 
		 float x = 0;
		 float y = 0;
		 String tag = v.getTag().toString();
		 if("10".equals(tag)){
			 x = 0;
			 y = v.getHeight();
			 v.setPadding(0, 0, 0, 0);
		 }else if("11".equals(tag)){
			 
			 x = v.getWidth();
			 y = 0;
			 v.setPadding(0, 0, 0, 0);
		 }else if("12".equals(tag)){
			 x = v.getWidth() * -1;
			 y = 0;
			 v.setPadding(0, 0, 0, 0);
		 }

		    // Moves from the edge offset back to the view's own place; fill-before shows the start
		    // offset at once, and the listener finishes the visibility change with the given mode.
		    TranslateAnimation trans = new TranslateAnimation(x, 0 , y, 0);
		 trans.setDuration(time);//duration
		 trans.setFillAfter(false);
		 trans.setFillBefore(true);
		 
		 trans.setAnimationListener(new FooterAnimationListener(v, true,mode));
		v.startAnimation(trans);
	 } 
	 private void slideOut2(final View v, int time,int mode){
		 v.setVisibility(View.INVISIBLE); 
		 float x = 0;
		 float y = 0;
		 String tag = v.getTag().toString();
		 if("10".equals(tag)){
			 x = 0;
			 y = v.getHeight();
		 }else if("11".equals(tag)){
			 x = v.getWidth();
			 y = 0;
		 }else if("12".equals(tag)){
			 x = v.getWidth() * -1;
			 y = 0;
		 }
			// The reverse of slideIn2: from the view's place out to the edge offset.
			TranslateAnimation trans = new TranslateAnimation(0, x, 0, y);

		 trans.setDuration(time);//duration
		 trans.setFillAfter(false);
		 trans.setFillBefore(true);
		 trans.setAnimationListener(new FooterAnimationListener(v, false,mode));
		 v.startAnimation(trans);
	 }   
	 
	 private void slideIn3(final View v){
		 v.setVisibility(View.INVISIBLE); 
		 // Always slides in from below by the view's height over 200 ms.
		 float y = v.getHeight();
		 v.setPadding(0, 0, 0, 0);
			 TranslateAnimation trans = new TranslateAnimation(0, 0, y, 0);
		 trans.setDuration(200);//duration
		 trans.setFillAfter(false);
		 trans.setFillBefore(true);
		 trans.setAnimationListener(new FooterAnimationListener2(v, true));
		 v.startAnimation(trans);
	 } 
	 
	 private void slideOut3(final View v){
		 v.setVisibility(View.INVISIBLE); 
		 float x = 0;
		 float y = v.getHeight();
		 TranslateAnimation trans = new TranslateAnimation(0, x, 0, y);
		 trans.setDuration(200);//duration
		 trans.setFillAfter(false);
		 trans.setFillBefore(true);
		 trans.setAnimationListener(new FooterAnimationListener2(v, false));
		 v.startAnimation(trans);
	 }	
		
	/*
	 * 写真をアップロード
	 */
	private void upload(int SNSMODE){
		
		// Nothing is sent or logged when no photo is checked.
		if(check_list == null){
			return;
		}else{
			if(check_list.size() <= 0){
				return;
			}
		
		}
		
		FlurryWrapper.putOneData("cflog_snsmode", "SNSMODE", Def.getSnsString(SNSMODE));
		FlurryWrapper.putOneData("cflog_snsmode_"+Def.getSnsString(SNSMODE), "IMAGE_CNT", Integer.toString(check_list.size()));
		
		ArrayList<String> checkID = new ArrayList<String>();
		for(int i = 0;i<check_list.size();i++){
			AlbumPhotoInfo info = check_list.get(i);
			// Only photos with an ID and an empty mixi_album value are passed on as checkID.
			if(info.ID != null){
				if(info.mixi_album.equals("")){
					checkID.add(info.ID);
				}
			}
		}
		
		int size = check_list.size();
		if(size > 0){
			//アップロード
			Intent intent = null;
			switch(SNSMODE){
			case 1:
			case 2:
			case 3:
			case 8:
				// The activity finishes before the next one starts; the selection is handed over
				// through mixi_Statics rather than the intent.
				finish();
				
				mixi_Statics.checkID = checkID;
				mixi_Statics.check_list = check_list;
				intent= new Intent(me,SnsUploadBasic.class);
				intent.putExtra("SNSMODE",SNSMODE);
				intent.putExtra("tag", album_name);
				intent.putExtra("album_id", table_id);
				intent.putExtra("device", true);
				intent.putExtra("secret", secret);
				if(secret != null && secret.length() > 0)
					intent.putExtra("SECRETFLG",true);
				startActivity(intent);
			break;
			case 10:
				finish();
				mixi_Statics.checkID = checkID;
				mixi_Statics.check_list = check_list;
				
				intent = new Intent(me,PrintPreviewActivity.class);
				
				intent.putExtra("SNSMODE",SNSMODE);
				intent.putExtra("tag", album_name);
				intent.putExtra("album_id", table_id);
				intent.putExtra("device", true);
				intent.putExtra("secret", secret);
				if(secret != null && secret.length() > 0)
					intent.putExtra("SECRETFLG",true);
				startActivity(intent);
				break;
				
			case 6:
				IntentOtherApp.intentSelection(this, intent, "jp.naver.line.android", checkID, 1001, R.string.not_found_line_app);
				break;
			case 7:
				IntentOtherApp.intentSelection(this, intent, "com.kakao.talk", checkID, 1002, R.string.not_found_kakao_app);
				break;
			// Plain share to any app: several files use ACTION_SEND_MULTIPLE, one uses
			// ACTION_SEND.
			case 99:
				intent = new Intent();
				intent.setType("image/*");
				if(checkID.size() > 1){
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					
					ArrayList<Uri> uris = new ArrayList<Uri>();
					for(String ID : checkID){
						File file = new File(ID);
						// Files that no longer exist are dropped; if none remain, no chooser is
						// started.
						if(file.exists()){
							uris.add(Uri.fromFile(file));
						}
					}
					
					if(uris.size() > 0){
						intent.putExtra(Intent.EXTRA_STREAM, uris);
						startActivity(intent);
					}
				}else{
					intent.setAction(Intent.ACTION_SEND);
					File file = new File(checkID.get(0));
					if(file.exists()){
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
						startActivity(intent);
					}
				}
				
				break;
			
			}
		}else{
			ToastMaster.makeText(me,me.getResources().getString(R.string.upload_nophotos),Toast.LENGTH_SHORT).show();
		}
		


	}
	
	/**
	 * アルバムに移動
	 */
	private void moveToSecretAlbum(){
		check_list = new ArrayList<AlbumPhotoInfo>();
		mixi_Statics.checkID = new ArrayList<String>();
		mixi_Statics.check_list = new ArrayList<AlbumPhotoInfo>();
		check_count.setText("0");
		check_count.setVisibility(View.GONE);
		finish();
		
		Intent intent = new Intent();
		
		// The device-list view is the default when the preference was never stored.
		boolean isDeviceList = getSharedPreferences("DISPLAY", 0).getBoolean("DEVICE_REF_MODE", true);
		if(isDeviceList){
			intent.setClass(me, mixi_Album_Directory3.class);
			intent.putExtra("set", false);
			intent.putExtra("tag", prev.info.name);
			intent.putExtra("album_id", prev.info.album_id);
			intent.putExtra("device", true);
			intent.putExtra("secret", password);
			
			if(needClear == true)
				ParamCacheManager.clearGridCache();
			
		} else{
			intent.setClass(getApplicationContext(), mixi_Album_Cal.class);
			intent.putExtra("tag", prev.info.name);
			intent.putExtra("album_id", prev.info.album_id);
			intent.putExtra("secret", secret);
		
			// If the date cannot be parsed the calendar keeps the current time, so the calendar
			// screen opens on this month.
			Date date = null;
			SimpleDateFormat dbFormatter = Util.getDbFormatter();
			try {
				date = dbFormatter.parse(all_list.get(photoPosition).date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar calendar = GregorianCalendar.getInstance();
			if(date != null){
				calendar.setTime(date);
			}
			int year = calendar.get(Calendar.YEAR);
			//note that Calendar.MONTH starts from zero
			int month = calendar.get(Calendar.MONTH);
			//表示月に応じて指定する年、月を変化させる。
			intent.putExtra("KEY_CURRENT_YEAR", year);
			intent.putExtra("KEY_CURRENT_MONTH", month);
		}
		
		startActivity(intent);
	}
	
	/**
	 * アルバム設定のログを送信
	 */
	private void logPost(){
		String usrId = getSharedPreferences("USRINFO", 0).getString("USRID", "");
		if(usrId != null && usrId.length() > 0){
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("user_id", usrId);
			map.put("device", getString(R.string.device));
			map.put("app_id", getString(R.string.app_id));
			HttpUtil httpUtil = new HttpUtil(me);
			httpUtil.doPost("/log/make-album-setting/", httpUtil.createParamater(map));
		}
	}
	
	
	/**
	 * スライドショーのイベント
	 *
	 */
	public class ContinuouslyDown extends AsyncTask<Void, Void, Void> {
		// ループ処理に使うハンドラ
		private Handler handler = new Handler();

		@Override
		protected void onPreExecute() {
			// ボタンの画像を変更
			prev_image.setImageResource(R.drawable.stop);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// タスクがキャンセルされない限り繰り返す
			while (!isCancelled()) {
				try {
					// 時間待ち
					Thread.sleep(SLIDEINTERVAL);
				} catch (InterruptedException e) {
					// 時間待ちの途中でキャンセルされた場合は終了
					break;
				}
				// Stops at the first photo so the position never goes below zero.
				if(photoPosition == 0){
					break;
				}
				// ループ処理に使うハンドラ
				handler.post(new Runnable() {
					@Override
					public void run() {
						gallery.setCurrentItem(photoPosition-1);
					}
				});
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			prev_image.setImageResource(R.drawable.prev);
			super.onCancelled();
		}
	}

	public class ContinuouslyUp extends AsyncTask<Void, Void, Void> {
		// ループ処理に使うハンドラ
		private Handler handler = new Handler();

		@Override
		protected void onPreExecute() {
			// ボタンの画像を変更
			next_image.setImageResource(R.drawable.stop);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// タスクがキャンセルされない限り繰り返す
			while (!isCancelled()) {
				try {
					// 時間待ち
					Thread.sleep(SLIDEINTERVAL);
				} catch (InterruptedException e) {
					// 時間待ちの途中でキャンセルされた場合は終了
					break;
				}
				// Stops once the position reaches photoSize.
				if(photoPosition == photoSize){
					break;
				}
				// ループ処理に使うハンドラ
				handler.post(new Runnable() {
					@Override
					public void run() {
						gallery.setCurrentItem(photoPosition+1);
					}
				});
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			next_image.setImageResource(R.drawable.next);
			super.onCancelled();
		}
	}
	
	/**
	 * Any touch ends a running slideshow in either direction and brings the menus back.
	 */
	@Override
	public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {

		if(upper != null){
			upper.cancel(true);
			upper = null;
			menuIshide = true;
			slideIn(header_area);
			slideIn(footer_area);
			slideIn(slideshow_btn);
			slideIn(full_btn);
			header_area.setClickable(true);
			scrollStop = true;
		}
		
		if(downer != null){
			downer.cancel(true);
			downer = null;
			menuIshide = true;
			slideIn(header_area);
			slideIn(footer_area);
			slideIn(slideshow_btn);
			slideIn(full_btn);
			header_area.setClickable(true);
			scrollStop = true;
		}
		
        // Returning false leaves the touch to the view's other handlers, such as paging.
        return false;
    }
	
	
	/*
	 * 受け取ったdatを変換して今表示しているオブジェクトに投入
	 */
	public void onDateSet(int year, int monthOfYear, int dayOfMonth,
			int hourOfDay, int min, int sec) {
		// An out-of-range position means the shown photo is gone, so the screen is left instead of
		// editing a missing entry.
		if(all_list == null || all_list.size() <= photoPosition){
			back();
			return ;
		}
		String result = "";
		AlbumPhotoInfo target = all_list.get(photoPosition);
		if(target != null){
			// The picker delivers a 1-based month while Calendar months start at zero, so one is
			// subtracted here; an empty result means the update was refused and leads to the
			// date-limit toast below.
			result = Util.updateDateTime(db, cr, target, year, monthOfYear - 1, dayOfMonth, hourOfDay, min, sec);
			// The stored form is yyyyMMddHHmmss with the 1-based month as given, e.g. 2014, 3, 5,
			// 9, 7, 2 gives "20140305090702"; onPrepareDialog reads it back by the same character
			// positions.
			String datetime = new StringBuilder(String.format("%04d", year)).append(String.format("%02d", monthOfYear)).append(String.format("%02d", dayOfMonth))
					.append(String.format("%02d", hourOfDay)).append(String.format("%02d", min)).append(String.format("%02d", sec)).toString();
			// シークレットアルバム対応
			if(secret != null && secret.length() > 0)
			{
				// Secret albums keep their own date per photo, so the album table is updated as
				// well.
				DatabaseHelper.updateAlbumDate(db, table_id, target.ID, datetime);
			}
			if(!result.equals("")){
				// The update returns the photo's new ID, which replaces the old one before the
				// pager is rebuilt.
				target.ID = result;
				all_list.set(photoPosition, target);
				// The adapter is replaced so the pager drops views that still show the old ID;
				// setCurrentItem without smooth scrolling keeps the same photo in place.
				gallery.setAdapter(new GalleryAdapter(photoSize));
				gallery.setCurrentItem(photoPosition, false);
				// A running info task for the old photo is cancelled so it cannot overwrite the
				// date view after the new one starts.
				if(sTask == null || sTask.getStatus() == AsyncTask.Status.FINISHED){
				}else{
					sTask.cancel(true);
			    }
				
				sTask = new SetPhotoInfo(photoPosition, dateview);
				try {
					sTask.execute(0);
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				}
				// Marks the grid cache as stale; moveToSecretAlbum clears it only when this is
				// set.
				needClear = true;
			}
		}
		if(result.equals("")){
			Toast.makeText(this, R.string.date_limit_error, Toast.LENGTH_LONG).show();
			return ;
		}

	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id){
		case 2:
			String path = "";
			// Both branches below expect the date as yyyyMMddHHmmss, at least 14 characters.
			path = all_list.get(photoPosition).ID;
			AlbumPhotoInfo albuminfo = null;
			if(secret == null || secret.length() == 0){
				// Without a secret the date comes from the cached gallery list; the last entry
				// with a matching ID wins.
				for(AlbumPhotoInfo info : ParamCacheManager.getGallerylist()){
					if(path.equals(info.ID)){
						albuminfo = info;
					}
				}
			}else{
				albuminfo = new AlbumPhotoInfo(path,DatabaseHelper.getAlbumDate(db, table_id, path),0);
			}			

			File file = new File(path);
			
			// With no known date the picker starts at the current time; MONTH is zero-based, so
			// one is added to match the 1-based month onDateSet receives.
			if(albuminfo == null || albuminfo.date.equals("")){
				Calendar calendar = GregorianCalendar.getInstance();
					((DateTimePickDialog)dialog).reset(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
							calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
							calendar.get(Calendar.SECOND));	
			}else{
				
				SimpleDateFormat dbFormatter = Util.getDbFormatter();
				
					((DateTimePickDialog)dialog).reset(Integer.parseInt(albuminfo.date.substring(0, 4)),
							Integer.parseInt(albuminfo.date.substring(4, 6)), Integer.parseInt(albuminfo.date.substring(6, 8)),
							Integer.parseInt(albuminfo.date.substring(8, 10)), Integer.parseInt(albuminfo.date.substring(10, 12)),
							Integer.parseInt(albuminfo.date.substring(12, 14)));
				
			}
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}	
	}	
	
	/**
	 * 外部アプリ連携からの帰りの処理
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if(resultCode == RESULT_OK){
			switch(requestCode){
			case 1001:
			case 1002:
			// 1001 and 1002 are the request codes passed for LINE and KakaoTalk in upload; on
			// success the stored selection is cleared and the screen rebuilt.
			case 6293:
				mixi_Statics.checkID = null;
				customonCreate();
				break;
			}	
		}

	}
	    
}
