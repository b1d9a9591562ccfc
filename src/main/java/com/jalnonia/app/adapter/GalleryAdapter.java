/*
 * Supplies a Gallery with NetworkImageView items, each fetching its image's URL through a Volley
 * ImageLoader built on the caller's RequestQueue. The loader is backed by an in-memory LruCache
 * keyed by URL, so a bitmap already fetched is shown again without a new request. While an image
 * loads, the item shows a placeholder, and on failure an error image.
 */
package com.jalnonia.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.MedicineImageEntity;

import java.util.List;

/**
 * 画廊适配器：每项显示一张网络图片，图片列表为null时没有项
 */
public class GalleryAdapter extends BaseAdapter {

    private Context context;
    private List<MedicineImageEntity> images;
    private ImageLoader imageLoader;

    public GalleryAdapter(Context context, List<MedicineImageEntity> images, RequestQueue queue) {
        this.context = context;
        this.images = images;
        // LruCache counts entries by default, so this keeps at most 20 bitmaps whatever their byte
        // size. The cache belongs to this adapter, so a new adapter starts with an empty cache.
        final LruCache<String, Bitmap> cache = new LruCache<>(20);
        // Volley checks getBitmap before making a request and calls putBitmap once a download has
        // decoded.
        this.imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    @Override
    public int getCount() {
        // A null list counts as zero items, so the Gallery asks for no positions and getItem and
        // getView never index the list.
        return images == null ? 0 : images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled item is reused as is; otherwise a new NetworkImageView is created for this
        // context.
        NetworkImageView imageView = convertView == null ? new NetworkImageView(context) : (NetworkImageView) convertView;
        // Layout params and image settings are reapplied on every call, for new and recycled views
        // alike. Wrap-content width, full gallery height, adjustViewBounds and FIT_CENTER together
        // keep each image's aspect ratio.
        imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setDefaultImageResId(R.mipmap.medicine_image_loading);
        imageView.setErrorImageResId(R.mipmap.image_loadfail);
        // The entity's file name is used directly as the request URL; calling setImageUrl on a
        // recycled view switches it to this position's image.
        imageView.setImageUrl(images.get(position).getFileName(), imageLoader);
        return imageView;
    }
}
