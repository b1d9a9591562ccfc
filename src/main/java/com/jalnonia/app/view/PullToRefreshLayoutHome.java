/*
 * Adapts the parent's listener so callbacks receive this subclass, sending the begin broadcast
 * just before each refresh callback, and sends the finish broadcast from onResultHidden after the
 * header has been reset.
 */
package com.jalnonia.app.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

/**
 * 首页与搜索页的下拉刷新布局：与PullToRefreshLayout相同，但只能下拉（内容不能上拉）。
 * 开始刷新时广播"action_home_refresh_begin"，头布局收回后广播"action_home_refresh_finish"。
 */
public class PullToRefreshLayoutHome extends PullToRefreshLayout {

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayoutHome pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayoutHome pullToRefreshLayout);
    }

    public PullToRefreshLayoutHome(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * listener must not be null, as both callbacks call it. The parent's setOnRefreshListener
     * taking the parent's listener type is still callable and would skip the begin broadcast.
     */
    public void setOnRefreshListener(final OnRefreshListener listener) {
        super.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                getContext().sendBroadcast(new Intent("action_home_refresh_begin"));
                listener.onRefresh(PullToRefreshLayoutHome.this);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                listener.onLoadMore(PullToRefreshLayoutHome.this);
            }
        });
    }

    @Override
    protected void onResultHidden() {
        // The parent calls this after every result reset, so loadmoreFinish also leads to this
        // broadcast.
        getContext().sendBroadcast(new Intent("action_home_refresh_finish"));
    }
}
