package com.cf.kddi.android;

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

public class KddiDialog extends Dialog {
	/**
	 * Width and height in dp that onCreate subtracts from the display size; landscape loses less
	 * width than portrait.
	 */
	static final float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };
	static final float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };
	/**
	 * Shared by every instance and applied to the WebView so it fills the space left below the
	 * title.
	 */
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	static final int MARGIN = 4;
	static final int PADDING = 2;
	static final String FB_ICON = "dialog_mx.png";
	static final int FB_BLUE = 0xFF6D84B4;

	private String mUrl;
	private Kddi.DialogListener mListener;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private LinearLayout mContent;
	private TextView mTitle;
	private String mAccessCode;
	private Handler mHandle;

	public KddiDialog(Context context, String url, Kddi.DialogListener listener) {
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
		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getContext().getString(R.string.progress_content));
		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		setUpTitle();
		setUpWebView();
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		final float scale = getContext().getResources().getDisplayMetrics().density;
		// The dp margins are converted to pixels and rounded: at scale 1.5 in portrait, width
		// loses (int)(40*1.5+0.5)=60 px and height loses (int)(60*1.5+0.5)=90 px, so a 480x800
		// display gives 420x710.
		float[] dimensions = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? DIMENSIONS_DIFF_LANDSCAPE
				: DIMENSIONS_DIFF_PORTRAIT;
		addContentView(mContent, new LinearLayout.LayoutParams(
				display.getWidth() - ((int) (dimensions[0] * scale + 0.5f)),
				display.getHeight() - ((int) (dimensions[1] * scale + 0.5f))));
	}

	private void setUpTitle() {
		// A window feature must be requested before any content is added, so setUpTitle has to run
		// before addContentView, as onCreate orders it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mTitle = new TextView(getContext());
		mTitle.setText("au one Connect");
		mTitle.setTextColor(Color.WHITE);
		mTitle.setTypeface(Typeface.DEFAULT_BOLD);
		mTitle.setBackgroundColor(Color.rgb(0xFC, 0xAB, 0x39));
		mTitle.setPadding(MARGIN + PADDING, MARGIN, MARGIN, MARGIN);
		mTitle.setCompoundDrawablePadding(MARGIN + PADDING);
		mContent.addView(mTitle);
	}

	private void setUpWebView() {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new KddiConnectWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Loading starts here, before the view is attached, so the client set just above receives
		// the first page's callbacks.
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
	}

	private class KddiConnectWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading that URL itself.
			if (url.startsWith(Kddi.kddiRedirectUri)) {
				Bundle values = Util.parseUrl(url);
				Message msg = new Message();
				msg.setData(values);
				if (mHandle != null) {
					mHandle.sendMessage(msg);
				}
				// This path closes the dialog without calling onComplete; only the page-finished
				// path below reports completion to the listener.
				KddiDialog.this.dismiss();
				return true;
			} else if (url.startsWith("fbconnect://cancel")) {
				mListener.onCancel();
				KddiDialog.this.dismiss();
				return true;
			} else if (url
					.startsWith("https://oa.connect.auone.jp/net/opi/hny_oauth_rt_net/cca")
					|| url.startsWith("https://connect.auone.jp/")) {
				// Returning false lets the WebView load pages on these two prefixes in place.
				return false;
			} else {
				// Any other link is passed to whichever activity handles ACTION_VIEW, and the
				// dialog stays open.
				getContext().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A load failure is reported with its description, code and URL, then the dialog
			// closes.
			mListener.onError(new DialogError(description, errorCode,
					failingUrl));
			KddiDialog.this.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// A spinner is shown for each page, and onPageFinished hides it.
			mSpinner.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mSpinner.dismiss();
			// This repeats the redirect handling for redirect pages that finish loading, and it
			// also hands the same parsed values to onComplete after dismissing.
			if (url.startsWith(Kddi.kddiRedirectUri)) {
				Bundle values = Util.parseUrl(url);
				Message msg = new Message();
				msg.setData(values);
				if (mHandle != null) {
					mHandle.sendMessage(msg);
				}
				KddiDialog.this.dismiss();
				mListener.onComplete(values);
			} else if (url.startsWith("fbconnect://cancel")) {
				mListener.onCancel();
				KddiDialog.this.dismiss();
			}
		}
	}

	public String getAccessCode() {
		return mAccessCode;
	}
}
