/*
 * Shows a non-cancelable progress dialog over the activity, runs a background step, then dismisses
 * the dialog and passes the outcome to the listener. The background step holds a lock shared by
 * all instances, closes its local cursor if open, calls notify and returns STATUS_SUCCESS.
 */
package com.privinex.piqup.asynctask;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.privinex.piqup.AdActivity;
import com.privinex.piqup.R;

public class UpdateColumnTask extends AsyncTask<Integer, Integer, Integer>{
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_FAIL = 1;
    /**
     * Static, so every instance shares one monitor; notify wakes one thread waiting on it, if
     * there is one.
     */
    private static final Object[] LOCK = new Object[0];

    // アクティビティの参照
    private AdActivity activity;
    private UpdateColumnTaskListener listener;
    private ProgressDialog dialog;

    public interface UpdateColumnTaskListener {
        public void onUpdateColumnTaskFinished(final boolean result);
    }

    public UpdateColumnTask(final AdActivity activity, final UpdateColumnTaskListener listener) {
        this.activity = activity;
        this.listener = listener;
    }


    @Override
    protected void onPreExecute() {
        // The dialog is created only when the activity is not finishing, and both completion paths
        // repeat that check before dismissing it.
        if (!activity.isFinishing()) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getText(R.string.progress));
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        Cursor cursor = null;

        SQLiteDatabase db = activity.db;
        synchronized (LOCK) {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            LOCK.notify();
        }

        return STATUS_SUCCESS;
    }

    @Override
    protected void onCancelled() {
        // Cancellation reports false to the listener; when the activity is finishing, neither the
        // dismiss nor the callback happens.
        if (!activity.isFinishing()) {
            dialog.dismiss();
            listener.onUpdateColumnTaskFinished(false);
        }
    }

    @Override
    protected void onPostExecute(final Integer result) {
        if (!activity.isFinishing()) {
            dialog.dismiss();
            final boolean flg = (result == STATUS_SUCCESS);
            listener.onUpdateColumnTaskFinished(flg);
        }
    }
}
