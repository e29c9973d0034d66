/*
 * Shared steps for the Robolectric tests. Static singletons survive from test to test in one JVM,
 * so clearStatic and resetStores null them out and each test starts from new stores and a new
 * manager. Work posted from other threads to the main looper is driven by idle, idleFor and the
 * polling await, and connect builds on these to add a simulated device and wait until it answers.
 */
package com.minolio.icam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.minolio.icam.bean.DeviceModel;
import com.minolio.icam.manager.Device;
import com.minolio.icam.manager.DeviceManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Shared test steps: static singletons outlive a test in the same JVM, so each test starts from new ones.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Clears a static field of the named class, if the class is loaded in this build. */
	public static void clearStatic(String className, String field) {
		// A missing class or field fails the test with IllegalStateException instead of being
		// skipped.
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			// The target object is null, so this only works on static fields.
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** New database helper and stores for the next test. */
	public static void resetStores() {
		clearStatic("com.minolio.icam.store.DatabaseHelper", "mInstance");
		clearStatic("com.minolio.icam.store.DeviceDao", "instance");
		clearStatic("com.minolio.icam.store.MessageDao", "instance");
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work that other threads post; fails after 10 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Wall-clock deadline of 10 s, counted from the first call.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idles before each check, so results that other threads posted are applied before the
			// condition is read.
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			// The short sleep gives the threads that post the awaited work time to run.
			Thread.sleep(20);
		}
	}

	/** Advances the main looper's clock, running what comes due. */
	public static void idleFor(long millis) {
		// Unlike idle, this moves the looper's clock forward, so delayed messages due within
		// millis also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Stores a simulated device (login admin / pwd) and connects it as the add screen does, starting the
	 * manager first (the service's part) if it holds no device yet; returns it once its status is known
	 * (100 online, 10 offline, 101 wrong login).
	 */
	public static Device connect(String did, String name, String pwd, int type) throws Exception {
		DeviceModel m = new DeviceModel();
		m.setDevID(did);
		m.setDevName(name);
		m.setUsername("admin");
		m.setPassword(pwd);
		m.setDeviceType(type);
		DeviceManager dm = DeviceManager.getDeviceManager(RuntimeEnvironment.getApplication());
		// The manager is initialized only while it holds no device, so a second connect in one
		// test doesn't initialize it again.
		if (dm.getDeviceList().isEmpty()) {
			dm.initialize();
		}
		dm.saveDevice(m);
		final Device d = dm.getDevice(did);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Any positive status ends the wait, whether the device ended up online, offline
				// or with a wrong login.
				return d.getStatus() > 0;
			}
		});
		return d;
	}
}
