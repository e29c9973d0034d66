/*
 * Shows the add-device screen titled, with the header's function button hidden; click opens the
 * Wi-Fi connection screen without waiting for a result.
 */
package com.minolio.icam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.minolio.icam.R;

public class DeviceAdddbellActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_adddbell);
		initviews();
	}

	private void initviews() {
		initHeaderView();
		setTitleText(getResources().getString(R.string.add_device));
		hideFunction();
	}

	public void click(View view) {
		Intent intent = new Intent(this, WifiConnectionActivity.class);
		startActivity(intent);
	}

}
