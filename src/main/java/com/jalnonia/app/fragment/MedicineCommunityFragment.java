/*
 * Shows a forum post list inside a left sliding menu, whose buttons pick a category, and lets a
 * logged-in user open a post-type box to start a new post. Every list fetch is a Volley form POST
 * to the same forum endpoint. Its reply is cut from the first "{" and parsed by Gson into
 * MedicineCommunityEntity, and a "yes" code replaces or extends postingList. The fields catId and
 * start are shared state: catId picks the category for every later refresh and load, and start
 * counts the posts already shown so load-more can page on from there. A broadcast receiver and an
 * activity result both reload the list after a new post.
 */
package com.jalnonia.app.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.adapter.PostingListAdapter;
import com.jalnonia.app.entity.MedicineCommunityEntity;
import com.jalnonia.app.ui.LoginActivity;
import com.jalnonia.app.ui.PostDetailsActivity;
import com.jalnonia.app.ui.PostingNormalActivity;
import com.jalnonia.app.ui.PostingVoteActivity;
import com.jalnonia.app.ui.VoteDetailsActivity;
import com.jalnonia.app.utils.Consts;
import com.jalnonia.app.utils.FragmentUtil;
import com.jalnonia.app.utils.ScreenUtil;
import com.jalnonia.app.view.PullToRefreshLayout;
import com.jalnonia.app.view.pullableview.PullableListView;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own listener for clicks, pull-to-refresh, list item taps and list scrolling, so
 * one instance handles every event wired in setListeners.
 */
public class MedicineCommunityFragment extends Fragment implements View.OnClickListener,
        PullToRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, Consts {
    //Fragment视图
    private View mainContainer;  //fragment主界面
    /**
     * Holds the fragment layout's SlidingMenu; its content is mainContainer and its menu is the
     * left-menu layout, and the list and menu buttons are looked up through it.
     */
    private SlidingMenu smMedicineCommunity;  //滚动菜单
    private ImageButton ibMedicineCommunityShowMenu;  //显示左侧滚动菜单
    private ImageButton ibMedicineCommunityPosting;  //发布帖子按钮

    private LinearLayout llMedicineCommunityPost;  //帖子类型框
    /**
     * Mirrors whether llMedicineCommunityPost is visible; togglePostMenu reads it to choose
     * between showing and hiding, so every path that hides the box also resets it to false.
     */
    private boolean isPostMenuOpen = false;  //帖子类型选择框是否打开
    private ImageButton ibMedicineCommunityPostShare;  //原创分享
    private ImageButton ibMedicineCommunityPostDiscuss;  //讨论
    private ImageButton ibMedicineCommunityPostVote;  //投票
    private ImageButton ibMedicineCommunityPostOther;  //其它类型帖子

    private PullableListView lvPostingList;  //帖子列表
    private PullToRefreshLayout mRefreshLayout;  //下拉刷新和上拉加载更多的View
    /**
     * Backs the adapter; load appends to this same list and calls notifyDataSetChanged, while the
     * other fetches replace it and build a new adapter.
     */
    private List<MedicineCommunityEntity.ListBean> postingList;  //帖子列表的数据
    private PostingListAdapter adapter;  //帖子列表的适配器

    private ImageButton ibLeftMenuAll;  //左侧菜单的全部按钮
    private ImageButton ibLeftMunuYingxiang;  //影像科按钮（只显示影像科帖）
    private ImageButton ibLeftMenuGuke;  //骨科按钮
    private ImageButton ibLeftMenuErke;  //儿科按钮
    private ImageButton ibLeftMenuShennei;  //神经科按钮
    private ImageButton ibLeftMenuShenwai;  //神外按钮

    /**
     * Created and registered at most once because of the null check in onCreateView, so a
     * recreated view does not register a second receiver.
     */
    private BroadcastReceiver receiver;  //发帖成功广播接收器

    //网络
    private RequestQueue queue;

    //全局变量
    private String catId = "";  //传给Volley的请求参数
    /**
     * Offset of the next load-more page, kept as a string because it goes straight into the form
     * parameters; after a first page of 10 posts it is "10", and a load that returns 5 more makes
     * it "15".
     */
    private String start = "0";  //传给Volley的请求参数

    //Activity请求码
    private static final int RESULT_POSTING_NORMAL = 3;  //PostingNormalActivity

    /**
     * Builds the view, wires listeners and starts the first fetch; because the queue and receiver
     * are null-checked, a view recreated on the same fragment instance reuses both instead of
     * making new ones.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // view is the fragment's own layout holding the SlidingMenu, while mainContainer is
        // inflated with no parent because SlidingMenu.setContent attaches it later in initViews.
        View view = inflater.inflate(R.layout.fragment_medicine_community, container, false);
        //加载滚动菜单的主内容布局
        mainContainer = inflater.inflate(R.layout.medicine_community_posting_list, null);
        //实例化网络请求队列，整个Fragment共用一个
        if (queue == null) {
            // The same queue is handed to every PostingListAdapter built below and is passed to
            // FragmentUtil.stopQueue in onDestroy.
            queue = Volley.newRequestQueue(getActivity());
        }
        //初始化布局
        initViews(view);
        //设置点击事件
        setListeners();
        //初始化帖子列表数据
        initData();
        //注册发帖成功广播接收器
        // The receiver is registered on the first onCreateView and unregistered only in onDestroy.
        if (receiver == null) {
            receiver = new InnerReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("jalnonia.action.POST_SUCCESS");
            // Registered on the activity rather than tied to the fragment's view, so a
            // POST_SUCCESS broadcast received while the fragment is hidden still reloads the list.
            getActivity().registerReceiver(receiver, filter);
        }
        return view;
    }

    //卸载广播接收器
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the activity-level registration made in onCreateView so the receiver no longer
        // calls initData once the fragment is destroyed.
        getActivity().unregisterReceiver(receiver);
        FragmentUtil.stopQueue(queue);
    }

    /**
     *用于show和hide切换fragment时使fragment的监听和变量状态正确，防止二次出现UI混乱，
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden){ //此时调用的是hide，fragment将被隐藏掉
            //隐藏帖子类型框
            if (isPostMenuOpen) {
                // Closing the post-type box on hide keeps isPostMenuOpen in step with the view, so
                // the next tap on the post button opens the box instead of closing an invisible
                // one.
                llMedicineCommunityPost.setVisibility(View.GONE);
                llMedicineCommunityPost.setAnimation(AnimationUtils.makeOutAnimation(getActivity(), true));
                isPostMenuOpen = false;
            }
        } else {  //此时调用的是show，页面重新显示
            //初始化帖子列表数据
            initData();
        }
    }

    //初始化布局
    private void initViews(View view) {
        //为后面创建的滚动菜单找到View，在view中寻找
        smMedicineCommunity = (SlidingMenu) view.findViewById(R.id.sm_medicine_community);
        //显示左侧滚动菜单
        ibMedicineCommunityShowMenu = (ImageButton) view.findViewById(R.id.ib_medicine_community_show_menu);
        //发布帖子按钮
        ibMedicineCommunityPosting = (ImageButton) view.findViewById(R.id.ib_medicine_community_posting);
        //帖子类型框
        llMedicineCommunityPost = (LinearLayout) view.findViewById(R.id.ll_medicine_community_post);
        //设置帖子类型选择框的4个子按钮
        ibMedicineCommunityPostShare = (ImageButton) view.findViewById(R.id.ib_medicine_community_post_share);
        ibMedicineCommunityPostDiscuss = (ImageButton) view.findViewById(R.id.ib_medicine_community_post_discuss);
        ibMedicineCommunityPostVote = (ImageButton) view.findViewById(R.id.ib_medicine_community_post_vote);
        ibMedicineCommunityPostOther = (ImageButton) view.findViewById(R.id.ib_medicine_community_post_other);
        //动态添加滚动菜单的内容
        smMedicineCommunity.setContent(mainContainer);
        //设置属性
        smMedicineCommunity.setMode(SlidingMenu.LEFT);  //菜单在左侧
        // TOUCHMODE_FULLSCREEN lets a swipe anywhere over the content area drag the menu open.
        smMedicineCommunity.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);  //设置哪部分布局允许滑动
        //设置滚动菜单的宽度为屏幕宽度的1/5
        int width = ScreenUtil.getScreenWidth(getActivity());
        // With a 1080-pixel-wide screen the menu is 216 pixels wide; integer division drops any
        // remainder.
        smMedicineCommunity.setBehindWidth(width/5);
        smMedicineCommunity.setFadeDegree(0.35f);  //设置渐变程度
        // setContent and setMenu must run before the lookups below, because the list, refresh
        // layout and left-menu buttons live in those two layouts, not in the fragment layout, so
        // findViewById would return null without them.
        smMedicineCommunity.setMenu(R.layout.medicine_community_left_menu);
        //在滚动菜单的View内寻找控件
        mRefreshLayout = (PullToRefreshLayout) smMedicineCommunity.findViewById(R.id.pullToRefreshLayout_community);
        lvPostingList = (PullableListView) smMedicineCommunity.findViewById(R.id.lv_community_posting_list);
        ibLeftMenuAll = (ImageButton) smMedicineCommunity.findViewById(R.id.ib_left_menu_all);
        ibLeftMunuYingxiang = (ImageButton) smMedicineCommunity.findViewById(R.id.ib_left_menu_yingxiang);
        ibLeftMenuGuke = (ImageButton) smMedicineCommunity.findViewById(R.id.ib_left_menu_guke);
        ibLeftMenuErke = (ImageButton) smMedicineCommunity.findViewById(R.id.ib_left_menu_erke);
        ibLeftMenuShennei = (ImageButton) smMedicineCommunity.findViewById(R.id.ib_left_menu_shennei);
        ibLeftMenuShenwai = (ImageButton) smMedicineCommunity.findViewById(R.id.ib_left_menu_shenwai);
    }

    //设置点击事件
    private void setListeners() {
        // Must run after initViews, since every target field is assigned there; each listener is
        // this fragment, and onClick tells the buttons apart by view id.
        ibMedicineCommunityShowMenu.setOnClickListener(this);
        mRefreshLayout.setOnRefreshListener(this);
        ibLeftMenuAll.setOnClickListener(this);
        ibLeftMunuYingxiang.setOnClickListener(this);
        ibLeftMenuGuke.setOnClickListener(this);
        ibLeftMenuErke.setOnClickListener(this);
        ibLeftMenuShennei.setOnClickListener(this);
        ibLeftMenuShenwai.setOnClickListener(this);
        lvPostingList.setOnItemClickListener(this);
        ibMedicineCommunityPosting.setOnClickListener(this);
        lvPostingList.setOnScrollListener(this);
        ibMedicineCommunityPostShare.setOnClickListener(this);
        ibMedicineCommunityPostDiscuss.setOnClickListener(this);
        ibMedicineCommunityPostVote.setOnClickListener(this);
        ibMedicineCommunityPostOther.setOnClickListener(this);
    }

    //初始化帖子列表数据（按当前选中的分类）
    private void initData() {
        // Reads the catId field when Volley builds the body and sends tpno, unlike
        // initData(String), which omits tpno; both ask for the first 10 posts from offset 0.
        String url = "http://www.forum-host.example/app/forum.php?ForumList";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // If the reply contains no "{", indexOf gives -1 and substring throws, which lands
                // in the catch below and clears the list.
                try {
                    //返回的数据在json前可能有其它字符，所以此处截取{之后的字符串
                    String response = s.substring(s.indexOf("{"));
                    //解析json
                    Gson gson = new Gson();
                    MedicineCommunityEntity communityEntity = gson.fromJson(response, MedicineCommunityEntity.class);
                    if ("yes".equals(communityEntity.getCode())) {
                        //将帖子列表数据转换成实体对象的集合，给数据列表posingList
                        postingList = new ArrayList<MedicineCommunityEntity.ListBean>();
                        // The empty ArrayList is replaced at once by the list Gson built; if that
                        // list is null, size() throws and the catch clears the adapter.
                        postingList = communityEntity.getList();
                        // Resetting start to the new list length makes the next load-more continue
                        // right after the posts now shown, for example "10" after a full first
                        // page.
                        start = String.valueOf(postingList.size());
                        //适配器
                        adapter = new PostingListAdapter(postingList, getActivity(), queue);
                        //给ListView设置适配器，绑定数据列表
                        lvPostingList.setAdapter(adapter);
                    } else {
                        Toast.makeText(getActivity(), "数据加载失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parse or data failure empties the ListView by removing its adapter,
                    // while postingList and start keep their previous values.
                    lvPostingList.setAdapter(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network error only shows a toast; the list on screen stays as it was.
                Toast.makeText(getActivity(), "网络异常，获取数据失败！", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("cat_id", catId);
                params.put("tpno", "1");
                params.put("start", "0");
                params.put("startsize", "10");
                return params;
            }
        };
        // Volley delivers both listeners above on the main thread, so they can update the views
        // directly.
        queue.add(request);
    }

    /**
     * Dispatches by view id; postags is assigned only in the four post-type cases.
     */
    @Override
    public void onClick(View v) {
        String postags;  //帖子类型
        switch (v.getId()) {
            //显示菜单
            case R.id.ib_medicine_community_show_menu:
                // toggle both opens and closes the left menu; the post-type box is closed at the
                // same time so the two never show together.
                smMedicineCommunity.toggle();
                if (isPostMenuOpen) {
                    llMedicineCommunityPost.setVisibility(View.GONE);
                    llMedicineCommunityPost.setAnimation(AnimationUtils.makeOutAnimation(getActivity(), true));
                    isPostMenuOpen = false;
                }
                break;
            //发帖按钮
            case R.id.ib_medicine_community_posting:
                togglePostMenu();
                break;
            //发表原创帖
            case R.id.ib_medicine_community_post_share:
                // The postags value chosen here goes to postForum, which sends "3" to the vote
                // editor and passes every other value to the normal editor as an extra.
                postags = "1";
                postForum(postags);
                break;
            //发表讨论帖
            case R.id.ib_medicine_community_post_discuss:
                postags = "2";
                postForum(postags);
                break;
            //发表投票帖
            case R.id.ib_medicine_community_post_vote:
                postags = "3";
                postForum(postags);
                break;
            //发表其它帖
            case R.id.ib_medicine_community_post_other:
                postags = "0";
                postForum(postags);
                break;
            //左侧菜单：全部按钮
            case R.id.ib_left_menu_all:
                // Each menu button stores its category in the catId field before fetching, so
                // later pull-to-refresh, load-more and post-result refreshes stay in the same
                // category.
                catId = "";
                initData(catId);
                break;
            //左侧菜单：影像科按钮
            case R.id.ib_left_menu_yingxiang:
                catId = "348";
                initData(catId);
                break;
            //左侧菜单：骨科按钮
            case R.id.ib_left_menu_guke:
                catId = "350";
                initData(catId);
                break;
            //左侧菜单：儿科按钮
            case R.id.ib_left_menu_erke:
                catId = "347";
                initData(catId);
                break;
            //左侧菜单：神经科按钮
            case R.id.ib_left_menu_shennei:
                catId = "349";
                initData(catId);
                break;
            //左侧菜单：神外按钮
            case R.id.ib_left_menu_shenwai:
                catId = "345";
                initData(catId);
                break;
        }
    }

    //跳转到发帖界面
    private void postForum(String postags) {
        // Only the normal editor is started for a result, with request code RESULT_POSTING_NORMAL,
        // so onActivityResult can refresh the list; the vote editor is started without one.
        if ("3".equals(postags)) {
            Intent intent = new Intent(getActivity(), PostingVoteActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), PostingNormalActivity.class);
            intent.putExtra("postags", postags);
            startActivityForResult(intent, RESULT_POSTING_NORMAL);
        }
        //隐藏帖子类型框
        AlphaAnimation disappearAnimation = new AlphaAnimation(1.0f, 0.0f);
        disappearAnimation.setDuration(500);
        llMedicineCommunityPost.setAnimation(disappearAnimation);
        llMedicineCommunityPost.setVisibility(View.GONE);
        isPostMenuOpen = false;
    }

    //当点击发帖按钮时触发
    private void togglePostMenu() {
        //判断是否已经登录
        String uid = null;
        //user_info和third_login是首选项文件的名称。Context.MODE_PRIVATE表示私有模式
        SharedPreferences userInfo = getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // A uid in user_info wins over one in third_login; if neither file has the key, uid stays
        // null and the login dialog appears instead of the box.
        SharedPreferences thirdLogin = getActivity().getSharedPreferences("third_login", Context.MODE_PRIVATE);
        //如果用了登录功能，才会存储uid
        if (userInfo.contains("uid")) {
            uid = userInfo.getString("uid", null);
        } else if (thirdLogin.contains("uid")) {
            uid = thirdLogin.getString("uid", null);
        }
        if (uid == null) {  //还没登录，弹出对话框，询问用户是否要登陆
            // Confirming opens LoginActivity; the box is not opened afterward, so the user has to
            // tap the post button again once logged in.
            new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("您还没有登录")
                    .setMessage("立即登录？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        } else {  //已经登录
            //隐藏或显示左侧菜单
            if (smMedicineCommunity.isMenuShowing()) {
                // Closing the left menu first keeps the sliding menu and the post-type box from
                // being open at the same time.
                smMedicineCommunity.toggle();
            }
            //显示或隐藏帖子类型框
            if (isPostMenuOpen) {
                llMedicineCommunityPost.setVisibility(View.GONE);
                llMedicineCommunityPost.setAnimation(AnimationUtils.makeOutAnimation(getActivity(), true));
                isPostMenuOpen = false;
            } else {
                // Showing slides the box in and hiding slides it out, and the flag flips to match
                // in both branches.
                llMedicineCommunityPost.setVisibility(View.VISIBLE);
                llMedicineCommunityPost.setAnimation(AnimationUtils.makeInAnimation(getActivity(), true));
                isPostMenuOpen = true;
            }
        }
    }

    //初始化菜单列表数据，传入catId后获取帖子列表
    private void initData(final String catId) {
        // Uses the parameter, not the field, for cat_id and sends no tpno; otherwise its reply
        // handling matches initData().
        String url = "http://www.forum-host.example/app/forum.php?ForumList";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    //返回的数据在json前可能有其它字符，所以此处截取{之后的字符串
                    String response = s.substring(s.indexOf("{"));
                    //解析json
                    Gson gson = new Gson();
                    MedicineCommunityEntity communityEntity = gson.fromJson(response, MedicineCommunityEntity.class);
                    if ("yes".equals(communityEntity.getCode())) {
                        //将帖子列表数据转换成实体对象的集合，给数据列表postingList
                        postingList = new ArrayList<MedicineCommunityEntity.ListBean>();
                        postingList = communityEntity.getList();
                        // As in initData(), start is reset so load-more pages on after this
                        // category's first page.
                        start = String.valueOf(postingList.size());
                        //适配器
                        adapter = new PostingListAdapter(postingList, getActivity(), queue);
                        //给ListView设置适配器，绑定数据列表
                        lvPostingList.setAdapter(adapter);
                    } else {
                        Toast.makeText(getActivity(), "数据加载失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    lvPostingList.setAdapter(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getActivity(), "网络异常，获取数据失败！", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("cat_id", catId);
                params.put("start", "0");
                params.put("startsize", "10");
                return params;
            }
        };
        queue.add(request);
    }

    //当顶部刷新时调用
    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        // Reads the catId field at the time of the pull, so the refresh stays in whichever
        // category the left menu last chose.
        refresh(catId);
    }

    //当底部上拉加载更多时调用
    @Override
    public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
        // Pages within the current catId, starting at the offset held in start.
        load(catId);
    }

    //传入catId后，顶部刷新
    public void refresh(final String catId) {
        // Re-requests the first 10 posts and ends the header's refresh state in every branch:
        // SUCCEED on a "yes" reply or a parse failure, FAIL on another code or a network error.
        String url = "http://www.forum-host.example/app/forum.php?ForumList";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    //返回的数据在json前可能有其它字符，所以此处截取{之后的字符串
                    String response = s.substring(s.indexOf("{"));
                    //解析json
                    Gson gson = new Gson();
                    MedicineCommunityEntity communityEntity = gson.fromJson(response, MedicineCommunityEntity.class);
                    if ("yes".equals(communityEntity.getCode())) {
                        //将帖子列表数据转换成实体对象的集合，给数据列表postingList
                        postingList = communityEntity.getList();
                        // A new adapter is built over the replaced list, and start is set only
                        // after refreshFinish, from the new list's size.
                        adapter = new PostingListAdapter(postingList, getActivity(), queue);
                        //给ListView设置适配器，绑定数据列表
                        lvPostingList.setAdapter(adapter);
                        mRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                        start = String.valueOf(postingList.size());
                    } else {
                        mRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    lvPostingList.setAdapter(null);
                    // When parsing fails, the list is cleared first and the refresh still ends
                    // with SUCCEED.
                    mRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getActivity(), "网络异常，获取数据失败！", Toast.LENGTH_SHORT).show();
                mRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("cat_id", catId);
                params.put("tpno", "1");
                params.put("start", "0");
                params.put("startsize", "10");
                return params;
            }
        };
        queue.add(request);
    }

    //底部上拉加载更多
    private void load(final String catId) {
        // Asks for 5 posts from offset start, appends them to the existing postingList and
        // advances start by the number received.
        String url = "http://www.forum-host.example/app/forum.php?ForumList";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    //返回的数据在json前可能有其它字符，所以此处截取{之后的字符串
                    String response = s.substring(s.indexOf("{"));
                    //解析json
                    Gson gson = new Gson();
                    MedicineCommunityEntity communityEntity = gson.fromJson(response, MedicineCommunityEntity.class);
                    if ("yes".equals(communityEntity.getCode())) {
                        // A "yes" reply without a list means nothing remains; start is left
                        // unchanged and the footer still ends with SUCCEED.
                        if (communityEntity.getList() == null) {  //没有更多数据
                            Toast.makeText(getActivity(), "没有更多数据！", Toast.LENGTH_SHORT).show();
                        } else {
                            //将新请求到的帖子列表数据追加到数据列表postingList
                            for (int i = 0; i < communityEntity.getList().size(); i++) {
                                // Appending in place keeps the adapter built by the last full
                                // fetch, so notifyDataSetChanged is enough and no new adapter is
                                // set.
                                postingList.add(communityEntity.getList().get(i));
                            }
                            //-----------通知adapter刷新----------
                            adapter.notifyDataSetChanged();
                            // Worked example: start "10" and 5 posts received gives 5 + 10 = 15,
                            // so the next request begins at offset "15".
                            start = String.valueOf(communityEntity.getList().size() + Integer.parseInt(start));

                        }
                        mRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                    } else {
                        mRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                        Toast.makeText(getActivity(), "加载失败！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure clears the whole list, not only the new page, but
                    // postingList and start are kept.
                    lvPostingList.setAdapter(null);
                    mRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getActivity(), "网络异常，获取数据失败！", Toast.LENGTH_SHORT).show();
                mRefreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("cat_id", catId);
                params.put("tpno", "1");
                // start is read when Volley asks for the body, so it carries whatever value the
                // field holds at sending time.
                params.put("start", start);
                params.put("startsize", "5");
                return params;
            }
        };
        queue.add(request);
    }

    //当点击帖子列表项时触发
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //获取被点击的帖子
        MedicineCommunityEntity.ListBean post = (MedicineCommunityEntity.ListBean) parent.getItemAtPosition(position);
        // The clicked entry is taken from the adapter through getItemAtPosition, and its forum_id
        // is the only extra passed on.
        String forumId = post.getForum_id();
        // A post whose postags is "4" opens VoteDetailsActivity; every other value opens
        // PostDetailsActivity.
        if("4".equals(post.getPostags())) {  //投票帖子
            Intent intent = new Intent(getActivity(), VoteDetailsActivity.class);
            intent.putExtra("forum_id", forumId);
            startActivity(intent);
        } else {  //普通帖子
            Intent intent = new Intent(getActivity(), PostDetailsActivity.class);
            intent.putExtra("forum_id", forumId);
            startActivity(intent);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //帖子类型框消失的动画
        AlphaAnimation disappearAnimation = new AlphaAnimation(1.0f, 0.0f);
        // The fade is built on every scroll-state change but used only when a touch scroll starts
        // while the box is open.
        disappearAnimation.setDuration(500);
        //当用户开始触摸滚动时
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            //隐藏帖子类型框
            if (isPostMenuOpen) {
                // Starting a finger drag on the list closes the post-type box and clears its flag;
                // flings and idle states leave it alone.
                llMedicineCommunityPost.setVisibility(View.GONE);
                llMedicineCommunityPost.setAnimation(disappearAnimation);
                isPostMenuOpen = false;
            }
        }
    }

    /**
     * Left empty; it exists only because OnScrollListener requires it.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    //startActivityForResult()方法启动Activity时，当要启动的Activity关闭时调用此方法
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_POSTING_NORMAL is handled: a RESULT_OK from the normal editor refreshes the
        // current catId, and any other request code or result is ignored.
        switch (requestCode) {
            case RESULT_POSTING_NORMAL:
                if (resultCode == FragmentActivity.RESULT_OK) {
                    //重新初始化帖子，但帖子类型按照现在左侧菜单选中的帖子类型
                    refresh(catId);
                }
                break;
            default:
                break;
        }
    }

    //处理发帖成功时的内部事件，为了动态注册广播接收器
    private class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the POST_SUCCESS action reloads; initData() then reads the current catId field,
            // so the list stays in the chosen category.
            if ("jalnonia.action.POST_SUCCESS".equals(action)) {
                initData();
            }
        }
    }
}
