/*
 * User settings: the JSON get result and the set nType and nResult.
 */
package com.minolio.icam.manager.listener;

public interface UserListener {
	void userGetParamsResult(long userid, String json);

	void userSetParamsResult(long userid, long nType, int nResult);

}
