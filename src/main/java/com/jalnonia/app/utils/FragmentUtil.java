/*
 * Holds two fragment helpers. removeRestored clears the fragments the system restored when an
 * activity is recreated, and stopQueue cancels every request in a Volley queue and halts it.
 */
package com.jalnonia.app.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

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
        // A null list and null entries are both skipped. All the remaining fragments are removed
        // in one transaction.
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

    /**
     * Fragment销毁时调用：取消队列中尚未返回的请求，使其回调不再触及已离开的界面，并停止队列。
     */
    public static void stopQueue(RequestQueue queue) {
        // A filter that accepts every request cancels them all. stop then halts the queue's cache
        // and network dispatchers.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        queue.stop();
    }
}
