/*
 * Searches by keyword and shows the hits in one list that mixes medical entries and doctor
 * entries, each opening its own detail screen when tapped. The search button or the keyboard's
 * search action stores the keyword in a field, and both a search and a pull-to-refresh post that
 * keyword through the single Volley queue created in onCreate. Both paths parse the reply with
 * Gson into HomeSearchResultEntity, turn it into HomeSearchEntity rows tagged 0 for medical and 1
 * for doctor, and replace the list adapter. A search shows progress with a dialog and a refresh
 * shows it with the pull layout. A text watcher keeps the search button enabled only while the
 * trimmed text is non-empty.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.adapter.HomeSearchAdapter;
import com.jalnonia.app.entity.HomeSearchEntity;
import com.jalnonia.app.entity.HomeSearchResultEntity;
import com.jalnonia.app.utils.FilterEmojiUtil;
import com.jalnonia.app.utils.ProgressDialogUtil;
import com.jalnonia.app.utils.ToastUtil;
import com.jalnonia.app.view.PullToRefreshLayoutHome;
import com.jalnonia.app.view.pullableview.PullDownListView;
import com.google.gson.Gson;
import com.xw.repo.xedittext.XEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索界面
 */
public class HomeSearchActivity extends Activity implements TextWatcher, View.OnClickListener,
                                                             TextView.OnEditorActionListener,
                                                             PullToRefreshLayoutHome.OnRefreshListener,
                                                             AdapterView.OnItemClickListener {
    
    /**
     * These views are set in initViews, which onCreate runs before setListeners, so no listener
     * sees a null view.
     */
    private PullDownListView lvHomeSearch;
    private PullToRefreshLayoutHome refreshLayoutHome;
    private Button btnHomeSearch;
    private XEditText etHomeSearch;
    private ImageButton ibHomeSearchBack;
    
    /**
     * One queue, made in onCreate, serves the button and keyboard search as well as
     * pull-to-refresh.
     */
    RequestQueue queue;
    /**
     * This holds the last search text; getParams reads it when a request is sent, and onRefresh
     * reuses it. It starts empty, so a pull before any search posts an empty keyword.
     */
    private String keyword = "";
    /**
     * A new adapter is built for each successful reply, so results are replaced and never added to
     * the old ones.
     */
    private HomeSearchAdapter adapter;
    /**
     * Rebuilt as a new list on each yes reply, with medical rows first and then doctor rows.
     */
    private List<HomeSearchEntity> searches;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_search);
        
        // The queue is created before any listener is attached, so every search or refresh path
        // finds it ready.
        queue = Volley.newRequestQueue(this);
        
        initViews();
        
        setListeners();
        
        // The FilterEmojiUtil input filters are applied to the search field after initViews has
        // bound it.
        etHomeSearch.setFilters(FilterEmojiUtil.getInputFilters());
    }
    
    /**
     * 为控件设置监听器
     */
    private void setListeners() {
        etHomeSearch.addTextChangedListener(this);
        btnHomeSearch.setOnClickListener(this);
        etHomeSearch.setOnEditorActionListener(this);
        refreshLayoutHome.setOnRefreshListener(this);
        lvHomeSearch.setOnItemClickListener(this);
        ibHomeSearchBack.setOnClickListener(this);
    }
    
    /**
     * 初始化控件
     */
    private void initViews() {
        lvHomeSearch = (PullDownListView) findViewById(R.id.lv_home_search);
        refreshLayoutHome = (PullToRefreshLayoutHome) findViewById(R.id.pullToRefreshLayout_home_search);
        btnHomeSearch = (Button) findViewById(R.id.btn_home_search);
        etHomeSearch = (XEditText) findViewById(R.id.et_home_search);
        ibHomeSearchBack = (ImageButton) findViewById(R.id.ib_home_search_back);
    }
    
    /**
     * Needed by TextWatcher; only onTextChanged acts on edits.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Checked again on every edit, so the button turns on once the field holds anything but
        // whitespace and turns off when it is cleared or only spaces remain.
        if (TextUtils.isEmpty(etHomeSearch.getText().toString().trim())) {
            btnHomeSearch.setEnabled(false);
        } else {
            btnHomeSearch.setEnabled(true);
        }
    }
    
    @Override
    public void afterTextChanged(Editable s) {
    
    }
    
    @Override
    public void onClick(View v) {
        // Only the back button and the search button are registered with this handler.
        switch (v.getId()) {
            case R.id.ib_home_search_back:
                finish();
                break;
            
            case R.id.btn_home_search:
                search();
                break;
        }
    }
    
    /**
     * 搜索功能
     */
    private void search() {
        // The text is trimmed before it is stored, so the posted keyword has no spaces at either
        // end.
        keyword = etHomeSearch.getText().toString().trim();
        
        String url = "http://www.medapp.example/app/index.php?IndexSearch";
        
        //显示加载对话框
        ProgressDialogUtil.showDialog(HomeSearchActivity.this, "正在加载...");
        
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                                                              new Response.Listener<String>() {
                                                                  @Override
                                                                  public void onResponse(String s) {
                                                                      // A reply without '{' cannot hold the JSON object,
                                                                      // so it is turned away before substring, which then
                                                                      // always gets a valid index.
                                                                      if (!s.contains("{")) {
                                                                          ToastUtil.showShortToast(HomeSearchActivity.this, "加载数据失败！");
                                                                          ProgressDialogUtil.dismissDialog();
                                                                          return;
                                                                      }
                                                                      // Drops any text before the first '{' so that Gson
                                                                      // sees only the object, so "xx{...}" becomes
                                                                      // "{...}".
                                                                      String response = s.substring
                                                                            (s.indexOf("{"));
                                                                      
                                                                      // A new Gson per reply maps the JSON onto
                                                                      // HomeSearchResultEntity, whose code field is
                                                                      // compared with yes and no below.
                                                                      Gson gson = new Gson();
                                                                      HomeSearchResultEntity homeSearchResultEntity = gson.fromJson(response, HomeSearchResultEntity.class);
                                                                      
                                                                      //如果搜索成功
                                                                      if ("yes".equals(homeSearchResultEntity.getCode())) {
                                                                          //取消等待框
                                                                          ProgressDialogUtil.dismissDialog();
                                                                          
                                                                          // Medical hits are added first with type 0, then
                                                                          // doctor hits with type 1, so 2 medical and 3 doctor
                                                                          // hits give rows 0 to 1 of type 0 and rows 2 to 4 of
                                                                          // type 1.
                                                                          searches = new ArrayList<HomeSearchEntity>();
                                                                          if (homeSearchResultEntity.getMedicalSeacher().size() != 0) {
                                                                              for (HomeSearchResultEntity.MedicalSeacherBean medicalSeacherBean :
                                                                                    homeSearchResultEntity.getMedicalSeacher()) {
                                                                                  HomeSearchEntity homeSearchEntity = new HomeSearchEntity();
                                                                                  
                                                                                  // Type 0 is the value onItemClick sends to
                                                                                  // ShowIllnessItemActivity.
                                                                                  homeSearchEntity.setType(0);
                                                                                  homeSearchEntity.setId(medicalSeacherBean.getId());
                                                                                  homeSearchEntity.setTitle(medicalSeacherBean.getTitle());
                                                                                  searches.add(homeSearchEntity);
                                                                              }
                                                                          }
                                                                          
                                                                          if (homeSearchResultEntity.getDoctorSeacher().size() != 0) {
                                                                              for (HomeSearchResultEntity.DoctorSeacherBean doctorSeacherBean : homeSearchResultEntity
                                                                                    .getDoctorSeacher()) {
                                                                                  HomeSearchEntity homeSearchEntity = new HomeSearchEntity();
                                                                                  
                                                                                  // Type 1 is the value onItemClick sends to
                                                                                  // ShowSecretaryDetailsActivity.
                                                                                  homeSearchEntity.setType(1);
                                                                                  homeSearchEntity.setId(doctorSeacherBean.getId());
                                                                                  homeSearchEntity.setTitle(doctorSeacherBean.getTitle());
                                                                                  searches.add(homeSearchEntity);
                                                                              }
                                                                          }
                                                                          
                                                                          // The new adapter replaces whatever list was shown
                                                                          // before instead of updating it.
                                                                          adapter = new HomeSearchAdapter(HomeSearchActivity.this, searches);
                                                                          lvHomeSearch.setAdapter(adapter);
                                                                      } else if ("no".equals(homeSearchResultEntity.getCode())) {
                                                                          // On a no code the list is emptied by removing its
                                                                          // adapter, then a notice dialog says nothing was
                                                                          // found.
                                                                          lvHomeSearch.setAdapter(null);
                                                                          // The second Builder argument is a theme value
                                                                          // passed as given.
                                                                          new AlertDialog.Builder(HomeSearchActivity.this, 5)
                                                                                .setTitle("抱歉")
                                                                                .setMessage("暂无相关内容")
                                                                                .setPositiveButton("确定", null).show();
                                                                          ProgressDialogUtil.dismissDialog();
                                                                      }
                                                                  }
                                                              },
                                                              new Response.ErrorListener() {
                                                                  @Override
                                                                  public void onErrorResponse(VolleyError volleyError) {
                                                                      ToastUtil.showShortToast(HomeSearchActivity
                                                                                                     .this, "网络异常，加载数据失败！");
                                                                      ProgressDialogUtil.dismissDialog();
                                                                  }
                                                              }
        ) {
            
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<>();
                // keyword is read here, when the request is sent, not when it was built.
                param.put("keyword", keyword);
                return param;
            }
        };
        
        queue.add(stringRequest);
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action starts a search, and only when the trimmed text is not
        // empty.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            keyword = etHomeSearch.getText().toString().trim();
            if (!TextUtils.isEmpty(keyword)) {
                // The old list reference is dropped here, and search builds a new one when its
                // reply arrives.
                searches = null;
                search();
            }
        }
        // Returning false leaves the action unconsumed, so the editor still runs its default
        // handling for it.
        return false;
    }
    
    @Override
    public void onRefresh(final PullToRefreshLayoutHome pullToRefreshLayout) {
        // Same request and parsing as search, but it shows no dialog and posts the stored keyword
        // without reading the edit field again.
        String url = "http://www.medapp.example/app/index.php?IndexSearch";
        
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                                                              new Response.Listener<String>() {
                                                                  @Override
                                                                  public void onResponse(String s) {
                                                                      if (!s.contains("{")) {
                                                                          ToastUtil.showShortToast(HomeSearchActivity.this, "加载数据失败！");
                                                                          // Every exit calls refreshFinish so the pull gesture
                                                                          // is ended: 1 here and on a network error, 0 after a
                                                                          // yes or no reply.
                                                                          refreshLayoutHome.refreshFinish(1);
                                                                          return;
                                                                      }
                                                                      String response = s.substring
                                                                            (s.indexOf("{"));
                                                                      
                                                                      Gson gson = new Gson();
                                                                      HomeSearchResultEntity homeSearchResultEntity = gson.fromJson(response, HomeSearchResultEntity.class);
                                                                      
                                                                      //如果搜索成功
                                                                      if ("yes".equals(homeSearchResultEntity.getCode())) {
                                                                          // Rows are built exactly as in search, medical
                                                                          // entries as type 0 first and then doctor entries as
                                                                          // type 1.
                                                                          searches = new ArrayList<HomeSearchEntity>();
                                                                          if (homeSearchResultEntity.getMedicalSeacher().size() != 0) {
                                                                              for (HomeSearchResultEntity.MedicalSeacherBean medicalSeacherBean :
                                                                                    homeSearchResultEntity.getMedicalSeacher()) {
                                                                                  HomeSearchEntity homeSearchEntity = new HomeSearchEntity();
                                                                                  
                                                                                  homeSearchEntity.setType(0);
                                                                                  homeSearchEntity.setId(medicalSeacherBean.getId());
                                                                                  homeSearchEntity.setTitle(medicalSeacherBean.getTitle());
                                                                                  searches.add(homeSearchEntity);
                                                                              }
                                                                          }
                                                                          
                                                                          if (homeSearchResultEntity.getDoctorSeacher().size() != 0) {
                                                                              for (HomeSearchResultEntity.DoctorSeacherBean doctorSeacherBean : homeSearchResultEntity
                                                                                    .getDoctorSeacher()) {
                                                                                  HomeSearchEntity homeSearchEntity = new HomeSearchEntity();
                                                                                  
                                                                                  homeSearchEntity.setType(1);
                                                                                  homeSearchEntity.setId(doctorSeacherBean.getId());
                                                                                  homeSearchEntity.setTitle(doctorSeacherBean.getTitle());
                                                                                  searches.add(homeSearchEntity);
                                                                              }
                                                                          }
                                                                          
                                                                          adapter = new HomeSearchAdapter(HomeSearchActivity.this, searches);
                                                                          // A fresh adapter replaces the shown results before
                                                                          // the pull layout is told to finish.
                                                                          lvHomeSearch.setAdapter(adapter);
                                                                          refreshLayoutHome.refreshFinish(0);
                                                                      } else if ("no".equals(homeSearchResultEntity.getCode())) {
                                                                          // As in search, a no code empties the list and shows
                                                                          // the notice dialog.
                                                                          lvHomeSearch.setAdapter(null);
                                                                          new AlertDialog.Builder(HomeSearchActivity.this, 5)
                                                                                .setTitle("抱歉")
                                                                                .setMessage("暂无相关内容")
                                                                                .setPositiveButton("确定", null).show();
                                                                          refreshLayoutHome.refreshFinish(0);
                                                                      }
                                                                  }
                                                              },
                                                              new Response.ErrorListener() {
                                                                  @Override
                                                                  public void onErrorResponse(VolleyError volleyError) {
                                                                      ToastUtil.showShortToast(HomeSearchActivity
                                                                                                     .this, "网络异常，加载数据失败！");
                                                                      // A network error keeps the earlier list on screen
                                                                      // and ends the refresh with 1.
                                                                      refreshLayoutHome.refreshFinish(1);
                                                                  }
                                                              }
        ) {
            
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> param = new HashMap<>();
                param.put("keyword", keyword);
                return param;
            }
        };
        
        queue.add(stringRequest);
    }
    
    @Override
    public void onLoadMore(PullToRefreshLayoutHome pullToRefreshLayout) {
    
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition returns the row object from the adapter, which this cast expects to be
        // a HomeSearchEntity.
        HomeSearchEntity homeSearchEntity = (HomeSearchEntity) parent.getItemAtPosition(position);
        
        // The type decides the target screen and the extra key: type 0 sends the id as id to
        // ShowIllnessItemActivity, type 1 sends it as info_id to ShowSecretaryDetailsActivity, and
        // both pass the title.
        if (homeSearchEntity.getType() == 0) {
            Intent intent = new Intent(HomeSearchActivity.this, ShowIllnessItemActivity.class);
            intent.putExtra("id", homeSearchEntity.getId());
            intent.putExtra("title", homeSearchEntity.getTitle());
            startActivity(intent);
        } else if (homeSearchEntity.getType() == 1) {
            Intent intent = new Intent(HomeSearchActivity.this, ShowSecretaryDetailsActivity.class);
            intent.putExtra("info_id", homeSearchEntity.getId());
            intent.putExtra("title", homeSearchEntity.getTitle());
            startActivity(intent);
        }
    }
}
