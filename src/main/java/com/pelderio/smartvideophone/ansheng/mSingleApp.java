package com.pelderio.smartvideophone.ansheng;

import android.app.Activity;
import android.app.Application;

/**
 * 全局Application，保存当前会话与前台视频界面
 */
public class mSingleApp extends Application {
	private static mSingleApp instance;
	private Object session;
	private Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		instance = this;
	}

	/** The running application, for code that has no Context of its own. */
	public static mSingleApp getInstance() {
		return instance;
	}

	public void setSession(Object session) {
		this.session = session;
	}

	/**
	 * Keeps a strong reference to the activity until it is replaced or set to null.
	 */
	public void setCurrentActivity(Activity activity) {
		this.currentActivity = activity;
	}
}
