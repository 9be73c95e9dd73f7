/*
 * Installs a process-wide handler for uncaught exceptions and reports crashes through two
 * channels. On a crash it records the package version, heap and system memory, device details and
 * the stack trace in the "BUG_PRE" preferences, and sends the trace to Flurry. It then passes the
 * exception on to the handler that was the default before this one. Later, bugreport reads the
 * stored snapshot and posts it with the user id to the bug report path. setup must run first,
 * because both paths use the context and preferences it sets.
 */
package com.privinex.piqup;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.privinex.piqup.mixi.mixi_Statics;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {
	private static Context sContext = null;
	private static PackageInfo sPackageInfo = null;
	/**
	 * A single MemoryInfo instance that getMemoryInfo fills in during uncaughtException.
	 */
	private static ActivityManager.MemoryInfo sMemoryInfo = new ActivityManager.MemoryInfo();
	/**
	 * Static initialization runs before setup's body, so this captures the handler that was the
	 * default before setup replaced it.
	 */
	private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread
			.getDefaultUncaughtExceptionHandler();
	private static SharedPreferences bugPre;
	
	/**
	 * Name of the preferences file that uncaughtException writes and bugreport reads; the keys
	 * below are used by both.
	 */
	private static final String PREF_KEY = "BUG_PRE";
	private static final String PACKAGE = "package";
	private static final String VERSION_NAME = "ver_name";
	private static final String VERSION_CODE = "ver_cd";
	private static final String RUNTIME_MEMORY_TOTAL = "mem_total";
	private static final String RUNTIME_MEMORY_FREE = "mem_free";
	private static final String RUNTIME_MEMORY_USED = "mem_used";
	private static final String SYSTEM_MEMORY_AVAILMEM = "mem_avl";
	private static final String SYSTEM_MEMORY_LOWMEM = "mem_low";
	private static final String DEVICE = "device";
	private static final String MODEL = "model";
	private static final String SDK = "sdk";
	private static final String ERR_DETIAL = "err_detail";

	/**
	 * Stores the application context rather than the caller, so the static field holds no
	 * Activity. If the package lookup fails, sPackageInfo stays null and a crash records
	 * "[Unkown]" for package and version.
	 */
	public static void setup(Context context) {
		Context applicationContext = context.getApplicationContext();
		try {
			sPackageInfo = applicationContext.getPackageManager()
					.getPackageInfo(applicationContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		sContext = applicationContext;
		bugPre = sContext.getSharedPreferences(PREF_KEY, 0);
	    Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter());
	}
	
	/**
	 * Posts only when USRINFO holds a non-empty USRID. Every stored field falls back to "", so a
	 * report is sent even when no crash has been recorded.
	 */
	public static void bugreport(final Activity activity){
		final SharedPreferences usrPrefs = activity.getSharedPreferences("USRINFO",0);
		final String usrid = usrPrefs.getString("USRID", "");
		if (usrid.length() > 0) {			
			final HashMap<String, String> params = new HashMap<String, String>();
			
			params.put("user_id", usrid);
			params.put("device_div", sContext.getString(R.string.device));
			params.put("app_id", sContext.getString(R.string.app_id));
			params.put("package", bugPre.getString(PACKAGE, ""));
			params.put("ver_name", bugPre.getString(VERSION_NAME, ""));
			params.put("ver_cd", bugPre.getString(VERSION_CODE, ""));
			params.put("mem_total", bugPre.getString(RUNTIME_MEMORY_TOTAL, ""));
			params.put("mem_free", bugPre.getString(RUNTIME_MEMORY_FREE, ""));
			params.put("mem_used", bugPre.getString(RUNTIME_MEMORY_USED, ""));
			params.put("mem_avl", bugPre.getString(SYSTEM_MEMORY_AVAILMEM, ""));
			params.put("mem_low", bugPre.getString(SYSTEM_MEMORY_LOWMEM, ""));
			params.put("device", bugPre.getString(DEVICE, ""));
			params.put("model", bugPre.getString(MODEL, ""));
			params.put("sdk", bugPre.getString(SDK, ""));
			params.put("err_detail", bugPre.getString(ERR_DETIAL, ""));
			
			try {
				final HttpUtil http = new HttpUtil(activity);			
				final String json = http.doPost(
						"/log/bug-report/",
						http.createParamater(params));
				// The parsed result is discarded, and a JSONException from the post or the parse
				// is ignored.
				new OhfotoJSONUtil(json);
			} catch (JSONException ex) {}
		}						
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		throwable.printStackTrace();
		
		// Finishes the activity held in mixi_Statics.parentactivity, if one is set.
		if(mixi_Statics.parentactivity != null)
			mixi_Statics.parentactivity.finish();
		
		final String StackMessega = throwable.getMessage();
		final StackTraceElement[] stacks = throwable.getStackTrace();
		// commit at the end writes synchronously, so the snapshot is stored before the default
		// handler runs.
		final SharedPreferences.Editor editor = bugPre.edit();
		if (sPackageInfo != null) {
			editor.putString(PACKAGE, sPackageInfo.packageName);
			editor.putString(VERSION_NAME, sPackageInfo.versionName);
			editor.putString(VERSION_CODE,
					String.valueOf(sPackageInfo.versionCode));
		} else {
			editor.putString(PACKAGE, "[Unkown]");
			editor.putString(VERSION_NAME, "[Unkown]");
			editor.putString(VERSION_CODE, "[Unkown]");
		}
		// Memory figures are stored as KiB strings; for example, 8388608 bytes becomes "8192".
		editor.putString(RUNTIME_MEMORY_TOTAL,
				String.valueOf(Runtime.getRuntime().totalMemory() / 1024));
		editor.putString(RUNTIME_MEMORY_FREE,
				String.valueOf(Runtime.getRuntime().freeMemory() / 1024));
		// Used heap is total minus free, both in KiB.
		editor.putString(RUNTIME_MEMORY_USED,
				String.valueOf((Runtime.getRuntime().totalMemory()
						- Runtime.getRuntime().freeMemory()) / 1024));
		((ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(sMemoryInfo);
		editor.putString(SYSTEM_MEMORY_AVAILMEM,
				String.valueOf(sMemoryInfo.availMem / 1024));
		editor.putString(SYSTEM_MEMORY_LOWMEM,
				String.valueOf(sMemoryInfo.lowMemory));
		editor.putString(DEVICE, Build.DEVICE);
		editor.putString(MODEL, Build.MODEL);
		editor.putString(SDK, Build.VERSION.SDK);		
		// Builds the detail text from the context class name, then the exception message followed
		// by "::", then one "class#method:line" line per stack frame.
		final StringBuilder sb = new StringBuilder();
		sb.append(sContext.getClass().getName() + ":" + "\n");
		sb.append(StackMessega + "::" + "\n");
		for (int i = 0, len = stacks.length; i < len; i++) {
			final StackTraceElement stack = stacks[i];
			sb.append(stack.getClassName() + "#");
			sb.append(stack.getMethodName() + ":");
			sb.append(stack.getLineNumber());
			sb.append("\n");
		}
		editor.putString(ERR_DETIAL, sb.toString());
		editor.commit();
		
		// Sends the full text once, plus its tail from index 255 and its tail from index 512 when
		// it is long enough; a 600-character trace gives calls of 600, 345 and 88 characters.
		FlurryAgent.onError(Build.MODEL,sb.toString(),sContext.getClass().getName());// on error
		if(sb.length() > 255){
			FlurryAgent.onError(Build.MODEL,sb.substring(255),sContext.getClass().getName());
		}
		if(sb.length() > 512){
			FlurryAgent.onError(Build.MODEL,sb.substring(512),sContext.getClass().getName());
		}
		// ERROR_INFO combines the context class, model, the detail text and
		// mixi_Statics.deviceImageCount.
		Map<String, String> errMap = new HashMap<String, String>();
		errMap.put("ERROR_INFO", 
				new StringBuilder()
				.append(sContext.getClass().getName())
				.append(":\n")
				.append(Build.MODEL)
				.append("\n")
				.append(sb.toString())
				.append(" ::\n ")
				.append(mixi_Statics.deviceImageCount)
				.toString());
		// error log event
		FlurryAgent.logEvent("ERROR",errMap);
		// Passes the crash on to the handler captured when the class was loaded.
		sDefaultHandler.uncaughtException(thread, throwable);
	}

}
