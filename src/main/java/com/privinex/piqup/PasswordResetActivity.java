/*
 * Lets the user change the app password, then returns to either an album screen or the settings
 * screen. The save handler accepts the old password if it is in PasswordManager's list, equals the
 * last password stored under "PWDLATEST" in the "PWDS" preferences, or passes containsSecretText.
 * It then requires a non-empty new password that matches the confirmation field before storing it.
 * The same return routing is repeated in the save handler, the back button and the hardware back
 * key. It opens the parent activity with album extras only when mixi_Statics.parentactivity is set
 * and all three intent values are non-empty; otherwise it opens mixi_Setting2.
 */
package com.privinex.piqup;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privinex.piqup.manager.PasswordManager;
import com.privinex.piqup.mixi.mixi_Setting2;
import com.privinex.piqup.mixi.mixi_Statics;

import java.util.List;

public class PasswordResetActivity extends AdActivity {

	private RelativeLayout 	parent_view;
	private Dialog          mDialog;
	private ImageView		save_btn;
	private EditText		password_old_edt;
	private EditText		password_edt;
	private EditText		password_edt_conf;

	/**
	 * Filled from the "tag", "album_id" and "secret" extras and forced to "" when absent, so the
	 * routing checks can call equals("") without null tests.
	 */
	String album_name, table_id, secret;


	@Override
	public void customonCreate() {

		// Keeps the soft keyboard hidden when the screen first opens, even though it holds three
		// text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Intent intent = getIntent();
		album_name= intent.getStringExtra("tag");
		if(album_name==null)album_name="";
		table_id= intent.getStringExtra("album_id");
		if(table_id==null)table_id="";
		secret= intent.getStringExtra("secret");
		if(secret==null)secret="";

		setContentView(R.layout.password_reset);

		parent_view = (RelativeLayout) findViewById(R.id.parent_view);		

		save_btn					= (ImageView) findViewById(R.id.save_btn);
		password_old_edt			= (EditText) findViewById(R.id.password_old_edt);
		password_edt				= (EditText) findViewById(R.id.password_edt);
		password_edt_conf			= (EditText) findViewById(R.id.password_edt_conf);

		// Both calls size the save button from the finish_on drawable, one for height and one for
		// width.
		DisplayParam.reSizeHeight(this, save_btn, R.drawable.finish_on);
		DisplayParam.reSizeWidth(this, save_btn, R.drawable.finish_on);

		save_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built on each click, so the check always reads the passwords stored at that
				// moment.
				PasswordManager pwm = new PasswordManager(db, getContentResolver());		

				List<String> registerPassword=pwm.getPassword();
				String input_password= password_old_edt.getText().toString();

				// An empty default means no latest password is stored; for example, if "PWDLATEST"
				// holds "1234", then typing 1234 as the old password is accepted even when
				// getPassword() lacks it.
				SharedPreferences preference = getSharedPreferences("PWDS", Context.MODE_PRIVATE);
				String oldPasswd = preference.getString("PWDLATEST", "");

				if(!oldPasswd.equals("")){
					registerPassword.add(oldPasswd);
				}
				// Any one of the three sources is enough to accept the old password.
				if(registerPassword.contains(input_password) 
					|| pwm.containsSecretText(input_password)){
					// For example, "abc" with confirmation "abd" fails here and reaches the
					// mismatch toast, and an empty new field fails whatever the confirmation
					// holds.
					if((!password_edt.getText().toString().equals(""))&&
							password_edt.getText().toString().equals(password_edt_conf.getText().toString())){
						pwm.setNewPassword(password_edt.getText().toString(), PasswordResetActivity.this);	
						Toast.makeText(PasswordResetActivity.this,R.string.set_new_password_ok,1).show();
						// finish() comes before startActivity, so this screen is not left behind
						// the one it opens.
						finish();
						Intent intent = new Intent();
						// Routing back to the album needs a parent activity and all three album
						// values; any empty value falls back to mixi_Setting2.
						if(mixi_Statics.parentactivity==null || album_name.equals("") || table_id.equals("") || secret.equals("")){
							intent.setClass(PasswordResetActivity.this, mixi_Setting2.class);
						}
						else{
							intent.setClass(PasswordResetActivity.this, mixi_Statics.parentactivity.getClass());
							intent.putExtra("TableName", album_name);
							intent.putExtra("TableId", table_id);
							intent.putExtra("secret", secret);
							intent.putExtra("device_album", true);
						}
						startActivity(intent);
					}
					else{
						// Separates the two failure cases: an empty new password versus a
						// non-empty one that differs from the confirmation.
						if(password_edt.getText().toString().equals(""))Toast.makeText(PasswordResetActivity.this,R.string.error_enter_new_password,1).show();
						else Toast.makeText(PasswordResetActivity.this,R.string.error_not_correct_new_password,1).show();
					}
				}
				else {
					// Reached when the old password matches none of the accepted sources; nothing
					// is saved.
					Toast.makeText(PasswordResetActivity.this,R.string.error_enter_password,1).show();
				}
			}
		});

		PasswordManager pwm = new PasswordManager(db, getContentResolver());
		TextView forget_password = (TextView) findViewById(R.id.forget_password);
		// The "forget password" link is active only when a question and answer are set; otherwise
		// it is removed from the layout.
		if(pwm.isSetQA()){
			forget_password.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dialog id 1 is built in onCreateDialog as a PasswordReminderDialog.
					showDialog(1);		
				}
			});
		}
		else{
			forget_password.setVisibility(View.GONE);
		}

		ImageView btn = (ImageView)findViewById(R.id.back_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent();
				// Same routing as after a successful save, so backing out lands on the same
				// screen.
				if(mixi_Statics.parentactivity==null || album_name.equals("") || table_id.equals("") || secret.equals("")){
					intent.setClass(PasswordResetActivity.this, mixi_Setting2.class);
				}
				else{
					intent.setClass(PasswordResetActivity.this, mixi_Statics.parentactivity.getClass());
					intent.putExtra("TableName", album_name);
					intent.putExtra("TableId", table_id);
					intent.putExtra("secret", secret);
					intent.putExtra("device_album", true);
				}
				startActivity(intent);
			}
		});
		DisplayParam.reSizeDensity(this, btn, R.drawable.back_btn);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 1 builds a dialog; any other id returns whatever mDialog already holds, which is
		// null before the first reminder dialog.
		switch (id) {
		case 1: {
			PasswordManager pwm = new PasswordManager(db, getContentResolver());
			mDialog = new PasswordReminderDialog(this, 1, pwm);
			mDialog.show();
			break;
		}
		}
		return mDialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void customonDestroy() {
		// Detaches the view tree when the activity is destroyed.
		cleanupView(parent_view);
		parent_view.removeAllViews();
		parent_view.removeAllViewsInLayout();
		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only a BACK key-down is handled here; it routes like the back button and returns true so
		// super never sees it, and every other event falls through to super.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				Intent intent = new Intent();
				if(mixi_Statics.parentactivity==null || album_name.equals("") || table_id.equals("") || secret.equals("")){
					intent.setClass(this, mixi_Setting2.class);
				}
				else{
					intent.setClass(this, mixi_Statics.parentactivity.getClass());
					intent.putExtra("TableName", album_name);
					intent.putExtra("TableId", table_id);
					intent.putExtra("secret", secret);
					intent.putExtra("device_album", true);
				}
				startActivity(intent);
				return true;		
			}
			break;
		}

		return super.dispatchKeyEvent(event);
	}

}
