/*
 * Returns the paths of the platform's public DCIM and Downloads directories on external storage,
 * as strings from File.getPath.
 */
package com.privinex.piqup.manager;

import android.os.Environment;

import java.io.File;

public class EnvParamsManager {
	
	public static String getDCIMFolder() {
		File dir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		return dir.getPath();
	}

	public static String getDownloadFolder() {
		File dir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		return dir.getPath();
	}
}
