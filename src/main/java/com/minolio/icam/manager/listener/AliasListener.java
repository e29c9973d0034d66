package com.minolio.icam.manager.listener;

/**
 * Alias settings: the JSON get result and the set outcome with nType and nResult.
 */
public interface AliasListener {

	void aliasGetParamsResult(long userid, String json);

	void setAliasParamsResult(long userid, long nType, int nResult);
}
