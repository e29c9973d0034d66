/*
 * Keeps one process-wide router that moves audio output between loudspeaker, earpiece and wired
 * headset. Each changeTo method calls setRoute to set the AudioManager's mode and speakerphone
 * flag, then records the choice in currentMode for getCurrentMode.
 */
package com.minolio.icam.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * 音频输出切换（扬声器、听筒、耳机）
 */
public class AudioPlayerUtil {

	public static final int MODE_SPEAKER = 0;
	public static final int MODE_HEADSET = 1;
	public static final int MODE_EARPIECE = 2;

	private static AudioPlayerUtil manager;
	private int currentMode = MODE_SPEAKER;

	private AudioPlayerUtil() {
	}

	/**
	 * Synchronized, so two threads making the first call can't each create an instance.
	 */
	public static synchronized AudioPlayerUtil getManager() {
		if (manager == null) {
			manager = new AudioPlayerUtil();
		}
		return manager;
	}

	/** The mode last switched to: MODE_SPEAKER, MODE_HEADSET or MODE_EARPIECE. */
	public int getCurrentMode() {
		return currentMode;
	}

	public void changeToSpeakerMode() {
		setRoute(AudioManager.MODE_NORMAL, true);
		currentMode = MODE_SPEAKER;
	}

	public void changeToEarpieceMode() {
		// Communication mode with the speakerphone off sends sound to the earpiece; headset mode
		// differs only by staying in MODE_NORMAL.
		setRoute(AudioManager.MODE_IN_COMMUNICATION, false);
		currentMode = MODE_EARPIECE;
	}

	public void changeToHeadsetMode() {
		setRoute(AudioManager.MODE_NORMAL, false);
		currentMode = MODE_HEADSET;
	}

	private void setRoute(int mode, boolean speakerOn) {
		AudioManager audioManager = getAudioManager();
		// With no AudioManager nothing is switched, yet the caller still records the new mode.
		if (audioManager != null) {
			audioManager.setMode(mode);
			audioManager.setSpeakerphoneOn(speakerOn);
		}
	}

	/**
	 * The callers pass no Context, so the AudioManager is looked up on each switch through the
	 * running application (never kept, so it always belongs to the current application).
	 */
	private AudioManager getAudioManager() {
		try {
			// Any failure of this reflective lookup is caught, logged and turned into null.
			Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			return app == null ? null : (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
