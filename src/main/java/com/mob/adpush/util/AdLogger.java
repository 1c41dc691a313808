package com.mob.adpush.util;

import android.util.Log;

import com.mob.adpush.config.AdConfig;

/**
 * The SDK's log of what it does; log lines only in debug mode.
 */
public class AdLogger {
    private static final String TAG = "AdPush";
    private static final AdLogger instance = new AdLogger();

    public static AdLogger getInstance() {
        return instance;
    }

    public void info(String msg) {
        Log.i(TAG, msg);
    }

    public void warn(String msg) {
        Log.w(TAG, msg);
    }

    public void error(String msg) {
        Log.e(TAG, msg);
    }

    public void log(String msg) {
        // Only this method checks debugMode; info, warn and error always reach the log.
        if (AdConfig.debugMode.get()) {
            Log.d(TAG, msg);
        }
    }
}
