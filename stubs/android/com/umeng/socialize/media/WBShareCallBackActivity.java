/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which no registry serves:
 * the Weibo callback screen, which has no view of its own and closes at once.
 */
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
