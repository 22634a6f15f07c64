/*
 * Lazily created singleton over the "App_Prefs" file. It stores the phone number, debug flag, case
 * number, web device string, and video, photo and GPS flags. The later one-line methods are
 * aliases over those same keys. getPhone, getClientId and getPushSign all return Phone_Num,
 * setUserCode and getUserCode use Case_Num, setDevId writes Web_Dev, and getLogSetting reads
 * Debug.
 */
package com.pelderio.sunshine.prefs.store;

import android.content.Context;

import com.pelderio.sunshine.prefs.SharedPrefsWrapper;

/**
 * @ClassName: AppPrefs
 * @Description: App配置信息
 */
public class AppPrefs {
	private static final String TAG = AppPrefs.class.getSimpleName();
	/**
	 * Built on the first getInstance call and kept for the life of the process; the Context passed
	 * in later calls is ignored once it exists.
	 */
	private static AppPrefs instance;
	private SharedPrefsWrapper prefs;

	private AppPrefs(Context context) {
		prefs = new SharedPrefsWrapper(context, "App_Prefs", Context.MODE_PRIVATE);
	}
	
	public static AppPrefs getInstance(Context context) {
		if (instance == null) {
			instance = new AppPrefs(context);
		}
		
		return instance;
	}
	
	/**
	 * 设置手机号
	 * @param phoneNum
	 */
	public void setPhoneNum(String phoneNum) {
		prefs.putString2("Phone_Num", phoneNum);
	}
	
	/**
	 * 获取手机号
	 * @return
	 */
	public String getPhoneNum() {
		// Returns "" when no number is stored, and CaseListActivity sends this value as its query
		// parameter.
		return prefs.getString("Phone_Num", "");
	}
	
	/**
	 * 设置是否调试模式
	 * @param isDebug
	 */
	public void setDebug(boolean isDebug) {
		prefs.putBoolean2("Debug", isDebug);
	}
	
	/**
	 * 是否调试模式
	 * @return
	 */
	public boolean isDebug() {
		return prefs.getBoolean("Debug", false);
	}
	
	/**
	 * 设置Case信息
	 * @param caseNum
	 */
	public void setCaseNum(String caseNum) {
		prefs.putString2("Case_Num", caseNum);
	}
	
	/**
	 * 获取Case信息
	 * @return
	 */
	public String getCaseNum() {
		return prefs.getString("Case_Num", "");
	}
	
	/**
	 * 是否存储视频
	 * @param store
	 */
	public void setVideoStore(boolean store) {
		prefs.putBoolean2("Video_Store", store);
	}
	
	/**
	 * 是否存储视频
	 * @return
	 */
	public boolean isVideoStore() {
		return prefs.getBoolean("Video_Store", false);
	}
	
	/**
	 * 设置Web服务器类型
	 * @param webDev
	 */
	public void setWebDev(String webDev) {
		prefs.putString2("Web_Dev", webDev);
	}
	
	/**
	 * 获取Web服务器类型
	 * @return
	 */
	public String getWebDev() {
		return prefs.getString("Web_Dev", "");
	}
	
	/**
	 * 是否自动存储照片
	 * @param store
	 */
	public void setPhotoStore(boolean store) {
		prefs.putBoolean2("Photo_Store", store);
	}
	
	/**
	 * 是否自动存储照片
	 * @return
	 */
	public boolean isPhotoStore() {
		// Photo storing and GPS default to true when unset, while debug and video storing default
		// to false.
		return prefs.getBoolean("Photo_Store", true);
	}
	
	/**
	 * 是否允许打开GPS

	 * @param open
	 */
	public void setGpsOpen(boolean open) {
		prefs.putBoolean2("Gps_Open", open);
	}
	
	/**
	 * 是否允许打开GPS

	 * @return
	 */
	public boolean isGpsOpen() {
		return prefs.getBoolean("Gps_Open", true);
	}
	
	/**
	 * 获取注册号码
	 * @return
	 */
	public String getRegNum() {
		// Reads "Reg_Num", returning the fixed fallback when the key is absent.
		return prefs.getString("Reg_Num", "222222");
	}

	public String getPhone() { return getPhoneNum(); }

	public void setPhone(String phone) { setPhoneNum(phone); }

	/**
	 * 推送客户端ID，即注册的手机号
	 * @return
	 */
	public String getClientId() { return getPhoneNum(); }

	/**
	 * 登录用户码，即调度下发的视频查勘案件号
	 * @param userCode
	 */
	public void setUserCode(String userCode) { setCaseNum(userCode); }

	public String getUserCode() { return getCaseNum(); }

	public void setDevId(String devId) { setWebDev(devId); }

	public boolean getLogSetting() { return isDebug(); }

	/**
	 * 推送签名，即推送客户端ID
	 * @return
	 */
	public String getPushSign() { return getClientId(); }
}
