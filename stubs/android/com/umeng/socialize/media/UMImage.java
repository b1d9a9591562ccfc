/*
 * Stand-in for the Umeng social SDK (sign-in and share service), which no registry serves:
 * the picture that goes with a share, from the app's resources.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, int resId) {
    }
}
