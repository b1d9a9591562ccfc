/*
 * Shows a certification-status screen whose content depends on the "state" intent extra, swapping
 * fragments inside fl_status_verification. initShow adds and hides the fragments for that state,
 * and onResume then finds the upload and retry buttons those fragments inflated and routes them to
 * onClick. A crop callback stores the photo as Base64 JPEG in doctorimg, and submit() combines it
 * with the VerificationInfo handed in through setVerificationInfo. It posts the form fields
 * through one lazily created Volley queue, and on success swaps the license fragment for the
 * success fragment and updates the step indicators.
 */
package com.jalnonia.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.View;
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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jalnonia.app.R;
import com.jalnonia.app.fragment.VerificationBaseInfoFragment;
import com.jalnonia.app.fragment.VerificationFailFragment;
import com.jalnonia.app.fragment.VerificationLicenseFragment;
import com.jalnonia.app.fragment.VerificationSuccessFragment;
import com.jalnonia.app.utils.FragmentUtil;
import com.jalnonia.app.view.UpLoadImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
设计思路：
      * 1.认证状态为未认证、审核未通过时,需要在多个布局间切换:
      * 		a.VerificationBaseInfoFragment  基本信息布局
      * 		b.VerificationFailFragment   审核未通过所对应的布局
      * 		c.VerificationLicenseFragment  资质信息上传布局
      * 	    d.VerificationSuccessFragment  认证状态为审核中所对应的布局
      *    所以本Activity中所包裹的Fragment我们选择FragmentTransaction进行管理
      *    
      * 2.认证状态为审核中时,只需要显示VerificationSuccessFragment即可
      * 		
      */
public class StatusVerificationActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Each fragment field stays null unless initShow or reFillout created it for the current
	 * state; onResume relies on those null checks to know which fragment views exist.
	 */
	private VerificationBaseInfoFragment baseInfoFragment;
	private VerificationSuccessFragment successFragment;
	private VerificationLicenseFragment licenseFragment;
	private VerificationFailFragment failFragment;
	private ImageButton ibStatusVerificationBack;
	/**
	 * Arrows, step icons and the two step labels below form the progress indicator, which
	 * initShow, reFillout and a successful submit recolour together.
	 */
	private ImageView ivStatusJiantouSecond,  ivStatusSubmitState,  ivStatusJiantouFirst,  ivStatusLicenseState;
	private TextView tvStatusVerificationTjsh,  tvStatusVerificationZzxx;
	
	/////VerificationLicenseFragment的部分控件/////////////////////
	private UpLoadImageView ivVerificationLicense;//上传执照
	private Button btnLicenseSubmit;
	/**
	 * Base64 JPEG of the cropped license photo, set only by the crop callback in onResume and sent
	 * as the doctorimg form field; it stays null until a crop happens.
	 */
	private String doctorimg;
	private RequestQueue queue;

	/**
	 * Filled in from outside through setVerificationInfo and read only when the license submit
	 * button is pressed.
	 */
	private VerificationInfo verificationInfo;


	/**
	 * Plain holder for the applicant's text fields; submit() copies them into form parameters,
	 * with job sent as title, profile as description and phone as tel.
	 */
	public static class VerificationInfo{
		private String name;
		private String hospital;
		private String department;
		private String job;
		private String phone;
		private String profile;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		String getHospital() {
			return hospital;
		}

		public void setHospital(String hospital) {
			this.hospital = hospital;
		}

		String getDepartment() {
			return department;
		}

		public void setDepartment(String department) {
			this.department = department;
		}

		String getJob() {
			return job;
		}

		public void setJob(String job) {
			this.job = job;
		}

		String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}
		
		String getProfile() {
			return profile;
		}

		public void setProfile(String profile) {
			this.profile = profile;
		}
	}

	public void setVerificationInfo(VerificationInfo verificationInfo) {
		this.verificationInfo = verificationInfo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentUtil.removeRestored(this);
		setContentView(R.layout.activity_status_verification);

		// initViews must run before initShow, because initShow sets images and colours on the
		// indicator views it finds.
		initViews();
		setListeners();
		initShow();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The queue is null when nothing was ever submitted, so there is nothing to stop.
		if (queue != null) {
			FragmentUtil.stopQueue(queue);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// licenseFragment exists in the not-certified and review-failed states; findViewById only
		// finds its widgets once the fragments added in initShow have created their views, and the
		// listeners are set again on every resume.
		if(licenseFragment !=null){
			ivVerificationLicense = (UpLoadImageView) findViewById(R.id.iv_verification_license);
			btnLicenseSubmit = (Button) findViewById(R.id.btn_license_submit);
			ivVerificationLicense.setAfterCropListener(new UpLoadImageView.AfterCropListener() {
				@Override
				public void afterCrop(Bitmap photo) {
					// Enabling the button here ties submission to a finished crop, so doctorimg is
					// set whenever the button was enabled this way.
					btnLicenseSubmit.setEnabled(true);
					doctorimg = bitmap2Base64(photo);
				}
			});
			btnLicenseSubmit.setOnClickListener(this);
		}
		// failFragment exists only in the review-failed state, so its retry button is wired only
		// then.
		if(failFragment != null){
			Button btnVerificationFailSubmit = (Button) findViewById(R.id.btn_verification_fail_submit);
			btnVerificationFailSubmit.setOnClickListener(this);
		}
	}
	/**
	 * User id from the launching intent; initShow reads it and submit() sends it as the uid field.
	 */
	private String uid;
	private void initViews() {
		ibStatusVerificationBack = (ImageButton) findViewById(R.id.ib_status_verification_back);
		ivStatusJiantouSecond = (ImageView) findViewById(R.id.iv_status_jiantou_second);
		ivStatusSubmitState = (ImageView) findViewById(R.id.iv_status_submit_state);
		tvStatusVerificationTjsh = (TextView) findViewById(R.id.tv_status_verification_tjsh);
		ivStatusJiantouFirst = (ImageView) findViewById(R.id.iv_status_jiantou_first);
		tvStatusVerificationZzxx = (TextView) findViewById(R.id.tv_status_verification_zzxx);
		ivStatusLicenseState = (ImageView) findViewById(R.id.iv_status_license_state);
		
	}

	private void setListeners() {
		ibStatusVerificationBack.setOnClickListener(this);
	}


	private void initShow() {
		// A state matching none of the three values adds no fragment and leaves the indicator as
		// the layout defines it.
		uid = getIntent().getStringExtra("uid");
		String state = getIntent().getStringExtra("state");//按认证状态用Fragment显示布局内容
		if("未认证".equals(state)){
			baseInfoFragment = new VerificationBaseInfoFragment();
			successFragment = new VerificationSuccessFragment();
			licenseFragment = new VerificationLicenseFragment();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			// All three fragments go into the same container in one transaction, with the later
			// two hidden, so a submit can switch views with hide and show instead of recreating
			// fragments.
			transaction.add(R.id.fl_status_verification, baseInfoFragment, "baseInfoFragment");//是需要被管理显示的
			transaction.add(R.id.fl_status_verification, licenseFragment, "licenseFragment");
			transaction.add(R.id.fl_status_verification, successFragment, "successFragment");
			transaction.hide(licenseFragment);
			transaction.hide(successFragment);
			transaction.commit();
		}else if("审核中".equals(state)){//显示successFragment
			successFragment = new VerificationSuccessFragment();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.fl_status_verification, successFragment, "successFragment");
			transaction.commit();
			// Under review means both earlier steps are done, so both arrows, both icons and both
			// labels take the completed images and colour.
			ivStatusJiantouFirst.setImageResource(R.mipmap.shenhejiantoulv);
			ivStatusJiantouSecond.setImageResource(R.mipmap.shenhejiantoulv);
			ivStatusLicenseState.setImageResource(R.mipmap.liuchenglv);
			ivStatusSubmitState.setImageResource(R.mipmap.liuchenglv);
			tvStatusVerificationZzxx.setTextColor(Color.parseColor("#5FA776"));
			tvStatusVerificationTjsh.setTextColor(Color.parseColor("#5FA776"));
		}else if("审核未通过".equals(state)){//显示failFragment
			// The license fragment is added hidden so reFillout and a later submit can reuse it.
			failFragment = new VerificationFailFragment();
			licenseFragment = new VerificationLicenseFragment();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.fl_status_verification, failFragment, "failFragment");
			transaction.add(R.id.fl_status_verification, licenseFragment, "licenseFragment");
			transaction.hide(licenseFragment);
			transaction.commit();
			ivStatusJiantouFirst.setImageResource(R.mipmap.shenhejiantoulv);
			ivStatusJiantouSecond.setImageResource(R.mipmap.shenhejiantoulv);
			ivStatusLicenseState.setImageResource(R.mipmap.liuchenglv);
			ivStatusSubmitState.setImageResource(R.mipmap.liuchenglv);
			tvStatusVerificationZzxx.setTextColor(Color.parseColor("#5FA776"));
			tvStatusVerificationTjsh.setTextColor(Color.parseColor("#5FA776"));
		}
	}

	@Override
	public void onClick(View v) {
		// Ids come from both the activity layout and the fragment layouts; listeners for the
		// fragment buttons are attached in onResume.
		switch (v.getId()) {
			case R.id.ib_status_verification_back:
				finish();
				break;
			case R.id.btn_verification_fail_submit:
				reFillout();
				break;
			case R.id.btn_license_submit:
				submit();
				break;
			default:
				break;
		}

	}
	/**
	 * 提交资质认证
	 */
	private void submit(){
		// Values come from the object last passed to setVerificationInfo.
		String name = verificationInfo.getName();
		String hospital = verificationInfo.getHospital();
		String department = verificationInfo.getDepartment();
		String description = verificationInfo.getProfile();
		String tel = verificationInfo.getPhone();
		String title = verificationInfo.getJob();
		
		submit(uid, name, hospital, department, description, tel, title, doctorimg);
	}
	private void submit(final String uid,final String name,final String hospital,final String department,final String description,final String tel,final String title,final String doctorimg){
		String url = "https://www.clinic-portal.example/app/forum.php?DoctorCertification";
		// One queue serves every submit; onDestroy cancels its requests and stops it.
		if (queue == null) {
			queue = Volley.newRequestQueue(this);
		}
		
		// The dialog is cancelable, but cancelling it does not cancel the request; every callback
		// path below dismisses it.
		final ProgressDialog progressDialog = new ProgressDialog(this,ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在提交...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String string) {
				// 响应中JSON前可能带有其他内容，从第一个'{'开始截取
				int start = string.indexOf("{");
				// For a body such as abc{"code":"yes"}, start is 3 and parsing begins at the
				// brace; with no brace at all the whole text is parsed and a failure lands in the
				// catch below.
				String substring = start >= 0 ? string.substring(start) : string;
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(substring);
					// getString throws when "code" is absent, which the catch handles; any value
					// other than "yes" counts as a rejected submission.
					String code = jsonObject.getString("code");
					if("yes".equals(code)){
						Toast.makeText(StatusVerificationActivity.this, "提交成功！", Toast.LENGTH_SHORT).show();
						ivStatusJiantouSecond.setImageResource(R.mipmap.shenhejiantoulv);
						ivStatusSubmitState.setImageResource(R.mipmap.liuchenglv);
						tvStatusVerificationTjsh.setTextColor(Color.parseColor("#5FA776"));
						FragmentManager fm =getSupportFragmentManager();
						FragmentTransaction transaction = fm.beginTransaction();
						transaction.hide(licenseFragment);
						transaction.show(successFragment);
						// commitAllowingStateLoss lets this commit run even if the response
						// arrives after the activity has saved its state, where commit() would
						// throw.
						transaction.commitAllowingStateLoss();
						progressDialog.dismiss();
					}else{
						Toast.makeText(StatusVerificationActivity.this, "提交失败，请重新提交！", Toast.LENGTH_SHORT).show();
						progressDialog.dismiss();
					}
				} catch (JSONException e) {
					// A response that is not valid JSON only closes the dialog, with no toast.
					e.printStackTrace();
					progressDialog.dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Toast.makeText(StatusVerificationActivity.this, "网络异常，提交失败！", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// StringRequest sends these entries form-encoded in the POST body.
				Map<String, String> map = new HashMap<>();
				map.put("uid", uid);
				map.put("name",name);//VerificationInfo
				map.put("hospital", hospital);
				map.put("department",department);
				map.put("description", description);
				map.put("title", title);
				map.put("tel", tel);
				map.put("doctorimg", doctorimg);//Base64编码的图片
				return map;
			} 
		};
		
		queue.add(stringRequest);
		
	}
	/**
	 * Restarts the flow from the review-failed state: new base-info and success fragments are
	 * added, the fail and existing license fragments hidden, and the indicator returned to its
	 * first-step images and grey text.
	 */
	private void reFillout(){
		baseInfoFragment = new VerificationBaseInfoFragment();
		successFragment = new VerificationSuccessFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.fl_status_verification, baseInfoFragment, "baseInfoFragment");
		transaction.add(R.id.fl_status_verification, successFragment, "successFragment");
		transaction.hide(failFragment);
		transaction.hide(licenseFragment);
		transaction.hide(successFragment);
		transaction.commit();
		ivStatusJiantouFirst.setImageResource(R.mipmap.shenhejiantouhui);
		ivStatusJiantouSecond.setImageResource(R.mipmap.shenhejiantouhui);
		ivStatusLicenseState.setImageResource(R.mipmap.liuchenghui);
		ivStatusSubmitState.setImageResource(R.mipmap.liuchenghui);
		tvStatusVerificationZzxx.setTextColor(Color.parseColor("#757475"));
		tvStatusVerificationTjsh.setTextColor(Color.parseColor("#757475"));
	}
	 
	/**
	 * 将拍照与图库的回调转给上传控件
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are forwarded only after onResume has found the upload view, which happens only
		// while a license fragment exists.
		super.onActivityResult(requestCode, resultCode, data);
		if(ivVerificationLicense !=null){
			ivVerificationLicense.onActivityResult(requestCode, resultCode, data);
		}
		
	}
	
	/**
	 * bitmap转换成base64
	 */
	private String bitmap2Base64(Bitmap bitmap) {
		// An empty string is returned when the bitmap is null or compression throws.
		String result = "";
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				// JPEG at quality 100 keeps the most detail but drops any alpha channel.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				baos.flush();
				baos.close();

				byte[] bitmapBytes = baos.toByteArray();
				// Base64.DEFAULT inserts line breaks into the output, and the text is sent as-is
				// in the doctorimg field.
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// baos is null only when the bitmap was null, so there is nothing to close.
				if (baos != null) {
					baos.close();

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
