/*
 * Binds the community post list to rows showing a type label, title, description, hit count,
 * author, time and up to three thumbnails. getItemViewType groups rows by thumbnail count, and
 * getView recycles rows through the ViewHolder tag and fills them from the post at that position.
 * One ImageLoader, built in the constructor with one BitmapCache, loads every thumbnail for as
 * long as the adapter lives. Thumbnail slots a post does not use are fully reset, so they do not
 * keep the URL or bitmap of an earlier post.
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
import com.jalnonia.app.entity.MedicineCommunityEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 帖子列表适配器
 */
public class PostingListAdapter extends BaseAdapter {
    private List<MedicineCommunityEntity.ListBean> postingList;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    private static final int TYPE_COUNT = 4;
    private static final int POST_NO_IMAGE = 0;
    private static final int POST_ONE_IMAGE = 1;
    private static final int POST_TWO_IMAGES = 2;
    private static final int POST_THREE_IMAGES = 3;

    public PostingListAdapter(List<MedicineCommunityEntity.ListBean> postingList, Context context, RequestQueue queues) {
        this.postingList = postingList;
        this.inflater = LayoutInflater.from(context);
        // Built once, so every row shares the cache. Rows asking at the same time for the same
        // thumbnail are also served by one in-flight Volley request.
        this.imageLoader = new ImageLoader(queues, new BitmapCache());
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Thumbnail count sets the view type: 0, 1 and 2 give 0, 1 and 2, and 3 or more give 3.
        // The result always stays inside the 0 to TYPE_COUNT - 1 range the list view needs.
        return postingList.get(position).getThumbUrl().size() == 0 ? POST_NO_IMAGE :
                postingList.get(position).getThumbUrl().size() == 1 ? POST_ONE_IMAGE :
                        postingList.get(position).getThumbUrl().size() == 2 ? POST_TWO_IMAGES : POST_THREE_IMAGES;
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
        // The position doubles as the id, so ids change when posts are inserted or removed ahead
        // of a given post.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String imageurlPrefix = "http://www.medforum.example/app/";
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // A row is inflated with a null parent only when none is available for recycling; the
            // holder then keeps its nine child views in the row's tag.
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
        // Only "0", "1", "2" and "4" change the label. "0" empties it, and the others set a
        // bracketed post-type name; any other value, or null, leaves the text as it was.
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
        // With no thumbnails all three slots are GONE and the row shows only text; otherwise all
        // three are made VISIBLE first, since a recycled row may have hidden them.
        if (postingList.get(position).getThumbUrl().size() == 0) {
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
            // Slot i loads thumbnail i while i is below the count. For example, 1 thumbnail fills
            // slot 0 and resets slots 1 and 2, which stay visible but empty. A fourth or later
            // thumbnail is never shown.
            for (int i = 0; i < 3; i++) {
                if (i < postingList.get(position).getThumbUrl().size()) {
                    // The placeholder and error images go in before setImageUrl, so the
                    // placeholder appears as soon as loading starts.
                    imageViews.get(i).setDefaultImageResId(R.mipmap.medicine_image_loading);
                    imageViews.get(i).setErrorImageResId(R.mipmap.image_loadfail);
                    imageViews.get(i).setImageUrl(imageurlPrefix + postingList.get(position).getThumbUrl().get(i), imageLoader);
                } else {
                    // Drops the URL, the pending load and the bitmap left from the row this view
                    // previously showed, with no placeholder in their place.
                    imageViews.get(i).setDefaultImageResId(0);
                    imageViews.get(i).setImageUrl(null, imageLoader);
                    imageViews.get(i).setImageDrawable(null);
                }
            }

        }
        return convertView;
    }

    class ViewHolder {
        TextView tvPostingListItemType, tvPostingListItemTitle,
                tvPostingListItemContent, tvPostingListItemHits,
                tvPostingListItemUser, tvPostingListItemTime;
        NetworkImageView ivPostingItemImage1, ivPostingItemImage2, ivPostingItemImage3;
    }

    /**
     * In-memory cache that the ImageLoader reads before any network request and writes after
     * decoding. The loader builds the keys passed in as url.
     */
    private class BitmapCache implements ImageLoader.ImageCache {

        private LruCache<String, Bitmap> mCache;

        public BitmapCache() {
            // 10,485,760 bytes in all, with sizeOf charging each bitmap its row bytes times
            // height. A 120 by 120 ARGB_8888 thumbnail has 480 row bytes and weighs 57,600 bytes,
            // so about 182 fit before eviction starts.
            int maxSize = 10 * 1024 * 1024;
            mCache = new LruCache<String, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }

            };
        }

        @Override
        public Bitmap getBitmap(String url) {
            return mCache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            mCache.put(url, bitmap);
        }
    }
}
