package com.minolio.icam.manager.listener;

/**
 * 报警接口
 */
public interface AlarmListener {

	/**
	 * 报警参数返回
	 * 
	 * @param userid
	 * @param json
	 */
	void alarmGetParamsResult(long userid,String json);

	/**
	 * 设置报警参数 返回
	 * 
	 * @param userid
	 * @param nType
	 * @param nResult
	 */
	void setAlarmParamsResult(long userid, long nType, int nResult);
}
