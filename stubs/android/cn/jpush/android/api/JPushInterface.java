/*
 * Stand-in for the JPush push service library (not served): only the action of the broadcast that
 * a tapped notification sends. Here a tapped notification is that broadcast reaching MyReceiver.
 */
package cn.jpush.android.api;

public final class JPushInterface {

    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    private JPushInterface() {
    }
}
