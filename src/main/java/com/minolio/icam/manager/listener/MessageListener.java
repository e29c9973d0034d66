package com.minolio.icam.manager.listener;

/**
 * Each call delivers one recorded file entry, with its time and size, and the number of files in
 * the answer.
 */
public interface MessageListener {

	void recordFileList(long userid, int fileCount, String filename, String time, int fileSize);
}
