/*
 * Keeps one shared instance that is created lazily. It offers helpers that read the first four
 * bytes of an array as a little-endian value, either as a signed int or, through bytesToLong, as
 * an unsigned long. It also looks up a device id, using ANDROID_ID when telephony gives back null
 * or an empty string, and holds static string fields that other code can set.
 */
package com.pelderio.smartvideophone.ansheng;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class AppConfig {
	private static AppConfig instance = null;

	/**
	 * Synchronized so that two threads making the first call at the same time still create only
	 * one instance.
	 */
	public synchronized static AppConfig getInstance() {
		if (null == instance) {
			instance = new AppConfig();
		}
		return instance;
	}

	/**
	 * Reads the first four bytes as a little-endian int.
	 */
	public int bytesToInt(byte[] bArr) { 
		// Only indices 0 to 3 are read, so extra bytes are ignored and an array shorter than four
		// throws ArrayIndexOutOfBoundsException; for example {0x01, 0x02, 0x00, 0x00} gives 0x0201
		// = 513.
		int a0 = (bArr[0] & 0xFF);
		int a1 = (bArr[1] & 0xFF)<<8;
		int a2 = (bArr[2] & 0xFF)<<16;
		int a3 = (bArr[3] & 0xFF)<<24;
		
		return (a0 | a1 | a2 | a3);
	}

	/**
	 * 4字节小端时间戳，按无符号数读出
	 */
	public long bytesToLong(byte[] bArr) {
		// The mask undoes sign extension, so bytes FF FF FF FF come back as 4294967295 rather than
		// -1.
		return bytesToInt(bArr) & 0xFFFFFFFFL;
	}

	// 排队取号地址与取消地址，由登录服务器返回的地址前缀拼成
	public static String caseNumberCode = null;
	public static String caseCancelCode = null;
	
	public static String cachedDeviceId = null;
	public static String cachedSerial = null;

	/**
	 * Returns the telephony device id, or the ANDROID_ID when none is available.
	 */
	public String getDeviceId2(Context context) {
		String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		if (deviceId == null || "".equals(deviceId)) {
			deviceId = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}

		return deviceId;
	}
}
