/*
 * Supplies only the inflated layout for the submitted, under-review screen. It has no fields,
 * listeners or logic of its own.
 */
package com.jalnonia.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnonia.app.R;

/**
 * 医师认证已提交，审核中
 */
public class VerificationSuccessFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verification_success, container, false);
    }
}
