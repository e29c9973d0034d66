/*
 * Robolectric tests of how the device layer handles alarms and rings. TestSupport.connect logs a
 * simulated device in and DeviceSDK.raiseAlarm sends it an alarm code. Each test checks the stored
 * message, the posted notification and the alarm or ring activity the manager asks to start. Those
 * activities are then built from the recorded intent and driven by slides, clicks, the back key
 * and elapsed time.
 */
package com.minolio.icam.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.TestSupport;
import com.minolio.icam.activity.AlarmNotifytionActivity;
import com.minolio.icam.activity.DevicePlayActivity1;
import com.minolio.icam.activity.DoorbellNotifytionActivity2;
import com.minolio.icam.activity.DoorbellPlayActivity2;
import com.minolio.icam.bean.MessageModel;
import com.minolio.icam.store.MessageDao;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 7, 8 and the login: alarms and rings raised by the simulated devices of stubs/devices.json. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLayerTest {
	private static final String CAM = "ICAM-000201-BBBBB", SCAM = "SCAM-000301-CCCCC", BELL = "DBEL-000101-AAAAA";
	private Application app;

	@Before
	public void setUp() {
		TestSupport.resetStores();
		TestSupport.clearStatic("com.minolio.icam.manager.DeviceManager", "instance");
		DeviceSDK.reset();
		// These statics keep ring state between tests, so each test starts with no doorbell call
		// in progress and no remembered alarms.
		DeviceManager.isDoorBellCalling = false;
		DeviceManager.doorBellAlarmMap.clear();
		app = RuntimeEnvironment.getApplication();
	}

	private List<MessageModel> messages(String did) {
		return MessageDao.getInstance(app).queryMessage(did);
	}

	/**
	 * Idling first lets work queued by the previous step run before the screen is built from the
	 * intent.
	 */
	private Activity open(Class<? extends Activity> cls, Intent intent) {
		TestSupport.idle();
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Drags the slider's handle to its right or left end, as a finger does. */
	private static void slide(ViewGroup slider, View handle, boolean right) {
		// The drag starts at the handle's centre and ends at x 0 or at the slider's full width
		// with the same y. The three events are 50 ms apart and dispatched to the slider itself.
		float x = handle.getLeft() + handle.getWidth() / 2f, y = handle.getTop() + handle.getHeight() / 2f;
		float end = right ? slider.getWidth() : 0;
		long t = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, end, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, end, y, 0));
		TestSupport.idle();
	}

	@Test
	public void alarmIsStoredNotifiedSnappedAndOpensLiveView() throws Exception {
		// With vibration off and a chosen raw sound, the notification must carry that resource as
		// its sound and no vibrate pattern.
		app.getSharedPreferences("AlarmBellSet", Context.MODE_PRIVATE).edit().putBoolean("alarm_vibration_on_off", false)
				.putInt("alarm_bell", R.raw.alarm).commit();
		TestSupport.connect(CAM, "Garden", "admin123", 0);
		// CAM's alarm code 32 must be stored as the motion alarm text with message type 3 and a
		// non-empty snapshot file.
		DeviceSDK.raiseAlarm(CAM, 32);
		MessageModel m = messages(CAM).get(0);
		assertEquals(app.getString(R.string.alerm_motion_alarm), m.getMessage());
		assertEquals(3, m.getMsgType());
		assertTrue(new java.io.File(m.getPath()).length() > 0);
		// The alarm notification is read back by id 1514.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1514);
		assertTrue(n.sound.toString().endsWith("/" + R.raw.alarm));
		assertNull(n.vibrate);

		Intent alarm = shadowOf(app).getNextStartedActivity();
		// The recorded alarm intent is reused for three screens: slid right it opens live view on
		// CAM, the close icon finishes it, and left alone it stays open.
		Activity a = open(AlarmNotifytionActivity.class, alarm);
		assertEquals(m.getMessage(), ((TextView) a.findViewById(R.id.message_item)).getText().toString());
		slide((ViewGroup) a.findViewById(R.id.slider_layout), a.findViewById(R.id.slider_icon), true);
		Intent live = shadowOf(app).getNextStartedActivity();
		assertEquals(DevicePlayActivity1.class.getName(), live.getComponent().getClassName());
		assertEquals(CAM, live.getStringExtra("did"));
		assertTrue(a.isFinishing());

		a = open(AlarmNotifytionActivity.class, alarm);
		a.findViewById(R.id.getup_finish_ico).performClick();
		assertTrue(a.isFinishing());
		a = open(AlarmNotifytionActivity.class, alarm);
		// The screen must still be open after 29000 ms and finished by 30000 ms.
		TestSupport.idleFor(29000);
		assertTrue(!a.isFinishing());
		TestSupport.idleFor(1000);
		assertTrue(a.isFinishing());
	}

	@Test
	public void smartCameraAlarmGetsItsSnapshotLaterAndShowsTheZoneAlias() throws Exception {
		TestSupport.connect(SCAM, "Living Room", "888888", 3);
		DeviceSDK.raiseAlarm(SCAM, 72);
		// The smart camera's alarm is stored with an empty path at first; within 10000 ms the path
		// is filled with a .jpg file.
		assertEquals("", messages(SCAM).get(0).getPath());
		Activity a = open(AlarmNotifytionActivity.class, shadowOf(app).getNextStartedActivity());
		TestSupport.idle();
		// The text uses the zone's alias from the simulated device, here "Hall PIR", followed by
		// "Channel alarm".
		assertEquals("Hall PIR Channel alarm",
				((TextView) a.findViewById(R.id.message_item)).getText().toString());
		TestSupport.idleFor(10000);
		assertTrue(messages(SCAM).get(0).getPath().endsWith(".jpg"));
	}

	@Test
	public void ringIsAnsweredHungUpOrLeftAndRepeatsAreIgnored() throws Exception {
		// The ring length is set to 5, and the last screen below must close on its own within 5000
		// ms.
		app.getSharedPreferences("AlarmBellSet", Context.MODE_PRIVATE).edit().putInt("alarm_bell_len", 5).commit();
		TestSupport.connect(BELL, "Front Door", "123456", 4);
		DeviceSDK.raiseAlarm(BELL, 41);
		Intent ring = shadowOf(app).getNextStartedActivity();
		assertEquals(DoorbellNotifytionActivity2.class.getName(), ring.getComponent().getClassName());
		// A second ring while the first is still open adds no message and starts no activity.
		DeviceSDK.raiseAlarm(BELL, 41);
		assertEquals(1, messages(BELL).size());
		assertNull(shadowOf(app).getNextStartedActivity());

		Activity a = open(DoorbellNotifytionActivity2.class, ring);
		// Characters 11 to 15 of the time extra are what the ring screen shows as its time.
		assertEquals(ring.getStringExtra("time").substring(11, 16), ((TextView) a.findViewById(R.id.time_item)).getText().toString());
		a.findViewById(R.id.open_doorbell_item).performClick();
		assertEquals(DoorbellPlayActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		a = open(DoorbellNotifytionActivity2.class, ring);
		slide((ViewGroup) a.findViewById(R.id.door_slider_layout), a.findViewById(R.id.door_slider_icon), true);
		assertEquals(DoorbellPlayActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Answering by the open button or by sliding right sends no busy reply. The hang-up
		// button, sliding left, the back key and the time-out each raise busyCount by one, from 1
		// up to 4.
		assertEquals(0, DeviceSDK.busyCount(BELL));

		a = open(DoorbellNotifytionActivity2.class, ring);
		a.findViewById(R.id.close_doorbell_item).performClick();
		assertEquals(1, DeviceSDK.busyCount(BELL));
		a = open(DoorbellNotifytionActivity2.class, ring);
		slide((ViewGroup) a.findViewById(R.id.door_slider_layout), a.findViewById(R.id.door_slider_icon), false);
		assertEquals(2, DeviceSDK.busyCount(BELL));
		a = open(DoorbellNotifytionActivity2.class, ring);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertEquals(3, DeviceSDK.busyCount(BELL));
		a = open(DoorbellNotifytionActivity2.class, ring);
		TestSupport.idleFor(5000);
		assertTrue(a.isFinishing());
		assertEquals(4, DeviceSDK.busyCount(BELL));
	}
}
