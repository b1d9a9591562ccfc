/*
 * Logs a user in either with account and password or through a third-party OAuth sign-in. Password
 * login checks for empty fields, Base64-encodes the password, disables the button while the
 * request runs, and on "success" stores the account, encoded password and uid. It then posts an
 * EventBus event and sends a LOGIN_SUCCESS broadcast. A social button sets `type` before OAuth
 * starts, and the auth listener passes the returned uid to thirdLogin. The server's "usid" answer
 * then routes to phone binding or stores the profile and announces the login the same way.
 * Register and forgot-password screens are started for a result so a returned account can fill the
 * account field.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.ThirdLoginEntity;
import com.jalnonia.app.entity.UserInfoEntity;
import com.jalnonia.app.utils.Consts;
import com.jalnonia.app.utils.FilterEmojiUtil;
import com.google.gson.Gson;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.xw.repo.xedittext.XEditText;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener, Consts {

    /*startActivityForResult 请求码*/
    private static final int RESULT_REGISTER = 1;
    /**
     * Both request codes get the same handling in onActivityResult: the returned account is copied
     * into the account field.
     */
    private static final int RESULT_FORGOT = 2;

    private ImageButton ibLoginBack;
    private Button btnRegisterAccount;
    private XEditText etLoginUserAccount;
    private XEditText etLoginPassword;
    private Button btnForgotPassword;
    private Button btnLogin;
    private ImageButton ibLoginQQ;
    private ImageButton ibLoginWeibo;
    private ImageButton ibLoginDouban;
    private RequestQueue queue;
    /**
     * Platform code "1", "2" or "3", set by the pressed social button before OAuth starts.
     * thirdLogin later sends it as a parameter and passes it on to the bind-phone screen. It is ""
     * until a platform button is pressed.
     */
    private String type = "";
    private UMShareAPI mShareAPI;
    /**
     * Continues only when the SDK returns a non-empty "uid". Errors, cancels and a missing uid do
     * nothing, so the screen stays open.
     */
    private UMAuthListener verifyListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            if (data != null && data.get("uid") != null && !"".equals(data.get("uid"))) {
                String usid = data.get("uid");
                thirdLogin(usid);
                // Finishes as soon as the request is queued, so the screen closes before the
                // server answers; the response handler calls finish again.
                finish();
            }
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        queue = Volley.newRequestQueue(this);
        initViews();
        setListeners();
        // Needed by both the OAuth buttons and onActivityResult, which forwards results to it.
        mShareAPI = UMShareAPI.get(this);
        // Only the password field gets the emoji input filters.
        etLoginPassword.setFilters(FilterEmojiUtil.getInputFilters());
    }

    /**
     * 初始化控件
     */
    private void initViews() {

        ibLoginBack = (ImageButton) findViewById(R.id.ib_login_back);
        btnRegisterAccount = (Button) findViewById(R.id.btn_register_account);
        etLoginUserAccount = (XEditText) findViewById(R.id.et_login_user_account);
        etLoginPassword = (XEditText) findViewById(R.id.et_login_password);
        btnForgotPassword = (Button) findViewById(R.id.btn_forget_password);
        btnLogin = (Button) findViewById(R.id.btn_login);
        ibLoginQQ = (ImageButton) findViewById(R.id.ib_login_qq);
        ibLoginWeibo = (ImageButton) findViewById(R.id.ib_login_weibo);
        ibLoginDouban = (ImageButton) findViewById(R.id.ib_login_douban);
    }

    /**
     * 设置监听器
     */
    private void setListeners() {

        ibLoginBack.setOnClickListener(this);
        btnRegisterAccount.setOnClickListener(this);
        btnForgotPassword.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        ibLoginQQ.setOnClickListener(this);
        ibLoginWeibo.setOnClickListener(this);
        ibLoginDouban.setOnClickListener(this);
    }

    /**
     * 响应控件事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_login_back:
                finish();
                break;
            case R.id.btn_forget_password:
                Intent intent1 = new Intent(LoginActivity.this, FindPasswordActivity.class);
                // Started for a result so the account the user recovered can be copied back into
                // the login field.
                startActivityForResult(intent1, RESULT_FORGOT);
                break;
            case R.id.btn_register_account:
                Intent intent = new Intent(LoginActivity.this, RegisterAccountActivity.class);
                startActivityForResult(intent, RESULT_REGISTER);
                break;
            case R.id.btn_login:
                login();
                break;
            case R.id.ib_login_qq:
                // Must be set before doOauthVerify, because getParams and the bind-phone intent
                // read `type` only after the asynchronous auth completes.
                type = "1";
                mShareAPI.doOauthVerify(LoginActivity.this, SHARE_MEDIA.QQ, verifyListener);
                break;
            case R.id.ib_login_weibo:
                type = "2";
                mShareAPI.doOauthVerify(LoginActivity.this, SHARE_MEDIA.SINA, verifyListener);
                break;
            case R.id.ib_login_douban:
                type = "3";
                mShareAPI.doOauthVerify(LoginActivity.this, SHARE_MEDIA.DOUBAN, verifyListener);
                break;
            default:
                break;
        }
    }

    /***
     * 第三方登录操作
     * @param usid 用户id
     */
    private void thirdLogin(String usid) {
        String url = "http://www.clinicboard.example/app/forum.php?Qdwnot";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    /**
                     * 返回响应成功后回调
                     */
                    @Override
                    public void onResponse(String s) {
                        // Math.max keeps the whole reply when there is no '{'. The JSONObject
                        // constructor then throws JSONException, which is caught below, instead of
                        // substring failing on -1.
                        String response = s.substring(Math.max(0, s.indexOf("{")));
                        try {
                            // The "usid" value chooses the path. "no" opens phone binding with the
                            // platform type and platform uid. "yes" parses the full entity. Any
                            // other value only finishes.
                            String result = new JSONObject(response).getString("usid");
                            if ("no".equals(result)) {
                                Intent intent = new Intent(LoginActivity.this, BindPhoneActivity.class);
                                intent.putExtra("type", type);
                                intent.putExtra("usid", usid);
                                startActivity(intent);
                            } else if ("yes".equals(result)) {
                                Gson gson = new Gson();
                                ThirdLoginEntity thirdLoginEntity = gson.fromJson(response, ThirdLoginEntity.class);
                                SharedPreferences.Editor editor = getSharedPreferences("third_login",
                                        MODE_PRIVATE).edit();
                                // These profile fields go to a separate "third_login" preferences
                                // file, not the "user_info" file used by password login.
                                editor.putString("uid", thirdLoginEntity.getList().getUid());
                                editor.putString("uname", thirdLoginEntity.getList().getUname());
                                editor.putString("avatarstatusurl", thirdLoginEntity.getList().getAvatarstatusurl());
                                editor.putString("usex", thirdLoginEntity.getList().getUsex());
                                editor.putString("review", thirdLoginEntity.getList().getReview());
                                editor.apply();
                                // 发送EventBus事件
                                EventBus.getDefault().post(thirdLoginEntity);
                                // 发送第三方登录成功广播
                                Intent intent = new Intent("jalnonia.action.THIRD_LOGIN_SUCCESS");
                                intent.putExtra("uid", thirdLoginEntity.getList().getUid());
                                sendBroadcast(intent);
                            }
                            // Reached after either branch and for any other value, but skipped
                            // when the JSON cannot be parsed.
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            /**
             * 返回响应失败后进行特定操作
             */
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }) {
            /**
             * 提交请求参数
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("type", type);
                params.put("usid", usid);
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /*登录*/
    private void login() {

        String userAccount = etLoginUserAccount.getText().toString();
        String password = etLoginPassword.getText().toString();
        // The account is checked before the password, so with both empty only the account message
        // is shown.
        if (userAccount.length() == 0) {
            Toast.makeText(this, "账号不能为空！", Toast.LENGTH_SHORT).show();
        } else if (password.length() == 0) {
            Toast.makeText(this, "密码不能为空！", Toast.LENGTH_SHORT).show();
        } else {
            login(userAccount, password);
        }
    }

    /*处理登录逻辑*/
    private void login(final String userAccount, final String password) {

        String url = "https://www.clinicboard.example/app/forum.php?Login";
        /*对密码进行base64编码*/
        final String password2Base64 = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
        /*设置登录按钮的状态*/
        btnLogin.setEnabled(false);
        btnLogin.setText("登 录 中...");
        /*创建异步请求*/
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    /**
                     * 返回响应成功后回调
                     */
                    @Override
                    public void onResponse(String s) {
                        // A reply without '{' is treated as a failure before substring could
                        // receive -1.
                        if (!s.contains("{")) {
                            Toast.makeText(LoginActivity.this, "登录失败！", Toast.LENGTH_SHORT).show();
                            /*恢复登录按钮的状态*/
                            btnLogin.setEnabled(true);
                            btnLogin.setText("登    录");
                            return;
                        }
                        String response = s.substring(s.indexOf("{"));
                        Gson gson = new Gson();
                        UserInfoEntity userInfo = gson.fromJson(response, UserInfoEntity.class);
                        // The login field is compared against "success", "error" and
                        // "unregistered". Any other value only restores the button.
                        if ("success".equals(userInfo.getLogin())) {
                            Toast.makeText(LoginActivity.this, "登录成功！",
                                    Toast.LENGTH_SHORT).show();
                            /*发送EventBus事件*/
                            EventBus.getDefault().post(userInfo.getInformation());
                            /*把用户账号和密码进行持久化存储*/
                            SharedPreferences.Editor editor =
                                    getSharedPreferences("user_info", MODE_PRIVATE).edit();
                            editor.putString("user_account", userAccount);
                            editor.putString("password", password2Base64);
                            editor.putString("uid", userInfo.getInformation().getUid());
                            editor.apply();
                            /*发送登录成功广播*/
                            Intent intent = new Intent("jalnonia.action.LOGIN_SUCCESS");
                            intent.putExtra("uid", userInfo.getInformation().getUid());
                            sendBroadcast(intent);
                            finish();
                        } else if ("error".equals(userInfo.getLogin())) {
                            Toast.makeText(LoginActivity.this, "登录密码错误！",
                                    Toast.LENGTH_SHORT).show();
                        } else if ("unregistered".equals(userInfo.getLogin())) {
                            // The register screen opened from this dialog is not started for a
                            // result, so no account comes back through onActivityResult.
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                            builder.setMessage("该号码尚未注册，是否立即注册？")
                                    .setPositiveButton("注册", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(LoginActivity.this, RegisterAccountActivity.class);
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton("取消", null)
                                    .show();
                        }
                        /*恢复登录按钮的状态*/
                        btnLogin.setEnabled(true);
                        btnLogin.setText("登    录");
                    }
                }, new Response.ErrorListener() {

            /**
             * 返回响应失败后进行特定操作
             */
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("error", volleyError.getMessage(), volleyError);
                Toast.makeText(LoginActivity.this, "网络超时,登录失败！",
                        Toast.LENGTH_SHORT).show();
                /*恢复登录按钮的状态*/
                btnLogin.setEnabled(true);
                btnLogin.setText("登    录");
            }
        }) {
            /**
             * POST请求提交数据
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The entered account text is sent as "tel", next to the encoded password.
                params.put("tel", userAccount);
                params.put("pwd", password2Base64);
                return params;
            }
        };
        queue.add(request);
    }

    /**
     * 响应startActivityForResult 方式启动的activity请求发起的响应
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded first, whatever the request code, so the OAuth SDK receives its own results as
        // well as the register and forgot screens' results.
        mShareAPI.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_REGISTER:
                if (resultCode == RESULT_OK) {
                    // Read only on RESULT_OK, so a cancelled screen leaves the field unchanged.
                    String transmitUserAccount = data.getStringExtra("transmit_user_account");
                    etLoginUserAccount.setText(transmitUserAccount);
                }
                break;
            case RESULT_FORGOT:
                if (resultCode == RESULT_OK) {
                    String transmitUserAccount = data.getStringExtra("transmit_user_account");
                    etLoginUserAccount.setText(transmitUserAccount);
                }
                break;
        }
    }
}
