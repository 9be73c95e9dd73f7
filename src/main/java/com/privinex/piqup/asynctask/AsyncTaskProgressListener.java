/*
 * Callback through which a task reports its progress as a percentage.
 */
package com.privinex.piqup.asynctask;

public interface AsyncTaskProgressListener {
    public void onProgressUpdate(int percentage);
}
