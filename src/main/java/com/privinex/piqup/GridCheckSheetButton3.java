/*
 * Implements one grid cell that shows either a photo thumbnail or a calendar-style date header,
 * depending on whether setData receives an empty ID. The adapter tags the image view with a
 * thumbnail path, calls setData, queues the Runnable from setImage for loading, then calls
 * CheckList to pick the selected and favourite background. The loader decodes a cached file or
 * builds an icon, then posts an ImageSetRunnable to the activity's handler, and it may save a new
 * cached thumbnail. Cells share thumList, gridList, handler, thFlg and OOMFlg with the activity.
 * setActivity must run before setData, taps or loading, because all of them dereference activity.
 */
package com.privinex.piqup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.mixi.mixi_Statics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

//サムネイルまたは日付を表示するグリッドのボタン
public class GridCheckSheetButton3 extends GridButtonBase {
	
	/**
	 * Image tag meaning no cached thumbnail path is known yet; ImageSetRunnable accepts any bitmap
	 * for a view carrying this tag, whatever path the bitmap came from.
	 */
	public static final String TAG_NEW = "TAG_NEW";
	private Context mCon;
	public mixi_Device3 activity;
	public ImageView image = null;
	public RelativeLayout bottom = null;
	public View view = null;
	/**
	 * Set to true by the loader once a bitmap is obtained, and also by the failure reset it posts;
	 * HasImage exposes it.
	 */
	private boolean hasImage = false;
	
	/**
	 * favFlg is recomputed by CheckList and chooses the _fav variants of every background.
	 * checkFlg records whether the ID was in the checked list.
	 */
	private boolean favFlg=false;
	private boolean checkFlg=false;

	
	
	public String path = null;
	public String ID = "";
	private long id = 0;
	/**
	 * True means the next tap selects this cell and false means it deselects it. CheckList and
	 * checkOff set it, and each tap on a photo in the normal mode flips it.
	 */
	public boolean flg_set = true;
	public boolean flg_check = false;
	/**
	 * Backgrounds come in four combinations, selected or not and favourite or not, and are painted
	 * on the view layer behind the cell content.
	 */
	private int check_back_off = R.drawable.pic_bg;
	private int check_back_on  = R.drawable.pic_bg_selected;
	private int check_back_off_fav = R.drawable.pic_bg_fav;
	private int check_back_on_fav  = R.drawable.pic_bg_selected_fav;
	protected int checkIcon  = R.drawable.select_icn;
	protected int favIcon_on  = R.drawable.fav_on;
	protected int favIcon_off  = R.drawable.fav_off;
	protected int date_bg  = R.drawable.date;
	private int check_back_clean  = R.drawable.sp;
	private LayoutInflater inflater;
	/**
	 * A single instance is created so the adapter can cancel a pending load with removeCallbacks,
	 * which matches by identity.
	 */
	private Runnable getImage;
	
	public RelativeLayout grid_view;
	public RelativeLayout date_view;
	
	private TextView date_month;
	private TextView date_day;
	private TextView date_week;
	
	private ImageView date_back;
	private Set<String> holidaySet;

	/**
	 * Used only by saveThumnail, to record newly written thumbnails; it must be supplied through
	 * setDB before a load can reach that step.
	 */
	private SQLiteDatabase dao;
	/**
	 * Date string for header cells. The code reads the year from characters 0–4, the month from
	 * 4–6 and the day from 6–8, and setData cuts or replaces it to exactly 14 characters.
	 */
	public String date;
	
	public GridCheckSheetButton3(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.initialize(context);
	}

	public GridCheckSheetButton3(Context context) {
		super(context);

		this.initialize(context);
		mCon = context;
	}
	
	public void setHolidaySet(Set<String> holidaySet){
		this.holidaySet = holidaySet;
	}
	

	private void initialize(Context context) {
		
		getImage = new getImageRunnable();
		setGravity(1); 
		setOrientation(VERTICAL);
		
		FrameLayout frameview = new FrameLayout(context);
		frameview.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// This empty view fills the frame under the inflated layout, so its background shows as
		// the selection and favourite frame around the thumbnail.
		view = new View(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		params.gravity = android.view.Gravity.CENTER;
		frameview.addView(view, params);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bottom = (RelativeLayout) inflater.inflate(
				R.layout.image_grid_bottom3, null);
		
		grid_view = (RelativeLayout) bottom.findViewById(R.id.grid_view);
		
		image = (ImageView) bottom.findViewById(R.id.thumbnail);
		// The square side truncates while the margins add 0.5 to round. At scale 1.5 the side is
		// (int)207.0 = 207 px and each side margin is (int)(13.5+0.5) = 14 px.
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
				(int)(138*DisplayParam.scale),
				(int)(138*DisplayParam.scale));
		
		rparams.setMargins((int)(9*DisplayParam.scale+0.5), (int)(8*DisplayParam.scale+0.5), (int)(9*DisplayParam.scale+0.5), 0);
		
		
		image.setLayoutParams(rparams);
		
		// CENTER stays in place until a bitmap arrives; ImageSetRunnable and the loader's error
		// reset switch to CENTER_CROP.
		image.setScaleType(ImageView.ScaleType.CENTER);
		
		
		date_view = (RelativeLayout) bottom.findViewById(R.id.date_view);
		
		date_month = (TextView) bottom.findViewById(R.id.date_month);
		date_day = (TextView) bottom.findViewById(R.id.date_day);
		date_week = (TextView) bottom.findViewById(R.id.date_week);
		
		date_back = (ImageView) bottom.findViewById(R.id.date_bg);
		

		frameview.addView(bottom);
		addView(frameview);
		onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ID is compared by content, so any empty string takes the date branch here.
				if(!"".equals(ID)){
					// When getMode is set, a tap only opens the image. It also clears thFlg, which
					// makes later setData calls return at once.
					if( !mixi_Statics.getMode){
						// In the two selection modes a tap toggles membership through addImageID
						// or delImageID and repaints the frame to match. Otherwise it opens the
						// image.
						if(activity.seiriMode || activity.uploadMode){
							if(flg_set){
								activity.addImageID(ID , GridCheckSheetButton3.this);
								if(favFlg){
									GridCheckSheetButton3.this.view.setBackgroundResource(  check_back_on_fav);
								} else {
									GridCheckSheetButton3.this.view.setBackgroundResource(  check_back_on);
								}
							} else {
								activity.delImageID(ID , GridCheckSheetButton3.this);
								if(favFlg){
									GridCheckSheetButton3.this.view.setBackgroundResource(  check_back_off_fav);
								} else {
									GridCheckSheetButton3.this.view.setBackgroundResource(  check_back_off);
								}
							}
						} else {
							activity.displayImage(ID);
						}
						flg_set = (!flg_set);
					}else{
						activity.thFlg = false;
						activity.displayImage(ID);
					}
				}else{
					// Date header cells react only in the selection modes, handing their date
					// string to dateClick.
					if(date != null && date.length()>0){
						if(activity.seiriMode || activity.uploadMode){
							activity.dateClick(date);
						}
					}
					
				}
			}
		};
		// A double tap opens any photo cell regardless of mode or selection state; date and blank
		// cells ignore it.
		onDoubleClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!"".equals(ID)){
					
						activity.displayImage(ID);
					
				}
			}
		};
	}

	public void setDB(SQLiteDatabase dao) {
		this.dao = dao;
	}
	
	/**
	 * Picks one of three layouts: an empty ID with a date gives a date header, an empty ID and
	 * empty date give a blank cell, and anything else gives a thumbnail frame. Nothing changes
	 * while activity.thFlg is false.
	 */
	public void setData( String ID,String date ) 
		throws OutOfMemoryError, NullPointerException		{
		if(!activity.thFlg){
			return;
		}
		
		this.ID = ID;
		this.date = date;
		
		if(TextUtils.isEmpty(ID)){
			if(this.date != null && this.date.length()>0){
				
				
				DisplayParam.reSizeDensity(activity, date_back , R.drawable.date);
				
				grid_view.setVisibility(View.GONE);
				date_view.setVisibility(View.VISIBLE);
				
				view.setBackgroundColor(Color.TRANSPARENT);
				// Clearing the background keeps a recycled cell's selection frame from showing
				// behind a date header.
				view.setBackgroundDrawable(null);
				
				
				// A 16-character value keeps its first 14 characters. A 10-character value is
				// replaced entirely by the formatted Util.DATE_CANNOT_CALCULATE, so the substrings
				// below always have enough characters.
				if(this.date.length()>14){
					this.date = this.date.substring(0 ,14);
				}else if(this.date.length()<14){
					SimpleDateFormat dbFormatter = Util.getDbFormatter();
					this.date = dbFormatter.format(new Date(Util.DATE_CANNOT_CALCULATE));
				}
				
				String date_String = String.valueOf(this.date);
				
				String StrMonth=date_String.substring(4, 6);
				String StrDay=date_String.substring(6, 8);
				
				date_day.setText(StrDay);
				
				// Months other than "01" to "12" match no branch and leave whatever month text the
				// recycled view showed before.
				if("01".equals(StrMonth)){
					date_month.setText(R.string.Jan_txt);
				}else if("02".equals(StrMonth)){
					date_month.setText(R.string.Feb_txt);
				}else if("03".equals(StrMonth)){
					date_month.setText(R.string.Mar_txt);
				}else if("04".equals(StrMonth)){
					date_month.setText(R.string.Apr_txt);
				}else if("05".equals(StrMonth)){
					date_month.setText(R.string.May_txt);
				}else if("06".equals(StrMonth)){
					date_month.setText(R.string.Jun_txt);
				}else if("07".equals(StrMonth)){
					date_month.setText(R.string.Jul_txt);
				}else if("08".equals(StrMonth)){
					date_month.setText(R.string.Aug_txt);
				}else if("09".equals(StrMonth)){
					date_month.setText(R.string.Sep_txt);
				}else if("10".equals(StrMonth)){
					date_month.setText(R.string.Oct_txt);
				}else if("11".equals(StrMonth)){
					date_month.setText(R.string.Nov_txt);
				}else if("12".equals(StrMonth)){
					date_month.setText(R.string.Dec_txt);
				}
				
				
				// Integer.parseInt throws NumberFormatException if these characters are not
				// digits; the replacement above only guarantees the length.
				int year = Integer.parseInt(date_String.substring(0, 4));
				int month = Integer.parseInt(date_String.substring(4, 6));
		        int day = Integer.parseInt(date_String.substring(6, 8));
				
				
				String dayOfWeek = "";
		        // GregorianCalendar counts months from zero, hence month-1. For example, a "03"
		        // month becomes index 2.
		        Calendar calendar = new GregorianCalendar(year, month-1, day);
		        
		        // Both colours are reset to the weekday colour first because views are recycled.
		        // Sunday (1) and Saturday (7) then switch them to the holiday colour.
		        date_month.setTextColor(getResources().getColor(R.color.weekday));
		        date_day.setTextColor(getResources().getColor(R.color.weekday));
		        
		        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
		           case 1:
		        	    date_month.setTextColor(getResources().getColor(R.color.horiday));
		        	    date_day.setTextColor(getResources().getColor(R.color.horiday));
		        	    dayOfWeek = activity.getString(R.string.Sunday);
		              break;
		           case 2:
		        	   dayOfWeek = activity.getString(R.string.monday);
		              break;
		           case 3:
		        	   dayOfWeek = activity.getString(R.string.tuesday);
		              break;
		           case 4:
		        	   dayOfWeek = activity.getString(R.string.wednesday);
		              break;
		           case 5:
		        	   dayOfWeek = activity.getString(R.string.thursday);
		              break;
		           case 6:
		        	   dayOfWeek = activity.getString(R.string.friday);
		              break;
		           case 7:
		        	    date_month.setTextColor(getResources().getColor(R.color.horiday));
		        	    date_day.setTextColor(getResources().getColor(R.color.horiday));
		        	  
		        	   dayOfWeek = activity.getString(R.string.saturday);
		              break;
	              default:
	            	  
		              break;
		        }
		        
		        
		        
		        // Keys on the first eight characters and overrides the weekday colour. holidaySet
		        // must have been supplied through setHolidaySet before any date cell is bound.
		        if (	holidaySet.contains( this.date.substring(0, 8) )){
		        	date_month.setTextColor(getResources().getColor(R.color.horiday));
	        	    date_day.setTextColor(getResources().getColor(R.color.horiday));
		        }
		        
		        
		        date_week.setText(dayOfWeek);
				
				
			}else{
				grid_view.setVisibility(View.GONE);
				date_view.setVisibility(View.GONE);
				
				view.setDrawingCacheEnabled(false);
				view.setBackgroundDrawable(null);
			}
		}else{
				
				grid_view.setVisibility(View.VISIBLE);
				date_view.setVisibility(View.GONE);
				// The unselected frame is only a starting point; CheckList posts the real selected
				// or favourite frame afterwards.
				view.setBackgroundResource(  check_back_off);
				
								
				// list.contains uses AlbumPhotoInfo.equals against a probe built from the ID
				// alone; a match clears the previous bitmap.
				if(mixi_Statics.getFavlist() != null && mixi_Statics.getFavlist().size()>0 ){
					List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();
					AlbumPhotoInfo formal = new AlbumPhotoInfo(ID,"",0);
					if (list.contains(formal)) {
						image.setImageBitmap(null);
					}
				}
			
			
		}
		
		
	}


	

	/**
	 * Returns the same instance every time, so a cancel by the caller removes exactly the load
	 * queued for this cell.
	 */
	public Runnable setImage(){
		return getImage;
	}
	
	/**
	 * favFlg comes from a linear scan of the favourite list by ID, and checkFlg from membership in
	 * checkID. A null ID or a null checkID leaves both false. The background change is posted to
	 * the handler, and gridList gains or loses this cell to match.
	 */
	public void CheckList(List<String> checkID) throws NullPointerException{
		
		favFlg = false;
		List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();
		if(list != null && list.size()>0){
			AlbumPhotoInfo comp;
			for(int j=0;j<list.size();j++){
				comp = list.get(j);
				if(comp.ID != null && ID != null){
					if(comp.ID.equals(ID)){
						favFlg = true;
						break;
					}
				}
			}
		}
		
		checkFlg = false;
		if(checkID != null && ID != null){
			if(checkID.contains(ID)){
				checkFlg = true;
			}
			
			
		}
		

		// A checked cell sets flg_set to false so its next tap deselects it, which keeps taps in
		// step with the restored selection.
		if(checkFlg){
			flg_set = false;
			((mixi_Device3)activity).handler.post(new Runnable(){
				public void run(){	
					if(favFlg){
						GridCheckSheetButton3.this.view.setBackgroundResource(  check_back_on_fav);
					} else {
						GridCheckSheetButton3.this.view.setBackgroundResource(  check_back_on);
					}
				}
			});
			activity.gridList.add(this);
		}else{
			flg_set = true;
			((mixi_Device3)activity).handler.post(new Runnable() {
				public void run() {
					if(favFlg){
						GridCheckSheetButton3.this.view.setBackgroundResource(  check_back_off_fav);
					} else {
						GridCheckSheetButton3.this.view.setBackgroundResource(  check_back_off);
					}
				}
			});
			activity.gridList.remove(this);
		}
	}

	public void setActivity(mixi_Device3 mixi_device) {
		activity = mixi_device;
	}
	
	public boolean HasImage() {
		return hasImage;
	}
	
	/**
	 * Resets the background and flg_set, so the next tap selects the cell again. gridList membership stays unchanged.
	 */
	public void checkOff(){
		flg_set = true;
		((mixi_Device3)activity).handler.post(new Runnable(){
			public void run(){           
				// Date and blank cells have an empty ID and get no frame, so they are left
				// untouched.
				if(!"".equals(ID)){
					if(favFlg){
						GridCheckSheetButton3.this.view.setBackgroundResource(  check_back_off_fav);
					} else {
						GridCheckSheetButton3.this.view.setBackgroundResource(  check_back_off);
					}
				}
			}
		});
	}
	//サムネイルを読み込んで表示する
	private class getImageRunnable implements Runnable {

		public void run() {
			if (ID.length() != 0) {

				Bitmap setBitmap = null;
				
				// Skips loading entirely once the activity has flagged low memory.
				if(activity.OOMFlg) return;

				String thumPath = activity.thumList.get(ID);
				
				try {

					// A decode failure is swallowed and leaves setBitmap null, so the icon
					// fallback below runs instead.
					try {
						if (thumPath != null) {
							setBitmap = BitmapFactory.decodeFile(thumPath);
						}
					} catch (Exception e) {
						// 何もしない
					}
					

					if (setBitmap != null) {
						Runnable runnable = new ImageSetRunnable(image,
								setBitmap, thumPath);
						((mixi_Device3) activity).handler.post(runnable);
					} else {
							// With no cached path, thumPath is null here. The adapter then tagged
							// the view TAG_NEW, so ImageSetRunnable still accepts this icon.
							setBitmap = Util.getIcon(
									ID,
									(int)ParamCacheManager.getOrientation(activity.db, ID));
							
							if(setBitmap != null){
								Runnable runnable = new ImageSetRunnable(image,
										setBitmap, thumPath);
								((mixi_Device3) activity).handler.post(runnable);
								
								// Caches the icon so the next bind finds a path in thumList. An
								// exception from saving lands in the outer catch after the bitmap
								// has already been posted.
								saveThumnail(ID, setBitmap);
							}

					}

					if (setBitmap != null) {
						hasImage = true;
					}

				} catch (Exception e) {
					// Any other exception posts a reset that clears the image and still marks
					// hasImage true.
					e.printStackTrace();
					((mixi_Device3) activity).handler.post(new Runnable() {
						public void run() {
							image.setScaleType(ImageView.ScaleType.CENTER_CROP);
							image.setImageBitmap(null);
							hasImage = true;
						}
					});

				} catch (OutOfMemoryError e) {
					// Out-of-memory errors are only printed; hasImage stays unchanged and nothing
					// is posted.
					e.printStackTrace();
				}

			}

		}
	}

	/**
	 * Applies a decoded bitmap on the UI thread. By then the recycled view may have been rebound
	 * to another photo with a different tag, and the check below drops a late bitmap that belongs
	 * to the old photo.
	 */
	private static class ImageSetRunnable implements Runnable {

		private ImageView imageView;
		private Bitmap bitmap;
		private String thumPath;
		
		public ImageSetRunnable(ImageView imageView, Bitmap bitmap ,String thumPath) {
			super();
			this.imageView = imageView;
			this.bitmap = bitmap;
			this.thumPath = thumPath;
		}

		public void run() {
			String tag = (String) imageView.getTag();
			// タグが一致するときだけ画像を設定する
			if(thumPath != null && thumPath.equals(tag)
					|| "TAG_NEW".equals(tag)) {
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageBitmap(bitmap);
			}
		}
	}
	
	/**
	 * Makes sure the .thum directory and its .nomedia marker exist, so media scanners skip the
	 * directory. It then writes the bitmap as JPEG at quality 80, records the row through
	 * DatabaseHelper and adds the path to thumList.
	 */
	private void saveThumnail(String ID, Bitmap setBitmap) throws Exception {
		
		File mdir = new File(Util.getExtRoot() + "/piqUp/images/.thum/");
		if (!mdir.exists()) {

			new File(Util.getExtRoot() + "/piqUp/images/.thum/").mkdirs();
		}
		File NoMedia = new File(
				Util.getExtRoot() + "/piqUp/images/.thum"
				+ File.separator + ".nomedia");
		if(!NoMedia.exists()){
			try {
				NoMedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} 
		
		final String thumPath = Util.getThumfilePath();
		FileOutputStream fout = new FileOutputStream(thumPath);

		setBitmap.compress(Bitmap.CompressFormat.JPEG, 80 ,fout);
		fout.flush();
		fout.close();
		
		final byte[] thum = { 32 };
		
		
		DatabaseHelper.insertThumbs(dao, ID, thumPath, thum, 1);
		activity.thumList.put(ID, thumPath);
		
	}
	

	
}
