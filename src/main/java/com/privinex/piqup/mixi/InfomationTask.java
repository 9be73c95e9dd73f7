/*
 * A background task that checks for notices at most once per calendar day and updates the
 * R.id.infocount badge. doInBackground compares today's number with the last stored check. Only on
 * a new day does it parse through XML_Parse and count the entries dated on or after the last
 * check, storing the count with XML_Parse.setInfocount. onPostExecute then writes
 * XML_Parse.getInfocount() into the badge and hides it when the count is zero.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.R;
import com.privinex.piqup.XML_Parse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class InfomationTask extends AsyncTask<String, String, ArrayList<String>> {

	private Activity mCon = null;
	private long last;
	private SharedPreferences pref;
	
	public InfomationTask(Activity con) {
		mCon = con;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected ArrayList<String> doInBackground(String... arg0) {
		Calendar calendar = Calendar.getInstance();
		// Packs the day as year*10000 + month*100 + day, so later days are larger as plain
		// numbers.
		long access = (
		calendar.get(Calendar.YEAR) * 10000 
		+ (calendar.get(Calendar.MONTH) + 1) * 100
		+ calendar.get(Calendar.DATE));
		pref = PreferenceManager.getDefaultSharedPreferences(mCon);
		pref = mCon.getSharedPreferences("DISPLAY", Context.MODE_PRIVATE);
	    // On the first run the default equals today, so nothing is parsed until the next day.
	    last = pref.getLong("infocheck", access);
	    
	    boolean skip_flg = false;
	    
		if (last != access) {
			skip_flg = XML_Parse.InfoParse(mCon, last);
			XML_Parse.UpdateParse();
		}else{
			skip_flg = true;
		}
	  
		Editor editor = pref.edit();
		// Today is stored before counting, so a second run on the same day always takes the skip
		// path.
		editor.putLong("infocheck", access);
		editor.commit();
		editor.clear();
		
		if (!skip_flg) {
			String[] xmltags = new String[] { "year", "month", "day", "title", "text", "list" };
			int infocount = 0;
			ArrayList<HashMap<String, String>> Info_list = XML_Parse.getInfo_list();

			for (int i = 0; i < Info_list.size(); i++) {
				HashMap<String, String> map = Info_list.get(i);
				String date = "";
				for (int j = 0; j < xmltags.length; j++) {
					
					String temp = map.get(xmltags[j]);
					if (j<3) {
						// Month and day are padded to two digits behind a "/" separator; after the
						// slashes are removed, "3" and "15" give a number ending in 0315 that
						// compares with last.
						if (temp.length() < 2) {
							temp = "/0" + temp;
						} else if (temp.length() == 2) {
							temp = "/" + temp;
						}
						date += temp;
						if (j == 2) {
							long date_long = (Long.parseLong(date.replace("/", "")));

							// An entry older than the last check stops processing for that entry
							// only, so it is not counted. Entries dated on the check day itself
							// are counted.
							if (last > date_long) {
								break;
							} else {
								infocount++;
							}
						}
					}
				}
			}
			XML_Parse.setInfocount(infocount);
		}else{
			if(mCon != null){
				// Views may only be touched on the UI thread; this runs there before onPostExecute.
				mCon.runOnUiThread(new Runnable() {
					public void run() {
						TextView infocount = (TextView)mCon.findViewById(R.id.infocount);
						infocount.setTextSize(mixi_Statics.notefont);
						infocount.setVisibility(View.GONE);
					}
				});
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		super.onPostExecute(result);
		// Any failure here, such as a missing infocount view, is printed and swallowed.
		try {
			if (mCon != null) {
				TextView infocount = (TextView) mCon.findViewById(R.id.infocount);
				infocount.setTextSize(mixi_Statics.notefont);
				infocount.setText("" + XML_Parse.getInfocount());
				DisplayParam.reSizeDensity(mCon, infocount, R.drawable.notification);
				
				if (XML_Parse.getInfocount() == 0) {
					infocount.setVisibility(View.GONE);
				} else {
					infocount.setVisibility(View.VISIBLE);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
