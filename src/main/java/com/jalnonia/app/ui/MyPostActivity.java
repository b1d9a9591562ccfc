/*
 * Shows the posts published by the user whose id arrives in the "uid" intent extra, loaded page by
 * page from the forum endpoint with Volley POST requests. The first load, a pull-down refresh and
 * a pull-up load-more all post the uid, a "start" offset and a page size of 5, then parse the
 * reply with Gson into MyPostEntity. The post list, its adapter and the "start" offset are shared
 * by all callbacks: refresh replaces them, load-more appends to them, and deletion removes from
 * them. A long press asks for confirmation before a delete request, and a tap opens one of two
 * detail screens depending on the post's tag.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.adapter.MyPostAdapter;
import com.jalnonia.app.entity.MyPostEntity;
import com.jalnonia.app.utils.ProgressDialogUtil;
import com.jalnonia.app.utils.ToastUtil;
import com.jalnonia.app.view.PullToRefreshLayout;
import com.jalnonia.app.view.pullableview.PullableListView;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我发表的帖子列表界面
 */
public class MyPostActivity extends Activity implements View.OnClickListener, AdapterView.OnItemLongClickListener, PullToRefreshLayout.OnRefreshListener,AdapterView.OnItemClickListener {
    private ImageButton ibMyPostBack;
    private PullableListView lvMyPost;
    private PullToRefreshLayout mpullRefreshLayout;

    /**
     * The same list instance is handed to MyPostAdapter, so appending or removing here and then
     * calling notifyDataSetChanged updates the visible rows; it stays null until a first load
     * returns posts.
     */
    private List<MyPostEntity.AttlistBean> postList;
    private MyPostAdapter myPostAdapter;
    /**
     * start is the next page offset kept as a string, because it is posted as a form value; it is
     * set to the number of posts held after each load or delete.
     */
    private String uid, start;

    /**
     * One queue serves every request on this screen and is also passed to the adapter.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_post);
        queue = Volley.newRequestQueue(MyPostActivity.this);
        // If the extra is missing or empty, initData, onRefresh and onLoadMore send nothing, and
        // the list stays empty.
        uid = getIntent().getStringExtra("uid");
        // Views must be looked up before setListeners attaches to them and before initData sets an
        // adapter on the list.
        initViews();
        setListeners();
        initData();

    }

    private void initViews() {
        ibMyPostBack = (ImageButton) findViewById(R.id.ib_my_post_back);
        lvMyPost = (PullableListView) findViewById(R.id.lv_my_post);
        mpullRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout_my_post);
    }

    private void setListeners() {
        ibMyPostBack.setOnClickListener(this);
        lvMyPost.setOnItemLongClickListener(this);
        lvMyPost.setOnItemClickListener(this);
        mpullRefreshLayout.setOnRefreshListener(this);
    }

    private void initData() {
        if (uid != null && !"".equals(uid)) {
            String url = "http://www.clinicapp.example/app/forum.php?Myforum";
            ProgressDialogUtil.showDialog(MyPostActivity.this, "正在加载数据...");
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // A reply without '{' cannot hold the JSON object, so it is reported as a
                    // failure before Gson is called.
                    if (!s.contains("{")) {
                        ToastUtil.showShortToast(MyPostActivity.this, "加载数据失败！");
                        ProgressDialogUtil.dismissDialog();
                        return;
                    }
                    // Anything the server prints before the JSON is cut off: "abc{...}" becomes
                    // "{...}".
                    String response = s.substring(s.indexOf("{"));
                    Gson gson = new Gson();
                    MyPostEntity myPostEntity = gson.fromJson(response, MyPostEntity.class);
                    if ("yes".equals(myPostEntity.getCode())) {
                        if (myPostEntity.getAttlist() != null) {

                            // A successful first load replaces the list and builds a new adapter
                            // over it.
                            postList = myPostEntity.getAttlist();
                            myPostAdapter = new MyPostAdapter(postList, MyPostActivity.this, queue);
                            lvMyPost.setAdapter(myPostAdapter);
                            ToastUtil.showLongToast(MyPostActivity.this, "长按可以删除帖子哦~~~");

                            // For example, a first page of 5 posts sets start to "5", so the next
                            // load-more asks for posts from offset 5.
                            start = String.valueOf(postList.size());
                        } else {
                            // A "yes" reply with no attlist means the user has no posts, which is
                            // shown in a dialog instead of an empty list.
                            new AlertDialog.Builder(MyPostActivity.this, 5)
                                    .setTitle("提示")
                                    .setMessage("您还没有发表任何帖子")
                                    .setPositiveButton("确定", null)
                                    .show();
                        }
                    } else {
                        ToastUtil.showShortToast(MyPostActivity.this, "加载数据失败！");
                    }
                    // The progress dialog is dismissed here for both a "yes" and a non-"yes" code.
                    ProgressDialogUtil.dismissDialog();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    ProgressDialogUtil.dismissDialog();
                    ToastUtil.showShortToast(MyPostActivity.this, "网络异常，加载数据失败！");

                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // The first page always starts at offset 0 and asks for 5 posts.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uid", uid);
                    params.put("start", "0");
                    params.put("startsize", "5");
                    return params;
                }
            };
            queue.add(stringRequest);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_my_post_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * ListView长按点击事件，删除我发表的帖子
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // The position is captured as final so the dialog's button can still delete the row that
        // was pressed.
        new AlertDialog.Builder(MyPostActivity.this, 5)
                .setMessage("确认删除该帖子吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePost(position);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
        return true;     // 返回值为 true，表示不会再让ListView的点击事件触发
    }

    /**
     * 删除帖子
     */
    private void deletePost(final int position) {
        // The dialog is shown before the request is built.
        ProgressDialogUtil.showDialog(MyPostActivity.this, "删除中...");
        String url = "http://www.clinicapp.example/app/forum.php?MyforumDel";
        // The post id is read when the delete is started and captured for getParams; a request is
        // sent only when the id is not null.
        final String forumId = postList.get(position).getForum_id();
        if (forumId != null) {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // Math.max turns a missing '{' (indexOf returns -1) into 0, so the whole reply
                    // is parsed; if that is not JSON, the JSONException is caught, no toast is
                    // shown and only the dialog is dismissed.
                    String response = s.substring(Math.max(0, s.indexOf("{")));
                    try {
                        String result = new JSONObject(response).getString("code");
                        if ("yes".equals(result)) {
                            ToastUtil.showShortToast(MyPostActivity.this, "删除成功！");
                            // The element is removed as an object, so the first entry equal to it
                            // leaves the list the adapter is showing.
                            postList.remove(postList.get(position));
                            myPostAdapter.notifyDataSetChanged();
                            // Deleting one of 8 loaded posts sets start to "7", so the next
                            // load-more offset drops by one.
                            start = String.valueOf(postList.size());
                        } else {
                            ToastUtil.showShortToast(MyPostActivity.this, "删除失败！");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ProgressDialogUtil.dismissDialog();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    ToastUtil.showShortToast(MyPostActivity.this, "网络异常，删除失败！");
                    ProgressDialogUtil.dismissDialog();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("forum_id", forumId);
                    return param;
                }
            };
            queue.add(stringRequest);
        }
    }

    /**
     * Performs the same request as initData but shows no progress dialog. The pull-down is
     * finished with refreshFinish(0) on a "yes" code and refreshFinish(1) on a bad reply, a
     * non-"yes" code or a network error.
     */
    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        if (uid != null && !"".equals(uid)) {
            String url = "http://www.clinicapp.example/app/forum.php?Myforum";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    if (!s.contains("{")) {
                        ToastUtil.showShortToast(MyPostActivity.this, "刷新失败！");
                        ProgressDialogUtil.dismissDialog();
                        mpullRefreshLayout.refreshFinish(1);
                        return;
                    }
                    String response = s.substring(s.indexOf("{"));
                    Gson gson = new Gson();
                    MyPostEntity myPostEntity = gson.fromJson(response, MyPostEntity.class);
                    if ("yes".equals(myPostEntity.getCode())) {
                        if (myPostEntity.getAttlist() != null) {

                            // A refresh discards every page loaded so far; the new list holds at
                            // most the first 5 posts, and start is reset to its size.
                            postList = myPostEntity.getAttlist();
                            myPostAdapter = new MyPostAdapter(postList, MyPostActivity.this, queue);
                            lvMyPost.setAdapter(myPostAdapter);
                            ToastUtil.showLongToast(MyPostActivity.this, "长按可以删除帖子哦~~~");


                            start = String.valueOf(postList.size());
                        } else {
                            new AlertDialog.Builder(MyPostActivity.this, 5)
                                    .setTitle("提示")
                                    .setMessage("您还没有发表任何帖子")
                                    .setPositiveButton("确定", null)
                                    .show();
                        }
                        // Called for both the posts and no-posts outcomes of a "yes" reply.
                        mpullRefreshLayout.refreshFinish(0);
                    } else {
                        ToastUtil.showShortToast(MyPostActivity.this, "刷新失败！");
                        mpullRefreshLayout.refreshFinish(1);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    ProgressDialogUtil.dismissDialog();
                    mpullRefreshLayout.refreshFinish(1);
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uid", uid);
                    params.put("start", "0");
                    params.put("startsize", "5");
                    return params;
                }
            };
            queue.add(stringRequest);
        }
    }

    /**
     * Requests the next page at the current start offset and appends it; the pull-up is finished
     * with loadmoreFinish(0) on a "yes" code and loadmoreFinish(1) otherwise.
     */
    @Override
    public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
        if (uid != null && !"".equals(uid)) {
            String url = "http://www.clinicapp.example/app/forum.php?Myforum";
            ProgressDialogUtil.showDialog(MyPostActivity.this, "正在加载数据...");
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    if (!s.contains("{")) {
                        ToastUtil.showShortToast(MyPostActivity.this, "刷新失败！");
                        ProgressDialogUtil.dismissDialog();
                        mpullRefreshLayout.loadmoreFinish(1);
                        return;
                    }
                    String response = s.substring(s.indexOf("{"));
                    Gson gson = new Gson();
                    MyPostEntity myPostEntity = gson.fromJson(response, MyPostEntity.class);
                    if ("yes".equals(myPostEntity.getCode())) {
                        if (myPostEntity.getAttlist() != null) {
                            // Posts are appended to the list the adapter already holds, so no new
                            // adapter is needed, only notifyDataSetChanged.
                            for (int i = 0; i < myPostEntity.getAttlist().size(); i++) {
                                postList.add(myPostEntity.getAttlist().get(i));
                            }
                            myPostAdapter.notifyDataSetChanged();
                            // Scrolls towards the end of the list so the newly added rows come
                            // into view.
                            lvMyPost.smoothScrollToPosition(lvMyPost.getCount());
                            // Offset arithmetic: start "5" plus a page of 3 posts gives "8".
                            start = String.valueOf(Integer.parseInt(start) + myPostEntity.getAttlist().size());

                        } else {
                            // A "yes" reply without an attlist means the server has no further
                            // posts.
                            ToastUtil.showShortToast(MyPostActivity.this, "没有更多数据！");
                        }
                        mpullRefreshLayout.loadmoreFinish(0);
                    } else {
                        ToastUtil.showShortToast(MyPostActivity.this, "刷新失败！");
                        mpullRefreshLayout.loadmoreFinish(1);
                    }
                    ProgressDialogUtil.dismissDialog();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    ProgressDialogUtil.dismissDialog();
                    ToastUtil.showShortToast(MyPostActivity.this, "网络异常，刷新失败！");
                    mpullRefreshLayout.loadmoreFinish(1);
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uid", uid);
                    // The offset is read when Volley builds the request body, so it reflects the
                    // last completed load or delete.
                    params.put("start", start);
                    params.put("startsize", "5");
                    return params;
                }
            };
            queue.add(stringRequest);
        }
    }

    /**
     * Posts whose postags value is "4" open VoteDetailsActivity; all others open
     * PostDetailsActivity, and both receive the post's forum_id.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 我的帖子跳转到帖子详情页面
        if ("4".equals(postList.get(position).getPostags())) {
            Intent intent = new Intent(MyPostActivity.this, VoteDetailsActivity.class);
            intent.putExtra("forum_id", postList.get(position).getForum_id());
            startActivity(intent);
        } else {
            Intent intent = new Intent(MyPostActivity.this, PostDetailsActivity.class);
            intent.putExtra("forum_id", postList.get(position).getForum_id());
            startActivity(intent);
        }
    }
}
