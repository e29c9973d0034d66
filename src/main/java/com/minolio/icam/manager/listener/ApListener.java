package com.minolio.icam.manager.listener;

/**
 * AP settings: the JSON get result and the set outcome with seq and nError.
 */
public interface ApListener {

	void apGetParamsResult(long userid, String json);

	void setApParamsResult(long userid, long seq, int nError);

}
