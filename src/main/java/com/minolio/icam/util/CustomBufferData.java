/*
 * Holder pairing a CustomBufferHead with its payload bytes; no logic.
 */
package com.minolio.icam.util;

/**
 * 音频数据块：头和数据
 */
public class CustomBufferData {

	public CustomBufferHead head;
	public byte[] data;
}
