/*
 * Shows one forum post and its comments, identified by the "forum_id" intent extra. Each load is a
 * Volley POST whose reply is cut to its first "{" and parsed by Gson into a PostDetailEntity. That
 * entity fills a ListView header (title, author, time, likes, pictures, voice clip) and a comment
 * adapter. Pull-down reloads the first page; pull-up appends further pages at the offset kept in
 * start. The like, follow and comment buttons need the uid read from two preference files, and
 * otherwise offer login. A receiver registered in onCreate reloads everything after a comment is
 * posted or a login completes, so uid and the follow or like state follow along.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.adapter.GalleryAdapter;
import com.jalnonia.app.adapter.PostDetailsCommentAdapter;
import com.jalnonia.app.entity.MedicineImageEntity;
import com.jalnonia.app.entity.PostDetailEntity;
import com.jalnonia.app.utils.Consts;
import com.jalnonia.app.utils.ProgressDialogUtil;
import com.jalnonia.app.utils.ToastUtil;
import com.jalnonia.app.view.MyGallery;
import com.jalnonia.app.view.PullToRefreshLayout;
import com.jalnonia.app.view.RoundImageView;
import com.jalnonia.app.view.pullableview.PullableListView;
import com.google.gson.Gson;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.wx.goodview.GoodView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子详情 Activity
 */
public class PostDetailsActivity extends Activity implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener,
        Consts, AdapterView.OnItemClickListener {

    private ImageButton ibPostDetailsBack;//返回
    private View headerView;//listView 头布局
    private View footerView;//listView 脚布局
    private RoundImageView ivPostDetailsHeaderUser;//头像
    private TextView tvPostDetailsHeaderUser;//名称
    private TextView tvPostDetailsHeaderTime;//发布时间
    private TextView tvPostDetailsHeaderDianzan;//点赞数量
    private ImageView ivPostDetailsHeaderDianzan;//点赞按钮
    private TextView tvPostDetailsHeaderTitle;//帖子标题
    private TextView tvPostDetailsHeaderContent;//帖子内容
    private MyGallery galleryPostDetailsHeader;//帖子配图
    private ImageView ivPostDetailsHeaderVoice;//语音按钮
    /**
     * Recreated on every voice tap after the previous instance is released, so at most one player
     * is held; onDestroy releases the last one.
     */
    private MediaPlayer mediaPlayer;//MediaPlayer
    /**
     * Taken from the voice button once the playback animation is set, and stopped by the
     * completion listener to end the animation.
     */
    private AnimationDrawable animationDrawable;//语音播放动画
    private TextView tvPostDetailsHeaderVoiceTime;//语音时长
    private ImageView ivPostDetailsHeaderV;//v认证图标
    private PullToRefreshLayout mRefreshLayout;//下拉刷新上拉加载更多布局
    private PullableListView lvPostDetailsComment;//评论（回复）listView
    private ImageView ivPostDetailsGuanzhu;//关注按钮
    private TextView tvPostDetailsComment;//评论按钮
    private TextView tvPostDetailsFooter;//listView上拉加载更多状态
    private ImageView ivPostDetailsShare;//分享按钮

    /**
     * "1" when the server reports the post is not followed, "2" when it is. The value is sent as
     * the att parameter, so each follow tap asks the server for the opposite state. It is also
     * used to choose which failure message to show.
     */
    private String att;//是否已经关注
    /**
     * The list the comment adapter reads from. onLoadMore appends into this same list and then
     * notifies the adapter, so new rows appear without a new adapter.
     */
    private List<PostDetailEntity.ReplyBean> replys;//评论（回复）数据集
    private PostDetailsCommentAdapter commentAdapter;//评论（回复）Adapter
    private String forumId;//帖子id
    /**
     * Number of comments loaded so far, kept as a string because it is sent as a request
     * parameter. For example, a first page of 10 sets "10", and a later page of 5 makes it "15".
     */
    private String start = "0";//起始进行分页的item位置
    /**
     * An empty string means not logged in. It is re-read from preferences before each load, and
     * when neither file has a uid it keeps its earlier value.
     */
    private String uid = "";//用户id
    /**
     * Full picture URLs in gallery order, built by initHeaderShow and handed to ShowImageActivity;
     * it stays null while the post has no pictures.
     */
    private ArrayList<String> imageUrls;//帖子配图url
    /**
     * Latest post parsed by initShow or onRefresh. good() reads and updates its like flag, and
     * share() and playVoice() read its content.
     */
    private PostDetailEntity postDetail;//帖子详细内容Entity
    private BroadcastReceiver receiver;//接收广播

    /**
     * One Volley queue for this screen, also passed to the gallery and comment adapters so their
     * image requests share it.
     */
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: forumId must be read before initShow uses it in its request
        // parameters. The queue must exist before any request is added.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_details);

        // Null when the extra is missing, in which case initShow loads nothing.
        forumId = getIntent().getStringExtra("forum_id");

        queue = Volley.newRequestQueue(this);
        //初始化
        initViews();
        //设置监听
        setListeners();
        //展示内容
        initShow();
        //注册广播
        receiver = new InnerReceiver();
        // Listens for a posted comment and for either kind of login; InnerReceiver reloads the
        // post on each of these.
        IntentFilter filter = new IntentFilter();
        filter.addAction("jalnonia.action.COMMENT_SUCCESS");
        filter.addAction("jalnonia.action.THIRD_LOGIN_SUCCESS");
        filter.addAction("jalnonia.action.LOGIN_SUCCESS");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, filter);

    }

    @Override
    protected void onDestroy() {
        // The receiver is removed first so a late broadcast cannot reload a finishing screen.
        super.onDestroy();
        unregisterReceiver(receiver);
        // The player is stopped only while it is playing, then released in every case where one
        // was created.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * The header and footer are inflated without a parent and attached later through addHeaderView
     * and addFooterView. Their child views must therefore be found through headerView and
     * footerView, not through the activity.
     */
    private void initViews() {

        //头布局
        headerView = LayoutInflater.from(this).inflate(R.layout.post_details_list_header, null);
        //脚布局
        footerView = LayoutInflater.from(this).inflate(R.layout.post_details_list_footer, null);

        ibPostDetailsBack = (ImageButton) findViewById(R.id.ib_post_details_back);
        mRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout_post_details);
        lvPostDetailsComment = (PullableListView) findViewById(R.id.lv_post_details_comment);
        //头布局控件初始化
        tvPostDetailsHeaderTitle = (TextView) headerView.findViewById(R.id.tv_post_details_header_title);
        tvPostDetailsHeaderUser = (TextView) headerView.findViewById(R.id.tv_post_details_header_user);
        tvPostDetailsHeaderTime = (TextView) headerView.findViewById(R.id.tv_post_details_header_time);
        tvPostDetailsHeaderDianzan = (TextView) headerView.findViewById(R.id.tv_post_details_header_dianzan);
        tvPostDetailsHeaderContent = (TextView) headerView.findViewById(R.id.tv_post_details_header_content);
        galleryPostDetailsHeader = (MyGallery) headerView.findViewById(R.id.gallery_post_details_header);
        ivPostDetailsHeaderUser = (RoundImageView) headerView.findViewById(R.id.iv_post_details_header_user);
        ivPostDetailsHeaderDianzan = (ImageView) headerView.findViewById(R.id.iv_post_details_header_dianzan);
        ivPostDetailsHeaderVoice = (ImageView) headerView.findViewById(R.id.iv_post_details_header_voice);
        tvPostDetailsHeaderVoiceTime = (TextView) headerView.findViewById(R.id.tv_post_details_header_voice_time);
        ivPostDetailsHeaderV = (ImageView) headerView.findViewById(R.id.iv_post_details_header_v);
        //脚布局控件初始化
        tvPostDetailsFooter = (TextView) footerView.findViewById(R.id.tv_post_details_footer);
        // Unlike the footer text above, the follow, comment and share buttons live in the activity
        // layout itself.
        ivPostDetailsGuanzhu = (ImageView) findViewById(R.id.iv_post_details_guanzhu);
        tvPostDetailsComment = (TextView) findViewById(R.id.tv_post_details_comment);

        ivPostDetailsShare = (ImageView) findViewById(R.id.iv_post_details_share);

    }

    private void setListeners() {

        // Every button uses this activity's onClick, which dispatches by view id. The gallery
        // sends item taps to onItemClick.
        ibPostDetailsBack.setOnClickListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        ivPostDetailsHeaderDianzan.setOnClickListener(this);
        ivPostDetailsGuanzhu.setOnClickListener(this);
        tvPostDetailsComment.setOnClickListener(this);
        ivPostDetailsHeaderVoice.setOnClickListener(this);
        ivPostDetailsShare.setOnClickListener(this);

        galleryPostDetailsHeader.setOnItemClickListener(this);

    }

    //展示内容
    private void initShow() {
        // With no forum id the screen stays empty and no dialog is shown.
        if (forumId != null) {
            // The "user_info" preferences take precedence over "third_login". Because this runs
            // again after each login broadcast, a freshly stored uid is picked up here.
            SharedPreferences userSP = getSharedPreferences("user_info", MODE_PRIVATE);
            SharedPreferences thirdSP = getSharedPreferences("third_login", MODE_PRIVATE);
            if (userSP.contains("uid")) {
                uid = userSP.getString("uid", "");
            } else if (thirdSP.contains("uid")) {
                uid = thirdSP.getString("uid", "");
            }

            // The dialog is dismissed on every path below: a reply without JSON, a parsed reply
            // whether or not its code is "ok", and a network error.
            ProgressDialogUtil.showDialog(PostDetailsActivity.this, "正在加载...");

            //请求网络return json 数据用gson解析、填充
            String url = "http://www.forum-app.example/app/forum.php?ForumCon";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // A reply with no "{" carries no JSON object and is reported as no
                            // data.
                            if (!response.contains("{")) {
                                ProgressDialogUtil.dismissDialog();
                                Toast.makeText(PostDetailsActivity.this, "没有数据！", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Drops any text before the first "{" so Gson sees only the JSON
                            // object; for example, "xx{...}" becomes "{...}".
                            response = response.substring(response.indexOf("{"));
                            Gson gson = new Gson();
                            postDetail = gson.fromJson(response, PostDetailEntity.class);
                            // A null postDetail shows the no-data toast. A parsed reply whose code
                            // is not "ok" changes nothing except closing the dialog.
                            if (postDetail != null) {
                                //返回数据true
                                if ("ok".equals(postDetail.getCode())) {
                                    //是否关注
                                    if ("yes".equals(postDetail.getAtt())) {
                                        ivPostDetailsGuanzhu.setImageResource(R.mipmap.guanzhuhong);
                                        att = "2";//取消关注
                                    } else if ("no".equals(postDetail.getAtt())) {
                                        ivPostDetailsGuanzhu.setImageResource(R.mipmap.guanzhu);
                                        att = "1";//关注
                                    }
                                    //重新添加头布局
                                    if (lvPostDetailsComment.getHeaderViewsCount() != 0)
                                        lvPostDetailsComment.removeHeaderView(headerView);
                                    //重新添加脚布局
                                    if (lvPostDetailsComment.getFooterViewsCount() != 0)
                                        lvPostDetailsComment.removeFooterView(footerView);
                                    //初始化展示头布局内容
                                    initHeaderShow();
                                    //重新添加头布局
                                    lvPostDetailsComment.addHeaderView(headerView);
                                    //重新脚头布局
                                    lvPostDetailsComment.addFooterView(footerView);
                                    //有评论（回复）启动ListView
                                    if (postDetail.getReply() != null) {
                                        // The first page asks for 10 comments, so fewer than 10
                                        // means there is no further page. For example, 7 replies
                                        // set start to "7" and show the "no more comments" footer.
                                        replys = postDetail.getReply();
                                        start = String.valueOf(postDetail.getReply().size());
                                        if (postDetail.getReply().size() < 10)
                                            tvPostDetailsFooter.setText("暂无更多评论");
                                        else
                                            tvPostDetailsFooter.setText("上拉加载更多评论");
                                        // A new adapter replaces the old one, so a reload resets
                                        // the list rather than appending.
                                        commentAdapter = new PostDetailsCommentAdapter(replys, PostDetailsActivity.this, queue);
                                        lvPostDetailsComment.setAdapter(commentAdapter);
                                    } else {
                                        // No reply list shows the "no comments" footer and clears
                                        // the list by removing its adapter.
                                        tvPostDetailsFooter.setText("暂无评论");
                                        lvPostDetailsComment.setAdapter(null);
                                    }
                                }
                            } else {
                                Toast.makeText(PostDetailsActivity.this, "没有数据！", Toast.LENGTH_SHORT).show();
                            }

                            ProgressDialogUtil.dismissDialog();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ProgressDialogUtil.dismissDialog();
                    Toast.makeText(PostDetailsActivity.this, "网络异常，加载数据失败！", Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // The initial load always asks for the first 10 comments from offset 0,
                    // whatever start currently holds.
                    Map<String, String> params = new HashMap<>();
                    params.put("forum_id", forumId);
                    params.put("start", "0");
                    params.put("pagesize", "10");
                    params.put("uid", uid);
                    return params;
                }
            };
            queue.add(stringRequest);
        }
    }

    //展示头布局内容
    private void initHeaderShow() {
        // Relies on getContent() being non-null, which holds for replies whose code is "ok" as
        // used by both callers.
        tvPostDetailsHeaderTitle.setText(postDetail.getContent().getForum_title());
        tvPostDetailsHeaderUser.setText(postDetail.getContent().getUsername());
        tvPostDetailsHeaderTime.setText(postDetail.getContent().getForum_addtime());
        tvPostDetailsHeaderDianzan.setText(String.valueOf(postDetail.getClicknumber()));//点赞数
        tvPostDetailsHeaderContent.setText(postDetail.getContent().getForum_detial());
        // A missing or empty avatar URL gets the default picture; otherwise the picture is fetched
        // asynchronously and set when it arrives.
        if (postDetail.getContent().getAvatarstatusurl() == null || "".equals(postDetail.getContent().getAvatarstatusurl()))
            ivPostDetailsHeaderUser.setImageResource(R.mipmap.user_head_default);
        else
            setUserAvatar(postDetail.getContent().getAvatarstatusurl());
        // The like icon shows the highlighted form only when the server reports this uid has
        // already liked the post.
        if ("yes".equals(postDetail.getClick()))
            ivPostDetailsHeaderDianzan.setImageResource(R.mipmap.dianzanhong);
        else
            ivPostDetailsHeaderDianzan.setImageResource(R.mipmap.dianzan);
        // With no pictures the gallery is hidden, so imageUrls keeps whatever it held before.
        if (postDetail.getContent().getPictureUrl() == null || postDetail.getContent().getPictureUrl().size() == 0)
            galleryPostDetailsHeader.setVisibility(View.GONE);
        else {
            galleryPostDetailsHeader.setVisibility(View.VISIBLE);
            List<MedicineImageEntity> images = new ArrayList<>();
            imageUrls = new ArrayList<>();
            // The server returns picture paths relative to this prefix, and the same full URL goes
            // both to the gallery entity and to imageUrls.
            String imageurlPrefix = "http://www.forum-app.example/app/";
            for (String imageUrl : postDetail.getContent().getPictureUrl()) {
                MedicineImageEntity image = new MedicineImageEntity();
                // Each entity carries the total picture count; for example, 3 pictures give three
                // entities whose count is 3.
                image.setImageCount(postDetail.getContent().getPictureUrl().size());
                image.setFileName(imageurlPrefix + imageUrl);
                images.add(image);
                imageUrls.add(imageurlPrefix + imageUrl);
            }
            GalleryAdapter galleryAdapter = new GalleryAdapter(this, images, queue);
            galleryPostDetailsHeader.setAdapter(galleryAdapter);
        }
        // With no voice URL nothing changes here, so the voice button and duration keep the
        // visibility the layout or an earlier load gave them.
        if (postDetail.getContent().getVoiceUrl() == null || "".equals(postDetail.getContent().getVoiceUrl()))
            ;
        else {
            ivPostDetailsHeaderVoice.setVisibility(View.VISIBLE);
            tvPostDetailsHeaderVoiceTime.setVisibility(View.VISIBLE);
            // The duration gets a trailing double quote as a seconds mark; for example, "12" is
            // shown as 12".
            tvPostDetailsHeaderVoiceTime.setText(postDetail.getContent().getVoiceUrlTime());
            tvPostDetailsHeaderVoiceTime.append("\"");
        }
    }

    /**
     * 设置用户头像
     *
     * @param avatarstatusurl String
     */
    private void setUserAvatar(String avatarstatusurl) {
        // 请求
        ImageRequest imageRequest = new ImageRequest(avatarstatusurl,
                new Response.Listener<Bitmap>() {
                    // Passing 0 and 0 as the maximum size below means Volley decodes at full size
                    // in RGB_565. The thumbnail then scales and center-crops the picture to 150 by
                    // 150.
                    @Override
                    public void onResponse(Bitmap response) {
                        Bitmap bitmap = ThumbnailUtils.extractThumbnail(response,
                                150, 150);
                        ivPostDetailsHeaderUser.setImageBitmap(bitmap);//用户头像
                        // The verified badge is shown only after the avatar loads and only when
                        // the review status is "2". When the avatar is missing or fails to load,
                        // the badge is never shown.
                        if ("2".equals(postDetail.getContent().getReview()))//审核状态为2时显示v
                            ivPostDetailsHeaderV.setVisibility(View.VISIBLE);
                    }
                }, 0, 0, Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed avatar request falls back to the default picture.
                        ivPostDetailsHeaderUser.setImageResource(R.mipmap.user_head_default);
                    }
                });
        // 加入队列
        queue.add(imageRequest);
    }

    @Override
    public void onClick(View v) {
        // Each case hands off to one action method, and ids not listed are ignored.
        switch (v.getId()) {
            case R.id.ib_post_details_back://返回
                finish();
                break;
            case R.id.tv_post_details_comment://评论
                comment();
                break;
            case R.id.iv_post_details_guanzhu://关注
                attention(v);
                break;
            case R.id.iv_post_details_share://分享
                share();
                break;
            case R.id.iv_post_details_header_voice://语音播放按钮
                playVoice();
                break;
            case R.id.iv_post_details_header_dianzan://点赞
                good(v);
                break;
        }
    }

    //友盟分享任务的回调（结果）
    private UMShareListener umShareListener = new UMShareListener() {
        /**
         * @descrption 分享成功的回调
         * @param platform 平台类型
         */
        @Override
        public void onResult(SHARE_MEDIA platform) {
            //分享成功
            ToastUtil.showShortToast(PostDetailsActivity.this, "分享成功");
        }

        /**
         * @descrption 分享失败的回调
         * @param platform 平台类型
         * @param t 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            //分享失败
            ToastUtil.showShortToast(PostDetailsActivity.this, "分享失败");
        }

        /**
         * @descrption 分享取消的回调
         * @param platform 平台类型
         */
        @Override
        public void onCancel(SHARE_MEDIA platform) {
            //分享取消
            ToastUtil.showShortToast(PostDetailsActivity.this, "分享取消");
        }
    };

    //分享
    private void share() {
        //分享跳转网页地址
        String shareUrl = "http://www.forum-app.example/app/wx_is.php?topic_id=" + forumId;
        //帖子未加载成功时没有可分享的内容
        if (postDetail == null || postDetail.getContent() == null) {
            // Sharing is refused until a post has loaded, since the text and title come from its
            // content.
            Toast.makeText(this, "没有数据！", Toast.LENGTH_SHORT).show();
            return;
        }
        //分享内容
        String shareDetail = postDetail.getContent().getForum_detial();

        // The shared image is always the app launcher icon, not a post picture.
        UMImage image = new UMImage(this, R.mipmap.ic_launcher);

        // The platforms offered in the share panel, in display order.
        SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{
                SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ,
                SHARE_MEDIA.QZONE, SHARE_MEDIA.DOUBAN, SHARE_MEDIA.EMAIL, SHARE_MEDIA.RENREN};

        //内容过长时截取到第一个句号
        if (shareDetail.length() > 50 && shareDetail.indexOf("。") >= 0)
            shareDetail = shareDetail.substring(0, shareDetail.indexOf("。"));
        //分享
        new ShareAction(this).setDisplayList(displaylist)
                .withText(shareDetail)
                .withTitle(postDetail.getContent().getForum_title())
                .withTargetUrl(shareUrl)
                .withMedia(image)
                .setListenerList(umShareListener)
                .open();
    }

    //播放语音
    private void playVoice() {
        // Voice paths are relative to the same server prefix as pictures. This assumes postDetail
        // is loaded, since the voice button is only made visible by initHeaderShow.
        String voiceUrl = "http://www.forum-app.example/app/" + postDetail.getContent().getVoiceUrl();

        //释放上一次播放用的播放器
        if (mediaPlayer != null) {
            // The previous player is released before a new one is made, so replaying never leaves
            // an old player holding resources.
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(voiceUrl);
            //异步准备，准备好后开始播放，不阻塞界面
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // Preparation runs in the background and the prepared listener starts playback, so the
            // UI thread does not wait on the network.
            mediaPlayer.prepareAsync();

            // The button is made unclickable while the clip plays, and the completion listener
            // below makes it clickable again.
            ivPostDetailsHeaderVoice.setClickable(false);
            ivPostDetailsHeaderVoice.setImageResource(R.drawable.voice_play_animation);
            animationDrawable = (AnimationDrawable) ivPostDetailsHeaderVoice.getDrawable();
            animationDrawable.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On completion the button becomes clickable again, the animation stops and the static
        // icon is restored.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ivPostDetailsHeaderVoice.setClickable(true);
                animationDrawable.stop();
                ivPostDetailsHeaderVoice.setImageResource(R.drawable.voice_play3);
            }
        });
    }

    //评论
    private void comment() {
        // Without a uid the user is offered the login screen, and a later login broadcast reloads
        // the post with the new uid.
        if (uid == null || "".equals(uid))//未登录提示登录
            new AlertDialog.Builder(PostDetailsActivity.this, 5)
                    .setTitle("您还没有登录")
                    .setMessage("立即登录？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //跳转登录界面
                            Intent intent = new Intent(PostDetailsActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        else {
            // PostCommentActivity receives the post id and uid; its success broadcast triggers the
            // reload in InnerReceiver.
            Intent intent = new Intent(this, PostCommentActivity.class);
            intent.putExtra("forum_id", forumId);
            intent.putExtra("uid", uid);
            startActivity(intent);
        }
    }

    //关注
    private void attention(final View v) {
        // Same login gate as comment(), but only the empty string counts as not logged in.
        if ("".equals(uid))//未登录提示登录
            new AlertDialog.Builder(PostDetailsActivity.this, 5)
                    .setTitle("您还没有登录")
                    .setMessage("立即登录？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //跳转登录界面
                            Intent intent = new Intent(PostDetailsActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }).setNegativeButton("取消", null).show();
        else {
            // GoodView shows a short floating icon over the tapped view when the server confirms
            // the change.
            final GoodView goodView = new GoodView(this);
            String url = "http://www.forum-app.example/app/forum.php?attention";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Math.max keeps the whole string when there is no "{". Such text then
                            // fails to parse and the JSONException is only logged, so no message
                            // is shown.
                            response = response.substring(Math.max(0, response.indexOf("{")));
                            try {
                                JSONObject json = new JSONObject(response);
                                String code = json.getString("code");
                                // A "yes" code means the post is now followed and "ok" means it is
                                // unfollowed; each one flips att so the next tap requests the
                                // opposite. Any other code is reported as a failure of the action
                                // att had requested.
                                if ("yes".equals(code)) {
                                    ivPostDetailsGuanzhu.setImageResource(R.mipmap.guanzhuhong);
                                    goodView.setImage(R.mipmap.guanzhuhong);
                                    goodView.show(v);
                                    att = "2";
                                    ToastUtil.showShortToast(PostDetailsActivity.this, "关注成功");
                                } else if ("ok".equals(code)) {
                                    ivPostDetailsGuanzhu.setImageResource(R.mipmap.guanzhu);
                                    goodView.setImage(R.mipmap.guanzhu);
                                    goodView.show(v);
                                    att = "1";
                                    ToastUtil.showShortToast(PostDetailsActivity.this, "取消关注成功");
                                } else if ("1".equals(att)) {
                                    ToastUtil.showShortToast(PostDetailsActivity.this, "关注失败！");
                                } else if ("2".equals(att)) {
                                    ToastUtil.showShortToast(PostDetailsActivity.this, "取消关注失败！");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The failure message names the action that was being requested, chosen by the
                    // att value that was sent.
                    if ("1".equals(att)) {
                        ToastUtil.showShortToast(PostDetailsActivity.this, "网络异常，关注失败！");
                    } else if ("2".equals(att)) {
                        ToastUtil.showShortToast(PostDetailsActivity.this, "网络异常，取消关注失败！");
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("forum_id", forumId);
                    params.put("uid", uid);
                    // att "1" asks the server to follow and "2" asks it to unfollow.
                    params.put("att", att);
                    return params;

                }
            };
            queue.add(stringRequest);
        }
    }

    //点赞
    private void good(final View v) {
        // Same login gate as attention().
        if ("".equals(uid)) {//判断是否登录
            new AlertDialog.Builder(PostDetailsActivity.this, 5)
                    .setTitle("您还没有登录")
                    .setMessage("立即登录？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //跳转登录界面
                            Intent intent = new Intent(PostDetailsActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }).setNegativeButton("取消", null).show();
        } else {
            //判断是否点赞过
            String click = postDetail.getClick();
            if ("no".equals(click)) {
                final GoodView goodView = new GoodView(this);
                String url = "http://www.forum-app.example/app/forum.php?click";
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                response = response.substring(Math.max(0, response.indexOf("{")));
                                try {
                                    JSONObject json = new JSONObject(response);
                                    String code = json.getString("code");
                                    if ("yes".equals(code)) {//点赞成功
                                        ivPostDetailsHeaderDianzan.setImageResource(R.mipmap.dianzanhong);
                                        // On success the animation shows a red "+1" at size 14
                                        // above the tapped view.
                                        goodView.setTextInfo("+1", Color.RED, 14);//点赞动画
                                        goodView.show(v);
                                        // The shown count is the loaded count plus one; for
                                        // example, 8 becomes 9. getClicknumber itself is not
                                        // changed.
                                        tvPostDetailsHeaderDianzan.setText(String.valueOf(postDetail.getClicknumber() + 1));//点赞数+1
                                        // Marking the post as liked locally makes a second tap
                                        // show the already-liked toast without another request.
                                        postDetail.setClick("yes");
                                    } else
                                        ToastUtil.showShortToast(PostDetailsActivity.this, "点赞失败！");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.showShortToast(PostDetailsActivity.this, "网络异常，点赞失败！");
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("forum_id", forumId);
                        params.put("uid", uid);
                        // Always sends click "1"; this screen has no unlike request.
                        params.put("click", "1");
                        return params;

                    }
                };
                queue.add(stringRequest);
            } else if ("yes".equals(click)) {
                ToastUtil.showShortToast(this, "您已经赞过啦~~~");
            }
        }
    }

    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        // The uid is re-read so a pull-down after logging in sends the current account.
        SharedPreferences userSP = getSharedPreferences("user_info", MODE_PRIVATE);
        SharedPreferences thirdSP = getSharedPreferences("third_login", MODE_PRIVATE);
        if (userSP.contains("uid")) {
            uid = userSP.getString("uid", "");
        } else if (thirdSP.contains("uid")) {
            uid = thirdSP.getString("uid", "");
        }
        //请求网络return json 数据用gson解析、填充
        String url = "http://www.forum-app.example/app/forum.php?ForumCon";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.contains("{")) {
                            mRefreshLayout.refreshFinish(1);//失败
                            Toast.makeText(PostDetailsActivity.this, "没有数据！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        response = response.substring(response.indexOf("{"));
                        Gson gson = new Gson();
                        postDetail = gson.fromJson(response, PostDetailEntity.class);
                        if (postDetail != null) {
                            //返回数据true
                            if ("ok".equals(postDetail.getCode())) {
                                //填充、刷新头布局内容
                                initHeaderShow();
                                //是否关注
                                if ("yes".equals(postDetail.getAtt())) {
                                    att = "2";//取消关注
                                } else if ("no".equals(postDetail.getAtt())) {
                                    att = "1";//关注
                                }
                                //重新添加头布局
                                if (lvPostDetailsComment.getHeaderViewsCount() == 0)
                                    lvPostDetailsComment.addHeaderView(headerView);
                                //重新添加脚布局
                                if (lvPostDetailsComment.getFooterViewsCount() == 0)
                                    lvPostDetailsComment.addFooterView(footerView);
                                //有评论（回复）启动ListView
                                if (postDetail.getReply() != null) {
                                    replys = postDetail.getReply();
                                    // Resets the paging offset to the size of this first page, as
                                    // initShow does.
                                    start = String.valueOf(postDetail.getReply().size());
                                    if (postDetail.getReply().size() < 10)
                                        tvPostDetailsFooter.setText("暂无更多评论");
                                    else
                                        tvPostDetailsFooter.setText("上拉加载更多评论");
                                    commentAdapter = new PostDetailsCommentAdapter(replys, PostDetailsActivity.this, queue);
                                    lvPostDetailsComment.setAdapter(commentAdapter);
                                } else {
                                    tvPostDetailsFooter.setText("暂无评论");
                                    lvPostDetailsComment.setAdapter(null);
                                }
                                // The refresh is reported as successful only for a parsed reply
                                // whose code is "ok"; every other path reports failure.
                                mRefreshLayout.refreshFinish(0);//成功
                            } else {
                                mRefreshLayout.refreshFinish(1);//失败
                                Toast.makeText(PostDetailsActivity.this, "没有数据！", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            mRefreshLayout.refreshFinish(1);//失败
                            Toast.makeText(PostDetailsActivity.this, "没有数据！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mRefreshLayout.refreshFinish(1);//失败
                Toast.makeText(PostDetailsActivity.this, "网络异常，加载数据失败！", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("forum_id", forumId);
                // A refresh always restarts from offset 0 with a page size of 10.
                params.put("start", "0");
                params.put("pagesize", "10");
                params.put("uid", uid);
                return params;

            }
        };
        queue.add(stringRequest);
    }

    @Override
    public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
        // The uid is re-read here as well, since the request sends it along with the page.
        SharedPreferences userSP = getSharedPreferences("user_info", MODE_PRIVATE);
        SharedPreferences thirdSP = getSharedPreferences("third_login", MODE_PRIVATE);
        if (userSP.contains("uid")) {
            uid = userSP.getString("uid", "");
        } else if (thirdSP.contains("uid")) {
            uid = thirdSP.getString("uid", "");
        }
        //请求网络return json 数据用gson解析、填充
        String url = "http://www.forum-app.example/app/forum.php?ForumCon";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.contains("{")) {
                            mRefreshLayout.loadmoreFinish(1);//失败
                            Toast.makeText(PostDetailsActivity.this, "没有数据！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        response = response.substring(response.indexOf("{"));
                        Gson gson = new Gson();
                        // A local variable is used here so the field postDetail, whose like flag
                        // and content the header actions rely on, is not replaced by a page that
                        // holds only comments.
                        PostDetailEntity postDetail = gson.fromJson(response, PostDetailEntity.class);
                        if (postDetail != null) {
                            //返回数据true
                            if ("ok".equals(postDetail.getCode())) {
                                //有评论（回复）
                                if (postDetail.getReply() != null) {
                                    //帖子原先没有评论时，先建立评论列表
                                    if (replys == null) {
                                        replys = new ArrayList<>();
                                        commentAdapter = new PostDetailsCommentAdapter(replys, PostDetailsActivity.this, queue);
                                        lvPostDetailsComment.setAdapter(commentAdapter);
                                    }
                                    // New comments are appended to the list the adapter already
                                    // holds.
                                    for (int i = 0; i < postDetail.getReply().size(); i++) {
                                        replys.add(postDetail.getReply().get(i));
                                    }
                                    // The offset grows by this page's size; for example, "10" plus
                                    // 5 new comments gives "15".
                                    start = String.valueOf(postDetail.getReply().size() + Integer.parseInt(start));
                                    // Later pages ask for 5 comments, so fewer than 5 means there
                                    // are no more.
                                    if (postDetail.getReply().size() < 5)
                                        tvPostDetailsFooter.setText("暂无更多评论");
                                    else
                                        tvPostDetailsFooter.setText("上拉加载更多评论");
                                    commentAdapter.notifyDataSetChanged();
                                    // Selecting the last adapter position scrolls the list to the
                                    // end of the loaded comments.
                                    lvPostDetailsComment.setSelection(commentAdapter.getCount());
                                } else {
                                    // A footer already showing "no comments" keeps that text;
                                    // otherwise it switches to "no more comments".
                                    if ("暂无评论".equals(tvPostDetailsFooter.getText().toString()))
                                        tvPostDetailsFooter.setText("暂无评论");
                                    else
                                        tvPostDetailsFooter.setText("暂无更多评论");
                                    Toast.makeText(PostDetailsActivity.this, "没有更多评论", Toast.LENGTH_SHORT).show();
                                }
                                // A valid reply counts as a successful load even when it carries
                                // no new comments.
                                mRefreshLayout.loadmoreFinish(0);//成功
                            } else {
                                mRefreshLayout.loadmoreFinish(1);//失败
                                Toast.makeText(PostDetailsActivity.this, "没有数据！", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            mRefreshLayout.loadmoreFinish(1);//失败
                            Toast.makeText(PostDetailsActivity.this, "没有数据！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mRefreshLayout.loadmoreFinish(1);//失败
                Toast.makeText(PostDetailsActivity.this, "网络异常，加载数据失败！", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("forum_id", forumId);
                // Continues from the number of comments already loaded, 5 at a time.
                params.put("start", start);
                params.put("pagesize", "5");
                params.put("uid", uid);
                return params;

            }
        };
        queue.add(stringRequest);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position indexes imageUrls, which was built in the same order as the
        // gallery's entities.
        Intent intent = new Intent(this, ShowImageActivity.class);
        intent.putStringArrayListExtra("imageUrls", imageUrls);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    //友盟分享结果回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the share library, which needs it to deliver share outcomes to
        // umShareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 广播接收器
     */
    private class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three actions call initShow, which re-reads the uid and reloads the post and its
            // first comment page.
            String action = intent.getAction();
            if ("jalnonia.action.COMMENT_SUCCESS".equals(action)) {
                //发布评论（回复）成功
                initShow();
                // After a posted comment, the list smooth-scrolls to position 1 once 500 ms have
                // passed; position 1 is the first row after the header at position 0.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lvPostDetailsComment.smoothScrollToPosition(1);
                    }
                }, 500);
            } else if ("jalnonia.action.THIRD_LOGIN_SUCCESS".equals(action)) {
                //第三方登录成功获取uid
                initShow();
            } else if ("jalnonia.action.LOGIN_SUCCESS".equals(action)) {
                //登录成功获取uid
                initShow();
            }
        }
    }
}
