/*
 * Shows illness titles in a list whose rows alternate between two grey backgrounds. Odd and even
 * positions are reported as two view types, so a ListView only recycles an odd-position row into
 * another odd position. That is why the background color can be set once when a row is inflated
 * instead of on every bind. The adapter stores the caller's list reference rather than a copy, so
 * edits to it show after notifyDataSetChanged.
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
import com.jalnonia.app.entity.IllnessTypeEntity;

import java.util.List;

/**
 * 病症列表适配器：与搜索结果相同的隔行底色；持有调用者的列表，修改后notifyDataSetChanged即可
 */
public class ShowIllnessTypeAdapter extends BaseAdapter {

    private List<IllnessTypeEntity.ListBean> illnesses;
    private LayoutInflater inflater;

    public ShowIllnessTypeAdapter(Context context, List<IllnessTypeEntity.ListBean> illnesses) {
        this.illnesses = illnesses;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Parity is the view type: position 0 gives 0, 1 gives 1, 2 gives 0 again.
        return position % 2 == 1 ? 1 : 0;
    }

    @Override
    public int getCount() {
        return illnesses.size();
    }

    @Override
    public Object getItem(int position) {
        return illnesses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tvShowIllnessType;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.show_illness_type_item, parent, false);
            tvShowIllnessType = (TextView) convertView.findViewById(R.id.tv_show_illness_type);
            // The color is chosen from the position at inflation only; this stays correct because
            // the view type ensures a recycled row has the same parity. For example, position 3
            // gets "#CFCFCF" and position 4 gets "#E6E6E6".
            convertView.setBackgroundColor(Color.parseColor(position % 2 == 1 ? "#CFCFCF" : "#E6E6E6"));
            // The tag holds the TextView itself, since it is the only view that changes per row.
            convertView.setTag(tvShowIllnessType);
        } else {
            tvShowIllnessType = (TextView) convertView.getTag();
        }
        // The title is set on every call, so recycled rows never keep an old title.
        tvShowIllnessType.setText(illnesses.get(position).getTitle());
        return convertView;
    }
}
