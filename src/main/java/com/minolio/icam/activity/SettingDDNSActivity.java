/*
 * Shows and edits one device's DDNS settings. onCreate makes this screen the DDNS listener, asks
 * the device and waits up to 5 s. ddnsGetParamsResult parses the answer into ddnsObj, and
 * freshHandler fills the spinner and fields on the UI thread. Save sends the form, and the result
 * comes back to the handler as what 2. onDestroy clears the listener and pending messages.
 */
package com.minolio.icam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;
import android.widget.Spinner;

import com.minolio.icam.R;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.DdnsListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DDNS设置: the device's DDNS settings {service (0 none, else the provider's place in
 * settings3_ddns_services), host, user, pwd}, read with 8197 and saved with 8196.
 */
public class SettingDDNSActivity extends BaseActivity implements DdnsListener {

	private DeviceManager deviceManager;
	private Device device;
	private Spinner serviceItem;
	private EditText hostItem;
	private EditText userItem;
	private EditText passwdItem;
	/**
	 * Set in the callback and read by freshHandler on what 0; null until an answer parses.
	 */
	private JSONObject ddnsObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_ddns_screen);
		initView();
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setDdnsListener(this);
		device = deviceManager.getDevice(did);
		showProgressDialog(getStringText(R.string.settings3_loading));
		device.getDdnsParam();
		// No answer within 5 s: what 1 only hides the progress dialog.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getStringText(R.string.settings3_row_ddns));
		setBackText(getStringText(R.string.back));
		serviceItem = (Spinner) findViewById(R.id.ddns_spinner_service);
		hostItem = (EditText) findViewById(R.id.ddns_edit_host);
		userItem = (EditText) findViewById(R.id.ddns_edit_user);
		passwdItem = (EditText) findViewById(R.id.ddns_edit_pwd);
	}

	/**
	 * Sends the form with the keys ddnsGetParamsResult reads. The outcome comes back through
	 * setDdnsParamsResult.
	 */
	@Override
	protected void function() {
		try {
			JSONObject obj = new JSONObject();
			// The spinner position is the service number, so position 0 sends none.
			obj.put("service", serviceItem.getSelectedItemPosition());
			// Only the host is trimmed; user and password go as typed, so spaces in them are kept.
			obj.put("host", hostItem.getText().toString().trim());
			obj.put("user", userItem.getText().toString());
			obj.put("pwd", passwdItem.getText().toString());
			device.setDdnsParam(obj.toString());
		} catch (JSONException e) {
			// A JSON failure sends nothing and reports failure at once.
			showToast(getStringText(R.string.settings3_failed));
		}
	}

	@Override
	public void ddnsGetParamsResult(long userid, String json) {
		// Answers for another userid are ignored.
		if (userid == device.getUserid()) {
			try {
				ddnsObj = new JSONObject(json);
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setDdnsParamsResult(long userid, long seq, int nError) {
		if (userid == device.getUserid()) {
			freshHandler.sendMessage(freshHandler.obtainMessage(2, nError, 0));
		}
	}

	// 0: settings received, 1: loading timeout, 2: result of the save (arg1, 1 = success)
	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				// The answer came, so the timeout message is no longer needed.
				freshHandler.removeMessages(1);
				// With five entries, a service of 7 selects entry 0, while 3 selects entry 3.
				int service = ddnsObj.optInt("service");
				// A provider this list doesn't know shows as none.
				serviceItem.setSelection(service < serviceItem.getCount() ? service : 0);
				hostItem.setText(ddnsObj.optString("host"));
				userItem.setText(ddnsObj.optString("user"));
				passwdItem.setText(ddnsObj.optString("pwd"));
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				// arg1 carries nError; only 1 counts as success and closes the screen.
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
		deviceManager.setDdnsListener(null);
		// Removes the timeout and any answer still queued, so no message reaches the views after
		// destruction.
		freshHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
