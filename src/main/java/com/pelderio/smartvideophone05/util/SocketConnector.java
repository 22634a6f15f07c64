/*
 * Singleton that combines TCP socket set-up with small conversion and formatting helpers. connect
 * applies separate connect and read timeouts. On failure it closes the half-made socket and
 * returns null rather than throwing. Int and long byte conversions delegate to the SocketManager
 * and AppConfig singletons, so the byte order is whatever those use. The remaining methods build
 * device info, dp-to-pixel sizes and hex strings for logs.
 */
package com.pelderio.smartvideophone05.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.pelderio.smartvideophone.ansheng.AppConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;

/**
 * Socket连接及字节转换工具类，字节序与SocketManager一致（小端）
 */
public class SocketConnector {
	private static SocketConnector instance = null;

	public static synchronized SocketConnector getInstance() {
		if (instance == null) {
			instance = new SocketConnector();
		}
		return instance;
	}

	/**
	 * 连接服务器，失败返回null
	 */
	public Socket connect(String host, int port, int connectTimeout, int readTimeout) {
		// Created outside the try so the catch can close it when connect fails.
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), connectTimeout);
			// Later blocking reads throw SocketTimeoutException after this many milliseconds; 0
			// means wait forever.
			socket.setSoTimeout(readTimeout);
			return socket;
		} catch (IOException | IllegalArgumentException e) {
			AppLogger.getInstance().log("SocketConnector", "connect " + host + ":" + port + " failed: " + e);
			closeSocket(socket);
			return null;
		}
	}

	public void closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// A failed close is only printed; the caller gets no signal.
				e.printStackTrace();
			}
		}
	}

	public byte[] intToBytes(int val) {
		return SocketManager.getInstance().intToBytes(val);
	}

	public byte[] toBytes(int val) {
		return intToBytes(val);
	}

	public int bytesToInt(byte[] buf) {
		return SocketManager.getInstance().bytesToInt(buf);
	}

	public long bytesToLong(byte[] buf) {
		return AppConfig.getInstance().bytesToLong(buf);
	}

	public String getDeviceId(Context context) {
		return AppConfig.getInstance().getDeviceId2(context);
	}

	/**
	 * 手机型号及系统版本，已做URL编码
	 */
	public String getPhoneInfo(Context context) {
		try {
			// Manufacturer, model and release are joined with spaces and then URL-encoded, so each
			// space becomes '+'.
			return URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public int dip2px(Context context, float dpValue) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
		// example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dpValue * dm.density + 0.5f);
	}

	public String bytesToHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking gives an int from 0 to 255, so every byte prints exactly two digits; byte -1
			// prints FF.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * 日志用的十六进制输出，字节间以空格分隔
	 */
	public String formatBytes(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X ", b & 0xFF));
		}
		// trim drops the space after the last byte; an empty array gives "".
		return sb.toString().trim();
	}
}
