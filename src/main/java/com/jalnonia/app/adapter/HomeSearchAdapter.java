/*
 * Lists search results as title-only rows whose background alternates between two greys by row
 * parity.
 */
package com.jalnonia.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnonia.app.R;
import com.jalnonia.app.entity.HomeSearchEntity;

import java.util.List;

/**
 * 显示二级搜索数据
 */
public class HomeSearchAdapter extends BaseAdapter {

    private List<HomeSearchEntity> searchEntities;
    private LayoutInflater inflater;

    public HomeSearchAdapter(Context context, List<HomeSearchEntity> searchEntities) {
        this.searchEntities = searchEntities;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycled rows in step with their parity: the background is set only
        // when a row is inflated, and the list reuses a view only for a position of the same type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Odd positions are type 1 and get #CFCFCF, even ones type 0 and #E6E6E6; e.g. position 3
        // gives type 1.
        return  position %2 == 1 ? 1 : 0;
    }

    @Override
    public int getCount() {
        return searchEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return searchEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with the parent but attachToRoot false keeps the layout parameters of the
            // row's root without adding the row to the list.
            convertView = inflater.inflate(R.layout.show_illness_type_item, parent, false);
            holder.tvShowIllnessType = (TextView) convertView.findViewById(R.id.tv_show_illness_type);

            if (position%2 == 1) {
                convertView.setBackgroundColor(Color.parseColor("#CFCFCF"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#E6E6E6"));
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvShowIllnessType.setText(searchEntities.get(position).getTitle());
        return convertView;
    }

    class ViewHolder {
        TextView tvShowIllnessType;
    }
}
