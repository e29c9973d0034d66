/*
 * Reports a switch status as JSON for the given did.
 */
package com.minolio.icam.manager.listener;

public interface SwitchListener {
	void callbackSwitchStatus(long did,String json);

}
