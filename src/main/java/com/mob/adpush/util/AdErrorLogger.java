package com.mob.adpush.util;

import android.util.Log;

import com.mob.adpush.config.AdConfig;

/**
 * The SDK's log of faults; debug and trace lines only in debug mode. The short names d, w and e
 * are the same calls as debug, warn and error.
 */
public class AdErrorLogger {
    private static final String TAG = "AdPushError";
    private static final AdErrorLogger instance = new AdErrorLogger();

    public static AdErrorLogger getInstance() {
        return instance;
    }

    public void trace(String msg) {
        // Trace and debug are dropped unless debugMode is on; warn and error always log.
        if (AdConfig.debugMode.get()) {
            Log.v(TAG, msg);
        }
    }

    public void debug(String msg) {
        if (AdConfig.debugMode.get()) {
            Log.d(TAG, msg);
        }
    }

    public void d(String msg) {
        debug(msg);
    }

    public void warn(String msg) {
        Log.w(TAG, msg);
    }

    public void warn(Throwable t) {
        Log.w(TAG, t);
    }

    public void w(String msg) {
        warn(msg);
    }

    public void error(String msg) {
        Log.e(TAG, msg);
    }

    public void error(String format, Object... args) {
        // Without args the text is logged as given, so a stray % cannot break String.format.
        error(args.length == 0 ? format : String.format(format, args));
    }

    public void error(Throwable t) {
        // String.valueOf turns a missing message into "null", so Log.e always gets text.
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public void e(String format, Object... args) {
        error(format, args);
    }

    public void e(Throwable t) {
        error(t);
    }
}
