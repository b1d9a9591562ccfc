/*
 * Lists saved drafts, one row each, showing a post-type label, title, content and save time. The
 * adapter stores the caller's list reference rather than a copy, so after removing a draft from
 * that list the caller only needs notifyDataSetChanged for the row to disappear. Rows are recycled
 * through a ViewHolder kept in each row's tag.
 */
package com.jalnonia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnonia.app.R;
import com.jalnonia.app.entity.DraftEntity;

import java.util.List;

/**
 * 草稿箱列表适配器：持有调用者的列表，删除后notifyDataSetChanged即可刷新
 */
public class MyDraftAdapter extends BaseAdapter {

    private List<DraftEntity> drafts;
    private LayoutInflater inflater;

    public MyDraftAdapter(Context context, List<DraftEntity> drafts) {
        this.drafts = drafts;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return drafts.size();
    }

    @Override
    public Object getItem(int position) {
        return drafts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not the drafts' database ids; look up the DraftEntity through getItem
        // to reach its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and gets its four TextViews looked up; a recycled row
        // supplies them through its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.my_draft_item, parent, false);
            holder.tvMyDraftItemType = (TextView) convertView.findViewById(R.id.tv_my_draft_item_type);
            holder.tvMyDraftItemTitle = (TextView) convertView.findViewById(R.id.tv_my_draft_item_title);
            holder.tvMyDraftItemContent = (TextView) convertView.findViewById(R.id.tv_my_draft_item_content);
            holder.tvMyDraftItemTime = (TextView) convertView.findViewById(R.id.tv_my_draft_item_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The draft is read once and reused for all fields. Because the comparisons below put the
        // constant first, a null postags does not throw and falls through to an empty label.
        DraftEntity draft = drafts.get(position);
        // 与帖子列表相同的类型标签："1"分享帖，"2"讨论帖，其它不标
        if ("1".equals(draft.getPostags())) {
            holder.tvMyDraftItemType.setText("【分享帖】");
        } else if ("2".equals(draft.getPostags())) {
            holder.tvMyDraftItemType.setText("【讨论帖】");
        } else {
            // The label is cleared explicitly because the row may be recycled from a share or
            // discussion draft; without this a draft with no tag would show the old label.
            holder.tvMyDraftItemType.setText("");
        }
        // Title, content and time are set on every call, so recycled rows never keep the previous
        // draft's values.
        holder.tvMyDraftItemTitle.setText(draft.getTitle());
        holder.tvMyDraftItemContent.setText(draft.getContent());
        holder.tvMyDraftItemTime.setText(draft.getAddTime());
        return convertView;
    }

    private static class ViewHolder {
        TextView tvMyDraftItemType;
        TextView tvMyDraftItemTitle;
        TextView tvMyDraftItemContent;
        TextView tvMyDraftItemTime;
    }
}
