/*
 * ONVIF and RTSP settings: a JSON get result for each, and set outcomes with nType and nResult.
 */
package com.minolio.icam.manager.listener;

public interface OnvifListener {
	void onvifGetParamsResult(long userid, String json);

	void rtspGetParamsResult(long userid, String json);

	void setonvifParamsResult(long userid, long nType, int nResult);

	void setrtspParamsResult(long userid, long nType, int nResult);

}
