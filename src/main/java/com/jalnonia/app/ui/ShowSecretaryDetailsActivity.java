/*
 * Shows a record identified by the "info_id" extra as five scrollable text pages in a ViewPager,
 * with one tab button per page and a marker button under the active tab. onCreate builds the
 * views, wires the listeners, then starts a Volley POST; the pager gets its adapter only after a
 * successful reply fills the TextViews. Tab clicks move the pager, and onPageSelected moves the
 * marker and records the index in page. share() reads page to pick which fetched section to post
 * through the Umeng panel, and onActivityResult hands results back to that library.
 */
package com.jalnonia.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.jalnonia.app.entity.DoctorSecretaryDetailsEntity;
import com.jalnonia.app.utils.ToastUtil;
import com.google.gson.Gson;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Desc   : 医生秘书详情界面
 */

public class ShowSecretaryDetailsActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private TextView tvShowSecretaryDetailsTitle;
    private ViewPager vpShowSecretaryDetails;
    /**
     * Each "Xia" button is the marker under its tab; onClick and onPageSelected keep exactly one
     * of the five visible.
     */
    private ImageButton ibRuYuanJiLu, ibRuYuanJiLuXia, ibChuYuanJiLu, ibChuYuanJiLuXia,
            ibBingChengJiLu, ibBingChengJiLuXia, ibShouShuJiLu, ibShouShuJiLuXia,
            ibZhiQingTongYiShu, ibZhiQingTongYiShuXia, ibDoctorSecretaryDetailsBack, ibSecretaryDetailsShare;
    /**
     * Holds the five page views in tab order, so index 0 to 4 matches both the pager position and
     * getType1() to getType5().
     */
    private List<TextView> tvDetails;
    private PagerAdapter pagerAdapter;
    private ProgressDialog progressDialog;
    /**
     * Stays null until a reply containing "{" has been parsed, which is why share() checks it
     * first.
     */
    private DoctorSecretaryDetailsEntity detailsEntity;
    private String infoId;
    /**
     * Index of the page last reported by onPageSelected, starting at 0; share() uses it to choose
     * the text to send.
     */
    private int page;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews() looks up any view by id.
        setContentView(R.layout.activity_show_secretary_details);
        infoId = getIntent().getStringExtra("info_id");
        title = getIntent().getStringExtra("title");
        initViews();
        setListeners();
        // Views must exist and listeners be set before initData(), since the response callback
        // fills tvDetails and sets the pager adapter.
        initData();

        if (title!=null){
            tvShowSecretaryDetailsTitle.setText(title);
        }else {

            // INVISIBLE rather than GONE keeps the header space when no "title" extra was passed.
            tvShowSecretaryDetailsTitle.setVisibility(View.INVISIBLE);
        }
    }

    private void initViews() {
        tvShowSecretaryDetailsTitle = (TextView) findViewById(R.id.tv_doctor_secretary_details_title);
        vpShowSecretaryDetails = (ViewPager) findViewById(R.id.vp_show_secretary_details);
        ibRuYuanJiLu = (ImageButton) findViewById(R.id.ib_ruyuanjilu);
        ibRuYuanJiLuXia = (ImageButton) findViewById(R.id.ib_ruyuanjiluxia);
        ibChuYuanJiLu = (ImageButton) findViewById(R.id.ib_chuyuanjilu);
        ibChuYuanJiLuXia = (ImageButton) findViewById(R.id.ib_chuyuanjiluxia);
        ibBingChengJiLu = (ImageButton) findViewById(R.id.ib_bingchengjilu);
        ibBingChengJiLuXia = (ImageButton) findViewById(R.id.ib_bingchengjiluxia);
        ibShouShuJiLu = (ImageButton) findViewById(R.id.ib_shoushujilu);
        ibShouShuJiLuXia = (ImageButton) findViewById(R.id.ib_shoushujiluxia);
        ibZhiQingTongYiShu = (ImageButton) findViewById(R.id.ib_zhiqingtongyishu);
        ibZhiQingTongYiShuXia = (ImageButton) findViewById(R.id.ib_zhiqingtongyishuxia);
        ibDoctorSecretaryDetailsBack = (ImageButton) findViewById(R.id.ib_doctor_secretary_details_back);
        ibSecretaryDetailsShare = (ImageButton)findViewById(R.id.ib_doctor_secretary_departments_share);
        // Only the first tab's marker is left visible, matching the pager's starting page 0,
        // because onPageSelected is not fired for the initial item.
        ibChuYuanJiLuXia.setVisibility(View.GONE);
        ibBingChengJiLuXia.setVisibility(View.GONE);
        ibShouShuJiLuXia.setVisibility(View.GONE);
        ibZhiQingTongYiShuXia.setVisibility(View.GONE);

        // The five TextViews are made in code with identical styling and reused by
        // InnerPagerAdapter rather than inflated per page.
        tvDetails = new ArrayList<>();
        TextView tvRuanyuan = new TextView(this);
        tvRuanyuan.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        tvRuanyuan.setTextSize(16f);
        tvRuanyuan.setTextColor(Color.parseColor("#1E1E1E"));
        tvRuanyuan.setPadding(5, 5, 5, 5);
        TextView tvChuyuan = new TextView(this);
        tvChuyuan.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        tvChuyuan.setTextSize(16f);
        tvChuyuan.setTextColor(Color.parseColor("#1E1E1E"));
        tvChuyuan.setPadding(5, 5, 5, 5);
        TextView tvBingcheng = new TextView(this);
        tvBingcheng.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        tvBingcheng.setTextSize(16f);
        tvBingcheng.setTextColor(Color.parseColor("#1E1E1E"));
        tvBingcheng.setPadding(5, 5, 5, 5);
        TextView tvShoushu = new TextView(this);
        tvShoushu.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        tvShoushu.setTextSize(16f);
        tvShoushu.setTextColor(Color.parseColor("#1E1E1E"));
        tvShoushu.setPadding(5, 5, 5, 5);
        TextView tvZhiqing = new TextView(this);
        tvZhiqing.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        tvZhiqing.setTextSize(16f);
        tvZhiqing.setTextColor(Color.parseColor("#1E1E1E"));
        tvZhiqing.setPadding(5, 5, 5, 5);
        // Order of insertion fixes the page order; initTextViewShow and share() rely on these
        // indexes.
        tvDetails.add(tvRuanyuan);
        tvDetails.add(tvChuyuan);
        tvDetails.add(tvBingcheng);
        tvDetails.add(tvShoushu);
        tvDetails.add(tvZhiqing);
    }

    private void setListeners() {
        ibRuYuanJiLu.setOnClickListener(this);
        ibChuYuanJiLu.setOnClickListener(this);
        ibBingChengJiLu.setOnClickListener(this);
        ibShouShuJiLu.setOnClickListener(this);
        ibZhiQingTongYiShu.setOnClickListener(this);
        // Swipes report through onPageSelected, which keeps the markers and page in step with the
        // shown page.
        vpShowSecretaryDetails.addOnPageChangeListener(this);
        ibSecretaryDetailsShare.setOnClickListener(this);

        // The back button only closes this screen, so it gets its own listener instead of a case
        // in onClick.
        ibDoctorSecretaryDetailsBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void initData() {
        // With a null or empty id no request is sent, no dialog appears and the pager stays
        // without an adapter.
        if (infoId != null && !"".equals(infoId)) {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("正在加载数据...");
            progressDialog.setIndeterminate(true);
            // The dialog can be cancelled by the user while the request keeps running; each
            // callback below dismisses it.
            progressDialog.setCancelable(true);
            progressDialog.show();
            String url = "https://www.medapp.example/app/info.php?DoctorContent";
            // A new request queue is created for this single request each time initData runs.
            RequestQueue queue = Volley.newRequestQueue(this);
            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A body without any "{" cannot hold the JSON object, so it is treated as a
                    // failure before Gson is called.
                    if (!response.contains("{")) {
                        Toast.makeText(ShowSecretaryDetailsActivity.this, "加载失败！", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        return;
                    }
                    // Drops anything before the first brace, e.g. a body "ok{\"code\":\"yes\"}" is
                    // parsed as "{\"code\":\"yes\"}".
                    String json = response.substring(response.indexOf("{"));
                    Gson gson = new Gson();
                    detailsEntity = gson.fromJson(json, DoctorSecretaryDetailsEntity.class);
                    // Only a code of "yes" fills the pages and attaches the adapter; any other
                    // code just closes the dialog and leaves the pager empty.
                    if ("yes".equals(detailsEntity.getCode())) {
                        initTextViewShow(detailsEntity);
                        // The adapter is attached after the TextViews hold their text, so the
                        // first pages are shown already filled.
                        pagerAdapter = new InnerPagerAdapter();
                        vpShowSecretaryDetails.setAdapter(pagerAdapter);
                    }
                    progressDialog.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Logs the Volley error with its stack trace, then shows the same failure
                    // toast as a reply with no JSON.
                    Log.e("error", error.getMessage(), error);
                    Toast.makeText(ShowSecretaryDetailsActivity.this, "加载失败！", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("info_id", infoId);
                    // The uid parameter is sent with a constant value of "1" on every request.
                    params.put("uid", "1");

                    return params;
                }
            };
            // Queuing starts the request asynchronously; both listeners run later on the main
            // thread.
            queue.add(request);
        }
    }

    /**
     * Copies the five content sections into the five pages in order; an empty section shows a
     * placeholder instead of HTML.
     */
    private void initTextViewShow(DoctorSecretaryDetailsEntity detailsEntity) {
        if (!"".equals(detailsEntity.getContent().getType1())) {
            // Html.fromHtml renders the section's markup, and the scrolling movement method lets
            // long text scroll inside the page.
            tvDetails.get(0).setText(Html.fromHtml(detailsEntity.getContent().getType1()));
            tvDetails.get(0).setMovementMethod(ScrollingMovementMethod.getInstance());
        } else {
            tvDetails.get(0).setText("暂无内容~~~");
        }
        if (!"".equals(detailsEntity.getContent().getType2())) {
            tvDetails.get(1).setText(Html.fromHtml(detailsEntity.getContent().getType2()));
            tvDetails.get(1).setMovementMethod(ScrollingMovementMethod.getInstance());
        } else {
            tvDetails.get(1).setText("暂无内容~~~");
        }
        if (!"".equals(detailsEntity.getContent().getType3())) {
            tvDetails.get(2).setText(Html.fromHtml(detailsEntity.getContent().getType3()));
            tvDetails.get(2).setMovementMethod(ScrollingMovementMethod.getInstance());
        } else {
            tvDetails.get(2).setText("暂无内容~~~");
        }
        if (!"".equals(detailsEntity.getContent().getType4())) {
            tvDetails.get(3).setText(Html.fromHtml(detailsEntity.getContent().getType4()));
            tvDetails.get(3).setMovementMethod(ScrollingMovementMethod.getInstance());
        } else {
            tvDetails.get(3).setText("暂无内容~~~");
        }
        if (!"".equals(detailsEntity.getContent().getType5())) {
            tvDetails.get(4).setText(Html.fromHtml(detailsEntity.getContent().getType5()));
            tvDetails.get(4).setMovementMethod(ScrollingMovementMethod.getInstance());
        } else {
            tvDetails.get(4).setText("暂无内容~~~");
        }
    }

    @Override
    public void onClick(View v) {
        // Defaults to 0 so the first tab and any unmatched id both move the pager to the first
        // page.
        int item = 0;
        switch (v.getId()) {
            case R.id.ib_ruyuanjilu:
                ibRuYuanJiLuXia.setVisibility(View.VISIBLE);
                ibChuYuanJiLuXia.setVisibility(View.GONE);
                ibBingChengJiLuXia.setVisibility(View.GONE);
                ibShouShuJiLuXia.setVisibility(View.GONE);
                ibZhiQingTongYiShuXia.setVisibility(View.GONE);
                break;
            case R.id.ib_chuyuanjilu:
                item = 1;
                ibChuYuanJiLuXia.setVisibility(View.VISIBLE);
                ibRuYuanJiLuXia.setVisibility(View.GONE);
                ibBingChengJiLuXia.setVisibility(View.GONE);
                ibShouShuJiLuXia.setVisibility(View.GONE);
                ibZhiQingTongYiShuXia.setVisibility(View.GONE);
                break;
            case R.id.ib_bingchengjilu:
                item = 2;
                ibBingChengJiLuXia.setVisibility(View.VISIBLE);
                ibChuYuanJiLuXia.setVisibility(View.GONE);
                ibRuYuanJiLuXia.setVisibility(View.GONE);
                ibShouShuJiLuXia.setVisibility(View.GONE);
                ibZhiQingTongYiShuXia.setVisibility(View.GONE);
                break;
            case R.id.ib_shoushujilu:
                item = 3;
                ibShouShuJiLuXia.setVisibility(View.VISIBLE);
                ibRuYuanJiLuXia.setVisibility(View.GONE);
                ibChuYuanJiLuXia.setVisibility(View.GONE);
                ibBingChengJiLuXia.setVisibility(View.GONE);
                ibZhiQingTongYiShuXia.setVisibility(View.GONE);
                break;
            case R.id.ib_zhiqingtongyishu:
                item = 4;
                ibZhiQingTongYiShuXia.setVisibility(View.VISIBLE);
                ibChuYuanJiLuXia.setVisibility(View.GONE);
                ibRuYuanJiLuXia.setVisibility(View.GONE);
                ibBingChengJiLuXia.setVisibility(View.GONE);
                ibShouShuJiLuXia.setVisibility(View.GONE);
                break;
            case R.id.ib_doctor_secretary_departments_share:
                share();
                return; //分享后停留在当前页
            default:
                break;
        }
        // setCurrentItem triggers onPageSelected only when the position changes, and that callback
        // is what updates page; markers are set here too so the tap shows at once.
        vpShowSecretaryDetails.setCurrentItem(item);
    }

    /**
     * 分享
     */
    private void share() {
        // 记录未加载成功时没有可分享的内容
        if (detailsEntity == null || detailsEntity.getContent() == null) {
            Toast.makeText(this, "加载失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        // The shared link carries the same infoId that was sent to the server when loading.
        String secretaryUrl = "http://www.medapp.example/app/wx_is.php?secre_id="+infoId;
        String shareText ="";
        // The app launcher icon is used as the share image for every section.
        UMImage image = new UMImage(this,R.mipmap.ic_launcher);
        SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]
                {
                        SHARE_MEDIA.SINA,SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE,
                        SHARE_MEDIA.DOUBAN,SHARE_MEDIA.EMAIL,SHARE_MEDIA.RENREN,
                };

        // Picks the section of the page currently shown; a page outside 0 to 4 leaves shareText as
        // the empty string.
        switch (page){
            case 0:
                shareText=detailsEntity.getContent().getType1();
                break;
            case 1:
                shareText=detailsEntity.getContent().getType2();
                break;
            case 2:
                shareText=detailsEntity.getContent().getType3();
                break;
            case 3:
                shareText=detailsEntity.getContent().getType4();
                break;
            case 4:
                shareText=detailsEntity.getContent().getType5();
                break;
        }

        // Empty text is passed on unchanged; any other text is cut to at most 50 characters, e.g.
        // 120 characters become the first 50 and 30 stay whole.
        if (!"".equals(shareText)){

        shareText= shareText.substring(0,Math.min(50, shareText.length()));
        }
        // Opens the Umeng panel limited to displaylist; the outcome arrives in umShareListener,
        // and the title may be null when no "title" extra was given.
        new ShareAction(this).setDisplayList(displaylist)
                .withText(shareText)
                .withTitle(title)
                .withTargetUrl(secretaryUrl)
                .withMedia(image)
                .setListenerList(umShareListener)
                .open();
    }

    /**
     * Reports each share outcome as a short toast: success, failure or cancel.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {
            ToastUtil.showShortToast(ShowSecretaryDetailsActivity.this,"分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            ToastUtil.showShortToast(ShowSecretaryDetailsActivity.this,"分享失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            ToastUtil.showShortToast(ShowSecretaryDetailsActivity.this,"分享取消");
        }
    };

    /**
     * Required by ViewPager.OnPageChangeListener; scroll progress is not used.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Runs on swipes and on tab taps that change the page; it records the index for share() and
     * shows only that page's marker.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                page=0;
                ibRuYuanJiLuXia.setVisibility(View.VISIBLE);
                ibChuYuanJiLuXia.setVisibility(View.GONE);
                ibBingChengJiLuXia.setVisibility(View.GONE);
                ibShouShuJiLuXia.setVisibility(View.GONE);
                ibZhiQingTongYiShuXia.setVisibility(View.GONE);
                break;
            case 1:
                page=1;
                ibChuYuanJiLuXia.setVisibility(View.VISIBLE);
                ibRuYuanJiLuXia.setVisibility(View.GONE);
                ibBingChengJiLuXia.setVisibility(View.GONE);
                ibShouShuJiLuXia.setVisibility(View.GONE);
                ibZhiQingTongYiShuXia.setVisibility(View.GONE);
                break;
            case 2:
                page=2;
                ibBingChengJiLuXia.setVisibility(View.VISIBLE);
                ibChuYuanJiLuXia.setVisibility(View.GONE);
                ibRuYuanJiLuXia.setVisibility(View.GONE);
                ibShouShuJiLuXia.setVisibility(View.GONE);
                ibZhiQingTongYiShuXia.setVisibility(View.GONE);
                break;
            case 3:
                page=3;
                ibShouShuJiLuXia.setVisibility(View.VISIBLE);
                ibRuYuanJiLuXia.setVisibility(View.GONE);
                ibChuYuanJiLuXia.setVisibility(View.GONE);
                ibBingChengJiLuXia.setVisibility(View.GONE);
                ibZhiQingTongYiShuXia.setVisibility(View.GONE);
                break;
            case 4:
                page=4;
                ibZhiQingTongYiShuXia.setVisibility(View.VISIBLE);
                ibChuYuanJiLuXia.setVisibility(View.GONE);
                ibRuYuanJiLuXia.setVisibility(View.GONE);
                ibBingChengJiLuXia.setVisibility(View.GONE);
                ibShouShuJiLuXia.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Required by the listener interface; scroll state changes need no handling.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Serves the prebuilt TextViews from tvDetails directly, so every page keeps its text and
     * scroll state when it leaves the window and comes back.
     */
    private class InnerPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Always 5 here, the number of views added in initViews.
            return tvDetails.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same TextView that instantiateItem added; the list still holds it, so it
            // can be re-added later.
            container.removeView(tvDetails.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each TextView is in the container at most once, since destroyItem removes it before
            // the pager asks for that position again.
            container.addView(tvDetails.get(position));
            return tvDetails.get(position);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on to the Umeng share library so it can finish share flows started
        // from this screen.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
