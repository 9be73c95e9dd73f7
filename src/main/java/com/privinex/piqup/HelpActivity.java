/*
 * Shows one drawable resource, passed as the "resId" extra, as the whole screen; tapping the image
 * closes the activity.
 */
package com.privinex.piqup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class HelpActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ImageView helpImg = new ImageView(this);
		helpImg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		Intent intent = getIntent();
		int resId= intent.getIntExtra("resId", -1);
		BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel instead of four, and inPurgeable lets the system
        // reclaim the pixel memory.
        opts.inPurgeable = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId, opts);
		helpImg.setImageBitmap(bitmap);
	
		setContentView(helpImg);
		
	}
}
