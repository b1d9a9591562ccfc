/*
 * Keeps one horizontal LinearLayout, made in the constructor as the scroll view's only child, and
 * fills it from an adapter. initDatas clears the row and adds one view per adapter item, each with
 * a click handler that reports its index to whichever listener is set when the click happens.
 */
package com.jalnonia.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 首页文秘条目的水平滚动列表：每次initDatas按适配器重建一行条目，点击时报告条目的位置
 */
public class WenMiHorizontalScrollView extends HorizontalScrollView {

    private final LinearLayout container;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onClick(View view, int pos);
    }

    public WenMiHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container);
    }

    public void initDatas(BaseAdapter adapter) {
        // Old item views are dropped and getView receives null as convertView, so no view is
        // reused; an empty adapter leaves an empty row.
        container.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A per-iteration copy gives each handler its own index.
            final int pos = i;
            View item = adapter.getView(i, null, container);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it may be set before or after
                    // initDatas.
                    if (onItemClickListener != null) {
                        onItemClickListener.onClick(v, pos);
                    }
                }
            });
            container.addView(item);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
