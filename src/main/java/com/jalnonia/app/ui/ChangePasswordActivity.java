/*
 * Lets the user change their password: it reads old, new and confirmation text, checks them on the
 * device, then posts Base64-encoded forms of both passwords, along with the uid passed in by the
 * launching Intent, to the forum's password endpoint. onClick drives the flow: the back button
 * closes the page, and submit calls the no-argument changePassword, which validates the input and
 * hands off to the two-argument overload that sends the request. On a "success" reply, the encoded
 * new password is written under "password" in the "user_info" preferences and the page closes.
 * initViews must run before setListeners and the filter setup in onCreate, because both use the
 * fields it assigns.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.jalnonia.app.utils.FilterEmojiUtil;
import com.xw.repo.xedittext.XEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码页面
 */
public class ChangePasswordActivity extends Activity implements View.OnClickListener {

    private ImageButton ibChangePasswordBack;
    private XEditText etChangePasswordOld;
    private XEditText etChangePassworsNew;
    private XEditText etChangePasswordConfirm;
    private Button btnChangePasswordSubmit;
    /**
     * Read from the "uid" Intent extra; it stays null when the extra is absent, and then the send
     * step quietly does nothing.
     */
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Views must be found first, since setListeners and the setFilters calls below dereference
        // these fields.
        initViews();
        setListeners();

        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        // All three fields get the same FilterEmojiUtil filters, so the old, new and confirmation
        // text are held to the same input rules before they are compared.
        etChangePasswordOld.setFilters(FilterEmojiUtil.getInputFilters());
        etChangePassworsNew.setFilters(FilterEmojiUtil.getInputFilters());
        etChangePasswordConfirm.setFilters(FilterEmojiUtil.getInputFilters());
    }

    private void initViews(){
        etChangePasswordOld = (XEditText) findViewById(R.id.et_change_pwd_old);
        etChangePassworsNew = (XEditText) findViewById(R.id.et_change_pwd_new);
        etChangePasswordConfirm = (XEditText) findViewById(R.id.et_change_pwd_confirm);
        btnChangePasswordSubmit = (Button) findViewById(R.id.btn_change_pwd_submit);
        ibChangePasswordBack = (ImageButton) findViewById(R.id.ib_change_pwd_back);
    }

    private void setListeners(){
        ibChangePasswordBack.setOnClickListener(this);
        btnChangePasswordSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ib_change_pwd_back:
                finish();
                break;
            case R.id.btn_change_pwd_submit:
                changePassword();
                break;
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is shown: any empty field, then a new
     * or confirmation password shorter than 6 characters, then a mismatch. For example, old "abc"
     * with new and confirm both "12345" passes the empty check but stops at the length check. The
     * old password is only checked for being non-empty.
     */
    private void changePassword(){
        String old = etChangePasswordOld.getText().toString();
        String newPwd = etChangePassworsNew.getText().toString();
        String confirm = etChangePasswordConfirm.getText().toString();
        if(old.length() == 0 || newPwd.length() == 0 || confirm.length() == 0){
            Toast.makeText(this, "请填写必要信息！", Toast.LENGTH_SHORT).show();
        }else if(newPwd.length() < 6 || confirm.length() < 6){
            Toast.makeText(this, "新密码长度不得小于6位！", Toast.LENGTH_SHORT).show();
        }else if(!newPwd.equals(confirm)){
            Toast.makeText(this, "两次新密码输入不一致，请检查！", Toast.LENGTH_SHORT).show();
        }else {
            changePassword(old,newPwd);
        }
    }

    /**
     * Both passwords are Base64-encoded with DEFAULT flags, and the same encoded new-password
     * string is both sent and later stored, so the stored value matches what the server received.
     */
    private void changePassword(String oldPassword, final String newPassword){
        String url = "https://www.clinic-forum.example/app/forum.php?Modifypwd";
        final String oldPwdEncode = Base64.encodeToString(oldPassword.getBytes(),Base64.DEFAULT);
        final String newPwdEncode =Base64.encodeToString(newPassword.getBytes(),Base64.DEFAULT);
        // With no uid, no dialog is shown and no request is made, so tapping submit gives no
        // visible feedback.
        if(uid != null){
            final ProgressDialog progressDialog = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("正在修改...");
            progressDialog.setIndeterminate(true);
            // The dialog can be cancelled with back, but that only hides the spinner; the queued
            // request still runs and its callbacks still fire.
            progressDialog.setCancelable(true);
            progressDialog.show();
            RequestQueue queue = Volley.newRequestQueue(this);
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Skips any text before the first '{'. For "ok{"pwd":"success"}", indexOf
                    // returns 2 and parsing starts at the brace. When there is no brace, indexOf
                    // returns -1, Math.max turns it into 0, the whole text is parsed, and the
                    // JSONException branch reports failure.
                    String substr = response.substring(Math.max(0, response.indexOf("{")));
                    try {
                        JSONObject object = new JSONObject(substr);
                        // getString throws JSONException when "pwd" is missing, which also ends in
                        // the generic failure toast.
                        String code = object.getString("pwd");
                        if("success".equals(code)){
                            Toast.makeText(ChangePasswordActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                            // commit writes synchronously, so the new encoded password is saved
                            // before finish() closes the page.
                            SharedPreferences preferences = getSharedPreferences("user_info", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("password",newPwdEncode);
                            editor.commit();
                            finish();
                        }else if("error".equals(code)){
                            Toast.makeText(ChangePasswordActivity.this, "原始密码错误！", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }else {
                            Toast.makeText(ChangePasswordActivity.this, "修改失败！", Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ChangePasswordActivity.this, "修改失败！", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Every Volley error, not only a timeout, is reported with this same timeout
                    // message.
                    Toast.makeText(ChangePasswordActivity.this, "网络超时,修改失败！", Toast.LENGTH_SHORT).show();
                    Log.e("error", error.getMessage(),error);
                    progressDialog.dismiss();
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String,String> stringMap = new HashMap<>();
                    stringMap.put("uid", uid);
                    stringMap.put("pwd", oldPwdEncode);
                    stringMap.put("newpwd", newPwdEncode);
                    return stringMap;
                }
            };
            queue.add(stringRequest);
        }
    }
}
