/*
 * Binds the replies of a post to list rows, each with the replier's avatar, a badge, name, time,
 * text and up to three thumbnails. getView reuses a recycled row through its ViewHolder tag,
 * starts the avatar download through setUserAvatar and loads the thumbnails with NetworkImageView.
 * Tapping a thumbnail turns every thumbnail path of that reply into a full-size image address and
 * opens ShowImageActivity at the tapped index. The RequestQueue passed in carries both the avatar
 * requests and the thumbnail loads.
 */
package com.jalnonia.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.PostDetailEntity;
import com.jalnonia.app.ui.ShowImageActivity;
import com.jalnonia.app.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 帖子回复适配器
 */
public class PostDetailsCommentAdapter extends BaseAdapter {
    private RequestQueue queue;
    private LayoutInflater inflater;
    private List<PostDetailEntity.ReplyBean> replys;
    /**
     * Scratch list shared by all rows' click handlers. A handler fills it just before starting the
     * viewer and empties it right after, so it holds entries only during one tap.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    private Context context;

    private static final int TYPE_COUNT = 4;
    private static final int POST_NO_IMAGE = 0;
    private static final int POST_ONE_IMAGE = 1;
    private static final int POST_TWO_IMAGES = 2;
    private static final int POST_THREE_IMAGES = 3;

    public PostDetailsCommentAdapter(List<PostDetailEntity.ReplyBean> replys, Context context, RequestQueue queues) {
        this.replys = replys;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.queue = queues;

    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Groups replies by thumbnail count so recycled rows are matched to replies with a similar
        // layout: 0, 1 and 2 map to 0, 1 and 2, and three or more map to 3. The result must stay
        // below TYPE_COUNT.
        return replys.get(position).getThumbUrl().size() == 0 ? POST_NO_IMAGE :
                replys.get(position).getThumbUrl().size() == 1 ? POST_ONE_IMAGE :
                        replys.get(position).getThumbUrl().size() == 2 ? POST_TWO_IMAGES : POST_THREE_IMAGES;
    }

    @Override
    public int getCount() {
        return replys.size();
    }

    @Override
    public Object getItem(int position) {
        return replys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Inflating against the parent with attachToRoot false keeps the row's layout
            // parameters and leaves it to the list view to attach the row.
            view = inflater.inflate(R.layout.post_detais_comment_item, viewGroup, false);
            holder.ivPostDetailsCommentUser = (RoundImageView) view.findViewById(R.id.iv_post_details_comment_user);
            holder.tvPostDeatailsCommentUser = (TextView) view.findViewById(R.id.tv_post_details_comment_user);
            holder.tvPostDetailsCommentTime = (TextView) view.findViewById(R.id.tv_post_details_comment_time);
            holder.tvPostDetailsCommentContent = (TextView) view.findViewById(R.id.tv_post_details_comment_content);
            holder.ivPostDetailsCommentImg1 = (NetworkImageView) view.findViewById(R.id.iv_post_details_comment_img1);
            holder.ivPostDetailsCommentImg2 = (NetworkImageView) view.findViewById(R.id.iv_post_details_comment_img2);
            holder.ivPostDetailsCommentImg3 = (NetworkImageView) view.findViewById(R.id.iv_post_details_comment_img3);
            holder.ivPostDetailsCommentV = (ImageView) view.findViewById(R.id.iv_post_details_comment_v);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Runs on every bind, including a rebind of a recycled row, so the avatar request always
        // follows the reply now at this position.
        setUserAvatar(replys.get(position), holder.ivPostDetailsCommentUser, holder.ivPostDetailsCommentV);
        holder.tvPostDeatailsCommentUser.setText(replys.get(position).getUsername());
        holder.tvPostDetailsCommentTime.setText(replys.get(position).getForum_replytime());
        holder.tvPostDetailsCommentContent.setText(replys.get(position).getForum_reply());

        if (replys.get(position).getThumbUrl().size() == 0) {
            holder.ivPostDetailsCommentImg1.setVisibility(View.GONE);
            holder.ivPostDetailsCommentImg2.setVisibility(View.GONE);
            holder.ivPostDetailsCommentImg3.setVisibility(View.GONE);
        } else {
            // Each bind that has thumbnails creates its own loader, backed by a new, empty
            // BitmapCache.
            ImageLoader imageLoader = new ImageLoader(queue, new BitmapCache());
            // All three slots are made visible first because a recycled row may have left some
            // gone or invisible; the loop below hides the unused ones again.
            holder.ivPostDetailsCommentImg1.setVisibility(View.VISIBLE);
            holder.ivPostDetailsCommentImg2.setVisibility(View.VISIBLE);
            holder.ivPostDetailsCommentImg3.setVisibility(View.VISIBLE);
            List<NetworkImageView> imageList = new ArrayList<>();
            imageList.add(holder.ivPostDetailsCommentImg1);
            imageList.add(holder.ivPostDetailsCommentImg2);
            imageList.add(holder.ivPostDetailsCommentImg3);
            // The first size() slots load a thumbnail and the rest are blanked and hidden. For
            // example, 1 thumbnail fills slot 0 and clears slots 1 and 2.
            for (int i = 0; i < 3; i++) {
                if (i < replys.get(position).getThumbUrl().size()) {
                    imageList.get(i).setDefaultImageResId(R.mipmap.medicine_image_loading);
                    imageList.get(i).setErrorImageResId(R.mipmap.image_loadfail);
                    // Thumbnail paths are relative and get the fixed server prefix. The
                    // placeholder and error images were set just before this, so they are in place
                    // when loading starts.
                    imageList.get(i).setImageUrl("http://www.medforum.example/app/" + replys.get(position).getThumbUrl().get(i), imageLoader);
                } else {
                    imageList.get(i).setDefaultImageResId(0);
                    imageList.get(i).setImageUrl(null, imageLoader);
                    imageList.get(i).setImageDrawable(null);
                    // INVISIBLE, unlike GONE, keeps the empty slot's space, so the filled slots
                    // keep their places in the row.
                    imageList.get(i).setVisibility(View.INVISIBLE);
                }
            }
        }
        // Each slot's listener is replaced on every bind. It reads replys.get(position) only when
        // tapped, so it uses whatever reply sits at that index at tap time.
        holder.ivPostDetailsCommentImg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the full-size path by removing every "small/" and every "_s". Neither
                // pattern has regex metacharacters, so replaceAll matches them literally. For
                // example, "img/small/a_s.jpg" becomes "img/a.jpg".
                for (String s : replys.get(position).getThumbUrl()) {
                    String s1 = s.replaceAll("small/", "");
                    String s2 = s1.replaceAll("_s", "");
                    imageUrls.add("http://www.medforum.example/app/" + s2);
                }
                Intent intent = new Intent(context, ShowImageActivity.class);
                intent.putStringArrayListExtra("imageUrls", imageUrls);
                // The index of the tapped slot, so the viewer opens on image 0 for the first
                // thumbnail, 1 for the second and 2 for the third.
                intent.putExtra("position", 0);
                context.startActivity(intent);
                // Emptied after the start so the next tap, on any row, begins from an empty list
                // instead of appending to this one.
                imageUrls.clear();
            }
        });
        holder.ivPostDetailsCommentImg2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (String s : replys.get(position).getThumbUrl()) {
                    String s1 = s.replaceAll("small/", "");
                    String s2 = s1.replaceAll("_s", "");
                    imageUrls.add("http://www.medforum.example/app/" + s2);
                }
                Intent intent = new Intent(context, ShowImageActivity.class);
                intent.putStringArrayListExtra("imageUrls", imageUrls);
                intent.putExtra("position", 1);
                context.startActivity(intent);
                imageUrls.clear();
            }
        });
        holder.ivPostDetailsCommentImg3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (String s : replys.get(position).getThumbUrl()) {
                    String s1 = s.replaceAll("small/", "");
                    String s2 = s1.replaceAll("_s", "");
                    imageUrls.add("http://www.medforum.example/app/" + s2);
                }
                Intent intent = new Intent(context, ShowImageActivity.class);
                intent.putStringArrayListExtra("imageUrls", imageUrls);
                intent.putExtra("position", 2);
                context.startActivity(intent);
                imageUrls.clear();
            }
        });
        return view;
    }

    /**
     * Requests the replier's avatar through the shared queue. On success it crops the image and
     * sets the badge; on failure only the default avatar is set and the badge keeps its earlier
     * visibility.
     */
    private void setUserAvatar(final PostDetailEntity.ReplyBean replyBean, final RoundImageView ivPostDetailsCommentUser, final ImageView ivPostDetailsCommentV) {
        //回复用户头像
        ImageRequest imageRequest = new ImageRequest(replyBean.getAvatarstatusurl(), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // The request passes 0 and 0 as maximum width and height, so Volley decodes at
                // full size in RGB_565, two bytes per pixel. extractThumbnail then scales and
                // centre-crops the result to exactly 150 by 150.
                Bitmap resizeBitmap = ThumbnailUtils.extractThumbnail(bitmap, 150, 150);
                ivPostDetailsCommentUser.setImageBitmap(resizeBitmap);
                // The badge shows only when getReviewrep is the string "2"; any other value,
                // including null, hides it.
                if ("2".equals(replyBean.getReviewrep())) {
                    ivPostDetailsCommentV.setVisibility(View.VISIBLE);
                } else {
                    ivPostDetailsCommentV.setVisibility(View.GONE);
                }

            }
        }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ivPostDetailsCommentUser.setImageResource(R.mipmap.user_head_default);
            }
        });
        // A recycled row drops the avatar request of the reply it showed before.
        if (ivPostDetailsCommentUser.getTag() instanceof Request) {
            ((Request<?>) ivPostDetailsCommentUser.getTag()).cancel();
        }
        ivPostDetailsCommentUser.setTag(imageRequest);
        // Volley runs the request off the main thread and delivers both callbacks on the main
        // thread, where the views can be changed.
        queue.add(imageRequest);
    }

    /**
     * Child views are looked up once per inflated row and kept in the row's tag; the avatar view's
     * own tag separately holds that row's pending avatar request.
     */
    class ViewHolder {
        RoundImageView ivPostDetailsCommentUser;
        ImageView ivPostDetailsCommentV;
        TextView tvPostDeatailsCommentUser;
        TextView tvPostDetailsCommentTime;
        TextView tvPostDetailsCommentContent;
        NetworkImageView ivPostDetailsCommentImg1, ivPostDetailsCommentImg2, ivPostDetailsCommentImg3;
    }

    private class BitmapCache implements ImageLoader.ImageCache {

        private LruCache<String, Bitmap> mCache;

        public BitmapCache() {
            // The limit is in bytes, since sizeOf counts row bytes times height: 10,485,760 in
            // all. A 300 by 200 RGB_565 bitmap takes 600 * 200 = 120,000 bytes, so about 87 fit
            // before the least recently used one is evicted.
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
