package com.minolio.icam.manager.listener;

import android.graphics.Bitmap;

/**
 * 设备消息接口
 */
public interface DeviceMessageListener {
	/**
	 * 设备状态变化
	 * 
	 * @param userid
	 * @param status
	 * @param dType
	 */
	void receiveDeviceStatus(long userid, int status, int dType);

	/**
	 * 设备图片变化
	 * 
	 * @param userid
	 * @param bitmap
	 * @param dType
	 */
	void receiveDeviceImage(long userid, Bitmap bitmap, int dType);

	/**
	 * 设备列表数据改变
	 */
	void notifyChangeData();
}
