package com.minolio.icam.manager.listener;

/**
 * Language settings: the JSON get result and the set outcome with nType and nResult.
 */
public interface DoorBellLanguageListener {

	void languageGetParamsResult(long userid, String json);

	void setLanguageParamsResult(long userid, long nType, int nResult);

}
