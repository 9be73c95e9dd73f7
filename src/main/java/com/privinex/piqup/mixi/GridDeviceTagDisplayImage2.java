/*
 * Shows one tile in a grid of albums: an ordinary album, or a special tile for the previous or
 * next page arrows, delete, print, new album, archive ("exclusion") or favorites, chosen by the
 * album_id of the AlbumInfo given to setData. The constructor inflates the tile layout and reads
 * display settings from the "DISPLAY" preferences. Callers must call setActivity first, because
 * setData posts its view changes through the activity's handler. setData must come before any
 * touch, because onTouchEvent reads the stored album. On a finger lift, the tile switches to its
 * pressed icon and hands the action to the activity, but only when mixi_Statics.checkID holds at
 * least one entry.
 */
package com.privinex.piqup.mixi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.GridButtonBase;
import com.privinex.piqup.R;

import java.net.URLDecoder;

public class GridDeviceTagDisplayImage2 extends GridButtonBase {
	
	/**
	 * Set by setActivity. Both setData and onTouchEvent dereference it, so it must be set before
	 * either runs.
	 */
	public mixi_DisplayImage3 activity;
	/**
	 * Passed back unchanged to activity.setSelect when this tile is chosen.
	 */
	private int position;
	public String path = null;
	private LayoutInflater inflater;
	public String ID = null;
	/**
	 * Set by setData and read by both the posted runnable and onTouchEvent.
	 */
	private AlbumInfo info;
	/**
	 * Read once at construction, default true. When false, albums with a non-empty secret get no
	 * icon, cover, name or count.
	 */
	private boolean secretDisplayFlg;
	private ImageView shadow;
	
	public TextView album_name;
	public TextView cnt;
	public ImageView defalt;
	public RelativeLayout image_cover;
	public ImageView lock_album;
	public ImageView delete;
	public ImageView upload;
	public ImageView new_album;
	public ImageView fav_album;
	public ImageView archive;
	public ImageView next_arrow;
	public ImageView prev_arrow;
	
	
	/**
	 * Default album names in English and Japanese. A matching name is replaced by a localized
	 * string resource.
	 */
	private static final String FOOD_EG = "Food";
	private static final String FOOD_JP = "食事";
	private static final String KIDS_EG = "Kids";
	private static final String KIDS_JP = "子供";
	private static final String FAV_EG = "Favorite";
	private static final String FAV_JP = "お気に入り";
	private static final String FAMILY_EG = "Family";
	private static final String FAMILY_JP = "家族";

   // コンストラクタ
	public GridDeviceTagDisplayImage2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	// コンストラクタ
	public GridDeviceTagDisplayImage2(Context context) {
		super(context);
		initialize(context);
	}

	private void initialize(Context context) {
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(LinearLayout.VERTICAL);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated without a parent. It becomes this view's only child at the end of initialize.
		RelativeLayout grid = (RelativeLayout)inflater.inflate(R.layout.image_grid_albumselect2, null);
		defalt =(ImageView)grid.findViewById(R.id.defalt);
		image_cover = (RelativeLayout)grid.findViewById(R.id.image_cover);

		defalt =(ImageView)grid.findViewById(R.id.defalt);
		lock_album =(ImageView)grid.findViewById(R.id.lock_album);
		delete =(ImageView)grid.findViewById(R.id.delete);
		upload =(ImageView)grid.findViewById(R.id.print);
		new_album =(ImageView)grid.findViewById(R.id.new_album);
		fav_album =(ImageView)grid.findViewById(R.id.fav_album);
		archive =(ImageView)grid.findViewById(R.id.archive);
		next_arrow = (ImageView)grid.findViewById(R.id.next_arrow);
		prev_arrow = (ImageView)grid.findViewById(R.id.prev_arrow);
		album_name = (TextView)grid.findViewById(R.id.album_name);
		shadow = (ImageView)grid.findViewById(R.id.shadow);
		cnt         = (TextView)grid.findViewById(R.id.cnt);
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences piqup_prefs =
				context.getSharedPreferences("DISPLAY", 0);
		secretDisplayFlg = piqup_prefs.getBoolean("SECRETDISPLAY", true);
		boolean albumTextColorFlg = piqup_prefs.getBoolean("ALBUMTEXTCOLOR", false);
		// When the flag is set (default false), the album name is drawn in R.color.back.
		if(albumTextColorFlg ){
			int color = getResources().getColor(R.color.back);			
			album_name.setTextColor(color);
		} 
		
		addView(grid);
		
	}	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP does any work. Every path still returns the base class result.
		switch(event.getAction()){
		case MotionEvent.ACTION_UP :
			// Arrow tiles do nothing here and select no album.
			if(info.album_id.equals("&&&PREV") || info.album_id.equals("&&&NEXT")){
				return super.onTouchEvent(event);
			}else if("&&&NEWALBUM".equals(info.album_id)){
				
				// Album creation does not depend on any photos being checked.
				activity.albumMake();
				
				return super.onTouchEvent(event);
			}
			
			// The touch point, relative to this view, is saved on the activity before the
			// checked-photo test.
			activity.xPointTo = event.getX();
			activity.yPointTo = event.getY();

			// Every remaining action needs at least one checked entry. With none, only a toast is
			// shown.
			if(mixi_Statics.checkID != null && mixi_Statics.checkID.size() > 0){
				
				
				// The "_on" drawables give pressed feedback. The pattern follows setData's first
				// chain, and a secret album changes only when secretDisplayFlg is true.
				if(info.album_id.equals("exclusion")){
					defalt.setImageResource(R.drawable.album_archive_on);
					archive.setImageResource(R.drawable.archive_album_on);
				}else if(info.album_id.equals("&&&DELETE")){
					delete.setImageResource(R.drawable.delete_album_on);
				}else if(info.album_id.equals("&&&PRINT")){
					upload.setImageResource(R.drawable.upload_album_on);
				}else if(info.album_id.equals("&&&NEWALBUM")){
					defalt.setImageResource(R.drawable.default_album_on);
					new_album.setImageResource(R.drawable.make_album_on);
				}else if(info.album_id.equals("favorite_album")){
					defalt.setImageResource(R.drawable.default_album_on);
					fav_album.setImageResource(R.drawable.kiniiri_album_on);
				}else if(info.secret != null && info.secret.length() != 0){
					if(this.secretDisplayFlg){
						defalt.setImageResource(R.drawable.default_album_on);
						lock_album.setImageResource(R.drawable.locked_on);
					}
				}else{
					defalt.setImageResource(R.drawable.default_album_on);
				}
			
				if("&&&DELETE".equals(info.album_id)){
					
					activity.deletePhoto();
				}else if("&&&PRINT".equals(info.album_id)){
					
					activity.uploadPhoto();
				
				}else{
					// Ordinary and special albums such as favorites or archive all go to
					// setSelect, which receives this tile as well.
					activity.setSelect(position, info, this);	
				}	
				
				
				
				
			}else{
				Toast.makeText(activity, activity.getResources().getString(R.string.check_nophotos), Toast.LENGTH_SHORT).show();
			}
			
			break;
			default:
				break;
		
		}
		return super.onTouchEvent(event);
	}


	public void setData(final AlbumInfo album)  throws NullPointerException{
		
		
		this.info = album;
		// Names prefixed with "@@" are stored URL-encoded
    	if(album.name.length() > 1 &&  "@@".equals(album.name.substring(0,2))){
    		// This changes the caller's AlbumInfo in place. The decoding runs right away, not in
    		// the posted task.
    		album.name = URLDecoder.decode(album.name.replace("@@", ""));
    	}
    	// View updates run later on the activity's handler. The runnable reads the field info, not
    	// the album parameter, so if setData is called again before it runs, the newer album is
    	// shown.
    	activity.handler.post(new Runnable(){

			@Override
			public void run() {
				// The first chain picks which icon overlay becomes visible for the tile type.
				if(info.album_id.equals("&&&PREV")){
					prev_arrow.setVisibility(View.VISIBLE);
				}else if(info.album_id.equals("&&&NEXT")){
					next_arrow.setVisibility(View.VISIBLE);
				}else if(info.album_id.equals("exclusion")){
					defalt.setImageResource(R.drawable.album_archive);
    				defalt.setVisibility(View.VISIBLE);
    				archive.setVisibility(View.VISIBLE);
				}else if(info.album_id.equals("&&&DELETE")){
					delete.setVisibility(View.VISIBLE);
				}else if(info.album_id.equals("&&&PRINT")){
					if(mixi_Statics.auReleaseFlg){
						upload.setVisibility(View.GONE);
					}else{
						upload.setVisibility(View.GONE);
					}
				}else if(info.album_id.equals("&&&NEWALBUM")){
					defalt.setVisibility(View.VISIBLE);
					new_album.setVisibility(View.VISIBLE);
				}else if(info.album_id.equals("favorite_album")){
					defalt.setVisibility(View.VISIBLE);
					fav_album.setVisibility(View.VISIBLE);
				}else if(info.secret != null && info.secret.length() != 0){
					if(secretDisplayFlg){
						defalt.setVisibility(View.VISIBLE);
    					lock_album.setVisibility(View.VISIBLE);
					}
				}else{
					defalt.setVisibility(View.VISIBLE);
				}

				// The second chain sets the cover, count and name for every tile except the
				// arrows. Arrow tiles hide the name and the shadow instead.
				if(!info.album_id.equals("&&&PREV") && !info.album_id.equals("&&&NEXT")){
					if("&&&DELETE".equals(info.album_id) || "&&&PRINT".equals(info.album_id) || "&&&NEWALBUM".equals(info.album_id)){

					}else if(info.album_id.equals("favorite_album")){
						
						image_cover.setVisibility(View.VISIBLE);
						cnt.setText(info.mediaItemCount);
						
						// The name text is still set but hidden, so favorites show only the cover
						// and the count.
						album_name.setVisibility(View.GONE);
						// Only the stock name is localized. A renamed album shows its own name,
						// and "Family" becomes R.string.table_name_family.
						if(FAV_EG.equals(info.name) || FAV_JP.equals(info.name)){
							album_name.setText(R.string.favorite_album2);
						}else{
							album_name.setText(info.name);
						}
						

					}else if(info.album_id.equals("album_family")){
						image_cover.setVisibility(View.VISIBLE);
						cnt.setVisibility(View.VISIBLE);
						cnt.setText(info.mediaItemCount);
						
						if(FAMILY_EG.equals(info.name) || FAMILY_JP.equals(info.name)){
							album_name.setText(R.string.table_name_family);
						}else{
							album_name.setText(info.name);
						}
					}else if(info.album_id.equals("album_food")){
						
						image_cover.setVisibility(View.VISIBLE);
						cnt.setVisibility(View.VISIBLE);
						cnt.setText(info.mediaItemCount);
						
						if(FOOD_EG.equals(info.name) || FOOD_JP.equals(info.name)){
							album_name.setText(R.string.table_name_food);
						}else{
							album_name.setText(info.name);
						}
					}else if(info.album_id.equals("album_kids")){
						
						image_cover.setVisibility(View.VISIBLE);
						cnt.setVisibility(View.VISIBLE);
						cnt.setText(info.mediaItemCount);
						
						if(KIDS_EG.equals(info.name) || KIDS_JP.equals(info.name)){
							album_name.setText(R.string.table_name_kids);
						}else{
							album_name.setText(info.name);
						}
					}else if(info.album_id.equals("exclusion")){
					
					}else if(info.secret != null && info.secret.length() != 0){
						if(secretDisplayFlg){
							
							image_cover.setVisibility(View.VISIBLE);
							album_name.setText(info.name);
							cnt.setVisibility(View.INVISIBLE);
						}
					}else{
						// Ordinary albums show the cover, the raw name and the item count.
						image_cover.setVisibility(View.VISIBLE);
						album_name.setText(info.name);
						cnt.setVisibility(View.VISIBLE);
						cnt.setText(info.mediaItemCount);
					}	
				}else{
					album_name.setVisibility(View.GONE);
					shadow.setVisibility(View.GONE);
				}
				
			}
    		
    	});
    	
    	
    	
    	
	}

	
	/**
	 * Stores the activity, then sizes each icon by the screen density through DisplayParam. This
	 * must precede setData.
	 */
	public void setActivity(mixi_DisplayImage3 context) throws NullPointerException{
		this.activity = context;
		DisplayParam.reSizeDensity(context, defalt, R.drawable.default_album);
		DisplayParam.reSizeDensity(context, lock_album, R.drawable.locked);
		DisplayParam.reSizeDensity(context, delete, R.drawable.delete_album);
		DisplayParam.reSizeDensity(context, upload, R.drawable.upload_album);
		DisplayParam.reSizeDensity(context, new_album, R.drawable.make_album);
		DisplayParam.reSizeDensity(context, fav_album, R.drawable.kiniiri_album);
		DisplayParam.reSizeDensity(context, archive, R.drawable.archive_album);
 
	}

	/**
	 * The position only matters when it is passed to activity.setSelect.
	 */
	public void setPosition(int position) throws NullPointerException{
		this.position = position;
	}


}
