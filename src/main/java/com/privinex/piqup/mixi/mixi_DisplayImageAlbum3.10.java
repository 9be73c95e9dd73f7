package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.privinex.piqup.ImageCachePhoto;
import com.privinex.piqup.R;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class mixi_DisplayImageAlbum3 extends AdActivity implements View.OnTouchListener {
    private ViewPager gallery;
    private int photoSize;
    private int photoPosition;
    private int size;
    private String table_id;
    private Bitmap setBitmap;
    private SetPhotoInfo sTask;
    private ContinuouslyUp upper;
    private ContinuouslyDown downer;
    private TextView dateview;
    private RelativeLayout header_area;
    private RelativeLayout footer_area;
    private RelativeLayout next_btn;
    private RelativeLayout prev_btn;
    private RelativeLayout slideshow_btn;
    private RelativeLayout full_btn;
    private List<AlbumPhotoInfo> all_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
    public List<AlbumPhotoInfo> check_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
    private Object objLock3 = new Object();
    private Object objLock4 = new Object();
    
    private TextView check_count;
    private boolean menuIshide = true;
    
    private GetImagePresence gTask;
    public String secret = "";
    
    private Activity me;
 
    private boolean scrollStop = false;
    
    private EditText comment_edit;
    private TextView comment_text;
    private RelativeLayout comment_text_wrapper;
    private boolean commentShow = false;
    public boolean seiriMode   = false;
    
	private List<ImageView> selectList = Collections.synchronizedList(new ArrayList<ImageView>());
	public boolean uploadMode = false;

	private boolean animeActionFlg = true;

	/**
	 * One listener per pager page; position is fixed at creation and indexes all_list, so it goes
	 * stale if the list is rebuilt without new listeners.
	 */
	private class GalleryTouchListener implements View.OnTouchListener {
	    private ImageView galleryimage;
		 private int position;
		 final GestureDetector detector = new GestureDetector(me,new GestureDetector.OnGestureListener(){

				@Override
				public boolean onDown(MotionEvent e) {
					// Returning true on down is required for the detector to deliver later
					// single-tap and long-press events.
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					return false;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					// Long press toggles the overlay menus; menuIshide true means the controls are
					// currently shown, so slideOut hides them.
					if (menuIshide) {
						menuIshide = false;
						slideOut(header_area);
						slideOut(footer_area);
						slideOut(next_btn);
						slideOut(prev_btn);
						slideOut(slideshow_btn);
						slideOut(full_btn);
					} else {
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
				public void onShowPress(MotionEvent e) {}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					if (!menuIshide) {
						menuIshide = true;
						slideIn(header_area);
						slideIn(footer_area);
						slideIn(next_btn);
						slideIn(prev_btn);
						slideIn(slideshow_btn);
						slideIn(full_btn);
					} else if (!mixi_Statics.getMode && !mixi_Statics.setWallpaper) {
						// The exclusion table never allows selection by tap.
						if (!"exclusion".equals(table_id)) { 
							try {
								// Tapping toggles selection of this photo in check_list; emptying
								// the selection leaves organise mode, and the first selection
								// enters it unless upload or organise mode is already active.
								int index = check_list.indexOf(all_list.get(position));
								if (index != -1) {
									check_list.remove(all_list.get(position));
									check_count.setText(check_list.size() + "");
									galleryimage.setBackgroundResource(R.drawable.image_detail_bg_white);
									if (check_list.size() == 0) {
										if (deleteIcon != null) {
											deleteIcon.delete.setImageResource(R.drawable.delete_album_0);
										}
										if (animeActionFlg) {
											seiriMode   = false;
											uploadMode  = false;
											seiriModeOff();
										}
									}
								} else {
									check_list.add(all_list.get(position));
									check_count.setText(check_list.size() + "");
									galleryimage.setBackgroundResource(R.drawable.image_detail_bg_blue);
									selectList.add(galleryimage);
									if (check_list.size() > 0) {
										if (deleteIcon != null) {
											deleteIcon.delete.setImageResource(R.drawable.delete_album);
										}
										check_count.setVisibility(View.VISIBLE);
										if (animeActionFlg && !uploadMode && !seiriMode) {
											seiriMode  = true;
											uploadMode = false;
											seiriModeOn();
										}
									}
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					} else if (mixi_Statics.getMode) {
						// In pick mode a tap returns this photo's path instead of toggling
						// selection.
						imagePick(all_list.get(position).ID);
					} else if (mixi_Statics.setWallpaper) {
			    		AlertDialog.Builder alert = new AlertDialog.Builder(me);
						alert.setMessage(getString(R.string.set_wallpaper_alert));
			            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	dialog.dismiss();
			    			WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());  
			    			try {
								// The wallpaper uses photoPosition, the currently shown page, not
								// the tapped listener's position.
								String s = all_list.get(photoPosition).ID;
								Bitmap bmp = getRotateImage(all_list.get(photoPosition));
								if (bmp != null) {
									myWallpaperManager.setBitmap(bmp);
								} else {
									Toast.makeText(me, R.string.set_wallpaper_failed, Toast.LENGTH_SHORT).show();
								}
				    			 
							} catch (IOException e1) {
								e1.printStackTrace();
							}
			    			// The finish toast and finish() run even when the bitmap was null or
			    			// setBitmap threw, so a failure toast is followed by the finish toast.
			    			Toast.makeText(me, R.string.set_wallpaper_finish,Toast.LENGTH_SHORT).show();
			    			finish();
			    			mixi_Statics.setWallpaper = false;
			            }
			    		});
			    		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int id) {
			    				dialog.dismiss();	
			    			}
			    		});
			    		alert.create().show();
					}
					return true;
				}});
		public GalleryTouchListener(ImageView galleryimage,int position) {
			this.galleryimage = galleryimage;
			this.position = position;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touching the photo stops a running continuous up or down scroll and brings the menus
			// back in; scrollStop records that the user interrupted it.
			if (upper != null) {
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
			if (downer != null) {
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
			boolean tmp = detector.onTouchEvent(event);
			return tmp;
		}
		
	}
	private GridDeviceTagDisplayImageAlbum2 deleteIcon;
	private class GetImagePresence extends AsyncTask<Integer, Void, Boolean> {
		private AlbumPhotoInfo info;
		private int position;
		
		public GetImagePresence(int position) {
			this.position = position;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// objLock3 serialises presence checks so only one task reads all_list and the file at
			// a time.
			synchronized (objLock3) {
				boolean out = false;
				if (isCancelled()) {
					// A cancelled check reports true so no broken-image dialog appears.
					return true;
				} else {
					// Out-of-range positions return false, which onPostExecute treats as a broken
					// image and shows the deletion dialog.
					if (all_list != null && all_list.size() > position && position >= 0) {
						info = all_list.get(position);
						String filePath = info.ID;
						BitmapFactory.Options opt = new BitmapFactory.Options(); 
						opt.inJustDecodeBounds = true;
						// inJustDecodeBounds reads only the header; a positive outWidth means the
						// file exists and is a decodable image, without allocating pixels.
						BitmapFactory.decodeFile(filePath, opt);
						if (opt.outWidth > 0) {
							out = true;
						}
					} else {
						return out;
					}
				}
				return out;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
	    		AlertDialog.Builder alert = new AlertDialog.Builder(me);
				alert.setMessage(R.string.image_broken);
	            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	dialog.dismiss();
	            	if (info != null) {
	                	String filePath = info.ID;
	                	// All per-album deletes share one transaction; an exception inside skips
	                	// setTransactionSuccessful, so endTransaction rolls every delete back.
	                	db.beginTransaction();
	                	String table = "";
	                	String secret = "";
	                	try {
		                	Cursor cursor = db.rawQuery("select * from album_table", null);
		                	if (cursor != null) {
		                		if (cursor.moveToFirst()) {
				                	do {
					                	table = cursor.getString(cursor.getColumnIndex("table_id"));
					                	secret = cursor.getString(cursor.getColumnIndex("secret"));
					                	if (secret == null || secret.length() == 0) {
						                	// The table name comes from album_table rows and is
						                	// concatenated into the SQL; only the id is bound.
						                	// Albums with a non-empty secret are skipped, so the
						                	// broken file stays listed there.
						                	SQLiteStatement stmt = db.compileStatement("delete from " + table + " where id = ?");
						                    stmt.bindString(1, filePath);
						                    // executeInsert is used to run a DELETE; the statement
						                    // still executes and the returned row id is ignored.
						                    stmt.executeInsert();
						                    stmt.close();
					                	}
				                	} while (cursor.moveToNext());
		                		}
		                		cursor.close();
		                	}
		                	db.setTransactionSuccessful();
	                	} catch (Exception e) {
	                	} finally {
	                		db.endTransaction();
	                	}
	                	try {
	                		DatabaseHelper.deleteThumbs(db, filePath);
	                	} catch (Exception e) {
	                	}
	                	all_list.remove(info);
	                	if (check_list != null && check_list.size() > 0) {
		                	check_list.remove(info);
	                	}
                	mixi_Statics.all_list = all_list;
                	photoSize = all_list.size();
                	// When the last photo is removed the viewer closes and the album list is
                	// opened instead, since there is nothing left to page through.
                	if (photoSize == 0) {
                    	finish();
                        Intent intent = new Intent();
                        intent.setClass(me,mixi_Album.class);
                        startActivity(intent);
                	} else {
	                	gallery.setAdapter(new GalleryAdapter(photoSize));
	            		photoPosition = 0;
	            		// The pager is rebuilt with the new count and reopened at the removed
	            		// photo's index, which now shows the following photo; photoPosition is
	            		// reset to 0 regardless.
	            		gallery.setCurrentItem(position);
	            		sTask = new SetPhotoInfo(position,dateview);
	         			sTask.execute(new Integer[]{0});
	         			gTask = new GetImagePresence(position);
	         			// This only constructs a new presence check; equals(0) compares and
	         			// returns false, so the check is never executed here.
	         			gTask.equals(0);
                	}
            	}
            }});
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.dismiss();	
            	}
            });
            alert.create().show();
			}
		}
		
	}
	private class GetImageComment extends AsyncTask<Integer, Void, String> {
		private int position;
		
		public GetImageComment(int position) {
			this.position = position;
			
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			comment_text.setText("");
			if (comment_edit != null) {
				comment_edit.setText("");
			}
		}

		@Override
		protected String doInBackground(Integer... params) {
			// objLock4 serialises comment lookups; an out-of-range position or a query failure
			// yields an empty string, which hides the comment area.
			synchronized (objLock4) {
				String str = "";
				if (isCancelled() ) {
					return str;
				} else {
					if (all_list.size()-1 < position || position < 0) {
						return str;
					}
					String filePath = all_list.get(position).ID;
					try {
						Cursor c = db.rawQuery("select * from comment_table where id = ?",new String[]{filePath});
						if (c != null) {
				        	if (c.moveToFirst()) {
				        		str = c.getString(c.getColumnIndex("comment"));
				        	}
				        	c.close();
						}
					} catch (Exception e) {
						str = "";
					}
				}
				return str;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && result.length() > 0) {
				comment_text.setText(result);
				if (comment_edit != null) {
					comment_edit.setText(result);
				}
				comment_text_wrapper.setVisibility(View.VISIBLE);
				commentShow= true;
			} else {
				comment_text_wrapper.setVisibility(View.INVISIBLE);
				commentShow= false;
			}
		}
		
	}
	
	private class ImageReload extends AsyncTask<Integer, Void, Integer> {
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int position = (int)params[0];
			// Positions at or past photoSize are ignored so stale requests after the list shrinks
			// do not index out of range.
			if (position >= photoSize) {
				return null;
			}
			if (all_list.get(position) == null || all_list.get(position).largeImageUrl.length() == 0) {
				return null;
			}
			final AlbumPhotoInfo info = all_list.get(position);
        	// The cache key joins ID, album, owner and date with colons, e.g. "a:b:c:d"; any
        	// change to these fields yields a different cache entry.
        	final String cacheFilePath = info.ID+":"+info.mixi_album+":"+info.mixi_owner+":"+info.date;
			// A photo already in the near-image cache needs no work, so null is returned and
			// onPostExecute receives no position.
			if (ImageCachePhoto.hasNearImage(cacheFilePath)) {
				return null;
			}
			setBitmap = ImageCachePhoto.getByteImage2(cacheFilePath);
			if (setBitmap != null) {
				ImageCachePhoto.setNearImage(cacheFilePath, setBitmap);
			} else {
				final int s = position;
				try {
					URL url = new URL(info.largeImageUrl);
					InputStream is = url.openStream();
					// Fixed 100 ms pause between opening the stream and reading it into the cache;
					// an interrupt here skips caching silently.
					Thread.sleep(100);
					ImageCachePhoto.setByteImage2(cacheFilePath, is);
					setBitmap = ImageCachePhoto.getByteImage2(cacheFilePath);
					ImageCachePhoto.setNearImage(cacheFilePath, setBitmap);
				} catch (InterruptedException e1) {
				} catch (IOException e) {
				}
				// The position is returned only when a download was attempted, even if it failed;
				// a cache hit returns null.
				return s;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
		}

	}
}
