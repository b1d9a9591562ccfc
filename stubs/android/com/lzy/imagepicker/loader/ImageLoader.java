/*
 * Stand-in for the lzy ImagePicker library (the phone's gallery), which no registry serves:
 * how the picker shows an image file in a view.
 */
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

public interface ImageLoader {

    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);
}
