// Stand-in for the GCM client library (gcm.jar): hands received GCM intents to the app's
// GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Unlike gcm.jar, no wake lock is held while the service starts.
		intent.setClassName(context, getDefaultIntentServiceClassName(context));
		context.startService(intent);
	}

	/**
	 * The app's service: its package name + ".GCMIntentService".
	 */
	static String getDefaultIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
