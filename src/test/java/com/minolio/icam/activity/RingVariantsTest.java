/*
 * Tests the two ring screens that appear when the doorbell rings, and the DoorbellPlayActivity
 * player, all on one doorbell connected in setUp. ring() opens a ring screen with a fixed time and
 * a tag. assertAnswered checks that the player was started for the doorbell. DeviceSDK.busyCount
 * tells how many hang-ups reached the device. The player test reads private fields by reflection
 * to wait on its render, worker thread, talk state and recorder.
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
import android.view.ViewGroup;
import android.widget.TextView;

import com.minolio.icam.R;
import com.minolio.icam.TestSupport;
import com.minolio.icam.component.MyRender;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;
import com.minolio.icam.manager.DeviceSDK;
import com.minolio.icam.store.MessageDao;
import com.minolio.icam.util.FileHelper;

import java.io.File;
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
import org.robolectric.shadows.util.DataSource;

/** Jobs 9 and 10: the ring-screen variants and DoorbellPlayActivity on the simulated doorbell. */
@RunWith(RobolectricTestRunner.class)
public class RingVariantsTest {
	private static final String BELL = "DBEL-000101-AAAAA";
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStores();
		TestSupport.clearStatic("com.minolio.icam.manager.DeviceManager", "instance");
		DeviceSDK.reset();
		DeviceManager.isDoorBellCalling = false;
		DeviceManager.doorBellAlarmMap.clear();
		app = RuntimeEnvironment.getApplication();
		TestSupport.connect(BELL, "Front Door", "123456", 4);
	}

	private Activity ring(Class<? extends Activity> cls, int tag) {
		// The time extra is fixed so the screens' hours-and-minutes display can be checked as
		// "14:05".
		Intent i = new Intent(app, cls).putExtra("did", BELL).putExtra("time", "2024-05-06 14:05:33").putExtra("tag", tag);
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void assertAnswered() {
		// getNextStartedActivity takes the intent off the queue, so each answer must be checked
		// right after it happens.
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(DoorbellPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(BELL, play.getStringExtra("did"));
	}

	private static void back(Activity a) {
		// Calls onKeyDown directly rather than dispatching a key event through the window.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Drags the slider's handle to its right or left end. */
	private static void slide(Activity a, boolean right) {
		ViewGroup slider = (ViewGroup) a.findViewById(R.id.door_slider_layout);
		View h = a.findViewById(R.id.door_slider_icon);
		// The drag starts at the handle's centre and ends at the slider's right edge (its width)
		// or at x 0; for a 600 px slider, a right slide moves to x 600.
		float x = h.getLeft() + h.getWidth() / 2f, y = h.getTop() + h.getHeight() / 2f, end = right ? slider.getWidth() : 0;
		long t = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, end, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, end, y, 0));
		// Idling lets the answer or hang-up that the release triggers run before the caller checks
		// it.
		TestSupport.idle();
	}

	@Test
	public void firstVariantShowsNameAndTimeAnswersHangsUpAndTimesOut() {
		Activity a = ring(DoorbellNotifytionActivity.class, 1);
		assertEquals("Front Door", text(a, R.id.title_item));
		assertEquals("Front Door", text(a, R.id.name_item));
		assertEquals("14:05", text(a, R.id.time_item));
		a.findViewById(R.id.open_doorbell_item).performClick();
		assertAnswered();
		slide(ring(DoorbellNotifytionActivity.class, 1), true);
		assertAnswered();
		// Answering by button or by slide must never tell the device it is busy.
		assertEquals(0, DeviceSDK.busyCount(BELL));

		ring(DoorbellNotifytionActivity.class, 1).findViewById(R.id.close_doorbell_item).performClick();
		slide(ring(DoorbellNotifytionActivity.class, 1), false);
		back(a = ring(DoorbellNotifytionActivity.class, 1));
		assertTrue(a.isFinishing());
		// With tag 1, each of the three hang-ups (close button, left slide, back) counts one busy,
		// and back also finishes the screen.
		assertEquals(3, DeviceSDK.busyCount(BELL));
		ring(DoorbellNotifytionActivity.class, 0).findViewById(R.id.close_doorbell_item).performClick();
		back(ring(DoorbellNotifytionActivity.class, 0));
		// With tag 0, neither hang-up adds to the count, which stays at 3.
		assertEquals(3, DeviceSDK.busyCount(BELL));

		a = ring(DoorbellNotifytionActivity.class, 0);
		// The unanswered screen must still be open at 29000 ms and finished after 1000 ms more, so
		// it times out at 30 s.
		TestSupport.idleFor(29000);
		assertFalse(a.isFinishing());
		TestSupport.idleFor(1000);
		assertTrue(a.isFinishing());
	}

	@Test
	public void secondVariantShowsNameAnswersHangsUpAndTimesOut() {
		Activity a = ring(DoorbellNotifytionActivity1.class, 1);
		assertEquals("Front Door", text(a, R.id.title_item));
		assertEquals("14:05", text(a, R.id.time_item));
		slide(a, true);
		assertAnswered();
		ring(DoorbellNotifytionActivity1.class, 1).findViewById(R.id.open_doorbell_item).performClick();
		assertAnswered();

		ring(DoorbellNotifytionActivity1.class, 1).findViewById(R.id.close_doorbell_item).performClick();
		back(ring(DoorbellNotifytionActivity1.class, 1));
		back(ring(DoorbellNotifytionActivity1.class, 0));
		// Close and back with tag 1 count two, and back with tag 0 counts none.
		assertEquals(2, DeviceSDK.busyCount(BELL));

		a = ring(DoorbellNotifytionActivity1.class, 0);
		TestSupport.idleFor(30000);
		// Unlike its hang-ups, this variant's timeout counts busy even with tag 0, raising the
		// count from 2 to 3 at 30 s.
		assertTrue(a.isFinishing());
		assertEquals(3, DeviceSDK.busyCount(BELL));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void playerDrawsTalksOpensTheDoorAndSavesAPicture() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.minolio.icam/" + R.raw.photoshutter),
				new ShadowMediaPlayer.MediaInfo());
		ActivityController<DoorbellPlayActivity> c = Robolectric.buildActivity(DoorbellPlayActivity.class,
				new Intent(app, DoorbellPlayActivity.class).putExtra("did", BELL)).setup();
		final DoorbellPlayActivity a = c.get();
		Field f = DoorbellPlayActivity.class.getDeclaredField("myRender");
		f.setAccessible(true);
		final MyRender render = (MyRender) f.get(a);
		// Frames drawn and progressLayout gone show that the player has finished loading.
		TestSupport.await(() -> render.getFrameCount() > 0 && a.findViewById(R.id.progressLayout).getVisibility() == View.GONE);

		View talk = a.findViewById(R.id.doorbell_talk_item);
		long t = SystemClock.uptimeMillis();
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		TestSupport.await(() -> DeviceSDK.talkBytes(BELL) > 0);
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));

		a.findViewById(R.id.doorbell_status_item).performClick();
		// Each click on the status item flips the lock, so two clicks leave it closed again.
		assertTrue(DeviceSDK.isLockOpen(BELL));
		a.findViewById(R.id.doorbell_status_item).performClick();
		assertFalse(DeviceSDK.isLockOpen(BELL));

		a.findViewById(R.id.doorbell_takephoto_item).performClick();
		// Counted, not queried: queryMessage decodes the picture, which native graphics can't do on this JVM.
		TestSupport.await(() -> MessageDao.getInstance(app).getPictureCount(BELL) == 1);
		File[] pics = new File(FileHelper.PICTURE_PATH).listFiles();
		// The saved picture's name must end with the did and "_pic_1.jpg", and the file must not
		// be empty.
		assertTrue(pics[0].getName().endsWith(BELL + "_pic_1.jpg") && pics[0].length() > 0);

		// While the worker waits on a slow device call (its Device held here), releasing talk doesn't wait for it.
		final Device d = DeviceManager.getDeviceManager(app).getDevice(BELL);
		// This thread holds the Device's monitor for 3000 ms, and TIMED_WAITING shows it is asleep
		// inside the block with the lock held.
		Thread hold = new Thread(() -> {
			synchronized (d) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
		});
		hold.start();
		TestSupport.await(() -> hold.getState() == Thread.State.TIMED_WAITING);
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_DOWN, 1, 1, 0));
		f = DoorbellPlayActivity.class.getDeclaredField("optThread");
		f.setAccessible(true);
		final Thread worker = (Thread) f.get(a);
		// BLOCKED shows that the worker is waiting for the Device's monitor held above.
		TestSupport.await(() -> worker.getState() == Thread.State.BLOCKED);
		long t0 = System.nanoTime();
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 1, 1, 0));
		// The release must return within 1000000000 ns, one second, while the holder still has up
		// to three seconds to go.
		assertTrue(System.nanoTime() - t0 < 1000000000L);
		// Joining ensures the monitor is free before the talk state is checked.
		hold.join();

		// Back while talking ends the talk and frees the microphone.
		final Field talking = Device.class.getDeclaredField("talking"), mic = Device.class.getDeclaredField("audioRecord");
		talking.setAccessible(true);
		mic.setAccessible(true);
		TestSupport.await(() -> !talking.getBoolean(d));
		talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_DOWN, 1, 1, 0));
		TestSupport.await(() -> talking.getBoolean(d));
		// Back while talking must finish the screen, clear the talking flag and leave the Device's
		// audioRecord null.
		back(a);
		TestSupport.await(() -> a.isFinishing());
		assertFalse(talking.getBoolean(d));
		assertNull(mic.get(d));
		c.pause().stop().destroy();

		// A recording still running when the screen is destroyed is closed and saved.
		c = Robolectric.buildActivity(DoorbellPlayActivity.class, new Intent(app, DoorbellPlayActivity.class).putExtra("did", BELL)).setup();
		final DoorbellPlayActivity b = c.get();
		b.findViewById(R.id.doorbell_record_item).performClick();
		final Field rec = DoorbellPlayActivity.class.getDeclaredField("videoRecorder");
		rec.setAccessible(true);
		// A non-null videoRecorder shows that recording has started before the screen is
		// destroyed.
		TestSupport.await(() -> rec.get(b) != null);
		c.pause().stop().destroy();
		// Destroying the screen mid-recording must still save exactly one video.
		assertEquals(1, MessageDao.getInstance(app).getVideoCount(BELL));
	}
}
