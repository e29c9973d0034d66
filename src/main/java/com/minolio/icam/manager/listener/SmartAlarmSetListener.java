package com.minolio.icam.manager.listener;

/**
 * Smart alarm settings keyed by did: two JSON get results and a set outcome with seq and nError.
 */
public interface SmartAlarmSetListener {
	/**
	 * 获取智能报警 参数返回
	 * @param did
	 * @param json
	 */
	void smartAlarmCodeGetParamsResult(long did, String json);
	/**
	 * 获取智能报警code参数返回
	 * @param did
	 * @param json
	 */
	void getSceneAlarmCodeParamsResult(long did, String json);
	
	/**
	 * 设置智能报警code参数返回
	 * 
	 * @param did
	 * @param seq
	 * @param nError
	 */
	void setSmartAlarmCodeParamsResult(long did, long seq, int nError);
}
