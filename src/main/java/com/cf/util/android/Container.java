/*
 * Stores strings in one named SharedPreferences file: set writes and commits a single entry,
 * getString reads with an empty-string default so a missing key reads as "", and reset removes
 * every entry.
 */
package com.cf.util.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class Container {
	private SharedPreferences mPref;

	/**
	 * Constructor. Initialize SharedPreference for this app.
	 */
	public Container(String ident, Context ctx) {
		mPref = ctx
			.getSharedPreferences(ident, 0);
	}

	/**
	 * Set the key-value pair to the storage.
	 */
	public void set(String key, String value) {
		SharedPreferences.Editor e = mPref.edit();
		e.putString(key, value);
		e.commit();
	}

	public String getString(String key) {
		return mPref.getString(key, "");
	}

	/**
	 * Returns true even when the store was already empty; returns false only if an exception is
	 * raised while removing.
	 */
	public boolean reset() {
		try {
			SharedPreferences.Editor e = mPref.edit();
			Map<String, ?> keys = mPref.getAll();
			if (keys.size() > 0) {
				for (String key : keys.keySet()) {
					e.remove(key);
				}
				e.commit();
			}
			return true;
		} catch (Exception ex) {

		}
		return false;
	}
}
