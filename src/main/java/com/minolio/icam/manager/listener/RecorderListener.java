package com.minolio.icam.manager.listener;

/**
 * Recording playback callbacks keyed by userid: the play position and the audio data.
 */
public interface RecorderListener {
	/**
	 * 录像回放位置
	 * 
	 * @param userid
	 * @param position
	 */
	void callBack_RecordPlayPos(long userid, int position);

	/**
	 * 声音数据回调
	 * 
	 * @param userid
	 * @param data
	 * @param len
	 */
	void callBackAudioData(long userid, byte[] data, int len);
}
