package com.minolio.icam.manager.listener;

/**
 * Settings callbacks with an int did; a set result carries only a type, no JSON.
 */
public interface WvrDeviceSettingListener {
	/**
	 * 设备参数返回
	 * 
	 * @param did
	 * @param json
	 * @param type
	 */
	void callBackParams(int did, String json, int type);

	/**
	 * set result
	 * 
	 * @param did
	 * @param type
	 */
	void callBackSetResult(int did, int type);

}
