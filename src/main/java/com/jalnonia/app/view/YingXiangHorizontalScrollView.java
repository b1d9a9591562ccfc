/*
 * Works exactly as WenMiHorizontalScrollView; its nested listener type only extends the parent's,
 * so either kind can be passed to setOnItemClickListener.
 */
package com.jalnonia.app.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 首页影像条目的水平滚动列表，与文秘列表相同
 */
public class YingXiangHorizontalScrollView extends WenMiHorizontalScrollView {

    public interface OnItemClickListener extends WenMiHorizontalScrollView.OnItemClickListener {
    }

    public YingXiangHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
