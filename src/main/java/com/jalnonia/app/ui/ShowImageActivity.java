/*
 * Opens a full-screen viewer in one of two modes chosen from the Intent. A non-empty imageUrls
 * list fills a ViewPager with network images. Otherwise, file_name loads one bitmap from the app
 * assets into a single ImageView. The view that is not used is hidden. If both extras are missing,
 * neither view is changed.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 全屏查看图片：按imageUrls从position开始翻页浏览网络图片，或显示file_name指定的应用内置图片
 */
public class ShowImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        ViewPager vpShowImage = (ViewPager) findViewById(R.id.vp_show_image);
        ImageView ivShowImage = (ImageView) findViewById(R.id.iv_show_image);
        final ArrayList<String> imageUrls = getIntent().getStringArrayListExtra("imageUrls");
        String fileName = getIntent().getStringExtra("file_name");
        // The URL list wins, and file_name is ignored whenever the list has items.
        if (imageUrls != null && !imageUrls.isEmpty()) {
            ivShowImage.setVisibility(View.GONE);
            // One loader serves every page. With NoImageCache, no decoded bitmap is reused from
            // memory, so a page shown again is requested again.
            final ImageLoader imageLoader = new ImageLoader(Volley.newRequestQueue(this), new NoImageCache());
            vpShowImage.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return imageUrls.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // instantiateItem returns the page view itself as the key, so an identity
                    // check is enough.
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // Pages are built on demand. The loading image shows until the URL arrives,
                    // and the error image shows if it fails.
                    NetworkImageView page = new NetworkImageView(ShowImageActivity.this);
                    page.setDefaultImageResId(R.mipmap.medicine_image_loading);
                    page.setErrorImageResId(R.mipmap.image_loadfail);
                    page.setImageUrl(imageUrls.get(position), imageLoader);
                    container.addView(page);
                    return page;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Removing the view lets the pager drop pages far from the current one. They
                    // are rebuilt when the user comes back.
                    container.removeView((View) object);
                }
            });
            // 位置超出图片数量时显示最近的一张
            int position = getIntent().getIntExtra("position", 0);
            // Example: position 7 with 3 URLs gives min(7, 2) = 2, and a negative position gives
            // max(0, …) = 0.
            vpShowImage.setCurrentItem(Math.max(0, Math.min(position, imageUrls.size() - 1)));
        } else if (fileName != null) {
            vpShowImage.setVisibility(View.GONE);
            // try-with-resources closes the asset stream. A missing file throws IOException and
            // shows the fail image.
            try (InputStream in = getAssets().open(fileName)) {
                ivShowImage.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                ivShowImage.setImageResource(R.mipmap.image_loadfail);
            }
        }
    }

    /**
     * 大图只看一次，不做缓存
     */
    private static class NoImageCache implements ImageLoader.ImageCache {
        /**
         * This is always a miss, so the loader always goes to its request queue.
         */
        @Override
        public Bitmap getBitmap(String url) {
            return null;
        }

        /**
         * Bitmaps handed in are discarded.
         */
        @Override
        public void putBitmap(String url, Bitmap bitmap) {
        }
    }
}
