/*
 * Shows a pageable list of hot forum posts fetched from one POST endpoint and opens a detail
 * screen for a tapped post. onCreate builds the Volley queue, binds the views, wires the listeners
 * and then loads the first page behind a progress dialog. Pull-down refresh fetches the first page
 * again and swaps in a new adapter. Pull-up load-more asks for 5 posts starting at the offset in
 * `start` and appends them to `postingList`. All three loaders share `postingList`, `adapter` and
 * `start`, and each cuts the reply at its first '{' before parsing it with Gson.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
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
import com.jalnonia.app.utils.ProgressDialogUtil;
import com.jalnonia.app.view.PullToRefreshLayout;
import com.jalnonia.app.view.pullableview.PullableListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotPostsActivity extends Activity implements PullToRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    private ImageButton ibHotPostsBack;
    private PullableListView lvHotPosts;
    private PullToRefreshLayout mPullToRefreshLayout;
    private RequestQueue queue;
    /**
     * Holds the list object returned by the entity's getList(), and that same reference is handed
     * to each new adapter. Load-more appends into it and then notifies the adapter. It stays null
     * until a first load succeeds.
     */
    private List<MedicineCommunityEntity.ListBean> postingList;
    /**
     * Offset sent with load-more, kept as the count of posts loaded so far. Initial load and
     * refresh reset it to the page size, and load-more adds the size of each appended page. For
     * example, a first page of 10 sets "10", then a load-more that returns 5 sets "15".
     */
    private String start = "0";
    private PostingListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_posts);
        // Created before initData, because that method queues its request here and every adapter
        // built later also receives this queue.
        queue = Volley.newRequestQueue(this);
        initViews();
        setListeners();
        // Runs last because its response handler writes to lvHotPosts, which initViews must have
        // bound already.
        initData();
    }

    /**
     * 初始化控件
     */
    private void initViews() {

        ibHotPostsBack = (ImageButton) findViewById(R.id.ib_hot_posts_back);
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout_hot_posts);
        lvHotPosts = (PullableListView) findViewById(R.id.lv_hot_posts);
    }

    /**
     * 设置监听器
     */
    private void setListeners() {

        ibHotPostsBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The activity itself handles both pull gestures through onRefresh and onLoadMore.
        mPullToRefreshLayout.setOnRefreshListener(this);

        lvHotPosts.setOnItemClickListener(this);
    }

    /**
     * 请求网络获取数据
     */
    private void initData() {

        String url = "http://www.clinicboard.example/app/forum.php?ForumList";
        ProgressDialogUtil.showDialog(this, "正在加载数据...");
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    /**
                     * 返回响应成功后回调
                     */
                    @Override
                    public void onResponse(String s) {
                        try {
                            // Drops any text before the first '{' so Gson sees only the JSON
                            // object. If there is no '{', indexOf gives -1, substring throws, and
                            // the catch below clears the list.
                            String response = s.substring(s.indexOf("{"));
                            Gson gson = new Gson();
                            MedicineCommunityEntity communityEntity = gson.fromJson(response, MedicineCommunityEntity.class);
                            if ("yes".equals(communityEntity.getCode())) {
                                // postingList ends up as the list from getList(), not this empty
                                // ArrayList. If getList() returns null, the size() call below
                                // throws and the catch clears the adapter.
                                postingList = new ArrayList<MedicineCommunityEntity.ListBean>();
                                postingList = communityEntity.getList();
                                start = String.valueOf(postingList.size());
                                adapter = new PostingListAdapter(postingList, HotPostsActivity.this, queue);
                                lvHotPosts.setAdapter(adapter);
                            } else {
                                Toast.makeText(HotPostsActivity.this, "数据加载失败！", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On any parse or null failure the list shows no adapter at all.
                            lvHotPosts.setAdapter(null);
                        }
                        // Sits outside the try so the dialog also closes after a caught exception.
                        // The error listener closes it for network failures.
                        ProgressDialogUtil.dismissDialog();
                    }
                }, new Response.ErrorListener() {

            /**
             * 返回响应失败后进行特定操作
             */
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(HotPostsActivity.this, "网络异常，获取数据失败！", Toast.LENGTH_SHORT).show();
                ProgressDialogUtil.dismissDialog();
            }
        }) {
            /**
             * POST请求提交数据
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // First-page parameters: offset "0" and size "10". The empty cat_id and tpno "1"
                // are the same in all three requests.
                params.put("cat_id", "");
                params.put("tpno", "1");
                params.put("start", "0");
                params.put("startsize", "10");
                return params;
            }
        };
        queue.add(request);
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        // Refresh always requests offset 0 again, so it replaces the loaded posts rather than
        // merging with them. Unlike initData, it shows no dialog, because the pull layout shows
        // its own state. That state is closed with refreshFinish(0) on the success path and
        // refreshFinish(1) on each failure path.
        String url = "http://www.clinicboard.example/app/forum.php?ForumList";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    /**
                     * 返回响应成功后回调
                     */
                    @Override
                    public void onResponse(String s) {
                        try {
                            String response = s.substring(s.indexOf("{"));
                            Gson gson = new Gson();
                            MedicineCommunityEntity communityEntity = gson.fromJson(response, MedicineCommunityEntity.class);
                            if ("yes".equals(communityEntity.getCode())) {
                                postingList = communityEntity.getList();
                                adapter = new PostingListAdapter(postingList, HotPostsActivity.this, queue);
                                lvHotPosts.setAdapter(adapter);
                                mPullToRefreshLayout.refreshFinish(0);
                                // Resetting `start` to the refreshed page size makes the next
                                // load-more continue right after the refreshed page.
                                start = String.valueOf(postingList.size());
                            } else {
                                mPullToRefreshLayout.refreshFinish(1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Keeps the previous adapter when a list had already been loaded, so a
                            // failed refresh leaves earlier posts visible.
                            lvHotPosts.setAdapter(postingList == null ? null : adapter);
                            Toast.makeText(HotPostsActivity.this, "刷新失败！", Toast.LENGTH_SHORT).show();
                            mPullToRefreshLayout.refreshFinish(1);
                        }
                    }
                }, new Response.ErrorListener() {

            /**
             * 返回响应失败后进行特定操作
             */
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(HotPostsActivity.this, "网络异常，获取数据失败！", Toast.LENGTH_SHORT).show();
                mPullToRefreshLayout.refreshFinish(1);
            }
        }) {
            /**
             * POST请求提交数据
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("cat_id", "");
                params.put("tpno", "1");
                params.put("start", "0");
                params.put("startsize", "10");
                return params;
            }
        };
        queue.add(request);
    }

    /**
     * 上拉加载更多
     */
    @Override
    public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
        String url = "http://www.clinicboard.example/app/forum.php?ForumList";
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    /**
                     * 返回响应成功后回调
                     */
                    @Override
                    public void onResponse(String s) {
                        try {
                            String response = s.substring(s.indexOf("{"));
                            Gson gson = new Gson();
                            MedicineCommunityEntity communityEntity = gson.fromJson(response, MedicineCommunityEntity.class);
                            if ("yes".equals(communityEntity.getCode())) {
                                // A null list with code "yes" means the server has nothing more.
                                // The toast is shown, but the load still finishes with 0.
                                if (communityEntity.getList() == null) {
                                    Toast.makeText(HotPostsActivity.this, "没有更多数据！", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Appends into the shared list and then notifies the adapter.
                                    // If no first page ever loaded, postingList is null, add
                                    // throws, and the catch clears the adapter and finishes with
                                    // 1.
                                    for (int i = 0; i < communityEntity.getList().size(); i++) {
                                        postingList.add(communityEntity.getList().get(i));
                                    }
                                    adapter.notifyDataSetChanged();
                                    // Advances the offset by this page's size. For example, "10"
                                    // plus 5 new posts gives "15".
                                    start = String.valueOf(communityEntity.getList().size()
                                            + Integer.parseInt(start));
                                }
                                mPullToRefreshLayout.loadmoreFinish(0);
                            } else {
                                mPullToRefreshLayout.loadmoreFinish(1);
                                Toast.makeText(HotPostsActivity.this, "加载失败！", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            lvHotPosts.setAdapter(postingList == null ? null : adapter);
                            Toast.makeText(HotPostsActivity.this, "加载失败！", Toast.LENGTH_SHORT).show();
                            mPullToRefreshLayout.loadmoreFinish(1);
                        }
                    }
                }, new Response.ErrorListener() {

            /**
             * 返回响应失败后进行特定操作
             */
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(HotPostsActivity.this, "网络异常，获取数据失败！", Toast.LENGTH_SHORT).show();
                mPullToRefreshLayout.loadmoreFinish(1);
            }
        }) {
            /**
             * 提交请求参数
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("cat_id", "");
                params.put("tpno", "1");
                // Volley calls getParams when it builds the request body, so this sends the value
                // of `start` at that moment. Load-more asks for pages of 5, while the other two
                // loaders ask for 10.
                params.put("start", start);
                params.put("startsize", "5");
                return params;
            }
        };
        queue.add(request);
    }

    /**
     * 设置子项单击后事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the post from the adapter through the parent view. A postags value of "4" opens
        // the vote screen and any other value opens the post screen; both receive forum_id.
        MedicineCommunityEntity.ListBean post = (MedicineCommunityEntity.ListBean) parent.getItemAtPosition(position);
        String forumId = post.getForum_id();
        if ("4".equals(post.getPostags())) {
            Intent intent = new Intent(this, VoteDetailsActivity.class);
            intent.putExtra("forum_id", forumId);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, PostDetailsActivity.class);
            intent.putExtra("forum_id", forumId);
            startActivity(intent);
        }
    }
}
