/*
 * Binds the user's followed posts to posting list rows, adding up to three thumbnails loaded over
 * the network through a Volley image loader backed by a per-adapter in-memory bitmap cache. The
 * row view type is chosen from the post's picture count, so rows with zero, one, two or several
 * pictures are recycled only among themselves. Each bind sets the label, text fields and image
 * slots, building every image address by prefixing each relative picture path with one fixed base
 * address.
 */
package com.jalnonia.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.MyAttentionEntity;

import java.util.ArrayList;
import java.util.List;

public class MyAttentionAdapter extends BaseAdapter {
    private List<MyAttentionEntity.MyattlistBean> postingList;
    /**
     * 帖子无图
     */
    private static final int POST_NO_IMAGE = 0;
    /**
     * 该帖子有一张图片
     */
    private static final int POST_ONE_IMAGE = 1;
    /**
     * 该帖子有两张图片
     */
    private static final int POST_TWO_IMAGES = 2;
    /**
     * 该帖子有三张或三张以上图片
     */
    private static final int POST_THREE_IMAGES = 3;
    /**
     * Must stay equal to the number of type values 0 to 3 returned by getItemViewType, since the
     * list indexes its recycled views by type and every type must be below this count.
     */
    private static final int TYPE_COUNT = 4;
    private LayoutInflater inflater;
    /**
     * Created once per adapter, so its bitmap cache is not shared with other adapters.
     */
    private ImageLoader imageLoader;

    public MyAttentionAdapter(List<MyAttentionEntity.MyattlistBean> postingList, Context context, RequestQueue queue) {
        this.postingList = postingList;
        this.inflater = LayoutInflater.from(context);
        // The request queue passed in carries every thumbnail request this adapter makes.
        this.imageLoader = new ImageLoader(queue, new BitmapCache());
    }

    @Override
    public int getViewTypeCount() {

        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Maps picture count to a type: 0 gives 0, 1 gives 1, 2 gives 2, and any count of 3 or
        // more gives 3; e.g. five pictures give POST_THREE_IMAGES.
        return postingList.get(position).getPictureUrl().size() == 0 ? POST_NO_IMAGE : (postingList.get(position).getPictureUrl().size() == 1 ? POST_ONE_IMAGE : (postingList.get(position).getPictureUrl().size() == 2 ? POST_TWO_IMAGES : POST_THREE_IMAGES));
    }

    @Override
    public int getCount() {
        return postingList.size();
    }

    @Override
    public Object getItem(int position) {
        return postingList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Base address prepended to each relative picture path from getPictureUrl.
        String imageurlPrefix = "http://www.medapp.example/app/";
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.posting_list_item, null);
            holder.tvPostingListItemType = (TextView) convertView.findViewById(R.id.tv_posting_list_item_type);
            holder.tvPostingListItemTitle = (TextView) convertView.findViewById(R.id.tv_posting_list_item_title);
            holder.tvPostingListItemContent = (TextView) convertView.findViewById(R.id.tv_posting_list_item_content);
            holder.tvPostingListItemHits = (TextView) convertView.findViewById(R.id.tv_posting_list_item_hits);
            holder.tvPostingListItemUser = (TextView) convertView.findViewById(R.id.tv_posting_list_item_user);
            holder.tvPostingListItemTime = (TextView) convertView.findViewById(R.id.tv_posting_list_item_time);
            holder.ivPostingItemImage1 = (NetworkImageView) convertView.findViewById(R.id.iv_posting_item_image1);
            holder.ivPostingItemImage2 = (NetworkImageView) convertView.findViewById(R.id.iv_posting_item_image2);
            holder.ivPostingItemImage3 = (NetworkImageView) convertView.findViewById(R.id.iv_posting_item_image3);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Postags 1, 2 and 4 map to share, discussion and vote labels and 0 clears the label; any
        // other value leaves whatever label the recycled row last showed.
        if ("0".equals(postingList.get(position).getPostags())) {
            holder.tvPostingListItemType.setText("");
        } else if ("1".equals(postingList.get(position).getPostags())) {
            holder.tvPostingListItemType.setText("【分享帖】");
        } else if ("2".equals(postingList.get(position).getPostags())) {
            holder.tvPostingListItemType.setText("【讨论帖】");
        } else if ("4".equals(postingList.get(position).getPostags())) {
            holder.tvPostingListItemType.setText("【投票贴】");
        }
        holder.tvPostingListItemTitle.setText(postingList.get(position).getForum_title());
        holder.tvPostingListItemContent.setText(postingList.get(position).getForum_description());
        holder.tvPostingListItemHits.setText(postingList.get(position).getHits());
        holder.tvPostingListItemUser.setText(postingList.get(position).getUsername());
        holder.tvPostingListItemTime.setText(postingList.get(position).getForum_addtime());
        // With no pictures all three slots are hidden; otherwise all three are made visible, so a
        // post with one or two pictures still reserves the space of three, with the unused ones
        // blank.
        if (postingList.get(position).getPictureUrl().size() == 0) {
            holder.ivPostingItemImage1.setVisibility(View.GONE);
            holder.ivPostingItemImage2.setVisibility(View.GONE);
            holder.ivPostingItemImage3.setVisibility(View.GONE);
        } else {
            holder.ivPostingItemImage1.setVisibility(View.VISIBLE);
            holder.ivPostingItemImage2.setVisibility(View.VISIBLE);
            holder.ivPostingItemImage3.setVisibility(View.VISIBLE);
            List<NetworkImageView> imageViews = new ArrayList<>();
            imageViews.add(holder.ivPostingItemImage1);
            imageViews.add(holder.ivPostingItemImage2);
            imageViews.add(holder.ivPostingItemImage3);
            // Slot i gets picture i with loading and failure placeholders while i is below the
            // picture count; for 3 or more pictures only the first three show. E.g. two pictures
            // fill slots 0 and 1 and clear slot 2.
            for (int i = 0; i < 3; i++) {
                if (i < postingList.get(position).getPictureUrl().size()) {
                    imageViews.get(i).setDefaultImageResId(R.mipmap.medicine_image_loading);
                    imageViews.get(i).setErrorImageResId(R.mipmap.image_loadfail);
                    imageViews.get(i).setImageUrl(imageurlPrefix + postingList.get(position).getPictureUrl().get(i), imageLoader);
                } else {
                    // Clears the slot's drawable so a recycled row does not show another post's
                    // picture there.
                    imageViews.get(i).setImageDrawable(null);
                }
            }
        }
        return convertView;
    }

    class ViewHolder {
        TextView tvPostingListItemType;
        TextView tvPostingListItemTitle;
        TextView tvPostingListItemContent;
        TextView tvPostingListItemHits;
        TextView tvPostingListItemUser;
        TextView tvPostingListItemTime;
        NetworkImageView ivPostingItemImage1;
        NetworkImageView ivPostingItemImage2;
        NetworkImageView ivPostingItemImage3;
    }

    // 定义内部类继承自ImageCache
    private class BitmapCache implements ImageLoader.ImageCache {
        // 使用LruCache作为图片缓存控件，可以设置最大缓存容量
        // 这个缓存容量是当图片缓存满的时候，会最先移除哪些使用时间最早的数据
        private LruCache<String, Bitmap> mCache;

        // 构造方法,准备好要缓存的容器的大小等信息
        public BitmapCache() {
            // Ten megabytes, 10 * 1024 * 1024 = 10,485,760, counted in bytes because sizeOf below
            // reports each bitmap's byte size.
            int maxSize = 10 * 1024 * 1024;
            // sizeOf weighs an entry as row bytes times height; e.g. a 200 by 200 ARGB_8888 bitmap
            // is 800 * 200 = 160,000 bytes, so about 65 such thumbnails fit before the least
            // recently used ones are evicted.
            mCache = new LruCache<String, Bitmap>(maxSize) {
                // 在每次存入缓存的时候回调
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // 计算每张Bitmap多大

                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }

        /**
         * Retrieves an image for the given url.
         */
        @Override
        public Bitmap getBitmap(String url) {
            /**
             * 用地址作为从缓存中取图片的关键字
             */
            return mCache.get(url);
        }

        /**
         * Adds an image to the cache.
         */
        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            // 二个参数用地址作为存入缓存的关键字
            mCache.put(url, bitmap);
        }
    }
}
