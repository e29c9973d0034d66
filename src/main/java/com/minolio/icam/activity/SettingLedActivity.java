/*
 * Edits one device's LED mode through the camera parameters. onCreate makes this screen the
 * manager's play listener and reads the parameters. Each answer lands in cameraGetParamsResult,
 * which either shows the value (what 0) or, while a save waits, compares it with the saved value
 * and reports what 2. Save writes the parameter and at once reads it back, with a 5 s failure
 * message queued in case no answer comes.
 */
package com.minolio.icam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RadioGroup;

import com.minolio.icam.R;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.PlayListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LED设置: the LED is camera parameter 14 (0 off, 1 on, 2 automatic), read from the camera
 * parameters (8229, answered through PlayListener.cameraGetParamsResult) and set with
 * Device.setCameraParam. The SDK answers no result for a camera parameter set, so the save reads
 * 8229 back: the value taken counts as result 1, another value or no answer in 5 s as failure.
 */
public class SettingLedActivity extends BaseActivity implements PlayListener {

	/** The camera parameter number of the LED. */
	private static final int PARAM_LED = 14;
	/**
	 * Indexed by LED value, so RADIOS[led] is the button to check and the index found on save is
	 * the value to send.
	 */
	private static final int[] RADIOS = { R.id.led_radio_off, R.id.led_radio_on, R.id.led_radio_auto };

	private DeviceManager deviceManager;
	private Device device;
	private RadioGroup ledGroup;
	/**
	 * -1 until the device answers; the handler checks only values 0 to 2.
	 */
	private int led = -1;
	/** The value being saved, -1 while no save waits for its read-back. */
	private volatile int saving = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_led_screen);
		initHeaderView();
		setTitleText(getStringText(R.string.settings3_row_led));
		setBackText(getStringText(R.string.back));
		ledGroup = (RadioGroup) findViewById(R.id.led_group);
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setPlayListener(this);
		device = deviceManager.getDevice(did);
		showProgressDialog(getStringText(R.string.settings3_loading));
		device.getCameraParam();
		// No answer within 5 s: what 1 only hides the progress dialog.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void function() {
		// -1 when no button is checked; it matches no entry, so nothing is sent.
		int checked = ledGroup.getCheckedRadioButtonId();
		for (int i = 0; i < RADIOS.length; i++) {
			if (RADIOS[i] == checked) {
				saving = i;
				// The failure message is queued before the requests, so a quick answer can still
				// remove it.
				freshHandler.sendMessageDelayed(freshHandler.obtainMessage(2, 0, 0), 5000);
				device.setCameraParam(PARAM_LED, i);
				// This read-back's answer decides success.
				device.getCameraParam();
			}
		}
	}

	@Override
	public void cameraGetParamsResult(long userid, String json) {
		if (userid == device.getUserid()) {
			try {
				// Parameters are keyed by their number as text, so the LED is under "14".
				led = new JSONObject(json).getInt(String.valueOf(PARAM_LED));
				if (saving >= 0) {
					freshHandler.removeMessages(2);
					// A read-back of 2 after saving 2 reports 1; any other value reports 0.
					freshHandler.sendMessage(freshHandler.obtainMessage(2, led == saving ? 1 : 0, 0));
					// Cleared so later answers are shown as plain reads.
					saving = -1;
				} else {
					freshHandler.sendEmptyMessage(0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void callBackVideoData(long userid, byte[] data, int len, int videoType) {
	}

	@Override
	public void callBackAudioData(long userid, byte[] data, int len) {
	}

	@Override
	public void receiveDeviceStatus(long userid, int nError, int nType) {
	}

	@Override
	public void smartAlarmNotify(long userid, String json) {
	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String json) {
	}

	@Override
	public void getP2pUserResult(long userid, String json) {
	}

	// 0: LED value received, 1: loading timeout, 2: result of the save (arg1, 1 = success)
	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				freshHandler.removeMessages(1);
				// Values outside 0-2 leave the radios as they are.
				if (led >= 0 && led < RADIOS.length) {
					ledGroup.check(RADIOS[led]);
				}
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				// The timeout also reaches this branch, so a save with no answer stops waiting
				// too.
				saving = -1;
				if (msg.arg1 == 1) {
					showToast(getStringText(R.string.settings3_success));
					finish();
				} else {
					showToast(getStringText(R.string.settings3_failed));
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Releases the play listener and drops the pending timeouts.
		deviceManager.setPlayListener(null);
		freshHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
