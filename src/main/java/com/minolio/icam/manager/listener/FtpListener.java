/*
 * FTP settings: the JSON get result and the set nType and nResult.
 */
package com.minolio.icam.manager.listener;

public interface FtpListener {

	void FtpGetParamsResult(long userid, String json);

	void setFtpParamsResult(long userid, long nType, int nResult);
}
