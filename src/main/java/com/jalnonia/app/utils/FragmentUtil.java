package com.jalnonia.app.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Fragment工具类
 */
public final class FragmentUtil {

    private FragmentUtil() {
    }

    /**
     * 界面重建时系统会恢复旧的Fragment，而界面自己会重新添加一组：旧的在此移除，免得重叠显示。
     */
    public static void removeRestored(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.getFragments() != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment fragment : fm.getFragments()) {
                if (fragment != null) {
                    transaction.remove(fragment);
                }
            }
            transaction.commit();
        }
    }
}
