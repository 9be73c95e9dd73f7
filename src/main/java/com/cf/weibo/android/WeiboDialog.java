/*
 * Shows an authorization page in a WebView inside a dialog sized to the screen less a margin, and
 * checks every navigation. A URL starting with WeiboConnect.redirectUrl has its query and fragment
 * parameters parsed into a Bundle, sent to the optional Handler and passed to onComplete. A URL
 * starting with WeiboConnect.canselUrl triggers onCancel, and a load error triggers onError. In
 * each of these three cases the dialog is dismissed before the listener is called. A progress
 * spinner shows while a page loads and hides when it finishes.
 */
package com.cf.weibo.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privinex.piqup.R;

/**
 * 認証ページを WebView で開き、WeiboConnect.redirectUrl へのリダイレクトで
 * oauth_token / oauth_verifier をリスナーに渡すダイアログ
 */
public class WeiboDialog extends Dialog {
	/**
	 * Width and height in dp taken off the display size when sizing the content; onCreate converts
	 * them to pixels.
	 */
	static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };
	static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };
	/**
	 * One shared params object that makes the WebView fill its parent.
	 */
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	static final int MARGIN = 4;
	static final int PADDING = 2;

	private String mUrl;
	private WeiboConnect.WeiboDialogListener mListener;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private LinearLayout mContent;
	private TextView mTitle;
	/**
	 * Optional; when set, handleUrl also sends it the parsed callback parameters as a Message.
	 */
	private Handler mHandle;

	public WeiboDialog(Context context, String url, WeiboConnect.WeiboDialogListener listener) {
		super(context);
		mUrl = url;
		mListener = listener;
	}

	public void setHandler(Handler handle) {
		mHandle = handle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The spinner must exist before setUpWebView starts the load, because onPageStarted shows
		// it.
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getContext().getString(R.string.progress_content));
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		// The title goes in first, so it sits above the WebView in the vertical layout.
		setUpTitle();
		setUpWebView();
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		final float scale = getContext().getResources().getDisplayMetrics().density;
		// Example: in portrait at density 2.0 the width is the display width minus
		// (int)(40*2+0.5)=80 px and the height is the display height minus 120 px. Landscape
		// subtracts 40 px and 120 px.
		float[] dimensions = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? DIMENSIONS_DIFF_LANDSCAPE
				: DIMENSIONS_DIFF_PORTRAIT;
		addContentView(mContent, new LinearLayout.LayoutParams(
				display.getWidth() - ((int) (dimensions[0] * scale + 0.5f)),
				display.getHeight() - ((int) (dimensions[1] * scale + 0.5f))));
	}

	private void setUpTitle() {
		// Window features must be requested before content is added, and addContentView runs only
		// later in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mTitle = new TextView(getContext());
		mTitle.setText("Sina Weibo");
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setBackgroundColor(Color.rgb(0xE6, 0x16, 0x2D));
		mTitle.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
		mTitle.setCompoundDrawablePadding(MARGIN + PADDING);
		mContent.addView(mTitle);
	}

	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new WeiboWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
	}

	/**
	 * リダイレクト先の URL を見て完了・キャンセルを判定する (true なら WebView では開かない)
	 */
	private boolean handleUrl(String url) {
		// This is a prefix match, so any query or fragment after the redirect URL still counts as
		// the callback.
		if (url.startsWith(WeiboConnect.redirectUrl)) {
			// parseUrl treats # as ?, so parameters in the fragment are read the same way as query
			// parameters.
			Bundle values = WeiboUtil.parseUrl(url);
			if (mHandle != null) {
				Message msg = new Message();
				msg.setData(values);
				mHandle.sendMessage(msg);
			}
			// The dialog closes before the listener runs, so the listener can open other UI on a
			// dialog that is already gone.
			WeiboDialog.this.dismiss();
			mListener.onComplete(values);
			// Returning true keeps the WebView from loading the callback URL itself.
			return true;
		} else if (url.startsWith(WeiboConnect.canselUrl)) {
			WeiboDialog.this.dismiss();
			mListener.onCancel();
			return true;
		}
		return false;
	}

	private class WeiboWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load any URL that is not a callback.
			return handleUrl(url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any load error closes the dialog and ends the flow; the description goes to the
			// listener.
			WeiboDialog.this.dismiss();
			mListener.onError(new WeiboDialogError(description, errorCode,
					failingUrl));
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The same check is repeated here, so a callback URL that starts loading anyway is
			// stopped before the spinner appears.
			if (handleUrl(url)) {
				view.stopLoading();
				return;
			}
			super.onPageStarted(view, url, favicon);
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// This guard avoids dismissing a spinner that was never shown, for example when
			// onPageStarted returned early.
			if (mSpinner.isShowing()) {
				mSpinner.dismiss();
			}
		}
	}
}
