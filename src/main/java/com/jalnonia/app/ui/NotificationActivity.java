/*
 * Shows a list of notifications fetched from the message endpoint, each parsed from a JSON array
 * element into NotificationEntity. The first load shows a progress dialog, and a pull-down refresh
 * repeats the request without one; both rebuild the list and adapter from scratch rather than
 * appending. Tapping an entry that has a non-empty advUrl opens it with an ACTION_VIEW intent.
 * Load-more does nothing, and the request queue is stopped when the screen is destroyed.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.adapter.NotificationAdapter;
import com.jalnonia.app.entity.NotificationEntity;
import com.jalnonia.app.utils.ProgressDialogUtil;
import com.jalnonia.app.utils.ToastUtil;
import com.jalnonia.app.view.PullToRefreshLayout;
import com.jalnonia.app.view.pullableview.PullDownListView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends Activity implements AdapterView.OnItemClickListener, PullToRefreshLayout.OnRefreshListener {

    private ImageButton ibNotificationBack;
    private PullDownListView lvNotification;
    private PullToRefreshLayout mpPullToRefreshLayout;

    /**
     * Holds one entity per array element of the last successful reply; it is null until the first
     * load succeeds.
     */
    private List<NotificationEntity> notifications;
    private NotificationAdapter adapter;

    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        queue = Volley.newRequestQueue(this);

        initViews();
        setListeners();
        initData();
    }

    private void initViews() {
        ibNotificationBack = (ImageButton) findViewById(R.id.ib_notification_back);
        lvNotification = (PullDownListView) findViewById(R.id.lv_notification);
        mpPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout_notification);
    }


    private void setListeners() {
        ibNotificationBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        lvNotification.setOnItemClickListener(this);
        mpPullToRefreshLayout.setOnRefreshListener(this);

    }

    private void initData() {
        String url = "http://www.clinicapp.example/app/index.php?Message";
        ProgressDialogUtil.showDialog(this, "正在加载数据...");
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // Without '[' the reply cannot hold the expected JSON array, so parsing is
                        // skipped and a failure toast is shown.
                        if (!s.contains("[")) {
                            ToastUtil.showShortToast(NotificationActivity.this, "加载数据失败！");
                            ProgressDialogUtil.dismissDialog();
                            return;
                        }
                        // Drops any text the server sends before the array, e.g. "x[{...}]"
                        // becomes "[{...}]".
                        String response = s.substring(s.indexOf("["));
                        Gson gson = new Gson();
                        JsonParser parser = new JsonParser();
                        JsonArray array = parser.parse(response).getAsJsonArray();
                        // A fresh list on each successful reply means the old notifications are
                        // replaced, not merged.
                        notifications = new ArrayList<NotificationEntity>();
                        for (JsonElement json : array) {
                            // Each element is mapped on its own; an empty array produces an empty
                            // list and an adapter with no rows.
                            NotificationEntity entity = gson.fromJson(json, NotificationEntity.class);
                            notifications.add(entity);
                        }
                        adapter = new NotificationAdapter(notifications, NotificationActivity.this);
                        lvNotification.setAdapter(adapter);
                        ProgressDialogUtil.dismissDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showShortToast(NotificationActivity.this, "网络异常，加载数据失败");
                ProgressDialogUtil.dismissDialog();
            }
        });

        queue.add(stringRequest);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        String url = notifications.get(position).getAdvUrl();
        // Entries with a null or empty advUrl are ignored; comparing "" first keeps the equals
        // call from running on null.
        if (!"".equals(url) && url != null) {
            // 调用系统浏览器
            Intent intent = new Intent();
            // This action string is the value of Intent.ACTION_VIEW, so the system picks an app
            // able to open the URI.
            intent.setAction("android.intent.action.VIEW");
            Uri contentUrl = Uri.parse(url);
            intent.setData(contentUrl);
            // startActivity throws ActivityNotFoundException when no installed app can handle the
            // URI; that case shows a toast instead of crashing.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ToastUtil.showShortToast(this, "无法打开该链接！");
            }
        }
    }

    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        String url = "http://www.clinicapp.example/app/index.php?Message";
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        if (!s.contains("[")) {
                            ToastUtil.showShortToast(NotificationActivity.this, "加载数据失败！");
                            mpPullToRefreshLayout.refreshFinish(1);
                            return;
                        }
                        String response = s.substring(s.indexOf("["));
                        Gson gson = new Gson();
                        JsonParser parser = new JsonParser();
                        JsonArray array = parser.parse(response).getAsJsonArray();
                        notifications = new ArrayList<NotificationEntity>();
                        for (JsonElement json : array) {
                            NotificationEntity entity = gson.fromJson(json, NotificationEntity.class);
                            notifications.add(entity);
                        }
                        adapter = new NotificationAdapter(notifications, NotificationActivity.this);
                        lvNotification.setAdapter(adapter);
                        mpPullToRefreshLayout.refreshFinish(0);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showShortToast(NotificationActivity.this, "网络异常，加载数据失败");
                mpPullToRefreshLayout.refreshFinish(1);
            }
        });

        queue.add(stringRequest);

    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatcher threads once the screen is gone.
        queue.stop();
    }
}
