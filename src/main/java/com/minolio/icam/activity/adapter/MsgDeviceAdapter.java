/*
 * Backs the device list of the messages tab, with rows of device name and picture. getView reads
 * each Device's bitmap at the time the row is drawn and falls back to an icon chosen by device
 * type, so the caller refreshes the adapter to show a newer picture.
 */
package com.minolio.icam.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.manager.Device;

import java.util.List;

/**
 * 消息设备列表: a row per device of the messages tab, its name and last picture. The list is the
 * fragment's own; an item is the Device.
 */
public class MsgDeviceAdapter extends BaseAdapter {
	private Context context;
	private List<Device> list;

	public MsgDeviceAdapter(Context context, List<Device> list) {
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.msg_device_item, parent, false);
		}
		Device device = list.get(position);
		((TextView) convertView.findViewById(R.id.msg_device_name)).setText(device.getDeviceModel().getDevName());
		ImageView image = (ImageView) convertView.findViewById(R.id.msg_device_image);
		// Without a picture, device type 4 gets the doorbell icon and every other type the camera
		// icon; both branches set the image, so a recycled row never keeps another device's
		// picture.
		if (device.getBitmap() != null) {
			image.setImageBitmap(device.getBitmap());
		} else {
			image.setImageResource(device.getDeviceModel().getDeviceType() == 4 ? R.drawable.index_doorbell
					: R.drawable.index_icon_ipc);
		}
		return convertView;
	}
}
