package com.minolio.icam.manager.listener;

/**
 * Callbacks keyed by userid: video and audio data, JSON parameter results, status changes, alarm
 * pushes and pushed P2P credentials.
 */
public interface PlayListener {
	/**
	 * 视频数据回调
	 * 
	 * @param userid
	 * @param data
	 * @param len
	 * @param videoType
	 */
	void callBackVideoData(long userid, byte[] data, int len, int videoType);

	/**
	 * 声音数据回调
	 * 
	 * @param userid
	 * @param data
	 * @param len
	 */
	void callBackAudioData(long userid, byte[] data, int len);

	/**
	 * 设备参数返回
	 * 
	 * @param userid
	 * @param json
	 */
	void cameraGetParamsResult(long userid, String json);

	/**
	 * 设备状态改变
	 * @param userid
	 * @param status
	 * @param dType
	 */
	void receiveDeviceStatus(long userid, int status, int dType);

	/**
	 * 报警推送
	 * @param userid
	 * @param json
	 */
	void smartAlarmNotify(long userid, String json);
	
	/**
	 * 获取智能报警详细信息返回
	 * @param userid
	 * @param json
	 */
	void smartAlarmCodeGetParamsResult(long userid, String json);

	/**
	 * p2p主动上报用户名密码
	 * @param userid
	 * @param json
	 */
	void getP2pUserResult(long userid, String json);
}
