/*
 * Reads and sets one device's clock. onCreate registers the date listener and requests the clock
 * with a 5 s timeout. dateGetParamsResult copies now, tz, ntp_enable and ntp_svr into fields
 * before posting what 0, and freshHandler then turns the wheel to tz, shows the device time and
 * fills the NTP fields. Turning the wheel reformats the same stored time in the new zone without
 * asking the device again. Save sends the wheel's zone and the NTP fields, plus the phone's time
 * when that box is ticked, and the answer returns as what 2.
 */
package com.minolio.icam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.component.wheelview.OnWheelChangedListener;
import com.minolio.icam.component.wheelview.WheelAdapter;
import com.minolio.icam.component.wheelview.WheelView;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.DateListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * The device's clock (8214: now in epoch seconds, tz in seconds east of UTC, ntp_enable, ntp_svr).
 * The time zone is picked on a WheelView; the device time is shown in the picked zone. Save (8213)
 * sends the zone and the NTP settings, and the phone's time when asked to. Handler what 0 fills
 * the form, 1 is the loading timeout, 2 a save result (arg1).
 */
public class SettingDateActivity extends BaseActivity implements DateListener {
	/** The zones on the wheel, in seconds east of UTC; their cities are R.array.settings2_zone_cities. */
	private static final int[] ZONES = { -43200, -39600, -36000, -32400, -28800, -25200, -21600, -18000, -14400,
			-12600, -10800, -7200, -3600, 0, 3600, 7200, 10800, 12600, 14400, 16200, 18000, 19800, 20700, 21600,
			23400, 25200, 28800, 32400, 34200, 36000, 39600, 43200, 46800 };
	private DeviceManager deviceManager;
	private Device device;
	private TextView nowItem;
	private WheelView zoneWheel;
	private CheckBox phoneTimeItem;
	private CheckBox ntpItem;
	private EditText ntpServerItem;
	/**
	 * Device time in epoch seconds as read last; 0 until an answer arrives.
	 */
	private long now;
	/**
	 * Zone as read, in seconds east of UTC; save sends the wheel's zone, not this value.
	 */
	private int tz;
	private int ntpEnable;
	private String ntpServer = "";

	/** The wheel's items: "GMT+08:00 Beijing". */
	private static class ZoneAdapter implements WheelAdapter {
		private String[] cities;

		ZoneAdapter(String[] cities) {
			this.cities = cities;
		}

		@Override
		public int getItemsCount() {
			return ZONES.length;
		}

		@Override
		public String getItem(int index) {
			// Whole minutes of the offset: 19800 gives 330, shown as +05:30, and -12600 gives 210,
			// shown as -03:30.
			int minutes = Math.abs(ZONES[index]) / 60;
			return String.format(Locale.US, "GMT%s%02d:%02d %s", ZONES[index] < 0 ? "-" : "+", minutes / 60,
					minutes % 60, cities[index]);
		}

		@Override
		public int getMaximumLength() {
			return 22;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_date_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setDateListener(this);
		device = deviceManager.getDevice(getIntent().getStringExtra("did"));
		showProgressDialog(getStringText(R.string.settings2_loading));
		freshHandler.sendEmptyMessageDelayed(1, 5000);
		device.getDateParam();
	}

	private void initView() {
		initHeaderView();
		setTitleText(getStringText(R.string.settings2_date_title));
		setBackText(getStringText(R.string.back));
		setfunctionText(getStringText(R.string.title_save));
		nowItem = (TextView) findViewById(R.id.date_now_text);
		phoneTimeItem = (CheckBox) findViewById(R.id.date_cbx_phone);
		ntpItem = (CheckBox) findViewById(R.id.date_cbx_ntp);
		ntpServerItem = (EditText) findViewById(R.id.date_edit_ntp_server);
		zoneWheel = (WheelView) findViewById(R.id.date_wheel_zone);
		zoneWheel.setAdapter(new ZoneAdapter(getResources().getStringArray(R.array.settings2_zone_cities)));
		zoneWheel.setVisibleItems(5);
		zoneWheel.setCyclic(false);
		// Starts on UTC, index 13, until the device's zone arrives.
		zoneWheel.setCurrentItem(indexOfZone(0));
		// Every turn of the wheel redraws the time in the newly picked zone.
		zoneWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				showNow();
			}
		});
	}

	private static int indexOfZone(int seconds) {
		for (int i = 0; i < ZONES.length; i++) {
			if (ZONES[i] == seconds) {
				return i;
			}
		}
		// -1 for a zone not in the table.
		return -1;
	}

	/** The device time read last, in the zone on the wheel. */
	private void showNow() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// The offsets and the stored time are both in seconds, so each is multiplied by 1000; now
		// 0 in zone 28800 shows 1970-01-01 08:00:00.
		format.setTimeZone(new SimpleTimeZone(ZONES[zoneWheel.getCurrentItem()] * 1000, "device"));
		nowItem.setText(getString(R.string.settings2_date_now, format.format(new Date(now * 1000))));
	}

	@Override
	protected void function() {
		try {
			JSONObject obj = new JSONObject();
			// The zone comes from the wheel, so a zone read from the device that is not listed is
			// replaced by the wheel's.
			obj.put("tz", ZONES[zoneWheel.getCurrentItem()]);
			obj.put("ntp_enable", ntpItem.isChecked() ? 1 : 0);
			obj.put("ntp_svr", ntpServerItem.getText().toString().trim());
			if (phoneTimeItem.isChecked()) {
				// Left out unless the box is ticked, so the device otherwise keeps its own time;
				// the value is in seconds, like the value read.
				obj.put("now", System.currentTimeMillis() / 1000);
			}
			// The outcome comes back through setDateParamsResult.
			device.setDateParam(obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dateGetParamsResult(long userid, String json) {
		if (userid == device.getUserid()) {
			try {
				JSONObject obj = new JSONObject(json);
				// getLong and getInt throw on a missing key, so a partial answer posts nothing and
				// the timeout only hides the dialog.
				now = obj.getLong("now");
				tz = obj.getInt("tz");
				ntpEnable = obj.getInt("ntp_enable");
				ntpServer = obj.getString("ntp_svr");
				// The fields are set before the message is posted, so the handler sees all of
				// them.
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setDateParamsResult(long userid, long seq, int nError) {
		if (userid == device.getUserid()) {
			// nError goes in arg1; 1 means success.
			freshHandler.obtainMessage(2, nError, 0).sendToTarget();
		}
	}

	// 0: clock read, 1: loading timeout, 2: save result (arg1)
	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				hideProgressDialog();
				// A zone that is not on the wheel leaves the wheel where it is.
				zoneWheel.setCurrentItem(indexOfZone(tz));
				showNow();
				ntpItem.setChecked(ntpEnable == 1);
				ntpServerItem.setText(ntpServer);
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
		deviceManager.setDateListener(null);
		// Drops the timeout and any unhandled results along with the listener.
		freshHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
