package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.ImageCache;
import com.privinex.piqup.R;
import com.privinex.piqup.manager.ParamCacheManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class mixi_DisplayImage3 extends AdActivity implements View.OnTouchListener{
	
	private ViewPager gallery;
	
	private List<String> ID_list;
	
	private int photoSize;
	private int photoPosition;
	public boolean seiriMode;
	public boolean uploadMode;

	private RelativeLayout header_area;
	private ContinuouslyDown downer;
	private ContinuouslyUp upper;
	private Activity me;
	private RelativeLayout footer_area;
	private RelativeLayout next_btn;
	private RelativeLayout prev_btn;
	private RelativeLayout slideshow_btn;
	private RelativeLayout full_btn;
	private TextView check_count;
	private TextView dateview;
	private TextView comment_text;
	private RelativeLayout comment_text_wrapper;
	private SetPhotoInfo sTask;
	private boolean menuIshide;
	private boolean scrollStop;
	private GridDeviceTagDisplayImage2 deleteIcon;
	private EditText comment_edit;
	private boolean commentShow;
	private ArrayList<ImageView> selectList;
	private GetImagePresence gTask;
	private int position;
	private boolean needClear;
	private boolean animeActionFlg;
	private Object objLock3;
	private Object objLock4;

	// Checks whether the image at the given position can still be decoded; offers to drop it if not.
	private class GetImagePresence extends AsyncTask<Integer, Void, Boolean>{
		
		private int position;
		
		public GetImagePresence(int position){
			this.position = position;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			synchronized (objLock3) {
				// A cancelled check reports success, so cancelling never triggers the broken-image
				// dialog.
				if(this.isCancelled()){
					return true;
				}
				String filePath = null;
				// An out-of-range position or an empty list reports the image as present, so no
				// dialog appears for a slot that no longer exists.
				if(ID_list != null && ID_list.size() > this.position && this.position >= 0){
					filePath = ID_list.get(this.position);
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory
							.decodeFile(filePath, opt);
					// A failed bounds-only decode leaves outWidth at zero or below, so a
					// non-positive width is treated as a broken image. A missing file or
					// unreadable format gives the same result.
					if (opt.outWidth > 0) {
						return true;
					} else {
						return false;
					}
				}
				return true;
			}
		}
		
		@Override  
	    protected void onCancelled(){
	      super.onCancelled();
	    }
	    
		@Override
		protected void onPostExecute(Boolean result){
			super.onPostExecute(result);
			if(!result){
				AlertDialog.Builder alert = new AlertDialog.Builder(me);
				alert.setMessage(R.string.image_broken);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					   public void onClick( DialogInterface dialog, int whichButton ){
					     dialog.dismiss();
					     if(ID_list != null && ID_list.size() > position){
					    	 String filePath = ID_list.get(position);

					    	 // Remove the broken image from every album table that has no secret
					    	 db.beginTransaction();
							 try {
								 Cursor cursor = db.rawQuery("select * from album_table", null);
								 if(cursor != null){
    								if(cursor.moveToFirst()){
    									do{
    										String table = cursor.getString(cursor.getColumnIndex("table_id"));
    										String secret = cursor.getString(cursor.getColumnIndex("secret"));
    										// Tables whose album has a non-empty secret are
    										// skipped, so the broken image stays listed in those
    										// albums.
    										if(secret == null || secret.length() == 0){
    											// The table name comes from album_table and is
    											// joined into the SQL text, because a table name
    											// cannot be bound as a parameter.
    											SQLiteStatement stmt = db.compileStatement("delete from "+ table +" where id = ?");
    											stmt.bindString(1, filePath);
    											stmt.executeInsert();
    											stmt.close();
    										}
    									}while(cursor.moveToNext());
    								}
    								cursor.close();
    							}
								
								db.setTransactionSuccessful();
								// The exclusion is written after the transaction is marked
								// successful but before it ends, so it commits or rolls back with
								// the deletes.
								DatabaseHelper.addExclusion(db, filePath, ParamCacheManager.getLatestDate(filePath));
							} catch (Exception e1) {
								e1.printStackTrace();
							} finally{
							    db.endTransaction();
							}
					    	 
					    	try {
								// Thumbnails are deleted outside the transaction, so a failure
								// here does not undo the row deletions above.
								DatabaseHelper.deleteThumbs(db, filePath);
							} catch (Exception e) {
								e.printStackTrace();
							}
					    	ImageCache.Thumbclear();
					    	
					    	// The entry is removed by path, not by index, so the first matching
					    	// path is dropped even if the list has shifted.
					    	ID_list.remove(filePath);
					    	photoSize = ID_list.size();
					    	
					    	// The shared device list is refreshed so other screens stop showing
					    	// the removed image.
					    	ParamCacheManager.setDeviceIDlist(ID_list);
					    	
							// When the last image is removed there is nothing left to page
							// through, so the screen closes and returns to the list or calendar
							// view.
							if(photoSize == 0){
								finish();
					        	Intent intent = new Intent();
					        	
					        	SharedPreferences settings = getSharedPreferences("DISPLAY", MODE_PRIVATE);
					    		// A missing DEVICE_REF_MODE setting defaults to the device list.
					    		boolean isDeviceList = settings.getBoolean("DEVICE_REF_MODE", true);
					    		
					    		if(isDeviceList){
					    			intent.setClass(me,mixi_Device3.class);
					    			
				    				// Grid and latest caches are cleared only on the device-list
				    				// path, and only when needClear is set.
				    				if(needClear){
				    					ParamCacheManager.clearGridCache();
				    					ParamCacheManager.clearLatestList();
					    			}
					    			
					    		}else{
					    			intent.setClass(me,mixi_Device_Cal.class);
					    		}
					    		startActivity(intent);
							}else{
					    	    // A new adapter with the reduced count rebuilds the pages, and the
					    	    // view jumps back to the first image.
					    	    gallery.setAdapter(new GalleryAdapter(photoSize));
					    	    photoPosition = 0;
					    	    gallery.setCurrentItem(photoPosition);
					    		sTask = new SetPhotoInfo(position, dateview);
					    		sTask.execute(0);	
					    		gTask = new GetImagePresence(position);
					    		gTask.equals(0);
							}
			
					     }
					 }
				});
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
				    public void onClick( DialogInterface dialog, int whichButton ){
				     dialog.dismiss();
				    }
				});
				alert.create().show();
			 }
		}
	}
	
	private class GetImageComment extends AsyncTask<Integer, Void, String>{
		
		private int position;
		
		public GetImageComment(int position){
			this.position = position;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			comment_text.setText("");
			if(comment_edit != null){
    			comment_edit.setText("");
    		}
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			synchronized (objLock4) {
				if(this.isCancelled()){
					return "";
				}
				String s = "";
				if(ID_list != null && ID_list.size() > this.position && this.position >= 0){
					String filePath = ID_list.get(this.position);					
					try{
						Cursor c = db.rawQuery("select * from comment_table where id = ?", new String[] { filePath });

						if (c != null) {
                	        if(c.moveToFirst()){
                	        	s = c.getString(c.getColumnIndex("comment"));
                	        }
                	        c.close();
						}
					}catch(Exception e){
						s = "";
					}
					return s;
				}
				return "";
			}
		}
		
		@Override  
	    protected void onCancelled(){
	      super.onCancelled();
	    }
	    
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if(result != null && result.length() > 0){
				comment_text.setText(result);
				if(comment_edit != null){
        			comment_edit.setText(result);
            	}
				comment_text_wrapper.setVisibility(View.VISIBLE);
				commentShow = true;
			}else{
				comment_text_wrapper.setVisibility(View.INVISIBLE);
				commentShow = false;
			}
		}
	}
	
	private class GalleryTouchListener implements View.OnTouchListener{
		
		private ImageView galleryimage;
		private int position;
		
		public GalleryTouchListener(ImageView galleryimage,int position){
			this.galleryimage = galleryimage;
			this.position = position;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// A touch stops any running slideshow and brings the menus back
			if(upper  != null){
				upper.cancel(true);
				upper = null;
				menuIshide = true;
				slideIn(header_area);
				slideIn(footer_area);
				slideIn(slideshow_btn);
				slideIn(full_btn);
				scrollStop = true;
				header_area.setClickable(true);
			}
			
			if(downer  != null){
				downer.cancel(true);
				downer = null;
				menuIshide = true;
				slideIn(header_area);
				slideIn(footer_area);
				slideIn(slideshow_btn);
				slideIn(full_btn);
				scrollStop = true;
				header_area.setClickable(true);
			}
			
			return detector.onTouchEvent(event);
		}
		
		final GestureDetector detector = new GestureDetector(me, new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				// onDown must return true, or the detector ignores the rest of the gesture and
				// taps and long presses never fire.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
						// A long press toggles every menu control. The header becomes clickable
						// again only when the menus are restored.
						if(menuIshide==true){
							menuIshide = false;
							slideOut(header_area);
							slideOut(footer_area);
							slideOut(next_btn);
							slideOut(prev_btn);
							slideOut(slideshow_btn);
							slideOut(full_btn);
								
						}
						else{
							menuIshide = true;
							slideIn(header_area);
							slideIn(footer_area);
							slideIn(next_btn);
							slideIn(prev_btn);
							slideIn(slideshow_btn);
							slideIn(full_btn);
							header_area.setClickable(true);
						}
				
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
				
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
			    try{
					// A tap while the menus are hidden only brings them back. Selection, picking
					// and wallpaper apply only once the menus are visible.
					if(menuIshide==false){
							menuIshide = true;
							slideIn(header_area);
							slideIn(footer_area);
							slideIn(next_btn);
							slideIn(prev_btn);
							slideIn(slideshow_btn);
							slideIn(full_btn);
							
					}
					else{
						// Plain browsing, with neither pick mode nor wallpaper mode on, treats a
						// tap as selecting or deselecting the image.
						if(mixi_Statics.getMode == false && mixi_Statics.setWallpaper == false){
							// Toggle selection of the tapped image
							if(mixi_Statics.checkID.indexOf(ID_list.get(position)) != -1){
								mixi_Statics.checkID.remove(ID_list.get(position));
								check_count.setText(mixi_Statics.checkID.size()+"");
								
								galleryimage.setBackgroundResource(R.drawable.image_detail_bg_white);
								
								if(mixi_Statics.checkID.size() == 0){
									if(deleteIcon != null){
										deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
									}
									
									// Clearing the last selection leaves organise mode, but only
									// once animeActionFlg is set.
									if(animeActionFlg){
										seiriMode = false;
						    			uploadMode = false;
						    			seiriModeOff();
									}
								}
								
							}else{
								mixi_Statics.checkID.add(ID_list.get(position));
								check_count.setText(mixi_Statics.checkID.size()+"");
								
								galleryimage.setBackgroundResource(R.drawable.image_detail_bg_blue);
								
								// Selected views are recorded so their highlight can be reset
								// later. Deselecting does not remove them from this list.
								selectList.add(galleryimage);
								
								if(mixi_Statics.checkID.size() > 0){
									if(deleteIcon != null){
										deleteIcon.delete.setImageResource(R.drawable.delete_album);
									}
									
									check_count.setVisibility(View.VISIBLE);
									// Organise mode turns on with the first selection, and only if
									// neither upload nor organise mode is already active.
									if(animeActionFlg && !uploadMode && !seiriMode){
										seiriMode = true;
						    			uploadMode = false;
						    			seiriModeOn();
									}
								}
							}
						}else if(mixi_Statics.getMode){
							imagePick(ID_list.get(position));
								
						}else if(mixi_Statics.setWallpaper){
							AlertDialog.Builder alert = new AlertDialog.Builder(me);
							alert.setMessage(getString(R.string.set_wallpaper_alert));
							alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								   public void onClick( DialogInterface dialog, int whichButton ){
								     dialog.dismiss();
								     WallpaperManager myWallpaperManager = WallpaperManager
								    	        .getInstance(getApplicationContext());
										
									getWallpaperDesiredMinimumWidth();
									getWallpaperDesiredMinimumHeight();
									try {
										// The wallpaper uses the pager's current photoPosition,
										// not the position this listener was built for.
										String ID = ID_list.get(photoPosition);
										Bitmap bmp = getRotateImage(ID);
										myWallpaperManager.setBitmap(bmp);
									} catch (IOException e) {
										e.printStackTrace();
									}
														
									Toast.makeText(me, R.string.set_wallpaper_finish, Toast.LENGTH_SHORT).show();
									finish();
									// The wallpaper flag is cleared after finish(), so a return to
									// this screen goes back to plain browsing.
									mixi_Statics.setWallpaper = false;								
								 }
							});
							alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
							    public void onClick( DialogInterface dialog, int whichButton ){
							     dialog.dismiss();
							    }
							});
							alert.create().show();
						}
						}
			    }catch(Throwable t){
			    	
			    }
				return true;
			}

		});
		
		
	}
}
