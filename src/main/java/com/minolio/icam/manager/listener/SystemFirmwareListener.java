package com.minolio.icam.manager.listener;

/**
 * Both firmware callbacks report a seq and an nError for device did.
 */
public interface SystemFirmwareListener {

	void transmissionSuccess(long did, long seq, int nError);
	
	void suretransmission(long did, long seq, int nError);

}
