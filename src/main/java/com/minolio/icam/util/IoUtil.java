/*
 * Stream helpers shared by the util package: one drains an InputStream into a String, the other
 * closes any Closeable without throwing.
 */
package com.minolio.icam.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流工具类
 */
public class IoUtil {

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String txtGetString(InputStream inputStream) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Decodes only after every byte is in, so a multi-byte character split across two
			// reads stays whole.
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			// On a read error the text is empty rather than null, so callers can't tell a failure
			// from an empty stream.
			return "";
		} finally {
			close(inputStream);
		}
	}

	/**
	 * Null-safe, and a failing close is logged only, so it can sit in finally blocks without
	 * hiding an earlier exception.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
