/*
 * Shows a list of image files bundled in the app's assets, one per row, loading each into the
 * row's ImageView through the Universal Image Loader singleton. It depends on that singleton
 * having been initialized first, which MyApplication does in onCreate. One set of display options,
 * built once in the constructor, is shared by all rows and sets a loading placeholder, a failure
 * image and in-memory caching.
 */
package com.jalnonia.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalnonia.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.List;

/**
 * 部位内置图片列表适配器：每行显示一张assets中的图片（如d001.jpg）
 */
public class ShowMedicineImageListViewAdapter extends BaseAdapter {

    private List<String> fileNames;
    private LayoutInflater inflater;
    private DisplayImageOptions options;

    public ShowMedicineImageListViewAdapter(Context context, List<String> fileNames) {
        this.fileNames = fileNames;
        this.inflater = LayoutInflater.from(context);
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.medicine_image_loading)
                .showImageOnFail(R.mipmap.image_loadfail)
                .cacheInMemory(true)
                .build();
    }

    @Override
    public int getCount() {
        return fileNames.size();
    }

    @Override
    public Object getItem(int position) {
        return fileNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is none to recycle; a recycled row keeps its layout
        // and only its image changes.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.show_medicine_image_list_item, parent, false);
        }
        // The ImageView is looked up on every call because no holder is stored in the tag.
        ImageView image = (ImageView) convertView.findViewById(R.id.iv_show_medicine_image_item);
        ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.ASSETS.wrap(fileNames.get(position)), image, options);
        return convertView;
    }
}
