/*
 * Base AsyncTask that shows published progress on an optional ProgressDialog and dismisses that
 * dialog on cancellation.
 */
package com.privinex.piqup.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

public class AsyncTaskBase extends AsyncTask<Integer, Integer, Integer> {
	public ProgressDialog progress = null;

	@Override
	protected Integer doInBackground(Integer... params) {
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		try {
			// Only the first value is used; if no dialog is set, the NullPointerException is
			// swallowed and the update is dropped.
			progress.setProgress(values[0].intValue());
		} catch (NullPointerException e) {
		}

	}

	public void publishProgressEx(int progress_pos) {
		publishProgress(progress_pos);
	}

	@Override
	public void onCancelled() {
		progress.dismiss();
	}

}
