/*
 * Shows a device's network settings. onCreate looks up the device by the "did" extra, registers as
 * the network listener and asks the device for its network parameters. getNetwork receives them as
 * a JSON string, drops answers for other user ids and hands the string to freshHandler, which
 * parses it and fills the address field as ip:port and the second field from "dns2".
 */
package com.minolio.icam.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.NetworkListener;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInfoActivity extends BaseActivity implements NetworkListener{

	private Device device;
	private DeviceManager deviceManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.network_info_screen);
		
		String did = getIntent().getStringExtra("did");
		
		initView();
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());
		deviceManager.setNetworkListener(this);
		device = deviceManager.getDevice(did);
		initView();
		device.getNetworkParams();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the listener so answers arriving after the screen closes are not delivered to it.
		deviceManager.setNetworkListener(null);
	}

	private void initView() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.network_info));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
	}

	@Override
	public void getNetwork(long userid, String params) {
		if(userid == device.getUserid()){
			Log.i("network_info", params);
			// The string travels as msg.obj, so parsing and view updates happen on the thread that
			// created freshHandler.
			Message msg = freshHandler.obtainMessage(0, params);
			freshHandler.sendMessage(msg);
		}
		
	}
	
	private Handler freshHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				hideProgressDialog();
				String param = (String) msg.obj;
				try {
					// A missing key throws JSONException, which is only logged; text fields not
					// yet set when it is thrown stay unchanged.
					JSONObject obj = new JSONObject(param);
					TextView ipText = (TextView)findViewById(R.id.network_ip);
					ipText.setText(obj.getString("ip")+":"+obj.getString("port"));
					TextView macText = (TextView)findViewById(R.id.network_mac);
					macText.setText(obj.getString("dns2"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	};
}
