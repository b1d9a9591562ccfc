/*
 * Binds the user's own posts to list rows, each showing a type label, title, description, hit
 * count, user, time and up to three pictures. The list view asks getCount and getItemViewType,
 * then calls getView for each visible row. getView reuses a recycled row through the ViewHolder
 * kept in its tag and fills it from the post at that position. Picture paths get a fixed server
 * prefix and are loaded by the one Volley ImageLoader built in the constructor, which keeps one
 * in-memory BitmapCache for every row.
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
import com.jalnonia.app.entity.MyPostEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 我的帖子列表适配器
 */
public class MyPostAdapter extends BaseAdapter {
    private List<MyPostEntity.AttlistBean> postingList;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    private static final int TYPE_COUNT = 4;
    private static final int POST_NO_IMAGE = 0;
    private static final int POST_ONE_IMAGE = 1;
    private static final int POST_TWO_IMAGES = 2;
    private static final int POST_THREE_IMAGES = 3;

    public MyPostAdapter(List<MyPostEntity.AttlistBean> postingList, Context context, RequestQueue queues) {
        this.postingList = postingList;
        this.inflater = LayoutInflater.from(context);
        // One loader and one cache last as long as the adapter, so a picture already fetched is
        // served from memory when any row asks for it again, for example after scrolling back.
        this.imageLoader = new ImageLoader(queues, new BitmapCache());
    }

    @Override
    public int getViewTypeCount() {
        // Must be greater than every value getItemViewType returns, because the list view keeps a
        // separate pool of recycled rows for each type.
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Groups posts by picture count so rows are recycled among posts with a similar image
        // layout: 0, 1 and 2 pictures give types 0, 1 and 2, and three or more all give type 3.
        return postingList.get(position).getPictureUrl().size() == 0 ? POST_NO_IMAGE :
                postingList.get(position).getPictureUrl().size() == 1 ? POST_ONE_IMAGE :
                        postingList.get(position).getPictureUrl().size() == 2 ? POST_TWO_IMAGES : POST_THREE_IMAGES;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        String imageurlPrefix = "http://www.medforum.example/app/";
        ViewHolder holder;
        // A row is inflated only when the list view has none to recycle; the holder keeps the nine
        // child views so later binds skip findViewById.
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
        // postags is compared as a string. "0" clears the label; "1", "2" and "4" (vote) set a
        // bracketed type label.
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
        // With no pictures all three slots leave the layout; otherwise all three are made visible
        // first, because a recycled row may have had them gone.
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
            // Only the first getPictureUrl().size() slots load a picture. For example, 2 pictures
            // fill slots 0 and 1, and slot 2 gets an empty drawable but stays visible. A fourth or
            // later picture is not shown.
            for (int i = 0; i < 3; i++) {
                if (i < postingList.get(position).getPictureUrl().size()) {
                    // The placeholder and error images are set before setImageUrl, because
                    // NetworkImageView shows the default image as soon as loading starts and shows
                    // the error image if the load fails.
                    imageViews.get(i).setDefaultImageResId(R.mipmap.medicine_image_loading);
                    imageViews.get(i).setErrorImageResId(R.mipmap.image_loadfail);
                    imageViews.get(i).setImageUrl(imageurlPrefix + postingList.get(position).getPictureUrl().get(i), imageLoader);
                } else {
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

    private class BitmapCache implements ImageLoader.ImageCache {

        private LruCache<String, Bitmap> mCache;

        public BitmapCache() {
            // The limit is in bytes, since sizeOf measures each bitmap as row bytes times height:
            // 10 * 1024 * 1024 is 10,485,760. A 150 by 150 ARGB_8888 bitmap has 600 row bytes and
            // weighs 90,000 bytes, so about 116 of them fit before the least recently used one is
            // evicted.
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
