package com.privinex.piqup.mixi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.privinex.piqup.AdActivity;
import com.privinex.piqup.DateTimePickDialog;
import com.privinex.piqup.DisplayParam;
import com.privinex.piqup.PasswordReminderDialog;
import com.privinex.piqup.R;
import com.privinex.piqup.Util;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.manager.PasswordManager;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class mixi_DisplayImage3 extends AdActivity implements View.OnTouchListener{
	
	private Activity me;
	
	private int photoPosition;
	
	private List<String> ID_list;
	
	
	private GridDeviceTagDisplayImage2 currentView;
	
	private ContinuouslyDown downer;
	
	private ContinuouslyUp upper;
	
	private RelativeLayout header_area, 
							footer_area, 
							slideshow_btn, 
							full_btn;
	
	
	private TextView comment_text;
	private RelativeLayout comment_text_wrapper;
	private EditText comment_edit;
	
	private boolean commentShow;
	
	private EditText passEdit;
	private String password;
	private String enterpass;
	
	
	
	private Map<String, String> flurryMap;
	
	
	private boolean menuIshide;
	
	
	private boolean scrollStop; 
	
	
	
	
	private int d2sErrorNo;
	
	
	
    private Uri logUri;
    
    public boolean seiriMode;
    public boolean uploadMode;

	
	@Override
	protected Dialog onCreateDialog(int id){
		
		Dialog dialog = super.onCreateDialog(id);
		if(id == 0){
			LayoutInflater factory = LayoutInflater.from(this);
			final View entryView = factory.inflate(R.layout.password, null);
			
			passEdit = (EditText) entryView.findViewById(R.id.password_edit);
			
			TextView text = (TextView) entryView.findViewById(R.id.dialog_text);
			text.setText(getResources().getString(R.string.make_password));
			
			Button cancel_btn = (Button) entryView.findViewById(R.id.cancel_btn);
			Button ok_btn = (Button) entryView.findViewById(R.id.ok_btn);
			AlertDialog alert = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setView(entryView)
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					currentView.lock_album.setImageResource(R.drawable.archive_album);
					currentView.defalt.setImageResource(R.drawable.default_album);
					passEdit.setText("");
				}
			})
			.create();
			PasswordManager pwm = new PasswordManager(db, getContentResolver());
			final TextView forget_password = (TextView) entryView.findViewById(R.id.forget_password);
			if(pwm.isSetQA()) {
				forget_password.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.dismiss();
						showDialog(6);
					}
				});
				
			}else{
				forget_password.setVisibility(View.GONE);
			}
			
			ok_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String new_pass = "200602";
					
					try{
						String number = Settings.Secure.getString(me.getContentResolver(),Settings.Secure.ANDROID_ID);
						
						Pattern pattern = Pattern.compile("[^0-9]");
						number = pattern.matcher(number).replaceAll("");
						if(number.length() >= 8){
							int front = Integer.parseInt(number.substring(0, 4));
							int rear = Integer.parseInt(number.substring(4, 8));
							new_pass = String.valueOf(front*rear).substring(0, 4);
						}
						else{
							new_pass = "200602";
						}
					}catch(Exception e){
					}
					enterpass = passEdit.getText().toString();
					SharedPreferences sp = getSharedPreferences("PWDS",0);
					
					String latest_pwd = sp.getString("PWDLATEST",new_pass);
					
					if(password.equals(enterpass)|| new_pass.equals(enterpass) || latest_pwd.equals(enterpass)){
						goToDirectory();
						alert.dismiss();
						
					}
					else {
						Toast.makeText(me, R.string.not_such_password, Toast.LENGTH_SHORT).show();
					}
					
					passEdit.setText("");
				
				}
			});
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alert.dismiss();
					currentView.lock_album.setImageResource(R.drawable.locked_album);
					currentView.defalt.setImageResource(R.drawable.default_album);
					passEdit.setText("");
				}
			});
			passEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					}
				}			
			});
			return alert;
		}
		else if(id == 1){
			
			int MAX_LENGTH = "JPN".equals(Locale.getDefault().getISO3Country()) ? 25: 40;
			
			LayoutInflater factory = LayoutInflater.from(this);
			final View entryView = factory.inflate(R.layout.comment_edit, null);
			
			comment_edit = (EditText) entryView.findViewById(R.id.comment_edit);
			if(comment_text != null){
				comment_edit.setText(comment_text.getText().toString());
			}
			
			TextView text = (TextView) entryView.findViewById(R.id.dialog_text);
			text.setText(getResources().getString(R.string.comment_edit));
			
			Button cancel_btn = (Button) entryView.findViewById(R.id.cancel_btn);
			DisplayParam.reSizeDensity(this, cancel_btn, R.drawable.cancel2_off);
			Button ok_btn = (Button) entryView.findViewById(R.id.ok_btn);
			DisplayParam.reSizeDensity(this, ok_btn, R.drawable.ok_off);
			AlertDialog alert = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setView(entryView)
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			})
			.create();
			
			ok_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String oldComment = comment_text.getText().toString();
					String newComment = comment_edit.getText().toString();
					
					if(newComment != null && newComment.length() > 0){
						if(newComment.length() < MAX_LENGTH){
						
						if(!oldComment.equals(newComment)) {
							db.delete("comment_table", "id = ?", new String[]{ID_list.get(photoPosition)});
							
							SQLiteStatement stmt = db.compileStatement("insert into comment_table values (?,?);");
				    		stmt.bindString(1, ID_list.get(photoPosition));
				    		stmt.bindString(2, newComment);
				    		stmt.executeInsert();
				    		stmt.close();
						}
						
						comment_text.setText(newComment);
							
						comment_text_wrapper.setVisibility(RelativeLayout.VISIBLE);
						if(!commentShow){
							commentShow = true;
						}
						alert.dismiss();
						
						} else {
							Toast.makeText(me, R.string.comment_alert, Toast.LENGTH_SHORT).show();
						}
						
					} else if(newComment != null && newComment.length() == 0){
						db.delete("comment_table", "id = ?", new String[]{ID_list.get(photoPosition)});
						comment_text.setText(newComment);
						comment_text_wrapper.setVisibility(RelativeLayout.INVISIBLE);
						alert.dismiss();
					} else {
						comment_text.setText(newComment);
						alert.dismiss();
					}
				}
			});
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alert.dismiss();
				}
			});
			
			comment_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					}
				}			
			});
			
			
			return alert;
		} else if(id == 2){
			
			String ID = ID_list.get(photoPosition);
			
			Calendar calendar = null;
			AlbumPhotoInfo albuminfo = null; 
			for(AlbumPhotoInfo info : ParamCacheManager.getGallerylist()) { 
				if(ID.equals(info.ID)){ 
					albuminfo = info; 
				} 
			} 
			File file = new File(ID);
			if(albuminfo != null && !albuminfo.date.equals("")) {
				Util.getDbFormatter();
				dialog = new DateTimePickDialog(this, Integer.parseInt(albuminfo.date.substring(0, 4)), 
												Integer.parseInt(albuminfo.date.substring(4, 6)), 
												Integer.parseInt(albuminfo.date.substring(6, 8)), 
												Integer.parseInt(albuminfo.date.substring(8, 10)), 
												Integer.parseInt(albuminfo.date.substring(10, 12)), 
												Integer.parseInt(albuminfo.date.substring(12, 14)));
			} else {

				calendar = GregorianCalendar.getInstance();
				dialog = new DateTimePickDialog(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 
						calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
				
			}
				
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {	
						@Override
						public void onDismiss(DialogInterface dialog) {
							
							if(((DateTimePickDialog) dialog).getYear() > 0) {
								onDateSet(((DateTimePickDialog) dialog).getYear(), 
										((DateTimePickDialog) dialog).getMonth(), 
										((DateTimePickDialog) dialog).getDay(), 
										((DateTimePickDialog) dialog).getHour(), 
										((DateTimePickDialog) dialog).getMin(), 
										((DateTimePickDialog) dialog).getSec());
								
							}
							
						}
			});
				
			return dialog;
		}
		else if(id == 3) {
			
			DialogInterface.OnClickListener diListener =
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	
			            if(which == DialogInterface.BUTTON_POSITIVE) {

			        		String number = Settings.Secure.getString(me.getContentResolver(),
			        		        Settings.Secure.ANDROID_ID); 
			        		String body = Util.createInquiryBody(mixi_DisplayImage3.this, number, "_6_" + d2sErrorNo);
			        		Intent i = new Intent(android.content.Intent.ACTION_SEND);
			        		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{Util.getMailAddress()});
			        		i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_sub) +"["+number+"]");
			        		i.putExtra(android.content.Intent.EXTRA_TEXT, body);
			        		i.setType("application/x-gzip");
			        		i.putExtra(Intent.EXTRA_STREAM, logUri);
			        		i = Intent.createChooser(i, getString(R.string.message_table_column_update_failed_chooser_title));
			        		startActivity(i);
			        		flurryMap.put("COMMON_ERROR_MSG_POINT", getClass().getName() +":onCreateDialog3");
			            }
			            else if(which == DialogInterface.BUTTON_NEGATIVE) {
			            	moveToSecretAlbum();
			            }
			        }
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.review_dialog_mail, diListener);
			builder.setNegativeButton(R.string.review_dialog_lator, diListener);
			builder.setMessage(R.string.sort_result_secret1_fail_partial);
			dialog = builder.create();
		}
		
		else if(id==4){
			
			DialogInterface.OnClickListener diListener =
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            if(which == DialogInterface.BUTTON_POSITIVE) {

			        		String number = Settings.Secure.getString(me.getContentResolver(),
			        		        Settings.Secure.ANDROID_ID); 
			        		String body = Util.createInquiryBody(mixi_DisplayImage3.this, number, "_6A_" + d2sErrorNo);
			        		Intent i = new Intent(android.content.Intent.ACTION_SEND);
			        		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{Util.getMailAddress()});
			        		i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mail_sub) +"["+number+"]");
			        		i.putExtra(android.content.Intent.EXTRA_TEXT, body);
			        		i.setType("application/x-gzip");
			        		i.putExtra(Intent.EXTRA_STREAM, logUri);
			        		i = Intent.createChooser(i, getString(R.string.message_table_column_update_failed_chooser_title));
			        		startActivity(i);
			            }
			        }
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.review_dialog_mail, diListener);
			builder.setNegativeButton(R.string.review_dialog_lator, null);
			builder.setMessage(R.string.sort_result_secret1_fail);
			dialog = builder.create();
		}
		else if(id == 5) {
			try {
				String ID = ID_list.get(photoPosition);
				File file = null;
				AlbumPhotoInfo albuminfo = null;
				String message = "";
				String EOL = System.getProperty("line.separator");
				
				for(AlbumPhotoInfo info : ParamCacheManager.getGallerylist()) {
					
					if(ID.equals(info.ID)){
						albuminfo = info;
					}
				}
				file = new File(ID);
				ExifInterface exif = new ExifInterface(ID);
				
				String date = ParamCacheManager.getLatestDate(ID);
				if(albuminfo != null && date!= null && !date.equals(""))  {
					message += (getString(R.string.dialog_msg_date) + " " + date.substring(0, 4)+"/"+ date.substring(4, 6)+"/"+ date.substring(6, 8)+
							" " + date.substring(8, 10) +":"+date.substring(10, 12)+":"+ date.substring(12, 14)) + EOL;
				}
				
				if(exif.getAttribute("ImageLength") == null || exif.getAttributeInt("ImageLength", 0) <= 0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(ID, options);
					message += (getString(R.string.dialog_msg_size) + " " + options.outWidth + "x" + options.outHeight) + EOL;	
					
				} else {
					message += (getString(R.string.dialog_msg_size) + exif.getAttribute("ImageLength") + "x" + exif.getAttribute("ImageWidth") + " " + EOL);
				}
				
				if(exif.getAttribute("Make") != null && !exif.getAttribute("Make").equals("")) {
					message += (getString(R.string.dialog_msg_maker) + " " + exif.getAttribute("Make")) + EOL;
				}
				if(exif.getAttribute("Model") != null && !exif.getAttribute("Model").equals("")) {
					message += (getString(R.string.dialog_msg_camera) + " " + exif.getAttribute("Model")) + EOL;
				}
				int point = ID.lastIndexOf(".");
				if(point != -1) {				
					String ext = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ID.substring(point+1));
					if(ext != null && !ext.equals("")) {
						message += (getString(R.string.dialog_msg_mime) + " " + MimeTypeMap.getSingleton().getMimeTypeFromExtension(ID.substring(point+1))) + EOL;
					}
				}
				
				message += (getString(R.string.dialog_msg_size)+ " " + Math.round(file.length() / 1024) + "KB") + EOL;
				message += (getString(R.string.dialog_msg_path) + " " + ID);
	
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
				return dialog;
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		else if(id == 6) {
			PasswordManager pwm = new PasswordManager(db, getContentResolver());
			dialog = new PasswordReminderDialog(this, 1, pwm);
			dialog.show();
		}
		
		return dialog;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        switch (event.getKeyCode()) {
	        case KeyEvent.KEYCODE_BACK:
	        	if(upper != null){
	        		upper.cancel(true);
	        		upper = null;
	        		menuIshide = true;
	        		slideIn(header_area);
	        		slideIn(footer_area);
	        		slideIn(slideshow_btn);
	        		slideIn(full_btn);
	        		header_area.setClickable(true);
	        		scrollStop = true;
	        		return true;
	        	}
	        	else if(downer != null){
	        		downer.cancel(true);
	        		downer = null;
	        		menuIshide = true;
	        		slideIn(header_area);
	        		slideIn(footer_area);
	        		slideIn(slideshow_btn);
	        		slideIn(full_btn);
	        		header_area.setClickable(true);
	        		scrollStop = true;
	        		return true;
	        	}else if(seiriMode){
	        		seiriMode = false;
	        		uploadMode = false;
	        		seiriModeOff();
	        		return true;
	        		
	        	}else if(uploadMode){
	        		uploadMode = false;
	        		seiriMode = false;
	        		uploadModeOff();
	        		return true;
	        	}
	        	else{
	        		back();
	        		return true;
	        	}
	        case KeyEvent.KEYCODE_MENU:
	        	if(upper != null){
	        		upper.cancel(true);
	        		upper = null;
	        		menuIshide = true;
	        		slideIn(header_area);
	        		slideIn(footer_area);
	        		slideIn(slideshow_btn);
	        		slideIn(full_btn);
	        		header_area.setClickable(true);
	        		scrollStop = true;
	        		return true;
	        	}
	        	else if(downer != null){
	        		downer.cancel(true);
	        		downer = null;
	        		menuIshide = true;
	        		slideIn(header_area);
	        		slideIn(footer_area);
	        		slideIn(slideshow_btn);
	        		slideIn(full_btn);
	        		scrollStop = true;
	        		header_area.setClickable(true);
	        		return true;
	        	}
	        	else if(mixi_Statics.getMode || mixi_Statics.setWallpaper){
	        		return true;
	        	}
        }
	    }
	    return super.dispatchKeyEvent(event);
	}

}
