/*
 * Adapts the home page's body-part entries into strip items, one per entry. It holds no layout
 * code of its own and delegates item construction to WenMiHorizontalScrollViewAdapter.itemView, so
 * both home strips look alike. That method is package-private, so this class must stay in the same
 * package, and like it, each call inflates a new view.
 */
package com.jalnonia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalnonia.app.entity.HomeYingXiangEntity;

import java.util.List;

/**
 * 首页影像条目适配器：每项显示部位图片与标题
 */
public class YingXiangHorizontalScrollViewAdapter extends BaseAdapter {

    private List<HomeYingXiangEntity> data;
    private LayoutInflater inflater;

    public YingXiangHorizontalScrollViewAdapter(Context context, List<HomeYingXiangEntity> data) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not passed on, so a fresh item is inflated each time; image and title
        // come from the entity at this position.
        return WenMiHorizontalScrollViewAdapter.itemView(inflater, parent, data.get(position).getImageResId(),
                data.get(position).getTitle());
    }
}
