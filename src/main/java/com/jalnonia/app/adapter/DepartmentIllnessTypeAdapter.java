/*
 * Fills a ListView with one row per record entry, showing the entry's title and add time. Each
 * row's two TextViews are looked up once and cached in a ViewHolder stored as the row's tag, so a
 * recycled row skips findViewById. The adapter stores the caller's list reference rather than a
 * copy, so changes to that list appear after the caller calls notifyDataSetChanged.
 */
package com.jalnonia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnonia.app.R;
import com.jalnonia.app.entity.DepartmentIllnessTpyeEntity;

import java.util.List;

/**
 * 科室医生秘书记录列表适配器：每行显示记录标题和时间
 */
public class DepartmentIllnessTypeAdapter extends BaseAdapter {

    private List<DepartmentIllnessTpyeEntity.ListBean> list;
    private LayoutInflater inflater;

    public DepartmentIllnessTypeAdapter(Context context, List<DepartmentIllnessTpyeEntity.ListBean> list) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable when entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means the list has no row to recycle, so a new one is inflated and
        // its holder built; otherwise the holder saved in the tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            // Passing parent with attachToRoot false lets the layout's params resolve against the
            // list without adding the row to it; the ListView adds the row itself.
            convertView = inflater.inflate(R.layout.department_illness_type_item, parent, false);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_department_illness_type_title);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_department_illness_type_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both texts are set on every call, including recycled rows, so a reused row never keeps
        // the previous entry's title or time.
        holder.tvTitle.setText(list.get(position).getTitle());
        holder.tvTime.setText(list.get(position).getAddtime());
        return convertView;
    }

    private static class ViewHolder {
        TextView tvTitle;
        TextView tvTime;
    }
}
