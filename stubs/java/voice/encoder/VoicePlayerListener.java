/*
 * Stand-in for the phone-side library that sends Wi-Fi credentials to a new device by sound:
 * the listener VoicePlayer calls when a play starts and when it has played to the end.
 */
package voice.encoder;

public interface VoicePlayerListener {

	void onPlayStart(VoicePlayer player);

	void onPlayEnd(VoicePlayer player);
}
