/*
 * Shows and toggles a device's ONVIF and RTSP switches. onCreate registers as the OnvifListener,
 * requests both parameter sets and arms a 5-second timeout message. Each get-result callback
 * stores its JSON object and flag, then posts a message so that freshHandler updates the checkbox
 * on the UI thread and cancels the timeout. Checkbox listeners keep enable and rtsp_enable in step
 * with the UI, and function() writes those flags into the stored objects and sends both back.
 */
package com.minolio.icam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.minolio.icam.R;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.OnvifListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingOnvifActivity extends BaseActivity implements OnvifListener {

	private DeviceManager deviceManager;
	private Device device;
	private CheckBox cbx_onvif_open;
	private CheckBox cbx_rtsp_allow;
	private EditText nas_rtsp_port_edt;
	/**
	 * Holds 1 or 0; set by the fetch and by the checkbox listener, and read by function().
	 */
	private int enable = 0;
	private int rtsp_enable = 0;
	private int port = 0;
	/**
	 * Hold the objects exactly as fetched, since function() edits only their enable keys and every
	 * other field goes back as received. They stay null until the matching reply parses, and
	 * function() sends nothing unless both are set.
	 */
	private JSONObject onvifObj = null;
	private JSONObject rtspObj = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_onvif_screen);
		initView();

		String did = getIntent().getStringExtra("did");
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		// The listener is set before either request is made, so no reply can be missed.
		deviceManager.setOnvifListener(this);
		device = deviceManager.getDevice(did);
		device.getOnvifParam();
		device.getRtspParam();
		showProgressDialog(getResources().getString(R.string.having_get_alias_info));
		// 超时未取到参数则关闭页面
		freshHandler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		deviceManager.setOnvifListener(null);
		// Drops a pending timeout so it cannot finish the screen or show a toast after the screen
		// is gone.
		freshHandler.removeCallbacksAndMessages(null);
		onvifObj = null;
		rtspObj = null;
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.setting_onvif_rtsp));
		setBackText(getResources().getString(R.string.back));
		cbx_onvif_open = (CheckBox) findViewById(R.id.cbx_onvif_open);
		cbx_rtsp_allow = (CheckBox) findViewById(R.id.cbx_rtsp_allow);
		nas_rtsp_port_edt = (EditText) this.findViewById(R.id.nas_rtsp_port_edt);
		// setChecked calls from the handler also fire this listener, which just rewrites the same
		// value.
		cbx_onvif_open.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					enable = 1;
				} else {
					enable = 0;
				}
			}
		});
		cbx_rtsp_allow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					rtsp_enable = 1;
				} else {
					rtsp_enable = 0;
				}

			}
		});
	}


	@Override
	protected void function() {
		try {
			if (onvifObj != null && rtspObj != null) {
				// For example, ONVIF ticked and RTSP unticked put enable 1 into onvifObj and
				// enable 0 into rtspObj. The port box is not read back, so rtspObj keeps its
				// fetched port.
				onvifObj.put("enable", enable);
				rtspObj.put("enable", rtsp_enable);
				device.setOnvifParam(onvifObj.toString());
				device.setRtspParam(rtspObj.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onvifGetParamsResult(long userid, String params) {

		System.out.println("params==========" + params);
		if (userid == device.getUserid()) {
			try {
				onvifObj = new JSONObject(params);
				// A missing enable key throws, and the exception is printed with no message
				// posted; the timeout then closes the screen unless the RTSP reply cancels it
				// first.
				enable = onvifObj.getInt("enable");
				freshHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setonvifParamsResult(long userid, long nType, int nResult) {
		if (userid == device.getUserid()) {
			// arg1 carries nResult. The handler shows success and closes on 1, shows failure on 0,
			// and does nothing for other values.
			Message msg = freshHandler.obtainMessage(2, nResult, 0);
			freshHandler.sendMessage(msg);
		}

	}

	@Override
	public void rtspGetParamsResult(long userid, String params) {
		if (userid == device.getUserid()) {
			try {
				System.out.println("params==" + params);
				rtspObj = new JSONObject(params);
				rtsp_enable = rtspObj.getInt("enable");
				port = rtspObj.getInt("port");
				freshHandler.sendEmptyMessage(3);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setrtspParamsResult(long userid, long nType, int nResult) {

	}

	private Handler freshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				// Either reply cancels the timeout, so one arriving reply keeps the screen open
				// even if the other never comes.
				freshHandler.removeMessages(1);
				if (enable == 1) {
					cbx_onvif_open.setChecked(true);
				} else {
					cbx_onvif_open.setChecked(false);
				}
			} else if (msg.what == 1) {
				// Reached only through the 5000 ms delayed message, meaning neither reply arrived
				// in time.
				hideProgressDialog();
				finish();
				showToast(getResources().getString(R.string.main_setting_prompt));
			} else if (msg.what == 2) {
				if (msg.arg1 == 0) {
					showToast(getResources().getString(R.string.alias_setting_failes));
				} else if (msg.arg1 == 1) {
					showToast(getResources().getString(R.string.alias_setting_success));
					finish();
				}
			} else if (msg.what == 3) {
				hideProgressDialog();
				freshHandler.removeMessages(1);
				if (rtsp_enable == 1) {
					cbx_rtsp_allow.setChecked(true);
				} else {
					cbx_rtsp_allow.setChecked(false);
				}
				// Concatenating with "" turns the int into text; for example, a port of 1000 shows
				// as "1000".
				nas_rtsp_port_edt.setText(port + "");
			}

		}
	};
}
