/*
 * Loads and saves one device's alarm settings in a request and answer round trip. onCreate makes
 * this screen the manager's alarm listener, shows a progress dialog, posts a 5 s timeout and asks
 * the device for its settings. The answer arrives in alarmGetParamsResult, is kept in alarm and
 * handed to freshHandler, which fills the form on the UI thread. Save builds a JSON object from
 * the form and sends it, and the device's verdict comes back through setAlarmParamsResult into the
 * same handler. onDestroy drops the listener and every pending message.
 */
package com.minolio.icam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.AlarmListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's alarm settings (8216): motion detection and its sensitivity (1-10), the input
 * alarm, and a picture or a recording on alarm. Save sends these five keys (8215); the device keeps
 * the others. Handler what 0 fills the form, 1 is the loading timeout, 2 a save result (arg1).
 */
public class SettingAlarmActivity extends BaseActivity implements AlarmListener {
	private DeviceManager deviceManager;
	private Device device;
	private CheckBox motionItem;
	private CheckBox inputItem;
	private CheckBox snapshotItem;
	private CheckBox recordItem;
	private SeekBar sensitivityItem;
	private TextView sensitivityText;
	/**
	 * The last settings read, parsed whole; null until the device answers.
	 */
	private JSONObject alarm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_alarm_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registered before the request so an early answer is not missed.
		deviceManager.setAlarmListener(this);
		device = deviceManager.getDevice(getIntent().getStringExtra("did"));
		showProgressDialog(getStringText(R.string.settings2_loading));
		// With no answer in 5 s, what 1 only hides the dialog and the form keeps its defaults.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
		device.getAlarmParam();
	}

	private void initView() {
		initHeaderView();
		setTitleText(getStringText(R.string.settings2_alarm_title));
		setBackText(getStringText(R.string.back));
		setfunctionText(getStringText(R.string.title_save));
		motionItem = (CheckBox) findViewById(R.id.alarm_cbx_motion);
		inputItem = (CheckBox) findViewById(R.id.alarm_cbx_input);
		snapshotItem = (CheckBox) findViewById(R.id.alarm_cbx_snapshot);
		recordItem = (CheckBox) findViewById(R.id.alarm_cbx_record);
		sensitivityText = (TextView) findViewById(R.id.alarm_sensitivity_text);
		sensitivityItem = (SeekBar) findViewById(R.id.alarm_seek_sensitivity);
		// The bar runs 0-9 for the sensitivities 1-10.
		sensitivityItem.setMax(9);
		sensitivityItem.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				sensitivityText.setText(getString(R.string.settings2_alarm_sensitivity, progress + 1));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// Matches the bar's starting progress of 0 before any setting arrives.
		sensitivityText.setText(getString(R.string.settings2_alarm_sensitivity, 1));
	}

	@Override
	protected void function() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("motion_armed", motionItem.isChecked() ? 1 : 0);
			// Progress 0 to 9 is sent as 1 to 10; for example, progress 4 becomes 5.
			obj.put("motion_sensitivity", sensitivityItem.getProgress() + 1);
			obj.put("input_armed", inputItem.isChecked() ? 1 : 0);
			obj.put("snapshot", snapshotItem.isChecked() ? 1 : 0);
			obj.put("record", recordItem.isChecked() ? 1 : 0);
			// The outcome comes back through setAlarmParamsResult.
			device.setAlarmParam(obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void alarmGetParamsResult(long userid, String json) {
		// Answers for any other userid are ignored.
		if (userid == device.getUserid()) {
			try {
				// Kept whole; the form is filled from it in freshHandler.
				alarm = new JSONObject(json);
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setAlarmParamsResult(long userid, long seq, int nError) {
		if (userid == device.getUserid()) {
			// nError rides in arg1, and the handler reads 1 as success.
			freshHandler.obtainMessage(2, nError, 0).sendToTarget();
		}
	}

	// 0: settings read, 1: loading timeout, 2: save result (arg1)
	private Handler freshHandler = new Handler() {
		// The handler is created on the main thread, so messages posted from the callbacks are
		// handled there, where the views may be touched.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				hideProgressDialog();
				motionItem.setChecked(alarm.optInt("motion_armed") == 1);
				// Clamped to 1-10 before use: a missing key reads as 0 and shows as 1, and a
				// stored 15 shows as 10.
				int sensitivity = Math.max(1, Math.min(10, alarm.optInt("motion_sensitivity")));
				sensitivityItem.setProgress(sensitivity - 1);
				sensitivityText.setText(getString(R.string.settings2_alarm_sensitivity, sensitivity));
				inputItem.setChecked(alarm.optInt("input_armed") == 1);
				snapshotItem.setChecked(alarm.optInt("snapshot") == 1);
				recordItem.setChecked(alarm.optInt("record") == 1);
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.arg1 == 1) {
				showToast(getStringText(R.string.settings2_success));
				finish();
			} else {
				showToast(getStringText(R.string.settings2_failed));
			}
		}
	};

	@Override
	protected void onDestroy() {
		deviceManager.setAlarmListener(null);
		// Drops the pending timeout and any result not yet handled.
		freshHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
