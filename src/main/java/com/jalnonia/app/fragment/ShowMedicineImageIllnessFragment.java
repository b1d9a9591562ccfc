/*
 * Shows the illnesses of one category, taken from the launching intent, as a list fetched by a
 * POST request when the activity is created and fetched again on pull-to-refresh. Both responses
 * replace listBeans, the full list, and install a fresh adapter over it. Typing and the search key
 * filter listBeans by title into the shared searchResultList, which searchResultAdapter wraps and
 * which then takes the list view's place. A row tap opens the item screen with the tapped entry's
 * id and title, whichever adapter is showing.
 */
package com.jalnonia.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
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
import com.jalnonia.app.adapter.ShowIllnessTypeAdapter;
import com.jalnonia.app.entity.IllnessTypeEntity;
import com.jalnonia.app.ui.ShowIllnessItemActivity;
import com.jalnonia.app.utils.FilterEmojiUtil;
import com.jalnonia.app.utils.ProgressDialogUtil;
import com.jalnonia.app.view.PullToRefreshLayout;
import com.jalnonia.app.view.pullableview.PullDownListView;
import com.google.gson.Gson;
import com.xw.repo.xedittext.XEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 医学图片浏览的病症Fragment
 */
public class ShowMedicineImageIllnessFragment extends Fragment implements PullToRefreshLayout.OnRefreshListener, TextView.OnEditorActionListener, TextWatcher
{

    private PullToRefreshLayout mPullToRefreshLayout;

    private PullDownListView lvShowIillnessType;

    private String catIdIllness;

    /**
     * Full list from the latest response; null until the first response arrives, which both search
     * loops guard against, and emptied by any response that has no brace or a non-"yes" code.
     */
    private List<IllnessTypeEntity.ListBean> listBeans;

    private XEditText etSearchMedicineImageIllness;

    /**
     * Filled in place by both search paths, so searchResultAdapter, which holds this same list
     * object, sees each new result.
     */
    private List<IllnessTypeEntity.ListBean> searchResultList;

    private ShowIllnessTypeAdapter adapter, searchResultAdapter;

    private String url = "http://api.medimage.example/app/info.php?MedicalList";

    RequestQueue queue;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_show_medicine_image_illness, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Sent as cat_id by both initData and onRefresh, so it must be read before initData runs.
        catIdIllness = getActivity().getIntent().getStringExtra("cat_id_illness");
        // The queue has to exist before initData and onRefresh add requests to it.
        queue = Volley.newRequestQueue(getActivity());
        searchResultList = new ArrayList<>();
        // Listeners go on before the load, so text typed early is filtered against a null
        // listBeans and yields an empty result until the loaded list replaces it.
        setListeners();
        initData();
        etSearchMedicineImageIllness.setFilters(FilterEmojiUtil.getInputFilters());
    }

    private void initData()
    {
        // Each listener path below that returns normally dismisses this dialog, including the
        // brace-less body.
        ProgressDialogUtil.showDialog(getActivity(), "正在加载数据...");
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {//请求列表数据
            @Override
            public void onResponse(String s)
            {
                listBeans = new ArrayList<>();
                // The body may carry text before the JSON object, so parsing starts at the first
                // brace; a body with no brace is a failed load.
                if (!s.contains("{")) {
                    Toast.makeText(getActivity(), "加载失败！", Toast.LENGTH_SHORT).show();
                    ProgressDialogUtil.dismissDialog();
                    return;
                }
                String str = s.substring(s.indexOf("{"));
                Gson gson = new Gson();
                IllnessTypeEntity illnessType = gson.fromJson(str, IllnessTypeEntity.class);
                // Only a code of "yes" fills the list; any other code leaves listBeans empty while
                // the view keeps its previous adapter.
                if("yes".equals(illnessType.getCode())) {
                    for (IllnessTypeEntity.ListBean listBean : illnessType.getList())
                    {
                        listBeans.add(listBean);
                    }
                    // The new adapter replaces whatever the view showed, including a search
                    // result.
                    adapter = new ShowIllnessTypeAdapter(getActivity(), listBeans);
                    lvShowIillnessType.setAdapter(adapter);
                }
                ProgressDialogUtil.dismissDialog();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                Log.e("error", volleyError.getMessage(), volleyError);
                // The toast needs a context, so it is skipped once the fragment is detached.
                if(getActivity() != null) {
                    Toast.makeText(getActivity(), "加载失败，请检查网络链接！", Toast.LENGTH_SHORT).show();
                }
                ProgressDialogUtil.dismissDialog();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // onRefresh sends these same three parameters, so a refresh reloads exactly what
                // the first load asked for.
                Map<String, String> params = new HashMap<>();
                params.put("cat_id", catIdIllness);
                params.put("start", "0");
                params.put("startsize", "500");
                return params;
            }
        };
        queue.add(request);
    }

    private void initViews(View view)
    {
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.pullToRefreshLayout_post_illness);
        lvShowIillnessType = (PullDownListView) view.findViewById(R.id.lv_show_illness_type);
        etSearchMedicineImageIllness = (XEditText) view.findViewById(R.id.et_search_medicine_image_illness);
    }

    private void setListeners()
    {
        lvShowIillnessType.setOnItemClickListener(new InnerOnItemClickListener());
        mPullToRefreshLayout.setOnRefreshListener(this);
        etSearchMedicineImageIllness.setOnEditorActionListener(this);
        etSearchMedicineImageIllness.addTextChangedListener(this);
    }

    private class InnerOnItemClickListener implements AdapterView.OnItemClickListener//病症列表项点击事件
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            IllnessTypeEntity.ListBean temp = (IllnessTypeEntity.ListBean) parent.getItemAtPosition(position);
            if(temp != null) {
                Intent intent = new Intent(getActivity(), ShowIllnessItemActivity.class);
                intent.putExtra("id", temp.getId());
                intent.putExtra("title", temp.getTitle());
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
    {
        // Repeats initData's request but reports the outcome to the pull-to-refresh layout instead
        // of a progress dialog.
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String s)
            {
                // The field is replaced, so typing and search filter the refreshed list.
                listBeans = new ArrayList<>();
                if (!s.contains("{")) {
                    Toast.makeText(getActivity(), "刷新失败！", Toast.LENGTH_SHORT).show();
                    mPullToRefreshLayout.refreshFinish(1);
                    return;
                }
                String str = s.substring(s.indexOf("{"));
                Gson gson = new Gson();
                IllnessTypeEntity illnessType = gson.fromJson(str, IllnessTypeEntity.class);
                if("yes".equals(illnessType.getCode())) {
                    for (IllnessTypeEntity.ListBean listBean : illnessType.getList())
                    {
                        listBeans.add(listBean);
                    }
                    adapter = new ShowIllnessTypeAdapter(getActivity(), listBeans);
                    lvShowIillnessType.setAdapter(adapter);
                    // 0 signals success and 1 signals failure to the layout.
                    mPullToRefreshLayout.refreshFinish(0);
                } else {
                    // A non-"yes" code counts as failure; listBeans has already been emptied, so
                    // search finds nothing until the next load while the old adapter stays
                    // visible.
                    mPullToRefreshLayout.refreshFinish(1);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                Log.e("error", volleyError.getMessage(), volleyError);
                if(getActivity() != null) {
                    Toast.makeText(getActivity(), "刷新失败，请检查网络链接！", Toast.LENGTH_SHORT).show();
                    mPullToRefreshLayout.refreshFinish(1);
                }
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                params.put("cat_id", catIdIllness);
                params.put("start", "0");
                params.put("startsize", "500");
                return params;
            }
        };
        queue.add(request);
    }

    /**
     * Does nothing; both requests ask for the list from start 0 in a single request.
     */
    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
    {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)//搜索框输入事件
    {
        boolean flag = false;
        // Only the search action consumes the event; returning false for other actions lets the
        // editor handle them as usual.
        if(actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            // The key is trimmed here while onTextChanged matches the raw text, so typing "  flu "
            // matches a title "flu" only once search is pressed.
            String searchKey = etSearchMedicineImageIllness.getText().toString().trim();
            // Cleared rather than replaced, because searchResultAdapter holds this same list
            // object.
            if(searchResultList.size() != 0) {
                searchResultList.clear();
            }
            for (int i = 0; listBeans != null && i < listBeans.size(); i++)
            {
                // contains is case-sensitive and an empty key matches every title, so an empty
                // search shows the whole list.
                if(listBeans.get(i).getTitle().contains(searchKey)) {
                    searchResultList.add(listBeans.get(i));
                }
            }
            // searchResultAdapter is normally already set by onTextChanged, so this branch usually
            // notifies it and shows it again, since a refresh may have put the full list in its place.
            if(searchResultAdapter == null) {
                searchResultAdapter = new ShowIllnessTypeAdapter(getActivity(), searchResultList);
                lvShowIillnessType.setAdapter(searchResultAdapter);
            }else {
                searchResultAdapter.notifyDataSetChanged();
                lvShowIillnessType.setAdapter(searchResultAdapter);
            }

            flag = true;
        }
        return flag;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)//搜索框编辑事件
    {
        // Runs on every keystroke: the shared list is refilled in place, then a new adapter is
        // built over it each time.
        if(searchResultList.size() != 0) {
            searchResultList.clear();
        }
        for (int i = 0; listBeans != null && i < listBeans.size(); i++)
        {
            // Example: titles "Cold", "Cough", "Flu" and text "Co" give "Cold" and "Cough";
            // deleting all the text matches all three.
            if(listBeans.get(i).getTitle().contains(s)) {
                searchResultList.add(listBeans.get(i));
            }
        }

        // Setting the adapter here swaps out the full-list adapter as soon as the text changes,
        // even back to empty.
        searchResultAdapter = new ShowIllnessTypeAdapter(getActivity(), searchResultList);
        lvShowIillnessType.setAdapter(searchResultAdapter);
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }
}
