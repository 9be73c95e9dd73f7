/*
 * Shows a full-screen, three-step progress dialog for setting up Yahoo Box use. Each time it
 * starts, it marks steps as done according to the current login and service state. onStart works
 * out the step from the stored tokens, the box service state and the list of stored box
 * directories, and setSumi redraws all three rows from that number. The next button closes the
 * dialog and, when login and service are ready but no directory exists yet, opens the album
 * screen. btn_end_flg records whether the dialog closed through that button or the back key.
 */
package com.privinex.piqup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.cf.yahoo.android.yconnect.YahooConnect;
import com.privinex.piqup.data.CloudAlbumStatus;
import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.mixi.mixi_Album;
import com.privinex.piqup.mixi.mixi_Statics;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * YBox処理ダイアログ
 *
 */
public class YBoxProcessDialog extends Dialog {

    private static int day;

    private static Spinner day_spinner;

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
	public YBoxProcessDialog(Activity _activity) {
		// Uses the custom dialog theme and keeps the activity for preferences, token lookups and
		// starting the next screen.
		super(_activity, R.style.Theme_CustomDialog);
		activity = _activity;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 		// 背景を透明にする
		PaintDrawable paintDrawable = new PaintDrawable(Color.argb(0, 0, 0, 0));
		getWindow().setBackgroundDrawable(paintDrawable);
        setContentView(R.layout.ybox_process_dialog);

        // -1 is MATCH_PARENT, so the window covers the screen.
        getWindow().setLayout(-1, -1);
        
        btn_end_flg = false;   

        // Preference導入
    	sp = activity.getSharedPreferences("yconnect2", Activity.MODE_PRIVATE);
		editor = sp.edit();
		
        ScrollView parent_view = (ScrollView)findViewById(R.id.parent_view);
 		SharedPreferences preferences = activity.getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
 		// Indices 1 to 9 pick a background drawable and anything else falls back to the first,
 		// with 3 and 6 depending on the release flag.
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
			
		// 次へボタン
        ImageView next_btn = (ImageView)findViewById(R.id.next_btn);
		next_btn.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// ダイアログを閉じる
				btn_end_flg = true;
				dismiss();
				
		    	Pair<String, String> p = YahooConnect.getTokens(activity.getApplicationContext());
		        // Both tokens must be non-empty and the box service state true; only then is the
		        // directory list consulted.
		        if (!p.first.equals("") && (!p.second.equals("")) && (YahooConnect.getBoxServiceState(activity))) {
		        	List<CloudAlbumStatus> list = ExtDatabaseUtils.getYBoxDirList();
		        	// The album screen opens only when no box directory is stored yet; with one or
		        	// more, the click just closes the dialog.
		        	if (list.size() == 0){
		        		// 次の処理へ
		    			Intent intent = new Intent();
		    			intent.setClass(activity, mixi_Album.class);
		    			activity.startActivity(intent);		            	
		        	}
		    	}
			}
		});
	}

	/**
	 * 指定ステップまでを「済」表示にする
	 * @param step
	 */
	private void setSumi(int step){
		
		LinearLayout step1 = (LinearLayout)findViewById(R.id.step1);
		LinearLayout step2 = (LinearLayout)findViewById(R.id.step2);
		LinearLayout step3 = (LinearLayout)findViewById(R.id.step3);
		
		ImageView check1 = (ImageView)findViewById(R.id.check1);
		ImageView check2 = (ImageView)findViewById(R.id.check2);
		ImageView check3 = (ImageView)findViewById(R.id.check3);
		
		ImageView sumi1 = (ImageView)findViewById(R.id.sumi1);
		ImageView sumi2 = (ImageView)findViewById(R.id.sumi2);
		ImageView sumi3 = (ImageView)findViewById(R.id.sumi3);
		
		// All rows are first reset to hidden marks and normal backgrounds, so a lower step after a
		// higher one clears the earlier marks.
		check1.setVisibility(View.INVISIBLE);
		check2.setVisibility(View.INVISIBLE);
		check3.setVisibility(View.INVISIBLE);
		
		sumi1.setVisibility(View.INVISIBLE);
		sumi2.setVisibility(View.INVISIBLE);
		sumi3.setVisibility(View.INVISIBLE);
		
		step1.setBackgroundResource(R.drawable.kadomaru_background_upper);
		step2.setBackgroundResource(R.drawable.kadomaru_background_middle);
		step3.setBackgroundResource(R.drawable.kadomaru_background_under);	
		
		
		// Steps are marked cumulatively: step 2 shows the check and done marks with gray
		// backgrounds on rows 1 and 2 and leaves row 3 plain; 0 marks none and 3 or more marks
		// all.
		if (step >= 1){
			check1.setVisibility(View.VISIBLE);			
			sumi1.setVisibility(View.VISIBLE);
			step1.setBackgroundResource(R.drawable.kadomaru_background_upper_gray);
		}
		if (step >= 2){
			check2.setVisibility(View.VISIBLE);			
			sumi2.setVisibility(View.VISIBLE);
			step2.setBackgroundResource(R.drawable.kadomaru_background_middle_gray);
		}
		if (step >= 3){
			check3.setVisibility(View.VISIBLE);			
			sumi3.setVisibility(View.VISIBLE);
			step3.setBackgroundResource(R.drawable.kadomaru_background_under_gray);
		}
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		
    	// Evaluated each time the dialog starts, so the marks follow any change made while it was
    	// not shown.
    	Pair<String, String> p = YahooConnect.getTokens(activity.getApplicationContext());

        // Missing tokens mark nothing. Tokens without the box service mark step 1. The service
        // without a stored directory marks step 2, and a stored directory marks all three.
        if (p.first.equals("") || (p.second.equals(""))) {
        	setSumi(0);
        } else {
	    	if (!YahooConnect.getBoxServiceState(activity.getApplicationContext())){
	    		setSumi(1);
	    	}else{
	        	List<CloudAlbumStatus> list = ExtDatabaseUtils.getYBoxDirList();
	        	if (list.size() == 0){
	        		setSumi(2);
	        	}else{
	        		setSumi(3);
	        	}
	        }
        }
	}
	
   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      // Only the back key's down event is taken over: it marks a back-key close, dismisses the
      // dialog and consumes the event, while everything else goes through default dispatch.
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
          switch (event.getKeyCode()) {
              case KeyEvent.KEYCODE_BACK:
                  btn_end_flg = false;
                  dismiss();
                  return true;
              default :
            	  break;
          }
      }
      return super.dispatchKeyEvent(event);
   }	   
}
