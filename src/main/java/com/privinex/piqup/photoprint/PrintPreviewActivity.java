/*
 * Shows the photos to be printed in a grid alongside a print-menu web page, and starts
 * PrintUploadService once the user confirms. On the first run it sets a preference flag and hands
 * over to PrintExplainActivity instead. printList is built once in onCreate, then read by
 * PhotoAdapter for the thumbnails and by upload for the empty check. upload and the back button,
 * the BACK key and the web page's explanation link all leave through finish, and each except the
 * explanation link goes through back(), which reopens the album or device screen.
 */
package com.privinex.piqup.photoprint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Def;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.mixi.mixi_Album_Directory3;
import com.privinex.piqup.mixi.mixi_Device3;
import com.privinex.piqup.mixi.mixi_Statics;
import com.privinex.piqup.service.PrintUploadService;

import java.util.ArrayList;
import java.util.List;

/**
 * ネットプリントの写真確認画面
 *  印刷する写真(JPEGのみ)を並べ、プリントメニューのページ(JsClass経由)を表示する。
 *  アップロードボタンで PrintUploadService を起動する。
 *  初回は先に説明画面(PrintExplainActivity)を表示する。
 */
public class PrintPreviewActivity extends AdActivity {

	/** 印刷する写真(JPEGのみ) */
	private List<String> printList = new ArrayList<String>();

	private WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初回は説明画面へ(説明画面の戻る/OKでこの画面に戻る)
		SharedPreferences pref = getSharedPreferences(Def.SP_NETPRINT_GUIDE, MODE_PRIVATE);
		// The flag is committed before leaving, so the explanation screen appears only once;
		// commit writes synchronously, so the flag is stored before this activity finishes.
		if (!pref.getBoolean(Def.SP_NETPRINT_GUIDE, false)) {
			pref.edit().putBoolean(Def.SP_NETPRINT_GUIDE, true).commit();
			Intent intent = new Intent(this, PrintExplainActivity.class);
			// The explanation screen receives every extra this screen received (album_id,
			// individual, secret, tag, SNSMODE).
			intent.putExtras(getIntent());
			startActivity(intent);
			finish();
			// Returning here leaves the layout unset and webview null, which is why
			// customonDestroy checks webview for null.
			return;
		}

		setContentView(R.layout.printpreview);

		LinearLayout back_btn = (LinearLayout) findViewById(R.id.back_btn);
		ImageView back_img = (ImageView) findViewById(R.id.back_img);
		DisplayParam.reSizeDensity(this, back_img, R.drawable.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { back(); }
		});

		// 印刷する写真：アルバム指定(個別選択でない)ならアルバムの全写真、それ以外は選択中の写真
		// (PrintUploadService と同じ選び方)
		String album_id = getIntent().getStringExtra("album_id");
		boolean individual = getIntent().getBooleanExtra("individual", false);
		List<String> files;
		// An album is used only when album_id passes Util.checkStr and individual is false; for
		// example, album_id set with individual true takes mixi_Statics.checkID instead.
		if (Util.checkStr(album_id) && !individual) {
			files = DatabaseHelper.getFilesFromAlbum(db, album_id);
		} else {
			files = mixi_Statics.checkID;
		}
		// A null list leaves printList empty, so the count shows 0 and upload stops at the
		// not-selected message.
		if (files != null) {
			for (String path : files) {
				// Paths failing Util.isJpeg are dropped before counting; for example, five
				// selected paths with one failing show 4.
				if (Util.isJpeg(path)) {
					printList.add(path);
				}
			}
		}

		TextView count = (TextView) findViewById(R.id.count);
		count.setText(String.valueOf(printList.size()));
		count.setVisibility(View.VISIBLE);

		GridView grid_view = (GridView) findViewById(R.id.grid_view);
		grid_view.setAdapter(new PhotoAdapter());
		grid_view.setVisibility(View.VISIBLE);

		Button upload_btn = (Button) findViewById(R.id.upload_btn);
		upload_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { upload(); }
		});
		upload_btn.setVisibility(View.VISIBLE);

		// プリントメニューのページ。ページからは JsClass を呼ぶ
		webview = (WebView) findViewById(R.id.m_webview);
		// JavaScript must be on for the page to call the JsClass interface, and LOAD_NO_CACHE
		// makes each load fetch the page from the server.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.addJavascriptInterface(new JsClass(this), "JsClass");
		// The same prefix builds both the start URL and the explanation URL test, so the two stay
		// on one server.
		final String server = getString(R.string.web_server_domain) + getString(R.string.web_server_dir_path);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 説明ページは説明画面で表示する
				if (url.startsWith(server + Def.URL_PRINT_WEB_EXPLAIN)) {
					Intent intent = new Intent(PrintPreviewActivity.this, PrintExplainActivity.class);
					intent.putExtras(getIntent());
					startActivity(intent);
					finish();
					return true;
				}
				return false;
			}
		});
		// The client is set before this first load, so redirects from the start page already pass
		// through the check above.
		webview.loadUrl(server + Def.URL_PRINT_WEB_START);
	}

	/**
	 * 確認のうえ、印刷する写真のアップロードを開始して元の画面へ戻る
	 */
	public void upload() {
		// Three checks run in order: an empty list, an upload service already running, and then
		// the confirmation dialog.
		if (printList.size() == 0) {
			new AlertDialog.Builder(this)
				.setMessage(R.string.print_err_not_selected)
				.setPositiveButton("OK", null)
				.create().show();
			return;
		}
		if (Util.isServiceRunning(this, PrintUploadService.class.getCanonicalName())) {
			new AlertDialog.Builder(this)
				.setMessage("写真アップロードは既に起動中です")
				.setPositiveButton("OK", null)
				.create().show();
			return;
		}
		new AlertDialog.Builder(this)
			.setMessage(R.string.netprint_upload_confirm)
			.setPositiveButton(R.string.netprint_upload_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = getIntent();
					// The service receives the original extras rather than printList, so it
					// rebuilds the photo list from album_id and individual itself.
					Intent service = new Intent(PrintPreviewActivity.this, PrintUploadService.class);
					service.putExtra("album_id", intent.getStringExtra("album_id"));
					service.putExtra("individual", intent.getBooleanExtra("individual", false));
					service.putExtra("secret", intent.getStringExtra("secret"));
					service.putExtra("tag", intent.getStringExtra("tag"));
					service.putExtra(PrintUploadService.CONTINUE_FLG, false);
					startService(service);
					dialog.dismiss();
					// After the service starts, back() closes this screen and returns to where the
					// user came from.
					back();
				}
			})
			.setNegativeButton(R.string.netprint_upload_cancel, null)
			.create().show();
	}

	/**
	 * 元の画面(アルバム指定があればアルバム、なければ端末の写真一覧)へ戻る
	 */
	public void back() {
		// Finishing first keeps this screen off the back stack once the previous screen is
		// reopened.
		finish();
		Intent gintent = getIntent();
		String album_id = gintent.getStringExtra("album_id");
		String secret = gintent.getStringExtra("secret");
		Intent intent;
		// The target depends on album_id alone; individual is not consulted here.
		if (Util.checkStr(album_id)) {
			intent = new Intent(this, mixi_Album_Directory3.class);
		} else {
			intent = new Intent(this, mixi_Device3.class);
		}
		intent.putExtra("SNSMODE", gintent.getIntExtra("SNSMODE", 0));
		intent.putExtra("tag", gintent.getStringExtra("tag"));
		intent.putExtra("album_id", album_id);
		intent.putExtra("device", true);
		intent.putExtra("secret", secret);
		// SECRETFLG is added only for a non-empty secret, while the secret extra itself is copied
		// even when null.
		if (secret != null && secret.length() > 0) {
			intent.putExtra("SECRETFLG", true);
		}
		startActivity(intent);
	}

	/**
	 * 戻るキーで元の画面へ戻る
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down event triggers back(), so one press reopens the previous screen once.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void customonDestroy() {
		// webview is null when onCreate returned early for the first run.
		if (webview != null) {
			webview.stopLoading();
		}
	}

	/** 印刷する写真のサムネイル */
	private class PhotoAdapter extends BaseAdapter {

		public int getCount() {
			return printList.size();
		}

		public Object getItem(int position) {
			return printList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image;
			// A recycled cell is reused only when it is an ImageView; a new cell is a square of
			// 100 × DisplayParam.scale pixels, e.g. 200 px at a scale of 2.
			if (convertView instanceof ImageView) {
				image = (ImageView) convertView;
			} else {
				image = new ImageView(PrintPreviewActivity.this);
				int size = (int) (100 * DisplayParam.scale);
				image.setLayoutParams(new AbsListView.LayoutParams(size, size));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			String path = printList.get(position);
			// The icon is loaded on the UI thread on each getView call; when it is null,
			// print_icon is shown instead.
			Bitmap bitmap = Util.getIcon(path, Util.getDegree(path));
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			} else {
				image.setImageResource(R.drawable.print_icon);
			}
			return image;
		}
	}
}
