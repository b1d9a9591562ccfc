/*
 * Reuses the share library's Weibo callback activity unchanged under the app's package.
 */
package com.jalnonia.app;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
