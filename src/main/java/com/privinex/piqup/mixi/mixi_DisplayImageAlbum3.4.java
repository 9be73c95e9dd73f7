package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.Def;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.ZoomableAlbumActivity;
import com.privinex.piqup.manager.MediaStoreManager;
import com.privinex.piqup.manager.ParamCacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class mixi_DisplayImageAlbum3  extends AdActivity implements View.OnTouchListener {

	
	private float displayheight, displayWidth;

	private int photoPosition; //表示処理対象の画像の位置(0スタート、0がアルバムの一番上の画像)
	public String secret="";
	private boolean needClear = false;
	
	private ContentResolver cr;

	private List<AlbumPhotoInfo> all_list = Collections
			.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	private boolean menuIshide = true;
	private Activity me;
	
	private ContinuouslyUp upper;
	private ContinuouslyDown downer;
	private boolean scrollStop=false;
	public boolean seiriMode=false, uploadMode=false;
	
	private Uri getUri = null;
	
	private String album_name;//表示アルバムの名前
	private String table_id;
	private boolean device_album;
    	
	private RelativeLayout header_area;
	private RelativeLayout comment_text_wrapper;
	private RelativeLayout slideshow_btn;
	private RelativeLayout full_btn;
	private RelativeLayout footer_area;

	public void imagePick(String ID){
		getUri = null;
		Cursor cursor = null;
		try{
			if(TextUtils.isEmpty(secret)){
				MediaStoreManager.MediaStoreImageData data = MediaStoreManager.getInstance(cr).getImageData(ID);
				getUri = data.uri;
			}else{
				// copy the file to a temporary file and register it in the MediaStore
				String lfilePath = null;
				Util.createTmpDirectory();
				String extention = Util.getExtention(ID);
				String lfileName = null;
				// Loops until the millisecond-based name does not exist yet, so two picks in the
				// same millisecond cannot overwrite each other's temporary copy.
				while(lfileName == null){
					lfileName = System.currentTimeMillis() + "L." + extention;
					File dFile = new File(Def.TMP_DIRECTORY + lfileName);
					if(dFile.exists()){
						lfileName = null;
					}
				}
				lfilePath = Def.TMP_DIRECTORY + lfileName;
				lfilePath = Util.updatePath4_2(lfilePath);

				// The copy is registered in the MediaStore so the picking app receives a content
				// URI for it. If the copy or the insert fails, getUri stays null and no dialog is
				// shown.
				boolean ret = Util.copyFile(ID, lfilePath, null);
				if(ret){
					long now = System.currentTimeMillis();
					try{
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.TITLE, lfileName);
						values.put(MediaStore.Images.Media.DISPLAY_NAME, lfileName);
						values.put(MediaStore.Images.Media.DATE_TAKEN, now);
						// DATE_ADDED and DATE_MODIFIED are stored in seconds, while DATE_TAKEN is
						// in milliseconds.
						values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
						values.put(MediaStore.Images.Media.DATE_MODIFIED, now / 1000);
						values.put(MediaStore.Images.Media.MIME_TYPE, Util.getImageMime(extention));
						values.put(MediaStore.Images.Media.DATA, lfilePath);

						getUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
					}catch(Throwable t){
						t.printStackTrace();
					}
				}
			}
		}finally{
			if(cursor!=null&&!cursor.isClosed())
				cursor.close();
		}
		// The URI is only handed over through mixi_Statics.pickUri once the user confirms with OK;
		// Cancel leaves the activity open.
		if(getUri!=null){
			AlertDialog.Builder alert = new AlertDialog.Builder(me);
			alert.setMessage(R.string.alert_pick);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mixi_Statics.pickUri = getUri;
					finish();
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.create().show();
		}
	}

    private void slideIn( View v){
    	menuIshide=true;
    	v.setVisibility(View.INVISIBLE);
    	float tlx=0,tly=0;
    	TranslateAnimation trlans;

    	// The view's tag selects the direction the view slides in from: 1 from above, 2 from
    	// below, 3 from the right, 4 from the left, anything else from below. A view without a tag
    	// throws here.
    	String tg = v.getTag().toString();
    	if("1".equals(tg)){
    		tly=-100;
    		v.setPadding(0, 0, 0, 0);
    	}else if("2".equals(tg)){
    		tly=100;
    		v.setPadding(0, 0, 0, 0);
    	}else if("3".equals(tg)){
    		tlx=100;
    		v.setPadding(30, 30, 30, 0);
    	}else if("4".equals(tg)){
    		tlx=-100;
    		v.setPadding(30, 30, 30, 0);
    	}else{
    		tly=100;
    		v.setPadding(30, 30, 30, 0);
    	}
    	trlans = new TranslateAnimation(tlx,0,tly,0);
    	trlans.setDuration(200);
    	trlans.setFillAfter( false );
    	trlans.setFillBefore(true);
    	trlans.setAnimationListener( new GalleryAnimationListener(v, true));

    	v.startAnimation(trlans);
   
    }
    
    private void slideOut( View v){
    	// Hiding the comment, or sliding out while in seiri or upload mode, does not mark the menu
    	// as shown.
    	if(!seiriMode && !uploadMode && v!=comment_text_wrapper){
        	menuIshide=false;
    	}
    	v.setVisibility(View.INVISIBLE);
    	float tlx=0,tly=0;
    	TranslateAnimation trlans;
    	
    	String tg = v.getTag().toString();
    	if("1".equals(tg)){
    		tly=-100;
    	}else if("2".equals(tg)){
    		tly=100;
    	}else if("3".equals(tg)){
    		tlx=100;
    	}else if("4".equals(tg)){
    		tlx=-100;
    	}else{
    		tly=100;
    	}
    	trlans = new TranslateAnimation(0,tlx,0,tly);
    	trlans.setDuration(200);
    	trlans.setFillAfter( false );
    	trlans.setFillBefore(true);
    	trlans.setAnimationListener( new GalleryAnimationListener(v, false));
    	
    	v.startAnimation(trlans);

    }
    
    /**
     * 画像を回転・縮小して読み込む。
     * @param info 対象の写真情報
     */
    private Bitmap getRotateImage(AlbumPhotoInfo info){
    	String ID = info.ID;
    
    	SoftReference<Bitmap> soft = null;
    	String path = "";
		Matrix mtx = new Matrix();
		int degree = 0;
		Cursor c = null;
		StringBuilder sb = new StringBuilder();
		sb.append(MediaStore.Images.Media.DATA).append(" = ?");
		String selection = sb.toString();
		c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection
				, new String[]{ID}, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		boolean hasRecord = false;
		if(c != null){
			if(c.moveToFirst()){
				path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
				degree = c.getInt(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
				hasRecord = true;
			}
			c.close();
		}
		
		// With no MediaStore row, the orientation can only come from the file itself, and it is
		// read only for JPEG extensions.
		if(!hasRecord){
			String extention = Util.getExtention(ID);
			extention = extention.toLowerCase();
			if("jpg".equals(extention) || "jpeg".equals(extention)){
				degree = Util.getDegree(ID);
			}
		}
		
		// A row without a DATA value, or no row at all, falls back to treating the ID as the file
		// path.
		if(path == null || path.length() == 0){
			path = ID;
		}
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(path, opt);
		// Only the bounds are read here, so no pixel memory is allocated; outWidth and outHeight
		// are -1 if the file cannot be decoded.
		float vRate = opt.outWidth / displayWidth;
		float hRate = opt.outHeight / displayheight;
		// BitmapFactory uses only powers of two for inSampleSize and rounds other values down, so
		// a 4000px-wide image on a 1080px display gives rate 3.7, cast to 3, decoded at one half.
		// Any ratio below 1 casts to 0, which decodes at full size.
		int sampleRate = (int) Math.max(vRate, hRate);
		opt.inSampleSize = sampleRate;		
		opt.inJustDecodeBounds = false;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		
		try{
			Bitmap bmp = BitmapFactory.decodeFile(path, opt);
			
			// Rotation is applied before scaling, and the scale compares against the unrotated
			// bitmap width, so a portrait photo stored sideways is scaled by its stored width.
			mtx.postRotate(degree);
			if(displayWidth < bmp.getWidth()){
				float rate = (float)displayWidth / (float)bmp.getWidth();
				mtx.postScale(rate, rate);
			}

			soft = new SoftReference<Bitmap>(Bitmap.createBitmap(
					bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true));

		}catch(OutOfMemoryError heap){
			// Requests a collection and retries once with the same options and matrix; if that
			// also runs out of memory, the MediaStore mini thumbnail is used instead.
			System.gc();
			try{
				Bitmap bmp = BitmapFactory.decodeFile(path, opt);
				soft = new SoftReference<Bitmap>(Bitmap.createBitmap(
						bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true));
			}catch(OutOfMemoryError ex){
				try{
					Bitmap bmp = Util.getThumbnail(path, 
							MediaStore.Images.Thumbnails.MINI_KIND);
					soft = new SoftReference<Bitmap>(Bitmap.createBitmap(
							bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true));
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			try {
				Matrix mtx1 = new Matrix();
				mtx1.postRotate(degree);
				Bitmap bmp = Util.getThumbnail(path, 
						MediaStore.Images.Thumbnails.MINI_KIND);
				soft = new SoftReference<Bitmap>(Bitmap.createBitmap(
						bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx1, true));
			}catch(Throwable t){
				return null;
			}
		}

    	// The soft reference is dereferenced at once, so the caller receives a strong reference,
    	// or null if every path failed.
    	return soft != null ? soft.get() : null;
    }


    	@Override
        public boolean dispatchKeyEvent(KeyEvent event) {
    		if(event.getAction()==KeyEvent.ACTION_DOWN){
    			Intent intent = new Intent();
    			switch (event.getKeyCode()) {
 
    			case KeyEvent.KEYCODE_BACK:

    				// While an auto-scroll task is running, BACK and MENU only stop it and bring
    				// the controls back, and the event is consumed. The modes are left only on a
    				// later press.
    				if(upper!=null){
    					upper.cancel(true);
    					upper=null;
    					menuIshide=true;
    					slideIn(header_area);
    					slideIn(footer_area);
    					slideIn(slideshow_btn);
    					slideIn(full_btn);
    					header_area.setClickable(true);
    					scrollStop=true;
    					
    					return true;
    				}
    				if(downer!=null){
    					downer.cancel(true);
    					downer=null;
    					menuIshide=true;
    					slideIn(header_area);
    					slideIn(footer_area);
    					slideIn(slideshow_btn);
    					slideIn(full_btn);
    					header_area.setClickable(true);
    					scrollStop=true;
    					return true;
    				}
    				if(seiriMode){
    					seiriMode=false;
        				uploadMode=false;
    					seiriModeOff();
    					return true;
    				}
    				if(uploadMode){
    					seiriMode=false;
    					uploadMode=false;
	    				uploadModeOff();
    					return true;
    				}    				

    				back();return true;
    			case KeyEvent.KEYCODE_MENU:
    				if(upper!=null){
    					upper.cancel(true);
    					upper=null;
    					menuIshide=true;
    					slideIn(header_area);
    					slideIn(footer_area);
    					slideIn(slideshow_btn);
    					slideIn(full_btn);
    					header_area.setClickable(true);
    					scrollStop=true;
    					
    					return true;
    				}
    				if(downer!=null){
    					downer.cancel(true);
    					downer=null;
    					menuIshide=true;
    					slideIn(header_area);
    					slideIn(footer_area);
    					slideIn(slideshow_btn);
    					slideIn(full_btn);
    					header_area.setClickable(true);
    					scrollStop=true;
    					return true;
    				}
    				// When getMode or setWallpaper is set, MENU is swallowed; otherwise it falls
    				// through to the default branch and reaches the superclass.
    				if(mixi_Statics.getMode || mixi_Statics.setWallpaper)
    					return true;
    			default:
    				break;

    			}
    		}
    		return super.dispatchKeyEvent(event);
    	}
    	    	
    	//back処理
    	private void back(){
    		Intent intent = new Intent();
			finish();
			// DEVICE_REF_MODE defaults to true, so with no saved preference the back action
			// returns to the directory view.
			SharedPreferences Dpref = getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
			boolean isDeviceList = Dpref.getBoolean("DEVICE_REF_MODE", true);

			if(isDeviceList){
		    	intent.setClass(me, mixi_Album_Directory3.class);
		    	intent.putExtra("tag",album_name);
		    	intent.putExtra("album_id", table_id);
		    	intent.putExtra("device", device_album);
		    	intent.putExtra("secret",secret);
		    	if(needClear){
		    		//disk cache clear
		    		ParamCacheManager.clearGridCache();
		    	}
			}else{
		    	intent.setClass(getApplicationContext(), mixi_Album_Cal.class);
			
				intent.putExtra("tag",album_name);
		    	intent.putExtra("album_id", table_id);
		    	intent.putExtra("secret",secret);
		    	Calendar calendar;
		    	SimpleDateFormat sdf = Util.getDbFormatter();
		    	Date date = null;
		    	try {
		    		// The calendar view opens on the month of the current photo. If the date
		    		// cannot be parsed it uses the current date, and Calendar.MONTH is zero-based.
		    		date	= sdf.parse(all_list.get(photoPosition).date);
		    	}
		    	catch(ParseException e) {
		    		e.printStackTrace();
		    	}
		    	calendar = GregorianCalendar.getInstance();
		    	if(date != null){
		    		calendar.setTime(date);
		    	}
		    	int year = calendar.get(Calendar.YEAR);
		    	int month = calendar.get(Calendar.MONTH);

		     	intent.putExtra("KEY_CURRENT_YEAR", year);
		     	intent.putExtra("KEY_CURRENT_MONTH", month);
			}
			startActivity(intent);
			
    	}
    
    public int getPosition(AlbumPhotoInfo info){
		// The list is reloaded from the table only when it is empty, and the result is shared
		// through mixi_Statics.all_list.
		if(all_list==null || all_list.size()==0){
			all_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());	
			String sql = "select * from "+table_id+" order by date DESC;";
			Cursor cursor=db.rawQuery(sql,null);
			if(cursor!=null){
				if(cursor.moveToFirst()){
					SimpleDateFormat sdf = Util.getDbFormatter();
					do{
						String date = cursor.getString(cursor.getColumnIndex("date"));
						String ID = cursor.getString(cursor.getColumnIndex("id"));
						String mixi_album = cursor.getString(cursor.getColumnIndex("mixi_album"));
						String mixi_owner  = cursor.getString(cursor.getColumnIndex("mixi_owner"));
						String largeImageUrl = cursor.getString(cursor.getColumnIndex("largeImageUrl"));
						String thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnailUrl"));
						String numFavorites = cursor.getString(cursor.getColumnIndex("numFavorites"));

						boolean isNewFormat = false;

						// Only 14-digit numeric dates are kept. Anything else becomes
						// 20000101000000, so those rows sort together under one fixed date.
						if(!TextUtils.isEmpty(date) && date.length() == 14){
							try{
								Long.parseLong(date);
								isNewFormat = true;
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						
						if(!isNewFormat){
							date = "20000101000000";
						}
						AlbumPhotoInfo data = new AlbumPhotoInfo(
								ID,
								mixi_album,
								mixi_owner,
								largeImageUrl,
								thumbnailUrl,
								numFavorites,
								date,"","");
						all_list.add(data);
					}while(cursor.moveToNext());
					// The list is sorted again with AlbumDateComparator after the SQL ORDER BY, so
					// the comparator decides the final order.
					Collections.sort(all_list, new AlbumDateComparator(sdf));
					mixi_Statics.all_list = all_list;
					
				}
				cursor.close();
			}
		}
		int position=-1;
		for(int i = 0; i < all_list.size(); i++){
			AlbumPhotoInfo comp = all_list.get(i);
			// A photo is identified by ID and mixi_album together; the first match wins, and -1
			// means it was not found.
			if(info.ID.equals(comp.ID) && info.mixi_album.equals(comp.mixi_album)){
				position = i;
				break;
			}
		}
		return position;
	}

	@Override
	public void customonDestroy() {
    	FrameLayout parent_view=(FrameLayout)findViewById(R.id.parent_view);
    	cleanupView(parent_view);
		parent_view.removeAllViews();
		parent_view.removeAllViewsInLayout();
	}
	
	public boolean cpTo_SD(String path,Uri bmpUri){


		boolean ret = false;
		// The copy is written next to the target with a ".t" suffix. On failure false is returned
		// and the streams are not closed.
		File cpFile=new File(path+ ".t");

		try
		{
			InputStream fis = cr.openInputStream(bmpUri);
			OutputStream fos = new FileOutputStream(cpFile);

			byte[] buf = new byte[4096];
			int i;
			while (-1 != (i = fis.read(buf)))
			{
				fos.write(buf, 0, i);

			}
			fis.close();
			fos.close();
			ret = true;
		}
		catch(Exception e)
		{
			
		}
		return ret;

	
	}
	
	private void startSlideShow(int position){
		finish();
		Intent intent = new Intent(me, mixi_DisplayImageAlbumSlideShow.class);
		intent.putExtra("IMAGEPOSITION", position);
		intent.putExtra("tag",album_name );
		intent.putExtra("secret",secret );
		intent.putExtra("table_id", table_id);
		startActivity(intent);	
		overridePendingTransition(R.anim.fadein,R.anim.fadeout);
	}
	
	private void startFullImage(int position){
		finish();
		Intent intent;
		// API levels below 8 use the plain full-size viewer instead of the zoomable one.
		if(Build.VERSION.SDK_INT < 8){
			intent = new Intent(getApplicationContext(), mixi_DisplayImageAlbumFullsize.class);
		}else{
			intent = new Intent(getApplicationContext(), ZoomableAlbumActivity.class);
		}
		intent.putExtra("tag", album_name);
		intent.putExtra("secret", secret);
		intent.putExtra("table_id", table_id);
		intent.putExtra("IMAGEPOSITION", position);
		
		startActivity(intent);
		overridePendingTransition(R.anim.fadein,R.anim.fadeout);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		boolean ret = super.onCreateOptionsMenu(menu);
		// This throws if photoPosition is outside all_list. Items are only added for a photo with
		// a non-empty ID.
		AlbumPhotoInfo info = all_list.get(photoPosition);

		if(info!=null && !info.ID.equals("")){
			menu.add(Menu.FIRST, Menu.FIRST+7, Menu.FIRST, R.string.info);
			menu.add(Menu.FIRST, Menu.FIRST+8, Menu.FIRST, R.string.edit);
			
			// Rotation is offered only outside secret albums, and on notDateAddedDevice devices
			// only for files that have EXIF data.
			if(TextUtils.isEmpty(secret) && (!mixi_Statics.notDateAddedDevice || 
					(mixi_Statics.notDateAddedDevice && Util.hasExif(info.ID)))){
				menu.add(Menu.FIRST, Menu.FIRST+5, Menu.FIRST, R.string.rotate);			
			}
			menu.add(Menu.FIRST, Menu.FIRST+2, Menu.FIRST, getString(R.string.album_cover_set));
			menu.add(Menu.FIRST, Menu.FIRST+3, Menu.FIRST, getString(R.string.set_wallpaper));
			menu.add(Menu.FIRST, Menu.FIRST+4, Menu.FIRST, getString(R.string.comment_edit));
			menu.add(Menu.FIRST, Menu.FIRST+6, Menu.FIRST, R.string.change_date);
			menu.add(Menu.FIRST, Menu.FIRST, Menu.FIRST, getString(R.string.photo_slide_interval));
			menu.add(Menu.FIRST, Menu.FIRST+1, Menu.FIRST, getString(R.string.slideshow_interval));
			menu.add(Menu.FIRST, Menu.FIRST+9, Menu.FIRST, R.string.slideshow_order);
		}
		return ret;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Setting the album cover is hidden for these special tables and for secret albums.
		if("decopic_album_table".equals(table_id)||"exclusion".equals(table_id)||"exclusion2".equals(table_id) ||
				(secret!=null && secret.length() >0)){
			menu.findItem(Menu.FIRST+2).setVisible(false);
		}

		if(all_list==null || all_list.size()==0){
			menu.findItem(Menu.FIRST).setVisible(false);
			menu.findItem(Menu.FIRST+1).setVisible(false);//スライドショー間隔
			menu.findItem(Menu.FIRST+1).setVisible(false);//スライドショー間隔
			menu.findItem(Menu.FIRST+3).setVisible(false);//壁紙に設定
			menu.findItem(Menu.FIRST+4).setVisible(false);//コメントの編集
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
