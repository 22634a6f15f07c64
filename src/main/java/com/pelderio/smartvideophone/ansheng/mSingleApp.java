package com.pelderio.smartvideophone.ansheng;

import android.app.Activity;
import android.app.Application;

/**
 * 全局Application，保存当前会话与前台视频界面
 */
public class mSingleApp extends Application {
	private Object session;
	private Activity currentActivity;

	public void setSession(Object session) {
		this.session = session;
	}

	public void setCurrentActivity(Activity activity) {
		this.currentActivity = activity;
	}
}
