/*
 * Backs a message list: each row shows a MessageModel's time, text, optional picture and video
 * mark. setEdit only switches a flag that getView reads, so the caller must refresh the list for
 * the check boxes to show or hide. The selected state lives on each MessageModel, not in the rows,
 * so it survives scrolling and row reuse.
 */
package com.minolio.icam.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.activity.PictureViewActivity;
import com.minolio.icam.bean.MessageModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 消息列表: a row per message, its time, text and picture, or a video mark for a video (msgType 2:
 * a recorded video or a record file on the device). In edit mode a check box sets the message's
 * selected flag. Tapping a picture shows it in PictureViewActivity ("filePath").
 */
public class MessageAdapter extends BaseAdapter {
	private Context context;
	private List<MessageModel> list;
	private boolean edit;
	/**
	 * Shared by all rows; getTime is read as milliseconds since the epoch, as Date expects, and
	 * shown in the default time zone.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public MessageAdapter(Context context, List<MessageModel> list) {
		this.context = context;
		this.list = list;
	}

	public void setEdit(boolean edit) {
		this.edit = edit;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.message_item, parent, false);
		}
		final MessageModel model = list.get(position);
		((TextView) convertView.findViewById(R.id.msg_item_time)).setText(format.format(new Date(model.getTime())));
		((TextView) convertView.findViewById(R.id.msg_item_text)).setText(model.getMessage());
		convertView.findViewById(R.id.msg_item_video).setVisibility(model.getMsgType() == 2 ? View.VISIBLE : View.GONE);
		ImageView image = (ImageView) convertView.findViewById(R.id.msg_item_image);
		image.setImageBitmap(model.getBitmap());
		// Rows without a bitmap hide the image, so there is nothing to tap on them.
		image.setVisibility(model.getBitmap() != null ? View.VISIBLE : View.GONE);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PictureViewActivity.class);
				intent.putExtra("filePath", model.getPath());
				context.startActivity(intent);
			}
		});
		CheckBox check = (CheckBox) convertView.findViewById(R.id.msg_item_check);
		check.setVisibility(edit ? View.VISIBLE : View.GONE);
		// A reused row still has the listener of its former message.
		check.setOnCheckedChangeListener(null);
		// Set while no listener is attached, so restoring this row's state is not written into the
		// reused row's former message.
		check.setChecked(model.isSelected());
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				model.setSelected(checked);
			}
		});
		return convertView;
	}
}
