/*
 * Stand-in for the phone-side library that sends Wi-Fi credentials to a new device by sound.
 * Here it encodes the SSID and password as a string of hex digits: each field is its UTF-8 byte
 * count (4 hex digits) followed by its bytes (2 hex digits each). VoicePlayer plays one tone per
 * digit; decodeSSIDWiFi reverses the encoding.
 */
package voice.encoder;

import java.nio.charset.Charset;

public class DataEncoder {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encodeSSIDWiFi(String ssid, String pwd) {
		StringBuilder sb = new StringBuilder();
		appendField(sb, ssid);
		appendField(sb, pwd);
		return sb.toString();
	}

	private static void appendField(StringBuilder sb, String s) {
		byte[] b = (s == null ? "" : s).getBytes(UTF8);
		sb.append(String.format("%04x", b.length & 0xffff));
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
	}

	/** Returns {ssid, pwd}, or null when text is not one whole encoding. */
	public static String[] decodeSSIDWiFi(String text) {
		String[] out = new String[2];
		int p = 0;
		try {
			for (int i = 0; i < 2; i++) {
				int n = hex(text, p, 4);
				p += 4;
				byte[] b = new byte[n];
				for (int j = 0; j < n; j++, p += 2) {
					b[j] = (byte) hex(text, p, 2);
				}
				out[i] = new String(b, UTF8);
			}
		} catch (RuntimeException e) {
			return null;
		}
		return p == text.length() ? out : null;
	}

	private static int hex(String text, int from, int len) {
		int v = 0;
		for (int i = from; i < from + len; i++) {
			int d = Character.digit(text.charAt(i), 16);
			if (d < 0) {
				throw new NumberFormatException(text);
			}
			v = v * 16 + d;
		}
		return v;
	}
}
