/*
 * Exercises the two live-view screens under Robolectric with native graphics, on devices connected
 * through TestSupport.connect. Background work such as drawing, talking and recording has no
 * visible sign, so the tests read private fields by reflection and poll them with
 * TestSupport.await. setUp resets the stores, the DeviceManager singleton and the SDK. It also
 * clears DeviceManager's static call flag and doorbell alarm map, so no state from another test is
 * left behind.
 */
package com.minolio.icam.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.TestSupport;
import com.minolio.icam.component.MyRender;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.DeviceSDK;
import com.minolio.icam.store.MessageDao;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 10 (DoorbellPlayActivity2) and 11: live view on the simulated devices of stubs/devices.json. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private static final String SCAM = "SCAM-000301-CCCCC", BELL = "DBEL-000101-AAAAA";
	private Application app;

	@Before
	public void setUp() {
		TestSupport.resetStores();
		TestSupport.clearStatic("com.minolio.icam.manager.DeviceManager", "instance");
		DeviceSDK.reset();
		DeviceManager.isDoorBellCalling = false;
		DeviceManager.doorBellAlarmMap.clear();
		app = RuntimeEnvironment.getApplication();
	}

	private static Field field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field declared in a
		// superclass is not found.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private <T extends Activity> ActivityController<T> play(Class<T> cls, String did) {
		// The controller is returned, not the activity, so a test can later pause, stop and
		// destroy the screen.
		return Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("did", did)).setup();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void doorbellLiveViewDrawsTalksOpensSavesAndRestartsOnReconnect() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// ShadowMediaPlayer needs media info registered for a data source before it can be
		// prepared, here for the shutter sound of the photo button.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.minolio.icam/" + R.raw.photoshutter),
				new ShadowMediaPlayer.MediaInfo());
		Device d = TestSupport.connect(BELL, "Front Door", "123456", 4);
		ActivityController<DoorbellPlayActivity2> c = play(DoorbellPlayActivity2.class, BELL);
		final DoorbellPlayActivity2 a = c.get();
		final MyRender render = (MyRender) field(a, "myRender").get(a);
		// A frame count above zero shows that the stream is decoded and drawn by the render.
		TestSupport.await(() -> render.getFrameCount() > 0);

		View talk = a.findViewById(R.id.doorbell_talk_item);
		long t = SystemClock.uptimeMillis();
		// Holding the talk item down starts talk; the SDK's byte count for the device proves audio
		// actually reached it.
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		TestSupport.await(() -> DeviceSDK.talkBytes(BELL) > 0);
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
		// A cancelled press ends the talk as a release does.
		final Field talking = field(d, "talking");
		// The release must clear the Device's talking flag before the cancel case is tried, so
		// that case starts from a fresh press.
		TestSupport.await(() -> !talking.getBoolean(d));
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_DOWN, 1, 1, 0));
		TestSupport.await(() -> talking.getBoolean(d));
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		TestSupport.await(() -> !talking.getBoolean(d));

		// Each click on the status item flips the lock: open after the first click, closed after
		// the second.
		a.findViewById(R.id.doorbell_status_item).performClick();
		assertTrue(DeviceSDK.isLockOpen(BELL));
		a.findViewById(R.id.doorbell_status_item).performClick();
		assertFalse(DeviceSDK.isLockOpen(BELL));

		// Counted, not queried: queryMessage decodes pictures, which native graphics can't do on this JVM.
		final MessageDao dao = MessageDao.getInstance(app);
		a.findViewById(R.id.doorbell_takephoto_item).performClick();
		TestSupport.await(() -> dao.getPictureCount(BELL) == 1);

		View record = a.findViewById(R.id.doorbell_record_item);
		record.performClick();
		final Field started = field(a, "isStartRecording");
		TestSupport.await(() -> started.getBoolean(a));
		// Back during a recording must not close the screen; it shows ptz_takevideo_show instead.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.ptz_takevideo_show), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// A stop this soon is rejected with play_videoing_show, and no video is saved.
		record.performClick();
		assertEquals(app.getString(R.string.play_videoing_show), ShadowToast.getTextOfLatestToast());
		assertEquals(0, dao.getVideoCount(BELL));
		Field since = field(a, "curRecordVideoTime");
		// Moving the start time back by 10000 ms makes the recording look ten seconds old, so the
		// next click stops it and saves one video.
		since.setLong(a, since.getLong(a) - 10000);
		record.performClick();
		assertEquals(1, dao.getVideoCount(BELL));

		DeviceSDK.closeDevice(d.getUserid()); // the connection drops: the stream ends
		// After the drop, the count must stay the same through 300 ms; after connectionDevice it
		// must rise above that value, so the stream restarts on reconnect.
		final int frames = render.getFrameCount();
		Thread.sleep(300);
		assertEquals(frames, render.getFrameCount());
		d.connectionDevice();
		TestSupport.await(() -> render.getFrameCount() > frames);
		// Runs the screen through the rest of its lifecycle before the test ends.
		c.pause().stop().destroy();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraLiveViewDrawsSavesAPictureAndShowsASmartAlarm() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestSupport.connect(SCAM, "Living Room", "888888", 3);
		ActivityController<DevicePlayActivity1> c = play(DevicePlayActivity1.class, SCAM);
		DevicePlayActivity1 a = c.get();
		final MyRender render = (MyRender) field(a, "myRender").get(a);
		TestSupport.await(() -> render.getFrameCount() > 0);
		a.findViewById(R.id.device_takephoto_item).performClick();
		TestSupport.await(() -> MessageDao.getInstance(app).getPictureCount(SCAM) == 1);
		// Raises alarm 72 on the camera; idling lets the screen show it.
		DeviceSDK.raiseAlarm(SCAM, 72);
		TestSupport.idle();
		TextView alarm = (TextView) a.findViewById(R.id.device_alarm_item);
		assertEquals(View.VISIBLE, alarm.getVisibility());
		// The alarm text must equal the message stored at index 1 for the camera, and no activity
		// is started: the alarm is shown in place on the live view.
		assertEquals(MessageDao.getInstance(app).queryMessage(SCAM).get(1).getMessage(), alarm.getText().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		c.pause().stop().destroy();
	}
}
