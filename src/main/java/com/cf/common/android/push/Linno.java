/*
 * Keeps one shared set of consumer, request-token and access-token credentials and uses them to
 * sign and send calls to the Linno API and its token endpoint. setBasicInfo (or setContext
 * followed by setCachedTokenToMem) must run first, because the signer reads the consumer key and
 * secret and Container needs the context. Each request builds a signed header with
 * LinnoUtil.generateOauthHeader and then takes one of two paths. It either runs LinnoUtil.openUrl
 * on the calling thread and returns the map, or hands the work to a single lazily created
 * AsyncLinnoRunner and reports through a listener. Refreshed access tokens are written both to the
 * fields and to the Container store under the library name.
 */
package com.cf.common.android.push;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * このクラスは、Linnoのすべてのコントールをハンドリングするクラスです。<br>
 *
 *
 */
public final class Linno
{
    /// Session Urls===============================================================================
    static public final String serverUrl       = System.getProperty( "linno.server", "http://127.0.0.1:8765/linno" );  // Linnoサーバ(差し替えサーバ)
    /**
     * Fixed strings that are not built from serverUrl, so setting the linno.server property does
     * not change them; getStartUrl returns the first one.
     */
    static public final String webViewStartUrl    = "http://platform.decoapp.example/smart/decopic";
    static public final String canselUrl       = "liconnect://cancel";
    static public final String redirectUrl     = "https://platform.decoapp.example/api/oauth/callback";
    static public final String recRedirectUrl  = "https://platform.decoapp.example/api/oauth/recallback";
    static public final String finishUrl       = "https://platform.decoapp.example/api/oauth/finish";
    /// Token Urls=================================================================================
    static public final String requestTokenUrl = "https://platform.decoapp.example/api/oauth/requesttoken";  // リクエストトークン取得用
    /**
     * Built from serverUrl when the class is initialised, so the linno.server system property must
     * be set before Linno is first touched or the default server is baked in for the life of the
     * process.
     */
    static public final String accessTokenUrl  = serverUrl + "/api/oauth/accesstoken";   // アクセストークン取得用
    /// Api Urls===================================================================================
    static public final String hostDomain  = "platform.decoapp.example";
    /**
     * Graph paths are appended to this prefix with no separator added, so a graphPath of "/photo"
     * yields serverUrl + "/api/photo" and a path without a leading slash runs into "api".
     */
    static public final String apiHostUrl  = serverUrl + "/api";  // Linnoのapi共通パス
    /// Help url ===================================================================================
    static public final String helpUrl     =  "http://platform.decoapp.example/api/oauth/help";   // aboutページ

    // ---------------------------------------------------------------------------------------------
    private static final Linno instance = new Linno();   // Linnoを利用するための唯一のインスタンスへの参照

    /**
     * Null until setContext or setBasicInfo runs; every Container built here and every handler
     * made by getPhotoInstance or getMessageInstance receives this value.
     */
    private Context        mCtx      = null;              // コンテキスト情報
    /**
     * Read when a handler is created, so setApiListener must be called before getPhotoInstance or
     * getMessageInstance for that handler to see it.
     */
    private LiApiHandler.LiApiHandlerListener mLiApiHandlerListener = null;   // APIリクエストヘルパークラス用コールバック
    /**
     * Created on the first non-blocking request and then shared by graph requests and the token
     * refresh alike; asyncRunnerCancel acts on this one object.
     */
    private AsyncLinnoRunner  mRunner   = null;           // ノンブロックリクエストのための実行オブジェクト
    /**
     * Only stored and returned by this class; nothing here posts to it.
     */
    private Handler        mHandle   = null;              // 各種リクエストの終了を通知するためのハンドラ
    /**
     * Overwritten on every updateAccessToken call, and the async callbacks read the field when
     * they fire. If a second refresh starts before the first finishes, the first result goes to
     * the newer listener.
     */
    private TokenRequestListener mTokenReqestListener = null; // リクエストコールバック

    /**
     * Empty until setBasicInfo; passed to every header this class generates.
     */
    private String mConsumerKey    = "";
    private String mConsumerSecret = "";
    /**
     * Request-token pair and expiry come only from the cache in this class. They sign the
     * access-token request, and clearAllToken is the only thing that empties them.
     */
    private String mRequestKey     = "";
    private String mRequestSecret  = "";
    private String mRequestExpDate = "";
    /**
     * Access-token trio is loaded from the cache, replaced by updateAccessToken, and emptied by
     * clearToken or clearAllToken; graph requests and custom headers sign with it.
     */
    private String mAccessToken    = "";
    private String mAccessSecret   = "";
    private String mAccessExpDate  = "";
    /**
     * Store name passed to every Container, so reads, writes and reset all act on the same set of
     * cached entries.
     */
    private String mThisLibName    = "linno";

    /**
     * Defaults to "en"; this class only stores and returns it.
     */
    private String mLangCode       = "en";

    private int    mCryptResult    = 0;

    // ---------------------------------------------------------------------------------------------

    /**
     * <p>
     * コンストラクタ
     * </p>
     */
    private Linno()
    {
    }

    /**
     * <p>
     * 自分自身のインスタンスを返す(Singleton)。
     * </p>
     */
    static public Linno getInstance()
    {
        // Created eagerly when the class loads, so every caller shares the same tokens, listeners
        // and runner.
        return instance;
    }

    // ---------------------------------------------------------------------------------------------
    public void setHandler( Handler handle )
    {
        mHandle = handle;
    }

    public Handler getHandler()
    {
        return mHandle;
    }

    public String getStartUrl()
    {
        return webViewStartUrl;
    }

    /**
     * Sets the context without reloading cached tokens; setBasicInfo does both.
     */
    public void setContext( Context ctx )
    {
        mCtx = ctx;
    }

    public void setLangCode( String langCode )
    {
        mLangCode = langCode;
    }

    public String getLangCode()
    {
        return mLangCode;
    }

    public int getCryptResult()
    {
        return mCryptResult;
    }

    // ---------------------------------------------------------------------------------------------
    public void setBasicInfo( String consumerKey, String consumerSecret, Context context )
    {
        // The context must be assigned before setCachedTokenToMem, because that call opens the
        // Container with mCtx.
        mConsumerKey    = consumerKey;
        mConsumerSecret = consumerSecret;
        mCtx  = context;
        setCachedTokenToMem();
    }

    /**
     * Overwrites all six token fields with whatever the store holds. After clearToken this brings
     * the cached access token back, because clearToken leaves the store untouched.
     */
    public void setCachedTokenToMem()
    {
        // The access_* keys read here are the same keys updateAccessToken writes, so a refreshed
        // token survives a restart.
        Container container = new Container( mThisLibName, mCtx );
        mRequestKey     = container.getString( "request_key"     );
        mRequestSecret  = container.getString( "request_secret"  );
        mRequestExpDate = container.getString( "request_expdate" );
        mAccessToken    = container.getString( "access_key"      );
        mAccessSecret   = container.getString( "access_secret"   );
        mAccessExpDate  = container.getString( "access_expdate"  );
    }

    // ---------------------------------------------------------------------------------------------
    // Graph Request
    // ---------------------------------------------------------------------------------------------
    /**
     * <p>Linno APIへのリクエストを行うためのメソッド(スレッド実行)。</p>
     * <p>
     *  UIスレッド上で実行する際に使用する。<br>
     *  ノンブロックで実行されるので、結果はコールバックで得る。
     * </p>
     *
     * @param  graphPath             APIで使用するパス
     * @param  parameters            リクエスト時に送信するデータ
     * @param  fileUrl               ファイルアップロード時に使用するファイルのパス
     * @param  httpMethod            リクエストするメソッド形式(GET or POST)
     * @param  isGetBinary           バイナリデータを取得する場合はtrue（デコード形式が違う）
     * @param  listener              終了及び例外発生時に割り込み処理を行うためのコールバック
     */
    public void requestWithGraphPath( String graphPath,
                                      Bundle parameters,
                                      String fileUrl,
                                      String httpMethod,
                                      boolean isGetBinary,
                                      GraphListener listener )
    {
        // Always takes the non-blocking path, so the result reaches only the listener and the
        // returned map is discarded.
        requestWithGraphPath( graphPath, parameters, fileUrl, httpMethod, isGetBinary, false, listener );
    }

    /**
     * <p>Linno APIへのリクエストを行うためのメソッド。</p>
     * <p>
     *  isPararelUsageがtrueの場合は同期的に実行し、結果を戻り値で返す。<br>
     *  それ以外ではノンブロックで実行されるので、<br>
     *  結果はコールバックで得る。
     * </p>
     *
     * @param  graphPath             APIで使用するパス
     * @param  parameters            リクエスト時に送信するデータ
     * @param  fileUrl               ファイルアップロード時に使用するファイルのパス
     * @param  httpMethod            リクエストするメソッド形式(GET or POST)
     * @param  isGetBinary           バイナリデータを取得する場合はtrue（デコード形式が違う）
     * @param  isPararelUsage        並列処理など、同期的に実行する場合はtrue
     * @param  listener              終了及び例外発生時に割り込み処理を行うためのコールバック
     */
    @SuppressWarnings( "unchecked" )
    public HashMap<String, Object> requestWithGraphPath( final String graphPath,
                                      final Bundle parameters,
                                      final String fileUrl,
                                      final String httpMethod,
                                      final boolean isGetBinary,
                                      final boolean isPararelUsage,
                                      final GraphListener listener )
    {
        // Stays null on the non-blocking path and whenever an exception is caught; only the
        // blocking path fills it.
        HashMap<String, Object> retHash = null;

        final String url = apiHostUrl + graphPath;

        try
        {
            String ouath_header = "";
            // Signs with the consumer pair plus the access-token pair and includes the parameters.
            // The empty strings fill the request-token and verifier slots, which apply only to the
            // token exchange.
            ouath_header = LinnoUtil.generateOauthHeader( url, httpMethod, "", "",
                                                   mConsumerKey, mConsumerSecret, "", "",
                                                   mAccessToken, mAccessSecret,
                                                   parameters, "" );
            // Blocking mode runs on the caller's thread. A failure there is reported to the
            // listener (if not null) and the method also returns null, so the caller sees both.
            if( isPararelUsage )
            {
                retHash = LinnoUtil.openUrl( url, httpMethod, parameters, fileUrl, isGetBinary, ouath_header );
            }
            else
            {
                // Lazy creation has no locking, so it expects to be called from one thread such as
                // the UI thread.
                if( mRunner == null )
                {
                    mRunner = new AsyncLinnoRunner();
                }

                // State is always null here; the caller's listener is given to the runner and
                // handed back into each callback below rather than captured.
                Object state = null;
                GraphListener graphListener = listener;

                // Every failure kind is turned into a LinnoError carrying only the exception
                // message, so the listener cannot tell the kinds apart by type.
                mRunner.request( url, parameters, httpMethod, ouath_header, fileUrl, isGetBinary, state, graphListener,
                                 new AsyncLinnoRunner.LinnoRequestGraphListener()
                                 {
                                     public void onComplete(HashMap< String, Object > retMap, Object state, GraphListener graphListener )
                                     {
                                         // The runner's map is forwarded unchanged, with the same
                                         // shape openUrl returns in blocking mode.
                                         graphListener.onComplete( retMap );
                                     }
                                     public void onIOException( IOException e, Object state, GraphListener graphListener )
                                     {
                                         graphListener.onError( new LinnoError( e.getMessage() ) );
                                     }
                                     public void onFileNotFoundException( FileNotFoundException e, Object state, GraphListener graphListener )
                                     {
                                         graphListener.onError( new LinnoError( e.getMessage() ) );
                                     }
                                     public void onMalformedURLException( MalformedURLException e, Object state, GraphListener graphListener )
                                     {
                                         graphListener.onError( new LinnoError( e.getMessage() ) );
                                     }
                                     public void onRuntimeException( RuntimeException e, Object state, GraphListener graphListener )
                                     {
                                         graphListener.onError( new LinnoError( e.getMessage() ) );
                                     }
                                     public void onLinnoError( LinnoError e, Object state, GraphListener graphListener )
                                     {
                                         graphListener.onError( new LinnoError( e.getMessage() ) );
                                     }
                                 }
                );
            }
        }
        catch( Exception e )
        {
            // Catches failures from header generation, openUrl or queueing the request. Only this
            // path checks the listener for null; the callbacks above call it directly.
            if( listener != null )
            {
                listener.onError( new LinnoError( e.getMessage() ) );
            }
        }

        return retHash;
    }

    /**
     * <p>Linno APIへのリクエストを行うためのメソッド。(ノンブロック)</p>
     * <p>
     * UIスレッド上で実行する際に使用する。
     * </p>
     *
     * @param  graphPath             APIで使用するパス
     * @param  parameters            リクエスト時に送信するデータ
     * @param  fileUrl               ファイルアップロード時に使用するファイルのパス
     * @param  httpMethod            リクエストするメソッド形式(GET or POST)
     * @param  isGetBinary           バイナリデータを取得する場合はtrue（デコード形式が違う）
     * @param  listener              終了及び例外発生時に割り込み処理を行うGraphListenerのリスナ
     */
    public void requestWithNonBlockGraphPath( String graphPath,
                                              Bundle parameters,
                                              String fileUrl,
                                              String httpMethod,
                                              boolean isGetBinary,
                                              GraphListener listener )
    {
        // Always non-blocking; results reach the listener only.
        requestWithNonBlockGraphPath( graphPath, parameters, fileUrl, httpMethod, isGetBinary, false, listener );
    }

    /**
     * <p>Linno APIへのリクエストを行うためのメソッド。</p>
     * <p>
     * アクセストークンは使用しない。
     * </p>
     *
     * @param  graphPath             APIで使用するパス
     * @param  parameters            リクエスト時に送信するデータ
     * @param  fileUrl               ファイルアップロード時に使用するファイルのパス
     * @param  httpMethod            リクエストするメソッド形式(GET or POST)
     * @param  isGetBinary           バイナリデータを取得する場合はtrue（デコード形式が違う）
     * @param  isPararelUsage        並列処理など、同期的に実行する場合はtrue
     * @param  listener              終了及び例外発生時に割り込み処理を行うGraphListenerのリスナ
     */
    public HashMap<String, Object> requestWithNonBlockGraphPath( final String graphPath,
                                                                 final Bundle parameters,
                                                                 final String fileUrl,
                                                                 final String httpMethod,
                                                                 final boolean isGetBinary,
                                                                 final boolean isPararelUsage,
                                                                 final GraphListener listener )
    {
        // Same flow as requestWithGraphPath except for how the header is signed.
        HashMap<String, Object> retHash = null;

        final String url = apiHostUrl + graphPath;

        try
        {
            String ouath_header = "";
            // Signs with the consumer pair alone and leaves the access-token slots empty, so these
            // calls work before any access token has been obtained.
            ouath_header = LinnoUtil.generateOauthHeader( url, httpMethod, "", "",
                                                   mConsumerKey, mConsumerSecret, "", "",
                                                   "", "",
                                                   parameters, "" );
            if( isPararelUsage )
            {
                retHash = LinnoUtil.openUrl( url, httpMethod, parameters, fileUrl, isGetBinary, ouath_header );
            }
            else
            {
                if( mRunner == null )
                {
                    mRunner = new AsyncLinnoRunner();
                }

                Object state = null;
                GraphListener graphListener = listener;

                mRunner.request( url, parameters, httpMethod, ouath_header, fileUrl, isGetBinary, state, graphListener,
                                 new AsyncLinnoRunner.LinnoRequestGraphListener()
                                 {
                                     public void onComplete(HashMap< String, Object > retMap, Object state, GraphListener graphListener )
                                     {
                                         graphListener.onComplete( retMap );
                                     }
                                     public void onIOException( IOException e, Object state, GraphListener graphListener )
                                     {
                                         graphListener.onError( new LinnoError( e.getMessage() ) );
                                     }
                                     public void onFileNotFoundException( FileNotFoundException e, Object state, GraphListener graphListener )
                                     {
                                         graphListener.onError( new LinnoError( e.getMessage() ) );
                                     }
                                     public void onMalformedURLException( MalformedURLException e, Object state, GraphListener graphListener )
                                     {
                                         graphListener.onError( new LinnoError( e.getMessage() ) );
                                     }
                                     public void onRuntimeException( RuntimeException e, Object state, GraphListener graphListener )
                                     {
                                         graphListener.onError( new LinnoError( e.getMessage() ) );
                                     }
                                     public void onLinnoError( LinnoError e, Object state, GraphListener graphListener )
                                     {
                                         graphListener.onError( new LinnoError( e.getMessage() ) );
                                     }
                                 }
                );
            }
        }
        catch( Exception e )
        {
            if( listener != null )
            {
                listener.onError( new LinnoError( e.getMessage() ) );
            }
        }

        return retHash;
    }

    public boolean isValidReqToken()
    {
        // True only when LinnoUtil judges the cached request-token expiry to lie within the
        // current date and time; the value comes from setCachedTokenToMem.
        return LinnoUtil.isWithinCurrentDatetime( mRequestExpDate );
    }

    public boolean isValidAccessToken()
    {
        // Same test applied to the access-token expiry, which updateAccessToken refreshes.
        return LinnoUtil.isWithinCurrentDatetime( mAccessExpDate );
    }

    // ---------------------------------------------------------------------------------------------
    public void updateAccessToken( TokenRequestListener listener )
    {
        // Non-blocking, so the outcome arrives only through listener.onComplete.
        updateAccessToken( false, listener );
    }

    public boolean updateAccessToken( final boolean isPararelUsage,
                                      final TokenRequestListener listener )
    {
        // Stored before any work starts because the async callbacks and the catch block below read
        // the field, not the parameter.
        mTokenReqestListener = listener;

        boolean success = false;
        try
        {
            // The verifier is the request key and request secret joined end to end, so key "ab"
            // with secret "cd" gives "abcd".
            String oauth_verifier = mRequestKey + mRequestSecret;
            String ouath_header = "";
            // Signs a POST with the consumer pair and the request-token pair; there are no
            // access-token slots and no parameters.
            ouath_header =
            LinnoUtil.generateOauthHeader( accessTokenUrl, "POST", "", "",
                                    mConsumerKey, mConsumerSecret, mRequestKey, mRequestSecret, "", "",
                                    null, oauth_verifier );

            // The body is empty; everything the server receives is in the header.
            Bundle parameters = new Bundle();

            if( isPararelUsage )    // 並列処理などで利用する場合は、同期的に実行して値を返す
            {
                HashMap<String, Object> retMap = null;

                retMap =
                LinnoUtil.openUrl( accessTokenUrl, "POST", parameters, null, false, ouath_header );

                // Expects openUrl's map to hold the body under "response" and the JSON to carry
                // access_token, access_secret and expire_datetime. A missing "response" entry
                // surfaces in the generic catch below.
                String responseStr = retMap.get( "response" ).toString();
                JSONObject   responseObj = LinnoUtil.parseJson( responseStr );
                // Fields are assigned one by one before anything is written. If a later key is
                // missing, the earlier fields are already changed in memory but not in the store.
                mAccessToken     = responseObj.get( "access_token"    ).toString();
                mAccessSecret    = responseObj.get( "access_secret"   ).toString();
                mAccessExpDate   = responseObj.get( "expire_datetime" ).toString();
                // Persisted only after all three fields parse, using the keys setCachedTokenToMem
                // reads back.
                Container container = new Container( mThisLibName, mCtx );
                container.set( "access_key",     mAccessToken   );
                container.set( "access_secret",  mAccessSecret  );
                container.set( "access_expdate", mAccessExpDate );
                // True only in blocking mode, and only after the token is both in memory and in
                // the store.
                success = true;
            }
            else                    // UIスレッド上で実行する場合は、非同期的に実行しコールバックで返す
            {
                if( mRunner == null )
                {
                    mRunner = new AsyncLinnoRunner();
                }

                Object state = null;

                mRunner.request( accessTokenUrl, parameters, "POST", ouath_header, null, false, state,
                                 new AsyncLinnoRunner.LinnoRequestListener()
                                 {
                                     @SuppressWarnings( "unchecked" )
                                     public void onComplete(HashMap< String, Object > retMap, Object state)
                                     {
                                         // Same parsing as the blocking path. If "response" is
                                         // missing, the lookup here is not covered by the catch
                                         // clauses below.
                                         String responseStr = retMap.get( "response" ).toString();
                                         JSONObject   responseObj;
                                         try
                                         {
                                             responseObj = LinnoUtil.parseJson( responseStr );
                                             mAccessToken     = responseObj.get( "access_token"    ).toString();
                                             mAccessSecret    = responseObj.get( "access_secret"   ).toString();
                                             mAccessExpDate   = responseObj.get( "expire_datetime" ).toString();
                                             Container container = new Container( mThisLibName, mCtx );
                                             container.set( "access_key",     mAccessToken   );
                                             container.set( "access_secret",  mAccessSecret  );
                                             container.set( "access_expdate", mAccessExpDate );
                                             // The listener hears true only after the new token
                                             // has been saved to the Container.
                                             mTokenReqestListener.onComplete( true );
                                         }
                                         catch ( JSONException e )
                                         {
                                             // Parse failures report false, but fields assigned
                                             // before the failure keep their new values.
                                             mTokenReqestListener.onComplete( false );
                                         } catch( LinnoError e )
                                         {
                                             mTokenReqestListener.onComplete( false );
                                         }
                                     }

                                     // Every transport failure reports false, with no detail about
                                     // which kind occurred.
                                     public void onIOException(IOException e, Object state)
                                     {
                                         mTokenReqestListener.onComplete( false );
                                     }

                                     public void onFileNotFoundException(FileNotFoundException e,
                                                                              Object state)
                                     {
                                         mTokenReqestListener.onComplete( false );
                                     }

                                     public void onMalformedURLException(MalformedURLException e,
                                                                              Object state)
                                     {
                                         mTokenReqestListener.onComplete( false );
                                     }

                                     public void onLinnoError(LinnoError e, Object state)
                                     {
                                         mTokenReqestListener.onComplete( false );
                                     }
                                 } );

                // On this path true only means the request was handed to the runner; whether a
                // token was obtained is known only from the listener.
                success = true;
            }
        }
        catch( LinnoError e )
        {
        }
        catch( JSONException e )
        {
        }
        catch( Exception e )
        {
            // A LinnoError or JSONException caught above returns false without calling the
            // listener even in async mode. Other exceptions notify the listener with false only
            // when running asynchronously.
            if( isPararelUsage == false )
            {
                mTokenReqestListener.onComplete( false );
            }
        }

        return success;
    }

    // ---------------------------------------------------------------------------------------------
    public boolean clearToken()
    {
        // Clears only the in-memory access token; the stored copy and the request token remain, so
        // setCachedTokenToMem or setBasicInfo restores the access token.
        boolean success;
        mAccessToken    = "";
        mAccessSecret   = "";
        mAccessExpDate  = "";

        success = true;

        return success;
    }

    public boolean clearAllToken()
    {
        boolean success;

        // メモリ内トークンの初期化
        mRequestKey     = "";
        mRequestSecret  = "";
        mRequestExpDate = "";
        mAccessToken    = "";
        mAccessSecret   = "";
        mAccessExpDate  = "";

        // キャッシュ内のトークンの初期化
        Container container = new Container( mThisLibName, mCtx );
        // Memory is cleared regardless of outcome; the return value is whatever Container.reset
        // reports for the stored entries.
        success = container.reset();

        return success;
    }

    public void asyncRunnerCancel()
    {
        if( mRunner != null )
        {
            // Acts on the one shared runner, so it cancels whichever graph request or token
            // refresh the runner is handling.
            mRunner.cancel();
        }
    }

    public void setApiListener( LiApiHandler.LiApiHandlerListener listener )
    {
        mLiApiHandlerListener = listener;
    }

    public LiPhotoHandler getPhotoInstance()
    {
        // Each call returns a new handler bound to the current listener and context. A later
        // setApiListener or setContext does not reach handlers already handed out.
        LiPhotoHandler photoHdl = new LiPhotoHandler( this, mLiApiHandlerListener );
        photoHdl.setContext( mCtx );
        return photoHdl;
    }

    public LiMessageHandler getMessageInstance()
    {
        LiMessageHandler messageHdl = new LiMessageHandler( this, mLiApiHandlerListener );
        messageHdl.setContext( mCtx );
        return messageHdl;
    }

    public String getHeaderForCustomRequest( String url )
    {
        String ouath_header = "";
        try
        {
            // Signs a GET for the given full URL with the access-token pair and no parameters. Any
            // failure is swallowed, and an empty string is returned.
            ouath_header = LinnoUtil.generateOauthHeader( url, "GET", "", "",
                                                   mConsumerKey, mConsumerSecret, "", "",
                                                   mAccessToken, mAccessSecret,  new Bundle(), "" );
        }
        catch ( Exception e )
        {
        }
        return ouath_header;
    }
    // ---------------------------------------------------------------------------------------------
    /*
     * 非同期リクエスト用のコールバック
     */
    public interface GraphListener
    {
        /**
         * <p>
         * リクエストが完了した際に呼び出される。<br>
         * </p>
         *
         * @param  retMap   APIのレスポンス。
         */
        void onComplete( HashMap<String, Object> retMap );

        /**
         * <p>
         * 予期しないエラーが発生した際に呼び出される。
         * </p>
         *
         * @param  e   発生したLinnoError
         */
        void onError( LinnoError e );
    }

    /**
     * Receives true only after a refreshed access token has been parsed and saved, and false for
     * any transport or parse failure.
     */
    public interface TokenRequestListener
    {
        /**
         * <p>
         * アクセストークンの取得が完了した際に呼び出される。<br>
         * </p>
         *
         * @param  result   結果(成功時:true、失敗時:false)
         */
        void onComplete( boolean result );
    }
}
