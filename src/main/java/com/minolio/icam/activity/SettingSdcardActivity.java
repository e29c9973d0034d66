/*
 * Shows and edits the SD card settings of one device, chosen by the "did" extra. onCreate
 * registers this screen as DeviceManager's SD card listener, starts a 5 s timeout and asks the
 * device for the card. The listener callbacks only store values or post messages, and freshHandler
 * does all the view work. Save and format both report through setsdCardParamsResult and are told
 * apart by the seq code carried in arg2. onDestroy unregisters the listener and drops pending
 * messages, so a late answer never reaches a finished screen.
 */
package com.minolio.icam.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.SdCardListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's SD card (8225): status, total and free space (read only) and recording to the card,
 * which save sends (8226). Format (8228, after a confirmation) keeps the screen open and reads the
 * card again. Handler what 0 fills the form, 1 is the loading timeout, 2 a result (arg1, arg2 the
 * code it answers).
 */
public class SettingSdcardActivity extends BaseActivity implements SdCardListener {
	private DeviceManager deviceManager;
	private Device device;
	private TextView statusItem;
	private TextView totalItem;
	private TextView freeItem;
	private CheckBox recordItem;
	private Button formatButton;
	/**
	 * The last values read from the device: sdCardGetParamsResult writes them and handler what 0
	 * shows them.
	 */
	private int status;
	private int total;
	private int used;
	private int record;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_sdcard_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// Registered before the request is sent, so its answer finds this screen; it is cleared
		// again in onDestroy.
		deviceManager.setSdCardListener(this);
		device = deviceManager.getDevice(getIntent().getStringExtra("did"));
		showProgressDialog(getStringText(R.string.settings2_loading));
		// If no answer comes within 5 s, this only hides the dialog and the form stays unfilled.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
		device.getSdCardParam();
	}

	private void initView() {
		initHeaderView();
		setTitleText(getStringText(R.string.settings2_sd_title));
		setBackText(getStringText(R.string.back));
		setfunctionText(getStringText(R.string.title_save));
		statusItem = (TextView) findViewById(R.id.sd_status_text);
		totalItem = (TextView) findViewById(R.id.sd_total_text);
		freeItem = (TextView) findViewById(R.id.sd_free_text);
		recordItem = (CheckBox) findViewById(R.id.sd_cbx_record);
		formatButton = (Button) findViewById(R.id.sd_btn_format);
		formatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SettingSdcardActivity.this).setMessage(R.string.settings2_sd_format_ask)
						.setPositiveButton(R.string.settings2_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								device.formatSdCard();
							}
						}).setNegativeButton(R.string.settings2_cancel, null).show();
			}
		});
	}

	@Override
	protected void function() {
		try {
			JSONObject obj = new JSONObject();
			// The device takes 1 for recording on and 0 for off, the same coding record_enable has
			// when it is read.
			obj.put("record_enable", recordItem.isChecked() ? 1 : 0);
			// The outcome comes back through setsdCardParamsResult.
			device.setSdCardParam(obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sdCardGetParamsResult(long userid, String json) {
		// Answers that carry another device's userid are ignored.
		if (userid == device.getUserid()) {
			try {
				JSONObject obj = new JSONObject(json);
				// getInt throws on a missing key, so a partial answer fills nothing and the dialog
				// stays up until the timeout.
				status = obj.getInt("status");
				total = obj.getInt("total");
				used = obj.getInt("used");
				record = obj.getInt("record_enable");
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setsdCardParamsResult(long userid, long seq, int nError) {
		if (userid == device.getUserid()) {
			// seq is narrowed to int so it can ride in arg2; the handler compares it with
			// Device.FORMAT_SDCARD to tell a format from a save.
			freshHandler.obtainMessage(2, nError, (int) seq).sendToTarget();
		}
	}

	// 0: card read, 1: loading timeout, 2: result of a save or a format (arg1 result, arg2 code)
	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				hideProgressDialog();
				// Only status 1 counts as a usable card; any other value shows the no-card text
				// and disables format.
				boolean ready = status == 1;
				statusItem.setText(getString(R.string.settings2_sd_status,
						getStringText(ready ? R.string.settings2_sd_ready : R.string.settings2_sd_none)));
				totalItem.setText(getString(R.string.settings2_sd_total, total));
				// Free space is total minus used, floored at zero: total 100 and used 30 shows 70,
				// and used 120 shows 0.
				freeItem.setText(getString(R.string.settings2_sd_free, Math.max(0, total - used)));
				recordItem.setChecked(record == 1);
				formatButton.setEnabled(ready);
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.arg1 != 1) {
				showToast(getStringText(R.string.settings2_failed));
			} else if (msg.arg2 == Device.FORMAT_SDCARD) {
				showToast(getStringText(R.string.settings2_sd_format_done));
				// Reads the card again so the form shows the space after formatting; the answer
				// refills the form through what 0.
				device.getSdCardParam();
			} else {
				showToast(getStringText(R.string.settings2_success));
				// A successful save closes the screen, unlike a format.
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		deviceManager.setSdCardListener(null);
		// Drops the pending timeout and any queued results, which would otherwise touch views
		// after the screen is gone.
		freshHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
