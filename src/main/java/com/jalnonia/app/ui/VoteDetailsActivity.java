/*
 * Shows one vote post, fetched by its forum_id, and lets a logged-in user like it, play its voice
 * clip, cast a single- or multi-choice vote and, as the post's owner, close it. Each server
 * exchange is a Volley POST on one shared queue that sends forum_id and uid as form fields, and
 * each text reply is cut to start at its first "{" before parsing. initData and onRefresh both
 * keep the raw reply in response and the parsed VoteDetailsEntity in detailsEntity, then call
 * initShow. initShow either lays out answer controls through initOptions or draws result bars
 * through showVoteResult. Voting, closing and a login broadcast all end by calling initData again,
 * so the screen is rebuilt from a fresh reply; a like is the only change patched locally.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.adapter.GalleryAdapter;
import com.jalnonia.app.entity.MedicineImageEntity;
import com.jalnonia.app.entity.VoteDetailsEntity;
import com.jalnonia.app.utils.Consts;
import com.jalnonia.app.utils.LogUtil;
import com.jalnonia.app.utils.ProgressDialogUtil;
import com.jalnonia.app.utils.ToastUtil;
import com.jalnonia.app.view.MyGallery;
import com.jalnonia.app.view.PullToRefreshLayout;
import com.jalnonia.app.view.PullToRefreshLayout.OnRefreshListener;
import com.jalnonia.app.view.RoundImageView;
import com.google.gson.Gson;
import com.wx.goodview.GoodView;
import com.xiaochencode.percentprogressbar.HorizontalProgressBar;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, refresh and gallery-item listener. Consts is implemented but none of its
 * members are referenced by name in this class.
 */
public class VoteDetailsActivity extends Activity implements View.OnClickListener,
		Consts, OnRefreshListener, AdapterView.OnItemClickListener {
	private ImageButton ibVoteDetailsBack;
	private RoundImageView ivVoteDetailsUser;
	private TextView tvVoteDetailsUser;
	private TextView tvVoteDetailsTime;
	private TextView tvVoteDetailsVoiceTime;
	private ImageView ivVoteDetailsVoice;
	private ImageView ivVoteDetailsDianzan;
	private TextView tvVoteDetailsDianzan;
	private MyGallery galleryVoteDetails;
	private TextView tvVoteDetailsType;
	private TextView tvVoteDetailsTitle;
	private TextView tvVoteDetailsContent;
	private RadioGroup rgVoteDetails;
	private LinearLayout llVoteDetailsCBS;
	private TextView tvVoteDetailsResidue;
	private Button btnVoteDetailsVote;
	private Button btnVoteDetailsClose;
	private RadioButton rb1;
	private RadioButton rb2;
	private RadioButton rb3;
	private RadioButton rb4;
	private RadioButton rb5;
	private RadioButton rb6;
	private RadioButton rb7;
	private RadioButton rb8;
	private RadioButton rb9;
	private RadioButton rb10;
	/**
	 * Ten radio slots in option order: slot i shows option i of the post's tpoption list, so a
	 * post can use at most ten slots before get(i) runs out of range.
	 */
	private List<RadioButton> radioButtons;
	private CheckBox cb1;
	private CheckBox cb2;
	private CheckBox cb3;
	private CheckBox cb4;
	private CheckBox cb5;
	private CheckBox cb6;
	private CheckBox cb7;
	private CheckBox cb8;
	private CheckBox cb9;
	private CheckBox cb10;
	/**
	 * Ten check-box slots in option order, used instead of the radio slots when the post allows
	 * several choices.
	 */
	private List<CheckBox> checkBoxes;
	private LinearLayout llVoteDetailsResult1;
	private LinearLayout llVoteDetailsResult2;
	private LinearLayout llVoteDetailsResult3;
	private LinearLayout llVoteDetailsResult4;
	private LinearLayout llVoteDetailsResult5;
	private LinearLayout llVoteDetailsResult6;
	private LinearLayout llVoteDetailsResult7;
	private LinearLayout llVoteDetailsResult8;
	private LinearLayout llVoteDetailsResult9;
	private LinearLayout llVoteDetailsResult10;
	/**
	 * Result rows, one per option slot. They run parallel to the icon, label and bar lists below,
	 * and showVoteResult fills index i of all four together.
	 */
	private List<LinearLayout> llPosteDetailsResults;
	private ImageView ivVoteDetailsResult1;
	private ImageView ivVoteDetailsResult2;
	private ImageView ivVoteDetailsResult3;
	private ImageView ivVoteDetailsResult4;
	private ImageView ivVoteDetailsResult5;
	private ImageView ivVoteDetailsResult6;
	private ImageView ivVoteDetailsResult7;
	private ImageView ivVoteDetailsResult8;
	private ImageView ivVoteDetailsResult9;
	private ImageView ivVoteDetailsResult10;
	private List<ImageView> ivPostDetailsResults;
	private TextView tvVoteDetailsResult1;
	private TextView tvVoteDetailsResult2;
	private TextView tvVoteDetailsResult3;
	private TextView tvVoteDetailsResult4;
	private TextView tvVoteDetailsResult5;
	private TextView tvVoteDetailsResult6;
	private TextView tvVoteDetailsResult7;
	private TextView tvVoteDetailsResult8;
	private TextView tvVoteDetailsResult9;
	private TextView tvVoteDetailsResult10;
	private List<TextView> tvPostDetailsResults;
	private HorizontalProgressBar pbVoteDetailsResult1;
	private HorizontalProgressBar pbVoteDetailsResult2;
	private HorizontalProgressBar pbVoteDetailsResult3;
	private HorizontalProgressBar pbVoteDetailsResult4;
	private HorizontalProgressBar pbVoteDetailsResult5;
	private HorizontalProgressBar pbVoteDetailsResult6;
	private HorizontalProgressBar pbVoteDetailsResult7;
	private HorizontalProgressBar pbVoteDetailsResult8;
	private HorizontalProgressBar pbVoteDetailsResult9;
	private HorizontalProgressBar pbVoteDetailsResult10;
	private List<HorizontalProgressBar> pbPostDetailsResults;
	private ImageView ivVoteDetailsV;
	/**
	 * Set when playback starts and stopped by the completion callback, so both must see the same
	 * frame animation.
	 */
	private AnimationDrawable animationDrawable;
	private String forumId = "";
	private RequestQueue queue;
	/**
	 * Stays empty when no login is stored; good and checkOptionsState treat an empty uid as logged
	 * out and offer the login screen instead.
	 */
	private String uid = "";
	/**
	 * Null until the first load succeeds, yet the click handlers read it directly, so they rely on
	 * a load having finished first.
	 */
	private VoteDetailsEntity detailsEntity;
	/**
	 * Raw JSON text of the last load, already cut to start at its first "{". showVoteResult parses
	 * it again for the per-option counts and does nothing while it is still empty.
	 */
	private String response = "";
	private PullToRefreshLayout mPullToRefreshLayout;
	private BroadcastReceiver receiver;
	/**
	 * Full picture addresses from the last load, handed to ShowImageActivity when a gallery item
	 * is tapped.
	 */
	private ArrayList<String> imageUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vote_details);
		// Every request on this screen sends this id as its forum_id parameter.
		forumId = getIntent().getStringExtra("forum_id");
		queue = Volley.newRequestQueue(this);
		SharedPreferences useSP = getSharedPreferences("user_info",
				MODE_PRIVATE);
		SharedPreferences thirdLoginSP = getSharedPreferences("third_login",
				MODE_PRIVATE);
		// A uid saved by the normal login wins over one saved by third-party login; with neither
		// present, uid stays empty.
		if (useSP.contains("uid")) {
			uid = useSP.getString("uid", "");
		} else if (thirdLoginSP.contains("uid")) {
			uid = thirdLoginSP.getString("uid", "");
		}
		// Views must be looked up before listeners are attached and before initData, whose reply
		// handlers write into those views.
		initViews();
		setListeners();
		initData();
		// The receiver reloads the post when a login finishes elsewhere, so a user who logs in
		// from this screen sees their own like and vote state.
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("jalnonia.action.THIRD_LOGIN_SUCCESS");
		filter.addAction("jalnonia.action.LOGIN_SUCCESS");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(receiver);
	}

	/**
	 * 初始化界面控件
	 */
	private void initViews() {
		ibVoteDetailsBack = (ImageButton) findViewById(R.id.ib_vote_details_back);
		ivVoteDetailsUser = (RoundImageView) findViewById(R.id.iv_vote_details_user);
		tvVoteDetailsUser = (TextView) findViewById(R.id.tv_vote_details_user);
		tvVoteDetailsTime = (TextView) findViewById(R.id.tv_vote_details_time);
		tvVoteDetailsVoiceTime = (TextView) findViewById(R.id.tv_vote_details_voice_time);
		ivVoteDetailsVoice = (ImageView) findViewById(R.id.iv_vote_details_voice);
		ivVoteDetailsDianzan = (ImageView) findViewById(R.id.iv_vote_details_dianzan);
		tvVoteDetailsDianzan = (TextView) findViewById(R.id.tv_vote_details_dianzan);
		galleryVoteDetails = (MyGallery) findViewById(R.id.gallery_vote_details);
		tvVoteDetailsType = (TextView) findViewById(R.id.tv_vote_details_type);
		tvVoteDetailsTitle = (TextView) findViewById(R.id.tv_vote_details_title);
		tvVoteDetailsContent = (TextView) findViewById(R.id.tv_vote_details_content);
		rgVoteDetails = (RadioGroup) findViewById(R.id.rg_vote_details);
		llVoteDetailsCBS = (LinearLayout) findViewById(R.id.ll_vote_details_cbs);
		tvVoteDetailsResidue = (TextView) findViewById(R.id.tv_vote_details_residue);
		btnVoteDetailsVote = (Button) findViewById(R.id.btn_vote_details_vote);
		btnVoteDetailsClose = (Button) findViewById(R.id.btn_vote_details_close);
		mPullToRefreshLayout = ((PullToRefreshLayout) findViewById(R.id.pullToRefreshLayout_vote_details));
		ivVoteDetailsV = (ImageView) findViewById(R.id.iv_vote_details_v);

		// The order in which slots are added below fixes the option index each control stands for.
		rb1 = (RadioButton) findViewById(R.id.rb_vote_details_option1);
		rb2 = (RadioButton) findViewById(R.id.rb_vote_details_option2);
		rb3 = (RadioButton) findViewById(R.id.rb_vote_details_option3);
		rb4 = (RadioButton) findViewById(R.id.rb_vote_details_option4);
		rb5 = (RadioButton) findViewById(R.id.rb_vote_details_option5);
		rb6 = (RadioButton) findViewById(R.id.rb_vote_details_option6);
		rb7 = (RadioButton) findViewById(R.id.rb_vote_details_option7);
		rb8 = (RadioButton) findViewById(R.id.rb_vote_details_option8);
		rb9 = (RadioButton) findViewById(R.id.rb_vote_details_option9);
		rb10 = (RadioButton) findViewById(R.id.rb_vote_details_option10);
		radioButtons = new ArrayList<RadioButton>();
		radioButtons.add(rb1);
		radioButtons.add(rb2);
		radioButtons.add(rb3);
		radioButtons.add(rb4);
		radioButtons.add(rb5);
		radioButtons.add(rb6);
		radioButtons.add(rb7);
		radioButtons.add(rb8);
		radioButtons.add(rb9);
		radioButtons.add(rb10);

		cb1 = (CheckBox) findViewById(R.id.cb_vote_details_option1);
		cb2 = (CheckBox) findViewById(R.id.cb_vote_details_option2);
		cb3 = (CheckBox) findViewById(R.id.cb_vote_details_option3);
		cb4 = (CheckBox) findViewById(R.id.cb_vote_details_option4);
		cb5 = (CheckBox) findViewById(R.id.cb_vote_details_option5);
		cb6 = (CheckBox) findViewById(R.id.cb_vote_details_option6);
		cb7 = (CheckBox) findViewById(R.id.cb_vote_details_option7);
		cb8 = (CheckBox) findViewById(R.id.cb_vote_details_option8);
		cb9 = (CheckBox) findViewById(R.id.cb_vote_details_option9);
		cb10 = (CheckBox) findViewById(R.id.cb_vote_details_option10);
		checkBoxes = new ArrayList<CheckBox>();
		checkBoxes.add(cb1);
		checkBoxes.add(cb2);
		checkBoxes.add(cb3);
		checkBoxes.add(cb4);
		checkBoxes.add(cb5);
		checkBoxes.add(cb6);
		checkBoxes.add(cb7);
		checkBoxes.add(cb8);
		checkBoxes.add(cb9);
		checkBoxes.add(cb10);

		llVoteDetailsResult1 = (LinearLayout) findViewById(R.id.ll_vote_details_result1);
		llVoteDetailsResult2 = (LinearLayout) findViewById(R.id.ll_vote_details_result2);
		llVoteDetailsResult3 = (LinearLayout) findViewById(R.id.ll_vote_details_result3);
		llVoteDetailsResult4 = (LinearLayout) findViewById(R.id.ll_vote_details_result4);
		llVoteDetailsResult5 = (LinearLayout) findViewById(R.id.ll_vote_details_result5);
		llVoteDetailsResult6 = (LinearLayout) findViewById(R.id.ll_vote_details_result6);
		llVoteDetailsResult7 = (LinearLayout) findViewById(R.id.ll_vote_details_result7);
		llVoteDetailsResult8 = (LinearLayout) findViewById(R.id.ll_vote_details_result8);
		llVoteDetailsResult9 = (LinearLayout) findViewById(R.id.ll_vote_details_result9);
		llVoteDetailsResult10 = (LinearLayout) findViewById(R.id.ll_vote_details_result10);
		llPosteDetailsResults = new ArrayList<LinearLayout>();
		llPosteDetailsResults.add(llVoteDetailsResult1);
		llPosteDetailsResults.add(llVoteDetailsResult2);
		llPosteDetailsResults.add(llVoteDetailsResult3);
		llPosteDetailsResults.add(llVoteDetailsResult4);
		llPosteDetailsResults.add(llVoteDetailsResult5);
		llPosteDetailsResults.add(llVoteDetailsResult6);
		llPosteDetailsResults.add(llVoteDetailsResult7);
		llPosteDetailsResults.add(llVoteDetailsResult8);
		llPosteDetailsResults.add(llVoteDetailsResult9);
		llPosteDetailsResults.add(llVoteDetailsResult10);

		ivVoteDetailsResult1 = (ImageView) findViewById(R.id.iv_vote_details_result1);
		ivVoteDetailsResult2 = (ImageView) findViewById(R.id.iv_vote_details_result2);
		ivVoteDetailsResult3 = (ImageView) findViewById(R.id.iv_vote_details_result3);
		ivVoteDetailsResult4 = (ImageView) findViewById(R.id.iv_vote_details_result4);
		ivVoteDetailsResult5 = (ImageView) findViewById(R.id.iv_vote_details_result5);
		ivVoteDetailsResult6 = (ImageView) findViewById(R.id.iv_vote_details_result6);
		ivVoteDetailsResult7 = (ImageView) findViewById(R.id.iv_vote_details_result7);
		ivVoteDetailsResult8 = (ImageView) findViewById(R.id.iv_vote_details_result8);
		ivVoteDetailsResult9 = (ImageView) findViewById(R.id.iv_vote_details_result9);
		ivVoteDetailsResult10 = (ImageView) findViewById(R.id.iv_vote_details_result10);
		ivPostDetailsResults = new ArrayList<ImageView>();
		ivPostDetailsResults.add(ivVoteDetailsResult1);
		ivPostDetailsResults.add(ivVoteDetailsResult2);
		ivPostDetailsResults.add(ivVoteDetailsResult3);
		ivPostDetailsResults.add(ivVoteDetailsResult4);
		ivPostDetailsResults.add(ivVoteDetailsResult5);
		ivPostDetailsResults.add(ivVoteDetailsResult6);
		ivPostDetailsResults.add(ivVoteDetailsResult7);
		ivPostDetailsResults.add(ivVoteDetailsResult8);
		ivPostDetailsResults.add(ivVoteDetailsResult9);
		ivPostDetailsResults.add(ivVoteDetailsResult10);

		tvVoteDetailsResult1 = (TextView) findViewById(R.id.tv_vote_details_result1);
		tvVoteDetailsResult2 = (TextView) findViewById(R.id.tv_vote_details_result2);
		tvVoteDetailsResult3 = (TextView) findViewById(R.id.tv_vote_details_result3);
		tvVoteDetailsResult4 = (TextView) findViewById(R.id.tv_vote_details_result4);
		tvVoteDetailsResult5 = (TextView) findViewById(R.id.tv_vote_details_result5);
		tvVoteDetailsResult6 = (TextView) findViewById(R.id.tv_vote_details_result6);
		tvVoteDetailsResult7 = (TextView) findViewById(R.id.tv_vote_details_result7);
		tvVoteDetailsResult8 = (TextView) findViewById(R.id.tv_vote_details_result8);
		tvVoteDetailsResult9 = (TextView) findViewById(R.id.tv_vote_details_result9);
		tvVoteDetailsResult10 = (TextView) findViewById(R.id.tv_vote_details_result10);
		tvPostDetailsResults = new ArrayList<TextView>();
		tvPostDetailsResults.add(tvVoteDetailsResult1);
		tvPostDetailsResults.add(tvVoteDetailsResult2);
		tvPostDetailsResults.add(tvVoteDetailsResult3);
		tvPostDetailsResults.add(tvVoteDetailsResult4);
		tvPostDetailsResults.add(tvVoteDetailsResult5);
		tvPostDetailsResults.add(tvVoteDetailsResult6);
		tvPostDetailsResults.add(tvVoteDetailsResult7);
		tvPostDetailsResults.add(tvVoteDetailsResult8);
		tvPostDetailsResults.add(tvVoteDetailsResult9);
		tvPostDetailsResults.add(tvVoteDetailsResult10);

		pbVoteDetailsResult1 = (HorizontalProgressBar) findViewById(R.id.pb_vote_details_1);
		pbVoteDetailsResult2 = (HorizontalProgressBar) findViewById(R.id.pb_vote_details_2);
		pbVoteDetailsResult3 = (HorizontalProgressBar) findViewById(R.id.pb_vote_details_3);
		pbVoteDetailsResult4 = (HorizontalProgressBar) findViewById(R.id.pb_vote_details_4);
		pbVoteDetailsResult5 = (HorizontalProgressBar) findViewById(R.id.pb_vote_details_5);
		pbVoteDetailsResult6 = (HorizontalProgressBar) findViewById(R.id.pb_vote_details_6);
		pbVoteDetailsResult7 = (HorizontalProgressBar) findViewById(R.id.pb_vote_details_7);
		pbVoteDetailsResult8 = (HorizontalProgressBar) findViewById(R.id.pb_vote_details_8);
		pbVoteDetailsResult9 = (HorizontalProgressBar) findViewById(R.id.pb_vote_details_9);
		pbVoteDetailsResult10 = (HorizontalProgressBar) findViewById(R.id.pb_vote_details_10);
		pbPostDetailsResults = new ArrayList<HorizontalProgressBar>();
		pbPostDetailsResults.add(pbVoteDetailsResult1);
		pbPostDetailsResults.add(pbVoteDetailsResult2);
		pbPostDetailsResults.add(pbVoteDetailsResult3);
		pbPostDetailsResults.add(pbVoteDetailsResult4);
		pbPostDetailsResults.add(pbVoteDetailsResult5);
		pbPostDetailsResults.add(pbVoteDetailsResult6);
		pbPostDetailsResults.add(pbVoteDetailsResult7);
		pbPostDetailsResults.add(pbVoteDetailsResult8);
		pbPostDetailsResults.add(pbVoteDetailsResult9);
		pbPostDetailsResults.add(pbVoteDetailsResult10);
	}

	/**
	 * 设置监听器
	 */
	private void setListeners() {
		// The activity handles all of these clicks itself, and onClick tells them apart by view
		// id.
		ibVoteDetailsBack.setOnClickListener(this);
		btnVoteDetailsVote.setOnClickListener(this);
		ivVoteDetailsVoice.setOnClickListener(this);
		ivVoteDetailsDianzan.setOnClickListener(this);
		btnVoteDetailsClose.setOnClickListener(this);
		mPullToRefreshLayout.setOnRefreshListener(this);
		galleryVoteDetails.setOnItemClickListener(this);
	}

	/**
	 * 控制控件点击事件
	 */
	@Override
	public void onClick(View view) {
		// Each case hands off to one helper; ids not listed fall through and do nothing.
		switch (view.getId()) {
		case R.id.ib_vote_details_back:
			finish();
			break;
		case R.id.iv_vote_details_voice:
			// 播放語音
			playVoice();
			break;
		case R.id.iv_vote_details_dianzan:
			// 点赞
			good(view);
			break;
		case R.id.btn_vote_details_close:
			// 關閉帖子
			closeVote();
			break;
		case R.id.btn_vote_details_vote:
			// 投票
			vote();
			break;
		default:
			break;
		}
	}

	/**
	 * 关闭帖子
	 */
	private void closeVote() {
		// Asks the server to close the vote. The owner check happens in initShow, which is the
		// only place that makes this button visible.
		String url = "http://www.medvote.example/app/"
				+ "forum.php?Tpclose";
		StringRequest stringRequest = new StringRequest(Method.POST, url,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// If the reply has no "{", indexOf gives -1 and substring throws; the
							// catch below then reports the failure as a toast.
							response = response
									.substring(response.indexOf("{"));
							JSONObject jsonObject = new JSONObject(response);
							String code = jsonObject.getString("code");
							if ("yes".equals(code)) {
								ToastUtil.showShortToast(
										VoteDetailsActivity.this, "关闭帖子成功");
								// Hiding the button at once stops a second close request; the
								// reload then redraws the post in its closed state.
								btnVoteDetailsClose.setVisibility(View.GONE);
								initData();
							} else if ("no".equals(code)) {
								ToastUtil.showShortToast(
										VoteDetailsActivity.this, "关闭帖子失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtil.showShortToast(VoteDetailsActivity.this,
									"关闭帖子失败");
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showShortToast(VoteDetailsActivity.this,
								"网络异常，关闭帖子失败");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// The server gets the post and the requesting user; nothing else identifies the
				// close.
				params.put("forum_id", forumId);
				params.put("uid", uid);
				return params;
			}
		};
		queue.add(stringRequest);
	}

	/**
	 * 点赞
	 */
	private void good(final View view) {
		// An empty uid means no login, so a dialog offers the login screen and no request is sent.
		if ("".equals(uid)) {
			new AlertDialog.Builder(this, 5).setTitle("您还没有登录")
					.setMessage("立即登录？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(VoteDetailsActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					})
					.setNegativeButton("取消", null).show();
		} else {
			// The click flag from the last load decides the path: "no" sends a like, "yes" only
			// shows a toast, and any other value does nothing.
			String click = detailsEntity.getClick();
			if ("no".equals(click)) {
				// 发送点赞请求网络请求
				final GoodView goodView = new GoodView(this);
				// On success the heart icon, the floating "+1" and the count all change locally,
				// without a reload.
				String url = "http://www.medvote.example/app/"
						+ "forum.php?click";
				StringRequest stringRequest = new StringRequest(Method.POST,
						url, new Listener<String>() {
							@Override
							public void onResponse(String response) {
								// Math.max keeps the whole reply when it has no "{", so a reply
								// without JSON reaches the JSON parser and fails there, not in
								// substring.
								response = response.substring(Math.max(0, response
										.indexOf("{")));
								JSONObject jsonObject = null;
								try {
									jsonObject = new JSONObject(response);
									String code = jsonObject.getString("code");
									if ("yes".equals(code)) {
										ivVoteDetailsDianzan
												.setImageResource(R.mipmap.dianzanhong);
										goodView.setTextInfo("+1", Color.RED, 14);
										goodView.show(view);
										// The count shown is the loaded clicknumber plus one; for
										// example 7 becomes 8. The entity's own clicknumber is
										// left unchanged.
										tvVoteDetailsDianzan
												.setText(String
														.valueOf(detailsEntity.getClicknumber() + 1));
										// Flipping the flag makes a second tap take the
										// already-liked branch until the next load replaces the
										// entity.
										detailsEntity.setClick("yes");
									} else {
										ToastUtil.showShortToast(
												VoteDetailsActivity.this,
												"点赞失败！");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								ToastUtil.showShortToast(
										VoteDetailsActivity.this,
										"网络异常，点赞失败！");
							}
						}) {
					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						Map<String, String> params = new HashMap<String, String>();
						params.put("forum_id", forumId);
						params.put("uid", uid);
						// The fixed value "1" is sent with the post and user to register the like.
						params.put("click", "1");
						return params;
					}
				};
				queue.add(stringRequest);
			} else if ("yes".equals(click)) {
				ToastUtil.showShortToast(VoteDetailsActivity.this, "您已经赞过啦~~~");
			}
		}

	}

	/**
	 * 投票
	 */
	private void vote() {
		// Builds one digit per option, joined by commas, with 1 for a checked slot and 0
		// otherwise. For example, with four options and the second one ticked, it sends "0,1,0,0".
		StringBuilder builder = new StringBuilder();
		if (checkOptionsState()) {
			// Whichever input group is visible decides which slot list is read; initOptions shows
			// exactly one of them for an open vote.
			if (rgVoteDetails.getVisibility() == View.VISIBLE) {
				for (int i = 0; i < detailsEntity.getContent().getTpoption()
						.size(); i++) {
					// The last option gets no trailing comma, so the string holds exactly one
					// comma fewer than there are options.
					if (i == detailsEntity.getContent().getTpoption().size() - 1) {
						if (radioButtons.get(i).isChecked()) {
							builder.append("1");
						} else {
							builder.append("0");
						}
					} else {
						if (radioButtons.get(i).isChecked()) {
							builder.append("1");
							builder.append(",");
						} else {
							builder.append("0");
							builder.append(",");
						}
					}
				}
			} else if (llVoteDetailsCBS.getVisibility() == View.VISIBLE) {
				// Same encoding as above, but several 1s can appear because check boxes are
				// independent.
				for (int i = 0; i < detailsEntity.getContent().getTpoption()
						.size(); i++) {
					if (i == detailsEntity.getContent().getTpoption().size() - 1) {
						if (checkBoxes.get(i).isChecked()) {
							builder.append("1");
						} else {
							builder.append("0");
						}
					} else {
						if (checkBoxes.get(i).isChecked()) {
							builder.append("1");
							builder.append(",");
						} else {
							builder.append("0");
							builder.append(",");
						}
					}
				}
			}
			// The request is sent only when checkOptionsState passed, that is, a user is logged in
			// and at least one visible slot is ticked.
			String options = builder.toString();
			vote(options);
		}
	}

	/**
	 * 投票的网络请求
	 */
	private void vote(final String options) {
		// The progress dialog is dismissed on both success and failure, including when parsing
		// throws, because the dismiss call sits after the catch.
		ProgressDialogUtil.showDialog(VoteDetailsActivity.this, "正在投票...");
		String url = "http://www.medvote.example/app/"
				+ "forum.php?Tpadd";
		StringRequest stringRequest = new StringRequest(Method.POST, url,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							response = response
									.substring(response.indexOf("{"));
							JSONObject jsonObject = new JSONObject(response);
							String code = jsonObject.getString("code");
							if ("yes".equals(code)) {
								ToastUtil.showShortToast(
										VoteDetailsActivity.this, "投票成功");
								// Disabling the button blocks a second vote before the reload
								// shows the new state.
								btnVoteDetailsVote.setEnabled(false);
								initData();
								// 发送广播
								Intent intent = new Intent("jalnonia.action.POST_SUCCESS");
								sendBroadcast(intent);
							} else {
								ToastUtil.showShortToast(
										VoteDetailsActivity.this, "投票失败");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs after the try/catch, so a malformed reply still closes the dialog.
						ProgressDialogUtil.dismissDialog();
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showShortToast(VoteDetailsActivity.this,
								"网络异常，投票失败");
						ProgressDialogUtil.dismissDialog();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("forum_id", forumId);
				params.put("uid", uid);
				// tpoption carries the comma-separated 0/1 string built by vote().
				params.put("tpoption", options);
				return params;
			}
		};
		queue.add(stringRequest);
	}

	/**
	 * 检查投票选项是否选择
	 */
	private boolean checkOptionsState() {
		// Returns true only for a logged-in user with at least one visible, ticked slot; every
		// false result shows either the login dialog or a toast.
		boolean flag = false;
		if ("".equals(uid)) {
			new AlertDialog.Builder(this, 5).setTitle("您还没有登录")
					.setMessage("立即登录？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(VoteDetailsActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					})
					.setNegativeButton("取消", null).show();
		} else {
			if (rgVoteDetails.getVisibility() == View.VISIBLE) {
				for (RadioButton radioButton : radioButtons) {
					// Hidden slots are skipped even if checked, so leftovers from unused slots do
					// not count as a choice.
					if (radioButton.getVisibility() == View.VISIBLE
							&& radioButton.isChecked()) {
						flag = true;
						break;
					}
				}
			} else if (llVoteDetailsCBS.getVisibility() == View.VISIBLE) {
				for (CheckBox checkBox : checkBoxes) {
					if (checkBox.getVisibility() == View.VISIBLE
							&& checkBox.isChecked()) {
						flag = true;
						break;
					}
				}
			}
			// Reached only when logged in; an empty selection shows a toast and blocks the vote.
			if (!flag) {
				ToastUtil.showShortToast(VoteDetailsActivity.this, "请选择投票选项");
			}
		}

		return flag;
	}

	/**
	 * 播放语音
	 */
	private void playVoice() {
		// 配置播放路径
		String url = "http://www.medvote.example/app/"
				+ detailsEntity.getContent().getVoiceUrl();
		// 实例化MediaPlayer
		MediaPlayer mediaPlayer = new MediaPlayer();
		// Playback starts only in onPrepared, so the player is already running when the animation
		// begins.
		try {
			// 重置MediaPlayer
			mediaPlayer.reset();
			// 设置播放源
			mediaPlayer.setDataSource(url);
			// 准备好后开始播放
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// 异步准备，不阻塞界面
			mediaPlayer.prepareAsync();
			// 设置播放按钮不可点击，防止多次点击
			ivVoteDetailsVoice.setClickable(false);
			// 设置语音图标动画
			ivVoteDetailsVoice.setImageResource(R.drawable.voice_play_animation);
			// The image resource is an animation list, so its drawable can be cast and started as
			// frames.
			animationDrawable = (AnimationDrawable) ivVoteDetailsVoice
					.getDrawable();
			// 启动动画
			animationDrawable.start();
		} catch (IOException e) {
			e.printStackTrace();
			// After an IOException the player is released at once, and the button stays clickable
			// because the lines that lock it never ran.
			mediaPlayer.release();
		}

		// 监听播放完成（准备失败时也会回调），恢复播放按钮和语音图标，释放播放器
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Undoes the lock and animation set up above and releases this player, so each tap
				// builds and frees its own MediaPlayer.
				ivVoteDetailsVoice.setClickable(true);
				animationDrawable.stop();
				ivVoteDetailsVoice.setImageResource(R.drawable.voice_play3);
				mp.release();
			}
		});
	}

	/**
	 * 初始化投票页面数据
	 */
	private void initData() {
		String url = "http://www.medvote.example/app/"
				+ "forum.php?TpCon";
		// Both reply paths dismiss this dialog; a parse failure still dismisses it after its
		// toast.
		ProgressDialogUtil.showDialog(this, "正在加载数据...");
		StringRequest stringRequest = new StringRequest(Method.POST, url,
				new Listener<String>() {
					@Override
					public void onResponse(String s) {
						try {
							// The trimmed text is kept in response because showVoteResult reads
							// raw per-option counts from it again.
							response = s.substring(s.indexOf("{"));
							Gson gson = new Gson();
							detailsEntity = gson.fromJson(response,
									VoteDetailsEntity.class);
							// initShow runs inside the try, so any exception it throws while
							// filling views is reported as a load failure.
							initShow();
						} catch (Exception e) {
							e.printStackTrace();
							ToastUtil.showShortToast(VoteDetailsActivity.this,
									"加载失败");
						}
						ProgressDialogUtil.dismissDialog();
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						ProgressDialogUtil.dismissDialog();
						ToastUtil.showShortToast(VoteDetailsActivity.this,
								"网络异常，加载数据失败");

					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("forum_id", forumId);
				params.put("uid", uid);
				return params;
			}
		};
		queue.add(stringRequest);
	}

	/**
	 * 填充View
	 */
	private void initShow() {
		// These first lines read detailsEntity before the null check below, so they assume Gson
		// returned an entity.
		tvVoteDetailsTitle.setText(detailsEntity.getContent().getForum_title());
		tvVoteDetailsUser.setText(detailsEntity.getContent().getUsername());
		tvVoteDetailsTime.setText(detailsEntity.getContent().getForum_addtime());
		tvVoteDetailsDianzan.setText(String.valueOf(detailsEntity
				.getClicknumber()));
		tvVoteDetailsContent.setText(detailsEntity.getContent()
				.getForum_detial());
		if (detailsEntity != null) {
			// A missing or empty picture list hides the gallery. Otherwise each path is prefixed
			// with the server base, and the same full address goes both to the adapter and to
			// imageUrls.
			if (detailsEntity.getContent().getPictureUrl() != null
					&& detailsEntity.getContent().getPictureUrl().size() != 0) {
				galleryVoteDetails.setVisibility(View.VISIBLE);
				List<MedicineImageEntity> images = new ArrayList<MedicineImageEntity>();
				imageUrls = new ArrayList<String>();
				String imageurlPrefix = "http://www.medvote.example/app/";
				for (String imageUrl : detailsEntity.getContent()
						.getPictureUrl()) {
					MedicineImageEntity image = new MedicineImageEntity();
					// Each image entity carries the total picture count, which the adapter may use
					// to size items.
					image.setImageCount(detailsEntity.getContent()
							.getPictureUrl().size());
					image.setFileName(imageurlPrefix + imageUrl);
					images.add(image);
					imageUrls.add(imageurlPrefix + imageUrl);
				}
				GalleryAdapter galleryAdapter = new GalleryAdapter(this, images,
						queue);
				galleryVoteDetails.setAdapter(galleryAdapter);
			} else {
				galleryVoteDetails.setVisibility(View.GONE);
			}

			// A null or empty avatar address keeps the default head image and skips the network
			// request.
			if (detailsEntity.getContent().getAvatarstatusurl() == null
					|| "".equals(detailsEntity.getContent()
							.getAvatarstatusurl())) {
				ivVoteDetailsUser.setImageResource(R.mipmap.user_head_default);
			} else {
				setUserAvatar(detailsEntity.getContent().getAvatarstatusurl());
			}
			if ("yes".equals(detailsEntity.getClick())) {
				ivVoteDetailsDianzan.setImageResource(R.mipmap.dianzanhong);
			} else {
				ivVoteDetailsDianzan.setImageResource(R.mipmap.dianzan);
			}
			if (detailsEntity.getContent().getVoiceUrl() != null
					&& !"".equals(detailsEntity.getContent().getVoiceUrl())) {
				ivVoteDetailsVoice.setVisibility(View.VISIBLE);
				tvVoteDetailsVoiceTime.setVisibility(View.VISIBLE);
				tvVoteDetailsVoiceTime.setText(detailsEntity.getContent()
						.getVoiceUrlTime());
				// A double-quote mark is appended after the clip length, so a value of 12 shows as
				// 12".
				tvVoteDetailsVoiceTime.append("\"");
			}

			// A tpstate of "1" is treated as open; every other value disables voting, labels the
			// vote closed and shows the results.
			if ("1".equals(detailsEntity.getTpstate())) {
				// A usertpstate of "0" offers the answer controls; any other value shows the voter
				// total on the disabled button and draws the result bars.
				if ("0".equals(detailsEntity.getContent().getUsertpstate())) {
					btnVoteDetailsVote.setEnabled(true);
					initOptions();
				} else {
					btnVoteDetailsVote.setEnabled(false);
					// A null voter total is shown as 0.
					String voteCount = detailsEntity.getContent().getTpzcount() == null ? "0"
							: detailsEntity.getContent().getTpzcount();
					btnVoteDetailsVote.setText("投票人数：" + voteCount + " 人");
					showVoteResult();
				}
				// When isautu is "no" the countdown is shown. When it is "yes", the owner gets the
				// close button and everyone else sees a fixed label.
				if ("no".equals(detailsEntity.getContent().getIsautu())) {
					showResidueTime();
				} else if ("yes".equals(detailsEntity.getContent().getIsautu())) {
					// Comparing the post's user id with uid decides ownership, so this needs a
					// non-null userid in the reply.
					if (detailsEntity.getContent().getUserid().equals(uid)) {
						btnVoteDetailsClose.setVisibility(View.VISIBLE);
					} else {
						tvVoteDetailsResidue.setText("投票剩余时间：自动");
					}
				}
			} else {
				btnVoteDetailsVote.setEnabled(false);
				tvVoteDetailsResidue.setText("投票已关闭");
				String s =  detailsEntity.getContent().getTpzcount() == null ? "0" : detailsEntity.getContent().getTpzcount();
				btnVoteDetailsVote.setText("投票人数：" + s + " 人");
				showVoteResult();
			}
		}
	}

	/**
	 * 显示投票结果
	 */
	private void showVoteResult() {
		// An empty response means no load has stored a reply yet, so nothing is drawn.
		if (!"".equals(response)) {
			try {
				// The answer controls are hidden so that only the result rows remain.
				if (rgVoteDetails.getVisibility() == View.VISIBLE) {
					rgVoteDetails.setVisibility(View.GONE);
				} else if (llVoteDetailsCBS.getVisibility() == View.VISIBLE) {
					llVoteDetailsCBS.setVisibility(View.GONE);
				}
				JSONObject obj1 = new JSONObject(response);
				// content.tpcon maps each option's text to its vote count as a string, so option
				// texts double as keys.
				JSONObject obj2 = obj1.getJSONObject("content").getJSONObject(
						"tpcon");
				// 累计所有选项的投票人数
				int totalCount = 0;
				// First pass: sum every option's count. For example, counts 3 and 1 give a
				// totalCount of 4.
				for (String s : detailsEntity.getContent().getTpoption()) {
					int pepoleCount = Integer.parseInt(obj2.getString(s));
					totalCount += pepoleCount;
				}
				LogUtil.e("投票总人数totalCount：" + totalCount);
				for (int i = 0; i < detailsEntity.getContent().getTpoption()
						.size(); i++) {
					// A tptype of "1" picks the single-choice icon and label and "2" the
					// multi-choice ones; other values keep whatever was there.
					if ("1".equals(detailsEntity.getTptype())) {
						ivPostDetailsResults.get(i).setImageResource(
								R.mipmap.danxuan);
						tvVoteDetailsType.setText("单");
					} else if ("2".equals(detailsEntity.getTptype())) {
						ivPostDetailsResults.get(i).setImageResource(
								R.mipmap.duoxuanlv);
						tvVoteDetailsType.setText("多");
					}
					tvPostDetailsResults.get(i).setText(
							detailsEntity.getContent().getTpoption().get(i));
					// A null, empty or "0" total voter count draws an empty bar instead of
					// computing a share.
					if (detailsEntity.getContent().getTpzcount() != null
							&& !"".equals(detailsEntity.getContent()
									.getTpzcount())
							&& !"0".equals(detailsEntity.getContent()
									.getTpzcount())) {
						int pepoleCount = Integer.parseInt(obj2
								.getString(detailsEntity.getContent()
										.getTpoption().get(i)));
						LogUtil.e("选项" + detailsEntity.getContent().getTpoption().get(i) + "投票人数：" + pepoleCount);
						// The share is rounded half-up to two places, then scaled to a whole
						// percent. For example, 3 of 4 gives 0.75 and so 75, and 1 of 3 gives
						// 0.3333 and so 0.33, then 33.
						float percent = (float) pepoleCount / totalCount;
						BigDecimal bigDecimal = new BigDecimal(percent);
						float f = bigDecimal.setScale(2, RoundingMode.HALF_UP).floatValue();
						// Math.round removes float noise left after scaling, so 0.33 still yields
						// exactly 33.
						int progress = Math.round(100 * f);
						LogUtil.e("投票百分比progress:" + progress);
						pbPostDetailsResults.get(i).setProgress(progress);
					} else {
						pbPostDetailsResults.get(i).setProgress(0);
					}
					// Only rows for real options are shown; slots past the option count keep their
					// layout visibility.
					if (llPosteDetailsResults.get(i).getVisibility() == View.GONE) {
						llPosteDetailsResults.get(i).setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 显示剩余时间
	 */
	private void showResidueTime() {
		// tptime is divided by 3600, and the quotient is shown as hours. For example, 90000 gives
		// 25, which is over 24, so "1 天" is shown by integer division.
		int value = detailsEntity.getTptime() / 3600;
		if (value > 24) {
			tvVoteDetailsResidue.setText(Html.fromHtml("投票剩余时间："
					+ "<font color=\"red\">" + value / 24 + "</font> 天"));
		} else if (value <= 24 && value >= 1) {
			tvVoteDetailsResidue.setText(Html.fromHtml("投票剩余时间："
					+ "<font color=\"red\">" + value + "</font> 小时"));
		} else if (value < 1) {
			tvVoteDetailsResidue.setText(Html.fromHtml("投票剩余时间："
					+ "<font color=\"red\">" + detailsEntity.getTptime() / 60 + "</font> 分钟"));
		}
	}

	/**
	 * 初始化选项
	 */
	private void initOptions() {
		// Shows radio slots for tptype "1" and check boxes for "2", hiding the other group; any
		// other type shows neither.
		switch (detailsEntity.getTptype()) {
		// 单选
		case "1":
			tvVoteDetailsType.setText("单");
			if (llVoteDetailsCBS.getVisibility() == View.VISIBLE) {
				llVoteDetailsCBS.setVisibility(View.GONE);
			}
			rgVoteDetails.setVisibility(View.VISIBLE);
			for (int i = 0; i < detailsEntity.getContent().getTpoption().size(); i++) {
				// Only slots that are still hidden are revealed and labelled, so a slot already
				// visible from an earlier load keeps its old text.
				if (radioButtons.get(i).getVisibility() == View.GONE) {
					radioButtons.get(i).setVisibility(View.VISIBLE);
					radioButtons.get(i).setText(
							detailsEntity.getContent().getTpoption().get(i));
				}
			}
			break;
		// 多选
		case "2":
			tvVoteDetailsType.setText("多");
			if (rgVoteDetails.getVisibility() == View.VISIBLE) {
				rgVoteDetails.setVisibility(View.GONE);
			}
			llVoteDetailsCBS.setVisibility(View.VISIBLE);
			for (int i = 0; i < detailsEntity.getContent().getTpoption().size(); i++) {
				if (checkBoxes.get(i).getVisibility() == View.GONE) {
					checkBoxes.get(i).setVisibility(View.VISIBLE);
					checkBoxes.get(i).setText(
							detailsEntity.getContent().getTpoption().get(i));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 设置用户头像
	 * 
	 * @param url
	 *            头像地址
	 */
	private void setUserAvatar(String url) {
		// Passing 0 for both maximum sizes leaves the decoded bitmap unscaled before it is cropped
		// below.
		ImageRequest imageRequest = new ImageRequest(url,
				new Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap bitmap) {
						// The bitmap is centre-cropped to 150 by 150 before it goes into the round
						// image view.
						Bitmap resizeBitmap = ThumbnailUtils.extractThumbnail(
								bitmap, 150, 150);
						ivVoteDetailsUser.setImageBitmap(resizeBitmap);
						// 显示用户认证图标
						if ("2".equals(detailsEntity.getContent().getReview())) {
							ivVoteDetailsV.setVisibility(View.VISIBLE);
						}
					}
				}, 0, 0, Bitmap.Config.RGB_565, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed avatar load falls back to the default head, and the verified
						// badge stays hidden.
						ivVoteDetailsUser.setImageResource(R.mipmap.user_head_default);
					}
				});
		queue.add(imageRequest);
	}
	
	@Override
	public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
		String url = "http://www.medvote.example/app/"
				+ "forum.php?TpCon";
		// Sends the same request as initData but reports through the pull layout instead of a
		// progress dialog.
		StringRequest stringRequest = new StringRequest(Method.POST, url,
				new Listener<String>() {
					@Override
					public void onResponse(String s) {
						try {
							response = s.substring(s.indexOf("{"));
							Gson gson = new Gson();
							detailsEntity = gson.fromJson(response,
									VoteDetailsEntity.class);
							initShow();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// refreshFinish(0) runs even when parsing failed, because it sits after
						// the catch; only a network error reports 1.
						mPullToRefreshLayout.refreshFinish(0);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						ProgressDialogUtil.dismissDialog();
						ToastUtil.showShortToast(VoteDetailsActivity.this,
								"网络异常，加载数据失败");
						mPullToRefreshLayout.refreshFinish(1);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("forum_id", forumId);
				params.put("uid", uid);
				return params;
			}
		};
		queue.add(stringRequest);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ShowImageActivity.class);
		// The tapped position indexes imageUrls, which holds the gallery's addresses in the same
		// order.
		intent.putStringArrayListExtra("imageUrls", imageUrls);
		intent.putExtra("position", position);
		startActivity(intent);
	}

	/**
	 * Handles the two login actions registered in onCreate.
	 */
	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("jalnonia.action.THIRD_LOGIN_SUCCESS".equals(action)) {
				// The new uid replaces any earlier value, and the reload re-fetches the post so
				// per-user fields such as the like state reflect that login.
				uid = intent.getStringExtra("uid");
				initData();
			} else if ("jalnonia.action.LOGIN_SUCCESS".equals(action)) {
				uid = intent.getStringExtra("uid");
				initData();
			}
		}
	}
}
