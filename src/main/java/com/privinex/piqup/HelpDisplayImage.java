/*
 * Shows one help image for the photo viewer and returns to a viewer screen when dismissed.
 * onCreate stores the image id, album name, album id, secret and a serialized AlbumPhotoInfo from
 * the starting Intent. The close button, a tap on the main image and the back key all run the same
 * return routine. That routine finishes this activity, picks the target screen, and sends every
 * stored value back along with a device_album flag of true.
 */
package com.privinex.piqup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.mixi_DisplayImage3;
import com.privinex.piqup.mixi.mixi_DisplayImageAlbum3;
import com.privinex.piqup.mixi.mixi_Statics;

public class HelpDisplayImage extends Activity {
	/**
	 * Lets the anonymous listeners reach this activity's Context.
	 */
	private Activity me;
	private String album_name;
	private String table_id = null;
	/**
	 * Overwritten in onCreate by the "ImageID" extra, which is null when that extra is absent;
	 * unlike secret it gets no empty default.
	 */
	private String id   = "";
	private String secret   = "";
	private AlbumPhotoInfo albumInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_displayimage);
		this.me=this;
		
		Intent intent = getIntent();
		this.id = intent.getStringExtra("ImageID");
		this.album_name = intent.getStringExtra("tag");
		this.table_id   = intent.getStringExtra("album_id");
		this.secret		= intent.getStringExtra("secret");
		
		// A missing secret extra becomes an empty string; album_name and table_id keep null in the
		// same case.
		if(this.secret == null)
		{
			this.secret = "";
		}
		
		// getSerializableExtra returns null when the extra is absent, which the cast passes
		// through; any other stored type would throw ClassCastException here.
		this.albumInfo = (AlbumPhotoInfo)intent.getSerializableExtra("AlbumPhotoInfo");
		
		ImageView close_btn = (ImageView)findViewById(R.id.close_btn);
	    DisplayParam.reSizeDensity(me,close_btn,R.drawable.help_close);
	    
	    //閉じるボタンが押されたとき
	    close_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() takes effect only after this handler returns, so the Intent below is
				// still started from this activity and the help does not stay in the back stack.
				finish();
				Intent intent = new Intent();
				// Target order: the class of mixi_Statics.parentactivity if set, the album image
				// view when album_name and table_id are both non-empty, otherwise the plain image
				// view. For example, a null album_id with no parent set opens mixi_DisplayImage3.
				if (mixi_Statics.parentactivity != null) {
					intent.setClass(me.getApplicationContext(),
							mixi_Statics.parentactivity.getClass());
				} else if (album_name != null && album_name.length() > 0
						&& table_id != null && table_id.length() > 0) {
					intent.setClass(me.getApplicationContext(),
							mixi_DisplayImageAlbum3.class);
				} else {
					intent.setClass(me.getApplicationContext(),
							mixi_DisplayImage3.class);
				}
				intent.putExtra("ImageID", id);
				intent.putExtra("tag", album_name);
				intent.putExtra("album_id", table_id);
				// The returned Intent uses the "device_album" key rather than the "device" key
				// sent by the device help pages.
				intent.putExtra("device_album", true);
				intent.putExtra("secret", secret);
				intent.putExtra("AlbumPhotoInfo", albumInfo);
				startActivity(intent);
				// Applied directly after startActivity so this transition animates the switch
				// back.
				overridePendingTransition(R.anim.slidein2,R.anim.slideout2);
			}
		});
	    
	    ImageView main = (ImageView)findViewById(R.id.main);
		DisplayParam.reSizeDensity(me,main,R.drawable.help_display);
		
		main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				// Same return routine as the close button, run when the help image itself is
				// tapped.
				if (mixi_Statics.parentactivity != null) {
					intent.setClass(me.getApplicationContext(),
							mixi_Statics.parentactivity.getClass());
				} else if (album_name != null && album_name.length() > 0
						&& table_id != null && table_id.length() > 0) {
					intent.setClass(me.getApplicationContext(),
							mixi_DisplayImageAlbum3.class);
				} else {
					intent.setClass(me.getApplicationContext(),
							mixi_DisplayImage3.class);
				}
				intent.putExtra("ImageID", id);
				intent.putExtra("tag", album_name);
				intent.putExtra("album_id", table_id);
				intent.putExtra("device_album", true);
				intent.putExtra("secret", secret);
				intent.putExtra("AlbumPhotoInfo", albumInfo);
				startActivity(intent);
				overridePendingTransition(R.anim.slidein2,R.anim.slideout2);
			}	
		});
	}

	//戻るボタンが押されたとき
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Left true so that a back press handled below is reported as consumed.
		boolean ret  = true;
		
		// Only the down event of the back key runs the return routine; its up event and every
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
								mixi_DisplayImageAlbum3.class);
					} else {
						intent.setClass(me.getApplicationContext(),
								mixi_DisplayImage3.class);
					}
					intent.putExtra("ImageID", id);
					intent.putExtra("tag", album_name);
					intent.putExtra("album_id", table_id);
					intent.putExtra("device_album", true);
					intent.putExtra("secret", secret);
					intent.putExtra("AlbumPhotoInfo", albumInfo);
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
