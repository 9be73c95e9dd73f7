/*
 * Shows a WebView dialog that loads the mixi authorization URL and ends the flow through listener
 * callbacks. The WebViewClient routes each navigation. The redirect URL goes to complete, which
 * parses its parameters and reports success, cancel or error. The cancel URL reports cancel, API
 * URLs load in place, and any other link opens in an external activity. Every ending path sets
 * mDone, and both complete and onReceivedError return early once mDone is set.
 */
package com.cf.mixi.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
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
 * mixiの認可ページを開くダイアログ。リダイレクト先(MixiConnect.redirectUrl)に来たら
 * その値(code)をリスナーに渡して閉じる。
 */
public class MixiDialog extends Dialog {
	/**
	 * Width and height in dp that are subtracted from the display size in onCreate; landscape
	 * leaves a narrower horizontal margin than portrait.
	 */
	static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };
	static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	static final int MARGIN = 4;
	static final int PADDING = 2;

	private String mUrl;
	private MixiConnect.DialogListener mListener;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private LinearLayout mContent;
	private TextView mTitle;
	/** リダイレクトを一度だけ扱うため */
	private boolean mDone = false;

	public MixiDialog(Context context, String url, MixiConnect.DialogListener listener) {
		super(context);
		mUrl = url;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getContext().getString(R.string.progress_content));
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		// mContent must exist before these two calls, and the title is added before the WebView so
		// it sits above it in the vertical layout.
		setUpTitle();
		setUpWebView();
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		final float scale = getContext().getResources().getDisplayMetrics().density;
		float[] dimensions = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? DIMENSIONS_DIFF_LANDSCAPE
				: DIMENSIONS_DIFF_PORTRAIT;
		// Example in portrait at density 2.0: the width shrinks by (int)(40*2+0.5)=80 px and the
		// height by (int)(60*2+0.5)=120 px; adding 0.5f rounds to the nearest pixel before
		// truncation.
		addContentView(mContent, new LinearLayout.LayoutParams(
				display.getWidth() - ((int) (dimensions[0] * scale + 0.5f)),
				display.getHeight() - ((int) (dimensions[1] * scale + 0.5f))));
	}

	private void setUpTitle() {
		// This must run before onCreate calls addContentView, since Android accepts window
		// features only before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mTitle = new TextView(getContext());
		mTitle.setText("mixi");
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setBackgroundColor(Color.rgb(0xD1, 0xAD, 0x5A));
		mTitle.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
		mTitle.setCompoundDrawablePadding(MARGIN + PADDING);
		mContent.addView(mTitle);
	}

	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new MixiConnectWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
	}

	/**
	 * リダイレクト先の値を渡す。"error" があれば(access_denied はキャンセル)エラーにする。
	 */
	private void complete(String url) {
		// Guards against a second call, because onPageFinished can pass along a redirect that
		// shouldOverrideUrlLoading already handled.
		if (mDone) {
			return;
		}
		mDone = true;
		Bundle values = MixiConnectUtil.parseUrl(url);
		// The dialog is dismissed before any listener callback, so the listener always runs with
		// it already closed.
		MixiDialog.this.dismiss();
		String error = values.getString("error");
		if (error == null) {
			mListener.onComplete(values);
		} else if (error.equals("access_denied")) {
			mListener.onCancel();
		} else {
			mListener.onMixiConnectError(new MixiConnectError(error));
		}
	}

	private class MixiConnectWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(MixiConnect.redirectUrl)) {
				complete(url);
				return true;
			} else if (url.startsWith(MixiConnect.canselUrl)) {
				// The cancel path does not check mDone, but setting it stops a later redirect or
				// load error from sending another callback.
				mDone = true;
				mListener.onCancel();
				MixiDialog.this.dismiss();
				return true;
			} else if (url.startsWith(MixiConnect.apiUrl)) {
				return false;
			} else {
				// Links outside the API are handed to whatever activity handles ACTION_VIEW, and
				// the dialog stays open.
				getContext().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A load error after a result has been reported is ignored; otherwise it ends the flow
			// through onError and closes the dialog.
			if (mDone) {
				return;
			}
			mDone = true;
			mListener.onError(new MixiConnectDialogError(description, errorCode,
					failingUrl));
			MixiDialog.this.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The spinner is shown at every page start and hidden in onPageFinished.
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mSpinner.dismiss();
			// サーバー側のリダイレクトで shouldOverrideUrlLoading を通らなかったとき
			if (url.startsWith(MixiConnect.redirectUrl)) {
				complete(url);
			}
		}
	}
}
