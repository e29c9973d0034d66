/*
 * Shows a full-screen incoming doorbell call over the lock screen for the device whose id arrives
 * in the intent, with the device name, the ring time and the latest snapshot. A main-thread
 * Handler drives the outcome by message code: 0 answers, 1 hangs up, 2 redraws the snapshot, 3 is
 * the no-answer timeout scheduled in onCreate, and 4 later clears the calling flag. The slider
 * layout is given this Handler, while the buttons and the back key run the same answer or hang-up
 * steps directly. Answering, hanging up and the back key remove the pending timeout; every path
 * that leaves the screen cancels notification 1514 and calls finish. The static DeviceManager
 * fields isDoorBellCalling, isBackgroundRunning and doorBellAlarmMap are shared with the rest of
 * the app.
 */
package com.minolio.icam.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.component.MySliderRelativeLayout1;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.AlarmNotityListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DoorbellNotifytionActivity2 extends BaseActivity implements AlarmNotityListener, View.OnClickListener {

	private ImageView snap_image_item;
	private Device device;
	private ImageView closeItem;
	private ImageView openItem;
	private Date date;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private String time;
	public boolean isFinish = false;
	private Bitmap image;
	private DeviceManager deviceManager;
	private AnimationDrawable animationDrawable;
	private AnimationDrawable leftAnimationDrawable, rightAnimationDrawable;
	private ImageView leftItem, rightItem;
	private ImageView ringItem;
	private MySliderRelativeLayout1 slider_layout;
	private TextView title_item;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 接听
			if (msg.what == 0) {
				isFinish = true;
				// Drop the pending no-answer timeout so it cannot mark the device busy after the
				// call has been answered.
				DoorbellNotifytionActivity2.this.handler.removeMessages(3);
				Intent intent = new Intent(DoorbellNotifytionActivity2.this, DoorbellPlayActivity2.class);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// 清除自定义通知栏
				notifyManager.cancel(1514);
				finish();
			}
			// 关闭
			else if (msg.what == 1) {
				DeviceManager.isDoorBellCalling = false;
				isFinish = true;
				DoorbellNotifytionActivity2.this.handler.removeMessages(3);
				// Only calls whose tag equals DOORBELL_TAG mark the device busy when rejected.
				if (tag == DeviceManager.DOORBELL_TAG) {
					device.setDoorBellBusy();
				}
				// 清除自定义通知栏
				notifyManager.cancel(1514);
				finish();
				// When the app is flagged as running in the background, the whole task is pushed
				// back after finishing.
				if (DeviceManager.isBackgroundRunning) {
					DoorbellNotifytionActivity2.this.moveTaskToBack(true);
				}

			}
			// 设置截图
			else if (msg.what == 2) {
				// Redraws only after a snapshot callback has stored a bitmap; the drawable itself
				// is built from the device's current bitmap.
				if (image != null) {
					Drawable bd = new BitmapDrawable(getResources(), device.getBitmap());
					snap_image_item.setBackgroundDrawable(bd);
				}
			}
			// 无人接听
			else if (msg.what == 3) {
				device.setDoorBellBusy();
				// 清除自定义通知栏
				notifyManager.cancel(1514);
				finish();
				// Holds the calling flag until 30 s after the ring started: with a ring length of
				// 20 s, sec is 10 and message 4 arrives 10 s later; with 30 s or more the delay is
				// 0.
				int sec = 0;
				if (len < 30) {
					sec = 30 - len;
				}
				handler.sendEmptyMessageDelayed(4, sec * 1000);
				if (DeviceManager.isBackgroundRunning) {
					DoorbellNotifytionActivity2.this.moveTaskToBack(true);
				}
			} else if (msg.what == 4) {
				// Clears the flag after the hold time, even though the screen has already
				// finished.
				DeviceManager.isDoorBellCalling = false;
			}

		}
	};
	private NotificationManager notifyManager;
	private int tag;
	private int len;
	private SharedPreferences share;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These flags show the window above the keyguard, turn the screen on and keep it lit while
		// ringing.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.doorbell_notifytion_screen1);
		notifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setAlarmNotityListener(this);
		// Multi-process mode rereads preferences that another process may have written.
		share = getSharedPreferences("AlarmBellSet", MODE_MULTI_PROCESS);
		// A missing tag reads as 0.
		tag = getIntent().getIntExtra("tag", 0);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		if (device != null) {
			// The time extra is expected in the yyyy-MM-dd HH:mm:ss pattern that initDate parses.
			time = getIntent().getStringExtra("time").toString();
			initDate();
			initView();
			// Ring length in seconds, 30 by default, so by default message 3 fires after 30000 ms.
			len = share.getInt("alarm_bell_len", 30);
			handler.sendEmptyMessageDelayed(3, len * 1000);
		} else {
			// An unknown device id closes the screen before any view or timeout is set up.
			finish();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		wakeUpAndUnlock(this);
	}

	/**
	 * Cuts the time to hours and minutes, so a value ending in 14:05:33 shows as 14:05; on a parse
	 * error time keeps the full string.
	 */
	private void initDate() {
		try {
			date = format.parse(time);
			time = timeFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	private void initView() {
		title_item = (TextView) findViewById(R.id.title_item);
		title_item.setText(device.getDeviceModel().getDevName());
		((TextView) findViewById(R.id.time_item)).setText(time);
		slider_layout = (MySliderRelativeLayout1) findViewById(R.id.door_slider_layout);
		// Lets the slider post its messages to this activity's Handler.
		slider_layout.setMainHandler(handler);

		snap_image_item = (ImageView) findViewById(R.id.snap_image_item);
		if (device.getBitmap() != null) {
			Drawable bd = new BitmapDrawable(getResources(), device.getBitmap());
			snap_image_item.setBackgroundDrawable(bd);
		}
		closeItem = (ImageView) findViewById(R.id.close_doorbell_item);
		openItem = (ImageView) findViewById(R.id.open_doorbell_item);
		ringItem = (ImageView) findViewById(R.id.door_slider_icon);
		// Each animation starter needs its ImageView looked up first.
		startAnimation();
		leftItem = (ImageView) findViewById(R.id.left_item);
		rightItem = (ImageView) findViewById(R.id.right_item);
		startLeftAnimation();
		startRightAnimation();
		closeItem.setOnClickListener(this);
		openItem.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this device's entry from the shared alarm map, keyed by its device id.
		if (device != null) {
			if (DeviceManager.doorBellAlarmMap != null) {
				if (device.getDeviceModel() != null) {
					DeviceManager.doorBellAlarmMap.remove(device.getDeviceModel().getDevID());
				}
			}
		}
		// A screen opened over this one has already registered itself.
		if (deviceManager.getAlarmNotityListener() == this) {
			deviceManager.setAlarmNotityListener(null);
		}
	}

	/**
	 * Back acts as a hang-up with vibration and returns true, consuming the key; other keys go to
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isFinish = true;
			handler.removeMessages(3);
			if (tag == DeviceManager.DOORBELL_TAG) {
				device.setDoorBellBusy();
			}
			vibrate();
			// 清除自定义通知栏
			notifyManager.cancel(1514);
			finish();
			if (DeviceManager.isBackgroundRunning) {
				DoorbellNotifytionActivity2.this.moveTaskToBack(true);
			}
			DeviceManager.isDoorBellCalling = false;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 接听
		case R.id.open_doorbell_item:
			// Unlike hang-up, answering leaves isDoorBellCalling unchanged.
			isFinish = true;
			handler.removeMessages(3);
			Intent intent = new Intent(this, DoorbellPlayActivity2.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// 清除自定义通知栏
			notifyManager.cancel(1514);
			vibrate();
			finish();
			break;
		// 挂断
		case R.id.close_doorbell_item:
			DeviceManager.isDoorBellCalling = false;
			isFinish = true;
			// 挂断时，如果处于无人接听，就去掉延迟线程
			handler.removeMessages(3);
			if (tag == DeviceManager.DOORBELL_TAG) {
				device.setDoorBellBusy();
			}
			vibrate();
			// 清除自定义通知栏
			notifyManager.cancel(1514);
			finish();
			DeviceManager.isDoorBellCalling = false;
			if (DeviceManager.isBackgroundRunning) {
				DoorbellNotifytionActivity2.this.moveTaskToBack(true);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * The ring drawable must be an animation list for this cast to succeed.
	 */
	private void startAnimation() {
		ringItem.setImageResource(R.drawable.ring_alarm_anim);
		animationDrawable = (AnimationDrawable) ringItem.getDrawable();
		animationDrawable.start();
	}

	private void startLeftAnimation() {
		leftItem.setImageResource(R.drawable.left_anim);
		leftAnimationDrawable = (AnimationDrawable) leftItem.getDrawable();
		leftAnimationDrawable.start();
	}

	private void startRightAnimation() {
		rightItem.setImageResource(R.drawable.right_anim);
		rightAnimationDrawable = (AnimationDrawable) rightItem.getDrawable();
		rightAnimationDrawable.start();
	}

	/**
	 * Stores the bitmap and posts message 2 so the view update runs on the Handler's thread.
	 */
	public void callBack_SnapShot(Bitmap bitmap) {
		image = bitmap;
		handler.sendEmptyMessage(2);
	}

	// 震动设置
	private void vibrate() {
		// A single 200 ms pulse confirms the button or key press.
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}

}
