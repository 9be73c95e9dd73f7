/*
 * Holds the process-wide OAuth state for the Weibo client: the app credentials, the client
 * obtained from OAuthConstant, and an access token cached in a Container store whose name joins
 * the platform constant, the app id and the app name. Call setBasicInfo first so the credentials
 * and the store name are set. Then call setContext to load any cached token into the client, and
 * call authorize when no token exists. authorize fetches a request token on a worker thread and
 * shows a WeiboDialog on the main thread. It then exchanges the returned verifier on another
 * worker thread, persists the token and reports to the caller on the main thread.
 */
package com.cf.weibo.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.cf.util.android.Container;

import weibo4andriod.Weibo;
import weibo4andriod.http.AccessToken;
import weibo4andriod.http.RequestToken;

public final class WeiboConnect {

    private Weibo mWeibo;
    private RequestToken mRequestToken;
    private String mVerifier;
    /**
     * This field is static and public, so one token is shared process-wide: it is loaded from the
     * store, set after authorization and nulled by clearToken.
     */
    public static AccessToken mAccessToken;
    public static Long userId;
    /**
     * Comes from the store or from the access token after authorization, and stays null until
     * either happens.
     */
    private String mUserId;
    private Handler mHandle;

    /**
     * Kept so that dialog() builds a new dialog only when none exists or the previous one is no
     * longer showing.
     */
    private WeiboDialog dialog;
    private WeiboDialogListener mAuthDialogListener;
    private static final WeiboConnect instance = new WeiboConnect();

    
    private Context mCtx;

    public static final String canselUrl = "fbconnect://cancel";
    /**
     * The callback URL sent with the request-token call in dialog().
     */
    public static final String redirectUrl = "weibo4andriod://OAuthActivity";

    /**
     * Set only by setBasicInfo. The app id and name also form part of the token store name.
     */
    private static String mConsumerKey;
    private static String mConsumerSecret;
    private static String mAppId;
    private static String mAppName;
    
    /**
     * These endpoint values are read only by the getters below.
     */
    private static final String host = "api.twitter.com";
    private static final String apiHost = "api.twitter.com";
    private static final String secureHost = "api.twitter.com";
    private static final int port = 80;
    private static final int securePort = 443;
    /**
     * Prefix of the SharedPreferences name for the token store; the app id and app name follow it.
     */
    private static final String platform = "twitter";

    private WeiboConnect() {
    }

    public static WeiboConnect getInstance() {
        return instance;
    }

    public String getHost() {
        return host;
    }

    public String getSecureHost() {
        return secureHost;
    }

    public String getAPIHost() {
        return apiHost;
    }

    public int getPort() {
        return port;
    }

    public int getSecurePort() {
        return securePort;
    }

    /**
     * Reflects only the in-memory token, so call setContext first to load a cached one.
     */
    public boolean isExistAccessToken() {
        return mAccessToken != null;
    }

    public void setHandler(Handler handle) {
        mHandle = handle;
    }

    public Handler getHandler() {
        return mHandle;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * The context must be set before setCachedTokenToMem, which opens the store through it. If a
     * token is found, it is applied to the client so later API calls are signed; without one the
     * client stays unsigned.
     */
    public void setContext(Context ctx) {
        mCtx = ctx;
        setCachedTokenToMem();
        if (mWeibo == null) {
        	createClient();
        }
        if (mAccessToken != null) {
        	mWeibo.setOAuthAccessToken(mAccessToken);
        }
    }

    public Weibo getClient() {
        return mWeibo;
    }

    /**
     * Publishes the credentials both as static fields on Weibo and as system properties, then
     * obtains the client from OAuthConstant.
     */
    public void initClient() {
    	Weibo.CONSUMER_KEY = mConsumerKey;
    	Weibo.CONSUMER_SECRET = mConsumerSecret;
        System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
		System.setProperty("weibo4j.oauth.consumerSecret",
				Weibo.CONSUMER_SECRET);
		createClient();
    }
    
    /**
     * Handlers initialised earlier keep their old reference until their init runs again.
     */
    private void createClient() {
    	mWeibo = OAuthConstant.getInstance().getWeibo();
    }

    public void setBasicInfo(String appId, String appName, String consumerKey, String consumerSecret) {
        mAppId = appId;
        mAppName = appName;
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
		initClient();
    }

    /**
     * The listener is kept in a field and read only when callbacks fire, so a second authorize
     * before the first finishes sends all results to the newer listener.
     */
    public void authorize(Activity activity,
            WeiboDialogListener listener) {
    	mAuthDialogListener = listener;
        startDialogAuth(activity);
    }

    private void startDialogAuth(Activity activity) {
        // createInstance has to run before CookieSyncManager.getInstance can be used.
        CookieSyncManager.createInstance(activity);
        // The wrapper stores the token before passing the result on, so the caller's onComplete
        // sees a signed-in client. The token exchange is network I/O, so it runs on its own thread
        // and the results go back to the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        dialog(activity, new WeiboDialogListener() {
            public void onComplete(final Bundle values) {
                String token = values.getString("oauth_token");
                final String verifier = values.getString("oauth_verifier");
                // Both values must be non-empty; a null oauth_verifier, for example, fails
                // authorization at once without any network call.
                if (token == null || token.length() == 0 || verifier == null
                        || verifier.length() == 0) {
                    mAuthDialogListener.onWeiboError(new WeiboError("weibo authorization failed"));
                    return;
                }
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Reads the request token that dialog() stored in OAuthConstant; a
                            // later dialog() call would have replaced it.
                            RequestToken requestToken = OAuthConstant.getInstance().getRequestToken();
                            mAccessToken = requestToken.getAccessToken(verifier);
                            OAuthConstant.getInstance().setAccessToken(mAccessToken);
                            mUserId = mAccessToken.getUserSId();
                            mWeibo.setOAuthAccessToken(mAccessToken);

                            String weibo_token = mAccessToken.getToken();
                            String weibo_token_secret = mAccessToken.getTokenSecret();
                            // Uses the same store name as setCachedTokenToMem and clearToken, so
                            // the next setContext reloads these three entries; each set commits
                            // separately.
                            Container container = new Container(
                                    platform + mAppId + mAppName, mCtx);
                            container.set("weibo_token", weibo_token);
                            container.set("weibo_token_secret", weibo_token_secret);
                            container.set("weibo_user_id", mUserId);

                            // onComplete receives the dialog's original Bundle, not the access
                            // token, so callers read the token through this class.
                            main.post(new Runnable() {
                                public void run() {
                                    mAuthDialogListener.onComplete(values);
                                }
                            });
                        } catch (Exception e) {
                            // Any failure in the exchange or in storage reports a fixed message;
                            // the exception itself is not passed on.
                            main.post(new Runnable() {
                                public void run() {
                                    mAuthDialogListener.onWeiboError(new WeiboError("Failed to receive access token."));
                                }
                            });
                        }
                    }
                }).start();
            }

            // The remaining callbacks log and forward unchanged to the caller's listener.
            public void onError(WeiboDialogError error) {
                Log.d("Weibo-authorize", "Login failed: " + error);
                mAuthDialogListener.onError(error);
            }

            @Override
            public void onWeiboError(WeiboError error) {
            	Log.d("Weibo-authorize", "Login failed: " + error);
            	mAuthDialogListener.onWeiboError(error);
            }

            public void onCancel() {
                Log.d("Weibo-authorize", "Login canceled");
                mAuthDialogListener.onCancel();
            }
        });
    }

    /**
     * Request an OAuth request token on its own thread, then show the authorization dialog on the
     * main thread.
     * 
     * @param context
     *            : Application context
     * @param listener
     *            : Callback interface for dialog.
     */
    public void dialog(final Context context, final WeiboDialogListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                try {
                    mRequestToken = mWeibo.getOAuthRequestToken(WeiboConnect.redirectUrl);
                    final String url = mRequestToken.getAuthenticationURL();
                    // Stored so the onComplete wrapper in startDialogAuth can find this token for
                    // the verifier exchange.
                    OAuthConstant.getInstance().setRequestToken(mRequestToken);
                    main.post(new Runnable() {
                        public void run() {
                            // Without the INTERNET permission, an alert is shown instead of the
                            // dialog and the listener is never called.
                            if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                                WeiboUtil.showAlert(context, "Error",
                                        "Application requires permission to access the Internet");
                            } else {
                                // A repeated call while a dialog is showing leaves that dialog and
                                // its listener in place.
                                if (dialog == null || !dialog.isShowing()) {
                                    dialog = new WeiboDialog(context, url, listener);
                                    dialog.setHandler(mHandle);
                                    dialog.show();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure while fetching the token or the URL only shows an alert; the
                    // listener is not called.
                    main.post(new Runnable() {
                        public void run() {
                            WeiboUtil.showAlert(context, "Error",
                                    "Application could not access to weibo api server");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Empty strings mean absent because getString defaults to "". The token is rebuilt only when
     * both parts are non-empty; otherwise an existing in-memory token is left unchanged.
     */
    public void setCachedTokenToMem() {
        Container container = new Container(platform + mAppId + mAppName, mCtx);
        if (!container.getString("weibo_token").equals("")
                && !container.getString("weibo_token_secret").equals("")) {
            mAccessToken = new AccessToken(container.getString("weibo_token"),
                    container.getString("weibo_token_secret"));
        }
        if (!container.getString("weibo_user_id").equals("")) {
            mUserId = container.getString("weibo_user_id");
        }
    }

    /**
     * Drops the in-memory token, refetches the client and deletes every entry in the token store,
     * returning Container.reset's result.
     */
    public boolean clearToken() {
        mAccessToken = null;
        Container container = new Container(platform + mAppId + mAppName, mCtx);
		createClient();
        return container.reset();
    }

    /**
     * Each getter binds the matching singleton to this instance's current client and the given
     * listener, replacing any earlier listener, and returns it.
     */
    public WBPeopleHandler getPeopleInstance(
            WBPeopleHandlerListener wbPeopleHandlerListener) {
        WBPeopleHandler wbPeopleHandler = WBPeopleHandler.getInstance();
        wbPeopleHandler.init(WeiboConnect.getInstance(),
                wbPeopleHandlerListener);
        return wbPeopleHandler;
    }

    public WBVoiceHandler getVoiceInstance(
            WBVoiceHandlerListener wbVoiceHandlerListener) {
        WBVoiceHandler wbVoiceHandler = WBVoiceHandler.getInstance();
        wbVoiceHandler.init(WeiboConnect.getInstance(),
                wbVoiceHandlerListener);
        return wbVoiceHandler;
    }
    
    public WBPhotoHandler getPhotoInstance(
            WBPhotoHandlerListener wbPhotoHandlerListener) {
    	WBPhotoHandler wbPhotoHandler = WBPhotoHandler.getInstance();
    	wbPhotoHandler.init(WeiboConnect.getInstance(),
                wbPhotoHandlerListener);
        return wbPhotoHandler;
    }
    
    /**
     * authorize wraps the caller's implementation, so onComplete fires only after the access token
     * has been stored.
     */
    public interface WeiboDialogListener {

		/**
		 * Called when the authorization completes
		 */
		public void onComplete(Bundle values);

		/**
		 * Called when the authorization dialog fails
		 */
		public void onError(WeiboDialogError error);

    /**
     * Called when the Weibo authorization fails
     */
    public void onWeiboError(WeiboError e);

    /**
     * Called when the authorization is canceled
     */
    public void onCancel();
    }
}
