/*
 * Shows fifteen image buttons and opens DoctorSecretaryDepartmentActivity for the one tapped.
 * onCreateView only inflates the layout; onActivityCreated then looks up each button and registers
 * the fragment itself as their single click listener. onClick turns the clicked view id into a
 * category id string and a title, stores both in fields, and passes them to the new activity as
 * the extras cat_id and title. The catId and title fields are the only state shared between calls
 * and hold just the last selection.
 */
package com.jalnonia.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.jalnonia.app.R;
import com.jalnonia.app.ui.DoctorSecretaryDepartmentActivity;

public class DoctorSecretaryFragment extends Fragment implements View.OnClickListener{

    private ImageButton ibGuKe;
    private ImageButton ibFengShiMianYi;
    private ImageButton ibShenNeiKe;
    private ImageButton ibMiNiaoWaiKe;
    private ImageButton ibXiaoHua;
    private ImageButton ibXinNei;
    private ImageButton ibXinWai;
    private ImageButton ibShenNei;
    private ImageButton ibShenWai;
    private ImageButton ibHuXi;
    private ImageButton ibNeiFenMi;
    private ImageButton ibXueYeKe;
    private ImageButton ibPuWai;
    private ImageButton ibXiongWai;
    private ImageButton ibFuChanKe;
    /**
     * Written by onClick just before each launch and read right after; they are not saved with the
     * instance state.
     */
    private String catId;
    private String title;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the view comes back unattached and the fragment manager adds
        // it to the container.
        View view = inflater.inflate(R.layout.fragment_doctor_secretary, null);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // getView() is non-null here because onCreateView has already returned, which is why the
        // lookups run in this callback rather than earlier.
        super.onActivityCreated(savedInstanceState);
        initViews();
        // Must follow initViews: setListeners dereferences the fields initViews fills, and calling
        // it first would throw NullPointerException.
        setListeners();
    }

    private void initViews() {
        // Each id must exist in fragment_doctor_secretary, or findViewById returns null and the
        // matching setOnClickListener call fails.
        ibGuKe = (ImageButton) getView().findViewById(R.id.ib_guke);
        ibFengShiMianYi = (ImageButton) getView().findViewById(R.id.ib_fengshimianyi);
        ibShenNeiKe = (ImageButton) getView().findViewById(R.id.ib_shenneike);
        ibMiNiaoWaiKe = (ImageButton) getView().findViewById(R.id.ib_miniaowaike);
        ibXiaoHua = (ImageButton) getView().findViewById(R.id.ib_xiaohua);
        ibXinNei = (ImageButton) getView().findViewById(R.id.ib_xinnei);
        ibXinWai = (ImageButton) getView().findViewById(R.id.ib_xinwai);
        ibShenNei = (ImageButton) getView().findViewById(R.id.ib_shennei);
        ibShenWai = (ImageButton) getView().findViewById(R.id.ib_shenwai);
        ibHuXi = (ImageButton) getView().findViewById(R.id.ib_huxi);
        ibNeiFenMi = (ImageButton) getView().findViewById(R.id.ib_neifenmi);
        ibXueYeKe = (ImageButton) getView().findViewById(R.id.ib_xueyeke);
        ibPuWai = (ImageButton) getView().findViewById(R.id.ib_puwai);
        ibXiongWai = (ImageButton) getView().findViewById(R.id.ib_xiongwai);
        ibFuChanKe = (ImageButton) getView().findViewById(R.id.ib_fuchanke);
    }

    private void setListeners() {
        // One listener serves all fifteen buttons, so onClick tells them apart only by view id.
        ibGuKe.setOnClickListener(this);
        ibFengShiMianYi.setOnClickListener(this);
        ibShenNeiKe.setOnClickListener(this);
        ibMiNiaoWaiKe.setOnClickListener(this);
        ibXiaoHua.setOnClickListener(this);
        ibXinNei.setOnClickListener(this);
        ibXinWai.setOnClickListener(this);
        ibShenNei.setOnClickListener(this);
        ibShenWai.setOnClickListener(this);
        ibHuXi.setOnClickListener(this);
        ibNeiFenMi.setOnClickListener(this);
        ibXueYeKe.setOnClickListener(this);
        ibPuWai.setOnClickListener(this);
        ibXiongWai.setOnClickListener(this);
        ibFuChanKe.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Each of the fifteen registered ids has a case; an id with none leaves catId and title at
        // their previous values, or null before the first match. For example, tapping ib_guke sets
        // catId to "284" and title to 骨科.
        switch (v.getId()) {
            case R.id.ib_guke:
                catId = "284";
                title = "骨科";
                break;
            case R.id.ib_fengshimianyi:
                catId = "286";
                title = "风湿免疫";
                break;
            case R.id.ib_shenneike:
                catId = "290";
                title = "肾内";
                break;
            case R.id.ib_miniaowaike:
                catId = "297";
                title = "泌尿外科";
                break;
            case R.id.ib_xiaohua:
                catId = "289";
                title = "消化";
                break;
            case R.id.ib_xinnei:
                catId = "288";
                title = "心内";
                break;
            case R.id.ib_xinwai:
                catId = "295";
                title = "心外";
                break;
            case R.id.ib_shennei:
                catId = "292";
                title = "神内";
                break;
            case R.id.ib_shenwai:
                catId = "293";
                title = "神外";
                break;
            case R.id.ib_fuchanke:
                catId = "344";
                title = "妇产科";
                break;
            case R.id.ib_huxi:
                catId = "285";
                title = "呼吸";
                break;
            case R.id.ib_neifenmi:
                catId = "287";
                title = "内分泌";
                break;
            case R.id.ib_xueyeke:
                catId = "291";
                title = "血液科";
                break;
            case R.id.ib_puwai:
                catId = "294";
                title = "普外";
                break;
            case R.id.ib_xiongwai:
                catId = "296";
                title = "胸外";
                break;
        }
        // A new activity starts on every tap, even for the same button twice in a row; after
        // ib_guke the extras carry cat_id "284" and title 骨科.
        Intent intent = new Intent(getActivity(), DoctorSecretaryDepartmentActivity.class);
        intent.putExtra("cat_id", catId);
        intent.putExtra("title", title);
        startActivity(intent);
    }
}
