/*
 * Lets the user move one device to another Wi-Fi network. Two requests go out at once: the current
 * network fills ssid, pwd and authtype, and the scan answer fills scanSsids, scanAuths and the
 * adapter rows. A tap, through choose, overwrites those same three fields, so save always sends
 * the network that was read or picked last; with none, save only asks for a pick. Listener
 * callbacks only store data or post messages, freshHandler does the view work, and a successful
 * save closes the screen.
 */
package com.minolio.icam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.WifiListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's Wi-Fi: the network it is on (8211) and the networks it sees (8212). Tapping a seen
 * network asks its password (an open one needs none) and makes it the one to save; save sends the
 * shown network (8210). Handler what 0 fills the current network, 2 the list (obj: the scan JSON),
 * 1 is the loading timeout, 3 a save result (arg1).
 */
public class SettingWifiActivity extends BaseActivity implements WifiListener, AdapterView.OnItemClickListener {
	private DeviceManager deviceManager;
	private Device device;
	private TextView ssidItem;
	private ArrayAdapter<String> scanAdapter;
	/**
	 * Parallel to the adapter rows: index i of each list describes row i, and fillScanList keeps
	 * them aligned.
	 */
	private List<String> scanSsids = new ArrayList<String>();
	private List<Integer> scanAuths = new ArrayList<Integer>();
	/**
	 * Empty means there is no network to save, and function refuses to send.
	 */
	private String ssid = "";
	private String pwd = "";
	private int authtype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_wifi_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setWifiListener(this);
		device = deviceManager.getDevice(getIntent().getStringExtra("did"));
		showProgressDialog(getStringText(R.string.settings2_loading));
		// The dialog waits only for the current network (what 0); the scan list may arrive before
		// or after it.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
		device.getWifiParam();
		device.getWifiScanResult();
	}

	private void initView() {
		initHeaderView();
		setTitleText(getStringText(R.string.settings2_wifi_title));
		setBackText(getStringText(R.string.back));
		setfunctionText(getStringText(R.string.title_save));
		ssidItem = (TextView) findViewById(R.id.wifi_ssid_text);
		ListView scanList = (ListView) findViewById(R.id.wifi_scan_list);
		scanAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		scanList.setAdapter(scanAdapter);
		scanList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final String name = scanSsids.get(position);
		final int auth = scanAuths.get(position);
		// authtype 0 counts as an open network: it is chosen with an empty password and no dialog.
		if (auth == 0) {
			choose(name, "", 0);
			return;
		}
		final EditText pwdEdit = new EditText(this);
		pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this).setTitle(getString(R.string.settings2_wifi_pwd, name)).setView(pwdEdit)
				.setPositiveButton(R.string.settings2_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The password is taken as typed, empty included; Cancel keeps the former
						// choice.
						choose(name, pwdEdit.getText().toString(), auth);
					}
				}).setNegativeButton(R.string.settings2_cancel, null).show();
	}

	private void choose(String name, String password, int auth) {
		ssid = name;
		pwd = password;
		authtype = auth;
		// A pick only changes the label; nothing is sent until save.
		ssidItem.setText(name);
	}

	@Override
	protected void function() {
		if (ssid.length() == 0) {
			showToast(getStringText(R.string.settings2_wifi_pick));
			return;
		}
		try {
			JSONObject obj = new JSONObject();
			obj.put("enable", 1);
			obj.put("ssid", ssid);
			obj.put("pwd", pwd);
			obj.put("authtype", authtype);
			// encrypt follows authtype: 0 for an open network, 1 for any other.
			obj.put("encrypt", authtype == 0 ? 0 : 1);
			// The outcome comes back through setWifiParamsResult.
			device.setWifiParam(obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void WifiGetParamsResult(long userid, String json) {
		if (userid == device.getUserid()) {
			try {
				JSONObject obj = new JSONObject(json);
				// getInt throws if enable is missing; a device with Wi-Fi disabled reads as no
				// network, so save needs a pick first.
				ssid = obj.getInt("enable") == 1 ? obj.getString("ssid") : "";
				// optString and optInt give an empty password and authtype 0 when these keys are
				// missing.
				pwd = obj.optString("pwd");
				authtype = obj.optInt("authtype");
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void WifiScanResult(long userid, String json) {
		if (userid == device.getUserid()) {
			// The raw JSON is passed on and parsed in the handler, where the adapter is changed.
			freshHandler.obtainMessage(2, json).sendToTarget();
		}
	}

	@Override
	public void setWifiParamsResult(long userid, long seq, int nError) {
		if (userid == device.getUserid()) {
			freshHandler.obtainMessage(3, nError, 0).sendToTarget();
		}
	}

	private void fillScanList(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		JSONArray names = obj.getJSONArray("ap_ssid");
		JSONArray auths = obj.getJSONArray("ap_authtype");
		JSONArray signals = obj.getJSONArray("ap_signal");
		scanSsids.clear();
		scanAuths.clear();
		// A missing array throws before anything is cleared, which keeps the previous list.
		scanAdapter.clear();
		// Rows are capped by both ap_number and the length of ap_ssid: ap_number 5 with 3 names
		// lists 3. optInt gives 0 for a shorter auth array, so such a network is then treated as
		// open.
		int count = Math.min(obj.getInt("ap_number"), names.length());
		for (int i = 0; i < count; i++) {
			scanSsids.add(names.getString(i));
			scanAuths.add(auths.optInt(i));
			scanAdapter.add(names.getString(i) + "  " + signals.optInt(i) + "%");
		}
	}

	// 0: current network read, 1: loading timeout, 2: scan list (obj), 3: save result (arg1)
	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				hideProgressDialog();
				// Shows the none text when the device reported Wi-Fi disabled or an empty ssid.
				ssidItem.setText(ssid.length() > 0 ? ssid : getStringText(R.string.settings2_wifi_none));
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				try {
					fillScanList((String) msg.obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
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
		deviceManager.setWifiListener(null);
		// Drops the timeout and queued messages so none touches the views of a closed screen.
		freshHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
