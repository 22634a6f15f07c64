/*
 * Builds a plain-text report with one name:value per line, joined by CRLF. It lists the app's
 * package name, version name and version code, every readable static field of Build, and the OS
 * release and SDK level.
 */
package com.pelderio.smartvideophone.ansheng.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelderio.smartvideophone.ansheng.mSingleApp;

import java.lang.reflect.Field;

/**
 * 应用与设备信息：包名、版本号与 Build 的各项字段（与 CrashHandler 收集的相同），启动时写入日志
 */
public class AppInfo {

	public static String describe() {
		StringBuilder info = new StringBuilder();
		// mSingleApp sets its instance only in its own onCreate, so describe must not run before
		// the application has been created.
		Context ctx = mSingleApp.getInstance();
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			info.append("packageName:").append(pi.packageName).append("\r\n");
			info.append("versionName:").append(pi.versionName).append("\r\n");
			info.append("versionCode:").append(pi.versionCode).append("\r\n");
		} catch (PackageManager.NameNotFoundException e) {
			info.append("package info: ").append(e).append("\r\n");
		}
		// field.get(null) reads static fields only; a field that would need an instance throws and
		// is skipped by the catch below.
		for (Field field : Build.class.getDeclaredFields()) {
			try {
				field.setAccessible(true);
				info.append(field.getName()).append(':').append(field.get(null)).append("\r\n");
			} catch (Exception e) {
				// a field that can't be read is left out, as CrashHandler does
			}
		}
		// Build.VERSION is a nested class, so its fields are not among Build's declared fields and
		// are added by hand.
		info.append("RELEASE:").append(Build.VERSION.RELEASE).append("\r\n");
		// The last entry gets no trailing CRLF.
		info.append("SDK_INT:").append(Build.VERSION.SDK_INT);
		return info.toString();
	}
}
