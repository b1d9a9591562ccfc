/*
 * Handles the push library's notification-opened broadcast and opens the notification screen,
 * going through MainActivity when that screen is not in the foreground so the notification page
 * opens on top of it.
 */
package com.jalnonia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.jalnonia.app.ui.NotificationActivity;
import com.jalnonia.app.utils.LogUtil;

public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
            // Extras from the push library are copied onto whichever activity is started.
            Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            LogUtil.e("isMainActivityRunning:" + MainActivity.isMainActivityRunning);
            //点击通知后，根据首页是否在前台决定跳转到首页还是直接打开通知页
            if (!MainActivity.isMainActivityRunning) {
                /**
                 * 首页不在前台时，先启动首页，由首页再打开通知页
                 */
                Intent i = new Intent(context, MainActivity.class);
                    i.putExtras(bundle);
                    i.putExtra("notification","notification");
                    // NEW_TASK is needed to start an activity from a receiver's non-activity
                    // context; CLEAR_TOP drops any activities above an existing MainActivity in
                    // its task.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);

            } else {
                if (MainActivity.isMainActivityRunning) {
                    /**
                     * 首页在前台时直接打开通知页
                     */

                        Intent i = new Intent(context, NotificationActivity.class);
                        i.putExtras(bundle);
                        i.putExtra("notification","notification");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(i);

                }
            }
        }
    }


}
