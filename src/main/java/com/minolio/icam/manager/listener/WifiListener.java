package com.minolio.icam.manager.listener;

/**
 * Scan results and the current connection arrive as JSON; configuring reports nType and nResult.
 */
public interface WifiListener {

	/**
	 * 返回遍历到的wifi热点信息
	 * 
	 * @param userid
	 * @param json
	 */
	void WifiScanResult(long userid, String json);

	/**
	 * 返回已经连接的wifi热点信息
	 * 
	 * @param userid
	 * @param json
	 */
	void WifiGetParamsResult(long userid, String json);

	/**
	 * 配置wifi返回
	 * 
	 * @param userid
	 * @param nType
	 * @param nResult
	 */
	void setWifiParamsResult(long userid, long nType, int nResult);

}
