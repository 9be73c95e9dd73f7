/*
 * Dialog for resetting a forgotten password. It shows the user's stored secret question, checks
 * the typed answer against the stored one, and saves a matching pair of new password entries
 * through PasswordManager. getUserQA is read as a question index at [0] and an answer at [1].
 * onStart closes the dialog with a message when no question has been set.
 */
package com.privinex.piqup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privinex.piqup.manager.PasswordManager;

public class PasswordReminderDialog extends Dialog implements android.view.View.OnClickListener {

	private TextView secret_question_text;
	private EditText secret_answer_edt;
	private EditText password_edt;
	private EditText password_edt_conf;
	private PasswordManager pwdMgr;
	private Context mContext;
	private RelativeLayout parent_view;
	
	public PasswordReminderDialog(Context context, int theme, PasswordManager pwm) {
		super(context, theme);
		mContext = context;
		pwdMgr = pwm;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.password_reminder);
		
		parent_view = (RelativeLayout) findViewById(R.id.parent_view);
		secret_question_text = (TextView)findViewById(R.id.secret_question_text);
		secret_answer_edt = (EditText)findViewById(R.id.secret_answer_edt);
		password_edt = (EditText)findViewById(R.id.password_edt);
		password_edt_conf = (EditText)findViewById(R.id.password_edt_conf);
		final String[] qa = this.pwdMgr.getUserQA();
		// With no stored question the index stays 0 and the first question is shown, but onStart
		// then closes the dialog.
		int qa0 = 0;
		if (!qa[0].equals("")) {
			qa0 = Integer.valueOf(qa[0]);
		}
		final String[] questions = mContext.getResources().getStringArray(R.array.secret_questions);
		secret_question_text.setText(questions[qa0]);
		ImageView save_btn = (ImageView)findViewById(R.id.save_btn);
		DisplayParam.reSizeWidth(mContext, save_btn, R.drawable.finish_off);
		DisplayParam.reSizeHeight(mContext, save_btn, R.drawable.finish_off);
		save_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String answer = secret_answer_edt.getText().toString();
				String pwd = password_edt.getText().toString();
				String pwd_conf = password_edt_conf.getText().toString();
				// Checks run in this order: empty answer, answer not exactly equal to the stored
				// one (case-sensitive), empty new password, then confirmation mismatch. Each check
				// shows its own message, and the dialog stays open.
				if (answer.equals("")) {
					Toast.makeText(getContext(), R.string.error_secret_answer, Toast.LENGTH_LONG).show();
				} else if (!qa[1].equals(answer)) {
					Toast.makeText(getContext(), R.string.error_not_crrect_qa, Toast.LENGTH_LONG).show();
				} else if (pwd.equals("")) {
					Toast.makeText(getContext(), R.string.error_enter_new_password, Toast.LENGTH_LONG).show();
				} else if (!pwd.equals(pwd_conf)) {
					Toast.makeText(getContext(), R.string.error_not_correct_new_password, Toast.LENGTH_LONG).show();
				} else {
					// The dialog closes only when the new password is saved; if saving fails it
					// stays open for another try.
					boolean ret = pwdMgr.setNewPassword(pwd, mContext);
					if (ret) {
						Toast.makeText(getContext(), R.string.set_new_password_ok, Toast.LENGTH_LONG).show();
						dismiss();
					} else {
						Toast.makeText(getContext(), R.string.error_password_update_failed, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		ImageView cancel_btn = (ImageView)findViewById(R.id.cancel_btn);
		DisplayParam.reSizeWidth(mContext, cancel_btn, R.drawable.cancel);
		DisplayParam.reSizeHeight(mContext, cancel_btn, R.drawable.cancel);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});
	}
	
	protected void onStart() {
		super.onStart();
		// getUserQA is read again here rather than reusing the array from onCreate.
		if (pwdMgr.getUserQA()[0].equals("")) {
			Toast.makeText(getContext(), R.string.error_no_secret_quesiton, Toast.LENGTH_LONG).show();
			Handler h2 = new Handler();
	        // The dismissal is posted, so it runs after onStart returns and after the toast has
	        // been queued.
	        h2.post(new Runnable() {
	            public void run() {
	            	PasswordReminderDialog.this.dismiss();
	            }
	        });
		}
	}
	
	public void dismiss() {
		super.dismiss();
	}
	
	@Override
	public void onClick(View v) {
	}
}
