/*
 * Date settings: the JSON get result and the set nType and nResult.
 */
package com.minolio.icam.manager.listener;

public interface DateListener {

	void dateGetParamsResult(long userid, String json);

	void setDateParamsResult(long userid, long nType, int nResult);

}
