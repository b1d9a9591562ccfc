package com.jalnonia.app.view.pullableview;

/**
 * 可在PullToRefreshLayout中拉动的内容：告诉布局何时可以下拉刷新、何时可以上拉加载
 */
public interface Pullable {

    /**
     * 内容位于顶部时可以下拉
     */
    boolean canPullDown();

    /**
     * 内容位于底部时可以上拉
     */
    boolean canPullUp();
}
