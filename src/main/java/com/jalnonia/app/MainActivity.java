/*
 * Hosts five tab fragments in one container, switching tabs by hiding and showing them, and
 * forwards a launch from a browser link or a tapped push notification to the matching screen.
 * onCreate removes restored fragments, builds the views and fragments, adds all five with only
 * home shown, checks the launch intent, then registers a receiver that may show a red dot on the
 * personal-center tab. A static flag, set in onResume and cleared in onPause, tells MyReceiver
 * whether this screen is in the foreground. The back key must be pressed twice within two seconds
 * to finish.
 */
package com.jalnonia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.jalnonia.app.fragment.DoctorSecretaryFragment;
import com.jalnonia.app.fragment.HomeFragment;
import com.jalnonia.app.fragment.MedicineCommunityFragment;
import com.jalnonia.app.fragment.MedicineImageFragment;
import com.jalnonia.app.fragment.PersonalCenterFragment;
import com.jalnonia.app.ui.NotificationActivity;
import com.jalnonia.app.ui.PostDetailsActivity;
import com.jalnonia.app.ui.ShowIllnessItemActivity;
import com.jalnonia.app.ui.ShowSecretaryDetailsActivity;
import com.jalnonia.app.utils.Consts;
import com.jalnonia.app.utils.FragmentUtil;
import com.jalnonia.app.utils.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener, Consts{
	private RadioGroup rgJalnoNia;
	/**
	 * True for 2000 ms after a first back press; a second press in that window finishes the
	 * activity.
	 */
	private boolean isExit;
	private MedicineImageFragment medicineImageFragment;
	private DoctorSecretaryFragment doctorSecretaryFragment;
	private HomeFragment homeFragment;
	private MedicineCommunityFragment medicineCommunityFragment;
	private PersonalCenterFragment personalCenterFragment;
    private ImageView ivMainRedPoint;
    /**
     * Static so MyReceiver can read it without a reference to this activity.
     */
    public static boolean isMainActivityRunning;
    private BroadcastReceiver receiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the new fragments are added so restored copies do not stack up with them in
		// the same container.
		FragmentUtil.removeRestored(this);
		setContentView(R.layout.activity_main);
		// Must run before initShow, which adds the fragment instances created here.
		initViews();
		initShow();
		setListeners();
        /**
         * 接收浏览器传过来的intent
         */
        startActivityFromBrowser();
        // Both launch checks read the same intent independently, so each may start its own screen.
        startActivityFromNotice();
        receiver = new InnerReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jalnonia.action.HOME_GET_DATA_SUCCESS");
        // Registered without a handler, so onReceive runs on the main thread and may touch the red
        // dot view directly.
        registerReceiver(receiver,intentFilter);
        // Logged only; e.g. 268,435,456 bytes gives 256 MB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory()/1024/1024);
        LogUtil.e("该ROM为每个应用程序分配的最大内存：",maxMemory+"MB");
	}
    @Override
    protected void onResume() {
        super.onResume();
        isMainActivityRunning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isMainActivityRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Leaves homeFragment as the only visible fragment at start.
     */
    private void initShow() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.fl_main,medicineImageFragment);
		transaction.add(R.id.fl_main,doctorSecretaryFragment);
		transaction.add(R.id.fl_main,homeFragment);
		transaction.add(R.id.fl_main,medicineCommunityFragment);
		transaction.add(R.id.fl_main, personalCenterFragment);
		transaction.hide(medicineImageFragment);
		transaction.hide(doctorSecretaryFragment);
		transaction.hide(medicineCommunityFragment);
		transaction.hide(personalCenterFragment);
		transaction.commit();
	}


	/**
	 * Fragments are created fresh on every onCreate; the set that the system restores after a
	 * configuration change is removed first.
	 */
	private void initViews() {
		rgJalnoNia = (RadioGroup) findViewById(R.id.rg_jalnonia);
		medicineImageFragment = new MedicineImageFragment();
		doctorSecretaryFragment = new DoctorSecretaryFragment();
		homeFragment = new HomeFragment();
		medicineCommunityFragment = new MedicineCommunityFragment();
		personalCenterFragment = new PersonalCenterFragment();
       ivMainRedPoint = (ImageView) findViewById(R.id.iv_main_red_point);
        }

	private void setListeners() {
		rgJalnoNia.setOnCheckedChangeListener(this);
	}

	/**
	 * 跳转到通知的activity
	 *
	 */
	private void startActivityFromNotice() {
		// Any non-empty notification extra, such as the one MyReceiver sets, opens the
		// notification screen; a null or empty extra does nothing.
		Intent intent = getIntent();
		String extras = intent.getStringExtra("notification");
		if (extras != null && !"".equals(extras)) {
			Intent intent1 = new Intent(this, NotificationActivity.class);
			startActivity(intent1);
		}
	}
/**
	 * 显示浏览器传过来的页面
	 */
	private void startActivityFromBrowser() {
		Intent intent = getIntent();
		String action = intent.getAction();
		// Only ACTION_VIEW with data is handled; topic_id wins over image_id, which wins over
		// secre_id, so a link with both topic_id and image_id opens only the post details, and a
		// link with none of the three starts nothing.
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			if (uri != null) {
				String topicId = uri.getQueryParameter("topic_id");
				String imageId = uri.getQueryParameter("image_id");
				String secreId = uri.getQueryParameter("secre_id");
				if (topicId != null) {
					Intent intent1 = new Intent(this, PostDetailsActivity.class);
					intent1.putExtra("forum_id", topicId);
					startActivity(intent1);
				}else if(imageId != null){
					Intent intent1 = new Intent(this, ShowIllnessItemActivity.class);
					intent1.putExtra("id", imageId);
					startActivity(intent1);
				}else if(secreId != null){
					Intent intent1 = new Intent(this, ShowSecretaryDetailsActivity.class);
					intent1.putExtra("info_id", secreId);
					startActivity(intent1);
				}
			}

		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each tab case shows one fragment and hides the other four; an unknown id commits an
		// empty transaction and keeps the current tab.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		switch (checkedId) {
		case R.id.rb_medicine_image:
			transaction.show(medicineImageFragment);
			transaction.hide(doctorSecretaryFragment);
			transaction.hide(homeFragment);
			transaction.hide(medicineCommunityFragment);
			transaction.hide(personalCenterFragment);
			break;
		case R.id.rb_doctor_secretary:
			transaction.hide(medicineImageFragment);
			transaction.show(doctorSecretaryFragment);
			transaction.hide(homeFragment);
			transaction.hide(medicineCommunityFragment);
			transaction.hide(personalCenterFragment);
			break;
		case R.id.rb_main:
			transaction.hide(medicineImageFragment);
			transaction.hide(doctorSecretaryFragment);
			transaction.show(homeFragment);
			transaction.hide(medicineCommunityFragment);
			transaction.hide(personalCenterFragment);
			break;
		case R.id.rb_medicine_community:
			transaction.hide(medicineImageFragment);
			transaction.hide(doctorSecretaryFragment);
			transaction.hide(homeFragment);
			transaction.show(medicineCommunityFragment);
			transaction.hide(personalCenterFragment);
			break;

		case R.id.rb_personal_center:
			// Dismissing the dot here is final, since InnerReceiver will not show it again once
			// the review key is stored.
			if (ivMainRedPoint.getVisibility() == View.VISIBLE) {
				ivMainRedPoint.setVisibility(View.GONE);
			}
			transaction.hide(medicineImageFragment);
			transaction.hide(doctorSecretaryFragment);
			transaction.hide(homeFragment);
			transaction.hide(medicineCommunityFragment);
			transaction.show(personalCenterFragment);
			break;
		default:
			break;
		}
		transaction.commit();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, so no key event is reported as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		}
		return false;
	}

	
	/**
	 * 执行退出
	 */
	private void exit() {
		// The flag resets after 2000 ms on the Timer's own thread; e.g. presses at 0 and 1500 ms
		// exit, while presses at 0 and 2500 ms only show the toast twice.
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		}else{
			finish();
		}
	}
    /**
     * Shows the red dot at most once until review_state is cleared: only when review is "2" and
     * the review key is absent, after which the key is written and later broadcasts skip the
     * branch.
     */
    private class InnerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("jalnonia.action.HOME_GET_DATA_SUCCESS".equals(action)) {
                String review = intent.getStringExtra("review");
                SharedPreferences sReview = getSharedPreferences("review_state", MODE_PRIVATE);
                if (!sReview.contains("review")) {
                    if ("2".equals(review)) {
                        ivMainRedPoint.setVisibility(View.VISIBLE);
                        SharedPreferences.Editor editor = getSharedPreferences("review_state", MODE_PRIVATE).edit();
                        editor.putString("review", "2");
                        // apply() writes to disk in the background but updates the in-memory
                        // preferences at once, so the next broadcast already sees the key.
                        editor.apply();
                    }
                }
            }
        }
    }
}
