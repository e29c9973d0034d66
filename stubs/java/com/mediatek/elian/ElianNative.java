/*
 * Stand-in for the phone-side library (Elian smart connection) that sends Wi-Fi credentials to a
 * new device. Here nothing is sent on a network: StartSmartConnection, after InitSmartConnection,
 * hands the SSID and password to the simulated devices through DeviceSDK.receiveWifiCredentials.
 * The key, which would encrypt the transmission, is not used.
 */
package com.mediatek.elian;

import com.minolio.icam.manager.DeviceSDK;

public class ElianNative {

	private static final int LIB_VERSION = 1;
	private static final int PROTO_VERSION = 1;
	private static boolean initialized;

	public static int InitSmartConnection(String target, int sendV1, int sendV4) {
		initialized = true;
		return 0;
	}

	/** Returns 0 when handed over, -1 before InitSmartConnection or without an SSID. */
	public static int StartSmartConnection(String ssid, String pwd, String key) {
		if (!initialized || ssid == null || ssid.length() == 0) {
			return -1;
		}
		DeviceSDK.receiveWifiCredentials(ssid, pwd == null ? "" : pwd);
		return 0;
	}

	public static int StopSmartConnection() {
		initialized = false;
		return 0;
	}

	public static int GetLibVersion() {
		return LIB_VERSION;
	}

	public static int GetProtoVersion() {
		return PROTO_VERSION;
	}
}
