/*
 * Variant of the doorbell call screen, with side animations, the snapshot drawn as the image's
 * background and a configurable ring length. onCreate reads the ring length in seconds from the
 * "alarm_bell_len" key of the "AlarmBellSet" preferences, default 30, and schedules message 3
 * after that long. Answering opens DoorbellPlayActivity. Rejecting by message 1, the close button
 * or the back key marks a doorbell-tagged device busy and clears DeviceManager.isDoorBellCalling.
 * On timeout the screen marks the device busy and closes, but the calling flag stays set until
 * message 4, so the call counts as active for at least 30 seconds in total.
 */
package com.minolio.icam.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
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

public class DoorbellNotifytionActivity1 extends BaseActivity implements
		AlarmNotityListener, View.OnClickListener {

	private MySliderRelativeLayout1 slider_layout;
	private TextView title_item;
	private ImageView closeItem, openItem, ringItem, snap_image_item;

	private ImageView leftItem, rightItem;

	private String time;

	private Date date;
	private SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	private int tag;

	private NotificationManager notifyManager;

	/**
	 * Opened with MODE_MULTI_PROCESS, so a value written by another process is read when the
	 * screen opens.
	 */
	private SharedPreferences share;

	public boolean isFinish = false;

	private Bitmap image;

	private Device device;

	/**
	 * Ring length in seconds; message 3 also uses it to work out how long the calling flag must
	 * still be held.
	 */
	private int len;

	private DeviceManager deviceManager;

	private AnimationDrawable leftAnimationDrawable;

	private AnimationDrawable rightAnimationDrawable;

	private AnimationDrawable animationDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doorbell_notifytion_screen1);

		notifyManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		deviceManager = DeviceManager
				.getDeviceManager(getApplicationContext());
		// Registered before the device check, so even a screen that finishes at once for an
		// unknown device holds the listener until onDestroy releases it.
		deviceManager.setAlarmNotityListener(this);
		share = getSharedPreferences("AlarmBellSet",
				Context.MODE_MULTI_PROCESS);

		tag = getIntent().getIntExtra("tag", 0);
		String did = getIntent().getStringExtra("did");
		device = deviceManager.getDevice(did);
		// Views, the preference read and the timeout are set up only for a known device; otherwise
		// the screen just finishes.
		if (device != null) {
			time = getIntent().getStringExtra("time").toString();
			initDate();
			initView();

			len = share.getInt("alarm_bell_len", 30);
			// Example: a stored length of 20 makes the screen ring for 20 seconds before message
			// 3.
			handler.sendEmptyMessageDelayed(3, len * 1000);
		} else {
			finish();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including a return from the background, not only on creation.
		wakeUpAndUnlock(this);
	}

	// 0: answer, 1: reject, 2: snapshot received, 3: ring timeout, 4: calling state reset
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				isFinish = true;
				handler.removeMessages(3);
				Intent intent = new Intent(DoorbellNotifytionActivity1.this,
						DoorbellPlayActivity.class);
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
				if (DeviceManager.isBackgroundRunning) {
					moveTaskToBack(true);
				}
			} else if (msg.what == 2) {
				// The delivered image only triggers the redraw; the picture drawn comes from
				// device.getBitmap().
				if (image != null) {
					BitmapDrawable bd = new BitmapDrawable(getResources(),
							device.getBitmap());
					snap_image_item.setBackgroundDrawable(bd);
				}
			} else if (msg.what == 3) {
				// The timeout marks the device busy whatever the tag is, and it does not check
				// isFinish.
				device.setDoorBellBusy();
				notifyManager.cancel(1514);
				finish();
				// keep the calling state until 30 seconds have passed in total
				int timeout = 0;
				// Example: len 20 gives a timeout of 10, so message 4 clears the flag 10 seconds
				// after closing, 30 seconds after opening; len 30 or more gives 0, and the flag
				// clears at once.
				if (len < 30) {
					timeout = 30 - len;
				}
				// The handler stays usable after finish, so message 4 still clears the flag after
				// the screen is gone.
				handler.sendEmptyMessageDelayed(4, timeout * 1000);

				if (DeviceManager.isBackgroundRunning) {
					moveTaskToBack(true);
				}
			} else if (msg.what == 4) {
				DeviceManager.isDoorBellCalling = false;
			}
		};
	};

	private void initDate() {
		try {
			date = format.parse(time);
			time = timeFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the views and relies on device being non-null, which onCreate guarantees before
	 * calling this.
	 */
	private void initView() {
		title_item = (TextView) findViewById(R.id.title_item);
		title_item.setText(device.getDeviceModel().getDevName());
		((TextView) findViewById(R.id.time_item)).setText(time);

		slider_layout = (MySliderRelativeLayout1) findViewById(R.id.door_slider_layout);
		slider_layout.setMainHandler(handler);

		snap_image_item = (ImageView) findViewById(R.id.snap_image_item);

		// The device's stored snapshot is drawn as the view's background, so it shows before any
		// new snapshot arrives.
		if (device.getBitmap() != null) {
			BitmapDrawable bd = new BitmapDrawable(getResources(),
					device.getBitmap());
			snap_image_item.setBackgroundDrawable(bd);
		}

		closeItem = (ImageView) findViewById(R.id.close_doorbell_item);
		openItem = (ImageView) findViewById(R.id.open_doorbell_item);
		ringItem = (ImageView) findViewById(R.id.door_slider_icon);
		startAnimation();

		leftItem = (ImageView) findViewById(R.id.left_item);
		rightItem = (ImageView) findViewById(R.id.right_item);
		// Three frame animations run while the call rings: the slider icon and the two side
		// images.
		startLeftAnimation();
		startRightAnimation();

		closeItem.setOnClickListener(this);
		openItem.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops this device's entry from the shared doorbell alarm map, keyed by device id.
		if (device != null && DeviceManager.doorBellAlarmMap != null && device.getDeviceModel() != null)
			DeviceManager.doorBellAlarmMap.remove(device.getDeviceModel().getDevID());
		// A screen opened over this one has already registered itself.
		if (deviceManager.getAlarmNotityListener() == this) {
			deviceManager.setAlarmNotityListener(null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts as reject, vibrates, and returns true so the system does not also handle the
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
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
			DeviceManager.isDoorBellCalling = false;
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Answering stops the timeout, starts the play screen with the device id and vibrates for
		// 200 ms.
		case R.id.open_doorbell_item:
			isFinish = true;
			handler.removeMessages(3);
			Intent intent = new Intent(DoorbellNotifytionActivity1.this,
					DoorbellPlayActivity.class);
			intent.putExtra("did", device.getDeviceModel().getDevID());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			notifyManager.cancel(1514);
			vibrate();
			finish();
			break;
		case R.id.close_doorbell_item:
			// Reject clears the calling flag and marks a doorbell-tagged device busy before
			// closing.
			DeviceManager.isDoorBellCalling = false;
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
			break;
		default:
			break;
		}
	}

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

	@Override
	public void callBack_SnapShot(Bitmap bitmap) {
		// Stores the bitmap and leaves the view update to message 2 on the handler.
		image = bitmap;
		handler.sendEmptyMessage(2);
	}

	private void vibrate() {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}
}
