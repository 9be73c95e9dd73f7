/*
 * A page of outbound links. customonCreate applies the background chosen in the DISPLAY
 * preferences, sizes the title bar and back button, and wires each link row to open a URL from a
 * string resource through an ACTION_VIEW intent. Row visibility is decided by two checks in order.
 * mixi_Statics.auReleaseFlg hides the Facebook, Twitter, kentei, widgely, petatto, kakeibo and
 * kokoro rows and the android_mark image. A default locale other than Locale.JAPAN then hides
 * kentei, petatto, widgely, kakeibo and kokoro whatever the flag says. The deco row is always
 * shown and always linked.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.R;

import java.util.Locale;

public class OfficialAccount extends AdActivity {

	private Activity me;

	@Override
	protected void customonCreate() {
		super.customonCreate();
		setContentView(R.layout.official_page);

		me = this;

		final RelativeLayout parent_view = (RelativeLayout)findViewById(R.id.parent_view);
		SharedPreferences pre = getSharedPreferences(
				"DISPLAY", Activity.MODE_PRIVATE);
		// BACKGROUNDTAG defaults to 0, which keeps the layout's own background. Values 1 to 9 pick
		// a drawable, and any other value reaches default and leaves the background unchanged too.
		int bgTag = pre.getInt("BACKGROUNDTAG", 0);

		if (bgTag != 0) {		
			switch (bgTag) {
			case 1:
				parent_view.setBackgroundResource(R.drawable.bg01_repeat);
				break;
			case 2:
				parent_view.setBackgroundResource(R.drawable.bg02_repeat);
				break;
			case 3:
				// Only tags 3 and 6 depend on auReleaseFlg: with the flag set, 3 gives bg10 and 6
				// gives bg11 instead of their _repeat drawables.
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
			default:
				break;
			}
		}


		//タイトルバーの設定
		RelativeLayout title_bar = (RelativeLayout)findViewById(R.id.title_bar);		
		DisplayParam.reSizeHeight(me, title_bar, R.drawable.nav_bar);	

		//Backbtnの設定
		ImageView back_btn = (ImageView)findViewById(R.id.back_btn);
		DisplayParam.reSizeDensity(me, back_btn, R.drawable.back_btn);


		back_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Back just finishes this activity, returning to the screen below it in the task.
				finish();
			}
		});

		// kentei is looked up outside the branch because both the branch and the locale check at
		// the end use it.
		RelativeLayout kentei = (RelativeLayout) findViewById(R.id.kentei);

		if(!mixi_Statics.auReleaseFlg){
			RelativeLayout fb = (RelativeLayout) findViewById(R.id.fb);
			fb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each URL is read from resources when the row is tapped, not when the
					// listener is attached.
					Intent intent = new Intent(
							Intent.ACTION_VIEW, Uri
							.parse(getString(R.string.facebookUrl)));
					startActivity(intent);
				}
			});
			RelativeLayout tw = (RelativeLayout) findViewById(R.id.tw);
			tw.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							Intent.ACTION_VIEW, Uri
							.parse(getString(R.string.twitterUrl)));
					startActivity(intent);
				}
			});

			kentei.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							Intent.ACTION_VIEW, Uri
							.parse(getString(R.string.kenteiUrl)));
					startActivity(intent);
				}
			});
		}else{
			RelativeLayout fb = (RelativeLayout) findViewById(R.id.fb);
			fb.setVisibility(View.GONE);
			RelativeLayout tw = (RelativeLayout) findViewById(R.id.tw);
			tw.setVisibility(View.GONE);
			kentei.setVisibility(View.GONE);
		}
		RelativeLayout deco = (RelativeLayout) findViewById(R.id.deco);
		deco.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						Intent.ACTION_VIEW, Uri
						.parse(getString(R.string.decopicUrl)));
				startActivity(intent);
			}
		});
		RelativeLayout widgely = (RelativeLayout) findViewById(R.id.widgely);

		// All four rows are found before the branch so the locale check below can hide them as
		// well. When auReleaseFlg is set they get no listener at all.
		RelativeLayout kokoro = (RelativeLayout) findViewById(R.id.kokoro);
		RelativeLayout petatto = (RelativeLayout) findViewById(R.id.petatto);
		RelativeLayout kakeibo = (RelativeLayout) findViewById(R.id.kakeibo);
		if(!mixi_Statics.auReleaseFlg){
			widgely.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							Intent.ACTION_VIEW, Uri
							.parse(getString(R.string.widgelyUrl)));
					startActivity(intent);
				}
			});

			petatto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							Intent.ACTION_VIEW, Uri
							.parse(getString(R.string.petattoUrl)));
					startActivity(intent);
				}
			});
			kakeibo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							Intent.ACTION_VIEW, Uri
							.parse(getString(R.string.kakeiboUrl)));
					startActivity(intent);
				}
			});
			kokoro.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							Intent.ACTION_VIEW, Uri
							.parse(getString(R.string.kokoroUrl)));
					startActivity(intent);
				}
			});
		}else{
			petatto.setVisibility(View.GONE);
			widgely.setVisibility(View.GONE);
			kakeibo.setVisibility(View.GONE);
			kokoro.setVisibility(View.GONE);
			ImageView android_mark = (ImageView)findViewById(R.id.android_mark);
			android_mark.setVisibility(View.GONE);
		}

		Locale locale = Locale.getDefault();
		// Locale.equals compares language, country and variant, so only a default of exactly ja_JP
		// keeps these rows; ja alone or en_US hides them. This runs after the listeners are
		// attached, so a hidden row still holds its listener.
		if(!locale.equals(Locale.JAPAN)){
			kentei.setVisibility(View.GONE);
			petatto.setVisibility(View.GONE);
			widgely.setVisibility(View.GONE);
			kakeibo.setVisibility(View.GONE);
			kokoro.setVisibility(View.GONE);
		}
	}
}
