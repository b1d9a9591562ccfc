/*
 * Keeps the parent's canPullDown and answers false to canPullUp, so a PullToRefreshLayout never
 * starts a load-more from this list.
 */
package com.jalnonia.app.view.pullableview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 只能下拉刷新、不能上拉加载的ListView，不添加自己的头布局
 */
public class PullDownListView extends PullableListView {

    public PullDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canPullUp() {
        return false;
    }
}
