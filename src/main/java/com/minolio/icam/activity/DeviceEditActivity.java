/*
 * Lists saved devices for editing, with DeviceEditAdapter built on DeviceManager's device list.
 * Leaving through back() or the back key returns RESULT_OK. A RESULT_OK from a screen started by
 * this one redraws the list from that same list.
 */
package com.minolio.icam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import com.minolio.icam.R;
import com.minolio.icam.activity.adapter.DeviceEditAdapter;
import com.minolio.icam.manager.DeviceManager;

public class DeviceEditActivity extends BaseActivity{
	private ListView deviceView;
	private DeviceEditAdapter adapter;
	private DeviceManager deviceManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_device_screen);
		deviceManager = DeviceManager.getDeviceManager(getApplicationContext());	
		initView();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void back() {
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key ends the screen with RESULT_OK, as back() does.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			setResult(RESULT_OK);
			finish();
		}
		// The key event still reaches the base class after finish() is requested.
		return super.onKeyDown(keyCode, event);
	}

	private void initView(){
		initHeaderView();
		hideFunction();
		setTitleText(getResources().getString(R.string.dev_manager_str));
		setBackText(getResources().getString(R.string.back));
		
		deviceView = (ListView)findViewById(R.id.list_edit_devices);
		adapter = new DeviceEditAdapter(this,deviceManager.getDeviceList());
		deviceView.setAdapter(adapter);
	}	
}
