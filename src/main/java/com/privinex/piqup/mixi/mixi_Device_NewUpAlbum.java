/*
 * Screen for creating a new photo album on mixi, Facebook or Picasa, picked by the "SNSMODE"
 * intent extra. customonCreate builds and sizes the layout, fills the privacy spinner with codes
 * in the format each service expects, and sets up the Facebook and mixi singletons on a background
 * thread. The create button shows the progress dialog and runs albumtask on a new thread.
 * albumtask either posts an authorization flow to the UI thread, which restarts creation once it
 * completes, or calls the service directly. Results come back through handler, which shows an
 * error toast or calls finishMsg; visibility and pass carry the user's privacy choice into every
 * path.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import com.cf.mixi.android.MixiConnect;
import com.cf.mixi.android.MixiConnectDialogError;
import com.cf.mixi.android.MixiConnectError;
import com.cf.mixi.android.PhotoHandler;
import com.cf.picasa.android.Picasa;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.HttpUtil;
import com.privinex.piqup.R;
import com.privinex.piqup.SnsUtil;
import com.privinex.piqup.Util;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class mixi_Device_NewUpAlbum extends AdActivity {

	private final int WC = FrameLayout.LayoutParams.WRAP_CONTENT;
	private final int FP = FrameLayout.LayoutParams.FILL_PARENT;
	private EditText title;
	private EditText explain;
	private EditText key;
	private Activity me;
	private ProgressDialog waitDialog;
	private Toast net_err;
	private MixiConnect mixiConnect;
	private boolean isMixiConnect;
	/**
	 * Receives the map returned by PhotoHandler.postAlbum when a mixi album is created.
	 */
	private Map<String, String> mixiAlbum;
	private Facebook mFacebookConnect;
	private SnsUtil tUtil;
	private LinearLayout access_layout;
	private ArrayList<HashMap<String, String>> list;
	private Spinner pulldown;
	/**
	 * Code of the spinner entry that is currently selected, sent as the privacy value. Its format
	 * depends on the mode: plain words such as "friends" for mixi, "public" or "private" for
	 * Picasa, and an object-like string such as {value: "SELF"} for the remaining modes.
	 */
	private String visibility;
	/**
	 * Mode ids compared against the SNSMODE extra. Only FACEBOOKMODE, MIXIMODE and PICASAMODE have
	 * branches in albumtask.
	 */
	private final int FACEBOOKMODE = 1;
	private final int TWITTERMODE = 2;
	private final int MIXIMODE = 3;
	private final int PICASAMODE = 8;
	private final int PRINTMODE = 10;
	/**
	 * Created on the UI thread in customonCreate, so every runnable posted to it from the worker
	 * threads runs on the main thread. That is where all dialog and toast work is done.
	 */
	private Handler handler;
	private int selectSnsid = 0;
	/**
	 * Second value sent with album creation: the typed access key for mixi, or "public"/"private"
	 * for Picasa. Starts empty.
	 */
	private String pass = "";

	@Override
	public void customonCreate() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.mixi_device_newupalbum);
		me = mixi_Device_NewUpAlbum.this;

		LinearLayout mainlayout = (LinearLayout) findViewById(R.id.view_grid);
		
		handler = new Handler();
		selectSnsid = getIntent().getIntExtra("SNSMODE", 0);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes only the bounds, so the heights of the bar images are read without loading their
		// pixels. The options object is reused, so each outHeight must be read before the next
		// decode overwrites it.
		options.inJustDecodeBounds = true;
		//Navi
		BitmapFactory.decodeResource(getResources(), R.drawable.nav_bar, options);
		int paddingtop = options.outHeight;
		//Tab
		BitmapFactory.decodeResource(getResources(), R.drawable.tab_bar_small, options);
		int paddingbottom = options.outHeight; 
		// Top and bottom padding equal the nav bar and tab bar image heights, so the form does not
		// sit under either bar.
		mainlayout.setPadding(10, paddingtop, 10, paddingbottom);
		
		FrameLayout parent_view = (FrameLayout) findViewById(R.id.parent_view);
		
		//背景画像
		SharedPreferences pre = getSharedPreferences("DISPLAY", 0);
		// Zero, or any value outside 1 to 9, keeps the layout's own background. Tags 3 and 6 swap
		// to a different image when mixi_Statics.auReleaseFlg is set.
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
				if (mixi_Statics.auReleaseFlg) {
					parent_view.setBackgroundResource(R.drawable.bg10);
				} else {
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
				if (mixi_Statics.auReleaseFlg) {
					parent_view.setBackgroundResource(R.drawable.bg11);
				} else {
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

		//公開範囲
		pulldown = (Spinner)findViewById(R.id.pulldown);
		list = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> map = new HashMap<String,String>();
		// Each map's "code" is the value sent to the service and its "text" is the label shown.
		// The order added here is the spinner position order.
		if(selectSnsid == MIXIMODE){
			//-----公開範囲-----
			map.put("code", "everyone");
			map.put("text", getResources().getString(R.string.privacy_everyone));
			list.add(map);
			
			//-----公開範囲・友人-----
			map = new HashMap<String,String>();
			map.put("code", "friends");
			map.put("text", getResources().getString(R.string.privacy_friends));
			list.add(map);
			
			//-----公開範囲・友達の友達-----
			map = new HashMap<String,String>();
			map.put("code", "friends_of_friends");
			map.put("text", getResources().getString(R.string.privacy_friends_of_friends));
			list.add(map);
			
			//-----公開範囲・親しい友人のみ-----
			map = new HashMap<String,String>();
			map.put("code", "top_friends");
			map.put("text", getResources().getString(R.string.privacy_top_friends));
			list.add(map);

			//-----公開範囲・アクセスキー-----
			map = new HashMap<String,String>();
			map.put("code", "access_key");
			map.put("text", getResources().getString(R.string.privacy_access_key));
			list.add(map);
			
			//-----公開範囲・自分-----
			map = new HashMap<String,String>();
			map.put("code", "self");
			map.put("text", getResources().getString(R.string.privacy_self));
			list.add(map);
		}else if(selectSnsid == PICASAMODE){

			map.put("code", "private");
			map.put("text", getResources().getString(R.string.picasa_privacy_self));
			list.add(map);
			
			map = new HashMap<String,String>();
			map.put("code", "public");
			map.put("text", getResources().getString(R.string.privacy_everyone));
			list.add(map);
			
			
		} else {
			//-----公開範囲-----
			map.put("code", "{value: \"EVERYONE\"}");
			map.put("text", getResources().getString(R.string.privacy_everyone));
			list.add(map);
			
			
			//-----公開範囲・友人-----
			map = new HashMap<String,String>();
			map.put("code", "{value: \"ALL_FRIENDS\"}");
			map.put("text", getResources().getString(R.string.privacy_friends));
			list.add(map);
			
			//-----公開範囲・友達の友達-----
			map = new HashMap<String,String>();
			map.put("code", "{value: \"FRIENDS_OF_FRIENDS\"}");
			map.put("text", getResources().getString(R.string.privacy_friends_of_friends));
			list.add(map);
			
			//-----公開範囲・自分-----
			map = new HashMap<String,String>();
			map.put("code", "{value: \"SELF\"}");
			map.put("text", getResources().getString(R.string.privacy_self));
			list.add(map);
		}
		
	    // Binds only the "text" key to R.id.text in listitem04; "code" stays in the list and is
	    // read back by position.
	    SimpleAdapter adapter = new SimpleAdapter(
	    		this,
	            list, 
	            R.layout.listitem04,
	            new String[]{"text"}, 
	            new int[] {R.id.text}
	     );
	     
	    pulldown.setAdapter(adapter);
	    pulldown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    	@SuppressWarnings("rawtypes")
	    	public void onItemSelected(AdapterView parent, View view, int position, long id) {
	    		// The position indexes list directly, because the adapter shows list in the same
	    		// order.
	    		HashMap<String,String> map = (HashMap<String,String>) list.get(position);
	    		visibility = map.get("code");
	    		
	    		//アクセスキーが選択された場合のみ、キー入力ボックスを表示する
	    		if(visibility.equals("access_key")){
	    			access_layout.setVisibility(View.VISIBLE);
	    		}else{
	    			access_layout.setVisibility(View.INVISIBLE);
	    		}
	    	}
	    	public void onNothingSelected(AdapterView<?> arg0) {
	    		//何もしない
	    	}
	    });
	    
	    //高さを変更ここから
  	  	DisplayParam.reSizeHeight(me, (Spinner)findViewById(R.id.pulldown), R.drawable.pulldown_bar);
	    //高さを変更ここまで

		//タイトル
		title = (EditText) findViewById(R.id.title_edit);
		
		//高さを変更ここから
		DisplayParam.reSizeHeight(me, title, R.drawable.input_txt_bg);
		//高さを変更ここまで
		
		//説明
		explain = (EditText) findViewById(R.id.explain_edit);
		explain.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Enter on key-down closes the keyboard and consumes the event, so no newline is
				// typed into the description.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					//キーボードを非表示にする
					Util.closeKeyboard(me,v);
					return true;
				}
				return false;
			}

		});
		
		//高さを変更ここから
		DisplayParam.reSizeHeight(me, explain, R.drawable.input_txt_big_bg);
		//高さを変更ここまで
		
		//キー
		access_layout = (LinearLayout) findViewById(R.id.access_layout);
		key = (EditText) findViewById(R.id.key_edit);
		
		//高さを変更ここから
		DisplayParam.reSizeHeight(me, key, R.drawable.input_txt_bg);
		//高さを変更ここまで

		// 戻るボタン
		ImageView backbutton = (ImageView) findViewById(R.id.back_btn);
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();

			}
		});
		
		//高さを変更ここから
		DisplayParam.reSizeDensity(me, backbutton, R.drawable.back_btn); 
		//高さを変更ここまで

		final ImageView create = (ImageView) findViewById(R.id.TomixiPhoto);
		final RelativeLayout create_btn = (RelativeLayout) findViewById(R.id.create_btn);
		create_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is shown here on the UI thread before the worker starts. Each branch
				// of albumtask is responsible for dismissing it.
				waitDialog.show();
				new Thread(albumtask).start();
			}
		});
		
		
		//高さを変更ここから
		DisplayParam.reSizeDensity(me, create, R.drawable.finish_btn); 
		//高さを変更ここまで
		
		//高さを変更ここから
		RelativeLayout nav_bar = (RelativeLayout) findViewById(R.id.title_bar);
		DisplayParam.reSizeHeight(this, nav_bar, R.drawable.nav_bar);

		RelativeLayout bottomlayout = (RelativeLayout) findViewById(R.id.bottom_layout);
		DisplayParam.reSizeHeight(me, bottomlayout, R.drawable.tab_bar_small);
		//高さを変更ここまで
		
		tUtil = new SnsUtil(this);

		new Thread(new Runnable() {
			public void run() {
				// Singleton setup runs off the UI thread. Configuration set 2 from
				// SnsUtil.getAPIInfo supplies the mixi keys.
				mFacebookConnect = Facebook.getInstance();
				
				// facebookアプリのappIdを設定します。
				mFacebookConnect.setAppId(getString(R.string.facebook_appId));


				mixiConnect = MixiConnect.getInstance();

				//mixiアプリのアプリケーションキーとコンシューマーキーとコンシューマーシークレットを設定します。
				HashMap<String,String> mixiConfig = tUtil.getAPIInfo(2);
				mixiConnect.setBasicInfo(
								mixiConfig.get("appId"),
				                mixiConfig.get("appName"),
				                mixiConfig.get("consumerKey"),
				                mixiConfig.get("consumerSecret"));
				// mixiアプリを表示させるアクティビティを設定します。
				mixiConnect.setContext(me);
				
				// Uses && here, and the create path rechecks the same way.
				isMixiConnect = mixiConnect.isExistRefreshToken()
				&& mixiConnect.isValidRefreshToken();
			}
		}).start();
		
		// Built during creation, so it exists before any tap. It is not cancelable, so the user
		// cannot dismiss it while a request is running.
		waitDialog = new ProgressDialog(me);
		waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitDialog.setMessage(getString(R.string.progress_content));
		waitDialog.setCancelable(false);
		net_err = Toast.makeText(me, R.string.alert_internet, Toast.LENGTH_SHORT);
		
	}

	protected void onPause() {

		// Dismissed on pause, for example when an authorization screen covers this one, so the
		// dialog is not left attached to a paused window.
		if (waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		SharedPreferences usrInfo = getSharedPreferences("USRINFO", 0);
		// An empty string is stored when no user id has been saved.
		String usrId = usrInfo.getString("USRID", "");
		// Flurry ここから
		FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
		Map<String, String> params = new HashMap<String, String>();
		// The value is the three-letter country code of the default locale, for example "JPN".
		String lang = Locale.getDefault().getISO3Country();
		params.put("Langage", lang);
		FlurryAgent.setUserId(usrId);

		FlurryAgent.logEvent("sns_album_make", params);
		FlurryAgent.onPageView();
		FlurryAgent.setReportLocation(false);
		Log.d(getClass().getName(), "Flurry");
		
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Ends the Flurry session opened in onStart.
		FlurryAgent.onEndSession(me);
		super.onStop();
	}

	private Runnable albumtask = new Runnable() {
		// Runs on the worker thread started by the create button.
		public void run() {

			switch (selectSnsid) {

			case MIXIMODE:
				// mixiアルバム作成処理
				isMixiConnect = mixiConnect.isExistRefreshToken()
				&& mixiConnect.isValidRefreshToken();
				if (!isMixiConnect) {
					handler.post(new Runnable() {
						public void run() {
							waitDialog.dismiss();
							mixiConn();
						}
					});
				}else{
					createmixiAlbumRun();
				}
				break;

			case FACEBOOKMODE:
				// facebookアルバム作成処理
				if (mFacebookConnect.getAccessToken() == null) {
					handler.post(new Runnable() {
						public void run() {
							waitDialog.dismiss();
							facebookConn();
						}
					});
				}else{
					createFacebookAlbumRun();
				}
				break;
				
				
			case PICASAMODE:
				// picasaアルバム作成処理

				if (!waitDialog.isShowing()) {
					handler.post(new Runnable() {
						public void run() {
							waitDialog.show();
						}
					});
				}
				try {
					SharedPreferences usrinfo = getSharedPreferences("USRINFO", 0);

					// The token and account name come from USRINFO; both are empty strings if
					// nothing has been saved.
					String googleToken = usrinfo.getString("GOOGLEACCOUNTTOKEN", "");
					String names = usrinfo.getString("GOOGLEACCOUNT", "");
					
					Picasa picasa = new Picasa(googleToken, names);
					
					// Any code other than "public" creates a private album.
					if(visibility.equals("public")){
						pass = "public";
					}
					else{
						pass = "private";
					}

					// On success, the album list is fetched again so the cached Picasa list
					// includes the new album. A null list leaves the previous cache in place.
					boolean flg = picasa.createAlbum(title.getText().toString(),
							explain.getText().toString(), pass);
					if (!flg) {
						handler.post(new Runnable() {
							public void run() {
								waitDialog.dismiss();
								Toast.makeText(me, R.string.create_err, Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						ArrayList<SnsAlbumInfo> albums = picasa.getAlbumList();
						
						if (albums != null) {
							mixi_Statics.picasaAlbums = albums;
						}
						
						handler.post(new Runnable() {
							public void run() {
								waitDialog.dismiss();
								finishMsg();
							}
						});
					}
					
					
					waitDialog.dismiss();

				} catch (Exception e) {
					// Any failure while creating the album, including the constructor or list
					// fetch, ends in the same error toast.
					handler.post(new Runnable() {
						public void run() {
							waitDialog.dismiss();
							Toast.makeText(me, R.string.create_err, Toast.LENGTH_SHORT).show();
						}
					});

				}
				break;
				
				
				
			}

		}

	};
	
	/**
	 * Runs on a worker thread, either from albumtask or from the thread that mixiConn starts after
	 * authorization. It makes up to three postAlbum attempts: each catch block retries once,
	 * waiting 200 ms before each call. Only the third failure shows the error toast. Success posts
	 * finishMsg, which closes the screen.
	 */
	private void createmixiAlbumRun(){
		if (!waitDialog.isShowing()) {
			handler.post(new Runnable() {
				public void run() {
					waitDialog.show();
				}
			});
		}
		try {

			isMixiConnect = mixiConnect.isExistRefreshToken()
			|| mixiConnect.isValidRefreshToken();
			if (isMixiConnect) {
				Thread.sleep(200);
				PhotoHandler photo = mixiConnect.getPhotoInstance();
				// pass is replaced only when an access key is chosen; otherwise it keeps its
				// earlier value, which is initially empty.
				if(visibility.equals("access_key")){
					pass = key.getText().toString();
				}
				// "@me" makes the album belong to the authorized user. The title, description and
				// privacy code are read from the form.
				mixiAlbum = photo.postAlbum("@me", title.getText().toString(),
				explain.getText().toString(), visibility, pass);
				handler.post(new Runnable() {
					public void run() {
						finishMsg();
					}
				});
			} else {
				handler.post(new Runnable() {
					public void run() {
						waitDialog.dismiss();
						Toast.makeText(me, R.string.create_err, Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// A retry posts again only when both token checks pass. It reuses whatever pass
				// the first attempt set.
				isMixiConnect = mixiConnect.isExistRefreshToken()
				&& mixiConnect.isValidRefreshToken();
				if (isMixiConnect) {
					Thread.sleep(200);
					PhotoHandler photo = mixiConnect.getPhotoInstance();
					mixiAlbum = photo.postAlbum("@me", title.getText()
								.toString(), explain.getText().toString(),
					visibility, pass);
					handler.post(new Runnable() {
						public void run() {
							finishMsg();
						}
					});
						
				} else {
					handler.post(new Runnable() {
						public void run() {
							waitDialog.dismiss();
							Toast.makeText(me, R.string.create_err, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception e2) {
				e2.printStackTrace();
				try {
					// This is the last attempt; its failure falls through to the final catch.
					isMixiConnect = mixiConnect.isExistRefreshToken()
					&& mixiConnect.isValidRefreshToken();
					if (isMixiConnect) {
						Thread.sleep(200);
						PhotoHandler photo = mixiConnect.getPhotoInstance();
						mixiAlbum = photo.postAlbum("@me", title.getText()
									.toString(), explain.getText().toString(),
						visibility, pass);
						handler.post(new Runnable() {
							public void run() {
								finishMsg();
							}
						});
							
					} else {
						handler.post(new Runnable() {
							public void run() {
								waitDialog.dismiss();
								Toast.makeText(me, R.string.create_err, Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (Exception e3) {
					e3.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							waitDialog.dismiss();
							Toast.makeText(me, R.string.create_err, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Creates the album with the "photos.createAlbum" method through AsyncFacebookRunner, which
	 * returns immediately. Its listener callbacks arrive on the runner's thread, so every UI
	 * action is posted to handler.
	 */
	private void createFacebookAlbumRun(){
		if (!waitDialog.isShowing()) {
			handler.post(new Runnable() {
				public void run() {
					waitDialog.show();
				}
			});
		}
		
		AsyncFacebookRunner fb = new AsyncFacebookRunner(mFacebookConnect);
		Bundle bundle = new Bundle();
		//作成メソッド
		bundle.putString("method", "photos.createAlbum");
		//アルバムを追加するユーザ
		bundle.putString("uid", mFacebookConnect.getUserId());
		//アルバム名
		bundle.putString("name", title.getText().toString());
		//説明文
		bundle.putString("description", explain.getText().toString());
		//公開設定
		bundle.putString("privacy", visibility);
		
		fb.request(null, bundle, "POST", new AsyncFacebookRunner.RequestListener() {
			
			@Override
			public void onMalformedURLException(
					MalformedURLException e, Object state) {
				handler.post(new Runnable() {
					public void run() {
						waitDialog.dismiss();
						Toast.makeText(me, R.string.create_err, Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			@Override
			public void onIOException(IOException e, Object state) {
				handler.post(new Runnable() {
					public void run() {
						waitDialog.dismiss();
						Toast.makeText(me, R.string.create_err, Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			@Override
			public void onFileNotFoundException(
					FileNotFoundException e, Object state) {
				handler.post(new Runnable() {
					public void run() {
						waitDialog.dismiss();
						Toast.makeText(me, R.string.create_err, Toast.LENGTH_SHORT).show();
					}
				});
				
			}
			
			@Override
			public void onFacebookError(FacebookError e, Object state) {
				handler.post(new Runnable() {
					public void run() {
						waitDialog.dismiss();
						Toast.makeText(me, R.string.create_err, Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			@Override
			public void onComplete(String response, Object state) {
				handler.post(new Runnable() {
					public void run() {
						finishMsg();
					}
				});
			}

			@Override
			public void onTimeOutException(SocketTimeoutException e,
					Object object) {
				handler.post(new Runnable() {
					public void run() {
						waitDialog.dismiss();
						Toast.makeText(me, R.string.create_err, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}, null);
	}

	private void mixiConn() {
		// Without an active connection, only the network toast is shown and no authorization
		// starts.
		if (networkChk()) {
			// このアプリでの認可を行います。
			mixiConnect.authorize(this,
					getString(R.string.mixi_use_function),
					new MixiConnect.DialogListener() {
						public void onComplete(Bundle values) {

							// The mixi id is fetched before creation starts. Creation goes on a
							// new thread because createmixiAlbumRun blocks on network calls and
							// sleeps.
							tUtil.getMixiId(mixiConnect);

							new Thread(new Runnable() {
								public void run() {
									createmixiAlbumRun();
								}
							}).start();
						}

						// Error and cancel do nothing, so the user stays on the form with the
						// dialog already dismissed and can tap create again.
						public void onMixiConnectError(
								MixiConnectError e) {
						}

						public void onError(MixiConnectDialogError e) {
						}

						public void onCancel() {
						}
					});
		} else {
			net_err.show();
		}
	}
	
	private void facebookConn() {

		if (networkChk()) {
			// このアプリでの認可を行います。
			mFacebookConnect.authorize(
					this,
					new String[] {
							"user_about_me",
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
						    "offline_access"},
					-1,
					new Facebook.DialogListener() {
						// After login the user is looked up, then album creation restarts off the
						// UI thread.
						public void onComplete(Bundle values) {
							tUtil.getUser(mFacebookConnect);

							new Thread(new Runnable() {
								public void run() {
									createFacebookAlbumRun();
								}
							}).start();
						}

						public void onFacebookError(FacebookError e) {
						}

						public void onError(DialogError e) {
						}

						public void onCancel() {
						}
					});
		} else {
			net_err.show();
		}
	}
	
	private void finishMsg(){
		// Must run on the UI thread; every call site posts it through handler.
		Toast.makeText(me, R.string.create_album_fin, Toast.LENGTH_SHORT).show();
		finish();
	}

	private TableLayout.LayoutParams createParam(int w, int h) {
		return new TableLayout.LayoutParams(w, h);
	}

	// ネットワーク接続判別メソッド
	private boolean networkChk() {
		// A null active network, such as in airplane mode, counts as disconnected.
		ConnectivityManager cm = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			return ni.isConnected();
		} else {
			return false;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Back on key-down closes the screen at once and consumes the event. All other keys and
		// actions go through normal dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private class Albumvisible {
		public String code;
		public String text;

		public Albumvisible(String code, String text) {
			this.code = code;
			this.text = text;
		}

	}

	public void customonDestroy() {
	    //Viewの後始末
	    FrameLayout parent_view = (FrameLayout) findViewById(R.id.parent_view);
	    cleanupView(parent_view);
	    parent_view.removeAllViews();
	    parent_view.removeAllViewsInLayout();
	    
	}
	
	@SuppressWarnings("unused")
	private void logPost() {
		SharedPreferences usrInfo = getSharedPreferences("USRINFO", 0);
		String usrId = usrInfo.getString("USRID", "");
		// Posts only when a non-empty user id has been saved.
		if (usrId != null && usrId.length() > 0) {

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_id", usrId);
			params.put("device", getString(R.string.device));
			params.put("app_id", getString(R.string.app_id));
			HttpUtil httpUtil = new HttpUtil(me);
			// Sends the user id, device and app id as form parameters to the make-album log path.
			httpUtil.doPost("/log/make-album-log/", httpUtil.createParamater(params));
		}
	}
}
