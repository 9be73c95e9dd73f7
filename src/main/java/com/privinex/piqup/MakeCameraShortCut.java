/*
 * Answers a home-screen shortcut request: it builds an intent that opens CameraView, adds the
 * camera icon and the app_name5 label, returns them with RESULT_OK and closes right away. onStart
 * starts a Flurry session and logs a shortcut event tagged with the stored user id and the
 * device's country code, with location reporting off.
 */
package com.privinex.piqup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;

import com.privinex.piqup.mixi.CameraView;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * ショートカット作成画面
 */

public class MakeCameraShortCut extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent shortcutIntent = new Intent();
        // Uses the class name in this package, so the shortcut launches CameraView directly.
        shortcutIntent.setClassName(getApplicationContext(), CameraView.class.getName());

        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(MakeCameraShortCut.this, R.drawable.camera_icn);

        Intent returnIntent = new Intent();
        returnIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        returnIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        returnIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name5));

        // The caller reads the shortcut intent, icon and name from these extras.
        setResult(RESULT_OK, returnIntent);
        finish();
	}


	protected void onStart(){
		// Any exception from analytics is swallowed, so super.onStart still runs.
		try{
			SharedPreferences account_pref = getSharedPreferences("USRINFO", Context.MODE_PRIVATE);

			// Empty string when no user id has been stored.
			String user_id = account_pref.getString("USRID", "");
			FlurryAgent.onStartSession(this, getString(R.string.flurry_apiId));
			// language
			String language;
			// getISO3Country gives a three-letter country code, e.g. "JPN", stored under the key
			// "Langage".
			language = Locale.getDefault().getISO3Country();
			Map<String, String> map = new HashMap<String, String>();
			map.put("Langage", language);
			FlurryAgent.setUserId(user_id);
			FlurryAgent.logEvent("make_cam_shortcut_from_home", map);
			FlurryAgent.onPageView();
		    FlurryAgent.setReportLocation(false);		// Disable sending Location Data
		}
		catch(Exception e){

		}
		super.onStart();
	}


	protected void onStop(){
		super.onStop();
	}
}
