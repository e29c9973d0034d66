/*
 * Stand-in for the phone-side library (wificonfig broadcast) that sends Wi-Fi credentials to a new
 * device. Here nothing is broadcast: BroadcastWifi hands the SSID and password to the simulated
 * devices through DeviceSDK.receiveWifiCredentials. The key, which would encrypt the broadcast,
 * is not used.
 */
package com.hsmartlink.jni;

import com.minolio.icam.manager.DeviceSDK;

public class wificonfig {

	/** Returns 0 when handed over, -1 without an SSID. */
	public static int BroadcastWifi(String ssid, String pwd, String key) {
		if (ssid == null || ssid.length() == 0) {
			return -1;
		}
		DeviceSDK.receiveWifiCredentials(ssid, pwd == null ? "" : pwd);
		return 0;
	}
}
