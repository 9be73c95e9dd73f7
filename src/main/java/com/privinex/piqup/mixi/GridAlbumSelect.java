/*
 * Shows one album as a cell in an album-selection grid, with folder artwork, a cover thumbnail,
 * the item count, the name, a camera button and a cloud marker. setActivity must be called before
 * setData, setImage, delImage or any camera click, since each calls back into the owning activity,
 * and setDb must be called before any cover fallback query runs. setData chooses artwork by
 * album_id, then loads the cover on a background thread, or through a GetFirstId task that scans
 * the album's table. It then posts the label text to the UI thread. A gesture listener on the
 * folder image shows a pressed state, starts a drag on long press and opens the album on tap.
 */
package com.privinex.piqup.mixi;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.drag.DragController;
import com.privinex.piqup.drag.DragSource;
import com.privinex.piqup.drag.DragView;
import com.privinex.piqup.drag.DropTarget;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Of the drag callbacks, only acceptDrop and allowDrag have behaviour, and each one depends only
 * on whether setData has supplied an AlbumInfo yet.
 */
public class GridAlbumSelect extends LinearLayout implements DragSource, DropTarget{
	
	/**
	 * This is assigned after initialize returns, so initialize works from its parameter, while
	 * later UI runnables use this field.
	 */
	private Context context;
	/**
	 * The owning activity, used for UI-thread posting, starting the camera, opening albums and
	 * starting drags.
	 */
	public mixi_Album activity;
	private RelativeLayout folder = null;
	private ImageView backImage = null;	
	private RelativeLayout camera = null;
	private ImageView image_cover = null;
    private ImageView round_frame = null;
    public ImageView check = null;
    private ImageView lock = null;
	private LayoutInflater inflater;
	private TextView count;
	private TextView album_name;
	private TextView album_name2;
	/**
	 * Set by setData only when visibility is exactly "access_key"; while it is true, a single tap
	 * does not open the album.
	 */
	private boolean lockedalbum = false;
	public String path = null;
	/**
	 * Holds the bitmap until the posted runnable runs, so if two setImage calls happen before
	 * either runs, both show the later bitmap.
	 */
	private Bitmap setBitmap;
	public String ID = null;
    private ImageView item_yahoobox;


	
	/**
	 * Final, so each constructor must assign it; both set it to the plain folder drawable.
	 */
	private  final int albumresId;
	
	/**
	 * Null until setData; acceptDrop and allowDrag check it, but the click and touch handlers use
	 * it without a check.
	 */
	private AlbumInfo info;
	private int position;
	private SQLiteDatabase db;
	

	/**
	 * Default album names in English and Japanese. When a known album still carries either one,
	 * setData shows a string resource in its place.
	 */
	private static final String FAV_EG = "Favorite";
	private static final String FAV_JP = "お気に入り";
	private static final String FAMILY_EG = "Family";
	private static final String FAMILY_JP = "家族";
	private static final String FOOD_EG = "Food";
	private static final String FOOD_JP = "食事";
	private static final String KIDS_EG = "Kids";
	private static final String KIDS_JP = "子供";
	
	public GridAlbumSelect(Context context) {
		super(context);
		albumresId = R.drawable.folder;
		initialize(context);
		this.context = context;
	}
	public GridAlbumSelect(Context context,AttributeSet attrs) {
		 super(context,attrs);
		 albumresId = R.drawable.folder;
		 initialize(context);
		 this.context = context;
		 }
	 
	public AlbumInfo getInfo(){
		return this.info;
	}
	
	/**
	 * Builds the cell once, per constructor: inflate the layout, cache its child views, wrap them
	 * in this vertical LinearLayout and attach the handlers.
	 */
	private void initialize(Context context) {
		// 設定を行う
		
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(LinearLayout.VERTICAL);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and then added below, so the root takes this LinearLayout's
		// default layout params.
		RelativeLayout root = (RelativeLayout)inflater.inflate(R.layout.image_grid_albumselect, null);
		backImage = (ImageView)root.findViewById(R.id.image);
		camera =(RelativeLayout)root.findViewById(R.id.name_camera);
		image_cover = (ImageView)root.findViewById(R.id.image_cover);
		round_frame = (ImageView)root.findViewById(R.id.round_frame);
		count = (TextView)root.findViewById(R.id.item_count);
		item_yahoobox = (ImageView)root.findViewById(R.id.item_yahoobox);
		album_name = (TextView)root.findViewById(R.id.album_name);
		album_name.setTextSize(mixi_Statics.album_font);
		album_name2 = (TextView)root.findViewById(R.id.album_name2);
		album_name2.setTextSize(mixi_Statics.album_font);
		// The second label stays hidden unless setData picks one of the special albums.
		album_name2.setVisibility(View.GONE);
		addView(root);

		camera.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The camera does nothing for the five special album ids. Every other album,
				// locked or not, starts the camera with its info.
				if(!info.album_id.equals("exclusion") && !info.album_id.equals("exclusion2") &&
				!info.album_id.equals("decopic_album_table") && !info.album_id.equals("video_album_table")
				&& !info.album_id.equals("video_secret_album_table")){
					activity.cameraStart(info);
				}
				
				
			}
		});

		// 画像をクリックした時の処理
		backImage.setOnTouchListener(new GalleryTouchListener());

	}
	/**
	 * Can be called off the UI thread, because the bitmap is handed over through the field and
	 * applied in a posted runnable.
	 */
	public void setImage(Bitmap bitmap) {
		if (backImage != null) {
			setBitmap = bitmap;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					backImage.setImageBitmap(setBitmap);
				}
			});
		}
	}
	/**
	 * Clears both the image view and the cached bitmap reference on the UI thread.
	 */
	public void delImage() {

		if (backImage != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					backImage.setImageDrawable(null);
					if(setBitmap != null){
						setBitmap = null;
					}	
				}
			});
		}
	}

	/**
	 * Works in three steps: the lock flag, then artwork and cover (only when visibility is empty),
	 * then label text for every album. For example, an album with visibility "access_key" skips
	 * the whole artwork step, and only its labels and count are updated.
	 */
	public void setData(final AlbumInfo info) {
		this.info = info;
		
		
		if(info.visibility.equals("access_key")){
			lockedalbum = true;
		}else{
			lockedalbum = false;
		}


		
		// A non-empty visibility skips all artwork and cover loading.
		if(info.visibility.length() == 0){
				// The default folder look is posted first. The special cases below post later
				// runnables that override it. runOnUiThread keeps that order whether it runs now
				// or queues.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						backImage.setBackgroundResource(R.drawable.folder);
						camera.setBackgroundResource(R.drawable.camera);
						// The camera is always sized from the normal camera drawable, even when
						// the off image is shown, so both images take the same space.
						DisplayParam.reSizeDensity(context, camera, R.drawable.camera);

						round_frame.setVisibility(View.VISIBLE);


					}
				});
			
			if(info.album_id.equals("exclusion")){
				//除外
				activity.runOnUiThread(new Runnable() {
					public void run() {
						round_frame.setVisibility(View.INVISIBLE);
						backImage.setBackgroundResource(R.drawable.archive);
						image_cover.setImageDrawable(null);
						camera.setBackgroundResource(R.drawable.camera_off);
						DisplayParam.reSizeDensity(context, camera, R.drawable.camera);
						count.setVisibility(View.INVISIBLE);

					}
				});

			}else if(info.album_id.equals("exclusion2")){
				activity.runOnUiThread(new Runnable() {
					public void run() {
						round_frame.setVisibility(View.INVISIBLE);
						backImage.setBackgroundResource(R.drawable.deco_folder);
						image_cover.setImageDrawable(null);
						camera.setBackgroundResource(R.drawable.camera_off);
						DisplayParam.reSizeDensity(context, camera, R.drawable.camera);
						count.setVisibility(View.INVISIBLE);

					}
				});

			}else if(info.album_id.equals("decopic_album_table")){
				
				activity.runOnUiThread(new Runnable() {
					public void run() {
						round_frame.setVisibility(View.INVISIBLE);
						backImage.setBackgroundResource(R.drawable.decopic_fldr);
						// Only the decopic and plain video folders get 5 px of vertical padding.
						backImage.setPadding(0, 5, 0, 5);
						image_cover.setImageDrawable(null);
						camera.setBackgroundResource(R.drawable.camera_off);
						DisplayParam.reSizeDensity(context, camera, R.drawable.camera);
						count.setVisibility(View.INVISIBLE);

					}
				});
				
			}else if(info.album_id.equals("video_album_table")){
				
				activity.runOnUiThread(new Runnable() {
					public void run() {
						round_frame.setVisibility(View.INVISIBLE);
						backImage.setBackgroundResource(R.drawable.video_folder);
						backImage.setPadding(0, 5, 0, 5);
						image_cover.setImageDrawable(null);
						camera.setBackgroundResource(R.drawable.camera_off);
						DisplayParam.reSizeDensity(context, camera, R.drawable.camera);
						count.setVisibility(View.INVISIBLE);

					}
				});
				
			}else if(info.album_id.equals("video_secret_album_table")){
				
				activity.runOnUiThread(new Runnable() {
					public void run() {
						round_frame.setVisibility(View.INVISIBLE);
						backImage.setBackgroundResource(R.drawable.locked_video);
						image_cover.setImageDrawable(null);
						camera.setBackgroundResource(R.drawable.camera_off);
						DisplayParam.reSizeDensity(context, camera, R.drawable.camera);
						count.setVisibility(View.INVISIBLE);

					}
				});
				
			}else if(info.secret.length() == 0){
				// Normal albums keep their chosen cover path in SharedPreferences named after the
				// album_id, under COVER_PATH.
				SharedPreferences pref = activity.getSharedPreferences(info.album_id, 0);
				final String albumCoverPath = pref.getString("COVER_PATH", "");
				// The cover is loaded on a thread only when a cover path is saved and the file
				// still exists; otherwise the code goes straight to the table scan.
				if(albumCoverPath.length()>0 && new File(albumCoverPath).exists()){
					final Thread setBitmapThread = new Thread(new Runnable(){
					public void run(){

						try{
						// The cached thumbnail from the shared thumList is tried first. Only if it
						// gives no bitmap is the full file decoded.
						String thumPath = mixi_Statics.thumList.get(albumCoverPath);
						Bitmap thumb = BitmapFactory.decodeFile(thumPath);
						if(thumb == null){
							BitmapFactory.Options options = new BitmapFactory.Options();
							// RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory
							// of the full decode.
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							try{
								thumb = BitmapFactory.decodeFile(albumCoverPath, options);
							}catch(OutOfMemoryError e){
								// After an out-of-memory failure, only the bounds are read, and
								// the sample size comes from the ratio to the display. For
								// example, a 4000x3000 image on a 1080x1920 display gives 3.7 and
								// 1.56, and their max truncates to 3.
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(albumCoverPath, options);
								float dw = options.outWidth/DisplayParam.Width;
								float dh = options.outHeight/DisplayParam.Height;

								int sampleSize = (int)Math.max(dw, dh);
								options.inSampleSize = sampleSize;

								options.inJustDecodeBounds = false;
								thumb = BitmapFactory.decodeFile(albumCoverPath, options);

							}
							if(thumb !=null){
								Matrix matrix = new Matrix();
								// A full decode is first shrunk to 96 px wide. For example, 1200
								// px wide gives scale 0.08, and height follows by the same factor.
								float scale = (float)96/(float)thumb.getWidth();
								matrix.postScale(scale, scale);
								thumb  = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), matrix, true);	
							}
						}
						if(thumb !=null){
							final Matrix matrix = new Matrix();
							int w = thumb.getWidth();
							int h = thumb.getHeight();
							// Every bitmap is then scaled to 150 px wide. A 96-wide decode uses
							// 1.5625, and a cached thumbnail goes to 150 directly.
							final float scale = (float)150/(float)w;
							matrix.postScale(scale, scale);
							final Bitmap newBitmap  = Bitmap.createBitmap(thumb, 0, 0, w, h, matrix, true);
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if(newBitmap !=null){
										image_cover.setImageBitmap(newBitmap);
									}else{
										GetFirstId getFirstId = new GetFirstId(info.album_id);
							        	getFirstId.execute();
								}
								}
							});
					}
					}catch(Throwable e){
						// Any failure while loading the saved cover falls back to the table scan,
						// but only when the album reports a positive item count.
						activity.runOnUiThread(new Runnable() {
							public void run() {
				        	// The scan runs only when mediaItemCount is non-null, non-empty and
				        	// parses above zero, so "0" skips it.
				        	if(info.mediaItemCount != null && info.mediaItemCount.length() > 0 && Integer.parseInt(info.mediaItemCount) > 0){
				        		GetFirstId getFirstId = new GetFirstId(info.album_id);
					        	getFirstId.execute();
				        	}
				        }
				    });
			}
			}
		});
		// Decoding and scaling run on this thread, and only setImageBitmap is posted back.
		setBitmapThread.start();
		}else{
					//albumCoverPathの画像が存在しない場合
					
		        	if(info.mediaItemCount != null && info.mediaItemCount.length() > 0 && Integer.parseInt(info.mediaItemCount) > 0){
			        	// Scans the album's own table for a cover. album_id is used as the table
			        	// name.
			        	GetFirstId getFirstId = new GetFirstId(info.album_id);
				        getFirstId.execute();
				        
		        	}	
				}
				
			}else{
				//Pass存在
				activity.runOnUiThread(new Runnable() {
				// A non-empty secret marks a locked album: no frame, the locked artwork and the
				// camera off image.
				public void run() {
					round_frame.setVisibility(View.INVISIBLE);
					backImage.setBackgroundResource(R.drawable.locked_album);
					image_cover.setImageDrawable(null);
					camera.setBackgroundResource(R.drawable.camera_off);
					DisplayParam.reSizeDensity(context, camera, R.drawable.camera);
				}
			});
			}
		}

		// Runs for every album, including ones whose visibility skipped the artwork step.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				// Shown as the raw string, so an empty or null count leaves the label empty.
				count.setText(info.mediaItemCount);
				// "@@" で始まる名前は URL エンコードされている
				if(info.name.length()>1 && "@@".equals(info.name.substring(0, 2))){
					// Decodes info.name in place. For example, "@@Trip%20A" loses every "@@" and
					// then decodes to "Trip A", and a later setData will not decode it again.
					info.name = URLDecoder.decode(info.name.replace("@@", ""));
				}
				// The four built-in albums show a localized resource only while their name is
				// still a default in either language; a renamed album shows its own name.
				if(info.album_id.equals("favorite_album")){
					if(FAV_EG.equals(info.name)|| FAV_JP.equals(info.name)){
						album_name.setText(R.string.favorite_album2);
					}else{
						album_name.setText(info.name);
					}
				}else if(info.album_id.equals("album_family")){
					if(FAMILY_EG.equals(info.name)|| FAMILY_JP.equals(info.name)){
						album_name.setText(R.string.table_name_family);
					}else{
						album_name.setText(info.name);
					}
					
				}else if(info.album_id.equals("album_food")){
					if(FOOD_EG.equals(info.name)|| FOOD_JP.equals(info.name)){
						album_name.setText(R.string.table_name_food);
					}else{
						album_name.setText(info.name);
					}
				}else if(info.album_id.equals("album_kids")){
					if(KIDS_EG.equals(info.name)|| KIDS_JP.equals(info.name)){
						album_name.setText(R.string.table_name_kids);
					}else{
						album_name.setText(info.name);
					}
				}else if(info.album_id.equals("exclusion")){   //アーカイブ
					album_name.setText(R.string.archive);
					album_name2.setText(R.string.archive);
				}else if(info.album_id.equals("exclusion2")){
					album_name.setText(R.string.decome_album);
					album_name2.setText(R.string.decome_album);
					
				}else {
					album_name.setText(info.name);
				}
				// The two exclusion albums switch to the second label and hide the camera
				// entirely.
				if(info.album_id.equals("exclusion") || info.album_id.equals("exclusion2")){
					album_name.setVisibility(View.GONE);
					album_name2.setVisibility(View.VISIBLE);
					camera.setVisibility(View.GONE);
				}
				// These three show their stored name, not a resource, in the second label.
				if(info.album_id.equals("decopic_album_table") || info.album_id.equals("video_album_table")
				|| info.album_id.equals("video_secret_album_table")){
					album_name.setVisibility(View.GONE);
					album_name2.setText(info.name);
					album_name2.setVisibility(View.VISIBLE);
					camera.setVisibility(View.GONE);
				}
				// Yahooボックスサムネイルの表示
                if(Util.checkStr(info.cloud) && info.cloud.equals(String.valueOf(1))){
                    // The item_yahoobox marker appears only when cloud passes Util.checkStr and
                    // equals "1".
                    item_yahoobox.setVisibility(View.VISIBLE);
                    DisplayParam.reSizeDensity(context, item_yahoobox, R.drawable.yahoobox_icn_cloud);
                }else{
                    item_yahoobox.setVisibility(View.INVISIBLE);
                }
			}
		});

				
	}

	/**
	 * Also sizes backImage from the folder drawable, so it must run before setData, which posts
	 * through this activity.
	 */
	public void setActivity(mixi_Album activity) {
		this.activity = activity;
		DisplayParam.reSizeDensity(activity, backImage, R.drawable.folder);
	}
	public void setPosition(int position) {
		this.position = position;
	}
	/**
	 * Used only by GetFirstId, whose query needs it.
	 */
	public void setDb(SQLiteDatabase db) {
		this.db =  db;
	}

	/**
	 * Passes every touch to a GestureDetector for press, tap and long press, and cancels the
	 * pressed look itself on up, cancel, or a move outside the cell.
	 */
	private class GalleryTouchListener implements OnTouchListener{
		
		final GestureDetector detector = new GestureDetector(activity,new GestureDetector.OnGestureListener() {
			// Switches to the pressed artwork. exclusion2 and video_album_table have no pressed
			// artwork, so they stay as they are.
			public boolean onDown(MotionEvent e) {
				count.setTextColor(Color.WHITE);
				
				if(info.album_id.equals("exclusion")){   //アーカイブ
					backImage.setBackgroundResource(R.drawable.archive_on);
				}else if(info.album_id.equals("decopic_album_table")){
					backImage.setBackgroundResource(R.drawable.decopic_fldr_on);
				}else if(info.album_id.equals("exclusion2")){
				}else if(info.album_id.equals("video_album_table")){
				}else if(info.album_id.equals("video_secret_album_table")){
					backImage.setBackgroundResource(R.drawable.locked_video_on);
				}else{
					if(info.secret.length() ==0 ){
						backImage.setBackgroundResource(R.drawable.folder_on);
					}else{
						backImage.setBackgroundResource(R.drawable.locked_album_on);
					}
				}
				
				// Returning true makes onTouch claim the down event, so the later move and up
				// events reach this listener.
				return true;
			}
			public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
				return false;
			}
			// Restores normal artwork for non-special albums with empty visibility, then starts a
			// drag in every case, including locked and special albums.
			public void onLongPress(MotionEvent e) {
				if(!info.album_id.equals("exclusion")&& !info.album_id.equals("exclusion2") && info.visibility.length() ==0){
					if(info.album_id.equals("decopic_album_table")){
						backImage.setBackgroundResource(R.drawable.decopic_fldr);
					}else if(info.album_id.equals("video_album_table")){
					}else if(info.album_id.equals("video_secret_album_table")){
						backImage.setBackgroundResource(R.drawable.locked_video);
					}else{
						if(info.secret.length() ==0 ){
							backImage.setBackgroundResource(R.drawable.folder);
						}else{
							backImage.setBackgroundResource(R.drawable.locked_album);
						}
						
					}
				}
				activity.startDrag(GridAlbumSelect.this);

			}
			public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
				return false;
			}
			public void onShowPress(MotionEvent e) {
				
			}
			// Clears the pressed look first. A tap then opens the album only if it is not
			// access-key locked.
			public boolean onSingleTapUp(MotionEvent e) {
				cancelPressed();
				if(!lockedalbum){
					activity.ClicktoStart(info);
				}
				return true;
			}
			
		});
		/**
		 * Limits val to low through high-1. For example, clamp(1200, 0, 1080) gives 1079, and
		 * clamp(-5, 0, 1080) gives 0.
		 */
		private int clamp(int val, int low, int high){	
			int ret = val;
			if(val<low){
				ret = low;
			}else if(val>=high){
				ret = high-1;
			}
			return ret;
		}

		/**
		 * Undoes onDown: restores the date colour and the normal artwork for each album kind,
		 * leaving the same two ids unchanged.
		 */
		private void cancelPressed(){
			count.setTextColor(getResources().getColor(R.color.date));
			if(info.album_id.equals("exclusion")){   //アーカイブ
				backImage.setBackgroundResource(R.drawable.archive);
			}else if(info.album_id.equals("exclusion2")){
			}else if(info.album_id.equals("decopic_album_table")){
				backImage.setBackgroundResource(R.drawable.decopic_fldr);
			}else if(info.album_id.equals("video_album_table")){
			}else if(info.album_id.equals("video_secret_album_table")){
				backImage.setBackgroundResource(R.drawable.locked_video);
			}else{
				
				if(info.secret.length() ==0 ){
					backImage.setBackgroundResource(R.drawable.folder);
				}else{
					backImage.setBackgroundResource(R.drawable.locked_album);
				}
			}
		}

		public boolean onTouch(View v, MotionEvent event) {
			boolean ret = detector.onTouchEvent(event);
			if(event.getAction() == MotionEvent.ACTION_MOVE){
				Rect r = new Rect();
		    	int[] loc = new int[2];
		        // Raw screen coordinates are clamped to the display size before the hit test.
		        int dragX = clamp((int)event.getRawX(),0, DisplayParam.metrics.widthPixels);
		        int dragY = clamp((int)event.getRawY(),0, DisplayParam.metrics.heightPixels);
		       
		        // Converts the hit rect from parent coordinates to screen coordinates. For
		        // example, left 100, top 200 and a screen location of (100, 450) shift the rect by
		        // (0, 250).
		        getHitRect(r);

		        getLocationOnScreen(loc);
		        r.offset(loc[0] - GridAlbumSelect.this.getLeft(), loc[1]-GridAlbumSelect.this.getTop());
		 
		        
		        
		        // A finger that slides off the cell drops the pressed look, though the gesture
		        // itself continues.
		        if(!r.contains(dragX, dragY)){
		        	cancelPressed();
		        }
		       
		        
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				cancelPressed();
			}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
				cancelPressed();
			}
			
			// Returns the detector's result, which for a down event is onDown's true.
			return ret;
		}
	};
	

	 // アルバムカバーを取得
    private class GetFirstId extends AsyncTask<Void,Integer,Bitmap> {
    	
    	private Cursor c;
    	private String table_id;
    	/**
    	 * Reads rows newest first and uses the first file that exists and decodes as the cover,
    	 * scaled the same way as in setData.
    	 */
    	public GetFirstId(String table_id) {
    		this.table_id = table_id;
		}
    	
    	@Override
        protected void onPreExecute() {
    		// Runs on the UI thread before the scan and replaces the shared all_list with a new
    		// empty list.
    		mixi_Statics.all_list = new ArrayList<>();
        }
    	
		@Override
        protected Bitmap doInBackground(Void ...input) {
			Bitmap ret_bitmap = null;
			 try {
				 // The table name is concatenated in, and date DESC puts the newest items first.
				 final String str = "select * from "+table_id+ " order by date DESC;";	
	        	 c = db.rawQuery(str, null);
	        	 if (c.moveToFirst()) {   
	        		 // ループ
	        		 do {
						 // The id column holds the file path that is checked and decoded.
						 int colmnIndex = c.getColumnIndex("id");
		        		 String file_name = c.getString(colmnIndex);		 
	        			 
	        			 if(file_name != null && file_name.length() >0 ){
	        				 if(new File(file_name).exists()){
		        				 try{
		        					 String thumPath = mixi_Statics.thumList.get(file_name);
		        					 ret_bitmap = BitmapFactory.decodeFile(thumPath); 
		        					 
		                		 }catch(Throwable e){
		                			 
		                		 }
		                		 // When no cached thumbnail decodes, the same RGB_565 decode,
		                		 // out-of-memory retry and 96 px shrink as in setData follow.
		                		 if(ret_bitmap==null){
		                			 
		        	 BitmapFactory.Options options = new BitmapFactory.Options();
		        	 options.inPreferredConfig = Bitmap.Config.RGB_565;
		        	 try{
		        		 ret_bitmap = BitmapFactory.decodeFile(file_name, options);
		        	 }catch(OutOfMemoryError e){
		        		 options.inJustDecodeBounds = true;
		            	 BitmapFactory.decodeFile(file_name, options);
		            	 float dw = options.outWidth/DisplayParam.Width;
		            	 float dh = options.outHeight/DisplayParam.Height;
		            	 
		            	 int sampleSize = (int)Math.max(dw, dh);
		            	 options.inSampleSize = sampleSize;

		            	 options.inJustDecodeBounds = false;
		            	 try {
							ret_bitmap = BitmapFactory.decodeFile(file_name, options);
						} catch (Throwable t) {
							t.printStackTrace();
						}
		        	 }
		        	 if(ret_bitmap !=null){
		        		 Matrix matrix = new Matrix();
		        		 float scale = (float)96/(float)ret_bitmap.getWidth();
		        		 matrix.postScale(scale, scale);
		        		 try {
							ret_bitmap  = Bitmap.createBitmap(ret_bitmap, 0, 0, ret_bitmap.getWidth(), ret_bitmap.getHeight(), matrix, true);
		        		 } catch (Throwable t) {
							t.printStackTrace();
						}
	        		 	
		                			}							
		                		 }		 
		        		 if(ret_bitmap !=null){
		        			 
		        			 Matrix matrix = new Matrix();
		        			 int w = ret_bitmap.getWidth();
		        			 int h = ret_bitmap.getHeight();
		        			 float scale = (float)150/(float)w;
		        			 matrix.postScale(scale, scale);
		        			 try {
		        				 ret_bitmap = Bitmap.createBitmap(ret_bitmap, 0, 0, w, h, matrix, true);
		        			 } catch (Throwable t) {
		        				 t.printStackTrace();
		        			 }
		        			 
		        		 }
		        		 
		        		 
		        		 // Stops at the first row that decodes; a row that fails to decode moves
		        		 // on to an older one.
		        		 if(ret_bitmap !=null){
		        			 break;
		        		 }
		        	}
	        		 }
	        		
	        	 }while(c.moveToNext());
	        	 
	      	   	// Also reached after the break, so the cursor is closed whether or not a cover was
	      	   	// found.
	      	   	c.close();
	        }   
			 }catch (Exception e) {
	               // Any exception ends the scan. The bitmap found so far, if any, is still
	               // returned.
	               e.printStackTrace();
	               System.gc();
	        }
	        return ret_bitmap;
    	  
		}
      
                
        @Override
        protected void onPostExecute(Bitmap bmp) {
        	// A null result leaves the current cover untouched.
        	if(bmp !=null){
        			image_cover.setImageBitmap(bmp);
             }
        }
    }
	
	
	/**
	 * Any drop is accepted once this cell has album info, but onDrop does nothing with it.
	 */
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		if (info != null) {
			return true;
		}
		return false;
	}

	public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo,
			Rect recycle) {
		// Gives the drag framework no estimated drop rectangle.
		return null;
	}

	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			DragView dragView, Object dragInfo) {

	}
	
	 public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
             DragView dragView, Object dragInfo) {
		 
	 }
	 public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
             DragView dragView, Object dragInfo) {
		 
	 }
	 public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset,
             DragView dragView, Object dragInfo) {
		 
	 }

	/**
	 * Drags are allowed only after setData has supplied album info.
	 */
	public boolean allowDrag() {
		if (info != null)
			return true;
		return false;
	}

	public void setDragController(DragController dragger) {

	}

	public void onDropCompleted(View target, boolean success) {
		
	}

}
