/*
 * Builds the home screen: it inflates the layout, fetches one home-page JSON payload by POST and
 * fills four sections from it, namely a hot-forum list, an image banner and two horizontal scroll
 * rows built from WenmiBean and YingxiangBean items. initData runs when the activity is created
 * and again whenever the fragment is shown, behind a progress dialog. onRefresh sends the same
 * request from pull-to-refresh and reports to the refresh layout instead. Both paths strip text
 * before the first brace, parse with Gson and feed initHotForum, initAD, initWenMi and
 * initYingXiang, sharing one Volley queue and the uid field. Scrolling fades the search bar's
 * background, and a broadcast receiver and the refresh handler hide and show that bar.
 */
package com.jalnonia.app.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.jalnonia.app.adapter.HotForumAdapter;
import com.jalnonia.app.adapter.WenMiHorizontalScrollViewAdapter;
import com.jalnonia.app.adapter.YingXiangHorizontalScrollViewAdapter;
import com.jalnonia.app.entity.HomePageEntity;
import com.jalnonia.app.entity.HomeWenMiEntity;
import com.jalnonia.app.entity.HomeYingXiangEntity;
import com.jalnonia.app.ui.HomeSearchActivity;
import com.jalnonia.app.ui.HotPostsActivity;
import com.jalnonia.app.ui.NotificationActivity;
import com.jalnonia.app.ui.PostDetailsActivity;
import com.jalnonia.app.ui.ShowIllnessItemActivity;
import com.jalnonia.app.ui.ShowSecretaryDetailsActivity;
import com.jalnonia.app.ui.VoteDetailsActivity;
import com.jalnonia.app.utils.Consts;
import com.jalnonia.app.utils.FragmentUtil;
import com.jalnonia.app.utils.ProgressDialogUtil;
import com.jalnonia.app.utils.ScreenUtil;
import com.jalnonia.app.view.PullToRefreshLayoutHome;
import com.jalnonia.app.view.WenMiHorizontalScrollView;
import com.jalnonia.app.view.YingXiangHorizontalScrollView;
import com.jalnonia.app.view.pullableview.MyScrollView;
import com.google.gson.Gson;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 主界面-首页
 */
public class HomeFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,  //ListView项目单击事件
		MyScrollView.OnScrollChangeListener, //滚动视图事件
		PullToRefreshLayoutHome.OnRefreshListener, //刷新事件
		Consts{

	//声明组件引用
	private ImageButton ibHomePersonalCenter; //个人中心按钮
	/**
	 * Tapping it opens HomeSearchActivity; its background is set to alpha 150 in initViews and is
	 * not changed by scrolling.
	 */
	private TextView tvSearchHome; //搜索框
	private YingXiangHorizontalScrollView yingXiangHorizontalScrollView; //影像水平滚动组件
	private ListView lvMainHotForum; //热门论坛列表
	/**
	 * The outer scroll view whose scroll callbacks drive the alpha of rlHomeSearch's background.
	 */
	private MyScrollView svHomePage; //主页滚动组件
	/**
	 * Search bar container whose background alpha tracks the scroll position and whose visibility
	 * is toggled by refresh and by MyReceiver.
	 */
	private RelativeLayout rlHomeSearch; //搜索布局
	private ImageButton ibHomeMessage; //消息按钮
	private PullToRefreshLayoutHome refreshLayoutHome; //自定义下拉刷新组件
	private WenMiHorizontalScrollView wenMiHorizontalScrollViewWenMi; //文秘水平滚动组件
	private Button btnMainHotForum; //热门帖子按钮
	private Banner bannerAvd; //广告轮播图

	/**
	 * One queue serves both the initData and onRefresh requests; it is created lazily and handed
	 * to FragmentUtil.stopQueue in onDestroy.
	 */
	private RequestQueue queue; //请求队列

	/**
	 * Sent as the "uid" POST parameter. initData overwrites it from saved preferences when one
	 * holds a uid, otherwise it keeps its last value, starting at "1".
	 */
	private String uid = "1"; //用户ID，默认为"1"

	/**
	 * 广播接收者
	 */
	private BroadcastReceiver myReceiver;

	//首页数据中的review字段，通过广播发送出去
	private String review;

	/**
	 * Inflates the layout and wires up the view fields only; listeners and data loading wait for
	 * onActivityCreated, which runs after this method, so every view field is set by then.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		// The null check keeps a single queue even if the view is created again for the same
		// fragment instance.
		if (queue == null) {
			queue = Volley.newRequestQueue(getActivity()); //获取请求队列实例，整个Fragment共用一个
		}
		initViews(view); //初始化组件
		return view;
	}

	/**
	 * Order matters here: listeners are attached before the first load, and the receiver is
	 * registered last with the two refresh actions it handles.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Same guard as in onCreateView, so a second queue is never made when the first already
		// exists.
		if (queue == null) {
			queue = Volley.newRequestQueue(getActivity()); //获取请求队列实例
		}
		setListeners(); //为组件配置事件
		initData(); //初始化数据

		//注册广播接收者
		myReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_home_refresh_begin");
		intentFilter.addAction("action_home_refresh_finish");
		// Registered on the host activity, so the matching unregister in onDestroy must use the
		// same activity and the same receiver instance.
		getActivity().registerReceiver(myReceiver, intentFilter);
	}

	/**
	 * Tears down in a fixed order: banner auto-play is stopped, the receiver is unregistered, then
	 * the shared queue is handed to FragmentUtil.stopQueue.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		bannerAvd.isAutoPlay(false);
		getActivity().unregisterReceiver(myReceiver);
		FragmentUtil.stopQueue(queue);
	}

	/**
	 * Called when the fragment is hidden or shown through a fragment transaction; each time it
	 * becomes visible the whole page is reloaded with the progress dialog.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		//重新进入首页时更新数据
		if (!hidden) {
			initData();
		}
	}

	/**
	 * @description 初始化组件
	 * @param view
	 */
	private void initViews(View view) {
		// Looks up every view once so later methods can use the fields directly; each id must
		// exist in fragment_home or the casts and later calls fail.
		lvMainHotForum = (ListView)view.findViewById(R.id.lv_main_hot_forum);
		wenMiHorizontalScrollViewWenMi = (WenMiHorizontalScrollView)view.findViewById(R.id.my_horizontal_scrollview_wenmi);
		svHomePage = (MyScrollView) view.findViewById(R.id.sv_home_page);
		yingXiangHorizontalScrollView = (YingXiangHorizontalScrollView)view.findViewById(R.id.my_horizontal_scrollview_yingxiang);

		ibHomePersonalCenter = (ImageButton) view.findViewById(R.id.ib_home_personal_center);

		tvSearchHome = (TextView) view.findViewById(R.id.tv_search_home);

		rlHomeSearch = (RelativeLayout) view.findViewById(R.id.rl_home_search);

		refreshLayoutHome = (PullToRefreshLayoutHome) view.findViewById(R.id.pullToRefreshLayout_home);

		ibHomeMessage = (ImageButton) view.findViewById(R.id.ib_home_message);

		btnMainHotForum = (Button) view.findViewById(R.id.btn_main_hot_forum);

		bannerAvd = (Banner) view.findViewById(R.id.banner_avd);
		// The banner is sized to a 2:1 box from the screen width, e.g. a 1080 pixel wide screen
		// gives 1080 by 540; the cast requires the banner's parent to be a LinearLayout.
		int width = ScreenUtil.getScreenWidth(getActivity());
		int height = width / 2;
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)bannerAvd.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		bannerAvd.setLayoutParams(layoutParams);

		// mutate gives each view its own drawable state, so changing alpha here does not alter
		// other views that share the same background resource.
		tvSearchHome.getBackground().mutate().setAlpha(150);
		// The search bar starts fully transparent; onScrollChange raises the alpha as the page
		// scrolls down.
		rlHomeSearch.getBackground().mutate().setAlpha(0);
	}

	/**
	 * @description 设置事件监听器
	 */
	private void setListeners() {
		// The fragment itself handles all events, so onClick dispatches on view id and the other
		// interface methods below receive list, scroll and refresh callbacks.
		ibHomePersonalCenter.setOnClickListener(this);
		lvMainHotForum.setOnItemClickListener(this);
		svHomePage.setOnScrollChangeListener(this);
		refreshLayoutHome.setOnRefreshListener(this);
		tvSearchHome.setOnClickListener(this);
		ibHomeMessage.setOnClickListener(this);
		btnMainHotForum.setOnClickListener(this);
	}

	/**
	 * @description 初始化数据
	 */
	private void initData() {
		// The "user_info" preferences win over "third_login"; when neither contains "uid" the
		// field keeps whatever value it already had.
		SharedPreferences sharedPreferencesUser = getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE); //获取实例
		SharedPreferences thirdLogin = getActivity().getSharedPreferences("third_login", Context.MODE_PRIVATE); //获取实例
		if(sharedPreferencesUser.contains("uid")) {
			uid = sharedPreferencesUser.getString("uid", "1");
		}else if(thirdLogin.contains("uid")) {
			uid = thirdLogin.getString("uid", "1");
		}

		String url = "http://www.medapp.example/app/index.php?HomePage";
		// The dialog is dismissed on each handled exit of the request: a response with no brace, a
		// parsed response, or a network error.
		ProgressDialogUtil.showDialog(getActivity(), "加载中...");
		// A form POST whose only parameter is uid, supplied by getParams when Volley builds the
		// body.
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A reply with no "{" cannot hold the JSON object, so the load is treated
						// as failed and nothing on screen changes.
						if (!response.contains("{")) {
							ProgressDialogUtil.dismissDialog();
							Toast.makeText(getActivity(), "加载页面失败！", Toast.LENGTH_SHORT).show();
							return;
						}
						// Drops any leading text before the JSON, e.g. a reply of "ok{...}"
						// becomes "{...}" before Gson parses it.
						response = response.substring(response.indexOf("{"));
						Gson gson = new Gson();
						HomePageEntity homePageEntity = gson.fromJson(response, HomePageEntity.class);
						// The review value is stored and broadcast only from this initial load;
						// onRefresh does not update or resend it.
						review = homePageEntity.getReview();

						//使用广播发送数据
						Intent intent = new Intent("jalnonia.action.HOME_GET_DATA_SUCCESS");
						intent.putExtra("review", review);
						getActivity().sendBroadcast(intent);

						// Sections are filled in a fixed order from one parsed entity, and the
						// dialog is dismissed only after all four are built.
						initHotForum(homePageEntity.getHotForum());
						initAD(homePageEntity.getAdv());
						initWenMi(homePageEntity.getWenmi());
						initYingXiang(homePageEntity.getYingxiang());
						ProgressDialogUtil.dismissDialog();
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Logs the Volley failure and closes the dialog so the screen is not left blocked.
				Log.e("error", error.getMessage(), error);
				ProgressDialogUtil.dismissDialog();
				Toast.makeText(getActivity(), "加载页面失败，请检查网路！", Toast.LENGTH_SHORT).show();
			}
		}) {
			// getParams reads the uid field when Volley builds the request body, so it sends the
			// value set at the start of initData.
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<>();
				map.put("uid", uid);
				return map;
			}
		};
		queue.add(stringRequest);
	}

	/**
	 * @description 初始化广告轮播图
	 * @param advBeans 广告实体对象
	 */
	private void initAD(final List<HomePageEntity.AdvBean> advBeans) {
		// A null adv list leaves the banner untouched, keeping whatever images it showed before.
		if(advBeans != null) {
			// Image paths are copied in the same order as advBeans, so banner positions line up
			// with list indexes after the shift in the click handler.
			String[] array = new String[advBeans.size()];
			for(int i = 0; i < advBeans.size(); i++) {
				array[i] = advBeans.get(i).getAdvImg();
			}
			//设置轮播样式
			bannerAvd.setBannerStyle(1);
			//设置指示器位置（当banner模式中有指示器时）
			bannerAvd.setIndicatorGravity(6);
			//设置轮播时间
			bannerAvd.setDelayTime(4000);
			//设置图片资源
			bannerAvd.setImages(array);
			//添加单击事件监听器
			bannerAvd.setOnBannerClickListener(new OnBannerClickListener() {
				@Override
				public void OnBannerClick(int position) {
					//外部浏览器打开广告链接
					String url = advBeans.get(position - 1).getAdvUrl();
					// An implicit VIEW intent with the ad URL lets the system choose an app, such
					// as a browser, to open it.
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * @description 初始化热门论坛列表
	 * @param hotForums 热门论坛列表实体类集合
	 */
	private void initHotForum(List<HomePageEntity.HotForumBean> hotForums) {
		// A new adapter is built on every load, replacing the previous list contents entirely.
		HotForumAdapter hotForumAdapter = new HotForumAdapter(hotForums, getActivity());
		lvMainHotForum.setAdapter(hotForumAdapter);
		//重新计算ListView的高度
		setListViewHeightBasedOnChildren(lvMainHotForum);
		//及时设置滚动条的位置在最顶部
		svHomePage.smoothScrollTo(0, 0);
	}

	/**
	 * @description 初始化文秘下方的水平滚动列表
	 * @param wenmiBeanList
	 */
	private void initWenMi(List<HomePageEntity.WenmiBean> wenmiBeanList) {
		//创建实体集合
		final List<HomeWenMiEntity> homeWenMiList = new ArrayList<>();
		//遍历wenmiBeanList集合，根据Class_id赋不同的图片资源Id
		for(HomePageEntity.WenmiBean wenmiBean : wenmiBeanList) {
			// One entity is made per bean, so the row keeps the same count and order as the server
			// list.
			HomeWenMiEntity homeWenMiEntity = new HomeWenMiEntity();
			// The numeric class value picks the icon; a non-numeric value makes parseInt throw
			// NumberFormatException. A value matching no case adds an entity with none of its
			// fields set.
			switch (Integer.parseInt(wenmiBean.getClassX())) {
				case 284: // 骨科
					homeWenMiEntity.setImageResId(R.mipmap.home_guke);
					// Department is filled with the raw class code string, not a readable name.
					homeWenMiEntity.setDepartment(wenmiBean.getClassX());
					homeWenMiEntity.setTitle(wenmiBean.getTitle());
					homeWenMiEntity.setDoctorId(wenmiBean.getDoctor_id());
					break;
				case 285: // 呼吸内科
					homeWenMiEntity.setImageResId(R.mipmap.home_huxi);
					homeWenMiEntity.setDepartment(wenmiBean.getClassX());
					homeWenMiEntity.setTitle(wenmiBean.getTitle());
					homeWenMiEntity.setDoctorId(wenmiBean.getDoctor_id());
					break;
				case 286: // 风湿免疫科
					homeWenMiEntity.setImageResId(R.mipmap.home_fengshimianyi);
					homeWenMiEntity.setDepartment(wenmiBean.getClassX());
					homeWenMiEntity.setTitle(wenmiBean.getTitle());
					homeWenMiEntity.setDoctorId(wenmiBean.getDoctor_id());
					break;
				case 287: // 内分泌科
					homeWenMiEntity.setImageResId(R.mipmap.home_neifenmi);
					homeWenMiEntity.setDepartment(wenmiBean.getClassX());
					homeWenMiEntity.setTitle(wenmiBean.getTitle());
					homeWenMiEntity.setDoctorId(wenmiBean.getDoctor_id());
					break;
				case 288: // 心内科
					homeWenMiEntity.setImageResId(R.mipmap.home_xinnei);
					homeWenMiEntity.setDepartment(wenmiBean.getClassX());
					homeWenMiEntity.setTitle(wenmiBean.getTitle());
					homeWenMiEntity.setDoctorId(wenmiBean.getDoctor_id());
					break;
				case 289: // 消化科
					homeWenMiEntity.setImageResId(R.mipmap.xiaohua);
					homeWenMiEntity.setDepartment(wenmiBean.getClassX());
					homeWenMiEntity.setTitle(wenmiBean.getTitle());
					homeWenMiEntity.setDoctorId(wenmiBean.getDoctor_id());
					break;
				case 290: // 神经内科
					homeWenMiEntity.setImageResId(R.mipmap.home_shenneike);
					homeWenMiEntity.setDepartment(wenmiBean.getClassX());
					homeWenMiEntity.setTitle(wenmiBean.getTitle());
					homeWenMiEntity.setDoctorId(wenmiBean.getDoctor_id());
					break;
				case 291: // 血液科
					homeWenMiEntity.setImageResId(R.mipmap.home_xueyeke);
					homeWenMiEntity.setDepartment(wenmiBean.getClassX());
					homeWenMiEntity.setTitle(wenmiBean.getTitle());
					homeWenMiEntity.setDoctorId(wenmiBean.getDoctor_id());
					break;
				case 292: // 肾内科
					homeWenMiEntity.setImageResId(R.mipmap.home_shennei);
					homeWenMiEntity.setDepartment(wenmiBean.getClassX());
					homeWenMiEntity.setTitle(wenmiBean.getTitle());
					homeWenMiEntity.setDoctorId(wenmiBean.getDoctor_id());
					break;
				case 293: // 神经外科
					homeWenMiEntity.setImageResId(R.mipmap.home_shenwai);
					homeWenMiEntity.setDepartment(wenmiBean.getClassX());
					homeWenMiEntity.setTitle(wenmiBean.getTitle());
					homeWenMiEntity.setDoctorId(wenmiBean.getDoctor_id());
					break;
				case 294: // 普通外科
					homeWenMiEntity.setImageResId(R.mipmap.home_puwai);
					homeWenMiEntity.setDepartment(wenmiBean.getClassX());
					homeWenMiEntity.setTitle(wenmiBean.getTitle());
					homeWenMiEntity.setDoctorId(wenmiBean.getDoctor_id());
					break;
				case 295: // 心血管外科
					homeWenMiEntity.setImageResId(R.mipmap.home_xinwai);
					homeWenMiEntity.setDepartment(wenmiBean.getClassX());
					homeWenMiEntity.setTitle(wenmiBean.getTitle());
					homeWenMiEntity.setDoctorId(wenmiBean.getDoctor_id());
					break;
				case 296: // 胸外科
					homeWenMiEntity.setImageResId(R.mipmap.home_xiongwai);
					homeWenMiEntity.setDepartment(wenmiBean.getClassX());
					homeWenMiEntity.setTitle(wenmiBean.getTitle());
					homeWenMiEntity.setDoctorId(wenmiBean.getDoctor_id());
					break;
				case 297: // 泌尿外科
					homeWenMiEntity.setImageResId(R.mipmap.home_miniaowaike);
					homeWenMiEntity.setDepartment(wenmiBean.getClassX());
					homeWenMiEntity.setTitle(wenmiBean.getTitle());
					homeWenMiEntity.setDoctorId(wenmiBean.getDoctor_id());
					break;
				case 344: // 妇产科
					homeWenMiEntity.setImageResId(R.mipmap.home_fuchuanke);
					homeWenMiEntity.setDepartment(wenmiBean.getClassX());
					homeWenMiEntity.setTitle(wenmiBean.getTitle());
					homeWenMiEntity.setDoctorId(wenmiBean.getDoctor_id());
					break;
			}
			// Added after the switch, so every bean yields one entry whether or not a case
			// matched.
			homeWenMiList.add(homeWenMiEntity);
		}
		// The adapter and click listener are rebuilt on each load, so a refresh replaces the row
		// contents and the positions it resolves.
		final WenMiHorizontalScrollViewAdapter wenMiHorizontalScrollViewAdapter = new WenMiHorizontalScrollViewAdapter(getActivity(), homeWenMiList);
		wenMiHorizontalScrollViewWenMi.initDatas(wenMiHorizontalScrollViewAdapter);
		wenMiHorizontalScrollViewWenMi.setOnItemClickListener(new WenMiHorizontalScrollView.OnItemClickListener() {
			@Override
			public void onClick(View view, int pos) {
				Intent intent = new Intent(getActivity(), ShowSecretaryDetailsActivity.class);
				// pos indexes homeWenMiList from this call, captured by the listener; the doctor
				// id travels as "info_id" together with the title.
				intent.putExtra("info_id", homeWenMiList.get(pos).getDoctorId() );
				intent.putExtra("title", homeWenMiList.get(pos).getTitle() );
				startActivity(intent);
			}
		});
	}

	/**
	 * @description 初始化影像滚动列表
	 * @param yingxiangBeanList
	 */
	private void initYingXiang(List<HomePageEntity.YingxiangBean> yingxiangBeanList) {
		//创建实体集合
		final List<HomeYingXiangEntity> homeYingXiangList = new ArrayList<>();
		//遍历yingxiangBeanList集合，根据Class_id赋不同的图片资源Id
		for(HomePageEntity.YingxiangBean yingxiangBean : yingxiangBeanList) {
			HomeYingXiangEntity homeYingXiangEntity = new HomeYingXiangEntity();
			// Paired class values share one icon, e.g. both 314 and 315 pick the same image; 312
			// and 313 use separate cases with identical bodies, giving the same result.
			switch (Integer.parseInt(yingxiangBean.getClassX())) {
				case 312: // 头
					homeYingXiangEntity.setImageResId(R.mipmap.home_tou);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
				case 313: // 头
					homeYingXiangEntity.setImageResId(R.mipmap.home_tou);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
				case 314: // 颈部
				case 315: // 颈部
					homeYingXiangEntity.setImageResId(R.mipmap.home_jing);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
				case 316: // 胸部
				case 317: // 胸部
					homeYingXiangEntity.setImageResId(R.mipmap.home_xiong);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
				case 318: // 腹部
				case 319: // 腹部
					homeYingXiangEntity.setImageResId(R.mipmap.home_fu);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
				case 320: // 盆腔
				case 321: // 盆腔
					homeYingXiangEntity.setImageResId(R.mipmap.home_penqiang);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
				case 322: // 前臂
				case 323: // 前臂
					homeYingXiangEntity.setImageResId(R.mipmap.home_qianbi);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
				case 324: // 上臂
				case 325: // 上臂
					homeYingXiangEntity.setImageResId(R.mipmap.home_shangbi);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
				case 326: // 手
				case 327: // 手
					homeYingXiangEntity.setImageResId(R.mipmap.home_shou);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
				case 328: // 髋
				case 329: // 髋关节
					homeYingXiangEntity.setImageResId(R.mipmap.home_kuan);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
				case 330: // 膝
				case 331: // 膝关节
					homeYingXiangEntity.setImageResId(R.mipmap.home_xi);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
				case 332: // 小腿
				case 333: // 小腿
					homeYingXiangEntity.setImageResId(R.mipmap.home_xiaotui);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
				case 334: // 足踝
				case 335: // 足踝
					homeYingXiangEntity.setImageResId(R.mipmap.home_zuhuai);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
				case 336: // 肩
				case 337: // 肩部
					homeYingXiangEntity.setImageResId(R.mipmap.home_jian);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
				case 338: // 脊柱
				case 339: // 脊柱
					homeYingXiangEntity.setImageResId(R.mipmap.home_jizhu);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
				case 341: // 大腿
				case 342: // 大腿
					homeYingXiangEntity.setImageResId(R.mipmap.home_datui);
					homeYingXiangEntity.setTitle(yingxiangBean.getTitle());
					homeYingXiangEntity.setMedicalId(yingxiangBean.getMedical_id());
					break;
			}
			// As with the WenMi row, each bean adds one entry in server order, matched or not.
			homeYingXiangList.add(homeYingXiangEntity);
		}
		YingXiangHorizontalScrollViewAdapter yingXiangHorizontalScrollViewAdapter = new YingXiangHorizontalScrollViewAdapter(getActivity(), homeYingXiangList);
		yingXiangHorizontalScrollView.initDatas(yingXiangHorizontalScrollViewAdapter);
		yingXiangHorizontalScrollView.setOnItemClickListener(new YingXiangHorizontalScrollView.OnItemClickListener() {
			@Override
			public void onClick(View view, int pos) {
				Intent intent = new Intent(getActivity(), ShowIllnessItemActivity.class);
				// The medical id is passed under the key "id", alongside the title, to
				// ShowIllnessItemActivity.
				intent.putExtra("id", homeYingXiangList.get(pos).getMedicalId() );
				intent.putExtra("title", homeYingXiangList.get(pos).getTitle());
				startActivity(intent);
			}
		});
	}

	/**
	 * @description 设置ListView的高度
	 * @param listView ListView对象
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		// With no adapter there is nothing to measure, so the current height stays as it is.
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0,len = listAdapter.getCount(); i < len; i++) { //listAdapter.getCount()返回数据项的数目
			// A null convertView makes the adapter build a fresh row view for each position, used
			// only for measuring.
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes an unspecified spec in both directions, so each row reports its
			// natural size.
			listItem.measure(0, 0); //计算子项View的宽高
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Rows plus the dividers between them, e.g. three rows of 100 pixels with a 2 pixel
		// divider give 300 + 2 * 2 = 304.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));//listView.getDividerHeight()获取子项间分隔符占用的高度
		//params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id; three buttons start activities, and the personal-center button
		// only shows a notice dialog.
		switch (v.getId()) {
			case R.id.btn_main_hot_forum:
				Intent intent2 = new Intent(getActivity(), HotPostsActivity.class);
				startActivity(intent2);
				break;
			case R.id.ib_home_message:
				Intent intent1 = new Intent(getActivity(), NotificationActivity.class);
				startActivity(intent1);
				break;
			case R.id.tv_search_home:
				Intent intent = new Intent(getActivity(), HomeSearchActivity.class);
				startActivity(intent);
				break;
			case R.id.ib_home_personal_center:
				// The positive button has a null listener, so pressing it just dismisses the
				// dialog; setCancelable(true) also lets back or an outside tap close it.
				new AlertDialog.Builder(getActivity(), 5).setTitle("温馨提示")
						.setMessage("个人中心已经移至主界面右下角，请悉知~")
						.setCancelable(true)
				.setPositiveButton("知道了", null)
				.show();
				break;
		}
	}

	/**
	 * @description 热门帖子列表项目单击事件
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row item is the HotForumBean that the adapter holds at this position.
		HomePageEntity.HotForumBean hotForumBean = (HomePageEntity.HotForumBean) parent.getItemAtPosition(position);
		String forum_id = hotForumBean.getForum_id();
		// A post tag of "4" opens the vote screen; any other tag, including null, opens the normal
		// post details, both with the same forum_id extra.
		if( "4".equals(hotForumBean.getPostags())) { //投票贴
			Intent intentVote = new Intent(getActivity(), VoteDetailsActivity.class);
			intentVote.putExtra("forum_id", forum_id);
			startActivity(intentVote);
		} else{ //其他帖子
			Intent intent = new Intent(getActivity(), PostDetailsActivity.class);
			intent.putExtra("forum_id", forum_id);
			startActivity(intent);
		}
	}

	/**
	 * @description 滚动视图滚动事件
	 * @param v
	 * @param scrollX
	 * @param scrollY
	 * @param oldScrollX
	 * @param oldScrollY
	 */
	@Override
	public void onScrollChange(MyScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		// Drawable alpha runs from 0 to 255, so scroll offsets up to 255 map straight to alpha,
		// e.g. scrollY 120 gives alpha 120; past 255 no update is made here.
		if(scrollY <= 255) {
			rlHomeSearch.getBackground().mutate().setAlpha(scrollY);
		}
	}

	/**
	 * @description 滚动视图滚动到底部事件
	 */
	@Override
	public void onScrollBottomListener() {
		// Reaching the bottom forces the background fully opaque, covering offsets that
		// onScrollChange skips.
		rlHomeSearch.getBackground().mutate().setAlpha(255);

	}

	/**
	 * @description 滚动视图滚动到顶部事件
	 */
	@Override
	public void onScrollTopListener() {
		// Back at the top the bar is shown again with a transparent background, undoing the hide
		// done when a refresh starts.
		rlHomeSearch.setVisibility(View.VISIBLE);
		rlHomeSearch.getBackground().mutate().setAlpha(0);

	}

	/**
	 * @description 刷新界面
	 * @param pullToRefreshLayout 自定义刷新组件
	 */
	@Override
	public void onRefresh(final PullToRefreshLayoutHome pullToRefreshLayout) {
		// The search bar is hidden while refreshing; onScrollTopListener or the refresh-finish
		// broadcast shows it again.
		rlHomeSearch.setVisibility(View.GONE);
		String url = "http://www.medapp.example/app/index.php?HomePage";
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Same brace check as initData, but failure is reported through the
						// refresh layout instead of a dialog.
						if (!response.contains("{")) {
							Toast.makeText(getActivity(), "刷新失败！", Toast.LENGTH_SHORT).show();
							// 1 is passed on every failure path here and 0 after a parsed
							// response, so the layout can tell the two outcomes apart.
							refreshLayoutHome.refreshFinish(1);
							return;
						}
						response = response.substring(response.indexOf("{"));
						Gson gson = new Gson();
						HomePageEntity homePageEntity = gson.fromJson(response, HomePageEntity.class);
						initHotForum(homePageEntity.getHotForum());
						initAD(homePageEntity.getAdv());
						initWenMi(homePageEntity.getWenmi());
						initYingXiang(homePageEntity.getYingxiang());
						// All four sections are rebuilt before the refresh is marked finished.
						refreshLayoutHome.refreshFinish(0);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("error", error.getMessage(), error);
				Toast.makeText(getActivity(), "刷新失败，请检查网路！", Toast.LENGTH_SHORT).show();
				// Network errors end the refresh with the same failure code as an unparsable
				// reply.
				refreshLayoutHome.refreshFinish(1);
			}
		}) {
			// Same single uid parameter as initData, read from the field when the body is built.
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<>();
				map.put("uid", uid);
				return map;
			}
		};
		queue.add(stringRequest);
	}

	@Override
	public void onLoadMore(PullToRefreshLayoutHome pullToRefreshLayout) {

	}


	/**
	 * @description 广播接收者
	 */
	private class MyReceiver extends BroadcastReceiver {

		/**
		 * Only the two actions added to the filter in onActivityCreated reach this receiver; begin
		 * hides the search bar and finish shows it again, and any other action is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("action_home_refresh_begin".equals(action)) {
				rlHomeSearch.setVisibility(View.GONE);
			} else if("action_home_refresh_finish".equals(action)) {
				rlHomeSearch.setVisibility(View.VISIBLE);
			}
		}
	}
}
