/*
 * Robolectric tests of BridgeService. One test calls onStartCommand directly with a "tag" extra to
 * move the service into and out of the foreground. The other test creates the service and sends it
 * connectivity and audio broadcasts. It then checks two things: the session status that
 * DeviceManager keeps for the device, and AudioPlayerUtil's current audio mode. setUp gives each
 * test a single stored device of type 4 with the login admin / 123456, running against a freshly
 * reset simulated DeviceSDK.
 */
package com.minolio.icam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.minolio.icam.R;
import com.minolio.icam.TestSupport;
import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.DeviceSDK;
import com.minolio.icam.store.DeviceDao;
import com.minolio.icam.util.AudioPlayerUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeServiceTest {
	private static final String BELL = "DBEL-000101-AAAAA";
	private Application app;
	private DeviceManager manager;

	@Before
	public void setUp() {
		TestSupport.resetStores();
		// Clearing DeviceManager's static "instance" and calling DeviceSDK.reset keeps an earlier
		// test's manager, sessions and search state out of this test. reset also stops running
		// streams and rereads the simulated devices file.
		TestSupport.clearStatic("com.minolio.icam.manager.DeviceManager", "instance");
		DeviceSDK.reset();
		app = RuntimeEnvironment.getApplication();
		DeviceModel m = new DeviceModel();
		m.setDevID(BELL);
		m.setDevName("Front Door");
		m.setDeviceType(4);
		m.setUsername("admin");
		m.setPassword("123456");
		DeviceDao.getInstance(app).saveDevice(m);
		manager = DeviceManager.getDeviceManager(app);
	}

	@Test
	public void tagsMoveServiceInAndOutOfForeground() {
		// Only create() is run. The start commands are then issued by hand, with startIds 1 and 2,
		// so each tag value is tested on its own.
		BridgeService s = Robolectric.buildService(BridgeService.class).create().get();
		s.onStartCommand(new Intent().putExtra("tag", 0), 0, 1);
		// Tag 0 must leave the service in the foreground, with R.drawable.app as the notification
		// id.
		assertEquals(R.drawable.app, shadowOf(s).getLastForegroundNotificationId());
		s.onStartCommand(new Intent().putExtra("tag", 1), 0, 2);
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void receiversReconnectAndSwitchAudio() throws Exception {
		Robolectric.buildService(BridgeService.class).create();
		// The simulated SDK reports 0 and then 100 from its own thread after openDevice returns.
		// Polling is therefore needed before the session can be relied on to be online.
		TestSupport.await(() -> manager.getDevice(BELL) != null && manager.getDevice(BELL).getStatus() == 100);
		// The stub's reboot resets the simulated login to admin with an empty password. Any
		// reconnect after this point fails with the stored 123456 and shows up as 101, so a
		// reconnect cannot go unnoticed.
		manager.getDevice(BELL).reboot();
		// The first broadcast is the state at registration: no reconnect.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.idle();
		// The pause and second idle give any reconnect started by the first broadcast time to
		// finish. A status still at 100 afterwards proves no reconnect happened.
		Thread.sleep(300);
		TestSupport.idle();
		assertEquals(100, manager.getDevice(BELL).getStatus());
		// The next one reconnects: the device now refuses the stored login.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.await(() -> manager.getDevice(BELL).getStatus() == 101);

		// Runs state 1 (expects headset mode) and then state 0 (expects speaker mode), so both
		// branches of the receiver are checked in turn.
		for (int state = 1; state >= 0; state--) {
			app.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY").putExtra("state", state));
			TestSupport.idle();
			assertEquals(state == 1 ? AudioPlayerUtil.MODE_HEADSET : AudioPlayerUtil.MODE_SPEAKER,
					AudioPlayerUtil.getManager().getCurrentMode());
		}
		// A wired headset plugged in: its plug broadcast carries the state.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		TestSupport.idle();
		assertEquals(AudioPlayerUtil.MODE_HEADSET, AudioPlayerUtil.getManager().getCurrentMode());
	}
}
