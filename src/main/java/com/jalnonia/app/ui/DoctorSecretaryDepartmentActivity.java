/*
 * Lists entries for one category: the "cat_id" and "title" extras from the launching Intent must
 * both be present, and then getData posts cat_id with start "0" and startsize "500". The reply's
 * JSON part is parsed with Gson into a DepartmentIllnessTpyeEntity, and a new
 * DepartmentIllnessTypeAdapter built from its list is installed on the pullable list. onRefresh
 * sends the same request without a dialog and reports the result through refreshFinish, while
 * onLoadMore fetches nothing and just reports that there is no more data after a delay. Tapping an
 * item opens ShowSecretaryDetailsActivity with that item's id and title. The one RequestQueue
 * created in onCreate serves both getData and onRefresh.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.adapter.DepartmentIllnessTypeAdapter;
import com.jalnonia.app.entity.DepartmentIllnessTpyeEntity;
import com.jalnonia.app.utils.ToastUtil;
import com.jalnonia.app.view.PullToRefreshLayout;
import com.jalnonia.app.view.pullableview.PullableListView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 医生助理科室页面
 */
public class DoctorSecretaryDepartmentActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshLayout.OnRefreshListener {

    private ImageButton ibDoctorSecretaryDepartmentBack;
    private TextView tvDoctorSecretaryDepartmentTitle;
    private PullableListView lvDoctorSecretaryDepartment;
    private PullToRefreshLayout mPullToRefreshLayout;
    /**
     * Created once in onCreate and shared by getData and onRefresh. It must exist before initData
     * runs.
     */
    private RequestQueue queue;
    private ProgressDialog progressDialog;
    private DepartmentIllnessTypeAdapter adapter;

    /**
     * These "" defaults are overwritten in onCreate by getStringExtra, which returns null for a
     * missing extra; initData checks for that null.
     */
    String catId = "";
    String illnessTitle = "";
    private String infoId;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_secretary_departments);

        // Built before initData, because getData queues its request on this field.
        queue = Volley.newRequestQueue(this);

        Intent intent = getIntent();
        catId = intent.getStringExtra("cat_id");
        illnessTitle = intent.getStringExtra("title");

        // Views first, then listeners, then data, since each step uses fields set by the one
        // before.
        initViews();
        setListeners();
        initData();
    }

    private void initData() {
        // If either extra is missing, only an error toast is shown: no title is set and no request
        // is sent, so the list stays empty.
        if(catId != null && illnessTitle != null){
            tvDoctorSecretaryDepartmentTitle.setText(illnessTitle);
            getData();
        }else {
            Toast.makeText(this, "加载错误！", Toast.LENGTH_SHORT).show();
        }
    }

    private void getData(){
        String url = "http://www.clinic-forum.example/app/info.php?DoctorList";
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在加载...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissing before any checks means every outcome of a successful response clears
                // the spinner, including the early return below.
                progressDialog.dismiss();
                // Without a '{', substring(indexOf) would receive -1 and throw, so this check
                // returns early.
                if (!response.contains("{")) {
                    Toast.makeText(DoctorSecretaryDepartmentActivity.this, "加载错误！", Toast.LENGTH_SHORT).show();
                    return;
                }
                String substr = response.substring(response.indexOf("{"));
                new ArrayList<>();
                Gson gson = new Gson();
                DepartmentIllnessTpyeEntity entity = gson.fromJson(substr,DepartmentIllnessTpyeEntity.class);
                // On "yes", a fresh adapter replaces any earlier one, so the whole list is rebuilt
                // rather than appended to.
                if("yes".equals(entity.getCode())){
                    adapter = new DepartmentIllnessTypeAdapter(DoctorSecretaryDepartmentActivity.this,entity.getList());
                    lvDoctorSecretaryDepartment.setAdapter(adapter);
                }else {
                    Toast.makeText(DoctorSecretaryDepartmentActivity.this, "加载错误！", Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error", error.getMessage(),error);
                Toast.makeText(DoctorSecretaryDepartmentActivity.this, "加载错误！", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> stringMap = new HashMap<>();
                stringMap.put("cat_id",catId);
                // The same fixed values are used in onRefresh, so a refresh always asks for the
                // same range again, and no call ever asks for a later one.
                stringMap.put("start","0");
                stringMap.put("startsize","500");
                return stringMap;
            }
        };
        queue.add(stringRequest);
    }

    private void initViews(){
        ibDoctorSecretaryDepartmentBack = (ImageButton) findViewById(R.id.ib_doctor_secretary_departments_back);
        lvDoctorSecretaryDepartment = (PullableListView) findViewById(R.id.lv_doctor_secretary_departments);
        tvDoctorSecretaryDepartmentTitle = (TextView) findViewById(R.id.tv_doctor_secretary_departments_title);
        mPullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout_post_departments);
    }

    private void setListeners(){
        ibDoctorSecretaryDepartmentBack.setOnClickListener(this);
        lvDoctorSecretaryDepartment.setOnItemClickListener(this);
        mPullToRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ib_doctor_secretary_departments_back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // getItemAtPosition returns the adapter's item, which is cast to ListBean; a null item
        // leads to no navigation.
        DepartmentIllnessTpyeEntity.ListBean bean = (DepartmentIllnessTpyeEntity.ListBean) parent.getItemAtPosition(position);
        if(bean != null){
            // Kept in fields only to fill the Intent extras "info_id" and "title" for the details
            // page.
            infoId = bean.getId();
            title = bean.getTitle();
            Intent intent = new Intent(this, ShowSecretaryDetailsActivity.class);
            intent.putExtra("info_id",infoId);
            intent.putExtra("title",title);
            startActivity(intent);
        }
    }

    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        String url = "http://www.clinic-forum.example/app/info.php?DoctorList";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.contains("{")) {
                    Toast.makeText(DoctorSecretaryDepartmentActivity.this, "刷新失败！", Toast.LENGTH_SHORT).show();
                    // Every failure path passes 1 to refreshFinish, and only the "yes" path passes
                    // 0. Completion is reported on mPullToRefreshLayout, the layout registered in
                    // setListeners.
                    mPullToRefreshLayout.refreshFinish(1);
                    return;
                }
                String substr = response.substring(response.indexOf("{"));
                new ArrayList<>();
                Gson gson = new Gson();
                DepartmentIllnessTpyeEntity entity = gson.fromJson(substr,DepartmentIllnessTpyeEntity.class);
                // A successful refresh swaps in a new adapter, just as getData does, replacing the
                // list contents.
                if("yes".equals(entity.getCode())){
                    adapter = new DepartmentIllnessTypeAdapter(DoctorSecretaryDepartmentActivity.this,entity.getList());
                    lvDoctorSecretaryDepartment.setAdapter(adapter);
                    mPullToRefreshLayout.refreshFinish(0);
                }else {
                    Toast.makeText(DoctorSecretaryDepartmentActivity.this, "刷新失败！", Toast.LENGTH_SHORT).show();
                    mPullToRefreshLayout.refreshFinish(1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("error", error.getMessage(),error);
                // Network errors are logged with their exception and shown with a message asking
                // the user to check the network, unlike the plain failure toast used for bad
                // replies.
                Toast.makeText(DoctorSecretaryDepartmentActivity.this, "刷新失败，请检查网络！", Toast.LENGTH_SHORT).show();
                mPullToRefreshLayout.refreshFinish(1);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> stringMap = new HashMap<>();
                stringMap.put("cat_id",catId);
                stringMap.put("start","0");
                stringMap.put("startsize","500");
                return stringMap;
            }
        };
        queue.add(stringRequest);
    }

    @Override
    public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
        // No request is made. After 1000 ms the "no more data" toast is shown and load-more
        // completes with code 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                 ToastUtil.showShortToast(DoctorSecretaryDepartmentActivity.this,"没有更多数据！");
                mPullToRefreshLayout.loadmoreFinish(0);
            }
        },1000);
    }
}
