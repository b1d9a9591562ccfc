package com.jalnonia.app.view.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 只能下拉刷新的ScrollView：滚动到顶部时可以下拉，不能上拉
 */
public class MyScrollView extends ScrollView implements Pullable {

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canPullDown() {
        return getScrollY() == 0;
    }

    @Override
    public boolean canPullUp() {
        return false;
    }
}
