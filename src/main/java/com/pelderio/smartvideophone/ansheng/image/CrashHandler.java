/*
 * Becomes the process-wide default handler for uncaught exceptions. On a crash it writes the app
 * version, each Build field and the full stack trace into one log string sent to AppLogger, and
 * then kills the process. init must run first so ctx is set, because collectDeviceInfo uses it.
 * handleException always returns true, so uncaughtException takes the wait-and-kill branch. The
 * static log is reset by collectDeviceInfo and appended to by collectStackTrace, so the two run in
 * that order.
 */
package com.pelderio.smartvideophone.ansheng.image;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelderio.smartvideophone05.util.AppLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private static CrashHandler INSTANCE;

    private static String log;

    private Context ctx;

    private CrashHandler() {

    }

    /**
     * Lazily creates the shared instance on its first call.
     */
    public static CrashHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CrashHandler();
        }
        return INSTANCE;
    }

    /**
     * Returns true for every input; for a null throwable nothing is collected.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
        } else {
            ex.getLocalizedMessage();
            collectDeviceInfo(ctx);
            collectStackTrace(ex);
        }
        return true;
    }

    /**
     * Writes the trace of ex and then of each cause in chain order into one string, appends it to
     * log after a STACK_TRACE:: marker and logs the whole accumulated text; the return value is
     * always null.
     */
    private String collectStackTrace(Throwable ex) {
        Writer res = new StringWriter();
        PrintWriter pw = new PrintWriter(res);
        ex.printStackTrace(pw);
        Throwable cause = ex.getCause();

        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        String result = res.toString();
        pw.close();
        // log must already hold text from collectDeviceInfo; were it still null, Java
        // concatenation would start the report with the text null.
        log += "STACK_TRACE::" + result + "\r\n";
        AppLogger.getInstance().log("ERROR", log);
        return null;
    }

    public void init(Context ctx) {
        this.ctx = ctx;
        // The previous handler is saved before this instance replaces it; uncaughtException
        // forwards to it only when handleException returns false.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void collectDeviceInfo(Context ctx) {
        // Resets the shared log, so each crash report starts with the version lines.
        log = "";
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                log += "versionName:" + pi.versionName + "\r\n";
                log += "versionCode:" + pi.versionCode + "\r\n";
            }
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.getInstance().log("CrashHandler", "Error while collect package info" + e);
        }
        // Reads every declared field of Build through reflection, with get(null) for the static
        // values; each name:value pair goes into log and straight to AppLogger, and a field whose
        // read throws is reported and skipped.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                log += field.getName() + ":" + field.get(null) + "\r\n";
                AppLogger.getInstance().log("CrashHandler", field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                AppLogger.getInstance().log("CrashHandler", "Error while collect crash info" + e);
            }
        }

    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Logging is switched on so the crash report is written even if it was off.
        AppLogger.getInstance().setEnabled(true);
        System.gc();
        if (!handleException(ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
            AppLogger.getInstance().log("ERROR", "uncaughtException, thread: "
                    + thread + " name: " + thread.getName() + " id: "
                    + thread.getId() + "exception: " + ex);
        } else {
            try {
                // Waits three seconds before ending the process; an interrupt only cuts the wait
                // short and is logged.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                AppLogger.getInstance().log("CrashHandler", "Error : " + e);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            // Runs only if killProcess has not already ended the process.
            System.exit(0);
        }

    }
}
