/*
 * Backs the device management list. Each row shows a device's name and DID; a tap opens
 * DeviceSettingActivity with the DID as "did", and delete asks before calling DeviceManager. The
 * adapter keeps no copy of the list it was given, so notifyDataSetChanged after deleteDevice is
 * all the redraw needs.
 */
package com.minolio.icam.activity.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.activity.DeviceSettingActivity;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;

import java.util.List;

/**
 * 设备管理列表: a row per device (name and DID) with a delete button; delete asks first, then
 * DeviceManager.deleteDevice removes the device and its messages. The list is the manager's own.
 */
public class DeviceEditAdapter extends BaseAdapter {
	private Context context;
	private List<Device> list;

	/**
	 * @param context an activity: the confirm dialog needs one
	 */
	public DeviceEditAdapter(Context context, List<Device> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they shift when a device is deleted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and both listeners below are set again on every call, so a
		// reused row acts on its new device.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.edit_device_item, parent, false);
		}
		// final so that the click listeners capture this row's device.
		final Device device = list.get(position);
		((TextView) convertView.findViewById(R.id.edit_item_name)).setText(device.getDeviceModel().getDevName());
		((TextView) convertView.findViewById(R.id.edit_item_did)).setText(device.getDeviceModel().getDevID());
		convertView.findViewById(R.id.edit_item_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete(device);
			}
		});
		// A tap on the row opens the device's settings.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, DeviceSettingActivity.class).putExtra("did", device.getDeviceModel().getDevID()));
			}
		});
		return convertView;
	}

	private void confirmDelete(final Device device) {
		new AlertDialog.Builder(context)
				.setMessage(context.getString(R.string.main_delete_confirm, device.getDeviceModel().getDevName()))
				.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The deletion comes before notifyDataSetChanged, so the redrawn count
						// already leaves the device out.
						DeviceManager.getDeviceManager(context.getApplicationContext()).deleteDevice(device);
						notifyDataSetChanged();
					}
				})
				.setNegativeButton(R.string.str_cancel, null)
				.show();
	}
}
