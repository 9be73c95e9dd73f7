/*
 * A settings screen that links each row of its layout to a click handler, keeps every choice in
 * the "DISPLAY" preferences, and calls showSettings after each change to redraw the labels, the
 * highlighted background and the screen background. customonCreate first reads the calling album
 * from the intent extras, then wires the handlers and draws the current values. Depending on the
 * launch extras it may open a Yahoo! box dialog, and it starts the info and version tasks. Leaving
 * through the back button or the back key goes through back(). Changing the language, resetting
 * the password and logging in to Yahoo! each finish this activity before starting the next one.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cf.yahoo.android.yconnect.YConnectExplicitActivity;
import com.cf.yahoo.android.yconnect.YahooConnect;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.Def;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.Information2;
import com.privinex.piqup.Move2SDDialog;
import com.privinex.piqup.PasswordResetActivity;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.XML_Parse;
import com.privinex.piqup.YBoxBackupSettingDialog;
import com.privinex.piqup.YBoxProcessDialog;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.service.YBoxUploadService;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * 設定画面。
 * お知らせ・FAQ・お問い合わせメール・公式アカウント・おすすめアプリへの入口、表示設定(SharedPreferences "DISPLAY" の
 * DEFAULT / DATEDISPLAY / DECODISPLAY / VIDEODISPLAY / LANG / BACKGROUNDTAG)、カメラのショートカット作成、
 * パスワード変更、データのSDカードへの移動、Yahoo!ボックスへのバックアップ設定。
 * アルバム画面から開いた時はそのアルバム(tag/TableName, album_id/TableId, secret, device)へ戻る。
 */
public class mixi_Setting2 extends AdActivity {

	/**
	 * Request code that onActivityResult checks to tell the shortcut-creation result apart from
	 * any other result.
	 */
	private static final int REQUEST_CAMERA_SHORTCUT = 1;

	/** 背景の選択肢(BACKGROUNDTAG 1〜9) */
	private static final int[] BACKGROUND_IDS = {
		R.id.background1, R.id.background2, R.id.background3,
		R.id.background4, R.id.background5, R.id.background6,
		R.id.background7, R.id.background8, R.id.background9
	};

	/**
	 * The activity itself, kept so that the anonymous listeners can pass it as a Context, because
	 * `this` inside them is the listener.
	 */
	private Activity me;
	/**
	 * Every setting on this screen is read from and written to this preferences file. Each write
	 * uses commit, which writes synchronously before showSettings runs.
	 */
	private SharedPreferences pre;
	private RelativeLayout parent_view;
	/**
	 * Kept in a field so that onResume can check that the task has finished before it reads the
	 * info count.
	 */
	private InfomationTask infoTask;

	// 呼び出し元のアルバム
	private String album_name;
	/**
	 * An empty value here makes back() skip the album and go to the start screen instead.
	 */
	private String table_id;
	private String secret;
	private boolean device;

	@Override
	protected void customonCreate() {
		// The layout must be set first because every findViewById below depends on it.
		setContentView(R.layout.mixi_setting2);
		me = this;
		pre = getSharedPreferences("DISPLAY", MODE_PRIVATE);

		// Each album value is read from the first key and then from the older-style key. If both
		// are missing it becomes "", so the fields are never null when back() reads them.
		Intent intent = getIntent();
		album_name = intent.getStringExtra("tag");
		if (album_name == null) album_name = intent.getStringExtra("TableName");
		if (album_name == null) album_name = "";
		table_id = intent.getStringExtra("album_id");
		if (table_id == null) table_id = intent.getStringExtra("TableId");
		if (table_id == null) table_id = "";
		secret = intent.getStringExtra("secret");
		if (secret == null) secret = "";
		// When the "device" extra is missing it defaults to false and is passed back unchanged by
		// back().
		device = intent.getBooleanExtra("device", false);

		parent_view = (RelativeLayout) findViewById(R.id.parent_view);

		RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		// Sizes the title bar height and the back button from their drawables, using the helper in
		// DisplayParam.
		DisplayParam.reSizeHeight(me, title_bar, R.drawable.nav_bar);
		ImageView back_btn = (ImageView) findViewById(R.id.back_btn);
		DisplayParam.reSizeDensity(me, back_btn, R.drawable.back_btn);
		back_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		// お知らせ・FAQ・公式アカウント・おすすめアプリ
		findViewById(R.id.info).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(me, Information2.class));
			}
		});
		findViewById(R.id.faq).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(me, mixi_Setting_faq.class));
			}
		});
		// お問い合わせメール(端末情報を添える)
		findViewById(R.id.mail).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ANDROID_ID goes into the subject in brackets and is also passed to
				// Util.createInquiryBody for the body.
				String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				Intent mailIntent = new Intent(Intent.ACTION_SEND);
				mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { Util.getMailAddress() });
				mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_sub) + "[" + id + "]");
				mailIntent.putExtra(Intent.EXTRA_TEXT, Util.createInquiryBody(me, id, Def.ACTION_SEND_SETTING2));
				mailIntent.setType("text/plain");
				// The chooser lets the user pick which mail app sends the message.
				startActivity(Intent.createChooser(mailIntent, getString(R.string.message_table_column_update_failed_chooser_title)));
			}
		});
		findViewById(R.id.acount_app).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(me, OfficialAccount.class));
			}
		});
		findViewById(R.id.recommend_app).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(me, RecommendApl.class));
			}
		});

		// 起動時の画面(DEVICE / ALBUM)
		findViewById(R.id.default_display).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] values = { "DEVICE", "ALBUM" };
				CharSequence[] items = { getString(R.string.display_device), getString(R.string.album_list) };
				// An unset value counts as "DEVICE", and any value other than "DEVICE" marks the
				// album entry as checked.
				int checked = "DEVICE".equals(pre.getString("DEFAULT", "DEVICE")) ? 0 : 1;
				new AlertDialog.Builder(me)
						.setTitle(R.string.default_display)
						.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// which indexes values, so items and values must stay in the same
								// order.
								pre.edit().putString("DEFAULT", values[which]).commit();
								showSettings();
								dialog.dismiss();
							}
						})
						.show();
			}
		});

		// 日付の区切り(DATEDISPLAY=true で区切りなし)、デコ画像(DECODISPLAY=true で隠す)、動画アルバム(VIDEODISPLAY)
		// 日付・デコは端末の写真の一覧を作り直させる(キャッシュを消す)
		findViewById(R.id.date_display).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each toggle reads the current value with its default and stores the opposite, so
				// the first tap on an unset DATEDISPLAY stores true.
				pre.edit().putBoolean("DATEDISPLAY", !pre.getBoolean("DATEDISPLAY", false)).commit();
				ParamCacheManager.clearGridCache();
				showSettings();
			}
		});
		findViewById(R.id.deco_display).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pre.edit().putBoolean("DECODISPLAY", !pre.getBoolean("DECODISPLAY", false)).commit();
				ParamCacheManager.clearGridCache();
				showSettings();
			}
		});
		findViewById(R.id.video_display).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// VIDEODISPLAY defaults to true both here and in showSettings, so the first tap
				// stores false. The two defaults must match or the label will show the wrong
				// state.
				pre.edit().putBoolean("VIDEODISPLAY", !pre.getBoolean("VIDEODISPLAY", true)).commit();
				showSettings();
			}
		});

		// 表示言語("" = 端末の設定 / EN / JP)
		findViewById(R.id.used_lang).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] values = { "", "EN", "JP" };
				CharSequence[] items = { getString(R.string.display_normal), getString(R.string.lang_en), getString(R.string.lang_ja) };
				String lang = pre.getString("LANG", "");
				// An empty or unknown LANG maps to index 0, the device setting.
				int checked = "EN".equals(lang) ? 1 : "JP".equals(lang) ? 2 : 0;
				new AlertDialog.Builder(me)
						.setTitle(R.string.used_lang)
						.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The dialog is dismissed first because setLanguage finishes this
								// activity.
								dialog.dismiss();
								setLanguage(values[which]);
							}
						})
						.show();
			}
		});

		// 背景(選択中をもう一度押すと標準に戻す)
		for (int i = 0; i < BACKGROUND_IDS.length; i++) {
			// Tags start at 1 so that 0 can mean no background, which showSettings draws as white.
			// For example, tapping background3 stores 0 if BACKGROUNDTAG is already 3, and stores
			// 3 if it is 5.
			final int tag = i + 1;
			findViewById(BACKGROUND_IDS[i]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int now = pre.getInt("BACKGROUNDTAG", 0);
					pre.edit().putInt("BACKGROUNDTAG", now == tag ? 0 : tag).commit();
					showSettings();
				}
			});
		}

		// カメラのショートカット(MakeCameraShortCut が作る内容をホームへ送る)
		findViewById(R.id.camera).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Limiting the intent to this package makes only this app's shortcut activity
				// answer, and its result returns to onActivityResult.
				Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
				intent.setPackage(getPackageName());
				startActivityForResult(intent, REQUEST_CAMERA_SHORTCUT);
			}
		});

		// パスワード変更(PasswordResetActivity は終わると設定画面を開き直す)
		findViewById(R.id.password_reset).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This activity is finished before the next one starts, so it does not stay on the
				// back stack.
				finish();
				startActivity(new Intent(me, PasswordResetActivity.class));
			}
		});

		// データをSDカードへ移動
		findViewById(R.id.move_to_sdcard).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				move2sd();
			}
		});

		// Yahoo!ボックス
		findViewById(R.id.ybox_backup_setting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				yboxSetting();
			}
		});

		// The settings are drawn before any Yahoo! box dialog opens, so the screen behind the
		// dialog is already filled in.
		showSettings();

		// Yahoo!ボックス連携の開始(ybox_flg)、設定の続き(ybox_backup_continue_dialog)。バックアップの通知(YAHOOBOX_SERVICE_FLG)からは手順の進み具合
		if (intent.getBooleanExtra("YAHOOBOX_SERVICE_FLG", false)) {
			new YBoxProcessDialog(me).show();
		} else if (intent.getBooleanExtra("ybox_flg", false)
				|| intent.getBooleanExtra("ybox_backup_continue_dialog", false)) {
			yboxSetting();
		}

		// お知らせ件数(1日1回サーバーを見る)、バージョンチェック(1日1回)
		infoTask = new InfomationTask(me);
		infoTask.execute();
		new VerChkTask(me).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// お知らせを読んだ後の件数(InfomationTask が終わってから、UIスレッドで)
		if (infoTask != null && infoTask.getStatus() == AsyncTask.Status.FINISHED) {
			TextView infocount = (TextView) findViewById(R.id.infocount);
			infocount.setTextSize(mixi_Statics.notefont);
			infocount.setText("" + XML_Parse.getInfocount());
			infocount.setVisibility(XML_Parse.getInfocount() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * 今の設定値を表示し、背景を反映する
	 */
	private void showSettings() {
		// DATEDISPLAY and DECODISPLAY are inverted, so a stored true shows the "off" text.
		// VIDEODISPLAY is direct.
		String on = getString(R.string.switch_on);
		String off = getString(R.string.switch_off);
		((TextView) findViewById(R.id.select_display)).setText(
				"DEVICE".equals(pre.getString("DEFAULT", "DEVICE")) ? R.string.display_device : R.string.album_list);
		((TextView) findViewById(R.id.date_display_txt)).setText(pre.getBoolean("DATEDISPLAY", false) ? off : on);
		((TextView) findViewById(R.id.deco_display_txt)).setText(pre.getBoolean("DECODISPLAY", false) ? off : on);
		((TextView) findViewById(R.id.video_display_txt)).setText(pre.getBoolean("VIDEODISPLAY", true) ? on : off);
		String lang = pre.getString("LANG", "");
		((TextView) findViewById(R.id.select_lang)).setText(
				"EN".equals(lang) ? R.string.lang_en : "JP".equals(lang) ? R.string.lang_ja : R.string.display_normal);

		// Only the option whose 1-based position equals bgTag gets the orange highlight. With
		// bgTag 0 none is highlighted.
		int bgTag = pre.getInt("BACKGROUNDTAG", 0);
		for (int i = 0; i < BACKGROUND_IDS.length; i++) {
			findViewById(BACKGROUND_IDS[i]).setBackgroundColor(i + 1 == bgTag ? Color.rgb(255, 136, 0) : Color.TRANSPARENT);
		}
		// Tags 3 and 6 pick a different drawable when auReleaseFlg is set. Any value outside 1 to
		// 9, including 0, falls through to a white background.
		switch (bgTag) {
		case 1:
			parent_view.setBackgroundResource(R.drawable.bg01_repeat);
			break;
		case 2:
			parent_view.setBackgroundResource(R.drawable.bg02_repeat);
			break;
		case 3:
			if (mixi_Statics.auReleaseFlg) {
				parent_view.setBackgroundResource(R.drawable.bg10);
			} else {
				parent_view.setBackgroundResource(R.drawable.bg03_repeat);
			}
			break;
		case 4:
			parent_view.setBackgroundResource(R.drawable.bg04);
			break;
		case 5:
			parent_view.setBackgroundResource(R.drawable.bg05_repeat);
			break;
		case 6:
			if (mixi_Statics.auReleaseFlg) {
				parent_view.setBackgroundResource(R.drawable.bg11);
			} else {
				parent_view.setBackgroundResource(R.drawable.bg06_repeat);
			}
			break;
		case 7:
			parent_view.setBackgroundResource(R.drawable.bg07);
			break;
		case 8:
			parent_view.setBackgroundResource(R.drawable.bg08);
			break;
		case 9:
			parent_view.setBackgroundResource(R.drawable.bg09);
			break;
		default:
			parent_view.setBackgroundColor(Color.WHITE);
			break;
		}
	}

	/**
	 * 表示言語を保存して反映し(Splash と同じ方法)、この画面を開き直す
	 */
	private void setLanguage(String lang) {
		// The code is stored before the activity restarts so the choice lasts across the restart.
		pre.edit().putString("LANG", lang).commit();
		Locale locale;
		if ("EN".equals(lang)) {
			locale = Locale.US;
		} else if ("JP".equals(lang)) {
			locale = Locale.JAPAN;
		} else {
			// For the device setting the locale comes from the system resources and not from
			// Locale.getDefault, which may still hold an earlier EN or JP override.
			locale = Resources.getSystem().getConfiguration().locale;
		}
		// The process default locale is set and the base context's resources are updated with a
		// Configuration that only carries the locale.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);

		// The activity is restarted with the same intent so the layout is rebuilt in the new
		// language and the album extras are kept.
		finish();
		startActivity(getIntent());
	}

	/**
	 * ログイン済みならバックアップ設定を開き、まだならYahoo! JAPAN IDでログインする(終わるとこの画面に戻る)
	 */
	private void yboxSetting() {
		// The backup setting dialog opens only when both tokens pass Util.checkStr. Otherwise the
		// user is sent to login.
		Pair<String, String> tokens = YahooConnect.getTokens(me);
		if (Util.checkStr(tokens.first) && Util.checkStr(tokens.second)) {
			new YBoxBackupSettingDialog(me).show();
		} else {
			// This screen is finished, and its class name is passed in "ex_class_name" to the
			// login activity.
			finish();
			Intent intent = new Intent(me, YConnectExplicitActivity.class);
			intent.putExtra("ex_class_name", mixi_Setting2.class.getName());
			startActivity(intent);
		}
	}

	/**
	 * YBoxBackupSettingDialog の「バックアップ」: 確認してから YBoxUploadService を始める
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only this id is handled here, and every other id goes to the superclass. Dialogs created
		// in onCreateDialog are cached by the framework and reused for the same id.
		if (id == R.id.ybox_backup_service_check) {
			return new AlertDialog.Builder(me)
					.setIcon(R.drawable.yahoo_icon)
					.setTitle(R.string.ybox_login_connect_confirm_title)
					.setMessage(R.string.ybox_manual_backup)
					.setPositiveButton(R.string.ybox_login_connect_confirm_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The last backup time is recorded before the service starts, and the
							// service is started with CHECK_ONLY set to false.
							YahooConnect.setLastBackupTime(getApplicationContext(), System.currentTimeMillis());
							Intent intent = new Intent(getApplicationContext(), YBoxUploadService.class);
							intent.putExtra(YBoxUploadService.CHECK_ONLY, false);
							startService(intent);
						}
					})
					.setNegativeButton(R.string.ybox_login_connect_confirm_no, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * 本体の piqUp フォルダとカメラフォルダを Move2SDDialog でSDカードへ移す。
	 * SDカードが無い時、空き容量が足りない時は移さない。
	 */
	private void move2sd() {
		// If the data is already on the SD card, it only shows a message and stops.
		if (Util.getInstallStorage() == Util.STORAGE_SD.intValue()) {
			Toast.makeText(me, R.string.data_move_to_sd, Toast.LENGTH_LONG).show();
			return;
		}
		// The volume map is keyed by storage type, so a missing STORAGE_SD key is treated as
		// having no SD card.
		Map<Integer, Long> volume = Util.getVolume();
		if (!volume.containsKey(Util.STORAGE_SD)) {
			Toast.makeText(me, R.string.sdcard_empty_error, Toast.LENGTH_LONG).show();
			return;
		}
		// Adds the sizes of the two folders under external storage. For example, 300 MB plus 200
		// MB with 500 MB free on the card is refused, because the check is `>=`.
		String root = Environment.getExternalStorageDirectory().getPath();
		long size = getDirSize(new File(root + mixi_Statics.PIQUP_DIR))
				+ getDirSize(new File(root + "/" + getString(R.string.app_name5) + "/"));
		if (size >= volume.get(Util.STORAGE_SD)) {
			Toast.makeText(me, R.string.waring_no_space, Toast.LENGTH_LONG).show();
			return;
		}

		// errorMsg is static, so it is cleared here so that a failure from an earlier run cannot
		// trigger the retry message.
		Move2SDDialog.errorMsg = "";
		Move2SDDialog dialog = new Move2SDDialog(me, 0, db);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// After the dialog closes, the move counts as a success if the install storage is
				// now the SD card. A non-empty errorMsg shows the retry message, and if neither
				// holds no message is shown.
				if (Util.getInstallStorage() == Util.STORAGE_SD.intValue()) {
					Toast.makeText(me, R.string.data_move_to_sd, Toast.LENGTH_LONG).show();
				} else if (Move2SDDialog.errorMsg.length() > 0) {
					Toast.makeText(me, R.string.sorry_retry, Toast.LENGTH_LONG).show();
				}
			}
		});
		dialog.show();
	}

	/**
	 * フォルダ内のファイルの合計サイズ[byte]
	 */
	private static long getDirSize(File dir) {
		// Adds up sizes recursively. listFiles returns null for a missing folder, a plain file or
		// an unreadable folder, and each of those counts as 0.
		long size = 0;
		File[] files = dir.listFiles();
		if (files == null) {
			return 0;
		}
		for (File f : files) {
			size += f.isDirectory() ? getDirSize(f) : f.length();
		}
		return size;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with data is used. Its extras are copied into the launcher's
		// INSTALL_SHORTCUT broadcast.
		if (requestCode == REQUEST_CAMERA_SHORTCUT && resultCode == RESULT_OK && data != null) {
			Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			intent.putExtras(data);
			sendBroadcast(intent);
			Toast.makeText(me, R.string.camera_shortcut, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 呼び出し元のアルバム、無ければ起動時の画面(DEFAULT)へ戻る
	 */
	private void back() {
		// This screen is finished first. It returns to the album only when table_id is non-empty
		// and parentactivity is set, and each album value is sent under both key names so the
		// receiving screen finds whichever one it reads.
		finish();
		Intent intent = new Intent();
		if (table_id.length() > 0 && mixi_Statics.parentactivity != null) {
			intent.setClass(me, mixi_Statics.parentactivity.getClass());
			intent.putExtra("tag", album_name);
			intent.putExtra("album_id", table_id);
			intent.putExtra("TableName", album_name);
			intent.putExtra("TableId", table_id);
			intent.putExtra("secret", secret);
			intent.putExtra("device", device);
		} else if ("DEVICE".equals(pre.getString("DEFAULT", "DEVICE"))) {
			intent.setClass(me, mixi_Device3.class);
		} else {
			intent.setClass(me, mixi_Album.class);
		}
		startActivity(intent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of the back key is consumed, so back() runs once per press. Every
		// other event goes to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void customonDestroy() {
		// Passes the root layout to cleanupView when the activity is destroyed.
		cleanupView(parent_view);
	}
}
