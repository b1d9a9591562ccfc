/*
 * Formats the current moment as year-month-day with 24-hour time to the second, in the device time
 * zone.
 */
package com.jalnonia.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 当前时间工具类
 */
public final class CurrentTimeUtil {

    private CurrentTimeUtil() {
    }

    public static String getCurrentTime() {
        // A new formatter per call means no SimpleDateFormat instance is shared between callers.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
}
