/*
 * Shows one illness entry. A title passed in the Intent appears at once, and when an id is present
 * a POST fetches the entry's title and HTML detail. The server title is used only when the Intent
 * had none, so a title from the caller wins. A progress dialog covers the request and is dismissed
 * on success, on a parse error and on a network error.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.utils.ProgressDialogUtil;
import com.jalnonia.app.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条医学图片病症的内容：标题与HTML正文。从链接打开时没有title，使用服务器返回的标题
 */
public class ShowIllnessItemActivity extends Activity {

    private TextView tvShowIllnessItemTitle;
    private TextView tvShowIllnessItemContent;
    private String id;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_illness_item);
        id = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        tvShowIllnessItemTitle = (TextView) findViewById(R.id.tv_show_illness_item_title);
        tvShowIllnessItemContent = (TextView) findViewById(R.id.tv_show_illness_item_content);
        // The TextView scrolls long detail text by itself, without an enclosing ScrollView.
        tvShowIllnessItemContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        findViewById(R.id.ib_show_illness_item_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (title != null) {
            tvShowIllnessItemTitle.setText(title);
        }
        // Without an id no request is made and the content area stays empty.
        if (id != null && !"".equals(id)) {
            initData();
        }
    }

    private void initData() {
        ProgressDialogUtil.showDialog(this, "正在加载数据...");
        String url = "http://api.medimage.example/app/info.php?MedicalContent";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                ProgressDialogUtil.dismissDialog();
                try {
                    // Text before the first brace is skipped. A reply with no brace is parsed
                    // whole and then throws into the catch below.
                    JSONObject json = new JSONObject(s.substring(Math.max(0, s.indexOf("{"))));
                    // Any code other than yes shows the load-failed toast.
                    if ("yes".equals(json.getString("code"))) {
                        // getJSONObject and getString throw when a key is missing, so that case
                        // reaches the same toast through the catch.
                        JSONObject content = json.getJSONObject("content");
                        if (title == null) {
                            tvShowIllnessItemTitle.setText(content.getString("title"));
                        }
                        String detail = content.getString("detail");
                        // An empty detail shows a placeholder. Otherwise Html.fromHtml turns the
                        // HTML into styled text.
                        tvShowIllnessItemContent.setText("".equals(detail) ? "暂无内容~~~" : Html.fromHtml(detail));
                    } else {
                        ToastUtil.showShortToast(ShowIllnessItemActivity.this, "加载失败！");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.showShortToast(ShowIllnessItemActivity.this, "加载失败！");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ProgressDialogUtil.dismissDialog();
                ToastUtil.showShortToast(ShowIllnessItemActivity.this, "加载失败，请检查网络链接！");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley builds this when it prepares the body. id is the field set in onCreate
                // and has already been checked to be non-empty.
                Map<String, String> params = new HashMap<>();
                params.put("id", id);
                return params;
            }
        };
        Volley.newRequestQueue(this).add(request);
    }
}
