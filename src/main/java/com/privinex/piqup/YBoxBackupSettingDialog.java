/*
 * Shows a full-screen settings dialog for Yahoo Box backups. It holds a backup button, a toggle
 * for automatic upload and a spinner for the backup interval. Both settings are written to the
 * yconnect2 preferences as soon as they change. The values read at open time are kept so the back
 * key can put them back. The backup button hands off to another dialog of the activity unless the
 * upload service is already running. btn_end_flg tells whether the dialog closed through the
 * button (true) or the back key (false), and the background follows the display choice stored
 * under DISPLAY.
 */
package com.privinex.piqup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.privinex.piqup.mixi.mixi_Statics;
import com.privinex.piqup.service.YBoxUploadService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Yahooボックスバックアップ設定
 *
 */
public class YBoxBackupSettingDialog extends Dialog {

    
    /** 定期的なバックアップ時間表示部 */
    private static Spinner day_spinner;
    
    /** バックアップ日指定 */
    private ArrayAdapter<String> adapter;
	
	/** アクティビティ */
	private Activity activity;
	
	Handler mHandler = new Handler();
	Timer mTimer = null;
	TimerTask timerTask = null;
	
	/**
	 * ボタン押下で閉じた場合はtrue、戻るキーで閉じた場合はfalse。
	 */
	public boolean btn_end_flg = false;
	
	/** SharedPreferences*/
	
	private SharedPreferences sp;
	/** Yボックスの自動アップロード設定 */
	public boolean auto_upload_onoff = false;
	
	private ToggleButton auto_upload_toggle;

	/** 設定値 */
	private String backup_term;
	
	private SharedPreferences.Editor editor;
	/**
	 * コンストラクタ
	 * @param _activity
	 */
	public YBoxBackupSettingDialog(Activity _activity) {
		// Uses the custom dialog theme; the activity is kept for preferences, resources, service
		// checks and opening other dialogs and screens.
		super(_activity, R.style.Theme_CustomDialog);
		activity = _activity;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 		// 背景を透明にする
		PaintDrawable paintDrawable = new PaintDrawable(Color.argb(0, 0, 0, 0));
		getWindow().setBackgroundDrawable(paintDrawable);
        setContentView(R.layout.ybox_backup_setting);

        // -1 is MATCH_PARENT, so the window fills the screen in both directions.
        getWindow().setLayout(-1, -1);
        
        // Reset on each creation so an earlier button close does not carry over.
        btn_end_flg = false;   

        // Preference導入
    	sp = activity.getSharedPreferences("yconnect2", Activity.MODE_PRIVATE);
		// One editor is shared by every listener and the back-key handler, and each write commits
		// itself.
		editor = sp.edit();
		
        ScrollView parent_view = (ScrollView)findViewById(R.id.parent_view);
 		SharedPreferences preferences = activity.getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
 		// Indices 1 to 9 pick a background drawable and anything else, including the default 0,
 		// falls back to the first; choices 3 and 6 use a different image when the release flag is
 		// set.
 		int img = preferences.getInt("BACKGROUNDTAG", 0);
		
        switch (img){
		case 1 :
			parent_view.setBackgroundResource(R.drawable.bg01_repeat);
			break;
		case 2 :
			parent_view.setBackgroundResource(R.drawable.bg02_repeat);
			break;
		case 3 :
			if (mixi_Statics.auReleaseFlg) {
	            parent_view.setBackgroundResource(R.drawable.bg10);
			} else {
	            parent_view.setBackgroundResource(R.drawable.bg03_repeat);
			}
			break;
		case 4 :
			parent_view.setBackgroundResource(R.drawable.bg04);
			break;
		case 5 :
			parent_view.setBackgroundResource(R.drawable.bg05_repeat);
			break;
		case 6 :
			if (mixi_Statics.auReleaseFlg) {
				parent_view.setBackgroundResource(R.drawable.bg11);
			} else {
				parent_view.setBackgroundResource(R.drawable.bg06_repeat);
			}
			break;
		case 7 :
			parent_view.setBackgroundResource(R.drawable.bg07);
			break;
		case 8 :
			parent_view.setBackgroundResource(R.drawable.bg08);
			break;
		case 9 :
			parent_view.setBackgroundResource(R.drawable.bg09);
			break;
		default :
			parent_view.setBackgroundResource(R.drawable.bg01_repeat);
			break;
		}
			
		// 選択ボタン
        Button backup_btn = (Button)findViewById(R.id.backup_btn);
		backup_btn.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// Set before dismiss so the flag already reads true when the dialog goes away.
				btn_end_flg = true;
				// If the upload service is already running, only a toast is shown; otherwise the
				// activity is asked to show its follow-up dialog. The dialog closes in both cases.
				if(Util.isServiceRunning(activity, YBoxUploadService.class.getCanonicalName())){
					Toast.makeText(activity, "バックアップは既に実行中状態です", Toast.LENGTH_LONG).show();
				}else{
		        	activity.showDialog(R.id.ybox_backup_service_check);			
				}
	        	dismiss();
			}
		});
		
		// Snapshot of the saved setting at open time, which the back key restores.
		auto_upload_onoff = sp.getBoolean("ybox_auto_upload_onoff", false);
		
		auto_upload_toggle = (ToggleButton)findViewById(R.id.auto_upload_toggle);
		// Checked before the listener is attached, so the initial state neither writes the
		// preference nor touches day_spinner, which is only looked up further down.
		auto_upload_toggle.setChecked(auto_upload_onoff);
		auto_upload_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {     
	        @Override     
	        public void onCheckedChanged(CompoundButton buttonView,     
	                boolean isChecked) {
	    		// Written immediately; only the back key undoes it.
	    		editor.putBoolean("ybox_auto_upload_onoff", isChecked).commit();
	            
	            // The interval spinner can be used only while automatic upload is on.
	            if (!isChecked){
					day_spinner.setEnabled(false);
	            }else{
					day_spinner.setEnabled(true);
	            }
	        }     
	    }); 
         
		ImageView yahoo_box_img = (ImageView)findViewById(R.id.yahoo_box_img);
		DisplayParam.reSizeDensity(activity, yahoo_box_img, R.drawable.yahoo_box_img);
		ViewGroup.LayoutParams lp = yahoo_box_img.getLayoutParams();
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		// The width is set to the screen width in pixels on the image's existing layout params.
		lp.width = wm.getDefaultDisplay().getWidth();

        day_spinner = (Spinner) findViewById(R.id.day_spinner);

        adapter = new ArrayAdapter<String>(activity , android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		yahoo_box_img.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://box.yahoo.co.jp/");
				Intent i = new Intent(Intent.ACTION_VIEW,uri);
				// Opens the service's web site in whichever app handles ACTION_VIEW for that
				// address.
				activity.startActivity(i);
			}
		});
		
		// The entries come from a string-array resource looked up by name at run time, so an array
		// with that name must exist in the package.
		final int array_id = activity.getResources().getIdentifier("ybox_term_selection", "array", activity.getPackageName());
		String[] questions = activity.getResources().getStringArray(array_id);
		
		for (String q: questions) {
			adapter.add(q);
		}
		day_spinner.setAdapter(adapter);
		day_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            Spinner spinner = (Spinner) parent;
	            String item = (String) spinner.getSelectedItem();
	            // Stores the item's display text rather than its position, so the saved value must
	            // match an array entry to be found again.
	            editor.putString("ybox_backup_term", item).commit();
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) {
	        }
	    });
	    
	    // An empty default means no interval has been saved yet.
	    backup_term = sp.getString("ybox_backup_term", "");

	    if (Util.checkStr(backup_term)) {
	    	// getPosition maps the saved text back to its index in the adapter.
	    	day_spinner.setSelection(adapter.getPosition(backup_term));
	    }
	    
	    // Applies the toggle listener's enable rule to the state loaded at open time.
	    if (! auto_upload_onoff){
	    	day_spinner.setEnabled(false);			
	    }else{
			day_spinner.setEnabled(true);
	    }
	}

	@Override
    protected void onStart() {
		super.onStart();
	}
	
   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      boolean flg = true;
      // Only the back key's down event is intercepted; every other key, and the back key's up
      // event, goes through normal dispatch.
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
          switch (event.getKeyCode()) {
              case KeyEvent.KEYCODE_BACK:
                  btn_end_flg = false;
                  
                  // 戻るキーでは開いた時点の設定に戻す
    			editor.putBoolean("ybox_auto_upload_onoff", auto_upload_onoff);
                  // The boolean put is still pending on the shared editor, so this one commit
                  // saves both restored values.
                  editor.putString("ybox_backup_term", backup_term).commit();
                  
                  // setChecked fires the toggle listener only when the state actually changes; the
                  // listener then writes the same value again and updates the spinner.
                  auto_upload_toggle.setChecked(auto_upload_onoff);
                  if (! auto_upload_onoff){
        	    	day_spinner.setEnabled(false);			
        	    }else{
        			day_spinner.setEnabled(true);
        	    }
                  
                  if (Util.checkStr(backup_term)) {
                	  day_spinner.setSelection(adapter.getPosition(backup_term));
                  }

                  dismiss();
                  // Returning true consumes the key so the default back handling does not also
                  // run.
                  return true;
              default :
            	  break;
          }
      }
      flg = super.dispatchKeyEvent(event);
      
      return flg;
   }	   
}
