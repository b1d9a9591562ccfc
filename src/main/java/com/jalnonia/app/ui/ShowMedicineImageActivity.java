/*
 * Hosts two image tabs in one container. Both fragments are added once at creation with the
 * illness tab hidden, and the radio group switches which one is visible. Hiding instead of
 * replacing keeps each fragment's view and loaded content while the other tab is shown. The title
 * comes from the Intent's title extra.
 */
package com.jalnonia.app.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalnonia.app.R;
import com.jalnonia.app.fragment.ShowMedicineImageIllnessFragment;
import com.jalnonia.app.fragment.ShowMedicineImageNormalFragment;

/**
 * 某一部位的医学图片：正常图片与病症两个标签页，两个Fragment从本界面的Intent读取参数
 */
public class ShowMedicineImageActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

    private ShowMedicineImageNormalFragment normalFragment;
    private ShowMedicineImageIllnessFragment illnessFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_medicine_image);
        ((TextView) findViewById(R.id.tv_show_medicine_image_title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.ib_show_medicine_image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((RadioGroup) findViewById(R.id.rg_show_medicine_image_tab)).setOnCheckedChangeListener(this);

        // Both instances are kept in fields because onCheckedChanged hides and shows these exact
        // objects.
        normalFragment = new ShowMedicineImageNormalFragment();
        illnessFragment = new ShowMedicineImageIllnessFragment();
        // Both adds and the hide go in one transaction, so only the normal tab is visible at
        // first.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_show_medicine_image, normalFragment)
                .add(R.id.fl_show_medicine_image, illnessFragment)
                .hide(illnessFragment)
                .commit();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Only the illness button selects that tab. Any other id, including -1 after a cleared
        // check, shows the normal tab.
        if (checkedId == R.id.rb_show_medicine_image_illness) {
            transaction.hide(normalFragment).show(illnessFragment);
        } else {
            transaction.hide(illnessFragment).show(normalFragment);
        }
        transaction.commit();
    }
}
