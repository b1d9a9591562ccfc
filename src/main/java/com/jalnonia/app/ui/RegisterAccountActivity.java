/*
 * Collects a phone number, SMS verification code and password, checks them locally, and posts them
 * to a registration endpoint with Volley. The code button first checks the number against a
 * mobile-number pattern, starts a 60-second cooldown that keeps the button disabled, and then
 * posts the number to request a code. Registration sends the code, the number and a Base64 form of
 * the password. On a "yes" reply it returns the typed number to the caller as
 * transmit_user_account with RESULT_OK and finishes. Both requests strip any text before the first
 * brace of the reply, parse the rest as JSON and report outcomes with toasts.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.content.Intent;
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
import com.jalnonia.app.utils.ToastUtil;
import com.xw.repo.xedittext.XEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegisterAccountActivity extends Activity implements
		View.OnClickListener, Consts {

	private ImageButton ibRegisterBack; // 注册返回按钮
	private XEditText etRegisterPhoneNumber; // 注册手机号码
	private XEditText etRegisterVerificationCode; // 注册验证码
	private XEditText etRegisterPassword; // 注册密码
	private Button btnVerificationCode; // 获取验证码按钮
	private Button btnRegister; // 注册按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_account);
		initViews();
		setListeners();
		// 对密码输入框进行非法字符的过滤
		etRegisterPassword.setFilters(FilterEmojiUtil.getInputFilters());
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		ibRegisterBack = (ImageButton) findViewById(R.id.ib_register_back);
		etRegisterPhoneNumber = (XEditText) findViewById(R.id.et_register_phone_number);
		etRegisterVerificationCode = (XEditText) findViewById(R.id.et_register_verification_code);
		etRegisterPassword = (XEditText) findViewById(R.id.et_register_password);
		btnVerificationCode = (Button) findViewById(R.id.btn_register_verification_code);
		btnRegister = (Button) findViewById(R.id.btn_register);
	}

	/**
	 * 设置监听器
	 */
	private void setListeners() {
		btnVerificationCode.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		ibRegisterBack.setOnClickListener(this);
	}

	/**
	 * 事件监听
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ib_register_back:
			finish();
			break;
		case R.id.btn_register_verification_code:
			getVerificationCode();
			break;
		case R.id.btn_register:
			register();
			break;
		default:
			break;
		}
	}

	/**
	 * 注册,判断填写的内容是否合法
	 */
	private void register() {
		// The number and code are trimmed but the password is not, so spaces count toward its
		// length.
		String phoneNumber = etRegisterPhoneNumber.getText().toString().trim();
		String verificationCode = etRegisterVerificationCode.getText()
				.toString().trim();
		String password = etRegisterPassword.getText().toString();
		// The empty checks come first, so a blank password gets the generic message rather than
		// the length one.
		if (phoneNumber.length() == 0 || verificationCode.length() == 0
				|| password.length() == 0) {
			ToastUtil.showShortToast(this, "请填写必要信息！");
		} else if (password.length() < 6) {
			ToastUtil.showShortToast(this, "密码不得少于6位！");
		} else {
			register(phoneNumber, verificationCode, password);
		}
	}

	/**
	 * 提交注册的信息
	 * 
	 * @param phoneNumber
	 *            手机号码
	 * @param verificationCode
	 *            验证码
	 * @param password
	 *            密码
	 */
	private void register(final String phoneNumber,
			final String verificationCode, final String password) {
		String url = "https://www.service-host.example/app/forum.php?Register";
		// The password is sent as Base64 of its bytes in the platform default charset, and the
		// DEFAULT flag adds a trailing newline.
		final String ePassword = Base64.encodeToString(password.getBytes(),
				Base64.DEFAULT);
		// 显示进度框
		ProgressDialogUtil.showDialog(this, "正在处理...");

		// A new request queue is created for each submission.
		RequestQueue queue = Volley.newRequestQueue(this);
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						// 截取从第一个大括号开始的JSON内容
						String jsonStr = s.substring(Math.max(0, s.indexOf("{")));
						try {
							JSONObject jsonObject = new JSONObject(jsonStr);
							// getString throws when "send" is missing, which leads to the
							// JSONException branch.
							String send = jsonObject.getString("send");
							// 隐藏进度框
							ProgressDialogUtil.dismissDialog();
							// Each known status gets its own toast; any other value only dismisses
							// the progress dialog.
							if ("yes".equals(send)) {
								Toast.makeText(RegisterAccountActivity.this, "注册成功！",
										Toast.LENGTH_SHORT).show();
								// 将获取的账号由此界面传递到登录界面
								Intent intent = new Intent();
								intent.putExtra("transmit_user_account",
										etRegisterPhoneNumber.getText()
												.toString());
								setResult(RESULT_OK, intent);
								finish();
							} else if ("wrong".equals(send)) {
								Toast.makeText(RegisterAccountActivity.this, "验证码错误！",
										Toast.LENGTH_SHORT).show();
							} else if ("over".equals(send)) {
								Toast.makeText(RegisterAccountActivity.this, "验证码已过期！",
										Toast.LENGTH_SHORT).show();
							} else if ("registered".equals(send)) {
								Toast.makeText(RegisterAccountActivity.this, "该手机号码已注册过！",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ProgressDialogUtil.dismissDialog();
							Toast.makeText(RegisterAccountActivity.this, "注册失败！",
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Every network error is shown as a timeout, whatever its cause.
						Log.e("error", volleyError.getMessage(), volleyError);
						// 隐藏进度框
						ProgressDialogUtil.dismissDialog();
						Toast.makeText(RegisterAccountActivity.this, "网络超时！", Toast.LENGTH_SHORT).show();
					}
				}) {
			// 重写getParams()，将提交参数指定为Map
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley form-encodes this map as the POST body, and these keys are the field
				// names the server reads.
				Map<String, String> params = new HashMap<String, String>();
				params.put("code", verificationCode);
				params.put("tel", phoneNumber);
				params.put("pwd", ePassword);
				return params;
			}
		};
		queue.add(stringRequest);
	}

	/**
	 * 判断手机格式是否正确，若正确则获取验证码
	 */
	private void getVerificationCode() {
		// 获取手机号码编辑框的内容
		String phoneNumber = etRegisterPhoneNumber.getText().toString();
		// 判断输入的手机号码是否为空
		if (phoneNumber.length() == 0) {
			ToastUtil.showShortToast(this, "手机号不能为空，请先输入手机号码！！");
		} else {
			// 判断手机号码的格式是否正确
			if (Pattern.matches(
					"^1(3[0-9]|4[57]|5[0-35-9]|7[01678]|8[0-9])\\d{8}$",
					phoneNumber)) {
				getVerificationCode(phoneNumber);
			} else {
				ToastUtil.showShortToast(this, "请输入正确的手机号码！");
			}
		}
	}

	/**
	 * 提交手机号码，获取验证码
	 * 
	 * @param phoneNumber
	 *            手机号码
	 */
	private void getVerificationCode(final String phoneNumber) {
		// 开始倒计时，期间按钮不可用
		TimeCount timeCount = new TimeCount(60000, 1000);
		timeCount.start();

		String url = "http://www.service-host.example/app/forum.php?GeTel";

		RequestQueue queue = Volley.newRequestQueue(this);
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						// 截取从第一个大括号开始的JSON内容
						String jsonStr = s.substring(Math.max(0, s.indexOf("{")));
						try {
							JSONObject jsonObject = new JSONObject(jsonStr);
							// Only a "yes" code is reported; other values and parse errors give no
							// message.
							String code = jsonObject.getString("code");
							if ("yes".equals(code)) {
								Toast.makeText(RegisterAccountActivity.this, "验证码发送成功！",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Log.e("error", volleyError.getMessage(), volleyError);
						Toast.makeText(RegisterAccountActivity.this, "网络超时！", Toast.LENGTH_SHORT)
								.show();
					}
				}) {
			// 重写getParams()，将提交参数指定为Map
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("tel", phoneNumber);
				return params;
			}
		};
		queue.add(stringRequest);
	}

	/**
	 * 设置时间间隔，在时间间隔未结束时，按钮不可点击
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// 计时完毕后, 设置按钮为可用状态
			btnVerificationCode.setEnabled(true);
			btnVerificationCode.setText("获取验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// 防止用户在计时过程中重复点击
			btnVerificationCode.setEnabled(false);
			// Seconds are floored: 59 800 ms left shows 59.
			btnVerificationCode.setText(Html.fromHtml("<font color=\"red\">"
					+ millisUntilFinished / 1000 + "</font> 秒后重新发送"));
		}
	}

}
