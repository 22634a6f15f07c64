/*
 * Lazily created singleton over the "Serv_Prefs" file. It stores host and port for the login, web,
 * registration, push, update, message, video-forward and login-OCR servers, plus company and case
 * counters. Getters fall back to fixed defaults: the web, registration, push, update and OCR
 * entries share one default address with distinct ports. Login, message and forward entries
 * default to "" or 0. The one-line methods below the primary accessors are aliases that read or
 * write the same keys.
 */
package com.pelderio.sunshine.prefs.store;

import android.content.Context;

import com.pelderio.sunshine.prefs.SharedPrefsWrapper;

/**
 * @ClassName: ServerPrefs
 * @Description: 服务器配置信息
 */
public class ServerPrefs {
	private static final String TAG = ServerPrefs.class.getSimpleName();
	/**
	 * Created on the first getInstance call and reused afterwards; later Context arguments have no
	 * effect.
	 */
	private static ServerPrefs instance;
	private SharedPrefsWrapper prefs;

	private ServerPrefs(Context context) {
		prefs = new SharedPrefsWrapper(context, "Serv_Prefs", Context.MODE_PRIVATE);
	}

	public static ServerPrefs getInstance(Context context) {
		if (instance == null) {
			instance = new ServerPrefs(context);
		}

		return instance;
	}
	
	/**
	 * 设置登录服务器IP地址
	 * @param loginIP
	 */
	public void setLoginIp(String loginIP) {
		prefs.putString2("Login_IP", loginIP);
	}
	
	/**
	 * 获取登录服务器IP地址
	 * @return
	 */
	public String getLoginIp() {
		return prefs.getString("Login_IP", "");
	}
	
	/**
	 * 设置登录服务器端口
	 * @param port
	 */
	public void setLoginPort(int port) {
		prefs.putInt2("Login_Port", port);
	}
	
	/**
	 * 获取登录服务器端口
	 * @return
	 */
	public int getLoginPort() {
		// 0 is returned when no login port has been stored.
		return prefs.getInt("Login_Port", 0);
	}
	
	/**
	 * 设置WEB服务器IP地址
	 * @param webIP
	 */
	public void setWebIp(String webIP) {
		prefs.putString2("Web_IP", webIP);
	}
	
	/**
	 * 获取WEB服务器IP地址
	 * @return
	 */
	public String getWebIp() {
		// CaseListActivity builds its base URL from this and getWebPort, so this default address
		// is used until a Web_IP is saved.
		return prefs.getString("Web_IP", "203.0.113.10");
	}
	
	/**
	 * 设置WEB服务器端口
	 * @param port
	 */
	public void setWebPort(int port) {
		prefs.putInt2("Web_Port", port);
	}
	
	/**
	 * 获取WEB服务器端口
	 * @return
	 */
	public int getWebPort() {
		// Defaults to 3201, the port CaseListActivity uses when none is stored.
		return prefs.getInt("Web_Port", 3201);
	}
	
	/**
	 * 设置注册解绑服务器IP地址(移动)
	 * @param regIpCmcc
	 */
	public void setRegIpCmcc(String regIpCmcc) {
		prefs.putString2("Reg_IP_CMCC", regIpCmcc);
	}
	
	/**
	 * 获取注册解绑服务器IP地址(移动)
	 * @return
	 */
	public String getRegIpCmcc() {
		// The two registration IPs are separate keys with the same default; getRegMasterIp and
		// getRegSlaveIp read them.
		return prefs.getString("Reg_IP_CMCC", "203.0.113.10");
	}
	
	/**
	 * 设置注册解绑服务器IP地址(联通)
	 * @param regIpCucc
	 */
	public void setRegIpCucc(String regIpCucc) {
		prefs.putString2("Reg_IP_CUCC", regIpCucc);
	}
	
	/**
	 * 获取注册解绑服务器IP地址(联通)
	 * @return
	 */
	public String getRegIpCucc() {
		return prefs.getString("Reg_IP_CUCC", "203.0.113.10");
	}
	
	/**
	 * 设置注册解绑服务器端口
	 * @param port
	 */
	public void setRegPort(int port) {
		prefs.putInt2("Reg_Port", port);
	}
	
	/**
	 * 获取注册解绑服务器端口
	 * @return
	 */
	public int getRegPort() {
		// Both registration IPs share this one port, which defaults to 3211.
		return prefs.getInt("Reg_Port", 3211);
	}
	
	/**
	 * 设置推送服务器IP地址
	 * @param pushIP
	 */
	public void setPushIp(String pushIP) {
		prefs.putString2("Push_IP", pushIP);
	}
	
	/**
	 * 获取推送服务器IP地址
	 * @return
	 */
	public String getPushIp() {
		return prefs.getString("Push_IP", "203.0.113.10");
	}
	
	/**
	 * 设置推送服务器端口
	 * @param port
	 */
	public void setPushPort(int port) {
		prefs.putInt2("Push_Port", port);
	}
	
	/**
	 * 获取推送服务器端口
	 * @return
	 */
	public int getPushPort() {
		// Defaults to 3213 when no push port is stored.
		return prefs.getInt("Push_Port", 3213);
	}
	
	/**
	 * 设置升级服务器IP地址
	 * @param updateIP
	 */
	public void setUpdateIp(String updateIP) {
		prefs.putString2("Update_IP", updateIP);
	}
	
	/**
	 * 获取升级服务器IP地址
	 * @return
	 */
	public String getUpdateIp() {
		return prefs.getString("Update_IP", "203.0.113.10");
	}
	
	/**
	 * 设置升级服务器端口
	 * @param port
	 */
	public void setUpdatePort(int port) {
		prefs.putInt2("Update_Port", port);
	}
	
	/**
	 * 获取升级服务器端口
	 * @return
	 */
	public int getUpdatePort() {
		// Defaults to 3215 when no update port is stored.
		return prefs.getInt("Update_Port", 3215);
	}
	
	/**
	 * 设置消息服务器IP地址
	 * @param msgIP
	 */
	public void setMsgIp(String msgIP) {
		prefs.putString2("Msg_IP", msgIP);
	}
	
	/**
	 * 获取消息服务器IP地址
	 * @return
	 */
	public String getMsgIp() {
		// Unlike most servers here, the message server has no default address, so "" and a 0 port
		// are returned until both are set.
		return prefs.getString("Msg_IP", "");
	}
	
	/**
	 * 设置消息服务器端口
	 * @param port
	 */
	public void setMsgPort(int port) {
		prefs.putInt2("Msg_Port", port);
	}
	
	/**
	 * 获取消息服务器端口
	 * @return
	 */
	public int getMsgPort() {
		return prefs.getInt("Msg_Port", 0);
	}
	
	/**
	 * 设置视频转发服务器IP地址
	 * @param ip
	 */
	public void setForwardIp(String ip) {
		prefs.putString2("Forward_IP", ip);
	}
	
	/**
	 * 获取视频转发服务器IP地址
	 * @return
	 */
	public String getForwardIp() {
		// Forward_IP is written by setForwardIp, setRelayServerIp and setUploadIp, so the last of
		// these calls wins.
		return prefs.getString("Forward_IP", "");
	}
	
	/**
	 * 设置视频上传转发服务器端口
	 * @param port
	 */
	public void setForwardVideoUpPort(int port) {
		prefs.putInt2("Forward_Video_Up_Port", port);
	}
	
	/**
	 * 获取视频上传转发服务器端口
	 * @return
	 */
	public int getForwardVideoUpPort() {
		return prefs.getInt("Forward_Video_Up_Port", 0);
	}
	
	/**
	 * 设置语音上传转发服务器端口
	 * @param port
	 */
	public void setForwardVoiceUpPort(int port) {
		// setUploadAudioPort and setAudioUploadPort also write this key; this class has no getter
		// for it.
		prefs.putInt2("Forward_Voice_Up_Port", port);
	}
	
	/**
	 * 设置照片上传转发服务器端口
	 * @param port
	 */
	public void setForwardPhotoUpPort(int port) {
		prefs.putInt2("Forward_Photo_Up_Port", port);
	}
	
	/**
	 * 获取照片上传转发服务器端口
	 * @return
	 */
	public int getForwardPhotoUpPort() {
		return prefs.getInt("Forward_Photo_Up_Port", 0);
	}
	
	/**
	 * 设置照片下载转发服务器端口
	 * @param port
	 */
	public void setForwardPhotoDownPort(int port) {
		prefs.putInt2("Forward_Photo_Down_Port", port);
	}
	
	/**
	 * 获取照片下载转发服务器端口
	 * @return
	 */
	public int getForwardPhotoDownPort() {
		return prefs.getInt("Forward_Photo_Down_Port", 0);
	}
	
	/**
	 * 设置登录OCR服务器IP地址
	 * @param loginOcrIP
	 */
	public void setLoginOcrIp(String loginOcrIP) {
		// The OCR keys are upper case, unlike the other keys, and must be written exactly this way
		// to read back stored values.
		prefs.putString2("LOGIN_OCR_IP", loginOcrIP);
	}
	
	/**
	 * 获取登录OCR服务器IP地址
	 * @return
	 */
	public String getLoginOcrIp() {
		return prefs.getString("LOGIN_OCR_IP", "203.0.113.10");
	}
	
	/**
	 * 设置登录OCR服务器端口
	 * @param port
	 */
	public void setLoginOcrPort(int port) {
		prefs.putInt2("LOGIN_OCR_PORT", port);
	}
	
	/**
	 * 获取登录OCR服务器端口
	 * @return
	 */
	public int getLoginOcrPort() {
		// Defaults to 3223 when no OCR port is stored.
		return prefs.getInt("LOGIN_OCR_PORT", 3223);
	}

	public String getLoginHost() { return getLoginIp(); }

	/**
	 * getWebHost, getServerIp, getServerAddress and getIp all return Web_IP, and getServerPort and
	 * getPort return Web_Port.
	 */
	public String getWebHost() { return getWebIp(); }

	public String getServerIp() { return getWebIp(); }

	public String getServerAddress() { return getWebIp(); }

	public String getIp() { return getWebIp(); }

	public int getServerPort() { return getWebPort(); }

	public int getPort() { return getWebPort(); }

	public String getUpdateHost() { return getUpdateIp(); }

	/**
	 * The master and slave registration hosts map to the two separate Reg_IP keys.
	 */
	public String getRegMasterIp() { return getRegIpCmcc(); }

	public String getRegSlaveIp() { return getRegIpCucc(); }

	public void setMessageServerIp(String ip) { setMsgIp(ip); }

	public void setMessagePort(int port) { setMsgPort(port); }

	public void setRelayServerIp(String ip) { setForwardIp(ip); }

	public void setUploadIp(String ip) { setForwardIp(ip); }

	public String getUploadIp() { return getForwardIp(); }

	/**
	 * Returns the photo upload port, not the video or voice upload port.
	 */
	public int getUploadPort() { return getForwardPhotoUpPort(); }

	/**
	 * Each pair of aliases from here down writes the same forward-port key, so either name of a
	 * pair changes the same value.
	 */
	public void setUploadVideoPort(int port) { setForwardVideoUpPort(port); }

	public void setVideoUploadPort(int port) { setForwardVideoUpPort(port); }

	public void setUploadAudioPort(int port) { setForwardVoiceUpPort(port); }

	public void setAudioUploadPort(int port) { setForwardVoiceUpPort(port); }

	public void setUploadImagePort(int port) { setForwardPhotoUpPort(port); }

	public void setPhotoUploadPort(int port) { setForwardPhotoUpPort(port); }

	public void setDownloadImagePort(int port) { setForwardPhotoDownPort(port); }

	public void setPhotoDownloadPort(int port) { setForwardPhotoDownPort(port); }

	/**
	 * 设置所属公司（用户列表第一段）
	 * @param company
	 */
	public void setCompany(String company) {
		prefs.putString2("Company", company);
	}

	/**
	 * Company_Temp is separate from Company; writing one does not change the other.
	 */
	public void setCompanyTemp(String company) {
		prefs.putString2("Company_Temp", company);
	}

	/**
	 * Stores Case_Num as an int in Serv_Prefs; the string Case_Num in AppPrefs lives in a
	 * different file, so the two do not collide.
	 */
	public void setCaseNum(int caseNum) {
		prefs.putInt2("Case_Num", caseNum);
	}

	public void setDispatchCaseNum(int caseNum) {
		prefs.putInt2("Dispatch_Case_Num", caseNum);
	}
}
