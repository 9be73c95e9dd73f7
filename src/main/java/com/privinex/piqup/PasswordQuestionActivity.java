/*
 * Shows the password question layout with the soft keyboard kept hidden, and on destroy strips the
 * views from its root layout.
 */
package com.privinex.piqup;

import android.view.WindowManager;
import android.widget.RelativeLayout;

public class PasswordQuestionActivity extends AdActivity {

	private RelativeLayout parent_view;
	
	@Override
	public void customonCreate() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.password_question);
		 parent_view = (RelativeLayout)findViewById(R.id.parent_view);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void customonDestroy() {
		// The root is cleaned before its children are removed, so cleanupView still sees the whole
		// tree.
		cleanupView(parent_view);
		parent_view.removeAllViews();
		parent_view.removeAllViewsInLayout();
	}
}
