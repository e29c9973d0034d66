/*
 * Plain holder for one message record: its own id, the device's did and name, the message text and
 * type codes, a file path, a time, a video type and size, plus a Bitmap and a selected flag. Each
 * field has a getter and setter with no checks. Unlike DeviceModel it is not Serializable, so it
 * cannot be passed as a Serializable extra.
 */
package com.minolio.icam.bean;

import android.graphics.Bitmap;

public class MessageModel {
	private int id;
	private String did;
	private String message;
	private int msgType;
	private String path;
	/**
	 * A long with no unit fixed by this class; 0 until set.
	 */
	private long time;
	private int alarmType;
	private String deviceName;
	/**
	 * Keeps the reference it is given; this class neither copies nor recycles the Bitmap.
	 */
	private Bitmap bitmap;
	private boolean selected;
	private int videoType;
	private int videoSize;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(int alarmType) {
		this.alarmType = alarmType;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getVideoType() {
		return videoType;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}

	public int getVideoSize() {
		return videoSize;
	}

	public void setVideoSize(int videoSize) {
		this.videoSize = videoSize;
	}
}
