/*
 * Wraps one SharedPreferences file opened by name and mode. Each put writes one key through apply,
 * which updates memory at once and saves to disk in the background. Each get returns the caller's
 * default when the key is missing; a key stored as another type makes SharedPreferences throw
 * ClassCastException.
 */
package com.pelderio.sunshine.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * @ClassName: SharedPrefsWrapper
 * @Description: SharedPreferences包装类
 */
public class SharedPrefsWrapper {
	private static final String TAG = SharedPrefsWrapper.class.getSimpleName(); 
	private SharedPreferences prefs;
	
	public SharedPrefsWrapper(Context context, String name, int mode) {
		prefs = context.getSharedPreferences(name, mode);
	}
	
	public void putInt2(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public void putString2(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public void putBoolean2(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}
}
