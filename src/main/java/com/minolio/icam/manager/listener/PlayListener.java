package com.minolio.icam.manager.listener;

/**
 * Callbacks keyed by did: video and audio data, JSON parameter results, status changes, alarm
 * pushes and pushed P2P credentials.
 */
public interface PlayListener {
	/**
	 * 视频数据回调
	 * 
	 * @param did
	 * @param data
	 * @param len
	 * @param videoType
	 */
	void callBackVideoData(long did, byte[] data, int len, int videoType);

	/**
	 * 声音数据回调
	 * 
	 * @param did
	 * @param data
	 * @param len
	 */
	void callBackAudioData(long did, byte[] data, int len);

	/**
	 * 设备参数返回
	 * 
	 * @param did
	 * @param json
	 */
	void cameraGetParamsResult(long did, String json);

	/**
	 * 设备状态改变
	 * @param did
	 * @param nError
	 * @param nType
	 */
	void receiveDeviceStatus(long did, int nError, int nType);

	/**
	 * 报警推送
	 * @param did
	 * @param json
	 */
	void smartAlarmNotify(long did, String json);
	
	/**
	 * 获取智能报警详细信息返回
	 * @param did
	 * @param json
	 */
	void smartAlarmCodeGetParamsResult(long did, String json);

	/**
	 * p2p主动上报用户名密码
	 * @param did
	 * @param json
	 */
	void getP2pUserResult(long did, String json);
}
