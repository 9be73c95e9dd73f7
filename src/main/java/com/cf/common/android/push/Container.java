/*
 * Wraps one private SharedPreferences file, named by ident, as a string store with write, read and
 * clear-all operations.
 */
package com.cf.common.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class Container {
	private SharedPreferences mPref;

	public Container(String ident, Context ctx) {
		mPref = ctx.getSharedPreferences(ident, Context.MODE_PRIVATE);

	}

	public void set(String key, String value) {
		SharedPreferences.Editor e = mPref.edit();
		e.putString(key, value);
		// commit writes synchronously, so the value is stored when set returns.
		e.commit();
	}

	public String getString(String key) {
		return mPref.getString(key, "");
	}

	/**
	 * Removes every key in one edit. Returns true even when nothing was stored, and false only if
	 * an exception was thrown.
	 */
	public boolean reset() {
		boolean success = false;
		try {
    		SharedPreferences.Editor e = mPref.edit();
    		Map<String, ?> keys = mPref.getAll();
    		if (keys.size() > 0) {
    		    for (String key : keys.keySet()) {
                    e.remove(key);
                }
                e.commit();
    		}
    		success = true;
		} catch (Exception e){}
		return success;
	}

}
