/*
 * Gates all logging behind one static switch that starts off. While it is enabled, log writes to
 * logcat at info level and appends "tag--msg" to the daily log file through StorageManager.
 * logError only writes the stack trace to logcat at warning level.
 */
package com.pelderio.smartvideophone05.util;

import android.util.Log;

/**
 * App 日志工具类
 */
public class AppLogger {
    private static AppLogger instance = null;
    /**
     * Static, so setEnabled on any instance changes the switch for every caller.
     */
    private static boolean enabled = false;

    public static synchronized AppLogger getInstance() {
        if (instance == null) {
            instance = new AppLogger();
            Log.i("HK_LOG", "getInstance");

        }
        return instance;
    }

    /**
     * 输出Log日志，并写入日志文件
     * @param tag
     * @param msg
     */
    public void log(String tag,String msg){
        if(enabled){
            Log.i(tag,msg);
            StorageManager.getInstance().writeLog(tag+"--"+msg);
        }
    }
    public void logError(String tag, Throwable t) {
        if(enabled)Log.w(tag, Log.getStackTraceString(t));
    }
    public void setEnabled(boolean enabled) {
        AppLogger.enabled = enabled;
    }
}
