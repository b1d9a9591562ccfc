/*
 * Collects six text fields for doctor verification and blocks the step if any of them is blank. It
 * passes the values to the host activity as one VerificationInfo, turns the step indicator green
 * and shows the license fragment in place of this one. onCreateView binds the fields and the next
 * button, and onClick does all checking and navigation. The host must be
 * StatusVerificationActivity and must already hold a fragment tagged licenseFragment in the same
 * fragment manager.
 */
package com.jalnonia.app.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnonia.app.R;
import com.jalnonia.app.ui.StatusVerificationActivity;
import com.jalnonia.app.utils.FilterEmojiUtil;
import com.jalnonia.app.utils.ToastUtil;

/**
 * 医师认证第一步：填写基本信息（姓名、医院、科室、职称、电话、简介），下一步上传执照
 */
public class VerificationBaseInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * The six inputs are bound in onCreateView and read in onClick, so a click can only be handled
     * once the view exists.
     */
    private EditText etName;
    private EditText etHospital;
    private EditText etDepartment;
    private EditText etJob;
    private EditText etPhone;
    private EditText etProfile;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verification_base_info, container, false);
        etName = (EditText) view.findViewById(R.id.et_verification_name);
        etHospital = (EditText) view.findViewById(R.id.et_verification_hospital);
        etDepartment = (EditText) view.findViewById(R.id.et_verification_department);
        etJob = (EditText) view.findViewById(R.id.et_verification_job);
        etPhone = (EditText) view.findViewById(R.id.et_verification_phone);
        etProfile = (EditText) view.findViewById(R.id.et_verification_profile);
        // Every field gets the same emoji filter. setFilters replaces the layout's own filters on
        // that field, and an XML maxLength is one of them.
        for (EditText editText : new EditText[]{etName, etHospital, etDepartment, etJob, etPhone, etProfile}) {
            editText.setFilters(FilterEmojiUtil.getInputFilters());
        }
        view.findViewById(R.id.btn_verification_next).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        String name = etName.getText().toString().trim();
        String hospital = etHospital.getText().toString().trim();
        String department = etDepartment.getText().toString().trim();
        String job = etJob.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String profile = etProfile.getText().toString().trim();
        // The values were trimmed first, so a field holding only spaces counts as empty. One blank
        // field stops the step and saves nothing.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(hospital) || TextUtils.isEmpty(department)
                || TextUtils.isEmpty(job) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(profile)) {
            ToastUtil.showShortToast(getActivity(), "请填写完整的基本信息！");
            return;
        }
        // The host receives the info before any indicator or fragment change, so it already holds
        // the data when the license step is shown.
        StatusVerificationActivity.VerificationInfo info = new StatusVerificationActivity.VerificationInfo();
        info.setName(name);
        info.setHospital(hospital);
        info.setDepartment(department);
        info.setJob(job);
        info.setPhone(phone);
        info.setProfile(profile);
        // The cast throws ClassCastException if any other activity hosts this fragment.
        StatusVerificationActivity activity = (StatusVerificationActivity) getActivity();
        activity.setVerificationInfo(info);

        //第二步（资质信息）变为绿色
        ((ImageView) activity.findViewById(R.id.iv_status_jiantou_first)).setImageResource(R.mipmap.shenhejiantoulv);
        ((ImageView) activity.findViewById(R.id.iv_status_license_state)).setImageResource(R.mipmap.liuchenglv);
        ((TextView) activity.findViewById(R.id.tv_status_verification_zzxx)).setTextColor(Color.parseColor("#5FA776"));

        // Hide and show, rather than replace, keep this fragment and its typed text in the
        // manager. The tag must match the one used when the license fragment was added.
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction()
                .hide(this)
                .show(fm.findFragmentByTag("licenseFragment"))
                .commit();
    }
}
