/*
 * Keeps DeviceManager's devices listed on screen and turns the manager's status, picture, arming
 * and list callbacks into a redraw. Every callback, and onResume, posts message 0 to a main-looper
 * handler, which copies the manager's current list into listData and notifies the adapter, so
 * listData is only changed on the main thread. A pull-down runs refreshDeviceList on a new thread
 * and then posts message 1 to close the refresh indicator. A tap opens a play screen chosen by
 * device type and passes the device ID as "did".
 */
package com.minolio.icam.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.activity.DeviceAddActivity;
import com.minolio.icam.activity.DeviceAdddbellActivity;
import com.minolio.icam.activity.DeviceEditActivity;
import com.minolio.icam.activity.DevicePlayActivity1;
import com.minolio.icam.activity.DoorbellPlayActivity2;
import com.minolio.icam.component.PullToRefreshListView;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.listener.DeviceStatusListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表: each device's name, status and last picture; a tap opens its live view, pulling down
 * reconnects the devices, the title's edit button opens the device management screen.
 */
public class DeviceListFragment extends BaseFragment implements DeviceStatusListener,
		PullToRefreshListView.OnRefreshListener, AdapterView.OnItemClickListener {

	/**
	 * Shared manager; this fragment registers itself as its status listener in onCreate.
	 */
	private DeviceManager deviceManager;
	private PullToRefreshListView listView;
	private DeviceAdapter adapter;
	/**
	 * The adapter's copy of the manager's list; only the handler refills it.
	 */
	private List<Device> listData = new ArrayList<Device>();

	/**
	 * The manager calls back on the SDK's threads: what 0 reloads the list here, what 1 ends a refresh.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (listView != null) {
					listView.onRefreshComplete();
				}
				return;
			}
			// Any what other than 1, including 0, reloads the list from the manager.
			listData.clear();
			listData.addAll(deviceManager.getDeviceList());
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter exists before onCreateView and inflates its rows with the activity as
		// context.
		adapter = new DeviceAdapter(getActivity());
		deviceManager = DeviceManager.getDeviceManager(getActivity().getApplicationContext());
		deviceManager.setDeviceStatusListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device_list_screen, container, false);
		initHeaderView(view);
		setTitleText(getString(R.string.main_tab_device));
		setFunctionText(getString(R.string.main_edit));
		// This screen has no back step, so the back button is hidden but keeps its space in the
		// header.
		view.findViewById(R.id.back_item).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.fun_item).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), DeviceEditActivity.class));
			}
		});
		// 添加: a camera (DeviceAddActivity) or a doorbell (DeviceAdddbellActivity).
		view.findViewById(R.id.add_item).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.add_device_str).setItems(new String[] {
						getString(R.string.type_camera_str), getString(R.string.type_doorbell_str) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Item 0 is the camera entry and item 1 the doorbell entry, in the
								// order of the items array.
								startActivity(new Intent(getActivity(), which == 0 ? DeviceAddActivity.class
										: DeviceAdddbellActivity.class));
							}
						}).show();
			}
		});
		listView = (PullToRefreshListView) view.findViewById(R.id.device_list);
		listView.setAdapter(adapter);
		listView.setonRefreshListener(this);
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every return to the front, so changes made while another screen was open
		// appear.
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The device comes from parent rather than from listData, so the list view itself maps the
		// position to its item.
		Device device = (Device) parent.getItemAtPosition(position);
		// Type 4 devices open DoorbellPlayActivity2; all other types open DevicePlayActivity1.
		Intent intent = new Intent(getActivity(), device.getDeviceModel().getDeviceType() == 4
				? DoorbellPlayActivity2.class : DevicePlayActivity1.class);
		intent.putExtra("did", device.getDeviceModel().getDevID());
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		// refreshDeviceList waits 50 ms per device: off the main thread.
		new Thread() {
			public void run() {
				deviceManager.refreshDeviceList();
				// Sent only after refreshDeviceList returns, so the indicator stays up until the
				// whole reconnect pass has been issued.
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	@Override
	public void onListViewTouch() {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void receiveDeviceStatus(long userid, int status, int dType) {
		// A device that comes online is asked for its picture, which arrives in receiveDeviceImage.
		Device device = deviceManager.getDevice(userid);
		// Only the online code 100 asks for a snapshot, but the list is redrawn for every status
		// so the status text stays current.
		if (status == 100 && device != null) {
			device.getsnapShot();
		}
		handler.sendEmptyMessage(0);
	}

	@Override
	public void receiveDeviceImage(long userid, Bitmap bitmap, int dType) {
		handler.sendEmptyMessage(0);
	}

	@Override
	public void receiveDeviceZoneArming(long userid, int status) {
		handler.sendEmptyMessage(0);
	}

	@Override
	public void loadListData(List<Device> listData) {
		handler.sendEmptyMessage(0);
	}

	/**
	 * Status codes of the SDK's CallBack_Event: 100 online, 0 connecting (-1: none yet), 101 wrong
	 * login, others offline. A smart camera (type 3) online also shows whether its zones are armed.
	 */
	private static String statusText(Context context, Device device) {
		int status = device.getStatus();
		// Examples: a device never heard from (-1) shows connecting, and status 7 shows offline.
		String text = context.getString(status == 100 ? R.string.main_status_online
				: status == 0 || status == -1 ? R.string.main_status_connecting
				: status == 101 ? R.string.main_status_login_error : R.string.main_status_offline);
		if (status == 100 && device.getDeviceModel().getDeviceType() == 3) {
			// Any nonzero zoneArming counts as armed and shows the protection label; 0 shows the
			// removal label.
			text += ", " + context.getString(device.getZoneArming() != 0 ? R.string.smart_protection_lable
					: R.string.smart_removal_lable);
		}
		return text;
	}

	private class DeviceAdapter extends BaseAdapter {
		private Context context;

		DeviceAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as IDs; they do not follow a device when the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field below is set each time and a reused row never
			// keeps another device's text or image.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false);
			}
			Device device = listData.get(position);
			((TextView) convertView.findViewById(R.id.device_item_name)).setText(device.getDeviceModel().getDevName());
			TextView status = (TextView) convertView.findViewById(R.id.device_item_status);
			status.setText(statusText(context, device));
			// Green for online, red for every other status.
			status.setTextColor(device.getStatus() == 100 ? 0xFF2E7D32 : 0xFF9E2A2A);
			ImageView image = (ImageView) convertView.findViewById(R.id.device_item_image);
			if (device.getBitmap() != null) {
				image.setImageBitmap(device.getBitmap());
			} else {
				// Until a snapshot arrives, a type 4 device shows the doorbell icon and every
				// other type the camera icon.
				image.setImageResource(device.getDeviceModel().getDeviceType() == 4 ? R.drawable.index_doorbell
						: R.drawable.index_icon_ipc);
			}
			return convertView;
		}
	}
}
