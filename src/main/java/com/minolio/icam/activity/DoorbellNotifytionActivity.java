/*
 * Shows an incoming doorbell call for one device and lets the user answer or reject it. onCreate
 * looks the device up by the "did" extra, reformats the "time" extra, builds the views and
 * schedules a 30-second ring timeout on the handler. Answering, by message 0 or the open button,
 * starts DoorbellPlayActivity. Rejecting, by message 1, the close button or the back key, clears
 * the static DeviceManager.isDoorBellCalling flag and, for doorbell-tagged calls, marks the device
 * busy. Each of these paths sets isFinish and removes the pending timeout message, so the timeout
 * cannot close the screen a second time.
 */
package com.minolio.icam.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.component.MySliderRelativeLayout;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.AlarmNotityListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DoorbellNotifytionActivity extends BaseActivity implements
		AlarmNotityListener, View.OnClickListener {

	private MySliderRelativeLayout slider_layout;
	private TextView title_item, nameItem, timeItem;
	private ImageView closeItem, openItem, ringItem, snap_image_item;

	/**
	 * Holds the raw "time" extra until initDate replaces it with the HH:mm form shown in timeItem.
	 */
	private String time;

	private Date date;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Call kind from the "tag" extra, 0 when absent; only DeviceManager.DOORBELL_TAG makes a
	 * rejection mark the device busy, and the value is forwarded to DoorbellPlayActivity.
	 */
	private int tag;

	private NotificationManager notifyManager;

	/**
	 * Set by every answer and reject path; message 3 checks it, so a timeout that arrives after
	 * the user acted does nothing.
	 */
	public boolean isFinish = false;

	/**
	 * Latest snapshot from callBack_SnapShot, kept here so that message 2 can show it.
	 */
	private Bitmap image;

	private AnimationDrawable animationDrawable;

	private Device device;

	private DeviceManager deviceManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_notifytion_screen);

		notifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		deviceManager = DeviceManager
				.getDeviceManager(getApplicationContext());
		// Registers this screen for snapshot callbacks; onDestroy clears the registration only if
		// no later screen has replaced it.
		deviceManager.setAlarmNotityListener(this);

		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);

		// An unknown device id ends the screen before any view or timeout is set up, so the code
		// after this can assume device is non-null.
		if (device == null) {
			finish();
			return;
		}

		// The intent must carry a "time" extra; without it this line throws.
		time = getIntent().getStringExtra("time").toString();
		tag = getIntent().getIntExtra("tag", 0);

		initDate();
		initView();
		// Unless the call is answered or rejected first, message 3 closes the screen 30 seconds
		// after it opened.
		handler.sendEmptyMessageDelayed(3, 30 * 1000);
	}

	// 0: answer, 1: reject, 2: snapshot received, 3: ring timeout
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				isFinish = true;
				// Drops the pending timeout so it cannot fire against the finished screen.
				handler.removeMessages(3);
				Intent intent = new Intent(DoorbellNotifytionActivity.this,
						DoorbellPlayActivity.class);
				intent.putExtra("tag", tag);
				intent.putExtra("did", device.getDeviceModel().getDevID());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				notifyManager.cancel(1514);
				finish();
			} else if (msg.what == 1) {
				DeviceManager.isDoorBellCalling = false;
				isFinish = true;
				handler.removeMessages(3);
				if (tag == DeviceManager.DOORBELL_TAG) {
					device.setDoorBellBusy();
				}

				notifyManager.cancel(1514);
				finish();
				// When the app was running in the background, the whole task is moved back so the
				// user returns to where they were.
				if (DeviceManager.isBackgroundRunning) {
					moveTaskToBack(true);
				}
			} else if (msg.what == 2) {
				if (image != null) {
					snap_image_item.setImageBitmap(image);
				}
			} else if (msg.what == 3) {
				DeviceManager.isDoorBellCalling = false;
				// The timeout clears the calling flag without marking the device busy; isFinish
				// stops it from repeating a close that was already done.
				if (!isFinish) {
					notifyManager.cancel(1514);
					finish();
					if (DeviceManager.isBackgroundRunning) {
						moveTaskToBack(true);
					}
				}
			}
		};
	};

	/**
	 * Turns the full timestamp into hours and minutes, so a value whose time part is 14:05:33
	 * becomes "14:05"; on a ParseException, time keeps its raw value.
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
		if (device != null && device.getDeviceModel() != null) {
			title_item.setText(device.getDeviceModel().getDevName());
		}

		slider_layout = (MySliderRelativeLayout) findViewById(R.id.door_slider_layout);
		// The slider gets the handler, through which it can post the answer and reject codes
		// handled above.
		slider_layout.setMainHandler(handler);

		snap_image_item = (ImageView) findViewById(R.id.snap_image_item);

		if (device.getBitmap() != null) {
			snap_image_item.setImageBitmap(device.getBitmap());
		}

		nameItem = (TextView) findViewById(R.id.name_item);
		timeItem = (TextView) findViewById(R.id.time_item);
		nameItem.setText(device.getDeviceModel().getDevName());
		timeItem.setText(time);
		closeItem = (ImageView) findViewById(R.id.close_doorbell_item);
		openItem = (ImageView) findViewById(R.id.open_doorbell_item);
		ringItem = (ImageView) findViewById(R.id.door_slider_icon);
		startAnimation();

		closeItem.setOnClickListener(this);
		openItem.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this device's entry from the shared doorbell alarm map, keyed by device id.
		if (device != null && DeviceManager.doorBellAlarmMap != null && device.getDeviceModel() != null)
			DeviceManager.doorBellAlarmMap.remove(device.getDeviceModel().getDevID());
		// A screen opened over this one has already registered itself.
		if (deviceManager.getAlarmNotityListener() == this) {
			deviceManager.setAlarmNotityListener(null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts like reject and returns true, so the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isFinish = true;
			handler.removeMessages(3);
			if (tag == DeviceManager.DOORBELL_TAG) {
				device.setDoorBellBusy();
			}
			vibrate();
			notifyManager.cancel(1514);
			finish();
			DeviceManager.isDoorBellCalling = false;
			if (DeviceManager.isBackgroundRunning) {
				moveTaskToBack(true);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Same steps as message 0, plus a 200 ms vibration.
		case R.id.open_doorbell_item:
			isFinish = true;
			handler.removeMessages(3);
			Intent intent = new Intent(DoorbellNotifytionActivity.this,
					DoorbellPlayActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("tag", tag);
			startActivity(intent);
			notifyManager.cancel(1514);
			vibrate();
			finish();
			break;
		case R.id.close_doorbell_item:
			DeviceManager.isDoorBellCalling = false;
			isFinish = true;
			handler.removeMessages(3);
			if (tag == DeviceManager.DOORBELL_TAG) {
				device.setDoorBellBusy();
			}
			vibrate();
			notifyManager.cancel(1514);
			finish();
			if (DeviceManager.isBackgroundRunning) {
				moveTaskToBack(true);
			}
			break;
		default:
			break;
		}
	}

	private void startAnimation() {
		ringItem.setImageResource(R.drawable.ring_anim);
		animationDrawable = (AnimationDrawable) ringItem.getDrawable();
		animationDrawable.start();
	}

	@Override
	public void callBack_SnapShot(Bitmap bitmap) {
		// The view is not touched here; message 2 updates it on the handler's thread.
		image = bitmap;
		handler.sendEmptyMessage(2);
	}

	private void vibrate() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}
}
