/*
 * Mail settings: the JSON get result and the set nType and nResult.
 */
package com.minolio.icam.manager.listener;

public interface MailListener {
	void mailGetParamsResult(long userid, String json);

	void setMailParamsResult(long userid, long nType, int nResult);

}
