/*
 * Delivers a record file result with its type and JSON, keyed by did.
 */
package com.minolio.icam.manager.listener;

public interface WvrMessageListener {
	void callBack_recordFile(int did, int type, int result, String json);

}
