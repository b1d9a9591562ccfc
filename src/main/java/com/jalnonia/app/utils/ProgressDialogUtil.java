/*
 * Holds at most one spinner dialog in a static field. showDialog closes any earlier dialog before
 * creating a new one, and dismissDialog closes it and clears the field.
 */
package com.jalnonia.app.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 进度框工具类：同一时间只显示一个进度框，再次显示时替换前一个
 */
public final class ProgressDialogUtil {

    private static ProgressDialog progressDialog;

    private ProgressDialogUtil() {
    }

    public static void showDialog(Context context, String message) {
        dismissDialog();
        // The dialog is tied to the given context, which needs to be an Activity that is on screen
        // for show to succeed.
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        // Cancelable, so the back key closes the dialog. The field still refers to it until
        // dismissDialog runs.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * 隐藏进度框，没有进度框或其界面已销毁时什么也不做
     */
    public static void dismissDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // 所属界面已不在窗口上
            }
            // The field is cleared even when dismiss threw, so a later call does not try again.
            progressDialog = null;
        }
    }
}
