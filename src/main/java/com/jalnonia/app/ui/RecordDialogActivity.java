/*
 * Runs a press-and-hold recorder dialog. Holding the start button deletes any previous take and
 * records MP3 to one fixed file on external storage, and a 60-second countdown caps each take.
 * Releasing after at least one second reveals the try and OK buttons. Try plays that same file
 * back with MediaPlayer, and OK reads the whole file, Base64-encodes it and returns it as the
 * audio_data extra with RESULT_OK. Recorder, player, timer and animation are fields shared by the
 * touch, click and timer callbacks, so the stop paths rely on timeCount and animationDrawable
 * having been set by an earlier startRecord.
 */
package com.jalnonia.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.czt.mp3recorder.MP3Recorder;
import com.jalnonia.app.R;
import com.jalnonia.app.utils.LogUtil;
import com.jalnonia.app.utils.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 录制音频
 */
public class RecordDialogActivity extends Activity implements
		View.OnTouchListener, View.OnClickListener {

	private ImageView ivRecordDialogVoice; // 录音动画
	private TextView tvRecordDialogTime; // 倒计时时间显示
	private Button btnRecordDialogStart; // 开始按钮
	private Button btnRecordDialogTry; // 试听按钮
	private Button btnRecordDialogCancel; // 取消按钮
	private Button btnRecordDialogOk; // 确定按钮

	/**
	 * One file is reused for every take: startRecord deletes it before recording, and playVoice
	 * and ok both read from it.
	 */
	private String path; // 录音文件保存路径
	private MediaPlayer mediaPlayer; // MediaPlayer，播放录音
	private AnimationDrawable animationDrawable; // 语音动画
	private TimeCount timeCount; // 倒计时
	/**
	 * Set by TimeCount.onFinish when the one-minute cap is hit and cleared on every tick, so an
	 * ACTION_UP after the cap does not stop the take a second time.
	 */
	private boolean isTimeUp; // 是否超时
	private MP3Recorder mp3Recorder; // mp3录音

	/**
	 * Time of ACTION_DOWN, which ACTION_UP compares against to reject takes shorter than 1000 ms.
	 */
	private long downTime;// 按下时间

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_dialog);
		// Stretches the dialog-styled window to full width while its height still wraps the
		// content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/sound.mp3";
		initViews();
		setListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timeCount != null) {
			timeCount.cancel();
		}
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
			mediaPlayer.release();
		}
		// A recording still running when the activity is torn down is stopped here.
		if (mp3Recorder != null) {
			mp3Recorder.stop();
			mp3Recorder = null;
		}
	}

	/**
	 * 初始化各控件
	 */
	private void initViews() {
		ivRecordDialogVoice = (ImageView) findViewById(R.id.iv_record_dialog_voice);
		tvRecordDialogTime = (TextView) findViewById(R.id.tv_record_dialog_time);
		btnRecordDialogStart = (Button) findViewById(R.id.btn_record_dialog_start);
		btnRecordDialogTry = (Button) findViewById(R.id.btn_record_dialog_try);
		btnRecordDialogCancel = (Button) findViewById(R.id.btn_record_dialog_cancel);
		btnRecordDialogOk = (Button) findViewById(R.id.btn_record_dialog_ok);
	}

	/**
	 * 设置监听器
	 */
	private void setListeners() {
		btnRecordDialogStart.setOnTouchListener(this);
		btnRecordDialogCancel.setOnClickListener(this);
		btnRecordDialogTry.setOnClickListener(this);
		btnRecordDialogOk.setOnClickListener(this);
	}

	/**
	 * 事件监听
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_record_dialog_try:
			playVoice();
			break;
		case R.id.btn_record_dialog_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.btn_record_dialog_ok:
			// ok() sets RESULT_OK only when the file exists and encodes to a non-empty string;
			// otherwise finish() runs with the activity's default canceled result.
			ok();
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 事件监听
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (view.getId()) {
		case R.id.btn_record_dialog_start:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Recording starts on press rather than on click, so the start button works as
				// push-to-talk.
				downTime = System.currentTimeMillis();
				startRecord();
				return true;
			case MotionEvent.ACTION_UP:
				long upTime = System.currentTimeMillis();
				// mp3Recorder is null when startRecord failed, and isTimeUp is true when the timer
				// has already stopped the take, so neither case stops twice.
				if ((mp3Recorder != null) && (!isTimeUp)) {
					// 短于1s，取消
					if (upTime - downTime < 1000) {
						stopRecord();
						ToastUtil.showShortToast(this, "录音时间太短！");
					} else {
						stopRecord();
						btnRecordDialogTry.setVisibility(View.VISIBLE);
						btnRecordDialogOk.setVisibility(View.VISIBLE);
					}
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A gesture taken over by a parent or the system stops the take without revealing
				// try/OK.
				stopRecord();
				return true;
			}
		}
		// Every touch is consumed, so no click event is produced for the start button.
		return true;
	}

	/**
	 * 开始录音
	 */
	private void startRecord() {
		try {
			// 判断录音文件是否存在
			File file = new File(path);
			// Only one take is ever kept at path, so the earlier one is discarded before a new
			// recording begins.
			if (file.exists()) {
				// 如果文件存在，删除它
				file.delete();
			}
			// 如果在试听过程中点击了录制(录音前一定会停止播放)
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
				btnRecordDialogTry.setEnabled(true);
				stopVoiceAnimation();
			}
			// 改变开始按钮的背景
			btnRecordDialogStart
					.setBackgroundResource(R.drawable.btn_login_pressed_shape);
			// 尝试试听按钮和确定按钮隐藏(不能乱点哦)
			btnRecordDialogTry.setVisibility(View.INVISIBLE);
			btnRecordDialogOk.setVisibility(View.INVISIBLE);

			// 开始录音
			mp3Recorder = new MP3Recorder(new File(path));
			mp3Recorder.start();
			Handler handler = new Handler();
			// 300 ms after the start, a volume of zero is taken as a blocked microphone, and the
			// dialog's only button finishes the activity. The check is skipped if the take has
			// already ended and nulled mp3Recorder.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mp3Recorder != null) {
						int volume = mp3Recorder.getVolume();
						if (volume == 0) {
							// 音量为0，可能没有录音权限
							new AlertDialog.Builder(RecordDialogActivity.this,
									AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
									.setTitle("权限提示")
									.setCancelable(false)
									.setMessage(
											"麦克风音量为0，可能由于录音权限被禁，该功能无法使用，请打开手机设置->应用程序->E诊断->权限->麦克风，将该权限打开。")
									.setPositiveButton("我知道了",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											}).show();
						}
					}
				}
			}, 300);

			// 60 000 ms total with 1 000 ms ticks: the countdown text updates each second, and
			// onFinish ends the take at one minute.
			timeCount = new TimeCount(60000, 1000);
			timeCount.start();
			// 开始动画
			startVoiceAnimation();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while starting is reported as a denied microphone permission: the
			// recorder is dropped and a non-cancelable dialog closes the activity.
			mp3Recorder.stop();
			mp3Recorder = null;
			// 没有录音权限
			new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setTitle("权限提示")
					.setCancelable(false)
					.setMessage(
							"由于录音权限被禁，该功能无法使用，请打开手机设置->应用程序->E诊断->权限->麦克风，将该权限打开。")
					.setPositiveButton("我知道了",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
			LogUtil.e("startRecord()的抛出的异常！");
		}
	}

	/**
	 * 停止录音
	 */
	private void stopRecord() {
		try {
			// 停止录音
			if (mp3Recorder != null) {
				mp3Recorder.stop();
				// The null recorder is what ACTION_UP and the delayed volume check test to know
				// that no take is running.
				mp3Recorder = null;
			}
			// 停止动画
			stopVoiceAnimation();
			// 改变开始按钮
			btnRecordDialogStart
					.setBackgroundResource(R.drawable.btn_login_normal_shape);
			btnRecordDialogStart.setText("重新录制");
			// 停止计时
			timeCount.cancel();
			// 隐藏时间显示
			tvRecordDialogTime.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			// A failure while stopping is also shown as a permission problem, and confirming it
			// closes the activity.
			e.printStackTrace();
			// 没有录音权限
			new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setTitle("权限提示")
					.setCancelable(false)
					.setMessage(
							"由于录音权限被禁，该功能无法使用，请打开手机设置->应用程序->E诊断->权限->麦克风，将该权限打开。")
					.setPositiveButton("我知道了",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
			LogUtil.e("stopRecord()的抛出的异常！");
		}

	}

	/**
	 * 开始动画
	 */
	private void startVoiceAnimation() {
		// 显示动画控件
		ivRecordDialogVoice.setVisibility(View.VISIBLE);
		ivRecordDialogVoice.setImageResource(R.drawable.voice_animation);
		// Kept in a field so stopVoiceAnimation stops the same frame animation that recording or
		// playback started.
		animationDrawable = (AnimationDrawable) ivRecordDialogVoice
				.getDrawable();
		animationDrawable.start();
	}

	/**
	 * 停止动画
	 */
	private void stopVoiceAnimation() {
		ivRecordDialogVoice.setVisibility(View.INVISIBLE);
		// Needs startVoiceAnimation to have run at least once, since animationDrawable is only
		// assigned there.
		animationDrawable.stop();
	}

	/**
	 * 播放录音内容
	 */
	private void playVoice() {
		try {
			// One player is reused across previews; reset returns it to idle so the data source
			// can be set again each time.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			// prepare is synchronous, so the file is fully opened before start; a missing file
			// throws, and the exception is only printed.
			mediaPlayer.prepare();
			mediaPlayer.start();
			// 开始动画
			startVoiceAnimation();
			// 如果播放，设置试听按钮不可用
			btnRecordDialogTry.setEnabled(false);
			// 设置监听器
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							// 播放完之后，试听按钮可用
							btnRecordDialogTry.setEnabled(true);
							// 停止动画
							stopVoiceAnimation();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 点击确定时，将音频资料保存下来
	 */
	private void ok() {
		// 把音频文件转换为base64
		File file = new File(path);
		if (file.exists()) {
			String audio_data = mp3ToBase64(file);
			// The empty string is mp3ToBase64's failure value, so only a successful read sets a
			// result.
			if (audio_data != null && !"".equals(audio_data)) {
				// 把音频文件转Base64字符串返回当前界面
				Intent intent = new Intent();
				intent.putExtra("audio_data", audio_data);
				setResult(Activity.RESULT_OK, intent);
			}
		}
	}

	/**
	 * 把MP3转换成Base64
	 * 
	 * @param mp3
	 *            音频文件
	 * @return Base64字符串，失败时为空串
	 */
	private String mp3ToBase64(File mp3) {
		String base64 = "";
		try {
			if (mp3 != null) {
				FileInputStream fis = new FileInputStream(mp3);
				// 创建一个文件大小的字节数组。
				byte[] bytes = new byte[(int) mp3.length()];
				// 读取内容到数组中。
				fis.read(bytes);
				// 关闭输入流
				fis.close();
				// base64编码
				base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Read errors return the same empty string that ok() treats as failure.
			return "";
		}
		return base64;
	}

	/**
	 * 计时
	 */
	private class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Skipped when the activity is already closing, so no views are updated after finish.
			if (!isFinishing()) {
				stopRecord();
				// Set after stopRecord so the ACTION_UP that follows skips its own stop. A full
				// minute counts as a valid take, so try/OK are shown.
				isTimeUp = true;
				tvRecordDialogTime.setVisibility(View.INVISIBLE);
				// 与正常停止录音一样，可以试听和确定
				btnRecordDialogTry.setVisibility(View.VISIBLE);
				btnRecordDialogOk.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Cleared on each tick, so a new countdown starts with the flag false.
			isTimeUp = false;
			tvRecordDialogTime.setVisibility(View.VISIBLE);
			// Integer division floors the value: 59 500 ms left shows 59 seconds.
			tvRecordDialogTime.setText("剩余时间：" + millisUntilFinished / 1000
					+ "秒");
		}
	}

}
