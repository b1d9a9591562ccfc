/*
 * Adapts the home page's department entries into strip items, each showing a drawable image above
 * a title. Item views are built by the static itemView, which the imaging adapter in this package
 * also calls, so both home strips share one layout. convertView is ignored, and every getView call
 * inflates a fresh view.
 */
package com.jalnonia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnonia.app.R;
import com.jalnonia.app.entity.HomeWenMiEntity;

import java.util.List;

/**
 * 首页文秘条目适配器：每项显示科室图片与标题
 */
public class WenMiHorizontalScrollViewAdapter extends BaseAdapter {

    private List<HomeWenMiEntity> data;
    private LayoutInflater inflater;

    public WenMiHorizontalScrollViewAdapter(Context context, List<HomeWenMiEntity> data) {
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
        // Recycling is skipped, so each call costs one inflate; the drawable id and title come
        // straight from the entity.
        return itemView(inflater, parent, data.get(position).getImageResId(), data.get(position).getTitle());
    }

    /**
     * 首页条目：上面是图片，下面是标题（影像条目也用它）
     */
    static View itemView(LayoutInflater inflater, ViewGroup parent, int imageResId, String title) {
        // attachToRoot false means parent only supplies layout params; the caller decides where
        // the returned view is added.
        View view = inflater.inflate(R.layout.home_strip_item, parent, false);
        ((ImageView) view.findViewById(R.id.iv_home_strip_item)).setImageResource(imageResId);
        ((TextView) view.findViewById(R.id.tv_home_strip_item)).setText(title);
        return view;
    }
}
