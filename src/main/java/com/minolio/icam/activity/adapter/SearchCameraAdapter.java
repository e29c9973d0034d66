/*
 * Feeds a ListView from a list of DeviceModel found by a search, filling one row layout per
 * device. Each getView call reads the device at that position, sets its name, DID and IP texts and
 * picks the type icon from its device type code.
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
import com.minolio.icam.bean.DeviceModel;

import java.util.List;

/**
 * One row per device found by a search: type icon, name, DID and IP. The list is the caller's,
 * read on each call, so the caller adds to it and calls notifyDataSetChanged().
 */
public class SearchCameraAdapter extends BaseAdapter {

	private Context context;
	private List<DeviceModel> list;

	public SearchCameraAdapter(Context context, List<DeviceModel> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/** The DeviceModel of the row. */
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it is not stable: a device's id changes when an earlier
		// device is inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and every field below is set again, so no text or
		// icon from the row's earlier device can remain.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.search_camera_item, parent, false);
		}
		DeviceModel model = list.get(position);
		((TextView) convertView.findViewById(R.id.search_item_name)).setText(model.getDevName());
		((TextView) convertView.findViewById(R.id.search_item_did)).setText(model.getDevID());
		((TextView) convertView.findViewById(R.id.search_item_ip)).setText(model.getDevIP());
		// Type codes as DeviceAddActivity uses them: 0 camera, 1 wvr, 2 switch, 3 smart camera, 4 doorbell, 5 and 6 qj.
		int icon;
		switch (model.getDeviceType()) {
		case 1:
			icon = R.drawable.index_icon_wvr;
			break;
		case 2:
			icon = R.drawable.index_icon_switch;
			break;
		case 3:
			icon = R.drawable.index_smart_icon_ipc;
			break;
		case 4:
			icon = R.drawable.index_doorbell;
			break;
		case 5:
		case 6:
			icon = R.drawable.qj;
			break;
		// Code 0 and any code not listed here fall back to the plain camera icon.
		default:
			icon = R.drawable.index_icon_ipc;
		}
		((ImageView) convertView.findViewById(R.id.search_item_type)).setImageResource(icon);
		return convertView;
	}
}
