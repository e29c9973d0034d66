/*
 * Stand-in for the phone-side library that sends Wi-Fi credentials to a new device by sound.
 * Here play() writes one 60 ms sine tone per hex digit of the text, on freqs[digit], to an
 * AudioTrack (16-bit mono PCM), playCount times with muteInterval ms of silence after each round.
 * When a play ends without stop(), the digits it played are decoded with DataEncoder and the
 * credentials are handed to the simulated devices through DeviceSDK.receiveWifiCredentials;
 * nothing is sent on a network.
 */
package voice.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.minolio.icam.manager.DeviceSDK;

public class VoicePlayer {

	private static final int RATE = 44100;
	private static final int TONE_SAMPLES = RATE * 60 / 1000;

	private int[] freqs = new int[16];
	private VoicePlayerListener listener;
	private volatile boolean stopped = true;

	public VoicePlayer() {
		for (int i = 0; i < freqs.length; i++) {
			freqs[i] = 4000 + 200 * i;
		}
	}

	public void setFreqs(int[] freqs) {
		this.freqs = freqs;
	}

	public void setListener(VoicePlayerListener listener) {
		this.listener = listener;
	}

	/** Ends a play in progress within one tone; its credentials are not handed over. */
	public void stop() {
		stopped = true;
	}

	/** Plays text as tones and returns when done; callers run it on their own thread. */
	public void play(String text, int playCount, int muteInterval) {
		stopped = false;
		if (listener != null) {
			listener.onPlayStart(this);
		}
		int minBuf = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, TONE_SAMPLES * 2), AudioTrack.MODE_STREAM);
		StringBuilder played = new StringBuilder();
		byte[] pcm = new byte[TONE_SAMPLES * 2];
		byte[] silence = new byte[RATE * Math.max(muteInterval, 0) / 1000 * 2];
		try {
			track.play();
			for (int round = 0; round < playCount && !stopped; round++) {
				played.setLength(0);
				for (int i = 0; i < text.length() && !stopped; i++) {
					int d = Character.digit(text.charAt(i), 16);
					if (d < 0 || d >= freqs.length) {
						continue;
					}
					tone(pcm, freqs[d]);
					track.write(pcm, 0, pcm.length);
					played.append(Character.forDigit(d, 16));
				}
				track.write(silence, 0, silence.length);
			}
			track.stop();
		} finally {
			track.release();
		}
		if (stopped) {
			return;
		}
		stopped = true;
		String[] cred = DataEncoder.decodeSSIDWiFi(played.toString());
		if (cred != null && cred[0].length() > 0) {
			DeviceSDK.receiveWifiCredentials(cred[0], cred[1]);
		}
		if (listener != null) {
			listener.onPlayEnd(this);
		}
	}

	private static void tone(byte[] pcm, int freq) {
		for (int i = 0; i < pcm.length / 2; i++) {
			short s = (short) (Math.sin(2 * Math.PI * freq * i / RATE) * 16000);
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
	}
}
