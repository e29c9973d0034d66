package com.minolio.icam.manager.listener;

/**
 * Smart alarm settings keyed by userid: two JSON get results and a set outcome with nType and nResult.
 */
public interface SmartAlarmSetListener {
	/**
	 * 获取智能报警 参数返回
	 * @param userid
	 * @param json
	 */
	void smartAlarmCodeGetParamsResult(long userid, String json);
	/**
	 * 获取智能报警code参数返回
	 * @param userid
	 * @param json
	 */
	void getSceneAlarmCodeParamsResult(long userid, String json);
	
	/**
	 * 设置智能报警code参数返回
	 * 
	 * @param userid
	 * @param nType
	 * @param nResult
	 */
	void setSmartAlarmCodeParamsResult(long userid, long nType, int nResult);
}
