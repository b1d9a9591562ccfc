/*
 * A Gallery that adds nothing but the two-argument constructor used when a layout inflates it.
 */
package com.jalnonia.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 横向滑动的配图画廊
 */
public class MyGallery extends Gallery {

    public MyGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
