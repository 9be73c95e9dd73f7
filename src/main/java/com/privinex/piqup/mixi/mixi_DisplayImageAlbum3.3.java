package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DatabaseHelper;
import com.privinex.piqup.DateTimePickDialog;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.PasswordReminderDialog;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.manager.PasswordManager;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * mixiアルバムの画像表示
 */
public class mixi_DisplayImageAlbum3 extends AdActivity implements OnTouchListener{

	private GridDeviceTagDisplayImageAlbum2 currentView;

	private List<AlbumPhotoInfo> all_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());

	//チェックをつけた画像リスト
	public List<AlbumPhotoInfo> check_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());

	private int photoPosition;
	private String table_id;

	private Map<String, String> flurryMap = new HashMap<String, String>();

	private Activity me;

	private EditText passEdit;

	//端末トレースログ送信用のUri
	private Uri logUri;

	public String secret = "";

	private int size;

	private EditText comment_edit;
	private TextView comment_text;
	private boolean commentShow = false;
	private String password = "";
	private String enterpass = "";
	private RelativeLayout comment_text_wrapper;

	private int d2sErrorNo = 0;

	@Override
	protected void onResume() {
		super.onResume();

	}


	@Override
	protected void onPause() {
		super.onPause();

		if (check_list.size() > 0) {
			mixi_Statics.check_list = check_list;
		} else {
			mixi_Statics.check_list = Collections.synchronizedList(new ArrayList<AlbumPhotoInfo>());
		}

	}


	@Override
	protected void onStart() {
		SharedPreferences save = getSharedPreferences("USRINFO", Activity.MODE_PRIVATE);
		String usrId = save.getString("USRID", "");
		FlurryAgent.onStartSession(me, getString( R.string.flurry_apiId ));

		flurryMap = new HashMap<String, String>();

		//通信端末の言語
		String lang = Locale.getDefault().getISO3Country();

		flurryMap.put("Langage", lang);

		String user_id = usrId;
		FlurryAgent.setUserId(user_id);
		FlurryAgent.logEvent("album_photo", flurryMap);

		// Page View イベントを解析
		FlurryAgent.onPageView();
		FlurryAgent.setReportLocation(false);
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}




	//ダイアログの生成
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = super.onCreateDialog(id);


		if (id == 0) {
			//編集ダイアログ生成用のインスタンスを生成
			LayoutInflater factory = LayoutInflater.from( this );

			//レイアウトを読み込み
			final View entryView = factory.inflate(R.layout.password, null);

			//テキストボックス生成
			passEdit = (EditText) entryView.findViewById(R.id.password_edit);

			TextView text = (TextView) entryView.findViewById(R.id.dialog_text);
			text.setText(getResources().getString(R.string.make_password));

			//キャンセルボタン生成
			Button cancel_btn = (Button) entryView.findViewById(R.id.cancel_btn);

			//OKボタン生成
			Button ok_btn = (Button) entryView.findViewById(R.id.ok_btn);

			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setIcon( R.drawable.icon );	//アイコンアセット
			builder.setView( entryView );

			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog ) {
					dialog.dismiss();
					currentView.lock_album.setImageResource(R.drawable.archive_album);
					currentView.defalt.setImageResource(R.drawable.default_album);
					passEdit.setText("");

				}
			});

			final AlertDialog alert = builder.create();


			PasswordManager pwm = new PasswordManager(db, this.getContentResolver());

			TextView forget_password = (TextView) entryView.findViewById(R.id.forget_password);
			if (pwm.isSetQA()) {
				forget_password.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.dismiss();
						showDialog(7);
					}
				});

			} else {
				forget_password.setVisibility(View.GONE);
			}

			ok_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					//入力されたパスワードを照合。端末IDから生成したパスワードも受け付ける
					String new_pass = "200602";
					try {
						String number = Settings.Secure.getString(me.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
						Pattern pattern = Pattern.compile("[^0-9]");
						number = pattern.matcher(number).replaceAll("");
						//端末IDの数字8桁から4桁のパスワードを生成
						if (number.length() >= 8) {
							int front = Integer.parseInt(number.substring(0, 4));
							int rear = Integer.parseInt(number.substring(4, 8));
							new_pass = String.valueOf(front * rear).substring(0, 4);
						} else {
							new_pass = "200602";
						}
					} catch (Exception e) {
					}
					enterpass = passEdit.getText().toString();
					String latest_pwd = getSharedPreferences("PWDS", Activity.MODE_PRIVATE).getString("PWDLATEST", new_pass);
					if (password.equals(enterpass) || new_pass.equals(enterpass) || latest_pwd.equals(enterpass)) {
						goToDirectory();
						alert.dismiss();
					} else {
						Toast.makeText(me, R.string.not_such_password, Toast.LENGTH_SHORT).show();
					}
					passEdit.setText("");
				}
			});

			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();

					currentView.lock_album.setImageResource(R.drawable.locked_album);
					currentView.defalt.setImageResource(R.drawable.default_album);
					passEdit.setText("");
				}
			});

			//EditTextにフォーカスが当たった時
			passEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange( View v, boolean hasFocus ){
					if( hasFocus ){
						//フォーカスが当たった時、キーボードを表示
						alert.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
					}
				}
			});
			dialog = alert;
		} else if ( id == 1) {
			int MAX_LENGTH;

			boolean isKKD = Locale.getDefault().getISO3Country().equals("JPN");
			if (isKKD) {
				MAX_LENGTH = 25;
			} else {
				MAX_LENGTH = 40;
			}

			//編集ダイアログ生成用のインスタンスを生成
			LayoutInflater factory = LayoutInflater.from( this );

			//レイアウトを読み込み
			final View entryView = factory.inflate( R.layout.comment_edit, null );

			//テキストボックス生成
			comment_edit = (EditText) entryView.findViewById( R.id.comment_edit );

			if (comment_text != null) {
				comment_edit.setText(comment_text.getText().toString());
			}

			TextView text = (TextView) entryView.findViewById(R.id.dialog_text);
			text.setText(getResources().getString(R.string.comment_edit));

			//キャンセルボタン生成
			Button cancel_btn = (Button) entryView.findViewById(R.id.cancel_btn);
			DisplayParam.reSizeDensity(this, cancel_btn, R.drawable.cancel2_off);

			//OKボタン生成
			Button ok_btn = (Button) entryView.findViewById(R.id.ok_btn);
			DisplayParam.reSizeDensity(this, ok_btn, R.drawable.ok_off);


			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setIcon( R.drawable.icon );	//アイコンアセット
			builder.setView( entryView );

			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog ) {
					dialog.dismiss();
				}
			});


			final AlertDialog alert = builder.create();

			ok_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AlbumPhotoInfo info = all_list.get(photoPosition);
					String oldComment;
					String newComment;
					oldComment = comment_text.getText().toString();
					newComment = comment_edit.getText().toString();
					if (newComment != null && newComment.length() > 0) {
						if (newComment.length() < MAX_LENGTH) {
							if (!oldComment.equals(newComment)) {
								db.delete("comment_table", "id = ?", new String[]{info.ID});
								SQLiteStatement stmt = db.compileStatement("insert into comment_table values (?,?);");
								stmt.bindString(1, info.ID);
								stmt.bindString(2, newComment);
								stmt.executeInsert();
								stmt.close();
							}

							comment_text.setText(newComment);

							comment_text_wrapper.setVisibility(View.VISIBLE);
							if (!commentShow) {
								commentShow = true;
							}
							alert.dismiss();
						} else {
							Toast.makeText(me, R.string.comment_alert, Toast.LENGTH_SHORT).show();
						}
					} else if (newComment != null && newComment.length() == 0) {
						db.delete("comment_table", "id = ?", new String[]{info.ID});

						comment_text.setText(newComment);

						comment_text_wrapper.setVisibility(View.GONE);
						alert.dismiss();
					} else {
						comment_text.setText(newComment);
						alert.dismiss();
					}
				}
			});

			cancel_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();
				}
			});

			//EditTextにフォーカスが当たった時
			comment_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange( View v, boolean hasFocus ){
					if( hasFocus ){
						//フォーカスが当たった時、キーボードを表示
						alert.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
					}
				}
			});
			dialog = alert;

		} else if (id == 2) {
			String ID = all_list.get(photoPosition).ID;
			String date = "";
			if (this.secret == null || this.secret.length() == 0) {
				date = ParamCacheManager.getLatestDate(ID);
			} else {
				date = DatabaseHelper.getAlbumDate(db, table_id, ID);
			}
			DateTimePickDialog detailDateDialog;
			if (date.equals("")) {
				Calendar calendar = GregorianCalendar.getInstance();
				detailDateDialog = new DateTimePickDialog(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
			} else {
				int year = Integer.parseInt(date.substring(0, 4));
				int month = Integer.parseInt(date.substring(4, 6));
				int day = Integer.parseInt(date.substring(6, 8));
				int hour = Integer.parseInt(date.substring(8, 10));
				int minute = Integer.parseInt(date.substring(10, 12));
				int sec = Integer.parseInt(date.substring(12, 14));
				detailDateDialog = new DateTimePickDialog(this, year, month, day, hour, minute, sec);
			}
			detailDateDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (DateTimePickDialog.getYear() > 0) {
						onDateSet(((DateTimePickDialog)dialog).getYear(), ((DateTimePickDialog)dialog).getMonth(), ((DateTimePickDialog)dialog).getDay(), ((DateTimePickDialog)dialog).getHour(), ((DateTimePickDialog)dialog).getMin(), ((DateTimePickDialog)dialog).getSec());
					}
				}
			});
			dialog = detailDateDialog;
		} else if (id == 3) {

			//YESでログ付きの問い合わせメールを送信、NOで隠しアルバムへ移動
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which ) {
					if ( which == DialogInterface.BUTTON_POSITIVE ) {
						// android id
						String number = Settings.Secure.getString(me.getContentResolver(),
								android.provider.Settings.Secure.ANDROID_ID);

						// 本文の構築
						String body = Util.createInquiryBody(mixi_DisplayImageAlbum3.this, number, "_6_" + d2sErrorNo);

						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { Util.getMailAddress() });
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_sub) + "[" + number + "]");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, body);

						// mime type
						intent.setType("application/x-gzip");

						// ログファイル
						intent.putExtra(android.content.Intent.EXTRA_STREAM, logUri);

						intent = Intent.createChooser(intent, getString(R.string.message_table_column_update_failed_chooser_title));
						startActivity(intent);

						flurryMap.put("COMMON_ERROR_MSG_POINT", getClass().getName() + ":onCreateDialog3");

					}  
					else if ( which == DialogInterface.BUTTON_NEGATIVE ) {
						moveToSecretAlbum();
					}

				}

			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.review_dialog_mail, listener);
			builder.setNegativeButton(R.string.review_dialog_lator, listener);
			builder.setMessage(R.string.sort_result_secret1_fail_partial);
			dialog = builder.create();

		} else if (id == 4) {

			//YESでログ付きの問い合わせメールを送信
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which ) {
					if ( which == DialogInterface.BUTTON_POSITIVE ) {
						// android id
						String number = Settings.Secure.getString(me.getContentResolver(),
								android.provider.Settings.Secure.ANDROID_ID);

						// 本文の構築
						String body = Util.createInquiryBody(mixi_DisplayImageAlbum3.this, number, "_6A_" + d2sErrorNo);

						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { Util.getMailAddress() });
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_sub) + "[" + number + "]");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, body);

						// mime type
						intent.setType("application/x-gzip");

						// ログファイル
						intent.putExtra(android.content.Intent.EXTRA_STREAM, logUri);

						intent = Intent.createChooser(intent, getString(R.string.message_table_column_update_failed_chooser_title));
						startActivity(intent);

						flurryMap.put("COMMON_ERROR_MSG_POINT", getClass().getName() + ":onCreateDialog4");

					}

				}

			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.review_dialog_mail, listener);
			builder.setNegativeButton(R.string.review_dialog_lator, null);
			builder.setMessage(R.string.sort_result_secret1_fail);
			dialog = builder.create();


		} else if (id == 5) {
			

			//YESでログ付きの問い合わせメールを送信
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which ) {
					if ( which == DialogInterface.BUTTON_POSITIVE ) {
						// android id
						String number = Settings.Secure.getString(me.getContentResolver(),
								android.provider.Settings.Secure.ANDROID_ID);

						// 本文の構築
						String body = Util.createInquiryBody(mixi_DisplayImageAlbum3.this, number, "_7");

						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { Util.getMailAddress() });
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_sub) + "[" + number + "]");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, body);

						// mime type
						intent.setType("application/x-gzip");

						// ログファイル
						intent.putExtra(android.content.Intent.EXTRA_STREAM, logUri);

						intent = Intent.createChooser(intent, getString(R.string.message_table_column_update_failed_chooser_title));
						startActivity(intent);

						flurryMap.put("COMMON_ERROR_MSG_POINT", getClass().getName() + ":onCreateDialog5");

					}

				}

			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.review_dialog_mail, listener);
			builder.setNegativeButton(R.string.review_dialog_lator, null);
			builder.setMessage(getString(R.string.sort_result_secret2_partial_success, String.valueOf(size)));
			dialog = builder.create();
		} else if (id == 6) {
			try {
				String ID = all_list.get(photoPosition).ID;

				String message = "";

				String EOL = System.getProperty( "line.separator" );

				String date = "";
				if (this.secret == null || this.secret.length() == 0) {
					date = ParamCacheManager.getLatestDate(ID);
				} else {
					date = DatabaseHelper.getAlbumDate(db, table_id, ID);
				}

				File file = new java.io.File(ID);


				final ExifInterface exif = new ExifInterface(ID);
				//日付
				if (date != null && !date.equals("")) {
					message += getString(R.string.dialog_msg_date) + " " + date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8) + " " + date.substring(8, 10) + ":" + date.substring(10, 12) + ":" + date.substring(12, 14) + EOL;
				}

				if (exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH) != null && exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0) > 0) {
					message += getString(R.string.dialog_msg_size) + exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH) + "x" + exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH) + " " + EOL;
				} else {
					//EXIFにサイズが無い場合は画像のヘッダから取得
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(ID, options);
					message += getString(R.string.dialog_msg_size) + " " + options.outWidth + "x" + options.outHeight + EOL;
				}

				if (exif.getAttribute(ExifInterface.TAG_MAKE) != null && !exif.getAttribute(ExifInterface.TAG_MAKE).equals("")) {
					message += getString(R.string.dialog_msg_maker) + " " + exif.getAttribute(ExifInterface.TAG_MAKE) + EOL;
				}
				if (exif.getAttribute(ExifInterface.TAG_MODEL) != null && !exif.getAttribute(ExifInterface.TAG_MODEL).equals("")) {
					message += getString(R.string.dialog_msg_camera) + " " + exif.getAttribute(ExifInterface.TAG_MODEL) + EOL;
				}
				int point = ID.lastIndexOf(".");
				if (point != -1) {
					String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ID.substring(point + 1));
					if (mime != null && !mime.equals("")) {
						message += getString(R.string.dialog_msg_mime) + " " + MimeTypeMap.getSingleton().getMimeTypeFromExtension(ID.substring(point + 1)) + EOL;
					}
				}
				message += getString(R.string.dialog_msg_size) + " " + (Math.round(file.length() / 1024)) + "KB" + EOL;
				message += getString(R.string.dialog_msg_path) + " " + ID;


				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton(R.string.ok, null);
				builder.setMessage(message);
				dialog = builder.create();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == 7) {
			PasswordManager pwm = new PasswordManager(db, this.getContentResolver());
			dialog = new PasswordReminderDialog(this, 1, pwm);
			dialog.show();
		}

		return dialog;
	}

}
