/*
 * Returns the display width in pixels from the context's resources, for the current orientation.
 */
package com.jalnonia.app.utils;

import android.content.Context;

/**
 * 屏幕尺寸工具类
 */
public final class ScreenUtil {

    private ScreenUtil() {
    }

    /**
     * 屏幕宽度，单位像素
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
