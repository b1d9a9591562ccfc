/*
 * Writes error-level log lines under a fixed app tag or under a tag the caller gives.
 */
package com.jalnonia.app.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public final class LogUtil {

    private static final String TAG = "jalnonia";

    private LogUtil() {
    }

    public static void e(String msg) {
        // String.valueOf turns a null message into the text null before it reaches Log.e.
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
