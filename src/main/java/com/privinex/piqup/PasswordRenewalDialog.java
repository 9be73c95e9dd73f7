/*
 * Dialog for setting a password together with a secret question and answer. The header text
 * depends on whether a secret album exists yet or only the question is missing; in every other
 * case the dialog closes at once. Save checks the input, then writes the password and the question
 * answer inside one database transaction on the manager's database. Only when both writes succeed
 * does it record the password in newPassword and in the "PWDS" preferences, commit, and close.
 */
package com.privinex.piqup;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.privinex.piqup.manager.PasswordManager;

public class PasswordRenewalDialog extends Dialog {

	private PasswordManager passwordManager = null;
	
	/**
	 * Stays null unless a save succeeds, so the caller can tell a completed save from a cancel.
	 */
	public String newPassword = null;
	private Context mContext;
	private TextView answer_and_set_password;
	private RelativeLayout parent_view;
	
	public PasswordRenewalDialog(Context context, int theme, PasswordManager pwm) {
		super(context,theme);
		this.passwordManager = pwm;
		mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.password_renewal_dialog);
		parent_view = (RelativeLayout) findViewById(R.id.parent_view);
		TextView answer_and_set_password = (TextView) findViewById(R.id.answer_and_set_password);
		TextView set_question = (TextView) findViewById(R.id.set_question);
		
		Spinner secret_question_spinner = (Spinner)findViewById(R.id.secret_question_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.custom_spinner);
		adapter.setDropDownViewResource(R.layout.custom_spinner_dropdown);
		// The question array is looked up by name at runtime.
		int arrayId = mContext.getResources().getIdentifier("secret_questions", "array", mContext.getPackageName());
		String[] questions = mContext.getResources().getStringArray(arrayId);
		for(String q: questions) {
			adapter.add(q);
		}
		secret_question_spinner.setAdapter(adapter);
		if(passwordManager != null && !passwordManager.isExistSecretAlbum()) {
			answer_and_set_password.setText(R.string.answer_and_set_password_first);
			set_question.setText(R.string.set_question_first);
		}else if(passwordManager != null && !passwordManager.isSetQA()){
			answer_and_set_password.setText(R.string.answer_and_set_password);
			set_question.setText(R.string.set_question);
		}else{
			// This branch is reached when the manager is null, or when the album exists and a
			// question is already set.
			this.dismiss();
		}
		
		//確認画面にもボタンリスナーをセット
		ImageView save_btn = (ImageView)findViewById(R.id.save_btn);
		save_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Spinner secret_question_spinner = (Spinner)findViewById(R.id.secret_question_spinner);
				EditText secret_answer_edt = (EditText)findViewById(R.id.secret_answer_edt);
				EditText password_edt = (EditText)findViewById(R.id.password_edt);
				EditText password_edt_conf = (EditText)findViewById(R.id.password_edt_conf);
				long selected_id = secret_question_spinner.getSelectedItemId();
				// ArrayAdapter ids equal positions, so the first entry counts as no choice;
				// picking the third question gives id 2, which is passed to setNewQA.
				if (selected_id <= 0) {
					Toast.makeText(getContext(), R.string.error_secret_question, Toast.LENGTH_LONG).show();
				} else if (secret_answer_edt.getText().toString().equals("")) {
					Toast.makeText(getContext(), R.string.error_secret_answer, Toast.LENGTH_LONG).show();
				} else if (password_edt.getText().toString().equals("") ||
						!password_edt.getText().toString().equals(password_edt_conf.getText().toString())) {
					Toast.makeText(getContext(), R.string.error_password, Toast.LENGTH_LONG).show();
				} else {
					try {
						// The transaction is marked successful only after both writes and the
						// preferences commit succeed. A false result or an exception reaches
						// endTransaction unmarked, which rolls back the password change.
						passwordManager.db.beginTransaction();
						boolean ret = passwordManager.setNewPassword(password_edt.getText().toString(), mContext);
						if (ret) {
							boolean retValue = passwordManager.setNewQA((int)selected_id, secret_answer_edt.getText().toString());
							if (retValue) {
								newPassword = password_edt.getText().toString();
								// Stored under "PWDLATEST" in private mode; this happens before
								// the transaction commits.
								SharedPreferences dPre = mContext.getSharedPreferences("PWDS", Context.MODE_PRIVATE);
								SharedPreferences.Editor edit = dPre.edit();
								edit.putString("PWDLATEST", newPassword);
								edit.commit();
								passwordManager.db.setTransactionSuccessful();
								dismiss();
								Toast.makeText(mContext, R.string.success_to_update_secret_pw, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getContext(), R.string.error_password_update_failed, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(getContext(), R.string.error_password_update_failed, Toast.LENGTH_LONG).show();
						}
					} catch(Exception e) {
						Toast.makeText(getContext(), R.string.error_password_update_failed, Toast.LENGTH_LONG).show();
					} finally {
						passwordManager.db.endTransaction();
					}
				}
			}
		});
		ImageView cancel_btn = (ImageView)findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});
	}
	
	public void dismiss() {
		super.dismiss();
	}	

}
