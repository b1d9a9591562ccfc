/*
 * Measures and empties the app's internal cache directory and, when external storage is mounted,
 * its external cache directory too. Sizes are summed recursively over files and shown in units of
 * 1024. Clearing deletes everything inside both directories but keeps the directories themselves.
 */
package com.jalnonia.app.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * 计算与清除本地缓存
 */
public final class DataCleanManagerUtil {

    private DataCleanManagerUtil() {
    }

    public static String getTotalCacheSize(Context context) throws Exception {
        long size = getFolderSize(context.getCacheDir());
        // The external cache is counted only while storage reports mounted. getFolderSize also
        // returns 0 for a null or missing directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            size += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        File[] children = file.listFiles();
        // listFiles returns null for a plain file, so that file's own length is the leaf case.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    /**
     * 删除目录中的内容，目录本身保留
     */
    private static void deleteDir(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // A child directory is emptied before its delete, because File.delete fails on a
            // non-empty directory.
            deleteDir(child);
            child.delete();
        }
    }

    private static String getFormatSize(long size) {
        if (size == 0) {
            return "0K";
        }
        String[] units = {"K", "MB", "GB", "TB"};
        // Bytes become K first, and the unit rises while the value is at least 1024, up to TB. For
        // example, 1536 gives 1.50K and 3145728 gives 3.00MB.
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }
}
