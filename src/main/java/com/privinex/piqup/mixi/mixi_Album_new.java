/*
 * Lets the user name and create a new photo album, optionally password-protected, and then either
 * return to the calling screen or fill the album with photos already selected elsewhere. On start
 * an InitialView task loads the existing album names from album_table into albumList, which
 * setlist checks for duplicates before it builds a timestamped table id and hands creation to the
 * DB_Operation task. When the SORT extra is set, DB_Operation chains into Device_To_AlbumTable for
 * an ordinary album or Device_To_SecretTable for a protected one, and both read the selection from
 * checkID. Selection lists, the return screen and the favourites list are shared with other
 * screens through static fields of mixi_Statics, and logUri and tableId survive recreation through
 * the saved instance state.
 */
package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cf.yahoo.android.yconnect.YConnectExplicitActivity;
import com.cf.yahoo.android.yconnect.YahooConnect;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.Def;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.HttpUtil;
import com.privinex.piqup.PasswordReminderDialog;
import com.privinex.piqup.PasswordRenewalDialog;
import com.privinex.piqup.R;
import com.privinex.piqup.ToastMaster;
import com.privinex.piqup.Util;
import com.privinex.piqup.asynctask.AsyncTaskProgressListener;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.manager.PasswordManager;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class mixi_Album_new extends AdActivity {


	/**
	 * Operation codes passed as the first string parameter of DB_Operation; within this class only
	 * setlist starts that task, and it always sends MODE_CREATE.
	 */
	private static final int MODE_CREATE = 0;
	private static final int MODE_RENAME = 1;
	private static final int MODE_DELETE = 2;

	/**
	 * Prefix of the secret image folder; rollback deletes a file only when its path starts with
	 * this prefix.
	 */
	private final String DIRECTORY = Util.getExtRoot()
			+ "/piqUp/images/.secret/";
	/**
	 * Content resolver handed to DatabaseHelper.device2Secret during a protected copy.
	 */
	public ContentResolver cr;
	private Activity me;
	private String album_name;
	private ImageView password_off;
	private ImageView password_on;
	private EditText album_name_edt;
	private EditText passEdit;
	private EditText passEditConf;
	private RelativeLayout password_switch;
	private EditText password_edt;
	/**
	 * Toggled by the password switch; decides whether the save button asks for a password and
	 * whether the copy goes through Device_To_SecretTable.
	 */
	private boolean secretmode = false;
	/**
	 * Password handed to DB_Operation and later passed to the next screen as the secret extra; it
	 * stays empty for an unprotected album unless it was set earlier on this screen.
	 */
	private String password = "";
	private String passwordConf = "";
	private RelativeLayout alert_area;
	/**
	 * From the SORT extra: when true, the photos in mixi_Statics.checkID are copied into the new
	 * album after it is created, instead of the screen simply returning.
	 */
	private boolean sortFlg = false;
	private boolean sortdisplayFlg = false;
	/**
	 * Ids of the photos to copy, taken from mixi_Statics.checkID in DB_Operation.onPostExecute;
	 * both copy tasks iterate it on a background thread.
	 */
	private List<String> checkID = new ArrayList<String>();
	/**
	 * table_id and secret come from the launching intent and are only passed back when returning
	 * to the parent screen.
	 */
	public String table_id = null;
	/**
	 * Name and table id of each existing album, filled by InitialView and appended to by setlist.
	 */
	private ArrayList<TableInfo> albumList;
	public String secret = "";
	/**
	 * Event parameters sent with the album_make analytics event in onStop.
	 */
	Map<String, String> flurryMap = new HashMap<String, String>();
	/**
	 * Error code taken from the first key of device2Secret's result and appended to the inquiry
	 * code in dialogs 1 and 2.
	 */
	private int d2sErrorNo = 0;

	/** インスタンス保存用のキー */
	private static final String KEY_LOG_URI = "KEY_LOG_URI";
	/**
	 * Bundle keys for logUri and tableId, written in onSaveInstanceState only when the value is
	 * non-null.
	 */
	private static final String KEY_TABLE_ID = "KEY_TABLE_ID";
	/** ログ添付メール */
	private Uri logUri;
	/** 添付ログのテーブルID */
	private String tableId;

	/**
	 * Restores only the log attachment URI and the protected album's table id, which the error
	 * dialogs and moveToSecretAlbum need if the activity is recreated after a copy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (null != savedInstanceState) {
			if (savedInstanceState.containsKey(KEY_LOG_URI)) {
				logUri = (Uri) savedInstanceState.getParcelable(KEY_LOG_URI);
			}
			if (savedInstanceState.containsKey(KEY_TABLE_ID)) {
				tableId = savedInstanceState.getString(KEY_TABLE_ID);
			}
		}
	}

	/**
	 * Reads the album, id and secret extras (null becomes an empty string) and the two sort flags,
	 * applies the saved background, wires the save, back and password-switch controls, and finally
	 * starts InitialView to load the existing album names.
	 */
	@Override
	protected void customonCreate() {

		cr = getContentResolver();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.new_album);
		me = this;

		Intent intent = getIntent();
		album_name = intent.getStringExtra("tag");
		if (album_name == null)
			album_name = "";

		table_id = intent.getStringExtra("album_id");
		if (table_id == null)
			table_id = "";

		secret = intent.getStringExtra("secret");
		if (secret == null)
			secret = "";

		sortFlg = getIntent().getBooleanExtra("SORT", false);
		sortdisplayFlg = getIntent().getBooleanExtra("SORTDISPLAY", false);

		RelativeLayout parent_view = (RelativeLayout) findViewById(R.id.parent_view);
		SharedPreferences pref_background = getSharedPreferences("DISPLAY",
				MODE_PRIVATE);
		// BACKGROUNDTAG 0 keeps the layout's own background; 1 to 9 pick a drawable, with 3 and 6
		// switching to a different image when auReleaseFlg is set; any other value also leaves it
		// unchanged.
		int BACKGROUND = pref_background.getInt("BACKGROUNDTAG", 0);
		if (BACKGROUND != 0) {
			switch (BACKGROUND) {

			case 1:
				parent_view
						.setBackgroundResource(R.drawable.bg01_repeat);
				break;

			case 2:
				parent_view
						.setBackgroundResource(R.drawable.bg02_repeat);
				break;

			case 3:
				if (mixi_Statics.auReleaseFlg == true) {
					parent_view
							.setBackgroundResource(R.drawable.bg10);

				} else {
					parent_view
							.setBackgroundResource(R.drawable.bg03_repeat);

				}
				break;

			case 4:
				parent_view.setBackgroundResource(R.drawable.bg04);
				break;

			case 5:
				parent_view
						.setBackgroundResource(R.drawable.bg05_repeat);
				break;

			case 6:
				if (mixi_Statics.auReleaseFlg == true) {
					parent_view
							.setBackgroundResource(R.drawable.bg11);

				} else {
					parent_view
							.setBackgroundResource(R.drawable.bg06_repeat);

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
				break;
			}
		}

		TextView mode_text = (TextView) this.findViewById(R.id.mode_text);

		mode_text.setText(getResources().getString(R.string.new_album));
		ImageView save_btn = (ImageView) this.findViewById(R.id.save_btn);
		DisplayParam.reSizeHeight(me, save_btn, R.drawable.finish_off);
		DisplayParam.reSizeWidth(me, save_btn, R.drawable.finish_off);
		// An empty name is rejected with a toast. In secret mode the stored password is reused
		// only when getPassword returns at least two entries and recovery questions are set;
		// otherwise the user registers one first.
		save_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				String _album_name = album_name_edt.getText().toString();
				if (_album_name.length() > 0) {
					if (secretmode) {
						final PasswordManager passwordManager = new PasswordManager(
								db, getContentResolver());
						List<String> pw = passwordManager.getPassword();
						// Fewer than two stored entries, or no question and answer set, sends the
						// user through PasswordRenewalDialog before any album is made.
						if(pw.size() < 2 || passwordManager.isSetQA() == false){
							//ダイアログにて登録
	                        final PasswordRenewalDialog passwordRenewalDialog = new PasswordRenewalDialog(
									mixi_Album_new.this, 1, passwordManager);
							passwordRenewalDialog
									.setOnDismissListener(new Dialog.OnDismissListener() {
										@Override
										public void onDismiss(
												DialogInterface dialog) {
											// Closing the dialog without finishing registration
											// leaves newPassword null or the questions unset, and
											// then no album is created.
											if(passwordRenewalDialog.newPassword != null && passwordManager.isSetQA()){
												password = passwordRenewalDialog.newPassword;
												setlist(album_name_edt.getText()
														.toString());
												Toast.makeText(mixi_Album_new.this, R.string.create_album_ok, Toast.LENGTH_LONG ).show();
											}
										}

									});
							passwordRenewalDialog.show();						
						}else{
							// The second entry of the stored list becomes the album password.
							password = pw.get(1);
							setlist(album_name_edt.getText().toString());
							Toast.makeText(mixi_Album_new.this, R.string.create_album_ok, Toast.LENGTH_LONG ).show();
						}
					} else {
						// Unprotected album: password keeps its current value, normally the empty
						// string.
						setlist(album_name_edt.getText().toString());
					}
				} else {
					Toast.makeText(me, "アルバム名を入力してください",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		ImageView backbutton = (ImageView) this.findViewById(R.id.back_btn);
		// Finishes this screen and opens the screen stored in mixi_Statics.parentactivity with the
		// original extras or, when none is stored, the device or album list chosen by the DEFAULT
		// display preference (DEVICE when unset).
		backbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
				Intent intent = new Intent();
				if (mixi_Statics.parentactivity != null) {
					intent.setClass(me, mixi_Statics.parentactivity.getClass());
					intent.putExtra("tag", album_name);
					intent.putExtra("album_id", table_id);
					intent.putExtra("secret", secret);
					intent.putExtra("device_album", true);

				} else {
					SharedPreferences pref = getSharedPreferences("DISPLAY",
							MODE_PRIVATE);
					String DEFAULT = pref.getString("DEFAULT", "DEVICE");
					if ("DEVICE".equals(DEFAULT)) {
						intent.setClass(me, mixi_Device3.class);

					} else {
						intent.setClass(me, mixi_Album.class);
					}
				}
				startActivity(intent);
			}
		});
		RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		DisplayParam.reSizeHeight(me, title_bar, R.drawable.nav_bar);
		DisplayParam.reSizeDensity(me, backbutton, R.drawable.back_btn);
		album_name_edt = (EditText) this.findViewById(R.id.album_name_edt);
		password_off = (ImageView) this.findViewById(R.id.password_off);
		password_on = (ImageView) this.findViewById(R.id.password_on);
		DisplayParam.reSizeHeight(me, password_off, R.drawable.password_off);
		DisplayParam.reSizeHeight(me, password_on, R.drawable.password_on);

		alert_area = (RelativeLayout) this.findViewById(R.id.alert_area);
		password_edt = (EditText) findViewById(R.id.password_edt);
		DisplayParam.reSizeHeight(me, password_off, R.drawable.password_off);
		DisplayParam.reSizeWidth(me, password_off, R.drawable.password_off);

		DisplayParam.reSizeHeight(me, password_on, R.drawable.password_on);
		DisplayParam.reSizeWidth(me, password_on, R.drawable.password_on);

		password_switch = (RelativeLayout) findViewById(R.id.password_switch);
		// Flips secretmode and shows whichever of the two switch images matches the new state.
		password_switch.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (secretmode) {

					secretmode = false;
					password_on.setVisibility(View.INVISIBLE);
					password_off.setVisibility(View.VISIBLE);
				} else {
					secretmode = true;
					password_on.setVisibility(View.VISIBLE);
					password_off.setVisibility(View.INVISIBLE);
				}
			}
		});
		// 設定からの表示制御
		SharedPreferences secretpref = getSharedPreferences("DISPLAY",
				Activity.MODE_PRIVATE);
		// When SECRETDISPLAY is false the password label and switch are hidden, so secretmode
		// cannot be turned on from this screen.
		boolean secretDisplayFlg = secretpref.getBoolean("SECRETDISPLAY", true);
		if (!secretDisplayFlg) {
			TextView pwMes = (TextView) findViewById(R.id.pass_label);
			pwMes.setVisibility(View.GONE);
			RelativeLayout passLay = (RelativeLayout) findViewById(R.id.password_switch);
			passLay.setVisibility(View.GONE);
		}

		// execute runs onPreExecute synchronously, so albumList exists once this returns, while
		// its rows are filled in the background.
		InitialView task = new InitialView();
		task.execute(0);
	}

	/**
	 * Any touch that reaches the activity hides the soft keyboard; returning true consumes the
	 * event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(album_name_edt.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(password_off.getWindowToken(), 0);

		return true;
	}

	@Override
	protected void onPause() {
		// Same keyboard hiding as onTouchEvent, so the keyboard does not stay open while the
		// screen is paused.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(album_name_edt.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(password_off.getWindowToken(), 0);
		super.onPause();
	}

	/**
	 * Starts the analytics session with the stored user id and records the ISO3 country code of
	 * the default locale in flurryMap, which onStop sends.
	 */
	@Override
	protected void onStart() {
		SharedPreferences pref = getSharedPreferences("USRINFO", MODE_PRIVATE);
		String user_id = pref.getString("USRID", "");
		FlurryAgent.onStartSession(me, getString(R.string.flurry_apiId));
		// 言語の取得
		Locale _locale = Locale.getDefault();
		String lang = _locale.getISO3Country();
		this.flurryMap.put("Langage", lang);
		FlurryAgent.setUserId(user_id);
		FlurryAgent.onPageView();
		FlurryAgent.setReportLocation(false);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// flurryMap may also carry COMMON_ERROR_MSG_POINT, set when the user chose to mail a
		// failure report from dialog 1 or 2.
		FlurryAgent.logEvent("album_make", this.flurryMap);
		FlurryAgent.onEndSession(me);
		super.onStop();
	}

	@Override
	public void customonDestroy() {
		// Releases the view tree of the parent layout before the activity is torn down.
		RelativeLayout parent_view = (RelativeLayout) findViewById(R.id.parent_view);
		cleanupView(parent_view);
		parent_view.removeAllViews();
		parent_view.removeAllViewsInLayout();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = super.onCreateDialog(id);
		if (id == 0) {
			LayoutInflater factory = LayoutInflater.from(this);
			View entryView = factory.inflate(R.layout.password, null);
			passEdit = (EditText) entryView.findViewById(R.id.password_edit);
			TextView text = (TextView) entryView.findViewById(R.id.dialog_text);
			text.setText(getResources().getString(R.string.make_password));
			Button cancel_btn = (Button) entryView.findViewById(R.id.cancel_btn);
			Button ok_btn = (Button) entryView.findViewById(R.id.ok_btn);
			final AlertDialog alert = new AlertDialog.Builder(this)
					.setView(entryView)
					.setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							passEdit.setText("");
						}
					})
					.create();
			// The forgot-password link is shown only when recovery questions are set, and it
			// closes this dialog and opens dialog 3.
			PasswordManager pwm = new PasswordManager(db, getContentResolver());
			TextView forget_password = (TextView) entryView.findViewById(R.id.forget_password);
			if(pwm.isSetQA()){
				forget_password.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						alert.dismiss();
						showDialog(3);
					}
				});
			}else{
				forget_password.setVisibility( View.GONE );
			}

			ok_btn.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// The typed password is cleared from the field at once and must equal the text
					// of password_edt before the album is created; on a mismatch a toast appears
					// and the dialog stays open.
					password = passEdit.getText().toString();
					passEdit.setText("");
					String passConfirm = password_edt.getText().toString();
					if (passConfirm.equals(password))
					{
						alert.dismiss();
						setlist(album_name_edt.getText().toString());
					}
					else
					{
						Toast.makeText(me, R.string.not_such_password,
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			cancel_btn.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					alert.dismiss();
					passEdit.setText("");
				}
			});
			// Forces the keyboard open when the password field gains focus inside the dialog.
			passEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						alert.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			result = alert;
		}else if (id == 1){
			// Positive button mails an inquiry whose body carries the device's ANDROID_ID and the
			// code "_6_" plus d2sErrorNo, with the gzip log at logUri attached; negative button
			// continues to the protected album despite the partial failure.
			DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which == android.content.DialogInterface.BUTTON_POSITIVE){
						String AndroidID = Secure.getString(
								me.getContentResolver(),
								Secure.ANDROID_ID);
						String contents = Util.createInquiryBody(
										mixi_Album_new.this,
										AndroidID
										, "_6_" + d2sErrorNo);
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_EMAIL,
								new String[] {Util.getMailAddress()});
						intent.putExtra(
								Intent.EXTRA_SUBJECT,
								getString(R.string.mail_sub) + "[" + AndroidID + "]");
						intent.putExtra(Intent.EXTRA_TEXT,
								contents);
						intent.setType("application/x-gzip");
						intent.putExtra(Intent.EXTRA_STREAM, logUri);
						intent = Intent
								.createChooser(
										intent,
										getString(R.string.message_table_column_update_failed_chooser_title));
						startActivity(intent);
						// Recorded so the analytics event sent in onStop shows which failure
						// dialog led to the report.
						flurryMap.put("COMMON_ERROR_MSG_POINT", getClass().getName() + ":onCreateDialog1");
					}else if(which == android.content.DialogInterface.BUTTON_NEGATIVE){
						moveToSecretAlbum();
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setPositiveButton(R.string.review_dialog_mail, onClick);
			builder.setNegativeButton(R.string.review_dialog_lator, onClick);
			builder.setMessage( R.string.sort_result_secret1_fail_partial );
	        result = builder.create();			
		}else if (id == 2){
			// Same mail report as dialog 1 but with the code "_6A_"; the negative button only
			// closes the dialog and the user stays on this screen.
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				// ダイアログのボタンがクリックされた時に呼び出されるコールバック
				public void onClick(DialogInterface dialog, int which) {
					if(which == android.content.DialogInterface.BUTTON_POSITIVE) {
						String AndroidID = Secure.getString(
								me.getContentResolver(),
								Secure.ANDROID_ID);
						String contents = Util.createInquiryBody(
										mixi_Album_new.this,
										AndroidID
										, "_6A_" + d2sErrorNo);
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_EMAIL,
								new String[] {Util.getMailAddress()});
						intent.putExtra(
								Intent.EXTRA_SUBJECT,
								getString(R.string.mail_sub) + "[" + AndroidID + "]");
						intent.putExtra(Intent.EXTRA_TEXT,
								contents);
						intent.setType("application/x-gzip");
						intent.putExtra(Intent.EXTRA_STREAM, logUri);
						intent = Intent
								.createChooser(
										intent,
										getString(R.string.message_table_column_update_failed_chooser_title));
						startActivity(intent);
						flurryMap.put("COMMON_ERROR_MSG_POINT", getClass().getName() + ":onCreateDialog2");
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setPositiveButton(R.string.review_dialog_mail, clickListener);
			builder.setNegativeButton(R.string.review_dialog_lator, null);
			builder.setMessage( R.string.sort_result_secret1_fail );
	        result = builder.create();		
		}
		else if (id == 3) {
			PasswordManager pwm = new PasswordManager(db, getContentResolver());
			// Built on each request with a fresh PasswordManager over the same database.
			result = new PasswordReminderDialog(this, 1, pwm);
			result.show();
		}else if (id == 4) {

			// Positive button opens the sign-up page in the browser and finishes this screen;
			// negative button returns to the device or album list chosen by the DEFAULT
			// preference.
			result = new AlertDialog.Builder(this).setIcon(R.drawable.yahoo_icon).setTitle(R.string.ybox_contract_confirm_title)
					.setMessage(R.string.ybox_contract_confirm).setPositiveButton(R.string.ybox_login_connect_confirm_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Uri uri = Uri
											.parse("http://box.yahoo.co.jp/p/box/service/sign");
									Intent i = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(i);

									dialog.dismiss();
									finish();
								}
							}).setNegativeButton(R.string.ybox_login_connect_confirm_no,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
											Intent intent = new Intent();
											SharedPreferences pref = getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
											String DEFAULT = pref.getString("DEFAULT", "DEVICE");

											if ("DEVICE".equals(DEFAULT)) {
												intent.setClass(me, mixi_Device3.class);

											} else {
												intent.setClass(me, mixi_Album.class);
											}

											startActivity(intent);
											finish();
										}
									}).create();
		} else if (id == 5) {

			// The stored tokens are reset to empty strings before the user is asked to log in
			// again.
			YahooConnect.setTokens(me, "", "");
			result = new AlertDialog.Builder(this).setIcon(R.drawable.yahoo_icon).setTitle(R.string.ybox_login_connect_confirm_title)
					.setMessage(R.string.ybox_login_connect_confirm).setPositiveButton(R.string.ybox_login_connect_confirm_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									// 認証ページへ移行
									Intent intent = new Intent();
									// The login activity receives this class's name and the typed
									// album name as extras, and this screen finishes.
									intent.setClass(me, YConnectExplicitActivity.class);
									intent.putExtra("ex_class_name", "com.privinex.piqup.mixi.mixi_Album_new");
									intent.putExtra("album_name", album_name_edt.getText().toString());
									startActivity(intent);
									finish();
								}
							}).setNegativeButton(R.string.ybox_login_connect_confirm_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							Intent intent = new Intent();
							SharedPreferences pref = getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
							String DEFAULT = pref.getString("DEFAULT", "DEVICE");

							if ("DEVICE".equals(DEFAULT)) {
								intent.setClass(me, mixi_Device3.class);

							} else {
								intent.setClass(me, mixi_Album.class);
							}

							startActivity(intent);
							finish();
						}
					}).create();
		}else if (id == 6) {
			// Plain spinner shown by DB_Operation.onPreExecute and dismissed in its onPostExecute.
			ProgressDialog _progress = new ProgressDialog( me );
			_progress.setMessage(getResources().getString(R.string.progress));
			result = _progress;
		}
		return result;
	}

	public void setlist(String name) {
		String compName = "";
		try {
			//アルバム名をエンコード
			compName = "@@" + URLEncoder.encode(name, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			// If encoding fails compName stays empty, so only the comparison with the typed name
			// can catch a duplicate.
			e1.printStackTrace();
		}
		String album_name = name;
		for (int i = 0; i < this.albumList.size(); i++) {
			//アルバム名が同一？
			if (compName.equals( albumList.get( i ).album_name) || name.equals( albumList.get( i ).album_name) ) {
				ToastMaster.makeText(me,
						"「" + name + "」"+getResources().getString(R.string.album_exists), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// The id is "T" followed by the year and then the month, day, hour, minute and second
		// fields, each padded with a leading zero when below 10: a minute of 7 adds "07" and a
		// minute of 42 adds "42". The album name is appended afterwards to form the raw table id.
		Calendar calendar = Calendar.getInstance();
		String id = "T";
		id += calendar.get(Calendar.YEAR);
		int Mon = calendar.get(Calendar.MONTH);
		if (Mon < 10) {
			id += "0" + Mon;

		} else {
			id += Mon;
		}
		int Date = calendar.get(Calendar.DATE);
		if (Date < 10) {
			id += ("0" + Date);

		} else {
			id += Date;
		}
		int Hour = calendar.get(Calendar.HOUR);
		if (Hour < 10) {
			id += ("0" + Hour);

		} else {
			id += Hour;
		}
		int Min = calendar.get(Calendar.MINUTE);
		if (Min < 10) {
			id += ("0" + Min);

		} else {
			id += Min;
		}
		int Sec = calendar.get(Calendar.SECOND);
		if (Sec < 10) {
			id += ("0" + Sec);

		} else {
			id += Sec;
		}

		// Appending here makes a second save with the same name fail the duplicate check at once,
		// even before the database task finishes.
		TableInfo info = new TableInfo(album_name, id + name);
		this.albumList.add(info);

		DB_Operation task = new DB_Operation();
		// Parameters are mode, display name, raw table id and password, in the order
		// doInBackground reads them.
		task.execute("0", album_name, id + name, password);

		// アルバム作成ログ追加(通信)
		if(!mixi_Statics.auReleaseFlg && HttpUtil.isConnected(me)){
			// Runs only when auReleaseFlg is false and a connection is available; nothing on this
			// screen waits for or reads the result.
			new Thread(new Runnable() {
				@Override
				public void run() {
					logPost();
				}
			}).start();
		}
	}

	@Override
	protected void onDestroy() {
		RelativeLayout parent_view = (RelativeLayout) findViewById(R.id.parent_view);
		this.cleanupView(parent_view);
		super.onDestroy();
	}

	/**
	 * Performs the database change for the new album behind progress dialog 6, then either chains
	 * into a photo copy or leaves the screen.
	 */
	private class DB_Operation extends AsyncTask<String, Integer, String> {

		private int mode;
		/**
		 * Table id with punctuation and spaces removed, set in MODE_CREATE and handed to the copy
		 * task in onPostExecute.
		 */
		private String tableId = "";

		public DB_Operation() {
		}

		@Override
		protected void onPreExecute() {
			showDialog(6);
		}

		@Override
		protected String doInBackground(String... params) {

			mode = Integer.parseInt(params[0]);

			db.beginTransaction();
			try {
				if (mode == MODE_CREATE) {
					// Strips the listed punctuation and both ASCII and ideographic spaces from the
					// raw id so it can serve as a bare SQL table name; a raw id ending in "Summer
					// trip!" ends in "Summertrip" afterwards.
					tableId = params[2];
					tableId = tableId.replace("-", "");
					tableId = tableId.replace(".", "");
					tableId = tableId.replace("?", "");
					tableId = tableId.replace("!", "");
					tableId = tableId.replace("_", "");
					tableId = tableId.replace("%", "");
					tableId = tableId.replace("#", "");
					tableId = tableId.replace("\"", "");
					tableId = tableId.replace("$", "");
					tableId = tableId.replace("&", "");
					tableId = tableId.replace("'", "");
					tableId = tableId.replace("(", "");
					tableId = tableId.replace(")", "");
					tableId = tableId.replace("=", "");
					tableId = tableId.replace("~", "");
					tableId = tableId.replace("^", "");
					tableId = tableId.replace("\\", "");
					tableId = tableId.replace("|", "");
					tableId = tableId.replace("@", "");
					tableId = tableId.replace("`", "");
					tableId = tableId.replace("{", "");
					tableId = tableId.replace("[", "");
					tableId = tableId.replace("}", "");
					tableId = tableId.replace("]", "");
					tableId = tableId.replace(";", "");
					tableId = tableId.replace("+", "");
					tableId = tableId.replace(":", "");
					tableId = tableId.replace("*", "");
					tableId = tableId.replace(",", "");
					tableId = tableId.replace("<", "");
					tableId = tableId.replace(">", "");
					tableId = tableId.replace("/", "");
					tableId = tableId.replaceAll("[ 　]","");
					// Name stored in album_table, in the same "@@" form that setlist compares
					// against.
					String album_name = "@@" + URLEncoder.encode(params[1], "utf-8");
					//アルバムテーブルの作成
					DatabaseHelper.create_newalbum(db, album_name, tableId, params[3]);
					// Appends the SHA-256 hex digest of the password, followed by a comma, to the
					// password text file, creating the directory and the file first; a path that
					// exists but is not a regular file is deleted and created again. Errors here
					// are only printed and do not stop album creation.
					try {
						File dir = new File(Util.SECRET_DIRECTORY);
						if (!dir.exists()) {
							dir.mkdir();
						}
						File fileText = new File(Util.SECRET_PASS_TXT);
						if(!fileText.exists()){
							fileText.createNewFile();
						}else{
							if(!fileText.isFile()) {
								fileText.delete();							
								fileText.createNewFile();
							}
						}
						FileWriter filew = new FileWriter(fileText, true);
						filew.write(new String(Hex.encodeHex(DigestUtils
								.sha256(params[3])))
								+ ",");
						// ,区切りで保存する
						filew.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				else if (mode == MODE_DELETE) {
					DatabaseHelper.delete_album(db, params[1]);
				}

				else if (mode == MODE_RENAME) {
					DatabaseHelper.rename_album(db, params[1], params[2]);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.setTransactionSuccessful();
				db.endTransaction();
			}

			return params[2];
		}

		// バックグラウンド処理の終了後にUIスレッドで呼ばれる
		@Override
		protected void onPostExecute(String result) {
			dismissDialog(6);

			// With SORT set, the photos chosen on the previous screen are copied into the new
			// table: through Device_To_SecretTable when the album is protected, otherwise through
			// Device_To_AlbumTable.
			if (sortFlg) {
				checkID = mixi_Statics.checkID;
				if (secretmode) {

					Device_To_SecretTable dTask = new Device_To_SecretTable(tableId);
					dTask.execute(0);

				} else {

					Device_To_AlbumTable dTask = new Device_To_AlbumTable(tableId);
					dTask.execute(0);

				}
			} else {
				// Without SORT the screen returns to the stored parent screen, passing SORTDISPLAY
				// along, or else to the list chosen by the DEFAULT preference.
				if (mixi_Statics.parentactivity != null) {
					Intent intent = new Intent();
					intent.setClass(me, mixi_Statics.parentactivity.getClass());
					intent.putExtra("tag", album_name);
					intent.putExtra("album_id", table_id);
					intent.putExtra("secret", secret);
					intent.putExtra("SORTDISPLAY", sortdisplayFlg);
					intent.putExtra("device_album", true);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent();
					SharedPreferences pref = getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
					String DEFAULT = pref.getString("DEFAULT", "DEVICE");

					if ("DEVICE".equals(DEFAULT)) {
						intent.setClass(me, mixi_Device3.class);

					} else {
						intent.setClass(me, mixi_Album.class);
					}

					startActivity(intent);
					finish();
				}
			}

		}

	}

	/**
	 * Loads each row of album_table into albumList so setlist can reject duplicate names.
	 */
	private class InitialView extends AsyncTask<Integer, Integer, Integer> {

		private ProgressDialog progress;
		private String query;

		/**
		 * albumList is replaced on the UI thread before the background query starts.
		 */
		@Override
		protected void onPreExecute() {
			// アルバムリストを初期化
			albumList = new ArrayList<TableInfo>();

			// 読み込み表示
			progress = new ProgressDialog(me);
			progress.setMessage(getResources().getString(R.string.progress));

			query = "select * from album_table";
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			// The first row is read before the loop, so album_table is expected to hold at least
			// one row.
			Cursor c = db.rawQuery(query, null);
			c.moveToFirst();
			String favorite = c.getString(c
					.getColumnIndex("album_name"));
			String favorite_id = c.getString(c
					.getColumnIndex("table_id"));
			TableInfo info = new TableInfo(favorite, favorite_id);
			albumList.add(info);
			while (c.moveToNext()) {
				String name = c.getString(c
						.getColumnIndex("album_name"));
				String id = c.getString(c.getColumnIndex("table_id"));
				info = new TableInfo(name, id);
				albumList.add(info);
			}

			c.close();
			return null;
		}
	}

	/**
	 * Copies the selected device photos into an ordinary album table, rewrites that table without
	 * duplicate rows, and refreshes the shared favourites list or removes excluded photos when the
	 * target is the favourites or exclusion table, all inside one transaction.
	 */
	private class Device_To_AlbumTable extends AsyncTask<Integer, Integer, Integer> {

		private Cursor cursor;
		private SQLiteStatement stmt;
		private String tableId = "";

		public Device_To_AlbumTable(String tableId) {
			this.tableId = tableId;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			db.beginTransaction();
			try {

				/*
				 * 選択した写真をテーブルに挿入する
				 */
				String insertdate = "";

				// Each photo's date is looked up by id in the cached gallery list.
				List<AlbumPhotoInfo> galleryList = ParamCacheManager.getGallerylist();

				for (String filePath : checkID) {


					// Linear search that stops at the first entry with a matching id.
					for (AlbumPhotoInfo info : galleryList) {
						if (filePath.equals(info.ID)) {
							insertdate = info.date;
							break;
						}
					}

					if (TextUtils.isEmpty(insertdate)) {

						ParamCacheManager.getLatestDate(filePath);

					}

					// tableId is concatenated into the statement as a bare table name and only the
					// seven column values are bound; each new row holds the photo id first, the
					// date fourth and empty strings elsewhere.
					stmt = db.compileStatement("insert into "
							+ tableId + " values (?,?,?,?,?,?,?)");

					stmt.bindString(1, filePath);

					stmt.bindString(2, "");
					stmt.bindString(3, "");
					stmt.bindString(4, insertdate);
					stmt.bindString(5, "");
					stmt.bindString(6, "");
					stmt.bindString(7, "");
					stmt.executeInsert();
					stmt.close();

				}

				/*
				 * 一度テーブルをDROPし、重複を除いた内容で
				 * 再度テーブルを作り直す。
				 */

				// 抽出された行の中から重複を除いたものを取り出し、再度入れる
				ArrayList<AlbumPhotoInfo> saveList = new ArrayList<AlbumPhotoInfo>();

				// Ordering by id keeps equal ids next to each other, which the filter below relies
				// on.
				String sql = "select distinct * from " + tableId + " order by id DESC";
				cursor = db.rawQuery(sql, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {

						AlbumPhotoInfo info = new AlbumPhotoInfo("", "", "",
								"", "", "", "");
						do {
							String date = cursor.getString(cursor
									.getColumnIndex("date"));

							String ID = cursor.getString(cursor
									.getColumnIndex("id"));
							String mixi_album = cursor.getString(cursor
									.getColumnIndex("mixi_album"));
							String mixi_owner = cursor.getString(cursor
									.getColumnIndex("mixi_owner"));
							String largeImageUrl = cursor.getString(cursor
									.getColumnIndex("largeImageUrl"));
							String thumbnailUrl = cursor.getString(cursor
									.getColumnIndex("thumbnailUrl"));
							String numFavorites = cursor.getString(cursor
									.getColumnIndex("numFavorites"));

							// A row with a non-empty mixi_album is always kept; an empty one is
							// kept only when its id differs from the last kept row, so duplicate
							// plain copies of one photo collapse. Rows B, A, A with empty
							// mixi_album keep B and A.
							if (!mixi_album.equals("")) {

								info = new AlbumPhotoInfo(ID, mixi_album,
										mixi_owner, largeImageUrl,
										thumbnailUrl, numFavorites, date);
								saveList.add(info);

							} else {
								if (!ID.equals(info.ID)) {
									info = new AlbumPhotoInfo(ID, mixi_album,
											mixi_owner, largeImageUrl,
											thumbnailUrl, numFavorites, date);
									saveList.add(info);
								}
							}

						} while (cursor.moveToNext());
					}
					cursor.close();
				}

				// 一度テーブルを削除
				sql = "DROP TABLE " + tableId + ";";
				// The table is dropped and recreated with the same seven TEXT columns, then
				// refilled from saveList inside the same transaction.
				db.execSQL(sql);

				// その後、テーブルを再作成
				sql = "CREATE TABLE "
						+ tableId
						+ " ("
						+ "id"
						+ " TEXT, "
						+ "mixi_album"
						+ " TEXT, "
						+ "mixi_owner"
						+ " TEXT, "
						+ "date"
						+ " TEXT, "
						+ "largeImageUrl"
						+ " TEXT, "
						+ "thumbnailUrl"
						+ " TEXT, "
						+ "numFavorites"
						+ " TEXT"
						+ ")";
				db.execSQL(sql);

				// 情報を入れなおす
				for (int i = 0; i < saveList.size(); i++) {

					AlbumPhotoInfo info = saveList.get(i);

					stmt = db.compileStatement("insert into "
							+ tableId + " values (?,?,?,?,?,?,?)");

					stmt.bindString(1, info.ID);
					stmt.bindString(2, info.mixi_album);
					stmt.bindString(3, info.mixi_owner);
					stmt.bindString(4, info.date);
					stmt.bindString(5, info.largeImageUrl);
					stmt.bindString(6, info.thumbnailUrl);
					stmt.bindString(7, info.numFavorites);
					stmt.executeInsert();
					stmt.close();

				}

				/*
				 * お気に入りアルバムにあった場合はお気に入りのステータスも更新する
				 */
				if (tableId.equals("favorite_album")) {

					// For the favourites table, the shared favourites list is rebuilt from its
					// rows, newest date first, skipping null ids.
					ArrayList<AlbumPhotoInfo> list = new ArrayList<AlbumPhotoInfo>();

					sql = "select distinct * from "
							+ "favorite_album"
							+ " order by "
							+ "date" + " DESC";
					cursor = db.rawQuery(sql, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							do {
								String ID = cursor.getString(cursor
										.getColumnIndex("id"));

								if (ID != null) {

									AlbumPhotoInfo info = new AlbumPhotoInfo(ID, "", 0);
									list.add(info);
									
								}

							} while (cursor.moveToNext());
						}
						cursor.close();
					}
					mixi_Statics.setFavlist(list);
				}


				/*
				 * 除外アルバムにあった場合は削除されたのでお気に入りのステータスも更新する
				 */				
				if (tableId.equals("exclusion")) {

					// For the exclusion table, each selected id is deleted from every table listed
					// in album_table and removed from the shared favourites list.
					List<AlbumPhotoInfo> list = mixi_Statics.getFavlist();

					for (String ID : checkID) {

						//全アルバムから削除する
						sql = "select * from album_table";
						Cursor c = db.rawQuery(sql, null);
						if (c != null) {
							if (c.moveToFirst()) {
								do {
									String table_id = c.getString(c
											.getColumnIndex("table_id"));
									db.delete(table_id,
											"id = ?",
											new String[] { ID });
								} while (c.moveToNext());
							}
							c.close();
						}
						
						//お気に入りリストから削除する
						for (int i = 0; i < list.size(); i++) {

							if (list.get(i).ID.equals(ID)) {

								list.remove(i);

							}
						}

					}

					mixi_Statics.setFavlist(list);

				}	

				// Reached only when every step above succeeded; an exception skips it, so
				// endTransaction then rolls the whole copy back.
				db.setTransactionSuccessful();
				return null;
			} finally {
				// 成功失敗に関わらず、endTransactionは呼び出す
				db.endTransaction();
				// 処理が完了したら、リロード不要
				mixi_Statics.deviceReuse = false;
			}
		}

		/**
		 * Reports the album name, clears the shared selection lists so the next screen starts with
		 * nothing selected, and returns to the parent screen or the default list.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			String msg = getString(R.string.sort_result,
					album_name_edt.getText().toString());
			Toast.makeText(me, msg, Toast.LENGTH_SHORT).show();
			mixi_Statics.check_list = new ArrayList<>();
			mixi_Statics.checkID = new ArrayList<String>();
			finish();
			Intent intent = new Intent();

			if (mixi_Statics.parentactivity != null) {
				intent.setClass(me, mixi_Statics.parentactivity.getClass());
				intent.putExtra("SORTDISPLAY", sortdisplayFlg);
				intent.putExtra("album_id", table_id);
				intent.putExtra("tag", album_name);
				intent.putExtra("secret", secret);
				intent.putExtra("device_album", true);

			} else {
				SharedPreferences pref = getSharedPreferences("DISPLAY", Activity.MODE_PRIVATE);
				String DEFAULT = pref.getString("DEFAULT", "DEVICE");

				if ("DEVICE".equals(DEFAULT)) {
					intent.setClass(me, mixi_Device3.class);

				} else {
					intent.setClass(me, mixi_Album.class);
				}
			}

			startActivity(intent);
		}
	}

	/**
	 * Moves the selected photos into the protected album through DatabaseHelper.device2Secret,
	 * showing a horizontal progress bar and writing a gzip log that the error dialogs can attach.
	 */
	private class Device_To_SecretTable extends AsyncTask<Integer, Integer, Integer> {

		static final int SUCCESS = 0;
		private ProgressDialog progress;
		/**
		 * addPsthList and addIdList are what rollback undoes on cancellation: files under
		 * DIRECTORY and rows of the album table.
		 */
		private ArrayList<String> addPsthList = new ArrayList<String>();
		private ArrayList<String> addIdList = new ArrayList<String>();
		private List<String> failedList;
		private String tableId = "";

		public Device_To_SecretTable(String table_id) {

			tableId = table_id;

		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(me);
			progress.setTitle("Please wait");
			progress.setMessage("Loading data...");
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setCancelable(false);
			// One progress step per selected photo.
			progress.setMax(checkID.size());
			progress.setProgress(0);
			// Clears FLAG_DIM_BEHIND so the screen behind the progress dialog is not darkened.
			progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progress.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progress.setProgress(values[0]);
		}

		private File logFile;
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// Forwards progress from device2Secret to publishProgress so onProgressUpdate can move
			// the bar on the UI thread.
			AsyncTaskProgressListener progressListener = new AsyncTaskProgressListener() {
				@Override
				public void onProgressUpdate(int dates) {
					publishProgress(dates);
				}
			};
			
			Util.createTmpDirectory();
			PrintWriter logWriter = null;
			OutputStream os = null;
			int cnt = 0;
			// Up to five attempts to open a new gzip log named after the current time in
			// milliseconds, skipping names that already exist; a stream opened without a writer is
			// closed again. If every attempt fails, logFile is cleared and device2Secret receives
			// a null writer.
			while(cnt < 5 && logWriter == null){
				logFile = new File(Def.TMP_DIRECTORY + System.currentTimeMillis() + ".gz");
				if (!logFile.exists()) {
					os = null;
					try {
						os = new GZIPOutputStream(new FileOutputStream(logFile));
						logWriter = new PrintWriter(os);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if(logWriter == null && os != null){
							try {
								os.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				cnt++;
			}
			
			if(logWriter == null){
				logFile = null;
			}
			
			// Only the first entry of the result map is read: its value is the list of failed
			// items and its key becomes d2sErrorNo.
			Map<Integer, List<String>> failedMap = DatabaseHelper.device2Secret(db,
					tableId, checkID, mixi_Statics.thumList,
					cr, progressListener, logWriter, mixi_Album_new.this);
			Collection<List<String>> co = failedMap.values();
			failedList = co.iterator().next();
			Set<Integer> keySet = failedMap.keySet();
			d2sErrorNo = keySet.iterator().next();
			
			return SUCCESS;

		}

		/**
		 * Cancellation undoes what the two add lists record; a NullPointerException is reported to
		 * analytics instead of propagating.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			try {
				rollback();
			} catch (NullPointerException e) {
				FlurryAgent
				.onError(
						"ER048", "NullPointerException",
						getClass().getName()
						+ "Device_To_SecretTable");
			}
		}

		private void rollback() {
			try {
				progress.dismiss();
				try {
					if (addPsthList.size() > 0) {
						for (String filePath : addPsthList) {
							if (filePath != null
									&& filePath.startsWith(DIRECTORY)) {
								File file = new File(filePath);
								file.delete();
							}
						}
					}
					if (addIdList.size() > 0) {
						for (String ID : addIdList) {
							db.delete(tableId,
									"id = ?",
									new String[] { ID });
						}
					}
				} catch (Exception e) {
				}
			} catch (NullPointerException e) {
				FlurryAgent
				.onError(
						"ER049", "NullPointerException",
						getClass().getName()
						+ "Device_To_SecretTable");
			}

		}

		// バックグラウンド処理の終了後にUIスレッドで呼ばれる
		@Override
		protected void onPostExecute(Integer result) {
			// logUri is set only when a log file was opened, so the mail dialogs attach it only in
			// that case.
			progress.dismiss();
			if (result == SUCCESS) {
				if (logFile != null) {
					logUri = Uri.fromFile(logFile);
				}

				// Copied to the outer field so moveToSecretAlbum and onSaveInstanceState refer to
				// the new album's table.
				mixi_Album_new.this.tableId = tableId;
				// With photos selected and none failed, a toast is shown and the user goes
				// straight to the album; any failure opens dialog 1, and an empty selection opens
				// dialog 2.
				if (checkID.size() > 0) {
					if(failedList.size() == 0){
					Toast.makeText(me, R.string.sort_result_secret1,
							Toast.LENGTH_SHORT).show();
					moveToSecretAlbum();
					}else{
						mixi_Album_new.this.showDialog(1);						
					}
				} else {
					mixi_Album_new.this.showDialog(2);
				}
			}
		}

	}

	/**
	 * A Back key press finishes this screen and reopens the parent or default screen, consuming
	 * the event; other keys and actions go to the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean result = true;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {

			case KeyEvent.KEYCODE_BACK:
				finish();
				Intent intent = new Intent();
				if (mixi_Statics.parentactivity != null) {
					intent.setClass(me, mixi_Statics.parentactivity.getClass());
					intent.putExtra("tag", album_name);
					intent.putExtra("album_id", table_id);
					intent.putExtra("secret", secret);
					intent.putExtra("device_album", true);

				} else {
					SharedPreferences pref = getSharedPreferences("DISPLAY", MODE_PRIVATE);
					String DEFAULT = pref.getString("DEFAULT", "DEVICE");
					if ("DEVICE".equals(DEFAULT)) {
						intent.setClass(me, mixi_Device3.class);

					} else {
						intent.setClass(me, mixi_Album.class);
					}
				}
				startActivity(intent);
				return result;

			}
		}

		result = super.dispatchKeyEvent(event);
		return result;
	}

	/**
	 * 
	 * 移動処理
	 */
	private void moveToSecretAlbum() {

		// Clears both the local and the shared selection lists, finishes, and opens the album view
		// for the new table, passing the typed name, tableId and the password as the secret extra.
		checkID = new ArrayList<String>();
		mixi_Statics.checkID = new ArrayList<String>();
		mixi_Statics.check_list = new ArrayList<>();
		mixi_Statics.all_list = new ArrayList<>();

		finish();

		Intent intent = new Intent();
		intent.setClass(me, mixi_Album_Directory3.class);

		intent.putExtra("set", false);
		intent.putExtra("tag", album_name_edt.getText().toString());
		intent.putExtra("album_id", tableId);
		intent.putExtra("device", true);
		intent.putExtra("secret",password);
		startActivity(intent);

	}
	
	/**
	 * アルバム作成ログ追加(通信)
	 */
	private void logPost() {
		// Runs on the thread started by setlist; nothing is sent when no user id is stored.
		if(!mixi_Statics.auReleaseFlg){
			SharedPreferences pref = getSharedPreferences("USRINFO", MODE_PRIVATE);
			String userId = pref.getString("USRID", "");
			if (userId != null && userId.length() > 0) {
				HashMap<String, String> _params = new HashMap<String, String>();
				_params.put("user_id", userId);
				_params.put("device", getString(R.string.device));
				_params.put("app_id", getString(R.string.app_id));
				HttpUtil httpUtil = new HttpUtil(me);
				// Posts the user id together with the device and app id strings to the
				// album-creation log path.
				httpUtil.doPost("/log/make-album-log/", httpUtil.createParamater(_params));
			}
		}
	}

	/**
	 * Stores only non-null values, matching the containsKey checks in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(null != logUri){
			outState.putParcelable(KEY_LOG_URI, logUri);
		}
		if(null != tableId){
			outState.putString(KEY_TABLE_ID, tableId);
		}
	}

}
