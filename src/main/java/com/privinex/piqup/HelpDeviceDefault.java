/*
 * Shows the first page of a two-page device help and sends the user on from it. onCreate copies
 * the album name, album id and secret from the starting Intent into fields. It then wires the
 * close button, two next buttons, taps and flings on the main image, and the back key. Every exit
 * calls finish() and then starts a new activity. Forward moves open HelpDeviceSeiri with the same
 * three extras. Closing returns to a screen picked by the parentactivity/album test, with a device
 * flag of true, so help pages replace each other rather than piling up.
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

public class HelpDeviceDefault extends Activity {

	/**
	 * Holds this activity so the anonymous listeners below can use it as a Context and call its
	 * methods through one short reference.
	 */
	private Activity me;
	private String album_name;
	/**
	 * Filled from the "album_id" extra, not an extra of its own name; together with album_name it
	 * decides which screen closing returns to.
	 */
	private String table_id = null;
	/**
	 * Kept non-null: onCreate swaps a missing extra for an empty string, so every outgoing Intent
	 * carries a String here.
	 */
	private String secret	= "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_device_default);
		this.me=this;
		
		Intent intent = getIntent();
		this.album_name = intent.getStringExtra("tag");
		this.table_id   = intent.getStringExtra("album_id");
		this.secret		= intent.getStringExtra("secret");
		
		// getStringExtra gives null when the caller passed no secret; album_name and table_id are
		// left null in the same case.
		if(this.secret == null)
		{
			this.secret = "";
		}
		
		ImageView close_btn = (ImageView)findViewById(R.id.close_btn);
		DisplayParam.reSizeDensity(me,close_btn,R.drawable.help_close);
		
		close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() only marks this activity to close once the handler returns, so the
				// Intent below is still built and started from it, and the help page does not stay
				// under the target.
				finish();
				Intent intent = new Intent();
				// Return target, checked in order: the class of the activity held in
				// mixi_Statics.parentactivity, then the album directory when album_name and
				// table_id are both non-empty, otherwise the device screen. For example, tag
				// "trip" with album_id "" fails the length test and lands on mixi_Device3.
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
				// Set only on return paths; the forward Intents to HelpDeviceSeiri leave it out.
				intent.putExtra("device", true);
				intent.putExtra("secret", secret);
				startActivity(intent);
				// Called right after startActivity so Android applies the slidein2/slideout2 pair
				// to this switch; forward moves use slidein/slideout instead.
				overridePendingTransition(R.anim.slidein2,R.anim.slideout2);
			}
		});

		ImageView next_btn = (ImageView)findViewById(R.id.next_btn);
		next_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				// Forward move to the second help page, which reads the same "tag", "album_id" and
				// "secret" keys.
				intent.setClass(me.getApplicationContext(), HelpDeviceSeiri.class);
				intent.putExtra("tag", album_name);
				intent.putExtra("album_id", table_id);
				intent.putExtra("secret", secret);
				startActivity(intent);
				overridePendingTransition(R.anim.slidein,R.anim.slideout);
			}
			
		});
	
		// A second next control that opens HelpDeviceSeiri exactly as next_btn does.
		ImageView next_btn_top = (ImageView)findViewById(R.id.next_btn_top);
		next_btn_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				intent.setClass(me.getApplicationContext(), HelpDeviceSeiri.class);
				intent.putExtra("tag", album_name);
				intent.putExtra("album_id", table_id);
				intent.putExtra("secret", secret);
				startActivity(intent);
				overridePendingTransition(R.anim.slidein,R.anim.slideout);
			}
			
		});

		ImageView main = (ImageView)findViewById(R.id.main);
		DisplayParam.reSizeDensity(me,main,R.drawable.help_list_default);

		main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				// Same three-way choice of return screen as the close button.
				if (mixi_Statics.parentactivity != null) {
					intent.setClass(me.getApplicationContext(),
							mixi_Statics.parentactivity.getClass());
				} else if (album_name != null && album_name.length() > 0
						&& table_id != null && table_id.length() > 0) {
					intent.setClass(me.getApplicationContext().getApplicationContext(),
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

		// Every touch on the main image is handed to the gesture detector, and its answer is
		// returned, so flings and single taps are handled by the callbacks below.
		main.setOnTouchListener(new View.OnTouchListener() {
			final GestureDetector detector = new GestureDetector(me,new GestureDetector.OnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) { return true; }
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					//左にフリック
					if (e1.getX() > e2.getX()) {
						finish();
						Intent intent = new Intent();
						intent.setClass(me.getApplicationContext(), HelpDeviceSeiri.class);
						intent.putExtra("tag", album_name);
						intent.putExtra("album_id", table_id);
						intent.putExtra("secret", secret);
						startActivity(intent);
						overridePendingTransition(R.anim.slidein,R.anim.slideout);
					}
					// The fling counts as handled even when it moves rightward, so a right fling
					// does nothing on this page.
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
					// A single tap closes the help along the same return path as the close button.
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
		// Left true so that a back press handled below counts as consumed and is not passed on.
		boolean ret  = true;
		
		// Only the down half of a back press is handled here; the matching up event and every
		// other key go to super.dispatchKeyEvent.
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
