package com.minolio.icam.manager.listener;

/**
 * AP settings: the JSON get result and the set outcome with nType and nResult.
 */
public interface ApListener {

	void apGetParamsResult(long userid, String json);

	void setApParamsResult(long userid, long nType, int nResult);

}
