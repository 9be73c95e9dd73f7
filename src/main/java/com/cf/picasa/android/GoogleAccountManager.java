/*
 * An activity that picks a Google account on the device, gets an auth token of type mAuthTokenType
 * from AccountManager, then checks that token with the static login method and finishes with a
 * result code for its caller. onResume runs checkLogin, which reuses the account name saved in
 * SharedPreferences, picks the only gmail.com account on its own, shows a list when there are
 * several, or shows an alert and finishes when there are none. Every token request calls back into
 * run. The first token run receives is invalidated and requested again, and the second one is
 * passed to login on a worker thread. The token, the chosen account and the list position are
 * static, so they are shared across instances and can be read by login.
 */
package com.cf.picasa.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.privinex.piqup.R;
import com.privinex.piqup.mixi.SnsAlbumInfo;
import com.privinex.piqup.mixi.mixi_Statics;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class GoogleAccountManager
        extends Activity
        implements AccountManagerCallback< Bundle >
{
	private AccountManager	mAccountManager	= null;
	/**
	 * Static and set before each getAuthToken call, so run's retry requests the token for the same
	 * account.
	 */
	private static Account mAccount = null;	// アカウント
	/**
	 * Reset to true by each checkLogin; run invalidates the first token it receives and clears
	 * this flag, so the next callback goes on to login.
	 */
	private boolean mClearToken = true;
	private ProgressDialog dialog;
	
	private static final String	GOOGLE_TYPE_TAG				= "com.google";
	public static final String	SP_KEY_USERINFO				= "USRINFO";
	public static final String	GOOGLE_ACCOUNT				= "GOOGLEACCOUNT";
	public static final String	GOOGLE_ACCOUNT_TOKEN		= "GOOGLEACCOUNTTOKEN";
	
	/**
	 * Written by run and read by the static login, which is why it is static too.
	 */
	private static String sToken = null;
	
	/**
	 * Set in onCreate and cleared the first time run receives a KEY_INTENT, so the system's
	 * account intent is started at most once after each onCreate.
	 */
	private static boolean initFlag = false; 

	/**
	 * Row index tapped in the account list, read later on a worker thread to index a freshly built
	 * gmail list.
	 */
	private static int mPosition = 0;
	
	/**
	 * Custom result codes: login returns RESULT_FIRST when the album list is null, and run sets
	 * RESULT_GOOGLE_MNG when AccountManager answers with an intent.
	 */
	public static int RESULT_FIRST = 2;
	public static int RESULT_GOOGLE_MNG = 3;
	
	public static String mAuthTokenType = "lh2";
	
	/**
	 * Created when the activity is constructed on the main thread; worker threads post to it so
	 * the dialog dismissal, setResult and finish run there.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountmanager);
		
		if (mAccountManager == null) {
			mAccountManager = AccountManager.get(this);
		}
		initFlag = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        // The check runs on every resume, so returning from the account intent or another screen
        // starts the account selection again.
        checkLogin();
	}
	

	
	private void checkLogin() {
		Account[] accounts = mAccountManager.getAccountsByType(GOOGLE_TYPE_TAG);
        SharedPreferences pref = getSharedPreferences(SP_KEY_USERINFO, MODE_PRIVATE);
        String name = pref.getString(GOOGLE_ACCOUNT, "");
        mClearToken = true;
        if (!name.equals("")) {
        	Account account = null;
        	for (Account ac : accounts) {
        		if (ac.name.equals(name)) {
        			account = ac;
        			break;
        		}
        	}
        	// The saved name is no longer on the device, so it is cleared and the method calls
        	// itself once; that call takes the else branch because the name is now empty.
        	if (account == null) {
        		pref.edit().putString(GOOGLE_ACCOUNT, "").commit();
        		checkLogin();
        		return;
        	}
        	mAccount = account;
        	// notifyAuthFailure is false, so when user action is needed the callback gets a bundle
        	// with KEY_INTENT instead of a notification being posted.
        	mAccountManager.getAuthToken(account, mAuthTokenType, false, this, null);
        } else {
        	ArrayList<Account> gmails = new ArrayList<Account>();
        	if (accounts.length > 0) {
        		for (Account ac : accounts) {
        			// Only names containing "@gmail.com" count; a device with only other Google
        			// accounts ends up at the alert below.
        			if (ac.name.contains("@gmail.com")) {
        				gmails.add(ac);
        			}
        		}
        	}
        	// With several accounts, no token is requested here; setList attaches a click handler
        	// and the request waits for a tap.
        	if (gmails.size() > 1) {
        		ArrayList<String> itemList = new ArrayList<String>();
        		ListView accountSpinner = (ListView)findViewById(R.id.accountSpinner);
        		for(int i=0;i<gmails.size();i++){
        			itemList.add(gmails.get(i).name);
        		}
        		

        		ArrayAdapter<String> adapter = new ArrayAdapter<String>( this,
        		    android.R.layout.simple_list_item_1,itemList);
        		
        		accountSpinner.setAdapter( adapter );
        		setList();
        		
        	} else if (gmails.size() == 1) {
        		Account account = gmails.get(0);
        		SharedPreferences usrPre =getSharedPreferences(SP_KEY_USERINFO, MODE_PRIVATE);
        		SharedPreferences.Editor e = usrPre.edit();
        		e.putString(GOOGLE_ACCOUNT, account.name);
        		e.commit();
        		mAccount = account;
                // A new progress dialog is created only when none is showing, so repeated resumes
                // do not stack dialogs.
                if(this != null && dialog == null){
                	dialog = new ProgressDialog(this);
                	dialog.setIndeterminate(true); 
                	dialog.setMessage(getString(R.string.progress_content));
                	dialog.show();
                }
        		// With a null handler, AccountManager delivers the result of run on the main
        		// thread, whichever thread makes the request.
        		new Thread(new Runnable(){
		    		public void run(){
		    			mAccountManager.getAuthToken(mAccount, mAuthTokenType, false, GoogleAccountManager.this, null);
		    		}
        		}).start();
        	} else {
        		
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this); 
				// アラートダイアログのメッセージを設定します
				alertDialogBuilder.setMessage(R.string.no_gmail_account);
				// アラートダイアログのニュートラルボタンがクリックされた場合に呼び出されます
				alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) { 
						finish();
					} 
				});
				alertDialogBuilder.show();
        	}
        }
	}
	
	public void setList(){
		ListView accountSpinner = (ListView)findViewById(R.id.accountSpinner);
		accountSpinner.setOnItemClickListener( new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(GoogleAccountManager.this != null && dialog == null){
                	dialog = new ProgressDialog(GoogleAccountManager.this);
                	dialog.setIndeterminate(true); 
                	dialog.setMessage(getString(R.string.progress_content));
                	dialog.show();
                }
                // The worker rebuilds the gmail list with the same filter, so the tapped position
                // matches the shown row only if the device's accounts have not changed since the
                // list was built.
                mPosition = position;
	    		new Thread(new Runnable(){
	    			public void run(){
	    				Account[] accounts = mAccountManager.getAccountsByType(GOOGLE_TYPE_TAG);
	    	        	ArrayList<Account> gmails = new ArrayList<Account>();
	    	        	for (Account ac : accounts) {
	    	    			if (ac.name.contains("@gmail.com")) {
	    	    				gmails.add(ac);
	    	    			}
	    	    		}
	    	        	mAccount = gmails.get(mPosition);
	            		SharedPreferences usrPre =getSharedPreferences(SP_KEY_USERINFO, MODE_PRIVATE);
	            		SharedPreferences.Editor e = usrPre.edit();
	            		e.putString(GOOGLE_ACCOUNT, mAccount.name);
	            		e.commit();
	            		mAccountManager.getAuthToken(mAccount, mAuthTokenType, false, GoogleAccountManager.this, null);
	    			}
	    		}).start();
	    		
			}} );
	}
	
	 /**
	  * Exchanges sToken through TokenAuth with 8-second connect and read timeouts. It returns RESULT_OK
	  * on success, RESULT_FIRST (2) when the album list is null, and RESULT_CANCELED for any failure or
	  * exception. On success it makes sure a "piqup" album exists and stores the token.
	  */
	 public static int login(String loginName,Context con){
 		HttpResponse response = null;
 		try {
 			DefaultHttpClient http_client = new DefaultHttpClient();
            // Google's accounts server is found through the system property "piqup.google.url".
            HttpGet http_get = new HttpGet(System.getProperty("piqup.google.url", "http://127.0.0.1:8765/google") + "/accounts/TokenAuth?auth=" + sToken + "&service=" + mAuthTokenType + "&source=Android&continue=http://www.google.com/");
            
            HttpParams params = http_client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 8000);
            HttpConnectionParams.setSoTimeout(params, 8000);
 			
 			// ClientProtocolException and IOException are only printed, which leaves response
 			// null, so the method falls through to RESULT_CANCELED.
 			response = http_client.execute(http_get);
 		} catch (ClientProtocolException e) {
 			e.printStackTrace();
 		} catch (IOException e) {
 			e.printStackTrace();
 		}
 
 		if (response != null && response.getStatusLine().getStatusCode() == 200) {
 			try {
 				// A 200 response whose body contains this phrase still counts as a failed login,
 				// and the method returns RESULT_CANCELED.
 				if (EntityUtils.toString(response.getEntity()).contains(
 						"The page you requested is invalid")) {
 					// エラーページならログイン失敗
 				} else {
                    Picasa picasa = new Picasa(sToken, loginName);
                    ArrayList <SnsAlbumInfo> albums = picasa.getAlbumList();
                    if(albums == null){
                    	return GoogleAccountManager.RESULT_FIRST;
                    }
                    
                    // The album is matched by exact name; if it is missing it is created, and the
                    // list is fetched again only when createAlbum returns true, otherwise the
                    // earlier list without it is stored.
                    boolean piqupFlg = false;
                    for(SnsAlbumInfo info : albums){
                    	if(info.name.equals("piqup")){
                    		piqupFlg = true;
                    		break;
                    	}
                    }
                    if(!piqupFlg){
                    	boolean ret = picasa.createAlbum("piqup", "piqup album", "public");
                    	if(ret == true){
                    		albums = picasa.getAlbumList();
                    	}
                    }
                    
                	// The album list goes into the shared static field before the token is saved,
                	// and both happen only on this success path.
                	mixi_Statics.picasaAlbums = albums;
                    SharedPreferences usrPre =con.getSharedPreferences(SP_KEY_USERINFO, MODE_PRIVATE);
            		SharedPreferences.Editor e = usrPre.edit();
            		e.putString(GOOGLE_ACCOUNT_TOKEN, sToken);
            		e.commit();


                    return RESULT_OK;
 				}
 			} catch (java.lang.IllegalStateException e) {
 				e.printStackTrace();
 			} catch (IOException e) {
 				e.printStackTrace();
 			} catch (Exception e) {
 				e.printStackTrace();
 			}
 		}
 		return RESULT_CANCELED;
 	}
	
	@Override
	public void run(AccountManagerFuture< Bundle > data) {
		try {
            Bundle bundle = data.getResult();
            // A KEY_INTENT means AccountManager needs the user to act; the activity finishes with
            // RESULT_GOOGLE_MNG whether or not the intent was started, and the next onResume
            // elsewhere retries.
            Intent intent = ( Intent ) bundle.get( AccountManager.KEY_INTENT );
            if( intent != null ) {
            	if(initFlag){
	                initFlag = false;
	                startActivity( intent );
            	}
                setResult(RESULT_GOOGLE_MNG);
                finish();
            } else {
                sToken = bundle.getString( AccountManager.KEY_AUTHTOKEN );
                
                // The first token may be a cached one, so it is invalidated and requested again;
                // the second callback arrives with mClearToken false and goes to the else branch.
                if ( mClearToken ) {
                	mClearToken = false;
                	new Thread(new Runnable(){
                		public void run(){
	                        mAccountManager.invalidateAuthToken( GOOGLE_TYPE_TAG, sToken );
	                		mAccountManager.getAuthToken(mAccount, mAuthTokenType, false, GoogleAccountManager.this, null);
	                	}
                	}).start();
                } else {
                	SharedPreferences pref = getSharedPreferences(SP_KEY_USERINFO, MODE_PRIVATE);
                	// The saved name is read on the main thread and captured as final for the
                	// worker that calls login.
                	final String account = pref.getString(GOOGLE_ACCOUNT, "");
                	
                	new Thread(new Runnable(){
                		public void run(){
                			int ret = RESULT_CANCELED;
                			// With no saved account name, login is skipped and the result stays RESULT_CANCELED.
                			if (!account.equals("")) {
                			    ret = login(account, GoogleAccountManager.this);
                			}
                			final int result = ret;
                			// login does network I/O on the worker thread, and its result is
                			// posted back so the dialog and the activity are only touched on the
                			// main thread.
                			handler.post(new Runnable(){
                				public void run(){
                					if(dialog != null){
                						dialog.dismiss();
                						dialog = null;
                					}
                					setResult(result);
                					finish();
                				}
                			});
                		}
                	}).start();
                }
            }
        } catch (Exception e) {
        	// getResult throws when the request is cancelled or fails; the saved token, the
        	// account name and the album list are all cleared so the next checkLogin starts over,
        	// and since setResult is not called the caller receives the default RESULT_CANCELED.
        	SharedPreferences usrPre =getSharedPreferences(SP_KEY_USERINFO, MODE_PRIVATE);
    		SharedPreferences.Editor edit = usrPre.edit();
    		edit.putString(GOOGLE_ACCOUNT_TOKEN, "");
    		edit.putString(GOOGLE_ACCOUNT, "");
    		edit.commit();
    		mixi_Statics.picasaAlbums = null;
        	e.printStackTrace();
    		if(dialog != null){
    			dialog.dismiss();
    			dialog = null;
    		}

    		finish();
        }
	}

}
