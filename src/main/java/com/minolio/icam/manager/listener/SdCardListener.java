/*
 * SD card settings: the JSON get result and the set nType and nResult.
 */
package com.minolio.icam.manager.listener;

public interface SdCardListener {
	void sdCardGetParamsResult(long userid, String json);

	void setsdCardParamsResult(long userid, long nType, int nResult);

}
