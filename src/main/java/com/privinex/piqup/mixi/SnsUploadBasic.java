/*
 * Screen where the user picks a target service, an upload resolution and, for some services, an
 * album, and then hands the chosen images to a per-service upload activity. customonCreate reads
 * the intent extras and the background, and onResume builds the service clients on a worker
 * thread, wires every button, restores the saved service and album from the "SNS" preferences, and
 * fills mixi_Statics.imgCmtList from a paused upload, from mixi_Statics.check_list or from a
 * shared stream URI. The upload button leads through upload() to sendCheck(), which either starts
 * the upload activity or runs one of the *Conn authorization flows. In those flows outhMode
 * chooses whether success continues to album listing (1) or to the upload (2). Album lists come
 * from the in-memory snsAlbumList, from cached sns_album_table rows or from the network, and
 * worker threads always show them by posting albumRun to the UI-thread handler.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cf.mixi.android.MixiConnect;
import com.cf.mixi.android.MixiConnectDialogError;
import com.cf.mixi.android.MixiConnectError;
import com.cf.mixi.android.PhotoHandler;
import com.cf.mixi.android.VoiceHandler;
import com.cf.picasa.android.GoogleAccountManager;
import com.cf.picasa.android.Picasa;
import com.cf.renren.android.RRPhotoHandler;
import com.cf.twitter.android.TwitterConnect;
import com.cf.twitter.android.TwitterDialogError;
import com.cf.twitter.android.TwitterError;
import com.cf.weibo.android.WeiboConnect;
import com.cf.weibo.android.WeiboDialogError;
import com.cf.weibo.android.WeiboError;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.PiqupApplication;
import com.privinex.piqup.R;
import com.privinex.piqup.SnsAlbumListItem;
import com.privinex.piqup.SnsListItem;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.Splash;
import com.privinex.piqup.Util;
import com.privinex.piqup.manager.ImageListManager;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.view.RenrenAuthListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class SnsUploadBasic extends AdActivity {
	/**
	 * Marks "no service chosen". It is also the default for the SNSMODE intent extra, and that
	 * value makes onResume fall back to the stored preference.
	 */
	public static final int NOMODE = 0;
	
	// SNSmODE
	private final String DIRECTORY = Util.getExtRoot() + "/piqUp/images/.config/";
	/**
	 * Mode ids persisted under "SNSMODE" and "ALBUMTOSNS". The popup built in createPopUpWindowSns
	 * uses the same numbers 1, 2, 3 and 8, so they must stay in step. The album cache table uses
	 * its own numbering: Facebook rows carry snsId '1' and mixi rows carry '2'.
	 */
	private final int FACEBOOKMODE = 1;
	private final int TWITTERMODE = 2;
	private final int MIXIMODE = 3;
	private final int RRMODE = 4;
	private final int WBMODE = 5;
	private final int PICASAMODE = 8;
	private final int PRINTMODE = 10;
	
	// SNS連携状況管理フラグ
	private boolean facebookOn = false;
	private boolean twitterOn = false;
	private boolean mixiOn = false;
	private boolean renrenOn = false;
	private boolean weiboOn = false;
	private boolean picasaOn = false;
	
	
	// SNSasync
	private boolean isMixiConnect;
	private boolean isTwitterConnect;
	private boolean isWeiboConnect;
	/**
	 * One spinner shared by all album and upload paths. It is not cancelable, so each path that
	 * shows it has to dismiss it itself, usually through a Runnable posted to handler.
	 */
	private ProgressDialog waitDialog;

	// common
	private Activity me;
	/**
	 * Created on the UI thread, so Runnables that worker threads post through it run on the UI
	 * thread. That is the only way album and Facebook callbacks touch views.
	 */
	private Handler handler;
	private AlertDialog.Builder alert;
	private ContentResolver cr; 
	private SharedPreferences sns;
	private SharedPreferences.Editor edit;
	
	// SNS選択・解除時のハンドラー
	private RelativeLayout facebook_area;
	private RelativeLayout twitter_area;
	private RelativeLayout mixi_area;
	private RelativeLayout picasa_area;
	private RelativeLayout renren_area;
	private RelativeLayout weibo_area;
	private RelativeLayout print_area;
	
	// 画面構成
	private float displayWidth;
	
	// コネクション初回挙動出し分け用
	private int selectSnsid = 0;
	/**
	 * Tells the login callbacks what to do next: 1 continues to album listing and 2 continues to
	 * the upload. Callers set it right before facebookConn or mixiConn.
	 */
	private int outhMode = 0;
	
	// アルバム関連
	private String albumName = "";
	private String albumId = "";
	private String albumUrl = "";
	private int albumToSns = 0;
	/**
	 * Ids given to the three fixed rows at the top of the album popup. selectAlbum compares
	 * against them before it treats an id as a real album, so no real album id may equal any of
	 * them.
	 */
	private final String NOALBUMID = "000000000000000";
	private final String NEWALBUMID = "999999999999999";
	private final String ALBUMRELOADID = "888888888888888";
	
	private boolean secretFlg = false;
	
	/**
	 * Set by facebookAlbumtask and mixiAlbumtask once a fresh album list has been downloaded in
	 * this instance. While a flag is true, sendCheck skips the remote check that the stored album
	 * still exists and starts the upload at once.
	 */
	private boolean fbReloadFlg = false;
	private boolean mxReloadFlg = false;
	
	/**
	 * Index into the four resolution labels: 0 max, 1 high, 2 middle, 3 low. onResume overwrites
	 * it from the UPLOAD preferences.
	 */
	private int resMode = 2;
	
	/**
	 * Request code for GoogleAccountManager. onActivityResult routes every other code to the
	 * Facebook authorize callback.
	 */
	private int RESULT_PICASA = 8; 
	
	/**
	 * True when no EXTRA_STREAM URI arrived. The images then come from mixi_Statics, which another
	 * screen has filled, rather than from a share intent.
	 */
	private boolean startingMode = true;

	private Uri imageUri = null;
	private String albumTag = "";
	
	/**
	 * Context of the local album the user came from. It is sent back to the parent screen on exit
	 * and forwarded to the upload activities and to PiqupApplication.
	 */
	private String table_id = "";
	private String secret = "";
		
	@Override
	protected void customonCreate() {
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.sns_upload_basic);
		me = this;
		
		// 初期化処理
		cr = this.getContentResolver();
		handler = new Handler();
		
		Intent gintent = getIntent();
		
		// A zero here makes onResume use the mode stored under "SNSMODE" instead.
		selectSnsid = getIntent().getIntExtra("SNSMODE", NOMODE);
 		albumTag = gintent.getStringExtra("tag");
 		table_id = gintent.getStringExtra("album_id");
 		secret = gintent.getStringExtra("secret");
 		
 		// secret is forced to a non-null value because it is put into intents and passed to
 		// setAlbumSecret. albumTag and table_id stay null when their extras are absent.
 		if(secret == null) {
 			secret = "";
 		}
 		
 		top = (RelativeLayout) findViewById(R.id.top);
 		sns_select_bottom = (RelativeLayout) findViewById(R.id.sns_select_bottom);
 		// 画面サイズと横幅
 		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		displayWidth = metrics.widthPixels;
 		
 		secretFlg = getIntent().getBooleanExtra("SECRETFLG", false);
 		// The URI is read from EXTRA_STREAM. If the extras or the stream are absent, toString
 		// throws, the exception is swallowed and imageUri stays null, which selects startingMode.
 		try {
			imageUri = Uri.parse(getIntent().getExtras().get(android.content.Intent.EXTRA_STREAM).toString());
			}
		catch(Exception e) {
 			
 		}
		if(imageUri != null) {
			startingMode = false;
		}
		else {
			startingMode = true;
		}
		waitDialog = new ProgressDialog(me);
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setMessage(getString(R.string.progress_content));
		waitDialog.setCancelable(false);
		
		FrameLayout parent_view = (FrameLayout) findViewById(R.id.parent_view);
		// BACKGROUNDTAG 1 to 9 picks a drawable. A value of 0, or any value outside 1 to 9, keeps
		// the layout's own background. Tags 3 and 6 switch to other drawables when
		// mixi_Statics.auReleaseFlg is set.
		SharedPreferences dPre = getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
		int bgTag = dPre.getInt("BACKGROUNDTAG", 0);

		if (bgTag != 0) {
			switch (bgTag) {
			case 1:
				parent_view.setBackgroundResource(R.drawable.bg01_repeat);
				break;
			case 2:
				parent_view.setBackgroundResource(R.drawable.bg02_repeat);
				break;
			case 3:
				if(mixi_Statics.auReleaseFlg) {
					parent_view.setBackgroundResource(R.drawable.bg10);
				}
				else {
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
				if(mixi_Statics.auReleaseFlg) {
					parent_view.setBackgroundResource(R.drawable.bg11);
				}
				else {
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
			}
		}
		
		// The toast is built once and reused wherever a missing network connection stops a login
		// or a reload.
		net_err = Toast.makeText(me, R.string.alert_internet, Toast.LENGTH_SHORT);
	}
	@Override
	protected void onResume() {
		super.onResume();

		// tUtil must exist before the thread below starts, because the thread reads the API
		// settings through it.
		tUtil = new SnsUtil(this);
		
		// Client setup runs on a worker thread, so the client fields are assigned only after this
		// thread has run. Handlers that use mFacebookConnect, mixiConnect and the others expect
		// that by the time the user taps.
		new Thread(new Runnable() {

			public void run() {
				mFacebookConnect = Facebook.getInstance();
				mFacebookConnect.setAppId(getString(R.string.facebook_appId));

				mixiConnect = MixiConnect.getInstance();
				
				// Each service's settings come back as a map with the keys appId, appName,
				// consumerKey and consumerSecret, and these feed setBasicInfo.
				HashMap<String,String> mixiConfig = tUtil.getAPIInfo(2);
				
				mixiConnect.setBasicInfo(mixiConfig.get("appId"),
						 				 mixiConfig.get("appName"),
										 mixiConfig.get("consumerKey"),
										 mixiConfig.get("consumerSecret"));
				mixiConnect.setContext(me);
							
				// mixi counts as connected only if a refresh token exists and is also valid.
				isMixiConnect = mixiConnect.isExistRefreshToken() && mixiConnect.isValidRefreshToken();
				
				mTwitterConnect = TwitterConnect.getInstance();
				
				// 取得したBasicデータをセット
				HashMap<String,String> twitterConfig = tUtil.getAPIInfo(3);
				
				mTwitterConnect.setBasicInfo(twitterConfig.get("appId"),
						 					 twitterConfig.get("appName"),
											 twitterConfig.get("consumerKey"),
											 twitterConfig.get("consumerSecret"));
				
				mTwitterConnect.setContext(me);
				
				isTwitterConnect = mTwitterConnect.isExistAccessToken();
				String apiKey = getString(R.string.renren_consumerKey);
				mRenrenConnect = new Renren(apiKey);				
		        // Restoring the saved session lets isSessionKeyValid report an earlier Renren
		        // login.
		        mRenrenConnect.restorSessionKey(me);
		        
				mWeiboConnect = WeiboConnect.getInstance();
				
				HashMap<String,String> weiboConfig = tUtil.getAPIInfo(5);
				
				mWeiboConnect.setBasicInfo(weiboConfig.get("appId"),
						 				   weiboConfig.get("appName"),
										   weiboConfig.get("consumerKey"),
										   weiboConfig.get("consumerSecret"));
				
				mWeiboConnect.setContext(me);
			
				isWeiboConnect = mWeiboConnect.isExistAccessToken();
			}
			
		}).start();
		
		ImageView back_btn = (ImageView)findViewById(R.id.back_img);
		DisplayParam.reSizeDensity(me, back_btn, R.drawable.back_btn);
		// Leaving empties the shared image list, so the next screen starts with no pending
		// selection. It returns to the parent activity's class with the local album extras. With
		// no parent it opens the device or album screen according to DISPLAY/DEFAULT, which
		// defaults to "DEVICE".
		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mixi_Statics.imgCmtList = new ArrayList<ImgCmtInfo>();
				finish();
				Intent intent = new Intent();
				if(mixi_Statics.parentactivity != null) {
					intent.setClass(me, mixi_Statics.parentactivity.getClass());
					intent.putExtra("tag", albumTag);
					intent.putExtra("album_id", table_id);
					intent.putExtra("device", true);
					intent.putExtra("device_album", true);
					intent.putExtra("secret", secret);
				}
				else {
					SharedPreferences dPre = getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
					String defaultDisplay = dPre.getString("DEFAULT", "DEVICE");
					if ("DEVICE".equals(defaultDisplay)){
						intent.setClass(me, mixi_Device3.class);
					}
					else {
						intent.setClass(me, mixi_Album.class);
					}
				}
				startActivity(intent);
			}
			
		});
		
		image_shadow = (RelativeLayout) findViewById(R.id.image_shadow);
		img_wrapper = (RelativeLayout) findViewById(R.id.img_wrapper);
		
		popUpSNS = new PopupWindow(me);
		sns_select_btn = (RelativeLayout) findViewById(R.id.sns_select_btn);
		// A new popup is built each time it opens. Its width is the screen width minus 60 px, so a
		// 720 px screen gives a 660 px popup anchored under sns_select_bottom.
		sns_select_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (popUpSNS.isShowing()) {
					popUpSNS.dismiss();
				} else {
					popUpSNS = new PopupWindow(me);
		            popUpSNS.setWindowLayoutMode((int)displayWidth - 60, LayoutParams.WRAP_CONTENT);
		            popUpSNS.setWidth((int)displayWidth - 60);
		            popUpSNS.setHeight(LayoutParams.WRAP_CONTENT);
		            popUpSNS.setFocusable(true);
		            popUpSNS.setContentView(createPopUpWindowSns());
		            popUpSNS.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_bg2));
		            popUpSNS.showAsDropDown(sns_select_bottom);
				}
			}
		});
		
		//詳細ダイアログ画面へ遷移
		upload_detail = (RelativeLayout) findViewById(R.id.upload_detail);
		// The detail screen needs a chosen service. It receives the current album, resolution and
		// local album context so it can carry on the same upload.
		upload_detail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(selectSnsid != NOMODE) {
					Intent i = new Intent(me ,SnsUploadDatail.class);
					i.putExtra("SNSMODE", selectSnsid);
					i.putExtra("ALBUMID", albumId);
					i.putExtra("ALBUMURL", albumUrl);
					i.putExtra("SECRETFLG", secretFlg);
					i.putExtra("RESMODE", resMode);
					i.putExtra("tag", albumTag);
					i.putExtra("album_id", table_id);
					i.putExtra("secret", secret);
					startActivity(i);	
				}else {
					Toast.makeText(me, R.string.alert_sns_not_select, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		//　解像度
		res_name = (TextView) findViewById(R.id.res_name);
		res_name.setText(R.string.resolution_middle);
		
		// When the key is missing, Picasa defaults to 0 (max) and every other mode to 2 (middle).
		// A stored value outside 0 to 3 leaves the middle label that was set above.
		SharedPreferences uPre = getSharedPreferences("UPLOAD", Activity.MODE_PRIVATE);
		if(selectSnsid == PICASAMODE) {
			resMode = uPre.getInt("RESMODE", 0);
		} else {
			resMode = uPre.getInt("RESMODE", 2);
		}
		
		switch(resMode) {
		case 0:
			res_name.setText(R.string.resolution_max);
			break;
		case 1:
			res_name.setText(R.string.resolution_high);
			break;
		case 2:
			res_name.setText(R.string.resolution_middle);
			break;
		case 3:
			res_name.setText(R.string.resolution_low);
			break;
		}
		
		resolution = (RelativeLayout) findViewById(R.id.resolution);
		resolution.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(me);
				CharSequence[] resList = {
						getString(R.string.resolution_max), 
						getString(R.string.resolution_high), 
						getString(R.string.resolution_middle), 
						getString(R.string.resolution_low) 
				};
											
				// which is the position in resList, so it maps straight onto resMode. It is
				// committed at once and survives a restart.
				dialog.setItems(resList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences uPre = getSharedPreferences("UPLOAD", Activity.MODE_PRIVATE);
						uPre.edit().putInt("RESMODE", which).commit();
						resMode = which;
						switch(which) {
						case 0:
							res_name.setText(R.string.resolution_max);
							break;
						case 1:
							res_name.setText(R.string.resolution_high);
							break;
						case 2:
							res_name.setText(R.string.resolution_middle);
							break;
						case 3:
							res_name.setText(R.string.resolution_low);
							break;
						}
					}
				});
				dialog.create().show();
			}
		});
		
		album_select = (RelativeLayout) findViewById(R.id.album_select);
		// The album lookup may query the database or the network, so it runs on a worker thread.
		// The spinner shown here is dismissed by whichever branch of albumtask finishes.
		album_select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 選択中のSNSごとに分岐
				waitDialog.show();
				new Thread(albumtask).start();
			}
		});
		
		album_name = (TextView) findViewById(R.id.album_name);
		current_album = (RelativeLayout) findViewById(R.id.current_album);
		
		// アップロードボタン
		RelativeLayout upload_btn = (RelativeLayout) findViewById(R.id.upload_btn);
		// An upload needs a service, and mixi also needs an album. Max resolution (resMode 0)
		// first asks for confirmation through alert_reso.
		upload_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(selectSnsid == NOMODE) {
					Toast.makeText(me, R.string.alert_sns_not_select, Toast.LENGTH_SHORT).show();
				}
				else if (selectSnsid == MIXIMODE && albumId.length() == 0) {
					Toast.makeText(me, R.string.select_noalbum, Toast.LENGTH_SHORT).show();
				}
				else {
					if(resMode == 0) {
						AlertDialog.Builder alert = new AlertDialog.Builder(me);
						alert.setMessage(R.string.alert_reso);
						alert.setPositiveButton("OK", 
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0, int arg1) {
									upload();									
								}
							
						});
						alert.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface arg0, int arg1) {
								}
							}						
						);
						alert.create().show();
					}
					else {
						upload();
					}
				}
			}
		});
		
		facebook_area = (RelativeLayout) findViewById(R.id.facebook_area);
		
		twitter_area = (RelativeLayout) findViewById(R.id.twitter_area);
		
		mixi_area = (RelativeLayout) findViewById(R.id.mixi_area);

		picasa_area = (RelativeLayout) findViewById(R.id.picasa_area);
		
		renren_area = (RelativeLayout) findViewById(R.id.renren_area);	

		weibo_area = (RelativeLayout) findViewById(R.id.weibo_area);

		print_area = (RelativeLayout) findViewById(R.id.print_area);			
		
		ImageView tab_bar_main = (ImageView)findViewById(R.id.bottom_background);
		ImageView tab_bar_small = (ImageView)findViewById(R.id.tab_bar_small);
		
		DisplayParam.reSizeHeight(this, tab_bar_small, R.drawable.tab_bar_small);
		DisplayParam.reSizeHeight(this, tab_bar_main, R.drawable.tab_bar_main);

		ImageView upload_icn = (ImageView)findViewById(R.id.TomixiPhoto);
		DisplayParam.reSizeDensity(this, upload_icn, R.drawable.upload_icn);
		
		// SNSごとの持ち分
		sns = getSharedPreferences("SNS", Activity.MODE_PRIVATE);
		edit = sns.edit();
		
		if(selectSnsid == 0) {
			selectSnsid = sns.getInt("SNSMODE", 0);
		}
		
		// Restores the visible area for the mode. Twitter, Renren and Weibo hide album_select and
		// shift it by the padding (-300, 0, 300, 0). Print mode also hides the detail, resolution
		// and service buttons.
		if(selectSnsid != 0) {
			switch (selectSnsid) {
			case MIXIMODE:
				selectSnsid = MIXIMODE;
				mixi_area.setVisibility(View.VISIBLE);
				break;
			case FACEBOOKMODE:
				selectSnsid = FACEBOOKMODE;
				facebook_area.setVisibility(View.VISIBLE);
				break;
			case TWITTERMODE:
				selectSnsid = TWITTERMODE;
				album_select.setVisibility(View.GONE);
				album_select.setPadding(-300,0,300,0);
				twitter_area.setVisibility(View.VISIBLE);
				break;
			case RRMODE:
				selectSnsid = RRMODE;
				album_select.setVisibility(View.GONE);
				album_select.setPadding(-300,0,300,0);
				renren_area.setVisibility(View.VISIBLE);
				break;
			case WBMODE:
				selectSnsid = WBMODE;
				album_select.setVisibility(View.GONE);
				album_select.setPadding(-300,0,300,0);
				weibo_area.setVisibility(View.VISIBLE);
				break;
			case PICASAMODE:
				selectSnsid = PICASAMODE;
				picasa_area.setVisibility(View.VISIBLE);
				upload_detail.setVisibility(View.GONE);
				SharedPreferences pref = getSharedPreferences("USRINFO", Activity.MODE_PRIVATE);
				String token = pref.getString("GOOGLEACCOUNTTOKEN", "");
				String account = pref.getString("GOOGLEACCOUNT", "");
				// With no stored Google token or account, the saved album keys are cleared, so the
				// reads below come back empty for Picasa.
				if(token.equals("") || account.equals("")) {
					edit.putString("ALBUMID", "");
					edit.putInt("ALBUMTOSNS",0);
					edit.putString("ALBUMNAME","");
					edit.putString("ALBUMURL", "");
					edit.commit();
				}
				break;
			case PRINTMODE:
				selectSnsid = PRINTMODE;
				print_area.setVisibility(View.VISIBLE);
				
				upload_detail.setVisibility(View.GONE);
				album_select.setVisibility(View.GONE);

				resolution = (RelativeLayout) findViewById(R.id.resolution);
				resolution.setVisibility(View.GONE);
				RelativeLayout sns_select_btn = (RelativeLayout) findViewById(R.id.sns_select_btn);
				sns_select_btn.setVisibility(View.GONE);
				
				break;
			}
		}
		albumId = sns.getString("ALBUMID", "");
		albumToSns = sns.getInt("ALBUMTOSNS",0);
		albumName = sns.getString("ALBUMNAME", "");
		albumUrl = sns.getString("ALBUMURL", "");
		
		// A saved album name is shown only if it was chosen under the service now selected. An
		// album from another service stays stored but hidden, and its id and URL are not used.
		if(albumName.length() > 0 && albumToSns == selectSnsid) {
			current_album.setVisibility(View.VISIBLE);
			album_name.setText(albumName);
		} else if(albumToSns != selectSnsid) {
			albumId = "";
			albumUrl = "";
		}
		
		// With no shared URI, the list is rebuilt from a paused upload and/or from check_list.
		if(startingMode) {
			uPre = getSharedPreferences("UPLOAD", Activity.MODE_PRIVATE);
			boolean uploadPause = uPre.getBoolean("PAUSE_FLG", false);
			
			// clear() removes every UPLOAD key, PAUSE_FLG and RESMODE included. The resMode
			// already loaded stays in effect for this visit only. The ids are then rebuilt from
			// upload_pause_table.
			if(uploadPause) {
				SharedPreferences.Editor editor = uPre.edit();
				editor.clear().commit();
				// ファイル情報取得
				ArrayList<String> checkID = new ArrayList<String>();
				String query = "select * from upload_pause_table";
				Cursor c = db.rawQuery(query, null);
				if(c.moveToFirst()) {
					do {
						String id = c.getString(c.getColumnIndex("id"));
						checkID.add(id);
					}while(c.moveToNext());
				}
				c.close();
				mixi_Statics.checkID = checkID;
				// mixi_Statics用リスト構成
				ArrayList<ImgCmtInfo> imagelist = new ArrayList<ImgCmtInfo>();
				
				// 各ファイルの情報
				for(String ID : mixi_Statics.checkID) {
					// 画像サムネ
					Bitmap bitmap = null;
					try {
						// A Throwable is caught so that a failed or memory-starved thumbnail only
						// leaves this entry without a bitmap.
						bitmap = Util.getThumbnail(ID, 3);
					} catch (Throwable e) {
						e.printStackTrace();
					}
					
					// タイトルを取得
					String query1 = "select * from gallery_title_table where id = ?";
					Cursor cursor = db.rawQuery(query1, new String[]{ID});
					
					String title = null;
					if(cursor.moveToFirst()) {
						title = cursor.getString(cursor.getColumnIndex("title"));
					}
					cursor.close();
					
					if(TextUtils.isEmpty(title)) {
					// コメントで呼び出し
						query1 = "select * from comment_table where id = ?";
						cursor = db.rawQuery(query1, new String[]{ID});
						if(cursor.moveToFirst()) {
							title = cursor.getString(cursor.getColumnIndex("comment"));
						}
						cursor.close();
					}
					ImgCmtInfo data = new ImgCmtInfo(ID, bitmap, title, 0, "");
										
					imagelist.add(data);
				}

				// finish() does not stop this method, so the empty list is still stored and the
				// toast still appears after the parent screen is started.
				if (imagelist.size() == 0) {
					finish();
					Intent intent = new Intent();
					if(mixi_Statics.parentactivity != null) {
						intent.setClass(me, mixi_Statics.parentactivity.getClass());
						intent.putExtra("tag", albumTag);
						intent.putExtra("album_id", table_id);
						intent.putExtra("device", true);
						intent.putExtra("device_album", true);
						intent.putExtra("secret", secret);
					}
					else {
						SharedPreferences dPre = getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
						String defaultDisplay = dPre.getString("DEFAULT", "DEVICE");
						if ("DEVICE".equals(defaultDisplay)){
							intent.setClass(me, mixi_Device3.class);
						}
						else {
							intent.setClass(me, mixi_Album.class);
						}
					}
					startActivity(intent);
				}
				mixi_Statics.imgCmtList = imagelist;
				
				Toast.makeText(me, R.string.found_pause_toast, Toast.LENGTH_SHORT).show();
			}

			// The block runs when there is no image list yet or when check_list has entries. If
			// check_list is null as well, there is nothing to show and the device screen opens.
			if (mixi_Statics.imgCmtList == null || (mixi_Statics.check_list != null && mixi_Statics.check_list.size() != 0)) {
				if (mixi_Statics.check_list == null) {
					finish();
					Intent intent = new Intent(me, mixi_Device3.class);
					startActivity(intent);
					return;
				}
				ArrayList<AlbumPhotoInfo> checkID = new ArrayList<AlbumPhotoInfo>();
				// Keeps only selected files that still exist on storage. For example, three
				// entries with one deleted file leave two.
				for (AlbumPhotoInfo info : mixi_Statics.check_list) {
					// ファイル存在チェック
					File f = new File(info.ID);
					if (f.exists()) {
						checkID.add(info);
					}
				}
				mixi_Statics.check_list = checkID;
				
				// チェック結果削除ファイルリスト判定
				if (mixi_Statics.check_list.size() == 0) {
					finish();
					Intent intent = new Intent();
					if(mixi_Statics.parentactivity != null) {
						intent.setClass(me, mixi_Statics.parentactivity.getClass());
						intent.putExtra("tag", albumTag);
						intent.putExtra("album_id", table_id);
						intent.putExtra("device", true);
						intent.putExtra("device_album", true);
						intent.putExtra("secret", secret);
					}
					else {
						SharedPreferences dPre = getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
						String defaultDisplay = dPre.getString("DEFAULT", "DEVICE");
						if ("DEVICE".equals(defaultDisplay)){
							intent.setClass(me, mixi_Device3.class);
						}
						else {
							intent.setClass(me, mixi_Album.class);
						}
					}
					startActivity(intent);
					return;
				}
				
				// The first entry supplies the preview at thumbnail kind 1, and the caption shows
				// the remaining count.
				AlbumPhotoInfo info = mixi_Statics.check_list.get(0);

				handler = new Handler();

				upload_img = (ImageView) findViewById(R.id.upload_img);
				
				progress = (ProgressBar) findViewById(R.id.progress);
				progress.setVisibility(View.VISIBLE);
				
				try {
					setBitmap = Util.getThumbnail(info.ID, 1);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				progress.setVisibility(View.GONE);
				
				upload_img.setImageBitmap(setBitmap);

				
				handler.post(new Runnable() {
					public void run() {
						TextView upload_text = (TextView) findViewById(R.id.upload_text);
						upload_text.setText(mixi_Statics.check_list.size()+ getResources().getString(R.string.upload_img_info));
					}							
				});
			} else {
				// 画像なしの場合は起動しない
				finish();
				// Reached when imgCmtList is non-null while check_list is null or empty.
				Intent intent = new Intent(me, Splash.class);
				startActivity(intent);
			}
		}
		else {
			// ファイル情報取得
			upload_img = (ImageView) findViewById(R.id.upload_img);
			
			handler = new Handler();
			
			progress = (ProgressBar) findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		
			ArrayList<ImgCmtInfo> imagelist = new ArrayList<ImgCmtInfo>();
			
			// A shared URI yields exactly one image. The file and content schemes are handled
			// below, and any other scheme closes the screen.
			String scheme = imageUri.getScheme();
			String path;
			Cursor c = null;
			Bitmap bitmap = null;
			long dateLong = 0;
			String dateString = null;
			int rotate = 0;
			ImageListManager imageListManager = null;
			
			if("file".equals(scheme)) {
				// For file URIs the EXIF orientation is read. The date falls back to the file's
				// modified time when getExifDate returns Long.MIN_VALUE.
				path = imageUri.getPath();
				
				ExifInterface exif;
				try {
					exif = new ExifInterface(path);
					rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				dateLong = Util.getExifDate(path);
				if (dateLong == Long.MIN_VALUE) {
					dateLong = new File(path).lastModified();
				}
				dateString = Util.getDbFormatter().format(new Date(dateLong));
				
				try {
					bitmap = Util.getThumbnail(path, 3);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			else if("content".equals(scheme)) {
				// For content URIs the MediaStore row supplies the DATA path and ORIENTATION. The
				// date comes from ImageListManager.getDataLong for that path.
				try {
					c = cr.query(imageUri, null, null, null, null);
					
					if(c != null) {
						// An empty result closes the screen just like a null cursor does.
						if(c.getCount() > 0) {
							c.moveToFirst();
							
							c.getColumnNames();
							path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
							try {
								bitmap = Util.getThumbnail(path, 3);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						else {
							finish();
							return;
						}
						// This runs only when the cursor had a row, because the empty branch
						// returned.
						rotate = c.getInt(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
						imageListManager = new ImageListManager(getContentResolver(), db);
						dateLong = imageListManager.getDataLong(path);
						dateString = Util.getDbFormatter().format(new Date(dateLong));
						c.close();
					}
					else {
						finish();
						return;
					}
				} finally {
					// The finally closes the cursor on an exception or on an early return.
					if(c != null && !c.isClosed()){
						c.close();
						c=null;
					}
				}
			}
			else {
				finish();
				return;
			}
			
			// Every branch that reaches this point has set path. The title lookup uses the same
			// fallback to comment_table as the paused-upload path.
			String query = "select * from gallery_title_table where id = ?";
			String title = "";
			try {
				c = db.rawQuery(query, new String[]{path});
				
				if(c.moveToFirst()) {
					title = c.getString(c.getColumnIndex("title"));
				}
				c.close();
				
				if(title == null || title.length() == 0) {
				// コメントで呼び出し
					query = "select * from comment_table where id = ?";
					c = db.rawQuery(query, new String[]{path});
					if(c.moveToFirst()) {
						title = c.getString(c.getColumnIndex("comment"));
					}
					c.close();
				}
			}
			finally {
				if(c != null && !c.isClosed()) {
					c.close();
					c = null;
				}
			}
			
			// The one-item list replaces any selection left in mixi_Statics.
			ImgCmtInfo data = new ImgCmtInfo(path, bitmap, title, rotate, dateString);
			imagelist.add(data);
			
			mixi_Statics.imgCmtList = imagelist;
		}
		
		// Refreshes the preview and count for whichever source filled the list. This includes the
		// paused-upload path, which did not load a preview itself.
		if(mixi_Statics.imgCmtList != null && mixi_Statics.imgCmtList.size() > 0) {
			image_shadow = (RelativeLayout) findViewById(R.id.image_shadow);
			img_wrapper = (RelativeLayout) findViewById(R.id.img_wrapper);
			
			upload_img = (ImageView) findViewById(R.id.upload_img);
			
			ImgCmtInfo info = mixi_Statics.imgCmtList.get(0);
			
			try {
				setBitmap = Util.getThumbnail(info.id, 1);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			
			upload_img.setImageBitmap(setBitmap);

			if(progress != null && progress.getVisibility() == View.VISIBLE) {
				progress.setVisibility(View.GONE);
			}
			
			TextView upload_text = (TextView) findViewById(R.id.upload_text);
			upload_text.setText(mixi_Statics.imgCmtList.size() + getResources().getString(R.string.upload_img_info));

		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Dismissing on pause keeps the spinner from staying on screen when the user comes back.
		if(waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
	}   	

	@Override
	protected void onStart() {

		// The analytics session is tagged with the stored USRID, which is empty when there is
		// none. The event carries the ISO3 country of the default locale under the key "Langage",
		// and location reporting is turned off.
		String usrId = getSharedPreferences("USRINFO", Activity.MODE_PRIVATE).getString("USRID", "");
		
		FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));

		Map<String,String> flurryMap = new HashMap<String,String>();
		String lang = Locale.getDefault().getISO3Country();
		flurryMap.put("Langage", lang);
		
		String user_id = usrId;
		
		FlurryAgent.setUserId(user_id);
		FlurryAgent.logEvent("upload_basic",flurryMap);
		
		FlurryAgent.onPageView();
		FlurryAgent.setReportLocation(false); 
		
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}
	
	@Override
	public void customonDestroy() {
		// Clears the root view's children when the activity is destroyed.
		FrameLayout parent_view = (FrameLayout) findViewById(R.id.parent_view);
		cleanupView(parent_view);
		parent_view.removeAllViews();
		parent_view.removeAllViewsInLayout();
		
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Preview bitmap that is shown in upload_img.
	 */
	private Bitmap setBitmap;
	
	private PopupWindow popUpSNS;
	/**
	 * Full-screen album picker. albumRun rebuilds it each time it is shown, and selectAlbum
	 * dismisses it.
	 */
	private PopupWindow popUpAlbum;
	private RelativeLayout sns_select_bottom;
	
	private RelativeLayout image_shadow;
	private RelativeLayout img_wrapper;
	
	// レイアウト構成物
	private View popupView;
	private RelativeLayout top;
	
	private RelativeLayout sns_select_btn;
	
	private RelativeLayout current_album;
	
	private RelativeLayout upload_detail;
	
	private RelativeLayout resolution;
	private TextView res_name;
	
	private RelativeLayout album_select;
	private TextView album_name;
	
	private ImageView upload_img;
	private ProgressBar progress;
	
	// SNSへアクセス用インスタンス
	private MixiConnect mixiConnect;
	private RRPhotoHandler rrPhotoHandler;
	private TwitterConnect mTwitterConnect;
	private Facebook mFacebookConnect;
	private Renren mRenrenConnect;
	private WeiboConnect mWeiboConnect;
	private Picasa mPicasaConnect;
	
	private SnsUtil tUtil;
	
	// アルバムデータ関連
	private ArrayList<SnsAlbumInfo> snsAlbumList;
	/**
	 * Raw result of the latest mixi getAlbum call. Its "body" entry holds the JSON that is parsed
	 * later.
	 */
	private Map<String, String> mixiAlbum;
	
	/**
	 * Runs on a worker thread after the album button is tapped. For Facebook and mixi it uses the
	 * in-memory list first, then the cached table rows, then a login or a network fetch. Picasa
	 * uses mixi_Statics.picasaAlbums or goes to GoogleAccountManager, and print mode only opens
	 * the popup.
	 */
	private Runnable albumtask = new Runnable() {
		public void run() {
			if(selectSnsid == NOMODE) {
				handler.post(new Runnable() {
					public void run() {
						waitDialog.dismiss();
						Toast.makeText(me, R.string.alert_sns_not_select, Toast.LENGTH_SHORT).show();
					}
				});
			}
			else {
				switch(selectSnsid) {
				case FACEBOOKMODE:
					// A non-empty list from earlier in this visit is shown without touching the
					// database.
					if(snsAlbumList != null && snsAlbumList.size() > 0) {
						handler.post(albumRun);
					}
					else {
						snsAlbumList = new ArrayList<SnsAlbumInfo>();
						// Cached Facebook albums are the rows with snsId '1', written by
						// facebookAlbumtask.
						String query = "select * from sns_album_table where snsId = '1';";
						Cursor cursor = db.rawQuery(query,null);
						if(cursor.moveToFirst()){
							do{
								String ID = cursor.getString(cursor.getColumnIndex("id"));
								String albumName = cursor.getString(cursor.getColumnIndex("albumName"));
								String albumUrl = cursor.getString(cursor.getColumnIndex("albumUrl"));
								
								SnsAlbumInfo info = new SnsAlbumInfo(ID, albumName, albumUrl);
								
								snsAlbumList.add(info);
							}
							while(!cursor.isClosed() && cursor.moveToNext() );
							handler.post(albumRun);
						}
						else if(!facebookOn && mFacebookConnect.getAccessToken() == null) {
							outhMode = 1;
							handler.post(new Runnable() {
								public void run() {
									waitDialog.dismiss();
									facebookConn();
								}
							});
						}
						else {
							facebookAlbumtask();
						}				
						cursor.close();	
					}
					break;
				case MIXIMODE:
					if(snsAlbumList != null && snsAlbumList.size() > 0) {
						handler.post(albumRun);
					}
					else {
						snsAlbumList = new ArrayList<SnsAlbumInfo>();
						// Cached mixi albums are stored with snsId '2', not with the mode value 3.
						String query = "select * from sns_album_table where snsId = '2';";
						Cursor cursor = db.rawQuery(query,null);
						if(cursor.moveToFirst()){
							do{
								String ID = cursor.getString(cursor.getColumnIndex("id"));
								String albumName = cursor.getString(cursor.getColumnIndex("albumName"));
								String albumUrl = cursor.getString(cursor.getColumnIndex("albumUrl"));
								
								SnsAlbumInfo info = new SnsAlbumInfo(ID, albumName, albumUrl);
								
								snsAlbumList.add(info);
							}
							while(!cursor.isClosed() && cursor.moveToNext());
							handler.post(albumRun);
					}
					else{
							isMixiConnect = mixiConnect.isExistRefreshToken()
											&& mixiConnect.isValidRefreshToken();
							if(!isMixiConnect){
								outhMode = 1;
								handler.post(new Runnable(){
									public void run() {
										waitDialog.dismiss();
										mixiConn();
									}
								});
							}
							else{
								// mixiAlbumtask runs synchronously on this worker thread and posts
								// albumRun itself. This extra dismiss queues after it.
								mixiAlbumtask(1, null);
								handler.post(new Runnable() {
									public void run() {
										waitDialog.dismiss();
									}
								});
							}
						}
						cursor.close();
					}
					break;
				case PICASAMODE:
					SharedPreferences pref = getSharedPreferences("USRINFO", Activity.MODE_PRIVATE);
					String token = pref.getString("GOOGLEACCOUNTTOKEN", "");
					String account = pref.getString("GOOGLEACCOUNT", "");
					
					// picasaAlbums is shared through mixi_Statics, so a list fetched on another
					// screen is reused. A non-null list, even an empty one, goes straight to the
					// popup.
					snsAlbumList = mixi_Statics.picasaAlbums;
					if(snsAlbumList != null) {
						handler.post(albumRun);
					}
					else {
						if(!account.equals("") && !token.equals("")) {
							Picasa picasa = new Picasa(token, account);
							
							// A null list from getAlbumList sends the user to the account manager.
							// The result comes back in onActivityResult under RESULT_PICASA.
							snsAlbumList = picasa.getAlbumList();
							if(snsAlbumList != null) {
								mixi_Statics.picasaAlbums = snsAlbumList;
								handler.post(albumRun);
							}
							else {
								Intent i = new Intent(me, GoogleAccountManager.class);
								startActivityForResult(i, RESULT_PICASA);
							}
						}
						else{
							// GoogleManagerへ飛ぶ
							Intent i = new Intent(me, GoogleAccountManager.class);
							startActivityForResult(i, RESULT_PICASA);
						}
					}
					break;
				case PRINTMODE:
					handler.post(albumRun);
					break;
				}
			}
		}
	};
	
	/**
	 * The popup's reload row runs this on a worker thread. It deletes the service's cached rows
	 * and fetches them again, so the next albumtask sees the fresh rows.
	 */
	private Runnable albumReloadTask = new Runnable() {
		public void run() {
			switch(selectSnsid) {
			case FACEBOOKMODE:
				// DBのfacebookを削除
				db.delete("sns_album_table", "snsId = 1", null);
				
				if(!facebookOn && mFacebookConnect.getAccessToken() == null) {
					outhMode = 1;
					handler.post(new Runnable() {
						public void run() {
							waitDialog.dismiss();
							facebookConn();
						}
					});
				} else {
					facebookAlbumtask();
				}
				
				break;
			case MIXIMODE:
				// DBのmixiを削除
				db.delete("sns_album_table", "snsId = 2", null);
				
				isMixiConnect = mixiConnect.isExistRefreshToken()
								&& mixiConnect.isValidRefreshToken();
				if(!isMixiConnect) {
					outhMode = 1;
					handler.post(new Runnable() {
						public void run() {
							waitDialog.dismiss();
							mixiConn();
						}
					});
				}
				else {
					mixiAlbumtask(1, null);
				}		
				break;
			case PICASAMODE :
				// The Picasa reload posts its work to the UI thread. With a connection it
				// refetches the list with the stored token and account and stores the result in
				// picasaAlbums; without one it shows net_err.
				handler.post(new Runnable() {
					public void run() {
						handler.post(new Runnable() {
							public void run() {
								
								handler.post(new Runnable() {
									public void run() {
										waitDialog.show();
									}
								});
								if (networkChk()) {
									waitDialog.dismiss();
									
									SharedPreferences pref = getSharedPreferences("USRINFO", Activity.MODE_PRIVATE);
									String token = pref.getString("GOOGLEACCOUNTTOKEN", "");
									String account = pref.getString("GOOGLEACCOUNT", "");
										
									Picasa picasa = new Picasa(token, account);
										
									snsAlbumList = picasa.getAlbumList();
									mixi_Statics.picasaAlbums = snsAlbumList;
									handler.post(albumRun);
								} else {
									net_err.show();
								}
							
							}
						});
					}
				});
				break;
			}
		}
	};
	
	/**
	 * Posted through handler because it builds and shows views. It fills the popup from
	 * snsAlbumList, anchors it under the top bar and then dismisses the spinner.
	 */
	private Runnable albumRun = new Runnable() {
		public void run() {
			popUpAlbum = new PopupWindow(me);
			if (popUpAlbum.isShowing()) {
				popUpAlbum.dismiss();
			} else {
				popUpAlbum = new PopupWindow(me);
	            popUpAlbum.setWindowLayoutMode(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	            popUpAlbum.setWidth(LayoutParams.FILL_PARENT);
	            popUpAlbum.setHeight(LayoutParams.FILL_PARENT);
	            
	            popUpAlbum.setFocusable(true);
	            popUpAlbum.setContentView(createPopUpWindowAlbum());
	            popUpAlbum.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_bg2));
	            
	            popUpAlbum.showAsDropDown(top);
			}
			
			waitDialog.dismiss();
		}
	};
	
	/**
	 * Recomputes each login flag from the live clients. Picasa counts as logged in when both a
	 * Google token and an account are stored. It then sends an empty message with what 0 to
	 * handler.
	 */
	private Runnable setUserInfo = new Runnable() {
		public void run() {
			if(mFacebookConnect.getAccessToken() != null) {
				facebookOn = true;
			}
			isMixiConnect = mixiConnect.isExistRefreshToken() && mixiConnect.isValidRefreshToken();
			if(isMixiConnect) {
				mixiOn = true;
			}
			if(mTwitterConnect.isExistAccessToken()) {
				twitterOn = true;
			}
			if(mRenrenConnect.isSessionKeyValid()) {
				renrenOn =  true;
			}
			if(mWeiboConnect.isExistAccessToken()) {
				weiboOn = true;
			}
			SharedPreferences pref = getSharedPreferences("USRINFO", Activity.MODE_PRIVATE);
			String token = pref.getString("GOOGLEACCOUNTTOKEN", "");
			String account = pref.getString("GOOGLEACCOUNT", "");
			if(!token.equals("") && !account.equals("")) {
				picasaOn = true;
			}
			handler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Switching service always drops the current album, in the fields and the list, but leaves the
	 * stored ALBUM* keys alone. onResume ignores those keys through the ALBUMTOSNS check when the
	 * mode differs.
	 */
	public void selectSns(SnsInfo info) {
		if(popUpSNS.isShowing()) {
			popUpSNS.dismiss();
		}
		albumId = "";
		albumName = "";
		albumUrl = "";
		snsAlbumList = new ArrayList<SnsAlbumInfo>();
		current_album.setVisibility(View.GONE);
		album_name.setText("");
		
		if(print_area.getVisibility() == View.VISIBLE) {
			print_area.setVisibility(View.GONE);
		}
		
		// Each case hides the other services' areas, shows its own, sets whether album_select
		// appears, and commits SNSMODE so a later launch restores the choice.
		switch(info.snsId) {
		case FACEBOOKMODE:
			if(twitter_area.getVisibility() == View.VISIBLE) {
				twitter_area.setVisibility(View.GONE);
			}
			if(mixi_area.getVisibility() == View.VISIBLE) {
				mixi_area.setVisibility(View.GONE);
			}
			if(renren_area.getVisibility() == View.VISIBLE) {
				renren_area.setVisibility(View.GONE);
			}
			if(weibo_area.getVisibility() == View.VISIBLE) {
				weibo_area.setVisibility(View.GONE);
			}
			if(picasa_area.getVisibility() == View.VISIBLE) {
				picasa_area.setVisibility(View.GONE);
			}
			facebook_area.setVisibility(View.VISIBLE);
			album_select.setVisibility(View.VISIBLE);
			album_select.setPadding(0,0,0,0);
			upload_detail.setVisibility(View.VISIBLE);
			selectSnsid = FACEBOOKMODE;
			edit.putInt("SNSMODE", FACEBOOKMODE).commit();
			break;
		case TWITTERMODE:
			if(facebook_area.getVisibility() == View.VISIBLE) {
				facebook_area.setVisibility(View.GONE);
			}
			if(mixi_area.getVisibility() == View.VISIBLE) {
				mixi_area.setVisibility(View.GONE);
			}
			if(renren_area.getVisibility() == View.VISIBLE) {
				renren_area.setVisibility(View.GONE);
			}
			if(weibo_area.getVisibility() == View.VISIBLE) {
				weibo_area.setVisibility(View.GONE);
			}
			if(picasa_area.getVisibility() == View.VISIBLE) {
				picasa_area.setVisibility(View.GONE);
			}
			album_select.setVisibility(View.GONE);
			album_select.setPadding(-300,0,300,0);
			twitter_area.setVisibility(View.VISIBLE);
			upload_detail.setVisibility(View.VISIBLE);
			selectSnsid = TWITTERMODE;
			edit.putInt("SNSMODE", TWITTERMODE).commit();
			break;
		case MIXIMODE:
			if(facebook_area.getVisibility() == View.VISIBLE) {
				facebook_area.setVisibility(View.GONE);
			}
			if(twitter_area.getVisibility() == View.VISIBLE) {
				twitter_area.setVisibility(View.GONE);
			}
			if(renren_area.getVisibility() == View.VISIBLE) {
				renren_area.setVisibility(View.GONE);
			}
			if(weibo_area.getVisibility() == View.VISIBLE) {
				weibo_area.setVisibility(View.GONE);
			}
			if(picasa_area.getVisibility() == View.VISIBLE) {
				picasa_area.setVisibility(View.GONE);
			}
			mixi_area.setVisibility(View.VISIBLE);
			album_select.setVisibility(View.VISIBLE);
			album_select.setPadding(0,0,0,0);
			upload_detail.setVisibility(View.VISIBLE);
			selectSnsid = MIXIMODE;
			edit.putInt("SNSMODE", MIXIMODE).commit();
			break;
		case RRMODE:
			if(facebook_area.getVisibility() == View.VISIBLE) {
				facebook_area.setVisibility(View.GONE);
			}
			if(twitter_area.getVisibility() == View.VISIBLE) {
				twitter_area.setVisibility(View.GONE);
			}
			if(mixi_area.getVisibility() == View.VISIBLE) {
				mixi_area.setVisibility(View.GONE);
			}
			if(weibo_area.getVisibility() == View.VISIBLE) {
				weibo_area.setVisibility(View.GONE);
			}
			if(picasa_area.getVisibility() == View.VISIBLE) {
				picasa_area.setVisibility(View.GONE);
			}
			album_select.setVisibility(View.GONE);
			album_select.setPadding(-300,0,300,0);
			upload_detail.setVisibility(View.VISIBLE);
			renren_area.setVisibility(View.VISIBLE);
			selectSnsid = RRMODE;
			edit.putInt("SNSMODE", RRMODE).commit();
			break;
		case WBMODE:
			if(facebook_area.getVisibility() == View.VISIBLE) {
				facebook_area.setVisibility(View.GONE);
			}
			if(twitter_area.getVisibility() == View.VISIBLE) {
				twitter_area.setVisibility(View.GONE);
			}
			if(mixi_area.getVisibility() == View.VISIBLE) {
				mixi_area.setVisibility(View.GONE);
			}
			if(renren_area.getVisibility() == View.VISIBLE) {
				renren_area.setVisibility(View.GONE);
			}
			album_select.setVisibility(View.GONE);
			album_select.setPadding(-300,0,300,0);
			upload_detail.setVisibility(View.VISIBLE);
			weibo_area.setVisibility(View.VISIBLE);
			selectSnsid = WBMODE;
			edit.putInt("SNSMODE", WBMODE).commit();
			break;
		case PICASAMODE:
			if(facebook_area.getVisibility() == View.VISIBLE) {
				facebook_area.setVisibility(View.GONE);
			}
			if(twitter_area.getVisibility() == View.VISIBLE) {
				twitter_area.setVisibility(View.GONE);
			}
			if(mixi_area.getVisibility() == View.VISIBLE) {
				mixi_area.setVisibility(View.GONE);
			}
			if(renren_area.getVisibility() == View.VISIBLE) {
				renren_area.setVisibility(View.GONE);
			}
			if(weibo_area.getVisibility() == View.VISIBLE) {
				weibo_area.setVisibility(View.GONE);
			}
			picasa_area.setVisibility(View.VISIBLE);
			album_select.setVisibility(View.VISIBLE);
			album_select.setPadding(0,0,0,0);
			upload_detail.setVisibility(View.GONE);
			selectSnsid = PICASAMODE;
			edit.putInt("SNSMODE", PICASAMODE).commit();
			break;
		case PRINTMODE:
			if(facebook_area.getVisibility() == View.VISIBLE) {
				facebook_area.setVisibility(View.GONE);
			}
			if(twitter_area.getVisibility() == View.VISIBLE) {
				twitter_area.setVisibility(View.GONE);
			}
			if(mixi_area.getVisibility() == View.VISIBLE) {
				mixi_area.setVisibility(View.GONE);
			}
			if(renren_area.getVisibility() == View.VISIBLE) {
				renren_area.setVisibility(View.GONE);
			}
			if(weibo_area.getVisibility() == View.VISIBLE) {
				weibo_area.setVisibility(View.GONE);
			}
			if(picasa_area.getVisibility() == View.VISIBLE) {
				picasa_area.setVisibility(View.GONE);
			}
			RelativeLayout resolution = (RelativeLayout) findViewById(R.id.resolution);
			resolution.setVisibility(View.GONE);
			RelativeLayout sns_select_btn = (RelativeLayout) findViewById(R.id.sns_select_btn);
			sns_select_btn.setVisibility(View.GONE);
			picasa_area.setVisibility(View.VISIBLE);
			album_select.setVisibility(View.GONE);
			upload_detail.setVisibility(View.GONE);
			selectSnsid = PICASAMODE;
			edit.putInt("SNSMODE", PICASAMODE).commit();
			break;
		}
	}
	
	/**
	 * Called with the tapped popup row. The three fixed ids clear the album, open album creation
	 * or start a reload. Any other id becomes the current album.
	 */
	public void selectAlbum(SnsAlbumInfo info) {
		if(popUpAlbum.isShowing()) {
			popUpAlbum.dismiss();
		}
		
		// Clearing only affects this visit. The stored ALBUM* keys keep the earlier album.
		if(NOALBUMID.equals(info.album_id)) {
			albumName = "";
			albumId = "";
			albumUrl = "";
			album_name.setText(albumName);
		}
		else if(NEWALBUMID.equals(info.album_id)) {
			// Album creation is handled by mixi_Device_NewUpAlbum, which gets the current mode.
			Intent i = new Intent(me, mixi_Device_NewUpAlbum.class);
			i.putExtra("SNSMODE", selectSnsid);
			startActivity(i);
		}
		else if(ALBUMRELOADID.equals(info.album_id)) {
			waitDialog.show();
			new Thread(albumReloadTask).start();
		}
		else {
			albumName = info.name;
			albumId = info.album_id;
			albumUrl = info.albumUrl;
			if(current_album.getVisibility() == View.GONE) {
				current_album.setVisibility(View.VISIBLE);
			}
			album_name.setText(albumName);
			// ALBUMTOSNS is stored together with the album, so onResume restores the album only
			// while the same mode is selected.
			edit.putString("ALBUMID", albumId)
				.putString("ALBUMNAME", albumName)
				.putString("ALBUMURL", albumUrl)
				.putInt("ALBUMTOSNS", selectSnsid)
				.commit();
		}
	}
	
	/**
	 * Asks for confirmation. OK shows the spinner and runs sendCheck on the UI thread, and cancel
	 * does nothing.
	 */
	public void upload() {
		alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.photo_dialog_title));
		alert.setMessage(getString(R.string.photo_dialog_message));
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				waitDialog.show();
				sendCheck();
			}
		});
		alert.setNegativeButton("cancel", null);
		alert.setCancelable(false);
		alert.create().show();
	}
	
	/**
	 * If the image list is empty it is rebuilt from check_list with no bitmap, an empty title,
	 * rotation 0 and the stored date. The chosen mode then decides between starting the upload
	 * activity, checking the album first, or logging in.
	 */
	public void sendCheck() {
		if(mixi_Statics.imgCmtList == null || mixi_Statics.imgCmtList.size() == 0) {
			ArrayList<ImgCmtInfo> list = new ArrayList<ImgCmtInfo>();
			for(AlbumPhotoInfo info : mixi_Statics.check_list) {
				ImgCmtInfo data = new ImgCmtInfo(info.ID, null, "", 0, info.date);
				list.add(data);
			}
			mixi_Statics.imgCmtList = list;
		}
		
		switch(selectSnsid) {
		case FACEBOOKMODE:
			// With a login in place, a list fetched in this visit (fbReloadFlg) is trusted.
			// Otherwise facebookAlbumchk confirms on a worker thread that the album still exists.
			if(facebookOn || mFacebookConnect.getAccessToken() != null) {
				if(fbReloadFlg) {
					finish();
					Intent intent = new Intent(me, UploadFacebookActivity.class);
					intent.putExtra("ALBUMID", albumId);
					intent.putExtra("ALBUMURL", albumUrl);
					intent.putExtra("SECRETFLG", secretFlg);
					intent.putExtra("RESMODE", resMode);
					intent.putExtra("album_id", table_id);
					
					// The local album context is also stored on the application object before the
					// upload activity starts.
					PiqupApplication piqupApp = getPiqupApplication();
					piqupApp.setAlbumId(table_id);
					piqupApp.setAlbumTag(albumTag);
					piqupApp.setAlbumSecret(secret);
					
					startActivity(intent);
				}
				else {
					new Thread(new Runnable() {
						public void run() {
							facebookAlbumchk();
						}
					}).start();
				}
			}
			else {
				// outhMode 2 makes the login callback continue to the upload and not to album
				// listing.
				outhMode = 2;
				facebookConn();
			}
			break;
		case TWITTERMODE:
			if(twitterOn || mTwitterConnect.isExistAccessToken()) {
				finish();
				Intent intent = new Intent(me, UploadTwitterActivity.class);
				intent.putExtra("SECRETFLG", secretFlg);
				intent.putExtra("RESMODE", resMode);
				intent.putExtra("album_id", table_id);
				
				PiqupApplication piqupApp = getPiqupApplication();
				piqupApp.setAlbumId(table_id);
				piqupApp.setAlbumTag(albumTag);
				piqupApp.setAlbumSecret(secret);
				
				startActivity(intent);
			}
			else {
				twitterConn();
			}
			break;
		case MIXIMODE:
			// The token check is repeated only when no login has been seen yet in this visit.
			if(!mixiOn) {
				isMixiConnect = mixiConnect.isExistRefreshToken() && mixiConnect.isValidRefreshToken();
			}
			if(mixiOn || isMixiConnect) {
				// mxReloadFlg means the album list was fetched in this visit. Otherwise
				// mixiAlbumtask mode 2 asks mixi for the stored album before the upload.
				if(mxReloadFlg) {
					finish();
					Intent intent = new Intent(me, UploadMixiActivity.class);
					intent.putExtra("ALBUMID", albumId);
					intent.putExtra("ALBUMURL", albumUrl);
					intent.putExtra("SECRETFLG", secretFlg);
					intent.putExtra("RESMODE", resMode);
					intent.putExtra("album_id", table_id);
					
					PiqupApplication piqupApp = getPiqupApplication();
					piqupApp.setAlbumId(table_id);
					piqupApp.setAlbumTag(albumTag);
					piqupApp.setAlbumSecret(secret);
					
					startActivity(intent);
				}
				else {
					new Thread(new Runnable() {
						public void run() {
							mixiAlbumtask(2, albumId);
						}
					}).start();
				}
			}
			else {
				outhMode = 2;
				mixiConn();
			}
			break;
		case RRMODE:
			// Renren and Weibo need no album, so a valid session goes straight to the upload.
			if(renrenOn || mRenrenConnect.isSessionKeyValid()) {
				finish();
				Intent intent = new Intent(me, UploadRenrenActivity.class);
				intent.putExtra("SECRETFLG", secretFlg);
				intent.putExtra("RESMODE", resMode);
				intent.putExtra("album_id", table_id);
				
				startActivity(intent);
			}
			else {
				renrenConn();
			}
			break;
		case WBMODE:
			if(weiboOn || mWeiboConnect.isExistAccessToken()) {
				finish();
				Intent intent = new Intent(me, UploadWeiboActivity.class);
				intent.putExtra("SECRETFLG", secretFlg);
				intent.putExtra("RESMODE", resMode);
				intent.putExtra("album_id", table_id);
				
				startActivity(intent);
			}
			else {
				weiboConn();
			}
			break;
		case PICASAMODE:
			// Picasa starts the upload without a login or album check here.
			finish();
			Intent intent = new Intent(me, UploadPicasaActivity.class);
			intent.putExtra("ALBUMID", albumId);
			intent.putExtra("ALBUMURL", albumUrl);
			intent.putExtra("SECRETFLG", secretFlg);
			// Picasa receives 2^(resMode+1) instead of the index: max 0 gives 2, high 1 gives 4,
			// middle 2 gives 8 and low 3 gives 16.
			intent.putExtra("RESMODE", (int)Math.pow(2, resMode + 1));
			intent.putExtra("album_id", table_id);
			
			PiqupApplication piqupApp = getPiqupApplication();
			piqupApp.setAlbumId(table_id);
			piqupApp.setAlbumTag(albumTag);
			piqupApp.setAlbumSecret(secret);
			
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Dialog id 0 gives a spinner with the progress_content text and id 1 gives one with
	 * photo_upload. Any other id returns whatever the superclass builds.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		
		if(id == 0) {
			ProgressDialog waitDialog = new ProgressDialog(me);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setMessage(getString(R.string.progress_content));
			dialog = waitDialog;
		}
		else if(id== 1) {
			ProgressDialog waitDialog = new ProgressDialog(me);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setMessage(getString(R.string.photo_upload));
			dialog = waitDialog;
		}
		
		return dialog;
	}
	
	/**
	 * Builds the service picker with Facebook, Twitter, mixi and Google rows, each followed by a
	 * divider image. The SnsInfo ids match the mode constants that selectSns switches on.
	 */
	private View createPopUpWindowSns() {
		popupView = (RelativeLayout)getLayoutInflater().inflate(R.layout.listitem16, null);
		
		// fbItem
		LinearLayout sns = (LinearLayout)popupView.findViewById(R.id.sns);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						
		SnsInfo info = new SnsInfo(1, "facebook");
		SnsListItem item = new SnsListItem(me);
		item.setActivity(this);
		item.setData(info);
		sns.addView(item);
		
		ImageView border = new ImageView(me);
		border.setLayoutParams(params);
		border.setBackgroundResource(R.drawable.setting_line);
		sns.addView(border);
		
		// twItem
		SnsInfo info1 = new SnsInfo(2, "Twitter");
		SnsListItem item1 = new SnsListItem(me);
		item1.setActivity(this);
		item1.setData(info1);
		sns.addView(item1);

		ImageView border1 = new ImageView(me);
		border1.setLayoutParams(params);
		border1.setBackgroundResource(R.drawable.setting_line);
		sns.addView(border1);

		// mixiItem
		SnsInfo info2 = new SnsInfo(3, "mixi");
		SnsListItem item2 = new SnsListItem(me);
		item2.setActivity(this);
		item2.setData(info2);
		sns.addView(item2);
		
		ImageView border2 = new ImageView(me);
		border2.setLayoutParams(params);
		border2.setBackgroundResource(R.drawable.setting_line);
		sns.addView(border2);
		
		// PICASAItem
		SnsInfo info3 = new SnsInfo(8, "google");
		SnsListItem item3 = new SnsListItem(me);
		item3.setActivity(this);
		item3.setData(info3);
		sns.addView(item3);
		
		ImageView border3 = new ImageView(me);
		border3.setLayoutParams(params);
		border3.setBackgroundResource(R.drawable.setting_line);
		sns.addView(border3);        
		
		return popupView;
	}
     
	/**
	 * Builds the album picker: a back button, then the three fixed rows drawn in the date colour,
	 * then one row per snsAlbumList entry, each followed by a divider. With two albums the list
	 * gets 5 rows and 5 dividers, 10 children in all.
	 */
	private View createPopUpWindowAlbum() {
		popupView = (LinearLayout)getLayoutInflater().inflate(R.layout.listitem18, null);
		LinearLayout album = (LinearLayout)popupView.findViewById(R.id.album);
		
		LinearLayout back_btn = (LinearLayout)popupView.findViewById(R.id.back_btn);
		DisplayParam.reSizeDensity(me, back_btn, R.drawable.back_small_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popUpAlbum.dismiss();
			}
		});
		
		// 選択無し項目設定
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		SnsAlbumInfo info = new SnsAlbumInfo(NOALBUMID, getString(R.string.not_album_select), "");
		SnsAlbumListItem item = new SnsAlbumListItem(me);
		item.setActivity(this);
		item.setData(info);
		item.album_text.setTextColor(getResources().getColor(R.color.date));
		album.addView(item);
		
		ImageView border = new ImageView(me);
		border.setLayoutParams(params);
		border.setBackgroundResource(R.drawable.setting_line);
		album.addView(border);
		
		// 新規作成項目設定
		SnsAlbumInfo info1 = new SnsAlbumInfo(NEWALBUMID, getString(R.string.sns_new_album), "");
		SnsAlbumListItem item1 = new SnsAlbumListItem(me);
		item1.setActivity(this);
		item1.setData(info1);
		item1.album_text.setTextColor(getResources().getColor(R.color.date));
		album.addView(item1);
		
		ImageView border1 = new ImageView(me);
		border1.setLayoutParams(params);
		border1.setBackgroundResource(R.drawable.setting_line);
		album.addView(border1);
		
		// アルバムリロード項目設定
		SnsAlbumInfo info2 = new SnsAlbumInfo(ALBUMRELOADID, getString(R.string.sns_album_reload), "");
		SnsAlbumListItem item2 = new SnsAlbumListItem(me);
		item2.setActivity(this);
		item2.setData(info2);
		item2.album_text.setTextColor(getResources().getColor(R.color.date));
		album.addView(item2);
		
		ImageView border2 = new ImageView(me);
		border2.setLayoutParams(params);
		border2.setBackgroundResource(R.drawable.setting_line);
		album.addView(border2);
		
		for(SnsAlbumInfo data : snsAlbumList) {
			SnsAlbumInfo info3 = new SnsAlbumInfo(data.album_id, data.name, data.albumUrl);
			SnsAlbumListItem item3 = new SnsAlbumListItem(me);
			item3.setActivity(this);
			item3.setData(info3);
			album.addView(item3);
			
			ImageView border3 = new ImageView(me);
			border3.setLayoutParams(params);
			border3.setBackgroundResource(R.drawable.setting_line);
			album.addView(border3);
		}
		return popupView;
	}
		
	private Toast net_err;
	
	/**
	 * True only when an active network exists and reports itself connected. No active network
	 * gives false.
	 */
	private boolean networkChk() {
		ConnectivityManager cm = (ConnectivityManager)me.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null)? ni.isConnected() : false;
	}
	
	/**
	 * Checks the connection, then opens the mixi login. On success the mixi id is fetched, the
	 * first-use marker is handled and outhMode picks the next step. Cancel and errors do nothing,
	 * which leaves the screen as it is with the spinner already dismissed.
	 */
	private void mixiConn() {
		if(waitDialog.isShowing()) waitDialog.dismiss();
		if(networkChk()){
			mixiConnect.authorize(this, getString(R.string.mixi_use_function), new MixiConnect.DialogListener() {
				public void onComplete(Bundle values) {
					tUtil.getMixiId(mixiConnect);
					mixiOn = true;
					
					// Marker index 2 is mx.txt. The first successful login on this storage writes
					// it and posts the first-use voice.
					if(!snsCfgFileRead(2)) {
						snsCfgFileWrite(2);
						firstUseMX();
					}
					
					switch(outhMode) {
					case 1:
						// mixiAlbumtask sleeps and calls getAlbum synchronously, so it runs on its
						// own thread.
						new Thread(new Runnable() {
							public void run() {
								mixiAlbumtask(1,null);
							}		
						}).start();	
						break;
					case 2:
						
						if(mxReloadFlg) {
							finish();
							Intent intent = new Intent(me, UploadMixiActivity.class);
							intent.putExtra("ALBUMID", albumId);
							intent.putExtra("ALBUMURL", albumUrl);
							intent.putExtra("SECRETFLG", secretFlg);
							intent.putExtra("RESMODE", resMode);
							intent.putExtra("album_id", table_id);

							PiqupApplication piqupApp = getPiqupApplication();
							piqupApp.setAlbumId(table_id);
							piqupApp.setAlbumTag(albumTag);
							piqupApp.setAlbumSecret(secret);
							startActivity(intent);
						}
						
						else{
							new Thread(new Runnable() {
								public void run() {
									mixiAlbumtask(2,albumId);
								}
							}).start();
						}
						break;
					}
				}

				public void onCancel() {
					
				}
				
				public void onError(MixiConnectDialogError e) {
					
				}
				
				public void onMixiConnectError(MixiConnectError error) {
					
				}
				
			});
		}
		else {
			net_err.show();
		}
	}
	
	/**
	 * Facebook login with the listed permissions. The result returns through onActivityResult,
	 * which forwards every request code other than RESULT_PICASA to authorizeCallback. Success
	 * follows the same outhMode branches as mixi.
	 */
	private void facebookConn() {
		if(waitDialog.isShowing()) waitDialog.dismiss();
		if(networkChk()){
			mFacebookConnect.authorize(this, 
					new String[] {"user_about_me",
					"user_likes",
					"user_photo_video_tags",
					"user_photos",
					"friends_photo_video_tags",
					"friends_photos",
					"photo_upload",
					"publish_stream", 
					"read_stream",
					"share_item",
					"status_update",
					"offline_access"}, -1, new Facebook.DialogListener() {

				public void onComplete(Bundle values) {
					facebookOn = true;
					tUtil.getUser(mFacebookConnect);
					
					// Marker index 0 is fb.txt.
					if(!snsCfgFileRead(0)) {
						snsCfgFileWrite(0);
						firstUseFB();
					}
					switch(outhMode) {
					case 1:
						new Thread(new Runnable() {
							public void run() {
								facebookAlbumtask();
							}
						}).start();
						break;
					case 2:
							if(fbReloadFlg) {
							finish();
							Intent intent = new Intent(me, UploadFacebookActivity.class);
								intent.putExtra("ALBUMID", albumId);
								intent.putExtra("ALBUMURL", albumUrl);
								intent.putExtra("SECRETFLG", secretFlg);
								intent.putExtra("RESMODE", resMode);
								intent.putExtra("album_id", table_id);
								
								PiqupApplication piqupApp = getPiqupApplication();
								piqupApp.setAlbumId(table_id);
								piqupApp.setAlbumTag(albumTag);
								piqupApp.setAlbumSecret(secret);
	
								startActivity(intent);
							}
							else {
								new Thread(new Runnable() {
									public void run() {
										facebookAlbumchk();
									}
								}).start();
							}
							
							break;
					}
				}

				public void onFacebookError(FacebookError e) {
					
				}

				public void onError(DialogError e) {
					
				}

				public void onCancel() {
					
				}
			});
		}
		else {
			net_err.show();
		}
	}
	
	/**
	 * The stored token is cleared and the singleton is configured again before authorize, so each
	 * call starts a new login. Success goes straight to the Twitter upload because Twitter uses no
	 * album.
	 */
	private void twitterConn() {
		if(waitDialog.isShowing()) waitDialog.dismiss();
		if(networkChk()){
			mTwitterConnect.clearToken();
			mTwitterConnect = TwitterConnect.getInstance();
			
			// 取得したBasicデータをセット
			HashMap<String,String> twitterConfig = tUtil.getAPIInfo(3);

			mTwitterConnect.setBasicInfo(twitterConfig.get("appId"),
					 					 twitterConfig.get("appName"),
										 twitterConfig.get("consumerKey"),
										 twitterConfig.get("consumerSecret"));
			mTwitterConnect.setContext(this);
			
			mTwitterConnect.authorize(this, new com.cf.twitter.android.TwitterConnect.DialogListener() {
				
				public void onTwitterError(TwitterError error) {
					
				}
				
				public void onError(TwitterDialogError e) {
					
				}
				
				public void onComplete(Bundle values) {
					twitterOn = true;
					
					// Marker index 1 is tw.txt.
					if(!snsCfgFileRead(1)) {
						snsCfgFileWrite(1);
						firstUseTW();
					}
					
					finish();
					Intent intent = new Intent(me, UploadTwitterActivity.class);
					intent.putExtra("SECRETFLG", secretFlg);
					intent.putExtra("RESMODE", resMode);
					intent.putExtra("album_id", table_id);
					
					PiqupApplication piqupApp = getPiqupApplication();
					piqupApp.setAlbumId(table_id);
					piqupApp.setAlbumTag(albumTag);
					piqupApp.setAlbumSecret(secret);
					
					startActivity(intent);
				}
				
				public void onCancel() {
					
				}
			});
		}
		else {
			net_err.show();
		}
	}
	
	/**
	 * Renren login with a fixed permission list. No network check happens here, and any exception
	 * from authorize is caught and dropped.
	 */
	private void renrenConn() {
		if(waitDialog.isShowing()) waitDialog.dismiss();
	
			try {
				String[] permissions = new String[] { "photo_upload", "read_user_photo", "publish_comment","publish_feed", "status_update", "operate_like", "read_user_album"};
	
	            mRenrenConnect.authorize(this, permissions, new RenrenAuthListener() {
	                
	                public void onRenrenAuthError(RenrenAuthError renrenAuthError) {

	                }
	          
	          
	                public void onComplete(Bundle values) {
	                	
	                	finish();
						Intent intent = new Intent(me, UploadRenrenActivity.class);
						intent.putExtra("SECRETFLG", secretFlg);
						intent.putExtra("RESMODE", resMode);
						intent.putExtra("album_id", table_id);
						
						startActivity(intent);
	                }
		    
	                public void onCancelLogin() {

	                }
		    
	                public void onCancelAuth(Bundle arg0) {
	                	
	                }
				
	             });
	            
			}catch(Exception ex) {
				ex.getStackTrace();
			}
	}
	
	/**
	 * Like twitterConn, it clears the token and reconfigures the client from getAPIInfo(5) before
	 * the login. Success starts the Weibo upload. There is no network check and no first-use post.
	 */
	private void weiboConn() {
		if(waitDialog.isShowing()) waitDialog.dismiss();
		
			mWeiboConnect.clearToken();
			mWeiboConnect = WeiboConnect.getInstance();
			
			// 取得したBasicデータをセット
			HashMap<String,String> weiboConfig = tUtil.getAPIInfo(5);

			mWeiboConnect.setBasicInfo(weiboConfig.get("appId"),
					                   weiboConfig.get("appName"),
									   weiboConfig.get("consumerKey"),
									   weiboConfig.get("consumerSecret"));
			mWeiboConnect.setContext(this);
			
			mWeiboConnect.authorize(this, new com.cf.weibo.android.WeiboConnect.WeiboDialogListener() {
				
				public void onWeiboError(WeiboError e) {
					
				}
				
				public void onError(WeiboDialogError e) {
					
				}
				
				public void onComplete(Bundle values) {
					finish();
					Intent intent = new Intent(me, UploadWeiboActivity.class);
					intent.putExtra("SECRETFLG", secretFlg);
					intent.putExtra("RESMODE", resMode);
					intent.putExtra("album_id", table_id);
					
					startActivity(intent);
				}
				
				public void onCancel() {
					
				}
			});
	}
	
	/**
	 * Sets fbReloadFlg, then asynchronously requests me/albums. Each album id is the owner's
	 * "from" id, an underscore and the fourth piece of its link split on "=": owner 7 with link
	 * a=b=c=42 gives 7_42. Each album is added to snsAlbumList and cached with snsId "1" before
	 * albumRun is posted.
	 */
	private void facebookAlbumtask() {
		fbReloadFlg = true;
				// The spinner is shown through handler because this method is called from worker
				// threads as well.
				handler.post(new Runnable() {
					public void run() {
						waitDialog.show();
					}
				});
				
				AsyncFacebookRunner fb = new AsyncFacebookRunner(mFacebookConnect);
				
				final Bundle params = new Bundle();
				fb.request("me/albums", params, "GET", new AsyncFacebookRunner.RequestListener() {

					public void onComplete(String response, Object state) {
						try {
							snsAlbumList = new ArrayList<SnsAlbumInfo>();
							JSONObject jsonObj = new JSONObject(response);
							JSONArray data = jsonObj.getJSONArray("data");
							for(int i=0; i < data.length(); i++) {
								JSONObject album = data.getJSONObject(i);
								
								JSONObject from = album.getJSONObject("from");
								String id_1 = from.getString("id");
								
								String link = album.getString("link");
								// The popup and the cache store a shortened form of the album link
								// made by SnsUtil.shortUrlget.
								String shortUrl = SnsUtil.shortUrlget(link);
								String [] id_2 = link.split("=");
								String id = id_1 + "_" + id_2[3];
								String name = album.getString("name");
								
								SnsAlbumInfo info = new SnsAlbumInfo(id, name, shortUrl);
								
								snsAlbumList.add(info);
								
								// DB登録
								ContentValues values = new ContentValues();
								values.put("id", id);
								values.put("snsId", "1");
								values.put("albumName", name);
								values.put("albumUrl", shortUrl);
								
								db.insert("sns_album_table",null,values);
								
							}
							handler.post(albumRun);
							
						} catch (JSONException e) {
							// Rows inserted before a JSON error stay cached, but the popup is not
							// shown and error_al_toast appears instead.
							handler.post(new Runnable() {
								public void run() {
									waitDialog.dismiss();
									Toast.makeText(me, getString(R.string.error_al_toast), Toast.LENGTH_LONG).show();
								}
							});
							e.printStackTrace();
						}
					}

					public void onIOException(IOException e, Object state) {
						handler.post(new Runnable() {
							public void run() {
								waitDialog.dismiss();
								Toast.makeText(me, getString(R.string.error_al_toast), Toast.LENGTH_LONG).show();
							}
						});
					}

					public void onFileNotFoundException(FileNotFoundException e,
							Object state) {
						handler.post(new Runnable() {
							public void run() {
								waitDialog.dismiss();
								Toast.makeText(me, getString(R.string.error_al_toast), Toast.LENGTH_LONG).show();
							}
						});
					}
					
					public void onMalformedURLException(MalformedURLException e,
							Object state) {
						handler.post(new Runnable() {
							public void run() {
								waitDialog.dismiss();
								Toast.makeText(me, getString(R.string.error_al_toast), Toast.LENGTH_LONG).show();
							}
						});
					}

					public void onFacebookError(FacebookError e, Object state) {
						handler.post(new Runnable() {
							public void run() {
								waitDialog.dismiss();
								Toast.makeText(me, getString(R.string.error_al_toast), Toast.LENGTH_LONG).show();
							}
						});				
					}

					public void onTimeOutException(
							SocketTimeoutException e, Object state) {
						handler.post(new Runnable() {
							public void run() {
								waitDialog.dismiss();
								Toast.makeText(me, getString(R.string.error_al_toast), Toast.LENGTH_LONG).show();
							}
						});					
					}
				}, null);

	}
	
	/**
	 * Downloads the Facebook album list again and builds ids the same way as facebookAlbumtask,
	 * only to find the stored albumId. A match starts the upload, and no match shows
	 * sns_album_lost. Request failures only dismiss the spinner.
	 */
	private void facebookAlbumchk() {
		// 選択アルバムチェック
		
				handler.post(new Runnable() {
					public void run() {
						waitDialog.show();
						
					}
				});
				
				AsyncFacebookRunner fb = new AsyncFacebookRunner(mFacebookConnect);

				final Bundle params = new Bundle();
				fb.request("me/albums", params, "GET", new AsyncFacebookRunner.RequestListener() {
					public void onComplete(String response, Object state) {
						try {
							// The list is emptied and not refilled here, so the next album tap
							// fetches again.
							snsAlbumList = new ArrayList<SnsAlbumInfo>();
							JSONObject jsonObj = new JSONObject(response);
							JSONArray data = jsonObj.getJSONArray("data");
							
							boolean chkResult = false;
							
							for(int i=0; i < data.length(); i++) {
								JSONObject album = data.getJSONObject(i);
								
								JSONObject from = album.getJSONObject("from");
								String id_1 = from.getString("id");
								
								String link = album.getString("link");
								String [] id_2 = link.split("=");
								String id = id_1 + "_" + id_2[3];
								
								if(albumId.equals(id)) {
									chkResult = true;
									break;
								}
								else {
									continue;
								}
							}
					
							if(chkResult) {
								finish();
								Intent intent = new Intent(me, UploadFacebookActivity.class);
								intent.putExtra("ALBUMID", albumId);
								intent.putExtra("ALBUMURL", albumUrl);
								intent.putExtra("SECRETFLG", secretFlg);
								intent.putExtra("RESMODE", resMode);
								intent.putExtra("album_id", table_id);
								
								PiqupApplication piqupApp = getPiqupApplication();
								piqupApp.setAlbumId(table_id);
								piqupApp.setAlbumTag(albumTag);
								piqupApp.setAlbumSecret(secret);
								
								startActivity(intent);
							}
							else {
								handler.post(new Runnable() {
									public void run() {
									if(waitDialog.isShowing()) waitDialog.dismiss();
										Toast.makeText(me, R.string.sns_album_lost, Toast.LENGTH_SHORT).show();
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.post(new Runnable() {
								public void run() {
									if(waitDialog.isShowing()) waitDialog.dismiss();									
								}
							});
						}

					}

					public void onIOException(IOException e, Object state) {
						handler.post(new Runnable() {
							public void run() {
								if(waitDialog.isShowing()) waitDialog.dismiss();
							}
						});
					}

					public void onFileNotFoundException(FileNotFoundException e,
							Object state) {
						handler.post(new Runnable() {
							public void run() {
								if(waitDialog.isShowing()) waitDialog.dismiss();
							}
						});
					}
					
					public void onMalformedURLException(MalformedURLException e,
							Object state) {
						handler.post(new Runnable() {
							public void run() {
								if(waitDialog.isShowing()) waitDialog.dismiss();
							}
						});
					}

					public void onFacebookError(FacebookError e, Object state) {
						handler.post(new Runnable() {
							public void run() {
								if(waitDialog.isShowing()) waitDialog.dismiss();
							}
						});				
					}

					public void onTimeOutException(
							SocketTimeoutException e, Object state) {
						handler.post(new Runnable() {
							public void run() {
								if(waitDialog.isShowing()) waitDialog.dismiss();
							}
						});					
					}
				}, null);

	}
	
	/**
	 * mode 1 fetches the album list and passes it to mixiAlbumRead. Any other mode fetches the
	 * given albumId and passes it to mixiAlbumchk. The parameter shadows the albumId field.
	 */
	private void mixiAlbumtask(final int mode , final String albumId) {
		mxReloadFlg = true;
					handler.post(new Runnable() {
						public void run() {
							waitDialog.show();
						}
					});
		try {
			isMixiConnect = mixiConnect.isExistRefreshToken()
							|| mixiConnect.isValidRefreshToken();
			if (isMixiConnect) {
				// Each attempt waits 200 ms before calling getAlbum. An exception moves on to the
				// next attempt, up to three in all.
				Thread.sleep(200);
				PhotoHandler photo = mixiConnect.getPhotoInstance();
				if(mode == 1){
					mixiAlbum = photo.getAlbum("@me", null, null, "0","200", 0);
					Log.d("","photo.getAlbum / mode:1 ==>" + mixiAlbum.size());
					mixiAlbumRead(mixiAlbum);
				}
				else{
					mixiAlbum = photo.getAlbum("@me", albumId, null, "0","200", 0);
					Log.d("","photo.getAlbum / mode:0 ==>"+ mixiAlbum.size());
					mixiAlbumchk(mixiAlbum);
				}
			} else {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(me,getString(R.string.error_al_toast),Toast.LENGTH_LONG).show();
						waitDialog.dismiss();
					}
				});
			}
		} catch (Exception e) {
			
			e.printStackTrace();
			// The second and third attempts require both a refresh token and a valid refresh
			// token.
			try{ // 取得失敗時リトライ
				isMixiConnect = mixiConnect.isExistRefreshToken()
								&& mixiConnect.isValidRefreshToken();
				if (isMixiConnect) {
					Thread.sleep(200);
					PhotoHandler photo = mixiConnect.getPhotoInstance();
					if(mode == 1) {
						mixiAlbum = photo.getAlbum("@me", null, null, "0","200", 0);
						mixiAlbumRead(mixiAlbum);
					}
					else{
						mixiAlbum = photo.getAlbum("@me", albumId, null, "0","200", 0);
						mixiAlbumchk(mixiAlbum);						
					}
				} else {
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(me,getString(R.string.error_al_toast),Toast.LENGTH_LONG).show();
							waitDialog.dismiss();
						}
					});
				}
			}catch (Exception e2) { // それでも失敗時にはリトライ
				e2.printStackTrace();
				try {
					isMixiConnect = mixiConnect.isExistRefreshToken()
									&& mixiConnect.isValidRefreshToken();
					if(isMixiConnect){
						Thread.sleep(200);
						PhotoHandler photo = mixiConnect.getPhotoInstance();
						if(mode == 1) {
							mixiAlbum = photo.getAlbum("@me", null, null, "0","200", 0);
							mixiAlbumRead(mixiAlbum);
						}
						else{
							mixiAlbum = photo.getAlbum("@me", albumId, null, "0","200", 0);
							mixiAlbumchk(mixiAlbum);						
						}
					}
				else{
					handler.post(new Runnable(){
						public void run(){
							Toast.makeText(me, getString(R.string.error_al_toast),Toast.LENGTH_LONG).show();
							waitDialog.dismiss();
						}
					});
					}
				} catch(Exception e3) { // アルバムListを取得できない
					e3.printStackTrace();
					handler.post(new Runnable(){
						public void run(){
							waitDialog.dismiss();
							
							if(mode == 1) {
							Toast.makeText(me,getString(R.string.error_al_toast),Toast.LENGTH_LONG).show();								
							}
							else{
							Toast.makeText(me, R.string.sns_album_lost, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}
	}
	
	/**
	 * Parses the "entry" array from the response body. Each entry gives an id, a title and a
	 * shortened viewPageUrl, which are added to the list and cached with snsId "2". A JSON error
	 * is swallowed, and albumRun still shows whatever entries were parsed before it.
	 */
	private void mixiAlbumRead(Map<String,String> mixiAlbum) {
		try {
			
			snsAlbumList = new ArrayList<SnsAlbumInfo>();
			JSONArray entry = new JSONObject(mixiAlbum.get("body")).getJSONArray("entry");
			int size = entry.length();
			for (int i = 0; i < size; i++) {
				JSONObject album = entry.getJSONObject(i);
				String album_id = album.getString("id");
				
					String name = album.getString("title");
					String albumUrl = SnsUtil.shortUrlget(album.getString("viewPageUrl"));
				
					SnsAlbumInfo info = new SnsAlbumInfo(album_id,name,albumUrl);
					
					snsAlbumList.add(info);
					
					ContentValues values = new ContentValues();
					values.put("id",album_id);
					values.put("snsId","2");
					values.put("albumName", name);
					values.put("albumUrl",albumUrl);
					
					db.insert("sns_album_table", null, values);
			}
		}catch(JSONException e){
			
		}
		handler.post(albumRun);
	}
	
	/**
	 * Reports through finish and an intent or through a toast. It forwards the albumId field to
	 * the upload, not the id that was queried.
	 */
	private void mixiAlbumchk(Map<String,String> mixiAlbum) {
		try {
			
			snsAlbumList = new ArrayList<SnsAlbumInfo>();
			JSONArray entry = new JSONObject(mixiAlbum.get("body")).getJSONArray("entry");
			int size = entry.length();
			// Any non-empty entry list counts as proof the album still exists. The entries are not
			// compared with albumId. An empty list closes the wait dialog and shows the album-lost toast.
			if(size > 0) {
				finish();
				Intent intent = new Intent(me, UploadMixiActivity.class);
				intent.putExtra("ALBUMID", albumId);
				intent.putExtra("ALBUMURL", albumUrl);
				intent.putExtra("SECRETFLG", secretFlg);
				intent.putExtra("RESMODE", resMode);
				intent.putExtra("album_id", table_id);
				
				PiqupApplication piqupApp = getPiqupApplication();
				piqupApp.setAlbumId(table_id);
				piqupApp.setAlbumTag(albumTag);
				piqupApp.setAlbumSecret(secret);
				
				startActivity(intent);
			}
			else {
				handler.post(new Runnable() {
					public void run() {
						if(waitDialog.isShowing()) waitDialog.dismiss();
						Toast.makeText(me, R.string.sns_album_lost, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}catch(JSONException e1){	
		}
	}

	/**
	 * Posts the first_sns text through the "stream.publish" method. Every outcome of the request
	 * is ignored.
	 */
	private void firstUseFB() {
		AsyncFacebookRunner fb = new AsyncFacebookRunner(mFacebookConnect);
		Bundle bundle = new Bundle();
		bundle.putString("method", "stream.publish");
		bundle.putString("message", getString(R.string.first_sns));
		
		fb.request(null,bundle,"POST",new AsyncFacebookRunner.RequestListener() {

			public void onComplete(String response, Object state) {
			}

			public void onIOException(IOException e, Object state) {
				
			}

			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				
			}

			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				
			}

			public void onFacebookError(FacebookError e, Object state) {
				
			}

			public void onTimeOutException(SocketTimeoutException e,
					Object state) {
				
			}
		},null);
	}

	/**
	 * Posts the first_sns text as a mixi voice when the refresh token is valid. The two retries
	 * after a failure post an empty string, and a third failure is dropped.
	 */
	private void firstUseMX() {
		isMixiConnect = mixiConnect.isExistRefreshToken()
				&& mixiConnect.isValidRefreshToken();
		if(isMixiConnect) {
			try {
				VoiceHandler voice = mixiConnect.getVoiceInstance();
				voice.postVoice(getString(R.string.first_sns), null);
			} catch (Exception e) {
				try {
					mixiConnect.getVoiceInstance().postVoice("", null);
				} catch (Exception e1) {
					try {
						mixiConnect.getVoiceInstance().postVoice("", null);
					} catch (Exception e2) {
						
					}
				}
			}
			
		}
	}

	/**
	 * Tweets first_sns followed by " #piqup", only when isTwitterConnect is set. A
	 * TwitterException ends the attempt, while other exceptions retry up to two more times.
	 */
	private void firstUseTW() {
		
		String comment = getString(R.string.first_sns);
		String hashtag = " #piqup";
		
		if(isTwitterConnect){
			try {
				Twitter mTwitter = mTwitterConnect.getClient();
				String tweet = comment + hashtag;
				mTwitter.updateStatus(tweet);
			}
			catch(TwitterException e) {
				
			}
			catch(Exception e) {
				try {
					Twitter mTwitter = mTwitterConnect.getClient();
					String tweet = comment + hashtag;
					mTwitter.updateStatus(tweet);
				} catch (TwitterException e1) {
					
				} catch(Exception e1) {
					try {
						Twitter mTwitter = mTwitterConnect.getClient();
						String tweet = comment + hashtag;
						mTwitter.updateStatus(tweet);
					} catch (TwitterException e2) {
						
					} catch(Exception e2) {
						
					}
				}
			}
		}
	}


	/**
	 * Creates the folder if needed and appends "connect complete" to the marker for index 0, 1 or
	 * 2. Append mode lets the file grow on repeated calls, but only its existence matters. I/O
	 * errors are printed, so a failed write lets the first-use post happen again at the next
	 * login.
	 */
	private void snsCfgFileWrite(int snsMode) {
		// ディレクトリがない場合作成
		if (!new File(DIRECTORY).exists()) {
			new File(DIRECTORY).mkdirs();
		}

		String snsName = "";

		switch (snsMode) {
		case 0:
			snsName = "fb.txt";
			break;
		case 1:
			snsName = "tw.txt";
			break;
		case 2:
			snsName = "mx.txt";
			break;
		default:
			break;
		}

		File file = new File(DIRECTORY + snsName);
		file.getParentFile().mkdir();

		try {
			FileOutputStream fos = new FileOutputStream(file, true);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			PrintWriter pw = new PrintWriter(osw);
			String str = "connect complete";
			pw.append(str);
			pw.close();
			osw.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Maps the index to the same marker names as snsCfgFileWrite and reports whether that file
	 * exists. Any exception yields false.
	 */
	private boolean snsCfgFileRead(int snsMode) {
		boolean exists = false;
		
		String snsName = "";

		switch (snsMode) {
		case 0:
			snsName = "fb.txt";
			break;
		case 1:
			snsName = "tw.txt";
			break;
		case 2:
			snsName = "mx.txt";
			break;
		default:
			break;
		}
		try {
			File file = new File(DIRECTORY + snsName);

			if (file.exists()) {
				exists = true;
			}
		} catch (Exception e) {
			
		}
		return exists;
	} 

	/**
	 * On key-down, Back behaves like the back button: it empties the image list, returns to the
	 * parent screen or the default screen, and consumes the event. Every other key and action goes
	 * to the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			boolean handled = false;
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				mixi_Statics.imgCmtList = new ArrayList<ImgCmtInfo>();
				
				finish();
				Intent intent = new Intent();
				if(mixi_Statics.parentactivity != null) {
					intent.setClass(me, mixi_Statics.parentactivity.getClass());
					intent.putExtra("tag", albumTag);
					intent.putExtra("album_id", table_id);
					intent.putExtra("device_album", true);
					intent.putExtra("device", true);
					intent.putExtra("secret", secret);
				}
				else {
					SharedPreferences dPre = getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
					String defaultDisplay = dPre.getString("DEFAULT", "DEVICE");
					if ("DEVICE".equals(defaultDisplay)){
						intent.setClass(me, mixi_Device3.class);
					}
					else {
						intent.setClass(me, mixi_Album.class);
					}
				}
				startActivity(intent);
				
				handled = true;
				break;
			}
			if (handled)
				return handled;
		}
		return super.dispatchKeyEvent(event);
	}
	
    /**
     * RESULT_OK shows the Picasa albums found in mixi_Statics.picasaAlbums, if there are any.
     * RESULT_FIRST and RESULT_GOOGLE_MNG both go to brwoserHandle, and any other result shows
     * auth_failed. Other request codes are passed to the Facebook client to finish its login.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data){
    	if(requestCode == RESULT_PICASA){
        	if(resultCode == RESULT_OK){
				snsAlbumList = mixi_Statics.picasaAlbums;
				if(snsAlbumList != null) {
					handler.post(albumRun);
				}
				
			}
		    else if(resultCode == GoogleAccountManager.RESULT_FIRST){
		    	Message msg = Message.obtain();
		    	brwoserHandle.sendMessage(msg);
		    }
		    else if(resultCode == GoogleAccountManager.RESULT_GOOGLE_MNG){
		    	Message msg = Message.obtain();
		    	brwoserHandle.sendMessage(msg);
		    }
        	else {
        		 Toast.makeText(me, R.string.auth_failed, Toast.LENGTH_SHORT).show();
				}
        }
        else{
        	super.onActivityResult(requestCode, resultCode, data);
        	mFacebookConnect.authorizeCallback(requestCode, resultCode, data);
        }
    }
    
    /**
     * Built on the UI thread as a field, so the dialog work in handleMessage runs there. It erases
     * the stored Google token, so the next album tap sends the user back to the account manager.
     * It then shows error_picasa_toast.
     */
    private Handler brwoserHandle = new Handler(){
		public void handleMessage(Message msg) {
			waitDialog.dismiss();
			
			SharedPreferences usrPre = getSharedPreferences("USRINFO", Activity.MODE_PRIVATE);
			SharedPreferences.Editor e = usrPre.edit();
			e.putString("GOOGLEACCOUNTTOKEN", "");
			e.commit();
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SnsUploadBasic.this);
		    alertDialogBuilder.setMessage(R.string.error_picasa_toast);
		    
		    alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(
		            DialogInterface dialog, int which) {
		        		//Browser OPEN
		        		Uri uri = Uri.parse("http://picasaweb.google.com/");
		        		// OK opens the Picasa web page in a browser through ACTION_VIEW.
		        		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		        		startActivity(i);
		        }
		    });
			
			alertDialogBuilder.show();
		}
    };
	
}
