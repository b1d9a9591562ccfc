/*
 * Shows the signed-in user's name and avatar, and routes taps to the settings, login or per-user
 * list screens. Login state comes from two SharedPreferences files. On every resume, and whenever
 * the fragment is shown again, a stored account and password in user_info are posted to the forum
 * login endpoint, while third_login values are shown directly. The login reply and user events
 * posted on the EventBus from elsewhere fill userInformation and the header views, and a logout
 * event clears them. The login POST and avatar downloads share one Volley queue, which is stopped
 * in onDestroy together with the EventBus unregistration.
 */
package com.jalnonia.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.BindAccountEntity;
import com.jalnonia.app.entity.ThirdLoginEntity;
import com.jalnonia.app.entity.UserInfoEntity;
import com.jalnonia.app.ui.LoginActivity;
import com.jalnonia.app.ui.MyAttentionActivity;
import com.jalnonia.app.ui.MyDraftActivity;
import com.jalnonia.app.ui.MyPostActivity;
import com.jalnonia.app.ui.SettingsActivity;
import com.jalnonia.app.utils.Base64Util;
import com.jalnonia.app.utils.FragmentUtil;
import com.jalnonia.app.utils.ToastUtil;
import com.jalnonia.app.view.RoundImageView;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PersonalCenterFragment extends Fragment implements View.OnClickListener {

    /**
     * Avatar image. Tapping it opens settings when any login is known and the login screen
     * otherwise.
     */
    private RoundImageView ivPersonalCenterLogin;
    private TextView tvPersonalCenterUsername;
    /**
     * Badge made visible only when an avatar loads for a user whose review value is "2". Only
     * setExitState hides it again.
     */
    private ImageView ivPersonalCenterV;
    private ImageButton ibPersonalCenterSettings;
    private Button btnMyPost, btnMyAttention, btnMyDraft;
    /**
     * Set by a successful password login or by a posted Information with a uid, and reset to null
     * on logout. Third-party logins leave it null, so onClick falls back to the third_login
     * preferences.
     */
    private UserInfoEntity.Information userInformation;
    private RequestQueue queue;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal_center, container, false);
        // One request queue for the fragment, shared by the login and avatar requests.
        if (queue == null) {
            queue = Volley.newRequestQueue(getActivity());
        }
        // Registered on the first view creation and unregistered only in onDestroy, so events may
        // arrive after the view is destroyed and touch stale views.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initViews(view);
        setListeners();
        return view;
    }

    @Override
    public void onResume() {
        // Login state is refreshed on every resume, so coming back from the login or settings
        // screen shows the current user.
        super.onResume();
        initData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // A fragment that is hidden and then shown again gets no onResume call, so this path
        // covers show and hide switching.
        if (!hidden) {
            initData();
        }
    }

    /**
     * A stored uid in user_info wins, and that account is checked again on the server. Only when
     * it is absent does the locally saved third-party profile fill the views, with no request
     * sent.
     */
    private void initData() {
        SharedPreferences userInfo = getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences thirdLogin = getActivity().getSharedPreferences("third_login", Context.MODE_PRIVATE);
        if (userInfo.contains("uid")) {
            String userAccount = userInfo.getString("user_account", null);
            String password = userInfo.getString("password", null);
            login(userAccount, password);
        } else if (thirdLogin.contains("uid")) {
            thirdLogin(thirdLogin);
        }
    }

    private void thirdLogin(SharedPreferences thirdLogin) {
        String imageUrl = thirdLogin.getString("avatarstatusurl", null);
        String review = thirdLogin.getString("review", "");
        if (imageUrl != null) {
            // A value containing "http" is fetched as a remote image. Any other non-null value is
            // decoded as Base64 image data on the spot, and the review badge is never applied in
            // that branch.
            if (imageUrl.contains("http")) {
                getUserHeadImg(imageUrl, review);
            } else {
                Bitmap bitmap = Base64Util.base64ToBitmap(imageUrl);
                ivPersonalCenterLogin.setImageBitmap(bitmap);
            }
        }
        // The name is overwritten only when one is stored; otherwise the label keeps its current
        // text.
        if (thirdLogin.getString("uname", null) != null) {
            tvPersonalCenterUsername.setText(thirdLogin.getString("uname", null));
        }
    }

    private void login(final String userAccount, final String password) {
        String url = "https://www.medforum.example/app/forum.php?Login";
        // Without both a stored account and password no request is sent, and the views keep
        // whatever they show.
        if (userAccount != null && password != null) {
            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // Any text before the first brace is cut off before parsing; a response with
                    // no brace changes nothing.
                    if (!s.contains("{")) {
                        return;
                    }
                    String response = s.substring(s.indexOf("{"));
                    Gson gson = new Gson();
                    UserInfoEntity userInfo = gson.fromJson(response, UserInfoEntity.class);
                    // On success the reply's information is copied field by field into a new
                    // object, which then supplies the name label and the avatar fetch.
                    if ("success".equals(userInfo.getLogin())) {
                        userInformation = new UserInfoEntity.Information();
                        userInformation.setUname(userInfo.getInformation().getUname());
                        userInformation.setUid(userInfo.getInformation().getUid());
                        userInformation.setUsex(userInfo.getInformation().getUsex());
                        userInformation.setAvatarstatusurl(userInfo.getInformation().getAvatarstatusurl());
                        userInformation.setReview(userInfo.getInformation().getReview());
                        tvPersonalCenterUsername.setText(userInformation.getUname());
                        getUserHeadImg(userInformation.getAvatarstatusurl(), userInformation.getReview());
                    } else if ("error".equals(userInfo.getLogin())) { //登录信息失效，删除sharedPreferences内容
                        // Putting null for a key removes it, so afterwards user_info no longer
                        // contains uid and the next initData does not retry this login.
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
                        editor.putString("user_account", null);
                        editor.putString("password", null);
                        editor.putString("uid", null);
                        editor.apply();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e("error", volleyError.getMessage(), volleyError);
                    // Every Volley failure of this request ends up here and shows the same
                    // message.
                    Toast.makeText(getActivity(), "网络超时,登录失败！", Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("tel", userAccount);
                    params.put("pwd", password);
                    return params;
                }
            };
            queue.add(request);
        }
    }

    private void initViews(View view) {
        ivPersonalCenterLogin = (RoundImageView) view.findViewById(R.id.iv_personal_center_login);
        tvPersonalCenterUsername = (TextView) view.findViewById(R.id.tv_personal_center_username);
        ibPersonalCenterSettings = (ImageButton) view.findViewById(R.id.ib_personal_center_settings);
        btnMyPost = (Button) view.findViewById(R.id.btn_my_post);
        btnMyAttention = (Button) view.findViewById(R.id.btn_my_attention);
        btnMyDraft = (Button) view.findViewById(R.id.btn_my_draft);
        ivPersonalCenterV = (ImageView) view.findViewById(R.id.iv_personal_center_v);
    }

    private void setListeners() {
        // All five views share this fragment as their listener, and onClick tells them apart by
        // id.
        ivPersonalCenterLogin.setOnClickListener(this);
        ibPersonalCenterSettings.setOnClickListener(this);
        btnMyPost.setOnClickListener(this);
        btnMyAttention.setOnClickListener(this);
        btnMyDraft.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_personal_center_settings:
                // For a password login, settings opens only once userInformation is filled; for a
                // third-party login it opens as soon as the uid is stored, and the user_info extra
                // is then null.
                if (userInformation != null ||
                        getActivity().getSharedPreferences("third_login", Context.MODE_PRIVATE).contains("uid")) {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    intent.putExtra("user_info", userInformation);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "请先登录！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_personal_center_login:
                // The avatar uses a wider check than settings. A stored user_info uid is enough
                // even before the login reply arrives, and in that case the intent carries no
                // user_info extra.
                if (getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE).contains("uid")
                        || getActivity().getSharedPreferences("third_login", Context.MODE_PRIVATE).contains("uid")
                        || userInformation != null) {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    if (userInformation != null) {
                        intent.putExtra("user_info", userInformation);
                    }
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.btn_my_post:
                // The three list buttons share one pattern. The uid comes from userInformation
                // when present, otherwise from third_login with an empty-string default, although
                // the outer check has already found that key.
                if (userInformation != null || getActivity().getSharedPreferences("third_login", Context.MODE_PRIVATE).contains("uid")) {
                    if (userInformation != null) {
                        Intent intent = new Intent(getActivity(), MyPostActivity.class);
                        intent.putExtra("uid", userInformation.getUid());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), MyPostActivity.class);
                        intent.putExtra("uid", getActivity().getSharedPreferences("third_login", Context.MODE_PRIVATE).getString("uid", ""));
                        startActivity(intent);
                    }
                } else {
                    ToastUtil.showShortToast(getActivity(), "请先登录！");
                }
                break;
            case R.id.btn_my_attention:
                if (userInformation != null || getActivity().getSharedPreferences("third_login", Context.MODE_PRIVATE).contains("uid")) {
                    if (userInformation != null) {
                        Intent intent = new Intent(getActivity(), MyAttentionActivity.class);
                        intent.putExtra("uid", userInformation.getUid());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), MyAttentionActivity.class);
                        intent.putExtra("uid", getActivity().getSharedPreferences("third_login", Context.MODE_PRIVATE).getString("uid", ""));
                        startActivity(intent);
                    }
                } else {
                    ToastUtil.showShortToast(getActivity(), "请先登录！");
                }
                break;
            case R.id.btn_my_draft:
                if (userInformation != null || getActivity().getSharedPreferences("third_login", Context.MODE_PRIVATE).contains("uid")) {
                    if (userInformation != null) {
                        Intent intent = new Intent(getActivity(), MyDraftActivity.class);
                        intent.putExtra("uid", userInformation.getUid());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), MyDraftActivity.class);
                        intent.putExtra("uid", getActivity().getSharedPreferences("third_login", Context.MODE_PRIVATE).getString("uid", ""));
                        startActivity(intent);
                    }
                } else {
                    ToastUtil.showShortToast(getActivity(), "请先登录！");
                }
                break;
        }
    }

    /**
     * Delivered on the main thread, so the views are updated directly. A posted Information
     * without a uid is ignored and the current user stays in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getUserInfo(UserInfoEntity.Information information) {
        if (information.getUid() != null) {
            userInformation = new UserInfoEntity.Information();
            userInformation.setUname(information.getUname());
            userInformation.setUid(information.getUid());
            userInformation.setUsex(information.getUsex());
            userInformation.setAvatarstatusurl(information.getAvatarstatusurl());
            userInformation.setReview(information.getReview());
            tvPersonalCenterUsername.setText(userInformation.getUname());
            getUserHeadImg(userInformation.getAvatarstatusurl(), userInformation.getReview());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getThirdLoginInfo(ThirdLoginEntity thirdLoginEntity) {
        if (thirdLoginEntity != null) {
            tvPersonalCenterUsername.setText(thirdLoginEntity.getList().getUname());
            getUserHeadImg(thirdLoginEntity.getList().getAvatarstatusurl(), thirdLoginEntity.getList().getReview());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void bindAccountLogin(BindAccountEntity.ListBean listBean) {
        if (listBean != null) {
            tvPersonalCenterUsername.setText(listBean.getUname());
            getUserHeadImg(listBean.getAvatarstatusurl(), listBean.getReview());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void setExitState(UserInfoEntity userInfoEntity) {
        if (userInfoEntity.getInformation() == null) {
            userInformation = null;
            ivPersonalCenterLogin.setImageResource(R.mipmap.personal_center_head);
            ivPersonalCenterV.setVisibility(View.GONE);
            tvPersonalCenterUsername.setText("点击登录");
        }
    }

    /**
     * Called from the login reply, the third-party path and all three user events, so every avatar
     * fetch goes through the shared queue.
     */
    public void getUserHeadImg(String url, final String review) {
        // A max width and height of 0 make Volley decode the image at full size, and RGB_565 uses
        // two bytes per pixel. The result is then center-cropped and scaled to 300 by 300.
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                //对bitmap先进行缩平，保存的图像占用小
                Bitmap resizeBitmap = ThumbnailUtils.extractThumbnail(bitmap, 300, 300);
                ivPersonalCenterLogin.setImageBitmap(resizeBitmap);
                // Only the value "2" shows the badge; any other value leaves its visibility
                // unchanged.
                if ("2".equals(review)) {
                    ivPersonalCenterV.setVisibility(View.VISIBLE);
                }
            }
        }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getActivity(), "加载头像失败！", Toast.LENGTH_SHORT).show();
                // On failure the default user head replaces whatever avatar was shown.
                ivPersonalCenterLogin.setImageResource(R.mipmap.user_head_default);
            }
        });
        queue.add(request);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made when the view is first created.
        EventBus.getDefault().unregister(this);
        // No answer reaches the fragment once it is gone.
        FragmentUtil.stopQueue(queue);
    }
}
