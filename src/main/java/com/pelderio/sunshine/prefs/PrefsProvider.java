/*
 * Static entry points to the two preference singletons. getPushPrefs returns the same AppPrefs
 * instance as getAppPrefs, so push values share the "App_Prefs" file.
 */
package com.pelderio.sunshine.prefs;

import android.content.Context;

import com.pelderio.sunshine.prefs.store.AppPrefs;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

/**
 * @ClassName: PrefsProvider
 * @Description: 配置提供者
 */
public class PrefsProvider {
	private static final String TAG = PrefsProvider.class.getSimpleName(); 

	public static ServerPrefs getServerPrefs(Context context) {
		return ServerPrefs.getInstance(context);
	}
	
	public static AppPrefs getAppPrefs(Context context) {
		return AppPrefs.getInstance(context);
	}

	/**
	 * 推送签名与App配置同存一处
	 */
	public static AppPrefs getPushPrefs(Context context) {
		return AppPrefs.getInstance(context);
	}
}
