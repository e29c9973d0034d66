/*
 * Plain holder for a block's startcode and length; no logic.
 */
package com.minolio.icam.util;

/**
 * 音频数据块头：起始码和数据长度
 */
public class CustomBufferHead {

	public int startcode;
	public int length;
}
