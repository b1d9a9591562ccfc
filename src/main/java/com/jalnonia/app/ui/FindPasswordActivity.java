/*
 * Lets a user reset a forgotten password in two steps: ask for a verification code for a phone
 * number, then post that code with a new password. Clicks go through onClick, and each step first
 * checks the fields locally and only then calls its overload, which posts a form request through
 * Volley and parses the JSON object found in the reply. Asking for a code starts a 60-second
 * TimeCount that locks the code button and shows the seconds left. A successful reset returns
 * RESULT_OK with the account in the result intent, clears the saved account and password in the
 * user_info preferences, and closes the screen.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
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
import com.jalnonia.app.utils.Consts;
import com.jalnonia.app.utils.FilterEmojiUtil;
import com.jalnonia.app.utils.ProgressDialogUtil;
import com.xw.repo.xedittext.XEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 忘记密码界面
 */
public class FindPasswordActivity extends Activity implements View.OnClickListener, Consts {
    
    /**
     * These views are bound once in initViews, and every other method assumes they are set, so
     * initViews must run before setListeners or any click.
     */
    private ImageButton ibFindPasswordBack;
    private XEditText etFindPasswordPhoneNumber;
    private XEditText etFindPasswordVerificationCode;
    private Button btnFindVerificationCode;
    private Button btnFindPasswordOk;
    private XEditText etFindPassword;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
    
        // initViews has to come before setListeners and the filter call, because both use the
        // fields it assigns.
        initViews();
        
        setListeners();
        // Only the password field gets the FilterEmojiUtil input filters; the phone and code
        // fields take input as typed.
        etFindPassword.setFilters(FilterEmojiUtil.getInputFilters());
    }
    
    /**
     * 绑定activity_find_password中的控件
     */
    private void initViews() {
        ibFindPasswordBack = (ImageButton) findViewById(R.id.ib_find_password_back);
        etFindPasswordPhoneNumber = (XEditText) findViewById(R.id.et_find_password_phone_number);
        etFindPasswordVerificationCode = (XEditText) findViewById(R.id.et_find_password_verification_code);
        etFindPassword = (XEditText) findViewById(R.id.et_find_password_password);
        btnFindVerificationCode = (Button) findViewById(R.id.btn_find_password_verification_code);
        btnFindPasswordOk = (Button) findViewById(R.id.btn_find_password_ok);
    }
    
    /**
     * 为控件添加监听器
     */
    private void setListeners() {
        btnFindVerificationCode.setOnClickListener(this);
        btnFindPasswordOk.setOnClickListener(this);
        ibFindPasswordBack.setOnClickListener(this);
    }
    
    /**
     * 控件被点击时回调此方法
     */
    @Override
    public void onClick(View v) {
        // Picks the action by the clicked view's id; these three are the only views that
        // setListeners registers.
        switch (v.getId()) {
            case R.id.ib_find_password_back:
                finish();
                break;
            
            case R.id.btn_find_password_verification_code:
                getVerificationCode();
                break;
            
            case R.id.btn_find_password_ok:
                submit();
                break;
        }
    }
    
    /**
     * 提交密码
     */
    private void submit() {
        // Phone and code are trimmed but the password is not, so leading or trailing spaces are
        // kept and count toward its length.
        String phoneNumber = etFindPasswordPhoneNumber.getText().toString().trim();
        String verificationCode = etFindPasswordVerificationCode.getText().toString().trim();
        String password = etFindPassword.getText().toString();
        
        // The empty checks come before the length rule, so an empty password reports missing
        // information rather than the minimum; "abc12" (5 characters) fails the length rule and
        // "abc123" passes.
        if (phoneNumber.length() == 0 || verificationCode.length() == 0 || password.length() == 0) {
            Toast.makeText(FindPasswordActivity.this, "请填写必要信息！", Toast.LENGTH_SHORT).show();
        } else if (password.length() < 6) {
            Toast.makeText(FindPasswordActivity.this, "密码不得少于6位！", Toast.LENGTH_SHORT).show();
        } else {
            // Reached only when all three fields are non-empty and the password has at least 6
            // characters.
            submit(phoneNumber, verificationCode, password);
        }
    }
    
    /**
     * 提交密码
     *
     * @param phoneNumber      手机号
     * @param verificationCode 验证码
     * @param password         密码
     */
    private void submit(final String phoneNumber, final String verificationCode, String password) {
        String url = "https://www.medapp.example/app/forum.php?Forgotnewpwd";
        
        // Base64 text of the password's bytes, built before the request so that getParams can
        // capture the final value.
        final String passwordBase64 = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
        
        // The dialog shown here is dismissed before any branch of the reply handler and in both
        // failure callbacks.
        ProgressDialogUtil.showDialog(FindPasswordActivity.this, "正在处理...");
        
        // A new request queue is built for each submission rather than shared.
        RequestQueue queue = Volley.newRequestQueue(this);
        
        StringRequest request = new StringRequest(Request.Method.POST,
                                                  url,
                                                  new Response.Listener<String>() {
                                                      @Override
                                                      public void onResponse(String s) {
                                                          // Strips anything before the first '{' so that only
                                                          // the JSON object is parsed, so "ok{...}" becomes
                                                          // "{...}"; with no brace indexOf gives -1, Math.max
                                                          // turns it into 0, and the whole text goes to
                                                          // JSONObject.
                                                          String response = s.substring(Math.max(0, s.indexOf("{")));
                                                          try {
                                                              JSONObject jsonObject = new JSONObject(response);
                                                              // A missing send key throws JSONException just as
                                                              // unparsable text does, so both end in the failure
                                                              // toast in the catch block.
                                                              String result = jsonObject.getString("send");
                                                              
                                                              //取消等待框
                                                              ProgressDialogUtil.dismissDialog();
                                                              
                                                              // The server's send value is matched against yes,
                                                              // wrong and over, which the toasts below report as
                                                              // success, a wrong code and an expired code.
                                                              if ("yes".equals(result)) {
                                                                  //密码修改成功
                                                                  Toast.makeText(FindPasswordActivity.this, "修改密码成功，请使用新密码登录！", Toast
                                                                        .LENGTH_SHORT).show();
                                                                  
                                                                  Intent findPasswordIntent = new Intent();
                                                                  
                                                                  // The account handed back to the caller is read from
                                                                  // the phone field when the reply arrives, untrimmed,
                                                                  // under transmit_user_account.
                                                                  findPasswordIntent.putExtra("transmit_user_account", etFindPasswordPhoneNumber.getText()
                                                                        .toString());
                                                                  setResult(Activity.RESULT_OK, findPasswordIntent);
                                                                  
                                                                  //删除本地保存的用户和密码信息
                                                                  SharedPreferences.Editor editor = getSharedPreferences("user_info", MODE_PRIVATE).edit();
                                                                  // Putting null for a key through
                                                                  // SharedPreferences.Editor removes that key, so both
                                                                  // saved credentials are cleared; commit writes them
                                                                  // synchronously before finish.
                                                                  editor.putString("user_account", null);
                                                                  editor.putString("password", null);
                                                                  editor.commit();
                                                                  
                                                                  finish();
                                                              } else if ("wrong".equals(result)) {
                                                                  //验证码错误
                                                                  Toast.makeText(FindPasswordActivity.this, "验证码错误！", Toast.LENGTH_SHORT).show();
                                                              } else if ("over".equals(result)) {
                                                                  //验证码过期
                                                                  Toast.makeText(FindPasswordActivity.this, "验证码已过期！", Toast.LENGTH_SHORT).show();
                                                              }
                                                          } catch (JSONException e) {
                                                              e.printStackTrace();
                                                              //取消等待框
                                                              ProgressDialogUtil.dismissDialog();
                                                              Toast.makeText(FindPasswordActivity.this, "修改密码失败！", Toast.LENGTH_SHORT).show();
                                                          }
                                                      }
                                                  },
                                                  new Response.ErrorListener() {
                                                      @Override
                                                      public void onErrorResponse(VolleyError volleyError) {
                                                          // Every Volley failure, not only a timeout, lands
                                                          // here and shows the timeout toast after the dialog
                                                          // closes.
                                                          Log.e("error", volleyError.getMessage(), volleyError);
                                                          //取消等待框
                                                          ProgressDialogUtil.dismissDialog();
                                                          Toast.makeText(FindPasswordActivity.this, "网络超时！", Toast.LENGTH_SHORT).show();
                                                      }
                                                  }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the POST body and sends these three
                // entries as form fields.
                Map<String, String> map = new HashMap<>();
                map.put("code", verificationCode);
                map.put("tel", phoneNumber);
                map.put("newpwd", passwordBase64);
                return map;
            }
        };
        
        queue.add(request);
    }
    
    /**
     * 获取验证码
     */
    private void getVerificationCode() {
        // This value is not trimmed, unlike in submit, so surrounding spaces make the pattern
        // below fail and show the format message.
        String phoneNumber = etFindPasswordPhoneNumber.getText().toString();
        
        if (phoneNumber.length() == 0) {
            Toast.makeText(FindPasswordActivity.this, "手机号不能为空，请先输入手机号码！", Toast.LENGTH_SHORT).show();
        } else if (Pattern.matches("^1(3[0-9]|4[57]|5[0-35-9]|7[01678]|8[0-9])\\d{8}$", phoneNumber)) {
            getVerificationCode(phoneNumber);
        } else {
            Toast.makeText(FindPasswordActivity.this, "请输入正确的手机号码！", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 获取验证码
     *
     * @param phoneNumber 手机号
     */
    private void getVerificationCode(final String phoneNumber) {
        // The 60000 ms countdown with 1000 ms ticks starts before the request is sent, so the
        // button stays locked for the full minute whether or not the request succeeds.
        TimeCount time = new TimeCount(60000, 1000);
        time.start();
    
        String url = "http://www.medapp.example/app/forum.php?Forgotpwd";
        
        RequestQueue queue = Volley.newRequestQueue(this);
        
        StringRequest request = new StringRequest(Request.Method.POST,
                                                  url,
                                                  new Response.Listener<String>() {
                                                      @Override
                                                      public void onResponse(String s) {
                                                          String response = s.substring(Math.max(0, s.indexOf("{")));
                                                          try {
                                                              JSONObject jsonObject = new JSONObject(response);
                                                              // Only a yes code gets a toast; other codes and
                                                              // parse errors leave only the printed stack trace.
                                                              String resultCode = jsonObject.getString("code");
                                                              
                                                              if ("yes".equals(resultCode)) {
                                                                  Toast.makeText(FindPasswordActivity.this, "验证码发送成功！", Toast.LENGTH_SHORT).show();
                                                              }
                                                          } catch (JSONException e) {
                                                              e.printStackTrace();
                                                          }
                                                      }
                                                  },
                                                  new Response.ErrorListener() {
                                                      @Override
                                                      public void onErrorResponse(VolleyError volleyError) {
                                                          Log.e("error", volleyError.getMessage(), volleyError);
                                                          Toast.makeText(FindPasswordActivity.this, "网络超时！", Toast.LENGTH_SHORT).show();
                                                      }
                                                  }
             ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // The code request carries just the phone number, under tel.
                map.put("tel", phoneNumber);
                return map;
            }
        };
        
        queue.add(request);
    }
    
    /**
     * 定时器
     */
    private class TimeCount extends CountDownTimer {
        /**
         * Called per code request with the total length and the tick interval, both in
         * milliseconds.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        
        @Override
        public void onTick(long millisUntilFinished) {
            // The button is disabled again on every tick so it stays locked for the whole
            // countdown, and the seconds use integer division, so 59400 ms left shows 59, wrapped
            // in red font markup that Html.fromHtml renders.
            btnFindVerificationCode.setEnabled(false);
            btnFindVerificationCode.setText(Html.fromHtml("<font color=\"red\">" + millisUntilFinished / 1000 + "</font> 秒后重新发送"));
        }
        
        @Override
        public void onFinish() {
            // When the countdown ends, the button is enabled again and gets back its first label.
            btnFindVerificationCode.setEnabled(true);
            btnFindVerificationCode.setText("获取验证码");
            
        }
    }
}
