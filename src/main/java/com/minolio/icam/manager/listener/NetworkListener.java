/*
 * Delivers network information as JSON, keyed by userid.
 */
package com.minolio.icam.manager.listener;

public interface NetworkListener {
	void getNetwork(long userid, String json);
}
