package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cf.kddi.android.DialogError;
import com.cf.kddi.android.Kddi;
import com.cf.kddi.android.KddiConnectError;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DateTimePickDialog;
import com.privinex.piqup.Def;
import com.privinex.piqup.R;
import com.privinex.piqup.ToastMaster;
import com.privinex.piqup.Util;
import com.privinex.piqup.common.FlurryWrapper;
import com.privinex.piqup.common.IntentOtherApp;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.photoprint.PrintPreviewActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class mixi_DisplayImage3 extends AdActivity implements View.OnTouchListener{

	private ViewPager gallery;
	private TextView dateview, check_count;
	private ContinuouslyUp upper;
	private ContinuouslyDown downer;

	private RelativeLayout header_area, footer_area,sort,upload_btn,undo_btn,mode_bg,seiri,upload,prev_btn,next_btn,slideshow_btn,full_btn,next_arrow;
	private ImageView photo_sort,prev_image,next_image,upload_img,comment_btn;
	private ArrayList<ImageView> selectList;

	private List<String> ID_list;
	private int photoSize, photoPosition, SLIDEINTERVAL;
	private boolean menuIshide, scrollStop;

	private boolean needClear;

	// 実行中のタスク
	private SetPhotoInfo sTask;

	private Kddi kddiConnect;

	private ContentResolver cr;
	private Activity me;
	public SelectedAlbumItem prev;
	private Uri logUri;

	private void seiriModeOff() {

		slideOut2(seiri,400,0);
		slideOut2(undo_btn,400,2);
		slideOut2(next_arrow,400,99);
		sort.setBackgroundColor(Color.TRANSPARENT);
		photo_sort.setImageResource(R.drawable.seiri);


		comment_btn.setVisibility(View.VISIBLE);
		check_count.setVisibility(View.GONE);

		// Every selected frame goes back to the white background before the selection is replaced
		// with an empty list.
		if(selectList.size()>0){
			for(ImageView cbox:selectList){
				cbox.setBackgroundResource(R.drawable.image_detail_bg_white);
			}
		}
		selectList = new ArrayList<ImageView>();


		slideIn(next_btn);
		slideIn(prev_btn);
		slideIn(slideshow_btn);
		slideIn(full_btn);

	}

	private void uploadModeOn() {

		try{
			slideIn2(mode_bg,400,1);
			upload_btn.setBackgroundColor(Color.WHITE);
			upload_img.setImageResource(R.drawable.update_on);

			comment_btn.setVisibility(View.GONE);
			check_count.setVisibility(View.VISIBLE);

			slideOut(next_btn);
			slideOut(prev_btn);
			slideOut(slideshow_btn);
			slideOut(full_btn);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	private void uploadModeOff() {

		try{
			slideOut2(upload,400,1);
			upload_btn.setBackgroundColor(Color.TRANSPARENT);
			upload_img.setImageResource(R.drawable.update_);

			comment_btn.setVisibility(View.VISIBLE);
			check_count.setVisibility(View.GONE);

			if(selectList.size()>0){
				for(ImageView cbox:selectList){
					cbox.setBackgroundResource(R.drawable.image_detail_bg_white);
				}
			}
			selectList = new ArrayList<ImageView>();


			slideIn(next_btn);
			slideIn(prev_btn);
			slideIn(slideshow_btn);
			slideIn(full_btn);

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	private void seiriToUpload(){

		try{
			slideOut2(seiri,400,3);
			slideOut2(undo_btn,400,2);
			slideOut2(next_arrow,400,2);
			sort.setBackgroundColor(Color.TRANSPARENT);
			photo_sort.setImageResource(R.drawable.seiri);
			upload_btn.setBackgroundColor(Color.WHITE);
			upload_img.setImageResource(R.drawable.update_on);

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	private void uploadToseiri(){

		try{
			slideOut2(upload,400,4);
			sort.setBackgroundColor(Color.WHITE);
			photo_sort.setImageResource(R.drawable.seiri_on);
			upload_btn.setBackgroundColor(Color.TRANSPARENT);
			upload_img.setImageResource(R.drawable.update_);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	private void slideIn2(View v,int time,int mode) {
		// The view is hidden before animating; FooterAnimationListener receives the direction flag
		// and mode, and fill-before with no fill-after means the view is not left at the
		// animation's end position.
		v.setVisibility(View.INVISIBLE);
		float toY = 0;
		float toX = 0;

		// The view tag picks the slide direction: "10" moves by the view's height, "11" by its
		// width to the right, "12" by its width to the left; any other tag gives a zero offset. A
		// view without a tag throws here.
		String tag = v.getTag().toString();

		if("10".equals(tag)){
			toY = v.getHeight();
			toX = 0;
			v.setPadding(0,0,0,0);
		}else if("11".equals(tag)){
			toY = 0;
			toX = v.getWidth();
			v.setPadding(0,0,0,0);
		}else if("12".equals(tag)){
			toY = 0;
			toX = v.getWidth()*-1;
			v.setPadding(0,0,0,0);
		}

		TranslateAnimation trans = new TranslateAnimation(toX, 0.0f,toY, 0.0f);
		trans.setDuration(time);
		trans.setFillAfter(false);
		trans.setFillBefore(true);
 		trans.setAnimationListener(new FooterAnimationListener(v,true,mode));
 		v.startAnimation(trans);
	}

	private void slideOut2(View v,int time,int mode) {
		v.setVisibility(View.INVISIBLE);
		float fromY = 0;
		float fromX = 0;

		String tag = v.getTag().toString();

		if("10".equals(tag)){
			fromY = v.getHeight();
			fromX = 0;
		}else if("11".equals(tag)){
			fromY = 0;
			fromX = v.getWidth();
		}else if("12".equals(tag)){
			fromY = 0;
			fromX = v.getWidth()*-1;
		}

		// The reverse of slideIn2: the view starts in place and moves out by the same tag-based
		// offset.
		TranslateAnimation trans = new TranslateAnimation(0.0f,fromX,0.0f, fromY);
		trans.setDuration(time);
		trans.setFillAfter(false);
		trans.setFillBefore(true);
 		trans.setAnimationListener(new FooterAnimationListener(v,false,mode));
 		v.startAnimation(trans);
	}

	private void slideIn3(View v) {
		v.setVisibility(View.INVISIBLE);

		float toY = 0;
		toY = v.getHeight();
		v.setPadding(0,0,0,0);

		// Always slides vertically by the view's own height over 200 ms, with no tag lookup.
		TranslateAnimation trans = new TranslateAnimation(0.0f, 0.0f,toY, 0.0f);
		trans.setDuration(200);
		trans.setFillAfter(false);
		trans.setFillBefore(true);
 		trans.setAnimationListener(new FooterAnimationListener2(v,true));
 		v.startAnimation(trans);
	}

	private void slideOut3(View v) {
		v.setVisibility(View.INVISIBLE);
		float fromY = 0;
		fromY = v.getHeight();
		TranslateAnimation trans = new TranslateAnimation(0.0f,0.0f,0.0f, fromY);
		trans.setDuration(200);
		trans.setFillAfter(false);
		trans.setFillBefore(true);
 		trans.setAnimationListener(new FooterAnimationListener2(v,false));
 		v.startAnimation(trans);
	}

	private void upload(int SNSMODE){

		final Intent intent = null;

		try{

			// Nothing is uploaded when no photo is checked; a toast is shown instead. Throwables
			// from any branch are swallowed.
			int size = mixi_Statics.checkID.size();
			if(size > 0){
				FlurryWrapper.putOneData("cflog_snsmode","SNSMODE",Def.getSnsString(SNSMODE));
				FlurryWrapper.putOneData("cflog_snsmode_" + Def.getSnsString(SNSMODE),"IMAGE_CNT",Integer.toString(size));

				switch(SNSMODE){
				// Mode 4 reuses a stored, still valid refresh token; otherwise it asks for
				// authorization and only continues on success; error and cancel do nothing.
				case 4:

						if (kddiConnect.isExistRefreshToken() && kddiConnect.isValidRefreshToken()) {
							toAuUpload();
		        		}else{
		        			kddiConnect.authorize(me, getString(R.string.kddi_scope), new Kddi.DialogListener(){
					    		@Override
					    		public void onComplete(Bundle values) {

					    			toAuUpload();
					    		}

					    		@Override
					    		public void onError(DialogError e) {
					    		}

					    		@Override
					    		public void onCancel() {
					    		}

							@Override
							public void onKddiConnectError(KddiConnectError e) {
							}
					    	});
		        		}

						break;
				case 1:
				case 2:
				case 3:
				case 8:

						// finish() only schedules the activity to close, so the checked IDs are
						// still copied and the next screen started afterwards.
						finish();
						ArrayList<AlbumPhotoInfo> check_list = new ArrayList<AlbumPhotoInfo>();

						for(String ID : mixi_Statics.checkID){
			         		check_list.add(new AlbumPhotoInfo(ID,"",0));
						}
						mixi_Statics.check_list = check_list;

						Intent intent2 = new Intent( me,SnsUploadBasic.class );
						intent2.putExtra("SNSMODE", SNSMODE);
						startActivity(intent2);

						break;
				case 6:
						IntentOtherApp.intentSelection(this,intent,"jp.naver.line.android",mixi_Statics.checkID,1001,R.string.not_found_line_app);
						break;
				case 7:
						IntentOtherApp.intentSelection(this,intent,"com.kakao.talk",mixi_Statics.checkID,1002,R.string.not_found_kakao_app);
						break;
				case 10:
						finish();
						ArrayList<AlbumPhotoInfo> check_list1 = new ArrayList<AlbumPhotoInfo>();

						for(String ID : mixi_Statics.checkID){
							check_list1.add(new AlbumPhotoInfo(ID,"",0));
						}

						mixi_Statics.check_list = check_list1;
						final Intent _intent3 = new Intent( me,PrintPreviewActivity.class );
						_intent3.putExtra("SNSMODE", SNSMODE);
		        		startActivity( _intent3 );
						break;
				case 99:
						Intent intent999 = new Intent();
						intent999.setType("image/*");
						// SEND_MULTIPLEではSTREAMで複数枚渡すことができる
				  		if (mixi_Statics.checkID.size() > 1) {
				  			intent999.setAction(Intent.ACTION_SEND_MULTIPLE);
				  			ArrayList<Uri> uris = new ArrayList<Uri>();

				  			for (int i = 0; i < mixi_Statics.checkID.size(); i++) {
				  				File file = new File(mixi_Statics.checkID.get(i));
				  				if (file.exists()) {
				  					uris.add(Uri.fromFile(file));
				  				}
				  			}
				  			if (uris.size() > 0) {
				  				intent999.putExtra(Intent.EXTRA_STREAM, uris);
				  				startActivity(intent999);
				  			}
				  		} else {
				  			intent999.setAction(Intent.ACTION_SEND);
				  			// Exactly one checked ID here, since the size is above 0 and not above
				  			// 1.
				  			File file = new File(mixi_Statics.checkID.get(0));
				  			if (file.exists()) {
				  				intent999.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				  				startActivity(intent999);
				  			}
				  		}
						break;
				default:
					break;
				}
			}else{
				ToastMaster.makeText(me, me.getResources().getString(R.string.upload_nophotos), Toast.LENGTH_SHORT).show();
			}
		}catch(Throwable e){
		}
	}

	private void toAuUpload(){

		final ArrayList<ImgCmtInfo> imagelist = new ArrayList<ImgCmtInfo>();
		Bitmap bitmap = null;
		String title = null;

		for(String filePath:mixi_Statics.checkID){
			try{
				// Photos whose thumbnail fails or is null are left out of the upload list.
				bitmap = Util.getThumbnail(filePath,3);
				if(bitmap == null){
					continue;
				}
			}catch(Exception e){
				continue;
			}

			String sql = "select * from gallery_title_table where id = ?";
			Cursor cursor = db.rawQuery(sql, new String[]{filePath});

			title="";
			if (cursor.moveToFirst()) {
				title = cursor.getString(cursor.getColumnIndex("title"));
			}
			cursor.close();

			// The gallery title is preferred; the comment is used only when the title is empty.
			if(TextUtils.isEmpty(title)){
				//COMMENT_TABLEから情報を取得
				sql = "select * from comment_table where id = ?";
				cursor = db.rawQuery(sql, new String[]{filePath});

				if (cursor.moveToFirst()) {
					title = cursor.getString(cursor.getColumnIndex("comment"));
				}
				cursor.close();
			}

			imagelist.add(new ImgCmtInfo(filePath, bitmap, title, 0,""));
		}

		// チェックリストを更新
		mixi_Statics.imgCmtList = imagelist;

		finish();
		final Intent intent = new Intent(me,UploadKddiActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch during automatic paging cancels the running task and brings the header, footer
		// and slideshow controls back; returning false lets the view still handle the touch.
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

		return false;
	}

	public class ContinuouslyUp extends AsyncTask<Void, Void, Void> {

		private Handler handler = new Handler();

		@Override
		protected void onPreExecute() {
			next_image.setImageResource(R.drawable.stop);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			while (!isCancelled()) {
				try {
					// SLIDEINTERVAL is the delay in milliseconds between automatic page steps;
					// interruption, as from cancel(true), ends the loop at once.
					Thread.sleep(SLIDEINTERVAL);
				} catch (InterruptedException e) {
					return null;
				}

				// Stops once the pager index equals photoSize, so the last item posted is at most
				// photoSize; photoPosition is read from this background thread without
				// synchronization.
				if (photoPosition == photoSize)
					break;

				// The page change is posted to a Handler built when the task was constructed,
				// because ViewPager may only be touched on that thread; the background thread only
				// sleeps and decides.
				handler.post(new Runnable() {
					@Override
					public void run() {
						gallery.setCurrentItem(photoPosition + 1);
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

		@Override
		protected void onPostExecute(Void result) {
			next_image.setImageResource(R.drawable.next);
			super.onPostExecute(result);
		}
	}

	public class ContinuouslyDown extends AsyncTask<Void, Void, Void> {

		private Handler handler = new Handler();

		@Override
		protected void onPreExecute() {
			prev_image.setImageResource(R.drawable.stop);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			while (!isCancelled()) {
				try {
					Thread.sleep(SLIDEINTERVAL);
				} catch (InterruptedException e) {
					return null;
				}

				// Stops at index 0, so the last page change posted is to index 1 minus one, never
				// below 0.
				if (photoPosition == 0)
					break;

				handler.post(new Runnable() {
					@Override
					public void run() {
						gallery.setCurrentItem(photoPosition - 1);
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

		@Override
		protected void onPostExecute(Void result) {
			prev_image.setImageResource(R.drawable.prev);
			super.onPostExecute(result);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// intentしたアプリからの戻り時処理
		if(resultCode == RESULT_OK){

			switch(requestCode){
			case 1001:
			case 1002:
			case 6293:

				// Clearing the checked IDs after a returning share app, then rebuilding the
				// screen, resets the selection.
				mixi_Statics.checkID = null;
				customonCreate();
				break;

			case 101:
				// 壁紙を出力
				Bundle extras = data.getExtras();
				if (null != extras) {
					// 画像をBitmap型で取得
					Bitmap bitmap = (Bitmap) extras.getParcelable("data");
					WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());
					try {
						myWallpaperManager.setBitmap(bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// 保存された旨を出力TOAST表示
					Toast.makeText(me, R.string.set_wallpaper_finish, Toast.LENGTH_SHORT).show();
					finish();
					mixi_Statics.setWallpaper = false;
				}
				break;
			}
		}

	}

	public void onDateSet(int year, int monthOfYear, int dayOfMonth,int hourOfDay, int min ,int sec) {

		if(ParamCacheManager.getGallerylist() != null){

			String result = "";
			AlbumPhotoInfo target = null;

			for(AlbumPhotoInfo albuminfo:ParamCacheManager.getGallerylist()){
				// photoPosition must be a valid index into ID_list here; the gallery cache is
				// scanned for the entry with the same ID as the current page.
				if(ID_list.get(photoPosition).equals(albuminfo.ID)){
					target = albuminfo;
					break;
				}
			}

			if(target != null ){

				// monthOfYear arrives 1-based and is passed on 0-based, e.g. 3 for March becomes
				// 2.
				result = Util.updateDateTime(db, cr, target, year, monthOfYear-1, dayOfMonth, hourOfDay, min, sec);

				// A non-empty result is the photo's new ID, so it replaces the old one and the
				// pager is rebuilt and reopened on the same page without animation.
				if (!result.equals("")) {

					ID_list.set(photoPosition, result);

					// PagerAdapterの生成、セット
					gallery.setAdapter(new GalleryAdapter(photoSize));

					// 操作していたPhotoViewを開く
					gallery.setCurrentItem(photoPosition,false);

					// 日付情報の設定を実行
					if (sTask != null
							&& sTask.getStatus() != AsyncTask.Status.FINISHED) {
						sTask.cancel(true);
					}
					sTask = new SetPhotoInfo(photoPosition, dateview);
					try{
						sTask.execute(0);
					}catch(RejectedExecutionException e){
						// 実行中スレッドが多くて登録できない場合
						e.printStackTrace();
					}

					// An empty result means the date was not updated and the error toast is shown
					// instead of clearing the cache.
					needClear = true;
				}
			}

			if(result.equals("")){
				Toast.makeText(this, R.string.date_limit_error, Toast.LENGTH_LONG).show();
			}else{
			// 最新一覧のキャッシュをクリア
				ParamCacheManager.clearLatestList();
			}
		}else{
			back();
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == 2) {
			if (ParamCacheManager.getGallerylist() != null) {

				final String ID = ID_list.get(photoPosition);
				AlbumPhotoInfo albuminfo = null;

				// No break, so if several cache entries share the ID the last one wins.
				for(AlbumPhotoInfo albuminfo_ : ParamCacheManager.getGallerylist()){
					if(ID.equals(albuminfo_.ID)){
						albuminfo = albuminfo_;
					}
				}

				new File(ID);

				// albuminfo.date is read as fixed-width digits: year 0-4, month 4-6, day 6-8, hour
				// 8-10, minute 10-12, second 12-14, e.g. "20140305123045" gives 2014, 3, 5, 12,
				// 30, 45.
				if(albuminfo != null && !albuminfo.date.equals("")){

					Util.getDbFormatter();
					((DateTimePickDialog) dialog).reset(
												Integer.parseInt(albuminfo.date.substring(0, 4)),
												Integer.parseInt(albuminfo.date.substring(4, 6)),
												Integer.parseInt(albuminfo.date.substring(6, 8)),
												Integer.parseInt(albuminfo.date.substring(8, 10)),
												Integer.parseInt(albuminfo.date.substring(10, 12)),
												Integer.parseInt(albuminfo.date.substring(12, 14)));

				}else{

					// With no stored date the dialog starts at the current time; Calendar.MONTH is
					// 0-based, so 1 is added to match the 1-based month read from albuminfo.date.
					Calendar calendar = GregorianCalendar.getInstance();
					((DateTimePickDialog) dialog).reset(calendar.get(Calendar.YEAR),
												calendar.get(Calendar.MONTH) + 1,
												calendar.get(Calendar.DAY_OF_MONTH),
												calendar.get(Calendar.HOUR_OF_DAY),
												calendar.get(Calendar.MINUTE),
												calendar.get(Calendar.SECOND));
				}
			}else{
				back();
			}
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The log URI is saved only when present, so restoring code must allow the key to be
		// missing.
		if( null != logUri ) {
			outState.putParcelable( "KEY_LOG_URI", logUri );
		}
	}

	public void uploadPhoto(){
		finish();
		final Intent intent = new Intent(me,PrintPreviewActivity.class);
		intent.putExtra("device", true);
		intent.putExtra("individual", true);

		startActivity(intent);
	}

}
