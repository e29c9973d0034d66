package com.minolio.icam.manager.listener;

/**
 * Alias settings: the JSON get result and the set outcome with seq and nError.
 */
public interface AliasListener {

	void aliasGetParamsResult(long userid, String json);

	void setAliasParamsResult(long userid, long seq, int nError);
}
