/*
 * Lists the device manager's devices, keeps the rows current from device callbacks, and opens a
 * message list for the tapped device. onCreate registers the fragment as the manager's message
 * listener and onDestroy unregisters it. initView fills listData, binds it to the adapter and
 * schedules a reload three seconds later. The callbacks change or refill listData, then post to
 * refreshHandler, which uses the views that initView set.
 */
package com.minolio.icam.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.minolio.icam.R;
import com.minolio.icam.activity.MessageListActivity;
import com.minolio.icam.activity.adapter.MsgDeviceAdapter;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.DeviceMessageListener;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener, DeviceMessageListener {

	private Context context;
	private ListView messageView;
	private LinearLayout loadingItem;
	private DeviceManager deviceManager;
	private MsgDeviceAdapter deviceAdapter;
	/**
	 * Backs the adapter. It is always refilled in place with clear and addAll, so the adapter
	 * keeps the same list object.
	 */
	private List<Device> listData = new ArrayList<Device>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		deviceManager = DeviceManager.getDeviceManager(context.getApplicationContext());
		deviceManager.setDeviceMessageListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A main screen started anew over this one has already registered its own fragment.
		if (deviceManager.getDeviceMessageListener() == this) {
			deviceManager.setDeviceMessageListener(null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_msg_screen, container, false);
		initView(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		deviceAdapter.notifyDataSetChanged();
	}

	// what == 2 reloads the device list before refreshing the view
	private Handler refreshHandler = new Handler() {

		// Created without a Looper, the handler runs on the thread that built the fragment, so
		// view updates happen there whichever thread posts.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 2) {
				listData.clear();
				listData.addAll(deviceManager.getDeviceList());
			}

			messageView.forceLayout();
			// Any message hides the loading row, so the three-second timer removes it even when
			// the manager still has no devices.
			loadingItem.setVisibility(View.GONE);
			deviceAdapter.notifyDataSetChanged();

		};
	};

	private void initView(View view) {
		loadingItem = (LinearLayout) view.findViewById(R.id.load_item);

		// The loading row stays visible only while the manager has no devices.
		if (deviceManager.getDeviceList().size() > 0) {
			loadingItem.setVisibility(View.GONE);
		}

		listData.addAll(deviceManager.getDeviceList());
		messageView = (ListView) view.findViewById(R.id.list_message);
		deviceAdapter = new MsgDeviceAdapter(context, listData);
		messageView.setAdapter(deviceAdapter);
		messageView.setOnItemClickListener(this);
		// After 3000 ms message 2 reloads listData, picking up devices the manager gained since
		// the view was built.
		refreshHandler.sendEmptyMessageDelayed(2, 3000L);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Device device = (Device) parent.getItemAtPosition(position);
		Intent intent = new Intent(context, MessageListActivity.class);
		// The tapped Device comes from the adapter, and its devID goes to MessageListActivity as
		// the did extra.
		intent.putExtra("did", device.getDeviceModel().getDevID());
		context.startActivity(intent);
	}

	@Override
	public void receiveDeviceStatus(long userid, int status, int dType) {
		// With dType 1 only model types 1 and 2 take the status, while any other dType updates
		// every device with that userid. Example: dType 1 for userid 7 updates a type-2 device of
		// userid 7 but not a type-0 one.
		for (Device device : listData) {
			if (dType == 1) {
				if (device.getDeviceModel().getDeviceType() == 1 || device.getDeviceModel().getDeviceType() == 2) {
					if (device.getUserid() == userid) {
						device.setStatus(status);
					}
				}
			} else {
				if (device.getUserid() == userid) {
					device.setStatus(status);
				}
			}
		}
		// Message 0 redraws without reloading listData.
		refreshHandler.sendEmptyMessage(0);
	}

	@Override
	public void receiveDeviceImage(long userid, Bitmap bitmap, int dType) {
		for (Device device : listData) {
			// Images with dType 1 are dropped. Otherwise only model types 0, 3 and 4 with a
			// matching userid take the bitmap.
			if (dType == 1) {
				continue;
			}
			if (device.getDeviceModel().getDeviceType() != 0 && device.getDeviceModel().getDeviceType() != 4 && device.getDeviceModel().getDeviceType() != 3) {
				continue;
			}

			if (device.getUserid() == userid) {
				device.setBitmap(bitmap);
			}
		}
		refreshHandler.sendEmptyMessage(0);
	}

	@Override
	public void notifyChangeData() {
		listData.clear();
		listData.addAll(deviceManager.getDeviceList());
		refreshHandler.sendEmptyMessage(0);
	}
}
