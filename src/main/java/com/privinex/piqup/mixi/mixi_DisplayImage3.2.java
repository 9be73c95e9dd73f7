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
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.cf.kddi.android.Kddi;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.HelpDisplayImage;
import com.privinex.piqup.R;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.Util;
import com.privinex.piqup.manager.ParamCacheManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Single-photo viewer built on a ViewPager over ID_list. Besides paging, it has two mutually
 * exclusive overlay modes (seiriMode and uploadMode) and a menu that hides while the next or prev
 * button auto-scrolls.
 */
public class mixi_DisplayImage3 extends AdActivity implements OnTouchListener{
	private List<String> ID_list;
	private boolean[] favorite;
	private boolean previewFlg;
	private ContentResolver cr;
	private boolean menuIshide;
	private float mWidth,mHeight;
	private int SLIDEINTERVAL;
	private int photoPosition;
	private int photoSize;
	private boolean scrollStop;
	private boolean commentShow;
	private boolean modeHide;
	public SelectedAlbumItem prev;
	public boolean seiriMode;
	public boolean uploadMode;
	private boolean undoFlg;
	private boolean animeActionFlg;
	private boolean OOMFlg;
	private String OOM_ID;
	/**
	 * When true, going back to the device list clears the grid and latest-list caches first, so
	 * the list is rebuilt instead of reusing cached entries.
	 */
	private boolean needClear;
	/**
	 * Sets up the layout, preferences and touch handlers, then starts the background tasks for the
	 * first photo. Every early return calls back() and skips the gallery and task setup.
	 */
	@Override
	public void customonCreate(){
		super.customonCreate();
		// キーボードを非表示
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// レイアウトの指定
		if(mixi_Statics.auReleaseFlg){
			this.setContentView(R.layout.mixi_displayimage3_au);
		}else{
			this.setContentView(R.layout.mixi_displayimage3);
		}
		// me and mixi_Statics.parentactivity are set before any listener is created, because the
		// listeners and helpers reach the activity through them.
		me = this;
		mixi_Statics.parentactivity = me;
		// スクリーンサイズの取得
		WindowManager wmWindowManager = (WindowManager) me.getSystemService(Context.WINDOW_SERVICE);;
		Display mDisplay =wmWindowManager.getDefaultDisplay();
		mWidth = mDisplay.getWidth();
		mHeight = mDisplay.getHeight();
		// preference
		sPre = getSharedPreferences("SLIDESHOW", Context.MODE_PRIVATE);
		editor = sPre.edit();
		// Slide interval read from the "SLIDESHOW" preferences. It falls back to 500 when the key
		// has never been written.
		SLIDEINTERVAL = sPre.getInt("SLIDEPHOTOINTERVAL", 500);
		// The au build also configures the Kddi connection from the settings returned by
		// getAPIInfo(7). Other builds leave kddiConnect and tUtil null.
		if(mixi_Statics.auReleaseFlg){
			// au関係
			tUtil = new SnsUtil(me);
			kddiConnect = Kddi.getInstance();
			HashMap<String, String> kddiConfig = tUtil.getAPIInfo(7);
			kddiConnect.setBasicInfo(kddiConfig.get("kddi_AppId"), kddiConfig.get("kddi_appName"), 
					kddiConfig.get("kddiClientKey"), kddiConfig.get("kddiClientSecret"), kddiConfig.get("kddiRedirectUri"));
			kddiConnect.setContext(me);
		}
		
		// スクリーンサイズの取得
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
		
		// The follow-up upload list is reset every time this screen is created.
		mixi_Statics.uploadfollow = new ArrayList<>();
		cr = this.getContentResolver();
		// Starts at the first photo. It is only moved when an "ImageID" extra is found in the
		// list.
		position=0;
		
		String ID=getIntent().getStringExtra("ImageID");	
		if(ID!=null){
			if(ID_list==null) {
				Toast.makeText(me, R.string.cannot_display_photos, Toast.LENGTH_SHORT).show();
				back();
				return;
			}
			// preference
			SharedPreferences dPref = getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
			ID_list = ParamCacheManager.getLatestIdList(db, dPref.getBoolean("DECODISPLAY", false), dPref.getBoolean("SORTDISPLAY", false), true);
			// indexOf gives -1 when the ID is not in the freshly loaded list, and that value
			// becomes the starting page and photoPosition.
			position=ID_list.indexOf(ID);
		}
		// 背景の描画
		RelativeLayout parent_view = (RelativeLayout) findViewById(R.id.parent_view);
		SharedPreferences pre = getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
		//背景を設定していたらセット
			switch(pre.getInt("BACKGROUNDTAG", 0)){
			case 0:
				break;
			case 1:
				parent_view.setBackgroundResource(R.drawable.bg01_repeat);
				break;
			case 2:
				parent_view.setBackgroundResource(R.drawable.bg02_repeat);
				break;
			case 3:
				if(mixi_Statics.auReleaseFlg){
					parent_view.setBackgroundResource(R.drawable.bg10);
				}else{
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
				}else{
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
			
			// Any touch on the background stops a running auto-scroll in either direction and
			// brings the menus back in. It returns false so the touch still reaches other
			// handlers.
			parent_view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
					if(upper!=null){
						upper.cancel(true);
						upper = null;
						menuIshide = true;
						slideIn(header_area);
						slideIn(footer_area);
						slideIn(slideshow_btn);
						slideIn(full_btn);
						header_area.setClickable(true);
					}
					if(downer!=null){
						downer.cancel(true);
						downer = null;
						menuIshide = true;
						slideIn(header_area);
						slideIn(footer_area);
						slideIn(slideshow_btn);
						slideIn(full_btn);
						header_area.setClickable(true);
					}
					return false;
				}
			});
			
			photo_sort = (ImageView) findViewById(R.id.photo_sort);
			DisplayParam.reSizeDensity(this, photo_sort, R.drawable.seiri);
			sort = (RelativeLayout) findViewById(R.id.sort);
			sort.setBackgroundColor(0x00000000);
			// 整理モードを起動
			sort.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Mode buttons respond only while animeActionFlg is set, so switching modes
					// during an animation is ignored. Pressing the sort button switches from
					// upload mode to seiri mode, leaves seiri mode if it is already on, or enters
					// it from the plain view.
					if(animeActionFlg){
						if(uploadMode){
							uploadMode = false;
							seiriMode = true;
							// 整理モードへの移行
							uploadToseiri();
					    	
							// Seiri mode uses the smaller background image. Upload mode swaps in
							// seiri_upload_bg_big instead, and each image is resized to its own
							// drawable's height.
							ImageView mode_bg_img = (ImageView)findViewById(R.id.mode_bg_img);
							mode_bg_img.setImageResource(R.drawable.seiri_upload_bg);
							DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg);
						}else{
							if(seiriMode){
								seiriMode = false;
								uploadMode = false;
								seiriModeOff();
							}else{
								seiriMode = true;
								uploadMode = false;
								seiriModeOn();
								
								ImageView mode_bg_img = (ImageView)findViewById(R.id.mode_bg_img);
								mode_bg_img.setImageResource(R.drawable.seiri_upload_bg);
								DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg);
							}
						}
					}
				}
			});
			 
			upload_img = (ImageView) findViewById(R.id.TomixiPhoto);
			upload_btn = (RelativeLayout) findViewById(R.id.upload_btn);
			// アップロードモードを起動
			upload_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Mirror of the sort button: switches from seiri mode to upload mode, toggles
					// upload mode off, or turns it on.
					if(animeActionFlg){
						if(seiriMode){
							seiriMode = false;
							uploadMode = true;
							// アップロードモードへの移行
							seiriToUpload();
							
					    	ImageView mode_bg_img = (ImageView)findViewById(R.id.mode_bg_img);
							mode_bg_img.setImageResource(R.drawable.seiri_upload_bg_big);
							DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg_big);
						}else{
							if(uploadMode){
								uploadMode = false;
								seiriMode = false;
								uploadModeOff();
							}else{
								uploadMode = true;
								seiriMode = false;
								uploadModeOn();
								
								ImageView mode_bg_img = (ImageView)findViewById(R.id.mode_bg_img);
								mode_bg_img.setImageResource(R.drawable.seiri_upload_bg_big);
								DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg_big);
							}
						}
					}
				}
			});
			DisplayParam.reSizeDensity(me, upload_img, R.drawable.update_);
	
			dateview = (TextView) findViewById(R.id.date);
			
			LinearLayout backbutton = (LinearLayout) findViewById(R.id.back_btn);
			backbutton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back first leaves whichever mode is active. It leaves the screen only when
					// neither mode is on.
					if(seiriMode){
						// 整理モードオフ
						seiriMode = false;
						uploadMode = false;
						seiriModeOff();
					}else if(uploadMode){
						// uploadモードオフ
						uploadMode = false;
						uploadMode = false;
						uploadModeOff();
					}else{
						// どのモードでもなければ終了
						finish();
						Intent intent = new Intent();
						// preference
						SharedPreferences dPref = getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
						// DEVICE_REF_MODE defaults to true, which returns to the device grid.
						// false returns to the calendar view.
						boolean isDeviceList = dPref.getBoolean("DEVICE_REF_MODE", true);
						if(!isDeviceList){
							intent.setClass(me, mixi_Device_Cal.class);
							// デバイス画像をカレンダー表示する時は年と月を渡す
							Date date = null;
							// Finds the current photo's date in the gallery list. The loop stops
							// at the first entry with a matching ID whose date parses. Parse
							// failures are printed and skipped, so another entry with the same ID
							// can still supply the date.
							for (AlbumPhotoInfo albumInfo : ParamCacheManager.getGallerylist()) {
								if (ID_list.get(photoPosition).equals(albumInfo.ID)) {
									SimpleDateFormat dateFormat = Util.getDbFormatter();
									try {
										date = dateFormat.parse(albumInfo.date);
									} catch (ParseException e) {
										e.printStackTrace();
									}	
									if (date != null) {
										break;
									}
								}
							}
							
							// With no matching or parseable date, the calendar stays at the
							// current time, so the calendar opens on today's year and month.
							// Calendar.MONTH is zero-based, so March is sent as 2.
							Calendar calendar = GregorianCalendar.getInstance(); 
							if (date != null) {
								calendar.setTime(date);
							}
							
						    int year = calendar.get(Calendar.YEAR);
						    int month = calendar.get(Calendar.MONTH);
						    
							intent.putExtra("KEY_CURRENT_YEAR", year);
							intent.putExtra("KEY_CURRENT_MONTH", month);
						}else{
							intent.setClass(me, mixi_Device3.class);
							if (needClear) {
								// デバイス画像のキャッシュをクリアする
								ParamCacheManager.clearGridCache();
								ParamCacheManager.clearLatestList();
							}
						}
						startActivity(intent);
					}
				}
			});
			ImageView back_img = (ImageView)findViewById(R.id.back_img);
			DisplayParam.reSizeDensity(me, back_img, R.drawable.back_btn);
			
			LinearLayout add_fav_btn = (LinearLayout) findViewById(R.id.add_fav_btn);
			add_fav_btn.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					DBFavorite task = new DBFavorite(photoPosition);
					// The length check keeps photoPosition inside the favorite array. execute(1)
					// goes with turning a favorite off and execute(0) with turning it on. The icon
					// and the array are updated right away without waiting for the task.
					if(favorite.length > photoPosition && favorite[photoPosition]){
						task.execute(1);
						
						addfav.setBackgroundResource(R.drawable.add_fav_btn);
						favorite[photoPosition] = false;
					}else{
						task.execute(0);
						addfav.setBackgroundResource(R.drawable.add_fav_btn_on);
						favorite[photoPosition] = true;
					}
				}
			});
			addfav = (ImageView) findViewById(R.id.add_fav_img);
			DisplayParam.reSizeDensity(me, addfav, R.drawable.add_fav_btn);
				
			ImageView tab_bar_main =  (ImageView) findViewById(R.id.bottom_background);
		    DisplayParam.reSizeHeight(this, tab_bar_main, R.drawable.tab_bar_main);
			ImageView tab_bar_small =  (ImageView) findViewById(R.id.tab_bar_small);
			DisplayParam.reSizeHeight(this, tab_bar_small, R.drawable.tab_bar_small);
			ImageView tab_bar_small_dummy =  (ImageView) findViewById(R.id.tab_bar_small_dummy);
			DisplayParam.reSizeHeight(this, tab_bar_small_dummy, R.drawable.tab_bar_small);
			
			   final SharedPreferences pref = getSharedPreferences("DIALOG", Context.MODE_PRIVATE);
	           final SharedPreferences.Editor edit = pref.edit();
	           
	           ImageView help =(ImageView)findViewById(R.id.help);
	           DisplayParam.reSizeDensity(this, help, R.drawable.add_fav_btn);
	           LinearLayout help_btn =(LinearLayout) findViewById(R.id.help_btn);
	           help_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening help clears the one-time flag, so the notification badge
					// (infocount2) stays hidden from then on.
					edit.putBoolean("ONETIMEHELP", false).commit();
                    
                    finish();
					 Intent intent = new Intent();
                     intent.setClass(me, HelpDisplayImage.class);
                     // HelpDisplayImage is started only when photoPosition is a valid index.
                     // Otherwise this screen has still been finished and nothing replaces it.
                     if(ID_list!=null && ID_list.size()>photoPosition && photoPosition>=0) {
                    	 String id = ID_list.get(photoPosition);
                    	 intent.putExtra("ImageID", id);
                    	 
                    	 startActivity(intent);
                    	 overridePendingTransition(R.anim.slidein, R.anim.slideout);
                     }
				}
			});
	           
	          TextView infocount2=(TextView)findViewById(R.id.infocount2);
	          DisplayParam.reSizeDensity(me, infocount2, R.drawable.notification);
	   		// ONETIMEHELP defaults to true, so the badge shows until help has been opened once.
	   		boolean oneTimeDialogFlg = pref.getBoolean("ONETIMEHELP", true);
	   		if(!oneTimeDialogFlg){
				infocount2.setVisibility(View.GONE);
			}
			
			slideshow_btn = (RelativeLayout) findViewById(R.id.slideshow_btn);
			ImageView slideshow_image = (ImageView) findViewById(R.id.slideshow_image);
			slideshow_btn.setPadding(30, 30, 30, 0);
			DisplayParam.reSizeDensity(this, slideshow_image, R.drawable.slideshow);
			slideshow_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View paramView) {
					startSlideShow(photoPosition);
				}
			});
			
			full_btn = (RelativeLayout) findViewById(R.id.full_btn);
			ImageView full_image = (ImageView) findViewById(R.id.full_image);
			full_btn.setPadding(30, 30, 30, 0);
			DisplayParam.reSizeDensity(this, full_image, R.drawable.full);
			full_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View paramView) {
					startFullImage(photoPosition);
				}
			});
			
			next_btn = (RelativeLayout) findViewById(R.id.next_btn);
			next_image = (ImageView) findViewById(R.id.next_image);
			next_btn.setPadding(30, 30, 30, 0);
			DisplayParam.reSizeDensity(this, next_image, R.drawable.next);
			
			// Touching next cancels a running backward scroll. A single tap either stops the
			// forward auto-scroll and shows the menus, or hides the menus and starts
			// ContinuouslyUp. onDown returns true because the GestureDetector only reports a tap
			// if the down event was consumed.
			next_btn.setOnTouchListener(new OnTouchListener() {
				final GestureDetector detector = new GestureDetector(me, new OnGestureListener() {
		    		@Override
		    		public boolean onDown(MotionEvent e) {return true;}
		    		@Override
		    		public boolean onFling(MotionEvent e1, MotionEvent e2,
		    				float velocityX, float velocityY) {return false;}
		    		@Override
		    		public void onLongPress(MotionEvent e) {}
		    		@Override
		    		public boolean onScroll(MotionEvent e1, MotionEvent e2,
		    				float distanceX, float distanceY) {return false;}
		    		@Override
		    		public void onShowPress(MotionEvent e) {}
		    		// タップしたときのイベント処理(スクロールストップ)
		    		@Override
		    		public boolean onSingleTapUp(MotionEvent e) {
		    			if(upper!=null){
		    				upper.cancel(true);
		    				upper = null;
		    				menuIshide = true;
		    				slideIn(header_area);
		    				slideIn(footer_area);
		    				slideIn(slideshow_btn);
		    				slideIn(full_btn);
		    				header_area.setClickable(true);
		    			}else{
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
		        });
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(downer!=null){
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

		    // Same handling as the next button, but for ContinuouslyDown, and a touch here cancels
		    // the forward scroll instead.
		    prev_btn.setOnTouchListener(new OnTouchListener() {
				final GestureDetector detector = new GestureDetector(me, new OnGestureListener() {
		    		@Override
		    		public boolean onDown(MotionEvent e) {return true;}
		    		@Override
		    		public boolean onFling(MotionEvent e1, MotionEvent e2,
		    				float velocityX, float velocityY) {return false;}
		    		@Override
		    		public void onLongPress(MotionEvent e) {}
		    		@Override
		    		public boolean onScroll(MotionEvent e1, MotionEvent e2,
		    				float distanceX, float distanceY) {return false;}
		    		@Override
		    		public void onShowPress(MotionEvent e) {}
		    		// タップしたときのイベント処理
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						if(downer!=null){
		    				downer.cancel(true);
		    				downer = null;
		    				menuIshide = true;
		    				slideIn(header_area);
		    				slideIn(footer_area);
		    				slideIn(slideshow_btn);
		    				slideIn(full_btn);
		    				header_area.setClickable(true);
		    			}else{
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
		        });
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(upper!=null){
						upper.cancel(true);
	    				upper = null;
					}
					return detector.onTouchEvent(event);
				}
				
			});
			// コメント
			comment_text_wrapper = (RelativeLayout) findViewById(R.id.comment_text_wrapper);
			comment_text = (TextView) findViewById(R.id.comment_text);
			comment_text.setText("");
			// The comment area starts invisible while commentShow is false. The text is cleared so
			// no comment from a previous photo is shown before GetImageComment runs.
			if(!commentShow){
				comment_text_wrapper.setVisibility(View.INVISIBLE);
			}
			comment_btn = (ImageView) findViewById(R.id.comment_btn);
			DisplayParam.reSizeDensity(this, comment_btn, R.drawable.comment_btn);
			comment_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(1);
				}
			});
			mode_bg = (RelativeLayout) findViewById(R.id.mode_bg);
			ImageView mode_bg_img = (ImageView) findViewById(R.id.mode_bg_img);
			DisplayParam.reSizeHeight(me, mode_bg_img, R.drawable.seiri_upload_bg);
			 seiri = (RelativeLayout) findViewById(R.id.seiri);
			 undo_btn = (RelativeLayout) findViewById(R.id.undo_btn);
			 undo_img = (ImageView) findViewById(R.id.undo);
			 DisplayParam.reSizeDensity(me, undo_img, R.drawable.undo_btn);
			 undo_img.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 // Undo does nothing unless undoFlg is set, and it runs UndoTask only after
					 // the user confirms the dialog.
					 if(undoFlg){
						 AlertDialog.Builder alert = new AlertDialog.Builder(me);
						 alert.setMessage(getString(R.string.undo_alert));
						 alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						       // OKをおした時の処理
						       @Override
						       public void onClick( DialogInterface dialog, int which ) {
							    	
						    	   UndoTask task = new UndoTask();
						    	   task.execute(0);							    	
						       };
						     });
						 alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						       // Cancelをおした時の処理
						       @Override
						       public void onClick( DialogInterface dialog, int which ) {
						    	   dialog.dismiss();
						       };
						     });
						     alert.create().show();	
					 }
				    }
				});
			 next_arrow = (RelativeLayout) findViewById(R.id.next_arrow);
			 ImageView next_arrow_image = (ImageView) findViewById(R.id.next_arrow_image);
			 DisplayParam.reSizeDensity(me, next_arrow_image, R.drawable.mae_album_btn);
			 upload = (RelativeLayout) findViewById(R.id.upload);
			 ImageView upload_fb = (ImageView) findViewById(R.id.upload_fb);
			 DisplayParam.reSizeDensity(me, upload_fb, R.drawable.fb_btn);
			 upload_fb.setOnClickListener(new OnClickListener() {
				 
				 @Override
				 public void onClick(View v) {
					 upload(1);		
				 }
			 });
			 
			 ImageView upload_tw = (ImageView) findViewById(R.id.upload_tw);
			 DisplayParam.reSizeDensity(me, upload_tw, R.drawable.tw_btn);
			 upload_tw.setOnClickListener(new OnClickListener() {
				 
				 @Override
				 public void onClick(View v) {
					 upload(2);		
				 }
			 });
			 
			 ImageView upload_mx = (ImageView) findViewById(R.id.upload_mx);
			 DisplayParam.reSizeDensity(me, upload_mx, R.drawable.mx_btn);
			 upload_mx.setOnClickListener(new OnClickListener() {
				 
				 @Override
				 public void onClick(View v) {
					 upload(3);				
				 }
			 });
			 
			 // The au upload button is wired only in au builds, and the kakao button only in
			 // non-au builds. Each layout variant contains just its own button.
			 if(mixi_Statics.auReleaseFlg){
				 ImageView upload_au = (ImageView) findViewById(R.id.upload_au);
				 DisplayParam.reSizeDensity(me, upload_au, R.drawable.au_icn);
				 upload_au.setOnClickListener(new OnClickListener() {
					 
					 @Override
					 public void onClick(View v) {
						 upload(4);				
					 }
				 });
			 }
			 
			 ImageView upload_etc = (ImageView) findViewById(R.id.upload_etc);
			 DisplayParam.reSizeDensity(me, upload_etc, R.drawable.more_btn);
			 upload_etc.setOnClickListener(new OnClickListener() {
				 
				 @Override
				 public void onClick(View v) {
					 upload(99);				
				 }
			 });
			 ImageView upload_line = (ImageView) findViewById(R.id.upload_line);
			 DisplayParam.reSizeDensity(me, upload_line, R.drawable.line_btn);
			 upload_line.setOnClickListener(new OnClickListener() {
				 
				 @Override
				 public void onClick(View v) {
					 upload(6);				
				 }
			 });
			 
			 if(!mixi_Statics.auReleaseFlg){
				 ImageView upload_kakao = (ImageView) findViewById(R.id.upload_kakao);
				 DisplayParam.reSizeDensity(me, upload_kakao, R.drawable.kakao_btn);
				 upload_kakao.setOnClickListener(new OnClickListener() {
					 
					 @Override
					 public void onClick(View v) {
						 upload(7);				
					 }
				 });
			 }
		     
			 ImageView upload_picasa = (ImageView) findViewById(R.id.upload_picasa);
			 DisplayParam.reSizeDensity(me, upload_picasa, R.drawable.picasa_btn);
			 upload_picasa.setOnClickListener(new OnClickListener() {
				 
				 @Override
				 public void onClick(View v) {
					 upload(8);				
				 }
			 });
			 
			seiriMode = false;
			uploadMode = false;
			header_area = (RelativeLayout) findViewById(R.id.header_area);
			footer_area = (RelativeLayout) findViewById(R.id.footer_area);
			// In getMode or setWallpaper flows, the favorite button, bottom bar, help button and
			// help badge are hidden.
			if(mixi_Statics.getMode || mixi_Statics.setWallpaper){
				add_fav_btn.setVisibility(View.GONE);
				RelativeLayout bottom_layout = (RelativeLayout) findViewById(R.id.bottom_layout);
				bottom_layout.setVisibility(View.GONE);
				help_btn.setVisibility(View.GONE);
				infocount2.setVisibility(View.GONE);
			}
			
		
		// The gallery, the page listener and the favorite array are only created when previewFlg
		// is false.
		if(previewFlg==false){
			photoPosition = position;
			if(ID_list==null){
				Toast.makeText(me, R.string.cannot_display_photos, Toast.LENGTH_SHORT).show();
				back();
				return;
			}
			
			photoSize = ID_list.size();
			gallery = (ViewPager) findViewById(R.id.gallery);
			// The adapter is sized once from the list. A list that changes later is not reflected
			// until the screen is rebuilt.
			gallery.setAdapter(new GalleryAdapter(photoSize));
			gallery.setCurrentItem(position);
			gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override public void onPageScrollStateChanged(int state) {
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// Scrolling by hand outside both modes hides the menu bar and the navigation
					// buttons if they are showing. scrollStop makes the next scroll callback skip
					// hiding once and then resets itself.
					if((!scrollStop) && !seiriMode  && !uploadMode){
						if(seiriMode){
							// 整理モード
							modeHide = true;
							slideOut3(mode_bg);
							slideOut3(seiri);
							slideOut3(undo_btn);
							slideOut3(next_arrow);
						}else if(uploadMode){
							// アップロードモード
							modeHide = true;
							slideOut3(mode_bg);
							slideOut3(upload);
						}else if(menuIshide){
							menuIshide = false;
							slideOut(header_area);
							slideOut(footer_area);
							slideOut(next_btn);
							slideOut(prev_btn);
							slideOut(slideshow_btn);
							slideOut(full_btn);
						}
					}else{
						scrollStop = false;

					}
				}
				@Override
				public void onPageSelected(int position) {
					// On each page change, the info, presence and comment tasks for the old page
					// are cancelled before new ones start. This stops results from an earlier page
					// from arriving after the new one. If the executor rejects a task, that page
					// just gets no update.
					photoPosition = position;
					if(sTask!=null && sTask.getStatus() != AsyncTask.Status.FINISHED) sTask.cancel(true);
					sTask = new SetPhotoInfo(position, dateview);
					try {sTask.execute(0);} catch (RejectedExecutionException e) {}
					
					if(gTask!=null && gTask.getStatus() != AsyncTask.Status.FINISHED) gTask.cancel(true);
					gTask = new GetImagePresence(position);
					try {gTask.execute(0);} catch (RejectedExecutionException e) {}
					
					if(cTask!=null && cTask.getStatus() != AsyncTask.Status.FINISHED) cTask.cancel(true);
					cTask = new GetImageComment(position);
					try {cTask.execute(0);} catch (RejectedExecutionException e) {}
					if(OOMFlg){
						String compID = ID_list.get(photoPosition);
						OOM_ID.equals(compID);
					}
				}
			});
			
			// One favorite flag per photo, all false until tasks or taps set them. It has the same
			// length as ID_list at creation.
			favorite = new boolean[photoSize];
		}							  
		
		// Loads info, presence and comment for the starting page directly, because setCurrentItem
		// on the first page does not trigger onPageSelected. InitialView then runs alongside these
		// tasks.
		sTask = new SetPhotoInfo(position, dateview); 
		sTask.execute(0);
		gTask = new GetImagePresence(position);
		gTask.execute(0);
		cTask = new GetImageComment(position);
		cTask.execute(0);
		InitialView task4 = new InitialView();
		task4.execute(0);
	}
	private Kddi kddiConnect;
	private SnsUtil tUtil;
	private ImageView next_image, prev_image, upload_img, addfav, comment_btn, photo_sort, undo_img;
	private TextView dateview;
	 private TextView comment_text;
	 private Activity me;
	 private RelativeLayout header_area, footer_area, upload_btn, undo_btn, next_arrow, full_btn, next_btn, prev_btn, slideshow_btn, sort, mode_bg, seiri, upload, comment_text_wrapper;
	 private ContinuouslyUp upper;
	 private ContinuouslyDown downer;
	 private SharedPreferences sPre;
	 private SharedPreferences.Editor editor;
	 private float displayHeight;
	 private float displayWidth;
	 private GetImageComment cTask;
	 private GetImagePresence gTask;
	 private SetPhotoInfo sTask;
	 private ViewPager gallery;
	 private int position;
}
