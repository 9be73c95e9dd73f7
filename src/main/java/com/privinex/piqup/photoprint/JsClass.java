/*
 * Offers two methods that page JavaScript can call once this object is registered on a WebView,
 * each showing a dialog on the given activity. getPrintMenuData asks for confirmation, then
 * reopens the album or device screen with the current extras plus print-mode markers. setFinish
 * logs a completed order through CFLog, then reopens the same screens in a cleared task. Both read
 * extras from the activity's starting intent and finish the activity before starting the next
 * screen.
 */
package com.privinex.piqup.photoprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.privinex.netprintjapan.NetPrint;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.mixi.mixi_Album_Directory3;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.task.CFLog;

public class JsClass {
	private Activity activity;
    public JsClass(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void getPrintMenuData(String print_type,boolean opt_date ,boolean opt_inherit) {
    	try{
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
    		alertDialogBuilder.setMessage(R.string.netprint_upload_confirm); 		
    		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
	    			// OK forwards the starting intent's extras, replacing a null secret, tag or
	    			// album_id with an empty string so the next screen never receives null for
	    			// them.
	    			activity.finish();
	    			final Intent gintent = activity.getIntent(); 
	    			String secret = gintent.getStringExtra("secret");
	    			if (secret==null)secret="";
	    			String str_cmt = gintent.getStringExtra("tag"); 
	    			if (str_cmt==null)str_cmt="";
	    			String album_id = gintent.getStringExtra("album_id");
	    			if (album_id==null)album_id="";
	    			// individual is read as a boolean extra, false when absent.
	    			boolean individual =gintent.getBooleanExtra("individual", false);
	    			Intent intent;   			
	    			if(Util.checkStr(album_id)){	    				
	    		    	intent = new Intent(activity,mixi_Album_Directory3.class);
	    		    }else{
						 intent = new Intent(activity, mixi_Device3.class);
	    		    }
	    			// SNSMODE is copied with 0 when absent, and NETPRINTJP is always set true.
	    			intent.putExtra("SNSMODE", activity.getIntent().getIntExtra("SNSMODE", 0));	
	    			intent.putExtra("tag", str_cmt); 
	    			intent.putExtra("album_id", album_id);
					intent.putExtra("device", true);
					intent.putExtra("secret", secret);	
					intent.putExtra("individual", individual);
					intent.putExtra("NETPRINTJP", true);	 
                    // After the null replacement above, SECRETFLG is added only when a non-empty
                    // secret was passed.
                    if( secret != null && secret.length() > 0 ){
                        intent.putExtra("SECRETFLG", true);
                    }		    		
	    			// No task flags are added, so the target opens on top of the current task,
	    			// unlike setFinish below.
	    			activity.startActivity(intent);
    			}
    		});
    		alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {		
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
    			}
    		});  		
    		alertDialogBuilder.show();

    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
 	
    }
    
    @JavascriptInterface
    public void setFinish(){
    	// --------------------------------
		// ネットプリントへの注文　完了ログを記録
		// --------------------------------
		try {
			// The setters fill PrintPhoto's static fields with inherit 1, step 3, print type 1 and
			// zero pictures before CFLog runs; a logging failure is printed and the dialog still
			// appears.
			PrintPhoto stat = new PrintPhoto();
			stat.setSendDate(Util.time2dt(System.currentTimeMillis()));
			stat.setInherit(1); // 継承フラグ 0:継承しない 1:継承する
			stat.setOrderkey(NetPrint.getOrderKey());   // 注文番号
			stat.setOrderPicNum(0);    // この注文の写真枚数
			stat.setStep(3);           // 状態　3:プリンタ印刷開始
			
			stat.setPrintType(1);  // 1:NetPrint
			SharedPreferences sp = activity.getSharedPreferences("USRINFO", Activity.MODE_PRIVATE);
			String userid = sp.getString("USRID", "");
			stat.setUserId(userid);
		    CFLog log = new CFLog(stat, activity);
			log.execute(0);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		Dialog alertDialog = new AlertDialog.Builder(activity)
		       .setTitle(R.string.netprint_upload_order_complete_title)
		       .setMessage(R.string.netprint_upload_order_complete)
		       .setPositiveButton(R.string.netprint_upload_yes,
		          new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int whichButton) {
		            	 
			            activity.finish();
					    Intent intent = activity.getIntent();
					    Intent _intent;
					    if(Util.checkStr(intent.getStringExtra("album_id"))){
					    	_intent = new Intent(activity, mixi_Album_Directory3.class);
					    }else{
					    	_intent = new Intent(activity, mixi_Device3.class);
					    }
			            // individual is forwarded as a boolean, false when absent, and the target
			            // is chosen by Util.checkStr on album_id.
			            boolean individual=intent.getBooleanExtra("individual", false );
					    _intent.putExtra("tag", intent.getStringExtra("tag")); 
					    _intent.putExtra("album_id", intent.getStringExtra("album_id"));
					    _intent.putExtra("individual", individual);
					    _intent.putExtra("device", true);
					    _intent.putExtra("secret", intent.getStringExtra("secret"));
					    _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					    activity.startActivity(_intent);
					    
			            dialog.dismiss();
			          }
		       }
		       )
		       .create();
		 alertDialog.show();	
    }
}
