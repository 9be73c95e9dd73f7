/*
 * Holds one process-wide Twitter session built on twitter4j: the client, its configuration, the
 * OAuth tokens, and a Container store keyed by platform, app id and app name. setBasicInfo must
 * run first so createClient has the consumer key and secret. setContext then loads any stored
 * token into the static fields and attaches it to the client. authorize fetches a request token on
 * a worker thread and shows TwitterDialog on the main thread. On the redirect it exchanges the
 * verifier on another worker thread, stores the result, and reports back on the main thread.
 */
package com.cf.twitter.android;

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

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Process-wide OAuth session holder for Twitter (twitter4j): keeps the client, the tokens and the
 * preference file they are stored in.
 */
public final class TwitterConnect {

    /**
     * Twitter の接続先 (REST API と OAuth のベース URL)。システムプロパティで変えられる
     */
    public static final String BASE_URL_PROPERTY = "piqup.twitter.url";
    /**
     * Used when the system property is unset; createClient appends the REST and OAuth paths to
     * whichever base it gets.
     */
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8765/twitter";

    private Twitter mTwitter;
    private Configuration mConf;
    private RequestToken mRequestToken;
    /**
     * Static and public, so the token and user id are visible to any class; they are set from the
     * store by setContext or by the token exchange, and the token is cleared by clearToken.
     */
    public static AccessToken mAccessToken;
    public static Long userId;
    private Handler mHandle;

    private TwitterDialog dialog;
    private DialogListener mAuthDialogListener;
    private static final TwitterConnect instance = new TwitterConnect();

    private Context mCtx;

    public static final String canselUrl = "fbconnect://cancel";
    public static final String redirectUrl = "twitterconnect://OAuthActivity";

    /**
     * Static, so the values from the latest setBasicInfo call feed every createClient and every
     * store key.
     */
    private static String mConsumerKey;
    private static String mConsumerSecret;
    private static String mAppId;
    private static String mAppName;

    private static final String platform = "twitter";

    private TwitterConnect() {
    }

    public static TwitterConnect getInstance() {
        return instance;
    }

    public boolean isExistAccessToken() {
        return mAccessToken != null;
    }

    public void setContext(Context ctx) {
        // mCtx must be set before setCachedTokenToMem, because the Container is built from it.
        mCtx = ctx;
        setCachedTokenToMem();
        if (mTwitter == null) {
            createClient();
        }
        // The token is attached only when one was restored or exchanged; otherwise the client
        // stays without user credentials.
        if (mAccessToken != null) {
            mTwitter.setOAuthAccessToken(mAccessToken);
        }
    }

    public Twitter getClient() {
        return mTwitter;
    }

    /**
     * The consumer key and secret go into the configuration the client is built from.
     */
    private void createClient() {
        // Example: with the default base, REST calls go to base + "/1.1/" and the request token
        // comes from base + "/oauth/request_token"; SSL is on only when the base starts with
        // "https:".
        String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setUseSSL(base.startsWith("https:"));
        cb.setOAuthConsumerKey(mConsumerKey);
        cb.setOAuthConsumerSecret(mConsumerSecret);
        cb.setRestBaseURL(base + "/1.1/");
        cb.setOAuthRequestTokenURL(base + "/oauth/request_token");
        cb.setOAuthAuthorizationURL(base + "/oauth/authorize");
        cb.setOAuthAuthenticationURL(base + "/oauth/authenticate");
        cb.setOAuthAccessTokenURL(base + "/oauth/access_token");
        // mConf is kept because dialog builds the authentication URL from it.
        mConf = cb.build();
        mTwitter = new TwitterFactory(mConf).getInstance();
    }

    public void setBasicInfo(String appId, String appName, String consumerKey, String consumerSecret) {
        mAppId = appId;
        mAppName = appName;
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
        // Rebuilds the client so the new consumer key takes effect; a token attached to the
        // previous client is not carried over.
        createClient();
    }

    public void authorize(Activity activity, DialogListener listener) {
        // The listener is read from this field when each callback fires, so results go to the
        // listener of the most recent authorize call.
        mAuthDialogListener = listener;
        startDialogAuth(activity);
    }

    private void startDialogAuth(Activity activity) {
        // Creates the CookieSyncManager for this activity before the dialog's WebView is built.
        CookieSyncManager.createInstance(activity);
        // The wrapper stores the token before passing the result on, so the caller's onComplete
        // sees a signed-in client. The token exchange is network I/O, so it runs on its own thread
        // and the results go back to the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        dialog(activity, new DialogListener() {
            public void onComplete(final Bundle values) {
                String token = values.getString("oauth_token");
                final String verifier = values.getString("oauth_verifier");
                // A missing or empty token or verifier, as happens when the redirect URL has no
                // parameters, ends the flow as onTwitterError without any network call.
                if (token == null || token.length() == 0 || verifier == null
                        || verifier.length() == 0) {
                    mAuthDialogListener.onTwitterError(new TwitterError("twitter authorization failed"));
                    return;
                }
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Exchanges the request token saved by dialog, together with the
                            // verifier from the redirect, for the user's access token.
                            mAccessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
                            userId = Long.valueOf(mAccessToken.getUserId());

                            // Stored under the same key that setCachedTokenToMem reads, so the
                            // next setContext restores the session; for example, app id "1" and
                            // name "app" give the key "twitter1app".
                            Container container = new Container(
                                    platform + mAppId + mAppName, mCtx);
                            container.set("twitter_token", mAccessToken.getToken());
                            container.set("twitter_token_secret", mAccessToken.getTokenSecret());
                            container.set("twitter_user_id", String.valueOf(userId));

                            main.post(new Runnable() {
                                public void run() {
                                    mAuthDialogListener.onComplete(values);
                                }
                            });
                        } catch (Exception e) {
                            // Any failure, including the token exchange, is reported as
                            // onTwitterError rather than thrown.
                            main.post(new Runnable() {
                                public void run() {
                                    mAuthDialogListener.onTwitterError(new TwitterError("Failed to receive access token."));
                                }
                            });
                        }
                    }
                }).start();
            }

            // Dialog errors are logged and passed on unchanged.
            public void onError(TwitterDialogError error) {
                Log.d("Twitter-authorize", "Login failed: " + error);
                mAuthDialogListener.onError(error);
            }

            public void onTwitterError(TwitterError error) {
                Log.d("Twitter-authorize", "Login failed: " + error);
                mAuthDialogListener.onTwitterError(error);
            }

            public void onCancel() {
                Log.d("Twitter-authorize", "Login canceled");
                mAuthDialogListener.onCancel();
            }
        });
    }

    /**
     * Request an OAuth request token on its own thread, then show the authorization dialog on the
     * main thread.
     */
    private void dialog(final Context context, final DialogListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The callback URL is redirectUrl; TwitterDialog matches against it.
                    mRequestToken = mTwitter.getOAuthRequestToken(TwitterConnect.redirectUrl);
                    // RequestToken.getAuthenticationURL() reads twitter4j's global configuration,
                    // so the URL is built from this client's own.
                    final String url = mConf.getOAuthAuthenticationURL() + "?oauth_token=" + mRequestToken.getToken();
                    main.post(new Runnable() {
                        public void run() {
                            // Without the INTERNET permission, only an alert is shown and no
                            // listener callback fires.
                            if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                                TwitterUtil.showAlert(context, "Error",
                                        "Application requires permission to access the Internet");
                            } else {
                                // A dialog that is still showing is kept, and no second one opens.
                                if (dialog == null || !dialog.isShowing()) {
                                    dialog = new TwitterDialog(context, url, listener);
                                    dialog.setHandler(mHandle);
                                    dialog.show();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failed request-token call shows an alert only; no listener callback fires.
                    main.post(new Runnable() {
                        public void run() {
                            TwitterUtil.showAlert(context, "Error",
                                    "Application could not access to twitter api server");
                        }
                    });
                }
            }
        }).start();
    }

    private void setCachedTokenToMem() {
        Container container = new Container(platform + mAppId + mAppName, mCtx);
        // An empty stored string counts as absent, and the token is restored only when both the
        // token and the secret are non-empty.
        if (!container.getString("twitter_token").equals("")
                && !container.getString("twitter_token_secret").equals("")) {
            mAccessToken = new AccessToken(container.getString("twitter_token"),
                    container.getString("twitter_token_secret"));
        }
        if (!container.getString("twitter_user_id").equals("")) {
            // Long.valueOf throws NumberFormatException if the stored id is not a decimal number.
            userId = Long.valueOf(container.getString("twitter_user_id"));
        }
    }

    public boolean clearToken() {
        // Drops the static token and builds a fresh client so the old credentials no longer apply,
        // then returns the result of the Container's reset.
        mAccessToken = null;
        Container container = new Container(platform + mAppId + mAppName, mCtx);
        createClient();
        return container.reset();
    }

    public interface DialogListener {

        /**
         * Called when the authorization completes
         */
        public void onComplete(Bundle values);

        /**
         * Called when the authorization dialog fails
         */
        public void onError(TwitterDialogError error);

        /**
         * Called when the Twitter authorization fails
         */
        public void onTwitterError(TwitterError e);

        /**
         * Called when the authorization is canceled
         */
        public void onCancel();
    }
}
