/*
 * Shows and edits one device's FTP upload settings. onCreate makes this screen the FTP listener,
 * requests the settings and allows 5 s for an answer. FtpGetParamsResult parses the answer into
 * ftpObj, and freshHandler copies it into the fields and the passive box on the UI thread. Save
 * parses the port, sends the form, and the device's result reaches the handler as what 2.
 * onDestroy unregisters and drops pending messages.
 */
package com.minolio.icam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;

import com.minolio.icam.R;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.FtpListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FTP设置: the device's FTP upload settings {server, port, user, pwd, dir, mode (0 port, 1 passive)},
 * read with 8199 and saved with 8198.
 */
public class SettingFtpActivity extends BaseActivity implements FtpListener {

	private DeviceManager deviceManager;
	private Device device;
	private EditText serverItem;
	private EditText portItem;
	private EditText userItem;
	private EditText passwdItem;
	private EditText dirItem;
	private CheckBox passiveCheck;
	/**
	 * Parsed answer read by freshHandler on what 0; null before one arrives.
	 */
	private JSONObject ftpObj;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_ftp_screen);
		initView();
		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setFtpListener(this);
		device = deviceManager.getDevice(did);
		showProgressDialog(getStringText(R.string.settings3_loading));
		device.getFtpParam();
		// No answer within 5 s: what 1 only hides the progress dialog.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getStringText(R.string.settings3_row_ftp));
		setBackText(getStringText(R.string.back));
		serverItem = (EditText) findViewById(R.id.ftp_edit_server);
		portItem = (EditText) findViewById(R.id.ftp_edit_port);
		userItem = (EditText) findViewById(R.id.ftp_edit_user);
		passwdItem = (EditText) findViewById(R.id.ftp_edit_pwd);
		dirItem = (EditText) findViewById(R.id.ftp_edit_dir);
		passiveCheck = (CheckBox) findViewById(R.id.ftp_cbx_passive);
	}

	/**
	 * Sends the form with the keys FtpGetParamsResult reads; an empty port is sent as 0. The outcome
	 * comes back through setFtpParamsResult.
	 */
	@Override
	protected void function() {
		String port = portItem.getText().toString().trim();
		try {
			JSONObject obj = new JSONObject();
			obj.put("server", serverItem.getText().toString().trim());
			// A port that is not a whole number, such as "21a", throws NumberFormatException, so
			// nothing is sent and failure shows.
			obj.put("port", port.isEmpty() ? 0 : Integer.parseInt(port));
			obj.put("user", userItem.getText().toString());
			obj.put("pwd", passwdItem.getText().toString());
			obj.put("dir", dirItem.getText().toString().trim());
			// A checked passive box sends 1; otherwise 0 is sent for port mode.
			obj.put("mode", passiveCheck.isChecked() ? 1 : 0);
			device.setFtpParam(obj.toString());
		} catch (JSONException | NumberFormatException e) {
			showToast(getStringText(R.string.settings3_failed));
		}
	}

	@Override
	public void FtpGetParamsResult(long userid, String json) {
		// Answers for another userid are ignored.
		if (userid == device.getUserid()) {
			try {
				ftpObj = new JSONObject(json);
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setFtpParamsResult(long userid, long seq, int nError) {
		if (userid == device.getUserid()) {
			// nError travels in arg1 of what 2.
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
				// The answer arrived, so the loading timeout is cancelled.
				freshHandler.removeMessages(1);
				serverItem.setText(ftpObj.optString("server"));
				// optInt gives 0 when port is missing, so the field then shows "0".
				portItem.setText(String.valueOf(ftpObj.optInt("port")));
				userItem.setText(ftpObj.optString("user"));
				passwdItem.setText(ftpObj.optString("pwd"));
				dirItem.setText(ftpObj.optString("dir"));
				// Any mode other than 1 leaves the passive box clear.
				passiveCheck.setChecked(ftpObj.optInt("mode") == 1);
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.what == 2) {
				// arg1 holds nError; only 1 counts as success and closes the screen, and anything
				// else keeps the form.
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
		deviceManager.setFtpListener(null);
		// Clears the timeout and queued answers so none reach the views afterwards.
		freshHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
