/*
 * Stand-in for the lzy ImagePicker library (the phone's gallery), which no registry serves:
 * a plain grid of the image files in the phone's public Pictures folder. A tap selects or
 * unselects one, up to the picker's limit; the button returns the selection as result 1004
 * with "extra_result_items".
 */
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageGridActivity extends Activity {

    private final List<ImageItem> images = new ArrayList<>();
    private final ArrayList<ImageItem> selected = new ArrayList<>();
    private ImagePicker picker;
    private Button done;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picker = ImagePicker.getInstance();
        // Only files lying directly in the public Pictures folder are listed, with no subfolders.
        // ImagePicker instead reads every image from the device's media store and lets the user
        // switch between folders.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (file.isFile() && name.matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
                    ImageItem item = new ImageItem();
                    item.path = file.getAbsolutePath();
                    images.add(item);
                }
            }
        }
        done = new Button(this);
        done.setId(android.R.id.button1);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(ImagePicker.RESULT_CODE_ITEMS, new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, selected));
                finish();
            }
        });
        GridView grid = new GridView(this);
        grid.setId(android.R.id.list);
        grid.setNumColumns(3);
        adapter = new GridAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position));
            }
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(done);
        root.addView(grid);
        setContentView(root);
        showCount();
    }

    private void toggle(ImageItem item) {
        if (selected.remove(item)) {
            showCount();
            return;
        }
        // With multi mode off, a tap here replaces the selection and then waits for the button.
        // ImagePicker instead returns the tapped image at once when cropping is off.
        if (!picker.isMultiMode()) {
            selected.clear();
        } else if (selected.size() >= picker.getSelectLimit()) {
            Toast.makeText(this, "最多选择" + picker.getSelectLimit() + "张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        selected.add(item);
        showCount();
    }

    private void showCount() {
        done.setText("完成(" + selected.size() + "/" + picker.getSelectLimit() + ")");
        adapter.notifyDataSetChanged();
    }

    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public ImageItem getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = convertView == null ? new ImageView(ImageGridActivity.this) : (ImageView) convertView;
            int size = parent.getWidth() / 3;
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size > 0 ? size : 240));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setPadding(6, 6, 6, 6);
            // a selected image is framed in blue
            view.setBackgroundColor(selected.contains(images.get(position)) ? Color.rgb(0x19, 0x76, 0xD2) : Color.TRANSPARENT);
            if (picker.getImageLoader() != null) {
                // Width and height reach the loader as 0, where ImagePicker passes the grid cell's
                // size.
                picker.getImageLoader().displayImage(ImageGridActivity.this, images.get(position).path, view, 0, 0);
            }
            return view;
        }
    }
}
