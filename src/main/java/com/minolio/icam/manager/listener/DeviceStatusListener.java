/*
 * Reports status, image and zone arming changes keyed by userid, and hands over a device list to
 * load.
 */
package com.minolio.icam.manager.listener;

import android.graphics.Bitmap;

import com.minolio.icam.manager.Device;

import java.util.List;

public interface DeviceStatusListener {

	void receiveDeviceStatus(long userid, int status, int dType);

	void receiveDeviceImage(long userid, Bitmap bitmap, int dType);

	void receiveDeviceZoneArming(long userid, int zoneArming);
	
	/**
	 * 加载设备列表
	 * @param listData
	 */
	void loadListData(List<Device> listData);
}
