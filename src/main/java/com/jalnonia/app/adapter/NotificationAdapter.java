/*
 * Fills a ListView with one row per notification, showing title, content and time in list order.
 * Row views are recycled, with their three TextViews cached in a ViewHolder stored as the row tag.
 * The adapter stores the caller's list reference rather than a copy, so changes show after
 * notifyDataSetChanged.
 */
package com.jalnonia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnonia.app.R;
import com.jalnonia.app.entity.NotificationEntity;

import java.util.List;

/**
 * 通知列表适配器：每条通知一行，顺序与列表相同
 */
public class NotificationAdapter extends BaseAdapter {

    private List<NotificationEntity> notifications;
    private LayoutInflater inflater;

    /**
     * The list comes before the context here, the reverse of the other list adapters'
     * constructors.
     */
    public NotificationAdapter(List<NotificationEntity> notifications, Context context) {
        this.notifications = notifications;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions; to reach the notification itself, including its link, use getItem.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The layout is inflated and its views looked up only when there is no row to recycle.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.notification_item, parent, false);
            holder.tvNotificationItemTitle = (TextView) convertView.findViewById(R.id.tv_notification_item_title);
            holder.tvNotificationItemContent = (TextView) convertView.findViewById(R.id.tv_notification_item_content);
            holder.tvNotificationItemTime = (TextView) convertView.findViewById(R.id.tv_notification_item_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The entity is fetched once per call, and every text is set again so a recycled row shows
        // only this notification.
        NotificationEntity notification = notifications.get(position);
        holder.tvNotificationItemTitle.setText(notification.getTitle());
        holder.tvNotificationItemContent.setText(notification.getContent());
        holder.tvNotificationItemTime.setText(notification.getAddtime());
        return convertView;
    }

    private static class ViewHolder {
        TextView tvNotificationItemTitle;
        TextView tvNotificationItemContent;
        TextView tvNotificationItemTime;
    }
}
