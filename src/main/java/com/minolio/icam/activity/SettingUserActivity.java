/*
 * Reads and edits the three user and password pairs of one device. The read answer is copied into
 * users and pwds and shown by freshHandler what 0. function checks that user 3 is filled, builds
 * the save JSON and remembers the user 3 login in newUser and newPwd. Only when the save result
 * reports 1 does followLogin store that login in DeviceDao, update the DeviceModel and call
 * createDevice, so the app's stored login changes only after the device has accepted it.
 */
package com.minolio.icam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.minolio.icam.R;
import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.UserListener;
import com.minolio.icam.store.DeviceDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's three users (8195: user1 pwd1 user2 pwd2 user3 pwd3). User 3 is the login the app
 * connects with, so when the device takes a save (8194) the stored login follows and the device is
 * connected again with it. Handler what 0 fills the form, 1 is the loading timeout, 2 a save
 * result (arg1).
 */
public class SettingUserActivity extends BaseActivity implements UserListener {
	private static final int[] USER_IDS = { R.id.user_edit_name1, R.id.user_edit_name2, R.id.user_edit_name3 };
	private static final int[] PWD_IDS = { R.id.user_edit_pwd1, R.id.user_edit_pwd2, R.id.user_edit_pwd3 };
	private DeviceManager deviceManager;
	private Device device;
	/**
	 * Index i holds user i+1 and pwd i+1, three fixed slots matching USER_IDS and PWD_IDS.
	 */
	private EditText[] userItems = new EditText[3];
	private EditText[] pwdItems = new EditText[3];
	private String[] users = new String[3];
	private String[] pwds = new String[3];
	/** The login sent with the last save, stored for the app once the device takes it. */
	private String newUser;
	private String newPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_user_screen);
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setUserListener(this);
		device = deviceManager.getDevice(getIntent().getStringExtra("did"));
		showProgressDialog(getStringText(R.string.settings2_loading));
		freshHandler.sendEmptyMessageDelayed(1, 5000);
		device.getUserParam();
	}

	private void initView() {
		initHeaderView();
		setTitleText(getStringText(R.string.settings2_user_title));
		setBackText(getStringText(R.string.back));
		setfunctionText(getStringText(R.string.title_save));
		for (int i = 0; i < 3; i++) {
			userItems[i] = (EditText) findViewById(USER_IDS[i]);
			pwdItems[i] = (EditText) findViewById(PWD_IDS[i]);
		}
	}

	@Override
	protected void function() {
		// Without a user 3 the app could not log in any more.
		if (userItems[2].getText().toString().trim().length() == 0) {
			showToast(getStringText(R.string.settings2_user_empty));
			return;
		}
		try {
			JSONObject obj = new JSONObject();
			for (int i = 0; i < 3; i++) {
				// Names are trimmed but passwords are sent as typed, so spaces in or around a
				// password are kept.
				obj.put("user" + (i + 1), userItems[i].getText().toString().trim());
				obj.put("pwd" + (i + 1), pwdItems[i].getText().toString());
			}
			// Taken back from obj, so the stored login is exactly the trimmed text that was sent.
			newUser = obj.getString("user3");
			newPwd = obj.getString("pwd3");
			// The outcome comes back through userSetParamsResult.
			device.setUserParam(obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void userGetParamsResult(long userid, String json) {
		if (userid == device.getUserid()) {
			try {
				JSONObject obj = new JSONObject(json);
				for (int i = 0; i < 3; i++) {
					// getString throws when any of the six keys is missing, so a partial answer
					// fills nothing and only the timeout hides the dialog.
					users[i] = obj.getString("user" + (i + 1));
					pwds[i] = obj.getString("pwd" + (i + 1));
				}
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void userSetParamsResult(long userid, long seq, int nError) {
		if (userid == device.getUserid()) {
			// Only arg1 matters; the handler treats every message other than what 0 or 1 as a save
			// result.
			freshHandler.obtainMessage(2, nError, 0).sendToTarget();
		}
	}

	/** Stores the new login for the app and connects the device with it, so it stays online. */
	private void followLogin() {
		// The database row and the in-memory model both get the new login before createDevice
		// connects with it.
		DeviceModel model = device.getDeviceModel();
		DeviceDao.getInstance(getApplicationContext()).updateDevicePasswd(model.getDevID(), newUser, newPwd);
		model.setUsername(newUser);
		model.setPassword(newPwd);
		device.createDevice();
	}

	// 0: users read, 1: loading timeout, 2: save result (arg1)
	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				hideProgressDialog();
				for (int i = 0; i < 3; i++) {
					userItems[i].setText(users[i]);
					pwdItems[i].setText(pwds[i]);
				}
			} else if (msg.what == 1) {
				hideProgressDialog();
			} else if (msg.arg1 == 1) {
				followLogin();
				showToast(getStringText(R.string.settings2_success));
				finish();
			} else {
				showToast(getStringText(R.string.settings2_failed));
			}
		}
	};

	@Override
	protected void onDestroy() {
		deviceManager.setUserListener(null);
		// Drops the timeout and queued results so none reaches the views after the screen is gone.
		freshHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
