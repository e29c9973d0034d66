/*
 * DDNS settings: the JSON get result and the set nType and nResult.
 */
package com.minolio.icam.manager.listener;

public interface DdnsListener {
	void ddnsGetParamsResult(long userid, String json);

	void setDdnsParamsResult(long userid, long nType, int nResult);
}
