/*
 * Shows the user's followed posts in a pull-to-refresh list, fetched page by page from a forum
 * endpoint through Volley. onResume and pull-down refresh both request the first page (start 0,
 * size 10) and replace the adapter. Pull-up load-more requests from the offset kept in start and
 * appends to the same list. The callbacks share attentionList, attentionAdapter and start, so
 * load-more depends on a first page having been loaded. Tapping a row opens a vote or post detail
 * screen chosen by the item's postags, and the request queue is stopped in onDestroy.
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
import com.jalnonia.app.adapter.MyAttentionAdapter;
import com.jalnonia.app.entity.MyAttentionEntity;
import com.jalnonia.app.utils.ProgressDialogUtil;
import com.jalnonia.app.utils.ToastUtil;
import com.jalnonia.app.view.PullToRefreshLayout;
import com.jalnonia.app.view.pullableview.PullableListView;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的关注页面
 */

public class MyAttentionActivity extends Activity
        implements PullToRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    private ImageButton ibMyAttentionBack;
    private PullableListView lvMyAttention;
    /**
     * Backing list for the adapter. First-page loads replace it whole, and load-more appends to it
     * in place, so the existing adapter sees new rows after notifyDataSetChanged.
     */
    private List<MyAttentionEntity.MyattlistBean> attentionList;
    private MyAttentionAdapter attentionAdapter;
    private PullToRefreshLayout mPullToRefreshLayout;
    /**
     * User id read from the intent extra "uid" and sent as the uid POST parameter on every
     * request.
     */
    private String uid;
    /**
     * One Volley queue for the whole activity. It is also handed to every adapter built here and
     * is stopped in onDestroy.
     */
    private RequestQueue queue;
    /**
     * Paging offset held as a decimal string counting the rows loaded so far. For example, it is
     * "10" after a full first page, and load-more sends it as start.
     */
    private String start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_attention);
        // The queue must exist before any request is built; initData runs from onResume, which
        // always follows onCreate.
        queue = Volley.newRequestQueue(this);
        uid = getIntent().getStringExtra("uid");
        initViews();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the first page every time the screen comes to the foreground, so the list
        // reflects the server state each time the user returns from a detail screen.
        initData();
    }

    private void initViews() {
        ibMyAttentionBack = (ImageButton) findViewById(R.id.ib_my_attention_back);
        lvMyAttention = (PullableListView) findViewById(R.id.lv_my_attention);
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout_my_attention);
    }

    private void setListeners() {
        ibMyAttentionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The activity itself receives both the refresh and the load-more callbacks from the
        // layout.
        mPullToRefreshLayout.setOnRefreshListener(this);
        lvMyAttention.setOnItemClickListener(this);
    }

    /**
     * Loads the first page behind a progress dialog. Every branch of both listeners dismisses that
     * dialog, so a new path added here must dismiss it too.
     */
    private void initData() {
        String url = "http://www.clinic-portal.example/app/forum.php?Myattention";
        ProgressDialogUtil.showDialog(this, "正在加载...");
        // Volley delivers both listeners on the main thread, which is why they can update views
        // directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // 先截取字符串，没有JSON时按加载失败处理
                if (!s.contains("{")) {
                    ToastUtil.showShortToast(MyAttentionActivity.this, "加载数据失败！");
                    ProgressDialogUtil.dismissDialog();
                    return;
                }
                // Drops everything before the first brace so Gson sees only the JSON. For example,
                // "ok{\"code\":\"yes\"}" becomes "{\"code\":\"yes\"}".
                String response = s.substring(s.indexOf("{"));
                Gson gson = new Gson();
                MyAttentionEntity attentionEntity = gson.fromJson(response, MyAttentionEntity.class);
                // Only the code "yes" counts as success. Any other value, including a missing
                // code, falls through to the same no-data dialog.
                if ("yes".equals(attentionEntity.getCode())) {
                    if (attentionEntity.getMyattlist().size() != 0) {
                        attentionList = attentionEntity.getMyattlist();
                        attentionAdapter = new MyAttentionAdapter(attentionList, MyAttentionActivity.this, queue);
                        lvMyAttention.setAdapter(attentionAdapter);
                        // Sets the next load-more offset to the number of rows received, so 10
                        // rows give start "10".
                        start = String.valueOf(attentionList.size());
                    } else {
                        // On an empty list the old rows stay visible until the user confirms the
                        // dialog, whose button then clears the adapter.
                        new AlertDialog.Builder(MyAttentionActivity.this, 5)
                                .setTitle("提示")
                                .setMessage("暂无关注或您关注的内容已被管理员删除")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        lvMyAttention.setAdapter(null);
                                    }
                                })
                                .show();
                    }
                } else {
                    new AlertDialog.Builder(MyAttentionActivity.this, 5)
                            .setTitle("提示")
                            .setMessage("暂无关注或您关注的内容已被管理员删除")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    lvMyAttention.setAdapter(null);
                                }
                            })
                            .show();
                }
                // Runs after either dialog branch, so the progress dialog closes while the message
                // dialog stays up.
                ProgressDialogUtil.dismissDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showShortToast(MyAttentionActivity.this, "网络异常，加载数据失败！");
                ProgressDialogUtil.dismissDialog();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the POST body. The first page always uses
                // offset 0 and 10 rows.
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("start", "0");
                params.put("startsize", "10");
                return params;
            }
        };
        queue.add(stringRequest);
    }

    // 下拉刷新
    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        // Pull-down refresh repeats the first-page request without a progress dialog. The
        // listeners finish the header through the mPullToRefreshLayout field rather than the
        // method parameter.
        String url = "http://www.clinic-portal.example/app/forum.php?Myattention";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (!s.contains("{")) {
                    ToastUtil.showShortToast(MyAttentionActivity.this, "加载数据失败！");
                    // Status 1 ends the refresh header as failed when the reply holds no JSON.
                    mPullToRefreshLayout.refreshFinish(1);
                    return;
                }
                String response = s.substring(s.indexOf("{"));
                Gson gson = new Gson();
                MyAttentionEntity attentionEntity = gson.fromJson(response, MyAttentionEntity.class);
                if ("yes".equals(attentionEntity.getCode())) {
                    if (attentionEntity.getMyattlist().size() != 0) {
                        attentionList = attentionEntity.getMyattlist();
                        attentionAdapter = new MyAttentionAdapter(attentionList, MyAttentionActivity.this, queue);
                        lvMyAttention.setAdapter(attentionAdapter);
                        start = String.valueOf(attentionList.size());
                    } else {
                        // Unlike initData, this empty-list dialog has no button action, so the
                        // current adapter and its rows are kept.
                        new AlertDialog.Builder(MyAttentionActivity.this, 5)
                                .setMessage("暂无关注或您关注的内容已被管理员删除")
                                .setPositiveButton("确定", null)
                                .show();
                    }
                } else {
                    new AlertDialog.Builder(MyAttentionActivity.this, 5)
                            .setTitle("提示")
                            .setMessage("暂无关注或您关注的内容已被管理员删除")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    lvMyAttention.setAdapter(null);
                                }
                            })
                            .show();
                }
                // Passes status 0 even after the non-success dialog; only a reply without JSON or
                // a network error passes 1.
                mPullToRefreshLayout.refreshFinish(0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showShortToast(MyAttentionActivity.this, "网络异常，加载数据失败！");
                mPullToRefreshLayout.refreshFinish(1);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("start", "0");
                params.put("startsize", "10");
                return params;
            }
        };
        queue.add(stringRequest);
    }

    // 上拉加载更多
    @Override
    public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
        // Pull-up load-more fetches the next 10 rows starting at the offset in start and appends
        // them to the list. The footer ends with loadmoreFinish(0) on success or an empty page,
        // and with 1 on any failure.
        ProgressDialogUtil.showDialog(this, "正在加载数据...");
        String url = "http://www.clinic-portal.example/app/forum.php?Myattention";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (!s.contains("{")) {
                    ToastUtil.showShortToast(MyAttentionActivity.this, "加载数据失败！");
                    mPullToRefreshLayout.loadmoreFinish(1);
                    ProgressDialogUtil.dismissDialog();
                    return;
                }
                String response = s.substring(s.indexOf("{"));
                Gson gson = new Gson();
                MyAttentionEntity attentionEntity = gson.fromJson(response, MyAttentionEntity.class);
                if ("yes".equals(attentionEntity.getCode())) {
                    if (attentionEntity.getMyattlist().size() != 0) {
                        // Adds to the same list object the adapter holds, so notifyDataSetChanged
                        // is enough to redraw the list without a new adapter.
                        for (int i = 0; i < attentionEntity.getMyattlist().size(); i++) {
                            attentionList.add(attentionEntity.getMyattlist().get(i));
                        }
                        attentionAdapter.notifyDataSetChanged();
                        // 加载更多之后listView自动滑动到底部
                        lvMyAttention.smoothScrollToPosition(lvMyAttention.getCount());
                        // Advances the offset by the rows received, so start "10" plus 7 new rows
                        // gives "17". An empty page leaves start unchanged, and the next pull asks
                        // for the same offset again.
                        start = String.valueOf(Integer.parseInt(start) + attentionEntity.getMyattlist().size());
                    } else {
                        ToastUtil.showShortToast(MyAttentionActivity.this, "没有更多数据！");
                    }
                    mPullToRefreshLayout.loadmoreFinish(0);
                } else {
                    // A reply whose code is not "yes" leaves both the list and the offset
                    // untouched.
                    ToastUtil.showShortToast(MyAttentionActivity.this, "加载数据失败！");
                    mPullToRefreshLayout.loadmoreFinish(1);
                }
                ProgressDialogUtil.dismissDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ProgressDialogUtil.dismissDialog();
                ToastUtil.showShortToast(MyAttentionActivity.this, "网络异常，加载数据失败！");
                mPullToRefreshLayout.loadmoreFinish(1);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                // Read when Volley builds the request body, so it carries the offset left by the
                // last successful load.
                params.put("start", start);
                params.put("startsize", "10");
                return params;
            }
        };
        queue.add(stringRequest);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // postags "4" opens the vote detail screen; any other value, including null, opens the
        // normal post detail screen. Both receive the item's forum_id.
        if ("4".equals(attentionList.get(position).getPostags())) {
            Intent intent = new Intent(this, VoteDetailsActivity.class);
            intent.putExtra("forum_id", attentionList.get(position).getForum_id());
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, PostDetailsActivity.class);
            intent.putExtra("forum_id", attentionList.get(position).getForum_id());
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatcher threads of the queue created in onCreate.
        queue.stop();
    }
}
