/*
 * Binds hot forum posts to rows of the shared posting list layout, showing a type label, title,
 * description, hit count and author for each post, with view holders caching each row's text views
 * across recycling.
 */
package com.jalnonia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnonia.app.R;
import com.jalnonia.app.entity.HomePageEntity;

import java.util.List;

public class HotForumAdapter extends BaseAdapter {

    /**
     * Held by reference; getCount and getView read it on each call, so changes to the list appear
     * after notifyDataSetChanged.
     */
    private List<HomePageEntity.HotForumBean> hotForums;
    private LayoutInflater inflater;

    public HotForumAdapter(List<HomePageEntity.HotForumBean> hotForums, Context context) {
        this.hotForums = hotForums;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return hotForums.size();
    }

    @Override
    public Object getItem(int position) {
        return hotForums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row looks up its five text views once and stores them in the tag; a recycled row
        // reads them back, so findViewById is not repeated while scrolling.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // A null root discards the layout parameters of the item's root element, so the row
            // falls back to the list's defaults.
            convertView = inflater.inflate(R.layout.posting_list_item, null);
            holder.tvHotForumType = (TextView) convertView.findViewById(R.id.tv_posting_list_item_type);
            holder.tvHotForumTitle = (TextView) convertView.findViewById(R.id.tv_posting_list_item_title);
            holder.tvHotForumDescription = (TextView) convertView.findViewById(R.id.tv_posting_list_item_content);
            holder.tvHotForumHits = (TextView) convertView.findViewById(R.id.tv_posting_list_item_hits);
            holder.tvHotForumUsername = (TextView) convertView.findViewById(R.id.tv_posting_list_item_user);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A postags value other than "0", "1", "2" and "4" (vote) leaves the label untouched, so a
        // recycled row can keep the previous post's label.
        if ("0".equals(hotForums.get(position).getPostags())) {
            holder.tvHotForumType.setText("");
        } else if ("1".equals(hotForums.get(position).getPostags())) {
            holder.tvHotForumType.setText("【分享帖】");
        } else if ("2".equals(hotForums.get(position).getPostags())) {
            holder.tvHotForumType.setText("【讨论帖】");
        } else if ("4".equals(hotForums.get(position).getPostags())) {
            holder.tvHotForumType.setText("【投票贴】");
        }
        // These fields are set on every bind, so a recycled row never keeps the previous post's
        // title, description, hits or author.
        holder.tvHotForumTitle.setText(hotForums.get(position).getForum_title());
        holder.tvHotForumDescription.setText(hotForums.get(position).getForum_description());
        holder.tvHotForumHits.setText(hotForums.get(position).getHits());
        holder.tvHotForumUsername.setText(hotForums.get(position).getUsername());

        return convertView;
    }

    class ViewHolder {
        TextView tvHotForumType;
        TextView tvHotForumTitle;
        TextView tvHotForumDescription;
        TextView tvHotForumHits;
        TextView tvHotForumUsername;
    }
}
