/*
 * Shows the second page of the device help and routes the user away from it. onCreate copies the
 * album name, album id and secret from the starting Intent into fields. It then wires the close
 * button, two previous buttons, taps and flings on the main image, and the back key. Each handler
 * finishes this activity before starting the next one. Previous moves reopen HelpDeviceDefault
 * with the same three extras. Closing returns to a screen chosen by the parentactivity/album test,
 * carrying a device flag of true.
 */
package com.privinex.piqup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.privinex.piqup.mixi.mixi_Album_Directory3;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.mixi.mixi_Statics;

public class HelpDeviceSeiri extends Activity {
	/**
	 * Refers to this activity so the anonymous listeners can reach its Context and methods.
	 */
	private Activity me;
	private String album_name;
	/**
	 * Taken from the "album_id" extra; with album_name it selects the return screen when no parent
	 * activity is recorded.
	 */
	private String table_id = null;
	/**
	 * Never null after onCreate, because a missing extra is replaced with an empty string.
	 */
	private String secret	= "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_device_seiri);
		this.me=this;

		Intent intent = getIntent();
		this.album_name = intent.getStringExtra("tag");
		this.table_id   = intent.getStringExtra("album_id");
		this.secret	    = intent.getStringExtra("secret");
		
		// getStringExtra returns null when no secret was sent; only this field gets the
		// empty-string default.
		if(this.secret == null)
		{
			this.secret = "";
		}
		
		ImageView close_btn = (ImageView)findViewById(R.id.close_btn);
		DisplayParam.reSizeDensity(me,close_btn,R.drawable.help_close);
		
		close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing first keeps the help page out of the back stack; the Intent is still
				// started from this activity because finish() takes effect after the handler
				// returns.
				finish();
				Intent intent = new Intent();
				// Picks the return screen in priority order: the class of
				// mixi_Statics.parentactivity if one is set, the album directory if both
				// album_name and table_id are non-empty, otherwise the device screen. With tag
				// "trip" and album_id "12" and no parent set, the album directory is opened.
				if (mixi_Statics.parentactivity != null) {
					intent.setClass(me.getApplicationContext(),
							mixi_Statics.parentactivity.getClass());
				} else if (album_name != null && album_name.length() > 0
						&& table_id != null && table_id.length() > 0) {
					intent.setClass(me.getApplicationContext(),
							mixi_Album_Directory3.class);
				} else {
					intent.setClass(me.getApplicationContext(),
							mixi_Device3.class);
				}
				intent.putExtra("tag", album_name);
				intent.putExtra("album_id", table_id);
				// Added only when leaving the help; moves back to HelpDeviceDefault do not send
				// it.
				intent.putExtra("device", true);
				intent.putExtra("secret", secret);
				startActivity(intent);
				// Must come straight after startActivity for the platform to use this animation
				// pair on the switch.
				overridePendingTransition(R.anim.slidein2,R.anim.slideout2);
			}
		});

		ImageView prev_btn = (ImageView)findViewById(R.id.prev_btn);
		prev_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				// Backward move to the first help page, sending the same "tag", "album_id" and
				// "secret" keys it reads.
				intent.setClass(me.getApplicationContext(), HelpDeviceDefault.class);
				intent.putExtra("tag", album_name);
				intent.putExtra("album_id", table_id);
				intent.putExtra("secret", secret);
				startActivity(intent);
				// Backward moves share the slidein2/slideout2 pair with closing, while
				// HelpDeviceDefault uses slidein/slideout to come forward to this page.
				overridePendingTransition(R.anim.slidein2,R.anim.slideout2);
			}	
		});

		// A second previous control that does the same as prev_btn.
		ImageView prev_btn_top = (ImageView)findViewById(R.id.prev_btn_top);
		prev_btn_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				intent.setClass(me.getApplicationContext(), HelpDeviceDefault.class);
				intent.putExtra("tag", album_name);
				intent.putExtra("album_id", table_id);
				intent.putExtra("secret", secret);
				startActivity(intent);
				overridePendingTransition(R.anim.slidein2,R.anim.slideout2);
			}	
		});

		ImageView main = (ImageView)findViewById(R.id.main);
		DisplayParam.reSizeDensity(me,main,R.drawable.help_list_seiri);
		
		main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				// Same ordered choice of return screen as the close button.
				if (mixi_Statics.parentactivity != null) {
					intent.setClass(me.getApplicationContext(),
							mixi_Statics.parentactivity.getClass());
				} else if (album_name != null && album_name.length() > 0
						&& table_id != null && table_id.length() > 0) {
					intent.setClass(me.getApplicationContext(),
							mixi_Album_Directory3.class);
				} else {
					intent.setClass(me.getApplicationContext(),
							mixi_Device3.class);
				}
				intent.putExtra("tag", album_name);
				intent.putExtra("album_id", table_id);
				intent.putExtra("device", true);
				intent.putExtra("secret", secret);
				startActivity(intent);
				overridePendingTransition(R.anim.slidein2,R.anim.slideout2);
			}			
		});		

		// All touches on the main image go through the gesture detector, and its result decides
		// whether the event is consumed.
		main.setOnTouchListener(new View.OnTouchListener() {
			final GestureDetector detector = new GestureDetector(me,new GestureDetector.OnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) { return true; }
				
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					//右にフリック
					if (e1.getX() < e2.getX()) {
						finish();
						Intent intent = new Intent();
						intent.setClass(me.getApplicationContext(), HelpDeviceDefault.class);
						intent.putExtra("tag", album_name);
						intent.putExtra("album_id", table_id);
						intent.putExtra("secret", secret);
						startActivity(intent);
						overridePendingTransition(R.anim.slidein2,R.anim.slideout2);
					}
					// Every fling is reported as handled, so a leftward fling has no effect on
					// this page.
					return true;
				}
				@Override
				public void onLongPress(MotionEvent e) {return;}
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
				@Override
				public void onShowPress(MotionEvent e) {return;}
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					// A single tap leaves the help along the same path as the close button.
					finish();
					Intent intent = new Intent();
					if (mixi_Statics.parentactivity != null) {
						intent.setClass(me.getApplicationContext(),
								mixi_Statics.parentactivity.getClass());
					} else if (album_name != null && album_name.length() > 0
							&& table_id != null && table_id.length() > 0) {
						intent.setClass(me.getApplicationContext(),
								mixi_Album_Directory3.class);
					} else {
						intent.setClass(me.getApplicationContext(),
								mixi_Device3.class);
					}
					intent.putExtra("tag", album_name);
					intent.putExtra("album_id", table_id);
					intent.putExtra("device", true);
					intent.putExtra("secret", secret);
					startActivity(intent);
					overridePendingTransition(R.anim.slidein2,R.anim.slideout2);
					return true;
				}
			});
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Stays true so a back press handled below is reported as consumed.
		boolean ret  = true;
		
		// Only the down event of the back key is intercepted; its up event and all other keys go
		// to super.dispatchKeyEvent.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			switch(event.getKeyCode())
			{
				case KeyEvent.KEYCODE_BACK:
					finish();
					Intent intent = new Intent();
					if (mixi_Statics.parentactivity != null) {
						intent.setClass(me.getApplicationContext(),
								mixi_Statics.parentactivity.getClass());
					} else if (album_name != null && album_name.length() > 0
							&& table_id != null && table_id.length() > 0) {
						intent.setClass(me.getApplicationContext(),
								mixi_Album_Directory3.class);
					} else {
						intent.setClass(me.getApplicationContext(),
								mixi_Device3.class);
					}
					intent.putExtra("tag", album_name);
					intent.putExtra("album_id", table_id);
					intent.putExtra("device", true);
					intent.putExtra("secret", secret);
					startActivity(intent);
					overridePendingTransition(R.anim.slidein2,R.anim.slideout2);
					return ret;
				default:
					break;
			}
		}
		
		ret = super.dispatchKeyEvent(event);
		return ret;
	}
}
