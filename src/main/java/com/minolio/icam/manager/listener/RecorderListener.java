package com.minolio.icam.manager.listener;

/**
 * Recording playback callbacks keyed by did: the play position and the audio data.
 */
public interface RecorderListener {
	/**
	 * 录像回放位置
	 * 
	 * @param did
	 * @param postion
	 */
	void callBack_RecordPlayPos(long did, int postion);

	/**
	 * 声音数据回调
	 * 
	 * @param did
	 * @param data
	 * @param len
	 */
	void callBackAudioData(long did, byte[] data, int len);
}
