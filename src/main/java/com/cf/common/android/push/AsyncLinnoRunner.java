/*
 * Runs URL requests on new background threads and reports each outcome through one of two callback
 * interfaces. The convenience request overloads fill in defaults and forward to the five-argument
 * request. The two long request methods call LinnoUtil.openUrl with every setting passed in, then
 * hand the result map or the caught exception to the listener. Callbacks run on the worker thread,
 * not the caller's, and the caller's state object comes back unchanged so one listener can tell
 * requests apart.
 */
package com.cf.common.android.push;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

public class AsyncLinnoRunner {
    /**
     * Holds only the most recently started thread; each long request call replaces it.
     */
    private Thread th;
    Linno mc;

    public AsyncLinnoRunner () {

    }

    /**
     * The given Linno is kept in mc; the no-argument constructor leaves it null.
     */
    public AsyncLinnoRunner(Linno linno) {
        mc = linno;
    }

    public void logout(final Context context, final LinnoRequestListener listener,
            final Object state) {

        new Thread() {
            @Override public void run() {
            }
        }.start();
    }

    /**
     * Forwards with a null state object.
     */
    public void logout(final Context context, final LinnoRequestListener listener) {
        logout(context, listener, null);
    }

    /**
     * Passes a null graph path with GET, so only the parameters describe the request.
     */
    public void request(Bundle parameters,
            final LinnoRequestListener listener,
            final Object state) {
        request(null, parameters, "GET", listener, state);
    }

    public void request(Bundle parameters,
            final LinnoRequestListener listener) {
        request(null, parameters, "GET", listener, null);
    }

    /**
     * A new empty Bundle is used for parameters, so this overload never forwards a null Bundle.
     */
    public void request(String graphPath,
            final LinnoRequestListener listener,
            final Object state) {
        request(graphPath, new Bundle(), "GET", listener, state);
    }

    public void request(String graphPath,
            final LinnoRequestListener listener) {
        request(graphPath, new Bundle(), "GET", listener, null);
    }

    public void request(String graphPath,
            Bundle parameters,
            final LinnoRequestListener listener,
            final Object state) {
        request(graphPath, parameters, "GET", listener, state);
    }

    public void request(String graphPath,
            Bundle parameters,
            final LinnoRequestListener listener) {
        request(graphPath, parameters, "GET", listener, null);
    }

    public void request(
            final String graphPath,
            final Bundle parameters,
            final String httpMethod,
            final LinnoRequestListener listener,
            final Object state) {
        new Thread() {
            @Override public void run() {
            }
        }.start();
    }


    /**
     * Opens srcUrl on a new thread; filePath, isGetBinary and oauthHeader go to openUrl unchanged,
     * and state is returned in whichever callback fires.
     */
    public void request(
            final String srcUrl,
            final Bundle parameters,
            final String httpMethod,
            final String oauthHeader,
            final String filePath,
            final boolean isGetBinary,
            final Object state,
            final LinnoRequestListener listener) {
        Runnable runLooper = new Runnable() {
            public void run() {
                try {
                    HashMap<String, Object> retMap = 
                            LinnoUtil.openUrl(srcUrl, httpMethod, parameters, filePath, isGetBinary, oauthHeader);
                    // onComplete runs only if openUrl returns without throwing.
                    // FileNotFoundException and MalformedURLException are subclasses of
                    // IOException, so their clauses must stay before the IOException clause or
                    // they could never be reached.
                    listener.onComplete(retMap, state);
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, state);
               } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, state);
               } catch (IOException e) {
                    listener.onIOException(e, state);
               }
            }
        };

        th = new Thread(runLooper);
        th.start();
    }


    /**
     * Follows the same flow as the other long request, but passes graphListener to every callback.
     * It also catches RuntimeException, so unchecked exceptions from openUrl or from onComplete go
     * to onRuntimeException instead of ending the thread.
     */
    public void request(
            final String srcUrl,
            final Bundle parameters,
            final String httpMethod,
            final String oauthHeader,
            final String filePath,
            final boolean isGetBinary,
            final Object state,
            final Linno.GraphListener graphListener,
            final LinnoRequestGraphListener listener) {
        Runnable runLooper = new Runnable() {
            public void run() {
                try {
                    HashMap<String, Object> retMap = 
                            LinnoUtil.openUrl(srcUrl, httpMethod, parameters, filePath, isGetBinary, oauthHeader);
                    listener.onComplete(retMap, state, graphListener);
                } catch (RuntimeException e) {
                        listener.onRuntimeException(e, state, graphListener);
               } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, state, graphListener);
               } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, state, graphListener);
               } catch (IOException e) {
                    listener.onIOException(e, state, graphListener);
               }
            }
        };

        th =  new Thread(runLooper);
        th.start();
    }
    public void cancel() {

    }

    /**
     * Callbacks for the long request that takes no graph listener; state is the object the caller
     * passed in.
     */
    public interface LinnoRequestListener {

        public void onComplete(HashMap<String, Object> retMap, Object state);
        public void onLinnoError(LinnoError e, Object state);
        public void onFileNotFoundException(FileNotFoundException e,
                                            Object state);
        public void onIOException(IOException e, Object state);
        public void onMalformedURLException(MalformedURLException e,
                                            Object state);

    }

    /**
     * Has the same callbacks as LinnoRequestListener plus onRuntimeException, and each also
     * receives the Linno.GraphListener given to the request.
     */
    public interface LinnoRequestGraphListener {

        public void onComplete(HashMap<String, Object> retMap, Object state, Linno.GraphListener listener);
        public void onLinnoError(LinnoError e, Object state, Linno.GraphListener listener);
        public void onRuntimeException(RuntimeException e, Object state, Linno.GraphListener listener);
        public void onFileNotFoundException(FileNotFoundException e,
                                            Object state, Linno.GraphListener listener);
        public void onIOException(IOException e, Object state, Linno.GraphListener listener);
        public void onMalformedURLException(MalformedURLException e,
                                            Object state, Linno.GraphListener listener);

    }

}
