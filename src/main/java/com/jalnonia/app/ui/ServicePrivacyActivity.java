/*
 * Shows the service agreement and privacy policy, read from the appDeal.txt asset, in a scrollable
 * text view, with a back button that closes the screen.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalnonia.app.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * 服务协议与隐私权政策
 */
public class ServicePrivacyActivity extends Activity {

	private ImageButton ibServiceBack; // 返回按钮
	private TextView tvServicePrivacy; // 协议

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_privacy);
		// 初始化控件，获得实例
		ibServiceBack = (ImageButton) findViewById(R.id.ib_service_back);
		tvServicePrivacy = (TextView) findViewById(R.id.tv_service_privacy);
		// 返回按钮的监听器
		ibServiceBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		initData();
	}

	/**
	 * 从文件中取出数据内容
	 */
	private void initData() {
		try {
			InputStream is = getAssets().open("appDeal.txt");
			// available() is taken as the full asset size and a single read fills the buffer; the
			// bytes are decoded with the platform default charset.
			int size = is.available();
			byte[] buff = new byte[size];
			is.read(buff);
			is.close();
			String string = new String(buff);
			tvServicePrivacy.setText(string);
			// 设置滑动的方法
			tvServicePrivacy.setMovementMethod(ScrollingMovementMethod
					.getInstance());
		} catch (IOException e) {
			// If the asset cannot be opened or read, the error is only printed and the text view
			// keeps its layout text.
			e.printStackTrace();
		}
	}

}
