/*
 * Answers the layout's pull questions from the adapter's item count and the list's on-screen
 * children.
 */
package com.jalnonia.app.view.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载的ListView，不添加自己的头布局和脚布局
 */
public class PullableListView extends ListView implements Pullable {

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Beyond an empty list, pull-down needs item 0 on screen with its top edge not above the
     * list's top.
     */
    @Override
    public boolean canPullDown() {
        // 没有内容时也可以下拉刷新
        return getCount() == 0 || getChildCount() == 0
                || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean canPullUp() {
        // getChildAt returns null for index -1, so a list with no children fails the null check.
        // Example: count 20, last visible 19 and a last bottom of 790 in a height of 800 give
        // true.
        View last = getChildAt(getChildCount() - 1);
        return getCount() > 0 && last != null && getLastVisiblePosition() == getCount() - 1
                && last.getBottom() <= getMeasuredHeight();
    }
}
