/*
 * Edits one device's smart alarm set-up and keeps the JSON read from the device as the single
 * model. The listener checks the read result and hands it to freshHandler as msg.obj; the handler
 * stores it as alarmObj, sets the arming box and builds the list through fillList. The sits list
 * holds references into alarmObj, so a rename writes straight into the JSON that function later
 * sends whole. Save works only after a read has arrived. Its result returns as what 2, where
 * success also updates the Device's arming before the screen closes.
 */
package com.minolio.icam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.minolio.icam.R;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.SmartAlarmSetListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能报警设置: the arming mode (zone_arming) and the learned sensors (sits with code 2) of the
 * zones read with 10003 (zone[].sit[].{code alias key link_channel ptz}); a tap renames a sensor.
 * The whole JSON, with the changed aliases and arming, is saved with 10005.
 */
public class SettingSmartAlarmActivity extends BaseActivity implements SmartAlarmSetListener,
		AdapterView.OnItemClickListener {

	/** Zone 0 holds the remote controls; zone z > 0 raises alarm types 64 + 4z + sit. */
	private static final int[] ZONE_NAMES = { R.string.remote_control_lable, R.string.doorbell_lable,
			R.string.hall_lable, R.string.window_lable, R.string.balcony_lable, R.string.bedroom_lable,
			R.string.courtyard_lable, R.string.other_lable };

	private DeviceManager deviceManager;
	private Device device;
	private CheckBox armedCheck;
	private ListView sitView;
	private ArrayAdapter<String> adapter;
	/**
	 * Null until the first read arrives; function does nothing while it is null.
	 */
	private JSONObject alarmObj;
	/** The learned sits of alarmObj, in list order: renaming one changes alarmObj. */
	private List<JSONObject> sits = new ArrayList<JSONObject>();
	/**
	 * Display labels kept parallel to sits, one per entry at the same index; they back the
	 * adapter.
	 */
	private List<String> sitNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_smart_alarm_screen);
		initHeaderView();
		setTitleText(getStringText(R.string.settings3_row_smart_alarm));
		setBackText(getStringText(R.string.back));
		armedCheck = (CheckBox) findViewById(R.id.smart_cbx_armed);
		sitView = (ListView) findViewById(R.id.smart_sit_list);
		// The adapter wraps sitNames itself, so fillList rebuilding that list and calling
		// notifyDataSetChanged refreshes the rows.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sitNames);
		sitView.setAdapter(adapter);
		sitView.setOnItemClickListener(this);
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registered before the request, so the 10003 answer reaches this screen; it is cleared in
		// onDestroy.
		deviceManager.setSmartAlarmSetListener(this);
		device = deviceManager.getDevice(did);
		showProgressDialog(getStringText(R.string.settings3_loading));
		device.getSmartAlarmCamList();
		// No answer within 5 s: what 1 only hides the progress dialog.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// position indexes sits and sitNames alike, because fillList always adds to both together.
		final EditText aliasItem = new EditText(this);
		aliasItem.setSingleLine(true);
		aliasItem.setText(sits.get(position).optString("alias"));
		new AlertDialog.Builder(this).setTitle(sitNames.get(position)).setView(aliasItem)
				.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// put on the shared object edits alarmObj itself, and nothing is sent
							// until save. Trimming turns an alias of only spaces into an empty
							// one.
							sits.get(position).put("alias", aliasItem.getText().toString().trim());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Rebuilds the labels so the new alias shows in its row.
						fillList();
					}
				}).setNegativeButton(R.string.str_cancel, null).show();
	}

	/**
	 * Sends the JSON as read, with the edited aliases and the arming mode. The outcome comes back
	 * through setSmartAlarmCodeParamsResult.
	 */
	@Override
	protected void function() {
		if (alarmObj == null) {
			return;
		}
		try {
			// The box is read only at save time, and its value, 1 or 0, overwrites the zone_arming
			// that was read.
			alarmObj.put("zone_arming", armedCheck.isChecked() ? 1 : 0);
			device.setSmartAlarmParam(alarmObj.toString());
		} catch (JSONException e) {
			showToast(getStringText(R.string.settings3_failed));
		}
	}

	/** Lists the learned sits (code 2) of every zone. */
	private void fillList() {
		// Both lists are cleared together so sits and sitNames stay aligned by index.
		sits.clear();
		sitNames.clear();
		JSONArray zones = alarmObj.optJSONArray("zone");
		// Zones beyond ZONE_NAMES are skipped, so at most 8 zones are listed even if the device
		// sends more; with no zone array nothing is listed.
		for (int z = 0; zones != null && z < zones.length() && z < ZONE_NAMES.length; z++) {
			JSONArray sit = zones.optJSONObject(z).optJSONArray("sit");
			for (int s = 0; sit != null && s < sit.length(); s++) {
				JSONObject obj = sit.optJSONObject(s);
				// Only sits with code 2 are listed; the others stay untouched in alarmObj and are
				// sent back as read.
				if (obj.optInt("code") == 2) {
					sits.add(obj);
					// The label is built from the zone name, the index word, the 1-based sit
					// number and the alias: sit 0 of zone 2 uses the hall label and number 1.
					sitNames.add(getString(R.string.settings3_smart_sit, getStringText(ZONE_NAMES[z]).trim(),
							getStringText(R.string.index_lable), s + 1, obj.optString("alias")));
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void smartAlarmCodeGetParamsResult(long userid, String json) {
		if (userid == device.getUserid()) {
			try {
				JSONObject obj = new JSONObject(json);
				// These two reads only validate: they throw on a missing or mistyped key, so such
				// an answer is dropped and only the timeout hides the dialog.
				obj.getJSONArray("zone");
				obj.getInt("zone_arming");
				// The parsed object travels as msg.obj, so the handler, not this callback, assigns
				// alarmObj.
				freshHandler.sendMessage(freshHandler.obtainMessage(0, obj));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void getSceneAlarmCodeParamsResult(long userid, String json) {
	}

	@Override
	public void setSmartAlarmCodeParamsResult(long userid, long seq, int nError) {
		// DeviceManager also passes the alias result (9986) here: only 10005 is this screen's.
		if (userid == device.getUserid() && seq == Device.SET_SMART_ALARM) {
			freshHandler.sendMessage(freshHandler.obtainMessage(2, nError, 0));
		}
	}

	// 0: settings received (obj), 1: loading timeout, 2: result of the save (arg1, 1 = success)
	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				// The answer arrived, so the pending timeout is cancelled.
				freshHandler.removeMessages(1);
				alarmObj = (JSONObject) msg.obj;
				armedCheck.setChecked(alarmObj.optInt("zone_arming") != 0);
				fillList();
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				if (msg.arg1 == 1) {
					// The device list shows the new arming without waiting for the next 10003.
					device.setZoneArming(alarmObj.optInt("zone_arming"));
					showToast(getStringText(R.string.settings3_success));
					finish();
				} else {
					// On failure the screen stays open and the edits remain in alarmObj, so save
					// can be tried again.
					showToast(getStringText(R.string.settings3_failed));
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		deviceManager.setSmartAlarmSetListener(null);
		// Drops the timeout and any queued message, whose handling would touch the views and
		// alarmObj of a closed screen.
		freshHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
