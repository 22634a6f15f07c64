/*
 * Loads the server and app preference stores into static fields on the first creation of any
 * BaseActivity in the process, so every subclass shares one pair of stores.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.pelderio.smartvideophone05.util.AppLogger;
import com.pelderio.sunshine.prefs.PrefsProvider;
import com.pelderio.sunshine.prefs.store.AppPrefs;
import com.pelderio.sunshine.prefs.store.ServerPrefs;

/**
 * 首次创建时初始化一次PrefsProvider中的配置
 */
public class BaseActivity extends Activity {

	protected static ServerPrefs configStore = null;
	protected static AppPrefs sessionStore = null;
	/**
	 * Static, so it is cleared only once per process; later activities reuse the stores already
	 * loaded.
	 */
	private static boolean PrefsInitFlag = true;

	private void initPrefs(Context context) {
		AppLogger.getInstance().log("BaseActivity", "initPrefs");
		configStore = PrefsProvider.getServerPrefs(context);
		sessionStore = PrefsProvider.getAppPrefs(context);
	}

	protected void showMessage(String string) {
		com.pelderio.smartvideophone.ansheng.dialog.ToastUtil.show(this, null, string);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is passed so the stores do not hold on to this activity.
		if (BaseActivity.PrefsInitFlag) {
			initPrefs(getApplicationContext());
			PrefsInitFlag = false;
		}
	}

}
