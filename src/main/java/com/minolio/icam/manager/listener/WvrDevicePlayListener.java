package com.minolio.icam.manager.listener;

/**
 * Playback-side callbacks; did is an int in callBackParams but a long in the other methods.
 */
public interface WvrDevicePlayListener {
	/**
	 * 设备参数返回
	 * 
	 * @param did
	 * @param json
	 * @param type
	 */
	void callBackParams(int did, String json, int type);

	/**
	 * 获取智能报警详细信息返回
	 * @param did
	 * @param json
	 */
	void smartAlarmCodeGetParamsResult(long did, String json);
	
	/**
	 * smart alarm
	 * 
	 * @param did
	 * @param json
	 * @param type
	 * @param isSmart
	 */
	void smartAlarmNotify(long did, String json, int type, int isSmart);
	
	
	/**
	 * A mount change carries no device id, only a status and a mount path.
	 */
	void callBackMountDevice(int deviceStatus, String mountPath);

	/**
	 * audio
	 * 
	 * @param did
	 * @param data
	 * @param len
	 */
	void callBackAudioData(long did, byte[] data, int len);

	/**
	 * deviceStatus
	 * 
	 * @param did
	 * @param type
	 */
	void deviceStatusChange(long did, int type);
}
