/*
 * Shows a two-row list: camera at position 0 and doorbell at position 1. The tapped row index goes
 * back to the caller as the "postion" extra with RESULT_OK. The caller's "select_pos" extra
 * decides which row shows the check image, and a value of 4 is mapped to row 1.
 */
package com.minolio.icam.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minolio.icam.R;

public class DeviceTypeSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView list_device_type;
	/**
	 * Index of the row that shows the check image. It defaults to 0 when the intent has no
	 * "select_pos" extra.
	 */
	private int select_pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_select_type_screen);
		initHeaderView();
		setTitleText(getResources().getString(R.string.device_select_str));
		setBackText(getResources().getString(R.string.back));
		hideFunction();
		list_device_type = (ListView) findViewById(R.id.list_device_type);
		// The adapter is attached before select_pos is read. This still works because rows are
		// built in the layout pass after onCreate returns.
		list_device_type.setAdapter(new MyAdapter());
		list_device_type.setOnItemClickListener(this);
		if(getIntent()!=null){
			select_pos=getIntent().getIntExtra("select_pos", 0);
			System.out.println("select_pos========="+select_pos);
			// For example, 4 becomes 1 and the doorbell row is checked; other values outside 0 and
			// 1, such as 2, check no row.
			if(select_pos==4){
				select_pos=1;
			}
		}
	}

	public void onBackClick(View v) {
		finish();
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Fixed at two rows; getView only fills positions 0 and 1, so a larger count would
			// need new branches there.
			return 2;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			// A recycled view may still have the check state of another row. That is why
			// visibility is set both ways on every call.
			if (convertView == null) {
				convertView = LayoutInflater.from(DeviceTypeSelectActivity.this).inflate(
						R.layout.device_type_item, null);

			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.type_icon);
			TextView textView = (TextView) convertView.findViewById(R.id.type_name);
			if (select_pos == pos) {
				convertView.findViewById(R.id.image).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.image).setVisibility(View.GONE);
			}
			if (pos == 0) {
				imageView.setImageResource(R.drawable.index_icon_ipc);
				textView.setText(R.string.type_camera_str);
			} else if (pos == 1) {
				imageView.setImageResource(R.drawable.index_doorbell);
				textView.setText(R.string.type_doorbell_str);
			}

			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		// The key is spelled "postion", so the caller must read that exact key. The value is the
		// row index, so picking the doorbell row returns 1 even when select_pos was 4.
		intent.putExtra("postion", position);
		setResult(RESULT_OK, intent);
		finish();
	}
}
