package com.minolio.icam.manager.listener;

/**
 * Both firmware callbacks report an nType and an nResult for the device's userid.
 */
public interface SystemFirmwareListener {

	void transmissionSuccess(long userid, long nType, int nResult);
	
	void suretransmission(long userid, long nType, int nResult);

}
