/*
 * Shows a toast from a string resource at the screen bottom, waits in the background, then cancels
 * the toast on the UI thread.
 */
package com.privinex.piqup;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

public class LongToastTask extends AsyncTask<String, Integer, Integer> {
	// 個々でメッセージ変更して使う
	private Toast toast;
	private final int msgResId;
	private final Context context;

	private static final int Long = 10000;
	private int dispTime;

	public LongToastTask(Context context,int msgResId) {
		this.msgResId = msgResId;
		this.context = context;

		dispTime = Long;
	}

	@Override
	protected void onPreExecute() {
		toast = Toast.makeText(context, msgResId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();

	}

	protected Integer doInBackground(String... num) {
		try {
			// Waits dispTime, 10000 ms; an interrupt only shortens the wait, and the toast is
			// still cancelled.
			Thread.sleep(dispTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		toast.cancel();
	}
}
