/*
 * AsyncTask with Integer parameters, progress and result, whose background step returns null.
 */
package com.privinex.piqup.asynctask;

import android.os.AsyncTask;

public class UpdateSecretAlbumTask extends AsyncTask<Integer, Integer, Integer> {
    @Override
    protected Integer doInBackground(Integer... params) {
        return null;
    }


}
