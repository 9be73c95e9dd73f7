// Stand-in for the GCM client library (gcm.jar): no push service; register() makes a local
// registration id and hands it to the app's GCMIntentService.
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Every device counts as supported.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * There is no manifest to check against.
	 */
	public static void checkManifest(Context context) {
	}

	/**
	 * The stored registration id, or "" if none.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Makes a registration id, stores it and delivers it to the app's GCMIntentService as a
	 * REGISTRATION intent.
	 */
	public static void register(Context context, String... senderIds) {
		// senderIds go unused, whereas gcm.jar sends them to the GCM service and the id arrives
		// later.
		String regId = UUID.randomUUID().toString();
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.commit();

		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		intent.setClassName(context, GCMBroadcastReceiver.getDefaultIntentServiceClassName(context));
		context.startService(intent);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
