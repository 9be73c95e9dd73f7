// Stand-in for the Flurry analytics SDK: records nothing anywhere.
package com.flurry.android;

import java.util.Map;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onPageView() {
	}

	public static void setReportLocation(boolean reportLocation) {
	}

	public static void setUserId(String userId) {
	}

	public static void onError(String errorId, String message, String errorClass) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}

	public static void logEvent(String eventId, boolean timed) {
	}
}
