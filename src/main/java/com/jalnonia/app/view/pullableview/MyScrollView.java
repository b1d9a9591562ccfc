/*
 * Pullable content that allows a pull down only when scrolled to the very top and never a pull up.
 * onScrollChanged passes each scroll to the listener, then reports reaching the top or the bottom
 * of the first child.
 */
package com.jalnonia.app.view.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 只能下拉刷新的ScrollView：滚动到顶部时可以下拉，不能上拉；可监听滚动、到底部和回到顶部
 */
public class MyScrollView extends ScrollView implements Pullable {

    private OnScrollChangeListener onScrollChangeListener;

    /**
     * 滚动监听：每次滚动、滚动到底部、回到顶部
     */
    public interface OnScrollChangeListener {
        void onScrollChange(MyScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);

        void onScrollBottomListener();

        void onScrollTopListener();
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        this.onScrollChangeListener = onScrollChangeListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangeListener == null) {
            return;
        }
        onScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
        // Checked on every scroll change, so the top or bottom callback fires again for each
        // change that lands there; the top wins when both hold, as with content shorter than the
        // view.
        if (t == 0) {
            onScrollChangeListener.onScrollTopListener();
        } else if (getChildCount() > 0 && t + getHeight() >= getChildAt(0).getHeight()) {
            onScrollChangeListener.onScrollBottomListener();
        }
    }

    @Override
    public boolean canPullDown() {
        // Only an exact 0 counts; any scroll offset leaves the touch to the scroll view.
        return getScrollY() == 0;
    }

    @Override
    public boolean canPullUp() {
        return false;
    }
}
