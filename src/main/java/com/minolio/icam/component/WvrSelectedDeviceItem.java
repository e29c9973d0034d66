/*
 * Inflates the selected-device row layout once, in the constructor, and keeps references to its
 * root, inner container, icon and name views so callers can fill them in and attach the row.
 */
package com.minolio.icam.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minolio.icam.R;

/**
 * 已选设备列表项视图（图标和名称）
 */
public class WvrSelectedDeviceItem {

	private Context context;
	
	private View view;
	private LinearLayout view_item;
	private ImageView iconItem;
	private TextView nameItem;

	public WvrSelectedDeviceItem(Context context) {
		this.context = context;
		// With a null parent, the root's XML layout params are not applied, so the caller must
		// attach getView() to a container.
		view = LayoutInflater.from(context).inflate(R.layout.wvr_selected_device_item, null);
		view_item = (LinearLayout) view.findViewById(R.id.view_item);
		
		iconItem = (ImageView) view.findViewById(R.id.icon_item);
		nameItem = (TextView) view.findViewById(R.id.name_item);
	}

	public LinearLayout getView_item() {
		return view_item;
	}

	/**
	 * The setters only replace the stored references; they do not change the inflated hierarchy
	 * that getView() returns.
	 */
	public void setView_item(LinearLayout view_item) {
		this.view_item = view_item;
	}

	public ImageView getIconItem() {
		return iconItem;
	}

	public void setIconItem(ImageView iconItem) {
		this.iconItem = iconItem;
	}

	public TextView getNameItem() {
		return nameItem;
	}

	public void setNameItem(TextView nameItem) {
		this.nameItem = nameItem;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}
	
}
