/*
 * Shows the print service's order page in a WebView and reacts to the URLs it navigates to. A URL
 * starting with the service's completion address marks the upload complete. A URL under the app's
 * server with the finish path runs setFinish, which logs the order through CFLog and offers a
 * dialog that restarts the album or device screen. The back button and back key both go through
 * back(), which asks whether to cancel unless the completion page was last, and otherwise runs
 * setFinish.
 */
package com.privinex.piqup.photoprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.privinex.netprintjapan.NetPrint;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.Def;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.mixi.mixi_Album_Directory3;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.task.CFLog;

/*
 * ネットプリント注文画面のAcitivity
 *
 */
public class AfterUploadActivity extends AdActivity implements View.OnClickListener{
	
	/**
	 * Reset on every navigation checked below, so it is true only while the most recent such URL
	 * began with the completion address.
	 */
	private boolean completeFlg = false;
	
	// WebView
	private static WebView webview;
	
	@Override
	public void customonCreate() { }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printpreview);
		LinearLayout back_btn = (LinearLayout) findViewById(R.id.back_btn);
		ImageView back_img = (ImageView) findViewById(R.id.back_img);
		DisplayParam.reSizeDensity(this,back_img,R.drawable.back_btn);
		// アップロード完了時に進むボタン
		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { back(); }
		});
		
		// Enable javascript of WebView
		webview = new WebView(this);
		webview = (WebView)findViewById(R.id.m_webview);
		webview.setWebViewClient(new WebViewClient() {} );
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes the WebView fetch the order page from the network instead of a
		// cached copy.
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		String uri = NetPrint.getURL();
		webview.loadUrl(uri);
		// 注文完了等のURL時に呼ばれる
		webview.setWebViewClient(new WebViewClient() {
			// override shouldOverrideUrlLoading
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Cleared before the checks, so leaving the completion page for any other URL
				// sends back() down the cancel path again.
				completeFlg = false;
				if (url.startsWith("http://oem.netprint.co.jp/appprint/complete")) {//アップロード完了のURL
					completeFlg = true;
				}else if (url.startsWith(getResources().getString(R.string.web_server_domain)+Def.URL_PRINT_WEB_FINISH)){
					setFinish();
				}
				// Returning false lets the WebView load every URL itself, including the two
				// matched ones.
				return false;
			}
		});
		
	}
	

	/**
	 * The PrintPhoto setters write static fields, so stat only groups the calls. They set inherit
	 * 1, step 3, print type 1, zero pictures, the current order key and the user id saved under
	 * USRID (empty when none). A logging failure is printed and the dialog is still shown.
	 */
	public void setFinish(){

		// --------------------------------
		// ネットプリントへの注文　完了ログを記録
		// --------------------------------
		try {
			PrintPhoto stat = new PrintPhoto();
			stat.setSendDate(Util.time2dt(System.currentTimeMillis()));
			stat.setInherit(1); // 継承フラグ 0:継承しない 1:継承する
			stat.setOrderkey(NetPrint.getOrderKey());   // 注文番号
			stat.setOrderPicNum(0);    // この注文の写真枚数
			stat.setStep(3);           // 状態　3:プリンタ印刷開始

			stat.setPrintType(1);  // 1:NetPrint
			SharedPreferences sp = getSharedPreferences("USRINFO", Activity.MODE_PRIVATE);
			String userid = sp.getString("USRID", "");
			stat.setUserId(userid);

			CFLog log = new CFLog(stat, this);
			log.execute(0);

		}catch(Exception e){
			e.printStackTrace();
		}

		Dialog alertDialog = new AlertDialog.Builder(this)
		       .setTitle(R.string.netprint_upload_order_complete_title)
		       .setMessage(R.string.netprint_upload_order_complete)
		       .setPositiveButton(R.string.netprint_upload_yes,
		          new DialogInterface.OnClickListener() {
		             public void onClick(DialogInterface dialog, int whichButton) {
		            	 finish();
					     // getIntent still returns this activity's starting intent after finish(),
					     // so its extras can be read here.
					     Intent intent = getIntent();
					     Intent _intent;
					    // Goes to the album screen when Util.checkStr accepts the album_id extra,
					    // else to the device screen; the individual extra is not passed on here.
					    if(Util.checkStr(intent.getStringExtra("album_id"))){
					    	_intent = new Intent(AfterUploadActivity.this, mixi_Album_Directory3.class);
					    }else{
					    	_intent = new Intent(AfterUploadActivity.this, mixi_Device3.class);
					    }
					     _intent.putExtra("tag", intent.getStringExtra("tag")); 
					     _intent.putExtra("album_id", intent.getStringExtra("album_id"));
					     _intent.putExtra("device", true);
					     _intent.putExtra("secret", intent.getStringExtra("secret"));
					     // NEW_TASK with CLEAR_TASK removes the existing task's activities so the
					     // chosen screen becomes the new root.
					     _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					     startActivity(_intent);
		            	dialog.dismiss();
			          }
		       }
		       )
		       .create();
		 alertDialog.show();	
	}
	
	/**
	 * 戻るボタンが押された時の処理
	 */
	public void back() {
		// On Yes, restarts the album screen with album_id, individual, secret and tag, or the
		// device screen with no extras; No only closes the dialog.
		if (!completeFlg) {
			//アップロード完了の画面ではない場合に注文をキャンセルするか否かの確認を出す
			Dialog alertDialog = new AlertDialog.Builder(this)
			       .setTitle(R.string.netprint_upload_order_cancel_title)
			       .setMessage(R.string.netprint_upload_order_cancel)
			       .setPositiveButton(R.string.netprint_upload_yes,
			          new DialogInterface.OnClickListener() {
			             public void onClick(DialogInterface dialog, int whichButton) {
			            	 finish();
							 Intent intent;
							 if(Util.checkStr(getIntent().getStringExtra("album_id"))){
							    intent = new Intent(AfterUploadActivity.this, mixi_Album_Directory3.class);
							    intent.putExtra("album_id", getIntent().getStringExtra("album_id"));
							    intent.putExtra("individual", getIntent().getStringExtra("individual"));
							    intent.putExtra("secret", getIntent().getStringExtra("secret"));
							    intent.putExtra("tag", getIntent().getStringExtra("tag"));
							 }else{
								  intent = new Intent(AfterUploadActivity.this, mixi_Device3.class);
							 }
							  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							  startActivity(intent);
			            	dialog.dismiss();
			          }
			       })
			       .setNegativeButton(R.string.netprint_upload_no,
				          new DialogInterface.OnClickListener() {
				             public void onClick(DialogInterface dialog, int whichButton) {
				            	dialog.dismiss();
				          }
				       })
			       .create();
			 alertDialog.show();			
		} else {			
			//アップロード完了の画面（先へ進むボタンが押された時の処理)
			setFinish();
		}
	}

	@Override
	public void onClick(View view) { }
	
	/**
	 * キーイベントを受け取り、戻るキーの場合はback()を呼ぶ
     * @param event キーイベント
     * @return boolean 処理した場合はtrue
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key's ACTION_DOWN is consumed; its ACTION_UP and all other keys go to
		// default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			//KEYCODE_BACKが渡された場合、処理を行いtrueを返す
			case KeyEvent.KEYCODE_BACK:
				back(); //KEYCODE_BACK時の処理
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

}
