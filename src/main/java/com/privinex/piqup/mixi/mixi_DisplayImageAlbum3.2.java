package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cf.kddi.android.Kddi;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.HelpDisplayImage;
import com.privinex.piqup.ImageCacheAlbum;
import com.privinex.piqup.R;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.Util;
import com.privinex.piqup.manager.ParamCacheManager;
import com.flurry.android.FlurryAgent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class mixi_DisplayImageAlbum3 extends AdActivity implements
		OnTouchListener {
	private Activity me;

	private Kddi kddiConnect;
	private SnsUtil tUtil;

	private AlbumPhotoInfo albumInfo;
	
	private TextView dateview;

	private List<AlbumPhotoInfo> all_list = Collections
			.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	
	private RelativeLayout full_btn, next_btn, prev_btn, slideshow_btn,
			seiri, undo_btn, upload, mode_bg, next_arrow;

	private RelativeLayout footer_area, header_area;
	private ImageView addfav, next_image, prev_image, photo_sort,
			upload_img, undo_img;
	
	private ProgressBar progressBar;
	private ViewPager gallery;
	private TextView check_count = null, comment_text;
	private RelativeLayout comment_text_wrapper;
	private RelativeLayout sort_device, upload_btn;
	
	private int size;
	private ImageView comment_btn;

	private GridDeviceTagDisplayImageAlbum2 deleteIcon;
	
	private String album_name;
	private String table_id;

	private boolean device_album;

	private ContentResolver cr;

	private SharedPreferences.Editor editor;
	private SharedPreferences sPre;

	public List<AlbumPhotoInfo> check_list = Collections
			.synchronizedList(new ArrayList<AlbumPhotoInfo>());
	private boolean[] favorite = null;
	private Object objLock2 = new Object();
	private int pPosition = 0;
	private boolean menuIshide = true;
	private Map<String, String> flurryMap = new HashMap<String, String>();

	public String secret = "";
	
	private int SLIDEINTERVAL = 500;

	private boolean scrollStop = false;
	private boolean commentShow = false;
	
	private int photoPosition,photoSize;

	  public SelectedAlbumItem prev = null;
	  public boolean seiriMode = false;
	  private boolean undoFlg = false;
	  public boolean uploadMode = false;
	  private boolean modeHide = false;
	  private boolean animeActionFlg = true;
	  
	  private float mWidth = 0;
	  private float mHeight = 0;
	  
		private float displayWidth;
		private float displayheight;
		
		private boolean needClear = false;

	private ContinuouslyDown downer;
	private ContinuouslyUp upper;

	private GetImagePresence gTask;
	private GetImageComment cTask;
	private SetPhotoInfo sTask;
		
	@Override
	public void customonCreate() {
		super.customonCreate();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		if (mixi_Statics.auReleaseFlg){
			setContentView(R.layout.mixi_displayimagealbum3_au);
		}else{
			setContentView(R.layout.mixi_displayimagealbum3);
		}
		System.gc();
		
		me = this;
		mixi_Statics.parentactivity = me;

		this.sPre = this.getSharedPreferences("SLIDESHOW", Activity.MODE_PRIVATE);
		this.editor = this.sPre.edit();
		// The slideshow interval is read from preferences and defaults to 500 when none was saved.
		this.SLIDEINTERVAL = this.sPre.getInt("SLIDEPHOTOINTERVAL", 500);

		if (mixi_Statics.auReleaseFlg){
			tUtil = new SnsUtil(me);
			kddiConnect = Kddi.getInstance();
			HashMap<String,String> kddiConfig = tUtil.getAPIInfo(7);
			kddiConnect.setBasicInfo(kddiConfig.get("kddi_AppId"),kddiConfig.get("kddi_appName"),kddiConfig.get("kddiClientKey"),kddiConfig.get("kddiClientSecret"),kddiConfig.get("kddiRedirectUri"));
			kddiConnect.setContext(me);
		}
		
		WindowManager wmWindowManager = (WindowManager) me.getSystemService(Context.WINDOW_SERVICE);
		Display display = wmWindowManager.getDefaultDisplay();
		mWidth = display.getWidth();
		mHeight = display.getHeight();

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		displayWidth  = dm.widthPixels;
		displayheight = dm.heightPixels;

		ImageCacheAlbum.clear();
		
		// The selection is shared through mixi_Statics; a null value there is replaced by an empty
		// list further down, before its size is shown.
		this.check_list = mixi_Statics.check_list;

		cr = getContentResolver();

		pPosition = 0;

		Intent intent = getIntent();

		this.albumInfo = (AlbumPhotoInfo) intent.getSerializableExtra("AlbumPhotoInfo");
		this.secret = intent.getStringExtra("secret");
		this.album_name = intent.getStringExtra("tag");
		this.table_id = intent.getStringExtra("album_id");
		this.device_album = intent.getBooleanExtra("device_album", false);
		// A null secret becomes an empty string, so the later length() checks can rely on a
		// non-null value.
		if(this.secret == null){
			this.secret = "";
		}

		if (albumInfo != null) {
			pPosition = this.getPosition(albumInfo);
		}

		FrameLayout parent_view = (FrameLayout) findViewById(R.id.parent_view);

		SharedPreferences pre = this.getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
		int bgTag = pre.getInt("BACKGROUNDTAG", 0);
		// A background tag of 0, or any value outside 1 to 9, keeps the layout's own background.
		if(bgTag != 0){
			switch (bgTag) {
			case 1:
				parent_view.setBackgroundResource(R.drawable.bg01_repeat);
				break;
			case 2:
				parent_view.setBackgroundResource(R.drawable.bg02_repeat);
				break;
			case 3:
				// For tags 3 and 6 the au release build uses its own background images.
				if(mixi_Statics.auReleaseFlg){
					parent_view.setBackgroundResource(R.drawable.bg10);
				} else {					
					parent_view.setBackgroundResource(R.drawable.bg03_repeat);
				}
				break;
			case 4:
				parent_view.setBackgroundResource(R.drawable.bg04);
				break;
			case 5:
				parent_view.setBackgroundResource(R.drawable.bg05_repeat);
				break;
			case 6:
				if(mixi_Statics.auReleaseFlg){
					parent_view.setBackgroundResource(R.drawable.bg11);
				} else {					
					parent_view.setBackgroundResource(R.drawable.bg06_repeat);
				}
				break;
			case 7:
				parent_view.setBackgroundResource(R.drawable.bg07);
				break;
			case 8:
				parent_view.setBackgroundResource(R.drawable.bg08);
				break;
			case 9:
				parent_view.setBackgroundResource(R.drawable.bg09);
				break;
			}
		}

		parent_view.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the background stops a running continuous advance in either
				// direction and brings the menus back, restoring the state from before the advance
				// started.
				if (upper != null) {
					upper.cancel(true);
					upper = null;
					menuIshide = true;
					slideIn(header_area);
					slideIn(footer_area);
					slideIn(slideshow_btn);
					slideIn(full_btn);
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
					header_area.setClickable(true);
				}

				// Returning false leaves the touch unconsumed, so the pager and child views still
				// receive it after the advance has been stopped.
				return false;
			}
		});

		dateview = (TextView) findViewById(R.id.date);

		LinearLayout backbutton = (LinearLayout) findViewById(R.id.back_btn);
		backbutton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back first leaves the sort or upload mode that is showing; only when neither is
				// active does it close this screen and open the list view it was reached from.
				if (seiriMode) {    
		            seiriMode = false;
		            uploadMode = false;
		            seiriModeOff();
		        } else if (uploadMode) {
		            uploadMode = false;
		            seiriMode = false;
		            uploadModeOff(); 
		        } else {
		        	finish(); 
					Intent intent = new Intent();

					SharedPreferences preferences = me.getSharedPreferences("DISPLAY",Activity.MODE_PRIVATE);
					// DEVICE_REF_MODE chooses the return screen and defaults to the directory list
					// when it was never stored.
					boolean isDeviceList = preferences.getBoolean("DEVICE_REF_MODE", true);
					if(isDeviceList){
						intent.setClass(me, mixi_Album_Directory3.class);
						intent.putExtra("tag", album_name);
						intent.putExtra("album_id", table_id);
						intent.putExtra("device", device_album);
						intent.putExtra("secret", secret);
						// The grid cache is cleared only when needClear has been set, so the
						// directory screen rebuilds its grid after a change and reuses it
						// otherwise.
						if(needClear){
							ParamCacheManager.clearGridCache();
						}
					}else{
						intent.setClass(getApplicationContext(), mixi_Album_Cal.class);
						intent.putExtra("tag", album_name);
						intent.putExtra("album_id", table_id);
						intent.putExtra("secret", secret);
						
						Date date = null;
						SimpleDateFormat dbFormatter = Util.getDbFormatter();
						try {
							// The calendar screen opens at the month of the photo being shown; if
							// the index is out of range or the date cannot be parsed, the current
							// date is used instead.
							if(all_list.size() > photoPosition){
								date = dbFormatter.parse(all_list.get(photoPosition).date);
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
						Calendar calendar = GregorianCalendar.getInstance();
						if(date != null){
							calendar.setTime(date);
						}
						int year = calendar.get(Calendar.YEAR);
						// Calendar.MONTH is zero-based, so January is passed as 0.
						int month = calendar.get(Calendar.MONTH);
						intent.putExtra("KEY_CURRENT_YEAR", year);
						intent.putExtra("KEY_CURRENT_MONTH", month);
					}
			
					me.startActivity(intent);
		        }
			}
		});

		ImageView back_img = (ImageView) findViewById(R.id.back_img);
		DisplayParam.reSizeDensity(me, back_img, R.drawable.back_btn);

		LinearLayout add_fav_btn = (LinearLayout) findViewById(R.id.add_fav_btn);

		addfav = (ImageView) findViewById(R.id.add_fav_img);
		DisplayParam.reSizeDensity(me, addfav, R.drawable.add_fav_btn);
		add_fav_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bounds check guards against a position past the array made at startup. The
				// task argument is 1 when the photo is already a favourite and 0 when it is not,
				// and the icon and flag are flipped right away without waiting for the task to
				// finish.
				if (favorite.length > photoPosition) {
					DBFavorite task = new DBFavorite(photoPosition);
					if (favorite[photoPosition]) {
						task.execute(1);
						addfav.setBackgroundResource(R.drawable.add_fav_btn);
						favorite[photoPosition] = false;
					} else {
						task.execute(0);
						addfav.setBackgroundResource(R.drawable.add_fav_btn_on);
						favorite[photoPosition] = true;
					}
				}
			}
		});
		
		// The favourite button is hidden whenever a non-empty secret was passed in.
		if(secret.length() > 0){
			add_fav_btn.setVisibility(View.GONE);
		}

		ImageView bottom_image = ((ImageView) findViewById(R.id.bottom_background));
		DisplayParam.reSizeHeight(this, bottom_image, R.drawable.tab_bar_main);

		bottom_image = ((ImageView) findViewById(R.id.tab_bar_small));
		DisplayParam.reSizeHeight(this, bottom_image, R.drawable.tab_bar_small);

		bottom_image = ((ImageView) findViewById(R.id.tab_bar_small_dummy));
		DisplayParam.reSizeHeight(this, bottom_image, R.drawable.tab_bar_small);
		
		// Taps are ignored while animeActionFlg is false. From upload mode this switches straight
		// to sort mode; from sort mode it returns to normal; from normal it enters sort mode. The
		// mode flags are set to match each transition.
		View.OnClickListener sortlistener = new View.OnClickListener() {
	            public void onClick(View v) {
	                if(animeActionFlg){
	                    if( uploadMode ) {
	                        uploadMode = false;
	                        seiriMode = true;
	                        uploadToseiri();
	                        
	                        ImageView mode_bg_img = (ImageView) findViewById(R.id.mode_bg_img);
	                        mode_bg_img.setImageResource(R.drawable.seiri_upload_bg);
	                        DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg);
	                    }else if(seiriMode) {
	                        seiriModeOff();
	                        uploadMode = false;
	                        seiriMode = false;
	                        
	                    } else {
	                        seiriModeOn();
	                        uploadMode = false;
	                        seiriMode = true;

	                        ImageView mode_bg_img = (ImageView) findViewById(R.id.mode_bg_img);
	                        mode_bg_img.setImageResource(R.drawable.seiri_upload_bg);
	                        DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg);
	                    }
	                }
	            }
	        };
		
		RelativeLayout bottom_layout_device = (RelativeLayout) findViewById(R.id.bottom_layout_device);

		photo_sort = (ImageView) findViewById(R.id.photo_sort_device);

		sort_device = (RelativeLayout) findViewById(R.id.sort_device);
		sort_device.setOnClickListener(sortlistener);
		DisplayParam.reSizeDensity(me, photo_sort, R.drawable.seiri);

		upload_img = (ImageView) findViewById(R.id.TomixiPhoto);
		
		upload_btn = (RelativeLayout) findViewById(R.id.upload_btn);
		// Same three-way toggle for upload mode. Entering it from either state swaps in the larger
		// mode background and resizes it to the new image height.
		upload_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(animeActionFlg){
	                if( seiriMode ) {
	                    seiriMode = false;
	                    uploadMode = true;
	                    seiriToUpload();
	                    
	                    ImageView mode_bg_img = (ImageView) findViewById(R.id.mode_bg_img);
	                    mode_bg_img.setImageResource(R.drawable.seiri_upload_bg_big);
	                    DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg_big);

	                } else if( uploadMode ) {
	                    seiriMode = false;
	                    uploadMode = false;
	                    uploadModeOff();
	                } else {
	                    seiriMode = false;
	                    uploadMode = true;
	                    uploadModeOn();
	                    
	                    ImageView mode_bg_img = (ImageView) findViewById(R.id.mode_bg_img);
	                    mode_bg_img.setImageResource(R.drawable.seiri_upload_bg_big);
	                    DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg_big);
	                }

					}
				}
			});

		DisplayParam.reSizeDensity(this, upload_img, R.drawable.update_);

		final SharedPreferences pref = this.getSharedPreferences("DIALOG",Activity.MODE_PRIVATE);
		final SharedPreferences.Editor edit = pref.edit();

		ImageView help = (ImageView) findViewById(R.id.help);
		DisplayParam.reSizeDensity(this, help, R.drawable.add_fav_btn);

		LinearLayout help_btn = (LinearLayout) findViewById(R.id.help_btn);
		help_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening help clears ONETIMEHELP, which hides the notification badge on the next
				// visit.
				edit.putBoolean("ONETIMEHELP", false).commit();

	            finish();
	            Intent intent = new Intent();
		            intent.setClass(me, HelpDisplayImage.class);
		            intent.putExtra("album_id", table_id);
		            intent.putExtra("AlbumPhotoInfo", albumInfo);
		            intent.putExtra("secret", secret);
		            intent.putExtra("tag", album_name);
		            startActivity(intent);
		           
		            overridePendingTransition(R.anim.slidein, R.anim.slideout);
			}
		});

		TextView infocount2 = (TextView) findViewById(R.id.infocount2);
		DisplayParam.reSizeDensity(me, infocount2, R.drawable.notification);
		// The badge shows only while ONETIMEHELP is still unset or true.
		if (!pref.getBoolean("ONETIMEHELP", true)) {
			infocount2.setVisibility(View.GONE);
		}


		slideshow_btn = (RelativeLayout) findViewById(R.id.slideshow_btn);
		ImageView slideshow_image = (ImageView) findViewById(R.id.slideshow_image);
		slideshow_btn.setPadding(30, 30, 30, 0);

		DisplayParam.reSizeDensity(this, slideshow_image, R.drawable.slideshow);
		slideshow_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startSlideShow(photoPosition);
			}
		});

		full_btn = (RelativeLayout) findViewById(R.id.full_btn);
		ImageView full_image = (ImageView) findViewById(R.id.full_image);
		full_btn.setPadding(30, 30, 30, 0);

		DisplayParam.reSizeDensity(this, full_image, R.drawable.full);



		full_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				startFullImage(photoPosition);
			}
		});

		next_btn = (RelativeLayout) findViewById(R.id.next_btn);
		next_image = (ImageView) findViewById(R.id.next_image);
		next_btn.setPadding(30, 30, 30, 0);

		DisplayParam.reSizeDensity(this, next_image, R.drawable.next);

		// A single tap on next toggles continuous forward movement: if it is running it is stopped
		// and the menus return, otherwise the menus hide and a new ContinuouslyUp starts.
		next_btn.setOnTouchListener(new View.OnTouchListener() {
			final GestureDetector detector = new GestureDetector(me, new GestureDetector.OnGestureListener() {
				
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					if (upper != null) {
						upper.cancel(true);
						upper = null;
						menuIshide = true;
						slideIn(header_area);
						slideIn(footer_area);
						slideIn(slideshow_btn);
						slideIn(full_btn);
						header_area.setClickable(true);

					} else {
						menuIshide = false;
						slideOut(header_area);
						slideOut(footer_area);
						slideOut(slideshow_btn);
						slideOut(full_btn);

						upper = new ContinuouslyUp();
						upper.execute();
					}
					
					return true;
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
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					return false;
				}
			
				@Override
				public void onLongPress(MotionEvent e) {
				
				}
			
				// onDown must return true, or GestureDetector never delivers the matching
				// onSingleTapUp.
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}
			});

			// Touching next stops a backward run first, so only one direction of continuous
			// movement is ever active.
			@Override
	        public boolean onTouch(View v, MotionEvent event) {
				if (downer != null) {
					downer.cancel(true);
					downer = null;
				}
	            return detector.onTouchEvent(event);
	        }
		});

		prev_btn = (RelativeLayout) findViewById(R.id.prev_btn);
		prev_image = (ImageView) findViewById(R.id.prev_image);
		prev_btn.setPadding(30, 30, 30, 0);

		DisplayParam.reSizeDensity(this, prev_image, R.drawable.prev);

		// Mirror of the next button: a tap toggles ContinuouslyDown, and touching prev cancels a
		// forward run.
		prev_btn.setOnTouchListener(new View.OnTouchListener() {
			final GestureDetector detector = new GestureDetector(me, new GestureDetector.OnGestureListener() {
				
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					if (downer != null) {
						downer.cancel(true);
						downer = null;
						menuIshide = true;
						slideIn(header_area);
						slideIn(footer_area);
						slideIn(slideshow_btn);
						slideIn(full_btn);
						header_area.setClickable(true);
					} else {
						menuIshide = false;
						slideOut(header_area);
						slideOut(footer_area);
						slideOut(slideshow_btn);
						slideOut(full_btn);

						downer = new ContinuouslyDown();
						downer.execute();
					}

					return true;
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
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					return false;
				}
			
				@Override
				public void onLongPress(MotionEvent e) {
				
				}
			
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}
			});

			@Override
	        public boolean onTouch(View v, MotionEvent event) {
				if (upper != null) {
					upper.cancel(true);
					upper = null;
				}
	            return detector.onTouchEvent(event);
	        }
		});

		this.comment_text_wrapper = (RelativeLayout) findViewById(R.id.comment_text_wrapper);
		
		
		this.comment_text = (TextView) findViewById(R.id.comment_text);
		this.comment_text.setText("");
		if(!commentShow){
			this.comment_text_wrapper.setVisibility(View.INVISIBLE);
		}
		
		this.comment_btn = (ImageView) findViewById(R.id.comment_btn);
		DisplayParam.reSizeDensity(this, this.comment_btn, R.drawable.comment_btn);
		this.comment_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mixi_DisplayImageAlbum3.this.showDialog(1);
			}
		});
		
		header_area = (RelativeLayout) findViewById(R.id.header_area);
		footer_area = (RelativeLayout) findViewById(R.id.footer_area);
		
		check_count = (TextView) findViewById(R.id.check_count_device);

		if(check_list == null){
			this.check_list = new ArrayList<AlbumPhotoInfo> ();
		}
		this.check_count.setText(this.check_list.size() + "");
		this.check_count.setVisibility(View.INVISIBLE);
		check_count.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(me);

				CharSequence[] selectMode = {
						mixi_DisplayImageAlbum3.this.getResources().getString(R.string.all_select),
						mixi_DisplayImageAlbum3.this.getResources().getString(R.string.all_clear),
						mixi_DisplayImageAlbum3.this.getResources().getString(R.string.back) };
				dialog.setItems(selectMode, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Select all copies every photo into a fresh list, and clear replaces
							// it with an empty one; both then reset the adapter so that each page
							// redraws its check state. Back returns early without touching the
							// adapter.
							switch (which) {
							case 0:
								// The analytics event is logged on its own thread, so the dialog
								// callback on the UI thread does not wait on it.
								new Thread(new Runnable(){
									public void run(){
										FlurryAgent.logEvent("all_select_num", flurryMap);
									}
								}).start();
								
								check_list = new ArrayList<AlbumPhotoInfo>();
								for (AlbumPhotoInfo info : all_list) {
									check_list.add(info);
								}
								deleteIcon.delete.setImageResource(R.drawable.delete_album);

								check_count.setVisibility(View.VISIBLE);
								check_count.setText(check_list.size() + "");
								break;

							case 1:
								new Thread(new Runnable(){
									public void run(){
										FlurryAgent.logEvent("all_release_num", flurryMap);
									}
								}).start();
								
								deleteIcon.delete.setImageResource(R.drawable.delete_album_0);

								check_count.setVisibility(View.INVISIBLE);
								check_list = new ArrayList<AlbumPhotoInfo>();
								
								check_count.setText("0");

								break;

							case 2:
								dialog.dismiss();
								return;
							}

							photoSize = all_list.size();
							gallery.setAdapter(new GalleryAdapter(photoSize));
							gallery.setCurrentItem(photoPosition);
						}
					});

				dialog.create().show();
			}
		});
		
	    mode_bg = (RelativeLayout)findViewById(R.id.mode_bg);
	    ImageView mode_bg_img = (ImageView)findViewById(R.id.mode_bg_img);
	    DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg); 
	    seiri = (RelativeLayout)findViewById(R.id.seiri);
	    undo_btn = (RelativeLayout)findViewById(R.id.undo_btn);
	    undo_img = (ImageView)findViewById(R.id.undo);
	    DisplayParam.reSizeDensity(me, undo_img, R.drawable.undo_btn); 
	    undo_img.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            // Undo asks for confirmation, and only when undoFlg is set; otherwise a tap on the
	            // icon does nothing.
	            if(undoFlg){
	                AlertDialog.Builder alert = new AlertDialog.Builder(me);
	                alert.setMessage(getString(R.string.undo_alert));
	                
	                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                       
	                        UndoTask task = new UndoTask();
	                        task.execute(0);
	                       
	                    }
	                });
	                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        dialog.dismiss();
	                    }
	                });
	                alert.create().show();
	            }
	        }
	    });
	    next_arrow = (RelativeLayout)findViewById(R.id.next_arrow);
	    ImageView next_arrow_image = (ImageView)findViewById(R.id.next_arrow_image);
	    DisplayParam.reSizeDensity(me, next_arrow_image, R.drawable.mae_album_btn); 
	    upload = (RelativeLayout)findViewById(R.id.upload);

		ImageView upload_fb = (ImageView)findViewById(R.id.upload_fb);
	    DisplayParam.reSizeDensity(me, upload_fb, R.drawable.fb_btn);
	    // Each share icon passes its own code to upload(); the codes themselves are decided inside
	    // upload().
	    upload_fb.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	upload(1);
	        }
	    });

	    ImageView upload_tw = (ImageView)findViewById(R.id.upload_tw);
	    DisplayParam.reSizeDensity(me, upload_tw, R.drawable.tw_btn);
	    upload_tw.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	upload(2);
	        }
	    });

	    ImageView upload_mx = (ImageView)findViewById(R.id.upload_mx);
	    DisplayParam.reSizeDensity(me, upload_mx, R.drawable.mx_btn);
	    upload_mx.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	upload(3);
	        }
	    });

	    // The au upload icon gets a listener only in the au release build.
	    if(mixi_Statics.auReleaseFlg){
	    	ImageView upload_au = (ImageView)findViewById(R.id.upload_au);
	    	DisplayParam.reSizeDensity(me, upload_au, R.drawable.au_icn);
	    	upload_au.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			upload(4);
	    		}
	    	});
	    }

        ImageView upload_etc = (ImageView)findViewById(R.id.upload_etc);
        DisplayParam.reSizeDensity(me, upload_etc, R.drawable.more_btn);
        upload_etc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	upload(99);
            }
        });

        ImageView upload_line = (ImageView)findViewById(R.id.upload_line);
        DisplayParam.reSizeDensity(me, upload_line, R.drawable.line_btn);
        upload_line.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	upload(6);
            }
        });

        ImageView upload_kakao = (ImageView)findViewById(R.id.upload_kakao);
        DisplayParam.reSizeDensity(me, upload_kakao, R.drawable.kakao_btn);
        upload_kakao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	upload(7);
            }
        });

        ImageView upload_picasa = (ImageView)findViewById(R.id.upload_picasa);
        DisplayParam.reSizeDensity(me, upload_picasa, R.drawable.picasa_btn);
        upload_picasa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	upload(8);
            }
        });
	    
	    // Both modes are switched off again after setup, so the screen always opens in normal
	    // view.
	    seiriMode = false;
	    uploadMode = false;

	    // In pick or wallpaper mode the screen only shows photos: favourite, the bottom bar, help
	    // and its badge are all hidden.
	    if(mixi_Statics.getMode||mixi_Statics.setWallpaper){
	    	add_fav_btn.setVisibility(View.GONE);
	    	bottom_layout_device.setVisibility(View.GONE);
	    	help_btn.setVisibility(View.GONE);
	    	infocount2.setVisibility(View.GONE);
	    }
	    
	    photoSize = all_list.size();
        
		this.progressBar = (ProgressBar) findViewById(R.id.progressbar);
		this.gallery = (ViewPager) findViewById(R.id.gallery);
		if(this.table_id != null){
			// For the exclusion album, upload, sort and favourite are hidden, and check_count is
			// pointed at the exclusion counter; from here on, selection updates go to that view
			// instead.
			if (this.table_id.equals("exclusion")) {
				upload_btn.setVisibility(View.GONE);
				check_count.setVisibility(View.GONE);
				
				this.check_count = (TextView) findViewById(R.id.check_count_exclusion);
				this.check_count.setVisibility(View.VISIBLE);
				sort_device.setVisibility(View.GONE);
				add_fav_btn.setVisibility(View.GONE);
			} else if (this.table_id.equals("exclusion2")) {
			}
		}
		

		// pPosition is -1 only when getPosition() could not place albumInfo in the list; then no
		// adapter, favourite array, page listener or loading tasks are set up, and the progress
		// bar stays visible.
		if (pPosition != -1) {
			// One favourite flag per photo, indexed by page position; its length is fixed at the
			// list size read just above, so the favourite button checks the length before
			// indexing.
			this.favorite = new boolean[photoSize];

			progressBar.setVisibility(View.GONE);
			// The adapter is created before setCurrentItem, because ViewPager ignores a current
			// item that falls outside an empty adapter.
			this.gallery.setAdapter(new GalleryAdapter(photoSize));
			this.gallery.setCurrentItem(pPosition);

			// The gallery fades in over 100 ms while the progress bar fades out over the same 100
			// ms; setFillAfter keeps each at its final alpha once the animation ends.
			AlphaAnimation fromAlpha = new AlphaAnimation(0, 1);
			fromAlpha.setDuration(100);
			fromAlpha.setFillAfter(true);
			this.gallery.startAnimation(fromAlpha);

			AlphaAnimation toAlpha = new AlphaAnimation(1, 0);
			toAlpha.setDuration(100);
			toAlpha.setFillAfter(true);
			this.progressBar.startAnimation(toAlpha);
			// photoPosition must equal the starting page before the listener is attached, because
			// the buttons read it and onPageSelected is not called for the initial page.
			this.photoPosition = pPosition;
			this.gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {

					mixi_DisplayImageAlbum3.this.photoPosition = position;
					// Only one SetPhotoInfo runs for the current page; a task still running for
					// the page just left is cancelled first, so dateview shows the newly selected
					// page rather than a late result for an older one.
					if(mixi_DisplayImageAlbum3.this.sTask != null && mixi_DisplayImageAlbum3.this.sTask.getStatus() != AsyncTask.Status.FINISHED){
						mixi_DisplayImageAlbum3.this.sTask.cancel(true);
					}
					mixi_DisplayImageAlbum3.this.sTask = new SetPhotoInfo(position, mixi_DisplayImageAlbum3.this.dateview);
					// execute() throws RejectedExecutionException when the AsyncTask executor's
					// queue is full after fast paging; the page change is then simply left without
					// refreshed info, and paging does not crash.
					try {
						mixi_DisplayImageAlbum3.this.sTask.execute(0);
					} catch (RejectedExecutionException e)
					{
					}
					
					// GetImagePresence and GetImageComment are cancelled together and restarted
					// for the new position, so their callbacks only ever act on the page being
					// shown.
					if(mixi_DisplayImageAlbum3.this.gTask != null && mixi_DisplayImageAlbum3.this.gTask.getStatus() != AsyncTask.Status.FINISHED){
						mixi_DisplayImageAlbum3.this.gTask.cancel(true);
					}
					if(mixi_DisplayImageAlbum3.this.cTask != null && mixi_DisplayImageAlbum3.this.cTask.getStatus() != AsyncTask.Status.FINISHED){
						mixi_DisplayImageAlbum3.this.cTask.cancel(true);
					}
					mixi_DisplayImageAlbum3.this.cTask = new GetImageComment(position);
					try {
						mixi_DisplayImageAlbum3.this.cTask.execute(0);
					} catch (RejectedExecutionException e)
					{
					}

					// The presence lookup runs only when no secret was passed in; with a secret it
					// stays off here, the same rule as in the initial load below.
					if(mixi_DisplayImageAlbum3.this.secret == null || mixi_DisplayImageAlbum3.this.secret.length() == 0){
						mixi_DisplayImageAlbum3.this.gTask = new GetImagePresence(position);
						try {
							mixi_DisplayImageAlbum3.this.gTask.execute(0);
						} catch (RejectedExecutionException e)
						{
						}
					}

					// preload the images around the selected page
					synchronized (mixi_DisplayImageAlbum3.this.objLock2) {
						ImageReload rTask;
						if (position - 1 >= 0) {
							rTask = new ImageReload();
							rTask.execute(position + 1);
						}
						if (position + 2 < mixi_DisplayImageAlbum3.this.photoSize) {
							rTask = new ImageReload();
							rTask.execute(position + 2);
						}
						if (position + 3 < mixi_DisplayImageAlbum3.this.photoSize) {
							rTask = new ImageReload();
							rTask.execute(position + 3);
						}
						if (position + 4 < mixi_DisplayImageAlbum3.this.photoSize) {
							rTask = new ImageReload();
							rTask.execute(position + 4);
						}
						if (position + 5 < mixi_DisplayImageAlbum3.this.photoSize) {
							rTask = new ImageReload();
							rTask.execute(position + 5);
						}
					}
				}
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
					// Menus hide on scroll only when neither mode is active and scrolling has not
					// been held back. If scrollStop is set, this event is skipped and the flag is
					// reset, so exactly one callback is ignored.
					if(!mixi_DisplayImageAlbum3.this.scrollStop && !mixi_DisplayImageAlbum3.this.seiriMode && !mixi_DisplayImageAlbum3.this.uploadMode){
						if (seiriMode) {
			                modeHide = true;
			                slideOut3(mode_bg);
			                slideOut3(seiri);
			                slideOut3(undo_btn);
			                slideOut3(next_arrow);
			                
			            } else if (uploadMode) {
			                modeHide = true;
			                slideOut3(mode_bg);
			                slideOut3(upload);
			                
			            } else {
			                if (menuIshide)
			                {
								menuIshide = false;
								
								slideOut(header_area);
								slideOut(footer_area);
								slideOut(next_btn);
								slideOut(prev_btn);
								slideOut(slideshow_btn);
								slideOut(full_btn);
			        		}
			            }
					}else{
						mixi_DisplayImageAlbum3.this.scrollStop = false;
					}
				}
				@Override
				public void onPageScrollStateChanged(int state) {}
			});
			

			// The first page does not trigger onPageSelected, so its info, presence and comment
			// tasks are started here by hand, using the same secret rule as the listener.
			this.sTask = new SetPhotoInfo(pPosition, this.dateview);
			this.sTask.execute(0);

			if(this.secret == null || this.secret.length() == 0){
				this.gTask = new GetImagePresence(pPosition);
				this.gTask.execute(0);
			}
			
			this.cTask = new GetImageComment(pPosition);
			this.cTask.execute(0);

			InitialView task5 = new InitialView();
			task5.execute(0);
		}
	}
}
