/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which no registry serves.
 * Sign-in is a plain dialog asking for the account on the chosen platform: OK answers
 * onComplete with {"uid": what was typed}, dismissing it answers onCancel.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {

    private static final int ACTION_AUTHORIZE = 0;

    public static UMShareAPI get(Context context) {
        return new UMShareAPI();
    }

    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final EditText account = new EditText(activity);
        account.setId(android.R.id.edit);
        account.setHint(platform + " uid");
        final boolean[] answered = {false};
        new AlertDialog.Builder(activity)
                .setTitle(platform.name())
                .setView(account)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answered[0] = true;
                        // Only uid is filled, where the library's map also carries what the
                        // platform returns, such as its access token.
                        Map<String, String> data = new HashMap<>();
                        data.put("uid", account.getText().toString());
                        listener.onComplete(platform, ACTION_AUTHORIZE, data);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!answered[0]) {
                            listener.onCancel(platform, ACTION_AUTHORIZE);
                        }
                    }
                })
                .show();
    }

    /**
     * The stand-in answers from its own dialog, so no platform activity result needs handling.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
