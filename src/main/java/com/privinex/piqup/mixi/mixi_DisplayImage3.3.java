package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.R;
import com.privinex.piqup.ZoomableDeviceActivity;
import com.privinex.piqup.manager.MediaStoreManager;
import com.flurry.android.FlurryAgent;
import java.util.Locale;
import java.util.Map;

public class mixi_DisplayImage3 extends AdActivity 
implements View.OnTouchListener {
	//activity
	private Activity me;
	//Data
	public boolean uploadMode;
	public boolean seiriMode;
	private float mWidth;
	private float mHeight;
	//view
	private boolean menuIshide;
	private TextView check_count;
	//comment
	private RelativeLayout comment_text_wrapper;
	private boolean previewFlg;
	private boolean OOMFlg;
	private String OOM_ID;
	private ContentResolver cr;
	
	//Flurry
	private Map<String, String> flurryMap;

	
	
	@Override
	protected void onPause() {
		super.onPause();
	}

		
	public void imagePick(final String ID){
		Cursor cursor = null;
		try {
			final MediaStoreManager.MediaStoreImageData imageData = MediaStoreManager.getInstance(getContentResolver()).getImageData(ID);
			AlertDialog.Builder alert = new AlertDialog.Builder(me);
	        alert.setMessage(R.string.alert_pick);
	        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// The chosen URI is handed back through a static field and not through an
	            	// activity result.
	            	mixi_Statics.pickUri = imageData.uri;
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
		} finally{
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	View.OnClickListener check_count_listener;
   
    
    private void startSlideShow(int _position) {
		// finish() is called before the next activity starts, so this screen is not kept in the
		// back stack.
		finish();
		Intent i = new Intent(me,mixi_DisplayImageSlideShow.class);
		i.putExtra("IMAGEPOSITION", _position);
		startActivity(i);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }
    
    private void startFullImage(int _position) {
		finish();
		Intent i = null;
		// API levels below 8 open the plain full-size viewer; newer ones open the zoomable viewer.
		if(Build.VERSION.SDK_INT < 8){
			i = new Intent(getApplicationContext(),mixi_DisplayImageFullsize.class);
	    	i.putExtra("IMAGEPOSITION", _position);
		}else{
			i = new Intent(getApplicationContext(),ZoomableDeviceActivity.class);
	    	i.putExtra("IMAGEPOSITION", _position);
		}
    	startActivity(i);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);		
	}
    

    
    //slide
    private void slideIn(View view){
    	menuIshide = true;
    	view.setVisibility(View.INVISIBLE);
    	float fromY = 100;
    	float fromX = 0;
    	// The view's tag picks the direction: "1" is top, "2" is bottom, "3" and "4" slide in from
    	// the side, and any other tag acts like "2". The tag must be non-null.
    	String dir = view.getTag().toString();
    	
    	//横方向の場合は横移動 上下は上下
    	if("1".equals(dir)){
    		fromY = -100f;
    		view.setPadding(0, 0, 0, 0);
    	}else if("2".equals(dir)){
    		fromY = 100f;
    		view.setPadding(0, 0, 0, 0);
    	}else if("3".equals(dir)){
    		fromY = 0f;
    		fromX = 100f;
    		view.setPadding(30, 30, 30, 0);
    	}else if("4".equals(dir)){
    		fromY = 0f;
    		fromX = -100f;
    		view.setPadding(30, 30, 30, 0);
    	}else{
    		fromY = 100f;
    		view.setPadding(30, 30, 30, 0);
    	}
    	// Slide-in runs from the offset to the view's place; slideOut reverses it. Fill-after is
    	// false, so GalleryAnimationListener must set the final visibility.
    	TranslateAnimation trans = new TranslateAnimation(fromX, 0, fromY, 0);


    	trans.setDuration(200);
    	trans.setFillAfter(false);
    	trans.setFillBefore(true);
    	trans.setAnimationListener(new GalleryAnimationListener(view,true));
    	view.startAnimation(trans);
    	
    }
    private void slideOut(View view){
    	// The menu counts as shown again only outside seiri and upload modes, and never for the
    	// comment wrapper.
    	if(!seiriMode && !uploadMode && view != comment_text_wrapper)menuIshide = false;
    	view.setVisibility(View.INVISIBLE);
    	float fromY = 100;
    	float fromX = 0;
    	String dir = view.getTag().toString();
    	//横方向の場合は横移動 上下は上下
    	if("1".equals(dir)){
    		fromY = -100f;
    	}else if("2".equals(dir)){
    		fromY = 100f;
    	}else if("3".equals(dir)){
    		fromY = 0f;
    		fromX = 100f;
    	}else if("4".equals(dir)){
    		fromY = 0f;
    		fromX = -100f;
    	}else{
    		fromY = 100f;
    	}
    	TranslateAnimation trans = new TranslateAnimation(0, fromX, 0, fromY);



    	trans.setDuration(200);
    	trans.setFillAfter(false);
    	trans.setFillBefore(true);    	
    	trans.setAnimationListener(new GalleryAnimationListener(view,false));
    	view.startAnimation(trans);
    }
        
        
    private Bitmap getRotateImage(String ID){
    	Bitmap bmp = null;
    	String where = MediaStore.Images.Media.DATA + " = ?";
		
		MediaStoreManager.MediaStoreImageData imageData = MediaStoreManager.getInstance(cr).getImageData(ID);
    	
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// Bounds-only pass: it fills outWidth and outHeight without allocating pixels, so the
		// sample size can be chosen before the real decode.
		BitmapFactory.decodeFile(ID, opt);
		
		//Options
		float scaleW = opt.outWidth / mWidth;
		float scaleH = opt.outHeight / mHeight;
		
		// inSampleSize is the truncated larger of the two ratios, so a 3000x2000 file on a 480x800
		// area gives max(6.25, 2.5) = 6. Ratios below 1 truncate to 0, which the decoder treats as
		// no subsampling.
		opt.inSampleSize = (int) Math.max(scaleW, scaleH);
		opt.inJustDecodeBounds = false;
		// RGB_565 takes two bytes per pixel instead of four, halving the decoded bitmap's memory.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		Matrix matrix = new Matrix();
		//Rotate
		try {
			bmp = BitmapFactory.decodeFile(ID, opt);
			// Rotation is skipped for 0 and 360 since both leave the image unchanged; postRotate
			// runs before the scales so the scales apply to the rotated image.
			if (imageData.ORIENTATION != 0 && imageData.ORIENTATION != 360)matrix.postRotate(imageData.ORIENTATION);
			if (bmp != null) {
				// The two checks can both fire, and their scales multiply. A 960x1600 bitmap on a
				// 480x800 area is scaled by 0.5 and then by 0.5 again, ending at a quarter size.
				if(mWidth < bmp.getWidth()){
					float scale = mWidth / bmp.getWidth();
					matrix.postScale(scale, scale);
				}
				if(mHeight < bmp.getHeight()){
					float scale = mHeight / bmp.getHeight();
					matrix.postScale(scale, scale);
				}
				// Builds a new bitmap through the matrix with filtering on; the decoded source
				// stays referenced until this returns.
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
						matrix, true);
			}
		} catch (OutOfMemoryError oom) {
			// On memory exhaustion it collects garbage and decodes again with the same options and
			// matrix. The retry only runs when a bitmap already exists, which means the failure
			// came from createBitmap rather than from decodeFile.
			System.gc();
			if(bmp != null) {
				try {
					bmp = BitmapFactory.decodeFile(ID, opt);
					if(bmp != null){
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
					}
				} catch (OutOfMemoryError oom2) {
					// Records the failing ID so other code can tell that this image was shown in a
					// reduced form.
					OOMFlg = true;
					OOM_ID = ID;
		        	if(bmp != null)
		        	{			        		
		        		try {
							//fall back to the thumbnail
		        			bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, Long.valueOf(imageData._ID), MediaStore.Images.Thumbnails.MINI_KIND, null);
		        			// The MINI_KIND thumbnail gets the same matrix, so the rotation and
		        			// the scales worked out for the full-size bitmap are applied to the
		        			// thumbnail as well.
		        			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		        		} catch (OutOfMemoryError oom3) {
		        			
		        		} catch (NullPointerException npe) {
		        			
		        		}
		        	}
				}

			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			if(bmp != null){
				try {
					// A fresh matrix drops any scaling and applies only the orientation to the
					// thumbnail. Here the rotation is applied even at 0 or 360.
					matrix = new Matrix();
					matrix.postRotate(imageData.ORIENTATION);
					bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, Long.valueOf(imageData._ID), MediaStore.Images.Thumbnails.MINI_KIND, null);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				} catch (OutOfMemoryError oom3) {
				} catch (NullPointerException npe2) {
				}
			}
		}
		return bmp;
    }
	
	@Override
	public void customonDestroy() {
	    RelativeLayout parent_view = (RelativeLayout) findViewById(R.id.parent_view);
	    cleanupView(parent_view);
	    parent_view.removeAllViews();
	    parent_view.removeAllViewsInLayout();
	}


	@Override
	public void onResume() {
		super.onResume();
		if(!previewFlg){
			try {
			    // Removes this activity from the upload follow list so it is not tracked twice
			    // after it resumes.
			    if(mixi_Statics.uploadfollow.contains(me))mixi_Statics.uploadfollow.remove(me);

			    check_count = (TextView)findViewById(R.id.check_count);
				// Shows how many images are checked; any NullPointerException here, such as a
				// missing view, is ignored.
				check_count.setText("" + mixi_Statics.checkID.size());
				check_count.setOnClickListener(check_count_listener);
			} catch (NullPointerException npe) {
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		//Flurry
		SharedPreferences prefs = getSharedPreferences("USRINFO", MODE_PRIVATE);
		String usrId = prefs.getString("USRID","");
	    FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
		String lang = Locale.getDefault().getISO3Country();
		// The "Langage" key is passed to Flurry exactly as written; changing it would split the
		// reported data.
		flurryMap.put("Langage", lang);
		FlurryAgent.setUserId(usrId);
        FlurryAgent.logEvent("device_photo",flurryMap);
        FlurryAgent.onPageView();
        FlurryAgent.setReportLocation(false);
	}

    
	@Override
	protected void onStop() {
	   //Flurry
	   FlurryAgent.onEndSession(me);
		super.onStop();
	}
}
