/*
 * Reads and edits a device's alias. onCreate registers as the alias listener, requests the current
 * alias and shows a progress dialog that closes when the alias arrives or after five seconds.
 * aliasGetParamsResult stores the "alias" value and signals freshHandler to fill the text box.
 * function() sends the edited text as {"alias": name}, and setAliasParamsResult forwards the
 * device's result code to freshHandler, which shows a toast and closes the screen on success.
 */
package com.minolio.icam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.minolio.icam.R;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.AliasListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingAliasActivity extends BaseActivity implements AliasListener{

	private EditText aliasItem;
	private Device device;
	private DeviceManager deviceManager;
	/**
	 * Written by aliasGetParamsResult and read by the handler for message 0, which puts it in the
	 * text box.
	 */
	private String aliasName = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_camera_alias_screen);

		initView();
		String did = getIntent().getStringExtra("did");

		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setAliasListener(this);
		device = deviceManager.getDevice(did);

		device.getAliasParam();
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		// Timeout: message 1 hides the dialog even if the device never answers.
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setAliasListener(null);
		// Drops a pending timeout or result message so none is handled after the screen is gone.
		freshHandler.removeCallbacksAndMessages(null);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.alias_setting_title));
		setBackText(getResources().getString(R.string.back));

		aliasItem = (EditText) findViewById(R.id.camera_alias_edt);
	}

	@Override
	protected void function() {
		String name = aliasItem.getText().toString();
		try {
			JSONObject obj = new JSONObject();
			obj.put("alias", name);
			device.setAliasParam(obj.toString(), this, name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void aliasGetParamsResult(long userid, String params) {
		if(userid == device.getUserid()){
			try {
				JSONObject obj = new JSONObject(params);
				aliasName = obj.getString("alias");
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setAliasParamsResult(long userid, long nType, int nResult) {
		if(userid == device.getUserid()){
			// The result code travels in arg1: 0 shows the failure toast, 1 the success toast and
			// finishes, and any other value shows nothing.
			Message msg = freshHandler.obtainMessage(2, nResult, 0);
			freshHandler.sendMessage(msg);
		}
	}

	// 0: alias received, 1: loading timeout, 2: result of setting the alias (arg1)
	private Handler freshHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				hideProgressDialog();
				aliasItem.setText(aliasName);
			}else if(msg.what == 1){
				hideProgressDialog();
			}else if(msg.what == 2){
				if(msg.arg1 == 0){
					showToast(getResources().getString(R.string.alias_setting_failes));
				}else if(msg.arg1 == 1){
					showToast(getResources().getString(R.string.alias_setting_success));
					finish();
				}
			}
		};
	};
}
