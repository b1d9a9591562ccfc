/*
 * Binds a phone number to a third-party account with two server calls. The first asks for an SMS
 * code for the number. The second sends the number, the code, and the platform type and user id
 * taken from the launching Intent. Both calls go through post, which sends the map as a form body
 * and shows a toast on network errors. On a successful bind the user is saved to the third_login
 * preferences, posted on EventBus and broadcast with its uid, and then the screen closes.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.jalnonia.app.R;
import com.jalnonia.app.entity.BindAccountEntity;
import com.jalnonia.app.utils.Consts;
import com.jalnonia.app.utils.ProgressDialogUtil;
import com.jalnonia.app.utils.ToastUtil;
import com.xw.repo.xedittext.XEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方账号首次登录时绑定手机号界面
 */
public class BindPhoneActivity extends Activity implements View.OnClickListener, Consts {

	private ImageButton ibBindPhoneBack; // 返回按钮
	private XEditText etBindPhoneNumber; // 手机号码
	private XEditText etBindPhoneVerificationCode; // 验证码
	private Button btnVerificationCode; // 获取验证码按钮
	private Button btnBindPhone; // 绑定按钮
	private String type; // 第三方平台："1"QQ，"2"新浪微博，"3"豆瓣
	private String usid; // 第三方平台的用户id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_phone);
		ibBindPhoneBack = (ImageButton) findViewById(R.id.ib_bind_phone_back);
		etBindPhoneNumber = (XEditText) findViewById(R.id.et_bind_phone_number);
		etBindPhoneVerificationCode = (XEditText) findViewById(R.id.et_bind_phone_verification_code);
		btnVerificationCode = (Button) findViewById(R.id.btn_bind_phone_verification_code);
		btnBindPhone = (Button) findViewById(R.id.btn_bind_phone);
		ibBindPhoneBack.setOnClickListener(this);
		btnVerificationCode.setOnClickListener(this);
		btnBindPhone.setOnClickListener(this);
		// Both extras are read once here and sent unchanged as type and usid in bindPhone.
		type = getIntent().getStringExtra("type");
		usid = getIntent().getStringExtra("usid");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ib_bind_phone_back:
			finish();
			break;
		case R.id.btn_bind_phone_verification_code:
			getVerificationCode();
			break;
		case R.id.btn_bind_phone:
			bindPhone();
			break;
		default:
			break;
		}
	}

	/**
	 * 判断手机格式是否正确，若正确则获取验证码
	 */
	private void getVerificationCode() {
		final String phoneNumber = etBindPhoneNumber.getText().toString();
		// An empty field gets its own message before the format check runs.
		if (phoneNumber.length() == 0) {
			ToastUtil.showShortToast(this, "手机号不能为空，请先输入手机号码！");
			return;
		}
		// The pattern accepts exactly 11 digits starting with 1, with the next digits limited to
		// the listed ranges. For example, 13812345678 passes and 12345678901 fails. This text is
		// not trimmed, so a trailing space fails the match.
		if (!Pattern.matches("^1(3[0-9]|4[57]|5[0-35-9]|7[01678]|8[0-9])\\d{8}$", phoneNumber)) {
			ToastUtil.showShortToast(this, "请输入正确的手机号码！");
			return;
		}
		// 开始倒计时，期间按钮不可用
		new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Disabling on each tick keeps the button locked for the full 60 s. The label
				// shows whole seconds by integer division, so 59400 ms shows 59.
				btnVerificationCode.setEnabled(false);
				btnVerificationCode.setText(Html.fromHtml("<font color=\"red\">"
						+ millisUntilFinished / 1000 + "</font> 秒后重新发送"));
			}

			@Override
			public void onFinish() {
				btnVerificationCode.setEnabled(true);
				btnVerificationCode.setText("获取验证码");
			}
		}.start();
		Map<String, String> params = new HashMap<>();
		params.put("tel", phoneNumber);
		post("http://www.service-host.example/app/forum.php?GeTel", params, new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				try {
					// Text before the first brace is dropped. With no brace, indexOf gives -1, max
					// turns that into 0, and the whole reply is parsed. Only code yes gives
					// feedback, and the countdown keeps running whatever the reply.
					if ("yes".equals(new JSONObject(s.substring(Math.max(0, s.indexOf("{")))).getString("code"))) {
						ToastUtil.showShortToast(BindPhoneActivity.this, "验证码发送成功！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 绑定，判断填写的内容是否完整
	 */
	private void bindPhone() {
		String phoneNumber = etBindPhoneNumber.getText().toString().trim();
		String verificationCode = etBindPhoneVerificationCode.getText().toString().trim();
		if (phoneNumber.length() == 0 || verificationCode.length() == 0) {
			ToastUtil.showShortToast(this, "请填写必要信息！");
			return;
		}
		ProgressDialogUtil.showDialog(this, "正在处理...");
		Map<String, String> params = new HashMap<>();
		params.put("type", type);
		params.put("usid", usid);
		params.put("tel", phoneNumber);
		params.put("code", verificationCode);
		post("http://www.clinicboard.example/app/forum.php?Bindtel", params, new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				ProgressDialogUtil.dismissDialog();
				// A reply without a brace cannot hold a JSON object, so it is treated as a failed
				// bind.
				if (!s.contains("{")) {
					ToastUtil.showShortToast(BindPhoneActivity.this, "绑定失败！");
					return;
				}
				// Gson maps the JSON from the first brace onward. bind is checked for yes, wrong
				// or over, and any other value ends with no message.
				BindAccountEntity entity = new Gson().fromJson(s.substring(s.indexOf("{")), BindAccountEntity.class);
				if ("yes".equals(entity.getBind())) {
					ToastUtil.showShortToast(BindPhoneActivity.this, "绑定成功！");
					BindAccountEntity.ListBean user = entity.getList();
					// 与第三方登录相同，保存登录信息
					SharedPreferences.Editor editor = getSharedPreferences("third_login", MODE_PRIVATE).edit();
					editor.putString("uid", user.getUid());
					editor.putString("uname", user.getUname());
					editor.putString("avatarstatusurl", user.getAvatarstatusurl());
					editor.putString("usex", user.getUsex());
					editor.putString("review", user.getReview());
					editor.apply();
					// Other screens are told in two ways: EventBus subscribers get the whole
					// ListBean, and receivers of the third-login broadcast get only the uid.
					EventBus.getDefault().post(user);
					Intent intent = new Intent("jalnonia.action.THIRD_LOGIN_SUCCESS");
					intent.putExtra("uid", user.getUid());
					sendBroadcast(intent);
					finish();
				} else if ("wrong".equals(entity.getBind())) {
					ToastUtil.showShortToast(BindPhoneActivity.this, "验证码错误！");
				} else if ("over".equals(entity.getBind())) {
					ToastUtil.showShortToast(BindPhoneActivity.this, "验证码已过期！");
				}
			}
		});
	}

	/**
	 * 提交POST请求，网络错误时提示
	 */
	private void post(String url, final Map<String, String> params, Response.Listener<String> listener) {
		RequestQueue queue = Volley.newRequestQueue(this);
		queue.add(new StringRequest(Request.Method.POST, url, listener, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e("error", volleyError.getMessage(), volleyError);
				// dismissDialog does nothing when no dialog is held, so this shared error path
				// also fits the code request, which shows no dialog.
				ProgressDialogUtil.dismissDialog();
				ToastUtil.showShortToast(BindPhoneActivity.this, "网络超时！");
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls getParams to build the form-encoded POST body, so the caller's map
				// is what gets sent.
				return params;
			}
		});
	}
}
