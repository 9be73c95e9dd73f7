// Stand-in for AsyncFacebookRunner of the (maker-modified) old Facebook Android SDK 1.x: runs
// Facebook requests on a thread and reports to the listener.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import android.os.Bundle;

public class AsyncFacebookRunner {

	Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters,
			final String httpMethod, final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				try {
					String resp = fb.request(graphPath, parameters, httpMethod);
					listener.onComplete(resp, state);
				} catch (FacebookError e) {
					listener.onFacebookError(e, state);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
				} catch (SocketTimeoutException e) {
					listener.onTimeOutException(e, state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				}
			}
		}.start();
	}

	public static interface RequestListener {

		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);

		public void onTimeOutException(SocketTimeoutException e, Object state);
	}
}
