package com.minolio.icam.manager.listener;

/**
 * Each call delivers one recorded file entry, with its display name and size.
 */
public interface MessageListener {

	void recordFileList(long userid, int msgID, String filename, String showName, int fileSize);
}
